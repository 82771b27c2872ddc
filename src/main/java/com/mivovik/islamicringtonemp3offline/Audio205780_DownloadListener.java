/*
 * Download callback for Audio205780 that forwards a result to Audio205780.updateTrackInfo together
 * with the tapped item, and keeps some error messages in the owner's errorMessage field.
 */
package com.mivovik.islamicringtonemp3offline;

final class Audio205780_DownloadListener implements Downloader.DownloadListener {
	final Audio205780 owner;
	final AudioItem item;

	Audio205780_DownloadListener(Audio205780 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		Audio205780.updateTrackInfo(owner, item, downloadResult);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message in errorMessage. Every other code is ignored.
		switch (code) {
			default:
				return;

			case -3:
			case -1:
				owner.errorMessage = message;
				break;
		}
	}
}
