/*
 * Runs playlist loading, expansion and saving on a background worker thread, takes requests as
 * intents and reports each outcome as a broadcast. Every step writes a status to shared
 * preferences, so other components can check it through the static helpers without a running
 * service instance. The last loaded or expanded playlist is kept in a static field: expansion uses
 * it as its base and saving writes it out. A cancel intent is acted on in onStartCommand, on the
 * main thread, so it can flag the loader or expander while an earlier intent is still being
 * handled.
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

public class Audio205778_PlaylistManager extends IntentService {
	/**
	 * Preference file and key under which the status enum's name is persisted by setStatus and
	 * read back by getStatus.
	 */
	private static final String PREFS_NODE = "com.mivovik.islamicringtonemp3offline.Audio205778.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	public static final String ACTION_LOAD =
			"com.mivovik.islamicringtonemp3offline.Audio205778.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivovik.islamicringtonemp3offline.Audio205778.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivovik.islamicringtonemp3offline.Audio205778.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivovik.islamicringtonemp3offline.Audio205778.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivovik.islamicringtonemp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivovik.islamicringtonemp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivovik.islamicringtonemp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivovik.islamicringtonemp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivovik.islamicringtonemp3offline.Audio205778.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME =
			"com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;	// 1 day
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; load and expand check it before reporting results.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless a fresh file was read. If the loader reports cancelled after load, it
	 * returns null and the status stays as it was; if it reports failed, the status is
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Each load replaces the loader field, so a cancel request reaches the file operation now
		// in progress.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before reading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A max age of 0 or less turns the check off; a timestamp in the future
					// (negative age) counts as stale. With the default 86,400,000 and a file saved
					// 90,000,000 ms ago, the status is STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NODE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reports only through broadcasts: a null playlist, a null or empty filename, or an
	 * IOException each end in ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with the saver means onDestroy sees it, but skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio205778_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							Audio205778_PlaylistManager.EXTRA_FILENAME, filename
					);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the stored value are updated together; commit writes synchronously on the
	 * worker thread, so the static getters read the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NODE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The receiver tells failures apart by the current status name; the filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio205778_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				Audio205778_PlaylistManager.EXTRA_STATUS, status.name()
		);
		if (filename != null) {
			broadcastIntent.putExtra(
					Audio205778_PlaylistManager.EXTRA_FILENAME, filename
			);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					Audio205778_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId
			);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status, not the instance field, so callers need only a
	 * context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The string names the worker thread that runs onHandleIntent.
	 */
	public Audio205778_PlaylistManager() {
		super("Audio205778_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancels a running or pending loader or expander when the service is torn down, leaving a
		// save to run on.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a bad request still passes
				// through it before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// A cancelled loader or expander at this point is reported as a cancelled load,
					// not as a result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio205778_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									Audio205778_PlaylistManager.EXTRA_FILENAME, filename
							);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio205778_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								Audio205778_PlaylistManager.EXTRA_STATUS, status.name()
						);
						broadcastIntent.putExtra(
								Audio205778_PlaylistManager.EXTRA_FILENAME, filename
						);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the base cannot change mid-expansion if setCurrentPlaylist
				// is called from another thread.
				final Playlist basicPlaylist = currentPlaylist;
				if (basicPlaylist != null) {
					final String basicPlaylistId = basicPlaylist.id;
					// A missing extra defaults to 0, which is not a valid resource ID.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this empty-string test, so saving can still be
					// attempted; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basicPlaylist.id);
						// Reported once: nothing was expanded, so nothing more to tell.
						return;
					} else if (basicPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the base playlist's playback flags.
								expander.repeat = basicPlaylist.repeat;
								expander.continuous = basicPlaylist.continuous;
								expander.shuffle = basicPlaylist.shuffle;
								expander.autoStart = basicPlaylist.autoStart;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled during build is reported as a cancelled expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basicPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio205778_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									Audio205778_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id
							);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basicPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none has been loaded or expanded, this
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super and queued; onHandleIntent then does
				// nothing for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
