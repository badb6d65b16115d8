/*
 * Shows a satisfaction web page inside a WebView that the fragment keeps for its whole life. The
 * satisfaction type comes from the fragment arguments, and the hosting RootActivity turns it into
 * the URL. On tablets the page sits in a popup layout; on phones it uses the inline layout with
 * its navigation controls hidden. The WebView is built and loaded only once. When the view is
 * built again, the WebView is moved into the new placeholder, so the page and its history carry
 * over. A progress dialog is shown when a page starts loading and dismissed when it finishes or
 * the view is destroyed.
 */
package com.renvibex.androidapp.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.SatisfactionStatut;

public class WebViewSectionSatisfactionFragment extends PopupFragment implements android.widget.AdapterView.OnItemClickListener {

    private static final String TAG = "WebViewSectionSatisfactionFragment";
    
    protected FrameLayout mWebViewPlaceholder;
    
    private WebView mWebView;
    
    private ProgressDialog mProgrDialog;
    
    private String mUrl;
    
    private boolean mIsPopup;
    
    private SatisfactionStatut.SatisfactionType mTypeSatisfaction;
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // The tablet check alone picks the layout: popup on tablets, inline otherwise.
        mIsPopup = UIUtils.isTablet(getActivity());
        
        View view = null;
        
        Bundle bundle = getArguments();
        // The fragment must be created with an arguments bundle holding the type under this key;
        // with no bundle this line throws.
        mTypeSatisfaction = (SatisfactionStatut.SatisfactionType)bundle.getSerializable("com.renvibex.androidapp.key_satisfaction_type");
        // The host must be a RootActivity, because the cast fails otherwise.
        mUrl = ((RootActivity) getActivity()).getUrlSatisfaction(mTypeSatisfaction);
        
        if (mIsPopup) {
            view = inflater.inflate(R.layout.fragment_webview_satisfaction_popup, container, false);
        } else {
            view = inflater.inflate(R.layout.include_webview_satisfaction, container, false);
            view.findViewById(R.id.backArrow).setVisibility(View.GONE);
            // Not every layout has this button, hence the null check; the back arrow is looked up
            // without one.
            View typeSatisfactionButton = view.findViewById(R.id.satisfactionButton);
            if (typeSatisfactionButton != null) {
                typeSatisfactionButton.setVisibility(View.GONE);
            }
        }
        
        // Both layouts must contain the cancel control and the placeholder frame, since neither
        // lookup is null-checked.
        view.findViewById(R.id.cancelDialog).setVisibility(View.VISIBLE);
        mWebViewPlaceholder = (FrameLayout) view.findViewById(R.id.webViewSectionSatisfaction);
        
        // The WebView lives in a field and outlives the view hierarchy, so the page is loaded only
        // on first creation and not on a return to this fragment.
        if (mWebView == null) {
            mWebView = new WebView((RootActivity)getActivity());
            mWebView.loadUrl(mUrl);
            
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setGeolocationEnabled(true);
            settings.setSavePassword (false);
            settings.setSaveFormData (false);
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.getSettings().setGeolocationEnabled(true);
            
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                  callback.invoke(origin, true, false);
                }
              });
            
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    if (getString(R.string.env_dev).equals(getString(R.string.environment))) {
                        // We ignore the case where the certificate is not from
                        // the good server for the DEV env.
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                }
                
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // A new dialog is built only when none is showing, so several page starts in a
                    // row, such as redirects, never stack dialogs.
                    if (mProgrDialog == null || !mProgrDialog.isShowing()) {
                        mProgrDialog = new ProgressDialog((RootActivity)getActivity());
                        mProgrDialog.setMessage(getString(R.string.general_loading));
                        // The back key can close the dialog, but a touch outside it cannot.
                        mProgrDialog.setCancelable(true);
                        mProgrDialog.setCanceledOnTouchOutside(false);
                        mProgrDialog.show();
                    }
                }
                
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Dismissing can throw if the window is already gone; the error is only
                    // printed, and loading carries on.
                    try {
                        if (mProgrDialog != null && mProgrDialog.isShowing()) {
                            mProgrDialog.dismiss();
                            mProgrDialog = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // The activity shows the network error, using the URL and WebView of this
                    // fragment.
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    ((RootActivity)getActivity()).displayNetworkWebViewError(mUrl, mWebView);
                }
            });
        } else {
            // A view can have only one parent, so the WebView leaves its old container before
            // addView puts it in the new placeholder.
            ViewParent parent = mWebView.getParent(); 
            if (parent != null) {
                ((ViewGroup)mWebView.getParent()).removeView(mWebView);
            }
        }
        
        mWebViewPlaceholder.addView(mWebView);
        return view;
    }
    
    
    @Override
    public void onDestroyView() {
        if (mProgrDialog != null && mProgrDialog.isShowing()) {
            mProgrDialog.dismiss();
        }
        // Cleared even when it was not showing, so the next page start creates a dialog for the
        // current activity.
        mProgrDialog = null;
        super.onDestroyView();
    }
    
    @Override
    public void onRefresh(boolean fromPullToRefresh) {
        // NOTHING
    }

    @Override
    public Universe getUniverse() {
        // This fragment is filed under the SERVICES universe.
        return Universe.SERVICES;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // NOTHING
    }
    
    /**
     * Returns true when the web history took the back step, and false so the caller handles back
     * itself.
     */
    public boolean goBackWebView() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return false;
        }
    }

}
