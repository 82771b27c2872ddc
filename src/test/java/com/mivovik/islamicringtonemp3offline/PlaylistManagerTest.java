/*
 * Runs the five playlist managers through LOAD, EXPAND, SAVE and CANCEL, one parameter row per
 * screen. Each row gives the manager class and its static status getter, current-playlist setter
 * and getter as function references, since one manager names its getter readStatus. Each intent is
 * delivered with onStartCommand and run by idling the service's worker looper. The result is read
 * back as the last word of each broadcast action and as the manager's status. setUp clears the
 * current playlist so nothing carries over from an earlier test.
 */
package com.mivovik.islamicringtonemp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The five playlist managers, each intent run as Android runs an IntentService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audio205767", Audio205767_PlaylistManager.class,
                (Function<ContextWrapper, PlaylistStatus>) Audio205767_PlaylistManager::getStatus,
                (Consumer<Playlist>) Audio205767_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio205767_PlaylistManager::getCurrentPlaylist},
            {"Audio205773", Audio205773_PlaylistManager.class,
                (Function<ContextWrapper, PlaylistStatus>) Audio205773_PlaylistManager::readStatus,
                (Consumer<Playlist>) Audio205773_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio205773_PlaylistManager::getCurrentPlaylist},
            {"Audio205778", Audio205778_PlaylistManager.class,
                (Function<ContextWrapper, PlaylistStatus>) Audio205778_PlaylistManager::getStatus,
                (Consumer<Playlist>) Audio205778_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio205778_PlaylistManager::getCurrentPlaylist},
            {"Audio205780", Audio205780_PlaylistManager.class,
                (Function<ContextWrapper, PlaylistStatus>) Audio205780_PlaylistManager::getStatus,
                (Consumer<Playlist>) Audio205780_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio205780_PlaylistManager::getCurrentPlaylist},
            {"Audio205783", Audio205783_PlaylistManager.class,
                (Function<ContextWrapper, PlaylistStatus>) Audio205783_PlaylistManager::getStatus,
                (Consumer<Playlist>) Audio205783_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio205783_PlaylistManager::getCurrentPlaylist},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> type;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String file;
    private int startId;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> type,
            Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent,
            Supplier<Playlist> current) {
        this.screen = screen;
        this.type = type;
        this.status = status;
        this.setCurrent = setCurrent;
        this.current = current;
        // The playlist file is named after the screen, for example "Audio205767.playlist".
        this.file = screen + ".playlist";
    }

    @Before
    public void setUp() {
        setCurrent.accept(null);
    }

    private Intent intent(String action) {
        // For example
        // "com.mivovik.islamicringtonemp3offline.Audio205767.PlaylistManager.action.LOAD".
        return new Intent("com.mivovik.islamicringtonemp3offline." + screen + ".PlaylistManager.action." + action);
    }

    /** Runs the intent on the service and answers the broadcasts it sent, by their last word. */
    private List<String> run(IntentService service, Intent intent) {
        // Clearing first means only this intent's broadcasts are returned.
        shadowOf(app).clearBroadcastIntents();
        service.onStartCommand(intent, 0, ++startId);
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        List<String> sent = new ArrayList<String>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            String action = broadcast.getAction();
            // "...PlaylistManager.broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED".
            sent.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return sent;
    }

    private List<String> run(Intent intent) {
        // A fresh service per intent, so a cancel sent to one instance cannot affect another.
        return run(Robolectric.buildService(type).create().get(), intent);
    }

    private Intent expand() {
        // Saving after expanding makes one EXPAND answer with two broadcasts, expanded and then
        // saved.
        Intent expand = intent("EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            String name = screen + "_" + array.toLowerCase();
            // Each array is passed by resource id, found by name, such as Audio205767_files.
            expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        return expand;
    }

    private void assertTracks(Playlist playlist) {
        String[] titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + "_titles", "array", app.getPackageName()));
        String[] files = app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + "_files", "array", app.getPackageName()));
        assertEquals(titles.length, playlist.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.tracks.get(i).title);
            assertEquals(files[i], playlist.tracks.get(i).source);
        }
        // The flags set on the basic playlist must survive expand, save and load, with continuous
        // left false.
        assertTrue(playlist.repeat && !playlist.continuous && playlist.shuffle && playlist.autoStart);
    }

    @Test
    public void loadsExpandsSavesAndLoadsAgain() throws Exception {
        // Before any save the file is absent, so the load fails with NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(intent("LOAD").putExtra(EXTRA + "FILENAME", file)));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));

        // The expander gives the playlist only an id and a name; EXPAND fills in its tracks from
        // the arrays.
        Playlist basic = new Playlist.PlaylistExpander("id-" + screen, screen).build();
        basic.repeat = true;
        basic.shuffle = true;
        basic.autoStart = true;
        setCurrent.accept(basic);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertTracks(current.get());

        setCurrent.accept(null);
        // Reloading from the file after clearing gives FRESH status and the same id and tracks.
        assertEquals(List.of("PLAYLIST_LOADED"), run(intent("LOAD").putExtra(EXTRA + "FILENAME", file)));
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertEquals("id-" + screen, current.get().id);
        assertTracks(current.get());

        // After 5 ms the file is older than the 1 ms maximum age, so the load is refused as STALE.
        Thread.sleep(5);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(intent("LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals(PlaylistStatus.STALE, status.apply(app));
    }

    @Test
    public void savingNothingAndLoadingNoFileAreErrors() {
        // Saving with no current playlist fails with ERROR_SAVING, and loading an empty filename
        // fails with ERROR_LOADING.
        assertEquals(List.of("ERROR"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", file)));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app));
        assertEquals(List.of("ERROR"), run(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
    }

    @Test
    public void loadAndExpandAfterCancelAreCancelledOnce() {
        IntentService service = Robolectric.buildService(type).create().get();
        // CANCEL goes to the same instance without idling; the run below idles the looper for it
        // and for LOAD.
        service.onStartCommand(intent("CANCEL"), 0, ++startId);
        assertEquals(List.of("ERROR"), run(service, intent("LOAD").putExtra(EXTRA + "FILENAME", file)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
        setCurrent.accept(new Playlist.PlaylistExpander("id-" + screen, screen).build());
        // After the single CANCEL, the following EXPAND on the same instance also ends as
        // cancelled.
        assertEquals(List.of("ERROR"), run(service, expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
    }
}
