/*
 * Passes one AudioItem's download callbacks to its Audio205773 owner. A result goes to the static
 * handleDownloadResult along with the item, and an error can set the owner's errorMessage.
 */
package com.mivovik.islamicringtonemp3offline;

final class Audio205773_DownloadListener implements Downloader.DownloadListener {
    final Audio205773 owner;
    final AudioItem item;

    Audio205773_DownloadListener(Audio205773 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult r) {
        Audio205773.handleDownloadResult(owner, item, r);
    }

    @Override
    public final void onError(String message, int code) {
        // only codes -3 and -1 keep the message
        switch (code) {
            case -3:
            case -1:
                owner.errorMessage = message;
                break;
            default:
                // Every other code is ignored, and errorMessage keeps its earlier value.
                break;
        }
    }
}
