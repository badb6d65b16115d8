/*
 * Base activity for screens that share a root layout with a slide-in side menu, a popup container
 * and a set of dialogs. onCreate inflates screen_root_layout and adds the MenuFragment once.
 * onConfigurationChanged rebuilds that layout in place by detaching and reattaching the menu, the
 * panel fragments and the tracked popups. On phones, menuClicked animates the content and menu
 * containers. This class listens to the content animator and moves mCurrentMenuState through
 * CLOSED, OPENING, OPEN and CLOSING, and onBackPressed reads that state to choose between closing
 * the menu, popping the back stack and asking to quit. Request failures go to displayNetworkError,
 * which maps the RequestError to a message and offers a retry through Caller, and dialogs are kept
 * in fields so onPause can dismiss them.
 */
package com.renvibex.androidapp.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.renvibex.androidapp.ApplicationTER;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.MenuFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.radio.RadioListFragment;
import com.renvibex.androidapp.fragments.radio.RadioPlayerFragment;
import com.renvibex.androidapp.fragments.stations.ServicesFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.FavoritesManager;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractActivity extends FragmentActivity implements Animator.AnimatorListener, ServiceConnection {

  private static final String TAG = "AbstractActivity";

  /**
   * Built by displayAlertDialog; while it is showing, further calls to that method are dropped
   * rather than queued.
   */
  protected AlertDialog mAlertDialog;

  /**
   * Shared by displayNetworkError and displayNetworkWebViewError. While it shows,
   * displayNetworkError and displayDialog show nothing, and displayProgressDialog hides its new
   * spinner at once.
   */
  protected AlertDialog mErrorDialog;

  /**
   * Quit confirmation built by onBackPressed; it is dismissed before a new one is created, so two
   * never stack.
   */
  private AlertDialog mQuitDialog;

  /**
   * Built by displayDialog and replaced on each call rather than stacked.
   */
  private AlertDialog mInfoDialog;

  /**
   * The current loading spinner; the retry buttons in displayNetworkError show this same instance
   * again instead of creating a new one.
   */
  private ProgressDialog mLoadingProgressDialog;

  /**
   * Menu and content containers come from screen_root_layout and are looked up again after every
   * setContentView, because the old views are discarded.
   */
  private ViewGroup mMenuLayout;

  private ViewGroup mContentLayout;

  /**
   * This activity listens to this animator only, so its start and end callbacks are what advance
   * the menu state.
   */
  private ObjectAnimator mContentAnimator;

  /**
   * Runs alongside the content animator with no listener; it never changes state itself.
   */
  private ObjectAnimator mMenuAnimator;

  private MenuFragment mMenuFragment;

  /**
   * densityDpi captured in onCreate; below 240 (DisplayMetrics.DENSITY_HIGH) a phone stays locked
   * to portrait and onConfigurationChanged skips the layout rebuild.
   */
  private int mScreenDensity;

  /**
   * Changed only by the animation callbacks and by the layout rebuild in onConfigurationChanged,
   * which resets it to CLOSED.
   */
  private MenuState mCurrentMenuState = MenuState.CLOSED;

  /**
   * Content width cached on the first menu toggle, -1 meaning not yet measured; the pre-Honeycomb
   * close path uses it to restore the parent width.
   */
  private int mWidth = -1;

  /**
   * OPENING and CLOSING last only while the content animation runs; menuClicked and onBackPressed
   * ignore input in those states.
   */
  public static enum MenuState {
    OPEN, CLOSED, OPENING, CLOSING;
  }

  /**
   * Popups that are detached and reattached across a configuration change and removed together by
   * removeAllPopups; filled by displayPopup and replacePopup, cleared in onDestroy.
   */
  protected List<Fragment> mPopupFragmentsList = new ArrayList<Fragment>();

  /** @see Activity#onCreate(Bundle) */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The inflater is handed to the application before super.onCreate, so it is registered ahead
    // of anything that call restores.
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ApplicationTER app = (ApplicationTER) getApplication();
    app.setLayoutFactory(inflater);

    super.onCreate(savedInstanceState);

    // In portrait mode
    if (!UIUtils.isTablet(AbstractActivity.this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    FavoritesManager.getInstance().setupFavLimit(getApplicationContext());

    setContentView(R.layout.screen_root_layout);

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Kept in a field because onConfigurationChanged repeats this same density test.
    mScreenDensity = metrics.densityDpi;
    if (mScreenDensity < 240 && !UIUtils.isTablet(getApplicationContext())) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    mMenuLayout = (ViewGroup) findViewById(R.id.menuContainer);

    mContentLayout = (ViewGroup) findViewById(R.id.contentContainer);

    // The new layout has not been measured yet, so the width is re-read on the next menu toggle.
    mWidth = -1;

    // After recreation the fragment manager restores the "menuFragment" entry itself, so it is
    // only added on a fresh start. Otherwise mMenuFragment is looked up by its tag.
    if (savedInstanceState == null) {
      mMenuFragment = new MenuFragment();

      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.add(R.id.menuContainer, mMenuFragment, "menuFragment");
      ft.commit();
    } else {
      // This can be null if no fragment carries the tag; scrollMenuToTop and
      // showOrHideAlertSubMenu check for that.
      mMenuFragment = (MenuFragment) getSupportFragmentManager().findFragmentByTag("menuFragment");
    }
    WindowManager.LayoutParams params = getWindow().getAttributes();
    // Set preference for regulating brightness according to the values in the
    // settings preferences
    params.screenBrightness = -1;
    // -1 is BRIGHTNESS_OVERRIDE_NONE, so the window follows the system brightness instead of a
    // per-window override.
    getWindow().setAttributes(params);

  }

  /**
   * Low-density phones only re-lock portrait. Otherwise the root layout is inflated again for the
   * new configuration, and each fragment is detached and then reattached so its view is rebuilt
   * inside the fresh containers. All commits allow state loss and run later on the main thread, in
   * the order queued: every detach is queued before any attach.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (mScreenDensity < 240 && !UIUtils.isTablet(getApplicationContext())) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      // Tracked popups go first and are reattached last, so they end up above the panels again.
      for (int i = 0; i < mPopupFragmentsList.size(); i++) {
        getSupportFragmentManager().beginTransaction().detach(mPopupFragmentsList.get(i)).commitAllowingStateLoss();
      }
      // Panel fragments are looked up in the old layout before setContentView replaces it.
      Fragment containerWebViewFragment = getSupportFragmentManager().findFragmentById(R.id.allPanelContainer);
      Fragment leftFragment = getSupportFragmentManager().findFragmentById(R.id.leftPanelContainer);
      Fragment rightFragment = getSupportFragmentManager().findFragmentById(R.id.rightPanelContainer);
      mMenuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menuContainer);
      if (containerWebViewFragment != null) {
        getSupportFragmentManager().beginTransaction().detach(containerWebViewFragment).commitAllowingStateLoss();
      }
      if (leftFragment != null) {
        getSupportFragmentManager().beginTransaction().detach(leftFragment).commitAllowingStateLoss();
      }
      if (rightFragment != null) {
        getSupportFragmentManager().beginTransaction().detach(rightFragment).commitAllowingStateLoss();
      }
      // This detach has no null check, so it relies on the menu fragment added in onCreate still
      // occupying menuContainer.
      getSupportFragmentManager().beginTransaction().detach(mMenuFragment).commitAllowingStateLoss();
      setContentView(R.layout.screen_root_layout);
      getSupportFragmentManager().beginTransaction().attach(mMenuFragment).commitAllowingStateLoss();

      mContentLayout = (ViewGroup) findViewById(R.id.contentContainer);
      // The fresh containers carry no translation or padding, so the state is reset to CLOSED to
      // match the unslid content.
      mCurrentMenuState = MenuState.CLOSED;
      mMenuLayout = (ViewGroup) findViewById(R.id.menuContainer);
      // When the full-width container held a fragment, the left and right panels are left
      // detached; only one of the two arrangements is restored.
      if (containerWebViewFragment != null) {
        getSupportFragmentManager().beginTransaction().attach(containerWebViewFragment).commitAllowingStateLoss();
      } else {
        if (leftFragment != null) {
          getSupportFragmentManager().beginTransaction().attach(leftFragment).commitAllowingStateLoss();
        }
        if (rightFragment != null) {
          getSupportFragmentManager().beginTransaction().attach(rightFragment).commitAllowingStateLoss();
        }
      }
      for (int i = 0; i < mPopupFragmentsList.size(); i++) {
        getSupportFragmentManager().beginTransaction().attach(mPopupFragmentsList.get(i)).commitAllowingStateLoss();
      }
      // Forces the content width to be measured again on the next menu toggle.
      mWidth = -1;
    }

  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    // Re-applies the system brightness override whenever the window regains focus, writing
    // attributes only if something changed the value.
    if (hasFocus) {
      WindowManager.LayoutParams params = getWindow().getAttributes();
      // Set preference for regulating brightness according to the values in
      // the
      // settings preferences
      if (params.screenBrightness != -1) {
        params.screenBrightness = -1;
        getWindow().setAttributes(params);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Every dialog field is dismissed so none outlives the paused window; none of them is shown
    // again on resume.
    if (mQuitDialog != null) {
      mQuitDialog.dismiss();
    }
    if (mInfoDialog != null) {
      mInfoDialog.dismiss();
    }
    if (mErrorDialog != null) {
      mErrorDialog.dismiss();
    }
    if (mAlertDialog != null) {
      mAlertDialog.dismiss();
    }
    if (mLoadingProgressDialog != null) {
      mLoadingProgressDialog.dismiss();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops references to this instance's popup fragments so a later instance starts with an empty
    // list.
    mPopupFragmentsList.clear();
  }

  /** @see Activity#onResume() */
  @Override
  protected void onResume() {
    super.onResume();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean consumed;
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      // Passing a null view skips the goHome branch, so on a phone the menu key always toggles the
      // menu when it is fully open or closed.
      menuClicked(null);
      consumed = true;
    } else {
      consumed = super.onKeyUp(keyCode, event);
    }
    return consumed;
  }

  /**
   * popBackStackImmediate returns false once nothing is left to pop, which ends the loop with the
   * back stack empty. The left panel's form is then reset if it is an AbstractFragment.
   */
  private void goHome() {
    while (getSupportFragmentManager().popBackStackImmediate());

    Fragment ft = getSupportFragmentManager().findFragmentById(R.id.leftPanelContainer);
    if (ft instanceof AbstractFragment) {
      AbstractFragment sf = (AbstractFragment) ft;
      sf.resetForm();
    }
  }

  /**
   * Start menuclicked animation and updates mCurrentMenuState
   * 
   * @param v
   */
  public void menuClicked(View v) {
    // Tablets ignore this entirely. On a phone, a click coming from a view while back-stack
    // entries exist goes home instead of toggling the menu.
    if (!UIUtils.isTablet(getApplicationContext())) {
      if (getSupportFragmentManager().getBackStackEntryCount() != 0 && v != null) {
        goHome();
      } else {

        if (mWidth == -1) {
          mWidth = mContentLayout.getWidth();
        }
        // Start menuClicked animation and updates mCurrentMenuState
        if (mCurrentMenuState == MenuState.CLOSED || mCurrentMenuState == MenuState.OPEN) {

          // Example with a 300 px menu: opening slides the content from 0 to 300 and the menu from
          // -150 to 0; closing reverses this. The menu therefore moves at half the content's
          // speed.
          if (mCurrentMenuState == MenuState.OPEN) {
            mContentAnimator = ObjectAnimator.ofFloat(mContentLayout, "translationX", mMenuLayout.getWidth(), 0);
            mMenuAnimator = ObjectAnimator.ofFloat(mMenuLayout, "translationX", 0, -mMenuLayout.getWidth() / 2);
          } else if (mCurrentMenuState == MenuState.CLOSED) {
            mContentAnimator = ObjectAnimator.ofFloat(mContentLayout, "translationX", 0, mMenuLayout.getWidth());
            mMenuAnimator = ObjectAnimator.ofFloat(mMenuLayout, "translationX", -mMenuLayout.getWidth() / 2, 0);
          }

          // listen to the content animation to update the menu state
          mContentAnimator.addListener(this);

          // The state is not changed here; onAnimationStart flips it. Any click during OPENING or
          // CLOSING falls outside the check above and does nothing.
          mMenuAnimator.start();
          mContentAnimator.start();

        }
      }

    }

  }

  @Override
  public void onAnimationCancel(Animator animation) {
  }

  // when menu open animation is finished set contentView clickable false,when
  // closed clickabel is true
  @Override
  public void onAnimationEnd(Animator animation) {
    // Runs once per toggle and finishes the transient state; making the content unclickable while
    // open keeps taps from reaching the screen behind the menu.
    mContentAnimator.removeAllListeners();
    if (mCurrentMenuState == MenuState.CLOSING) {
      mCurrentMenuState = MenuState.CLOSED;
      mContentLayout.setClickable(true);
      mContentLayout.setFocusable(true);
    } else if (mCurrentMenuState == MenuState.OPENING) {

      mCurrentMenuState = MenuState.OPEN;
      mContentLayout.setClickable(false);
      mContentLayout.setFocusable(false);
    }

    // Honeycomb manages the translation differently, so we need to fake it
    if (!UIUtils.isHoneycombOrSuperior() && mCurrentMenuState == MenuState.OPEN) {
      ((ObjectAnimator) animation).setCurrentPlayTime(0);
      // The rewind above puts translationX back to 0, so the open position is rebuilt from layout
      // instead: left padding equal to the menu width and a parent widened by the same amount. For
      // example, 480 px content plus a 300 px menu gives a 780 px parent.
      mContentLayout.setPadding(mMenuLayout.getWidth(), 0, 0, 0);
      ((ViewGroup) mContentLayout.getParent()).getLayoutParams().width = (mContentLayout.getWidth() + mMenuLayout
          .getWidth());
      ((ViewGroup) mContentLayout.getParent()).invalidate();
    }
  }

  @Override
  public void onAnimationRepeat(Animator animation) {

  }

  @Override
  public void onAnimationStart(Animator animation) {
    // Undoes the pre-Honeycomb padding before closing; mWidth holds the width cached in
    // menuClicked, so the parent returns to its original size.
    if (!UIUtils.isHoneycombOrSuperior() && mCurrentMenuState == MenuState.OPEN) {
      // Because the padding takes the last margin, we restore the margin to
      // zero
      mContentLayout.setPadding(0, 0, 0, 0);
      ((ViewGroup) mContentLayout.getParent()).getLayoutParams().width = mWidth;
      ((ViewGroup) mContentLayout.getParent()).invalidate();

    }
    // The state flips here rather than in menuClicked, so it changes only once the animation has
    // actually begun.
    if (mCurrentMenuState == MenuState.OPEN) {
      mCurrentMenuState = MenuState.CLOSING;
    } else if (mCurrentMenuState == MenuState.CLOSED) {
      mCurrentMenuState = MenuState.OPENING;
    }

  }

  public MenuState getMenuState() {
    return mCurrentMenuState;
  }

  @Override
  public void onBackPressed() {
    // Back does nothing while the menu is OPENING or CLOSING.
    switch (mCurrentMenuState) {
      case OPEN:
        // Close the menu, except on tablets in landscape mode where the menu
        // stays as it is
        if (!(UIUtils.isTablet(getApplicationContext()) && UIUtils.isInLandscapeMode(AbstractActivity.this))) {
          menuClicked(null);
        }
        break;
      case CLOSED:
        // With the menu closed and an empty back stack, Back asks for confirmation instead of
        // finishing right away; otherwise it pops normally.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
          if (mQuitDialog != null) {
            mQuitDialog.dismiss();
          }
          // popup to quit app
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setPositiveButton(getString(R.string.general_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          });
          builder.setNegativeButton(getString(R.string.general_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

              // User cancelled the dialog
              dialog.dismiss();
            }
          });
          builder.setMessage(getString(R.string.general_quit));
          mQuitDialog = builder.create();
          mQuitDialog.show();

        } else {
          super.onBackPressed();
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
  }

  public interface OnPopupEventsListener {
    void onClikedOk(String action);

    void onClickedCancel(String action);

  }

  /**
   * Show popup with Ok and Cancel buttons
   * 
   * @param title
   * @param message
   * @param okButtonText
   * @param hasNegativeButton
   * @param negativeButtonText
   * @param listener
   * @param action
   */
  public void displayAlertDialog(String title, String message, String okButtonText, boolean hasNegativeButton,
      String negativeButtonText, final OnPopupEventsListener listener, final String action) {

    // The listener receives the action string, so one listener can tell several popups apart.
    if (mAlertDialog == null || !mAlertDialog.isShowing()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(message);
      // Not cancelable, so Back and outside touches cannot close it. A dismissal from onPause
      // calls neither listener method.
      builder.setCancelable(false)
          .setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              if (listener != null) {
                BkLog.e(TAG, "POPUP OK CLICK -> LISTENER NOT NULL. action: " + action);
                listener.onClikedOk(action);
              }
            }
          });
      if (hasNegativeButton) {
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            if (listener != null) {
              BkLog.e(TAG, "POPUP CANCEL CLICK -> LISTENER NOT NULL. action: " + action);
              listener.onClickedCancel(action);
            }
          }
        });
      }
      if (title != null) {
        builder.setTitle(title);
      }

      mAlertDialog = builder.create();
      mAlertDialog.show();
    }
  }

  /**
   * Show loading spinner popup with message
   */
  public void displayProgressDialog(final Request request, String loadingTitle) {
    // Any previous spinner is replaced, so only the newest request's spinner stays referenced.
    if (mLoadingProgressDialog != null) {
      mLoadingProgressDialog.dismiss();
    }
    mLoadingProgressDialog = ProgressDialog.show(AbstractActivity.this, loadingTitle, getString(R.string.general_loading));
    // Back cancels the spinner, and that cancels the request through Caller; outside touches do
    // not.
    mLoadingProgressDialog.setCancelable(true);
    mLoadingProgressDialog.setCanceledOnTouchOutside(false);
    mLoadingProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        Caller.getInstance().cancelRequest(request);
      }
    });

    // When the error dialog is displayed, we must not display progress dialog again.
    if (mErrorDialog != null && mErrorDialog.isShowing()) {
      // The spinner is still stored in the field, so a later retry from the error dialog can show
      // it again.
      mLoadingProgressDialog.dismiss();
    }
  }

  public void dismissProgressDialog() {
    if (mLoadingProgressDialog != null) {
      mLoadingProgressDialog.dismiss();
    }
  }

  /**
   * A null error gives the generic retry text. CONNECTION gives the no-network text. OTHER with a
   * CallerException maps the web-service info code, or gives the technical-error text when there
   * is no info. displayNetworkError picks its buttons by comparing this text, so changing these
   * choices changes the buttons shown.
   */
  private String getErrorMessage(RequestError error) {
    String message;
    if (error != null && error.getErrorType() == RequestError.Type.CONNECTION) {
      message = getString(R.string.general_no_network);
    } else if (error != null && error.getException() != null && error.getException() instanceof Caller.CallerException
        && error.getErrorType() == RequestError.Type.OTHER) {
      Caller.CallerException exception = (Caller.CallerException) error.getException();
      com.renvibex.androidlib.model.Error wsError = exception.getError();
      if (wsError.getInfo() != null) {
        message = getErrorMessage(wsError.getInfo());
      } else {
        message = getString(R.string.general_network_technical_error_retry);
      }
    } else {
      message = getString(R.string.general_network_error_retry);
    }

    return message;
  }

  /**
   * A null or non-numeric code leaves code at 0, which falls to the default. For example, "103"
   * yields code_103, while "abc" is logged and yields the technical-error text.
   */
  private String getErrorMessage(String stringCode) {
    int code = 0;
    try {
      code = Integer.parseInt(stringCode);
    } catch (NumberFormatException e) {
      BkLog.e(TAG, "Webservice error info code could not be parsed to int");
    }
    String message;
    switch (code) {
      case 1:
        message = getResources().getString(R.string.code_1);
        break;
      case 103:
        message = getResources().getString(R.string.code_103);
        break;
      case 108:
        message = getResources().getString(R.string.code_108);
        break;
      case 113:
        message = getResources().getString(R.string.code_113);
        break;
      case 118:
        message = getResources().getString(R.string.code_118);
        break;
      case 119:
        message = getResources().getString(R.string.code_119);
        break;
      case 120:
        message = getResources().getString(R.string.code_120);
        break;
      // Unknown error code
      default:
        message = getResources().getString(R.string.general_network_technical_error_retry);
        break;
    }

    return message;
  }

  /**
   * Both branches send the same category and action with value 0; only the label differs, either
   * close or retry.
   */
  private void trackEventTerNetworkError(boolean closeEvent) {
    if (closeEvent) {
      AsyncGATracker.getInstance().trackEvent(getString(R.string.dialog_service_indisponible_cat),
          getString(R.string.dialog_service_indisponible_ter_action),
          getString(R.string.dialog_service_indisponible_ter_label_close), 0);
    } else {
      AsyncGATracker.getInstance().trackEvent(getString(R.string.dialog_service_indisponible_cat),
          getString(R.string.dialog_service_indisponible_ter_action),
          getString(R.string.dialog_service_indisponible_ter_label_retry), 0);
    }
  }

  /**
   * Display a popup for retry a failed query
   * 
   * @param failedRequest
   * @param error
   */
  public void displayNetworkError(final Request failedRequest, RequestError error) {

    // While another error dialog is showing, the new failure is dropped and its request is neither
    // retried nor reported.
    if (mErrorDialog == null || !mErrorDialog.isShowing()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getErrorMessage(error)).setTitle(getString(R.string.general_network_error_title)).setCancelable(false);
      // The generic retry text gets Retry and Cancel with tracking. The noRoutesforTransports text
      // gets a single OK button. Any other message gets Retry and Cancel without tracking.
      if (getErrorMessage(error).equals(getString(R.string.general_network_error_retry))) {
        // Retry button
        builder.setPositiveButton(getString(R.string.general_dialog_retry), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Display default loading
            if (mLoadingProgressDialog != null) {
              // Retry shows the existing spinner again and then re-sends the same request object
              // through Caller.
              mLoadingProgressDialog.show();
            }
            trackEventTerNetworkError(false);
            dialog.dismiss();
            Caller.getInstance().call(failedRequest, false);
          }
        }).setNegativeButton(getString(R.string.general_dialog_cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // Track network error closed
            trackEventTerNetworkError(true);
            dialog.cancel();
          }
        });
        // => Case where the transport type is not available when looking for a journey
      } else if (getErrorMessage(error).equals(getString(R.string.noRoutesforTransports))) {
        // Ok button
        builder.setPositiveButton(getString(R.string.general_dialog_ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
        // => Other error cases
      } else {
        builder.setPositiveButton(getString(R.string.general_dialog_retry), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Display default loading
            if (mLoadingProgressDialog != null) {
              mLoadingProgressDialog.show();
            }
            dialog.dismiss();
            Caller.getInstance().call(failedRequest, false);
          }
        }).setNegativeButton(getString(R.string.general_dialog_cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
      }
      mErrorDialog = builder.create();
      mErrorDialog.show();
    }

  }

  /**
   * Show error message for webview
   * 
   * @param url
   * @param webView
   */
  public void displayNetworkWebViewError(final String url, final WebView webView) {
    BkLog.d("debugter", "Create popup !");

    // There is no check for a dialog already showing: each call builds a new one and stores it in
    // mErrorDialog. While it shows, displayNetworkError and displayDialog stay silent. Retry
    // reloads the given url in the given WebView.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(R.string.general_network_error_retry).setTitle(getString(R.string.general_network_error_title))
        .setCancelable(false).setPositiveButton(getString(R.string.general_dialog_retry), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          trackEventTerNetworkError(false);
          dialog.dismiss();
          webView.loadUrl(url);
        }
      }).setNegativeButton(getString(R.string.general_dialog_cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          trackEventTerNetworkError(true);
          dialog.cancel();
        }
      });
    mErrorDialog = builder.create();
    mErrorDialog.show();
  }

  /**
   * Add a popup fragment to the popup layout
   * 
   * @param ft
   */
  public void displayPopup(Fragment ft) {
    // Uses commit(), so this must run before the activity saves its state. On tablets, radio list
    // and player popups are not tracked, so they are neither reattached after rotation nor removed
    // by removeAllPopups.
    getSupportFragmentManager().beginTransaction().add(R.id.popupLayout, ft).commit();

    // Track the popup so that it is reattached after rotation and removed
    // with the others
    if (UIUtils.isTablet(getApplicationContext()) && (ft instanceof RadioListFragment || ft instanceof RadioPlayerFragment)) {
      // Do nothing
    } else {
      mPopupFragmentsList.add(ft);
    }
  }

  /**
   * Here the caller decides whether the popup joins the tracked list.
   */
  public void displayPopup(Fragment ft, boolean keepAfterRotation) {
    getSupportFragmentManager().beginTransaction().add(R.id.popupLayout, ft).commit();

    // Track the popup so that it is reattached after rotation and removed
    // with the others
    if (keepAfterRotation) {
      mPopupFragmentsList.add(ft);
    }
  }

  /**
   * Add a tagged popup fragment, committing with state loss allowed if requested
   * 
   * @param ft
   * @param tag
   * @param allowStateLoss
   */
  public void displayPopup(Fragment ft, String tag, boolean allowStateLoss) {
    // A ServicesFragment is never tracked. Tablet radio popups are also left out, as in the
    // single-argument overload.
    FragmentTransaction ftt = getSupportFragmentManager().beginTransaction().add(R.id.popupLayout, ft, tag);
    if (allowStateLoss) {
      ftt.commitAllowingStateLoss();
    } else {
      ftt.commit();
    }

    // Track the popup so that it is reattached after rotation and removed
    // with the others
    if ((UIUtils.isTablet(getApplicationContext())
        && (ft instanceof RadioListFragment || ft instanceof RadioPlayerFragment)) || ft instanceof ServicesFragment) {
      // Do nothing
    } else {
      mPopupFragmentsList.add(ft);
    }
  }

  protected void removePopupFragment(boolean force) {
    // The fragment in popupLayout must be a PopupFragment, or the cast below throws. It is removed
    // only when it reports a custom position or force is true.
    Fragment previousPopupFragment = getSupportFragmentManager().findFragmentById(R.id.popupLayout);

    if (previousPopupFragment != null) {
      if (((PopupFragment) previousPopupFragment).hasCustomPosition() || force) {
        mPopupFragmentsList.remove(previousPopupFragment);
        getSupportFragmentManager().beginTransaction().remove(previousPopupFragment).commitAllowingStateLoss();
      }
    }
  }

  /**
   * Returns 0 until onCreate has looked up the menu container.
   */
  protected int getMenuWidth() {
    if (mMenuLayout != null) {
      return mMenuLayout.getWidth();
    } else {
      return 0;
    }
  }

  /**
   * The View parameter lets this act as a click handler; it is not read. Untracked popups stay on
   * screen.
   */
  public void removeAllPopups(View v) {
    for (int i = 0; i < mPopupFragmentsList.size(); i++) {
      BkLog.d("debugter", "remove fragment");
      getSupportFragmentManager().beginTransaction().remove(mPopupFragmentsList.get(i)).commit();
    }
    mPopupFragmentsList.clear();
  }

  /**
   * Both menu helpers do nothing while mMenuFragment is null.
   */
  protected void scrollMenuToTop() {
    if (mMenuFragment != null) {
      mMenuFragment.scrollMenuToTop();
    }
  }

  protected void showOrHideAlertSubMenu() {
    if (mMenuFragment != null) {
      mMenuFragment.showOrHideAlertSubMenu();
    }
  }

  public void displayDialog(String text) {
    // Nothing is shown while an error dialog is up. Null or empty text gives an empty message.
    if (mErrorDialog == null || !mErrorDialog.isShowing()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // If no string return empty
      builder.setMessage(TextUtils.isEmpty(text) ? "" : text).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
        }
      });
      if (mInfoDialog != null) {
        mInfoDialog.dismiss();
      }
      mInfoDialog = builder.create();
      mInfoDialog.show();
    }
  }

  /**
   * Replace the current popup with the given fragment and add it to the back stack. A popup has to be already present
   * 
   * @param fragment
   */
  public void replacePopup(Fragment fragment) {
    // Adding to the back stack lets Back undo the replacement, through super.onBackPressed when
    // the menu is closed.
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.replace(R.id.popupLayout, fragment);
    ft.addToBackStack(null);
    ft.commit();
    // Track the popup so that it is reattached after rotation and removed
    // with the others, except for the radio on tablets.
    if (UIUtils.isTablet(getApplicationContext()) && (fragment instanceof RadioListFragment || fragment instanceof RadioPlayerFragment)) {
      // Do nothing
    } else {
      mPopupFragmentsList.add(fragment);
    }

  }

  public boolean isMiniTablet() {
    // True only for the LARGE size bucket: XLARGE fails the first test and NORMAL fails the
    // second. Despite its name, the local variable holds this size test.
    boolean currentOrientation = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE
        && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    return currentOrientation;
  }

}
