package com.mivovik.islamicringtonemp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background using Android's {@link IntentService}
 */
public class Audio205767_PlaylistManager extends
        IntentService {

    private static final String ACTION_LOAD =
            "com.mivovik.islamicringtonemp3offline.Audio205767.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.mivovik.islamicringtonemp3offline.Audio205767.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            "com.mivovik.islamicringtonemp3offline.Audio205767.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.mivovik.islamicringtonemp3offline.Audio205767.PlaylistManager.action.CANCEL";

    /**
     * Results go out as ordinary broadcasts with CATEGORY_DEFAULT, and receivers filter on these
     * action strings.
     */
    private static final String BROADCAST_ERROR =
            "com.mivovik.islamicringtonemp3offline.Audio205767.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivovik.islamicringtonemp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivovik.islamicringtonemp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivovik.islamicringtonemp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The <code>Intent</code> constant to broadcast when a playlist has been saved to the
     * application's local storage
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivovik.islamicringtonemp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a different prefix from the actions; senders and receivers must use exactly
     * these strings.
     */
    private static final String EXTRA_FILENAME =
            "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS =
            "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The key of the status in the manager's <code>SharedPreferences</code>
     */
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * The name of the <code>SharedPreferences</code> file that the manager
     * uses to record its status
     */
    private static final String NAME =
            "com.mivovik.islamicringtonemp3offline.Audio205767.PlaylistManager";

    /**
     * The current Playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * The expander building a playlist from resources
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Flag indicating a request to cancel the current job
     */
    private volatile boolean cancelled;
    /**
     * The latest status of this manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The playlist file being loaded or saved
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Default constructor, sets the worker thread's name
     */
    public Audio205767_PlaylistManager() {
        // The name labels IntentService's single worker thread, which handles intents one at a
        // time in arrival order.
        super(Audio205767_PlaylistManager.class.getSimpleName());
    }

    /**
     * Gets the current {@link #currentPlaylist}
     *
     * @return The current {@link #currentPlaylist} as a {@link Playlist} object
     */
    static Playlist getCurrentPlaylist() {
        return Audio205767_PlaylistManager.currentPlaylist;
    }

    /**
     * Loads a saved playlist object from the application's local storage
     * after a number of checks to ensure that the list is suitable. The success of the operation can be checked
     * by the returned value in conjunction with the <code>status</code> field.
     *
     * @param fileName the <code>String</code> file name of the preferred playlist.
     * @param maxAge   the maximum age a valid file can have, zero or a negative value means do not check.
     * @return A <code>Playlist</code> object or <code>null</code> if some kind of failure.
     */
    private Playlist loadPlaylist(
            final String fileName,
            final long maxAge) {
        // Returns null when the file is missing, stale, unreadable, cancelled or failed. If the
        // loader cancels, the status stays as the caller set it; if it fails, it is ERROR_LOADING.
        Playlist result = null;
        try {
            this.loader = new Playlist.PlaylistFile();
            if (this.loader != null) {
                // Update current time
                long rightNow = System.currentTimeMillis();
                // Load file
                this.loader.load(this, fileName);
                // Check if we were cancelled or failed
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Check age
                    long fileAge = rightNow - this.loader.timestamp;
                    // A maxAge of zero or less turns the check off. A negative age, meaning a save
                    // time in the future, also counts as stale.
                    if (maxAge > 0
                            && (fileAge < 0 || fileAge > maxAge))
                        updateStatus(PlaylistStatus.STALE);
                    else {
                        // Good to go
                        result = this.loader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnf) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Gets the status of this applications playlist manager.
     *
     * @param contextWrapper the requesting application's <code>ContextWrapper</code> object
     * @return A <code>PlaylistStatus</code> enum value, <code>UNKNOWN</code> if none has been saved
     */
    static PlaylistStatus getStatus(
            final ContextWrapper contextWrapper) {
        // Status lives in SharedPreferences so other components can poll it. valueOf throws
        // IllegalArgumentException if the stored name matches no constant, for example after an
        // enum constant is renamed.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The shared preferences that contain the manager's status
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences(Audio205767_PlaylistManager.NAME,
                        Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_STATUS))
            result = PlaylistStatus.valueOf(preferences
                    .getString(PREFERENCES_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio205767_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file in the application's local storage.
     *
     * @param playlist the <code>Playlist</code> to save
     * @param fileName the <code>String</code> name of the file to save the playlist in the application's local storage
     */
    private void savePlaylist(
            final Playlist playlist,
            final String fileName) {
        // Check that we have a file to save and something to save to
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Ok to save
            updateStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(
                    playlist);
            if (this.loader != null)
                try {
                    this.loader.save(this, fileName);
                    // SAVED is stored before the broadcast, so receivers that call getStatus see
                    // it.
                    updateStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent
                            .setAction(BROADCAST_PLAYLIST_SAVED);
                    intent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    intent
                            .putExtra(
                                    EXTRA_FILENAME,
                                    fileName);
                    sendBroadcast(intent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
        }
        // Reached on a null playlist, a null or empty name, or an IOException; a successful save
        // returns early.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates this PlaylistManager's saved status
     *
     * @param status the new <code>PlaylistStatus</code>
     */
    private void updateStatus(final PlaylistStatus status) {
        // commit() writes synchronously, so the stored status is current before the next step
        // runs.
        this.status = status;
        // Update the shared preferences that contain the shared status
        SharedPreferences preferences = getSharedPreferences(
                Audio205767_PlaylistManager.NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor
                        .putString(
                                PREFERENCES_STATUS,
                                status
                                        .name());
                editor.commit();
            }
        }
    }

    /**
     * Send broadcast with the current {@link #status}
     *
     * @param fileName   an optional <code>String</code> file name, if the error relates to a playlist file
     * @param playlistId an optional <code>String</code> playlistId, if the error relates to creating a playlist
     */
    private void broadcastError(
            final String fileName,
            final String playlistId) {
        // Sends the status as it stands now, so updateStatus must run before this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra(
                        EXTRA_STATUS,
                        this.status.name());
        if (fileName != null)
            intent
                    .putExtra(
                            EXTRA_FILENAME,
                            fileName);
        if (playlistId != null)
            intent
                    .putExtra(
                            EXTRA_PLAYLIST_ID,
                            playlistId);
        sendBroadcast(intent);
    }

    /**
     * Convenience method describing whether the {@link #currentPlaylist} is being expanded
     *
     * @param contextWrapper the requesting application's <code>ContextWrapper</code> object
     * @return <code>true</code> if currently expanding, otherwise <code>false</code>
     */
    static boolean isExpanding(
            final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method describing whether a playlist is being loaded or expanded
     *
     * @param contextWrapper the requesting application's <code>ContextWrapper</code> object
     * @return <code>true</code> if currently loading or expanding, otherwise <code>false</code>
     */
    static boolean isLoadingOrExpanding(
            final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method describing whether a playlist is being saved or expanded
     *
     * @param contextWrapper the requesting application's <code>ContextWrapper</code> object
     * @return <code>true</code> if currently saving or expanding, otherwise <code>false</code>
     */
    static boolean isSavingOrExpanding(
            final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is left to finish. Loads and expansions that are running or pending are
     * stopped.
     */
    @Override
    public void onDestroy() {
        // Clean up
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending()))
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if (this.expander != null
                && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Work out the requested action
        if (intent != null) {
            // Runs on the worker thread. Each action stores its in-progress status first so
            // getStatus reflects it.
            final String action = intent.getAction();
            // Load specified
            if (ACTION_LOAD.equals(action)) {
                // Tell the class what is happening
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                // If not given, the maximum age is 1000*60*60*24 = 86,400,000 ms, which is one
                // day.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);
                // Check for parameters
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Have a file name to use, do the deed
                    Playlist result = loadPlaylist(fileName,
                            maxAge);
                    // Check for cancellation
                    if (cancelled
                            || (this.loader != null && this.loader
                            .isCancelled())
                            || (this.expander != null && this.expander
                            .isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else
                        // No error
                        if (result != null) {
                            // Yes, we have something
                            if (result != null) {
                                // Broadcast the loading of the playlist
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                // Add the default category
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Set the current
                                setCurrentPlaylist(result);
                                // Add the filename that was loaded
                                broadcastIntent
                                        .putExtra(
                                                EXTRA_FILENAME,
                                                fileName);
                                sendBroadcast(broadcastIntent);

                            }
                        } else {
                            // No playlist available
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            // Add the default category
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent
                                    .putExtra(EXTRA_STATUS,
                                            status.name());
                            broadcastIntent
                                    .putExtra(
                                            EXTRA_FILENAME,
                                            fileName);
                            sendBroadcast(broadcastIntent);
                        }
                }
            }
            // Expand specified
            else if (ACTION_EXPAND.equals(action)) {
                // Update status
                updateStatus(PlaylistStatus.EXPANDING);
                // Get the current playlist
                Playlist localCurrentPlaylist = currentPlaylist;
                Playlist result = null;
                // There must be a current playlist to expand
                // Id or null is used for the error broadcasts
                String playlistId = null;
                if (localCurrentPlaylist != null) {
                    playlistId = localCurrentPlaylist.id;
                    // Missing resource ids default to 0. getStringArray rejects 0 with
                    // Resources.NotFoundException, which is not caught here.
                    int filesResId = intent
                            .getIntExtra(
                                    EXTRA_FILES_RES_ID,
                                    0);
                    int titlesResId = intent
                            .getIntExtra(
                                    EXTRA_TITLES_RES_ID,
                                    0);
                    int descriptionsResId = intent
                            .getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypesResId = intent
                            .getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    String saveFileName = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off. A null name keeps the flag as sent, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = "".equals(saveFileName) ? false
                            : intent
                            .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // Don't expand if cancelled
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                localCurrentPlaylist.id);
                        // Reported once: nothing was expanded, so nothing more to tell.
                        return;
                    } else if (localCurrentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Also stored in the field so onStartCommand and onDestroy can cancel
                            // it.
                            Playlist.PlaylistExpander localExpander = expander = new Playlist.PlaylistExpander(
                                    localCurrentPlaylist.id,
                                    localCurrentPlaylist.title);
                            if (localExpander != null) {
                                String[] tracks = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // Current Settings
                                localExpander.repeat = localCurrentPlaylist.repeat;

                                localExpander.continuous = localCurrentPlaylist.continuous;
                                localExpander.shuffle = localCurrentPlaylist.shuffle;
                                localExpander.autoStart = localCurrentPlaylist.autoStart;
                                // Do the deed
                                result = localExpander
                                        .expand(tracks, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                    }
                    // Check for cancellation
                    if (this.expander != null
                            && this.expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlistId);
                    } else
                        // No error
                        if (result != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // Yes, we have something
                            if (result != null) {
                                // Broadcast the expansion of the playlist
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                // Add the default category
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Set the current
                                setCurrentPlaylist(result);
                                // Add the id of the expanded playlist
                                broadcastIntent
                                        .putExtra(
                                                EXTRA_PLAYLIST_ID,
                                                result.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // With this request save ?
                            if (saveAfterExpand)
                                savePlaylist(
                                        result,
                                        saveFileName);
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,
                                    playlistId);
                        }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Update status
                updateStatus(PlaylistStatus.SAVING);
                // Save
                String fileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist is current when this job runs, not when the intent was
                // sent.
                savePlaylist(currentPlaylist, fileName);
            }
            // Cancel all
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do in here
                // See onStartCommand below
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect during a
     * running job. The cancel intent is still queued and later handled as a no-op.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Quick and early check of cancel action with no worker methods
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag cancellation
                cancelled = true;
                // Halt everything
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // onDestroy then stops any loader or expander still running, unless a save is in
                // progress.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
