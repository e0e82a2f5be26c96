/*
 * Tests the tool screens reached from the main menu: the mod search web view and its downloads,
 * the gamepad binding list, the newbie guide and the settings RAM field. Each test opens a screen
 * through the activity's buttons or Tools.swapFragment and idles until fragments commit. It then
 * checks loaded URLs, adapter items, saved preferences or files. The download test serves a file
 * from a local HttpServer and waits for it to appear in the selected profile's mods folder.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.telvira.pojavlaunch.dolphin.Preflight;
import net.telvira.pojavlaunch.fragments.*;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {
    @Test
    public void modSearchLoadsPageAndDownloadsIntoProfileMods() throws Exception {
        LauncherActivity a = TestApp.start();
        TestApp.profile("p", "1.20.1", "./inst");
        // This button opens the mod search fragment, whose web view loads the mod listing page.
        a.findViewById(R.id.news_button).performClick();
        TestApp.idle();
        WebView web = a.findViewById(R.id.search_mod_webview);
        assertEquals("https://modrinth.com/mods", shadowOf(web).getLastLoadedUrl());
        HttpServer server = TestApp.serve(Map.of("/dl/sodium.jar", "JAR".getBytes()));
        File jar = new File(Tools.DIR_GAME_HOME, "inst/mods/sodium.jar");
        try {
            // A fake web-view download, with content length 3, must land in the current profile's
            // mods folder ("./inst" under the game home). The test waits until the file holds the
            // 3 bytes "JAR".
            shadowOf(web).getDownloadListener().onDownloadStart(TestApp.url(server, "/dl/sodium.jar"), "", null, null, 3);
            TestApp.waitFor(() -> jar.length() == 3);
        } finally {
            server.stop(0);
        }
        // A "query" argument is appended as the q parameter, with spaces encoded as %20.
        Bundle args = new Bundle();
        args.putString("query", "just enough items");
        Tools.swapFragment(a, SearchModFragment.class, "q", args);
        TestApp.idle();
        web = a.findViewById(R.id.search_mod_webview);
        assertEquals("https://modrinth.com/mods?q=just%20enough%20items", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void gamepadBindingShownAndKept() {
        // the key's name as the platform spells it (Robolectric gives its number)
        String x = "A  →  " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_X).replace("KEYCODE_", "");
        LauncherActivity a = TestApp.start();
        // A long click opens the binding list. Clicking row 0 and then pressing a gamepad key
        // binds that key to "A", and the row's text changes at once.
        a.findViewById(R.id.news_button).performLongClick();
        TestApp.idle();
        ListView list = a.findViewById(R.id.gamepad_list);
        list.performItemClick(null, 0, 0);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        assertEquals(x, list.getAdapter().getItem(0));
        a.getSupportFragmentManager().popBackStackImmediate();
        // Reopening the list through the dashboard button must show the same binding, read back
        // from the dcl_gamepad preferences under key "A".
        a.findViewById(R.id.dcl_gamepad_button).performClick();
        TestApp.idle();
        list = a.findViewById(R.id.gamepad_list);
        assertEquals(x, list.getAdapter().getItem(0));
        assertEquals(x, "A  →  " + a.getSharedPreferences("dcl_gamepad", 0).getString("A", null));
    }

    @Test
    public void newbieGuideShown() {
        LauncherActivity a = TestApp.start();
        a.findViewById(R.id.dcl_newbie_button).performClick();
        TestApp.idle();
        // The guide fragment's root is a ScrollView whose first child holds the guide text.
        ScrollView v = (ScrollView) a.getSupportFragmentManager().findFragmentById(R.id.container_fragment).getView();
        assertEquals(a.getString(R.string.newbie_guide), ((TextView) v.getChildAt(0)).getText().toString());
    }

    @Test
    public void settingsRamSavedAndReadByPreflight() {
        LauncherActivity a = TestApp.start();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 8000L << 20;
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        a.findViewById(R.id.dcl_settings_button).performClick();
        TestApp.idle();
        EditText ram = a.findViewById(R.id.settings_ram_edit);
        // The field starts at the default allocation of 2048.
        assertEquals("2048", ram.getText().toString());
        ram.setText("6144");
        // Saving updates both the static PREF_RAM_ALLOCATION and the "allocation" preference, so
        // Preflight sees 6144 at once and warns for a device with 8000 MB.
        a.findViewById(R.id.settings_save_button).performClick();
        assertEquals(6144, LauncherPreferences.PREF_RAM_ALLOCATION);
        assertEquals(6144, LauncherPreferences.DEFAULT_PREF.getInt("allocation", 0));
        assertTrue(Preflight.check(a).contains("内存分到 6144 MB，这台机器总共 8000 MB，容易把自己挤掉。建议调到 1536 MB"));
    }
}
