/*
 * Runs each dashboard audio screen through its playlist and a tapped track. One parameter row per
 * screen gives the activity name, its dashboard position, the expected dialog message and the file
 * names whose tags cannot be read. The message uses '|' for line breaks and {source} and
 * {description} as placeholders. settle() drives every service the app starts until none is left;
 * open() and tap() call it, so every assertion sees the finished state. A loopback server stands
 * in for the track host, and shadow metadata keyed by the downloaded path stands in for the file's
 * tags.
 */
package com.mivovik.islamicringtonemp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Each audio screen opened from the dashboard, its playlist built by its manager, and a tapped
 * track fetched from a local server through the audio cache, every started service run as Android
 * would run it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    private static final String EXTRA = "com.mivovik.islamicringtonemp3offline.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Shared message tail for the screens whose last line shows the track's source.
        String source = "Comment: |Source: {source}";
        // The tag values in each template (T, A, B, 2001, G) are the ones settle() attaches to
        // tagged.mp3; each screen lists only the tags it shows.
        return Arrays.asList(new Object[][] {
            {"Audio205767", 1, "Artist: A|Album: B|Year: 2001|Comment: |Description: {description}",
                new String[] {"plain.mp3", "broken.mp3"}},
            {"Audio205773", 2, "Artist: A|Album: B|Genre: G|" + source, new String[] {"broken.mp3"}},
            {"Audio205778", 3, "Artist: A|Album: B|Genre: G|" + source, new String[] {"broken.mp3"}},
            {"Audio205780", 4, "Artist: A|Album: B|Genre: G|Comment: |Description: {description}",
                new String[] {"broken.mp3"}},
            {"Audio205783", 5, "Title: T|Artist: A|Album: B|Comment: |File: {source}", new String[] {"broken.mp3"}},
        });
    }

    private final String screenName;
    private final int entry;
    private final String dialogLines;
    private final String[] blankFiles;
    /**
     * One instance per service class, created on first use and then reused, so state held by a
     * service lasts across commands within a test.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    private HttpServer server;
    /**
     * Rises with each delivered command so every start request gets a new id.
     */
    private int startId;

    public AudioScreenTest(String screenName, int entry, String dialogLines, String[] blankFiles) {
        this.screenName = screenName;
        this.entry = entry;
        this.dialogLines = dialogLines;
        this.blankFiles = blankFiles;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "ID3 audio".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Every path answers with the same small body; paths containing "missing" get 404, all
            // others 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // AsyncTasks then run inline when executed, so settle's idling covers their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the started services until none is left; a downloaded file gets the tags its name says. */
    private void settle() throws Exception {
        for (Intent next; ; ) {
            // Idling first lets main-thread work post its service starts before the queue is
            // polled.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                return;
            }
            String type = next.getComponent().getClassName();
            String from = String.valueOf(next.getStringExtra(EXTRA + "FROM_URI"));
            String to = next.getStringExtra(EXTRA + "TO_PATH");
            // The tags are registered for the target path before the service runs, because they
            // are only read after the file has been fetched. Other names, such as plain.mp3, get
            // no tags at all.
            if (from.endsWith("tagged.mp3")) {
                ShadowMediaMetadataRetriever.addMetadata(to, MediaMetadataRetriever.METADATA_KEY_TITLE, "T");
                ShadowMediaMetadataRetriever.addMetadata(to, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A");
                ShadowMediaMetadataRetriever.addMetadata(to, MediaMetadataRetriever.METADATA_KEY_ALBUM, "B");
                ShadowMediaMetadataRetriever.addMetadata(to, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
                ShadowMediaMetadataRetriever.addMetadata(to, MediaMetadataRetriever.METADATA_KEY_GENRE, "G");
            } else if (from.endsWith("broken.mp3")) {
                // For broken.mp3, reading the metadata throws instead of returning tags.
                ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(to), new IllegalArgumentException());
            }
            if (!services.containsKey(type)) {
                services.put(type, Robolectric.buildService(Class.forName(type).asSubclass(Service.class)).create().get());
            }
            Service service = services.get(type);
            // For an IntentService this only queues the intent on its worker looper; the idle
            // below runs it.
            service.onStartCommand(next, 0, ++startId);
            if (service instanceof IntentService) {
                // mServiceLooper is read by reflection because the IntentService keeps its looper
                // private.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
    }

    private AudioPlaylistActivity open() throws Exception {
        Activity dashboard = Launcher.launch();
        ((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, entry, 0);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        // A class in the app's package has a short name such as ".Audio205767"; substring(1) drops
        // the leading dot.
        assertEquals(screenName, started.getComponent().getShortClassName().substring(1));
        // The activity is built with the started intent, so it sees whatever extras the dashboard
        // set.
        AudioPlaylistActivity screen = (AudioPlaylistActivity) Robolectric
                .buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                .setup().get();
        // Lets the playlist manager services finish, so the playlist is filled before tracks are
        // read.
        settle();
        return screen;
    }

    /** Taps the first track, served from the local server as file. */
    private AudioItem tap(AudioPlaylistActivity screen, String file) throws Exception {
        AudioItem item = screen.getPlaylist().tracks.get(0);
        // The track object is the playlist's own, so changing its source sends the tap below to
        // the local server.
        item.source = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
        ((ListView) screen.findViewById(R.id.audio_list)).performItemClick(null, 0, 0);
        settle();
        return item;
    }

    private void assertTrackDialog(AudioPlaylistActivity screen, AudioItem item, String lines) {
        // The track info must show as dialog 2, and dialog 3 must never have been created.
        assertNull(shadowOf(screen).getDialogById(3));
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(item.title, shadowOf(dialog).getTitle().toString());
        assertEquals(lines.replace("{source}", item.source).replace("{description}", item.description)
                .replace('|', '\n'), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void showsThePlaylistAndATaggedTracksInfo() throws Exception {
        AudioPlaylistActivity screen = open();
        ListView list = screen.findViewById(R.id.audio_list);
        String[] titles = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(screenName + "_titles", "array", screen.getPackageName()));
        // The list shows exactly the screen's titles array, in order.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
        assertTrackDialog(screen, tap(screen, "tagged.mp3"), dialogLines);
        // The list must be enabled again once the fetch has finished.
        assertTrue(list.isEnabled());
    }

    @Test
    public void trackWithoutReadableTagsShowsTheItemsOwnFields() throws Exception {
        AudioPlaylistActivity screen = open();
        for (String file : blankFiles) {
            // The regex empties each tag value that ends a line, so "Artist: A|Album: B|Year:
            // 2001|" becomes "Artist: |Album: |Year: |". The last line, {source} or {description},
            // is not followed by '|' and stays as it is.
            assertTrackDialog(screen, tap(screen, file), dialogLines.replaceAll(": [ABGT2][0-9]*\\|", ": |"));
        }
    }

    @Test
    public void failedFetchShowsTheToastAndNoTrackDialog() throws Exception {
        AudioPlaylistActivity screen = open();
        tap(screen, "missing.mp3");
        // A 404 fetch shows this toast and opens neither dialog.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }
}
