package net.telvira.pojavlaunch.value.launcherprofiles;

/** One entry of launcher_profiles.json. A blank gameDir means the default game folder. */
public class MinecraftProfile {
    public String name;
    public String lastVersionId;
    public String gameDir;
}
