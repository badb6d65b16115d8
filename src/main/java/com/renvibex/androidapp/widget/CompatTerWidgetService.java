/*
 * Keeps each home-screen station widget showing live train departures or arrivals. Intents whose
 * data is content:<widgetId> create a per-widget ViewsFactory and call performUpdate, which asks
 * the shared Caller for a station web-service call and remembers the returned Request. Caller
 * reports back through onCallResult or onCallError. Those look up every stored Widget row with the
 * request's uic, push fresh RemoteViews from the matching factory, and schedule the next refresh
 * on mTimer after that widget's update interval. mCurrentAction and mCurrentDisplay are shared by
 * all widgets, so the last tab clicked on any widget decides what the next request asks for and
 * how every result is applied.
 */
package com.renvibex.androidapp.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidlib.model.Event;
import com.renvibex.androidlib.model.EventType;
import com.renvibex.androidlib.model.Station;
import com.renvibex.androidlib.model.Train;
import com.renvibex.androidlib.model.Widget;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CompatTerWidgetService extends Service implements Caller.OnCallerResultListener {

    /**
     * Last handled action. onCallResult uses it to decide whether a result replaces only the
     * arrivals, only the departures, or the whole station.
     */
    private String mCurrentAction;
    /**
     * Data kind passed to callStationWS by performUpdate, kept in step with mCurrentAction by the
     * departure and arrival branches.
     */
    private String mCurrentDisplay;
    /**
     * Requests this service issued and is still waiting for. It is wrapped as synchronized because
     * performUpdate also runs on mTimer's background thread. Both callbacks return false for any
     * request not found here.
     */
    private List<Request> mRequestList  = Collections.synchronizedList(new ArrayList<Request>());
    /**
     * One factory per widget id, created on the first plain update intent for that id. Widgets
     * missing from this map are skipped when results arrive.
     */
    private HashMap<Integer, ViewsFactory> mViewFactoriesMap = new HashMap<Integer, ViewsFactory>();
    /**
     * Sentinel id rejected by performUpdate, displayArrivals and displayDepartures.
     */
    private static final int INVALID_WIDGET_ID = -1;
    /**
     * Single background Timer that runs every scheduled refresh.
     */
    private Timer mTimer;
    /**
     * Scratch holder for the refresh task being scheduled. Only the per-widget map below is used
     * to cancel tasks.
     */
    private TimerTask mTimerTask;
    /**
     * Holds at most one pending refresh per widget id, because cancelPendingUpdate removes and
     * cancels the old task before a new one is stored.
     */
    private HashMap<Integer, TimerTask> mTimerTasks = new HashMap<Integer, TimerTask>();

    @Override
    public void onCreate() {
        super.onCreate();
        BkLog.d("debugter", "compat service");
        mTimer = new Timer();
        // Defaults to departures, so the first fetch and the first result use the departures list.
        mCurrentAction = "com.renvibex.androidapp.widgets_departures";
        mCurrentDisplay = getString(R.string.wsDataDepartures);
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            // Timer.cancel discards all scheduled refresh tasks, so no performUpdate runs after
            // the service is gone.
            mTimer.cancel();
        }
        // Stops the singleton Caller from calling back into a destroyed service.
        Caller.getInstance().removeOnCallerResultListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Must happen before any performUpdate below, so that the answer to the request
            // reaches onCallResult.
            Caller.getInstance().addOnCallerResultListener(this);
            // on update une nouvelle fois si un widget s'ajoute
            if (intent.getData() != null && intent.getAction() == null) {
                // The widget id travels as the URI's scheme-specific part: data content:42 yields
                // "42" and id 42. A factory is made only once per id, so an existing one keeps its
                // station and position.
                if (!mViewFactoriesMap.containsKey(Integer.valueOf(intent.getData().getSchemeSpecificPart()))) {
                    mViewFactoriesMap.put(Integer.valueOf(intent.getData().getSchemeSpecificPart()),
                            new ViewsFactory(getApplicationContext(), Integer.valueOf(intent.getData()
                                    .getSchemeSpecificPart())));
                }
                // Fetches even when the factory already existed, so a re-sent update intent
                // refreshes the widget.
                performUpdate(Integer.valueOf(intent.getData().getSchemeSpecificPart()));
            }
            // click sur le bouton Départ
            if ("com.renvibex.androidapp.widgets_departures".equals(intent.getAction())) {
                mCurrentAction = "com.renvibex.androidapp.widgets_departures";
                mCurrentDisplay = getString(R.string.wsDataDepartures);
                ViewsFactory tmpFactory = mViewFactoriesMap.get(Integer.valueOf(intent.getData().getSchemeSpecificPart()));
                Station tmp = tmpFactory != null ? tmpFactory.getStation() : null;
                // Nothing happens until a first result has given this widget's factory a station.
                if (tmp != null) {
                    List<Train> departures = (mViewFactoriesMap.get(Integer.valueOf(intent.getData()
                            .getSchemeSpecificPart()))).getStation().getDepartures();
                    // The fetch is asynchronous. displayDepartures below still draws the list held
                    // now, and new data arrives later through onCallResult.
                    if (departures == null || departures.isEmpty()) {
                        performUpdate(Integer.valueOf(intent.getData().getSchemeSpecificPart()));
                    }
                    displayDepartures(Integer.valueOf(intent.getData().getSchemeSpecificPart()));
                }

                // click sur le bouton Arrivée
            } else if ("com.renvibex.androidapp.widgets_arrivals".equals(intent.getAction())) {
                mCurrentAction = "com.renvibex.androidapp.widgets_arrivals";
                mCurrentDisplay = getString(R.string.wsDataArrivals);
                ViewsFactory tmpFactory = mViewFactoriesMap.get(Integer.valueOf(intent.getData().getSchemeSpecificPart()));
                Station tmp = tmpFactory != null ? tmpFactory.getStation() : null;
                if (tmp != null) {
                    List<Train> arrivals = (mViewFactoriesMap.get(Integer.valueOf(intent.getData()
                            .getSchemeSpecificPart()))).getStation().getArrivals();
                    // Same as for departures: a missing or empty arrivals list triggers a fetch,
                    // while the tab switches at once.
                    if (arrivals == null || arrivals.isEmpty()) {
                        performUpdate(Integer.valueOf(intent.getData().getSchemeSpecificPart()));
                    }
                    displayArrivals(Integer.valueOf(intent.getData().getSchemeSpecificPart()));
                }

                // click sur mise à jour
            } else if ("com.renvibex.androidapp.widgets_update_clicked".equals(intent.getAction())
                    && intent.getData() != null) {
                // Makes the next result go through setStation, replacing the whole station rather
                // than one list.
                mCurrentAction = "com.renvibex.androidapp.widgets_update_clicked";
                // Shows the loading bar and hides the update button until onCallResult or
                // onCallError calls resetLoadingBar.
                putWidgetInLoadingState(Integer.valueOf(intent.getData().getSchemeSpecificPart()));
                performUpdate(Integer.valueOf(intent.getData().getSchemeSpecificPart()));
                
                // click sur le train suivant
            } else if ("com.renvibex.androidapp.widgets_click_next".equals(intent.getAction()) && intent.getData() != null) {
                ViewsFactory factory = mViewFactoriesMap.get(Integer.valueOf(intent.getData()
                        .getSchemeSpecificPart()));
                // Clicks on a widget that has no factory yet are ignored.
                if (factory != null) {
                    AppWidgetManager manager = AppWidgetManager.getInstance(this);
                    manager.updateAppWidget(Integer.valueOf(intent.getData().getSchemeSpecificPart()).intValue(),
                            factory.displayNext());
                }
            // click sur le train précédent
            } else if ("com.renvibex.androidapp.widgets_click_previous".equals(intent.getAction())
                    && intent.getData() != null) {
                ViewsFactory factory = mViewFactoriesMap.get(Integer.valueOf(intent.getData()
                        .getSchemeSpecificPart()));
                if (factory != null) {
                    AppWidgetManager manager = AppWidgetManager.getInstance(this);
                    manager.updateAppWidget(Integer.valueOf(intent.getData().getSchemeSpecificPart()).intValue(),
                            factory.displayPrevious());
                }
            }
        }
        // If the process is killed, the system restarts the service and hands back the last
        // intent, which runs the matching branch again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not offered.
        return null;
    }

    @Override
    public boolean onCallResult(Request r, Object result) {
        // Contains-then-remove ensures each request is handled once.
        if (mRequestList.contains(r)) {
            mRequestList.remove(r);
            // Caller must deliver a Station for these requests; any other type throws
            // ClassCastException here.
            Station station = (Station) result;
            try {
                // Several widgets can show the same station, so every Widget row with the
                // request's uic is refreshed from this one result.
                List<Widget> widgetList = DatabaseHelper.getList(Widget.class, "uic",
                        (String) r.getParameters().get("uic"));
                if (widgetList != null) {
                    for (int i = 0; i < widgetList.size(); i++) {
                        final int widgetId = widgetList.get(i).getWidgetId();
                        if (mViewFactoriesMap.get(widgetId) != null) {
                            AppWidgetManager manager = AppWidgetManager.getInstance(this);
                            // After an update click, or while the factory has no station yet, the
                            // whole Station is taken. Otherwise only the list of the active tab is
                            // swapped into the factory's existing station. For example, after an
                            // arrivals click only setArrivals runs and the held departures stay as
                            // they were.
                            if (!mCurrentAction.equals("com.renvibex.androidapp.widgets_update_clicked")
                                    && mViewFactoriesMap.get(widgetId).getStation() != null) {
                                if (mCurrentAction.equals("com.renvibex.androidapp.widgets_arrivals")) {
                                    manager.updateAppWidget(widgetId, mViewFactoriesMap.get(Integer.valueOf(widgetId))
                                            .setArrivals(station.getArrivals()));
                                } else if (mCurrentAction.equals("com.renvibex.androidapp.widgets_departures")) {
                                    manager.updateAppWidget(widgetId, mViewFactoriesMap.get(Integer.valueOf(widgetId))
                                            .setDepartures(station.getDepartures()));
                                }
                            } else {
                                manager.updateAppWidget(widgetId, mViewFactoriesMap.get(Integer.valueOf(widgetId))
                                        .setStation(station));
                            }
                            // Then the station name, update button and item area are set on a
                            // fresh layout.
                            updateStaticContent(widgetList.get(i).getName(), widgetId);
                        }
                        // Runs for every widget row, even one without a factory, so a loading bar
                        // from putWidgetInLoadingState is cleared.
                        resetLoadingBar(widgetId);

                        // Cancelling first leaves each widget with a single countdown, restarted
                        // from this result. Timer delays are in milliseconds: with an interval of
                        // 60000, the next fetch comes 60 seconds after the latest result.
                        cancelPendingUpdate(widgetId);
                        mTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                performUpdate(widgetId);
                            }
                        };
                        long interval = widgetList.get(i).getUpdateInterval().getInterval();
                        // A zero or negative interval means no automatic refresh. The widget then
                        // changes only on clicks or new intents.
                        if (interval > 0) {
                            mTimer.schedule(mTimerTask, interval);
                            mTimerTasks.put(widgetId, mTimerTask);
                        }
                    }
                }

            } catch (SQLException e) {
                // A database failure ends the loop early, but the request still counts as handled.
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    /**
     * Sets the fixed parts of the widget layout. emptyView gets the loading text, so an empty list
     * area reads as loading, and the station name is shown uppercased.
     */
    private void updateStaticContent(String name, int appWidgetId) {
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget);
        rv.setViewVisibility(R.id.widgetLoadingBar, View.INVISIBLE);
        rv.setViewVisibility(R.id.widgetUpdateButton, View.VISIBLE);
        rv.setViewVisibility(R.id.widgetItemLayout, View.VISIBLE);
        rv.setTextViewText(R.id.emptyView, getString(R.string.general_loading));
        rv.setTextViewText(R.id.widgetStationTextView, name.toUpperCase());
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.updateAppWidget(appWidgetId, rv);

    }

    private void cancelPendingUpdate(int widgetId) {
        // Removing the task as well as cancelling it keeps dead tasks out of mTimerTasks. An id
        // with nothing pending is a no-op.
        TimerTask pending = mTimerTasks.remove(widgetId);
        if (pending != null) {
            pending.cancel();
        }
    }

    /**
     * Ends the loading state: the bar is hidden and the update button comes back.
     */
    private void resetLoadingBar(final int widgetId) {
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget);
        rv.setViewVisibility(R.id.widgetLoadingBar, View.INVISIBLE);
        rv.setViewVisibility(R.id.widgetUpdateButton, View.VISIBLE);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.updateAppWidget(widgetId, rv);
    }

    /**
     * Reverse of resetLoadingBar, plus the loading text, shown while a manual refresh is running.
     */
    private void putWidgetInLoadingState(final int widgetId) {
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget);
        rv.setViewVisibility(R.id.widgetLoadingBar, View.VISIBLE);
        rv.setViewVisibility(R.id.widgetUpdateButton, View.INVISIBLE);
        rv.setTextViewText(R.id.emptyView, getString(R.string.general_loading));
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.updateAppWidget(widgetId, rv);
    }

    /**
     * Switches the factory to arrivals at the first train. It then styles the tabs so the arrival
     * tab is white with red text and the departure tab is red with light red text.
     */
    private void displayArrivals(int appWidgetId) {
        if (appWidgetId != INVALID_WIDGET_ID) {
            ViewsFactory factory = mViewFactoriesMap.get(Integer.valueOf(appWidgetId));
            if (factory != null) {
                RemoteViews rv = factory.displayArrivals();
                rv.setTextColor(R.id.widgetDepartureButton, getResources().getColor(R.color.lightRed));
                rv.setInt(R.id.widgetDepartureButton, "setBackgroundResource", R.drawable.tab_left_red_trains);
                rv.setTextColor(R.id.widgetArrivalButton, getResources().getColor(R.color.red));
                rv.setInt(R.id.widgetArrivalButton, "setBackgroundResource", R.drawable.tab_right_white_trains);
                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                manager.updateAppWidget(appWidgetId, rv);
            }
        }
    }

    /**
     * Mirror of displayArrivals: the departure tab becomes the white, red-text one.
     */
    private void displayDepartures(int appWidgetId) {
        if (appWidgetId != INVALID_WIDGET_ID) {
            ViewsFactory factory = mViewFactoriesMap.get(Integer.valueOf(appWidgetId));
            if (factory != null) {
                RemoteViews rv = factory.displayDepartures();
                rv.setTextColor(R.id.widgetDepartureButton, getResources().getColor(R.color.red));
                rv.setInt(R.id.widgetDepartureButton, "setBackgroundResource", R.drawable.tab_left_white_trains);
                rv.setTextColor(R.id.widgetArrivalButton, getResources().getColor(R.color.lightRed));
                rv.setInt(R.id.widgetArrivalButton, "setBackgroundResource", R.drawable.tab_right_red_trains);
                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                manager.updateAppWidget(appWidgetId, rv);
            }
        }
    }

    /**
     * Hides the train item and puts the no-network text into emptyView.
     */
    private void displayError(final int widgetId) {
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget);
        rv.setViewVisibility(R.id.widgetItemLayout, View.INVISIBLE);
        rv.setTextViewText(R.id.emptyView, getString(R.string.general_no_network));

        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.updateAppWidget(widgetId, rv);
    }

    /**
     * Handles failed requests the same way as onCallResult, with the same lookup, name refresh and
     * rescheduling, so a failing network is retried after each widget's interval.
     */
    @Override
    public boolean onCallError(Request r, RequestError error) {
        if (mRequestList.contains(r)) {
            mRequestList.remove(r);
            try {
                List<Widget> widgetList = DatabaseHelper.getList(Widget.class, "uic",
                        (String) r.getParameters().get("uic"));
                if (widgetList != null) {
                    for (int i = 0; i < widgetList.size(); i++) {
                        final int widgetId = widgetList.get(i).getWidgetId();
                        if (mViewFactoriesMap.get(widgetId) != null) {
                            updateStaticContent(widgetList.get(i).getName(), widgetId);
                        }
                        cancelPendingUpdate(widgetId);
                        mTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                performUpdate(widgetId);
                            }
                        };
                        if (widgetList.get(i).getUpdateInterval().getInterval() > 0) {
                            mTimer.schedule(mTimerTask, widgetList.get(i).getUpdateInterval().getInterval());
                            mTimerTasks.put(widgetId, mTimerTask);
                        }
                        // displayError runs after resetLoadingBar, so the no-network message is
                        // the last update applied.
                        resetLoadingBar(widgetId);
                        displayError(widgetId);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onFinishAllRequest() {
        // Takes no action when Caller reports that all requests are finished.
        return false;
    }
    

    /**
     * Looks up the stored Widget row by id and requests its station by uic and mCurrentDisplay.
     * The Request is kept so the callbacks can recognise it. Widgets without a stored row are
     * ignored. This runs on the main thread or on mTimer's thread.
     */
    private void performUpdate(int appWidgetId) {
        if (appWidgetId != INVALID_WIDGET_ID) {
            try {
                Widget widget = DatabaseHelper.get(Widget.class, "widgetId", String.valueOf(appWidgetId));
                if (widget != null) {
                    mRequestList.add(Caller.getInstance().callStationWS(widget.getUic(), mCurrentDisplay));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Per-widget display state: the last Station received, which list is shown, and the index of
     * the shown train. Every public method returns a full RemoteViews for the current train built
     * by setViewAt.
     */
    class ViewsFactory {
        private Station mStation;
        /**
         * True shows arrivals with their origin; false shows departures with their destination.
         */
        private boolean mIsDisplaingArrivals = false;
        /**
         * Index into at most the first 10 trains of the shown list.
         */
        private int mCurrentPosition = 0;
        private Context mContext;
        private int mAppWidgetId;

        public ViewsFactory(Context applicationContext, int appWidgetId) {
            mContext = applicationContext;
            mAppWidgetId = appWidgetId;
        }

        /**
         * Moves one train forward but stops at the last of the first ten. With 3 trains at index 2
         * it goes to 3, then back to 2; with 15 trains index 9 stays 9; an empty list gives 0.
         * Without a station the index is unchanged.
         */
        public RemoteViews displayNext() {
            List<Train> trainsList;
            if (mStation != null) {
                mCurrentPosition++;
                if (mIsDisplaingArrivals) {
                    trainsList = mStation.getArrivals();
                } else {
                    trainsList = mStation.getDepartures();
                }
                if (mCurrentPosition >= trainsList.size() || mCurrentPosition >= 10) {
                    // stay on the last displayed train
                    mCurrentPosition = Math.max(Math.min(trainsList.size(), 10) - 1, 0);
                }
            }

            return setViewAt(mCurrentPosition);
        }

        /**
         * Moves one train back, never below 0. The size check makes no difference, because both
         * branches reset the index to 0.
         */
        public RemoteViews displayPrevious() {
            List<Train> trainsList;
            if (mStation != null) {
                mCurrentPosition--;
                if (mIsDisplaingArrivals) {
                    trainsList = mStation.getArrivals();
                } else {
                    trainsList = mStation.getDepartures();
                }
                if (mCurrentPosition < 0) {
                    if (trainsList.size() >= 10) {
                        mCurrentPosition = 0;
                    } else {
                        mCurrentPosition = 0;
                    }
                }
            }
            return setViewAt(mCurrentPosition);
        }

        /**
         * Without a station, or with an empty list, only the bare layout is returned. position
         * must lie within the first min(size, 10) trains, or get throws IndexOutOfBoundsException.
         */
        public RemoteViews setViewAt(int position) {
            // we construct the remote views
            final RemoteViews rv;
            if (mStation != null) {

                rv = new RemoteViews(mContext.getPackageName(), R.layout.widget);
                List<Train> trainsList;
                if (mIsDisplaingArrivals) {
                    trainsList = mStation.getArrivals();
                } else {
                    trainsList = mStation.getDepartures();
                }

                // On garde les 10 premiers
                if (trainsList != null) {
                    if (trainsList.size() >= 10) {
                        // subList gives a view of the first ten trains, not a copy.
                        trainsList = trainsList.subList(0, 10);
                    }
                }
                if (mStation != null && trainsList.size() > 0) {
                    
                    // Minutes until the train choose the wording. 0 gives the "soon" text with the
                    // time only. 1 to 59 adds the minutes, so 12 gives the time plus 12. Negative
                    // values or 60 and more use the short text with the time alone.
                    int timeToTrain = trainsList.get(position).getTimeToTrain();
    
                    if (timeToTrain == 0) {
                        rv.setTextViewText(R.id.widgetHourTextView, Html.fromHtml(getString(
                                mIsDisplaingArrivals ? R.string.widget_hour_arrive_info_soon
                                        : R.string.widget_hour_info_soon, trainsList.get(position).getStringifiedDate())));
                    } else if (timeToTrain <= 59 && timeToTrain >=0) {
                        rv.setTextViewText(R.id.widgetHourTextView, Html.fromHtml(getString(
                                mIsDisplaingArrivals ? R.string.widget_hour_arrive_info
                                        : R.string.widget_hour_info, trainsList.get(position).getStringifiedDate(),
                                timeToTrain)));
                    } else {
                        rv.setTextViewText(R.id.widgetHourTextView, Html.fromHtml(getString(
                                R.string.widget_hour_info_short, trainsList.get(position).getStringifiedDate())));
                    }
                    // destination ou origine
                    if (mIsDisplaingArrivals) {
                        rv.setTextViewText(R.id.widgetDestinationTextView, Html.fromHtml(getString(
                                R.string.widget_origin, trainsList.get(position).getOrigin())));
                    } else {
                        rv.setTextViewText(R.id.widgetDestinationTextView, Html.fromHtml(getString(
                                R.string.widget_destination, trainsList.get(position).getDestination())));
                    }
                    rv.setTextViewText(R.id.widgetWayTextView,
                            Html.fromHtml(getString(R.string.widget_way, trainsList.get(position).getWay())));
                    rv.setTextViewText(R.id.widgetTrainTextView, Html.fromHtml(getString(R.string.widget_train_number,
                            trainsList.get(position).getMode(), trainsList.get(position).getNumber())));
                    rv.setInt(R.id.widgetItemLayout, "setBackgroundResource", R.drawable.widget_item_white_selector);
    
                    // Composition de l'intent sur le clic sur l'item
                    Intent trainIntent = new Intent(mContext, RootActivity.class);
                    // Intent equality compares data but not extras, and request code 0 is shared.
                    // The per-widget data URI therefore gives each widget its own PendingIntent,
                    // and FLAG_UPDATE_CURRENT replaces that one's extras.
                    trainIntent.setData(Uri.fromParts("content", String.valueOf(mAppWidgetId), null));
                    trainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    trainIntent.setAction("com.renvibex.androidapp.widgets_train_clicked");
                    Bundle bundle = new Bundle();
                    // Lets the Station parcelable be read back from the bundle.
                    bundle.setClassLoader(Station.class.getClassLoader());
                    // The whole station, position and list mode let RootActivity open the exact
                    // train that was tapped.
                    bundle.putParcelable("com.renvibex.androidapp.widgets_station_data", mStation);
                    bundle.putInt("com.renvibex.androidapp.widgets_train_position", position);
                    bundle.putBoolean("com.renvibex.androidapp.widgets_displaying_arrivals", mIsDisplaingArrivals);
                    trainIntent.putExtra("com.renvibex.androidapp.widgets_bundle", bundle);
                    PendingIntent trainPendingIntent = PendingIntent.getActivity(mContext, 0, trainIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    rv.setOnClickPendingIntent(R.id.widgetItemLayout, trainPendingIntent);
                    setupDisturbance(trainsList.get(position).getEvent(), rv);
                }  
            } else {
                rv = new RemoteViews(mContext.getPackageName(), R.layout.widget);
            }
            return rv;
        }

        public RemoteViews displayArrivals() {
            // Switching lists always restarts at the first train, since the old index may be past
            // the end of the other list.
            mIsDisplaingArrivals = true;
            mCurrentPosition = 0;
            return setViewAt(mCurrentPosition);
        }

        public RemoteViews displayDepartures() {
            mIsDisplaingArrivals = false;
            mCurrentPosition = 0;
            return setViewAt(mCurrentPosition);
        }

        public RemoteViews setStation(Station station) {
            mStation = station;
            // A new station always starts at its first train.
            mCurrentPosition = 0;
            return setViewAt(mCurrentPosition);
        }

        public RemoteViews setDepartures(List<Train> departures) {
            // Requires a station already held; onCallResult checks getStation before calling this
            // or setArrivals. This changes the held station's own list.
            mStation.setDepartures(departures);
            mCurrentPosition = 0;
            return setViewAt(mCurrentPosition);
        }

        public RemoteViews setArrivals(List<Train> arrivals) {
            mStation.setArrivals(arrivals);
            mCurrentPosition = 0;
            return setViewAt(mCurrentPosition);
        }

        public Station getStation() {
            return mStation;
        }
        
        protected void setupDisturbance(Event event, RemoteViews rv) {
            // Cas d'une perturbation
            if (event != null && event.getEventType() != null && event.getEventType() != EventType.NORMAL) {
                rv.setViewVisibility(R.id.disruptionMessage, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.disruptionMessage, View.GONE);
            }
        }
    }
}
