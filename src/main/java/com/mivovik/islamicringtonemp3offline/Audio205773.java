/*
 * Binds the shared audio screen to Audio205773_PlaylistManager and its resource arrays, and passes
 * each download result to showTrackInfo with a listener, a ready runnable and an error runnable
 * built for this screen. The helpers are static and act on the owner passed in rather than on
 * this. updateTrackFields puts the title, artist, album, genre, comment and source into dialog 2,
 * the title as the dialog's heading.
 */
package com.mivovik.islamicringtonemp3offline;

/**
 * Audio screen: its playlist, and a tapped track's info.
 */
public class Audio205773 extends AudioPlaylistActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackSource;
    boolean trackInfoLoaded;
    String errorMessage;

    public Audio205773() {
        // Arrays are passed as files, titles, descriptions, track types; AudioPlaylistActivity
        // reads them back in that index order.
        super("Audio205773", Audio205773_PlaylistManager.class, R.array.Audio205773_files,
                R.array.Audio205773_titles, R.array.Audio205773_descriptions, R.array.Audio205773_track_types);
    }

    @Override
    Playlist getPlaylist() {
        return Audio205773_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio205773_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio205773_DownloadListener(this, item);
    }

    static void handleDownloadResult(Audio205773 owner, AudioItem item, DownloadResult result) {
        owner.showTrackInfo(result, new Audio205773_TrackInfoListener(owner, item),
                new Audio205773_TrackReadyRunnable(owner, item), new Audio205773_TrackInfoErrorRunnable(owner));
    }

    static void resetTrackState(Audio205773 owner) {
        // Only clears the pending request; the list stays disabled until refreshControls runs.
        owner.finishRequest();
    }

    static void updateTrackFields(Audio205773 owner) {
        owner.setTrackDialog(owner.trackTitle, owner.getString(R.string.track_artist, owner.trackArtist),
                owner.getString(R.string.track_album, owner.trackAlbum),
                owner.getString(R.string.track_genre, owner.trackGenre),
                owner.getString(R.string.track_comment, owner.trackComment),
                owner.getString(R.string.track_source, owner.trackSource));
    }

    static void refreshControls(Audio205773 owner) {
        owner.refreshList();
    }
}
