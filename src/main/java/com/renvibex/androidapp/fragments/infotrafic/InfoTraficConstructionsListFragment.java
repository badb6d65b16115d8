/*
 * Lists the construction messages of one area, with the area code and messages taken from the
 * arguments, and opens InfoTraficConstructionDetailFragment for a tapped item outside edit mode.
 * The modify button toggles an edit mode whose flag lives on RootActivity. In that mode, each
 * message's registered flag can change; finishing compares each flag with the stored registration
 * for the message URL, builds add and remove lists, and sends subscribe and unsubscribe requests
 * through Caller. Successful responses persist or delete registrations and leave edit mode. The
 * Caller listener is added in onCreateView and removed in onDestroyView.
 */
package com.renvibex.androidapp.fragments.infotrafic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragmentPortrait;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.NotificationRegistrationHelper;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.InfoConstructionItemViewHolder;
import com.renvibex.androidlib.model.InfoTraficMessage;
import com.renvibex.androidlib.model.InfoType;
import com.renvibex.androidlib.model.NotificationRegistration;
import com.renvibex.androidlib.model.NotificationResponse;

import java.util.ArrayList;
import java.util.List;

public class InfoTraficConstructionsListFragment extends PopupFragmentPortrait
        implements AdapterView.OnItemClickListener, View.OnClickListener, Caller.OnCallerResultListener {

    private static final String TAG = "InfoTraficConstructionsListFragment";

    private ListView mListView;
    private Button mModifyBtn;

    /**
     * Replaced by the arguments list in onCreateView; the adapter is built on that same list
     * object, so flag changes show after notifyDataSetChanged.
     */
    private List<InfoTraficMessage> mMessagesList = new ArrayList<InfoTraficMessage>();
    private EfficientListAdapter<InfoTraficMessage> mAdapter;
    private Request mSubscriptionRequest;
    private Request mUnSubscriptionRequest;

    /**
     * Snapshot of RootActivity's edit flag, taken in onClick.
     */
    private boolean mEditAlerts;

    private boolean mIsPopup = false;

    private List<NotificationRegistration> mNotificationRegistrationList;
    /**
     * Built in onEditModeFinished and read again in onCallResult, so it must survive until the
     * response arrives.
     */
    private List<NotificationRegistration> mNotifToAddList;
    private List<NotificationRegistration> mNotifToRemoveList;
    
    /**
     * Area whose stored registrations are loaded; defaults to 0 if the argument is missing.
     */
    private int mAreaCode;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mIsPopup = UIUtils.isTablet(getActivity());
        mMessagesList = getArguments().getParcelableArrayList("com.renvibex.androidapp.tag_info_message_list");
        mAreaCode = getArguments().getInt("com.renvibex.androidapp.tag_area_code", 0);
        View v;

        if (mIsPopup) {
            v = inflater.inflate(R.layout.fragment_infotrafic_constructions_list_popup, container, false);
            v.findViewById(R.id.contactTitle).setBackgroundResource(getUniverse().getPopupTop());
            int padding = getResources().getDimensionPixelSize(R.dimen.standardPadding);
            v.findViewById(R.id.contactTitle).setPadding(padding, padding, padding, padding);
        } else {
            v = inflater.inflate(R.layout.include_infotrafic_constructions_list, container, false);
            v.findViewById(R.id.cancelDialog).setVisibility(View.GONE);
        }

        mListView = (ListView) v.findViewById(R.id.constructionsListView);
        mListView.setOnItemClickListener(this);

        mModifyBtn = (Button) v.findViewById(R.id.modifyBtn);
        mModifyBtn.setOnClickListener(this);

        mAdapter = new EfficientListAdapter<InfoTraficMessage>(getActivity(), R.layout.item_info_construction, InfoConstructionItemViewHolder.class,
                mMessagesList);

        mListView.setAdapter(mAdapter);

        // The region label comes from the first message; with an empty or null list it is left
        // unset.
        if (mMessagesList != null && mMessagesList.size() > 0) {

            ((TextView) v.findViewById(R.id.infoTraficRegionTextView)).setText(String.format(getString(R.string.infotrafic_region_name),
                    mMessagesList.get(0).getRegionName().toUpperCase()));
        }

        // Enters edit mode at once if RootActivity is already in it when the view is created.
        if (((RootActivity) getActivity()).isEditAlerts()) {
            onEditModeRequested();
        }

        Caller.getInstance().addOnCallerResultListener(this);

        return v;
    }

    /**
     * Loads stored CONSTRUCTION registrations for mAreaCode and, for each message whose URL equals
     * a registration link, sets its flag to whether that state is REGISTERED. Messages without a
     * match, or matches with a null state, keep their current flag; if several links match, the
     * last one wins.
     */
    private void updateMessagesList() {
        // Get registered notifications for this area and type
        mNotificationRegistrationList = NotificationRegistrationHelper.getAllRegistrations(mAreaCode, InfoType.CONSTRUCTION);
        // Compare links from 2 lists to see if preferences have already been registered
        for (InfoTraficMessage itm : mMessagesList) {
            if (mNotificationRegistrationList != null) {
                for (NotificationRegistration nr : mNotificationRegistrationList) {
                    if (nr.getLink().equals(itm.getUrl())) {
                        if (nr.getState() != null) {
                            itm.setIsRegistered(nr.getState().equals(NotificationRegistration.NotificationState.REGISTERED));
                        }
                    }
                }
            }
        }
        updateAlertButton();
    }

    /**
     * Pink icon if any message is registered, plain otherwise: for flags [false, true, false] the
     * first pass sets plain, the second sets pink and breaks. An empty list leaves the icon
     * unchanged.
     */
    private void updateAlertButton() {
        if (mMessagesList != null) {
            for (InfoTraficMessage itm : mMessagesList) {
                if (itm.isRegistered()) {
                    mModifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_pink_footer, 0);
                    break;
                } else {
                    mModifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_footer, 0);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored in edit mode; otherwise edit state is reset and the detail fragment
        // gets the tapped message without the from-alert flag, so its alert button stays visible.
        if (!((RootActivity) getActivity()).isEditAlerts()) {
            ((RootActivity) getActivity()).setEditAlerts(false, this);
            onEditModeCancelled();

            Fragment ft = new InfoTraficConstructionDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.tag_info_message", mMessagesList.get(position));

            ft.setArguments(bundle);

            ((RootActivity) getActivity()).displayInfoTraficFragment(ft, true);

        }
    }

    @Override
    public Universe getUniverse() {
        return Universe.SERVICES;
    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {
        // nothing to do.

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads flags from storage on every resume, so changes made in the detail fragment
        // appear when returning to the list.
        updateMessagesList();
    }

    /**
     * In edit mode the tap commits the changes; otherwise it switches RootActivity and this list
     * into edit mode.
     */
    @Override
    public void onClick(View v) {
        mEditAlerts = ((RootActivity) getActivity()).isEditAlerts();
        if (mEditAlerts) {
            onEditModeFinished();
        } else {
            ((RootActivity) getActivity()).setEditAlerts(!mEditAlerts, this);
            onEditModeRequested();
        }
    }

    private void onEditModeRequested() {
        // The button turns into an accept button and loses its alert icon while editing.
        mModifyBtn.setText(getActivity().getString(R.string.button_modify_label_accept));

        // Check registered notifications
        updateMessagesList();

        mModifyBtn.setCompoundDrawables(null, null, null, null);
        mAdapter.notifyDataSetChanged();
        mListView.requestLayout();

    }

    /**
     * Compares each message with its stored registration. Registered in the list with nothing
     * stored: a new REGISTERED entry is added. Stored but not REGISTERED while the list says
     * registered: the stored entry is set to REGISTERED and added. Stored REGISTERED while the
     * list says not: it is marked TO_DELETE for removal. Other combinations change nothing.
     */
    private void onEditModeFinished() {

        mNotifToAddList = new ArrayList<NotificationRegistration>();
        mNotifToRemoveList = new ArrayList<NotificationRegistration>();

        for (InfoTraficMessage itm : mMessagesList) {
            boolean alreadyInDB = existsInDB(itm.getUrl());

            if (itm.isRegistered() && !alreadyInDB) {
                // Create notification
                mNotifToAddList.add(NotificationRegistrationHelper.createNotificationRegistration(itm, InfoType.CONSTRUCTION,
                        NotificationRegistration.NotificationState.REGISTERED, false));
            } else if (alreadyInDB) {
                NotificationRegistration nrFromDb = getNotifById(itm.getUrl());
                // nrFromDb is non-null here because alreadyInDB came from the same lookup by URL.
                boolean isRegistered = nrFromDb.getState().equals(NotificationRegistration.NotificationState.REGISTERED);
                if (!isRegistered && itm.isRegistered()) {
                    nrFromDb.setState(itm.isRegistered() ? NotificationRegistration.NotificationState.REGISTERED
                            : NotificationRegistration.NotificationState.PENDING);
                    mNotifToAddList.add(nrFromDb);
                } else if (isRegistered && !itm.isRegistered()) {
                    // Mark notification to delete
                    nrFromDb.setState(NotificationRegistration.NotificationState.TO_DELETE);
                    mNotifToRemoveList.add(nrFromDb);
                }
            }
        }
    
        // Only the subscribe call shows a progress dialog; each request's response is handled on
        // its own in onCallResult.
        if (mNotifToAddList.size() > 0) {
            String paramToAdd = NotificationRegistrationHelper.getInstance().prepareNotifConstructionListParams(mNotifToAddList);
            mSubscriptionRequest = Caller.getInstance().callSubscribePush(paramToAdd);
            displayProgressDialog(mSubscriptionRequest, null);

        }

        if (mNotifToRemoveList.size() > 0) {
            String paramToRemove = NotificationRegistrationHelper.getInstance().prepareDeleteNotifConstructionListParams(mNotifToRemoveList);
            mUnSubscriptionRequest = Caller.getInstance().callUnSubscribePush(paramToRemove);

        }
        

        // With nothing to send, edit mode ends at once and the list is refreshed from storage.
        if (mNotifToAddList.size()==0 && mNotifToRemoveList.size()==0) {
            // Cancel edit mode
            ((RootActivity) getActivity()).setEditAlerts(false, this);
            updateMessagesList();
            mAdapter.notifyDataSetChanged();
            mListView.requestLayout();
            mModifyBtn.setText(getActivity().getString(R.string.notifications));
        }

    }

    /**
     * Registrations are keyed by the message URL.
     */
    private NotificationRegistration getNotifById(String id) {
        return NotificationRegistrationHelper.getNotifById(id);
    }

    private boolean existsInDB(String id) {
        NotificationRegistration notifInDB = NotificationRegistrationHelper.getNotifById(id);
        if (notifInDB != null) {
            return true;
        }
        return false;
    }

    /**
     * Discards edits on messages with no stored registration by clearing their flag; messages with
     * a stored registration keep their flag until the next updateMessagesList.
     */
    @Override
    public void onEditModeCancelled() {
        if (mMessagesList != null) {
            for (int i = 0; i < mMessagesList.size(); i++) {
                if (!existsInDB(mMessagesList.get(i).getUrl())) {
                    mMessagesList.get(i).setIsRegistered(false);
                }
            }
        }
        ((RootActivity) getActivity()).setEditAlerts(false, this);
    }

    @Override
    public boolean onCallResult(Request request, Object result) {
        boolean handled = true;
        if (result != null) {
            if (request.equals(mSubscriptionRequest)) {
                dismissProgressDialog();
                if ((result instanceof NotificationResponse) && ((NotificationResponse) result).getStatus()) {
                    NotificationRegistrationHelper.getInstance().saveSubscriptions(mNotifToAddList);
                    updateMessagesList();
                    mAdapter.notifyDataSetChanged();
                    mListView.requestLayout();
                    displayDialog(getString(R.string.notif_subscribe_ok));
                    mModifyBtn.setText(getActivity().getString(R.string.notifications));
                    ((RootActivity) getActivity()).setEditAlerts(false, this);
                } else {
                    displayDialog(getString(R.string.notif_subscribe_nok));
                }
                return handled;
            } else if (request.equals(mUnSubscriptionRequest)) {
                if ((result instanceof NotificationResponse) && ((NotificationResponse) result).getStatus()) {
                    DatabaseHelper.delete(mNotifToRemoveList);
                    updateMessagesList();
                    mAdapter.notifyDataSetChanged();
                    mListView.requestLayout();
                    dismissProgressDialog();
                    displayDialog(getString(R.string.notif_unsubscribe_ok));
                    mModifyBtn.setText(getActivity().getString(R.string.notifications));
                    ((RootActivity) getActivity()).setEditAlerts(false, this);

                } else {
                    displayDialog(getString(R.string.notif_unsubscribe_nok));
                }
                return handled;
            }
        }
        return false;
    }

    @Override
    public boolean onCallError(Request request, RequestError requestError) {
        boolean handled = false;
        if (request.equals(mSubscriptionRequest) || request.equals(mUnSubscriptionRequest)) {
            dismissProgressDialog();
            displayNetworkError(request, requestError);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the listener registration in onCreateView, so responses arriving while the
        // fragment is only paused are still handled.
        Caller.getInstance().removeOnCallerResultListener(this);
    }

}
