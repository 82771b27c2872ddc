/*
 * Used when no track info is available: it closes dialog 3, ends the pending request and refreshes
 * the controls. It then fills the download fields from the item's title and source alone and shows
 * dialog 2.
 */
package com.mivovik.islamicringtonemp3offline;

final class AudioTrackInfoFallbackTask implements Runnable {

	final AudioItem item;
	final Audio205783 activity;


	AudioTrackInfoFallbackTask(Audio205783 audio, AudioItem aitem) {

		/* Initialize */

		this.activity = audio;
		item = aitem;
	}



	/* Runnable Implementation */

	@Override
	public final void run() {

		/* Remove the Track Info Dialog */

		activity.removeDialog(3);

		activity.finishTrackInfoRequest();
		activity.refreshControls();


		/* Track Info */

		activity.downloadName = item.title;
		// The tag fields stay blank here, whereas AudioTrackInfoListener fills them from the
		// TrackInfo.
		activity.downloadTitle = "";
		activity.downloadArtist = "";
		activity.downloadAlbum = "";
		activity.downloadComment = "";
		activity.downloadFileName = item.source;


		/* Show the Download Dialog */

		activity.fillDownloadDialog();
		activity.downloadDialogShown = true;
		activity.showDialog(2);
	}
}
