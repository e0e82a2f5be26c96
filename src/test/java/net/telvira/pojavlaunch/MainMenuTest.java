/*
 * Drives the launcher's main menu by clicking its views and checks the results through toasts,
 * started intents, dialogs, shared preferences and the latestlog.txt file that a launch writes.
 * The helpers read that log as one argument per line after a first line. They also fake the
 * device's total memory and answer the file picker. State is shared through files under
 * Tools.DIR_GAME_HOME, the default preferences and static launcher fields. The update test also
 * uses a JVM-wide URL handler that sends https requests to a local server.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.telvira.pojavlaunch.dolphin.Preflight;
import net.telvira.pojavlaunch.fragments.LittleSkinLoginFragment;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.value.MinecraftAccount;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * System property that passes the local server's port from the test to the URL handler. The
     * handler is installed once for the whole JVM, so it reads the port at each connection rather
     * than capturing it.
     */
    private static final String PORT = "test.https.port";

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Returns "" when no log exists, so refusal tests can assert that nothing was launched.
     */
    private static String log() {
        try {
            return new String(Files.readAllBytes(new File(Tools.DIR_GAME_HOME, "latestlog.txt").toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The first log line is skipped and each later line is one argument. An empty log splits into
     * [""], so subList(1, 1) gives an empty list rather than throwing.
     */
    private static List<String> args() {
        List<String> l = Arrays.asList(log().split("\n"));
        return l.subList(1, l.size());
    }

    /**
     * Converts megabytes to the bytes that MemoryInfo holds. For example, 8000 << 20 =
     * 8,388,608,000.
     */
    private static void ram(long mb) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = mb << 20;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
    }

    /**
     * Asserts that the last click asked for a document picker, then answers it with RESULT_OK and
     * the file's URI, as if the user had chosen that jar.
     */
    private static void pick(Activity a, File jar) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.getAction());
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jar)));
    }

    /**
     * Opens the newbie guide and pops back, so the main menu fragment shows again. The update test
     * uses this to make the main screen reappear and observe whether a new check happens.
     */
    private static void backToMain(LauncherActivity a) {
        click(a, R.id.dcl_newbie_button);
        TestApp.idle();
        a.getSupportFragmentManager().popBackStackImmediate();
        TestApp.idle();
    }

    @Test
    public void dashboardShowsProfileAndRefreshes() throws Exception {
        LauncherActivity a = TestApp.start();
        TestApp.profile("p", "1.20.1-fabric-0.15.7", "./custom_instances/x");
        File dir = new File(Tools.DIR_GAME_HOME, "custom_instances/x");
        new File(dir, "saves/A").mkdirs();
        new File(dir, "saves/B").mkdirs();
        new File(dir, "shaderpacks/s").mkdirs();
        for (String f : new String[]{"mods/a.jar", "mods/a.txt", "resourcepacks/r.zip", "shaderpacks/t.zip"})
            TestApp.write(new File(dir, f), "");
        // Counting runs off the main thread, so the test waits until the saves stat reads 2. The
        // expected counts are one mod (only the .jar counts, not the .txt), one resource pack, and
        // two shader packs (a folder plus a zip).
        click(a, R.id.dcl_refresh_button);
        TestApp.waitFor(() -> text(a, R.id.dcl_stat_saves).equals("2"));
        assertEquals("1.20.1-fabric-0.15.7", text(a, R.id.dcl_version_name));
        assertEquals("Fabric · 独立实例", text(a, R.id.dcl_version_sub));
        assertEquals("1 1 2", text(a, R.id.dcl_stat_mods) + " " + text(a, R.id.dcl_stat_rps) + " " + text(a, R.id.dcl_stat_shaders));
        assertEquals("游戏目录  " + dir.getAbsolutePath(), text(a, R.id.dcl_game_path));
        // A second jar followed by a refresh must raise the mod count to 2, which shows that
        // refresh re-reads the folders.
        TestApp.write(new File(dir, "mods/b.jar"), "");
        click(a, R.id.dcl_refresh_button);
        TestApp.waitFor(() -> text(a, R.id.dcl_stat_mods).equals("2"));
    }

    @Test
    public void playWarnsThenLaunchesAnyway() throws Exception {
        // A 6144 MB allocation on a device reporting 8000 MB is high enough to trigger the
        // preflight warning dialog. The positive button then launches anyway.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("allocation", 6144).commit();
        ram(8000);
        LauncherActivity a = TestApp.start();
        TestApp.account("alice", false);
        TestApp.profile("p", "1.20.1", "");
        click(a, R.id.play_button);
        TestApp.waitFor(() -> TestApp.dialog() != null);
        assertTrue(shadowOf(TestApp.dialog()).getMessage().toString().contains("内存分到 6144 MB"));
        TestApp.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // The expected arguments are the heap flag and then the account fields that
        // TestApp.account derived from "alice". The profile's gameDir is empty, so --gameDir is
        // the game home itself.
        assertEquals(Arrays.asList("-Xmx6144M", "--username", "alice", "--uuid", "id-alice", "--accessToken", "tok-alice",
                "--version", "1.20.1", "--gameDir", Tools.DIR_GAME_HOME), args());
        // Launching records the launched profile key under "__version" in the dcl_playtime
        // preferences.
        assertEquals("p", a.getSharedPreferences("dcl_playtime", 0).getString("__version", null));
    }

    @Test
    public void openFolderUnlessDemo() throws Exception {
        LauncherActivity a = TestApp.start();
        TestApp.profile("p", "1.20.1", "./custom_instances/x");
        click(a, R.id.open_files_button);
        // The folder is shared as a content URI whose path mirrors the profile's relative game
        // folder under the game home.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content://net.telvira.pojavlaunch.fileprovider/game/.minecraft/custom_instances/x", i.getDataString());
        // Once a demo account is selected, the same button starts nothing and shows the demo toast
        // instead.
        TestApp.account("d", true);
        click(a, R.id.open_files_button);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.toast_not_available_demo), toast());
    }

    @Test
    public void shareLogsSendsLatestLog() throws Exception {
        LauncherActivity a = TestApp.start();
        // With no latestlog.txt present, sharing shows a toast and starts no intent.
        click(a, R.id.share_logs_button);
        assertEquals(a.getString(R.string.no_log), toast());
        assertNull(shadowOf(a).getNextStartedActivity());
        TestApp.write(new File(Tools.DIR_GAME_HOME, "latestlog.txt"), "boom");
        click(a, R.id.share_logs_button);
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://net.telvira.pojavlaunch.fileprovider/game/.minecraft/latestlog.txt",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void installerJarRunsWithArgsUnlessBusy() throws Exception {
        LauncherActivity a = TestApp.start();
        // The file's contents are only "PK". The launch receives a copy at another path (the third
        // argument), whose bytes must match the picked file.
        File jar = TestApp.write(new File(Tools.DIR_DATA, "inst.jar"), "PK");
        click(a, R.id.install_jar_button);
        pick(a, jar);
        TestApp.waitFor(() -> log().contains("-jar"));
        List<String> l = args();
        // Without extra arguments, the installer run gets only the default -Xmx2048M before -jar.
        assertEquals(Arrays.asList("-Xmx2048M", "-jar"), l.subList(0, 2));
        assertEquals("PK", new String(Files.readAllBytes(new File(l.get(2)).toPath())));
        // A long click opens a dialog for extra JVM arguments. The input " -Dx=1  --nogui" has
        // leading and doubled spaces, yet must yield exactly the two tokens -Dx=1 and --nogui,
        // inserted between -Xmx and -jar.
        a.findViewById(R.id.install_jar_button).performLongClick();
        ((EditText) shadowOf(TestApp.dialog()).getView()).setText(" -Dx=1  --nogui");
        TestApp.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        pick(a, jar);
        TestApp.waitFor(() -> log().contains("--nogui"));
        assertEquals(Arrays.asList("-Xmx2048M", "-Dx=1", "--nogui", "-jar"), args().subList(0, 4));
        // A pending ProgressKeeper task makes the button refuse with a toast. The finally block
        // clears that static task, so later tests do not see it.
        ProgressKeeper.submitProgress("t1");
        try {
            click(a, R.id.install_jar_button);
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals(a.getString(R.string.tasks_ongoing), toast());
        } finally {
            ProgressKeeper.clearProgress("t1");
        }
    }

    @Test
    public void aboutOpensSiteAndChecksForUpdates() throws Exception {
        try {
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty(PORT) + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) { }
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        // The served manifest gives version code 999999 and version name "9.9", which the
        // manual-check dialog must show.
        files.put("/android/latest.json", "{\"versionCode\":999999,\"versionName\":\"9.9\"}".getBytes());
        HttpServer server = TestApp.serve(files);
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        try {
            LauncherActivity a = TestApp.start();
            click(a, R.id.dcl_about_button);
            // A short click only opens the project site in a viewer.
            assertEquals("https://project-site.example", shadowOf(a).getNextStartedActivity().getDataString());
            a.findViewById(R.id.dcl_about_button).performLongClick();
            TestApp.waitFor(() -> TestApp.dialog() != null);
            AlertDialog manual = TestApp.dialog();
            assertTrue(shadowOf(manual).getMessage().toString().contains("9.9"));
            // The neutral button stores the offered code as skipped_version_code.
            manual.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            TestApp.idle();
            SharedPreferences up = a.getSharedPreferences("dcl_update", 0);
            assertEquals(999999, up.getInt("skipped_version_code", 0));
            // The manifest now offers 1000000. Returning to the menu still shows the same dialog,
            // because TestApp.start marked the last check as just done. Moving last_check_ms back
            // 13 hours (46,800,000 ms) makes the next return check again and show a new dialog.
            files.put("/android/latest.json", "{\"versionCode\":1000000}".getBytes());
            backToMain(a);
            assertSame(manual, TestApp.dialog());
            up.edit().putLong("last_check_ms", System.currentTimeMillis() - 13 * 3600_000L).commit();
            backToMain(a);
            TestApp.waitFor(() -> TestApp.dialog() != manual);
        } finally {
            // The server and the port property must be cleared even on failure, or later tests
            // would reach a dead port.
            server.stop(0);
            System.clearProperty(PORT);
        }
    }

    @Test
    public void preflightRules() {
        // Preflight looks at the runtimes/jre17 folder and compares PREF_RAM_ALLOCATION with the
        // faked total memory.
        Context c = TestApp.start().getApplicationContext();
        File rt = new File(Tools.DIR_DATA, "runtimes/jre17");
        rt.mkdirs();
        ram(8000);
        // On 8000 MB, 5200 passes and 5201 warns, suggesting 1536 MB. On 20000 MB, 13001 warns,
        // suggesting 4096 MB. Both tested limits sit at 65% of total memory (5200 of 8000, 13000
        // of 20000).
        LauncherPreferences.PREF_RAM_ALLOCATION = 5200;
        String w = String.valueOf(Preflight.check(c));
        assertFalse(w, w.contains("内存") || w.contains("Java"));
        LauncherPreferences.PREF_RAM_ALLOCATION = 5201;
        assertTrue(Preflight.check(c).contains("内存分到 5201 MB，这台机器总共 8000 MB，容易把自己挤掉。建议调到 1536 MB"));
        ram(20000);
        LauncherPreferences.PREF_RAM_ALLOCATION = 13001;
        assertTrue(Preflight.check(c).contains("建议调到 4096 MB"));
        // Removing the runtime folder yields the missing-Java warning. At 2048 MB the memory
        // warning stays absent.
        rt.delete();
        LauncherPreferences.PREF_RAM_ALLOCATION = 2048;
        w = Preflight.check(c);
        assertTrue(w.contains("还没装 Java 运行时"));
        assertFalse(w.contains("内存"));
    }

    @Test
    public void launchArgumentsAndRefusals() throws Exception {
        LauncherActivity a = TestApp.start();
        TestApp.profile("p", "1.20.1", "./custom_instances/x");
        // Without an account, launching shows a toast and opens the login fragment.
        Tools.launchGame(a);
        assertEquals(a.getString(R.string.account_needed), toast());
        TestApp.idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof LittleSkinLoginFragment);
        // A LittleSkin account adds a -javaagent argument pointing at the authlib-injector jar
        // with apiRoot appended, right after -Xmx. The relative profile folder becomes a path
        // under the game home.
        MinecraftAccount acc = TestApp.account("bob", false);
        acc.isLittleSkin = true;
        acc.apiRoot = "http://127.0.0.1:9/api/yggdrasil";
        acc.save();
        Tools.launchGame(a);
        assertEquals(Arrays.asList("-Xmx2048M", "-javaagent:" + Tools.DIR_DATA + "/authlib-injector/authlib-injector.jar=" + acc.apiRoot,
                "--username", "bob", "--uuid", "id-bob", "--accessToken", "tok-bob", "--version", "1.20.1",
                "--gameDir", Tools.DIR_GAME_HOME + "/custom_instances/x"), args());
        // A demo account shifts nothing earlier in the list: counting from 0 after the header
        // line, indices 0 to 10 are -Xmx, the five account pairs' keys and values and --gameDir
        // with its path, so --demo lands at 11.
        TestApp.account("d", true);
        Tools.launchGame(a);
        assertEquals(Arrays.asList("--username", "d"), args().subList(1, 3));
        assertEquals("--demo", args().get(11));
        // The old log is deleted first. After the refusal, log() returning "" proves that no
        // launch wrote one.
        new File(Tools.DIR_GAME_HOME, "latestlog.txt").delete();
        LauncherPreferences.DEFAULT_PREF.edit().remove("currentProfile").commit();
        Tools.launchGame(a);
        assertEquals(a.getString(R.string.profile_needed), toast());
        assertEquals("", log());
        // the game folder of a profile: blank, relative to the game home, absolute
        MinecraftProfile p = new MinecraftProfile();
        p.gameDir = " ";
        // A whitespace-only gameDir counts as blank and resolves to DIR_GAME_NEW, not to
        // DIR_GAME_HOME, which the relative case uses.
        assertEquals(new File(Tools.DIR_GAME_NEW), Tools.getGameDirPath(p));
        p.gameDir = "./y";
        assertEquals(new File(Tools.DIR_GAME_HOME, "y"), Tools.getGameDirPath(p));
        p.gameDir = "/abs/y";
        assertEquals(new File("/abs/y"), Tools.getGameDirPath(p));
    }
}
