/*
 * Binds the shared audio screen to Audio205778_PlaylistManager and its resource arrays, and hands
 * each download result to showTrackInfo with three callbacks made for this screen. All helpers are
 * static and work on the owner they are given. updateTrackFields formats the package-visible track
 * fields into dialog 2 through the track_* strings, using trackTitle as the heading and source as
 * the last line.
 */
package com.mivovik.islamicringtonemp3offline;

/**
 * Audio screen: its playlist, and a tapped track's info.
 */
public class Audio205778 extends AudioPlaylistActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackSource;
    boolean trackInfoLoaded;
    String errorMessage;

    public Audio205778() {
        // The four arrays go as files, titles, descriptions, track types, the order
        // AudioPlaylistActivity uses when it reads them by index.
        super("Audio205778", Audio205778_PlaylistManager.class, R.array.Audio205778_files,
                R.array.Audio205778_titles, R.array.Audio205778_descriptions, R.array.Audio205778_track_types);
    }

    @Override
    Playlist getPlaylist() {
        return Audio205778_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio205778_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio205778_DownloadListener(this, item);
    }

    static void handleDownloadResult(Audio205778 owner, AudioItem item, DownloadResult result) {
        owner.showTrackInfo(result, new Audio205778_TrackInfoListener(owner, item),
                new Audio205778_TrackReadyRunnable(owner, item), new Audio205778_TrackInfoErrorRunnable(owner));
    }

    static void resetTrackState(Audio205778 owner) {
        // Ends the request only; refreshControls is still needed to let the list take taps again.
        owner.finishRequest();
    }

    static void updateTrackFields(Audio205778 owner) {
        owner.setTrackDialog(owner.trackTitle, owner.getString(R.string.track_artist, owner.trackArtist),
                owner.getString(R.string.track_album, owner.trackAlbum),
                owner.getString(R.string.track_genre, owner.trackGenre),
                owner.getString(R.string.track_comment, owner.trackComment),
                owner.getString(R.string.track_source, owner.trackSource));
    }

    static void refreshControls(Audio205778 owner) {
        owner.refreshList();
    }
}
