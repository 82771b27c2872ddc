/*
 * Callback for a track-info lookup on one audio item: it closes dialog 3, ends the pending
 * request, copies the item's title and description plus the result's artist, album and year into
 * the screen, then shows dialog 2.
 */
package com.mivovik.islamicringtonemp3offline;

final class Audio205767TrackInfoListener implements TrackInfoListener {

    Audio205767TrackInfoListener(
            final Audio205767 audio,
            final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.finishTrackInfoRequest();
        this.audio.trackTitle = this.item.title;
        // A null result blanks artist, album and year instead of leaving values from an earlier
        // track.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        this.audio.updateTrackInfo();
        this.audio.trackInfoShown = true;
        this.audio.refreshControls();
        this.audio
                .showDialog(2);

    }

    final Audio205767 audio;
    final AudioItem item;

}
