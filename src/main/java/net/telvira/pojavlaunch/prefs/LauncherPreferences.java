package net.telvira.pojavlaunch.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The launcher's settings, read once at start and again after the settings screen saves. */
public final class LauncherPreferences {
    public static SharedPreferences DEFAULT_PREF;
    /** Memory given to the game, in MB (key "allocation"). */
    public static int PREF_RAM_ALLOCATION;

    private LauncherPreferences() {}

    public static void loadPreferences(Context ctx) {
        DEFAULT_PREF = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        PREF_RAM_ALLOCATION = DEFAULT_PREF.getInt("allocation", 2048);
    }
}
