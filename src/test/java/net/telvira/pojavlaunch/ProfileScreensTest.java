/*
 * Tests the profile screens: the profile editor dialog, the version spinner, the Fabric install
 * form, the profile-type chooser and input checks. Each test acts through views or dialogs and
 * then reads back what was persisted. Profiles are reloaded from disk through LauncherProfiles,
 * and the selected key comes from the default preferences. The dashboard text is checked too. It
 * also checks the version ids that ModLoader builds for each loader type.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.*;

import java.io.File;

import com.kdt.mcgui.mcVersionSpinner;

import net.telvira.pojavlaunch.fragments.*;
import net.telvira.pojavlaunch.modloaders.modpacks.api.ModLoader;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    /**
     * Idles first so that pending fragment transactions commit before the container is read.
     */
    static Object shown(LauncherActivity a) {
        TestApp.idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    static String current() {
        return LauncherPreferences.DEFAULT_PREF.getString("currentProfile", null);
    }

    /**
     * Reloads from disk, so the assertion sees what was written, not only in-memory state.
     */
    static MinecraftProfile saved(String key) {
        LauncherProfiles.load();
        return LauncherProfiles.mainProfileJson.profiles.get(key);
    }

    @Test
    public void editorSavesProfileShownInSpinnerAndDashboard() {
        LauncherActivity a = TestApp.start();
        TestApp.profile("a", "1.19", null);
        a.findViewById(R.id.edit_profile_button).performClick();
        // The editor's view is a LinearLayout whose first three children are the name, version and
        // folder fields, in that order.
        LinearLayout box = (LinearLayout) shadowOf(TestApp.dialog()).getView();
        String[] in = {"Mine", "1.20.1-forge-47.2.0", "./mine"};
        for (int i = 0; i < 3; i++) ((EditText) box.getChildAt(i)).setText(in[i]);
        TestApp.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        MinecraftProfile p = saved("Mine");
        assertEquals("1.20.1-forge-47.2.0", p.lastVersionId);
        assertEquals("./mine", p.gameDir);
        assertEquals("Mine", current());
        mcVersionSpinner s = a.findViewById(R.id.mc_version_spinner);
        assertEquals("Mine", s.getSelectedItem());
        assertEquals("1.20.1-forge-47.2.0", MainMenuTest.text(a, R.id.dcl_version_name));
        // The subtitle combines the loader found in the version id with the folder kind. "./mine"
        // counts as a standalone instance, while profile "a", with a null folder, shows the
        // default-directory label.
        assertEquals("Forge · 独立实例", MainMenuTest.text(a, R.id.dcl_version_sub));
        // A save created under DIR_GAME_NEW shows up as 1 once spinner index 1 (profile "a") is
        // selected. So a null gameDir resolves there, and the selection change updates both the
        // current profile and the dashboard.
        assertTrue(new File(Tools.DIR_GAME_NEW, "saves/w").mkdirs());
        s.setSelection(1);
        TestApp.waitFor(() -> MainMenuTest.text(a, R.id.dcl_stat_saves).equals("1"));
        assertEquals("a", current());
        assertEquals("1.19", MainMenuTest.text(a, R.id.dcl_version_name));
        assertEquals("原版 · 默认目录", MainMenuTest.text(a, R.id.dcl_version_sub));
    }

    @Test
    public void fabricInstallAndProfileTypeChoices() {
        LauncherActivity a = TestApp.start();
        a.findViewById(R.id.discord_button).performClick();
        assertTrue(shown(a) instanceof FabricInstallFragment);
        ((EditText) a.findViewById(R.id.fabric_mc_version)).setText("1.20.1");
        ((EditText) a.findViewById(R.id.fabric_loader_version)).setText("0.15.11");
        // The profile key and lastVersionId are both built as fabric-loader-<loader>-<game
        // version>, here fabric-loader-0.15.11-1.20.1.
        a.findViewById(R.id.fabric_install_button).performClick();
        assertEquals("fabric-loader-0.15.11-1.20.1", current());
        assertEquals("fabric-loader-0.15.11-1.20.1", saved(current()).lastVersionId);
        assertTrue(shown(a) instanceof MainMenuFragment);

        int[] ids = {R.id.profile_type_fabric, R.id.profile_type_modpack, R.id.profile_type_vanilla};
        Class<?>[] opens = {FabricInstallFragment.class, ToolboxFragment.class, ProfileTypeSelectFragment.class};
        // A long click opens the type chooser. The first two options push a fragment that is
        // popped to return. The vanilla option keeps the chooser shown and opens the new-version
        // dialog.
        a.findViewById(R.id.discord_button).performLongClick();
        for (int i = 0; i < 3; i++) {
            assertTrue(shown(a) instanceof ProfileTypeSelectFragment);
            a.findViewById(ids[i]).performClick();
            assertTrue(opens[i].isInstance(shown(a)));
            if (i < 2) a.getSupportFragmentManager().popBackStackImmediate();
        }
        assertEquals("新建版本", shadowOf(TestApp.dialog()).getTitle().toString());
        ((EditText) ((LinearLayout) shadowOf(TestApp.dialog()).getView()).getChildAt(1)).setText("1.21-neoforge-21.0.1");
        TestApp.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shown(a) instanceof MainMenuFragment);
        assertEquals("NeoForge · 默认目录", MainMenuTest.text(a, R.id.dcl_version_sub));
    }

    @Test
    public void emptyFieldsRefused() {
        LauncherActivity a = TestApp.start();
        a.findViewById(R.id.discord_button).performClick();
        TestApp.idle();
        ((EditText) a.findViewById(R.id.fabric_mc_version)).setText("1.20.1");
        a.findViewById(R.id.fabric_install_button).performClick();
        assertEquals("游戏版本和 Fabric 版本都要填", ShadowToast.getTextOfLatestToast());
        LauncherProfiles.load();
        assertTrue(LauncherProfiles.mainProfileJson.profiles.isEmpty());
        a.getSupportFragmentManager().popBackStackImmediate();
        a.findViewById(R.id.dcl_settings_button).performClick();
        TestApp.idle();
        ((EditText) a.findViewById(R.id.settings_ram_edit)).setText("4g");
        a.findViewById(R.id.settings_save_button).performClick();
        assertEquals("内存要填一个正整数（MB）", ShadowToast.getTextOfLatestToast());
        assertFalse(LauncherPreferences.DEFAULT_PREF.contains("allocation"));
    }

    @Test
    public void loaderVersionIds() {
        // Loader types 0, 1 and 2 give the forge, fabric and quilt id formats. Forge puts the game
        // version first, while the other two put it last.
        assertEquals("1.20.1-forge-47.2.0", new ModLoader(0, "47.2.0", "1.20.1").getVersionId());
        assertEquals("fabric-loader-0.15.11-1.20.1", new ModLoader(1, "0.15.11", "1.20.1").getVersionId());
        assertEquals("quilt-loader-0.26.0-1.20.1", new ModLoader(2, "0.26.0", "1.20.1").getVersionId());
    }
}
