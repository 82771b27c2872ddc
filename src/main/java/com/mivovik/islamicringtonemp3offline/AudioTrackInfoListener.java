/*
 * Takes track info for one AudioItem, closes dialog 3 and copies the title, artist and album into
 * the activity's download fields, then fills and shows dialog 2.
 */
package com.mivovik.islamicringtonemp3offline;

final class AudioTrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Audio205783 activity;

	AudioTrackInfoListener(Audio205783 audio, AudioItem aitem) {
		this.activity = audio; item = aitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.downloadName = item.title;
		// A null info still opens the dialog, with the same blank tags that
		// AudioTrackInfoFallbackTask uses.
		if (info != null)
		{
			activity.downloadTitle = info.title;
			activity.downloadArtist = info.artist;
			activity.downloadAlbum = info.album;
		}
		else
		{
			activity.downloadTitle = "";
			activity.downloadArtist = "";
			activity.downloadAlbum = "";
		}
		activity.downloadComment = "";
		activity.downloadFileName = item.source;
		// All the fields are assigned before the dialog is filled, so dialog 2 shows them.
		activity.fillDownloadDialog();
		activity.downloadDialogShown = true;
		activity.refreshControls();
		activity.showDialog(2);
	}
}
