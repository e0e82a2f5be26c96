/*
 * Tracks the long tasks running now as a set of string keys. Every method is synchronized.
 * Submitting a key twice counts it once, and clearing a key that isn't there does nothing.
 */
package net.telvira.pojavlaunch.progresskeeper;

import java.util.HashSet;
import java.util.Set;

/** The long tasks running now, by key. */
public final class ProgressKeeper {
    private static final Set<String> TASKS = new HashSet<>();

    private ProgressKeeper() {}

    public static synchronized void submitProgress(String key) { TASKS.add(key); }

    public static synchronized void clearProgress(String key) { TASKS.remove(key); }

    public static synchronized int getTaskCount() { return TASKS.size(); }
}
