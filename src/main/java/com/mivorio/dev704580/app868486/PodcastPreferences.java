package com.mivorio.dev704580.app868486;

import android.content.Context;

/**
 * App-wide playback preferences, kept in their own shared preferences file.
 */
public final class PodcastPreferences {
    static final String PREFS_NAME = "com.mivorio.dev704580.app868486.PodcastPreferences";
    static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type; STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
