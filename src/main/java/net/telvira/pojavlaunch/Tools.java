package net.telvira.pojavlaunch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.telvira.pojavlaunch.dolphin.FilePlacer;
import net.telvira.pojavlaunch.dolphin.PlayTime;
import net.telvira.pojavlaunch.fragments.LittleSkinLoginFragment;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.stubs.JavaVM;
import net.telvira.pojavlaunch.utils.DownloadUtils;
import net.telvira.pojavlaunch.value.MinecraftAccount;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/** The launcher's folders and shared helpers, and the launch itself. */
public final class Tools {
    public static String DIR_DATA;
    public static File DIR_CACHE;
    public static String DIR_GAME_HOME;
    /** The default game folder, which is DIR_GAME_HOME itself. */
    public static String DIR_GAME_NEW;
    public static final Gson GLOBAL_GSON = new GsonBuilder().setPrettyPrinting().create();

    private static boolean sDemo;

    private Tools() {}

    /** Sets the folders from the app's context; LauncherActivity calls it before any screen. */
    public static void initContextConstants(Context ctx) {
        DIR_DATA = ctx.getFilesDir().getAbsolutePath();
        DIR_CACHE = ctx.getCacheDir();
        DIR_GAME_HOME = new File(ctx.getExternalFilesDir(null), ".minecraft").getAbsolutePath();
        DIR_GAME_NEW = DIR_GAME_HOME;
    }

    public static boolean isValidString(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /** The whole stream as UTF-8 text; the stream is closed. */
    public static String read(InputStream is) throws IOException {
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static void downloadFile(String url, String path) throws IOException {
        File out = new File(path);
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        HttpURLConnection conn = DownloadUtils.open(url);
        try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[32768];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        } finally {
            conn.disconnect();
        }
    }

    /** A blank gameDir is the default folder; "./x" lies under DIR_GAME_HOME; else the path as given. */
    public static File getGameDirPath(MinecraftProfile profile) {
        if (!isValidString(profile.gameDir)) return new File(DIR_GAME_NEW);
        if (profile.gameDir.startsWith("./")) return new File(DIR_GAME_HOME, profile.gameDir.substring(2));
        return new File(profile.gameDir);
    }

    public static void swapFragment(Activity activity, Class<? extends Fragment> fragmentClass,
                                    String tag, Bundle args) {
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.container_fragment, fragmentClass, args, tag)
                .addToBackStack(tag)
                .commit();
    }

    public static void dialog(Context ctx, CharSequence title, CharSequence message) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void openURL(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static Uri contentUri(Context ctx, File file) {
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
    }

    /** Views a file or folder in another app; with chooser the user picks the app each time. */
    public static void openPath(Context ctx, File file, boolean chooser) {
        String type = file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(contentUri(ctx, file), type != null ? type : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser ? Intent.createChooser(intent, file.getName()) : intent);
    }

    /** Shares the latest game log, DIR_GAME_HOME/latestlog.txt. */
    public static void shareLog(Context ctx) {
        File log = new File(DIR_GAME_HOME, "latestlog.txt");
        if (!log.isFile()) {
            Toast.makeText(ctx, R.string.no_log, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, contentUri(ctx, log))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(send, log.getName()));
    }

    /** The account chosen in the launcher, or null. */
    static MinecraftAccount selectedAccount() {
        return MinecraftAccount.load(LauncherPreferences.DEFAULT_PREF.getString("selectedAccount", null));
    }

    public static boolean isDemoProfile(Context ctx) {
        MinecraftAccount account = selectedAccount();
        return account != null && account.isDemo;
    }

    /** Kept for the launch, which then passes --demo. */
    public static void switchDemo(boolean demo) {
        sDemo = demo;
    }

    /** Picks an installer jar and runs it; with customArgs the user first types extra arguments. */
    public static void installMod(Activity activity, boolean customArgs) {
        LauncherActivity launcher = (LauncherActivity) activity;
        if (!customArgs) {
            launcher.pickInstallerJar(null);
            return;
        }
        EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.installer_args)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> launcher.pickInstallerJar(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Copies the picked jar to the cache and runs it on the Java VM with the settings' memory. */
    static void runInstaller(Context ctx, Uri jar, String extraArgs) throws IOException {
        File copy = FilePlacer.copyUriToCache(ctx, jar, "installer");
        List<String> args = new ArrayList<>();
        args.add("-Xmx" + LauncherPreferences.PREF_RAM_ALLOCATION + "M");
        if (isValidString(extraArgs)) args.addAll(Arrays.asList(extraArgs.trim().split("\\s+")));
        args.add("-jar");
        args.add(copy.getAbsolutePath());
        JavaVM.launch(args);
    }

    /** Launches the selected profile for the selected account ("launch_game"). */
    public static void launchGame(FragmentActivity activity) {
        MinecraftAccount account = selectedAccount();
        if (account == null) {
            Toast.makeText(activity, R.string.account_needed, Toast.LENGTH_LONG).show();
            swapFragment(activity, LittleSkinLoginFragment.class, LittleSkinLoginFragment.TAG, null);
            return;
        }
        LauncherProfiles.load();
        MinecraftProfile profile = LauncherProfiles.mainProfileJson.profiles.get(
                LauncherPreferences.DEFAULT_PREF.getString("currentProfile", ""));
        if (profile == null) {
            Toast.makeText(activity, R.string.profile_needed, Toast.LENGTH_LONG).show();
            return;
        }
        PlayTime.begin(activity);
        switchDemo(account.isDemo);
        List<String> args = new ArrayList<>();
        args.add("-Xmx" + LauncherPreferences.PREF_RAM_ALLOCATION + "M");
        if (account.isLittleSkin) {
            args.add("-javaagent:" + new File(DIR_DATA, "authlib-injector/authlib-injector.jar").getAbsolutePath()
                    + "=" + account.apiRoot);
        }
        args.addAll(Arrays.asList("--username", account.username, "--uuid", account.profileId,
                "--accessToken", account.accessToken, "--version", profile.lastVersionId,
                "--gameDir", getGameDirPath(profile).getAbsolutePath()));
        if (sDemo) args.add("--demo");
        try {
            JavaVM.launch(args);
        } catch (IOException e) {
            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
