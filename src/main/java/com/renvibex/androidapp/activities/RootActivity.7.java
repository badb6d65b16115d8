package com.renvibex.androidapp.activities;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.solsafen.bkdroid.webservices.request.Request;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.LegalFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.alert.CreateTFTAlertFragment;
import com.renvibex.androidapp.fragments.alert.SuspendSMSAlertFragment;
import com.renvibex.androidapp.fragments.contacts.ContactsListFragment;
import com.renvibex.androidapp.fragments.delay.BulletinDelaySearchFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficConstructionDetailFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficIssueFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficStrikeDetailFragment;
import com.renvibex.androidapp.fragments.region.RegionPopupFragment;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.fragments.trains.AbstractTrainPanelFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.interfaces.OnDesembiguityRequestedListener;
import com.renvibex.androidapp.interfaces.OnGeolocRequestedListener;
import com.renvibex.androidapp.overlays.EntryPointOrStopsItemizedOverlay;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidlib.model.AreasEligibility;
import com.renvibex.androidlib.model.AreasEligibilityEnveloppe;
import com.renvibex.androidlib.model.Contact;
import com.renvibex.androidlib.model.ContactsEnveloppe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.InfoFlashNotificationMessageEnveloppe;
import com.renvibex.androidlib.model.InfoNotificationMessageResponse;
import com.renvibex.androidlib.model.InfoTraficEnveloppe;
import com.renvibex.androidlib.model.InfoTraficMessage;
import com.renvibex.androidlib.model.InfoType;
import com.renvibex.androidlib.model.NotificationMessageEnveloppe;
import com.renvibex.androidlib.model.PartnerApplication;
import com.renvibex.androidlib.model.PartnerApplicationEnveloppe;
import com.renvibex.androidlib.model.Region;
import com.renvibex.androidlib.model.SatisfactionStatut;
import com.renvibex.androidlib.model.Station;
import com.renvibex.androidlib.model.TFTNotificationMessageResponse;
import com.renvibex.androidlib.model.TFTNotificationRegistration;
import com.renvibex.androidlib.model.TFTNotificationResponse;
import com.renvibex.androidlib.model.TFTNotificationResponseEnveloppe;
import com.renvibex.androidlib.model.TFTSubscription;
import com.renvibex.androidlib.model.Update;
import com.renvibex.androidlib.model.UpdateWrapper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RootActivity extends AbstractActivity implements EntryPointOrStopsItemizedOverlay.OnOverlayTapListener,
        AbstractFragment.OnSelectedStationListener, AbstractFragment.OnSelectedCitiesListener,
        AbstractFragment.OnViewCreatedListener, TrainSearchFragment.OnTrainSearchListener,
        AbstractTrainPanelFragment.OnTrainPanelListener, FragmentManager.OnBackStackChangedListener,
        OnAutocompletionRequestedListener, OnGeolocRequestedListener, OnDesembiguityRequestedListener,
        RouteSearchFragment.OnRouteChoosenListener, AbstractFragment.OnStartListener, Caller.OnCallerResultListener,
        AbstractFragment.OnSelectedMultiModalTrainListener, AbstractFragment.OnMultiModalFiltersSelectedListener,
        BulletinDelaySearchFragment.OnBulletinDelayListener, RegionPopupFragment.OnGeolocRegionRequestedListener,
        RegionPopupFragment.OnRegionListRequested, View.OnClickListener,
        CreateTFTAlertFragment.OnTFTRouteChosenListener, AbstractActivity.OnPopupEventsListener,
        DialogInterface.OnClickListener, OnMapReadyCallback {

    private Intent mAlertIntent;
    private EntryPoint mRouteDepartureEntryPoint = null;
    private EntryPoint mRouteArrivalEntryPoint = null;
    private String mRouteDeparture = null;
    private String mRouteArrival = null;
    private boolean mCreatingReturn = false;
    private int mRegion1Position;
    private int mRegion2Position;
    private int mRegion3Position;
    private Request mStationRequest;
    private Request mUpdateTFTRequest;
    private Request mUpdateVersionRequest;
    private Request mSuspendTrainAlertRequest;
    private TFTNotificationRegistration mCurrentIRENotif;
    private Request mAlertRequest;
    private Request mContactsRequest;
    private Request mMessagesRequest;
    private List<InfoNotificationMessageResponse> mInfoNotificationList = new ArrayList<InfoNotificationMessageResponse>();
    private List<TFTNotificationMessageResponse> mTFTNotificationList = new ArrayList<TFTNotificationMessageResponse>();
    private Request mAreasVadEligibility;
    private List<Region> mListAreaVadEligibility = new ArrayList<Region>();
    private boolean mDisplaySectionBuy = false;
    private Request mSatisfactionStatut;
    private SatisfactionStatut mStatusStatisfaction;
    private Request mPartnerapplications;
    private List<PartnerApplication> mPartnerApplicationsList = new ArrayList<PartnerApplication>();
    /**
     * Object containing all needed info about new version of app
     */
    private Update mUpdateResult;
    
    protected List<TFTSubscription> mSubscriptionsToUpdate;

    /**
     * Departure and arrival, both the names and the entry points, are swapped so the new alert
     * covers the return trip. mCreatingReturn tells the creation flow that this is a return.
     */
    public void displayCreateReturnTFTAlert() {
        String tempRoute = mRouteDeparture;
        EntryPoint tempEP = mRouteDepartureEntryPoint;
        mRouteDeparture = mRouteArrival;
        mRouteDepartureEntryPoint = mRouteArrivalEntryPoint;
        mRouteArrival = tempRoute;
        mRouteArrivalEntryPoint = tempEP;
        mCreatingReturn = true;
        removeAllPopups(null);
        // The size is read once before popping. Each popBackStackImmediate() removes one entry at
        // once, so the loop empties the whole back stack before the create screen is shown.
        int historySize = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < historySize; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        displayCreateTFTAlert();
    }

    public void displaySuspendSMSTFTAlert() {
        SuspendSMSAlertFragment fragment = new SuspendSMSAlertFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.renvibex.androidapp.SuspendSMSTFTAlertFragment", true);
        fragment.setArguments(bundle);
        if (UIUtils.isTablet(getApplicationContext())) {
            displayPopup(fragment, "com.renvibex.androidapp.SuspendSMSTFTAlertFragment", false);
        } else {
            displayFragmentInLeftPanel(fragment, "com.renvibex.androidapp.SuspendSMSTFTAlertFragment", true);
        }
    }

    /**
     * Shows the contacts of the selected regions in a {@link ContactsListFragment}, fetching them first if needed
     * 
     * @param v View clicked
     */
    public void fetchContacts(View v) {
        // Contacts are cached in Caller. When there is no cache, the web service is called, and
        // its result stores the list and calls this method again, which then takes the display
        // branch.
        List<Contact> contacts = Caller.getInstance().getContactsList();
        if (contacts != null) {

            Region[] regions = populateListRegion();
            List<Contact> contactRegionalized = new ArrayList<Contact>();
            for (Region region : regions) {
                for (Contact contact : contacts) {
                    // Contacts are matched to regions by name, ignoring case, and empty region
                    // slots are skipped. The result is grouped in region order.
                    if (region != null && region.getName().equalsIgnoreCase(contact.getRegion()))
                        contactRegionalized.add(contact);
                }
            }

            ContactsListFragment ft = new ContactsListFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("com.renvibex.androidapp.tag_contact_list",
                    (ArrayList) contactRegionalized);
            ft.setArguments(bundle);
            if (UIUtils.isTablet(getApplicationContext())) {
                displayPopup(ft);
            } else {
                menuClicked(null);
                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.ContactsListFragment", true);
            }
        } else {
            mContactsRequest = Caller.getInstance().callContactsWS();
            displayProgressDialog(mContactsRequest, getString(R.string.menu_static_contacts));
        }
    }

    public void displayLegal(View v) {
        PopupFragment popupFragment;
        if (UIUtils.isTablet(getApplicationContext())) {
            popupFragment = new LegalFragment();
            // Set popup flag
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.renvibex.androidapp.tag_legal_popup", true);
            popupFragment.setArguments(bundle);

            displayPopup(popupFragment);
        } else {
            menuClicked(null);

            popupFragment = new LegalFragment();

            displayFragmentInLeftPanel(popupFragment, "com.renvibex.androidapp.LegalFragment", true);
        }
    }

    /**
     * appelle le webservice qui retourne la liste de region eligibles au
     * zones concernees par les vads (Bandeaux publicitaires)
     */
    public void callAreasVadEligibility() {
        // This activity is registered before the call is made, so the result reaches onCallResult.
        Caller.getInstance().addOnCallerResultListener(this);
        mAreasVadEligibility = Caller.getInstance().callAreasVadEligibilityWs();
        displayProgressDialog(mAreasVadEligibility, "");
    }

    /**
     * appelle le webservice qui retourne le satisfaction results {@link SatisfactionStatut}
     */
    public void callSatisfactionStatut() {
        Caller.getInstance().addOnCallerResultListener(this);
        mSatisfactionStatut = Caller.getInstance().callSatisfactionStatutWs();
        displayProgressDialog(mSatisfactionStatut, "");
    }

    /**
     * appelle le webservice qui retourne la liste de partner applications {@link PartnerApplication}
     */
    public void callPartnerapplications() {
        // Partner applications are fetched only while the list is empty, so later calls reuse the
        // first result.
        if (mPartnerApplicationsList.size() <= 0) {
            Caller.getInstance().addOnCallerResultListener(this);
            mPartnerapplications = Caller.getInstance().callPartnerapplicationsWs();
            displayProgressDialog(mPartnerapplications, "");
        }
    }

    @Override
    public boolean onCallResult(Request request, Object result) {
        // Results are routed by comparing the request with the one stored for each call. A request
        // that matches no stored field, or a null result, is not handled here. The satisfaction,
        // VAD and partner branches fall through to return false even after they have handled their
        // result.
        if (request != null && result != null) {
            if (request.equals(mSuspendTrainAlertRequest)) {
                return true;
            } else if (request.equals(mUpdateTFTRequest)) {
                if (result instanceof TFTNotificationResponseEnveloppe
                        && ((TFTNotificationResponseEnveloppe) result).getNotificationResponse() != null) {
                    TFTNotificationResponse notif = ((TFTNotificationResponseEnveloppe) result)
                            .getNotificationResponse();
                    if (notif != null && notif.getStatus()) {
                        // When no registration is current, a null train number is passed on.
                        String s = mCurrentIRENotif == null ? null : mCurrentIRENotif.getTrainNumber();
                        TFTNotificationRegistrationHelper.getInstance().updateTFTSubscriptionState(
                                mSubscriptionsToUpdate, s);
                    }
                }
                return true;
            } else if (request.equals(mStationRequest)) {
                // The field is cleared so a later result cannot be taken for this request.
                mStationRequest = null;
                dismissProgressDialog();
                displayConnections((Station) result,
                        (EntryPoint) request.getExtraObject("com.renvibex.androidapp.key_entry_point"));
                return true;
            } else if (request.equals(mContactsRequest)) {
                dismissProgressDialog();
                Caller.getInstance().setContactsList(
                        (ArrayList<Contact>) ((ContactsEnveloppe) result).getContacts());
                // The view argument is not read, so a throwaway view is enough to reopen the list
                // once the cache is filled.
                fetchContacts(new View(this));
                return true;
            } else if (request.equals(mUpdateVersionRequest)) {
                dismissProgressDialog();
                mUpdateResult = ((UpdateWrapper) result).getUpdate();
                handleUpdatePopup();
                return true;
            } else if (request.equals(mSatisfactionStatut)) {
                dismissProgressDialog();
                SatisfactionStatut satisfactionStatutResult = (SatisfactionStatut) result;
                mStatusStatisfaction = satisfactionStatutResult;
            } else if (request.equals(mAreasVadEligibility)) {
                dismissProgressDialog();
                // The list is rebuilt on every response, so a region missing from the latest
                // answer loses its place here. Each region is reset to not eligible, and it
                // becomes eligible only when an entry with vad "true" has the same area id. The
                // break stops later entries from resetting it, and also keeps the region from
                // being added twice. Example: regions with ids 5 and 7 and entries (5,"true") and
                // (7,"false") leave only the region with id 5 in the list, so the buy section is
                // shown.
                mListAreaVadEligibility = new ArrayList<Region>();
                AreasEligibilityEnveloppe areasEligibilityResult = (AreasEligibilityEnveloppe) result;
                Region[] regions = populateListRegion();

                // teste pour chaque region si elle est presente dans la list des eligible areas
                // constitution de nouvelle liste de areas eligibles a vad
                if (areasEligibilityResult.getAreasEligibility() != null && regions.length >= 1
                        && areasEligibilityResult.getAreasEligibility().size() >= 1) {
                    for (Region area : regions) {
                        if (area != null) {
                            area.setVadEligibility(false);
                            for (AreasEligibility value : areasEligibilityResult.getAreasEligibility()) {
                                if (value != null) {
                                    if("true".equals(value.getVad())){
                                        if (value.getIdArea() == area.getId()) {
                                            area.setVadEligibility(true);
                                            area.setVadArea(value.getAreaVad());
                                            mListAreaVadEligibility.add(area);
                                            break;
                                        }
                                    }
                                    area.setVadEligibility(false);
                                    
                                } else
                                    area.setVadEligibility(false);
                            }
                        }
                    }
                }

                // attribut permettant d'afficher ou non la section achat dans la page train
                if (mListAreaVadEligibility.size() >= 1)
                    mDisplaySectionBuy = true;
                else
                    mDisplaySectionBuy = false;

                // The train tab header and info are set up only after mDisplaySectionBuy has been
                // recomputed, since they are built from the new value.
                setupTrainsTabHeader();
                setupInfo();
            } else if (request.equals(mMessagesRequest)) {
                if (result == null) {
                    onCallError(request, null);
                    return false;
                } else if (result != null) {
                    dismissProgressDialog();
                    mMessagesRequest = null;
                    NotificationMessageEnveloppe notifEnveloppe = (NotificationMessageEnveloppe) result;
                    InfoFlashNotificationMessageEnveloppe notifsEnveloppe = notifEnveloppe
                            .getNotificationsEnveloppe();
                    if (notifsEnveloppe != null) {
                        // Either list may come back null; the handlers replace null with an empty
                        // list.
                        mInfoNotificationList = notifsEnveloppe
                                .getInfoNotifications();
                        mTFTNotificationList = notifsEnveloppe
                                .getFlashNotifications();
                        handleInfoAlertMessagesNotifications();
                        handleTFTAlertMessagesNotifications();
                    }

                    return true;
                }
            } else if (request.equals(mPartnerapplications)) {
                PartnerApplicationEnveloppe partnerApplicationsResult = (PartnerApplicationEnveloppe) result;
                mPartnerApplicationsList = partnerApplicationsResult.getPartnerApplication();
                displayListPartnerApplication(null);
                dismissProgressDialog();
            } else if (request.equals(mAlertRequest)) {
                dismissProgressDialog();
                InfoTraficEnveloppe infoTrafic = (InfoTraficEnveloppe) result;

                Fragment ft = null;
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.renvibex.androidapp.from.alert", true);

                // mAlertIntent must be set before the alert request returns. A missing type reads
                // as 0.
                int type = mAlertIntent.getIntExtra("com.renvibex.androidapp.tag_alert_type", 0);
                if (type == InfoType.CONSTRUCTION.getNotifType()) {
                    List<InfoTraficMessage> infoTraficConstructions = infoTrafic.getConstructionsMessages();

                    if (infoTraficConstructions != null) {
                        for (InfoTraficMessage itm : infoTraficConstructions) {
                            // Construction messages are matched by URL, and each message must have
                            // a non-null URL. If several match, the last one decides the fragment
                            // and the bundle.
                            if (itm.getUrl().equals(mAlertIntent.getStringExtra("com.renvibex.androidapp.tag_alert_link"))) {
                                Integer[] regions = getListCode();
                                int position = 0;
                                for (int i = 0; i < regions.length; i++) {
                                    // The Integer entry is unboxed for the comparison, so every
                                    // region code must be non-null. The last matching index wins,
                                    // and 0 is used when none matches.
                                    if (regions[i] == mAlertIntent.getIntExtra("com.renvibex.androidapp.tag_alert_area", 0)) {
                                        position = i;
                                    }
                                }
                                itm.setRegionName(getRegionNameByPosition(position));
                                itm.setIsRegistered(true);
                                ft = new InfoTraficConstructionDetailFragment();
                                bundle.putParcelable("com.renvibex.androidapp.tag_info_message", itm);
                            }
                        }
                    }

                } else {
                    List<InfoTraficMessage> infoTraficMessages = infoTrafic.getInformationsMessages();
                    InfoTraficMessage alert = null;

                    if (infoTraficMessages != null) {
                        for (int i = 0; i < infoTraficMessages.size(); i++) {
                            // The first message whose type has the requested notification type is
                            // shown.
                            if (infoTraficMessages.get(i).getType().getNotifType() == type) {
                                alert = infoTraficMessages.get(i);
                                break;
                            }
                        }
                    }

                    Integer[] regions = getListCode();
                    int position = 0;
                    for (int i = 0; i < regions.length; i++) {
                        if (regions[i] == mAlertIntent.getIntExtra("com.renvibex.androidapp.tag_alert_area", 0)) {
                            position = i;
                        }
                    }
                    if (alert != null) {
                        if (getRegionNameByPosition(position) != null)
                            alert.setRegionName(getRegionNameByPosition(position));
                        else
                            alert.setRegionName("");

                        // A type that maps to none of these three leaves ft null, which leads to
                        // the network error toast below.
                        if (type == InfoType.ISSUE.getNotifType()) {
                            ft = new InfoTraficIssueFragment();
                            bundle.putBoolean("com.renvibex.androidapp.tag_alert_type_issue", true);
                        }
                        if (type == InfoType.STRIKE.getNotifType()) {
                            ft = new InfoTraficStrikeDetailFragment();
                        }
                        if (type == InfoType.TRAFIC.getNotifType()) {
                            ft = new InfoTraficIssueFragment();
                            bundle.putBoolean("com.renvibex.androidapp.tag_alert_type_issue", false);
                        }
                        bundle.putParcelable("com.renvibex.androidapp.tag_info_message", alert);
                    } else {
                        ft = null;
                    }
                }

                if (ft != null) {
                    ft.setArguments(bundle);
                    displayInfoTraficFragment(ft, true);
                } else {
                    // The same toast covers a failed match as well as a missing message.
                    Toast.makeText(this, getString(R.string.general_network_error_toast), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Fordward info alerts to UI.
     */
    public void handleInfoAlertMessagesNotifications() {
        if (mInfoNotificationList != null && !mInfoNotificationList.isEmpty()) {
            // The date of the last list entry, with its spaces removed, is stored as the last call
            // date. The TFT handler writes the same key, and it runs after this one, so its date
            // wins when both lists are non-empty.
            String lastDateCall = mInfoNotificationList.get(mInfoNotificationList.size() - 1).getDate()
                    .replace(" ", "");

            SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).edit();
            editor.putString("com.renvibex.androidapp.last_date_call", lastDateCall);
            SharedPreferenceManager.apply(editor);
        }

        if (mInfoNotificationList == null)
            mInfoNotificationList = new ArrayList<InfoNotificationMessageResponse>();

        // keep only the alerts of the selected regions
        Iterator<InfoNotificationMessageResponse> it = mInfoNotificationList
                .iterator();
        while (it.hasNext()) {
            try {
                // Entries whose area is not a number are kept, because the exception is thrown
                // before remove() can run. Only numeric areas that match none of the three
                // selected regions are dropped.
                int area = Integer.parseInt(it.next().getArea());
                if (area == getRegionAreaByPosition(mRegion1Position))
                    continue;
                if (area == getRegionAreaByPosition(mRegion2Position))
                    continue;
                if (area == getRegionAreaByPosition(mRegion3Position))
                    continue;
                it.remove();
            } catch (NumberFormatException e) {
            }
        }
        int nbAlert = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getInt("com.renvibex.androidapp.INFO_ALERT_COUNT_KEY",
                0);

        // The stored count builds up across calls and is capped at 5. Example: a stored 3 plus 4
        // new alerts gives 7, which is saved as 5.
        nbAlert += mInfoNotificationList.size();

        // Every alert that survived the filter is saved, even when the badge count is capped.
        DatabaseHelper.save(mInfoNotificationList);

        if (nbAlert > 5)
            nbAlert = 5;

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        editor.putInt("com.renvibex.androidapp.INFO_ALERT_COUNT_KEY", nbAlert);
        // SharedPreferences.Editor.apply() exists only from API 9, so older devices fall back to
        // the synchronous commit().
        if (Build.VERSION.SDK_INT >= 9) {
            editor.apply();
        } else {
            editor.commit();
        }

        setupAlertDisplay();
    }

    /**
     * Fordward TFT alerts to UI.
     */
    public void handleTFTAlertMessagesNotifications() {

        if (mTFTNotificationList != null && !mTFTNotificationList.isEmpty()) {
            String lastDateCall = mTFTNotificationList.get(mTFTNotificationList.size() - 1).getDate()
                    .replace(" ", "");

            SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).edit();
            editor.putString("com.renvibex.androidapp.last_date_call", lastDateCall);
            if (Build.VERSION.SDK_INT >= 9) {
                editor.apply();
            } else {
                editor.commit();
            }

        }

        if (mTFTNotificationList == null)
            mTFTNotificationList = new ArrayList<TFTNotificationMessageResponse>();

        // Unlike info alerts, TFT alerts are not filtered by the selected regions before they are
        // counted and saved.
        int nbAlert = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getInt("com.renvibex.androidapp.TFT_ALERT_COUNT_KEY",
                0);

        nbAlert += mTFTNotificationList.size();

        DatabaseHelper.save(mTFTNotificationList);

        if (nbAlert > 5)
            nbAlert = 5;

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        editor.putInt("com.renvibex.androidapp.TFT_ALERT_COUNT_KEY", nbAlert);
        if (Build.VERSION.SDK_INT >= 9) {
            editor.apply();
        } else {
            editor.commit();
        }

        setupAlertDisplay();
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric input. Codes outside 1
     * to 4 map to CONSTRUCTION.
     */
    public InfoType getInfoType(String stringType) {
        int type = Integer.parseInt(stringType);
        InfoType infoType = InfoType.CONSTRUCTION;
        switch (type) {
            case 1:
                infoType = InfoType.TRAFIC;
                break;
            case 2:
                infoType = InfoType.ISSUE;
                break;
            case 3:
                infoType = InfoType.STRIKE;
                break;
            case 4:
                infoType = InfoType.CONSTRUCTION;
                break;
            default:
                break;
        }

        return infoType;
    }

}
