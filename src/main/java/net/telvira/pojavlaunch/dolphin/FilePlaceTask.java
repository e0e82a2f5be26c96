/*
 * Takes a file the user picked and, on a background thread, copies it into the cache. It renames
 * that copy so its suffix matches the original name, then asks FilePlacer what kind of file it is.
 * Modpacks go to LocalModpackImporter to become a new instance, after which the profile list is
 * reloaded; unrecognised files only produce a message. Every other kind is copied or extracted
 * under the game directory by FilePlacer.place. Each outcome is reported through a Toast posted to
 * the UI thread, and the finally block deletes the cache copy and clears the install_modpack
 * progress slot.
 */
package net.telvira.pojavlaunch.dolphin;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.kdt.mcgui.ProgressLayout;

import java.io.File;

import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * 统一入口任务：传进来的是一个本地文件 Uri，自动认它是啥、放到游戏目录对应子目录。
 *
 *  整合包（含 modrinth.index.json/manifest.json）→ 走 {@link LocalModpackImporter} 新建独立实例
 *  mod/jar          → mods/
 *  资源包           → resourcepacks/
 *  光影             → shaderpacks/
 *  存档             → saves/<存档名>/
 *  认不出来         → 提示，不乱塞
 *
 *  结束时清掉 install_modpack 这个进度槽位。
 */
public final class FilePlaceTask {
    private static final String LOG_TAG = "DclPlacer";

    private FilePlaceTask() {}

    /**
     * @param host    发起放置的页面（Toast 托在它上面）
     * @param fileUri 文件选择器返回的 Uri
     * @param gameDir 当前实例的 gamedir（放置文件用）
     */
    public static void start(Fragment host, Uri fileUri, final File gameDir) {
        // Any null argument makes the call a silent no-op: no thread starts and no message is
        // shown.
        if (host == null || fileUri == null || gameDir == null) return;
        // The application context is taken here, while the fragment is attached, so the worker can
        // keep using it if the page goes away; requireContext throws if the host is already
        // detached.
        final Context app = host.requireContext().getApplicationContext();

        // Copying, zip scanning and modpack installation all block, so they run on this named
        // worker thread instead of the UI thread.
        new Thread(() -> {
            File tmp = null;
            try {
                String displayName = FilePlacer.queryDisplayName(app, fileUri);

                // 先拷到缓存再判型——既看包内容也好放置，一次搞定
                tmp = FilePlacer.copyUriToCache(app, fileUri, "dcl_place");
                // 缓存文件名带上原文件名，detect 才能按后缀判型
                File named = new File(tmp.getParentFile(), tmp.getName() + "_" + displayName.replaceAll("[\\\\/]", "_"));
                // If the rename fails, the copy keeps its bare name, such as dcl_place_<millis>,
                // which has no .jar or .zip suffix, so detect reports unknown. On success it
                // becomes dcl_place_<millis>_Pack.zip.
                if (tmp.renameTo(named)) tmp = named;
                String kind = FilePlacer.detect(tmp);

                if (FilePlacer.KIND_MODPACK.equals(kind)) {
                    // 整合包：已经有独立装包通路，别自己搬——直接新建实例
                    String type = LocalModpackImporter.detectType(tmp);
                    String title = ModpackImportTask.guessTitle(displayName);
                    MinecraftProfile inst = LocalModpackImporter.install(app, tmp, title, type);
                    // A null profile is turned into an exception so that the catch block reports
                    // it like any other failure.
                    if (inst == null)
                        throw new RuntimeException("装到一半没拿到版本信息");
                    // Reloads the profiles so the newly registered instance is visible to the rest
                    // of the launcher.
                    LauncherProfiles.load();
                    say(host, "这是整合包，已经装成独立实例："+displayName);
                    return;
                }
                if (FilePlacer.KIND_UNKNOWN.equals(kind)) {
                    say(host, "认不出这个文件，可能不是模组/资源包/光影/存档");
                    return;
                }
                // This is only a warning and placement continues. For example, "x.jar.disabled" is
                // detected as a mod but still triggers this message.
                if (FilePlacer.KIND_MOD.equals(kind) && !displayName.toLowerCase().endsWith(".jar")) {
                    say(host, "这个模组文件没有 .jar 后缀，装上可能不认");
                }

                File dst = FilePlacer.place(gameDir, tmp, displayName, kind);
                say(host, "放好了：" + FilePlacer.kindLabel(kind) + " → " + dst.getName());

            } catch (Throwable t) {
                // A blank message falls back to the exception's class name, so an NPE with no
                // message shows as "没放成：NullPointerException".
                Log.w(LOG_TAG, "放文件失败", t);
                String msg = t.getMessage();
                if (msg == null || msg.trim().isEmpty()) msg = t.getClass().getSimpleName();
                say(host, "没放成：" + msg);
            } finally {
                // Runs on the modpack and unknown early returns too, so the cache copy is removed
                // on every path.
                if (tmp != null) tmp.delete();
                // 清掉 install_modpack 进度槽，免得进度条一直挂着
                ProgressLayout.clearProgress("install_modpack");
            }
        }, "dcl-place-file").start();
    }

    /**
     * Drops the message if the fragment has no activity when called. It checks isAdded again
     * inside the posted runnable because the fragment can detach between posting and running.
     */
    private static void say(Fragment host, final String text) {
        android.app.Activity activity = host.getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (host.isAdded())
                Toast.makeText(host.requireContext(), text, Toast.LENGTH_LONG).show();
        });
    }
}
