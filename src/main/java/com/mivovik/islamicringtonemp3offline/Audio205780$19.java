package com.mivovik.islamicringtonemp3offline;

import android.widget.Toast;

final class Audio205780$19 implements Runnable {
	final Audio205780 this$0;

	Audio205780$19(Audio205780 audio205780) {
		this$0 = audio205780;
	}

	/**
	 * Drops dialog 3 and tells the user the track info could not be fetched.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
