/*
 * Removes dialog 3 and shows a long toast reporting that the track info could not be fetched.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import android.widget.Toast;

final class Audio487432$19 implements Runnable {
    final Audio487432 activity;

    Audio487432$19(Audio487432 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
