/*
 * Download callback bound to one audio screen and one item: results go to the screen's
 * handleDownloadResult, and errors of type -3 or -1 are stored in its downloadError field.
 */
package com.mivovik.islamicringtonemp3offline;

final class Audio205767DownloadListener implements
        Downloader.DownloadListener {

    Audio205767DownloadListener(
            final Audio205767 audio,
            final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(final DownloadResult result) {
        audio.handleDownloadResult(item, result);
    }

    @Override
    public void onError(final String error, final int type) {
        // Any other error type is ignored and leaves downloadError unchanged.
        switch (type) {
            case -3:
            case -1: {
                // Keep the error so it can be shown to the user
                this.audio.downloadError = error;
                break;
            }
            default:
                break;
        }
    }

    final Audio205767 audio;
    final AudioItem item;
}
