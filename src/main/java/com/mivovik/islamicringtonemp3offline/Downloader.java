/*
 * Wraps one download request. start checks the network, registers this receiver for the cache
 * service's broadcasts and asks AudioCacheService to download the uri. onReceive then waits for a
 * broadcast about that uri, and finish unregisters the receiver and reports. Each instance handles
 * one start, because finish unregisters the receiver.
 */
package com.mivovik.islamicringtonemp3offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Fetches a track's file through AudioCacheService and tells the listener where it is.
 */
final class Downloader extends BroadcastReceiver {

    /**
     * onError comes first when the fetch fails (-1 an error, -2 cancelled, -3 no network); onResult
     * always ends the fetch, with no path when it failed.
     */
    interface DownloadListener {
        void onResult(DownloadResult result);

        void onError(String message, int code);
    }

    private static final String PREFIX = "com.mivovik.islamicringtonemp3offline.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    private static final String EXTRA = PREFIX + "extra.";

    private final Context context;
    private final String uri;
    private final DownloadListener listener;

    Downloader(Context context, String uri, DownloadListener listener) {
        this.context = context;
        this.uri = uri;
        this.listener = listener;
    }

    void start() {
        // With no network the service is never started or listened to, yet the listener still gets
        // onError and then onResult with a null path.
        if (!NetworkUtil.isOnline()) {
            listener.onError(context.getString(R.string.no_network), -3);
            listener.onResult(new DownloadResult(uri, null));
            return;
        }
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is started, so a quick reply cannot be
        // missed.
        context.registerReceiver(this, filter);
        context.startService(new Intent(context, AudioCacheService.class)
                .setAction(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri));
    }

    @Override
    public void onReceive(Context receiver, Intent intent) {
        String action = intent.getAction();
        // Broadcasts for other uris are ignored. DOWNLOADED and ALREADY_IN_CACHE carry the uri
        // under FROM_URI, while ERROR and STATUS_CHANGE carry it under FILE.
        if ((action.equals(BROADCAST + "DOWNLOADED") || action.equals(BROADCAST + "ALREADY_IN_CACHE"))
                && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            finish(intent.getStringExtra(EXTRA + "TO_PATH"));
        } else if (action.equals(BROADCAST + "ERROR") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
            listener.onError(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -1);
            finish(null);
        } else if (action.equals(BROADCAST + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))
                && CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
            listener.onError(context.getString(R.string.download_cancelled), -2);
            finish(null);
        }
    }

    private void finish(String path) {
        // Unregistering first means no further broadcast reaches this instance once the listener
        // has been told.
        context.unregisterReceiver(this);
        listener.onResult(new DownloadResult(uri, path));
    }
}
