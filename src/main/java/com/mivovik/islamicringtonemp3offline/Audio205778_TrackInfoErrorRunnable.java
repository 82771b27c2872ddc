/*
 * Closes dialog 3 on the Audio205778 owner and shows the unable_to_get_track_info string as a long
 * toast. No track field is touched.
 */
package com.mivovik.islamicringtonemp3offline;

import android.widget.Toast;

final class Audio205778_TrackInfoErrorRunnable implements Runnable {
    final Audio205778 owner;

    Audio205778_TrackInfoErrorRunnable(Audio205778 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // close the waiting dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
