/*
 * Installs a local modpack by handing the zip to a format-specific Installer, then records the
 * result as a launcher profile. The profile's game folder is custom_instances/<profileName> under
 * the game home. Its version id comes from the loader the installer returns. It is stored in the
 * shared launcher profiles under the key profileName and written to disk.
 */
package net.telvira.pojavlaunch.modloaders.modpacks.api;

import java.io.File;
import java.io.IOException;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * 把本地整合包装进 custom_instances/&lt;profileName&gt;，并注册成一个新 profile。
 */
public final class ModpackInstaller {

    private ModpackInstaller() {}

    /** 具体格式的安装过程：把 zip 装进实例目录，返回要用的加载器（认不出时为 null）。 */
    @FunctionalInterface
    public interface Installer {
        ModLoader install(File zip, File instanceDestination) throws IOException;
    }

    /**
     * 装本地整合包。进度槽 "install_modpack" 由调用方装完后清掉。
     *
     * @return 新建的 profile；安装器没给出加载器时返回 null
     */
    public static MinecraftProfile installLocalModpack(File zip, String title, String profileName,
                                                       Installer installer) throws IOException {
        // The key is submitted before the work starts and is not cleared here, even if install
        // throws or returns null.
        ProgressKeeper.submitProgress("install_modpack");
        File instanceDestination = new File(Tools.DIR_GAME_HOME, "custom_instances/" + profileName);
        ModLoader loader = installer.install(zip, instanceDestination);
        // With no loader, no profile is added, although the installer may already have written
        // files into the folder.
        if (loader == null) return null;

        MinecraftProfile profile = new MinecraftProfile();
        profile.name = title;
        // This is the same folder as instanceDestination, stored as a relative path.
        profile.gameDir = "./custom_instances/" + profileName;
        profile.lastVersionId = loader.getVersionId();
        // Profiles are loaded only if nothing has loaded them yet. The put replaces any profile
        // that already uses this key.
        if (LauncherProfiles.mainProfileJson == null) LauncherProfiles.load();
        LauncherProfiles.mainProfileJson.profiles.put(profileName, profile);
        LauncherProfiles.write();
        return profile;
    }
}
