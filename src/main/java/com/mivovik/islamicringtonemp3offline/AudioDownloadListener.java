/*
 * Forwards download results for one AudioItem to the Audio205783 activity: a result goes to
 * downloadSuccess, while only error codes -3 and -1 store the message in downloadErrorMessage.
 */
package com.mivovik.islamicringtonemp3offline;

final class AudioDownloadListener implements Downloader.DownloadListener {

	final AudioItem item;
	final Audio205783 activity;

	AudioDownloadListener(Audio205783 audio, AudioItem aitem) {
		this.activity = audio; item = aitem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		activity.downloadSuccess(item, result);
	}

	@Override
	public final void onError(String message, int error) {
		switch (error)
		{
			case -3:
			case -1:
				activity.downloadErrorMessage = message;
				break;
			default:
				break;
		}
	}
}
