package com.zenrelor.el.jaylani.sonlikaer;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    // The player type kept in the default preferences under "player_type"; STREAM when unset or
    // when the stored name is no longer a type.
    static PlayerType getPlayerType(Context context) {
        // Passing the name as the default sends an unset key down the same valueOf path as a
        // stored one.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
