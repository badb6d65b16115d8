/*
 * Shows one contact passed in the fragment arguments: its region as a title, its name, phone
 * number and details with links made tappable, plus buttons to call it or add it to the device
 * address book. On tablets it inflates the popup layout and colours the title from getUniverse().
 * On phones it inflates an inline layout and hides the cancel and back controls. onCreateView
 * stores the contact and the phone row, and onClick reads both to choose between a dial intent and
 * an insert-contact intent, logging an analytics event first. The key_contact_unique flag hides
 * the back arrow when the list held a single contact.
 */
package com.renvibex.androidapp.fragments.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.Contact;

/**
 * Fragment responsible of displaying the details of a contact.
 */
public class ContactDetailFragment extends PopupFragment implements View.OnClickListener {

    private static final String TAG = ContactDetailFragment.class.getSimpleName();

    private TextView mRegionName;
    private TextView mCRCName;
    private TextView mPhoneNumberTextView;
    private TextView mDetailstextView;
    private ViewGroup mPhoneNumberButton;
    /**
     * Read from the tag_contact argument in onCreateView and used again by onClick, so a click
     * relies on onCreateView having already run.
     */
    private Contact mContact;

    /**
     * True on tablets; it selects the popup layout with the coloured, padded title.
     */
    private boolean mIsPopup = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The arguments must hold a contact under this key; if not, mContact is null and
        // getRegion() below throws.
        mContact = getArguments().getParcelable("com.renvibex.androidapp.tag_contact");
        // Defaults to false when the caller omits it; ContactsListFragment sets it to true when
        // its list has exactly one contact.
        boolean isUnique = getArguments().getBoolean("com.renvibex.androidapp.key_contact_unique", false);

        View inflated;
        mIsPopup = UIUtils.isTablet(getActivity());
        if (mIsPopup) {
            inflated = inflater.inflate(R.layout.fragment_contacts_details_popup, container, false);
            // The title background comes from getUniverse(), which here always returns SERVICES.
            inflated.findViewById(R.id.contactTitle).setBackgroundResource(getUniverse().getPopupTop());
            int padding = getResources().getDimensionPixelSize(R.dimen.standardPadding);
            inflated.findViewById(R.id.contactTitle).setPadding(padding, padding, padding, padding);
        } else {
            inflated = inflater.inflate(R.layout.include_contact_detail, container, false);
            inflated.findViewById(R.id.cancelDialog).setVisibility(View.GONE);
            inflated.findViewById(R.id.backArrow).setVisibility(View.GONE);
            inflated.findViewById(R.id.topLayout).setBackgroundResource(R.color.white);
        }

        mRegionName = (TextView) inflated.findViewById(R.id.contactTitle);
        // The region is upper-cased with the default locale, so the contact must have a non-null
        // region.
        mRegionName.setText(mContact.getRegion().toUpperCase());

        mCRCName = (TextView) inflated.findViewById(R.id.crcName);
        mCRCName.setText(mContact.getName());

        mPhoneNumberTextView = (TextView) inflated.findViewById(R.id.phoneNumbertextView);
        mPhoneNumberTextView.setText(mContact.getTelephoneNumber());
        // A null or zero-length number hides the whole parent row, so no call button is shown for
        // a contact without a phone.
        if (mContact.getTelephoneNumber() == null || mContact.getTelephoneNumber().length() == 0) {
            ((View) mPhoneNumberTextView.getParent()).setVisibility(View.GONE);
        }
        // The parent row, not the TextView, receives clicks; onClick recognises it by comparing
        // view ids.
        mPhoneNumberButton = (ViewGroup) mPhoneNumberTextView.getParent();
        mPhoneNumberButton.setOnClickListener(this);

        mDetailstextView = (TextView) inflated.findViewById(R.id.crcDetails);
        mDetailstextView.setText(mContact.getDetails());
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // details into tappable links.
        Linkify.addLinks(mDetailstextView, Linkify.ALL);

        // No "add to contacts" button for the contact with id 11
        if (mContact.getId().intValue() == 11) {
            inflated.findViewById(R.id.addTocontactsButton).setVisibility(View.INVISIBLE);
        } else {
            inflated.findViewById(R.id.addTocontactsButton).setOnClickListener(this);
        }

        // handle event on button back (tablet only)
        if (UIUtils.isTablet(getActivity())) {
            View backArrow = inflated.findViewById(R.id.backArrow);
            if (isUnique) {
                backArrow.setVisibility(View.GONE);
            }
            // The back arrow's touch area within its parent is changed with a value of 30 so the
            // small arrow is easier to hit.
            UIUtils.changeTouchDelegate(backArrow, (View) backArrow.getParent(), 30);
        }

        return inflated;
    }

    @Override
    public void onClick(View view) {

        // if we click on the phone number button and we are on a phone we call
        if (view.getId() == mPhoneNumberButton.getId()
                && !UIUtils.isTablet(getActivity())) {
            AsyncGATracker.getInstance().trackEvent(getString(R.string.contacts_action_category),
                    getString(R.string.contact_call),
                    mFavoriteRegion,
                    0);
            // ACTION_DIAL opens the dialer with the number filled in and waits for the user to
            // place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mContact.getTelephoneNumber()));
            startActivity(intent);
        } else {
            AsyncGATracker.getInstance().trackEvent(getString(R.string.contacts_action_category),
                    getString(R.string.contacts_contacts),
                    mFavoriteRegion,
                    0);
            // All other cases we add the contact to the contacts
            Intent addContactIntent = new Intent(Intents.Insert.ACTION);
            // Insert.ACTION with the Contacts content type opens the contacts app's new-contact
            // editor, prefilled from the extras below.
            addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            addContactIntent.putExtra(Intents.Insert.NAME, mContact.getName());
            addContactIntent.putExtra(Intents.Insert.PHONE, mContact.getTelephoneNumber());
            addContactIntent.putExtra(Intents.Insert.NOTES, mContact.getDetails());
            startActivity(addContactIntent);
        }
    }

    @Override
    public Universe getUniverse() {
        return Universe.SERVICES;
    }

    /**
     * Nothing to refresh, since all content comes from the arguments.
     */
    @Override
    public void onRefresh(boolean pullToRefresh) {
    }

}
