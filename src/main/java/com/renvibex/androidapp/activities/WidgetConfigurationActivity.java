/*
 * Configuration screen for a home-screen widget, where the user picks a station and an update
 * interval and then saves. Tapping the search field opens AutoCompleteActivity for a result, and
 * the entry point it returns enables the save button. On save, the widget record is stored, a
 * version-dependent widget service is started, and pending intents are attached to the logo,
 * update, arrival, departure and station views. Honeycomb and later also get a list adapter and a
 * click template, while older systems get previous and next arrows. The result stays
 * RESULT_CANCELED until a save sets RESULT_OK with the widget id.
 */
package com.renvibex.androidapp.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvibex.androidapp.ApplicationTER;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.InitializationManager;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.widget.CompatTerWidgetService;
import com.renvibex.androidapp.widget.TerWidgetService;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.Widget;

public class WidgetConfigurationActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {


    /**
     * Read from the launching intent. It is INVALID_APPWIDGET_ID when the extra is absent, and it
     * stays 0 if the intent carries no extras.
     */
    private int mAppWidgetId;
    private TextView mSearchTextView;
    private TextView mSearchButton;
    /**
     * Stays null until a station comes back from autocomplete. The save button stays disabled
     * until then because onClick dereferences this field.
     */
    private EntryPoint mEntryPoint;
    private SeekBar mSeekBar;
    private Widget mWidget;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ((ApplicationTER)getApplication()).setLayoutFactory((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        super.onCreate(savedInstanceState);

        if (!UIUtils.isTablet(this)) {
            // Force portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Starts initialization when the station list is null or empty.
        if (InitializationManager.getInstance().getStationList() == null
            || InitializationManager.getInstance().getStationList().size() == 0) {
            // Station list not loaded yet, initialize it
            InitializationManager.getInstance().initialize(getApplication());
        }
        // A cancelled result is set first, so the widget host sees a cancelled configuration when
        // the user leaves without saving. Only a completed save replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);


            setContentView(R.layout.screen_widget_configuration);

        mSearchTextView = (TextView)findViewById(R.id.textViewSearch);
            mSearchTextView.setOnClickListener(this);
            mSearchButton = (TextView)findViewById(R.id.searchButton);
            // Disabled until onActivityResult receives an entry point.
            mSearchButton.setEnabled(false);
            mSearchButton.setOnClickListener(this);
            mSeekBar = (SeekBar)findViewById(R.id.widgetSeekBar);
            mSeekBar.setOnSeekBarChangeListener(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == mSearchButton.getId()) {
            // Save Widget
            mWidget = new Widget(mEntryPoint.getName(), mEntryPoint.getUic(), mAppWidgetId, Widget.WidgetUpdateInterval.values()[mSeekBar.getProgress()/100]);
            DatabaseHelper.save(mWidget);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget);
            Class serviceClass;
            // The chosen class is used for every service intent built below.
            if( UIUtils.isHoneycombOrSuperior() ) {
                serviceClass = TerWidgetService.class;
            }
            else {
                serviceClass = CompatTerWidgetService.class;
            }

            Intent intent = new Intent(this, serviceClass);
            // A content URI with the widget id as its data makes each widget's intents differ
            // under Intent.filterEquals. Because of that, PendingIntents with the same request
            // code stay separate per widget.
            intent.setData(Uri.fromParts("content", String.valueOf(mAppWidgetId), null));
            startService(intent);
            Intent intent2 = new Intent(this, SplashActivity.class);


            // The logo button opens SplashActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent2, 0);
            Intent updateIntent = new Intent(this, serviceClass);
            updateIntent.setAction("com.renvibex.androidapp.widgets_update_clicked");
            updateIntent.setData(Uri.fromParts("content", String.valueOf(mAppWidgetId), null));
            // The update, arrivals and departures intents share request code 0 but differ by
            // action, so each gets its own PendingIntent.
            PendingIntent pendingUpdateIntent = PendingIntent.getService(this, 0, updateIntent, 0);
            Intent arrivalsIntent = new Intent(this, serviceClass);
            arrivalsIntent.setAction("com.renvibex.androidapp.widgets_arrivals");
            arrivalsIntent.setData(Uri.fromParts("content", String.valueOf(mAppWidgetId), null));
            PendingIntent pendingArrivalsIntent = PendingIntent.getService(this, 0, arrivalsIntent, 0);
            Intent departuresIntent = new Intent(this, serviceClass);
            departuresIntent.setAction("com.renvibex.androidapp.widgets_departures");
            departuresIntent.setData(Uri.fromParts("content", String.valueOf(mAppWidgetId), null));
            PendingIntent pendingDeparturesIntent = PendingIntent.getService(this, 0, departuresIntent, 0);

// Stations intent

            Intent stationsIntent = new Intent(this, RootActivity.class);
            stationsIntent.setAction("com.renvibex.androidapp.widgets_station_clicks");
            stationsIntent.setData(Uri.fromParts("content", String.valueOf(mAppWidgetId), null));
            // CLEAR_TOP with SINGLE_TOP brings back an existing RootActivity instead of stacking a
            // new one. FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that
            // already exists.
            stationsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingStationIntent = PendingIntent.getActivity(this, 0, stationsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


            views.setOnClickPendingIntent(R.id.widgetLogoButton, pendingIntent);
            views.setOnClickPendingIntent(R.id.widgetUpdateButton, pendingUpdateIntent);
            views.setOnClickPendingIntent(R.id.widgetArrivalButton, pendingArrivalsIntent);
            views.setOnClickPendingIntent(R.id.widgetDepartureButton, pendingDeparturesIntent);
            views.setOnClickPendingIntent(R.id.widgetStationTextView, pendingStationIntent);
            views.setTextViewText(R.id.widgetStationTextView,mEntryPoint.getName().toUpperCase());
            // Logs a widget event whose label is the station name and whose value is 0.
            AsyncGATracker.getInstance().trackEvent(getString(R.string.widget_action_category),
                getString(R.string.widget_add_station),
                mEntryPoint.getName(), 0);
            if( UIUtils.isHoneycombOrSuperior() ) {
                // The same service intent that was started above also backs the widget's list
                // adapter.
                views.setRemoteAdapter(mAppWidgetId, R.id.widgetListView, intent);


                Intent trainIntent = new Intent(this, RootActivity.class);
                trainIntent.setData(Uri.fromParts("content", String.valueOf(mAppWidgetId), null));
                trainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                trainIntent.setAction("com.renvibex.androidapp.widgets_train_clicked");
                // Clicks on list items merge their fill-in data into this template, which carries
                // the widget id as an extra.
                trainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                intent2.setData(Uri.parse(intent2.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent pendingTrainIntent = PendingIntent.getActivity(this, 0, trainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
                // Template for clicks on the list items
                views.setPendingIntentTemplate(R.id.widgetListView, pendingTrainIntent);

            }
            else {
                Intent intentPrevious = new Intent(this,CompatTerWidgetService.class);
                intentPrevious.setAction("com.renvibex.androidapp.widgets_click_previous");
                intentPrevious.setData(Uri.fromParts("content", String.valueOf(mAppWidgetId), null));
                // Request codes 1 and 2, together with distinct actions, keep the previous and
                // next intents separate from the others.
                PendingIntent pendingPreviousIntent = PendingIntent.getService(this, 1, intentPrevious, 0);

                Intent intentNext = new Intent(this,CompatTerWidgetService.class);
                intentNext.setAction("com.renvibex.androidapp.widgets_click_next");
                intentNext.setData(Uri.fromParts("content", String.valueOf(mAppWidgetId), null));
                PendingIntent pendingNextIntent = PendingIntent.getService(this, 2, intentNext, 0);



                views.setOnClickPendingIntent(R.id.leftArrow,
                    pendingPreviousIntent);
                views.setOnClickPendingIntent(R.id.rightArrow,
                    pendingNextIntent);
            }
            // Pushes the views to the widget host. On newer systems, the notify call that follows
            // makes the list adapter reload its data.
            appWidgetManager.updateAppWidget(mAppWidgetId, views);
            if( UIUtils.isHoneycombOrSuperior() ) {

                AppWidgetManager appWidgetTest = AppWidgetManager.getInstance(this);
                appWidgetTest.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.widgetListView);

            }



            // The widget host expects the widget id back together with RESULT_OK.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();


        } else if (view.getId() == mSearchTextView.getId()) {
            // Request code 12 is not checked in onActivityResult, which relies only on the entry
            // point extra.
            startActivityForResult(new Intent(this, AutoCompleteActivity.class), 12);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that carries a non-null entry point is accepted, whatever its result code. A
        // picker closed without choosing returns no data, so nothing changes.
        if ((data != null) && ( data.getParcelableExtra("com.renvibex.androidapp.key_entry_point") != null )) {
            // Enable button Run Search
            mSearchButton.setEnabled(true);
            mEntryPoint = data.getParcelableExtra("com.renvibex.androidapp.key_entry_point");
            // Display in the search Edit text view
            mSearchTextView.setText(mEntryPoint.getName());
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags reach computeProgress here, and its return value is not used. The bar
        // itself is snapped when the drag ends in onStopTrackingTouch.
        if( fromUser ) {
            computeProgress(mSeekBar.getProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    // Snaps the progress to the nearest multiple of 100
    private int computeProgress(int progress) {
        // Midpoints round up, and the top bucket is open-ended: 49 → 0, 50 → 100, 149 → 100, 150 →
        // 200, and 250 or more → 300. Negative values give 0.
        if (progress<50) {
            progress = 0;
        }
        else {
            if (progress >= 50 && progress < 150) {
                progress = 100;
            }
            else {
                if (progress >= 150 && progress < 250) {
                    progress = 200;
                }
                else {
                    if( progress >= 250 ) {
                        progress = 300;
                    }
                }
            }
        }
        return progress;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the thumb snaps it, so 180 becomes 200 and the save step reads an exact enum
        // index.
        mSeekBar.setProgress(computeProgress(mSeekBar.getProgress()));
    }
}
