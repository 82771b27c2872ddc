/*
 * Fallback that showTrackInfo runs on the UI thread when reading the downloaded file's track info
 * threw, giving dialog 2 the item's title and description with blank metadata.
 */
package com.mivovik.islamicringtonemp3offline;

final class Audio205780_TrackReadyRunnable implements Runnable {
	final Audio205780 owner;
	final AudioItem item;

	Audio205780_TrackReadyRunnable(Audio205780 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Same result with no metadata. Unlike the listener path, refreshControls runs here before the
	 * title and description are set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio205780.clearTrackState(owner);
		Audio205780.refreshControls(owner);
		owner.trackTitle = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.comment = "";
		owner.description = item.description;
		Audio205780.refreshUi(owner);
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}
}
