/*
 * Shows one construction traffic message as a tablet popup or an inline view, renders its HTML
 * content in a WebView, and lets the user subscribe to or unsubscribe from push alerts for that
 * message. Tapped links ending in .pdf are queued in DownloadManager into the public Downloads
 * folder, and a broadcast receiver opens the finished file in DisplayPdfActivity; other links go
 * to an external ACTION_VIEW activity. Alert toggling goes through the shared Caller singleton,
 * whose results reach onCallResult/onCallError only between onResume and onPause, where the
 * listener is added and removed. The message's registered flag drives the alert button icon.
 */
package com.renvibex.androidapp.fragments.infotrafic;

import android.Manifest;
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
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
import com.renvibex.androidapp.util.PermissionUtil;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.InfoTraficMessage;
import com.renvibex.androidlib.model.InfoType;
import com.renvibex.androidlib.model.NotificationRegistration;
import com.renvibex.androidlib.model.NotificationResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InfoTraficConstructionDetailFragment extends PopupFragmentPortrait implements View.OnClickListener, Caller.OnCallerResultListener {
    private static final String TAG = "InfoTraficIssueFragment";
    private Button mAlertButton;
    private WebView mWebView;
    private InfoTraficMessage mMessage;
    private Request mSubscriptionRequest;
    private Request mUnSubscriptionRequest;
    private boolean mIsPopup = false;
    private List<NotificationRegistration> mNotifToAddList;
    /**
     * Id returned by the latest enqueue; the receiver compares completion broadcasts against it,
     * so only that download opens the viewer.
     */
    private long mDwId;
    /**
     * Keeps the receiver from being registered again on later PDF taps, and lets onDestroy
     * unregister it only when it was registered.
     */
    private boolean mReceiverRegistered = false;
    /**
     * Set in handlePdfFile before enqueueing and read by the receiver when the download finishes.
     */
    String mPathToPDF;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The caller must supply this parcelable; if it is absent, mMessage is null and the
        // getRegionName call below throws.
        mMessage = getArguments().getParcelable("com.renvibex.androidapp.tag_info_message");
        // True when opened from an alert notification: the alert button is then hidden and a
        // notification analytics event is sent.
        boolean fromAlert = getArguments().getBoolean("com.renvibex.androidapp.from.alert", false);
        mIsPopup = UIUtils.isTablet(getActivity());
        View v;
        // Tablets get the popup layout; the inline layout hides its cancel button.
        if (mIsPopup) {
            v = inflater.inflate(R.layout.fragment_infotrafic_constructions_detail_popup, container, false);
        } else {
            v = inflater.inflate(R.layout.include_infotrafic_constructions_detail, container, false);
            v.findViewById(R.id.cancelDialog).setVisibility(View.GONE);
        }
        ((TextView) v.findViewById(R.id.infoTraficRegionTextView)).setText(
                String.format(getString(R.string.infotrafic_region_name), mMessage.getRegionName()).toUpperCase());
        TextView title = (TextView) v.findViewById(R.id.constructionTitletextView);
        title.setText(mMessage.getTitle());
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setMaxLines(2);
        // The date view is hidden below, so the title is centred vertically in its row.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        ((TextView) v.findViewById(R.id.constructionDatetextView)).setVisibility(View.GONE);

        // The message content is inserted unescaped as HTML, wrapped in a font tag with a fixed
        // colour and face.
        StringBuffer sb = new StringBuffer();
        sb.append("<html><body>");
        sb.append("<font color=#4d4f53 face=\"avenir\">" + mMessage.getContent() + "</font>");
        sb.append("</html></body>");
        mWebView = (WebView) v.findViewById(R.id.constructionDetailtextView);
        mWebView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean consumed = false;

                // The check ignores case, so "Plan.PDF" also counts as a PDF.
                if (url.toLowerCase().endsWith(".pdf")) {

                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    // Without storage permission it asks for it and returns false, which lets the
                    // WebView load the URL itself; the download is not started for this tap.
                    if (!PermissionUtil.hasPermission(getContext(), permission)) {
                        PermissionUtil.requestPermission(getActivity(), new String[] { permission });
                        return consumed;
                    } else {
                        handlePdfFile(url);
                    }
                } else {

                    // Any non-PDF link is handed to an outside app instead of loading inside the
                    // WebView.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                    // Call Google Analytics:
                    AsyncGATracker.getInstance().trackEvent(getString(R.string.info_trafic_category), getString(R.string.info_trafic_action), url, 0);
                }

                // Returning true stops the WebView from navigating away from the message content.
                return true;
            }
        });
        mWebView.setVerticalScrollBarEnabled(false);
        mAlertButton = (Button) v.findViewById(R.id.modifyBtn);
        mAlertButton.setOnClickListener(this);
        if (fromAlert) {
            mAlertButton.setVisibility(View.INVISIBLE);
            // Call Google Analytics:
            AsyncGATracker.getInstance().trackEvent(getString(R.string.notif_info_trafic_category), getString(R.string.notif_info_trafic_action),
                    getString(R.string.notification_label_construction, mMessage.getRegionName()), 0);
        }
        if (mMessage.isRegistered()) {
            // Pink icon marks a message already subscribed; onCallResult switches it on later
            // changes.
            mAlertButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_pink_footer, 0);
        }

        return v;
    }

    /**
     * Builds and enqueues a DownloadManager request for the PDF URL. The file is named after the
     * URL's last path segment (".../docs/works.pdf" gives "works.pdf"), or "ticket.pdf" when the
     * URL has no ".pdf". The path is stored in mPathToPDF for the completion receiver.
     */
    private void handlePdfFile(String url) {
        final DownloadManager dm = (DownloadManager) ((RootActivity) getActivity()).getSystemService(Context.DOWNLOAD_SERVICE);
        // Below API 11 the URL is downgraded from https to http before the request is built.
        if (Build.VERSION.SDK_INT < 11) {
            url = url.replace("https://", "http://");
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setDescription("TER Ticket");

        // The notification setter differs by API level, so each call sits in its own helper.
        if (Build.VERSION.SDK_INT >= 11) {
            handleNotificationsForApiPost11(request);

        } else {
            handleNotificationsForApiPre11(request);
        }

        request.setVisibleInDownloadsUi(true);

        String baseFileName = "ticket.pdf";

        if (url.contains(".pdf")) {
            Uri tempUri = Uri.parse(url);
            baseFileName = tempUri.getLastPathSegment();
        }

        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";

        // Below API 11 the name is made unique by prefixing a counter: if ticket.pdf and
        // copy1-ticket.pdf exist, passes 1 and 2 find them taken and pass 3 accepts
        // copy2-ticket.pdf. From API 11 no renaming is done here.
        if (Build.VERSION.SDK_INT < 11) {
            int count = 0;
            String fileName = baseFileName;
            boolean fileNameHandled = false;
            do {
                count++;
                File testAlreadyExistsFile = new File(filePath + fileName);
                if (testAlreadyExistsFile != null && testAlreadyExistsFile.exists()) {
                    // Prefix with a counter until the file name is unique
                    fileName = "copy" + count + "-" + baseFileName;
                } else {
                    fileNameHandled = true;
                }

            } while (!fileNameHandled);

            baseFileName = fileName;
        }

        mPathToPDF = filePath + baseFileName;

        request.setDestinationUri(Uri.parse("file://" + mPathToPDF));

        // get download service and enqueue file
        if (!mReceiverRegistered) {
            ((RootActivity) getActivity()).registerReceiver(onDownloadComplete,
                    new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
            mReceiverRegistered = true;
        }
        // Overwrites any earlier id, so a download started before this one finishes without
        // opening the viewer.
        mDwId = dm.enqueue(request);
    }

    private void handleNotificationsForApiPre11(DownloadManager.Request request) {
        // Pre-API-11 form of showing a progress notification for the download.
        request.setShowRunningNotification(true);
    }

    @TargetApi(11)
    private void handleNotificationsForApiPost11(DownloadManager.Request request) {
        // Keeps the download notification visible until after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    }

    @Override
    public void onResume() {
        super.onResume();
        Caller.getInstance().addOnCallerResultListener(this);
    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {
        // do nothing

    }

    /**
     * Builds a one-entry registration list for this message, then subscribes or unsubscribes
     * depending on its current registered flag. The list stays in mNotifToAddList because a
     * successful subscribe saves it in onCallResult.
     */
    @Override
    public void onClick(View v) {
        mNotifToAddList = new ArrayList<NotificationRegistration>();
        // Create notification
        mNotifToAddList.add(NotificationRegistrationHelper.createNotificationRegistration(mMessage, InfoType.CONSTRUCTION,
                NotificationRegistration.NotificationState.REGISTERED, false));

        String param;
        if (mMessage != null && mMessage.isRegistered()) {
            param = NotificationRegistrationHelper.getInstance().prepareDeleteNotifConstructionListParams(mNotifToAddList);
        } else {
            param = NotificationRegistrationHelper.getInstance().prepareNotifConstructionListParams(mNotifToAddList);
        }

        // Call service subscribePush or unsubscribePush 
        if (!mMessage.isRegistered()) {
            mSubscriptionRequest = Caller.getInstance().callSubscribePush(param);
            displayProgressDialog(mSubscriptionRequest, null);
        } else {
            mUnSubscriptionRequest = Caller.getInstance().callUnSubscribePush(param);
            displayProgressDialog(mUnSubscriptionRequest, null);
        }

        // Call Google Analytics:
        AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category), getString(R.string.notification_label_construction),
                mMessage.getRegionName(), 0);
    }

    @Override
    public boolean onCallResult(Request request, Object result) {
        boolean handled = true;
        if (result != null) {
            if (request.equals(mSubscriptionRequest)) {
                dismissProgressDialog();
                if ((result instanceof NotificationResponse) && ((NotificationResponse) result).getStatus()) {
                    mMessage.setIsRegistered(true);
                    NotificationRegistrationHelper.getInstance().saveSubscriptions(mNotifToAddList);
                    mAlertButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_pink_footer, 0);
                    displayDialog(getString(R.string.notif_subscribe_ok));
                } else {
                    displayDialog(getString(R.string.notif_subscribe_nok));
                }
                return handled;
            } else if (request.equals(mUnSubscriptionRequest)) {
                if ((result instanceof NotificationResponse) && ((NotificationResponse) result).getStatus()) {
                    mMessage.setIsRegistered(false);
                    NotificationRegistrationHelper.deleteNotificationsForLink(mMessage.getUrl());
                    mAlertButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_alerte_footer, 0);
                    dismissProgressDialog();
                    displayDialog(getString(R.string.notif_unsubscribe_ok));
                } else {
                    dismissProgressDialog();
                    displayDialog(getString(R.string.notif_unsubscribe_nok));
                }
                return handled;
            }
        }
        // A null result, or a request this fragment did not send, goes through onCallError with no
        // error object; that shows a network error only for this fragment's own requests.
        onCallError(request, null);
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
    public Universe getUniverse() {
        // N/A
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Caller.getInstance().removeOnCallerResultListener(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the one-time registration in handlePdfFile.
        if (mReceiverRegistered) {
            getActivity().unregisterReceiver(onDownloadComplete);
            mReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Opens DisplayPdfActivity with the saved path once the download with id mDwId completes;
     * completions of other downloads are ignored.
     */
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                // Defaults to 0 when the extra is missing; the boxed value is unboxed for the
                // comparison below.
                Long dwnId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                if (dwnId == mDwId) {

                    Intent i = new Intent((RootActivity) getActivity(), DisplayPdfActivity.class);
                    i.putExtra("pathToPDF", mPathToPDF);
                    // The viewer is started for a result with request code 200.
                    startActivityForResult(i, 200);

                }
            }
        }
    };

}
