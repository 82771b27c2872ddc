/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivovik.islamicringtonemp3offline;

import android.widget.Toast;

final class AudioTrackInfoErrorTask implements Runnable {

	final Audio205783 activity;

	AudioTrackInfoErrorTask(Audio205783 audio) {
		this.activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
