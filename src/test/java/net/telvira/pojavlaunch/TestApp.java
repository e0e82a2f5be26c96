package net.telvira.pojavlaunch;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.MinecraftAccount;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the tests: start the app, wait for its background work, serve files locally. */
public final class TestApp {
    private TestApp() {}

    private static ActivityController<LauncherActivity> last;

    /**
     * The app as a user starts it; the previous test's activity is closed first, so it listens no more.
     * The automatic update check counts as just done, so no test reaches the product's address.
     * FileProvider keeps the first test's folders in a static cache: they are dropped.
     */
    public static LauncherActivity start() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("dcl_update", 0).edit()
                .putLong("last_check_ms", System.currentTimeMillis()).commit();
        if (last != null && !last.get().isDestroyed()) {
            try { last.pause().stop(); } catch (RuntimeException alreadyStopped) { }
            // The old test's looper is gone, so removing its window can throw after onDestroy ran.
            try { last.destroy(); } catch (RuntimeException staleLooper) { }
        }
        last = Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
        return last.get();
    }

    /** Runs the main looper until the condition holds (background threads post to it); fails after 5 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets background threads finish what they post. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Adds a profile and selects it. */
    public static MinecraftProfile profile(String key, String versionId, String gameDir) {
        LauncherProfiles.load();
        MinecraftProfile p = new MinecraftProfile();
        p.name = key;
        p.lastVersionId = versionId;
        p.gameDir = gameDir;
        LauncherProfiles.mainProfileJson.profiles.put(key, p);
        LauncherProfiles.write();
        LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", key).commit();
        return p;
    }

    /** Saves an account and selects it, as LauncherActivity does after a login. */
    public static MinecraftAccount account(String name, boolean demo) throws IOException {
        MinecraftAccount a = new MinecraftAccount();
        a.username = name;
        a.profileId = "id-" + name;
        a.accessToken = "tok-" + name;
        a.isDemo = demo;
        a.save();
        LauncherPreferences.DEFAULT_PREF.edit().putString("selectedAccount", name).commit();
        return a;
    }

    public static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** Writes a zip of name, text, name, text... pairs. */
    public static File zip(File f, String... entries) throws IOException {
        f.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new java.util.zip.ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Serves path -> body on 127.0.0.1 (any free port); stop it with stop(0). */
    public static HttpServer serve(Map<String, byte[]> files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
