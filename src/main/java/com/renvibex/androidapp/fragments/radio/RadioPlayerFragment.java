/*
 * Plays one area's radio stream and shows the current track and up to three next tracks,
 * refreshing that track data through Caller every UPDATE_DELAY while resumed. The envelope comes
 * from the arguments, or, when absent, is requested for the area kept in
 * ApplicationTER.PLAYING_AREA. onResume registers the Caller listener and starts the refresh
 * runnable, and onPause removes both. The settings observer registered in onCreateView is
 * unregistered in onDestroyView, and the MediaPlayer is released in onDestroy. The volume seek bar
 * and the system music volume update each other in both directions.
 */
package com.renvibex.androidapp.fragments.radio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solsafen.bkdroid.views.RemoteImageView;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.ApplicationTER;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.observers.SettingsContentObserver;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.RadioEnvelope;
import com.renvibex.androidlib.model.RadioItem;
import com.renvibex.androidlib.model.Region;

import java.io.IOException;
import java.util.ArrayList;

public class RadioPlayerFragment extends PopupFragment implements SeekBar.OnSeekBarChangeListener,
		SettingsContentObserver.VolumeChangedListener, Caller.OnCallerResultListener {

	/**
	 * How often the radio data is requested again
	 */
	private static final int UPDATE_DELAY = 30000;
	@SuppressWarnings("unused")
	private static final String TAG = "RadioPlayerFragment";
	private RadioEnvelope mRadioEnvelope;
	private TextView mCurrentlyPlayingTextView;
	private TextView mNextOneTextView;
	private TextView mNextTwoTextView;
	private TextView mNextThreeTextView;
	private RemoteImageView mCoverRemoteImageView;
	private ImageView mPlayerButton;
	private SeekBar mVolumeSeekBar;
	private AudioManager mAudioManager;
	private int mCurrentVolume;
	private SettingsContentObserver mSettingsContentObserver;
	private ArrayList<Region> mRegionsList;
	private String mAreaName;
	private int mArea;
	private ProgressBar mLoadingProgressBar;
	/**
	 * The last radio request issued here; each answer and error is compared against it so that
	 * only that request is handled.
	 */
	private Request mRadioRequest;
	/**
	 * mUpdateRunnable is posted on this handler in onResume and removed from it in onPause.
	 */
	private Handler mUpdateHandler = new Handler();
	private Runnable mUpdateRunnable;
	/**
	 * Plays the region's stream; null while stopped.
	 */
	private MediaPlayer mMediaPlayer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v;
		v = inflater.inflate(R.layout.fragment_radio_detail, container, false);

		// A passed envelope overwrites the static playing area; without one, mArea falls back to
		// the area stored by an earlier player.
		mRadioEnvelope = (RadioEnvelope) getArguments().getParcelable("com.renvibex.androidapp.key_radio");
		if (mRadioEnvelope != null) {
			// Remember the area being played
			ApplicationTER.PLAYING_AREA = mRadioEnvelope.getAreaId();
		}

		mArea = ApplicationTER.PLAYING_AREA;

		// Names and codes are parallel resource arrays matched by index; mAreaName is the name
		// whose code equals mArea and stays null if no code matches.
		if (mRegionsList == null || mRegionsList.size() == 0) {
			String[] array = getResources().getStringArray(R.array.regionsNames);
			int[] codesArray = getResources().getIntArray(R.array.regionsCodes);
			mRegionsList = new ArrayList<>();

			for (int i = 0; i < array.length; i++) {
				mRegionsList.add(new Region(array[i], codesArray[i]));
				if (codesArray[i] == mArea) {
					mAreaName = array[i];
				}
			}
		}


		AsyncGATracker.getInstance().trackPageView(
				String.format(getString(R.string.radio_player), mFavoriteRegion, mAreaName));
		mCoverRemoteImageView = (RemoteImageView) v.findViewById(R.id.coverImageView);
		mCurrentlyPlayingTextView = (TextView) v.findViewById(R.id.radioCurrentTitleTextView);
		mNextOneTextView = (TextView) v.findViewById(R.id.radioNextOneTextView);
		mNextTwoTextView = (TextView) v.findViewById(R.id.radioNextTwoTextView);
		mNextThreeTextView = (TextView) v.findViewById(R.id.radioNextThreeTextView);
		mPlayerButton = (ImageView) v.findViewById(R.id.playerButton);
		mPlayerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A null mMediaPlayer means stopped, so the one button toggles between starting
				// and stopping.
				if (mMediaPlayer == null) {
					startPlayer();
				} else {
					stopPlayer();
				}
			}
		});
		mVolumeSeekBar = (SeekBar) v.findViewById(R.id.volumeSeekbar);
		mLoadingProgressBar = ((ProgressBar) v.findViewById(R.id.loaderProgressBar));

		// initialize the audio manager for our volume seekBar
		mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Makes the hardware volume keys adjust the music stream, the same stream the player and
		// seek bar use.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The seek bar runs from 0 to the music stream's maximum index, so each progress value is
		// a volume index.
		mVolumeSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mVolumeSeekBar.setProgress(mCurrentVolume);
		mVolumeSeekBar.setOnSeekBarChangeListener(this);

		// Watches all system settings, descendants included, and calls onVolumeChanged; it is
		// registered on the application context, so onDestroyView must unregister it.
		mSettingsContentObserver = new SettingsContentObserver(new Handler(), this);
		getActivity().getApplicationContext()
		.getContentResolver()
		.registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, mSettingsContentObserver);

		// if we have an object already, setup the view
		if (mRadioEnvelope != null) {
			setupPlayerView();
		} else {
			// otherwise we ask for it and display a progressDialog
			mRadioRequest = Caller.getInstance().callRadioWS(mArea);
			displayProgressDialog(mRadioRequest, getString(R.string.radio_title));
		}

		// If it's a tablet, we add a button to dismiss the fragment
		if (UIUtils.isTablet(getActivity())) {
			// On tablets, dismissing removes this player and also the region list fragment if it
			// is still attached under its tag.
			v.findViewById(R.id.cancelDialog).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					getFragmentManager().beginTransaction().remove(RadioPlayerFragment.this).commit();
					Fragment f = getFragmentManager().findFragmentByTag("com.renvibex.androidapp.tag_radio_list");
					if (f != null) {
						getFragmentManager().beginTransaction().remove(f).commit();
					}
				}
			});
		}

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		dismissProgressDialog();
		Caller.getInstance().removeOnCallerResultListener(this);
		mUpdateHandler.removeCallbacks(mUpdateRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		Caller.getInstance().addOnCallerResultListener(this);
		// The runnable runs once at once and then reschedules itself every UPDATE_DELAY; while no
		// envelope has arrived yet, it only reschedules and leaves the pending first request
		// alone.
		mUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				if (mRadioEnvelope != null) {
					mRadioRequest = Caller.getInstance().callRadioWS(mArea);
				}
				mUpdateHandler.postDelayed(mUpdateRunnable, UPDATE_DELAY);
			}
		};
		mUpdateHandler.post(mUpdateRunnable);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getApplicationContext()
		.getContentResolver()
		.unregisterContentObserver(mSettingsContentObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases any playing stream so audio stops with the fragment.
		stopPlayer();
	}

	/**
	 * Plays the region's stream on the music stream, the loader shown while it prepares.
	 */
	private void startPlayer() {
		// A new player is built on every start; prepareAsync returns at once and onPrepared later
		// starts playback, restores the button and switches it to the stop icon, while
		// onPlayerBuffering shows the loader in between. An IOException from setDataSource goes to
		// stopPlayer, which releases the player and shows the play icon again.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				onPlayerReady();
				onPlayerStarted();
			}
		});
		try {
			mMediaPlayer.setDataSource(mRadioEnvelope.getUrl());
			onPlayerBuffering();
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			stopPlayer();
		}
	}

	/**
	 * Also runs with no player, in which case it only makes the button visible with the play icon.
	 */
	private void stopPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		onPlayerReady();
		onPlayerUniversifiedStopped();
	}

	/**
	 * Item 0 is the current track and supplies the cover; items 1 to 3 fill the three next labels,
	 * and a label with no matching item keeps its previous text.
	 */
	private void setupPlayerView() {
		// Cover + current item
		if (mRadioEnvelope.getRadioItemsList() != null && mRadioEnvelope.getRadioItemsList().size() > 0) {
			mCoverRemoteImageView.startLoading(((RadioItem) mRadioEnvelope.getRadioItemsList().get(0)).getCoverUrl(), true);
			mCurrentlyPlayingTextView.setText(setupTrackDisplay((RadioItem) mRadioEnvelope.getRadioItemsList().get(0)));
			mCurrentlyPlayingTextView.setMovementMethod(new ScrollingMovementMethod());
			mCurrentlyPlayingTextView.setSelected(true);
		}

		// List of next songs
		if (mRadioEnvelope.getRadioItemsList() != null && mRadioEnvelope.getRadioItemsList().size() > 1) {
			mNextOneTextView.setText(setupTrackDisplay((RadioItem) mRadioEnvelope.getRadioItemsList().get(1)));
		}

		if (mRadioEnvelope.getRadioItemsList() != null && mRadioEnvelope.getRadioItemsList().size() > 2) {
			mNextTwoTextView.setText(setupTrackDisplay((RadioItem) mRadioEnvelope.getRadioItemsList().get(2)));
		}

		if (mRadioEnvelope.getRadioItemsList() != null && mRadioEnvelope.getRadioItemsList().size() > 3) {
			mNextThreeTextView.setText(setupTrackDisplay((RadioItem) mRadioEnvelope.getRadioItemsList().get(3)));
		}
	}

	/**
	 * The duration is parsed as whole milliseconds and shown as minutes and two-digit seconds:
	 * "215000" gives 215 s, rest 35, time 3, so 3 and "35"; "62000" gives rest 2, padded to "02".
	 * A non-numeric duration makes parseInt throw NumberFormatException.
	 */
	private String setupTrackDisplay(RadioItem item) {

		int interval = Integer.parseInt(item.getDuration());
		// Lets get miliseconds to seconds.
		interval = interval/1000;
		// Divisibility by 60 for calculations
		int rest = interval % 60;
		// time in minutes and seconds.
		String seconds;
		int time = (interval - rest) / 60;
		if(rest < 10) {
			seconds = "0"+rest;
		} else {
			seconds = String.valueOf(rest);
		}
		return String.format(getString(R.string.track_display), item.getArtist(), item.getTitle(), time, seconds);
	}

	/**
	 * Applies the seek bar position as the music volume
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Also fires when onVolumeChanged moves the bar, which then sets the volume it just read;
		// flag 0 shows no system volume UI.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onVolumeChanged() {
		// Reads the music volume back into the bar, so changes made with the keys or elsewhere
		// show in the seek bar.
		mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mVolumeSeekBar.setProgress(mCurrentVolume);
	}

	@Override
	public Universe getUniverse() {
		return Universe.SERVICES;
	}

	@Override
	public void onRefresh(boolean fromPullToRefresh) {
	}

	/**
	 * onPlayerReady and onPlayerBuffering swap visibility between the button and the loader, while
	 * onPlayerStarted and onPlayerUniversifiedStopped only change the button's icon.
	 */
	public void onPlayerReady() {
		mPlayerButton.setVisibility(View.VISIBLE);
		mLoadingProgressBar.setVisibility(View.GONE);
	}

	public void onPlayerBuffering() {
		mPlayerButton.setVisibility(View.GONE);
		mLoadingProgressBar.setVisibility(View.VISIBLE);
	}

	public void onPlayerStarted() {
		mPlayerButton.setImageResource(R.drawable.btn_stop_radio_selector);
	}

	public void onPlayerUniversifiedStopped() {
		mPlayerButton.setImageResource(R.drawable.btn_play_radio_selector);
	}

	/**
	 * Only the answer to mRadioRequest, first or periodic, is handled: it refreshes the tracks and
	 * leaves a playing stream alone. Returning false leaves any other request to other listeners.
	 */
	@Override
	public boolean onCallResult(Request request, Object result) {
		if (request.equals(mRadioRequest)) {
			dismissProgressDialog();
			mRadioEnvelope = (RadioEnvelope) result;
			// We force the area to be the one being played
			mRadioEnvelope.setAreaId(mArea);
			setupPlayerView();
			return true;
		}
		return false;
	}

	@Override
	public boolean onCallError(Request request, RequestError error) {
		// Errors are shown only while no envelope exists, that is for the first load; a failed
		// periodic refresh keeps the tracks already shown and displays nothing.
		if (request.equals(mRadioRequest) && mRadioEnvelope == null) {
			dismissProgressDialog();
			displayNetworkError(request, error);
		}
		return false;
	}

	@Override
	public boolean onFinishAllRequest() {
		return false;
	}
}
