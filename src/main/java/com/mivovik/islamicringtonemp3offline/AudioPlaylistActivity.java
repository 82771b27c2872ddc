/*
 * Gives each audio screen its playlist list and the tap-to-track-info flow. On create it listens
 * for the manager's four broadcasts and asks the manager to LOAD; a loaded or expanded playlist is
 * shown, while a not-loaded or error broadcast makes it build a playlist from the arrays once and
 * ask for EXPAND. A tap stores requestedItem, disables the list, shows dialog 3 and starts a
 * Downloader whose listener comes from the subclass. The subclass then calls showTrackInfo, and
 * its callbacks must end the request with finishRequest and refreshList and fill dialog 2 with
 * setTrackDialog.
 */
package com.mivovik.islamicringtonemp3offline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the audio screens share: the playlist, loaded through the screen's playlist manager or
 * expanded from its arrays, shown as a list; a tapped track fetched through the cache, with the
 * waiting dialog (3) until its track info dialog (2) is filled in.
 */
abstract class AudioPlaylistActivity extends ActionBarListActivity {

    private static final String PREFIX = "com.mivovik.islamicringtonemp3offline.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

    /**
     * Used in every action name and in the playlist file name; for example Audio205767 gives the
     * file Audio205767.playlist.
     */
    private final String screen;
    private final Class<?> manager;
    /**
     * Resource ids in the order files, titles, descriptions, track types; expand reads indexes 0
     * to 3, so fewer than four ids would throw there.
     */
    private final int[] arrays;
    private ListView list;
    /** The tapped track while its track info is fetched. */
    private AudioItem requestedItem;
    /**
     * Stays true after the first expand, so later not-loaded or error broadcasts are ignored.
     */
    private boolean expandSent;
    private AlertDialog trackDialog;
    /**
     * Kept so onCreateDialog can build dialog 2 with text that was set before the dialog existed.
     */
    private String trackDialogTitle = "";
    private String trackDialogText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits only this screen's four actions, so matching on the suffix is
            // enough.
            if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
                showPlaylist();
            } else if (!expandSent) {
                // Not loaded, or an error: build the playlist from the arrays, once.
                expand();
            }
        }
    };

    /**
     * @param arrays the ids of the files, titles, descriptions and track types arrays
     */
    AudioPlaylistActivity(String screen, Class<?> manager, int... arrays) {
        this.screen = screen;
        this.manager = manager;
        this.arrays = arrays;
    }

    /** The current playlist of the screen's manager. */
    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    abstract Downloader.DownloadListener downloadListener(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        list = findViewById(R.id.audio_list);
        list.setOnItemClickListener(this);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + screen + ".PlaylistManager.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before LOAD is started, so the answer cannot arrive unheard.
        registerReceiver(playlistReceiver, filter);
        startService(managerIntent("LOAD"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private Intent managerIntent(String action) {
        return new Intent(this, manager).setAction(PREFIX + screen + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", screen + ".playlist");
    }

    private void expand() {
        expandSent = true;
        // A playlist is set before EXPAND is sent, so getPlaylist already has one when a
        // PLAYLIST_EXPANDED broadcast triggers showPlaylist.
        setPlaylist(new Playlist.PlaylistExpander(screen, getTitle().toString()).build());
        startService(managerIntent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist() {
        List<String> titles = new ArrayList<String>();
        for (AudioItem track : getPlaylist().tracks) {
            titles.add(track.title);
        }
        // Rows follow the order of tracks, so a row's position indexes the same playlist in
        // onItemClick.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Setting requestedItem before refreshList disables the list, so no second tap starts
        // another download while this one runs.
        requestedItem = getPlaylist().tracks.get(position);
        showDialog(3);
        refreshList();
        new Downloader(this, requestedItem.source, downloadListener(requestedItem)).start();
    }

    /** Ends the pending track info request. */
    void finishRequest() {
        requestedItem = null;
    }

    /** The list takes taps while no request runs. */
    void refreshList() {
        // While a request is pending the list is disabled; clearing requestedItem with
        // finishRequest alone does not re-enable it.
        list.setEnabled(requestedItem == null);
    }

    /**
     * Reads the fetched file's track info off the UI thread, then hands it to listener; runs
     * noMetadata when the file cannot be read, and failed when the fetch failed.
     */
    void showTrackInfo(final DownloadResult result, final TrackInfoListener listener, final Runnable noMetadata,
            Runnable failed) {
        // A null path means the download failed: the request ends here and failed runs on the UI
        // thread, at once if this is already the UI thread.
        if (result.path == null) {
            finishRequest();
            refreshList();
            runOnUiThread(failed);
            return;
        }
        new AsyncTask<Void, Void, TrackInfo>() {
            private boolean unreadable;

            @Override
            protected TrackInfo doInBackground(Void... none) {
                try {
                    // A null return reaches the listener as null; only a thrown RuntimeException
                    // counts as unreadable.
                    return TrackInfo.read(result.path);
                } catch (RuntimeException e) {
                    unreadable = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                if (unreadable) {
                    noMetadata.run();
                } else {
                    // On success the request is not ended here; the listener has to call
                    // finishRequest and refreshList itself.
                    listener.onTrackInfo(info);
                }
            }
        }.execute();
    }

    /** Puts a title and lines into dialog 2, now and whenever it is next shown. */
    void setTrackDialog(String title, String... lines) {
        trackDialogTitle = title;
        // Lines are joined with newlines, so lines a and b become the message a, newline, b.
        trackDialogText = TextUtils.join("\n", lines);
        if (trackDialog != null) {
            trackDialog.setTitle(trackDialogTitle);
            trackDialog.setMessage(trackDialogText);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog caches each dialog by id, so this runs again for 3 only after
        // removeDialog(3); dialog 2 is built once and later updated through setTrackDialog.
        if (id == 3) {
            ProgressDialog waiting = new ProgressDialog(this);
            waiting.setMessage(getString(R.string.getting_track_info));
            return waiting;
        }
        if (id == 2) {
            trackDialog = new AlertDialog.Builder(this).setTitle(trackDialogTitle).setMessage(trackDialogText)
                    .setPositiveButton(android.R.string.ok, null).create();
            return trackDialog;
        }
        return super.onCreateDialog(id);
    }
}
