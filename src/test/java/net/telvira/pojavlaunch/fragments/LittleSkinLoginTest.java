package net.telvira.pojavlaunch.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import net.telvira.pojavlaunch.*;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.stubs.YggdrasilServer;
import net.telvira.pojavlaunch.value.MinecraftAccount;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LittleSkinLoginTest {
    private LauncherActivity a;

    private LauncherActivity open() {
        a = TestApp.start();
        a.findViewById(R.id.account_line).performClick();
        TestApp.idle();
        return a;
    }

    private void login(String server, String name, String password) {
        ((TextView) a.findViewById(R.id.littleskin_edit_server)).setText(server);
        ((TextView) a.findViewById(R.id.littleskin_edit_email)).setText(name);
        ((TextView) a.findViewById(R.id.littleskin_edit_password)).setText(password);
        a.findViewById(R.id.littleskin_login_button).performClick();
        TestApp.idle();
    }

    private Object shown() {
        return a.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    @Test
    public void logsInAndLaunchesWithInjector() throws Exception {
        HttpServer s = YggdrasilServer.start(0, Map.of("alice", "secret"));
        try {
            open();
            assertTrue(shown() instanceof LittleSkinLoginFragment);
            // present jar: the fragment's background download then stays off the network
            TestApp.write(new File(Tools.DIR_DATA, "authlib-injector/authlib-injector.jar"), "x".repeat(100_001));
            login("http://127.0.0.1:" + s.getAddress().getPort(), "alice", "secret");
            TestApp.waitFor(() -> shown() instanceof MainMenuFragment);
            MinecraftAccount acc = MinecraftAccount.load("alice");
            assertTrue(acc.accessToken.matches("[0-9a-f]{32}"));
            assertEquals("账号：alice（第三方）", ((TextView) a.findViewById(R.id.account_line)).getText().toString());
            TestApp.profile("p", "1.20.1", "");
            ExtraCore.setValue("launch_game", true);
            String log = Files.readString(new File(Tools.DIR_GAME_HOME, "latestlog.txt").toPath());
            assertTrue(log, log.contains("\n-javaagent:" + Tools.DIR_DATA + "/authlib-injector/authlib-injector.jar=http://127.0.0.1:"
                    + s.getAddress().getPort() + "/api/yggdrasil\n"));
            assertTrue(log, log.contains("\n--username\nalice\n") && log.contains("\n--accessToken\n" + acc.accessToken + "\n"));
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void blankFieldsDisclaimerAndWrongPassword() throws Exception {
        open();
        login(" ", "alice", "secret");
        assertEquals(a.getString(R.string.littleskin_server_hint), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        login("127.0.0.1:1", "", "secret");
        assertEquals(a.getString(R.string.littleskin_email_hint), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        login("127.0.0.1:1", "alice", "");
        assertEquals(a.getString(R.string.littleskin_email_hint), ShadowToast.getTextOfLatestToast());
        login("littleskin.cn", "alice", "secret");
        assertEquals(a.getString(R.string.littleskin_disclaimer_text), shadowOf(TestApp.dialog()).getMessage());
        assertTrue(a.findViewById(R.id.littleskin_login_button).isEnabled());
        TestApp.dialog().dismiss();
        HttpServer s = YggdrasilServer.start(0, Map.of("alice", "secret"));
        try {
            login("http://127.0.0.1:" + s.getAddress().getPort() + "/", "alice", "wrong");
            TestApp.waitFor(() -> shadowOf(TestApp.dialog()).getMessage().toString().contains("Invalid credentials. Invalid username or password."));
            assertTrue(shown() instanceof LittleSkinLoginFragment);
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void normalizeRoot() {
        assertEquals(LittleSkinLoginFragment.DEFAULT_API_ROOT, LittleSkinLoginFragment.normalizeRoot("  "));
        String r = "http://h:1/api/yggdrasil";
        for (String in : new String[] {"http://h:1//", r, r + "/"})
            assertEquals(in, r, LittleSkinLoginFragment.normalizeRoot(in));
        for (String in : new String[] {"x", "x/api/", "https://x/api"})
            assertEquals(in, "https://x/api/yggdrasil", LittleSkinLoginFragment.normalizeRoot(in));
    }
}
