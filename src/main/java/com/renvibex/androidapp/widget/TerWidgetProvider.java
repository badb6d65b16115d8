/*
 * Adds list-view wiring to the station widget set up by AbstractStationWidgetProvider: rows come
 * from the given adapter intent, and tapping a row opens RootActivity for that widget.
 */
package com.renvibex.androidapp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;

public class TerWidgetProvider extends AbstractStationWidgetProvider {

    @Override
    protected void complementarySetup(final RemoteViews rv, final int appWidgetId, final Context context,
            Intent intent) {

        rv.setRemoteAdapter(appWidgetId, R.id.widgetListView, intent);

        Intent trainIntent = new Intent(context, RootActivity.class);
        // The per-widget data URI keeps each widget's PendingIntent distinct, since request code 0
        // is shared.
        trainIntent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
        trainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        trainIntent.setAction("com.renvibex.androidapp.widgets_train_clicked");

        trainIntent.putExtra("appWidgetId", appWidgetId);
        PendingIntent trainPendingIntent = PendingIntent.getActivity(context, 0, trainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Acts as a template that each row's fill-in intent completes.
        rv.setPendingIntentTemplate(R.id.widgetListView, trainPendingIntent);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Makes the list adapter reload its rows straight away.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetListView);
    }

}
