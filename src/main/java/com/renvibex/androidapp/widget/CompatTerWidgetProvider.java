/*
 * Adds previous and next arrow buttons to the station widget, each sending its own click action
 * for that widget to CompatTerWidgetService.
 */
package com.renvibex.androidapp.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.renvibex.androidapp.R;

public class CompatTerWidgetProvider extends AbstractStationWidgetProvider {

	@Override
	protected void complementarySetup(final RemoteViews views, final int widgetId, final Context ctx,
			final Intent widgetServiceIntent) {
		final Intent previousIntent = new Intent(ctx, CompatTerWidgetService.class);
		previousIntent.setAction("com.renvibex.androidapp.widgets_click_previous");
		previousIntent.setData(Uri.fromParts("content", String.valueOf(widgetId), null));
		// Request code 1, the action and the widget-specific data URI together keep this target
		// apart from the next button and from other widgets' arrows.
		final PendingIntent previousPendingIntent = PendingIntent.getService(ctx, 1,
				previousIntent, 0 /* no flags */);
		views.setOnClickPendingIntent(R.id.leftArrow, previousPendingIntent);

		final Intent nextIntent = new Intent(ctx, CompatTerWidgetService.class);
		nextIntent.setAction("com.renvibex.androidapp.widgets_click_next");
		// The widget id is the URI's scheme-specific part, e.g. content:7 for widget 7.
		nextIntent.setData(Uri.fromParts("content", String.valueOf(widgetId), null));
		final PendingIntent nextPendingIntent = PendingIntent.getService(ctx, 2, nextIntent,
				0 /* no flags */);

		views.setOnClickPendingIntent(R.id.rightArrow, nextPendingIntent);
	}
}
