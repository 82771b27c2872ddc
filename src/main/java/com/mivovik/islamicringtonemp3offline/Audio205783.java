/*
 * Binds the shared audio screen to Audio205783_PlaylistManager and its arrays, and on a download
 * result hands showTrackInfo a listener, a fallback task and an error task built for this screen.
 * Its download fields are package-visible; fillDownloadDialog formats them into dialog 2 with the
 * track_* string resources, the name becoming the heading and the file name the last line.
 */
package com.mivovik.islamicringtonemp3offline;

/**
 * Audio screen: its playlist, and a tapped track's download dialog.
 */
public class Audio205783 extends AudioPlaylistActivity {

    String downloadName;
    String downloadTitle;
    String downloadArtist;
    String downloadAlbum;
    String downloadComment;
    String downloadFileName;
    boolean downloadDialogShown;
    String downloadErrorMessage;

    public Audio205783() {
        // Arrays go in files, titles, descriptions, track types order, read back by index when the
        // playlist is expanded.
        super("Audio205783", Audio205783_PlaylistManager.class, R.array.Audio205783_files,
                R.array.Audio205783_titles, R.array.Audio205783_descriptions, R.array.Audio205783_track_types);
    }

    @Override
    Playlist getPlaylist() {
        return Audio205783_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio205783_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener downloadListener(AudioItem item) {
        return new AudioDownloadListener(this, item);
    }

    void downloadSuccess(AudioItem item, DownloadResult result) {
        showTrackInfo(result, new AudioTrackInfoListener(this, item), new AudioTrackInfoFallbackTask(this, item),
                new AudioTrackInfoErrorTask(this));
    }

    /** Ends the pending request. */
    void finishTrackInfoRequest() {
        finishRequest();
    }

    /** Puts the fields into the download dialog (2). */
    void fillDownloadDialog() {
        setTrackDialog(downloadName, getString(R.string.track_title, downloadTitle),
                getString(R.string.track_artist, downloadArtist), getString(R.string.track_album, downloadAlbum),
                getString(R.string.track_comment, downloadComment), getString(R.string.track_file, downloadFileName));
    }

    void refreshControls() {
        // Re-enables the list only once finishRequest has cleared the pending item.
        refreshList();
    }
}
