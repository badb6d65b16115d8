/*
 * Shows the station panel as a popup. It sets the popup flags and lets the parent panel build the
 * view. On tablets it sizes the view from the width and height arguments, then wires the practical
 * and favorite buttons and picks the heart icon from the favorites database. onViewCreated then
 * places the popup next to the touched point.
 */
package com.renvibex.androidapp.fragments.stations;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.helpers.FavoritesManager;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidlib.model.favorites.FavoriteStation;

public class StationPopupFragment extends StationPanelFragment {
	
	private final String TAG = StationPopupFragment.class.getSimpleName();

	/**
	 * Popup size in pixels, read from the arguments. Bundle.getInt gives 0 when a key is absent,
	 * and a 0 in either one sends onCreateView to the default branch.
	 */
	private Integer mWidth;
	private Integer mHeight;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both flags are set before the parent's onCreateView runs, so they are already in place
		// while it builds the view.
		mAutoHandlePTR = true;

		mIsPopup = true;
		mWidth = getArguments().getInt("com.renvibex.androidapp.key_width");
		mHeight = getArguments().getInt("com.renvibex.androidapp.key_height");

		View v = super.onCreateView(inflater, container, savedInstanceState);
		// A tablet with both sizes non-zero gets that fixed size and the back arrow. Phones, and
		// tablets without a size, show the connection label instead.
		if(UIUtils.isTablet(this.getActivity()) && mHeight != null && mWidth != null && mHeight != 0 && mWidth != 0) {
			v.findViewById(R.id.popupContentLayout).getLayoutParams().height = mHeight;
			v.findViewById(R.id.popupContentLayout).getLayoutParams().width = mWidth;
			// The layout params were edited in place, so a new layout pass is requested for the
			// new size to take effect.
			v.requestLayout();
			v.invalidate();
			v.findViewById(R.id.backArrow).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.connectionLabel).setVisibility(View.VISIBLE);
			if(UIUtils.isTablet(getActivity())) {
				// Tablets without explicit sizes still get the standard popup width, and the
				// height is left as the layout sets it.
				v.findViewById(R.id.popupContentLayout).getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.standardPopupWidth);
				v.requestLayout();
				v.invalidate();

			}
		}
		
		mPracticalButton = (TextView) v.findViewById(R.id.practicalButton);
		mPracticalButton.setOnClickListener(this);
		
		mFavoriteButton = (TextView) v.findViewById(R.id.favoriteButton);
		mFavoriteButton.setOnClickListener(this);
		
		//update favorite button
		if(FavoritesManager.getInstance().isFavoriteInDb(new FavoriteStation(mUic, mName))) {
			// A red heart is shown when this uic and name are stored as a favorite, and a white
			// heart otherwise, in both cases at the right of the text.
			mFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_rouge, 0);
		} else {
			mFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_blanc, 0);
		}
		
		return v;
	}
	
	@Override
	public void onViewCreated(View v, int touchX, int touchY) {
		// When the view contains the last minute pager, pin the arrow to the top
		// and re-position the popup relative to the touched point.
		if(v.findViewById(R.id.lastMinuteViewPager) != null) {
			((LinearLayout.LayoutParams) v.findViewById(R.id.arrowPopOver).getLayoutParams()).topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
			((LinearLayout.LayoutParams) v.findViewById(R.id.arrowPopOver).getLayoutParams()).gravity = Gravity.TOP;
			v.findViewById(R.id.arrowPopOver).requestLayout();
			// The 60dp is converted to pixels, e.g. 120 px at density 2.0. With touchY 800 and an
			// arrow drawable 40 px high, Y is 800 - 120 - 20 = 660. Since the arrow's top margin
			// is the same 60dp, its middle then sits at the touch point.
			v.findViewById(R.id.popupContentLayout).setY(touchY - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()) -
					getResources().getDrawable(R.drawable.img_fleche_popup_right).getIntrinsicHeight() / 2);
		} else {
			super.onViewCreated(v, touchX, touchY);
		}
	}
}
