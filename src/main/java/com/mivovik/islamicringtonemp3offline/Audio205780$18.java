package com.mivovik.islamicringtonemp3offline;

final class Audio205780$18 implements Runnable {
	final Audio205780 this$0;
	final AudioItem val$item;

	Audio205780$18(Audio205780 audio205780, AudioItem audioitem) {
		this$0 = audio205780;
		val$item = audioitem;
	}

	/**
	 * Same result with no metadata. Unlike the listener path, updateViews runs here before the
	 * title and description are set.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio205780.clearTrackState(this$0);
		Audio205780.updateViews(this$0);
		this$0.trackTitle = val$item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.comment = "";
		this$0.description = val$item.description;
		Audio205780.refreshUi(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}
