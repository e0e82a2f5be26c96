/*
 * Builds the launcher's main screen: it wires buttons to fragment swaps, activities, the mod
 * installer and the game launch, and keeps a dashboard card in step with the selected profile.
 * refreshStatus reads the persisted currentProfile preference and resolves it through
 * LauncherProfiles to a version id and a game directory. It paints the header at once, then counts
 * saves, mods, resource packs and shader packs on a worker thread and posts the results back. The
 * mStatusToken counter is shared between the UI thread and those workers, so only the newest
 * refresh writes the stats. Play goes through launchWithPreflight, which runs a check off the UI
 * thread before it sets the launch_game value.
 */
package net.telvira.pojavlaunch.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.kdt.mcgui.mcVersionSpinner;

import java.io.File;

import net.telvira.pojavlaunch.CustomControlsActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.prefs.screens.LauncherPreferenceFragment;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

public class MainMenuFragment extends Fragment {
    public static final String TAG = "MainMenuFragment";

    /**
     * Its profile-change listener calls refreshStatus, and onResume calls reloadProfiles on it
     * before each delayed dashboard refresh.
     */
    private mcVersionSpinner mVersionSpinner;

    // DCL-style header
    private TextView mVersionName;
    private TextView mVersionSub;

    // Dashboard row (version card)
    private TextView mVersionDots;   // "● <loader> <sep> <N> 个模组 <sep> <type> ..."
    /**
     * These four counters are filled only by the block that refreshStatus posts: saves from
     * countDirs, mods from countJars, and resource and shader packs from countDirsAndZips.
     */
    private TextView mStatSaves;
    private TextView mStatMods;
    private TextView mStatRps;
    private TextView mStatShaders;

    // Status line (below dashboard)
    private TextView mStatusLine;

    // Bottom path
    private TextView mGamePath;

    /** Latest generation token so we can drop stale async results. */
    private volatile int mStatusToken;

    /**
     * Passing the layout id makes Fragment inflate fragment_launcher itself, and every
     * findViewById in onViewCreated depends on that layout holding those ids.
     */
    public MainMenuFragment() {
        super(R.layout.fragment_launcher);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button newsButton = view.findViewById(R.id.news_button);
        Button discordButton = view.findViewById(R.id.discord_button);
        Button customControlButton = view.findViewById(R.id.custom_control_button);
        Button installJarButton = view.findViewById(R.id.install_jar_button);
        Button shareLogsButton = view.findViewById(R.id.share_logs_button);
        Button openDirectoryButton = view.findViewById(R.id.open_files_button);
        ImageButton editProfileButton = view.findViewById(R.id.edit_profile_button);
        Button playButton = view.findViewById(R.id.play_button);
        mVersionSpinner = view.findViewById(R.id.mc_version_spinner);
        // The listener is registered before the dashboard TextViews are assigned. If it fires that
        // early, refreshStatus returns at its mVersionName null check.
        mVersionSpinner.setOnProfileChangedListener(this::refreshStatus);

        mVersionName = view.findViewById(R.id.dcl_version_name);
        mVersionSub = view.findViewById(R.id.dcl_version_sub);
        mVersionDots = view.findViewById(R.id.dcl_version_dots);
        mStatSaves = view.findViewById(R.id.dcl_stat_saves);
        mStatMods = view.findViewById(R.id.dcl_stat_mods);
        mStatRps = view.findViewById(R.id.dcl_stat_rps);
        mStatShaders = view.findViewById(R.id.dcl_stat_shaders);
        mStatusLine = view.findViewById(R.id.dcl_status_line);
        mGamePath = view.findViewById(R.id.dcl_game_path);

        // A click and a long press on the same button open different fragments. The long-press
        // target is also reachable from dcl_gamepad_button.
        newsButton.setOnClickListener(v -> Tools.swapFragment(requireActivity(), SearchModFragment.class, "SearchModFragment", null));
        newsButton.setOnLongClickListener(v -> {
            Tools.swapFragment(requireActivity(), GamepadMapperFragment.class, "GamepadMapperFragment", null);
            return true;
        });
        discordButton.setOnClickListener(v -> Tools.swapFragment(requireActivity(), FabricInstallFragment.class, "FabricInstallFragment", null));
        discordButton.setOnLongClickListener(v -> {
            Tools.swapFragment(requireActivity(), ProfileTypeSelectFragment.class, "ProfileTypeSelectFragment", null);
            return true;
        });
        customControlButton.setOnClickListener(v -> startActivity(new Intent(requireContext(), CustomControlsActivity.class)));
        // Both gestures go through the task-count check. A long press passes true to ask the
        // installer for custom arguments.
        installJarButton.setOnClickListener(v -> runInstallerWithConfirmation(false));
        installJarButton.setOnLongClickListener(v -> { runInstallerWithConfirmation(true); return true; });
        editProfileButton.setOnClickListener(v -> mVersionSpinner.openProfileEditor(requireActivity()));
        playButton.setOnClickListener(v -> launchWithPreflight());
        shareLogsButton.setOnClickListener(v -> Tools.shareLog(requireContext()));

        openDirectoryButton.setOnClickListener(v -> {
            // switchDemo is fed the current demo state before the check. For a demo profile, a
            // toast is shown and no directory is opened.
            Tools.switchDemo(Tools.isDemoProfile(v.getContext()));
            if (Tools.isDemoProfile(v.getContext())) { Toast.makeText(v.getContext(), R.string.toast_not_available_demo, Toast.LENGTH_LONG).show(); return; }
            Tools.openPath(v.getContext(), getCurrentProfileDirectory(), false);
        });

        view.findViewById(R.id.dcl_toolbox_button).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), ToolboxFragment.class, "ToolboxFragment", null));
        view.findViewById(R.id.dcl_newbie_button).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), NewbieFragment.class, "NewbieFragment", null));
        view.findViewById(R.id.dcl_refresh_button).setOnClickListener(v -> refreshStatus());

        view.findViewById(R.id.dcl_gamepad_button).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), GamepadMapperFragment.class, "GamepadMapperFragment", null));
        view.findViewById(R.id.dcl_settings_button).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), LauncherPreferenceFragment.class, "SETTINGS_FRAGMENT", null));
        View aboutButton = view.findViewById(R.id.dcl_about_button);
        aboutButton.setOnClickListener(v -> Tools.openURL(requireActivity(), "https://project-site.example"));
        // Long-press → manual update check.
        aboutButton.setOnLongClickListener(v -> {
            Toast.makeText(requireContext(), "正在检查更新…", Toast.LENGTH_SHORT).show();
            net.telvira.pojavlaunch.dolphin.UpdateChecker.checkManually(requireActivity());
            return true;
        });

        // This is the first paint. onResume schedules another refresh 350 ms later, so the card is
        // filled twice on a fresh start.
        refreshStatus();
    }

    /**
     * Pre-launch sanity check:
     *  • runs Preflight off the UI thread so the click never freezes the UI,
     *  • if it returns a warning, shows a dialog with [先改改 / 照样启动],
     *  • otherwise launches straight away.
     */
    private void launchWithPreflight() {
        // The application context is taken on the UI thread because requireContext would throw on
        // the worker once the fragment is detached.
        final android.content.Context ctx = requireContext().getApplicationContext();
        new Thread(() -> {
            final String warn = net.telvira.pojavlaunch.dolphin.Preflight.check(ctx);
            android.app.Activity act = getActivity();
            // If the activity is gone or finishing, the preflight result is dropped and nothing is
            // shown or launched.
            if (act == null || act.isFinishing()) return;
            act.runOnUiThread(() -> {
                // The fragment can be detached between the post and the run. Without this check,
                // requireContext below would throw IllegalStateException.
                if (!isAdded()) return;
                // A null result from Preflight.check means there is no warning, so the launch is
                // signalled directly. In the dialog, only the positive button launches, and the
                // negative button just dismisses it.
                if (warn == null) { net.telvira.pojavlaunch.extra.ExtraCore.setValue("launch_game", true); return; }
                new android.app.AlertDialog.Builder(requireContext())
                        .setTitle("启动前看一眼")
                        .setMessage(warn)
                        .setNegativeButton("先改改", null)
                        .setPositiveButton("照样启动", (d, w) -> net.telvira.pojavlaunch.extra.ExtraCore.setValue("launch_game", true))
                        .show();
            });
        }, "dcl-preflight").start();
    }

    /**
     * Falls back to DIR_GAME_NEW when currentProfile is unset or invalid, or when the freshly
     * loaded profiles have no entry for it. Otherwise it defers to Tools.getGameDirPath. Unlike
     * refreshStatus, it does not catch exceptions from LauncherProfiles.load.
     */
    static File getCurrentProfileDirectory() {
        String currentProfile = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", null);
        if (!Tools.isValidString(currentProfile)) return new File(Tools.DIR_GAME_NEW);
        LauncherProfiles.load();
        MinecraftProfile profileObject = LauncherProfiles.mainProfileJson.profiles.get(currentProfile);
        if (profileObject == null) return new File(Tools.DIR_GAME_NEW);
        return Tools.getGameDirPath(profileObject);
    }

    @Override
    public void onResume() {
        super.onResume();
        mVersionSpinner.reloadProfiles();
        // Re-sync the DCL card with the persisted profile/version shortly after resuming.
        View v = getView();
        // Posting on the view ties the callback to the view's message queue. refreshStatus still
        // re-checks getView when it runs.
        if (v != null) v.postDelayed(this::refreshStatus, 350);
        // Self-update check on launch.
        net.telvira.pojavlaunch.dolphin.UpdateChecker.checkOnLaunch(requireActivity());
    }

    /**
     * Single source of truth for the dashboard. Reads the persisted profile + version,
     * derives the loader name (Fabric / Forge / NeoForge / Quilt) and DCL stats from
     * the profile's game directory.
     *
     * Async UI updates are gated by the generation token so a slow background
     * count can never overwrite the stats of a newer refresh.
     */
    private void refreshStatus() {
        // Prevent crash if view destroyed
        View root = getView(); if(root == null || mVersionName == null) return;

        // The default is "" rather than null. isValidString rejects it, so the placeholder values
        // below stay in place.
        final String currentProfile = LauncherPreferences.DEFAULT_PREF.getString(
                "currentProfile", "");

        String versionId = "未选择版本";
        boolean independent = false;
        // These placeholders survive when no profile is selected, when the profile is not found,
        // or when loading throws.
        File gameDir = new File(Tools.DIR_GAME_NEW);

        try {
            LauncherProfiles.load();
            if (Tools.isValidString(currentProfile) && LauncherProfiles.mainProfileJson != null
                    && LauncherProfiles.mainProfileJson.profiles != null) {
                MinecraftProfile prof = LauncherProfiles.mainProfileJson.profiles.get(currentProfile);
                if (prof != null) {
                    if (Tools.isValidString(prof.lastVersionId)) versionId = prof.lastVersionId;
                    // A profile counts as independent exactly when it carries its own non-empty
                    // gameDir string.
                    independent = Tools.isValidString(prof.gameDir);
                    gameDir = Tools.getGameDirPath(prof);
                }
            }
        } catch (Throwable ignored) { /* keep placeholder values */ }

        // Heuristic loader detection by version ID.
        String loaderName = "原版";
        // Order matters because "neoforge" contains "forge". For example, "1.20.1-neoforge-47"
        // gives NeoForge, "1.20.1-forge-47.2" gives Forge, and "fabric-loader-0.15-1.20" gives
        // Fabric. The placeholder id matches nothing and stays 原版.
        String lower = versionId.toLowerCase();
        if (lower.contains("neoforge")) loaderName = "NeoForge";
        else if (lower.contains("forge")) loaderName = "Forge";
        else if (lower.contains("quilt")) loaderName = "Quilt";
        else if (lower.contains("fabric")) loaderName = "Fabric";

        // These are final copies so the worker and posted lambdas can capture them.
        final String finalVersionId = versionId;
        final String finalLoaderName = loaderName;
        final boolean finalIndependent = independent;
        final File dir = gameDir;

        // Paint the immediate values (synchronous).
        final int token = ++mStatusToken;
        // The token was bumped just before the header is painted. If refresh A takes 1 and refresh
        // B takes 2, A's posted block compares 1 with 2 and writes nothing.
        mVersionName.setText(versionId);
        mVersionSub.setText(loaderName + " · " + (independent ? "独立实例" : "默认目录"));

        // Real directory counts off the UI thread.
        new Thread(() -> {
            // Each counter returns 0 when the folder is missing or unreadable, so a fresh instance
            // shows all zeros.
            final int saves = countDirs(new File(dir, "saves"));
            final int mods = countJars(new File(dir, "mods"));
            final int rps = countDirsAndZips(new File(dir, "resourcepacks"));
            final int shaders = countDirsAndZips(new File(dir, "shaderpacks"));

            // If the view is gone by the time counting finishes, the results are discarded and not
            // retried.
            View v = getView(); if (v == null) return;
            v.post(() -> {
                // Stale-result guard: a newer refreshStatus() has been requested -> drop this.
                if (token != mStatusToken || mStatSaves == null) return;
                mStatSaves.setText(String.valueOf(saves));
                mStatMods.setText(String.valueOf(mods));
                mStatRps.setText(String.valueOf(rps));
                mStatShaders.setText(String.valueOf(shaders));
                // The mod count appears twice, here and in mStatMods. The trailing 就绪 is fixed
                // text, not a computed state.
                mVersionDots.setText("● " + finalLoaderName
                        + "    ● " + mods + " 个模组"
                        + "    ● " + (finalIndependent ? "独立实例" : "默认实例")
                        + "    ● 就绪");
                mStatusLine.setText("就绪 · " + finalVersionId);
                mGamePath.setText("游戏目录  " + dir.getAbsolutePath());
                // The hint is looked up again on each refresh instead of being kept in a field. It
                // stays untouched if the view is gone or the layout lacks that id.
                TextView hint = (getView()==null)?null:getView().findViewById(R.id.dcl_bottom_hint);
                if(hint != null) hint.setText("存档、模组、光影都在这个目录里，启动器不会改动它们");
            });
        }, "dcl-status").start();
    }

    /**
     * Counts every entry, file or folder, whose name does not start with a dot. For example,
     * World1, World2 and .cache give 2. list() returns null on an I/O error, which yields 0.
     */
    private static int countDirs(File dir) {
        if (dir == null || !dir.isDirectory()) return 0;
        String[] list = dir.list();
        if (list == null) return 0;
        int n = 0; for (String s : list) if (!s.startsWith(".")) n++; return n;
    }

    /**
     * Counts only regular files whose name ends in .jar, in any case. For example, a.JAR counts, a
     * folder named x.jar does not, and b.jar.disabled does not.
     */
    private static int countJars(File dir) {
        if (dir == null || !dir.isDirectory()) return 0;
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        int n = 0; for (File f : kids) if (f.getName().toLowerCase().endsWith(".jar") && f.isFile()) n++;
        return n;
    }

    /**
     * Counts any subfolder, including dot-named ones that countDirs would skip, plus any entry
     * ending in .zip. For example, PackA/, b.zip and notes.txt give 2.
     */
    private static int countDirsAndZips(File dir) {
        if (dir == null || !dir.isDirectory()) return 0;
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        int n = 0;
        for (File f : kids) {
            String nm = f.getName().toLowerCase();
            if (f.isDirectory() || nm.endsWith(".zip")) n++;
        }
        return n;
    }

    private void runInstallerWithConfirmation(boolean isCustomArgs) {
        // The installer starts only when ProgressKeeper reports zero running tasks. Otherwise a
        // tasks_ongoing toast is shown and nothing is queued for later.
        if(ProgressKeeper.getTaskCount() == 0){
            Tools.installMod(requireActivity(), isCustomArgs);
        }else{
            Toast.makeText(requireContext(), R.string.tasks_ongoing,Toast.LENGTH_LONG).show();
        }
    }
}
