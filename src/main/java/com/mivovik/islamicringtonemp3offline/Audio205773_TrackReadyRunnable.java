/*
 * Fills the owner's track fields from the item alone, blanks artist, album, genre and comment,
 * sets trackInfoLoaded and opens dialog 2.
 */
package com.mivovik.islamicringtonemp3offline;

final class Audio205773_TrackReadyRunnable implements Runnable {
    final Audio205773 owner;
    final AudioItem item;

    Audio205773_TrackReadyRunnable(Audio205773 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 is the waiting dialog, dialog 2 shows the track info
        owner.removeDialog(3);
        Audio205773.resetTrackState(owner);
        // Runs before any field is filled and before trackInfoLoaded is set, so the controls see
        // the state resetTrackState left.
        Audio205773.refreshControls(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackSource = item.source;
        Audio205773.updateTrackFields(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
