/*
 * Keeps the launcher profiles in the static mainProfileJson, which is loaded from
 * launcher_profiles.json in the new game folder and always written back whole. Callers change the
 * profiles map in place, then call write. After load, mainProfileJson and its profiles map are
 * never null.
 */
package net.telvira.pojavlaunch.value.launcherprofiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.telvira.pojavlaunch.Tools;

/** Loads and writes DIR_GAME_NEW/launcher_profiles.json. */
public final class LauncherProfiles {
    public static MinecraftLauncherProfiles mainProfileJson;

    private LauncherProfiles() {}

    private static File file() {
        return new File(Tools.DIR_GAME_NEW, "launcher_profiles.json");
    }

    /** A missing or unreadable file gives an empty profile list. */
    public static void load() {
        MinecraftLauncherProfiles loaded = null;
        File f = file();
        if (f.isFile()) {
            try {
                loaded = Tools.GLOBAL_GSON.fromJson(Tools.read(new FileInputStream(f)), MinecraftLauncherProfiles.class);
            } catch (IOException | RuntimeException ignored) { }
        }
        if (loaded == null) loaded = new MinecraftLauncherProfiles();
        // An explicit "profiles": null in the file sets the field to null, replacing the initial
        // map, so it is restored here.
        if (loaded.profiles == null) loaded.profiles = new java.util.HashMap<>();
        mainProfileJson = loaded;
    }

    public static void write() {
        // Loading first means a write before any load keeps what is on disk, rather than saving an
        // empty list over it.
        if (mainProfileJson == null) load();
        File f = file();
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(Tools.GLOBAL_GSON.toJson(mainProfileJson).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Write failures are rethrown unchecked, so callers such as ModpackInstaller don't
            // declare IOException for them.
            throw new RuntimeException(e);
        }
    }
}
