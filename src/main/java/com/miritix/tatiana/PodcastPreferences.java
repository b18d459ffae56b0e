package com.miritix.tatiana;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings, in the "PodcastPreferences" file.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * STREAM unless another stored name says otherwise.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
