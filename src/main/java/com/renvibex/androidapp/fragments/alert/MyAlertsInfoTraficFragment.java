/*
 * Shows the user's saved traffic alert subscriptions for up to three regions and lets the user
 * edit, delete and save them. Region slots come from shared preferences and fill one flat list
 * that backs the adapter: for each region a RegionHeader, its NotificationRegistration rows, then
 * a RegionFooter. Deleting a row only moves it to a trash list. The save button either applies a
 * master switch change or writes the remaining rows to the database and sends one unsubscribe
 * request for the trash. Clicking a footer requests that region's traffic info. Both requests
 * report back through the Caller listener, matched against the stored Request fields.
 */
package com.renvibex.androidapp.fragments.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.google.android.gcm.GCMRegistrar;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.adapters.HeterogeneousListAdapter;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficSummaryFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.NotificationRegistrationHelper;
import com.renvibex.androidapp.model.RegionFooter;
import com.renvibex.androidapp.model.RegionHeader;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.Switch;
import com.renvibex.androidapp.viewholders.DummyViewHolder;
import com.renvibex.androidapp.viewholders.MyAlertItemViewHolder;
import com.renvibex.androidapp.viewholders.MyAlertRegionHeaderItemViewHolder;
import com.renvibex.androidlib.model.InfoTraficEnveloppe;
import com.renvibex.androidlib.model.NotificationRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used to display My Alerts Info Trafic Fragment
 */
public class MyAlertsInfoTraficFragment extends PopupFragment implements HeterogeneousListAdapter.ElementFactory<Object>,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, Caller.OnCallerResultListener,
        View.OnClickListener {

    private static final String TAG = "MyAlertsInfoTraficFragment";

    /**
     * Preference key for the master alerts switch. Both reads of it default to true when the key
     * is absent.
     */
    public static final String MASTER_ALERTS_SWITCH = "com.renvibex.androidapp.master_alerts_switch.prefs_key";

    private Switch mMasterSwitch;

    private View mSaveButton;

    private ListView mListView;

    private HeterogeneousListAdapter<Object> mAdapter;

    /**
     * Backing list shared with mAdapter, so a list position indexes straight into it. Entries are
     * rebuilt by setNotificationList and removed by the delete buttons.
     */
    private List<Object> mNotificationRegistrationList = new ArrayList<Object>();

    /**
     * Registrations removed from the screen but not yet unsubscribed. The database rows are
     * deleted only after the unsubscribe request succeeds.
     */
    private ArrayList<NotificationRegistration> mTrashList = new ArrayList<NotificationRegistration>();

    /**
     * Indexes into the region resource arrays, read from preferences. A value of -1 means that
     * slot has no region configured.
     */
    private int mRegion1Position, mRegion2Position, mRegion3Position;

    /**
     * Kept so that onCallResult and onCallError can tell which action a callback belongs to, by
     * comparing with equals.
     */
    private Request mInfoRequest;

    private Request mDeleteRequest;

    /**
     * Captured when a footer is clicked, because the result arrives later in onCallResult and
     * needs this name and mClickedArea.
     */
    private String mClickedName;

    private int mClickedArea;

    private boolean mIsPopup = false;

    /**
     * Set to false after the first tracked click and not set back to true anywhere in this class,
     * so only the first modify click of a fragment instance sends an analytics event.
     */
    private boolean mUpdateButtonClicked = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Tablets get the popup layout variant; phones get the plain list layout.
        mIsPopup = UIUtils.isTablet(getActivity());

        // Registered before any request can be made, and removed in onDestroyView. Results that
        // arrive after the view is destroyed are therefore not handled here.
        Caller.getInstance().addOnCallerResultListener(this);

        // tablet Vs phone
        View v = !mIsPopup ? inflater.inflate(R.layout.include_alert_info_mine_list, container, false)
                : inflater.inflate(R.layout.include_alert_info_mine_list_tablet, container, false);

        mListView = (ListView) v.findViewById(R.id.alertsListView);

        mMasterSwitch = (Switch) v.findViewById(R.id.masterSwitch);
        mSaveButton = v.findViewById(R.id.saveButton);
        mSaveButton.setOnClickListener(this);

        // Clears deletions left over from an earlier view of this fragment, so they are not
        // unsubscribed by the next save.
        mTrashList.clear();

        mAdapter = new HeterogeneousListAdapter<Object>(getActivity(), this, mNotificationRegistrationList) {
            @Override
            public int getViewTypeCount() {
                // Matches the three type indexes 0, 1 and 2 returned by getLayoutType.
                return 3;
            }

            @Override
            protected void onRequestView(final int position, View view, ViewGroup parent) {
                // The parent call binds the row and its holder first. The listeners below then
                // read the holder from the view tag, so the order matters.
                super.onRequestView(position, view, parent);
                if (mNotificationRegistrationList.get(position) instanceof RegionHeader) {
                    final RegionHeader header = (RegionHeader) mNotificationRegistrationList.get(position);
                    ((MyAlertRegionHeaderItemViewHolder) view.getTag()).getModifyButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mUpdateButtonClicked) {
                                AsyncGATracker.getInstance().trackEvent(getString(R.string.my_alerts_category), getString(R.string.my_alerts_action_update), header.getName(), 0);
                                mUpdateButtonClicked = false;
                            }
                            // Walks forward from the clicked header and toggles the header and
                            // each registration until the next header is reached. Footers match
                            // neither type check, so they are skipped without stopping the walk.
                            // Example: with [H1, R1, R2, F1, H2] and H1 clicked at 0, i=0 toggles
                            // H1, i=1 and i=2 toggle R1 and R2, i=3 does nothing, and i=4 breaks.
                            for (int i = position; i < mNotificationRegistrationList.size(); i++) {
                                if (i == position || !(mNotificationRegistrationList.get(i) instanceof RegionHeader)) {
                                    if (mNotificationRegistrationList.get(i) instanceof RegionHeader) {
                                        header.toggleEditing();
                                    }
                                    if (mNotificationRegistrationList.get(i) instanceof NotificationRegistration) {
                                        ((NotificationRegistration) mNotificationRegistrationList.get(i)).toggleBeingEdited();
                                    }
                                } else {
                                    break;
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (mNotificationRegistrationList.get(position) instanceof NotificationRegistration) {
                    ((MyAlertItemViewHolder) view.getTag()).getDeleteButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is the one captured when the row was last bound. After
                            // the removal, notifyDataSetChanged rebinds the rows so their
                            // listeners get the shifted positions.
                            mTrashList.add((NotificationRegistration) mNotificationRegistrationList.get(position));
                            // remove(Object) removes the first element equal to the clicked
                            // registration.
                            mNotificationRegistrationList.remove(mNotificationRegistrationList.get(position));
                            mAdapter.notifyDataSetChanged();
                            AsyncGATracker.getInstance().trackEvent(getString(R.string.my_alerts_category), getString(R.string.my_alerts_action_delete), null, 0);
                        }
                    });
                }
            }
        };

        // Must run after mAdapter is created, because setNotificationList ends by calling
        // notifyDataSetChanged on it.
        setNotificationList();

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        boolean masterSwitchState = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(MASTER_ALERTS_SWITCH, true);

        // The switch's new state is only read when the user saves, in handleMasterChange. The
        // listener set below has an empty body.
        mMasterSwitch.setChecked(masterSwitchState);
        mMasterSwitch.setOnCheckedChangeListener(this);

        // mFavoriteRegion is inherited and formatted into the page name of the tracked view.
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.my_alerts), mFavoriteRegion));

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Caller.getInstance().removeOnCallerResultListener(this);
    }

    /**
     * generate the notification list
     */
    private void setNotificationList() {
        // Rebuilds the list from scratch on each call. It is called on create and after each
        // delete result or error.
        mNotificationRegistrationList.clear();
        // Must run first, because the three checks below depend on the region positions it loads.
        getRegionList();
        if (mRegion1Position != -1) {
            // One region position selects both the header name and the code in
            // R.array.regionsCodes, and that code is used to fetch the registrations. Example:
            // position 2 reads regionsCodes[2].
            mNotificationRegistrationList.add(new RegionHeader(((RootActivity) getActivity()).getRegionNameByPosition(mRegion1Position)));
            List<NotificationRegistration> notifRegistrationList1 = NotificationRegistrationHelper
                    .getAllRegistrations(getResources().getIntArray(R.array.regionsCodes)[mRegion1Position]);
            if (notifRegistrationList1 != null && !notifRegistrationList1.isEmpty()) {
                for (int i = 0; i < notifRegistrationList1.size(); i++) {
                    mNotificationRegistrationList.add(notifRegistrationList1.get(i));
                }
            }
            // The footer carries the area code and the region position, which onItemClick later
            // uses for the info request and the region name.
            mNotificationRegistrationList.add(new RegionFooter(((RootActivity) getActivity()).getRegionAreaByPosition(mRegion1Position),
                    mRegion1Position));
        }

        // Same header, registrations and footer sequence for the second slot. The third slot below
        // follows the same pattern.
        if (mRegion2Position != -1) {
            mNotificationRegistrationList.add(new RegionHeader(((RootActivity) getActivity()).getRegionNameByPosition(mRegion2Position)));
            List<NotificationRegistration> notifRegistrationList2 = NotificationRegistrationHelper
                    .getAllRegistrations(getResources().getIntArray(R.array.regionsCodes)[mRegion2Position]);
            if (notifRegistrationList2 != null && !notifRegistrationList2.isEmpty()) {
                for (int i = 0; i < notifRegistrationList2.size(); i++) {
                    mNotificationRegistrationList.add(notifRegistrationList2.get(i));
                }
            }
            mNotificationRegistrationList.add(new RegionFooter(((RootActivity) getActivity()).getRegionAreaByPosition(mRegion2Position),
                    mRegion2Position));
        }

        if (mRegion3Position != -1) {
            mNotificationRegistrationList.add(new RegionHeader(((RootActivity) getActivity()).getRegionNameByPosition(mRegion3Position)));
            List<NotificationRegistration> notifRegistrationList3 = NotificationRegistrationHelper
                    .getAllRegistrations(getResources().getIntArray(R.array.regionsCodes)[mRegion3Position]);
            if (notifRegistrationList3 != null && !notifRegistrationList3.isEmpty()) {
                for (int i = 0; i < notifRegistrationList3.size(); i++) {
                    mNotificationRegistrationList.add(notifRegistrationList3.get(i));
                }
            }
            mNotificationRegistrationList.add(new RegionFooter(((RootActivity) getActivity()).getRegionAreaByPosition(mRegion3Position),
                    mRegion3Position));
        }
        mAdapter.notifyDataSetChanged();
    }

    private void getRegionList() {
        // Each slot falls back to -1 when its key is missing, which setNotificationList reads as
        // no region.
        mRegion1Position = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                "com.renvibex.androidapp.ter_region_position_1", -1);
        mRegion2Position = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                "com.renvibex.androidapp.ter_region_position_2", -1);
        mRegion3Position = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                "com.renvibex.androidapp.ter_region_position_3", -1);
    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {
    }

    @Override
    public Universe getUniverse() {
        return null;
    }

    public HeterogeneousListAdapter<Object> getAdapter() {
        return mAdapter;
    }

    @Override
    public int getLayoutType(int layoutId) {
        // Maps each layout to a view type index below getViewTypeCount. An unknown layout falls
        // back to 0, the header type.
        switch (layoutId) {
            case R.layout.item_alert_mine_region_header:
                return 0;

            case R.layout.item_alert_mine:
                return 1;

            case R.layout.item_alert_mine_add:
                return 2;

            default:
                return 0;
        }
    }

    @Override
    public int getLayoutId(Context context, int position, Object item) {
        // Anything that is neither a registration nor a header, which here means a RegionFooter,
        // gets the add layout.
        int layoutId = item instanceof NotificationRegistration ? R.layout.item_alert_mine
                : (item instanceof RegionHeader ? R.layout.item_alert_mine_region_header : R.layout.item_alert_mine_add);
        return layoutId;
    }

    @Override
    public Class<? extends AbstractViewHolder<Object>> getViewHolderClass(Context context, int position, Object item) {

        Class<? extends AbstractViewHolder<Object>> res;
        if (item instanceof NotificationRegistration) {
            res = MyAlertItemViewHolder.class;
        } else if (item instanceof RegionHeader) {
            res = MyAlertRegionHeaderItemViewHolder.class;
        } else {
            // Footers get a dummy holder, and onRequestView attaches no listeners to them.
            res = DummyViewHolder.class;
        }

        return res;
    }

    /**
     * Return the NotificationRegistration items of the displayed list
     */
    public List<NotificationRegistration> getNotificationRegistrationsList() {
        // Returns a new filtered list holding only the registration rows, without headers or
        // footers.
        ArrayList<NotificationRegistration> messageList = new ArrayList<NotificationRegistration>();
        for (int i = 0; i < mNotificationRegistrationList.size(); i++) {
            if (mNotificationRegistrationList.get(i) instanceof NotificationRegistration) {
                messageList.add(((NotificationRegistration) mNotificationRegistrationList.get(i)));
            }
        }
        return messageList;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * Unsubscribe the notifications placed in the trash list
     */
    private void deleteNotifications() {
        // No request is sent for an empty trash. In that case no progress dialog is shown and the
        // delete branch of onCallResult is never reached.
        if (mTrashList.size() > 0) {
            // The whole trash goes out as one unsubscribe request, and mDeleteRequest is stored
            // for matching the callback.
            mDeleteRequest = Caller.getInstance().callUnSubscribePush(
                    NotificationRegistrationHelper.getInstance().prepareDeleteNotifConstructionListParams(mTrashList));
            displayProgressDialog(mDeleteRequest, null);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // only a RegionFooter opens the info trafic of its region
        if (!(mNotificationRegistrationList.get(position) instanceof RegionHeader)
                && !(mNotificationRegistrationList.get(position) instanceof NotificationRegistration)) {
            // At this point the item is neither a header nor a registration, so it is a
            // RegionFooter and the cast holds for the lists built here.
            mClickedArea = (((RegionFooter) mNotificationRegistrationList.get(position)).getAreaCode());
            mClickedName = ((RootActivity) getActivity()).getRegionNameByPosition(((RegionFooter) mNotificationRegistrationList.get(position))
                    .getPosition());
            // The request is stored so that onCallResult can recognise its result.
            mInfoRequest = Caller.getInstance().callInfosWS(mClickedArea);
            displayProgressDialog(mInfoRequest, mClickedName);
        }

    }

    @Override
    public boolean onCallResult(Request request, Object result) {
        // A null result skips both branches, and the method returns false.
        if (result != null) {
            if (request.equals(mInfoRequest)) {
                dismissProgressDialog();
                ((InfoTraficEnveloppe) result).setRegionName(mClickedName);
                Fragment infoTraficFragment = new InfoTraficSummaryFragment();
                Bundle infoTraficBundle = new Bundle();
                infoTraficBundle.putInt("com.renvibex.androidapp.tag_area_code", mClickedArea);
                infoTraficBundle.putParcelable("com.renvibex.androidapp.tag_infotrafic_envelope", ((InfoTraficEnveloppe) result));
                infoTraficFragment.setArguments(infoTraficBundle);
                ((RootActivity) getActivity()).displayInfoTraficFragment(infoTraficFragment, true);
                // Cleared so the handled request no longer matches later callbacks.
                mInfoRequest = null;

                return true;
            } else if (request.equals(mDeleteRequest)) {
                dismissProgressDialog();
                // Database rows are deleted only after the server call succeeds. The list is then
                // cleared and rebuilt.
                DatabaseHelper.delete(mTrashList);
                mTrashList.clear();
                setNotificationList();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCallError(Request request, RequestError error) {
        boolean ret = false;
        if (request.equals(mInfoRequest)) {
            dismissProgressDialog();
            displayNetworkError(request, error);
            ret = true;
        } else if (request.equals(mDeleteRequest)) {
            dismissProgressDialog();
            displayNetworkError(request, error);
            ret = true;
            // On failure the pending deletions are dropped and the list is reloaded from
            // NotificationRegistrationHelper, instead of being retried.
            mTrashList.clear();
            setNotificationList();
        }
        return ret;
    }

    @Override
    public boolean onFinishAllRequest() {
        // Returns false; this listener does nothing when all requests finish.
        return false;
    }

    public void okayValidAlert() {
        // Confirmation dialog shown after every save click, whichever save path runs. Its button
        // does nothing beyond closing it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.alert_save)).setTitle(getString(R.string.alert_info_mine_title)).setCancelable(false)
                .setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        builder.show();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (v.equals(mSaveButton)) {
            // handleMasterChange returns true only when the master switch was just turned off. In
            // that case the normal save and the trash unsubscribe are both skipped, and any
            // trashed rows stay pending.
            if (!handleMasterChange()) {
                ArrayList<NotificationRegistration> list = new ArrayList<NotificationRegistration>();
                for (int i = 0; i < mNotificationRegistrationList.size(); i++) {
                    if (mNotificationRegistrationList.get(i) instanceof NotificationRegistration) {
                        list.add(((NotificationRegistration) mNotificationRegistrationList.get(i)));
                    }
                }
                // The remaining rows are saved first, and then the trash is unsubscribed.
                DatabaseHelper.save(list);
                deleteNotifications();
            }
            okayValidAlert();
        }
    }

    /**
     * if the master alert switch has been modified, it is saved and the notification will be displayed as disabled
     */
    private boolean handleMasterChange() {
        // Compares the stored state, default true, with the switch. Nothing happens when they are
        // equal.
        boolean isMasterAlertEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(MASTER_ALERTS_SWITCH, true);
        if (isMasterAlertEnabled != mMasterSwitch.isChecked()) {
            isMasterAlertEnabled = mMasterSwitch.isChecked();
            List<NotificationRegistration> listToDisable = new ArrayList<NotificationRegistration>();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean(MASTER_ALERTS_SWITCH, isMasterAlertEnabled);
            // editor.apply() exists from API level 9 and writes asynchronously. Older versions
            // fall back to the synchronous commit().
            if (Build.VERSION.SDK_INT >= 9) {
                editor.apply();
            } else {
                editor.commit();
            }
            if (!isMasterAlertEnabled) {
                // The count comes from the adapter, but the adapter is backed by
                // mNotificationRegistrationList, so the indexes line up.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    Object obj = mNotificationRegistrationList.get(i);
                    if (obj instanceof NotificationRegistration) {
                        ((NotificationRegistration) obj).setState(NotificationRegistration.NotificationState.DISABLED);
                        listToDisable.add((NotificationRegistration) obj);
                    }
                }
                DatabaseHelper.update(listToDisable);
                mAdapter.notifyDataSetChanged();
                // if alerts has been disabled, must unregister device in gcm
                GCMRegistrar.unregister(getActivity());
                AsyncGATracker.getInstance().trackEvent(getString(R.string.my_alerts_category), getString(R.string.my_alerts_action_disable), null, 0);
                // Turning the switch back on only stores the preference and returns false, so the
                // normal save still runs.
                return true;
            }
        }
        return false;
    }
}
