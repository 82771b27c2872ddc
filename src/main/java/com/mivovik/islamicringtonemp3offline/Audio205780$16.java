package com.mivovik.islamicringtonemp3offline;

final class Audio205780$16 implements Downloader.DownloadListener {
	final Audio205780 this$0;
	final AudioItem val$item;

	Audio205780$16(Audio205780 audio205780, AudioItem audioitem) {
		this$0 = audio205780;
		val$item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		Audio205780.updateTrackInfo(this$0, val$item, downloadResult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in errorMessage. Every other code, including 0 to
		// 2, is ignored.
		switch (i) {
			case 0:
			case 1:
			case 2:
			default:
				return;

			case -3:
			case -1:
				this$0.errorMessage = s;
				break;
		}
	}
}
