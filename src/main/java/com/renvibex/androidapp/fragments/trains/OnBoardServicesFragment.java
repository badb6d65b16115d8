/*
 * Popup that lists a train's on-board services and reservations, all taken from its argument
 * bundle. onCreateView sets the universe, reads both lists, and inflates one row per item into a
 * single container. Any click that reaches onClick closes the popup, whichever view was tapped.
 */
package com.renvibex.androidapp.fragments.trains;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.BoardService;
import com.renvibex.androidlib.model.Reservation;

import java.util.List;

/**
 * Popup fragment showing the On-board services of a train
 */
public class OnBoardServicesFragment extends PopupFragment implements View.OnClickListener {

    /** Tag used to identify the fragment */
    private static final String TAG = "OnBoardServicesFragment";

    /** Layout containing the list of the services and reservations */
    private ViewGroup mItemsListLayout;

    /** List of the items to display */
    private List<BoardService> mItemsList;

    /** List of the reservations of the train */
    private List<Reservation> mReservationList;

    /** Button to close the dialog */
    private ImageView mCloseButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        super.onCreateView(inflater, container, state);

        Bundle args = getArguments();

        // GA Tag
        if (args.getString("com.renvibex.androidapp.train_number_key") != null) {
            AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.train_services), mFavoriteRegion, args.getString("com.renvibex.androidapp.train_number_key")));
        }

        // The universe must be set here, before its first use two lines below, because getUniverse
        // simply returns mUniverse and the row icons also depend on it.
        setUniverse((Universe) args.getSerializable("com.renvibex.androidapp.key_universe"));

        // Initialize the view
        View v = inflater.inflate(R.layout.fragment_onboard_services, container, false);
        v.findViewById(R.id.titleTextView).setBackgroundResource(getUniverse().getPopupTop());

        // Either list may be missing from the bundle; a null list skips its whole section, so the
        // popup can end up showing only the header and close button.
        mItemsList = getArguments().getParcelableArrayList("com.renvibex.androidapp.key_board_services");
        mReservationList = getArguments().getParcelableArrayList("com.renvibex.androidapp.key_reservations");

        // Initialize the properties
        mCloseButton = (ImageView) v.findViewById(R.id.cancelDialog);
        mCloseButton.setOnClickListener(this);

        // The top layout shares the close button's listener, so tapping it dismisses the popup
        // too.
        v.findViewById(R.id.topLayout).setOnClickListener(this);

        // Insert the items in the right container
        mItemsListLayout = (ViewGroup) v.findViewById(R.id.onBoardServicesLayout);

        // BoardServices list
        if (mItemsList != null) {
            for (int i = 0; i < mItemsList.size(); i++) {
                // Rows are inflated with attachToRoot false and then added to mItemsListLayout by
                // hand, so each row lands in the services container and not in the fragment's
                // parent container.
                ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.item_service, container, false);
                TextView tv = (TextView) vg.findViewById(R.id.serviceTextView);
                tv.setText(mItemsList.get(i).getName().toLowerCase());
                ImageView image = (ImageView) vg.findViewById(R.id.ico_service_arrow);
                image.setImageResource(getUniverse().getArrowUp());
                mItemsListLayout.addView(vg);
            }
        }

        // Reservation list
        if (mReservationList != null) {
            // The reservations header is added whenever the list is non-null, even if the list is
            // empty or no reservation is available. For example, three reservations with one
            // available give the header plus one row.
            ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.item_service_header, container, false);
            TextView tv = (TextView) vg.findViewById(R.id.serviceTextView);
            tv.setText(getString(R.string.reservations));
            mItemsListLayout.addView(vg);

            for (int i = 0; i < mReservationList.size(); i++) {
                if (mReservationList.get(i).isAvailable()) {
                    vg = (ViewGroup) inflater.inflate(R.layout.item_service, container, false);
                    tv = (TextView) vg.findViewById(R.id.serviceTextView);
                    // The whole formatted string is lowercased, not only the name and class
                    // inserted into it.
                    tv.setText(String.format(getString(R.string.general_reservations), mReservationList.get(i).getName().toLowerCase(), mReservationList.get(i).getClasse())
                            .toLowerCase());
                    ImageView image = (ImageView) vg.findViewById(R.id.ico_service_arrow);
                    image.setImageResource(getUniverse().getArrowUp());
                    mItemsListLayout.addView(vg);
                }
            }

        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // The removal is committed asynchronously, so the popup disappears only after the
        // transaction runs.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public Universe getUniverse() {
        return mUniverse;
    }

    /**
     * The popup has nothing to reload, so refresh requests are ignored.
     */
    @Override
    public void onRefresh(boolean fromPullToRefresh) {
        // Do nothing
    }

}
