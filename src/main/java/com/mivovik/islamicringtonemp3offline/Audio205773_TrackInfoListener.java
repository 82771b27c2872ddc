package com.mivovik.islamicringtonemp3offline;

final class Audio205773_TrackInfoListener implements TrackInfoListener {
    final Audio205773 owner;
    final AudioItem item;

    Audio205773_TrackInfoListener(Audio205773 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // dialog 3 is the waiting dialog, dialog 2 shows the track info
        owner.removeDialog(3);
        Audio205773.resetTrackState(owner);
        owner.trackTitle = item.title;
        // A null info gives empty strings, never nulls, for artist, album and genre. The comment
        // field is always cleared.
        if ( info != null ) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre = info.genre;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackSource = item.source;
        Audio205773.updateTrackFields(owner);
        // Set before refreshControls here. The ready runnable instead refreshes before any field is
        // filled.
        owner.trackInfoLoaded = true;
        Audio205773.refreshControls(owner);
        owner.showDialog(2);
    }
}
