package com.renvibex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.stations.AutoCompletionFragment;
import com.renvibex.androidapp.fragments.stations.StationPanelFragment;
import com.renvibex.androidapp.view.AutoCompleteTextView;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.MultiModalTrain;
import com.renvibex.androidlib.model.Train;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationJobsTest {

    private static Fragment fragment(RootActivity root, String tag) {
        root.getSupportFragmentManager().executePendingTransactions();
        return root.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static List<String> names(ListAdapter a) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            names.add(o instanceof EntryPoint ? ((EntryPoint) o).getName() : o instanceof Train ? ((Train) o).getNumber()
                    : o instanceof MultiModalTrain ? ((MultiModalTrain) o).getLine() : String.valueOf(o));
        }
        return names;
    }

    /** Taps the station field, types, and taps the suggestion named; returns the board it opens. */
    private static StationPanelFragment board(RootActivity root, String typed, String name) {
        root.findViewById(R.id.textViewSearch).performClick();
        AutoCompletionFragment auto = (AutoCompletionFragment) fragment(root, "com.renvibex.androidapp.autocompletionfragment");
        AutoCompleteTextView field = (AutoCompleteTextView) auto.getView().findViewById(R.id.autocompletionTextView);
        field.setText(typed);
        Host.waitFor(() -> names(field.getAdapter()).contains(name));
        field.getAdapter().getView(names(field.getAdapter()).indexOf(name), null, new FrameLayout(root)).performClick();
        StationPanelFragment panel = (StationPanelFragment) fragment(root, "com.renvibex.androidapp.StationPanelFragment");
        Host.waitFor(() -> panel.getCurrentStation() != null);
        Host.settle();
        return panel;
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void explore() throws Exception {
        RootActivity root = Host.root();
        StationPanelFragment panel = board(root, "strasb", "Strasbourg");
        ListView trains = (ListView) panel.getView().findViewById(R.id.trainsListView);
        System.out.println("departures " + names(trains.getAdapter()));
        panel.getView().findViewById(R.id.arrivalsTitle).performClick();
        Host.settle();
        System.out.println("arrivals " + names(trains.getAdapter()));
        panel.getView().findViewById(R.id.multimodalTitle).performClick();
        Host.settle();
        ListView mm = (ListView) panel.getView().findViewById(R.id.multiModaltrainsListView);
        System.out.println("mm visible " + panel.getView().findViewById(R.id.multimodalTitle).getVisibility() + " " + names(mm.getAdapter()));
        panel.getView().findViewById(R.id.filterButton);
        StartMainPrint.print(panel.getView(), "  ");
        System.out.println("lastMinute " + panel.getView().findViewById(R.id.lastMinuteLayout).getVisibility());
        panel.getView().findViewById(R.id.departuresTitle).performClick();
        Host.settle();
        click(trains, 1);
        Host.settle();
        Fragment train = fragment(root, "train_detail_tag");
        System.out.println("train " + train);
        if (train != null) StartMainPrint.print(train.getView(), "   ");
        System.out.println("dialog " + ShadowAlertDialog.getLatestAlertDialog());
        ListView stops = (ListView) train.getView().findViewById(R.id.stopsListView);
        System.out.println("stops " + (stops == null ? null : names(stops.getAdapter())));
        if (stops != null) {
            click(stops, 2);
            Host.settle();
            System.out.println("after stop tap: " + root.getSupportFragmentManager().getFragments());
        }
        root.onBackPressed();
        Host.settle();
        root.onBackPressed();
        Host.settle();
        System.out.println("back: " + root.getSupportFragmentManager().getFragments());
        panel.getView().findViewById(R.id.lastMinuteLayout).performClick();
        Host.settle();
        System.out.println("lastminute: " + root.getSupportFragmentManager().getFragments());
        root.onBackPressed();
        Host.settle();
        panel.getView().findViewById(R.id.practicalButton).performClick();
        Host.settle();
        System.out.println("services: " + root.getSupportFragmentManager().getFragments());
        Fragment services = fragment(root, "com.renvibex.androidapp.servicesdialogfragment");
        if (services != null) StartMainPrint.print(services.getView(), "   ");
        root.onBackPressed();
        Host.settle();
        panel.getView().findViewById(R.id.goToButton).performClick();
        Host.settle();
        Fragment go = fragment(root, "com.renvibex.androidapp.GoToStationsMapFragment");
        System.out.println("goto: " + go);
        if (go != null) StartMainPrint.print(go.getView(), "   ");
        System.out.println("markers " + root.getMapView().getMarkers().size() + " " + root.getMapView().getCameraPosition());
        root.onBackPressed();
        Host.settle();
        panel.getView().findViewById(R.id.multimodalTitle).performClick();
        Host.settle();
        panel.getView().findViewById(R.id.filterButton).performClick();
        Host.settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("filter dialog items " + d.getListView().getAdapter().getCount());
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) System.out.println("  " + d.getListView().getAdapter().getItem(i));
        shadowOf(d).clickOnItem(1);
        d.getListView().setItemChecked(1, true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Fragment filters = fragment(root, "com.renvibex.androidapp.FiltersFragment");
        System.out.println("filters " + filters);
        if (filters != null) StartMainPrint.print(filters.getView(), "   ");
    }
}
