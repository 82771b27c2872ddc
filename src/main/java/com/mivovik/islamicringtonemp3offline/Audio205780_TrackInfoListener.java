/*
 * Success callback that showTrackInfo runs once the file's track info was read, possibly as null.
 * It ends the request, fills the owner's fields and shows dialog 2.
 */
package com.mivovik.islamicringtonemp3offline;

final class Audio205780_TrackInfoListener implements TrackInfoListener {
	final Audio205780 owner;
	final AudioItem item;

	Audio205780_TrackInfoListener(Audio205780 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackinfo leaves artist, album and
	 * genre empty. The title and description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio205780.clearTrackState(owner);
		owner.trackTitle = item.title;
		if (trackinfo != null) {
			owner.artist = trackinfo.artist;
			owner.album = trackinfo.album;
			owner.genre = trackinfo.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.comment = "";
		owner.description = item.description;
		// refreshUi reads the fields just assigned, so it must come after them or the dialog shows
		// the previous track.
		Audio205780.refreshUi(owner);
		owner.trackInfoLoaded = true;
		Audio205780.refreshControls(owner);
		owner.showDialog(2);
	}
}
