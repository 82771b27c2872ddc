/*
 * Keeps one CacheItem per uri in insertion order and serves the CacheStore calls on it: setters
 * create the item on first use, getters never do. Only setStatus notifies the listener, so
 * progress, path and download-flag changes are silent. The same five fields, uri, path, status
 * name, progress and downloaded, go to a Parcel here and to a file in AudioCacheSaver, and must be
 * read back in that order.
 */
package com.mivovik.islamicringtonemp3offline;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.islamicringtonemp3offline.CacheItem.Status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache as a map of uri to CacheItem. A setter given an unknown uri adds an item for
 * it; a getter given one answers as CacheItem.empty() does. Parcelable so that AudioCacheService,
 * AudioCacheLoader and AudioCacheSaver can pass it in an Intent extra; the listener does not
 * travel with it.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * Stands for no cache; AudioCacheService replaces it with a new map when it is created.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            // Fields are read in the order writeToParcel writes them; a duplicate uri keeps the
            // later item at the earlier position.
            final AudioCacheMap map = new AudioCacheMap();

            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem(in.readString());
                item.path       = in.readString();
                item.status     = Status.valueOf(in.readString());
                item.progress   = in.readInt();
                // The flag travels as an int, 1 for true and 0 for false, and any non-zero value
                // reads as true.
                item.downloaded = in.readInt() != 0;
                map.items.put(item.uri, item);
            }

            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Items by uri, in the order they were added. AudioCacheLoader and AudioCacheSaver read and
     * write them directly.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    private CacheListener listener;


    /**
     * The item for the uri, added if the map does not hold it yet.
     */
    private CacheItem item(final String file) {
        CacheItem item = items.get(file);

        // Every setter goes through here, so setProgress on a new uri adds an item carrying that
        // progress plus whatever CacheItem's constructor sets.
        if (item == null) {
            item = new CacheItem(file);
            items.put(file, item);
        }

        return item;
    }


    @Override
    public CacheItem getItem(final String fromUri) {
        // Unlike item, a lookup here never adds an entry, so reading an unknown uri leaves hasItem
        // false.
        final CacheItem item = items.get(fromUri);

        return item != null ? item : CacheItem.empty();
    }


    /**
     * The folder for downloaded files, in the app's cache dir.
     */
    @Override
    public String getCachePath() {
        // Depends on AndromoApplication.appContext having been set before the first call.
        return new File(AndromoApplication.appContext.getCacheDir(), "audio").getPath();
    }


    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }


    @Override
    public void setProgress(final String file, final int progress) {
        item(file).progress = progress;
    }


    @Override
    public void setProgressAndStatus(final String file, final int progress, final Status status) {
        // Progress is stored first so a listener notified from setStatus already sees the new
        // progress.
        setProgress(file, progress);
        setStatus(file, status);
    }


    /**
     * Sets the status and tells the listener, if any.
     */
    @Override
    public void setStatus(final String file, final Status status) {
        item(file).status = status;

        if (listener != null) {
            listener.onStatusChanged(file, status);
        }
    }


    @Override
    public void setPath(final String file, final String path) {
        item(file).path = path;
    }


    @Override
    public void setDownloadFlag(final String file, final boolean flag) {
        item(file).downloaded = flag;
    }


    @Override
    public boolean hasItem(final String fromUri) {
        return items.containsKey(fromUri);
    }


    /**
     * True once the item's file was downloaded.
     */
    @Override
    public boolean isCached(final String file) {
        // An unknown uri answers with the flag of CacheItem.empty().
        return getItem(file).downloaded;
    }


    @Override
    public Status getStatus(final String file) {
        return getItem(file).status;
    }


    @Override
    public String getFilePath(final String file) {
        return getItem(file).path;
    }


    /**
     * The last part of the item's path.
     */
    @Override
    public String getFileName(final String file) {
        return new File(getItem(file).path).getName();
    }


    /**
     * A file in the cache folder whose name is made from the uri, so each uri has its own.
     */
    @Override
    public String makeTempPath(final String fromUri) {
        // nameUUIDFromBytes hashes the uri's UTF-8 bytes, so the same uri always gives the same
        // file name, across calls and across runs.
        final String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();

        return new File(getCachePath(), name).getPath();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(items.size());

        for (final CacheItem item : items.values()) {
            out.writeString(item.uri);
            out.writeString(item.path);
            // Status is stored by enum name and rebuilt with Status.valueOf, which throws for a
            // name it does not know.
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }
}
