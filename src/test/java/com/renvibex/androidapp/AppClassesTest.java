/*
 * Robolectric tests of two app classes. The first builds a PullToRefreshListView inside a real
 * activity, lays it out at 480 by 800 by hand, and feeds it synthetic touch gestures. It then
 * checks the header height, the refresh callback and the last-update text through a pull, a
 * release and a completion. The second parses a JSON step with ParserJackson, writes it to a
 * Parcel, reads it back through Step.CREATOR and checks that its fields survive the round trip.
 */
package com.renvibex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvibex.androidapp.view.PullToRefreshListView;
import com.renvibex.androidlib.model.Reservation;
import com.renvibex.androidlib.model.Step;
import com.solsafen.bkdroid.webservices.parser.ParserJackson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppClassesTest {

    /** A pull that opens the whole header refreshes when released; a short one does not. */
    @Test
    public void pullDownFromTopRefreshes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView list = new PullToRefreshListView(activity, null);
        // Two rows fill the list below the header row, which stays child 0.
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        final List<Boolean> refreshes = new ArrayList<>();
        // Each call of the listener records its flag, so the list shows both how many refreshes
        // fired and with what value.
        list.setOnRefreshListener(refreshes::add);
        activity.setContentView(list);
        // Measure and layout are run again after each change, so the height read from child 0
        // reflects the latest header state.
        Runnable layout = () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        };
        layout.run();
        // the header row: closed while idle
        assertEquals(0, list.getChildAt(0).getHeight());

        // A 20-pixel pull stays short of opening the header, so its release must fire nothing.
        pull(list, 20);
        assertTrue(refreshes.isEmpty());
        // A 600-pixel pull goes past the header: on release exactly one refresh fires, with true,
        // and the header is still open at the next layout.
        pull(list, 600);
        assertEquals(List.of(true), refreshes);
        layout.run();
        assertTrue(list.getChildAt(0).getHeight() > 0);

        TextView lastUpdate = (TextView) list.findViewById(R.id.pullToRefreshLastUpdateTextView);
        assertEquals("", lastUpdate.getText().toString());
        // The last-update text is empty until the refresh ends; completing it fills the text and
        // closes the header again.
        list.onRefreshComplete();
        assertFalse(lastUpdate.getText().toString().isEmpty());
        layout.run();
        assertEquals(0, list.getChildAt(0).getHeight());
    }

    private static void pull(View view, int distance) {
        long t = SystemClock.uptimeMillis();
        // Y positions for a down, then moves at the start, halfway and full distance: for 600 that
        // is 100, 100, 400, 700, the repeated 100 giving a first move with no displacement.
        int[] ys = {100, 100, 100 + distance / 2, 100 + distance};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < ys.length; i++) {
            // Events 20 ms apart from one down time, all at x = 50, so the list sees one
            // continuous gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 50, ys[i], 0));
        }
        // The release comes 100 ms after the down, at the last position, and that is where the
        // refresh is expected to fire or not.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100 + distance, 0));
    }

    /** A step as the service sends it keeps its reservations, the fields after them and its stops' full names and services, through a Parcel. */
    @Test
    public void stepWithReservationsCrossesParcel() throws Exception {
        // The JSON has fields both before and after the reservations array; the second reservation
        // has no available flag.
        Step step = new ParserJackson<Step>().parse(Step.class, "{\"direction\":\"gare de Metz\",\"duration\":35,"
                + "\"reservations\":[{\"name\":\"Vélo\",\"classe\":\"2\",\"available\":true},{\"name\":\"Place\",\"classe\":\"1\"}],"
                + "\"distance\":120,\"jetlag\":true,\"departure\":{\"name\":\"gare de Lille\",\"services\":{\"name\":\"Lille Flandres\"}}}");
        Parcel parcel = Parcel.obtain();
        step.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading from position 0 after the write replays the parcel in the order Step wrote it.
        Step copy = Step.CREATOR.createFromParcel(parcel);

        // The direction is expected without the leading words it has in the JSON, while the
        // departure stop's full name keeps them.
        assertEquals("Metz", copy.getDirection());
        List<Reservation> reservations = copy.getReservationsList();
        assertEquals(2, reservations.size());
        assertEquals("Vélo", reservations.get(0).getName());
        assertEquals("2", reservations.get(0).getClasse());
        assertTrue(reservations.get(0).isAvailable());
        assertEquals("1", reservations.get(1).getClasse());
        // A reservation that was sent without the flag comes back as not available.
        assertFalse(reservations.get(1).isAvailable());
        assertEquals(120, copy.getDistance());
        assertTrue(copy.isJetlag());
        assertEquals("gare de Lille", copy.getDepatureStop().getFullName());
        assertEquals("Lille Flandres", copy.getDepatureStop().getServices().getName());
        // Nothing is left unread, so reading consumed exactly what writing produced; an extra or a
        // missing write would show up here.
        assertEquals(0, parcel.dataAvail());
    }
}
