/*
 * Copies world folders (those holding level.dat) from the game home's saves directory into zip
 * files under dcl_backups/saves, working off the calling thread. tick starts a thread that calls
 * run, which applies a global and a per-world time gap kept in private shared preferences and zips
 * at most two changed worlds per run. zipFile gathers a world's files through collect, writes them
 * to a .tmp zip, then puts it in place of the previous backup by rename or by copyThenDelete. A
 * world's timestamp is stored only when its zip succeeded.
 */
package net.telvira.pojavlaunch.dolphin;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.telvira.pojavlaunch.Tools;

public final class AutoBackup {
    private AutoBackup() {}

    private static final String PREF = "dcl_autobackup";
    /**
     * Thirty minutes, 1,800,000 ms, used both as the gap between whole runs and as the gap between
     * backups of one world.
     */
    private static final long MIN_GAP_MS = 30L * 60L * 1000L;
    private static final int MAX_WORLDS = 2;

    public static File backupDir() {
        return new File(Tools.DIR_GAME_HOME, "dcl_backups/saves");
    }

    /**
     * Returns at once; the work runs on a new thread given the application context, and any error,
     * including from starting the thread, is swallowed.
     */
    public static void tick(final Context ctx) {
        final Context app = ctx.getApplicationContext();
        try {
            new Thread(() -> {
                try { run(app); } catch (Throwable ignored) {}
            }, "dcl-autobackup").start();
        } catch (Throwable ignored) {}
    }

    private static void run(Context ctx) {
        File gameDir = new File(Tools.DIR_GAME_HOME);
        File savesDir = new File(gameDir, "saves");
        File[] worlds = savesDir.listFiles();
        if (worlds == null || worlds.length == 0) return;

        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastRun = sp.getLong("__last", 0L);
        // __last is written only when a run backed up at least one world, so a run that found
        // nothing to do does not delay the next one.
        if (now - lastRun < MIN_GAP_MS) return;

        File outDir = backupDir();
        if (!outDir.isDirectory() && !outDir.mkdirs()) return;

        int done = 0;
        SharedPreferences.Editor ed = sp.edit();
        for (File w : worlds) {
            // At most two zips per run; further changed worlds wait for a later run, taken in the
            // order listFiles returns them.
            if (done >= MAX_WORLDS) break;
            if (!w.isDirectory() || w.getName().startsWith(".")) continue;
            File level = new File(w, "level.dat");
            if (!level.isFile()) continue;
            long mtime = level.lastModified();
            long last = sp.getLong("t_" + w.getName(), 0L);
            // The stored value is the clock time of the last successful backup, so a world is
            // redone only if level.dat was written after it; a world never backed up has 0 and
            // passes.
            if (mtime <= last) continue;              // not modified since last backup
            // With last = 0 this passes; otherwise a backup made 20 minutes ago blocks even a
            // changed world.
            if (now - last < MIN_GAP_MS) continue;    // per-world gap

            // Each world has one zip named after its folder, replaced on every backup.
            File zip = new File(outDir, w.getName() + ".zip");
            if (zipFile(w, zip)) {
                ed.putLong("t_" + w.getName(), now);
                done++;
            }
        }
        if (done > 0) {
            ed.putLong("__last", now);
            ed.apply();
        }
    }

    /**
     * Replaces {@code target} with a zip of {@code srcDir}.
     * The existing backup is only removed once the new one has been written fully.
     */
    private static boolean zipFile(File srcDir, File target) {
        File tmp = new File(target.getPath() + ".tmp");
        if (tmp.exists() && !tmp.delete()) return false;

        List<File> files = new ArrayList<>();
        collect(srcDir, files);
        // Returning false leaves the world's timestamp unchanged, so it is tried again next run.
        if (files.isEmpty()) return false;               // never back up an empty world

        ZipOutputStream out = null;
        boolean ok = false;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            byte[] buf = new byte[16384];
            String base = srcDir.getPath();
            for (File f : files) {
                // Strips the world folder prefix and its separator: base /h/saves/W and file
                // /h/saves/W/region/r.mca give region/r.mca.
                String rel = f.getPath().substring(base.length() + 1).replace('\\', '/');
                ZipEntry e = new ZipEntry(rel);
                e.setTime(f.lastModified());
                out.putNextEntry(e);
                try (FileInputStream in = new FileInputStream(f)) {
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                out.closeEntry();
            }
            out.close();
            // Nulled so the finally block does not close the stream a second time.
            out = null;

            // Drop the previous backup only now that the new one is complete.
            if (target.exists() && !target.delete()) return false;
            // renameTo can fail, for instance across filesystems; the byte copy fallback still
            // leaves a complete target.
            if (!tmp.renameTo(target)) {
                if (!copyThenDelete(tmp, target)) return false;
            }
            ok = true;
        } catch (Throwable t) {
            // Never delete the previous target here: either it is still intact, or the rename
            // succeeded (and tmp is gone). Only ever remove the partial tmp.
            ok = false;
        } finally {
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
            // The temporary file is removed only when no target is present afterwards.
            if (!target.exists()) try { tmp.delete(); } catch (Throwable ignored) {}
        }
        return ok;
    }

    private static boolean copyThenDelete(File from, File to) {
        try (FileInputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close(); out.close();
            from.delete();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] kids = dir.listFiles();
        // An unreadable directory adds no files instead of failing the backup.
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) collect(k, out);
            else if (k.isFile()) {
                String n = k.getName();
                // Lock files, session.lock included, are left out of the zip.
                if (n.equals("session.lock") || n.endsWith(".lock")) continue;
                out.add(k);
            }
        }
    }
}
