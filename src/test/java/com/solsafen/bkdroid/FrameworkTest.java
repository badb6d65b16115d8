/*
 * Robolectric tests of the framework layer under the app. They cover requests sent through the
 * singleton RequestManager and reported to listeners, and path placeholder filling with query
 * string building. They also cover the list adapter reusing rows and their view holders, and the
 * disk cache of network responses with its expiry.
 */
package com.solsafen.bkdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvibex.androidapp.Host;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.viewholders.RegionViewHolder;
import com.renvibex.androidlib.model.AreasEnveloppe;
import com.renvibex.androidlib.model.Region;
import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.solsafen.bkdroid.cache.CacheNetworkResponse;
import com.solsafen.bkdroid.util.StringUtils;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.solsafen.bkdroid.webservices.request.RequestListener;
import com.solsafen.bkdroid.webservices.request.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    /** Requests of requests.json go to the server and come back parsed, or as failures, to the listeners. */
    @Test
    public void requestsReachListenersParsedOrFailed() throws Exception {
        Host.start();
        // Keyed by method name, and success and failure both write here, so the wait below ends
        // once each request has an outcome of either kind.
        final Map<String, Object> results = new HashMap<>();
        RequestListener listener = new RequestListener() {
            @Override
            public void onCompleted(Request request, Object result) {
                results.put(request.getMethodName(), result);
            }

            @Override
            public void onFailed(Request request, RequestError error) {
                results.put(request.getMethodName(), error);
            }
        };
        // The manager is a singleton, so the listener is removed in finally; otherwise it would
        // still be registered if an assertion fails.
        RequestManager.getInstance().addRequestListener(listener);
        try {
            Map<String, Object> args = new HashMap<>();
            args.put("latitude", 48.58);
            args.put("longitude", 7.73);
            RequestManager.getInstance().createAndExecuteRequest("arealocation", args);
            // Map.of is immutable, so its entries go into a HashMap; insertParametersInPath,
            // tested below, removes the keys it fills in from the map it gets.
            RequestManager.getInstance().createAndExecuteRequest("station",
                    new HashMap<String, Object>(Map.of("uic", "0")));
            // waitFor must report true, meaning both callbacks arrived, before any result is read.
            assertTrue(Host.waitFor(() -> results.size() == 2));
        } finally {
            RequestManager.getInstance().removeRequestListener(listener);
        }
        // A successful result arrives already parsed, here as an AreasEnveloppe.
        assertEquals("Alsace", ((AreasEnveloppe) results.get("arealocation")).getArea());
        // A 404 with an empty body parses to nothing: the request fails.
        assertEquals(RequestError.Type.OTHER, ((RequestError) results.get("station")).getErrorType());
    }

    @Test
    public void placeholdersFilledAndQueryBuilt() {
        // TreeMap copy so the helper can remove keys; only uic matches a placeholder.
        Map<String, Object> args = new TreeMap<>(Map.of("uic", 87, "date", "d"));
        // {uic} becomes 87; {x} has no argument and stays as written.
        assertEquals("/station/87/{x}", StringUtils.insertParametersInPath("/station/{uic}/{x}", args));
        // The consumed key uic is removed, leaving date for other uses.
        assertEquals(Map.of("date", "d"), args);
        Map<String, Object> kept = new TreeMap<>(Map.of("uic", 87));
        // With false as the third argument the filled key is kept, so kept still holds one entry.
        assertEquals("/s/87", StringUtils.insertParametersInPath("/s/{uic}", kept, false));
        assertEquals(1, kept.size());

        // LinkedHashMap keeps insertion order, so the query reads a then b.
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("a", 1);
        query.put("b", "x");
        assertEquals("http://h/p?a=1&b=x", StringUtils.buildUrl("http://h/p", query));
        // A URL that already has a query gets the new pairs after an ampersand.
        assertEquals("http://h/p?z=0&a=1&b=x", StringUtils.buildUrl("http://h/p?z=0", query));
        // A null map leaves the URL unchanged.
        assertEquals("http://h/p", StringUtils.buildUrl("http://h/p", null));
    }

    /** Two regions in the app's region rows: the recycled row keeps its holder and shows the second. */
    @Test
    public void listAdapterBindsItemsThroughHolder() {
        Application app = RuntimeEnvironment.getApplication();
        EfficientListAdapter<Region> adapter = new EfficientListAdapter<>(app, R.layout.item_contact,
                RegionViewHolder.class, Arrays.asList(new Region("Alsace", 1, false), new Region("Bretagne", 2, false)));
        ListView parent = new ListView(app);
        assertEquals(2, adapter.getCount());

        // A null convertView makes the adapter build a new row and store its holder as the row's
        // tag.
        View row = adapter.getView(0, null, parent);
        Object holder = row.getTag();
        assertTrue(holder instanceof RegionViewHolder);
        assertEquals("Alsace", ((TextView) row.findViewById(R.id.regionNameTextView)).getText().toString());
        // The remove icon is hidden for the first region; the second binding must show it again,
        // so the holder sets it for each item.
        assertEquals(View.GONE, row.findViewById(R.id.removeImageView).getVisibility());

        // Passing the row back as convertView returns the same view with the same holder, rebound
        // to the second item.
        assertSame(row, adapter.getView(1, row, parent));
        assertSame(holder, row.getTag());
        assertEquals("Bretagne", ((TextView) row.findViewById(R.id.regionNameTextView)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.removeImageView).getVisibility());
    }

    /** A network response cached on disk is read back until it is older than the cache duration. */
    @Test
    public void cacheEntryReadBackUntilTooOld() {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        CacheNetworkResponse cache = new CacheNetworkResponse(dir, "test");
        cache.put("http://h/contacts", "{\"contacts\":[]}".getBytes());
        // Emptying the memory layer makes the next get read the file on disk.
        cache.flushMemoryCache();
        assertEquals("{\"contacts\":[]}", cache.get("http://h/contacts"));

        // The cache named test keeps its files in the network_test folder.
        for (File file : new File(dir, "network_test").listFiles()) {
            // Each file is backdated by the disk cache duration plus one minute, so it is just
            // past expiry.
            file.setLastModified(System.currentTimeMillis() - cache.getDiskCacheDuration() - 60000);
        }
        cache.flushMemoryCache();
        // An expired entry gives null, while passing true as the second argument still returns the
        // stale content.
        assertNull(cache.get("http://h/contacts"));
        assertEquals("{\"contacts\":[]}", cache.get("http://h/contacts", true));
    }
}
