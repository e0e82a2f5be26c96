/*
 * Checks a remote JSON manifest for a newer build and offers it in a dialog. Launch checks run at
 * most once every 12 hours and stay silent unless an update is found. Manual checks ignore both
 * the interval and the skipped version, and also report when nothing is newer or when the check
 * fails. The fetch runs on a background thread, and each UI step goes back through runOnUi, which
 * drops the work if the activity is finishing or destroyed. Private shared preferences store the
 * last check time and the skipped version code.
 */
package net.telvira.pojavlaunch.dolphin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

import net.telvira.pojavlaunch.utils.DownloadUtils;

import org.json.JSONObject;

public final class UpdateChecker {

    public static final String VERSION_NAME = "2.2.0";
    /**
     * Compared with the manifest's versionCode; only a strictly larger remote code counts as an
     * update.
     */
    public static final int    VERSION_CODE = 172220;

    public static final String UPDATE_MANIFEST_URL =
            "https://updates.example/android/latest.json";

    public static final String DOWNLOAD_PAGE_URL =
            "https://updates.example";

    /**
     * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 12L * 60 * 60 * 1000L;

    private static final String PREF_NAME = "dcl_update";
    private static final String KEY_LAST_CHECK = "last_check_ms";
    private static final String KEY_SKIPPED_CODE = "skipped_version_code";

    private UpdateChecker() {}

    public static void checkOnLaunch(final Activity activity) {
        check(activity, false);
    }

    public static void checkManually(final Activity activity) {
        check(activity, true);
    }

    private static void check(final Activity activity, final boolean manual) {
        if (activity == null || activity.isFinishing()) return;
        final SharedPreferences sp = activity.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);

        if (!manual) {
            long last = sp.getLong(KEY_LAST_CHECK, 0);
            if (System.currentTimeMillis() - last < CHECK_INTERVAL_MS) return;
        }
        // The time is saved before the fetch, for manual checks too, so after a failed check the
        // next launch check still waits the full interval.
        sp.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();

        new Thread(() -> {
            try {
                String body = DownloadUtils.downloadString(UPDATE_MANIFEST_URL);
                JSONObject o = new JSONObject(body);
                // A missing versionCode reads as 0, which is never above VERSION_CODE, so such a
                // manifest is treated as up to date.
                int remoteCode = o.optInt("versionCode", 0);
                // Blank fields fall back: the name to the code as text, the notes to an empty
                // string, and the url to DOWNLOAD_PAGE_URL.
                String remoteName = trimOr(o.optString("versionName"), String.valueOf(remoteCode));
                String notes = trimOr(o.optString("notes"), "");
                String url = trimOr(o.optString("url"), DOWNLOAD_PAGE_URL);
                long size = o.optLong("size", 0);

                if (remoteCode <= VERSION_CODE) {
                    if (manual) toast(activity, "\u5DF2\u7ECF\u662F\u6700\u65B0\u7248\u672C\uFF082.2.0\uFF09");
                    return;
                }
                // A skipped version is hidden only on launch checks; a manual check still offers
                // it.
                if (!manual && sp.getInt(KEY_SKIPPED_CODE, -1) == remoteCode) return;

                runOnUi(activity, () -> showUpdateDialog(activity, sp, remoteCode,
                        remoteName, notes, url, size));
            } catch (Throwable t) {
                // Network, JSON and any other errors stay silent on launch checks; a manual check
                // shows a toast that includes the throwable's text.
                if (manual) toast(activity, "\u68C0\u67E5\u66F4\u65B0\u5931\u8D25\uFF1A" + t);
            }
        }, "dcl-update-check").start();
    }

    private static void showUpdateDialog(final Activity activity,
                                          final SharedPreferences sp,
                                          final int remoteCode,
                                          final String remoteName,
                                          final String notes,
                                          final String url,
                                          final long size) {
        // Checks again because the activity can close between posting and showing.
        if (activity == null || activity.isFinishing()) return;
        StringBuilder msg = new StringBuilder();
        msg.append("\u5F53\u524D\u7248\u672C\uFF1A").append(VERSION_NAME).append('\n');
        msg.append("\u6700\u65B0\u7248\u672C\uFF1A").append(remoteName);
        if (size > 0) {
            // The size is in bytes and is shown in MB with one decimal: 5,242,880 bytes gives 5.0.
            // Locale.ROOT keeps a dot as the decimal point.
            msg.append("\uFF08").append(String.format(Locale.ROOT, "%.1f", size / 1048576f)).append(" MB\uFF09");
        }
        if (!notes.isEmpty()) msg.append("\n\n\u66F4\u65B0\u5185\u5BB9\uFF1A\n").append(notes);

        // The positive button opens the url. The neutral button stores remoteCode as skipped, so
        // later launch checks ignore that version. The negative button only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("\u53D1\u73B0\u65B0\u7248\u672C")
                .setMessage(msg.toString())
                .setPositiveButton("\u53BB\u66F4\u65B0", (d, w) -> openDownload(activity, url))
                .setNegativeButton("\u4EE5\u540E\u518D\u8BF4", null)
                .setNeutralButton("\u8DF3\u8FC7\u8FD9\u4E2A\u7248\u672C",
                        (d, w) -> sp.edit().putInt(KEY_SKIPPED_CODE, remoteCode).apply())
                .show();
    }

    private static void openDownload(Activity activity, String url) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(it);
        } catch (Throwable t) {
            // If nothing can open the url, a toast names DOWNLOAD_PAGE_URL so the user can visit
            // it by hand.
            toast(activity, "\u6253\u4E0D\u5F00\u4E0B\u8F7D\u9875\uFF0C\u8BF7\u624B\u52A8\u8BBF\u95EE " + DOWNLOAD_PAGE_URL);
        }
    }

    private static void runOnUi(Activity act, Runnable r) {
        if (act == null) return;
        // Checks the activity's state when the runnable runs, not when it is posted, because the
        // activity can finish in between.
        act.runOnUiThread(() -> {
            if (act.isFinishing()) return;
            if (act.isDestroyed()) return;
            r.run();
        });
    }

    private static void toast(Activity act, String text) {
        runOnUi(act, () -> Toast.makeText(act, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Treats null, empty and whitespace-only text as missing: '  ' with the default 'x' gives 'x'.
     */
    private static String trimOr(String s, String def) {
        if (s == null) return def;
        String t = s.trim();
        return t.isEmpty() ? def : t;
    }
}
