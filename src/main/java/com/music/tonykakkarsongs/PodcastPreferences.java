/*
 * Reads the player type setting from the default shared preferences, accepting either an enum name
 * or an ordinal.
 */
package com.music.tonykakkarsongs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Playback settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The "player_type" setting, by name or ordinal; STREAM when absent or invalid. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // getAll is used so the stored value's type can be tested first, and a String or an
        // Integer both work without a ClassCastException.
        Object value = prefs != null ? prefs.getAll().get("player_type") : null;
        if (value instanceof String) {
            try {
                // " stream " becomes "STREAM"; a name matching no constant falls back to STREAM.
                return PlayerType.valueOf(((String)value).trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException exception) {
                return PlayerType.STREAM;
            }
        }
        if (value instanceof Integer) {
            int ordinal = (Integer)value;
            PlayerType[] types = PlayerType.values();
            // An ordinal outside the range of the values array falls through to STREAM.
            if (ordinal >= 0 && ordinal < types.length) {
                return types[ordinal];
            }
        }
        return PlayerType.STREAM;
    }
}
