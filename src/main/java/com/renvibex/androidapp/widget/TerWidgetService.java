/*
 * Keeps home-screen widgets showing the departures or arrivals of a station. On creation it reads
 * the saved Widget rows, draws each one in a loading state and sends a station request through the
 * Caller singleton. Results arrive in onCallResult and errors in onCallError; both match widgets
 * by the request's "uic" parameter, update that widget's ListRemoteViewsFactory in
 * mViewFactoriesMap, push rebuilt RemoteViews and schedule the next refresh on one shared Timer.
 * Button clicks come back as intents to onStartCommand, with the widget id carried as the
 * scheme-specific part of a "content" URI. mCurrentAction and mCurrentDisplay are shared by the
 * whole service, so the last tab clicked decides which list the next request fetches for every
 * widget.
 */
package com.renvibex.androidapp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.activities.SplashActivity;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.util.UIUtils;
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

/**
 * Class to update the widget
 * 
 */
public class TerWidgetService extends RemoteViewsService implements
		Caller.OnCallerResultListener {

	/**
	 * Sentinel id checked by performUpdate, displayArrivals and displayDepartures; those methods
	 * do nothing for this value.
	 */
	private final static int INVALID_WIDGET_ID = -1;

	/**
	 * Delay in milliseconds (one minute) before onCallError retries. It is used in place of the
	 * widget's own update interval.
	 */
	private final static int ERROR_RETRY_INTERVAL = 60000;

	/**
	 * One Timer thread runs every scheduled refresh. onDestroy cancels it, which drops all pending
	 * refreshes.
	 */
	private Timer mTimer;

	/**
	 * Holds one of the three action strings. onCallResult reads it to decide whether a result
	 * replaces the whole Station or only its arrivals or departures.
	 */
	private String mCurrentAction;

	/**
	 * Localised data-kind string passed to callStationWS in performUpdate. Tab clicks set it, so
	 * it selects the list that the next request fetches for any widget.
	 */
	private String mCurrentDisplay;

	/**
	 * Holds only the most recently created task; the lookup used for cancellation is mTimerTasks.
	 */
	private TimerTask mTimerTask;
	/**
	 * Keeps at most one pending refresh per widget id, because cancelPendingUpdate removes and
	 * cancels the old entry before a new one is put.
	 */
	private HashMap<Integer, TimerTask> mTimerTasks = new HashMap<Integer, TimerTask>();

	/**
	 * Requests sent by this service. Callbacks for requests not in this list return false, so
	 * results for other listeners of the shared Caller are ignored. An entry is removed as soon as
	 * its result or error arrives.
	 */
	private List<Request> mRequestList = Collections.synchronizedList(new ArrayList<Request>());

	/**
	 * Filled by onGetViewFactory, keyed by the widget id parsed from the intent URI. A lookup
	 * returns null until the launcher has asked for that widget's factory, and the callers here
	 * check for that.
	 */
	private HashMap<Integer, ListRemoteViewsFactory> mViewFactoriesMap = new HashMap<Integer, ListRemoteViewsFactory>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// The Timer must exist before the first results come back, because their handlers schedule
		// on it.
		mTimer = new Timer();

		// Departures is the default tab when the service starts.
		mCurrentAction = "com.renvibex.androidapp.widgets_departures";
		mCurrentDisplay = getString(R.string.wsDataDepartures);

		// Registered before the requests below are sent, so their results can reach onCallResult.
		Caller.getInstance().addOnCallerResultListener(this);

		// We recover the widgets from database and update those widgets
		List<Widget> widgetsList = DatabaseHelper.getList(Widget.class);
		if (widgetsList != null) {
			for (int i = 0; i < widgetsList.size(); i++) {
				// We rebuild the view for the Widget
				rebuildView(widgetsList.get(i).getWidgetId(), false, true);

				// Pushes a view with the loading bar shown and the list hidden, and with no click
				// intents on the tab buttons until a result or error arrives.
				putWidgetInLoadingState(widgetsList.get(i).getWidgetId());

				// and we refresh each data
				performUpdate(widgetsList.get(i).getWidgetId());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mTimer != null) {
			// Cancelling the timer drops every scheduled refresh, so no TimerTask calls
			// performUpdate after destruction.
			mTimer.cancel();
		}
		// Unregistering keeps late Caller results from reaching this instance.
		Caller.getInstance().removeOnCallerResultListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Each saved widget's layout is rebuilt in the state with neither loading nor error.
		List<Widget> widgetsList = DatabaseHelper.getList(Widget.class);
		if (widgetsList != null) {
			for (int i = 0; i < widgetsList.size(); i++) {
				rebuildView(widgetsList.get(i).getWidgetId(), false, false);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The intent is null when the system restarts this sticky service, so all handling is
		// skipped in that case.
		if (intent != null) {
			// An intent with data but no action is a plain refresh. For example, data "content:42"
			// has scheme-specific part "42", which gives performUpdate(42).
			if (intent.getData() != null && intent.getAction() == null) {
				// Intent without action: update the widget's data
				performUpdate(Integer.valueOf(intent.getData()
						.getSchemeSpecificPart()));
			}

			// Departures tab click. It switches the service-wide mode first, so any request sent
			// here fetches departures.
			if ("com.renvibex.androidapp.widgets_departures".equals(intent.getAction())) {

				// We clicked on departure button
				mCurrentAction = "com.renvibex.androidapp.widgets_departures";
				mCurrentDisplay = getString(R.string.wsDataDepartures);

				// Only request an update when no departures are present yet
				ListRemoteViewsFactory tmpFactory = mViewFactoriesMap.get(
						Integer.valueOf(intent.getData()
								.getSchemeSpecificPart()));
				// Only a widget whose factory already holds a Station is redrawn. Before the first
				// result, a tab click only changes mCurrentAction and mCurrentDisplay.
				Station tmp = tmpFactory != null ? tmpFactory.getStation() : null;
				if (tmp != null) {
					List<Train> departures = mViewFactoriesMap.get(
							Integer.valueOf(intent.getData()
									.getSchemeSpecificPart())).getStation()
							.getDepartures();
					// Data is fetched only when the list is null or empty. displayDepartures runs
					// in either case, so cached trains show at once and a fetched list replaces
					// them when the result arrives.
					if (departures == null || departures.isEmpty()) {
						performUpdate(Integer.valueOf(intent.getData()
								.getSchemeSpecificPart()));
					}
					displayDepartures(Integer.valueOf(intent.getData()
							.getSchemeSpecificPart()));
				}

			} else if ("com.renvibex.androidapp.widgets_arrivals".equals(intent
					.getAction())) {

				// We clicked on arrivals button
				mCurrentAction = "com.renvibex.androidapp.widgets_arrivals";
				mCurrentDisplay = getString(R.string.wsDataArrivals);

				// Only request an update when no arrivals are present yet
				ListRemoteViewsFactory tmpFactory = mViewFactoriesMap.get(
						Integer.valueOf(intent.getData()
								.getSchemeSpecificPart()));
				// Mirrors the departures branch for arrivals: same factory and Station checks,
				// fetch only when empty, then switch the tab.
				Station tmp = tmpFactory != null ? tmpFactory.getStation() : null;
				if (tmp != null) {
					List<Train> arrivals = mViewFactoriesMap.get(
							Integer.valueOf(intent.getData()
									.getSchemeSpecificPart())).getStation()
							.getArrivals();
					if (arrivals == null || arrivals.isEmpty()) {
						performUpdate(Integer.valueOf(intent.getData()
								.getSchemeSpecificPart()));
					}
					displayArrivals(Integer.valueOf(intent.getData()
							.getSchemeSpecificPart()));
				}

			} else if ("com.renvibex.androidapp.widgets_update_clicked".equals(intent
					.getAction())) {

				// We have clicked on the update button

				if (intent.getData() != null) {
					// Display the loading icon on the widget
					mCurrentAction = "com.renvibex.androidapp.widgets_update_clicked";

					// The loading state is pushed first, so the tab buttons lose their click
					// intents while the request is in flight. Because mCurrentAction is now the
					// update action, onCallResult will replace the whole Station rather than a
					// single list.
					putWidgetInLoadingState(Integer.valueOf(intent.getData()
							.getSchemeSpecificPart()));

					performUpdate(Integer.valueOf(intent.getData()
							.getSchemeSpecificPart()));
				}
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed, with the null
		// intent handled above.
		return START_STICKY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCallResult(final Request request, Object callResult) {

		// Returns true only for this service's own requests that have a non-null result. Any other
		// call returns false and changes nothing.
		if (mRequestList.contains(request) && callResult != null) {
			mRequestList.remove(request);
			// The result is cast to Station, so a result of any other type throws
			// ClassCastException here.
			final Station station = (Station) callResult;

			try {
				// We now update the widgets of this station
				List<Widget> widgetList = DatabaseHelper.getList(Widget.class,
						"uic", (String) request.getParameters().get(
								"uic"));
				// Every saved widget with the request's "uic" gets the same result, so two widgets
				// on one station share one request.
				if (widgetList != null) {
					for (int i = 0; i < widgetList.size(); i++) {

						final int widgetId = widgetList.get(i).getWidgetId();
						// A widget without a factory gets no state change, but its static view is
						// still pushed and its next refresh is still scheduled.
						if (mViewFactoriesMap.get(widgetId) != null) {
							mViewFactoriesMap.get(widgetId).setInError(false);
							mViewFactoriesMap.get(widgetId).setIsLoading(false);
							// Merge rule. When a tab action is current and a Station is already
							// cached, only that tab's list is copied into it and the other list is
							// kept. For example, with arrivals current, only
							// setArrivals(station.getArrivals()) runs. After an update click, or
							// on a widget's first result, the whole Station object is replaced.
							if (!mCurrentAction
									.equals("com.renvibex.androidapp.widgets_update_clicked")
									&& mViewFactoriesMap.get(widgetId)
											.getStation() != null) {
								if (mCurrentAction
										.equals("com.renvibex.androidapp.widgets_arrivals")) {
									mViewFactoriesMap.get(widgetId)
											.getStation()
											.setArrivals(station.getArrivals());
								} else if (mCurrentAction
										.equals("com.renvibex.androidapp.widgets_departures")) {
									mViewFactoriesMap.get(widgetId)
											.getStation()
											.setDepartures(
													station.getDepartures());
								}
							} else {
								mViewFactoriesMap.get(widgetId).setStation(
										station);
							}

						}

						// Update the static content
						updateStaticContent(widgetList.get(i).getName(),
								widgetId);

						// We fire task to update again the data
						cancelPendingUpdate(widgetId);
						// The earlier pending refresh for this widget was just cancelled, so only
						// this task stays scheduled. The task captures the final widgetId.
						mTimerTask = new TimerTask() {

							@Override
							public void run() {
								performUpdate(widgetId);
							}
						};

						// The stored interval is used as a one-shot delay in milliseconds. The
						// next result schedules the following refresh, which forms a repeating
						// chain.
						long interval = widgetList.get(i).getUpdateInterval()
								.getInterval();

						// An interval of zero or less schedules no automatic refresh and stores
						// nothing in mTimerTasks.
						if (interval > 0) {
							mTimer.schedule(mTimerTask, interval);
							mTimerTasks.put(widgetId, mTimerTask);
						}
					}
				}
			} catch (final SQLException e) {
				// On a database error the trace is printed. The request has already been removed
				// from mRequestList, and the call still reports it as handled.
				e.printStackTrace();
			}

			return true;
		}
		return false;
	}

	private void cancelPendingUpdate(int widgetId) {
		// Removing before cancelling keeps finished or cancelled tasks out of the map. A widget
		// with nothing pending is a no-op.
		TimerTask pending = mTimerTasks.remove(widgetId);
		if (pending != null) {
			pending.cancel();
		}
	}

	private void updateStaticContent(String widgetName, int widgetId) {
		// Built with neither loading nor error, then pushed. notifyAppWidgetViewDataChanged makes
		// the list query the factory's count and rows again.
		RemoteViews rv = rebuildView(widgetId, false, false);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(widgetId, rv);
		manager.notifyAppWidgetViewDataChanged(widgetId,
				R.id.widgetListView);
	}

	private void putWidgetInLoadingState(int widgetId) {
		// Same push as updateStaticContent but with isLoading true: the loading bar shows, the
		// list and update button are hidden, and the tab buttons get no click intents.
		RemoteViews rv = rebuildView(widgetId, false, true);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(widgetId, rv);
		manager.notifyAppWidgetViewDataChanged(widgetId,
				R.id.widgetListView);
	}

	private void displayArrivals(int widgetId) {

		if (widgetId != INVALID_WIDGET_ID) {

			ListRemoteViewsFactory factory = mViewFactoriesMap.get(widgetId);
			if (factory != null) {
				// The factory is switched before the list is told to refresh, so the rows it reads
				// are arrivals. The view is rebuilt from the factory's own error and loading
				// flags, so switching tabs keeps those states.
				factory.displayArrivals();
				RemoteViews rv = rebuildView(widgetId, factory.isInError(),
						factory.isLoading());

				// Change style of the button
				rv.setTextColor(
						R.id.widgetDepartureButton,
						this.getResources().getColor(
								R.color.lightRed));
				// Arrivals is the active tab here, so departures gets the red background with
				// light-red text and arrivals the white background with red text.
				// displayDepartures swaps the two.
				rv.setInt(R.id.widgetDepartureButton, "setBackgroundResource",
						R.drawable.tab_left_red_trains);

				rv.setTextColor(
						R.id.widgetArrivalButton,
						this.getResources().getColor(
								R.color.red));
				rv.setInt(R.id.widgetArrivalButton, "setBackgroundResource",
						R.drawable.tab_right_white_trains);

				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(widgetId, rv);
				manager.notifyAppWidgetViewDataChanged(widgetId,
						R.id.widgetListView);
			}
		}
	}

	private void displayDepartures(int widgetId) {

		if (widgetId != INVALID_WIDGET_ID) {

			ListRemoteViewsFactory factory = mViewFactoriesMap.get(widgetId);
			if (factory != null) {
				// Mirror of displayArrivals: the factory shows departures, and the departures tab
				// takes the white, active style.
				factory.displayDepartures();
				RemoteViews rv = rebuildView(widgetId, factory.isInError(),
						factory.isLoading());

				// Change style of the button
				rv.setTextColor(R.id.widgetDepartureButton, this.getResources()
						.getColor(R.color.red));
				rv.setInt(R.id.widgetDepartureButton, "setBackgroundResource",
						R.drawable.tab_left_white_trains);

				rv.setTextColor(
						R.id.widgetArrivalButton,
						this.getResources().getColor(
								R.color.lightRed));
				rv.setInt(R.id.widgetArrivalButton, "setBackgroundResource",
						R.drawable.tab_right_red_trains);

				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(widgetId, rv);
				manager.notifyAppWidgetViewDataChanged(widgetId,
						R.id.widgetListView);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCallError(Request request, RequestError requestError) {
		// Unlike onCallResult, every error for this service's own requests is handled, whatever
		// the error.
		if (mRequestList.contains(request)) {
			mRequestList.remove(request);
			try {
				// We now update the widget (could be 2 widget with the same
				// station)
				List<Widget> widgetList = DatabaseHelper.getList(Widget.class,
						"uic", (String) request.getParameters().get(
								"uic"));
				if (widgetList != null) {
					for (int i = 0; i < widgetList.size(); i++) {
						final int widgetId = widgetList.get(i).getWidgetId();
						// Only widgets with a factory are marked in error and redrawn.
						// updateStaticContent first pushes a normal view, then displayError pushes
						// the no-network view, so the error view is the one that stays.
						if (mViewFactoriesMap.get(widgetId) != null) {
							mViewFactoriesMap.get(widgetId).setInError(true);
							mViewFactoriesMap.get(widgetId).setIsLoading(false);

							// Update the static content
							updateStaticContent(widgetList.get(i).getName(),
									widgetId);

							// Display the proper message
							displayError(widgetId);
						}

						// We fire task to update again the data
						cancelPendingUpdate(widgetId);
						// A retry is always scheduled after ERROR_RETRY_INTERVAL, whatever the
						// widget's own interval and whether or not it has a factory.
						mTimerTask = new TimerTask() {

							@Override
							public void run() {
								performUpdate(widgetId);
							}
						};

						mTimer.schedule(mTimerTask, ERROR_RETRY_INTERVAL);
						mTimerTasks.put(widgetId, mTimerTask);
					}
				}
			} catch (final SQLException e) {
				e.printStackTrace();
			}

			return true;
		}
		return false;
	}

	private void displayError(int widgetId) {

		// Built with error set and loading off, so the tab buttons keep their click intents and
		// the update button stays visible for a manual retry.
		RemoteViews rv = rebuildView(widgetId, true, false);
		rv.setViewVisibility(R.id.widgetListView, View.INVISIBLE);
		rv.setTextViewText(R.id.emptyView,
				getString(R.string.general_no_network));

		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(widgetId, rv);
		manager.notifyAppWidgetViewDataChanged(widgetId,
				R.id.widgetListView);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onFinishAllRequest() {
		// No extra work is done when the Caller reports that all requests have finished.
		return false;
	}

	/**
	 * Command to perform the update
	 * 
	 * @param widgetId
	 *            the widget to update
	 */
	private void performUpdate(int widgetId) {

		if (widgetId != INVALID_WIDGET_ID) {
			try {
				// The Widget row is looked up by its id passed as a string. A missing row is only
				// logged and sends no request.
				Widget widget = DatabaseHelper.get(Widget.class,
						"widgetId", String.valueOf(widgetId));

				if (widget == null) {
					BkLog.d("debugter", "widget = null");
				}

				if (widget != null) {

					// Only the factory's flag is set here, and no view is pushed. A timer-driven
					// refresh therefore does not show the loading bar, while the paths that call
					// putWidgetInLoadingState first do.
					if (mViewFactoriesMap.get(widget.getWidgetId()) != null) {
						mViewFactoriesMap.get(widget.getWidgetId()).setIsLoading(
								true);
					}

					// mCurrentDisplay at call time fixes which list is requested. The returned
					// Request is kept so that onCallResult and onCallError can recognise it.
					BkLog.d("debugter", "Run request");
					// Now we recover the train associated to the station
					mRequestList.add(Caller.getInstance().callStationWS(
							widget.getUic(), mCurrentDisplay));
				}
			} catch (final SQLException e) {
				// Problem with database
				e.printStackTrace();

			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// One factory per widget id, created when the list adapter set by rebuildView binds. A
		// later bind for the same id replaces the entry, along with its cached Station and flags.
		ListRemoteViewsFactory factory = new ListRemoteViewsFactory(this.getApplicationContext(), intent);
		mViewFactoriesMap.put(Integer.valueOf(intent.getData()
				.getSchemeSpecificPart()), factory);
		return factory;
	}

	/**
	 * Factory providing the train rows of the widget list
	 * 
	 * 
	 */
	class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

		/**
		 * Application context, used for the package name and for string lookups.
		 */
		private Context mContext;
		/**
		 * Null until the first result is stored; getCount returns 0 while it is null.
		 */
		private Station mStation;
		/**
		 * False means departures are shown. It is toggled only by displayArrivals and
		 * displayDepartures.
		 */
		private boolean mIsDisplaingArrivals = false;
		private boolean mIsLoading = false;
		private boolean mIsInError = false;

		public ListRemoteViewsFactory(Context applicationContext, Intent intent) {
			super();
			mContext = applicationContext;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			// No need
		}

		@Override
		public void onDestroy() {
			// No need
		}

		@Override
		public int getCount() {
			// Row count is capped at ten: 0 without a station, otherwise the smaller of ten and
			// the size of the active list. For example, 14 departures give 10, and 3 arrivals on
			// the arrivals tab give 3.
			int count = 10;
			if (mStation == null) {
				count = 0;
			} else {
				if (mIsDisplaingArrivals) {
					if (mStation.getArrivals().size() < 10) {
						count = mStation.getArrivals().size();
					}
				} else {
					if (mStation.getDepartures().size() < 10) {
						count = mStation.getDepartures().size();
					}
				}
			}
			return count;
		}

		@Override
		public long getItemId(int position) {
			// The position is the id, so hasStableIds holds only while the same list stays shown.
			return position;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Shown by the launcher in a row's place while getViewAt has not returned.
			RemoteViews loadingView = new RemoteViews(TerWidgetService.this.getPackageName(), R.layout.loading_view);
			return loadingView;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.item_widget_station);

			List<Train> trainsList;
			if (mIsDisplaingArrivals) {
				trainsList = mStation.getArrivals();
			} else {
				trainsList = mStation.getDepartures();
			}

			// The list is trimmed to its first ten trains to match getCount, so positions 0 to 9
			// index the same trains.
			if (trainsList != null && trainsList.size() >= 10) {
				trainsList = trainsList.subList(0, 10);
			}

			if (mStation != null) {
				// With 0 minutes, the "soon" string shows the time only. With 1 to 59 minutes, the
				// time and the minute count are shown, so 12 gives widget_hour_info with the date
				// and 12. With 60 or more, or a negative value, the short form shows the time
				// only.
				int minutes = trainsList.get(position).getTimeToTrain();
				if (minutes == 0) {
					rv.setTextViewText(
							R.id.widgetHourTextView,
							Html.fromHtml(TerWidgetService.this.getString(
									mIsDisplaingArrivals ? R.string.widget_hour_arrive_info_soon
											: R.string.widget_hour_info_soon,
									trainsList.get(position)
											.getStringifiedDate())));
				} else if (minutes <= 59 && minutes >= 0) {
					rv.setTextViewText(R.id.widgetHourTextView,
							Html.fromHtml(TerWidgetService.this.getString(
									mIsDisplaingArrivals ? R.string.widget_hour_arrive_info
											: R.string.widget_hour_info,
									trainsList.get(position)
											.getStringifiedDate(), minutes)));
				} else {
					rv.setTextViewText(
							R.id.widgetHourTextView,
							Html.fromHtml(TerWidgetService.this.getString(
									R.string.widget_hour_info_short,
									trainsList.get(position)
											.getStringifiedDate())));
				}
				// Arrival rows show where the train comes from, and departure rows where it goes.
				if (mIsDisplaingArrivals) {
					rv.setTextViewText(
							R.id.widgetDestinationTextView,
							Html.fromHtml(TerWidgetService.this.getString(
									R.string.widget_origin,
									trainsList.get(position).getOrigin())));
				} else {
					rv.setTextViewText(
							R.id.widgetDestinationTextView,
							Html.fromHtml(TerWidgetService.this.getString(
									R.string.widget_destination,
									trainsList.get(position).getDestination())));
				}
				rv.setTextViewText(
						R.id.widgetWayTextView,
						Html.fromHtml(TerWidgetService.this.getString(
								R.string.widget_way, trainsList.get(position)
										.getWay())));
				rv.setTextViewText(R.id.widgetTrainTextView,
						Html.fromHtml(TerWidgetService.this.getString(
								R.string.widget_train_number, trainsList
										.get(position).getMode(), trainsList
										.get(position).getNumber())));

				// Rows alternate backgrounds: positions 0, 2 and 4 are grey, and 1, 3 and 5 are
				// white.
				if (position % 2 == 0) {
					rv.setInt(R.id.widgetItemLayout, "setBackgroundResource",
							R.drawable.widget_item_grey_selector);
				} else {
					rv.setInt(R.id.widgetItemLayout, "setBackgroundResource",
							R.drawable.widget_item_white_selector);
				}

				// DISRUPTION
				setupDisturbance(trainsList.get(position).getEvent(), rv);

				Bundle extras = new Bundle();
				// The class loader is set so that the Parcelable Station can be rebuilt when the
				// bundle is read.
				extras.setClassLoader(Station.class.getClassLoader());
				extras.putParcelable("com.renvibex.androidapp.widgets_station_data", mStation);
				extras.putInt("com.renvibex.androidapp.widgets_train_position", position);
				extras.putBoolean("com.renvibex.androidapp.widgets_displaying_arrivals",
						mIsDisplaingArrivals);
				// The fill-in intent is merged into the template set by rebuildView on
				// widgetListView. It carries the whole Station, the row position and the tab flag,
				// so the tapped train can be found again.
				Intent fillInIntent = new Intent();
				fillInIntent.putExtra("com.renvibex.androidapp.widgets_bundle", extras);
				rv.setOnClickFillInIntent(R.id.widgetItemLayout, fillInIntent);
			}

			return rv;
		}

		public void displayArrivals() {
			mIsDisplaingArrivals = true;
		}

		public void displayDepartures() {
			mIsDisplaingArrivals = false;
		}

		public void setStation(Station station) {
			mStation = station;
		}

		public Station getStation() {
			return mStation;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		public boolean isLoading() {
			return mIsLoading;
		}

		/**
		 * The loading and error flags are read back by displayArrivals and displayDepartures when
		 * they rebuild the view.
		 */
		public void setIsLoading(boolean mIsLoading) {
			this.mIsLoading = mIsLoading;
		}

		public boolean isInError() {
			return mIsInError;
		}

		public void setInError(boolean mIsInError) {
			this.mIsInError = mIsInError;
		}

		/**
		 * Setup disturbance views
		 * 
		 * @param event
		 *            event
		 * @param rv
		 *            row views
		 */
		protected void setupDisturbance(final Event event, RemoteViews rv) {

			// If no event or event normal
			if (event == null || event.getEventType() == null
					|| event.getEventType() == EventType.NORMAL) {
				// With no event, no type, or a NORMAL type, both disruption views are hidden.
				rv.setViewVisibility(R.id.disruptionDetails, View.GONE);
				rv.setViewVisibility(R.id.disruptionMessage, View.GONE);
			} else {
				// Event is not null and is not normal type
				rv.setViewVisibility(R.id.disruptionMessage, View.VISIBLE);

				// Setup the message depending of the type of event
				if (event.getDelay() > 0 && (event.getEventType() == EventType.RETARD_OBSERVE
						|| event.getEventType() == EventType.RETARD_PROJETE)) {
					// Used only for a positive delay on a delay type. Under an hour, the minute
					// string gets the raw number, so 45 gives "45". From 60 up, the hour string
					// gets "XhYYmin": 75 gives 1 and 15, so "1h15min", and 125 gives "2h05min"
					// through the %02d padding.
					int stringResource = R.string.delay_observed_min;
					String duration = String.valueOf(event.getDelay());
					if (event.getDelay() > 59) {
						stringResource = R.string.delay_observed_hour;
						duration = (event.getDelay() / 60)
								+ "h"
								+ String.format("%02d", (event.getDelay() % 60))
								+ "min";
					}
					// Special case of delay message because of the number
					switch (event.getEventType()) {
					// Both delay types share the same wording. The default case cannot be reached,
					// because the condition above allows only these two types.
					case RETARD_OBSERVE:
						rv.setTextViewText(
								R.id.disruptionMessage,
								String.format(
										mContext.getString(stringResource),
										duration));
						break;

					case RETARD_PROJETE:
						rv.setTextViewText(
								R.id.disruptionMessage,
								String.format(
										mContext.getString(stringResource),
										duration));
						break;

					default:
						break;
					}

				} else {
					// Generic way to handle disruption message
					switch (event.getEventType()) {
					// The generic branch takes the non-delay types and also delay types whose
					// delay is zero or less, which get the plain delay string. Any other type sets
					// no text.
					case SUPPRESSION_TOTALE:
						rv.setTextViewText(R.id.disruptionMessage, mContext
								.getString(R.string.removed_completly));
						break;

					case SUPPRESSION_PARTIELLE:
						rv.setTextViewText(R.id.disruptionMessage, mContext
								.getString(R.string.removed_partially));
						break;

					case SUPPRESSION_DETOURNE:
						rv.setTextViewText(R.id.disruptionMessage,
								mContext.getString(R.string.rerouted));
						break;

					case PERTURBE:
						rv.setTextViewText(R.id.disruptionMessage,
								mContext.getString(R.string.disturbed));
						break;

					case RETARD_OBSERVE:
						rv.setTextViewText(
								R.id.disruptionMessage,
								mContext.getString(R.string.delay_observed_simple));
						break;

					case RETARD_PROJETE:
						rv.setTextViewText(
								R.id.disruptionMessage,
								mContext.getString(R.string.delay_observed_simple));
						break;

					default:
						break;
					}

				}

				// The reason line is shown only when details are non-empty, formatted into the
				// reason string.
				if (event.getDetails() != null
						&& event.getDetails().length() > 0) {
					rv.setViewVisibility(R.id.disruptionDetails, View.VISIBLE);
					rv.setTextViewText(
							R.id.disruptionDetails,
							String.format(mContext.getString(R.string.reason),
									event.getDetails()));
				} else {
					rv.setViewVisibility(R.id.disruptionDetails, View.GONE);
				}
			}
		}

	}

	/**
	 * Command to rebuild the widget view
	 * 
	 * @param appWidgetId
	 *            appWidgetId
	 * @return RemoteViews the corresponding remoteView
	 */
	@SuppressWarnings("rawtypes")
	private RemoteViews rebuildView(int appWidgetId, boolean isError,
			boolean isLoading) {

		Class classes;
		// When isHoneycombOrSuperior is false, all service intents below target
		// CompatTerWidgetService instead of this class.
		if (UIUtils.isHoneycombOrSuperior()) {
			classes = TerWidgetService.class;
		} else {
			classes = CompatTerWidgetService.class;
		}
		// Intents to display the list of data
		Intent servIntent = new Intent(this, classes);
		// The widget id travels as the scheme-specific part, so id 42 gives "content:42", which
		// onStartCommand and onGetViewFactory parse back. The per-widget data also keeps one
		// widget's PendingIntents apart from another's, since intent matching compares data.
		servIntent.setData(Uri.fromParts("content", String.valueOf(appWidgetId),
				null));

		Intent splashIntent = new Intent(this, SplashActivity.class);
		PendingIntent splashPendingIntent = PendingIntent.getActivity(this, 0,
				splashIntent, 0);

		// Intents to perform a refresh on the widget
		Intent updateIntent = new Intent(this, classes);
		updateIntent.setAction("com.renvibex.androidapp.widgets_update_clicked");
		updateIntent.setData(Uri.fromParts("content", String.valueOf(appWidgetId),
				null));
		// The service PendingIntents use request codes 0, 1 and 2 and differ in action, so the
		// update, departures and arrivals buttons each get their own intent.
		PendingIntent updatePendingIntent = PendingIntent.getService(this, 0,
				updateIntent, 0);

		// Intents to display the departures list
		Intent departureIntent = new Intent(this, classes);
		departureIntent.setAction("com.renvibex.androidapp.widgets_departures");
		departureIntent.setData(Uri.fromParts("content", String.valueOf(appWidgetId),
				null));
		PendingIntent departurePendingIntent = PendingIntent.getService(this,
				1, departureIntent, 0);

		// Intents to display the arrivals list
		Intent arrivalIntent = new Intent(this, classes);
		arrivalIntent.setAction("com.renvibex.androidapp.widgets_arrivals");
		arrivalIntent.setData(Uri.fromParts("content", String.valueOf(appWidgetId),
				null));
		PendingIntent arrivalPendingIntent = PendingIntent.getService(this, 2,
				arrivalIntent, 0);

		// Station selector
		Intent stationIntent = new Intent(this, RootActivity.class);
		stationIntent.setAction("com.renvibex.androidapp.widgets_station_clicks");
		stationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		stationIntent.setData(Uri.fromParts("content", String.valueOf(appWidgetId),
				null));
		// FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent instead of
		// keeping stale ones.
		PendingIntent stationPendingIntent = PendingIntent.getActivity(this, 0,
				stationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews rv = new RemoteViews(this.getPackageName(),
				R.layout.widget);
		rv.setOnClickPendingIntent(R.id.widgetLogoButton, splashPendingIntent);
		rv.setOnClickPendingIntent(R.id.widgetUpdateButton, updatePendingIntent);

		// While loading, the tab buttons get no click intent, so tabs cannot be switched until a
		// result or error redraws the widget.
		if (!isLoading) {
			rv.setOnClickPendingIntent(R.id.widgetDepartureButton,
					departurePendingIntent);
			rv.setOnClickPendingIntent(R.id.widgetArrivalButton,
					arrivalPendingIntent);
		}

		rv.setOnClickPendingIntent(R.id.widgetStationTextView,
				stationPendingIntent);

		// If loading we display the loading bar and remove
		// accesses to departures and arrivals
		if (isLoading) {
			rv.setViewVisibility(R.id.widgetLoadingBar, View.VISIBLE);
			rv.setViewVisibility(R.id.widgetUpdateButton, View.INVISIBLE);
			rv.setViewVisibility(R.id.widgetListView, View.INVISIBLE);
		} else {
			rv.setViewVisibility(R.id.widgetLoadingBar, View.INVISIBLE);
			rv.setViewVisibility(R.id.widgetUpdateButton, View.VISIBLE);
			rv.setViewVisibility(R.id.widgetListView, View.VISIBLE);
		}

		// We handle error differently depending of the state of the widget
		if (isError) {
			// Error takes precedence for the list: the list is hidden even when not loading, and
			// emptyView shows the no-network text instead of the loading text.
			rv.setTextViewText(R.id.emptyView,
					getString(R.string.general_no_network));
			rv.setViewVisibility(R.id.widgetListView, View.INVISIBLE);
		} else {
			rv.setTextViewText(R.id.emptyView, getString(R.string.general_loading));
			if (!isLoading) {
				rv.setViewVisibility(R.id.widgetListView, View.VISIBLE);
			}
		}
		
		// The station name is shown in upper case as the title. A missing row or a database error
		// leaves the layout's default text.
		try {
			Widget widget = DatabaseHelper.get(Widget.class, "widgetId",
					String.valueOf(appWidgetId));
			if (widget != null) {
				rv.setTextViewText(R.id.widgetStationTextView, widget.getName().toUpperCase());
			}
		} catch (SQLException e) {
			// Nothing to do here
		}

		// Binds the list to this service through servIntent, which is what leads to
		// onGetViewFactory for this widget id.
		rv.setRemoteAdapter(appWidgetId, R.id.widgetListView, servIntent);

		// Intent to launch train details template
		Intent radioClick = new Intent(this, RootActivity.class);
		radioClick.setData(Uri.fromParts("content", String.valueOf(appWidgetId),
				null));
		radioClick.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Template for row clicks. Each row's fill-in intent adds the bundle set in getViewAt, and
		// the widget id is also put in the extras.
		radioClick.setAction("com.renvibex.androidapp.widgets_train_clicked");
		radioClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent radioPendingIntent = PendingIntent.getActivity(this, 0,
				radioClick, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setPendingIntentTemplate(R.id.widgetListView, radioPendingIntent);

		return rv;
	}

}
