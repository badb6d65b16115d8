/*
 * Shows a strike-type traffic info message as HTML in a WebView and lets the user subscribe to or
 * unsubscribe from push alerts for it. onCreateView picks a popup or inline layout from a tablet
 * check and routes link taps: PDF links go to DownloadManager, other links open through
 * ACTION_VIEW. handlePdfFile stores the download id and target path in fields, so the completion
 * receiver can match the broadcast and open DisplayPdfActivity. The alert button sends a subscribe
 * or unsubscribe request through Caller. This fragment is a Caller listener from onResume to
 * onPause and claims a reply by comparing it with its two stored request fields.
 */
package com.renvibex.androidapp.fragments.infotrafic;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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

public class InfoTraficStrikeDetailFragment extends PopupFragmentPortrait implements Caller.OnCallerResultListener, View.OnClickListener {

    private static final String TAG = "InfoTraficIssueFragment";
    private WebView mWebView;
    /**
     * Set from the tablet check in onCreateView; true selects the popup layout with a styled title
     * bar.
     */
    private boolean mIsPopup = false;
    /**
     * Read from the fragment arguments; its registered flag sets the button icon and decides
     * whether onClick subscribes or unsubscribes.
     */
    private InfoTraficMessage mMessage;
    private Button mAlertButton;
    /**
     * Rebuilt on each click with one registration, and kept so a successful subscription reply can
     * save it.
     */
    private List<NotificationRegistration> mNotifToAddList;
    /**
     * Held only so onCallResult and onCallError can tell which reply belongs to this fragment.
     */
    private Request mSubscriptionRequest;
    private Request mUnSubscriptionRequest;

    // pdf
    private long mDwId;
    /**
     * Written in handlePdfFile before the download is enqueued, then handed to DisplayPdfActivity
     * by the completion receiver.
     */
    String mPathToPDF;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mIsPopup = UIUtils.isTablet(getActivity());
        mMessage = getArguments().getParcelable("com.renvibex.androidapp.tag_info_message");

        // When true, the alert button is hidden and a notification-open event is tracked.
        boolean fromAlert = getArguments().getBoolean("com.renvibex.androidapp.from.alert", false);
        View v;
        if (mIsPopup) {
            v = inflater.inflate(R.layout.fragment_infotrafic_strike_detail_popup, container, false);
            // The padding is set after the background because assigning a background drawable can
            // replace the view's padding.
            v.findViewById(R.id.contactsTitle).setBackgroundResource(getUniverse().getPopupTop());
            int padding = getResources().getDimensionPixelSize(R.dimen.standardPadding);
            v.findViewById(R.id.contactsTitle).setPadding(padding, padding, padding, padding);
        } else {
            v = inflater.inflate(R.layout.include_infotrafic_strike_detail, container, false);
            // The inline layout has no dialog to close, so its cancel button is hidden.
            v.findViewById(R.id.cancelDialog).setVisibility(View.GONE);
        }

        // Configuring region name
        if (mMessage != null) {
            ((TextView) v.findViewById(R.id.infoTraficRegionTextView)).setText(String.format(getString(R.string.infotrafic_region_name), mMessage.getRegionName().toUpperCase()));
            // The area code defaults to 0 when the argument is missing.
            mMessage.setArea(getArguments().getInt("com.renvibex.androidapp.tag_area_code", 0));
        }

        // The message content is inserted unescaped, so any markup it contains is rendered by the
        // WebView.
        StringBuffer sb = new StringBuffer();
        sb.append("<html><body>");
        sb.append("<font color=#4d4f53 face=\"avenir\">" + mMessage.getContent() + "</font>");
        sb.append("</html></body>");

        mWebView = (WebView) v.findViewById(R.id.strikeDetailsWebView);

        mWebView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The suffix check ignores case, so a link ending in ".PDF" is downloaded, while a
                // link with a query string after ".pdf" falls through to the external viewer.
                if (url.toLowerCase().endsWith(".pdf")) {
                    handlePdfFile(url);
                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    AsyncGATracker.getInstance().trackEvent(getString(R.string.info_trafic_category),
                            getString(R.string.info_trafic_action), url, 0);
                }

                // Returning true means the WebView never navigates itself; every tapped link is
                // handled here.
                return true;
            }
        });
        mWebView.setVerticalScrollBarEnabled(false);
        mAlertButton = (Button) v.findViewById(R.id.modifyBtn);
        mAlertButton.setOnClickListener(InfoTraficStrikeDetailFragment.this);
        if (fromAlert) {
            mAlertButton.setVisibility(View.INVISIBLE);
            AsyncGATracker.getInstance().trackEvent(getString(R.string.notif_info_trafic_category),
                    getString(R.string.notif_info_trafic_action),
                    getString(R.string.notification_label_strike, mMessage.getRegionName()), 0);
        }

        // Only the registered state switches to the pink icon; otherwise the layout's default icon
        // stays.
        if(mMessage.isRegistered()) {
            mAlertButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_pink_footer, 0);
        }

        return v;
    }

    /**
     * Downloads the PDF into the public downloads folder; it is opened once the download completes.
     */
    private void handlePdfFile(String url) {
        DownloadManager dm = (DownloadManager) ((RootActivity) getActivity()).getSystemService(Context.DOWNLOAD_SERVICE);
        String url2Download = url;
        // Below API 11 an https link is downloaded over http instead.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            // before API 11 the download is forced over http
            url2Download = url.replace("https://", "http://");
        }
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url2Download));
        req.setDescription("TER Ticket");
        // The notification call is chosen by API level, since setNotificationVisibility exists
        // only from API 11.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            handleNotificationsForApiPost11(req);
        } else {
            handleNotificationsForApiPre11(req);
        }

        req.setVisibleInDownloadsUi(true);
        // Callers pass only URLs ending in ".pdf", so the last path segment normally replaces this
        // default; for example "/docs/strike.pdf" becomes "strike.pdf".
        String baseFileName = "ticket.pdf";
        if (url.contains(".pdf")) {
            Uri tempUri = Uri.parse(url);
            baseFileName = tempUri.getLastPathSegment();
        }

        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";

        // Below API 11 a free name is found by probing the folder: if "strike.pdf" exists,
        // "copy1-strike.pdf" is tried, then "copy2-strike.pdf", and so on, always prefixing the
        // base name.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            int count = 0;
            boolean fileNameHandled = false;
            String fileName = baseFileName;
            do {
                count++;
                File testAlreadyExistsFile = new File(filePath + fileName);
                if (testAlreadyExistsFile != null && testAlreadyExistsFile.exists()) {
                    fileName = "copy" + count + "-" + baseFileName;
                } else {
                    fileNameHandled = true;
                }
            } while (!fileNameHandled);
            baseFileName = fileName;
        }
        mPathToPDF = filePath + baseFileName;

        req.setDestinationUri(Uri.parse("file://" + mPathToPDF));

        ((RootActivity) getActivity()).registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The receiver is registered before enqueueing so the completion broadcast cannot arrive
        // first; the returned id is what the receiver later matches against.
        mDwId = dm.enqueue(req);
    }

    private void handleNotificationsForApiPre11(DownloadManager.Request req) {
        req.setShowRunningNotification(true);
    }

    @TargetApi(11)
    private void handleNotificationsForApiPost11(DownloadManager.Request req) {
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
    }

    /**
     * The popup title bar takes its background from this universe in onCreateView.
     */
    @Override
    public Universe getUniverse() {
        return Universe.SERVICES;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening starts on resume so replies to requests sent from this screen reach
        // onCallResult.
        Caller.getInstance().addOnCallerResultListener(this);
    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {

    }

    @Override
    public void onClick(View v) {
        mNotifToAddList = new ArrayList<NotificationRegistration>();
        mNotifToAddList.add(NotificationRegistrationHelper.createNotificationRegistration(mMessage, InfoType.STRIKE, NotificationRegistration.NotificationState.REGISTERED, false));

        String param;
        // The registered flag picks the parameter builder: delete parameters for a registered
        // message, construction parameters otherwise.
        if(mMessage != null && mMessage.isRegistered()) {
            param = NotificationRegistrationHelper.getInstance().prepareDeleteNotifConstructionListParams(
                    mNotifToAddList);
        } else {
            param = NotificationRegistrationHelper.getInstance().prepareNotifConstructionListParams(
                    mNotifToAddList);
        }

        // The same flag picks the call, and the returned request is stored for matching in
        // onCallResult.
        if(!mMessage.isRegistered()) {
            mSubscriptionRequest = Caller.getInstance().callSubscribePush(param);
            displayProgressDialog(mSubscriptionRequest, null);
        } else {
            mUnSubscriptionRequest = Caller.getInstance().callUnSubscribePush(param);
            displayProgressDialog(mUnSubscriptionRequest, null);
        }

        AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category),
                getString(R.string.notification_label_construction), mMessage.getRegionName(), 0);
    }

    /**
     * Completion broadcasts for any download reach this receiver; only the one whose id equals
     * mDwId opens the viewer.
     */
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A broadcast without an id yields 0, which fails to match unless mDwId is also 0.
                Long dwnId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (dwnId.longValue() == mDwId) {
                    final Intent i = new Intent((RootActivity) getActivity(), DisplayPdfActivity.class);

                    i.putExtra("pathToPDF", mPathToPDF);

                    // The viewer is started with request code 200 and the stored file path.
                    startActivityForResult(i, 200);
                }
            }
        }
    };

    @Override
    public boolean onCallResult(Request request, Object result) {
        boolean handled = true;
        if (request.equals(mSubscriptionRequest)) {
            // For a subscription reply the progress dialog is dismissed first; success requires a
            // NotificationResponse whose status is true, after which the registration list is
            // saved and the icon turns pink.
            dismissProgressDialog();
            if (result instanceof NotificationResponse && ((NotificationResponse) result).getStatus()) {
                mMessage.setIsRegistered(true);
                NotificationRegistrationHelper.getInstance().saveSubscriptions(mNotifToAddList);
                mAlertButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_pink_footer, 0);
                displayDialog(getString(R.string.notif_subscribe_ok));
            } else {
                displayDialog(getString(R.string.notif_subscribe_nok));
            }
        } else if (request.equals(mUnSubscriptionRequest)) {
            if (result instanceof NotificationResponse && ((NotificationResponse) result).getStatus()) {
                mMessage.setIsRegistered(false);
                // After unsubscribing, stored notifications are removed by the message URL rather
                // than from mNotifToAddList.
                NotificationRegistrationHelper.deleteNotificationsForLink(mMessage.getUrl());
                mAlertButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_footer, 0);
                dismissProgressDialog();
                displayDialog(getString(R.string.notif_unsubscribe_ok));
            } else {
                dismissProgressDialog();
                displayDialog(getString(R.string.notif_unsubscribe_nok));
            }
        } else {
            // A reply to a request this fragment did not send is reported as unhandled.
            handled = false;
        }
        return handled;
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }

    @Override
    public boolean onCallError(Request request, RequestError error) {
        // Network errors are handled only for this fragment's two requests; the dialog is
        // dismissed before the error is shown.
        if (request.equals(mSubscriptionRequest) || request.equals(mUnSubscriptionRequest)) {
            dismissProgressDialog();
            displayNetworkError(request, error);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener on pause stops replies from arriving while the fragment is not
        // visible.
        Caller.getInstance().removeOnCallerResultListener(this);
    }

    @Override
    public void onDestroy() {
        // The receiver is registered only when a PDF link was tapped, so unregistering otherwise
        // throws IllegalArgumentException, which is caught and ignored.
        try {
            getActivity().unregisterReceiver(onDownloadComplete);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
        super.onDestroy();
    }
}
