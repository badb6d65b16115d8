/*
 * Robolectric tests of the menu and header features, run against the ReplacementServer started by
 * Host. Each test takes the activity from Host.root, usually opens the menu, advances the main
 * looper with animate, finds screens by fragment tag and drives their views. Assertions read
 * displayed text through Host.rows and Host.text, the intents the activity started, saved
 * preferences and the server's received requests, each a map whose "_path" names the endpoint. The
 * server also holds pushSubscriptions, satisfactionSurveys and radioTime, and resetServer restores
 * the last two after each test.
 */
package com.renvibex.androidapp;

import static com.renvibex.androidapp.Host.click;
import static com.renvibex.androidapp.Host.rows;
import static com.renvibex.androidapp.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.WebViewSectionSatisfactionFragment;
import com.renvibex.androidapp.fragments.delay.BulletinDelaySearchFragment;
import com.renvibex.androidapp.fragments.delay.BulletinHelpFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.NotificationRegistrationHelper;
import com.renvibex.androidlib.model.InfoTraficMessage;
import com.renvibex.androidlib.model.InfoType;
import com.renvibex.androidlib.model.NotificationRegistration;
import com.solsafen.bkdroid.views.RemoteImageView;
import com.solsafen.bkdroid.webservices.request.RequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import backend.ReplacementServer;

/**
 * Jobs from the menu and the header, from the program's start against the replacement server: delay
 * certificate (J17), my regions (J3), contacts (J21), radio (J20), satisfaction surveys (J22), about
 * and legal notices (J28).
 */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    /**
     * Station codes passed to Host.pickStation; Mulhouse–Strasbourg gives a route with a train,
     * Strasbourg–Rennes one without.
     */
    private static final String STRASBOURG = "87212027", MULHOUSE = "87182063", RENNES = "87471003";

    /**
     * Tag under which the results list and later the chosen train's detail are found.
     */
    private static final String RESULTS = "com.renvibex.androidapp.BulletinDelayDetailFragment";

    private RootActivity root;
    private ReplacementServer server;

    @Before
    public void start() throws Exception {
        // requests a previous test left unanswered would be taken for duplicates and dropped
        RequestManager.getInstance().cancelAllRequests(false);
        // Host.root is taken after the server starts, so the activity's first calls reach it.
        server = Host.start();
        root = Host.root();
    }

    @After
    public void resetServer() {
        // Surveys and radio time are set by single tests and would change the boards and playlists
        // of later ones.
        server.satisfactionSurveys.clear();
        server.radioTime = 0;
    }

    /** J17: the trains of the day between two stations, one's delay certificate, its help and its e-mail. */
    @Test
    public void delayCertificate() throws Exception {
        // Fills the form for Mulhouse to Strasbourg, today at 23:00.
        BulletinDelaySearchFragment search = delaySearch(MULHOUSE, STRASBOURG);
        // The help opens as a popup, which must be closed before the form can be used again.
        search.getView().findViewById(R.id.helpImageView).performClick();
        Host.settle();
        assertTrue(popup() instanceof BulletinHelpFragment);
        root.closePopup(null);
        search.getView().findViewById(R.id.searchButton).performClick();
        Host.settle();
        ListView list = (ListView) find(RESULTS).getView().findViewById(R.id.listViewBulletins);
        // Exactly one row: the train with its delay and its cause.
        assertEquals("Mulhouse Départ 09h00 Strasbourg Arrivée 10h05 Train TER 830101 Retard de 10 min panne de signalisation \n",
                rows(list));
        // The detail replaces the list under the same tag.
        click(list, 0);
        Host.settle();
        View detail = find(RESULTS).getView();
        assertTrue(text(detail).contains("Train : Train TER n°830101"));
        assertTrue(text(detail).contains("Retard de 10 min panne de signalisation"));
        detail.findViewById(R.id.shareBulletinButton).performClick();
        // The started activity wraps the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(root).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", mail.getType());
        // The subject carries today's date as dd/MM/yyyy in the default locale, so a run across
        // midnight would fail.
        assertEquals("TER Mobile: Bulletin de retard du " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // In the mail body the cause is shown in parentheses after the delay.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Retard de 10 min (panne de signalisation)"));
    }

    /** J17 error: no train between the stations brings the form back with its message. */
    @Test
    public void delayWithoutTrain() throws Exception {
        // No train runs between Strasbourg and Rennes, so the form stays with its message.
        delaySearch(STRASBOURG, RENNES).getView().findViewById(R.id.searchButton).performClick();
        Host.settle();
        // The form is found under its own tag, and no results screen exists.
        View form = find("com.renvibex.androidapp.BulletinDelayFragment").getView();
        assertEquals(View.VISIBLE, form.findViewById(R.id.noresultTextView).getVisibility());
        assertEquals(null, find(RESULTS));
    }

    /** J3: regions added from the list up to three, reordered by their handle, one removed with its alerts. */
    @Test
    public void myRegions() throws Exception {
        // an alert on Bretagne's information, as the information screens subscribe to it
        InfoTraficMessage message = new InfoTraficMessage();
        // The alert is built as the information screens build it, for area 2, and subscribed on
        // the server directly.
        message.setUrl("http://127.0.0.1/site/infos/2/1");
        message.setArea(2);
        NotificationRegistration alert = NotificationRegistrationHelper.createNotificationRegistration(message,
                InfoType.STRIKE, NotificationRegistration.NotificationState.REGISTERED, false);
        NotificationRegistrationHelper.addNotifToDatabase(alert);
        Caller.getInstance().callSubscribePush(NotificationRegistrationHelper.getInstance()
                .prepareNotifConstructionListParams(Arrays.asList(alert)));
        // Waits for the server to hold it, so that removing Bretagne later has a subscription to
        // cancel.
        assertTrue(Host.waitFor(() -> server.pushSubscriptions.containsKey(alert.getLink())));

        // The menu is opened before its entry is chosen, as elsewhere in this class.
        openMenu();
        root.displayMyRegions(null);
        animate();
        // The regions list has the id TouchInterceptor and supports dragging rows by their handle.
        View mine = find("com.renvibex.androidapp.MyRegionFragment").getView();
        ListView list = (ListView) mine.findViewById(R.id.TouchInterceptor);
        // Each add opens a popup whose first row is the next region in order, so Bretagne and then
        // Centre are added.
        for (String region : new String[]{"Bretagne", "Centre"}) {
            mine.findViewById(R.id.addRegion).performClick();
            Host.settle();
            ListView choices = (ListView) popup().getView().findViewById(R.id.regionListView);
            assertEquals(region, rows(choices).split(" \n")[0]);
            click(choices, 0);
            Host.settle();
        }
        assertEquals("Alsace \nBretagne \nCentre \n", rows(list));
        // With three regions the add button is hidden.
        assertEquals(View.GONE, mine.findViewById(R.id.addRegion).getVisibility());

        // Centre dragged by its handle above Alsace, then Bretagne removed
        View row = list.getChildAt(2), handle = row.findViewById(R.id.ImageViewGrap);
        // Offsets of the handle within the row and of the row within the list give list
        // coordinates, moved 4 px inside the handle.
        float x = row.getLeft() + handle.getLeft() + 4, y = row.getTop() + handle.getTop() + 4;
        // Dragging to y = 5, at the top of the list, drops Centre above Alsace.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x, 5);
        touch(list, MotionEvent.ACTION_UP, x, 5);
        Host.settle();
        assertEquals("Centre \nAlsace \nBretagne \n", rows(list));
        // After the move, row 2 is Bretagne, which is removed.
        list.getChildAt(2).findViewById(R.id.removeImageView).performClick();
        Host.settle();
        assertEquals("Centre \nAlsace \n", rows(list));

        // The count taken before saving lets paths(asked) see only the requests sent by the save.
        int asked = server.received.size();
        mine.findViewById(R.id.saveRegionButton).performClick();
        // Saving asks getvadeligibility and unsubscribes the alerts of the removed region on the
        // server.
        assertTrue(Host.waitFor(() -> paths(asked).contains("getvadeligibility")
                && paths(asked).contains("push/unsubscribe") && !server.pushSubscriptions.containsKey(alert.getLink())));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(root);
        // Slots hold indexes into the regions list: Centre is 2 and Alsace 0; slot 3 is read with
        // default 0, so -1 shows it was written as empty.
        assertEquals(2, prefs.getInt("com.renvibex.androidapp.ter_region_position_1", -1));
        assertEquals(0, prefs.getInt("com.renvibex.androidapp.ter_region_position_2", -1));
        assertEquals(-1, prefs.getInt("com.renvibex.androidapp.ter_region_position_3", 0));
        assertEquals(2, prefs.getInt("com.renvibex.androidapp.ter_nb_region_selected", 0));
        // Bretagne's alert is removed locally as well.
        assertTrue(NotificationRegistrationHelper.getAllRegistrations(2).isEmpty());
    }

    /** J21: the contacts of the user's regions only, one's details, dialled and added to the address book. */
    @Test
    public void contacts() throws Exception {
        // The user's regions become Alsace and Bretagne.
        regions(1);
        openMenu();
        root.fetchContacts(null);
        animate();
        // The list is fetched from the server; waitFor's result is not asserted and the rows are
        // checked below.
        Host.waitFor(() -> find("com.renvibex.androidapp.ContactsListFragment") != null);
        Host.settle();
        ListView list = (ListView) find("com.renvibex.androidapp.ContactsListFragment").getView().findViewById(R.id.contactsListView);
        assertEquals("Alsace \nBretagne \n", rows(list));
        click(list, 1);
        Host.settle();
        View detail = find("com.renvibex.androidapp.ContactsdetailFragment").getView();
        assertEquals("BRETAGNE Contact TER Bretagne 08 00 00 00 02 Du lundi au samedi, de 7h à 20h. Ajouter aux contacts ",
                text(detail));
        // Opening a contact stores its region as the last one used.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(root).getInt("com.renvibex.androidapp.ter_last_region", 0));
        ((View) detail.findViewById(R.id.phoneNumbertextView).getParent()).performClick();
        // Tapping the row holding the phone number opens the dialler.
        Intent dial = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number keeps its spaces, which the tel URI holds encoded; Uri.decode restores them.
        assertEquals("tel:08 00 00 00 02", Uri.decode(dial.getDataString()));
        detail.findViewById(R.id.addTocontactsButton).performClick();
        // The add button starts the contacts insert screen with the name and phone filled in.
        Intent add = shadowOf(root).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("Contact TER Bretagne", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("08 00 00 00 02", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    /** J20: a region's radio: cover, current and next tracks, volume both ways, asked again every 30 s. */
    @Test
    public void radio() throws Exception {
        // radioTime is the server's clock for the playlist; 00:01 today puts it in the first
        // three-minute track.
        Calendar clock = Calendar.getInstance();
        clock.set(Calendar.HOUR_OF_DAY, 0);
        clock.set(Calendar.MINUTE, 1);
        server.radioTime = clock.getTimeInMillis();
        // Position 1 is Bretagne; the server is asked with area "2".
        View player = radioOf(1);
        assertEquals("Radio En cours Artiste 2 - Titre 1 (3:00) À suivre Artiste 2 - Titre 2 (3:00) "
                + "Artiste 2 - Titre 3 (3:00) Artiste 2 - Titre 4 (3:00) ", text(player));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(root).getInt("com.renvibex.androidapp.ter_last_region", 0));
        RemoteImageView cover = (RemoteImageView) player.findViewById(R.id.coverImageView);
        // The cover is loaded asynchronously; a width of 64 shows the served image arrived.
        assertTrue(Host.waitFor(() -> cover.getBitmapWidth() == 64));

        AudioManager audio = (AudioManager) root.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) player.findViewById(R.id.volumeSeekbar);
        // The seek bar sets the music stream volume directly.
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The reverse path: a system volume change plus a settings notification updates the seek
        // bar through the app's observer.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        root.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        Host.settle();
        assertEquals(5, volume.getProgress());

        // the refresh after the next track's start shows it
        int asked = server.received.size();
        // 180000 ms is one track of 3:00, so the server now plays Titre 2.
        server.radioTime += 180000;
        // Advancing the main looper by 30 s fires the periodic refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(Host.waitFor(() -> paths(asked).contains("radio")));
        // The refresh asks again for the same area.
        assertEquals("2", server.received.get(server.received.size() - 1).get("area"));
        assertTrue(Host.waitFor(() -> text(player).startsWith("Radio En cours Artiste 2 - Titre 2 (3:00) À suivre Artiste 2 - Titre 3")));
    }

    /** J20: play plays the region's stream on the music stream, a second tap stops it; another region plays its own. */
    @Test
    public void radioPlaysRegionStream() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer the app creates, the last one being the player
        // just started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (int region : new int[]{1, 2}) {
            // The stream path is the region's index plus one, giving /radio/2.mp3 for index 1.
            DataSource stream = DataSource.toDataSource("http://127.0.0.1:" + ReplacementServer.PORT + "/radio/" + (region + 1) + ".mp3");
            // Registering the source with a 60000 ms duration and a 500 ms preparation delay lets
            // the shadow prepare it.
            ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(60000, 500));
            ImageView play = (ImageView) radioOf(region).findViewById(R.id.playerButton);
            play.performClick();
            ShadowMediaPlayer media = players.get(players.size() - 1);
            // The button is hidden while the player prepares.
            assertEquals(View.GONE, play.getVisibility());
            // Idling 500 ms covers the preparation delay, after which the player has started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
            assertEquals(stream, media.getDataSource());
            assertEquals(AudioManager.STREAM_MUSIC, media.getTheAudioStreamType());
            assertEquals(R.drawable.btn_stop_radio_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
            // A second tap releases the player, so its state is END and the play icon returns.
            play.performClick();
            assertEquals(ShadowMediaPlayer.State.END, media.getState());
            assertEquals(R.drawable.btn_play_radio_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
            // Two backs leave the player and the list, so radioOf can open the menu again for the
            // next region.
            root.onBackPressed();
            root.onBackPressed();
            animate();
        }
    }

    /** J20 error: the radio call fails for a region without a radio; the error is shown, no player. */
    @Test
    public void radioFailing() throws Exception {
        // Region 4 has no radio; radioOf then returns null.
        radioOf(4);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(root.getString(R.string.general_network_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No player screen was opened.
        assertEquals(null, find("com.renvibex.androidapp.tag_radio_player"));
    }

    /** J22: the survey button replaces the info button on a board whose survey is open, and loads its page. */
    @Test
    public void satisfaction() throws Exception {
        // With no open survey, the board keeps its info button.
        board();
        assertEquals(View.GONE, root.findViewById(R.id.satisfactionButton).getVisibility());
        // The activity is rebuilt after adding the survey, so it reads the open surveys again.
        server.satisfactionSurveys.add("prochdep");
        root = Host.root();
        board();
        assertEquals(View.VISIBLE, root.findViewById(R.id.satisfactionButton).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.infoTraficButton).getVisibility());
        root.findViewById(R.id.satisfactionButton).performClick();
        Host.settle();
        Fragment survey = root.getSupportFragmentManager().findFragmentById(R.id.leftPanelContainer);
        assertTrue(survey instanceof WebViewSectionSatisfactionFragment);
        // The WebView is the container's first child.
        WebView web = (WebView) ((ViewGroup) survey.getView().findViewById(R.id.webViewSectionSatisfaction)).getChildAt(0);
        assertEquals("http://127.0.0.1:" + ReplacementServer.PORT + "/site/satisfaction/prochdep",
                shadowOf(web).getLastLoadedUrl());
    }

    /** J28: about (version, contact) and legal notices from the menu. */
    @Test
    public void aboutAndLegal() throws Exception {
        // About is closed with back before the legal notices are opened from the menu.
        openMenu();
        root.displayAbout(null);
        animate();
        View about = find("com.renvibex.androidapp.AboutFragment").getView();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.applicationVersiontextView)).getText().toString());
        assertEquals(root.getString(R.string.about_contact_text), ((TextView) about.findViewById(R.id.aboutContactText)).getText().toString());
        root.onBackPressed();
        animate();
        openMenu();
        root.displayLegal(null);
        animate();
        String legal = text(find("com.renvibex.androidapp.LegalFragment").getView());
        // Both the editor and the hoster texts must be on the legal screen; the message shows the
        // whole text on failure.
        assertTrue(legal, legal.contains(root.getString(R.string.legal_editor_text)) && legal.contains(root.getString(R.string.legal_hoster_text)));
    }

    /** Opens the radio list from the menu, the user's regions being Alsace and the given one, and picks that one. */
    private View radioOf(int region) {
        // The user's regions are set before the list is opened, so the list shows Alsace and this
        // region.
        regions(region);
        openMenu();
        root.displayRadio(null);
        animate();
        ListView list = (ListView) find("com.renvibex.androidapp.tag_radio_list").getView().findViewById(R.id.radioListView);
        // The list's second row is the name at this index of regionsNames.
        assertEquals("Alsace \n" + root.getResources().getStringArray(R.array.regionsNames)[region] + " \n", rows(list));
        click(list, 1);
        // The wait is not asserted, because a failing radio never opens the player.
        Host.waitFor(() -> find("com.renvibex.androidapp.tag_radio_player") != null);
        Host.settle();
        Fragment player = find("com.renvibex.androidapp.tag_radio_player");
        // Returns null when no player was opened, as radioFailing expects.
        return player == null ? null : player.getView();
    }

    /** The user's regions: Alsace and the region at this position, as saved in my regions. */
    private void regions(int second) {
        // Only slot 2 and the count are written; slot 1 keeps its stored value.
        PreferenceManager.getDefaultSharedPreferences(root).edit()
                .putInt("com.renvibex.androidapp.ter_region_position_2", second)
                .putInt("com.renvibex.androidapp.ter_nb_region_selected", 2).commit();
    }

    /** Tab "Gares": Strasbourg picked in the autocompletion; its board once loaded. */
    private void board() throws Exception {
        // The search field opens the station autocompletion that Host.pickStation fills.
        root.findViewById(R.id.textViewSearch).performClick();
        Host.pickStation(root, STRASBOURG);
        // The board loads from the server, hence the wait before settling.
        Host.waitFor(() -> find("com.renvibex.androidapp.StationPanelFragment") != null);
        Host.settle();
    }

    /** Opens the delay form from the menu and fills it: stations through autocompletion, today at 23:00. */
    private BulletinDelaySearchFragment delaySearch(String from, String to) throws Exception {
        openMenu();
        root.displayBulletinDelay(null);
        animate();
        BulletinDelaySearchFragment search = (BulletinDelaySearchFragment) find("com.renvibex.androidapp.BulletinDelayFragment");
        // Each field gets focus first, so the picked station goes into it.
        pick(search, R.id.departureDelayEditText, from);
        pick(search, R.id.arrivalDelayEditText, to);
        // The time picker's callback is called directly with 23:00, no dialog is shown.
        search.onTimeSet(null, 23, 0);
        return search;
    }

    /** The menu opened, as the user does before choosing one of its entries. */
    private void openMenu() {
        root.menuClicked(null);
        animate();
    }

    /** Runs the menu's slide to its end (the looper's clock moves on). */
    private void animate() {
        // One second of looper time is enough for the slide to end and its fragment transaction to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void pick(Fragment search, int field, String uic) throws Exception {
        // pickStation fills the field that has focus, hence requestFocus first.
        search.getView().findViewById(field).requestFocus();
        Host.pickStation(root, uic);
    }

    private static void touch(View view, int action, float x, float y) {
        // Both event times are 0; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The paths the server was asked for since the given count of requests. */
    private String paths(int since) {
        // Paths are joined with spaces, so callers test them with contains.
        StringBuilder s = new StringBuilder();
        for (int i = since; i < server.received.size(); i++) s.append(server.received.get(i).get("_path")).append(' ');
        return s.toString();
    }

    /**
     * The fragment in the popup container, used for the help and the region choices.
     */
    private Fragment popup() {
        return root.getSupportFragmentManager().findFragmentById(R.id.popupLayout);
    }

    /**
     * Null when no fragment has this tag, which some tests assert.
     */
    private Fragment find(String tag) {
        return root.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
