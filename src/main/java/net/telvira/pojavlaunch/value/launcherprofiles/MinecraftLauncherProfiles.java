package net.telvira.pojavlaunch.value.launcherprofiles;

import java.util.HashMap;
import java.util.Map;

/** The root of launcher_profiles.json: profiles by key. */
public class MinecraftLauncherProfiles {
    public Map<String, MinecraftProfile> profiles = new HashMap<>();
}
