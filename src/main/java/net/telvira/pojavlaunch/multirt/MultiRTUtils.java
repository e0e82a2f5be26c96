/*
 * Lists the installed Java runtimes by scanning the runtimes folder in the data directory. Each
 * subfolder becomes one Runtime named after it, and plain files are skipped.
 */
package net.telvira.pojavlaunch.multirt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.telvira.pojavlaunch.Tools;

/** The Java runtimes installed under DIR_DATA/runtimes, a folder each. */
public final class MultiRTUtils {
    private MultiRTUtils() {}

    public static List<Runtime> getRuntimes() {
        List<Runtime> out = new ArrayList<>();
        // listFiles returns null if the folder is missing or unreadable, which gives an empty
        // list.
        File[] dirs = new File(Tools.DIR_DATA, "runtimes").listFiles(File::isDirectory);
        if (dirs != null) for (File d : dirs) out.add(new Runtime(d.getName()));
        return out;
    }
}
