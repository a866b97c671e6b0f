package com.zenrelor.el.jaylani.sonlikaer;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info can't be fetched.
 */
final class Audio487432$19 implements Runnable {
    final Audio487432 this$0;

    Audio487432$19(Audio487432 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
