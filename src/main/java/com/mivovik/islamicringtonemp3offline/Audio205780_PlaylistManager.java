/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static field that other code reads through getCurrentPlaylist. Each
 * step records a PlaylistStatus both in the status field and in private shared preferences. That
 * lets the static getStatus, isLoading, isSaving and isExpanding helpers report progress from any
 * ContextWrapper without holding the service. Results go out as broadcasts whose action is
 * PLAYLIST_MANAGER_BROADCAST_ACTION plus a suffix such as .PLAYLIST_LOADED or .ERROR, carrying the
 * filename, playlist id or status. Cancel intents are caught in onStartCommand on the main thread,
 * which flags or cancels the work in flight, and onHandleIntent checks those flags after each
 * step.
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

public class Audio205780_PlaylistManager extends IntentService {


	/* Static Members */

	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	static boolean isExpanding(ContextWrapper wrapper) { return Audio205780_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING; }
	/**
	 * EXPANDING counts here and in isSaving, so a caller polling both sees an expand as both
	 * loading and saving.
	 */
	static boolean isLoading(ContextWrapper wrapper) {

		boolean is = false;
		PlaylistStatus value = Audio205780_PlaylistManager.getStatus(wrapper);
		if (value != null)
		{
			switch (value)
			{
				case LOADING:
				case EXPANDING:
					is = true;
					break;
			}
		}

		return is;
	}

	static boolean isSaving(ContextWrapper wrapper) {

		/* Return Value */

		boolean is = false;


		/* Get the State */

		PlaylistStatus value = getStatus(wrapper);
		if (value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING)
		{
			is = true;
		}

		/* Return */

		return is;
	}

	/**
	 * Reads the last status that setStatus persisted, which may come from a service instance that
	 * has since stopped; returns UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {

		/* Return Value */

		PlaylistStatus status = PlaylistStatus.UNKNOWN;


		/* Already Persisted */

		SharedPreferences prefs = wrapper.getSharedPreferences(Audio205780_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}


		/* Return */

		return status;
	}



	/* Constructors */

	public Audio205780_PlaylistManager() { super("Audio205780_PlaylistManager"); }


	/* File Manager */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * These are written on the worker thread and read or cancelled from the main thread by
	 * onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Mirrors the persisted status; broadcastError copies it into EXTRA_STATUS, so it must be set
	 * before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on a cancel request; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * The same preferences file is read by getStatus and written by setStatus.
	 */
	public static final String PLAYLIST_MANAGER_PREFS = "com.mivovik.islamicringtonemp3offline.Audio205780.PlaylistManager";
	private static final String STATUS = "STATUS";



	/**
	 * Returns a playlist only when the file loads and is fresh. A maxAge of zero or less turns off
	 * the age check. If the file reports that it was cancelled, no status is set here, so the
	 * status stays as the caller left it; if it failed, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		/* Return Value */

		Playlist playlist = null;


		/* Playlist File */

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try {

				long age;
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					// Worked example with the default maxAge of 86,400,000: a file stamped two
					// hours ago gives an age of 7,200,000, so the result is FRESH; a timestamp
					// later than now gives a negative age, so the result is STALE.
					age = now - playlistFile.timestamp;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge))
					{
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}


		/* Return */

		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise, or when save throws
	 * IOException, the status becomes ERROR_SAVING and an .ERROR broadcast carries the filename.
	 * The return after the .PLAYLIST_SAVED broadcast keeps the success path out of those error
	 * lines.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename))
		{
			// SAVING is set before the write so that onDestroy leaves this playlistFile running
			// instead of marking it cancelled.
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(pl);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION + ".PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);

					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		/* Persist */

		SharedPreferences prefs = getSharedPreferences(Audio205780_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(STATUS, status.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION + ".ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}




	/* Service Events */

	@Override
	public void onCreate() {

		super.onCreate();
	}


	@Override
	public void onDestroy() {

		// A save in progress is left to finish, but a load still running or pending is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			{
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;	// The service is being destroyed; no point waiting...
			}
		}

		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {

		// Intents arrive here one at a time on the worker thread, in the order they were started.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename is checked, so an empty filename still
				// moves the status through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A maxAge of zero or less disables the freshness check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio205780_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Any of the three cancel checks wins over a loaded playlist, replacing a
					// FRESH status with CANCELLED_LOADING and sending .ERROR instead of
					// .PLAYLIST_LOADED.
					if (cancelled)
					{
						/* Has the thread been cancelled? */

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlistFile != null && playlistFile.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist == null)
					{
						// The status extra tells receivers why no playlist came back: STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION + ".PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist get the new one.
							setCurrentPlaylist(loadedPlaylist);

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				boolean savePlaylist = false;

				// Expanding works on whatever playlist is already current; with none, the status
				// becomes ERROR_EXPANDING and the .ERROR broadcast has no playlist id.
				Playlist _currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;

				if (_currentPlaylist != null)
				{
					playlistId = _currentPlaylist.id;

					/* Get resource IDs/arrays */

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (!"".equals(filename))
					{
						// Saving after the expand happens only when the extra asks for it; it
						// defaults to false.
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					/* Has this task been cancelled? */

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _currentPlaylist.id);
						// Reported once: nothing was expanded, so nothing more to tell.
						return;
					}
					else if (_currentPlaylist != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// The expander starts from the current playlist's id and title. The
							// settings are copied across before expand runs.
							playlistBuilder = new Playlist.PlaylistExpander(_currentPlaylist.id, _currentPlaylist.title);
							if (playlistBuilder != null)
							{
								/* Resources */

								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);


								/* Expand the Basic Playlist */

								playlistBuilder.repeat = _currentPlaylist.repeat;
								playlistBuilder.continuous = _currentPlaylist.continuous;
								playlistBuilder.shuffle = _currentPlaylist.shuffle;
								playlistBuilder.autoStart = _currentPlaylist.autoStart;
								// Settings are copied before expand so the built playlist keeps
								// the source playlist's repeat, continuous, shuffle and autoStart
								// values.
								expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					/* Has this task been cancelled?
					 * This check is necessary: even if the above code has been interupted, and the playlist returned is not what it should be, be sure to send a cancelled Broadcast.
					 */

					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION + ".PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// As with loading, the current playlist is swapped before the
							// .PLAYLIST_EXPANDED broadcast so receivers read the expanded one.
							setCurrentPlaylist(expandedPlaylist);

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so after an expand with saving the final status is never
						// EXPANDED.
						if (savePlaylist)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist sends the status straight to ERROR_SAVING
				// and broadcasts .ERROR with the filename.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/* Cancellation is handled in onStartCommand */
			}
		}
	}



	/* Public Actions */

	public static final String PLAYLIST_MANAGER_BROADCAST_ACTION = "com.mivovik.islamicringtonemp3offline.Audio205780.PlaylistManager.broadcast";


	public static final String ACTION_LOAD = "com.mivovik.islamicringtonemp3offline.Audio205780.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivovik.islamicringtonemp3offline.Audio205780.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivovik.islamicringtonemp3offline.Audio205780.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivovik.islamicringtonemp3offline.Audio205780.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivovik.islamicringtonemp3offline.PlaylistManager.extra.PLAYLIST_ID";

	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;	// Default = 1 day (24 x 60 x 60 x 1000)



	/**
	 * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy. The
	 * intent is still passed to super and queued, but onHandleIntent does nothing with it.
	 * stopSelf then ends the service, and onDestroy cancels whatever is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;	// User request to cancel...
				}

				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
