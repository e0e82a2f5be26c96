/*
 * Holds a modpack's loader type code, loader version and game version, and turns them into the
 * folder name of the installed version. A code other than 0, 1 or 2 gives null.
 */
package net.telvira.pojavlaunch.modloaders.modpacks.api;

/**
 * 整合包要用的加载器：类型（0 = Forge，1 = Fabric，2 = Quilt）、加载器版本和游戏版本。
 */
public class ModLoader {
    public final int type;
    public final String version;
    public final String mcVersion;

    public ModLoader(int type, String version, String mcVersion) {
        this.type = type;
        this.version = version;
        this.mcVersion = mcVersion;
    }

    /** 装好后版本目录的名字，给 profile 的 lastVersionId 用。 */
    public String getVersionId() {
        switch (type) {
            // For example, Forge "47.2.0" on "1.20.1" gives "1.20.1-forge-47.2.0", and Fabric
            // "0.15.7" gives "fabric-loader-0.15.7-1.20.1".
            case 0: return mcVersion + "-forge-" + version;
            case 1: return "fabric-loader-" + version + "-" + mcVersion;
            case 2: return "quilt-loader-" + version + "-" + mcVersion;
            default: return null;
        }
    }
}
