/*
 * Turns a local modpack archive into a new launcher instance. detectType picks Modrinth or
 * CurseForge from a marker file at the archive root. install reserves a unique instance name and
 * hands the archive to ModpackInstaller.installLocalModpack together with the matching API's
 * install method. For CurseForge, if that throws IOException or yields no profile, it extracts
 * only the overrides folder into custom_instances/<name> and registers a profile itself. The
 * profile's version is the loader's version id when the manifest names a known loader, otherwise
 * the Minecraft version. Shared LauncherProfiles state is read to avoid name clashes and written
 * when a profile is registered here.
 */
package net.telvira.pojavlaunch.dolphin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.modloaders.modpacks.api.CurseforgeApi;
import net.telvira.pojavlaunch.modloaders.modpacks.api.ModLoader;
import net.telvira.pojavlaunch.modloaders.modpacks.api.ModpackInstaller;
import net.telvira.pojavlaunch.modloaders.modpacks.api.ModrinthApi;
import net.telvira.pojavlaunch.modloaders.modpacks.models.CurseManifest;
import net.telvira.pojavlaunch.utils.ZipUtils;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * 本地整合包（.zip/.mrpack）→ 装成独立新实例。
 *
 * Modrinth 包走 {@link ModrinthApi#installMrpack}，CurseForge 包走 {@link CurseforgeApi#installCurseforgeZip}，
 * 都经 {@link ModpackInstaller#installLocalModpack} 用这个本地文件安装。
 * CurseForge 装不成时退回只解 overrides，并自己注册实例 profile。
 */
public final class LocalModpackImporter {

    /**
     * Values returned by detectType; install throws for anything other than the Modrinth and
     * CurseForge types.
     */
    public static final String TYPE_MODRINTH = "modrinth";
    public static final String TYPE_CURSEFORGE = "curseforge";
    public static final String TYPE_UNKNOWN = "unknown";

    private LocalModpackImporter() {}

    /** 嗅探 zip 类型。mrpack 里是 modrinth.index.json，CurseForge manifest 包里是 manifest.json。 */
    public static String detectType(File zipFile) {
        try (ZipFile zf = new ZipFile(zipFile)) {
            // getEntry needs the exact root path, so markers inside subfolders are ignored.
            // Modrinth is checked first, so an archive holding both markers is treated as
            // Modrinth, and any error reading the archive gives unknown.
            if (zf.getEntry("modrinth.index.json") != null) return TYPE_MODRINTH;
            if (zf.getEntry("manifest.json") != null) return TYPE_CURSEFORGE;
        } catch (Throwable ignored) {}
        return TYPE_UNKNOWN;
    }

    /** 实例目录名：<title> 清洗非法字符；撞名（含已有 profile）自动补 _2、_3… */
    public static String safeInstanceName(String title) {
        // Trims, then collapses runs of illegal characters and whitespace into "_": "My Pack: 2"
        // becomes "My_Pack_2". A null title becomes empty and then "modpack".
        String base = title == null ? "" : title.trim()
                .replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (base.isEmpty()) base = "modpack";
        if (base.length() > 80) base = base.substring(0, 80);   // 避免路径/文件名过长
        File instancesRoot = new File(Tools.DIR_GAME_HOME, "custom_instances");
        String candidate = base;
        int i = 2;
        // A name is free only if no folder under custom_instances and no profile key use it: if
        // "Pack" is taken, the result is "Pack_2". The search stops once the suffix reaches _500.
        while (new File(instancesRoot, candidate).exists() || profileExists(candidate)) {
            candidate = base + "_" + i;
            i++;
            if (i > 500) break;   // 兜底，基本不可能走到
        }
        return candidate;
    }

    private static boolean profileExists(String name) {
        try {
            // Loads the profiles on first use; any failure is treated as no clash.
            if (LauncherProfiles.mainProfileJson == null) LauncherProfiles.load();
            return LauncherProfiles.mainProfileJson != null
                    && LauncherProfiles.mainProfileJson.profiles != null
                    && LauncherProfiles.mainProfileJson.profiles.containsKey(name);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * 阻塞式安装。返回新建的 MinecraftProfile；失败抛 IOException/RuntimeException，
     * 由调用方包 try/catch 并在 UI 线程提示。
     */
    public static MinecraftProfile install(Context context, File zipFile, String title, String type) throws IOException {
        // The name is chosen once so that both install paths and the fallback use the same folder
        // and profile key.
        String profileName = safeInstanceName(title);
        if (TYPE_MODRINTH.equals(type)) {
            MinecraftProfile profile = ModpackInstaller.installLocalModpack(
                    zipFile, title, profileName,
                    new ModrinthApi()::installMrpack
            );
            // Modrinth has no fallback; a missing profile is reported straight to the caller.
            if (profile == null)
                throw new IOException("这个 mrpack 里没写清楚用哪个游戏版本或加载器");
            return profile;
        }
        if (!TYPE_CURSEFORGE.equals(type)) {
            throw new IOException("认不出这个压缩包：既没有 modrinth.index.json，也没有 manifest.json");
        }
        // Used only by the fallback; it matches the "./custom_instances/<name>" gameDir that
        // registerProfile records.
        File finalDir = new File(new File(Tools.DIR_GAME_HOME, "custom_instances"), profileName);
        CurseforgeApi api = new CurseforgeApi(context.getString(R.string.curseforge_api_key));
        try {
            MinecraftProfile profile = ModpackInstaller.installLocalModpack(
                    zipFile, title, profileName,
                    api::installCurseforgeZip
            );
            if (profile != null) return profile;
        } catch (IOException downloadFail) {
            Log.w("DclModpack", "CurseForge 下载失败，退回只铺 overrides", downloadFail);
        }
        // 没装成：只解 overrides 并注册实例
        String mcVersion = extractOverridesOnly(zipFile, finalDir);
        if (mcVersion == null)
            throw new IOException("这个 CurseForge 包的 manifest.json 读不出来");
        return registerProfile(title, profileName, mcVersion);
    }

    /**
     * 把 CurseForge zip 的 overrides 内容解到实例目录。
     *
     * @return 给 lastVersionId 用的版本 id（识别出加载器时为加载器版本 id，否则为 minecraft 版本）；
     *         manifest 读不出来返回 null
     */
    private static String extractOverridesOnly(File zipFile, File finalDir) {
        String mcVersion = null;
        try (ZipFile zf = new ZipFile(zipFile)) {
            CurseManifest manifest = Tools.GLOBAL_GSON.fromJson(
                    Tools.read(ZipUtils.getEntryStream(zf, "manifest.json")),
                    CurseManifest.class
            );
            if (manifest == null || manifest.minecraft == null) return null;
            // Uses "overrides" when the manifest does not name the folder.
            String overridesDir = manifest.overrides != null ? manifest.overrides : "overrides";
            // Extraction errors are ignored, so a pack with no overrides folder still gets a
            // profile.
            try { ZipUtils.zipExtract(zf, overridesDir, finalDir); } catch (Throwable e) { /* 无 overrides 也由 caller 创建 profile */ }
            mcVersion = manifest.minecraft.version;

            // 从 modLoaders[] 里挑 primary，拼 ModLoader id
            ModLoader loaderObj = CurseforgeApi.loaderOf(manifest);
            // Unrecognised or missing loaders keep the plain Minecraft version.
            return loaderObj == null ? mcVersion : loaderObj.getVersionId();
        } catch (Throwable e) {
            Log.w("DclModpack", "读 manifest 失败", e);
            return null;
        }
    }

    /**
     * Keys the profile by the sanitised instance name and shows it under the raw title. This
     * expects LauncherProfiles.mainProfileJson to be loaded with a profiles map; the clash check
     * in safeInstanceName is where it gets loaded. write then persists the change.
     */
    private static MinecraftProfile registerProfile(String title, String profileName, String versionId) {
        MinecraftProfile profile = new MinecraftProfile();
        profile.gameDir = "./custom_instances/" + profileName;
        profile.name = title;
        profile.lastVersionId = versionId;
        LauncherProfiles.mainProfileJson.profiles.put(profileName, profile);
        LauncherProfiles.write();
        return profile;
    }
}
