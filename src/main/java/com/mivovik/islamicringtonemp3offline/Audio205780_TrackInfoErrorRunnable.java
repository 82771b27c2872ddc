/*
 * Failure callback that showTrackInfo runs on the UI thread when the download result has no path,
 * after the request was already ended and the list re-enabled.
 */
package com.mivovik.islamicringtonemp3offline;

import android.widget.Toast;

final class Audio205780_TrackInfoErrorRunnable implements Runnable {
	final Audio205780 owner;

	Audio205780_TrackInfoErrorRunnable(Audio205780 owner) {
		this.owner = owner;
	}

	/**
	 * Drops dialog 3 and tells the user the track info could not be fetched.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
