/*
 * Runnable that closes the audio screen's dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivovik.islamicringtonemp3offline;

import android.widget.Toast;

final class Audio205767ErrorRunnable implements Runnable {

    Audio205767ErrorRunnable(
            final Audio205767 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio205767 audio;

}
