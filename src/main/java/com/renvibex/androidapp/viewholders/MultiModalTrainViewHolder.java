/*
 * Binds a MultiModalTrain into a departure card: network header, destination, stop, an optional
 * map icon and network logo, and up to two departures with their times and remaining minutes. Logo
 * URLs get their last path segment percent-encoded before loading. The header views take the
 * background colour of the holder's Universe, so setUniverse must be called before setContent.
 * Departures and remaining times are read as parallel lists, index 0 for the first slot and index
 * 1 for the second.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.views.RemoteImageView;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.MultiModalTrain;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MultiModalTrainViewHolder extends AbstractTrainViewHolder<MultiModalTrain> {

	private static final String TAG = "MultiModalTrainViewHolder";
	
	/**
	 * Hours render with a literal h, e.g. 14:05 as "14h05"; the day format gives the full weekday,
	 * day and month name in the default locale.
	 */
	private static SimpleDateFormat HOUR_DATE_FORMAT = new SimpleDateFormat("HH'h'mm");
	private static SimpleDateFormat DAY_DATE_FORMAT = new SimpleDateFormat("EEEE dd MMMMM");
	/**
	 * Remaining minutes show only when strictly below this, so 59 shows the label and 60 hides it.
	 */
	private static int DISPLAY_REMAINING_TIME_LIMIT = 60;
	

	@Override
	public void setContent(Resources r, int position, MultiModalTrain multimodalTrain) {
		
		get(R.id.networkHeaderTextView).setText(multimodalTrain.getFullNetwork());
		get(R.id.destinationName).setText(multimodalTrain.getDestination());
		RemoteImageView transporterLogoImageView = (RemoteImageView) findViewById(R.id.logoTransporterImageView);
		
		// The map icon needs both coordinates non-zero; INVISIBLE keeps its space in the layout.
		if(multimodalTrain.getLatitude()!=0 && multimodalTrain.getLongitude()!=0){
			get(R.id.imageViewMap).setVisibility(View.VISIBLE);
		}else{
			get(R.id.imageViewMap).setVisibility(View.INVISIBLE);
		}
		
		if(multimodalTrain.getNetworkImage()!=null && !TextUtils.isEmpty(multimodalTrain.getNetworkImage())) {
			transporterLogoImageView.setVisibility(View.VISIBLE);
			
			String parsedUrl = null;
			try {
				// Only the last path segment is encoded, with + turned into %20 because URLEncoder
				// writes spaces as +, e.g. ".../logos/a b.png" becomes ".../logos/a%20b.png". With
				// no slash the index is -1, the base is empty and the whole string is encoded.
				int indexLastSlash = multimodalTrain.getNetworkImage().lastIndexOf("/");
				String baseUrl = multimodalTrain.getNetworkImage().substring(0,indexLastSlash+1);
				String partToEncode = multimodalTrain.getNetworkImage().substring(indexLastSlash+1);
				BkLog.d(TAG, "baseUrl: " + baseUrl);
				BkLog.d(TAG, "partToEncode: " + partToEncode);
				
				parsedUrl = baseUrl + URLEncoder.encode(partToEncode, "utf-8").replace("+", "%20");
				BkLog.d(TAG, "Decoded URL: " + parsedUrl);				
				
				
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// reached in practice.
				e.printStackTrace();
			}			
			
			transporterLogoImageView.startLoading(parsedUrl, true);
			
		} else {
			transporterLogoImageView.setVisibility(View.GONE);
		}
		

		List<Date> departures = multimodalTrain.getDepartures();
		List<Integer> timeToDepartures = multimodalTrain.getTimeToDepartures();
		// Null or empty departures leave the first slot's views as last bound.
		if (departures != null && !departures.isEmpty()) {
			get(R.id.departureTime).setText(HOUR_DATE_FORMAT.format(departures.get(0)));
			// display remaining time only if under 60min
			if (timeToDepartures != null && !timeToDepartures.isEmpty() 
					&& timeToDepartures.get(0) < DISPLAY_REMAINING_TIME_LIMIT) {
				get(R.id.timeToDeparture).setText(
						String.format(getContext().getString(R.string.general_remainingtime_display),
								timeToDepartures.get(0)));
				get(R.id.timeToDepartureLabel).setVisibility(View.VISIBLE);
				get(R.id.timeToDeparture).setVisibility(View.VISIBLE);
			} else {
				get(R.id.timeToDepartureLabel).setVisibility(View.INVISIBLE);
				get(R.id.timeToDeparture).setVisibility(View.INVISIBLE);
			}
			
			// The formatted day of the first departure shows only when isOtherDay is true.
			if (multimodalTrain.isOtherDay()){
				get(R.id.departureDate).setText(DAY_DATE_FORMAT.format(departures.get(0)));
				get(R.id.departureDate).setVisibility(View.VISIBLE);
			} else {
				get(R.id.departureDate).setVisibility(View.GONE);
			}
		}
		
		// The second slot needs at least two departures and is GONE otherwise, freeing its space.
		if (departures != null && departures.size()>1) {
			get(R.id.layoutTime).setVisibility(View.VISIBLE);
			get(R.id.departureTime2).setText(HOUR_DATE_FORMAT.format(departures.get(1)));
			// display remaining time only if under 60min
			if (timeToDepartures != null && timeToDepartures.size() > 1 
					&& timeToDepartures.get(1) < DISPLAY_REMAINING_TIME_LIMIT) {
				get(R.id.timeToDeparture2).setText(
						String.format(getContext().getString(R.string.general_remainingtime_display),
								timeToDepartures.get(1)));
				get(R.id.timeToDepartureLabel2).setVisibility(View.VISIBLE);
				get(R.id.timeToDeparture2).setVisibility(View.VISIBLE);
			}else {
				get(R.id.timeToDepartureLabel2).setVisibility(View.INVISIBLE);
				get(R.id.timeToDeparture2).setVisibility(View.INVISIBLE);
			}
		} else{
			get(R.id.layoutTime).setVisibility(View.GONE);
		}

		get(R.id.stopName).setText(multimodalTrain.getStop());
		
		get(R.id.networkHeaderTextView).setBackgroundResource(getUniverse().getMainColor());
		// headerView is looked up from the root view rather than through get(), and shares the
		// universe colour with the network header.
		getRootView().findViewById(R.id.headerView).setBackgroundResource(getUniverse().getMainColor());
		
	}
	
}
