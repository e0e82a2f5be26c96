package com.kdt.mcgui;

import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;

/** Progress of the launcher's long tasks. */
public final class ProgressLayout {
    private ProgressLayout() {}

    /** Ends the task with this key. */
    public static void clearProgress(String key) { ProgressKeeper.clearProgress(key); }
}
