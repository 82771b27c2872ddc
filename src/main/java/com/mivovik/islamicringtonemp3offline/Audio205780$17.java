package com.mivovik.islamicringtonemp3offline;

final class Audio205780$17 implements TrackInfoListener {
	final Audio205780 this$0;
	final AudioItem val$item;

	Audio205780$17(Audio205780 audio205780, AudioItem audioitem) {
		this$0 = audio205780;
		val$item = audioitem;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackinfo leaves artist, album and
	 * genre empty. The title and description always come from val$item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio205780.clearTrackState(this$0);
		this$0.trackTitle = val$item.title;
		if (trackinfo != null) {
			this$0.artist = trackinfo.artist;
			this$0.album = trackinfo.album;
			this$0.genre = trackinfo.genre;
		} else {
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		this$0.comment = "";
		this$0.description = val$item.description;
		Audio205780.refreshUi(this$0);
		this$0.trackInfoLoaded = true;
		Audio205780.updateViews(this$0);
		this$0.showDialog(2);
	}
}
