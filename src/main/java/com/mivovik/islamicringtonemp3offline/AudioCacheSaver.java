/*
 * Runs as an IntentService, so saves are handled one at a time on a worker thread and reported
 * only by broadcast. It writes the count first and then each item, which is the layout
 * AudioCacheLoader reads. A stop during the write sets cancelled; the loop breaks, the stream is
 * closed and the partial file is deleted.
 */
package com.mivovik.islamicringtonemp3offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app-private file named by FILENAME, and
 * broadcasts SAVED, CANCELLED or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST =
            "com.mivovik.islamicringtonemp3offline.AudioCacheSaver.broadcast.";

    private static final String EXTRA_FILENAME =
            "com.mivovik.islamicringtonemp3offline.extra.FILENAME";

    private static final String EXTRA_AUDIO_CACHE =
            "com.mivovik.islamicringtonemp3offline.extra.AUDIO_CACHE";

    /**
     * Set when the service is stopped while a save runs; the save then ends as CANCELLED.
     */
    private volatile boolean cancelled;


    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        final String        filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map      = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String              result   = "SAVED";

        // A count, then each item's fields; AudioCacheLoader reads them back in this order.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            // The full count is written up front, so a file cut short by cancellation would claim
            // more items than it holds.
            out.writeInt(map.items.size());

            for (final CacheItem item : map.items.values()) {
                if (cancelled) {
                    result = "CANCELLED";
                    break;
                }
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes, so such a uri or path ends the save as ERROR.
                out.writeUTF(item.uri);
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
            }
        }
        catch (IOException e) {
            result = "ERROR";
        }

        // Runs after try-with-resources has closed the stream, so the file is no longer open when
        // it is deleted.
        if ("CANCELLED".equals(result)) {
            // A half-written file would not load.
            deleteFile(filename);
        }

        final Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }


    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
