/*
 * Loads and saves the game folder's server list, a gzip NBT file whose servers key holds a list of
 * compounds, and normalizes addresses the user types. load turns each compound into a Server and
 * drops entries that have no address. save first copies the old file to a .dclbak backup, then
 * rewrites the whole file from the given list. normalizeIp and prettyIp add and strip the default
 * port 25565, so the stored form and the shown form differ only by that suffix.
 */
package net.telvira.pojavlaunch.dolphin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ServerList {

    public static final class Server {
        public String name = "";
        public String ip = "";
        public boolean acceptTextures = false;
        /**
         * Null when the icon is absent or empty, and in that case save writes no icon key.
         */
        public String icon = null;

        public Server() {}
        public Server(String name, String ip) { this.name = name; this.ip = ip; }
    }

    private static final String FILE_NAME = "servers.dat";

    private ServerList() {}

    public static File fileOf(File gameDir) { return new File(gameDir, FILE_NAME); }

    public static List<Server> load(File gameDir) {
        List<Server> out = new ArrayList<>();
        Nbt.Compound root = Nbt.readGzipOrEmpty(fileOf(gameDir));
        Object arr = root.get("servers");
        // If the servers key is missing or is not a list, load returns an empty list.
        if (!(arr instanceof Nbt.ListTag)) return out;
        Nbt.ListTag list = (Nbt.ListTag) arr;
        for (int i = 0; i < list.size(); i++) {
            Nbt.Compound c = list.compoundAt(i);
            // Skips entries whose compound is empty.
            if (c.isEmpty()) continue;
            Server s = new Server();
            Object n = c.get("name"); s.name = (n instanceof String) ? (String) n : "";
            Object ip = c.get("ip");  s.ip = (ip instanceof String) ? (String) ip : "";
            Object at = c.get("acceptTextures");
            // Only a byte tag counts; any other type leaves acceptTextures false.
            if (at instanceof Byte) s.acceptTextures = ((Byte) at) != 0;
            Object ic = c.get("icon");
            if (ic instanceof String && !((String) ic).isEmpty()) s.icon = (String) ic;
            // Entries with no address are dropped, and a nameless entry uses its address as its
            // name, so ip play.host with no name gets the name play.host.
            if (s.ip.isEmpty()) continue;
            if (s.name.isEmpty()) s.name = s.ip;
            out.add(s);
        }
        return out;
    }

    public static void save(File gameDir, List<Server> servers) throws IOException {
        File f = fileOf(gameDir);
        // The backup is best effort: any failure while copying is swallowed and the save still
        // goes ahead. Each save overwrites the previous backup.
        try {
            if (f.exists()) {
                File bak = new File(gameDir, FILE_NAME + ".dclbak");
                FileInputStream in = new FileInputStream(f);
                FileOutputStream out = new FileOutputStream(bak);
                byte[] buf = new byte[8192];
                int rd; while ((rd = in.read(buf)) > 0) out.write(buf, 0, rd);
                in.close(); out.close();
            }
        } catch (Throwable ignored) {}

        // Builds the file from scratch, so the root gets only the servers key, and each entry gets
        // only these four keys.
        Nbt.Compound root = new Nbt.Compound();
        Nbt.ListTag list = new Nbt.ListTag(Nbt.T_COMPOUND);
        for (Server s : servers) {
            Nbt.Compound c = new Nbt.Compound();
            c.put("name", s.name == null ? "" : s.name);
            c.put("ip",   s.ip   == null ? "" : s.ip);
            // Written as a byte 0 or 1, the only type load accepts for this key.
            c.put("acceptTextures", (byte) (s.acceptTextures ? 1 : 0));
            if (s.icon != null && !s.icon.isEmpty()) c.put("icon", s.icon);
            list.addCompound(c);
        }
        root.put("servers", list);
        Nbt.writeGzip(f, root);
    }

    /**
     * Adds the default port when none is given: 'mc.host' and 'mc.host:' both become
     * 'mc.host:25565'. An address with more than one colon, such as IPv6, comes back only trimmed,
     * and so does any numeric port, whether or not it lies in 1 to 65535.
     */
    public static String normalizeIp(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return s;
        int colon = s.lastIndexOf(':');
        if (colon < 0) return s + ":25565";
        if (s.indexOf(':') != colon) return s;
        String port = s.substring(colon + 1);
        if (port.isEmpty()) return s + "25565";
        // A non-numeric port gets ':25565' added after it, so 'a:x' becomes 'a:x:25565'.
        try {
            int p = Integer.parseInt(port);
            if (p < 1 || p > 65535) return s;
        } catch (NumberFormatException e) { return s + ":25565"; }
        return s;
    }

    /**
     * Strips only the exact six-character ':25565' suffix, so 'mc.host:25565' shows as 'mc.host'
     * and other ports stay visible.
     */
    public static String prettyIp(String ip) {
        if (ip == null) return "";
        if (ip.endsWith(":25565")) return ip.substring(0, ip.length() - 6);
        return ip;
    }
}
