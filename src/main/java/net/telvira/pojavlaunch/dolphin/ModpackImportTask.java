/*
 * Imports a modpack zip on a background thread. The content uri is copied to a zip named with a
 * timestamp in the cache directory. LocalModpackImporter then detects the format and installs the
 * zip as a profile. The launcher profiles are reloaded, and a toast shows success or the error
 * message. The temporary zip is deleted and the install_modpack progress entry is cleared whether
 * the import succeeds or fails. The fragment supplies only a context and the toasts, so it may
 * detach while the thread runs.
 */
package net.telvira.pojavlaunch.dolphin;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.kdt.mcgui.ProgressLayout;

import java.io.File;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * Imports a user-chosen local modpack zip: copies it into the cache, detects its format,
 * installs it through LocalModpackImporter and reports the result with a toast.
 */
public final class ModpackImportTask {
    private static final String TAG = "DclModpack";

    private ModpackImportTask() {}

    /** Import a user-chosen modpack zip from a content uri on a background thread. */
    public static void start(final Fragment host, final Uri uri) {
        if (host == null || uri == null) return;
        // Read before the thread starts, while the fragment is still attached. Calling
        // requireContext after the fragment detaches would throw, and the application context does
        // not hold on to the activity.
        final Context app = host.requireContext().getApplicationContext();
        new Thread(() -> {
            File tmp = null;
            try {
                String name = queryDisplayName(app, uri);
                tmp = new File(Tools.DIR_CACHE,
                        "dcl_import_" + System.currentTimeMillis() + ".zip");
                copyToFile(app, uri, tmp);
                String type = LocalModpackImporter.detectType(tmp);
                // A zip with neither manifest is rejected before any install work. This
                // exception's message becomes the toast text through the catch block below.
                if (LocalModpackImporter.TYPE_UNKNOWN.equals(type)) {
                    throw new java.io.IOException(
                            "这个包里没有整合包清单（modrinth.index.json 或 manifest.json）");
                }
                String title = guessTitle(name);
                MinecraftProfile p = LocalModpackImporter.install(app, tmp, title, type);
                if (p == null) throw new java.io.IOException("装到一半没拿到版本信息");
                // Reloads the profiles from storage so the profile the importer just wrote is in
                // the in-memory list.
                LauncherProfiles.load();
                // Uses the title derived from the file name when the installed profile's name is
                // null or blank.
                String shown = (p.name != null && !p.name.trim().isEmpty()) ? p.name : title;
                say(host, "装好了：" + shown + "，返回就能看到新版本");
            } catch (Throwable t) {
                Log.w(TAG, "导入整合包失败", t);
                String m = t.getMessage();
                // Exceptions without a message, such as a bare NullPointerException, are shown by
                // their class name instead.
                if (m == null || m.trim().isEmpty()) m = t.getClass().getSimpleName();
                say(host, "导入失败：" + m);
            } finally {
                if (tmp != null) tmp.delete();
                ProgressLayout.clearProgress("install_modpack");
            }
        }, "dcl-modpack-import").start();
    }

    /** Show a toast on the UI thread if the fragment is still attached. */
    private static void say(final Fragment host, final String text) {
        // getActivity is null once the fragment has detached. isAdded is checked again on the UI
        // thread because the fragment can detach between posting and running.
        if (host.getActivity() == null) return;
        host.getActivity().runOnUiThread(() -> {
            if (!host.isAdded()) return;
            Toast.makeText(host.requireContext(), text, Toast.LENGTH_LONG).show();
        });
    }

    /** Strip extension and pretty whitespace; fall back to 「整合包」. */
    static String guessTitle(String name) {
        if (name == null || name.trim().isEmpty()) return "整合包";
        String n = name.trim();
        int dot = n.lastIndexOf('.');
        // Only the last dot counts, so "My_Pack+1.20.zip" becomes "My_Pack+1.20". With dot > 0, a
        // name that starts with a dot, such as ".zip", is kept whole.
        if (dot > 0) n = n.substring(0, dot);
        // Continuing the example, "My_Pack+1.20" becomes "My Pack 1.20". The next line collapses
        // runs of whitespace into a single space.
        n = n.replace('_', ' ').replace('+', ' ').trim();
        n = n.replaceAll("\\s{2,}", " ");
        if (n.isEmpty()) return "整合包";
        // Cut to 60 characters and trimmed again, in case the cut ends just after a space.
        if (n.length() > 60) n = n.substring(0, 60).trim();
        return n;
    }

    /** Prefer the display name from the content resolver, then the last path segment. */
    private static String queryDisplayName(Context ctx, Uri uri) {
        // Query failures are swallowed, so a provider that cannot answer still gets a name from
        // the uri path below.
        try (Cursor c = ctx.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0 && !c.isNull(idx)) return c.getString(idx);
            }
        } catch (Throwable ignored) { }
        String seg = uri.getLastPathSegment();
        // An empty result makes guessTitle return its default title.
        return seg != null ? seg : "";
    }

    /** Plain copy of the uri's content to a temp file. */
    private static void copyToFile(Context ctx, Uri uri, File dst) throws java.io.IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new java.io.IOException("建不了缓存目录");
        }
        // Try-with-resources closes both streams even if the copy throws. A partly written dst is
        // left for the caller's finally block to delete.
        try (java.io.InputStream in =
                     ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new java.io.IOException("打不开这个文件");
            try (java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
                // Copies through a 64 KiB buffer until read signals end of stream with -1.
                byte[] b = new byte[64 * 1024];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            }
        }
    }
}
