/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on a worker thread. CANCEL is caught earlier, in onStartCommand, so it can stop a load or
 * expansion that is already running. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences under "STATUS", so other components can poll it through the static
 * getStatus helpers. Results go out as broadcasts, and the static currentPlaylist carries the
 * loaded or expanded playlist from one action to the next.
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

public class Audio205783_PlaylistManager
extends IntentService {
	/**
	 * Prefixes the action names, broadcast actions and the preferences file name; extra keys are
	 * written out in full and do not use it.
	 */
	private static final String PACKAGE = "com.mivovik.islamicringtonemp3offline.Audio205783";
	/**
	 * Static so it outlives the service instance; set by a successful LOAD or EXPAND, and read by
	 * EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL action; LOAD and EXPAND check it and report a cancelled status instead
	 * of a result.
	 */
	private volatile boolean cancelRequested;

	public Audio205783_PlaylistManager() {
		super("Audio205783_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status that setStatus committed, so any context can query it without binding to
	 * the service; returns UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		String prefFilename = PACKAGE + "." + "PlaylistManager";
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(prefFilename, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			currentStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so callers treat an expansion as
	 * busy in both senses.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Sends the current status, so receivers can tell a cancellation from a failure; the file and
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String file, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE+"."+"PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.STATUS", status.name());
		if (file != null) {
			broadcastIntent.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME", file);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns a playlist only when the file reads fully and is fresh; every other outcome returns
	 * null with a status set. For example, with maxPlaylistAge 86400000 and a file 90000000 ms
	 * old, age exceeds the limit, so the status becomes STALE and the result is null. A negative
	 * age, meaning a timestamp in the future, is also stale, and a maxPlaylistAge of 0 or less
	 * turns the age check off.
	 */
	private Playlist loadPlaylist(String file, long maxPlaylistAge) {
		Playlist playlist = null;
		// Kept in the field, not a local, so CANCEL and onDestroy can mark this read as cancelled.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, file);
				// A cancelled read leaves the status for the caller to set, a failed one sets
				// ERROR_LOADING, and null is returned.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					/* NOT loaded */
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - playlistFile.timestamp;
					if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge)) {
						setStatus(PlaylistStatus.STALE);
					} else { /* FRESH */
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PACKAGE+"."+"PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					/* (status set below) */
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is visible through getStatus once this
	 * returns; the field copy is what the broadcasts report.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		String prefFilename = PACKAGE + "." + "PlaylistManager";
		SharedPreferences sharedPreferences = getSharedPreferences(prefFilename, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/* Allow saving to complete even if we get killed */
		if (status != PlaylistStatus.SAVING
		/* Cancel load of playlist file */
		&& playlistFile != null
		&& (playlistFile.isRunning() || playlistFile.isPending())) {
			// Marks the file with the same CANCELLED state that a CANCEL action sets.
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		/* Cancel playlist expansion */
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action string; a null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		/***************
		 * [ Actions ] *
		 ***************/
		if (intent != null) {
			final String action = intent.getAction();
			/* [ Action: LOAD ] */
			if ((PACKAGE+"."+"PlaylistManager.action.LOAD").equals(action)) {
				// Set before the read, so isLoading already reports true while the file is being
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxPlaylistAge = intent.getLongExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked only after loadPlaylist returns, and it overrides
					// whatever status loadPlaylist set, so even a fresh playlist is dropped and
					// currentPlaylist stays as it was.
					Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
						/* (Status set in method) */
					if (cancelRequested || (playlistFile != null && playlistFile.isCancelled())
					|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PACKAGE+"."+"PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra carries the reason loadPlaylist recorded, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PACKAGE+"."+"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			/* [ Action: EXPAND ] */
			else if ((PACKAGE+"."+"PlaylistManager.action.EXPAND").equals(action)) {
				// Expands whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist must
				// come first.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is captured before the playlist is replaced, so error broadcasts name
					// the playlist that was being expanded.
					String playlistId = playlist.id;
					// All four array ids must be supplied, because 0 is not a valid resource id
					// and getStringArray would throw for it.
					int filesResId = intent.getIntExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a filename that is not empty; a missing
					// filename passes this check, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null; /* Playlist unaffected */
						// Reported once: nothing was expanded, so nothing more to tell.
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so CANCEL or onDestroy can stop the expansion
							// partway through.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								// The repeat, continuous, shuffle and autoStart settings are copied
								// to the expanded playlist.
								expander.continuous = playlist.continuous;
								expander.autoStart = playlist.autoStart;
								expander.repeat = playlist.repeat;
								expander.shuffle = playlist.shuffle;
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel that arrives during expand() discards the result and leaves
					// currentPlaylist unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PACKAGE+"."+"PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING, and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There was no current playlist to expand, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			/* [ Action: SAVE ] */
			else if ((PACKAGE+"."+"PlaylistManager.action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again itself; if currentPlaylist is null, the action
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			/* [ Action: CANCEL ] */
			else if ((PACKAGE+"."+"PlaylistManager.action.CANCEL").equals(action)) {
					/* The service's onStartCommand() intercepted
					 * this before calling through to here. */
			}
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, before IntentService queues the
	 * intent, so a CANCEL reaches work that is already in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*******************************
		 * [ Early actions (special) ] *
		 *******************************/
		if (intent != null) {
			final String action = intent.getAction();
			/* [ Early action: CANCEL ] */
			if ((PACKAGE+"."+"PlaylistManager.action.CANCEL").equals(action)) {
				/* Handled here, before the intent is queued, so that in-flight
				 * playlist loads and expansions are stopped right away. */
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL still passes through here, so it is queued too and reaches the empty CANCEL
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
