/*
 * Fills the owner's track fields with the item's title and source only, clears the rest, sets
 * trackInfoLoaded and opens dialog 2.
 */
package com.mivovik.islamicringtonemp3offline;

final class Audio205778_TrackReadyRunnable implements Runnable {
    final Audio205778 owner;
    final AudioItem item;

    Audio205778_TrackReadyRunnable(Audio205778 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 is the waiting dialog, dialog 2 shows the track info
        owner.removeDialog(3);
        Audio205778.resetTrackState(owner);
        // Runs before the fields are filled and before trackInfoLoaded is set, so the controls see
        // the state resetTrackState left.
        Audio205778.refreshControls(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackSource = item.source;
        Audio205778.updateTrackFields(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
