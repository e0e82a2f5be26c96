/*
 * Reads a world folder's gzip-compressed level.dat through Nbt into a small value holder, then
 * formats its seed and spawn for display. read is the only way to get an instance. It tries
 * several key layouts for the seed and the spawn, and leaves a field at its default when no layout
 * matches. A missing file or any read error yields null instead of an exception.
 */
package net.telvira.pojavlaunch.dolphin;

import java.io.File;

public final class SeedInfo {

    /**
     * Boxed so that null can mean no seed was found; seedText turns that null into an empty
     * string.
     */
    public Long seed;
    public String version = "";
    public String levelName = "";
    /**
     * Holds x, y, z once set; stays null when neither spawn layout is present.
     */
    public int[] spawn;
    public long lastPlayed = 0L;

    private SeedInfo() {}

    public static SeedInfo read(File worldDir) {
        if (worldDir == null) return null;
        File lvl = new File(worldDir, "level.dat");
        if (!lvl.isFile()) return null;
        try {
            Nbt.Compound root = Nbt.readGzip(lvl);
            Object dataObj = root.get("Data");
            // Uses the Data compound when there is one, otherwise reads the keys straight from the
            // root.
            Nbt.Compound data = (dataObj instanceof Nbt.Compound) ? (Nbt.Compound) dataObj : root;
            SeedInfo info = new SeedInfo();
            Object seedObj = data.get("Seed");
            // Falls back to the lowercase seed key in these world-gen compounds, taking the first
            // one that holds a number.
            if (!(seedObj instanceof Number)) {
                for (String node : new String[]{"WorldGenSettings", "world_gen_settings", "WorldGenSettingsData"}) {
                    Object n = data.get(node);
                    if (n instanceof Nbt.Compound) {
                        Object s = ((Nbt.Compound) n).get("seed");
                        if (s instanceof Number) { seedObj = s; break; }
                    }
                }
            }
            if (seedObj instanceof Number) info.seed = ((Number) seedObj).longValue();
            Object sx = data.get("SpawnX");
            if (sx instanceof Number) {
                // Only SpawnX is required; a missing SpawnY becomes 64 and a missing SpawnZ
                // becomes 0, so SpawnX=100 alone gives 100, 64, 0.
                info.spawn = new int[]{
                    ((Number) sx).intValue(),
                    data.get("SpawnY") instanceof Number ? ((Number) data.get("SpawnY")).intValue() : 64,
                    data.get("SpawnZ") instanceof Number ? ((Number) data.get("SpawnZ")).intValue() : 0,
                };
            } else {
                Object sp = data.get("spawn");
                if (sp instanceof Nbt.Compound) {
                    Object pos = ((Nbt.Compound) sp).get("pos");
                    // Needs at least three list items; any non-numeric item becomes 0 through
                    // toInt.
                    if (pos instanceof Nbt.ListTag && ((Nbt.ListTag) pos).size() >= 3) {
                        Nbt.ListTag lt = (Nbt.ListTag) pos;
                        info.spawn = new int[]{ toInt(lt.items.get(0)), toInt(lt.items.get(1)), toInt(lt.items.get(2)) };
                    }
                }
            }
            Object ver = data.get("Version");
            if (ver instanceof Nbt.Compound) {
                Object n = ((Nbt.Compound) ver).get("Name");
                if (n instanceof String) info.version = (String) n;
            }
            Object ln = data.get("LevelName");
            if (ln instanceof String) info.levelName = (String) ln;
            Object lp = data.get("LastPlayed");
            if (lp instanceof Number) info.lastPlayed = ((Number) lp).longValue();
            return info;
        } catch (Throwable t) {
            return null;
        }
    }

    private static int toInt(Object o) { return (o instanceof Number) ? ((Number) o).intValue() : 0; }

    public String seedText()  { return seed == null ? "" : String.valueOf(seed); }
    public String spawnText() {
        // Returns an empty string when spawn is unset, so callers can show a blank field.
        if (spawn == null || spawn.length < 3) return "";
        return spawn[0] + ", " + spawn[1] + ", " + spawn[2];
    }

    /**
     * Appends the given seed text as-is after the page's seed fragment key.
     */
    public static String chunkbaseUrl(String seed) {
        return "https://www.chunkbase.com/apps/seed-map#seed=" + seed;
    }
}
