/*
 * Stores one account as a JSON file named after its username in the accounts folder under the data
 * directory. save writes every field with the shared Gson, and load reads it back. load returns
 * null instead of throwing for a blank name, a missing file, or a file that can't be read or
 * parsed.
 */
package net.telvira.pojavlaunch.value;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.telvira.pojavlaunch.Tools;

/** A logged-in account, saved as JSON under DIR_DATA/accounts/<username>.json. */
public class MinecraftAccount {
    public String username;
    public String accessToken;
    public String clientToken;
    public String profileId;
    public boolean isLittleSkin;
    public String apiRoot;
    public long expiresAt;
    public boolean isDemo;

    private static File fileOf(String username) {
        return new File(Tools.DIR_DATA, "accounts/" + username + ".json");
    }

    public void save() throws IOException {
        // The file is picked by the current username, so saving after a rename writes a new file
        // and leaves the old one in place.
        File f = fileOf(username);
        // The accounts folder is created on the first save.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(Tools.GLOBAL_GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The saved account of that name, or null. */
    public static MinecraftAccount load(String username) {
        if (!Tools.isValidString(username)) return null;
        File f = fileOf(username);
        if (!f.isFile()) return null;
        try {
            // Read failures and JSON errors both give null, the same as a missing file.
            return Tools.GLOBAL_GSON.fromJson(Tools.read(new FileInputStream(f)), MinecraftAccount.class);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
