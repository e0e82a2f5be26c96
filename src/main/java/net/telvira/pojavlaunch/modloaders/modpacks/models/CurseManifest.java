/*
 * Gson fills these public fields by name from manifest.json. Any field missing from the JSON keeps
 * its default: null, 0 or false. So overrides and files may be null, and a loader without
 * "primary" reads as false.
 */
package net.telvira.pojavlaunch.modloaders.modpacks.models;

/**
 * CurseForge 整合包里 manifest.json 的 Gson 模型（只含用到的字段）。
 */
public class CurseManifest {
    public CurseMinecraft minecraft;
    public String overrides;
    public CurseFile[] files;

    /** "minecraft" 段：游戏版本和加载器列表。 */
    public static class CurseMinecraft {
        public String version;
        public CurseModLoader[] modLoaders;
    }

    /** 一个加载器，id 形如 "forge-47.2.0"。 */
    public static class CurseModLoader {
        public String id;
        public boolean primary;
    }

    /** 要下载的一个模组文件。 */
    public static class CurseFile {
        public int projectID;
        public int fileID;
    }
}
