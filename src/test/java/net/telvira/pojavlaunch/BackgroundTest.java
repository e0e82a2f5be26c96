/*
 * Robolectric tests for automatic world backups and play-time tracking. They work through TestApp
 * helpers and the preference files "dcl_autobackup" and "dcl_playtime". Instead of waiting, back
 * subtracts from a stored millisecond timestamp, so an hour or more seems to have passed. world
 * builds a small save with level.dat and one region file. zips lists the finished backup zips in
 * sorted order.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import net.telvira.pojavlaunch.dolphin.AutoBackup;
import net.telvira.pojavlaunch.dolphin.PlayTime;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    private static void world(String name) throws IOException {
        File w = new File(Tools.DIR_GAME_HOME, "saves/" + name);
        TestApp.write(new File(w, "level.dat"), name);
        TestApp.write(new File(w, "region/r.0.0.mca"), "r");
    }

    private static String zips() {
        // list returns null while the backup folder doesn't exist yet, which reads as "".
        String[] z = new File(Tools.DIR_GAME_HOME, "dcl_backups/saves").list((d, n) -> n.endsWith(".zip"));
        if (z == null) return "";
        java.util.Arrays.sort(z);
        return String.join(",", z);
    }

    private static void back(SharedPreferences sp, String key, long ms) {
        // A missing key counts as 0, so it ends up as a negative timestamp.
        sp.edit().putLong(key, sp.getLong(key, 0) - ms).commit();
    }

    @Test
    public void autoBackupZipsWorldsOnResume() throws Exception {
        TestApp.start();
        world("W");
        // The world is made between two launcher starts, and the second start is expected to
        // trigger its backup.
        TestApp.start();
        File zip = new File(Tools.DIR_GAME_HOME, "dcl_backups/saves/W.zip");
        // Backups are written in the background, so the test polls until the zip shows up.
        TestApp.waitFor(zip::isFile);
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals("W", Tools.read(z.getInputStream(z.getEntry("level.dat"))));
            assertNotNull(z.getEntry("region/r.0.0.mca"));
        }
    }

    @Test
    public void playTimeBankedWhenLauncherResumes() throws Exception {
        LauncherActivity a = TestApp.start();
        TestApp.account("alice", false);
        TestApp.profile("p", "1.20.1", "");
        // Launching is expected to record "p" as __version and to store a __start time.
        ExtraCore.setValue("launch_game", true);
        SharedPreferences sp = a.getSharedPreferences("dcl_playtime", 0);
        assertEquals("p", sp.getString("__version", null));
        back(sp, "__start", HOUR);
        TestApp.start();
        // Moving __start back one hour and resuming should credit about 3600 seconds (within 5) to
        // "p". With one version only, the total must equal it, and __start must be removed.
        assertEquals(3600, PlayTime.versionSec(a, "p"), 5);
        assertEquals(PlayTime.versionSec(a, "p"), PlayTime.totalSec(a));
        assertFalse(sp.contains("__start"));
    }

    @Test
    public void autoBackupGapsAndTwoWorldCap() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Tools.initContextConstants(c);
        SharedPreferences sp = c.getSharedPreferences("dcl_autobackup", 0);
        for (String w : new String[]{"A", "B", "C"}) {
            world(w);
            // Each world's level.dat is dated two hours back before the first tick.
            new File(Tools.DIR_GAME_HOME, "saves/" + w + "/level.dat").setLastModified(System.currentTimeMillis() - 2 * HOUR);
        }
        AutoBackup.tick(c);
        // The first tick is expected to back up only two of the three worlds.
        TestApp.waitFor(() -> zips().split(",").length == 2);
        TestApp.idle();
        String first = zips();
        assertEquals(2, first.split(",").length);
        // Picks the world missing from the first pair: "A.zip,C.zip" gives "B".
        String last = first.contains("A") ? first.contains("B") ? "C" : "B" : "A";
        File lastZip = new File(Tools.DIR_GAME_HOME, "dcl_backups/saves/" + last + ".zip");
        for (String z : first.split(",")) {
            new File(Tools.DIR_GAME_HOME, "dcl_backups/saves/" + z).delete();
            // Both zips are deleted, and their per-world "t_" timestamps are moved an hour back.
            back(sp, "t_" + z.charAt(0), HOUR);
        }
        AutoBackup.tick(c);
        TestApp.idle();
        // With only the per-world keys aged, the tick should produce nothing, because __last is
        // still recent.
        assertEquals("", zips());
        back(sp, "__last", HOUR);
        AutoBackup.tick(c);
        TestApp.waitFor(lastZip::isFile);
        TestApp.idle();
        // Once __last is also an hour old, only the world left out the first time gets backed up.
        assertEquals(last + ".zip", zips());
        lastZip.delete();
        // The world is dated a minute in the future, after its fresh backup. With __last aged, the
        // tick must still do nothing, because t_<world> is recent.
        new File(Tools.DIR_GAME_HOME, "saves/" + last + "/level.dat").setLastModified(System.currentTimeMillis() + 60_000);
        back(sp, "__last", HOUR);
        AutoBackup.tick(c);
        TestApp.idle();
        assertEquals("", zips());
        back(sp, "__last", HOUR);
        back(sp, "t_" + last, HOUR);
        AutoBackup.tick(c);
        // With both __last and t_<world> aged, the changed world is backed up again.
        TestApp.waitFor(lastZip::isFile);
    }

    @Test
    public void playTimeCapAndTotals() {
        Context c = RuntimeEnvironment.getApplication();
        LauncherPreferences.loadPreferences(c);
        SharedPreferences sp = c.getSharedPreferences("dcl_playtime", 0);
        // currentProfile decides which version the time is credited to.
        LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", "a").commit();
        PlayTime.begin(c);
        back(sp, "__start", 20 * HOUR);
        PlayTime.checkpoint(c);
        // Twenty hours between begin and checkpoint are credited as only 12 hours, the cap.
        assertEquals(12 * 3600, PlayTime.versionSec(c, "a"));
        LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", "b").commit();
        PlayTime.begin(c);
        back(sp, "__start", 90_000);
        PlayTime.finish(c);
        assertEquals(90, PlayTime.versionSec(c, "b"));
        // 90_000 ms is 90 seconds for "b". The total is 12 * 3600 + 90 = 43290.
        assertEquals(12 * 3600 + 90, PlayTime.totalSec(c));
    }
}
