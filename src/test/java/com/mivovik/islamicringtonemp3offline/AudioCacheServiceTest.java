/*
 * Drives AudioCacheService end to end under Robolectric against a loopback HTTP server that serves
 * an audio body, an HTML page and a stream that stalls partway. Commands reach the service as
 * action intents through its controller. The services it starts in turn (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader) are then run by hand. Results are read back from the newest
 * matching broadcast, from the service's query methods and from files on disk. The server fields,
 * the captured Accept header and two latches are shared between the server threads and the test;
 * the latches let the cancel test hold a download open until the cancel has been sent.
 */
package com.mivovik.islamicringtonemp3offline;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mivovik.islamicringtonemp3offline.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every extra key the cache and downloader exchange starts with this prefix; the tests append
     * names such as FROM_URI, TO_PATH or FILE.
     */
    private static final String EXTRA = "com.mivovik.islamicringtonemp3offline.extra.";
    /**
     * command() appends "action." plus a name to this prefix, and sent() appends "broadcast." plus
     * a name.
     */
    private static final String CACHE = "com.mivovik.islamicringtonemp3offline.AudioCache.";
    /**
     * The body is long enough for the slow handler to send its first 100 bytes and still have most
     * of the body pending while it waits.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Counted down once the slow handler has flushed its first 100 bytes, so the test knows the
     * download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Releases the slow handler to send the rest of the body; tearDown also counts it down.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * The Accept header of the latest request to /a.mp3. It is written on a server thread and read
     * only after the download has been run.
     */
    private String accept;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A non-zero byte makes the comparison of the downloaded file with AUDIO fail for a file
        // of the right length that holds only zeros.
        AUDIO[7] = 42;
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            answer(exchange, 200, "audio/mpeg", AUDIO);
        });
        // The body is audio bytes, so only the text/html content type marks this answer as
        // something other than audio.
        server.createContext("/page", exchange -> answer(exchange, 200, "text/html; charset=utf-8", AUDIO));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front but only 100 bytes are written before the wait,
            // so the client sees a body still in progress.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 100);
                out.flush();
                slowStarted.countDown();
                // The wait is capped at 5 seconds, so a test that never releases the latch still
                // lets the handler finish.
                slowRelease.await(5, SECONDS);
                out.write(AUDIO, 100, AUDIO.length - 100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releasing first lets a handler that is still blocked write out and end, because stop(0)
        // does not wait for exchanges to finish.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Sends the whole body with its exact length and the given content type.
     */
    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the work queued on the main looper, such as broadcast deliveries, so the assertions
     * that follow see it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wraps one string extra in an action intent and delivers it as a start command; every call
     * uses start id 1.
     */
    private static void command(ServiceController<AudioCacheService> controller, String action, String key, String value) {
        controller.withIntent(new Intent(CACHE + "action." + action).putExtra(EXTRA + key, value)).startCommand(0, 1);
    }

    /** Runs the next service the app started, which must be of the given class, as Android would. */
    private <T extends IntentService> Intent run(Class<T> type) {
        // Removes the oldest queued start request; if nothing was started it is null and the next
        // line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // handleIntent runs the IntentService's work on the calling thread rather than on its own
        // worker thread.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        idle();
        return intent;
    }

    /** The latest AudioCache broadcast of the given name, or null. */
    private Intent sent(String name) {
        // Walks backwards, so when a name was broadcast more than once the newest one is returned.
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if ((CACHE + "broadcast." + name).equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadIsCachedReusedAndDeleted() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String uri = base + "/a.mp3";

        // The first request for a URI starts a FileDownloader. The DOWNLOADED broadcast then gives
        // the source URI and the path the bytes were written to.
        command(controller, "DOWNLOAD", "FROM_URI", uri);
        run(FileDownloader.class);
        Intent downloaded = sent("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(service.isCached(uri));

        // The URI is now cached, so a repeat request starts no downloader and answers
        // ALREADY_IN_CACHE with the same path.
        command(controller, "DOWNLOAD", "FROM_URI", uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, sent("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

        // AsyncTask work then runs inline as soon as it is executed, so a single idle delivers the
        // DELETED result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        command(controller, "DELETE", "FROM_URI", uri);
        idle();
        assertEquals(path, sent("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void htmlAnswerAndNotFoundAreErrorsOfTheirUri() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // /page answers 200 with an HTML type. /missing.mp3 matches no context, so the server
        // answers 404. Each must end as ERROR for its own URI and leave no file behind.
        for (String uri : new String[] {base + "/page", base + "/missing.mp3"}) {
            command(controller, "DOWNLOAD", "FROM_URI", uri);
            Intent download = run(FileDownloader.class);
            Intent error = sent("ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(Status.ERROR, controller.get().getStatus(uri));
            // The target path comes from the downloader's intent, because the ERROR broadcast
            // names only the URI.
            assertFalse(new File(download.getStringExtra(EXTRA + "TO_PATH")).exists());
        }
    }

    @Test
    public void savedCacheLoadsInANewService() {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        String uri = base + "/a.mp3";
        // The entry is seeded directly, without any download; the path need not exist on disk.
        first.get().setPath(uri, "/music/a.mp3");
        first.get().setDownloadFlag(uri, true);
        command(first, "SAVE_CACHE", "FILENAME", "one.dat");
        run(AudioCacheSaver.class);
        assertEquals("one.dat", sent("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Destroying the first instance means the second can only learn of the entry from the
        // saved file.
        first.destroy();

        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        command(second, "LOAD_CACHE", "FILENAME", "one.dat");
        run(AudioCacheLoader.class);
        assertEquals("one.dat", sent("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(second.get().isCached(uri));
        assertEquals("/music/a.mp3", second.get().getFilePath(uri));
    }

    @Test
    public void requestFileSavesTheLoadedCacheThenLoadsTheOther() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/a.mp3";
        // With no cache file loaded yet, the first request starts only a loader.
        service.requestFile("first.dat");
        run(AudioCacheLoader.class);
        service.setPath(uri, "/music/a.mp3");

        // Switching files must first save the loaded cache under its own name and only then load
        // the other, so a saver is queued ahead of a loader.
        service.requestFile("second.dat");
        run(AudioCacheSaver.class);
        assertEquals("first.dat", sent("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("first.dat").exists());
        run(AudioCacheLoader.class);
        assertEquals("second.dat", sent("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // second.dat never held this URI, so after the switch the entry is gone.
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/slow.mp3";
        assertTrue(service.startDownload(uri, false, false));
        Intent download = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        // The controller runs only on the main thread; the service's own worker would call this.
        Thread thread = new Thread(() -> downloader.get().onHandleIntent(download));
        // This thread blocks inside onHandleIntent while the server holds the rest of the body.
        thread.start();
        assertTrue(slowStarted.await(5, SECONDS));
        // Delivers the downloader's pending broadcasts, so the service has recorded the
        // DOWNLOADING status.
        idle();
        assertEquals(Status.DOWNLOADING, service.getStatus(uri));

        // The cancel goes to the downloader as a new start request. It is handed straight to
        // onStartCommand, with start id 2, while the worker thread is still busy with the first
        // intent.
        service.cancelDownload(uri);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Only after the cancel has been delivered does the server send the rest, so the blocked
        // read returns and the downloader can act on the cancel.
        slowRelease.countDown();
        thread.join(5000);
        idle();
        Intent change = sent("STATUS_CHANGE");
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("CANCELLED", change.getStringExtra(EXTRA + "STATUS"));
        // A cancelled download leaves no partial file at its target path.
        assertFalse(new File(download.getStringExtra(EXTRA + "TO_PATH")).exists());
    }

    @Test
    public void downloadWhileOfflineStartsNothing() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // A null active network makes the device look offline, so startDownload answers false and
        // queues no service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(base + "/a.mp3", false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
