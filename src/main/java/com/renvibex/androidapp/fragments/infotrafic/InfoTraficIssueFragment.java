/*
 * Shows one traffic info message and lets the user switch push alerts for it on or off. The
 * message content is wrapped in HTML and shown in a WebView; tapped links either download a PDF
 * through DownloadManager or open in an external viewer. The alert button sends a subscribe or
 * unsubscribe call through Caller and keeps the returned request, so that onCallResult and
 * onCallError can tell their own responses apart. This fragment listens to Caller only between
 * onResume and onPause. The download id and the target path sit in fields that the completion
 * receiver reads, and onDestroy unregisters that receiver.
 */
package com.renvibex.androidapp.fragments.infotrafic;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.DisplayPdfActivity;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragmentPortrait;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.NotificationRegistrationHelper;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.InfoTraficMessage;
import com.renvibex.androidlib.model.InfoType;
import com.renvibex.androidlib.model.NotificationRegistration;
import com.renvibex.androidlib.model.NotificationResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the fragment displaying the info issue information
 */
public class InfoTraficIssueFragment extends PopupFragmentPortrait implements
		Caller.OnCallerResultListener, View.OnClickListener {

	private static final String TAG = "InfoTraficIssueFragment";

	/**
	 * Whether this fragment is a popup
	 */
	private boolean mIsPopup = false;

	/**
	 * The info trafic message
	 */
	private InfoTraficMessage mMessage;

	/**
	 * The subscription request
	 */
	private Request mSubscriptionRequest;

	/**
	 * The request for unsubscription from alerts
	 */
	private Request mUnSubscriptionRequest;

	/**
	 * The list of notification to register
	 */
	private List<NotificationRegistration> mNotifToAddList;

	/** THe id of the downloaded file */
	private long mDwId;
	
	/**
	 * Its right drawable shows the registration state: the pink icon when registered, the plain
	 * icon after a successful unsubscribe.
	 */
	private Button mAlertButton;
	
	/** Webview handling the html content of the issue */
	private WebView mWebView;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// On tablets the popup layout gets the universe's popup header; on phones the inline
		// layout is used and its cancel button is hidden.
		mIsPopup = UIUtils.isTablet(getActivity());

		// get the info trafic message to show
		mMessage = getArguments().getParcelable(
				"com.renvibex.androidapp.tag_info_message");

		// if we get the message from notification alert
		boolean fromAlert = getArguments().getBoolean(
				"com.renvibex.androidapp.from.alert", false);

		// The area code from the arguments is copied onto the message; getInt yields 0 when the
		// key is absent.
		if (mMessage != null) {
			// to get the region area code
			mMessage.setArea(getArguments().getInt("com.renvibex.androidapp.tag_area_code"));
		}
		
		View v;
		if (mIsPopup) {
			v = inflater.inflate(R.layout.fragment_infotrafic_issue_detail_popup, container, false);
			v.findViewById(R.id.regionTitle).setBackgroundResource(getUniverse().getPopupTop());
			
			int padding = getResources().getDimensionPixelSize(R.dimen.standardPadding);
			v.findViewById(R.id.regionTitle).setPadding(padding, padding, padding, padding);
		} else {
			v = inflater.inflate(R.layout.include_infotrafic_issue, container, false);
			v.findViewById(R.id.cancelDialog).setVisibility(View.GONE);
		}

		// A missing key reads as false, which selects the general traffic title over the issue
		// title.
		boolean isIssue = getArguments().getBoolean(
				"com.renvibex.androidapp.tag_alert_type_issue");

		if (isIssue) {
			((TextView) v.findViewById(R.id.regionTitle))
					.setText(getString(R.string.infotrafic_issue));
		} else {
			((TextView) v.findViewById(R.id.regionTitle))
					.setText(getString(R.string.infotrafic_title));
		}

		//Set the region name
		((TextView) v.findViewById(R.id.infoTraficRegionTextView))
				.setText(String.format(
						getString(R.string.infotrafic_region_name), mMessage
								.getRegionName().toUpperCase()));
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("<html><body>");

		// The message content is inserted as raw HTML, so markup inside it renders and its links
		// become tappable.
		sb.append("<font color=#4d4f53 face=\"avenir\">"
				+ mMessage.getContent() + "</font>");

		sb.append("</html></body>");
		
		mWebView = (WebView) v.findViewById(R.id.issueDetailtextView);
		
		mWebView.loadDataWithBaseURL(null,sb.toString(), "text/html", "utf-8",
				null);
		mWebView.setWebViewClient(new WebViewClient() {
			// Every branch returns true, so a tapped link never navigates inside the WebView. The
			// case-insensitive suffix test sends ".../Doc.PDF" to the download path, while
			// ".../doc.pdf?x=1" opens externally because the query follows the extension.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//handle pdf files here
				if(url.toLowerCase().endsWith(".pdf")){
					handlePdfFile(url);
				}else{
					Uri uri = Uri.parse(url);
				    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    startActivity(intent);
				    AsyncGATracker.getInstance().trackEvent(getString(R.string.info_trafic_category), getString(R.string.info_trafic_action), url, 0);
				}
				return true;
			}
		});
		mWebView.setVerticalScrollBarEnabled(false);

		mAlertButton = (Button) v.findViewById(R.id.modifyBtn);
		mAlertButton.setOnClickListener(this);

		// When opened from a notification, the alert button is hidden (INVISIBLE keeps its space
		// in the layout) and the opening is tracked with the region name in the label.
		if (fromAlert) {

			mAlertButton.setVisibility(View.INVISIBLE);
			AsyncGATracker.getInstance().trackEvent(getString(R.string.notif_info_trafic_category),
					getString(R.string.notif_info_trafic_action),
					getString(isIssue ? R.string.notification_label_issue : R.string.notification_label_trafic, mMessage.getRegionName()), 0);
		
		}

		// Only the registered case is set here; otherwise the icon from the layout stays.
		if (mMessage.isRegistered()) {
			mAlertButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ico_alerte_pink_footer, 0);
		}

		return v;
	}
	
	
	/**
	 * Written by handlePdfFile and read by the completion receiver; a second download overwrites
	 * it together with mDwId.
	 */
	String mPathToPDF; 
	
	/**
	 * Queues the PDF for download into the public Downloads directory and records its id and path
	 * for the completion receiver.
	 */
	private void handlePdfFile(String url){
		DownloadManager dm = (DownloadManager) ((RootActivity)getActivity()).getSystemService(Context.DOWNLOAD_SERVICE);
		String url2Download=url;
		// Below API 11 the download is requested over http instead of https.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			//Download over http instead of https below API 11
			url2Download=url.replace("https://", "http://");
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url2Download));
		request.setDescription("TER Ticket");
		//Modify notification visibility for API 11 and above
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			handleNotificationsForApiPost11(request);
		}else{
			handleNotificationsForApiPre11(request);
		}
		request.setVisibleInDownloadsUi(true);
		 // The only caller passes URLs ending in ".pdf", so the last path segment, e.g.
		 // "notice.pdf", replaces the default name.
		 String baseFileName="ticket.pdf";
		if(url.contains(".pdf")){
			Uri tempUri = Uri.parse(url);
			baseFileName = tempUri.getLastPathSegment();
		}					
		String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/";
		// Below API 11 the file is renamed to avoid a clash: "notice.pdf", then
		// "copy1-notice.pdf", then "copy2-notice.pdf" are tried until one does not exist. Each try
		// is built from the base name, so prefixes do not pile up. From API 11 on, the name is
		// left as is.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			int count=0;
			boolean fileNameHandled = false;
			String fileName = baseFileName;
			do{
				count++;
				File testAlreadyExistsFile = new File(filePath+fileName);
				if(testAlreadyExistsFile != null && testAlreadyExistsFile.exists()){
					fileName = "copy"+count+"-"+baseFileName;
				}else{
					fileNameHandled = true;
				}
			}while(!fileNameHandled);
			baseFileName = fileName;
		}
		mPathToPDF=filePath+baseFileName;
		request.setDestinationUri(Uri.parse("file://"+mPathToPDF));
		((RootActivity)getActivity()).registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		mDwId= dm.enqueue(request);		
		
	}
	
	
	/**
	 * Below API 11 only the running-download notification can be requested.
	 */
	private void  handleNotificationsForApiPre11(DownloadManager.Request request){
		request.setShowRunningNotification(true);
	}
	
	/**
	 * Only called when SDK_INT is at least HONEYCOMB; the notification stays visible after the
	 * download completes.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void handleNotificationsForApiPost11(DownloadManager.Request request){
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	}
	
	
	/**
	 * Opens the downloaded PDF in DisplayPdfActivity with request code 200, but only when the
	 * broadcast's id equals mDwId. A missing id extra reads as 0.
	 */
	BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    //Fetching the download id received with the broadcast
		    String action = intent.getAction();
		    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
		        Long _downloadId =  intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
		        if(_downloadId.longValue() == mDwId){
		        	Intent i = new Intent((RootActivity)getActivity(), DisplayPdfActivity.class);
		        	i.putExtra("pathToPDF", mPathToPDF);
					InfoTraficIssueFragment.this.startActivityForResult(i, 200);
		        }
		       
		    }
		}
	};

	@Override
	public Universe getUniverse() {
		return Universe.SERVICES;
	}

	/**
	 * Nothing to reload; the content comes entirely from the arguments.
	 */
	@Override
	public void onRefresh(boolean fromPullToRefresh) {

	}

	/**
	 * The registration entry is always built with type ISSUE and state REGISTERED; the current
	 * registration state decides whether the delete or the add parameter format is used, and which
	 * web call is made.
	 */
	@Override
	public void onClick(View v) {
		mNotifToAddList = new ArrayList<NotificationRegistration>();
		mNotifToAddList.add(NotificationRegistrationHelper.createNotificationRegistration(
				mMessage, InfoType.ISSUE, NotificationRegistration.NotificationState.REGISTERED, false));

		String param;

		if(mMessage != null && mMessage.isRegistered()){
			param = NotificationRegistrationHelper.getInstance().prepareDeleteNotifConstructionListParams(mNotifToAddList);
		}else{
			param = NotificationRegistrationHelper.getInstance().prepareNotifConstructionListParams(mNotifToAddList);
		}

		if (!mMessage.isRegistered()) {
			mSubscriptionRequest = Caller.getInstance().callSubscribePush(param);
			displayProgressDialog(mSubscriptionRequest, null);
		} else {
			mUnSubscriptionRequest = Caller.getInstance().callUnSubscribePush(param);
			displayProgressDialog(mUnSubscriptionRequest, null);
		}

		// Tracked for both directions, with the region name as label.
		AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category),
				getString(R.string.notification_label_construction), mMessage.getRegionName(), 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so results are only handled while the fragment is
		// resumed.
		Caller.getInstance().addOnCallerResultListener(this);
	}

	/**
	 * A call counts as successful only for a NotificationResponse whose status is true; null or
	 * other results show the failure dialog. Returns false for requests this fragment did not
	 * start and true otherwise.
	 */
	@Override
	public boolean onCallResult(Request request, Object result) {
		if(request.equals(mSubscriptionRequest)){
			dismissProgressDialog();
			if (result != null) {
				if ((result instanceof NotificationResponse)
						&& ((NotificationResponse) result).getStatus()) {
					// Subscription success updates the message, saves the registration list,
					// switches to the pink icon and confirms.
					mMessage.setIsRegistered(true);
					NotificationRegistrationHelper.getInstance().saveSubscriptions(mNotifToAddList);
					mAlertButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_pink_footer, 0);
					displayDialog(getString(R.string.notif_subscribe_ok));
				} else {
					displayDialog(getString(R.string.notif_subscribe_nok));
				}
			} else {
				displayDialog(getString(R.string.notif_subscribe_nok));
			}
		}else if(request.equals(mUnSubscriptionRequest)){
			if (result != null) {
				if ((result instanceof NotificationResponse)
						&& ((NotificationResponse) result).getStatus()) {
					// Unsubscription success clears the flag, deletes the stored notifications
					// keyed by the message URL and restores the plain icon.
					mMessage.setIsRegistered(false);

					NotificationRegistrationHelper.deleteNotificationsForLink(mMessage.getUrl());

					mAlertButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.ico_alerte_footer, 0);
					dismissProgressDialog();
					displayDialog(getString(R.string.notif_unsubscribe_ok));
				} else {
					dismissProgressDialog();
					displayDialog(getString(R.string.notif_unsubscribe_nok));
				}
			} else {
				dismissProgressDialog();
				displayDialog(getString(R.string.notif_subscribe_nok));
			}
		}else{
			return false;
		}
		return true;
	}

	@Override
	public boolean onCallError(Request request, RequestError error) {
		// Only network errors for this fragment's own requests are shown; other requests return
		// false.
		if(request.equals(mSubscriptionRequest) || request.equals(mUnSubscriptionRequest)){
			dismissProgressDialog();
			displayNetworkError(request, error);
			return true;
		}
		return false;
	}

	@Override
	public boolean onFinishAllRequest() {
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		Caller.getInstance().removeOnCallerResultListener(this);
	}

	@Override
	public void onDestroy() {
		try {
			// unregisterReceiver throws IllegalArgumentException when no PDF download ever
			// registered the receiver; that case is ignored.
			getActivity().unregisterReceiver(onDownloadComplete);
		} catch (IllegalArgumentException e) {
			// receiver was not registered
		}
		super.onDestroy();
	}

}
