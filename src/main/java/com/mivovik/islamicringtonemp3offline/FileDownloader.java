/*
 * An IntentService that handles one intent at a time on its worker thread. onHandleIntent streams
 * the HTTP response body into the target file and broadcasts the outcome. onStartCommand runs on
 * the main thread as intents arrive and can flag the running download as cancelled. The two share
 * the volatile downloading and cancelled fields.
 */
package com.mivovik.islamicringtonemp3offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one file at a time, sending ACCEPT_HEADER as Accept.
 * Broadcasts DOWNLOADING when it starts, then DOWNLOADED (passing AUTOPLAY on), CANCELLED or
 * ERROR (with ERROR_MESSAGE), each with FROM_URI and TO_PATH. An answer that is not 2xx, or whose
 * content type is in UNACCEPTABLE_MIME_TYPES, is an error. A cancelled or failed download leaves
 * no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL =
            "com.mivovik.islamicringtonemp3offline.FileDownloader.action.CANCEL";

    /**
     * The prefix of every outcome action; result appends DOWNLOADING, DOWNLOADED, CANCELLED or
     * ERROR, and copies FROM_URI and TO_PATH from the request.
     */
    private static final String BROADCAST =
            "com.mivovik.islamicringtonemp3offline.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI =
            "com.mivovik.islamicringtonemp3offline.extra.FROM_URI";

    private static final String EXTRA_TO_PATH =
            "com.mivovik.islamicringtonemp3offline.extra.TO_PATH";

    private static final String EXTRA_ACCEPT_HEADER =
            "com.mivovik.islamicringtonemp3offline.extra.ACCEPT_HEADER";

    private static final String EXTRA_AUTOPLAY =
            "com.mivovik.islamicringtonemp3offline.extra.AUTOPLAY";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivovik.islamicringtonemp3offline.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_ERROR_MESSAGE =
            "com.mivovik.islamicringtonemp3offline.extra.ERROR_MESSAGE";

    /**
     * The uri being downloaded, or null between downloads
     */
    private volatile String downloading;
    /**
     * Flag indicating a request to cancel the running download
     */
    private volatile boolean cancelled;


    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }


    /**
     * A broadcast of the given name about the download the intent asks for.
     */
    private Intent result(final String name, final Intent intent) {
        final Intent broadcastIntent = new Intent(BROADCAST + name);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI));
        broadcastIntent.putExtra(EXTRA_TO_PATH,  intent.getStringExtra(EXTRA_TO_PATH));
        return broadcastIntent;
    }


    @Override
    protected void onHandleIntent(final Intent intent) {

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing to do in here
            // See onStartCommand below
            return;
        }

        final String            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final File              file    = new File(intent.getStringExtra(EXTRA_TO_PATH));
        final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        String                  error   = null;
        HttpURLConnection       connection = null;

        // Reset for each request, so a cancel flagged during an earlier download does not stop
        // this one.
        cancelled   = false;
        // Set before any network work, so a CANCEL arriving from now on can match this uri.
        downloading = fromUri;
        sendBroadcast(result("DOWNLOADING", intent));

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));

            final int    code = connection.getResponseCode();
            // The type may carry parameters, as in "text/html; charset=utf-8".
            final String type = connection.getContentType();

            // Any status outside 200 to 299 inclusive, such as 404, is an error, and no file is
            // opened.
            if (code < 200 || code > 299) {
                error = "Unable to download " + fromUri + ": HTTP " + code;
            }
            else if (type != null && refused.contains(type.split(";")[0].trim())) {
                error = "Unable to download " + fromUri + ": unacceptable type " + type;
            }
            else {
                // try-with-resources closes both streams before the outcome is chosen;
                // FileOutputStream creates the target file or truncates an existing one.
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {

                    final byte[] buffer = new byte[8192];
                    int count;
                    // cancelled is checked before each read, so a cancel stops the copy after at
                    // most one more 8192-byte chunk has been written.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        }
        catch (IOException e) {
            // Covers a malformed uri, connection failures and write errors; the message includes
            // the exception's text.
            error = "Unable to download " + fromUri + ": " + e;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared in finally, so a CANCEL that arrives between downloads matches nothing.
            downloading = null;
        }

        // Cancellation wins over an error, so a cancelled download always reports CANCELLED and
        // has its partial file deleted.
        if (cancelled) {
            file.delete();
            sendBroadcast(result("CANCELLED", intent));
        }
        else if (error != null) {
            // delete removes any partial file; when the file was never created it simply returns
            // false.
            file.delete();
            sendBroadcast(result("ERROR", intent).putExtra(EXTRA_ERROR_MESSAGE, error));
        }
        else {
            sendBroadcast(result("DOWNLOADED", intent)
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)));
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a CANCEL for the uri being
     * downloaded stops that download while it runs. The cancel intent is still queued and later
     * handled as a no-op. The service is not stopped, so downloads queued behind still run.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Only a cancel for the uri now downloading sets the flag. A cancel for a uri still in the
        // queue changes nothing, and that download still runs when its turn comes.
        if (ACTION_CANCEL.equals(intent.getAction()) &&
            intent.getStringExtra(EXTRA_FROM_URI).equals(downloading)) {

            // Flag cancellation
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
