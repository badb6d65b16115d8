/*
 * Lets the user submit one phone number to suspend SMS alerts, and offers the regional contact
 * when the server refuses. onCreateView picks a tablet or phone layout, wires the click handlers
 * and registers with the shared Caller for request results; onDestroyView unregisters. A click
 * starts either a suspend request or a contacts fetch, each shown with a progress dialog tied to
 * its Request. onCallResult and onCallError compare the returned request with the stored fields to
 * decide which flow it belongs to. Contacts are cached in Caller, so the contact screen is built
 * from that cache both before and after a fetch.
 */
package com.renvibex.androidapp.fragments.alert;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsafen.bkdroid.webservices.ParsingException;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.AbstractActivity;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.contacts.ContactDetailFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.Contact;
import com.renvibex.androidlib.model.ContactsEnveloppe;
import com.renvibex.androidlib.model.SatisfactionStatut;
import com.renvibex.androidlib.model.TFTNotificationResponse;
import com.renvibex.androidlib.model.TFTNotificationResponseEnveloppe;
import com.renvibex.androidlib.model.TFTSMSUnsubscription;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SuspendSMSAlertFragment extends PopupFragment
      implements View.OnClickListener, Caller.OnCallerResultListener {

   private static final String TAG = "SuspendSMSTFTAlertFragment";
   /**
    * Holds the latest suspend request so its results can be told apart from others delivered to
    * this listener; each submit replaces it.
    */
   private Request mSuspendRequest;
   /**
    * Holds the latest contacts request, used the same way as mSuspendRequest when results or
    * errors arrive.
    */
   private Request mContactsRequest;
   private TextView mPhoneEditText;
   private View mErasePhoneImageView;
   private TextView mErrorTV;
   private Button mContactCRCButton;
   private Button mUnsubscribeButton;
   /**
    * Cleared and refilled on every submit, so it holds exactly one entry when sent.
    */
   private List<TFTSMSUnsubscription> mUnsubscriptions;
   /**
    * True on tablets; it selects the layout and decides whether new fragments open as a popup or
    * in the left panel.
    */
   private boolean mIsPopup = false;
   private ImageView mSatisfactionButton;

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // This makes sure that the container activity has implemented
      // the callback interface. If not, it throws an exception
      try {
         // The cast fails unless the host activity implements AbstractFragment.OnStartListener.
         // The weak reference keeps the fragment from holding the activity alive.
         mAttachListener = new WeakReference<AbstractFragment.OnStartListener>(
               (AbstractFragment.OnStartListener) activity);
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString()
               + " must implement OnAutocompleteRequestedListener, OnRouteChoosenListener");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);

      mIsPopup = UIUtils.isTablet(getActivity());

      // Registered on every view creation and removed in onDestroyView, so results stop reaching
      // this fragment once its views are gone.
      Caller.getInstance().addOnCallerResultListener(this);

      View v;

      if (mIsPopup) {
         v = inflater.inflate(R.layout.include_alert_tft_suspend_tablet,
               container, false);

         mSatisfactionButton = (ImageView) v.findViewById(R.id.satisfactionButton);
         
         // The satisfaction button is only looked up in the tablet layout, and the null check
         // covers a layout without it.
         if (mSatisfactionButton != null) {
            // The casts here require the host to be a RootActivity.
            if (((RootActivity) getActivity())
                  .getSatusSatisfaction(SatisfactionStatut.SatisfactionType.TFT_ALERT)) {
               mSatisfactionButton.setVisibility(View.VISIBLE);
               getRootActivity().setSatisfactionTypeState(
                     SatisfactionStatut.SatisfactionType.TFT_ALERT);
            } else {
               mSatisfactionButton.setVisibility(View.GONE);
            }
         }

      } else {
         v = inflater.inflate(R.layout.include_alert_tft_suspend, container,
               false);
      }

      mPhoneEditText = (TextView) v.findViewById(R.id.phoneEditText);
      mUnsubscribeButton = (Button) v.findViewById(R.id.unsubscribeButton);
      mErasePhoneImageView = v.findViewById(R.id.erasePhoneImageView);
      mErrorTV = (TextView) v.findViewById(R.id.errorMessage);
      mContactCRCButton = (Button) v.findViewById(R.id.contactCRCBtn);

      // All three views must exist in both layouts; a missing id would make these calls throw
      // NullPointerException.
      mUnsubscribeButton.setOnClickListener(this);
      mErasePhoneImageView.setOnClickListener(this);
      mContactCRCButton.setOnClickListener(this);

      mUnsubscriptions = new ArrayList<TFTSMSUnsubscription>();

      // The page name is built from the tft_generic_tag format string, filled with the favourite
      // region and the suspend label.
      AsyncGATracker.getInstance().trackPageView(
            String.format(getString(R.string.tft_generic_tag),
                  mFavoriteRegion, getString(R.string.tft_suspend_sms)));

      return v;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      Caller.getInstance().removeOnCallerResultListener(this);
   }

   @Override
   public void onClick(View v) {
      if (v.getId() == mUnsubscribeButton.getId()) {
         // check required fields
         if (mPhoneEditText.getText().length() != 0) {
            // With an empty field the click does nothing and shows no message; otherwise errors
            // from an earlier attempt are hidden first.
            mContactCRCButton.setVisibility(View.GONE);
            mErrorTV.setVisibility(View.GONE);

            mUnsubscriptions.clear();
            TFTSMSUnsubscription unsub = new TFTSMSUnsubscription();
            unsub.setPhoneNumber(mPhoneEditText.getText().toString());
            mUnsubscriptions.add(unsub);

            // The helper turns the one-entry list into the parameter string that the suspend call
            // sends.
            String param = TFTNotificationRegistrationHelper.getInstance()
                  .prepareSuspendSMSListParams(mUnsubscriptions);
            // Stored before the response can arrive, so onCallResult can match it.
            mSuspendRequest = Caller.getInstance().callSuspendSMS(param);
            displayProgressDialog(mSuspendRequest,
                  getString(R.string.alert_tft_suspend_loading));
         }
      } else if (v.getId() == mErasePhoneImageView.getId()) {
         mPhoneEditText.setText("");
      } else if (v.getId() == mContactCRCButton.getId()) {
         fetchContacts();
      }
   }

   /**
    * On a cache hit the contact opens at once. On a miss the contacts are requested, and
    * onCallResult caches them and then opens the contact.
    */
   public void fetchContacts() {
      // try to open regionContact fragment with contact from cache
      List<Contact> contacts = Caller.getInstance().getContactsList();

      if (contacts != null) {
         displayContactCRCFragment();
      } else {
         mContactsRequest = Caller.getInstance().callContactsWS();

         displayProgressDialog(mContactsRequest,
               getString(R.string.menu_static_contacts));
      }
   }

   /**
    * Opens the first cached contact whose region equals mFavoriteRegion, ignoring case, so a
    * region "Nord" matches a contact region "NORD". If the region is null, nothing matches, or the
    * cache is empty, nothing opens and no message is shown.
    */
   private void displayContactCRCFragment() {
      List<Contact> contacts = Caller.getInstance().getContactsList();

      if (contacts != null) {
         Contact regionContact = null;
         // search region contact
         for (Contact contact : contacts) {
            if (mFavoriteRegion != null
                  && mFavoriteRegion.equalsIgnoreCase(contact.getRegion())) {
               regionContact = contact;
               break;
            }
         }

         if (regionContact != null) {
            Fragment ft = new ContactDetailFragment();
            Bundle bundle = new Bundle();
            // ContactDetailFragment gets the contact under the tag_contact key, and
            // key_contact_unique is set to true.
            bundle.putParcelable("com.renvibex.androidapp.tag_contact",
                  regionContact);
            bundle.putBoolean("com.renvibex.androidapp.key_contact_unique", true);
            ft.setArguments(bundle);
            callNewFragment(ft, false);
         }
      } // contacts in cache
   }

   /**
    * addToBackStack only affects the phone branch; the tablet popup ignores it.
    */
   private void callNewFragment(Fragment ft, boolean addToBackStack) {
      if (mIsPopup) {
         displayPopup(ft);
      } else {
         ((RootActivity) getActivity()).displayFragmentInLeftPanel(ft,
               "com.renvibex.androidapp.ContactsdetailFragment", addToBackStack);
      }
   }

   @Override
   public Universe getUniverse() {
      return Universe.TFT;
   }

   @Override
   public void onRefresh(boolean fromPullToRefresh) {

   }

   @Override
   public boolean onCallResult(Request request, Object result) {
      // A null result skips every branch and returns false, so the progress dialog stays open.
      if (result != null) {

         // Results are matched to the stored request with equals, so a response to an earlier
         // request that has since been replaced is not handled here.
         if (request.equals(mSuspendRequest)) {
            dismissProgressDialog();

            // Unless the result is this envelope type with a response, the dialog is still
            // dismissed and the request is reported as handled, but nothing is shown.
            if (result instanceof TFTNotificationResponseEnveloppe
                  && ((TFTNotificationResponseEnveloppe) result)
                        .getNotificationResponse() != null) {

               TFTNotificationResponse notif = ((TFTNotificationResponseEnveloppe) result)
                     .getNotificationResponse();

               if (notif != null) {
                  // A true status shows the server message and records the suspension. A false
                  // status reveals the error text and the contact button.
                  if (notif.getStatus()) {
                     String message = notif.getMessage();
                     ((AbstractActivity) getActivity()).displayDialog(message);

                     // register shared value
                     SharedPreferences.Editor editor = PreferenceManager
                           .getDefaultSharedPreferences(getActivity()).edit();
                     // Stores under this preference key that SMS alerts are suspended.
                     editor.putBoolean("com.renvibex.androidapp.tft_sms_suspended",
                           true);
                     // apply exists from API 9 and writes asynchronously; older versions fall back
                     // to the synchronous commit.
                     if (Build.VERSION.SDK_INT >= 9) {
                        editor.apply();
                     } else {
                        editor.commit();
                     }

                     // Event Analytics
                     AsyncGATracker.getInstance()
                           .trackEvent(
                                 getString(R.string.my_alerts_category),
                                 "suspension_alerte_tft",
                                 null, 0);

                  } else {
                     // Lets the user reach the regional contact after a refusal.
                     mContactCRCButton.setVisibility(View.VISIBLE);
                     mErrorTV.setVisibility(View.VISIBLE);
                  }
               }
            }
            return true;
         } else if (request.equals(mContactsRequest)) {
            // The result is cast directly to ContactsEnveloppe and its list to ArrayList before
            // being cached in Caller.
            dismissProgressDialog();
            // locate contact for my region
            Caller.getInstance().setContactsList(
                  (ArrayList<Contact>) ((ContactsEnveloppe) result)
                        .getContacts());
            // The list was just cached, so when it is non-null this call opens the contact; when
            // it is null nothing opens.
            displayContactCRCFragment();
            return true;
         }
      }
      // Returning false leaves unmatched requests to other listeners.
      return false;
   }

   @Override
   public boolean onCallError(Request request, RequestError error) {
      if (request.equals(mSuspendRequest)) {
         dismissProgressDialog();

         // A parsing failure shows the subscribe-failed text; any other error goes to the shared
         // network error display.
         if (error.getException() instanceof ParsingException) {
            displayDialog(getString(R.string.notif_subscribe_nok));
         } else {
            displayNetworkError(request, error);
         }
         return true;
      } else if (request.equals(mContactsRequest)) {
         dismissProgressDialog();
         displayNetworkError(request, error);
         return true;
      }
      return false;
   }

   /**
    * Returning false means nothing extra happens here when all requests finish.
    */
   @Override
   public boolean onFinishAllRequest() {
      return false;
   }
}
