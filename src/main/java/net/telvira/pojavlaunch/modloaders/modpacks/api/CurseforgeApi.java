/*
 * Installs a CurseForge modpack zip into an instance folder. installCurseforgeZip reads
 * manifest.json and asks the API for each listed file's download URL through getDownloadUrl. It
 * downloads each file into mods/, then extracts the overrides folder and derives the loader with
 * loaderOf. Every API call sends the key given to the constructor as the x-api-key header. Runtime
 * errors raised while reading the manifest are rewrapped as IOException, so callers catch a single
 * type.
 */
package net.telvira.pojavlaunch.modloaders.modpacks.api;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipFile;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.modloaders.modpacks.models.CurseManifest;
import net.telvira.pojavlaunch.utils.ZipUtils;

/**
 * CurseForge 整合包（manifest.json）的安装：用 API 换下载地址把模组下进 mods/，再解 overrides。
 */
public class CurseforgeApi {
    private final String apiKey;

    public CurseforgeApi(String apiKey) {
        this.apiKey = apiKey;
    }

    /** download-url 接口的回包：{"data": "<url>"}。 */
    private static class DownloadUrlResponse {
        String data;
    }

    /**
     * 把 CurseForge zip 装进实例目录。没有 API key 或任何一步失败都抛 IOException。
     *
     * @return manifest 里的主加载器；认不出时为 null
     */
    public ModLoader installCurseforgeZip(File zip, File instanceDestination) throws IOException {
        // The key is checked before the zip is opened, so without a key nothing is downloaded or
        // extracted.
        if (!Tools.isValidString(apiKey)) throw new IOException("没有 CurseForge API key，下不了模组");
        try (ZipFile zf = new ZipFile(zip)) {
            // A manifest that parses to null, or that lacks the minecraft section, fails later
            // with a NullPointerException, which the catch below turns into an IOException.
            CurseManifest manifest = Tools.GLOBAL_GSON.fromJson(
                    Tools.read(ZipUtils.getEntryStream(zf, "manifest.json")), CurseManifest.class);
            if (manifest.files != null) {
                File modsDir = new File(instanceDestination, "mods");
                for (CurseManifest.CurseFile file : manifest.files) {
                    String url = getDownloadUrl(file.projectID, file.fileID);
                    // The file name is the last path segment of the URL: ".../456/jei-1.20.1.jar"
                    // is saved as mods/jei-1.20.1.jar. Files download one at a time, and a failure
                    // partway through keeps the files that are already saved.
                    String name = url.substring(url.lastIndexOf('/') + 1);
                    Tools.downloadFile(url, new File(modsDir, name).getAbsolutePath());
                }
            }
            // If the manifest names no overrides folder, "overrides" is used; zipExtract adds the
            // trailing slash.
            String overridesDir = manifest.overrides != null ? manifest.overrides : "overrides";
            ZipUtils.zipExtract(zf, overridesDir, instanceDestination);
            return loaderOf(manifest);
        } catch (RuntimeException e) {
            throw new IOException("CurseForge 整合包装不上", e);
        }
    }

    /** 问 CurseForge 要一个文件的下载地址。 */
    private String getDownloadUrl(int projectID, int fileID) throws IOException {
        URL url = new URL("https://api.curseforge.com/v1/mods/" + projectID + "/files/" + fileID + "/download-url");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestProperty("x-api-key", apiKey);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // Any status other than 200 stops the whole install; the message names the project and
            // file ids.
            if (code != 200) throw new IOException("CurseForge 返回 " + code + "（" + projectID + "/" + fileID + "）");
            DownloadUrlResponse response = Tools.GLOBAL_GSON.fromJson(
                    Tools.read(conn.getInputStream()), DownloadUrlResponse.class);
            if (response == null || response.data == null)
                throw new IOException("CurseForge 没给下载地址（" + projectID + "/" + fileID + "）");
            return response.data;
        } finally {
            // The disconnect is in finally, so the connection is released on success, on a bad
            // status and on a parse error.
            conn.disconnect();
        }
    }

    /**
     * 取 manifest 的主加载器（第一个 primary，否则第一个）。
     * "forge-47.2.0" → Forge 47.2.0；neoforge 也按 Forge（0），fabric = 1，quilt = 2；认不出返回 null。
     */
    public static ModLoader loaderOf(CurseManifest manifest) {
        // If manifest.minecraft is null this throws a NullPointerException. Through
        // installCurseforgeZip that becomes an IOException, but a direct caller of this public
        // method gets the raw exception.
        CurseManifest.CurseModLoader[] loaders = manifest.minecraft.modLoaders;
        if (loaders == null || loaders.length == 0) return null;
        CurseManifest.CurseModLoader primary = null;
        for (CurseManifest.CurseModLoader cml : loaders) {
            // The first entry flagged primary wins, so [fabric, forge (primary)] picks forge. If
            // none is flagged, the first entry is used.
            if (cml.primary) { primary = cml; break; }
        }
        if (primary == null) primary = loaders[0];
        // The null check on primary also covers a null element at the head of the array.
        if (primary == null || primary.id == null) return null;

        int dashIndex = primary.id.indexOf('-');
        // Ids with no dash, or that start with one, such as "forge" or "-47", are rejected.
        if (dashIndex <= 0) return null;
        // The id is split at its first dash: "forge-47.2.0" gives "forge" and "47.2.0".
        // Locale.ROOT makes "Forge" match on any device locale.
        String loaderType = primary.id.substring(0, dashIndex).toLowerCase(Locale.ROOT);
        String loaderVersion = primary.id.substring(dashIndex + 1);
        String mcVersion = manifest.minecraft.version;
        switch (loaderType) {
            case "forge":
            // NeoForge gets Forge's code 0, so getVersionId names its folder
            // "<mc>-forge-<version>".
            case "neoforge": return new ModLoader(0, loaderVersion, mcVersion);
            case "fabric":   return new ModLoader(1, loaderVersion, mcVersion);
            case "quilt":    return new ModLoader(2, loaderVersion, mcVersion);
            default:         return null;
        }
    }
}
