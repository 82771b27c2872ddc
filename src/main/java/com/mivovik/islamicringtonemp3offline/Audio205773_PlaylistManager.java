/*
 * Handles playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. The latest good result is kept in a static playlist that other code reads through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers can answer status questions from any ContextWrapper
 * without a service instance. Results go out as broadcasts: loaded, not loaded, expanded, saved,
 * or an error broadcast that carries the status. A CANCEL intent is handled in onStartCommand on
 * the main thread, which marks the live loader and expander cancelled so that the worker's later
 * checks report the cancellation.
 */
package com.mivovik.islamicringtonemp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio205773_PlaylistManager extends IntentService {
    /**
     * Holds the last status written. Broadcasts read it for their STATUS extra, and onDestroy
     * reads it to spare a save. It is volatile because the worker writes it while main-thread
     * callbacks read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never reset, so from then on each LOAD in this instance is reported
     * cancelled and each EXPAND returns early.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the PlaylistFile of the latest load or save, so CANCEL and onDestroy can mark that
     * same object cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Holds the expander of the latest EXPAND. It is not cleared afterwards, so the cancel check
     * after a LOAD also looks at it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. Only a successful LOAD or EXPAND replaces it,
     * while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    public Audio205773_PlaylistManager() {
        super("Audio205773_PlaylistManager");
    }

    /**
     * Reads the stored status rather than the field, so it works without a running service. Null
     * preferences or a missing STATUS key give UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivovik.islamicringtonemp3offline.Audio205773.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return (status);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Like the two helpers below, this does one preference read per call. The answer reflects the
     * last committed status, which the worker may change right afterwards.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding;
        PlaylistStatus status = readStatus(context);

        savingOrExpanding = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

        return (savingOrExpanding);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding;
        PlaylistStatus status = readStatus(context);

        loadingOrExpanding = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

        return (loadingOrExpanding);
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding;

        expanding = (readStatus(context) == PlaylistStatus.EXPANDING);

        return (expanding);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Without this, CANCEL would only be queued behind the running intent. Handling it here
        // lets it reach a load or expand already in progress. The intent still goes to super, so
        // it is also queued and later reaches onHandleIntent, where it does nothing.
        if ((intent != null) &&
                "com.mivovik.islamicringtonemp3offline.Audio205773.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy follows the stop and repeats the cancellation for any operation still
            // running or pending.
            stopSelf();
        }
        return (super.onStartCommand(intent, flags, startid));
    } //onStartCommand

    /**
     * Sets the field first, then commits synchronously, so a readStatus call made right afterwards
     * sees the new value. The worker blocks until the write is done.
     */
    private void writeStatus(PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        this.status = status;
        prefs = getSharedPreferences("com.mivovik.islamicringtonemp3offline.Audio205773.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    } //writeStatus

    /**
     * The STATUS extra comes from the status field, so callers write the error status before
     * calling this. Either optional extra is left out when its argument is null; an EXPAND with no
     * current playlist sends neither.
     */
    private void broadcastError(String fileName,
                                String playlistId) {

        Intent intent = new Intent();

        intent.setAction("com.mivovik.islamicringtonemp3offline.Audio205773.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            intent.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    } //broadcastError

    /**
     * Returns null on cancel, failure, stale, missing or unreadable files. A failed but
     * uncancelled load writes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName,
                                  long maxAgeInMilliseconds) {
        Playlist playlist = null;

        // Stored in the field before loading starts, so onStartCommand can mark this same object
        // cancelled while load is still running.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // now is taken before load runs, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);
                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled while loading is reported by the caller; failed is a load error
                    if (loader.isFailed()) {
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    // A positive limit turns on the age check. With the default 86400000 ms, a
                    // file stamped two hours earlier has age 7200000 and is FRESH, and one stamped
                    // 25 hours earlier is STALE. A timestamp later than now gives a negative age,
                    // which is also STALE. A zero or negative limit skips the check.
                    if (maxAgeInMilliseconds > 0) {
                        if ((age < 0) || (age > maxAgeInMilliseconds)) {
                            writeStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.createPlaylist(this);
                            writeStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        playlist = loader.createPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e1) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    } //loadPlaylist

    /**
     * Ends either with SAVED and a PLAYLIST_SAVED broadcast, or with ERROR_SAVING and an error
     * broadcast. A null playlist or a null or empty name fails at once, without creating a file
     * object.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            writeStatus(PlaylistStatus.SAVING);
            // Replacing the field lets a CANCEL reach this save, while onDestroy leaves it alone
            // because the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this,
                            fileName);
                    writeStatus(PlaylistStatus.SAVED);

                    Intent intent;

                    intent = new Intent();
                    intent.setAction("com.mivovik.islamicringtonemp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    } //savePlaylist

    /**
     * IntentService calls this one intent at a time on its worker thread, so LOAD, EXPAND and SAVE
     * never overlap. Only the main-thread cancel and destroy paths touch their state concurrently.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Playlist playlist;
        String playlistId;
        String fileName;

        if (intent != null) {
            action = intent.getAction();

            if ("com.mivovik.islamicringtonemp3offline.Audio205773.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);

                fileName = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME");
                // An absent or empty name fails before any file access. When the name was null,
                // the error broadcast has no FILENAME extra.
                if ((fileName == null) || "".equals(fileName)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // one day unless the intent says otherwise
                    long maxAgeInMilliseconds =
                            intent.getLongExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    86400000L);
                    playlist = loadPlaylist(fileName,
                            maxAgeInMilliseconds);
                    // Any one of three signals counts: the CANCEL flag, a loader marked cancelled,
                    // or the expander field, which may still hold the expander from an earlier
                    // EXPAND in this instance.
                    if (cancelRequested || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        if (playlist == null) {
                            Intent intent1;

                            intent1 = new Intent();
                            intent1.setAction("com.mivovik.islamicringtonemp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.STATUS", status.name());
                            intent1.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME", fileName);

                            sendBroadcast(intent1);
                        } else {
                            if (playlist != null) {
                                Intent intent2;

                                intent2 = new Intent();
                                intent2.setAction("com.mivovik.islamicringtonemp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;
                                intent2.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME", fileName);

                                sendBroadcast(intent2);
                            }
                        }
                    }
                }
            } else if ("com.mivovik.islamicringtonemp3offline.Audio205773.PlaylistManager.action.EXPAND".equals(action)) {
                // Stays EXPANDING through the resource reads and the expansion, so isExpanding
                // reports true for that whole time.
                writeStatus(PlaylistStatus.EXPANDING);

                playlist = null;
                // Read once into a local, so the whole expansion works from one playlist even if
                // setCurrentPlaylist runs in the meantime. Its id is kept for the error
                // broadcasts.
                Playlist source = currentPlaylist;
                if (source != null) {
                    playlistId = source.id;

                    // All four ids must name string-array resources. An absent extra gives 0,
                    // which names no resource.
                    int filesResId = intent.getIntExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    fileName = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME");

                    // A null name passes this test because it is not equal to "", so the flag is
                    // still read, and savePlaylist then records ERROR_SAVING for it.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL that arrived before this intent was handled stops it before any
                    // resource is read.
                    if (cancelRequested) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        // Reported once: nothing was expanded, so nothing more to tell.
                        return;
                    } else {
                        if (source != null) {
                            Resources r = getResources();

                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(source.id,
                                        source.title);
                                if (expander != null) {
                                    String[] iSrcs = r.getStringArray(filesResId);
                                    String[] iTitles = r.getStringArray(titlesResId);
                                    String[] iDescriptions = r.getStringArray(descriptionsResId);
                                    String[] iTrackTypes = r.getStringArray(trackTypesResId);

                                    // Settings come from the source playlist. Tracks come only
                                    // from the four resource arrays.
                                    expander.repeat = source.repeat;
                                    expander.continuous = source.continuous;
                                    expander.shuffle = source.shuffle;
                                    expander.autoStart = source.autoStart;

                                    playlist = expander.expand(iSrcs,
                                            iTitles,
                                            iDescriptions,
                                            iTrackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation takes priority over a built playlist: the result is dropped and
                    // currentPlaylist keeps its old value.
                    if ((expander != null) && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            writeStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent intent1;

                                intent1 = new Intent();
                                intent1.setAction("com.mivovik.islamicringtonemp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting, so receivers that read
                                // getCurrentPlaylist see the expanded playlist. Its id goes in the
                                // extra.
                                currentPlaylist = playlist;
                                intent1.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                sendBroadcast(intent1);
                            }

                            // The save comes after PLAYLIST_EXPANDED is sent, so receivers learn
                            // of the expansion even if the save then fails and sends its own error
                            // broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            // Reached when getResources returned null or the expander produced no
                            // playlist.
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else { // current playlist is null
                    // With no current playlist there is nothing to expand, so neither a file name
                    // nor an id is sent.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivovik.islamicringtonemp3offline.Audio205773.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist writes SAVING again and saves whatever currentPlaylist holds at
                // this moment; if that is null, the result is ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);

                fileName = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.mivovik.islamicringtonemp3offline.Audio205773.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    } //onHandleIntent

    @Override
    public void onDestroy() {
        // Only a running or pending loader is marked, so one that has already finished keeps its
        // state. The status field is read here, not the preferences.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isRunning() || loader.isPending())) {
            // stop an unfinished file operation unless a save is in progress
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // Also cancelled here, since the worker may still be inside expand when the service is
        // torn down.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
}
