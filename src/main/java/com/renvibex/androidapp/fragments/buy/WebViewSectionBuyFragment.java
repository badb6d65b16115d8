/*
 * Hosts a WebView that loads the ticket purchase site, either for a region or for a given route,
 * and passes downloaded tickets to a PDF viewer activity. onCreateView builds the URL from the
 * arguments and creates and configures the WebView on the first call only. On later calls it
 * detaches that same instance from its old parent and adds it to the new placeholder, so page
 * state lives as long as the fragment instance. Page loads drive a progress dialog and analytics
 * events for the legal notice and FAQ pages. A download started in the page goes through
 * handlePdfFile, which queues it with DownloadManager and registers onDownloadComplete; the
 * receiver opens DisplayPdfActivity when the finished id matches mDwId, and onDestroy unregisters
 * it.
 */
package com.renvibex.androidapp.fragments.buy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.radaee.pdf.Document;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.ReaderController;
import com.renvibex.androidapp.activities.DisplayPdfActivity;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.PDFFileStream;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.VadRoute;

import java.io.File;

public class WebViewSectionBuyFragment extends PopupFragment implements AdapterView.OnItemClickListener {
	// Log 
	private static final String TAG = WebViewSectionBuyFragment.class.getSimpleName();
	
	/**
	 * Looked up again on each onCreateView, because the layout is inflated again each time.
	 */
	protected FrameLayout mWebViewPlaceholder;
	private WebView mWebView;

	// vad auto
	private VadRoute mVad;
	// vad by area
	private String mArea;

	private String mUrl;
	
	private String mWebsiteUrl;
	private String mUrlLegalNotice;
	private String mUrlFaq;
	
	private ReaderController m_vPDF = null;
	private Document doc = new Document();
	private PDFFileStream stream = new  PDFFileStream();
	
	private ProgressDialog mProgrDialog;
	
	/**
	 * Written by handlePdfFile before the download is queued and read by the receiver once the
	 * download completes.
	 */
	private String mPathToPDF;
	
	/**
	 * Only the most recently queued download opens the viewer, because each new download
	 * overwrites this id.
	 */
	private long mDwId;
	
	/**
	 * Non-null exactly while the receiver is registered; this prevents a second registration and
	 * an unregister without a prior register.
	 */
	private Context mReceiverContext;
	
	BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            	// Falls back to 0 when the extra is missing. The value is boxed and then compared
            	// by its long value.
            	Long dwnId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            	
            	if (dwnId.longValue() == mDwId){
	            	Intent i = new Intent((RootActivity) getActivity(), DisplayPdfActivity.class);
	        		i.putExtra("pathToPDF", mPathToPDF);
	        		startActivityForResult(i, 200);
            	}
            }
        }
    };

	public WebViewSectionBuyFragment() {
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Either a route or an area is expected. mArea is checked first, so the area wins if both
		// are present; if neither is present, mUrl stays null.
		mVad = (VadRoute) getArguments().getParcelable("com.renvibex.androidapp.key_vad_result");
		mArea = getArguments().getString("com.renvibex.androidapp.tag_vad_area");
		
		// we use the reference website
		mWebsiteUrl = getString(R.string.websiteUrl);
		
		mUrlLegalNotice = getString(R.string.buy_url_notice);
		mUrlFaq = getString(R.string.buy_url_faq);

		View v = inflater.inflate(R.layout.fragment_webview_buy, container, false);
			mWebViewPlaceholder = (FrameLayout) v.findViewById(R.id.webViewSectionBuy);
			// Built only once per fragment instance; the else branch reuses the existing WebView.
			if (mWebView == null) {
				mWebView = new WebView((RootActivity) getActivity());
				
				if (mArea != null) {
					if (getString(R.string.env_dev).equals(getString(R.string.environment))) {
						this.mUrl = String.format(getString(R.string.buyHomeUrl), mArea.toLowerCase());
					} else {
						this.mUrl = String.format(getString(R.string.buyHomeUrl), mArea.toLowerCase());
					}
				} else if (mVad != null) {
					
					if (getString(R.string.env_dev).equals(getString(R.string.environment))) {
						// In the dev environment the route format receives four values; otherwise
						// the route's area is passed first, giving five.
						this.mUrl = String.format(getString(R.string.buyRouteUrl), mVad.getIdProduct(), mVad.getDate(), mVad.getDeparturUic(), mVad.getArrivalUic());
					} else {
						this.mUrl = String.format(getString(R.string.buyRouteUrl), mVad.getAreaVad(), mVad.getIdProduct(), mVad.getDate(), mVad.getDeparturUic(), mVad.getArrivalUic());
					}
				}
				
				// Prefers the saved WebView state and loads mUrl only when there is no saved state
				// or restoreState returns null.
				if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
					mWebView.loadUrl(mUrl);
				}
				
				WebSettings settings = mWebView.getSettings();
					
				settings.setJavaScriptEnabled(true);
				settings.setGeolocationEnabled(true);
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				settings.setSaveFormData(true);
				mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				
				mWebView.getSettings().setGeolocationEnabled(true);
				
				// Requests focus on touch down and up so fields in the page can take keyboard
				// input. Returning false lets the WebView still handle the touch.
				mWebView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
					    switch (event.getAction()) {
					        case MotionEvent.ACTION_DOWN:
					        case MotionEvent.ACTION_UP:
					            if (!v.hasFocus()) {
					                v.requestFocus();
					            }
					        break;
					    }
					    return false;
					}
				});

				// Treats every download started by the page as a PDF ticket, whatever its MIME
				// type.
				mWebView.setDownloadListener(new DownloadListener() {
					
					@Override
					public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
						handlePdfFile(url);
					}
				});

				mWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
						// Grants geolocation to the requesting origin without remembering the
						// decision, so the next request is asked again.
						callback.invoke(origin, true, false);
					}
				});

				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);

				        return false;
					}

					@SuppressLint("NewApi")
					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
						if (getString(R.string.env_dev).equals(getString(R.string.environment))) {
							handler.proceed();
						} else {
							handler.cancel();
						}
					}

					@SuppressLint("NewApi")
					@Override
					public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
						super.onReceivedClientCertRequest(view, request);
					}

					// Fires on every page start, including redirects. displayLoader does nothing
					// while a dialog already exists, so dialogs do not stack.
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						// track event
						trakEventWebView(url);
						// show dialog
						displayLoader();
					}

					// Any exception thrown while dismissing the dialog is printed and swallowed so
					// this callback cannot crash the page flow.
					public void onPageFinished(WebView view, String url) {
						try {
							dismissLoader();
						} catch (final Exception exception) {
							exception.printStackTrace();
						}
					}
					
					// Reports the error using the fragment's starting mUrl rather than failingUrl.
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						((RootActivity)getActivity()).displayNetworkWebViewError(mUrl, mWebView);
					}

				});
				
			} else {
				// The reused WebView is still attached to the previous layout's placeholder. It
				// must be removed first, because addView throws when a child already has a parent.
				ViewParent ViewGroupParent = mWebView.getParent();
			
				// Remove WebView from the parent to juste initalise
				if (ViewGroupParent != null) {
					((ViewGroup) mWebView.getParent()).removeView(mWebView);
				}
			}	
			
			// Add WebView
			mWebViewPlaceholder.addView(mWebView);
			
			// On phones the activity sets up a header suited to the web view; on tablets nothing
			// is changed here.
			if (!UIUtils.isTablet(getActivity())) {
				RootActivity activity = (RootActivity)getActivity();
				activity.setupHeaderWebView();
			}

		return v;
	}
	
	/**
	 * Creates the dialog lazily. It can be cancelled with back but not by touching outside it.
	 */
	public void displayLoader() {
		if (mProgrDialog == null) {
			mProgrDialog = new ProgressDialog((RootActivity) getActivity());
			mProgrDialog.setMessage(getString(R.string.general_loading));
			mProgrDialog.setCancelable(true);
			mProgrDialog.setCanceledOnTouchOutside(false);
			mProgrDialog.show();
		}
	}

	public void dismissLoader() {
		if (mProgrDialog != null) {
			if (mProgrDialog.isShowing()) {
				mProgrDialog.dismiss();
			}
			// Clearing the field lets the next page start create a fresh dialog.
			mProgrDialog = null;
		}
	}

	@Override
	public Universe getUniverse() {
		return Universe.SERVICES;
	}

	/**
	 * Returns true when the back press was used for WebView history; false tells the caller to
	 * handle back itself.
	 */
	public boolean goBackWebView() {
		boolean onBack = false;
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			onBack = true;
		}
		return onBack;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}
	
	@Override
	public void onRefresh(boolean fromPullToRefresh) {
	}
	
	/**
	 * Matches the full URL exactly against the website base plus each path. A query string or any
	 * extra suffix stops the event from being sent.
	 */
	public void trakEventWebView(String url){
		if (url.equals(mWebsiteUrl.concat(mUrlLegalNotice))){
			AsyncGATracker.getInstance().trackEvent(getString(R.string.tab_home_buy_category),
					getString(R.string.buy_notice), getString(R.string.buy_notice), 0);
		} else if (url.equals(mWebsiteUrl.concat(mUrlFaq))){
			AsyncGATracker.getInstance().trackEvent(getString(R.string.tab_home_buy_category),
					getString(R.string.buy_faq), getString(R.string.buy_faq), 0);
		}
	}
	
	// ------------------------------------------------------------------
	// ------------- SAVE AND RESTORE INSTANCE STATE --------------------
	// ------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves WebView history into the bundle that onCreateView later hands to restoreState.
		mWebView.saveState(outState); 
	}
	
 	public void onRestoreInstanceState(Bundle savedInstanceState) {
 		mWebView.restoreState(savedInstanceState);
 	}
 	
 	@Override
 	public void onDestroy() {
 		// Unregisters only when handlePdfFile registered the receiver, using the same context it
 		// registered with.
 		if (mReceiverContext != null) {
 			mReceiverContext.unregisterReceiver(onDownloadComplete);
 			mReceiverContext = null;
 		}
 		super.onDestroy();
 	}
	
 	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
 	private void handleNotificationsForApiPost11(DownloadManager.Request request) {
 		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
 	}
 	
 	private void handleNotificationsForApiPre11(DownloadManager.Request request) {
 		request.setShowRunningNotification(true);
 	}
 	
 	private void handlePdfFile(String url) {
 		
 		// The WebView session cookies are forwarded so the download is made with the same session
 		// as the page.
 		String cookies = CookieManager.getInstance().getCookie(url);
 		
 		DownloadManager dm = (DownloadManager) ((RootActivity) getActivity()).getSystemService(Context.DOWNLOAD_SERVICE);
 		
 		String url2Download = url;
 		if (Build.VERSION.SDK_INT < 11) {
 			 url2Download = url.replace("https://", "http://");
 		}
 		
 		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url2Download));
 		request.addRequestHeader("Cookie", cookies);
 		request.setDescription("TER Ticket");
 		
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
 		
 		// Older devices: pick a file name that does not exist yet
 		if (Build.VERSION.SDK_INT < 11) {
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
 		
 		// Stored so the completion receiver can pass this path to the viewer.
 		mPathToPDF = filePath + baseFileName;
 		
 		request.setDestinationUri(Uri.parse("file://" + mPathToPDF));
 		
 		// Registers once per fragment with the current activity as context; later downloads reuse
 		// that registration.
 		if (mReceiverContext == null) {
 			mReceiverContext = getActivity();
 			mReceiverContext.registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
 		}
 		// The id returned by enqueue becomes the one the receiver waits for, and it is also
 		// reported to the activity.
 		mDwId = dm.enqueue(request);
 		((RootActivity) getActivity()).addOtherFileDownloadId(mDwId);
 	}

 	
}
