/*
 * Binds the shared audio screen to its own playlist manager and resource arrays, and turns a
 * download result into track info by passing three screen-specific callbacks to showTrackInfo. The
 * track fields are package-visible; updateTrackInfo formats whatever they hold into dialog 2
 * through the track_* string resources, with trackTitle as the dialog title.
 */
package com.mivovik.islamicringtonemp3offline;

/**
 * Audio screen: its playlist, and a tapped track's info.
 */
public class Audio205767 extends AudioPlaylistActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoShown;
    String downloadError;

    public Audio205767() {
        // The arrays go in the order files, titles, descriptions, track types, which
        // AudioPlaylistActivity reads back by index when it expands the playlist.
        super("Audio205767", Audio205767_PlaylistManager.class, R.array.Audio205767_files,
                R.array.Audio205767_titles, R.array.Audio205767_descriptions, R.array.Audio205767_track_types);
    }

    @Override
    Playlist getPlaylist() {
        return Audio205767_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio205767_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio205767DownloadListener(this, item);
    }

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        showTrackInfo(result, new Audio205767TrackInfoListener(this, item), new Audio205767TrackInfoRunnable(this, item),
                new Audio205767ErrorRunnable(this));
    }

    void finishTrackInfoRequest() {
        finishRequest();
    }

    void updateTrackInfo() {
        setTrackDialog(trackTitle, getString(R.string.track_artist, trackArtist),
                getString(R.string.track_album, trackAlbum), getString(R.string.track_year, trackYear),
                getString(R.string.track_comment, trackComment),
                getString(R.string.track_description, trackDescription));
    }

    void refreshControls() {
        refreshList();
    }
}
