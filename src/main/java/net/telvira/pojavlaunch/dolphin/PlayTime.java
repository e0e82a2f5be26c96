package net.telvira.pojavlaunch.dolphin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/**
 * Per-profile playtime tracker (checkpoint lifecycle), stored in its own lightweight pref file.
 *
 * {@link #begin} starts a session for the current version, and {@link #checkpoint}
 * /{@link #finish} accumulate elapsed seconds; any single span is capped at 12 hours so
 * sessions left open for a long time don't inflate the totals.
 */
public final class PlayTime {
    private PlayTime() {}

    private static final String PREF = "dcl_playtime";
    private static final String K_START = "__start";      // running session start ms
    private static final String K_VER = "__version";      // running session version name
    private static final long MAX_SESSION_MS = 12L * 60L * 60L * 1000L; // 12h session cap

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String currentVersion() {
        try { return LauncherPreferences.DEFAULT_PREF.getString("currentProfile", ""); }
        catch (Throwable t) { return ""; }
    }

    /** Start or switch the running session to the current version. */
    public static void begin(Context c) {
        try {
            checkpoint(c); // bank any unfinished session first
            String ver = currentVersion();
            if (ver == null || ver.isEmpty()) return;
            prefs(c).edit()
                    .putLong(K_START, System.currentTimeMillis())
                    .putString(K_VER, ver)
                    .apply();
        } catch (Throwable ignored) { }
    }

    /** Save elapsed time since session start without ending the session. */
    public static void checkpoint(Context c) {
        try {
            SharedPreferences sp = prefs(c);
            long start = sp.getLong(K_START, 0L);
            String ver = sp.getString(K_VER, null);
            // A session is running only while both a positive start and a non-empty version are
            // stored.
            if (start <= 0 || ver == null || ver.isEmpty()) return;
            long now = System.currentTimeMillis();
            long delta = now - start;
            // If the clock is set backwards, the span counts as zero instead of subtracting time.
            if (delta < 0) delta = 0;
            if (delta > MAX_SESSION_MS) delta = MAX_SESSION_MS; // cap absurd/abandoned spans
            // Example: a 90,700 ms span adds 90 s. The 700 ms remainder is not carried, since the
            // start moves to now. The cap of 43,200,000 ms adds at most 43,200 s.
            long add = delta / 1000L;
            if (add >= 1) {
                long total = sp.getLong("v_" + ver, 0L) + add;
                // Moving the start to now makes the next checkpoint count only time after this
                // one. Totals live under "v_" plus the version name.
                sp.edit().putLong("v_" + ver, total).putLong(K_START, now).apply();
            } else {
                sp.edit().putLong(K_START, now).apply(); // < 1s, ignore but move start
            }
        } catch (Throwable ignored) { }
    }

    /** Save and clear the running session. */
    public static void finish(Context c) {
        try {
            checkpoint(c);
            // Once the keys are removed, checkpoint returns early until begin runs again.
            prefs(c).edit().remove(K_START).remove(K_VER).apply();
        } catch (Throwable ignored) { }
    }

    /** Accumulated seconds for one version (0 if never played). */
    public static long versionSec(Context c, String ver) {
        if (ver == null || ver.isEmpty()) return 0;
        try { return prefs(c).getLong("v_" + ver, 0L); }
        catch (Throwable t) { return 0; }
    }

    /** Sum every tracked version's seconds. */
    public static long totalSec(Context c) {
        try {
            long sum = 0;
            SharedPreferences sp = prefs(c);
            for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
                // Only "v_" keys are summed; __start is also a Long but lacks the prefix.
                if (e.getKey().startsWith("v_") && e.getValue() instanceof Long) {
                    sum += (Long) e.getValue();
                }
            }
            return sum;
        } catch (Throwable t) { return 0; }
    }

    /** Pretty playtime: "4 小时 15 分" / "37 分钟" / "不到 1 分钟". */
    public static String human(long sec) {
        // Example: 15,300 s is 255 min, which gives "4 小时 15 分".
        if (sec < 60) return "不到 1 分钟";
        long min = sec / 60;
        if (min < 60) return min + " 分钟";
        long h = min / 60, m = min % 60;
        return m == 0 ? (h + " 小时") : (h + " 小时 " + m + " 分");
    }
}
