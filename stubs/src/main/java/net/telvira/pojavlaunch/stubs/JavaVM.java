// Stand-in for the Java VM that runs the game and installer jars on the device. The real VM is a
// native host program that is not rebuilt here; this one only writes the argument list it was given
// as the game's log, DIR_GAME_HOME/latestlog.txt, so the launch and the installer can be followed.
package net.telvira.pojavlaunch.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.telvira.pojavlaunch.Tools;

public final class JavaVM {
    private JavaVM() {}

    /** "Runs" the VM with these arguments; returns its exit code. */
    public static int launch(List<String> args) throws IOException {
        File log = new File(Tools.DIR_GAME_HOME, "latestlog.txt");
        log.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write(("Java VM stand-in started with:\n" + String.join("\n", args) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return 0;
    }
}
