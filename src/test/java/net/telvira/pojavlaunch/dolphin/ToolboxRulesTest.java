/*
 * Checks the rules behind the toolbox by calling its helpers directly, without the UI: how
 * FilePlacer sorts files, how LocalModpackImporter names instances and builds version ids, how
 * ServerList writes addresses, how Nbt reads and writes tags, how SeedInfo falls back between
 * layouts, and how DiagnoseEngine ranks and merges findings. Before each test, Tools' folders are
 * set from the Robolectric app and profiles are loaded; after it, profiles are reloaded and the
 * install_modpack progress is cleared. Test files are written under Tools.DIR_DATA.
 */
package net.telvira.pojavlaunch.dolphin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kdt.mcgui.ProgressLayout;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.telvira.pojavlaunch.TestApp;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules behind the toolbox: file kinds, instance names, loader ids, addresses, NBT, seeds, diagnosis. */
@RunWith(RobolectricTestRunner.class)
public class ToolboxRulesTest {
    @Before
    public void dirs() {
        // Must run first, because f() and LauncherProfiles rely on the folders it sets.
        Tools.initContextConstants(RuntimeEnvironment.getApplication());
        LauncherProfiles.load();
    }

    @After
    public void reset() {
        // Reloading drops profile entries that a test put only in memory.
        LauncherProfiles.load();
        ProgressLayout.clearProgress("install_modpack");
    }

    private static File f(String p) { return new File(Tools.DIR_DATA, p); }

    @Test
    public void detectOrder() throws Exception {
        // manifest.json marks a modpack even when level.dat and pack.mcmeta are also present.
        assertEquals("modpack", FilePlacer.detect(TestApp.zip(f("a.zip"), "level.dat", "", "pack.mcmeta", "", "manifest.json", "{}")));
        // level.dat at the root beats pack.mcmeta, and a data pack's pack.mcmeta inside a world
        // does not make it a resource pack.
        assertEquals("save", FilePlacer.detect(TestApp.zip(f("b.zip"), "pack.mcmeta", "", "level.dat", "")));
        assertEquals("save", FilePlacer.detect(TestApp.zip(f("w.zip"), "level.dat", "", "region/r.0.0.mca", "", "datapacks/p/pack.mcmeta", "")));
        // A shaders folder beats pack.mcmeta.
        assertEquals("shader", FilePlacer.detect(TestApp.zip(f("c.zip"), "pack.mcmeta", "", "shaders/x.vsh", "")));
        // A level.dat only in a subfolder loses to pack.mcmeta at the root.
        assertEquals("resourcepack", FilePlacer.detect(TestApp.zip(f("d.zip"), "w/level.dat", "", "pack.mcmeta", "")));
        assertEquals("unknown", FilePlacer.detect(TestApp.zip(f("e.zip"), "readme.txt", "")));
        // A file that is not a zip is unknown.
        assertEquals("unknown", FilePlacer.detect(TestApp.write(f("x.txt"), "")));
    }

    @Test
    public void instanceNames() {
        // P is taken by a folder and P_2 by a profile, so the first free name is P_3.
        new File(Tools.DIR_GAME_HOME, "custom_instances/P").mkdirs();
        LauncherProfiles.mainProfileJson.profiles.put("P_2", new MinecraftProfile());
        assertEquals("P_3", LocalModpackImporter.safeInstanceName("P"));
        // The name is trimmed and each run of characters such as slash, colon, space or star
        // becomes one underscore: " a/b: c*d " gives a_b_c_d.
        assertEquals("a_b_c_d", LocalModpackImporter.safeInstanceName(" a/b: c*d "));
        // A blank name falls back to modpack.
        assertEquals("modpack", LocalModpackImporter.safeInstanceName(" "));
    }

    private static String curseVersion(String loaders) throws Exception {
        // Installs a CurseForge-style pack holding only a manifest and returns the version id of
        // the profile it creates.
        File z = TestApp.zip(f("cf.zip"), "manifest.json", "{\"minecraft\":{\"version\":\"1.21\",\"modLoaders\":" + loaders + "}}");
        return LocalModpackImporter.install(RuntimeEnvironment.getApplication(), z, "cf", "curseforge").lastVersionId;
    }

    @Test
    public void curseforgeFallbackLoaderIds() throws Exception {
        // The primary loader is used even though it is listed second; for neoforge-21.0.1 the
        // expected id is 1.21-forge-21.0.1.
        assertEquals("1.21-forge-21.0.1", curseVersion("[{\"id\":\"fabric-0.1\"},{\"id\":\"neoforge-21.0.1\",\"primary\":true}]"));
        // A loader id with no version part leaves the plain Minecraft version.
        assertEquals("1.21", curseVersion("[{\"id\":\"forge\"}]"));
    }

    @Test
    public void serverAddresses() {
        // A trailing colon gets the default port; a port out of range is kept as given; an address
        // with several colons is left as is; null gives an empty string.
        assertEquals("h:25565", ServerList.normalizeIp("h:"));
        assertEquals("h:99999", ServerList.normalizeIp("h:99999"));
        assertEquals("::1", ServerList.normalizeIp("::1"));
        assertEquals("", ServerList.normalizeIp(null));
        // prettyIp keeps a port other than the default.
        assertEquals("h:25570", ServerList.prettyIp("h:25570"));
    }

    @Test
    public void nbtRoundTrip() throws Exception {
        Nbt.Compound c = new Nbt.Compound(), in = new Nbt.Compound();
        Nbt.ListTag l = new Nbt.ListTag(Nbt.T_STRING);
        l.items.add("x");
        in.put("s", "ü");
        List<Object> scalars = Arrays.asList((byte) 1, (short) 2, 3, 4L, 5f, 6d);
        // One entry per number type; the key is "k" plus the value's text.
        for (Object o : scalars) c.put("k" + o, o);
        c.put("ba", new byte[]{7});
        c.put("ia", new int[]{8});
        c.put("la", new long[]{9});
        c.put("list", l);
        c.put("c", in);
        // A list with no element type must still read back as an empty list.
        c.put("empty", new Nbt.ListTag());
        Nbt.writeGzip(f("x.dat"), c);
        Nbt.Compound r = Nbt.readGzip(f("x.dat"));
        // Key order is compared as well as the set of keys.
        assertEquals(new ArrayList<>(c.keySet()), new ArrayList<>(r.keySet()));
        for (Object o : scalars) assertEquals(o, r.get("k" + o));
        assertArrayEquals(new byte[]{7}, (byte[]) r.get("ba"));
        assertArrayEquals(new int[]{8}, (int[]) r.get("ia"));
        assertArrayEquals(new long[]{9}, (long[]) r.get("la"));
        Nbt.ListTag rl = (Nbt.ListTag) r.get("list");
        assertEquals(Nbt.T_STRING, rl.type);
        assertEquals("x", rl.stringAt(0, null));
        assertEquals(in, r.get("c"));
        assertEquals(0, ((Nbt.ListTag) r.get("empty")).size());
    }

    @Test
    public void nbtStringsAreModifiedUtf8() throws Exception {
        File game = f("game.dat"), ours = f("ours.dat");
        // Written with DataOutputStream.writeUTF as NBT strings are: modified UTF-8, where NUL
        // takes two bytes and the emoji is stored as two 3-byte surrogates. A root compound with
        // an empty name holds one string tag and ends with an end tag of 0.
        try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(game)))) {
            o.writeByte(Nbt.T_COMPOUND);
            o.writeUTF("");
            o.writeByte(Nbt.T_STRING);
            o.writeUTF("name");
            o.writeUTF("世界🌍\0");
            o.writeByte(0);
        }
        Nbt.Compound r = Nbt.readGzip(game);
        assertEquals("世界🌍\0", r.get("name"));
        Nbt.writeGzip(ours, r);
        // Writing the read tags again must give the same bytes as the file written above.
        assertArrayEquals(new GZIPInputStream(new FileInputStream(game)).readAllBytes(),
                new GZIPInputStream(new FileInputStream(ours)).readAllBytes());
    }

    @Test
    public void seedFallbacks() throws Exception {
        Nbt.Compound root = new Nbt.Compound(), d = new Nbt.Compound(), wg = new Nbt.Compound(), sp = new Nbt.Compound();
        Nbt.ListTag pos = new Nbt.ListTag(Nbt.T_INT);
        pos.items.addAll(Arrays.asList(1, 2, 3));
        // The newer layout: the seed sits under WorldGenSettings and the spawn in a list under
        // spawn.pos.
        wg.put("seed", 42L);
        sp.put("pos", pos);
        d.put("WorldGenSettings", wg);
        d.put("spawn", sp);
        root.put("Data", d);
        Nbt.writeGzip(f("w1/level.dat"), root);
        SeedInfo s = SeedInfo.read(f("w1"));
        assertEquals(Long.valueOf(42), s.seed);
        assertEquals("1, 2, 3", s.spawnText());
        // root still holds d, so w2 gets the older layout with only SpawnX; the missing Y and Z
        // show as 64 and 0, and there is no seed.
        d.clear();
        d.put("SpawnX", 5);
        Nbt.writeGzip(f("w2/level.dat"), root);
        s = SeedInfo.read(f("w2"));
        assertNull(s.seed);
        assertEquals("5, 64, 0", s.spawnText());
        // A world folder with no level.dat gives null.
        assertNull(SeedInfo.read(f("w3")));
    }

    @Test
    public void diagnoseOrdersAndMerges() throws Exception {
        File g = f("g");
        // The crash report is older than the log, and "Timed out" appears in both files.
        TestApp.write(new File(g, "crash-reports/c.txt"), "Invalid session\nTimed out\nStackOverflowError").setLastModified(1_000_000);
        TestApp.write(new File(g, "logs/latest.log"), "Address already in use\nat x Timed out here\nNoSuchMethodError: y").setLastModified(2_000_000);
        DiagnoseEngine.Result r = DiagnoseEngine.analyze(g);
        List<String> ids = new ArrayList<>();
        for (DiagnoseEngine.Problem p : r.problems) ids.add(p.id);
        // The test pins the engine's ranking of the five problems; the two "Timed out" hits merge
        // into one watchdog problem.
        assertEquals("[nosuchmethod, stack_overflow, watchdog, port, realms]", ids.toString());
        DiagnoseEngine.Problem w = r.problems.get(2);
        // The merged problem counts both hits and keeps the newer file, latest.log, with the line
        // that matched there as its sample.
        assertEquals("2 latest.log at x Timed out here", w.count + " " + w.file + " " + w.sample);
        assertEquals(2, r.scanned);
        // The headline is the first problem in the ranked list.
        assertEquals("nosuchmethod", r.headline().id);
    }
}
