package com.renvibex.androidapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.InfoNotificationMessageHelper;
import com.renvibex.androidapp.helpers.NotificationRegistrationHelper;
import com.renvibex.androidapp.helpers.TFTNotificationMessageHelper;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.solsafen.bkdroid.core.BaseApplication;
import com.solsafen.bkdroid.data.DataManager;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.webservices.request.JacksonRequestFactory;
import com.solsafen.bkdroid.webservices.request.RequestManager;
import com.urbanairship.UAirship;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * The application: joins up the web service requests (described in assets/requests.json), the
 * database and the singletons that need a context, before any activity starts. It is also the
 * layout factory that lets layouts name the views of com.renvibex.androidapp.view by their short
 * name, e.g. {@code <PinnedHeaderListView>}.
 */
public class ApplicationTER extends BaseApplication implements LayoutInflater.Factory {

    private static final String TAG = "ApplicationTER";

    private static final String VIEW_PACKAGE = "com.renvibex.androidapp.view.";

    /** Area code of the radio last played, used when the player is reopened without one. */
    public static int PLAYING_AREA;

    /** Where the radio player popup opens on tablets; an X of -1 places it right after the menu. */
    public static int RADIO_POSITION_X = -1;
    public static int RADIO_POSITION_Y;

    /** Version name of the application, e.g. "1.0". */
    public static String sVersionName;

    /** View constructors by short tag name; null for a name that is not one of the app's views. */
    private final HashMap<String, Constructor<? extends View>> mViewConstructors = new HashMap<String, Constructor<? extends View>>();

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            sVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BkLog.e(TAG, "Version name not found");
        }

        // Requests with no base URL of their own in requests.json use the service's.
        RequestManager.getInstance().setRequestFactory(new JacksonRequestFactory(this, getString(R.string.baseURL), null));

        DataManager.getInstance().setApplicationContext(this);
        DataManager.getInstance().setOpenHelperFactory(new DataManager.SqliteOpenHelperFactory() {
            @Override
            public OrmLiteSqliteOpenHelper getHelper(Context context) {
                return new DatabaseHelper(context);
            }
        });

        Caller.getInstance().setApplicationContext(this);
        NotificationRegistrationHelper.getInstance().setApplicationContext(this);
        TFTNotificationRegistrationHelper.getInstance().setApplicationContext(this);
        InfoNotificationMessageHelper.getInstance().setApplicationContext(this);
        TFTNotificationMessageHelper.getInstance().setApplicationContext(this);

        // Push: Urban Airship builds the app's notifications; GCMIntentService keeps the token and GUID.
        UAirship.takeOff(this);
        UAirship.shared().getPushManager().setNotificationFactory(new TERNotificationFactory(this));
        GCMRegistrar.register(this, getString(R.string.gcmProjectId));
    }

    /**
     * Downloaded images (covers, transporter logos, partner icons) are kept in the default cache.
     */
    @Override
    protected boolean hasDefaultImageCache() {
        return true;
    }

    /**
     * Makes this application the factory of the inflater, unless it already has one: an inflater
     * accepts a factory only once.
     */
    public void setLayoutFactory(LayoutInflater inflater) {
        if (inflater.getFactory() == null) {
            inflater.setFactory(this);
        }
    }

    /**
     * Creates the app's view for a short tag name; any other tag is left to the inflater (null).
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if (name.indexOf('.') != -1) {
            return null;
        }
        if (!mViewConstructors.containsKey(name)) {
            Constructor<? extends View> constructor = null;
            try {
                constructor = context.getClassLoader().loadClass(VIEW_PACKAGE + name).asSubclass(View.class)
                        .getConstructor(Context.class, AttributeSet.class);
            } catch (ClassNotFoundException e) {
                // Not one of the app's views.
            } catch (NoSuchMethodException e) {
                throw new InflateException(VIEW_PACKAGE + name + " has no (Context, AttributeSet) constructor");
            }
            mViewConstructors.put(name, constructor);
        }
        Constructor<? extends View> constructor = mViewConstructors.get(name);
        if (constructor == null) {
            return null;
        }
        try {
            return constructor.newInstance(context, attrs);
        } catch (Exception e) {
            throw new InflateException("Unable to create " + VIEW_PACKAGE + name, e);
        }
    }
}
