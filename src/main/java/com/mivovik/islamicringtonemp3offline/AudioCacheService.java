/*
 * Runs as an Android service that keeps one audio cache store in the cache field and serves
 * CacheStore calls by forwarding them to it. Downloads, cache saves and cache loads are started as
 * intents to other services, and their results come back as broadcasts. Three inner receivers,
 * registered in onCreate, update item state from those broadcasts and send them on under
 * AudioCache actions. Switching cache files goes save-then-load: requestFile stores pendingFile
 * and saves loadedFile, and the saver receiver loads pendingFile once that save ends in any way.
 * onDestroy unregisters the receivers, saves loadedFile and sets the store to null, after which
 * every CacheStore call returns its empty default.
 */
package com.mivovik.islamicringtonemp3offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivovik.islamicringtonemp3offline.CacheItem.Status;
import com.mivovik.islamicringtonemp3offline.DeleteFileTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method checks the cache field for null before forwarding. When it is null, which
 * it is after onDestroy, getters return "" for paths and names, Status.NONE, false or
 * CacheItem.empty(), and setters do nothing.
 */
public class AudioCacheService extends Service
                               implements CacheStore {

    /**
     * The three receivers are created and registered once in onCreate and unregistered and set to
     * null in onDestroy, so a non-null field means the receiver is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver  downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * These flags are set true when a save or load is started and cleared by the matching receiver
     * on any result.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Name of the file being saved, or "" when idle after onCreate. It blocks a second save of the
     * same name and filters saver broadcasts, so results for other files are ignored.
     */
    private String  savingFile;
    /**
     * Name of the file being loaded, or "" when idle. Loader broadcasts are acted on only when
     * their FILENAME equals it.
     */
    private String  loadingFile;
    /**
     * File whose contents are currently in cache, set on a matching LOADED broadcast. An empty
     * value makes requestFile load directly, without saving first.
     */
    private String  loadedFile   = "";
    /**
     * A file requested while a different one is loaded. The saver receiver loads it after the
     * current file has been saved.
     */
    private String  pendingFile  = "";

    /**
     * Optional outside listener, called after the STATUS_CHANGE broadcast for each status change
     * the store reports. It may be null.
     */
    private CacheListener listener;
    /**
     * Starts as a new map, is replaced wholesale by the map in a LOADED broadcast, and is set to
     * null in onDestroy. saveCache casts it to AudioCacheMap.
     */
    private CacheStore    cache  = new AudioCacheMap();

    private final Handler handler  = new Handler();


    /**
     * Register a receiver that only takes broadcasts from this application.
     * @param receiver receiver to register
     * @param filter   actions to receive
     */
    private void registerAppReceiver(final BroadcastReceiver receiver,
                                     final IntentFilter      filter) {
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older releases fall back to the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }


    /**
     * Save the cache to a file.
     * @param filename name of the file to save
     */
    private void saveCache(final String filename) {

        // A null or empty name, a null store, or the name already being saved returns without
        // effect. Example: saveCache("a") twice before SAVED starts one save. A different name can
        // start while another save is still running.
        if (filename != null          &&
            filename.length() > 0     &&
            cache             != null &&
            !filename.equals(savingFile)) {

            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole map travels to AudioCacheSaver as an intent extra, so the cast requires
            // the store to be an AudioCacheMap at this point.
            intent.putExtra("com.mivovik.islamicringtonemp3offline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME", filename);

            // savingFile is set before the service starts so that the saver receiver can match the
            // result broadcast's FILENAME against it.
            saving      = true;
            savingFile  = filename;

            startService(intent);
        }
    }



    @Override
    public final CacheItem getItem(final String fromUri) {
        // Returns CacheItem.empty() rather than null when there is no store, so callers can use
        // the result without a null check.
        final CacheItem item;

        if (cache != null) {
            item = cache.getItem(fromUri);
        }
        else {
            item = CacheItem.empty();
        }

        return item;
    }


    @Override
    public final String getCachePath() {
        String path = "";

        if (cache != null) {
            path = cache.getCachePath();
        }

        return path;
    }


    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }


    @Override
    public final void setProgress(final String file, final int progress) {

        if (cache != null) {
            cache.setProgress(file, progress);
        }
    }


    @Override
    public final void setProgressAndStatus(final String file,
                                           final int    progress,
                                           final Status status) {

        if (cache != null) {
            cache.setProgressAndStatus(file, progress, status);
        }
    }


    @Override
    public final void setStatus(final String file, final Status status) {

        if (cache != null) {
            cache.setStatus(file, status);
        }
    }


    @Override
    public final void setPath(final String file, final String path) {

        if (cache != null) {
            cache.setPath(file, path);
        }
    }


    @Override
    public final void setDownloadFlag(final String file, final boolean flag) {

        if (cache != null) {
            cache.setDownloadFlag(file, flag);
        }
    }


    /**
     * Start downloading a file.
     * @param fromUri   uri of the file to download
     * @param overwrite overwrite file
     * @param autoplay  try to play the file automatically after download
     * @return          whether successful
     */
    public final boolean startDownload(final String fromUri,
                                       final boolean overwrite,
                                       final boolean autoplay) {
        // The result is true when the item was found in the cache or when a download was handed to
        // FileDownloader. It is false for a null store, an empty uri, or an item that is not
        // usable from the cache while the device is offline.
        boolean    success   = false;
        final Intent   intent;
        final ArrayList<String> types;
        String     toPath;
        // Sent as the downloader's ACCEPT_HEADER extra.
        final String       mimeType  = "audio/*";
        final String       errorType = "text/html";

        // A null store or a null or empty uri leaves success false, and nothing is changed or
        // broadcast.
        if (cache != null                 &&
            fromUri   != null             &&
            fromUri.length() > 0) {

            // Without overwrite, a cached item is reused only if its file still exists on disk. If
            // the file has been removed, success stays false and the code below downloads it
            // again.
            if (!overwrite        &&
                cache.isCached(fromUri)) {

                toPath = cache.getFilePath(fromUri);
                final File file = new File(toPath);
                if (file.exists()) {

                    // set item state
                    cache.setStatus(fromUri, Status.READY);

                    // notify listeners
                    intent = new Intent();
                    // ALREADY_IN_CACHE carries FROM_URI, TO_PATH and AUTOPLAY, so receivers can
                    // handle it like a finished download.
                    intent.setAction("com.mivovik.islamicringtonemp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivovik.islamicringtonemp3offline.extra.TO_PATH", toPath);
                    intent.putExtra("com.mivovik.islamicringtonemp3offline.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);

                    success = true;
                }
            }

            // not usable from the cache: download it
            if (!success && NetworkUtil.isOnline()) {

                // set queued state
                cache.setStatus(fromUri, Status.QUEUED);

                // make temp file name
                final File dir      = new File(cache.getCachePath());
                // Creates the cache directory if it is missing. The returned boolean is not
                // checked.
                dir.mkdirs();
                // A fresh temp path is stored on the item first. TO_PATH is then read back through
                // getFilePath, so the downloader gets whatever path the store reports after
                // setPath.
                toPath   = cache.makeTempPath(fromUri);
                cache.setPath(fromUri, toPath);

                // set up download
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FROM_URI",        fromUri);
                downloadIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.TO_PATH",         cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.ACCEPT_HEADER",   mimeType);
                downloadIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.AUTOPLAY",        autoplay);
                // The downloader is always told not to overwrite. The caller's overwrite flag only
                // decides whether an existing cache entry is reused above.
                downloadIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.OVERWRITE",       false);
                // refuse html responses in place of audio
                types = new ArrayList<String>();
                types.add(errorType);
                downloadIntent.putStringArrayListExtra("com.mivovik.islamicringtonemp3offline.extra.UNACCEPTABLE_MIME_TYPES", types);

                // download
                startService(downloadIntent);
                // true here means the download was started, not that it finished. Completion
                // arrives later as a DOWNLOADED or ERROR broadcast to FileDownloaderReceiver.
                success = true;
            }
        }

        return success;
    }


    /**
     * Sends a generic error with an empty FILE and no ERROR_MESSAGE. It is used when no message is
     * available or, for loads and saves, when a matching ERROR arrives.
     */
    final void notifyError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivovik.islamicringtonemp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FILE", "");
        sendBroadcast(intent);
    }


    /**
     * The status is sent by its enum name, so receivers can rebuild it with Status.valueOf. The
     * store listeners call this for each change they are told about.
     */
    final void notifyStatusChange(final String fromUri, final Status status) {
        final Intent intent = new Intent();

        intent.setAction("com.mivovik.islamicringtonemp3offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivovik.islamicringtonemp3offline.extra.STATUS", status.name());
        intent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FILE", fromUri);
        sendBroadcast(intent);
    }



    @Override
    public final boolean hasItem(final String fromUri) {
        boolean val = false;

        if (cache != null) {
            val = cache.hasItem(fromUri);
        }

        return val;
    }


    @Override
    public final boolean isCached(final String file) {
        boolean val = false;

        if (cache != null) {
            val = cache.isCached(file);
        }

        return val;
    }


    @Override
    public final Status getStatus(final String file) {
        Status status = Status.NONE;

        if (cache != null) {
            status = cache.getStatus(file);
        }

        return status;
    }


    @Override
    public final String getFilePath(final String file) {
        String path = "";

        if (cache != null) {
            path = cache.getFilePath(file);
        }

        return path;
    }


    @Override
    public final String getFileName(final String file) {
        String name = "";

        if (cache != null) {
            name = cache.getFileName(file);
        }

        return name;
    }


    @Override
    public final String makeTempPath(final String fromUri) {
        String path = "";

        if (cache != null) {
            path = cache.makeTempPath(fromUri);
        }

        return path;
    }


    /**
     * Same guard as saveCache: nothing happens for an empty name, a null store, or a name already
     * being loaded.
     */
    final void loadCache(final String filename) {

        if (filename != null          &&
            filename.length() > 0     &&
            cache             != null &&
            !filename.equals(loadingFile)) {

            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME", filename);

            loading     = true;
            loadingFile = filename;
            startService(intent);
            // If the file being loaded is the pending one, the request is met and pendingFile is
            // cleared, so the saver receiver will not load it a second time.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }



    /**
     * There are three cases. With nothing loaded yet, the file loads at once. With a different
     * file loaded, the request is parked and the loaded file is saved first. With the same file
     * loaded, any parked request is dropped. Example: loadedFile "a.dat", requestFile("b.dat")
     * sets pendingFile to "b.dat" and calls saveCache("a.dat"), and on SAVED for "a.dat" the
     * service calls loadCache("b.dat"). A null file throws NullPointerException at the length
     * check.
     */
    public final void requestFile(final String file) {

        if (file.length() > 0) {
            if (loadedFile == null     ||
                loadedFile.length() == 0) {

                loadCache(file);
            }
            else if (!file.equals(loadedFile)) {
                pendingFile = file;
                saveCache(loadedFile);
            }
            else {
                pendingFile = "";
            }
        }
    }


    /**
     * Only an item in DOWNLOADING gets a cancel request. QUEUED and all other statuses are left as
     * they are. The item's status changes only when FileDownloader later broadcasts CANCELLED.
     */
    public final void cancelDownload(final String file) {

        if (cache             != null &&
            file              != null &&
            file.length() > 0) {

            // check if item is in queue or is downloading
            final Status status = cache.getStatus(file);
            if (status == Status.QUEUED) {
                // queued items are left alone
            }
            else if (status == Status.DOWNLOADING) {
                // The intent names FileDownloader by class and carries the CANCEL action plus
                // FROM_URI, so the downloader can tell it apart from a new download of the same
                // uri.
                final Intent cancelIntent = new Intent("com.mivovik.islamicringtonemp3offline.FileDownloader.action.CANCEL",
                                                       null,
                                                       getApplicationContext(),
                                                       FileDownloader.class);
                cancelIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FROM_URI", file);
                startService(cancelIntent);
            }
        }
    }


    /**
     * The result is true once the checks pass, before the background deletion finishes. The
     * outcome arrives later as a DELETED or ERROR broadcast. If the file is already gone from
     * disk, the flag and status are reset at once and nothing is broadcast. An empty stored path
     * also returns true with nothing done.
     */
    public final boolean deleteCachedFile(final String file) {
        // The checks require a store, a non-empty name, NetworkUtil.isOnline() and a cached item.
        // Failing any of them returns false.
        boolean success = true;

        if (cache   != null           &&
            file    != null           &&
            file.length() > 0         &&
            NetworkUtil.isOnline()    &&
            cache.isCached(file)) {

            // get path
            final String path = cache.getFilePath(file);
            if (path != null &&
                path.length() > 0) {

                // check if file exists
                final File f = new File(path);
                if (f.exists()) {
                    // delete file
                    final DeleteFileTask task = new DeleteFileTask(new DeleteCallback() {
                        @Override
                        public void onResult(final boolean success) {
                            if (success) {
                                // set download flag
                                cache.setDownloadFlag(file, false);
                                // set item state
                                cache.setStatus(file, Status.READY);
                                // notify listeners
                                final Intent deletedIntent = new Intent();
                                deletedIntent.setAction("com.mivovik.islamicringtonemp3offline.AudioCache.broadcast.DELETED");
                                deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                deletedIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FROM_URI", file);
                                deletedIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.TO_PATH", path);
                                sendBroadcast(deletedIntent);
                            }
                            else {
                                // notify listeners
                                final String message = getString(R.string.unable_to_delete_file, path);
                                final Intent errorIntent = new Intent();
                                errorIntent.setAction("com.mivovik.islamicringtonemp3offline.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.ERROR_MESSAGE", message);
                                errorIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FILE", file);
                                sendBroadcast(errorIntent);
                            }
                        }
                    });
                    // The path is handed to DeleteFileTask, and the callback above reports the
                    // result.
                    task.execute(path);
                }
                else {
                    // set download flag
                    cache.setDownloadFlag(file, false);
                    // set item state
                    cache.setStatus(file, Status.READY);
                }
            }
        }
        else {
            success = false;
        }

        return success;
    }


    /**
     * Uses the FILENAME extra, unlike the download broadcasts that use FROM_URI. Both the loader
     * and saver receivers call it when a cancellation matches their current file.
     */
    final void notifyCancelled(final String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.mivovik.islamicringtonemp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }


    /**
     * Turns FileDownloader broadcasts into store status updates and AudioCache broadcasts. Uris
     * the store has no item for are ignored. It dereferences cache without a null check, and
     * onDestroy unregisters it before setting cache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            // This if stands alone, and the chain below starts with its own if. Each action string
            // matches only one branch, so no broadcast is handled twice.
            if ("com.mivovik.islamicringtonemp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String file = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FROM_URI");
                if (file != null                 &&
                    file.length()     > 0        &&
                    cache.hasItem(file)) {

                    final String  toPath = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.TO_PATH");

                    // set item state
                    cache.setStatus(file, Status.DOWNLOADING);

                    // notify listeners
                    final Intent listenerIntent = new Intent();
                    listenerIntent.setAction("com.mivovik.islamicringtonemp3offline.AudioCache.broadcast.DOWNLOADING");
                    listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    listenerIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FROM_URI",  file);
                    listenerIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.TO_PATH",   toPath);
                    sendBroadcast(listenerIntent);
                }
            }

            if ("com.mivovik.islamicringtonemp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String  file = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FROM_URI");
                if (file != null &&
                    file.length()     > 0        &&
                    cache.hasItem(file)) {

                    // The download flag is set before the status. deleteCachedFile clears it again
                    // once the file has been removed.
                    final String  toPath = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.TO_PATH");

                    // set download flag
                    cache.setDownloadFlag(file, true);

                    // set item state
                    cache.setStatus(file, Status.DOWNLOADED);

                    // notify listeners
                    final boolean autoplay =
                                    intent.getBooleanExtra("com.mivovik.islamicringtonemp3offline.extra.AUTOPLAY", false);
                    // AUTOPLAY is read from the downloader's broadcast, with false as the default,
                    // and passed on so a listener can start playback.
                    final Intent listenerIntent = new Intent();
                    listenerIntent.setAction("com.mivovik.islamicringtonemp3offline.AudioCache.broadcast.DOWNLOADED");
                    listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    listenerIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FROM_URI",  file);
                    listenerIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.TO_PATH",   toPath);
                    listenerIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.AUTOPLAY",  autoplay);
                    sendBroadcast(listenerIntent);
                }
            }
            else if ("com.mivovik.islamicringtonemp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download only changes the item's status. No AudioCache broadcast is
                // sent from this branch.
                final String file = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FROM_URI");
                if (file != null &&
                    file.length()     > 0        &&
                    cache.hasItem(file)) {

                    // set item state
                    cache.setStatus(file, Status.CANCELLED);
                }
            }
            else if ("com.mivovik.islamicringtonemp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FROM_URI");
                if (file != null &&
                    file.length()     > 0        &&
                    cache.hasItem(file)) {

                    cache.setStatus(file, Status.ERROR);

                    // The downloader's message is forwarded with this uri when it is present.
                    // Otherwise notifyError sends a generic error whose FILE is empty rather than
                    // this uri.
                    final String error = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.ERROR_MESSAGE");
                    if (error != null &&
                        error.length()   > 0) {

                        final Intent listenerIntent = new Intent();
                        listenerIntent.setAction("com.mivovik.islamicringtonemp3offline.AudioCache.broadcast.ERROR");
                        listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        listenerIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.ERROR_MESSAGE", error);
                        listenerIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FILE", file);
                        sendBroadcast(listenerIntent);
                    }
                    else {
                        notifyError();
                    }
                }
            }
        }
    }



    /**
     * Each branch acts only when FILENAME equals loadingFile, so results from a load that has been
     * superseded or finished are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivovik.islamicringtonemp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME");
                if (filename != null &&
                    filename.equals(loadingFile)) {

                    loadedFile = filename;
                    // The loaded map replaces the store entirely, and the old map is dropped along
                    // with its listener. That is why the forwarding listener is installed again
                    // below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivovik.islamicringtonemp3offline.extra.AUDIO_CACHE");

                    // have we a new request?
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // The same forwarding listener that onCreate installs, so status changes keep
                    // reaching both the STATUS_CHANGE broadcast and the outside listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(final String fromUri, Status status) {
                            notifyStatusChange(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    // notify listeners
                    final Intent listenerIntent = new Intent();
                    listenerIntent.setAction("com.mivovik.islamicringtonemp3offline.AudioCache.broadcast.LOADED");
                    listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    listenerIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME", filename);
                    sendBroadcast(listenerIntent);

                    // update state
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivovik.islamicringtonemp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME");
                if (filename != null &&
                    filename.equals(loadingFile)) {

                    // On cancel, loadedFile and the store stay as they were, so the previously
                    // loaded data remains in use.
                    notifyCancelled(filename);

                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivovik.islamicringtonemp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME");
                if (filename != null &&
                    filename.equals(loadingFile)) {

                    // On error, loadedFile and the store also stay as they were, and only a
                    // generic error is broadcast.
                    notifyError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }


    /**
     * All three outcomes end the save and then start any parked load. This means a failed or
     * cancelled save does not keep requestFile from switching to the new file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivovik.islamicringtonemp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME");

                if (filename != null &&
                    filename.equals(savingFile)) {

                    // notify listeners
                    final Intent listenerIntent = new Intent();
                    listenerIntent.setAction("com.mivovik.islamicringtonemp3offline.AudioCache.broadcast.SAVED");
                    listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    listenerIntent.putExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME", filename);
                    sendBroadcast(listenerIntent);

                    // update state
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null &&
                        pendingFile.length() > 0) {

                        // loadCache already clears pendingFile when it starts a load. Clearing it
                        // again here also drops the request when loadCache returns early, for
                        // example because that file is already loading.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivovik.islamicringtonemp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME");
                if (filename != null &&
                    filename.equals(savingFile)) {

                    notifyCancelled(filename);

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null &&
                        pendingFile.length() > 0) {

                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivovik.islamicringtonemp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME");
                if (filename != null &&
                    filename.equals(savingFile)) {

                    notifyError();

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null &&
                        pendingFile.length() > 0) {

                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }


    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients receive a ServiceBinder that wraps this instance, so they can call its
        // public methods such as startDownload and requestFile directly.
        return new ServiceBinder<AudioCacheService>(this);
    }


    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }


    @Override
    public void onCreate() {

        // The field starts as a new map, so this only replaces a null store or the shared EMPTY
        // instance with a fresh, private map.
        if (cache      == null ||
            cache      == AudioCacheMap.EMPTY) {

            cache = new AudioCacheMap();
        }

        // Forwards each status change from the store first as a STATUS_CHANGE broadcast and then
        // to the outside listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(final String fromUri, Status status) {
                notifyStatusChange(fromUri, status);
                // notify listener too
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // create downloader receiver
        if (downloaderReceiver == null) {
            // Listens for all four FileDownloader actions with the default category, which every
            // broadcast sent here also adds.
            IntentFilter iFilter =
                    new IntentFilter("com.mivovik.islamicringtonemp3offline.FileDownloader.broadcast.DOWNLOADED");
            iFilter.addAction("com.mivovik.islamicringtonemp3offline.FileDownloader.broadcast.DOWNLOADING");
            iFilter.addAction("com.mivovik.islamicringtonemp3offline.FileDownloader.broadcast.CANCELLED");
            iFilter.addAction("com.mivovik.islamicringtonemp3offline.FileDownloader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, iFilter);
            }
        }

        // create saver receiver
        if (saverReceiver == null) {
            IntentFilter sFilter =
                    new IntentFilter("com.mivovik.islamicringtonemp3offline.AudioCacheSaver.broadcast.SAVED");
            sFilter.addAction("com.mivovik.islamicringtonemp3offline.AudioCacheSaver.broadcast.CANCELLED");
            sFilter.addAction("com.mivovik.islamicringtonemp3offline.AudioCacheSaver.broadcast.ERROR");
            sFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, sFilter);
                // Save and load state is reset right after registration, so matching starts from
                // empty names.
                saving     = false;
                savingFile = "";
            }
        }

        // create cache loader receiver
        if (loaderReceiver == null) {
            IntentFilter lFilter =
                    new IntentFilter("com.mivovik.islamicringtonemp3offline.AudioCacheLoader.broadcast.LOADED");
            lFilter.addAction("com.mivovik.islamicringtonemp3offline.AudioCacheLoader.broadcast.CANCELLED");
            lFilter.addAction("com.mivovik.islamicringtonemp3offline.AudioCacheLoader.broadcast.ERROR");
            lFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, lFilter);
                loading     = false;
                loadingFile = "";
            }
        }
    }


    @Override
    public void onDestroy() {

        // remove listeners and receivers
        if (downloaderReceiver != null) {
            // Receivers are removed before the final save, so the result of that save is not
            // handled by this service.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // savingFile is cleared before saveCache(loadedFile) runs below, so its same-name
            // guard cannot block the final save.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading     = false;
            loadingFile = "";
        }

        // save cache
        saveCache(loadedFile);

        // unset listener
        if (cache != null) {
            // The listener is detached and then the store set to null. Later changes no longer
            // reach this service, and every delegate returns its default.
            cache.setListener(null);
        }

        // release cache
        cache = null;
    }



    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // equals is called on the action, so a start intent without an action throws
        // NullPointerException.
        final String action = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service. Starting it is enough for
        // onCreate to register the receivers.
        if (action.equals("com.mivovik.islamicringtonemp3offline.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivovik.islamicringtonemp3offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME");
            if (filename == null ||
                filename.length() == 0) {

                // The same default name is used for SAVE_CACHE and LOAD_CACHE, so a save and a
                // load sent without extras work on the same file.
                filename = "com.mivovik.islamicringtonemp3offline_cache.dat";
            }

            saveCache(filename);
        }
        else if (action.equals("com.mivovik.islamicringtonemp3offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FILENAME");
            if (filename == null ||
                filename.length() == 0) {

                filename = "com.mivovik.islamicringtonemp3offline_cache.dat";
            }

            loadCache(filename);
        }
        else if (action.equals("com.mivovik.islamicringtonemp3offline.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivovik.islamicringtonemp3offline.AudioCache.action.DOWNLOAD")) {
            final String fromPath  = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FROM_URI");
            final boolean overwrite= intent.getBooleanExtra("com.mivovik.islamicringtonemp3offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivovik.islamicringtonemp3offline.extra.AUTOPLAY", false);
            // The boolean result is ignored, so a download that cannot start, for example while
            // offline, sends no broadcast.
            startDownload(fromPath, overwrite, autoplay);
        }
        else if (action.equals("com.mivovik.islamicringtonemp3offline.AudioCache.action.DELETE")) {
            final String fromPath  = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.extra.FROM_URI");
            deleteCachedFile(fromPath);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }
}
