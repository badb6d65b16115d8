/*
 * Shows a list of contacts taken from the fragment arguments and opens a contact's details when
 * one is tapped. Either of two argument keys supplies the list, and the VAD area key puts the
 * fragment in a mode where taps build a buy web view fragment instead. When the list holds exactly
 * one contact, the list is skipped and the detail screen opens at once. Opening a detail first
 * stores the contact id as the last chosen region in shared preferences and logs a page view. It
 * then shows the detail as a popup on tablets, or in the root activity's left panel on phones.
 */
package com.renvibex.androidapp.fragments.contacts;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.buy.WebViewSectionBuyFragment;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.ContactViewHolder;
import com.renvibex.androidlib.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment responsible of displaying list of contacts to call and buy VAD Or list of VAD areas.
 */
public class ContactsListFragment extends PopupFragment implements AdapterView.OnItemClickListener {

    private final static String TAG = ContactsListFragment.class.getSimpleName();
    private List<Contact> mContactsList;
    private ListView mContactsListView;
    /**
     * Binds each Contact to R.layout.item_contact through ContactViewHolder; created only when the
     * list size is not one.
     */
    private EfficientListAdapter<Contact> mAdapter;

    /**
     * True when the arguments carried the VAD area list; onItemClick checks it to pick its branch.
     */
    private boolean mIsContactVad = false;

    /**
     * Tablet flag; callNewFragment uses it to choose between a popup and the left panel.
     */
    private boolean mIsPopup = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The VAD area key is checked first, so if both keys are present the VAD list wins.
        mContactsList = getArguments().getParcelableArrayList("com.renvibex.androidapp.tag_vad_area_list");
        if (mContactsList != null) {
            mIsContactVad = true;
        } else {
            // One of the two keys must be present; otherwise mContactsList stays null and size()
            // below throws.
            mContactsList = getArguments().getParcelableArrayList("com.renvibex.androidapp.tag_contact_list");
        }

        // Log the page view for the regional contact list
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.contacts_list), mFavoriteRegion));

        View inflated;
        mIsPopup = UIUtils.isTablet(getActivity());
        if (mIsPopup) {
            inflated = inflater.inflate(R.layout.fragment_contacts_list_popup, container, false);
            inflated.findViewById(R.id.contactsTitle).setBackgroundResource(getUniverse().getPopupTop());
            int padding = getResources().getDimensionPixelSize(R.dimen.standardPadding);
            inflated.findViewById(R.id.contactsTitle).setPadding(padding, padding, padding, padding);
        } else {
            inflated = inflater.inflate(R.layout.include_contacts_list, container, false);
            inflated.findViewById(R.id.topLayout).setBackgroundResource(R.color.white);
            inflated.findViewById(R.id.cancelDialog).setVisibility(View.GONE);
        }

        // With one contact the list is skipped: on tablets the current popup is closed first, then
        // the detail opens with key_contact_unique set so its back arrow is hidden. An empty list
        // takes the else branch and shows an empty list.
        if (mContactsList.size() == 1) {
            if (UIUtils.isTablet(getActivity())) {
                getRootActivity().closePopup(null);
            }
            // Saves the region and logs the page view, the same as a tap on the first row would.
            detailContact(0);
            Fragment ft = new ContactDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.tag_contact", mContactsList.get(0));
            bundle.putBoolean("com.renvibex.androidapp.key_contact_unique", true);
            ft.setArguments(bundle);
            // Not added to the back stack, so on phones Back does not return to a list with a
            // single entry.
            callNewFragment(ft, false);
        } else {
            mContactsListView = (ListView) inflated.findViewById(R.id.contactsListView);
            mAdapter = new EfficientListAdapter<Contact>(getActivity(), R.layout.item_contact,
                    ContactViewHolder.class, mContactsList);
            mContactsListView.setAdapter(mAdapter);
            mContactsListView.setOnItemClickListener(this);
        }
        return inflated;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        if (mIsContactVad) {
            Fragment ft = new WebViewSectionBuyFragment();
            Bundle bundle = new Bundle();
            // The cast holds because the list came from getParcelableArrayList, which returns an
            // ArrayList.
            bundle.putParcelableArrayList("com.renvibex.androidapp.tag_vad_area_list", (ArrayList<Contact>) mContactsList);
            ft.setArguments(bundle);

        } else {
            detailContact(position);
            Fragment ft = new ContactDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.tag_contact", mContactsList.get(position));
            ft.setArguments(bundle);
            // Added to the back stack so Back returns to this list on phones.
            callNewFragment(ft, true);
        }
    }

    /**
     * Stores the id of the contact at position under the ter_last_region key, then logs a page
     * view naming the favorite region and that contact's region. The position must be a valid
     * index into mContactsList.
     */
    private void detailContact(int position) {
        // We save the user selected region
        SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(
                getActivity()).edit();
        editor.putInt("com.renvibex.androidapp.ter_last_region", mContactsList.get(position)
                .getId());
        SharedPreferenceManager.apply(editor);

        // Log the page view for the regional contact detail
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.contacts_detail),
                mFavoriteRegion, mContactsList.get(position).getRegion()));
    }

    /**
     * Tablets get the fragment as a popup; phones get it in the left panel under a fixed tag, and
     * addToBackStack only affects the phone path.
     */
    private void callNewFragment(Fragment ft, boolean addToBackStack) {
        if (mIsPopup) {
            displayPopup(ft);
        } else {
            ((RootActivity) getActivity()).displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.ContactsdetailFragment", addToBackStack);
        }
    }

    @Override
    public Universe getUniverse() {
        // SERVICES decides the popup title background set in onCreateView.
        return Universe.SERVICES;
    }

    @Override
    public void onRefresh(boolean pullToRefresh) {
    }

}
