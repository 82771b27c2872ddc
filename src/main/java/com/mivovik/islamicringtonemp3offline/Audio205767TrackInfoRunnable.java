/*
 * Runnable that closes dialog 3, ends the track-info request, fills the screen with the item's
 * title and description and blank artist, album, year and comment, then shows dialog 2.
 */
package com.mivovik.islamicringtonemp3offline;

final class Audio205767TrackInfoRunnable implements Runnable {

    Audio205767TrackInfoRunnable(
            final Audio205767 audio,
            final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        this.audio.finishTrackInfoRequest();
        // Unlike the listener, controls refresh here before the track fields are set.
        this.audio.refreshControls();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        this.audio.updateTrackInfo();
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);

    }

    final Audio205767 audio;
    final AudioItem item;

}
