/*
 * Shows a pull-to-refresh list summarising traffic information for one area and lets the user
 * switch push alerts on or off for each message. The envelope and the area code come from the
 * fragment arguments. setupList filters the envelope into mMessagesListSummary, which the
 * HeterogeneousListAdapter renders through the ElementFactory methods below. Pulling the list asks
 * Caller for a fresh envelope, and onCallResult matches the returned Request against the stored
 * one before rebuilding the list. The modify button toggles an edit mode held by RootActivity;
 * finishing it compares each message's checked state with the stored registrations and sends
 * unsubscribe and subscribe calls whose results update the store and the button icon.
 */
package com.renvibex.androidapp.fragments.infotrafic;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.adapters.HeterogeneousListAdapter;
import com.renvibex.androidapp.adapters.HeterogeneousListAdapter.ElementFactory;
import com.renvibex.androidapp.fragments.PopupFragmentPortrait;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.NotificationRegistrationHelper;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.PullToRefreshListView;
import com.renvibex.androidapp.viewholders.InfoTraficIssueViewHolder;
import com.renvibex.androidapp.viewholders.InfoTraficSectionViewHolder;
import com.renvibex.androidlib.model.InfoTraficEnveloppe;
import com.renvibex.androidlib.model.InfoTraficMessage;
import com.renvibex.androidlib.model.InfoType;
import com.renvibex.androidlib.model.NotificationRegistration;
import com.renvibex.androidlib.model.NotificationRegistration.NotificationState;
import com.renvibex.androidlib.model.NotificationResponse;
import com.renvibex.androidlib.model.SatisfactionStatut.SatisfactionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays summary information according to an area : issues, strikes trafic and
 * constructions
 */
public class InfoTraficSummaryFragment extends PopupFragmentPortrait implements AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener,
		Caller.OnCallerResultListener, ElementFactory<InfoTraficMessage>, OnClickListener {

	private static final String TAG = "InfoTraficSummaryFragment";

	private PullToRefreshListView mListView;
	private InfoTraficEnveloppe mInfoTrafic;
	private Button mModifyBtn;
	/**
	 * Passed to mAdapter when the adapter is built, and refilled in place by setupList rather than
	 * replaced.
	 */
	private List<InfoTraficMessage> mMessagesListSummary = new ArrayList<InfoTraficMessage>();
	private Request mInfoRequest;
	private HeterogeneousListAdapter<InfoTraficMessage> mAdapter;
	/**
	 * Points at the message being processed by the loop in onEditModeFinished.
	 */
	private InfoTraficMessage mTraficMessage;
	/**
	 * Filled by onEditModeFinished with registrations to subscribe, and saved to the store when
	 * the subscribe result arrives.
	 */
	private List<NotificationRegistration> mNotifToAddAndUpdateList;
	/**
	 * Registrations marked TO_DELETE by onEditModeFinished; they are removed from the database
	 * only when the unsubscribe call reports success.
	 */
	private List<NotificationRegistration> mNotifToDeleteList;

	/**
	 * Outstanding subscribe and unsubscribe calls, matched with equals in the Caller callbacks.
	 */
	private Request mSubscriptionRequest;
	private Request mUnSubscriptionRequest;
	/**
	 * Read from the arguments; used for the registration lookups, for the web calls and for every
	 * fragment opened from here.
	 */
	private int mAreaCode;
	private String mRegionName;
	/**
	 * True on tablets, where the popup layout is inflated.
	 */
	private boolean mIsPopup = false;
	private TextView mManageTraficTextView;
	private Button mAlertButton;
	private View mSatisfactionButton;
	/**
	 * Registrations stored for this area, one list per type, reloaded by each setupList; a type
	 * counts as registered only when its list holds exactly one entry.
	 */
	private List<NotificationRegistration> mNotificationIssueList;
	private List<NotificationRegistration> mNotificationStrikeList;
	private List<NotificationRegistration> mNotificationTraficList;

	public PullToRefreshListView getListView() {
		return mListView;
	}

	public void setListView(PullToRefreshListView listView) {
		this.mListView = listView;
	}

	public HeterogeneousListAdapter<InfoTraficMessage> getAdapter() {
		return mAdapter;
	}

	public void setAdapter(HeterogeneousListAdapter<InfoTraficMessage> adapter) {
		this.mAdapter = adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Tablets get the popup layout with its own title styling and satisfaction button; phones
		// get the inline layout and leave the satisfaction or info button to RootActivity.
		mIsPopup = UIUtils.isTablet(getActivity());
		mInfoTrafic = getArguments().getParcelable("com.renvibex.androidapp.tag_infotrafic_envelope");
		mAreaCode = getArguments().getInt("com.renvibex.androidapp.tag_area_code");

		View v;
		if (mIsPopup) {
			v = inflater.inflate(R.layout.fragment_infotrafic_details_popup, container, false);
			v.findViewById(R.id.contactTitle).setBackgroundResource(getUniverse().getPopupTop());
			int padding = (int) getResources().getDimensionPixelSize(R.dimen.standardPadding);
			v.findViewById(R.id.contactTitle).setPadding(padding, padding, padding, padding);

			mSatisfactionButton = v.findViewById(R.id.satisfactionButton);

			if (mSatisfactionButton != null) {
				// The button is shown only when the activity reports an INFO_TRAFIC satisfaction
				// status, and the activity is then told which satisfaction type is active.
				if (((RootActivity) getActivity()).getSatusSatisfaction(SatisfactionType.INFO_TRAFIC)) {
					getRootActivity().setSatisfactionTypeState(SatisfactionType.INFO_TRAFIC);
					mSatisfactionButton.setVisibility(View.VISIBLE);
				} else
					mSatisfactionButton.setVisibility(View.GONE);
			}
		} else {
			v = inflater.inflate(R.layout.include_infotrafic_detail, container, false);
			// The inline layout has no dialog to close, so its cancel control is hidden.
			v.findViewById(R.id.cancelDialog).setVisibility(View.GONE);

			if (((RootActivity) getActivity()).getSatusSatisfaction(SatisfactionType.INFO_TRAFIC))
				((RootActivity) getActivity()).displayButtonSatisfactionOrInfo(true);
			else
				((RootActivity) getActivity()).displayButtonSatisfactionOrInfo(false);
		}

		mModifyBtn = (Button) v.findViewById(R.id.modifyBtn);

		mMessagesListSummary = new ArrayList<InfoTraficMessage>();

		mListView = (PullToRefreshListView) v.findViewById(R.id.infoTraficSummaryListView);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		mListView.setAutoHandleInitialDisplay(false);

		// Passing this as ElementFactory means getLayoutId, getLayoutType and getViewHolderClass
		// decide how each row looks.
		mAdapter = new HeterogeneousListAdapter<InfoTraficMessage>(getActivity(), this, mMessagesListSummary);

		mListView.setAdapter(mAdapter);

		mModifyBtn = (Button) v.findViewById(R.id.modifyBtn);
		mModifyBtn.setOnClickListener(this);

		// Must run after the adapter and the modify button exist, because it notifies the adapter
		// and sets the button icon through updateAlertButton.
		setupList();

		// retrieve Favorite Region Name
		if (mMessagesListSummary.size() > 0) {
			// The title uses the first summary message's region name in upper case; with an empty
			// summary the title keeps its inflated text and mRegionName stays null.
			mRegionName = mMessagesListSummary.get(0).getRegionName().toUpperCase();
			TextView textView = (TextView) v.findViewById(R.id.infoTraficTitleTextView);
			textView.setText(String.format(getString(R.string.infotrafic_region_name), mRegionName));
		}

		// Hack idf pour ne pas afficher le msg non relevant pour lui
		if (mAreaCode == 11) {
			// For area code 11 the list and the title are hidden, and a separate layout with a
			// linkified text is shown instead.
			mListView.setVisibility(View.GONE);
			v.findViewById(R.id.infoTraficTitleTextView).setVisibility(View.GONE);
			v.findViewById(R.id.idfHackLayout).setVisibility(View.VISIBLE);
			TextView link = (TextView) v.findViewById(R.id.idfHackLink);
			Linkify.addLinks(link, Linkify.ALL);
		}

		mManageTraficTextView = (TextView) v.findViewById(R.id.manageTraficTextView);

		// If the activity is already in edit mode when the view is created, the edit UI is
		// restored at once.
		if (((RootActivity) getActivity()).isEditAlerts())
			onEditModeRequested(v);

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The fragment is registered with Caller only between onResume and onPause, so results are
		// handled here only while it is resumed.
		Caller.getInstance().removeOnCallerResultListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Caller.getInstance().addOnCallerResultListener(this);
	}

	private void setupList() {
		// The per-type registrations are reloaded before the rows are built, because
		// updateMessagesList reads them.
		mNotificationIssueList = NotificationRegistrationHelper.getAllRegistrations(mAreaCode, InfoType.ISSUE);
		mNotificationStrikeList = NotificationRegistrationHelper.getAllRegistrations(mAreaCode, InfoType.STRIKE);
		mNotificationTraficList = NotificationRegistrationHelper.getAllRegistrations(mAreaCode, InfoType.TRAFIC);

		boolean mIssueFound = false;
		boolean mStrikeFound = false;

		// Cleared in place so the adapter keeps working on the same list.
		mMessagesListSummary.clear();

		// We add every trafic message whose content is long enough, then the
		// first strike and the first issue messages
		if (mInfoTrafic.getInformationsMessages() != null) {
			// Traffic messages are kept only when their content is present and longer than 10
			// characters. Example: [TRAFIC with 5 chars, STRIKE a, ISSUE b, STRIKE c, TRAFIC with
			// 20 chars] gives [TRAFIC 20, STRIKE a, ISSUE b], and then the first construction
			// message is appended.
			for (int i = 0; i < mInfoTrafic.getInformationsMessages().size(); i++) {
				if (mInfoTrafic.getInformationsMessages().get(i).getType() == InfoType.TRAFIC) {
					if ((mInfoTrafic.getInformationsMessages().get(i).getContent() != null) && (mInfoTrafic.getInformationsMessages().get(i).getContent().length() > 10)) {
						mMessagesListSummary.add(mInfoTrafic.getInformationsMessages().get(i));
						updateMessagesList(mNotificationTraficList, mInfoTrafic.getInformationsMessages().get(i));
					}
				}
			}

			// The second pass keeps only the first STRIKE and the first ISSUE, in source order,
			// and stops as soon as both are found.
			for (int i = 0; i < mInfoTrafic.getInformationsMessages().size(); i++) {
				if ((mStrikeFound) && (mIssueFound)) {
					break;
				} else {
					if (mInfoTrafic.getInformationsMessages().get(i).getType() == InfoType.STRIKE) {
						if (!mStrikeFound) {
							mMessagesListSummary.add(mInfoTrafic.getInformationsMessages().get(i));
							mStrikeFound = true;
							updateMessagesList(mNotificationStrikeList, mInfoTrafic.getInformationsMessages().get(i));
						}
					}
					if (mInfoTrafic.getInformationsMessages().get(i).getType() == InfoType.ISSUE) {
						if (!mIssueFound) {
							mMessagesListSummary.add(mInfoTrafic.getInformationsMessages().get(i));
							mIssueFound = true;
							updateMessagesList(mNotificationIssueList, mInfoTrafic.getInformationsMessages().get(i));
						}
					}
				}
			}
		}

		// We add the 1st construction message
		if (mInfoTrafic.getConstructionsMessages() != null) {
			if (mInfoTrafic.getConstructionsMessages().size() > 0) {
				// Only the first construction message gets a row; tapping it opens the whole
				// construction list.
				mMessagesListSummary.add(mInfoTrafic.getConstructionsMessages().get(0));
			}
		}

		for (int i = 0; mInfoTrafic.getConstructionsMessages() != null && i < mInfoTrafic.getConstructionsMessages().size(); i++) {
			// Every construction message, not only the one displayed, is tagged with this area,
			// because the whole list can be handed to the construction fragment.
			mInfoTrafic.getConstructionsMessages().get(i).setArea(mAreaCode);
		}

		updateAlertButton();
		mAdapter.notifyDataSetChanged();
	}

	private void updateMessagesList(List<NotificationRegistration> dBList, InfoTraficMessage itm) {
		// The registered flag is set only when exactly one stored registration exists for the
		// message's type; with none or with several, the flag keeps its earlier value.
		if (dBList != null && dBList.size() == 1) {
			itm.setIsRegistered(dBList.get(0).getState().equals(NotificationRegistration.NotificationState.REGISTERED));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Traffic rows expand or collapse in place, even in edit mode; the other rows navigate
		// only when edit mode is off.
		if (mMessagesListSummary.get(position).getType() == InfoType.TRAFIC) {
			mMessagesListSummary.get(position).toggleExpanded();
			mAdapter.notifyDataSetChanged();

		} else if (!((RootActivity) getActivity()).isEditAlerts()) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("com.renvibex.androidapp.tag_info_message", mMessagesListSummary.get(position));
			((RootActivity) getActivity()).setEditAlerts(false, this);
			mListView.setOnRefreshListener(this);
			onEditModeCancelled();

			// Issue and strike screens get the tapped message plus the area code; the construction
			// screen instead gets the full construction list and the area code.
			if (mMessagesListSummary.get(position).getType() == InfoType.ISSUE) {
				AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.info_trafic_issue), mFavoriteRegion, mRegionName));
				Fragment ft = new InfoTraficIssueFragment();
				bundle.putInt("com.renvibex.androidapp.tag_area_code", mAreaCode);
				ft.setArguments(bundle);
				((RootActivity) getActivity()).displayInfoTraficFragment(ft, true);
			} else if (mMessagesListSummary.get(position).getType() == InfoType.CONSTRUCTION) {
				AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.info_trafic_construction), mFavoriteRegion, mRegionName));
				Fragment ft = new InfoTraficConstructionsListFragment();
				Bundle bundle2 = new Bundle();
				ft.setArguments(bundle2);
				bundle2.putParcelableArrayList("com.renvibex.androidapp.tag_info_message_list", (ArrayList<? extends Parcelable>) mInfoTrafic.getConstructionsMessages());
				bundle2.putInt("com.renvibex.androidapp.tag_area_code", mAreaCode);
				((RootActivity) getActivity()).displayInfoTraficFragment(ft, true);
			} else if (mMessagesListSummary.get(position).getType() == InfoType.STRIKE) {
				AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.info_trafic_strike), mFavoriteRegion, mRegionName));
				Fragment ft = new InfoTraficStrikeDetailFragment();
				bundle.putInt("com.renvibex.androidapp.tag_area_code", mAreaCode);
				ft.setArguments(bundle);
				((RootActivity) getActivity()).displayInfoTraficFragment(ft, true);
			}
		}

	}

	@Override
	public void onRefresh(boolean fromPullTorefresh) {
		// The returned Request is kept so that onCallResult and onCallError can recognise this
		// refresh among other Caller results.
		mInfoRequest = Caller.getInstance().callInfosWS(mAreaCode);
	}

	@Override
	// At the end of each WS call, we perform the following actions : update the
	// DB
	// - display message
	// - fill the list accordingly
	public boolean onCallResult(Request request, Object result) {
		// Returns true when the request is one of this fragment's three stored handles, and false
		// for any other request.
		if (request.equals(mInfoRequest)) {
			mListView.onRefreshComplete();

			mInfoTrafic = (InfoTraficEnveloppe) result;

			// The refreshed envelope is given the region name read at first display, and then the
			// list is rebuilt from it.
			mInfoTrafic.setRegionName(mRegionName);

			setupList();

			return true;
		} else if (request.equals(mSubscriptionRequest)) {
			mSubscriptionRequest = null;

			dismissProgressDialog();

			// The pending add and update list is saved before the status is checked; the icon
			// turns pink and the success message shows only for a NotificationResponse whose
			// status is true.
			NotificationRegistrationHelper.getInstance().saveSubscriptions(mNotifToAddAndUpdateList);

			// Display message and Modify button icon
			if (result instanceof NotificationResponse && ((NotificationResponse) result).getStatus()) {
				mModifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_pink_footer, 0);
				displayDialog(getString(R.string.notif_subscribe_ok));
			} else
				displayDialog(getString(R.string.notif_subscribe_nok));

			// reset mode
			mModifyBtn.setText(this.getActivity().getString(R.string.notifications));
			((RootActivity) getActivity()).setEditAlerts(false, this);
			mListView.setOnRefreshListener(this);

			mAdapter.notifyDataSetChanged();

			return true;
		} else if (request.equals(mUnSubscriptionRequest)) {
			mUnSubscriptionRequest = null;

			// Database rows are deleted only on a successful NotificationResponse; in both
			// outcomes the progress dialog closes, edit mode ends and refresh is reattached.
			if (result instanceof NotificationResponse && ((NotificationResponse) result).getStatus()) {

				// Remove line from DB
				DatabaseHelper.delete(mNotifToDeleteList);

				// Display message and Modify button icon
				mModifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_footer, 0);
				dismissProgressDialog();
				displayDialog(getString(R.string.notif_unsubscribe_ok));

				// reset mode
				mModifyBtn.setText(this.getActivity().getString(R.string.notifications));
				((RootActivity) getActivity()).setEditAlerts(false, this);
				mListView.setOnRefreshListener(this);

			} else {
				dismissProgressDialog();
				displayDialog(getString(R.string.notif_unsubscribe_nok));
				mModifyBtn.setText(this.getActivity().getString(R.string.notifications));
				((RootActivity) getActivity()).setEditAlerts(false, this);
				mListView.setOnRefreshListener(this);
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean onCallError(Request request, RequestError error) {
		// if a call in error , we dismiss the progress bar
		if (request.equals(mInfoRequest) || request.equals(mSubscriptionRequest) || request.equals(mUnSubscriptionRequest)) {
			if (request.equals(mInfoRequest))
				mListView.onRefreshComplete();
			dismissProgressDialog();
			displayNetworkError(request, error);
		}

		return false;
	}

	@Override
	public boolean onFinishAllRequest() {
		return false;
	}

	@Override
	public int getLayoutType(final int layout) {
		// Maps each row layout to a view-type index: the traffic item layout and any unknown
		// layout give 0, the section layout gives 1.
		switch (layout) {
		case R.layout.item_infotrafic_informations:
		default:
			return 0;
		case R.layout.item_traficinfo_section:
			return 1;
		}
	}

	@Override
	public int getLayoutId(final Context context, final int position, final InfoTraficMessage item) {
		// Traffic messages use the expandable information row; issue, strike and construction
		// messages use the section row.
		if (item.getType() == InfoType.TRAFIC) {
			return R.layout.item_infotrafic_informations;
		}
		return R.layout.item_traficinfo_section;
	}

	@Override
	public Class<? extends AbstractViewHolder<InfoTraficMessage>> getViewHolderClass(final Context context, final int position, final InfoTraficMessage item) {
		// Uses the same type test as getLayoutId, so each layout is paired with its matching
		// holder.
		if (item.getType() == InfoType.TRAFIC) {
			return InfoTraficIssueViewHolder.class;
		}
		return InfoTraficSectionViewHolder.class;
	}

	@Override
	public Universe getUniverse() {
		return Universe.SERVICES;
	}

	@Override
	public void onClick(View v) {
		// The button toggles: in edit mode it commits the changes; otherwise it enters edit mode
		// and detaches the refresh listener, so pulling cannot rebuild the list while alerts are
		// being edited.
		boolean editAlerts = ((RootActivity) getActivity()).isEditAlerts();
		if (editAlerts) {
			onEditModeFinished(v);
		} else {

			((RootActivity) getActivity()).setEditAlerts(!editAlerts, this);
			onEditModeRequested(v);
			mListView.setOnRefreshListener(null);

		}
	}

	private void onEditModeRequested(View v) {
		mModifyBtn.setText(this.getActivity().getString(R.string.button_modify_label_accept));
		// The icon is removed while editing; updateAlertButton or the call results set it again.
		mModifyBtn.setCompoundDrawables(null, null, null, null);
		mAdapter.notifyDataSetChanged();
		mListView.requestLayout();

		if (mManageTraficTextView != null)
			mManageTraficTextView.setVisibility(View.VISIBLE);
	}

	// trafic, issue et strike only
	private void onEditModeFinished(View v) {
		// Each commit starts with fresh lists and cleared request handles.
		mNotifToAddAndUpdateList = new ArrayList<NotificationRegistration>();
		mNotifToDeleteList = new ArrayList<NotificationRegistration>();
		mSubscriptionRequest = null;
		mUnSubscriptionRequest = null;

		boolean needToCallWS;
		boolean checked, alreadyInDB, isStateChanged, isAlreadyRegistered, isUnsuscription;
		String trafic = "";
		for (InfoTraficMessage itm : mMessagesListSummary) {
			needToCallWS = false;
			checked = itm.isRegistered();
			isUnsuscription = false;

			mTraficMessage = itm;

			// Stored registrations are looked up by the message URL.
			NotificationRegistration notifInDB = NotificationRegistrationHelper.getNotifById(mTraficMessage.getUrl());

			if (notifInDB != null)
				alreadyInDB = true;
			else
				alreadyInDB = false;

			// Per message: not stored and checked creates a new REGISTERED registration to
			// subscribe; stored in a different state and now checked is set to REGISTERED and
			// resubscribed; stored and now unchecked is set to TO_DELETE and marked as an
			// unsubscription; anything else sends nothing. Example: a stored REGISTERED strike
			// that the user unchecked ends up in mNotifToDeleteList.
			if (!alreadyInDB && checked) {
				mNotifToAddAndUpdateList.add(createNotificationRegistration(mTraficMessage, mTraficMessage.getType(), NotificationState.REGISTERED));
				needToCallWS = true;
			}

			else if (alreadyInDB) {
				if (notifInDB != null) {
					isAlreadyRegistered = notifInDB.getState().equals(NotificationState.REGISTERED);
					isStateChanged = isAlreadyRegistered != mTraficMessage.isRegistered();

					if (isStateChanged) {
						if (mTraficMessage.isRegistered()) {
							notifInDB.setState(mTraficMessage.isRegistered() ? NotificationState.REGISTERED : NotificationState.PENDING);
							mNotifToAddAndUpdateList.add(notifInDB);
							needToCallWS = true;
						} else {
							notifInDB.setState(NotificationState.TO_DELETE);
							needToCallWS = true;
							isUnsuscription = true;
						}
					}
				}
			}

			// A non-construction message that needs a call is queued for deletion when
			// unsubscribing, logged as an analytics event labelled by its type, and skips the UI
			// reset below. Construction messages skip this step, so they never reach the delete
			// list but keep any add-list entry.
			if (!mTraficMessage.getType().equals(InfoType.CONSTRUCTION) && needToCallWS) {

				if (alreadyInDB) {
					if (isUnsuscription)
						mNotifToDeleteList.add(notifInDB);
				}

				if (mTraficMessage.getType().equals(InfoType.ISSUE))
					trafic = getString(R.string.notification_label_issue);
				else if (mTraficMessage.getType().equals(InfoType.STRIKE))
					trafic = getString(R.string.notification_label_strike);
				else if (mTraficMessage.getType().equals(InfoType.TRAFIC))
					trafic = getString(R.string.notification_label_trafic);
				else if (mTraficMessage.getType().equals(InfoType.CONSTRUCTION))
					break;

				AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category), trafic, mTraficMessage.getRegionName(), 0);
				continue;
			}

			/**
			 * If a api call was requested we don't update the ui
			 */
			if (mSubscriptionRequest != null || mUnSubscriptionRequest != null) {
				continue;
			}

			// reset mode
			mModifyBtn.setText(this.getActivity().getString(R.string.notifications));
			((RootActivity) getActivity()).setEditAlerts(false, this);
			mListView.setOnRefreshListener(this);
			updateAlertButton();
			mAdapter.notifyDataSetChanged();
			mListView.requestLayout();
		}
		// With no rows the loop never resets the mode, so onEditModeCancelled does it here.
		if (mMessagesListSummary.isEmpty())
			onEditModeCancelled();
		// Unsubscribe is sent before subscribe; both can be outstanding at once, each with its own
		// progress dialog, and onCallResult handles them separately.
		if (mNotifToDeleteList.size() > 0) {
			String param = NotificationRegistrationHelper.getInstance().prepareDeleteNotifConstructionListParams(mNotifToDeleteList);
			mUnSubscriptionRequest = Caller.getInstance().callUnSubscribePush(param);

			displayProgressDialog(mUnSubscriptionRequest, null);
		}
		if (mNotifToAddAndUpdateList.size() > 0) {
			String param = NotificationRegistrationHelper.getInstance().prepareNotifConstructionListParams(mNotifToAddAndUpdateList);
			mSubscriptionRequest = Caller.getInstance().callSubscribePush(param);

			displayProgressDialog(mSubscriptionRequest, null);
		}

		if (mManageTraficTextView != null)
			mManageTraficTextView.setVisibility(View.GONE);
	}

	/**
	 * Shows the pink icon when any summary message is registered or any stored construction
	 * registration for the area is REGISTERED, and the plain icon otherwise; with an empty summary
	 * the icon is left unchanged.
	 */
	private void updateAlertButton() {
		boolean isNotifConstructionInDB = false;
		if (mMessagesListSummary != null) {
			List<NotificationRegistration> notifConstructionList = NotificationRegistrationHelper.getAllRegistrations(mAreaCode, InfoType.CONSTRUCTION);
			if (notifConstructionList != null) {
				for (final NotificationRegistration nr : notifConstructionList) {
					if (nr.getState().equals(NotificationRegistration.NotificationState.REGISTERED)) {
						isNotifConstructionInDB = true;
						break;
					}
				}
			}

			for (InfoTraficMessage itm : mMessagesListSummary) {
				if (!itm.isRegistered() && !isNotifConstructionInDB) {
					mModifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_footer, 0);
				} else {
					mModifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_pink_footer, 0);
					mModifyBtn.setCompoundDrawablePadding(10);
					break;
				}

			}
		}
	}

	private List<NotificationRegistration> getNotifByType(InfoType type) {
		// Returns the stored list for issue, strike or traffic, and null for any other type.
		return type.equals(InfoType.ISSUE) ? mNotificationIssueList : type.equals(InfoType.STRIKE) ? mNotificationStrikeList : type.equals(InfoType.TRAFIC) ? mNotificationTraficList : null;
	}

	private boolean existsInDB(InfoType type) {
		// True only when exactly one registration is stored for the type; CONSTRUCTION and any
		// other type always give false.
		if (type.equals(InfoType.ISSUE) && mNotificationIssueList != null && mNotificationIssueList.size() == 1)
			return true;
		if (type.equals(InfoType.STRIKE) && mNotificationStrikeList != null && mNotificationStrikeList.size() == 1)
			return true;
		if (type.equals(InfoType.TRAFIC) && mNotificationTraficList != null && mNotificationTraficList.size() == 1)
			return true;

		return false;
	}

	private NotificationRegistration createNotificationRegistration(InfoTraficMessage itm, InfoType type, NotificationState state) {
		// A new registration carries the message URL as its link, this area, the message title as
		// its summary, and no line or last event.
		NotificationRegistration nr = new NotificationRegistration();
		nr.setLink(itm.getUrl());
		nr.setArea(mAreaCode);
		nr.setInfoType(type);
		nr.setState(state);
		nr.setLine(null);
		nr.setLastEvent(null);
		nr.setSummary(itm.getTitle());
		return nr;
	}

	@Override
	public void onEditModeCancelled() {
		// Discards unsaved toggles: each message whose type lacks exactly one stored registration
		// is unchecked, and then edit mode ends and refresh is reattached.
		if (mMessagesListSummary != null) {
			for (int i = 0; i < mMessagesListSummary.size(); i++) {
				if (!existsInDB(mMessagesListSummary.get(i).getType()))
					mMessagesListSummary.get(i).setIsRegistered(false);
			}
		}

		if (mModifyBtn != null)
			mModifyBtn.setText(this.getActivity().getString(R.string.notifications));
		((RootActivity) getActivity()).setEditAlerts(false, this);
		mListView.setOnRefreshListener(this);
		mAdapter.notifyDataSetChanged();
	}
}
