/*
 * Fills a station services popup from a Services parcel passed in the arguments, all in one pass
 * inside onCreateView. Each section either shows a yes/no label, shows optional HTML detail text
 * with clickable links, or hides its block when the text is empty or is exactly "\n\n". The
 * removeTabs and removeTabsAndNewLine helpers turn raw text into HTML before it is displayed. In
 * the ROUTE universe the popup also joins the shared popup list and gets a close-all button and a
 * back arrow.
 */
package com.renvibex.androidapp.fragments.stations;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsafen.bkdroid.views.util.ViewHelper;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.Services;

/**
 * 
 * @description : PopupFragment where we display the services for a station
 * 
 * 
 */
public class ServicesFragment extends PopupFragment {

	@SuppressWarnings("unused")
	private static final String TAG = "ServicesFragment";

	/**
	 * Wraps the inflated root; get(id) returns a chainable helper whose calls set text and
	 * visibility, and getView returns the underlying TextView.
	 */
	private ViewHelper mViewHelper;

	private Services mServices;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null parent, so no layout parameters from the container are applied to
		// the root view.
		View v = inflater.inflate(R.layout.fragment_services, null);
		mServices = getArguments().getParcelable("com.renvibex.androidapp.key_services");
		setUniverse((Universe) getArguments().getSerializable("com.renvibex.androidapp.key_universe"));

		// Phones style the title view itself with no padding; tablets style the title's parent and
		// pad it by standardPadding on all four sides.
		if (!UIUtils.isTablet(getActivity())) {
			v.findViewById(R.id.titleTextView).setBackgroundResource(getUniverse().getPopupTop());
			v.findViewById(R.id.titleTextView).setPadding(0, 0, 0, 0);
		} else {
			((View) v.findViewById(R.id.titleTextView).getParent()).setBackgroundResource(getUniverse()
					.getPopupTop());
			int dimen = getResources().getDimensionPixelSize(R.dimen.standardPadding);
			((View) v.findViewById(R.id.titleTextView).getParent()).setPadding(dimen, dimen, dimen, dimen);

		}

		if (getUniverse() == Universe.ROUTE) {
			// The cancel button removes every popup in the shared list, one transaction each,
			// while the back arrow below removes only this fragment.
			mPopupOversList.add(this);
			View cancelView = v.findViewById(R.id.cancelDialog);
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < mPopupOversList.size(); i++) {
						(getFragmentManager().beginTransaction()).remove(mPopupOversList.get(i)).commit();
					}
				}
			});
			// Increase the clickable area and propagate
			UIUtils.changeTouchDelegate(cancelView, (View) cancelView.getParent(), 30);

			v.findViewById(R.id.backArrow).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().beginTransaction().remove(ServicesFragment.this).commit();
				}
			});
		}

		// With no Services parcel the bare layout is returned: nothing is tracked and no fields
		// are filled.
		if (mServices != null) {
			AsyncGATracker.getInstance().trackPageView(
					String.format(getString(R.string.stations_services), mFavoriteRegion, mServices.getName()));

			mViewHelper = new ViewHelper(v);
			if (mServices.getName() != null) mViewHelper.get(R.id.nameTextView).setTextFromHTML(
					mServices.getName().toUpperCase());

			if (mServices.getAddress() != null) {
				mViewHelper.get(R.id.addressTextView).setTextFromHTML(removeTabs(mServices.getAddressRaw()));
			}

			// A raw value of exactly "\n\n" counts as empty, so only the title is hidden;
			// otherwise the hours are shown and the guichet block is made visible.
			if (TextUtils.isEmpty(mServices.getOpeninghours()) || mServices.getOpeninghoursRaw().contentEquals("\n\n")) {
				mViewHelper.get(R.id.openingHoursTextViewTitle).setVisibilityGone();
			} else {
				mViewHelper.get(R.id.openingHoursTextView).setTextFromHTML(
						removeTabs(mServices.getOpeninghoursRaw()));
				mViewHelper.get(R.id.guichet).setVisible();
			}

			// Coach, river shuttle, distributor, bicycle, bus, metro and tramway always show a
			// label, either the positive or the negative text.
			if(mServices.hasCoach())
				mViewHelper.get(R.id.hasCoach).setText(getResources().getText(R.string.hasCoach)).setVisible();
			else
				mViewHelper.get(R.id.hasCoach).setText(getResources().getText(R.string.noCoach)).setVisible();
			
			if(mServices.hasRiverShuttle()) {
				mViewHelper.get(R.id.hasRiverShuttle)
				.setText(getResources().getText(R.string.hasRiverShuttle)).setVisible();
				if (TextUtils.isEmpty(mServices.getRiverShuttleInfoRaw()) == false
						&& mServices.getRiverShuttleInfoRaw().contentEquals("\n\n") == false) {
					TextView tv = mViewHelper.get(R.id.riverShuttleInfo)
							.setTextFromHTML(removeTabs(mServices.getRiverShuttleInfoRaw())).setVisible()
							.getView();
					// LinkMovementMethod makes the links in the HTML text tappable; the same is
					// done for each detail text below.
					tv.setMovementMethod(LinkMovementMethod.getInstance());


				}

			}
			else
				mViewHelper.get(R.id.hasRiverShuttle).setText(getResources().getText(R.string.noRiverShuttle)).setVisible();
			
			// Parking details go through removeTabsAndNewLine, so newlines are dropped instead of
			// becoming line breaks.
			if(mServices.hasParking() && (TextUtils.isEmpty(mServices.getParkingInfo()) == false)) {
				TextView tv = mViewHelper.get(R.id.parkingInfo)
						.setTextFromHTML(removeTabsAndNewLine(mServices.getParkingInfo())).setVisible()
						.getView();
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}
				
			
			if(mServices.hasDistributor())
				mViewHelper.get(R.id.hasDistributeur).setText(getResources().getText(R.string.hasDistributeur)).setVisible();
			else
				mViewHelper.get(R.id.hasDistributeur).setText(getResources().getText(R.string.noDistributeur)).setVisible();
			
			// The public transport heading is hidden only when all five transport flags are false.
			if (mServices.hasBus() == false && mServices.hasMetro() == false
					&& mServices.hasTramway() == false && mServices.hasTaxi() == false
					&& mServices.hasOtherTransports() == false) {
				mViewHelper.get(R.id.transporsEnCommun).setVisibility(View.GONE);
			}
			if (TextUtils.isEmpty(mServices.getStationHoursRaw()) == false) {
				TextView tv = mViewHelper.get(R.id.gareInfo)
						.setTextFromHTML(removeTabs(mServices.getStationHoursRaw())).setVisible().getView();
				tv.setMovementMethod(LinkMovementMethod.getInstance());

			} else {
				// Without station hours the whole station block is hidden rather than left empty.
				mViewHelper.get(R.id.gare).setVisibilityGone();
			}
			if (mServices.hasBikeParking()) {

				mViewHelper.get(R.id.hasBicycle).setText(getResources().getText(R.string.hasVelo))
						.setVisible();
				if (TextUtils.isEmpty(mServices.getBicycleParkingInfoRaw()) == false
						&& mServices.getBicycleParkingInfoRaw().contentEquals("\n\n") == false) {
					TextView tv = mViewHelper.get(R.id.bicycleInfo)
							.setTextFromHTML(removeTabs(mServices.getBicycleParkingInfoRaw())).setVisible()
							.getView();
					tv.setMovementMethod(LinkMovementMethod.getInstance());

				}
			} else {
				mViewHelper.get(R.id.hasBicycle).setText(getResources().getText(R.string.noVelo))
						.setVisible();
			}
			// Parking has only a positive label; when there is no parking, hasParking keeps its
			// default state from the layout.
			if(mServices.hasParking()) 
				mViewHelper.get(R.id.hasParking).setText(getResources().getText(R.string.hasVoiture)).setVisible();
			

			if (mServices.hasBus()) {
				mViewHelper.get(R.id.hasBus).setText(getResources().getText(R.string.hasBus)).setVisible();

				if (TextUtils.isEmpty(mServices.getBusInfo()) == false && mServices.getBusInfo().contentEquals("\n\n")==false) {
					TextView tv = mViewHelper.get(R.id.busInfos)
							.setTextFromHTML(removeTabs(mServices.getBusInfoRaw())).setVisible().getView();
					tv.setMovementMethod(LinkMovementMethod.getInstance());
				}
			} else {
				mViewHelper.get(R.id.hasBus).setText(getResources().getText(R.string.noBus)).setVisible();
			}

			if (mServices.hasMetro()) {
				mViewHelper.get(R.id.hasMetro).setText(getResources().getText(R.string.hasMetro)).setVisible();

				if (TextUtils.isEmpty(mServices.getMetroInfo()) == false && mServices.getMetroInfo().contentEquals("\n\n")==false) {
					TextView tv = mViewHelper.get(R.id.metroInfos)
							.setTextFromHTML(removeTabs(mServices.getMetroInfoRaw())).setVisible().getView();
					tv.setMovementMethod(LinkMovementMethod.getInstance());
				}
			} else {
				mViewHelper.get(R.id.hasMetro).setText(getResources().getText(R.string.noMetro)).setVisible();
			}

			if (mServices.hasTramway()) {
				mViewHelper.get(R.id.hasTramway).setText(getResources().getText(R.string.hasTramway))
						.setVisible();

				if (TextUtils.isEmpty(mServices.getTramwayInfo()) == false && mServices.getTramwayInfo().contentEquals("\n\n")==false) {
					TextView tv = mViewHelper.get(R.id.tramwayInfos)
							.setTextFromHTML(removeTabs(mServices.getTramwayInfoRaw())).setVisible()
							.getView();
					tv.setMovementMethod(LinkMovementMethod.getInstance());
				}
			} else {
				mViewHelper.get(R.id.hasTramway).setText(getResources().getText(R.string.noTramway))
						.setVisible();
			}

			// Taxi and other transports have no negative label: their detail text appears only
			// when the flag is set and the text is neither empty nor "\n\n".
			if (mServices.hasTaxi() && TextUtils.isEmpty(mServices.getTaxiInfo()) == false && mServices.getTaxiInfo().contentEquals("\n\n")==false) {
				TextView tv = mViewHelper.get(R.id.taxiInfos)
						.setTextFromHTML(removeTabs(removeTabs(mServices.getTaxiInfoRaw()))).setVisible()
						.getView();
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}

			if (mServices.hasOtherTransports() && TextUtils.isEmpty(mServices.getOtherTransportsInfo()) == false && mServices.getOtherTransportsInfo().contentEquals("\n\n")==false) {
				TextView tv = mViewHelper.get(R.id.otherInfos)
						.setTextFromHTML(removeTabs(mServices.getOtherTransportsInfoRaw())).setVisible()
						.getView();
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}

			if (TextUtils.isEmpty(mServices.getAccessibilityRaw()) == false) {
				TextView tv = mViewHelper.get(R.id.accessibilityInfos)
						.setTextFromHTML(removeTabsAndNewLine(mServices.getAccessibilityRaw())).setVisible()
						.getView();
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}

			if (TextUtils.isEmpty(mServices.getInformations()) == false) {
				TextView tv = mViewHelper.get(R.id.serviceInfos)
						.setTextFromHTML(removeTabsAndNewLine(mServices.getInformations())).setVisible()
						.getView();
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}

		}

		return v;
	}

	@Override
	public Universe getUniverse() {
		return mUniverse;
	}

	@Override
	public void onRefresh(boolean fromPullToRefresh) {

	}

	/**
	 * Returns null for null. Example: "<p>Open\t8h</p>\nClosed" becomes "Open8h<br/><br/>Closed",
	 * since tabs go first, then each newline and each closing paragraph turns into a line break.
	 */
	String removeTabs(String x) {
		return x == null ? x : x.replaceAll("\t", "").replaceAll("\n", "<br/>").replaceAll("<p>", "")
				.replaceAll("</p>", "<br/>");
	}

	/**
	 * Returns null for null. Example: "Lift: oui.\nRamp: oui." becomes "Lift: oui.Ramp: oui." once
	 * newlines are dropped, and then "Lift: oui.<br/>Ramp: oui.<br/>".
	 */
	String removeTabsAndNewLine(String x) {
		// Also breaks the line after each literal "oui."
		return x == null ? x : x.replaceAll("\t", "").replaceAll("\n", "").replaceAll("<p>", "")
				.replaceAll("</p>", "<br/>").replaceAll("oui\\.", "oui.<br/>");
	}

}
