/*
 * Drives the toolbox through the real LauncherActivity under Robolectric, as a user would. Each
 * test starts the app with TestApp.start, opens one tab from the main screen's toolbox button,
 * then taps tabs and actions, reads rows from a laid-out RecyclerView, and answers file pickers
 * and dialogs through Robolectric shadows. The toolbox loads on background threads that post back
 * to the main looper, so checks go through TestApp.waitFor or idle rather than reading state at
 * once. Results are checked on screen and also on disk under Tools.DIR_GAME_HOME, in the launcher
 * profiles and in the saved server list.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.telvira.pojavlaunch.dolphin.DiagnoseEngine;
import net.telvira.pojavlaunch.dolphin.Nbt;
import net.telvira.pojavlaunch.dolphin.ServerList;
import net.telvira.pojavlaunch.fragments.SearchModFragment;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The toolbox's tabs, driven from the main screen's toolbox button. */
@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {
    /**
     * Every test assigns this from TestApp.start before calling any helper, and all view helpers
     * read from it.
     */
    private LauncherActivity a;

    /**
     * A path below the game folder, where the toolbox places, lists and deletes files.
     */
    private static File game(String p) { return new File(Tools.DIR_GAME_HOME, p); }

    private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }

    /**
     * The idle after the button click lets the toolbox's views exist before tap looks up the tab
     * strip; a tab's own load still needs waitFor afterwards.
     */
    private void open(String tab) {
        a.findViewById(R.id.dcl_toolbox_button).performClick();
        TestApp.idle();
        tap(R.id.dcl_tb_tabs, tab);
    }

    /** Clicks the tab (by tag) or action (by text). */
    private void tap(int group, String key) {
        // Tabs match by their tag and actions by their text, so one helper serves both strips;
        // every child is cast to TextView, so the group must hold nothing else.
        ViewGroup g = a.findViewById(group);
        for (int i = 0; i < g.getChildCount(); i++) {
            TextView v = (TextView) g.getChildAt(i);
            // The idle after the click runs what the tab or action posts before the caller checks
            // anything.
            if (key.equals(v.getTag()) || key.contentEquals(v.getText())) { v.performClick(); TestApp.idle(); return; }
        }
        // Fails with the key as message when no child matches, for example an action that the
        // current tab does not show.
        fail(key);
    }

    private RecyclerView list() {
        RecyclerView l = a.findViewById(R.id.dcl_tb_list);
        // Measured and laid out again on every call at a fixed 1000 by 2000 px, so the adapter's
        // current items are bound to view holders; a row past that height would have no holder.
        l.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 1000, 2000);
        return l;
    }

    /**
     * Goes through list(), so each count reflects the adapter's latest data after a background
     * load posted it.
     */
    private int count() { return list().getAdapter().getItemCount(); }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no bound holder, so asking
     * for a missing row ends in a NullPointerException rather than a clear failure.
     */
    private View row(int i) { return list().findViewHolderForAdapterPosition(i).itemView; }

    private String text(int i, int id) { return ((TextView) row(i).findViewById(id)).getText().toString(); }

    private View row(String title) {
        // A linear search by the title view's text; the AssertionError carries the missing title.
        for (int i = 0; i < count(); i++) if (text(i, R.id.dcl_row_title).equals(title)) return row(i);
        throw new AssertionError(title);
    }

    private void pick(String action, File f) {
        tap(R.id.dcl_tb_actions, action);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.getAction());
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /**
     * Only the latest toast is compared, and it must match exactly, so a matching toast followed
     * by any other one makes the wait time out after 5 s.
     */
    private static void toast(String t) { TestApp.waitFor(() -> t.equals(ShadowToast.getTextOfLatestToast())); }

    private static void ok() { TestApp.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TestApp.idle(); }

    private static void item(int i) { shadowOf(TestApp.dialog()).clickOnItem(i); TestApp.idle(); }

    /** Types into the latest dialog's EditTexts and presses its positive button. */
    private static void fill(String... texts) {
        // The dialog's custom view must hold EditTexts as its first children in the order of
        // texts; fields beyond the given texts keep what they had.
        ViewGroup box = (ViewGroup) shadowOf(TestApp.dialog()).getView();
        for (int i = 0; i < texts.length; i++) ((EditText) box.getChildAt(i)).setText(texts[i]);
        ok();
    }

    @Test
    public void importsModpacksAsInstances() throws Exception {
        a = TestApp.start();
        open("import");
        // The server must stay up until the install toast, because the pack's mod file is
        // downloaded while installing; stopping it in finally frees the port even when the wait
        // fails.
        HttpServer s = TestApp.serve(Map.of("/m.jar", "JAR".getBytes()));
        try {
            // A Modrinth pack: its index lists one file fetched from the local server, overrides/
            // holds a config file, and its dependencies name Minecraft and a Fabric loader.
            pick("选择整合包", TestApp.zip(new File(Tools.DIR_DATA, "Cool_Pack.mrpack"), "modrinth.index.json",
                    "{\"files\":[{\"path\":\"mods/m.jar\",\"downloads\":[\"" + TestApp.url(s, "/m.jar") + "\"]}],"
                            + "\"dependencies\":{\"minecraft\":\"1.20.1\",\"fabric-loader\":\"0.15.0\"}}",
                    "overrides/config/c.txt", "cfg"));
            // The toast shows the name taken from the file name with its underscore turned into a
            // space, while the instance and profile key keep Cool_Pack.
            toast("装好了：Cool Pack，返回就能看到新版本");
        } finally {
            s.stop(0);
        }
        // A CurseForge-style pack whose manifest marks forge-47.2.0 as the primary loader; it
        // needs no download.
        pick("选择整合包", TestApp.zip(new File(Tools.DIR_DATA, "Forge_Pack.zip"), "manifest.json",
                "{\"minecraft\":{\"version\":\"1.20.1\",\"modLoaders\":[{\"id\":\"forge-47.2.0\",\"primary\":true}]}}",
                "overrides/options.txt", "o"));
        toast("装好了：Forge Pack，返回就能看到新版本");
        // The overrides/ prefix is stripped, so its contents land at the top of each instance
        // folder.
        assertEquals("JAR", read(game("custom_instances/Cool_Pack/mods/m.jar")));
        assertEquals("cfg", read(game("custom_instances/Cool_Pack/config/c.txt")));
        assertEquals("o", read(game("custom_instances/Forge_Pack/options.txt")));
        Map<String, MinecraftProfile> p = LauncherProfiles.mainProfileJson.profiles;
        // The loader id is built from the dependencies: fabric-loader, 0.15.0 and 1.20.1 give
        // fabric-loader-0.15.0-1.20.1, while the Forge pack gives 1.20.1-forge-47.2.0.
        assertEquals("fabric-loader-0.15.0-1.20.1", p.get("Cool_Pack").lastVersionId);
        assertEquals("./custom_instances/Forge_Pack", p.get("Forge_Pack").gameDir);
        assertEquals("1.20.1-forge-47.2.0", p.get("Forge_Pack").lastVersionId);

        // Tapping the import tab again reloads its list of imported instances, which now has both
        // packs.
        tap(R.id.dcl_tb_tabs, "import");
        TestApp.waitFor(() -> count() == 2);
        // Clicking an instance row makes its profile the current one.
        row("Cool_Pack").performClick();
        assertEquals("Cool_Pack", LauncherPreferences.DEFAULT_PREF.getString("currentProfile", ""));
        TestApp.waitFor(() -> count() == 2);
        // A long click asks before deleting; confirming removes the instance folder and its
        // profile.
        row("Forge_Pack").performLongClick();
        ok();
        toast("删掉了");
        // Reloaded from disk, so the check covers the written profiles file and not only the
        // in-memory map.
        LauncherProfiles.load();
        assertFalse(game("custom_instances/Forge_Pack").exists());
        assertEquals("[Cool_Pack]", LauncherProfiles.mainProfileJson.profiles.keySet().toString());
        TestApp.waitFor(() -> count() == 1);
    }

    /**
     * One pick action places files by their content: a plain jar goes to mods, a zip with
     * pack.mcmeta to resourcepacks, one with a shaders folder to shaderpacks, a world zip is
     * unpacked into saves, and a manifest.json zip is installed as an instance.
     */
    @Test
    public void placesPickedFiles() throws Exception {
        a = TestApp.start();
        open("files");
        File in = new File(Tools.DIR_DATA, "in");
        pick("选择文件", TestApp.write(new File(in, "mod.jar"), "J"));
        toast("放好了：模组 → mod.jar");
        pick("选择文件", TestApp.zip(new File(in, "rp.zip"), "pack.mcmeta", "{}", "assets/a.png", "p"));
        toast("放好了：资源包 → rp.zip");
        pick("选择文件", TestApp.zip(new File(in, "sh.zip"), "shaders/final.fsh", "f"));
        toast("放好了：光影 → sh.zip");
        // The world sits under a top folder named World, and the save folder takes its name from
        // the zip instead: MyWorld.
        File w = TestApp.zip(new File(in, "MyWorld.zip"), "World/level.dat", "L", "World/region/r.mca", "R");
        pick("选择文件", w);
        toast("放好了：存档 → MyWorld");
        // Placing the same world again does not overwrite it; the second copy goes to MyWorld_2.
        pick("选择文件", w);
        toast("放好了：存档 → MyWorld_2");
        pick("选择文件", TestApp.zip(new File(in, "mp.zip"), "manifest.json",
                "{\"minecraft\":{\"version\":\"1.20.1\"}}", "overrides/o.txt", "o"));
        toast("这是整合包，已经装成独立实例：mp.zip");
        assertEquals("J", read(game("mods/mod.jar")));
        // Resource packs are copied whole rather than unpacked, so the sizes match.
        assertEquals(in.toPath().resolve("rp.zip").toFile().length(), game("resourcepacks/rp.zip").length());
        assertTrue(game("shaderpacks/sh.zip").isFile());
        assertEquals("R", read(game("saves/MyWorld/region/r.mca")));
        assertEquals("L", read(game("saves/MyWorld_2/level.dat")));
        assertEquals("o", read(game("custom_instances/mp/o.txt")));
        assertEquals("1.20.1", LauncherProfiles.mainProfileJson.profiles.get("mp").lastVersionId);
    }

    private static boolean backedUp(String world) {
        // list() returns null when the backup folder does not exist yet, which counts as not
        // backed up.
        String[] names = game("dcl_backups/saves").list();
        if (names != null) for (String n : names) {
            // A backup is a folder named after the world, then an underscore, eight digits, an
            // underscore and six digits, and it must hold level.dat.
            if (n.matches(world + "_\\d{8}_\\d{6}") && game("dcl_backups/saves/" + n + "/level.dat").isFile()) return true;
        }
        return false;
    }

    /**
     * Alpha gets a real gzipped NBT level.dat with seed, spawn and version; Beta's level.dat is
     * not NBT, yet it is still listed, backed up and deleted.
     */
    @Test
    public void savesShowSeedBackUpAndDelete() throws Exception {
        a = TestApp.start();
        Nbt.Compound root = new Nbt.Compound(), d = new Nbt.Compound(), v = new Nbt.Compound();
        d.put("Seed", -123L);
        d.put("SpawnX", 10);
        d.put("SpawnY", 70);
        d.put("SpawnZ", -5);
        v.put("Name", "1.20.1");
        d.put("Version", v);
        root.put("Data", d);
        Nbt.writeGzip(game("saves/Alpha/level.dat"), root);
        TestApp.write(game("saves/Beta/level.dat"), "x");
        open("saves");
        TestApp.waitFor(() -> count() == 2);
        row("Alpha").performClick();
        // The row's menu: item 0 shows the seed dialog and item 1 backs up that one world.
        item(0);
        AlertDialog seed = TestApp.dialog();
        String msg = shadowOf(seed).getMessage().toString();
        assertTrue(msg, msg.contains("种子：-123") && msg.contains("出生点：10, 70, -5") && msg.contains("存档版本：1.20.1"));
        // The neutral button copies the seed alone to the clipboard; the positive button opens a
        // web seed map with the seed in the address.
        seed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestApp.idle();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("-123", cm.getPrimaryClip().getItemAt(0).getText().toString());
        seed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("https://www.chunkbase.com/apps/seed-map#seed=-123", shadowOf(a).getNextStartedActivity().getDataString());

        row("Alpha").performClick();
        item(1);
        TestApp.waitFor(() -> backedUp("Alpha"));
        // Backing up one world leaves the others without a backup.
        assertFalse(backedUp("Beta"));
        tap(R.id.dcl_tb_actions, "全部备份");
        // The back-up-all action reports how many saves it copied, here both.
        toast("已备份 2 个存档");
        assertTrue(backedUp("Beta"));
        row("Beta").performLongClick();
        ok();
        TestApp.waitFor(() -> !game("saves/Beta").exists() && count() == 1);
        // Deleting Beta leaves the other world untouched.
        assertTrue(game("saves/Alpha/level.dat").isFile());
    }

    private static String servers() {
        StringBuilder sb = new StringBuilder();
        // The list as saved on disk, in stored order, as name@address pairs separated by
        // semicolons.
        for (ServerList.Server s : ServerList.load(new File(Tools.DIR_GAME_HOME))) sb.append(s.name).append('@').append(s.ip).append(';');
        return sb.toString();
    }

    @Test
    public void serversAddEditMoveDelete() {
        a = TestApp.start();
        open("servers");
        tap(R.id.dcl_tb_actions, "加一个");
        // The address is trimmed and gets the default port 25565 appended.
        fill("A", " a.example ");
        TestApp.waitFor(() -> servers().equals("A@a.example:25565;"));
        tap(R.id.dcl_tb_actions, "加一个");
        // An empty name falls back to the address.
        fill("", "b.example");
        TestApp.waitFor(() -> servers().equals("A@a.example:25565;b.example@b.example:25565;") && count() == 2);
        row(0).performClick();
        // Clicking a row opens the same two-field dialog for editing; an explicit port is kept.
        fill("A2", "a.example:25570");
        TestApp.waitFor(() -> servers().equals("A2@a.example:25570;b.example@b.example:25565;"));
        row(1).performLongClick();
        // Item 0 of the long-click menu moves the row one place up, here to the top; item 1
        // deletes it.
        item(0);
        TestApp.waitFor(() -> servers().equals("b.example@b.example:25565;A2@a.example:25570;"));
        row(1).performLongClick();
        item(1);
        TestApp.waitFor(() -> servers().equals("b.example@b.example:25565;") && count() == 1);
        // The row's subtitle shows the address without the default port.
        assertEquals("b.example", text(0, R.id.dcl_row_sub));
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.dcl_tb_actions)).getChildCount());
    }

    private String ask(String words) {
        tap(R.id.dcl_tb_tabs, "ask");
        // The ask dialog has one field; its answer must replace the main container with a
        // SearchModFragment whose "query" argument holds the search words.
        fill(words);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        assertTrue(f instanceof SearchModFragment);
        return f.getArguments().getString("query");
    }

    @Test
    public void askMapsWordsToModSearch() {
        a = TestApp.start();
        open("ask");
        // A phrase known to the toolbox maps to a fixed search term, while other text is passed on
        // trimmed.
        assertEquals("xaero", ask("有没有小地图"));
        // Popping the back stack returns to the toolbox, so ask can use its tabs again.
        a.getSupportFragmentManager().popBackStackImmediate();
        TestApp.idle();
        assertEquals("Waystones", ask("  Waystones "));
    }

    @Test
    public void screenshotsOpenAndDelete() throws Exception {
        a = TestApp.start();
        TestApp.write(game("screenshots/a.png"), "p");
        TestApp.write(game("screenshots/b.JPG"), "j");
        TestApp.write(game("screenshots/n.txt"), "t");
        open("shots");
        // Only image files are listed, with the extension matched case-insensitively, so b.JPG
        // counts and n.txt does not.
        TestApp.waitFor(() -> count() == 2);
        row("a.png").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // Clicking a row asks another app to view the picture through a VIEW intent whose data
        // ends in the file's path.
        assertTrue(i.getDataString(), i.getDataString().endsWith("/screenshots/a.png"));
        row("b.JPG").performLongClick();
        ok();
        TestApp.waitFor(() -> !game("screenshots/b.JPG").exists() && count() == 1);
    }

    @Test
    public void spaceShowsSizesAndPlayTime() throws Exception {
        a = TestApp.start();
        // P becomes the current profile, so the play time row shows its own entry beside the
        // total.
        TestApp.profile("P", "1.20.1", "");
        // Play time is stored in seconds: 15300 s for P is 4 h 15 min, and adding Q's 600 s gives
        // 15900 s, or 4 h 25 min.
        a.getSharedPreferences("dcl_playtime", Context.MODE_PRIVATE).edit()
                .putLong("v_P", 15300).putLong("v_Q", 600).commit();
        TestApp.write(game("mods/a.jar"), "x".repeat(100));
        TestApp.write(game("saves/W/level.dat"), "x".repeat(200));
        open("space");
        TestApp.waitFor(() -> count() == 4);
        // The total is the sum of the two written files, 100 + 200 = 300 B; the rows after play
        // time list the folders with their sizes.
        assertEquals("游戏目录合计|300 B", text(0, R.id.dcl_row_title) + "|" + text(0, R.id.dcl_row_right));
        assertEquals("游戏时长|这个版本 4 小时 15 分|4 小时 25 分",
                text(1, R.id.dcl_row_title) + "|" + text(1, R.id.dcl_row_sub) + "|" + text(1, R.id.dcl_row_right));
        assertEquals("mods|100 B", text(2, R.id.dcl_row_title) + "|" + text(2, R.id.dcl_row_right));
        assertEquals("saves|200 B", text(3, R.id.dcl_row_title) + "|" + text(3, R.id.dcl_row_right));
        tap(R.id.dcl_tb_actions, "刷新");
        // This tab has two action buttons.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.dcl_tb_actions)).getChildCount());
    }

    @Test
    public void diagnosisNamesTheProblem() throws Exception {
        a = TestApp.start();
        // A crash report holding an OutOfMemoryError, which the engine's "oom" rule must name.
        TestApp.write(game("crash-reports/crash-1.txt"), "---\njava.lang.OutOfMemoryError: Java heap space\n");
        open("diag");
        String title = DiagnoseEngine.byId("oom").title;
        TextView sub = a.findViewById(R.id.dcl_tb_sub);
        // The subtitle names the most likely problem, and the single row shows the file the
        // problem was found in and its severity label.
        TestApp.waitFor(() -> count() == 1 && ("最可能是：" + title).contentEquals(sub.getText()));
        assertEquals(title, text(0, R.id.dcl_row_title));
        assertTrue(text(0, R.id.dcl_row_sub).startsWith("crash-1.txt"));
        assertEquals("严重", text(0, R.id.dcl_row_right));
        tap(R.id.dcl_tb_actions, "重新扫描");
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.dcl_tb_actions)).getChildCount());
    }

    @Test
    public void modsToggleAndDelete() throws Exception {
        a = TestApp.start();
        // A file ending in .disabled is off; toggling renames it by adding or removing that
        // suffix.
        File on = TestApp.write(game("mods/a.jar"), "a"), off = TestApp.write(game("mods/b.jar.disabled"), "b");
        File aOff = game("mods/a.jar.disabled"), bOn = game("mods/b.jar");
        open("mods");
        TestApp.waitFor(() -> count() == 2);
        // The disabled file is listed under its name without the suffix.
        assertEquals("b.jar", text(1, R.id.dcl_row_title));
        row(0).performClick();
        TestApp.waitFor(() -> aOff.isFile() && !on.exists());
        tap(R.id.dcl_tb_actions, "全部启用");
        TestApp.waitFor(() -> on.isFile() && bOn.isFile() && !off.exists() && !aOff.exists());
        tap(R.id.dcl_tb_actions, "全部禁用");
        // After disabling all, the row's subtitle ends with the disabled label.
        TestApp.waitFor(() -> aOff.isFile() && off.isFile() && count() == 2 && text(0, R.id.dcl_row_sub).endsWith("已禁用"));
        row(0).performLongClick();
        ok();
        // Deleting removes only that row's file, so b.jar.disabled stays.
        TestApp.waitFor(() -> !aOff.exists() && count() == 1);
        assertTrue(off.isFile());
    }

    /** The lock of PlayTime's preferences: the space tab's load waits on it in PlayTime.totalSec. */
    private Object playTimeLock() throws Exception {
        // Reads the private mLock field of the platform's SharedPreferences object by reflection;
        // getDeclaredField throws if the object has no such field.
        SharedPreferences sp = a.getSharedPreferences("dcl_playtime", Context.MODE_PRIVATE);
        Field f = sp.getClass().getDeclaredField("mLock");
        f.setAccessible(true);
        return f.get(sp);
    }

    private static void joinLoads() throws InterruptedException {
        // Waits for every live thread named dcl-toolbox at the time of the call; threads started
        // later are not joined.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("dcl-toolbox")) t.join();
    }

    @Test
    public void lateLoadsKeepToTheirTabAndScreen() throws Exception {
        a = TestApp.start();
        TestApp.write(game("mods/a.jar"), "a");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on background threads are collected instead of ending the run, so
        // the final check can see them.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            synchronized (playTimeLock()) {
                open("space");
                tap(R.id.dcl_tb_tabs, "mods");
                // The mods tab loads and shows its row while the space load still waits on the
                // lock.
                TestApp.waitFor(() -> count() == 1);
            }
            joinLoads();
            TestApp.idle();
            // After the blocked load has finished, the mods tab still shows its own row.
            assertEquals("a.jar", text(0, R.id.dcl_row_title));
            synchronized (playTimeLock()) {
                tap(R.id.dcl_tb_tabs, "space");
                // Leaves the toolbox screen while the space load is still blocked.
                a.getSupportFragmentManager().popBackStackImmediate();
            }
            joinLoads();
            assertEquals("[]", crashes.toString());
        } finally {
            // Restored in finally so later tests get the default handler back.
            Thread.setDefaultUncaughtExceptionHandler(h);
        }
    }
}
