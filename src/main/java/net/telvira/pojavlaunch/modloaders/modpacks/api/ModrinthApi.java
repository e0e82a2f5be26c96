/*
 * Installs a Modrinth .mrpack into an instance folder. installMrpack reads modrinth.index.json and
 * derives the loader from its dependencies through loaderOf before anything is written. It then
 * downloads each file the client can use to its declared path, and extracts overrides followed by
 * client-overrides. Runtime errors from malformed or unexpected JSON are rewrapped as IOException.
 */
package net.telvira.pojavlaunch.modloaders.modpacks.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.utils.ZipUtils;

/**
 * Modrinth 整合包（.mrpack）的安装：按 modrinth.index.json 下载文件，再解 overrides。
 */
public class ModrinthApi {

    public ModrinthApi() {}

    /**
     * 把 mrpack 装进实例目录。
     *
     * @return dependencies 里写的加载器；缺游戏版本或加载器时返回 null（此时什么都不装）
     */
    public ModLoader installMrpack(File zip, File instanceDestination) throws IOException {
        try (ZipFile zf = new ZipFile(zip)) {
            JsonObject index = JsonParser.parseString(
                    Tools.read(ZipUtils.getEntryStream(zf, "modrinth.index.json"))).getAsJsonObject();

            ModLoader loader = loaderOf(index.getAsJsonObject("dependencies"));
            // The loader is checked first, so a pack whose loader is not recognized leaves the
            // disk untouched.
            if (loader == null) return null;

            if (index.has("files")) {
                for (JsonElement e : index.getAsJsonArray("files")) {
                    JsonObject file = e.getAsJsonObject();
                    // 标了客户端不支持的文件不下
                    JsonObject env = file.getAsJsonObject("env");
                    // Only a client value of "unsupported" is skipped. Files with no env, no
                    // client entry, or "required" or "optional" are downloaded.
                    if (env != null && env.has("client")
                            && "unsupported".equals(env.get("client").getAsString())) continue;
                    // Only the first listed URL is used; the others are never tried.
                    String url = file.getAsJsonArray("downloads").get(0).getAsString();
                    String path = file.get("path").getAsString();
                    // The path is relative to the instance folder: "mods/sodium.jar" ends up at
                    // <instance>/mods/sodium.jar.
                    Tools.downloadFile(url, new File(instanceDestination, path).getAbsolutePath());
                }
            }
            ZipUtils.zipExtract(zf, "overrides", instanceDestination);
            // client-overrides is extracted second, so a file found in both folders ends up with
            // the client-overrides copy.
            ZipUtils.zipExtract(zf, "client-overrides", instanceDestination);
            return loader;
        } catch (RuntimeException e) {
            throw new IOException("modrinth.index.json 读不懂", e);
        }
    }

    /** 从 dependencies 里认加载器：forge/neoforge = 0，fabric-loader = 1，quilt-loader = 2。 */
    private static ModLoader loaderOf(JsonObject deps) {
        // Without a "minecraft" key this returns null, even when a loader is listed.
        if (deps == null || !deps.has("minecraft")) return null;
        String mc = deps.get("minecraft").getAsString();
        // The order of the checks decides which loader wins when several are listed: forge, then
        // neoforge, fabric-loader, quilt-loader. {"minecraft":"1.20.1","fabric-loader":"0.15.7"}
        // gives type 1.
        if (deps.has("forge")) return new ModLoader(0, deps.get("forge").getAsString(), mc);
        if (deps.has("neoforge")) return new ModLoader(0, deps.get("neoforge").getAsString(), mc);
        if (deps.has("fabric-loader")) return new ModLoader(1, deps.get("fabric-loader").getAsString(), mc);
        if (deps.has("quilt-loader")) return new ModLoader(2, deps.get("quilt-loader").getAsString(), mc);
        return null;
    }
}
