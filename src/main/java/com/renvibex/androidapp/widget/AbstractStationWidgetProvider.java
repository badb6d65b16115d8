/*
 * Builds and refreshes home-screen station widgets, and deletes a widget's stored record when it
 * is removed. For each widget id, onUpdate starts a background service and builds click targets
 * for the logo, refresh, departures, arrivals and station name. It labels the station from the
 * stored Widget row and lets a subclass add views through complementarySetup. It then pushes the
 * finished RemoteViews to the AppWidgetManager.
 */
package com.renvibex.androidapp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.activities.SplashActivity;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidlib.model.Widget;

import java.sql.SQLException;
import java.util.ArrayList;

public abstract class AbstractStationWidgetProvider extends AppWidgetProvider {

	/**
	 * Runs for each widget after the shared click targets and label are set and before
	 * updateAppWidget, so views set here go out in the same push; widgetServiceIntent still
	 * carries that widget's data URI.
	 */
	protected abstract void complementarySetup(RemoteViews views, int widgetId, Context context, Intent widgetServiceIntent);

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Guards against an empty array; only the Widget row for the first id is deleted, matched
		// by its decimal string, e.g. id 42 matches widgetId "42".
		if (appWidgetIds.length > 0) {
			DatabaseHelper.delete(Widget.class, "widgetId", String.valueOf(appWidgetIds[0]));
		}
	}

	/**
	 * Method to exec on update
	 */
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		final int N = appWidgetIds.length;
		Class clazz;
		// The class chosen here receives both the start request and the refresh, departures and
		// arrivals clicks.
		if (UIUtils.isHoneycombOrSuperior()) {
			clazz = TerWidgetService.class;
		} else {
			clazz = CompatTerWidgetService.class;
		}
		final Intent widgetServiceIntent = new Intent(context, clazz);
		// The extra needs an ArrayList of Integer, so the int array is boxed; every service start
		// carries the full list of ids.
		final ArrayList<Integer> widgetsIds = new ArrayList<>();
		for (int i = 0; i < appWidgetIds.length; i++) {
			widgetsIds.add(appWidgetIds[i]);
		}
		widgetServiceIntent.putIntegerArrayListExtra("com.renvibex.androidapp.widgets_ids", widgetsIds);
		for (int i = 0; i < N; i++) {
			final int widgetId = appWidgetIds[i];
			// One Intent is reused: its data is overwritten before each startService, e.g.
			// content:7 for widget 7, so each start names the current widget.
			widgetServiceIntent.setData(Uri.fromParts("content", String.valueOf(widgetId), null));
			context.startService(widgetServiceIntent);

			final Intent logoIntent = new Intent(context, SplashActivity.class);
			final PendingIntent showAppIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, logoIntent, 0 /* no flags */);

			final Intent updateIntent = new Intent(context, clazz);
			updateIntent.setAction("com.renvibex.androidapp.widgets_update_clicked");
			// Intent equality compares data, so the per-widget URI keeps pending intents that
			// share a request code and action separate for each widget.
			updateIntent.setData(Uri.fromParts("content", String.valueOf(widgetId), null));
			final PendingIntent updateWidgetIntent = PendingIntent.getService(context, 0 /* no requestCode */, updateIntent, 0 /* no flags */);

			final Intent departuresIntent = new Intent(context, clazz);
			departuresIntent.setAction("com.renvibex.androidapp.widgets_departures");
			departuresIntent.setData(Uri.fromParts("content", String.valueOf(widgetId), null));
			final PendingIntent departuresWidgetIntent = PendingIntent.getService(context, 1, departuresIntent, 0 /* no flags */);

			final Intent arrivalsIntent = new Intent(context, clazz);
			arrivalsIntent.setAction("com.renvibex.androidapp.widgets_arrivals");
			arrivalsIntent.setData(Uri.fromParts("content", String.valueOf(widgetId), null));
			final PendingIntent arrivalsWidgetIntent = PendingIntent.getService(context, 2, arrivalsIntent, 0 /* no flags */);

			final Intent stationIntent = new Intent(context, RootActivity.class);
			stationIntent.setAction("com.renvibex.androidapp.widgets_station_clicks");
			stationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			stationIntent.setData(Uri.fromParts("content", String.valueOf(widgetId), null));
			// FLAG_UPDATE_CURRENT lets a later update refresh an existing matching pending intent;
			// CLEAR_TOP with SINGLE_TOP reuses a RootActivity already on top instead of stacking
			// another.
			final PendingIntent stationActivityIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, stationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Get the layout for the App Widget and attach an on-click listener
			// to the button
			final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
			views.setOnClickPendingIntent(R.id.widgetLogoButton, showAppIntent);
			views.setOnClickPendingIntent(R.id.widgetUpdateButton, updateWidgetIntent);
			views.setOnClickPendingIntent(R.id.widgetDepartureButton, departuresWidgetIntent);
			views.setOnClickPendingIntent(R.id.widgetArrivalButton, arrivalsWidgetIntent);
			views.setOnClickPendingIntent(R.id.widgetStationTextView, stationActivityIntent);

			// On a lookup error or a missing row, the label keeps the layout's default text and
			// the widget is still updated.
			try {
				final Widget widget = DatabaseHelper.get(Widget.class, "widgetId", String.valueOf(widgetId));
				if (widget != null) {
					views.setTextViewText(R.id.widgetStationTextView, widget.getName());
				}
			} catch (SQLException e) {
				// No need to display an error
			}

			complementarySetup(views, widgetId, context, widgetServiceIntent);

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}
}
