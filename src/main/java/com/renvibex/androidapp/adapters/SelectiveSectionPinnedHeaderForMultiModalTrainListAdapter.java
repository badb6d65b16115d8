/*
 * Groups MultiModalTrain rows into sections by their getFullNetwork value and drives a pinned
 * header that shows the network name and logo of the row above a given position. setupSections
 * rebuilds mNetworkList from mList, and the two SectionIndexer methods map between list positions
 * and indices in that list by linear search. configurePinnedHeader uses these mappings, together
 * with the first-section flag, to decide whether the header is blanked or filled. computeView
 * reuses view holders stored in view tags and gives each one the universe before binding.
 */
package com.renvibex.androidapp.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.views.RemoteImageView;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.PinnedHeaderListView;
import com.renvibex.androidapp.viewholders.AbstractTrainViewHolder;
import com.renvibex.androidlib.model.MultiModalTrain;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SelectiveSectionPinnedHeaderForMultiModalTrainListAdapter extends
		SelectiveSectionPinnedHeaderListAdapter<MultiModalTrain> implements
		SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
	
	private static final String TAG = "SelectiveSectionPinnedHeaderForMultiModalListAdapter";
	private List<MultiModalTrain> mList;
	/**
	 * Distinct network names in first-seen order, where the index is the section number; it stays
	 * empty until notifyDataSetChanged runs setupSections.
	 */
	private List<String> mNetworkList = new ArrayList<String>();
	private Universe mUniverse;
	/**
	 * Network image last loaded into the pinned header logo.
	 */
	private String mHeaderNetworkImage;

	public SelectiveSectionPinnedHeaderForMultiModalTrainListAdapter(
			Context context, int elementResLayoutId,
			Class<? extends AbstractViewHolder<MultiModalTrain>> viewHolderClass,
			List<MultiModalTrain> list, boolean displayFirstSection, Universe universe) {
		super(elementResLayoutId, context, viewHolderClass, list,
				displayFirstSection);
		this.mList = list;
		this.mUniverse = universe;		
	}

	/**
	 * Reads the item at position - 1, so at position 0 the header keeps its previous text and
	 * colours.
	 */
	@Override
	public void configurePinnedHeader(View v, int position, int alpha) {
		TextView network = (TextView) v.findViewById(R.id.networkHeaderTextView);
		RemoteImageView transporterLogoImageView = ((RemoteImageView) v.findViewById(R.id.logoTransporterImageView));
		
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.trainNetwordHeaderLayout);
		
		network.setBackgroundResource(R.color.transparent);
		if (network.getText() != "") {
			network.setBackgroundResource(mUniverse.getMainColor());
		}
		if (position - 1 >= 0) {
			// Blanks the header when position - 1 is past the list end, or when that item falls in
			// section 0 while the first section is hidden.
			if (!(mList.size() > position - 1)
					|| (getSectionForPosition(position - 1) == 0 && !shouldDisplayFirstSection())) {
				network.setText("");
				network.setBackgroundResource(R.color.transparent);
				layout.setBackgroundResource(R.color.transparent);
			} else {
				network.setText(mList.get(position - 1)
						.getFullNetwork());
				network.setBackgroundResource(mUniverse.getMainColor());
				layout.setBackgroundResource(mUniverse.getMainColor());
				//Chargement image de l'operateur			
				if(mList.get(position - 1).getNetworkImage() != null && !TextUtils.isEmpty(mList.get(position - 1).getNetworkImage())){
					transporterLogoImageView.setVisibility(View.VISIBLE);
					// Loading starts only while the logo view reports no URL or the network image
					// changed, so a logo already set is not reloaded on later calls.
					if (transporterLogoImageView.getUrl() == null
							|| !mList.get(position - 1).getNetworkImage().equals(mHeaderNetworkImage)) {
						mHeaderNetworkImage = mList.get(position - 1).getNetworkImage();

						String encodedUrl = null; 

						//get the part of the url that needs to be encoded
						try {
							int indexLastSlash = mList.get(position - 1).getNetworkImage().lastIndexOf("/");
							String baseUrl = mList.get(position - 1).getNetworkImage().substring(0, indexLastSlash+1);
							String partToEncode = mList.get(position - 1).getNetworkImage().substring(indexLastSlash+1);
										
							BkLog.d(TAG, "baseUrl: "+baseUrl);
							BkLog.d(TAG, "partToEncode: "+partToEncode);
				
							//build final URL
							encodedUrl = baseUrl+URLEncoder.encode(partToEncode, "utf-8").replace("+", "%20");
							BkLog.d(TAG, "Decoded URL: "+encodedUrl);
						} catch (UnsupportedEncodingException e) {				
							e.printStackTrace();
						}
						
						transporterLogoImageView.startLoading(encodedUrl, true);
					} 
				}else{
					transporterLogoImageView.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * Same as standard implementation, but also setup the sections.
	 */
	@Override
	public void notifyDataSetChanged() {
		// Skips the parent's day-based section setup, so only network sections are built here; the
		// sections are rebuilt after the parent's notify.
		super.notifyDataSetChangedWithoutSetup();
		setupSections();
	}

	/**
	 * For networks A, A, B, mNetworkList is [A, B], so section 1 returns position 2; a section at
	 * or beyond the list size returns 0.
	 */
	@Override
	public int getPositionForSection(int section) {
		// First, check against the size to avoid Index Out of Bounds
		if (section < mNetworkList.size()) {
			String network = mNetworkList.get(section);
			for (int i = 0; i < mList.size(); i++) {
				if (network.equals(mList.get(i).getFullNetwork())) {
					return i;
				}
			}
		}

		return 0;
	}

	/**
	 * For networks A, A, B, position 2 gives section 1, while any out-of-range position gives
	 * mNetworkList.size(), here 2, one past the last section.
	 */
	@Override
	public int getSectionForPosition(int position) {
		// First, check against the size to avoid Index Out of Bounds
		if (position < mList.size() && position >= 0) {
			String network = mList.get(position).getFullNetwork();
			for (int i = 0; i < mNetworkList.size(); i++) {
				if (network.equals(mNetworkList.get(i))) {
					return i;
				}
			}
		}

		return mNetworkList.size();
	}

	@Override
	protected View computeView(final int position, View convertView,
			ViewGroup parent, final int resId, final Class<? extends AbstractViewHolder<MultiModalTrain>> viewHolderClass,
			MultiModalTrain item) {
		AbstractTrainViewHolder<MultiModalTrain> viewHolder;

		// A new row is inflated with no parent, and its holder is created by reflection, which
		// needs a no-arg constructor and a class castable to AbstractTrainViewHolder; reflection
		// failures are rethrown as RuntimeException.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resId, null, false);

			try {
				viewHolder = (AbstractTrainViewHolder<MultiModalTrain>) viewHolderClass.newInstance();
			} catch (final IllegalAccessException e) {
				Log.e(TAG, "Unable to instantiate the ViewHolder.", e);
				throw new RuntimeException(e);
			} catch (final InstantiationException e) {
				Log.e(TAG, "Unable to instantiate the ViewHolder.", e);
				throw new RuntimeException(e);
			}

			viewHolder.setRootView(convertView);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AbstractTrainViewHolder<MultiModalTrain>) convertView
					.getTag();
		}
		// The universe is set on every bind, new or recycled, before setContent, so content
		// drawing can use it.
		viewHolder.setUniverse(mUniverse);
		viewHolder.setContent(getContext().getResources(), position, item);
		return convertView;
	}

	/**
	 * Items of one network that are not adjacent still share a single section, because each name
	 * is added only at its first occurrence.
	 */
	private void setupSections() {
		mNetworkList.clear();
		String network;
		for (int i = 0; i < mList.size(); i++) {
			network = mList.get(i).getFullNetwork();
			if (!mNetworkList.contains(network)) {
				mNetworkList.add(network);
			}
		}
	}

}
