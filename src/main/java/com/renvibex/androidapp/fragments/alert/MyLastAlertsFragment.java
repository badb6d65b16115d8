/*
 * Shows the user's most recent info-traffic alerts and flash (TFT) alerts as two lists of at most
 * five rows each, and opens the detail of a tapped alert. onResume registers with the shared
 * Caller, draws both lists from the local helpers, then asks the server for the message list;
 * onCallResult saves the returned lists and draws both sections again, and onPause unregisters.
 * Tapping an info row records its id and type and requests the traffic data for its area; the
 * message whose URL matches the alert's link then decides which detail fragment is shown. Tapping
 * a flash row hands its fields to the activity, and the two modify buttons open the alert settings
 * screens.
 */
package com.renvibex.androidapp.fragments.alert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficConstructionDetailFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficIssueFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficStrikeDetailFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.InfoNotificationMessageHelper;
import com.renvibex.androidapp.helpers.NotificationRegistrationHelper;
import com.renvibex.androidapp.helpers.TFTNotificationMessageHelper;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.InfoFlashNotificationMessageEnveloppe;
import com.renvibex.androidlib.model.InfoNotificationMessageResponse;
import com.renvibex.androidlib.model.InfoTraficEnveloppe;
import com.renvibex.androidlib.model.InfoTraficMessage;
import com.renvibex.androidlib.model.InfoType;
import com.renvibex.androidlib.model.NotificationMessageEnveloppe;
import com.renvibex.androidlib.model.NotificationRegistration;
import com.renvibex.androidlib.model.TFTNotificationMessageResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for both modify buttons and for every alert row, and receives Caller
 * results only between onResume and onPause.
 */
public class MyLastAlertsFragment extends PopupFragment implements AdapterView.OnItemClickListener, Caller.OnCallerResultListener, View.OnClickListener {

    private static final String TAG = "AlertMessagesFragment";
    private List<InfoNotificationMessageResponse> mInfoNotificationList = new ArrayList<InfoNotificationMessageResponse>();
    private List<TFTNotificationMessageResponse> mTFTNotificationList = new ArrayList<TFTNotificationMessageResponse>();
    private Request mInfoAlertRequest;
    private Request mMessagesRequest;
    private Request mTFTAlertRequest;
    /**
     * Info type of the alert being opened; it is set before each info request and read in
     * onCallResult to choose the detail fragment.
     */
    private InfoType mType;
    private TextView mInfoTitle;
    private TextView mTFTTitle;
    private LinearLayout mInfoALertsLayout;
    private LinearLayout mTFTALertsLayout;
    private TextView mInfoNoAlertTV;
    private TextView mTFTNoAlertTV;
    private Button mModifyInfoAlertBtn;
    private Button mModifyTFTAlertBtn;
    /**
     * Index into mInfoNotificationList of the alert being opened, or -1 when a row was tapped and
     * the alert must be found by mIdSelected.
     */
    private int mPosition;
    /**
     * True on tablets, where the tablet layout is inflated.
     */
    private boolean mIsPopup = false;
    private String mIdSelected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mIsPopup = UIUtils.isTablet(getActivity());
        Log.d(TAG, "alerttft createview");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();

        // Both stored alert counters are reset to zero each time the view is created.
        editor.putInt("com.renvibex.androidapp.INFO_ALERT_COUNT_KEY", 0);
        editor.putInt("com.renvibex.androidapp.TFT_ALERT_COUNT_KEY", 0);

        // apply() exists from API level 9 and writes asynchronously; older devices fall back to
        // the synchronous commit().
        if (Build.VERSION.SDK_INT >= 9) {
            editor.apply();
        } else {
            editor.commit();
        }

        View v;
        if (mIsPopup) {
            v = inflater.inflate(R.layout.include_alert_messages_list_tablet, container, false);
        } else {
            v = inflater.inflate(R.layout.include_alert_messages_list, container, false);
        }

        mInfoTitle = (TextView) v.findViewById(R.id.infoAlertsTitle);
        mTFTTitle = (TextView) v.findViewById(R.id.tftAlertsTitle);

        mInfoNoAlertTV = (TextView) v.findViewById(R.id.noInfoAlertTV);
        mTFTNoAlertTV = (TextView) v.findViewById(R.id.noFlashAlertTV);

        mInfoALertsLayout = (LinearLayout) v.findViewById(R.id.infoAlertsLayout);
        mTFTALertsLayout = (LinearLayout) v.findViewById(R.id.tftAlertsLayout);

        mModifyInfoAlertBtn = (Button) v.findViewById(R.id.modifyInfoAlertsButton);
        mModifyInfoAlertBtn.setOnClickListener(this);

        mModifyTFTAlertBtn = (Button) v.findViewById(R.id.modifyTFTAlertsButton);
        mModifyTFTAlertBtn.setOnClickListener(this);
        // The page name sent to the tracker is the my_last_alerts string formatted with
        // mFavoriteRegion.
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.my_last_alerts), mFavoriteRegion));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Caller.getInstance().addOnCallerResultListener(this);
        // Local data is drawn first, so both lists appear before the server answers.
        showInfoNotifications(true);
        showTFTNotifications(true);

        // A non-null request means a fetch is still pending. It is cleared on result, on error
        // and on pause, so each later resume starts a new fetch once the previous one has ended.
        if (mMessagesRequest == null) {
            mMessagesRequest = Caller.getInstance().callListPushTFTMessages();
            displayProgressDialog(mMessagesRequest, "");
        }

    }

    /**
     * Rebuilds the info section from scratch: its rows are removed, the field's list is cleared
     * and refilled in place from InfoNotificationMessageHelper, cut to its first five entries, and
     * a row is inflated for each entry.
     */
    public void showInfoNotifications(boolean shouldRefresh) {

        mInfoALertsLayout.removeAllViews();

        if (mInfoNotificationList == null) {
            mInfoNotificationList = new ArrayList<InfoNotificationMessageResponse>();
        }

        mInfoNotificationList.clear();

        mInfoNotificationList.addAll(InfoNotificationMessageHelper.getAllRegistrations());

        // Keeps only the first five entries; with 12 stored alerts the section shows five rows and
        // the title reads "(5)", not "(12)".
        if (mInfoNotificationList.size() > 5) {
            List<InfoNotificationMessageResponse> shortList = new ArrayList<InfoNotificationMessageResponse>();
            for (int i = 0; i < 5; i++) {
                shortList.add(mInfoNotificationList.get(i));

            }
            mInfoNotificationList.clear();
            mInfoNotificationList.addAll(shortList);
        }

        mInfoTitle.setText(getString(R.string.alert_info_mine_title) + " (" + mInfoNotificationList.size() + ")");

        // The empty-state text is shown only when no alert remains.
        if (mInfoNotificationList.size() == 0) {
            mInfoNoAlertTV.setVisibility(View.VISIBLE);
        } else {
            mInfoNoAlertTV.setVisibility(View.GONE);
        }

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < mInfoNotificationList.size(); i++) {
            // Rows alternate backgrounds by index: even rows (0, 2, 4) get the white selector and
            // odd rows the grey one.
            View item = inflater.inflate(R.layout.item_last_alert, null);
            // set bcg
            if (i % 2 == 0) {
                item.findViewById(R.id.bcgLayout).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_white_selector));
            } else {
                item.findViewById(R.id.bcgLayout).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_grey_selector));
            }

            ((TextView) item.findViewById(R.id.alertMessageTextView)).setText(mInfoNotificationList.get(i).getMessage());
            // The response object becomes the row's tag; onClick tells info rows from flash rows
            // by the class of that tag.
            item.setTag(mInfoNotificationList.get(i));
            item.setOnClickListener(this);

            mInfoALertsLayout.addView(item);

        }

    }

    /**
     * Same steps as showInfoNotifications, applied to the flash section and filled from
     * TFTNotificationMessageHelper.getLastRegistrations().
     */
    public void showTFTNotifications(boolean shouldRefresh) {

        mTFTALertsLayout.removeAllViews();

        if (mTFTNotificationList == null) {
            mTFTNotificationList = new ArrayList<TFTNotificationMessageResponse>();
        }
        mTFTNotificationList.clear();

        mTFTNotificationList.addAll(TFTNotificationMessageHelper.getLastRegistrations());

        if (mTFTNotificationList.size() > 5) {
            List<TFTNotificationMessageResponse> shortList = new ArrayList<TFTNotificationMessageResponse>();
            for (int i = 0; i < 5; i++) {
                shortList.add(mTFTNotificationList.get(i));

            }
            mTFTNotificationList.clear();
            mTFTNotificationList.addAll(shortList);
        }

        mTFTTitle.setText(getString(R.string.alert_flash_mine_title) + " (" + mTFTNotificationList.size() + ")");

        if (mTFTNotificationList.size() == 0) {
            mTFTNoAlertTV.setVisibility(View.VISIBLE);
        } else {
            mTFTNoAlertTV.setVisibility(View.GONE);
        }

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < mTFTNotificationList.size(); i++) {
            final View item = inflater.inflate(R.layout.item_last_alert, null);
            // set bcg
            if (i % 2 == 0) {
                item.findViewById(R.id.bcgLayout).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_white_selector));
            } else {
                item.findViewById(R.id.bcgLayout).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_grey_selector));
            }

            ((TextView) item.findViewById(R.id.alertMessageTextView)).setText(mTFTNotificationList.get(i).getMessage());
            item.setTag(mTFTNotificationList.get(i));
            item.setOnClickListener(this);

            mTFTALertsLayout.addView(item);

        }

    }

    /**
     * Opens the info alert at the given list position: its type is kept in mType, the traffic data
     * for its area is requested, and onCallResult continues once that data arrives. The area
     * string must parse as a decimal integer.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mPosition = position;

        mType = ((RootActivity) getActivity()).getInfoType(mInfoNotificationList.get(mPosition).getType());

        mInfoAlertRequest = Caller.getInstance().callInfosWS(Integer.parseInt(mInfoNotificationList.get(mPosition).getArea()));
        displayProgressDialog(mInfoAlertRequest, "");

    }

    /**
     * Handles the results of the two requests this screen starts; a null result is passed on to
     * onCallError. Returns true only after the message list result, while the alert detail path
     * returns false.
     */
    @Override
    public boolean onCallResult(Request request, Object result) {

        if (result != null) {
            if (request.equals(mInfoAlertRequest)) {

                dismissProgressDialog();

                final InfoTraficEnveloppe infoTrafic = (InfoTraficEnveloppe) result;

                Fragment ft = null;
                Bundle bundle = new Bundle();

                final List<NotificationRegistration> alertToUpdate = new ArrayList<NotificationRegistration>();

                InfoNotificationMessageResponse nmr = null;

                // -1 means the alert was chosen in onClick, so it is looked up by id, and
                // mPosition is set to its index because getRegionNameByPosition reads it.
                if (mPosition == -1) {
                    int currentPosition = 0;
                    for (InfoNotificationMessageResponse infoNotificationMessageResponse : mInfoNotificationList) {
                        if (infoNotificationMessageResponse.getId().equals(mIdSelected)) {
                            nmr = infoNotificationMessageResponse;
                            mPosition = currentPosition;
                            break;
                        }
                        currentPosition++;
                    }


                } else {
                    nmr = mInfoNotificationList.get(mPosition);
                }

                // The stored alert is deleted here and handed back to addNotifToDatabase only once
                // a message with the same link is found, so an alert whose message no longer
                // appears is not added back.
                DatabaseHelper.deleteObject(nmr);

                // Construction alerts are matched against the construction messages; every other
                // type is matched against the information messages.
                if (mType == InfoType.CONSTRUCTION) {

                    if (infoTrafic != null) {
                        List<InfoTraficMessage> infoTraficConstructions = infoTrafic.getConstructionsMessages();
                        // Every construction message carrying the alert's link is processed; if
                        // several match, the last one ends up in the bundle.
                        for (InfoTraficMessage itm : infoTraficConstructions) {

                            if (itm != null && itm.getUrl().equals(nmr.getLink())) {
                                int position = getRegionNameByPosition();

                                itm.setRegionName(((RootActivity) getActivity()).getRegionNameByPosition(position));
                                alertToUpdate.add(NotificationRegistrationHelper.createNotificationRegistration(itm, InfoType.CONSTRUCTION, NotificationRegistration.NotificationState.REGISTERED, true));

                                ft = new InfoTraficConstructionDetailFragment();
                                bundle.putParcelable("com.renvibex.androidapp.tag_info_message", itm);
                                InfoNotificationMessageHelper.addNotifToDatabase(nmr);
                            }
                        }
                    }

                } else {
                    if (infoTrafic != null) {
                        List<InfoTraficMessage> infoTraficMessages = infoTrafic.getInformationsMessages();
                        InfoTraficMessage alert = null;
                        // Only the first information message whose URL equals the alert's link is
                        // used.
                        for (int i = 0; i < infoTraficMessages.size(); i++) {
                            if (infoTraficMessages.get(i).getUrl().equals(nmr.getLink())) {
                                alert = infoTraficMessages.get(i);
                                break;
                            }
                        }

                        int pos = getRegionNameByPosition();

                        // A missing region name becomes an empty string.
                        if (alert != null) {
                            if (((RootActivity) getActivity()).getRegionNameByPosition(pos) != null) {
                                alert.setRegionName(((RootActivity) getActivity()).getRegionNameByPosition(pos));
                            } else {
                                alert.setRegionName("");
                            }
                            // The type decides the detail screen: TRAFIC and ISSUE both use
                            // InfoTraficIssueFragment, with TRAFIC also setting the issue flag to
                            // false, and STRIKE uses InfoTraficStrikeDetailFragment; any other
                            // type leaves ft null.
                            if (mType == InfoType.TRAFIC) {
                                ft = new InfoTraficIssueFragment();
                                bundle.putBoolean("com.renvibex.androidapp.tag_alert_type_issue", false);
                            } else if (mType == InfoType.ISSUE) {
                                ft = new InfoTraficIssueFragment();
                            } else if (mType == InfoType.STRIKE) {
                                ft = new InfoTraficStrikeDetailFragment();
                            }
                            InfoNotificationMessageHelper.addNotifToDatabase(nmr);
                            bundle.putParcelable("com.renvibex.androidapp.tag_info_message", alert);
                        } else {
                            ft = null;
                        }
                    }
                }

                // ft stays null when the envelope is null, no message matches or the type has no
                // detail screen, and in each of those cases the network error toast is shown
                // instead.
                if (ft != null) {
                    ft.setArguments(bundle);
                    ((RootActivity) getActivity()).displayInfoTraficFragment(ft, true);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.general_network_error_toast), Toast.LENGTH_LONG).show();
                }

            } else if (request.equals(mMessagesRequest)) {

                if (result != null) {
                    dismissProgressDialog();
                    mMessagesRequest = null;
                    NotificationMessageEnveloppe enveloppe = (NotificationMessageEnveloppe) result;
                    InfoFlashNotificationMessageEnveloppe notifsEnveloppe = enveloppe.getNotificationsEnveloppe();
                    // The server lists replace both fields and are saved, then both sections are
                    // drawn again from the helpers.
                    if (notifsEnveloppe != null) {
                        mInfoNotificationList = notifsEnveloppe.getInfoNotifications();
                        mTFTNotificationList = notifsEnveloppe.getFlashNotifications();

                        DatabaseHelper.save(mInfoNotificationList);
                        DatabaseHelper.save(mTFTNotificationList);
                        showInfoNotifications(false);
                        showTFTNotifications(false);

                    }
                    return true;
                }
            }

        } else {
            // A null result is treated as an error that carries no RequestError.
            onCallError(request, null);
        }

        return false;
    }

    /**
     * Returns the index in the activity's region code list whose code equals the area of the alert
     * at mPosition, or 0 if none matches; with codes {10, 20, 30} and area "20" it returns 1. When
     * codes repeat, the last matching index wins. The == compares values because the int operand
     * unboxes the Integer.
     */
    private int getRegionNameByPosition() {
        Integer[] regions = ((RootActivity) getActivity()).getListCode();
        int pos = 0;
        for (int i = 0; i < regions.length; i++) {
            if (regions[i] == Integer.parseInt(mInfoNotificationList.get(mPosition).getArea())) {
                pos = i;
            }
        }
        return pos;
    }

    @Override
    public void onClick(View v) {

        // Buttons are matched by id first; any other click comes from an alert row and is told
        // apart by its tag.
        if (v.getId() == mModifyInfoAlertBtn.getId()) {
            MyAlertsInfoTraficFragment alertFragment = new MyAlertsInfoTraficFragment();
            ((RootActivity) getActivity()).populateListRegion();

            // Tablets show the settings screen as a popup, and phones put it in the left panel
            // under a fixed tag.
            if (UIUtils.isTablet(getActivity())) {
                displayPopup(alertFragment);
            } else {
                ((RootActivity) getActivity()).displayFragmentInLeftPanel(alertFragment, "com.renvibex.androidapp.MyAlertsInfoTraficFragment", true);

            }
        } else if (v.getId() == mModifyTFTAlertBtn.getId()) {
            MyAlertsTFTFragment alertFragment = new MyAlertsTFTFragment();
            ((RootActivity) getActivity()).populateListRegion();

            if (UIUtils.isTablet(getActivity())) {
                displayPopup(alertFragment);
            } else {
                ((RootActivity) getActivity()).displayFragmentInLeftPanel(alertFragment, "com.renvibex.androidapp.MyAlertsTFTFragment", true);

            }

        } else if (v.getTag() instanceof TFTNotificationMessageResponse) {
            // Flash rows open their notification directly through the activity, without any
            // request.
            TFTNotificationMessageResponse item = (TFTNotificationMessageResponse) v.getTag();
            if (item != null) {
                ((RootActivity) getActivity()).showNotif(item.getSurveillanceId(), item.getType(), false, item.getTrain(), item.getTrainDate());
            }


        } else if (v.getTag() instanceof InfoNotificationMessageResponse) {
            InfoNotificationMessageResponse item = (InfoNotificationMessageResponse) v.getTag();
            mType = ((RootActivity) getActivity()).getInfoType(item.getType());
            // -1 tells onCallResult to find the alert by mIdSelected rather than by index, since
            // these rows are plain layout children with no adapter position.
            mPosition = -1;
            mIdSelected = item.getId();
            mInfoAlertRequest = Caller.getInstance().callInfosWS(Integer.parseInt(item.getArea()));
            displayProgressDialog(mInfoAlertRequest, "");


        }
    }

    /**
     * Pull-to-refresh does nothing here; both lists are refreshed only in onResume and after the
     * message list result.
     */
    @Override
    public void onRefresh(boolean fromPullToRefresh) {

    }

    @Override
    public Universe getUniverse() {
        return null;
    }

    /**
     * A failed alert detail request shows the network error and is reported as handled. A failed
     * message list fetch is cleared and both sections are drawn again from local data, and false
     * is returned.
     */
    @Override
    public boolean onCallError(Request request, RequestError error) {
        boolean handledError = false;

        if (request.equals(mInfoAlertRequest) || request.equals(mTFTAlertRequest)) {
            handledError = true;
            dismissProgressDialog();
            displayNetworkError(request, error);
        } else if (request.equals(mMessagesRequest)) {
            mMessagesRequest = null;
            dismissProgressDialog();
            showInfoNotifications(true);
            showTFTNotifications(true);
        }
        return handledError;
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once unregistered, results from Caller no longer reach this fragment while it is paused.
        Caller.getInstance().removeOnCallerResultListener(this);
        mMessagesRequest = null;
    }

}
