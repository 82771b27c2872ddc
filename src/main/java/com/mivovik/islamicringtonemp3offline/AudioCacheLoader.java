/*
 * Runs as an IntentService, so each load request is handled in turn on a worker thread and the
 * result goes back only as a broadcast. The file layout must match AudioCacheSaver field for
 * field, since the reader has no markers to resync on. A stop while loading sets cancelled, the
 * loop ends early and the partial map is dropped.
 */
package com.mivovik.islamicringtonemp3offline;

import android.app.IntentService;
import android.content.Intent;

import com.mivovik.islamicringtonemp3offline.CacheItem.Status;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app-private file named by FILENAME, as AudioCacheSaver wrote it,
 * and broadcasts LOADED with the map in AUDIO_CACHE, or CANCELLED or ERROR, each with FILENAME.
 * A file that does not exist yet loads as an empty map: a new cache.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST =
            "com.mivovik.islamicringtonemp3offline.AudioCacheLoader.broadcast.";

    private static final String EXTRA_FILENAME =
            "com.mivovik.islamicringtonemp3offline.extra.FILENAME";

    private static final String EXTRA_AUDIO_CACHE =
            "com.mivovik.islamicringtonemp3offline.extra.AUDIO_CACHE";

    /**
     * Set when the service is stopped while a load runs; the load then ends as CANCELLED.
     */
    private volatile boolean cancelled;


    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        final String        filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map      = new AudioCacheMap();
        String              result   = "LOADED";

        if (getFileStreamPath(filename).exists()) {
            // The layout is the one AudioCacheSaver writes: a count, then each item's fields.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                // A zero or negative count reads no items; cancelled is checked before each item,
                // so a stop ends the read between records.
                for (int count = in.readInt(); count > 0 && !cancelled; count--) {
                    final CacheItem item = new CacheItem(in.readUTF());
                    item.path       = in.readUTF();
                    item.status     = Status.valueOf(in.readUTF());
                    item.progress   = in.readInt();
                    item.downloaded = in.readBoolean();
                    // A repeated uri replaces the earlier item but keeps the earlier position in
                    // the insertion-ordered map.
                    map.items.put(item.uri, item);
                }

                if (cancelled) {
                    result = "CANCELLED";
                }
            }
            catch (IOException e) {
                // A truncated file, or one shorter than its count says, ends in EOFException here,
                // which is an IOException.
                result = "ERROR";
            }
        }

        // The action is BROADCAST plus the result, for example the prefix followed by LOADED.
        final Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if ("LOADED".equals(result)) {
            // Only a full load carries the map; CANCELLED and ERROR send the file name alone.
            broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(broadcastIntent);
    }


    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
