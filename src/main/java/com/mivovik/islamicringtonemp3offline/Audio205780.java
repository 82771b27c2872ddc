/*
 * Binds the shared audio screen to Audio205780_PlaylistManager and its arrays;
 * Audio205780_DownloadListener forwards each result to updateTrackInfo, which hands showTrackInfo
 * a listener, a no-metadata runnable and an error runnable. Those callbacks set the fields below,
 * call clearTrackState and refreshControls to end the request and re-enable the list, and call
 * refreshUi to copy the fields into dialog 2 before it is shown.
 */
package com.mivovik.islamicringtonemp3offline;

/**
 * Audio screen: its playlist, and a tapped track's info.
 */
public class Audio205780 extends AudioPlaylistActivity {

    String trackTitle;
    String artist;
    String album;
    String genre;
    String comment;
    String description;
    boolean trackInfoLoaded;
    String errorMessage;

    public Audio205780() {
        super("Audio205780", Audio205780_PlaylistManager.class, R.array.Audio205780_files,
                R.array.Audio205780_titles, R.array.Audio205780_descriptions, R.array.Audio205780_track_types);
    }

    @Override
    Playlist getPlaylist() {
        return Audio205780_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio205780_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio205780_DownloadListener(this, item);
    }

    /**
     * Starts reading track info for the downloaded file; copying the fields into the dialog
     * happens later, in refreshUi.
     */
    static void updateTrackInfo(Audio205780 owner, AudioItem item, DownloadResult result) {
        owner.showTrackInfo(result, new Audio205780_TrackInfoListener(owner, item), new Audio205780_TrackReadyRunnable(owner, item),
                new Audio205780_TrackInfoErrorRunnable(owner));
    }

    /**
     * Clears the pending request only; the list stays disabled until refreshControls runs.
     */
    static void clearTrackState(Audio205780 owner) {
        owner.finishRequest();
    }

    static void refreshUi(Audio205780 owner) {
        owner.setTrackDialog(owner.trackTitle, owner.getString(R.string.track_artist, owner.artist),
                owner.getString(R.string.track_album, owner.album),
                owner.getString(R.string.track_genre, owner.genre),
                owner.getString(R.string.track_comment, owner.comment),
                owner.getString(R.string.track_description, owner.description));
    }

    static void refreshControls(Audio205780 owner) {
        owner.refreshList();
    }
}
