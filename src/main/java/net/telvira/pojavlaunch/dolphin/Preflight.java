package net.telvira.pojavlaunch.dolphin;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;

import java.util.List;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.multirt.MultiRTUtils;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/**
 * Launch pre-flight: scan for a few risky conditions (RAM allocation too large for the device,
 * little free storage, no Java runtime yet) and return a plain-language warning,
 * or null when everything looks fine.
 */
public final class Preflight {
    private Preflight() {}

    /** RAM allocated above this fraction of total physical RAM invites an Android process kill. */
    private static final double RAM_RISK_FRACTION = 0.65;

    /**
     * Null means either no warnings or that the check itself failed.
     */
    public static String check(Context ctx) {
        try {
            StringBuilder w = new StringBuilder();

            long totalRamMb = totalRamMb(ctx);
            int allocMb = allocMb();
            // A zero on either side means unknown, and the check is skipped. Example: 8000 MB
            // total × 0.65 = 5200, so an allocation of 6144 warns.
            if (totalRamMb > 0 && allocMb > 0 && allocMb > totalRamMb * RAM_RISK_FRACTION) {
                w.append("· 内存分到 ").append(allocMb).append(" MB，这台机器总共 ")
                        .append(totalRamMb).append(" MB，容易把自己挤掉。建议调到 ")
                        .append(recommend(allocMb, totalRamMb)).append(" MB 左右。\n");
            }

            long freeMb = freeMb();
            // -1 means the free space could not be read, and no storage warning is shown.
            if (freeMb >= 0 && freeMb < 1024) {
                w.append("· 游戏目录只剩 ").append(freeMb)
                        .append(" MB，进世界的时候可能写不下。\n");
            }

            try {
                List<net.telvira.pojavlaunch.multirt.Runtime> rts = MultiRTUtils.getRuntimes();
                if (rts == null || rts.isEmpty()) {
                    w.append("· 还没装 Java 运行时，启动器会自己下，网慢的话要等一会儿。\n");
                }
            } catch (Throwable ignored) { }

            if (w.length() == 0) return null;
            return w + "\n不影响的话直接点「照样启动」就行。";
        } catch (Throwable t) {
            return null;
        }
    }

    private static int allocMb() {
        try { return LauncherPreferences.PREF_RAM_ALLOCATION; }
        catch (Throwable t) { return 0; }
    }

    private static long totalRamMb(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return 0;
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // totalMem is in bytes; integer division gives whole MB.
            return mi.totalMem / (1024 * 1024);
        } catch (Throwable t) {
            return 0;
        }
    }

    private static long freeMb() {
        try {
            StatFs fs = new StatFs(Tools.DIR_GAME_HOME);
            return fs.getAvailableBytes() / (1024 * 1024);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * A quarter of total RAM, clamped to [1024, 4096] and rounded down to 512 MB;
     * if that is not below the current allocation, 512 MB less than it (at least 1024).
     */
    private static int recommend(int allocMb, long totalRamMb) {
        long rec = totalRamMb / 4;
        if (rec < 1024) rec = 1024;
        if (rec > 4096) rec = 4096;
        rec = rec / 512 * 512;
        if (rec >= allocMb) rec = Math.max(1024, allocMb - 512);
        return (int) rec;
    }
}
