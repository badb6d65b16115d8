/*
 * Drives the whole app under Robolectric: each test calls start with the region ids the server
 * should sell, gets the root activity from Host, then clicks views and calls Host.settle between
 * steps. Shop pages are checked by the URL last loaded in the buy fragment's WebView, read through
 * its shadow. Notices reach the app in two ways: saved in the "decommission" preferences before
 * start, for what happens at launch, or set on DecommissionResponse.sInstance once running, for
 * tab clicks. Screens the app starts are taken from the shadow's started-activity queue and built
 * with their intent, so each check reads the screen the app asked for.
 */
package com.renvibex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvibex.androidapp.activities.DisplayPdfActivity;
import com.renvibex.androidapp.activities.InfoActivity;
import com.renvibex.androidapp.activities.MigrationActivity;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.InfoFragment;
import com.renvibex.androidapp.fragments.buy.BuyAreaListFragment;
import com.renvibex.androidapp.fragments.buy.WebViewSectionBuyFragment;
import com.renvibex.androidapp.fragments.routes.RouteDetailPopupFragment;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.fragments.stations.AutoCompletionFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.model.DecommissionResponse;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.favorites.FavoriteStation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import backend.ReplacementServer;

/**
 * J19 buy tickets (tab "Acheter", regions list, route purchase, ticket PDF) and J27 decommission
 * notice (blocking, lvl2, lvl1, book sheet, blocked shop) and data migration, from the program's
 * start against the replacement server; the notice is set by the tests, as the server gives none.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyDecommissionJobsTest {

    private RootActivity root;
    private ReplacementServer server;

    /** The program started with the regions of these ids (Alsace 1, Bretagne 2) sold by the shop. */
    private void start(Integer... eligible) throws Exception {
        server = Host.start();
        // Added before Host.root, so the root activity is built with these regions already sold.
        server.vadRegions.addAll(Arrays.asList(eligible));
        root = Host.root();
        // Granted before any test asks for a ticket download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @After
    public void sellNothing() throws Exception {
        // The null check covers a test that failed before start set server; clearing leaves the
        // server selling no region afterwards.
        if (server != null) server.vadRegions.clear();
    }

    /** The notice SplashActivity falls back to when the server gives none. */
    private static void savedNotice(String json) {
        // commit writes synchronously, so the notice is in place before start builds the root
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("decommission", Context.MODE_PRIVATE).edit()
                .putString("response", json).commit();
    }

    /**
     * View and Activity each have their own findViewById, hence the two overloads; both fail if
     * the id is not a TextView.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String shopUrl() {
        // The fragment is looked up on each call rather than kept, so the URL comes from the shop
        // fragment attached now.
        WebViewSectionBuyFragment shop = Host.fragment(root, WebViewSectionBuyFragment.class);
        return shadowOf(webView(shop)).getLastLoadedUrl();
    }

    private static WebView webView(WebViewSectionBuyFragment shop) {
        // The WebView is the first child of the R.id.webViewSectionBuy container, not that view
        // itself.
        return (WebView) ((ViewGroup) shop.getView().findViewById(R.id.webViewSectionBuy)).getChildAt(0);
    }

    @Test
    public void buyTabOpensShopAndTicketPdf() throws Exception {
        start(1);
        TextView tab = (TextView) root.findViewById(R.id.trainsTabHeader);
        assertEquals("Acheter", tab.getText().toString());
        tab.performClick();
        Host.settle();
        // With region 1 sold, the tab opens that region's shop directly, and the server answers
        // the page at that URL.
        assertEquals("http://127.0.0.1:" + ReplacementServer.PORT + "/shop/1", shopUrl());
        try (InputStream page = new URL(shopUrl()).openStream()) {
            assertTrue(new String(page.readAllBytes()).contains("shop/1"));
        }

        // the shop hands a ticket to download: the download manager, then the PDF screen
        String ticket = "http://127.0.0.1:" + ReplacementServer.PORT + "/shop/1/billet.pdf";
        // The cookie stored for the ticket URL is expected as the first header of the download
        // request.
        CookieManager.getInstance().setCookie(ticket, "session=1");
        shadowOf(webView(Host.fragment(root, WebViewSectionBuyFragment.class))).getDownloadListener()
                .onDownloadStart(ticket, "", "", "application/pdf", 0);
        DownloadManager dm = (DownloadManager) root.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request ids are taken as zero-based counts: after the first download, a count of 1 gives
        // id 0.
        long id = shadowOf(dm).getRequestCount() - 1;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("session=1", shadowOf(request).getRequestHeaders().get(0).second);
        String path = shadowOf(request).getDestination().getPath();
        assertTrue(path, path.endsWith("/billet.pdf"));
        // The shadow download writes nothing, so the test puts a small PDF at the destination
        // before signalling completion.
        Files.write(Paths.get(path), "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n".getBytes());
        // The completion broadcast carrying this id is what leads to the PDF screen.
        root.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.settle();
        Intent pdf = shadowOf(root).getNextStartedActivity();
        assertEquals(DisplayPdfActivity.class.getName(), pdf.getComponent().getClassName());
        DisplayPdfActivity reader = Robolectric.buildActivity(DisplayPdfActivity.class, pdf).setup().get();
        assertFalse(reader.isFinishing());
        // The reader stays open and has a ReaderController as the first child of its content.
        assertTrue(((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0) instanceof ReaderController);

        // with no cookie stored, the ticket is still downloaded
        CookieManager.getInstance().removeAllCookies(null);
        shadowOf(webView(Host.fragment(root, WebViewSectionBuyFragment.class))).getDownloadListener()
                .onDownloadStart(ticket, "", "", "application/pdf", 0);
        // A second request is still queued, so the count goes from id + 1 to id + 2.
        assertEquals(id + 2, shadowOf(dm).getRequestCount());
    }

    /** Two eligible regions: the list; one shop blocked by the notice shows the info screen instead. */
    @Test
    public void regionsListOpensShopOrBlockedStoreInfo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("com.renvibex.androidapp.ter_region_position_2", 1).commit();
        start(1, 2);
        // Set after launch on the static instance: only region 2's purchase is blocked, so region
        // 1 keeps its shop.
        DecommissionResponse.sInstance = new Gson().fromJson(
                "{\"annonces\":[{\"regionId\":\"2\",\"achat\":{\"typeAffichage\":\"blocking\",\"annonce\":\"Billets en gare.\"}}]}",
                DecommissionResponse.class);
        root.findViewById(R.id.trainsTabHeader).performClick();
        Host.settle();
        ListView regions = (ListView) Host.fragment(root, BuyAreaListFragment.class).getView().findViewById(R.id.contactsListView);
        // Two sold regions give a list instead of a direct shop, with the second region at row 1.
        assertEquals(2, regions.getAdapter().getCount());
        assertEquals("Bretagne", text(regions.getAdapter().getView(1, null, regions), R.id.regionNameTextView));

        // A null view is enough here, with the id equal to the position.
        regions.performItemClick(null, 0, 0);
        Host.settle();
        assertEquals("http://127.0.0.1:" + ReplacementServer.PORT + "/shop/1", shopUrl());

        // Back returns to the regions list, and the same ListView reference is used again for the
        // second click.
        root.onBackPressed();
        Host.settle();
        // The blocked region opens an InfoFragment with the notice text in place of the shop.
        regions.performItemClick(null, 1, 1);
        Host.settle();
        View info = Host.fragment(root, InfoFragment.class).getView();
        assertEquals("La vente a changé", text(info, R.id.info_title));
        assertEquals("Billets en gare.", text(info, R.id.info_description));
    }

    /** No region sold by the shop: the third tab stays "Trains" and opens the train search. */
    @Test
    public void noEligibleRegionKeepsTrainsTab() throws Exception {
        // No argument, so the server sells no region.
        start();
        TextView tab = (TextView) root.findViewById(R.id.trainsTabHeader);
        assertEquals("Trains", tab.getText().toString());
        tab.performClick();
        Host.settle();
        assertNotNull(Host.fragment(root, TrainSearchFragment.class));
        // Both checks matter: the train search is shown and no shop fragment was created.
        assertNull(Host.fragment(root, WebViewSectionBuyFragment.class));
    }

    /** A route whose train runs in a region sold by the shop: buy from the route detail. */
    @Test
    public void routeDetailBuysTheRoute() throws Exception {
        start(1);
        // The route search is reached by calling the routes tab handler directly, with no view.
        root.routesTabClicked(null);
        Host.settle();
        RouteSearchFragment search = (RouteSearchFragment) root.getSupportFragmentManager().findFragmentByTag("routesSearchFragment");
        // Stations are picked by UIC through the autocompletion screen, departure first, then
        // arrival.
        pick(search, R.id.departureStationRadioButton, "87212027");
        pick(search, R.id.arrivalStationRadioButton, "87182063");
        Calendar day = Calendar.getInstance();
        // Tomorrow at 6:00, a time still ahead whenever the test runs.
        day.add(Calendar.DATE, 1);
        search.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        search.onTimeSet(null, 6, 0);
        search.getView().findViewById(R.id.searchButton).performClick();
        // The result panel appears only after the search answer comes back, so the test waits for
        // its tag before settling.
        Host.waitFor(() -> root.getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.RoutePanelFragment") != null);
        Host.settle();
        ListView routes = (ListView) root.getSupportFragmentManager()
                .findFragmentByTag("com.renvibex.androidapp.RoutePanelFragment").getView().findViewById(R.id.listViewRoutes);
        // Opens the second route, passing its view and id as a real tap would.
        routes.performItemClick(routes.getAdapter().getView(1, null, routes), 1, routes.getAdapter().getItemId(1));
        Host.settle();
        RouteDetailPopupFragment detail = (RouteDetailPopupFragment) root.getSupportFragmentManager().findFragmentByTag("train_detail_tag");
        View buy = detail.getView().findViewById(R.id.textViewRouteBuy);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        Host.settle();
        // The expected date is rebuilt from the chosen route's own departure date in dd.MM.y form,
        // so the check follows whichever day that route has.
        String date = new SimpleDateFormat("dd.MM.y").format(detail.getCurrentRoute().getDepartureDate());
        // The shop URL carries the product, that date and both UICs as query parameters.
        assertEquals("http://127.0.0.1:" + ReplacementServer.PORT + "/shop/1/trajet?produit=830100&date=" + date
                + "&depart=87212027&arrivee=87182063", shopUrl());
    }

    private void pick(RouteSearchFragment search, int radio, String uic) throws Exception {
        // Clicking the radio button brings up the autocompletion fragment for that end of the
        // route.
        search.getView().findViewById(radio).performClick();
        Host.settle();
        ((AutoCompletionFragment) root.getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.autocompletionfragment"))
                .onItemClick(DatabaseHelper.get(EntryPoint.class, "uic", uic));
        // The choice is handed straight to the autocompletion fragment as the stored entry point
        // with this UIC, with no typing.
        Host.settle();
    }

    /** A blocked application: the notice that cannot be closed, and RootActivity ends. */
    @Test
    public void blockedApplicationEndsRoot() throws Exception {
        // Saved before start, because the block is expected to take effect at launch.
        savedNotice("{\"isApplicationBlocked\":true,\"canMigrateData\":false}");
        start();
        // Root ends itself and starts the notice screen in its place.
        assertTrue(root.isFinishing());
        Activity info = open(shadowOf(root).getNextStartedActivity());
        assertEquals("L'application a changé", text(info, R.id.info_title));
        // With canMigrateData false, neither the action nor the migrate button is offered.
        assertEquals(View.GONE, info.findViewById(R.id.info_action).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.info_migrate).getVisibility());
    }

    /** lvl2 opens the notice once for the region; lvl1 only shows the info button; none the book sheet. */
    @Test
    public void noticeLevelsAndBookSheet() throws Exception {
        start();
        // With no notice the book sheet is shown; its open button starts a view of the store page
        // and its close button hides the sheet.
        assertEquals(View.VISIBLE, root.findViewById(R.id.bottom_sheet).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.book).getVisibility());
        root.findViewById(R.id.book_open).performClick();
        assertTrue(shadowOf(root).getNextStartedActivity().getDataString().contains("id=sncf.elivre"));
        root.findViewById(R.id.book_close).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.bottom_sheet).getVisibility());

        DecommissionResponse.sInstance = new Gson().fromJson(
                "{\"annonces\":[{\"regionId\":\"1\",\"accueil\":{\"typeAffichage\":\"lvl1\",\"annonce\":\"Bientôt.\"}}]}",
                DecommissionResponse.class);
        root.routesTabClicked(null);
        Host.settle();
        // lvl1 starts no screen; it swaps the book button for the info button, which opens the
        // notice on demand.
        assertNull(shadowOf(root).getNextStartedActivity());
        assertEquals(View.VISIBLE, root.findViewById(R.id.info).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.book).getVisibility());
        root.findViewById(R.id.info).performClick();
        assertEquals("Bientôt.", text(open(shadowOf(root).getNextStartedActivity()), R.id.info_description));

        // Raised to lvl2 in place on the shared instance, without restarting the app.
        DecommissionResponse.sInstance.announces[0].home.type = "lvl2";
        root.trainsTabClicked(null);
        Host.settle();
        // lvl2 opens the notice by itself, with its action button shown.
        assertEquals(View.VISIBLE, open(shadowOf(root).getNextStartedActivity()).findViewById(R.id.info_action).getVisibility());
        root.routesTabClicked(null);
        Host.settle();
        // A second tab change opens nothing, because the notice has already been shown for this
        // region, and root stays open, unlike in the blocking case.
        assertNull(shadowOf(root).getNextStartedActivity());
        assertFalse(root.isFinishing());
    }

    /** The notice's migrate button: MigrationActivity posts the favourites, then the import intent. */
    @Test
    public void migrationPostsDataThenOpensImport() throws Exception {
        // Saved before start, so the lvl2 notice, with migration allowed, is the first screen root
        // opens.
        savedNotice("{\"canMigrateData\":true,\"annonces\":[{\"regionId\":\"1\",\"accueil\":{\"typeAffichage\":\"lvl2\",\"annonce\":\"Bientôt.\"}}]}");
        start();
        FavoriteStation favorite = new FavoriteStation("87212027", "Strasbourg");
        // Given an id and saved before the migration screen opens, so it is part of the posted
        // data.
        favorite.setNewId();
        DatabaseHelper.save(favorite);
        Activity migration = migrationScreen();

        migration.findViewById(R.id.info_migrate).performClick();
        SharedPreferences prefs = migration.getSharedPreferences("decommission", Context.MODE_PRIVATE);
        // The uuid appears after the POST succeeds; waiting on it keeps the checks below from
        // running too early.
        assertTrue(Host.waitFor(() -> prefs.getString("uuid", null) != null));
        String uuid = prefs.getString("uuid", null);
        // The server keeps the posted body under that uuid; the favourite is sent as its UIC
        // alone, without its name.
        assertEquals("[{\"stationUIC\":\"87212027\"}]",
                server.migrations.get(uuid).getAsJsonObject("favorites").get("stations").toString());
        Intent importIntent = shadowOf(migration).getNextStartedActivity();
        assertEquals("com.sncf.fusion.TER_IMPORT", importIntent.getAction());
        // The import intent hands the same uuid to the receiving app.
        assertEquals(uuid, importIntent.getStringExtra("terId"));
    }

    /** The migration POST fails (the server does not answer in time): no id kept, an error toast. */
    @Test
    public void failedMigrationKeepsNoId() throws Exception {
        savedNotice("{\"canMigrateData\":true,\"annonces\":[{\"regionId\":\"1\",\"accueil\":{\"typeAffichage\":\"lvl2\",\"annonce\":\"Bientôt.\"}}]}");
        start();
        Activity migration = migrationScreen();
        // the server is kept busy past the app's time limit: the POST fails
        synchronized (server) {
            // The click and the wait for the toast both happen while this test holds the server's
            // lock, which is released only after the failure has surfaced.
            migration.findViewById(R.id.info_migrate).performClick();
            Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        assertEquals("Transfert impossible : erreur réseau.", ShadowToast.getTextOfLatestToast());
        // After the failure no uuid is stored and no import is started.
        assertNull(migration.getSharedPreferences("decommission", Context.MODE_PRIVATE).getString("uuid", null));
        assertNull(shadowOf(migration).getNextStartedActivity());
    }

    /** The notice screen (InfoActivity) RootActivity asked for, started. */
    private static Activity open(Intent notice) {
        // Checks that the intent targets InfoActivity before building it, so a wrong screen fails
        // here.
        assertEquals(InfoActivity.class.getName(), notice.getComponent().getClassName());
        return Robolectric.buildActivity(InfoActivity.class, notice).setup().get();
    }

    /** The lvl2 notice RootActivity opened, its migrate button, and the migration screen it opens. */
    private Activity migrationScreen() {
        // Consumes root's next started activity, so it must be called right after start, with a
        // saved lvl2 notice that allows migration.
        Activity info = open(shadowOf(root).getNextStartedActivity());
        assertEquals("Bientôt.", text(info, R.id.info_description));
        info.findViewById(R.id.info_migrate).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(MigrationActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent the notice sent, so the migration screen gets whatever the notice
        // put in it.
        Activity migration = Robolectric.buildActivity(MigrationActivity.class, intent).setup().get();
        assertEquals("Transfert de vos données", text(migration, R.id.info_title));
        return migration;
    }
}
