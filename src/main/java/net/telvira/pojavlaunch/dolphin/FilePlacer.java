/*
 * Classifies a local file as a mod, resource pack, shader pack, save, modpack or unknown, using
 * its suffix and the names of its zip entries, then places it under a game directory. detect reads
 * only entry names, never their contents. targetDir and kindLabel map a kind to a subfolder and a
 * display label. place either copies the file into the matching folder under a name that does not
 * clash, or, for saves, extracts the subtree holding level.dat into a fresh saves folder.
 * queryDisplayName and copyUriToCache turn a content Uri into a local copy that the other methods
 * then work on.
 */
package net.telvira.pojavlaunch.dolphin;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.utils.ZipUtils;

/**
 * 识别本地文件类型 → 放进实例的 gamedir 对应子目录。
 *  mod      → mods/
 *  资源包   → resourcepacks/
 *  光影     → shaderpacks/
 *  整合包   → 不在这里硬放，交给独立的整合包导入
 *  存档     → saves/<存档名>/（解出 level.dat 所在那一层）
 *
 * 判型靠「文件名后缀 + zip 内典型文件」，不做内容校验也不下载——就是纯本地搬运。
 */
public final class FilePlacer {
    private static final String LOG_TAG = "DclPlacer";

    /**
     * Kind strings returned by detect and accepted by targetDir, kindLabel and place; callers
     * compare them with equals.
     */
    public static final String KIND_MOD         = "mod";
    public static final String KIND_RESOURCEPACK = "resourcepack";
    public static final String KIND_SHADER       = "shader";
    public static final String KIND_SAVE         = "save";
    public static final String KIND_MODPACK       = "modpack";
    public static final String KIND_UNKNOWN       = "unknown";

    private FilePlacer() {}

    /**
     * 根据后缀 + zip 内典型文件判型（最多看前 4000 个条目）。
     *  .jar/.jar.disabled                                    → mod
     *  .zip/.mrpack 且含 modrinth.index.json/manifest.json   → modpack
     *  含 level.dat 且它在包根                                 → save
     *  含 shaders/ 下 .fsh/.vsh/.glsl/.json                  → shader
     *  含 pack.mcmeta                                        → resourcepack
     *  含 level.dat（在子目录里）                              → save
     *  其余                                                  → unknown
     */
    public static String detect(File file) {
        // The suffix test uses the file's own name, so callers must pass a file whose name ends in
        // the original extension. Names ending in .jar or .jar.disabled count as mods without the
        // file being opened.
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jar") || name.endsWith(".jar.disabled")) return KIND_MOD;
        // Anything that is not .zip or .mrpack is reported as unknown without being read.
        if (!name.endsWith(".zip") && !name.endsWith(".mrpack")) return KIND_UNKNOWN;

        try (ZipFile zip = new ZipFile(file)) {
            boolean hasPackMcMeta = false;
            boolean hasShaderPack = false;
            boolean hasLevelDat   = false;
            // Set only by an entry named exactly level.dat (any case), meaning it has no folder
            // prefix and sits at the archive root.
            boolean hasRoot       = false; // level.dat 是否直接在包根目录
            Enumeration<? extends ZipEntry> entries = zip.entries();
            int fileCount = 0, limit = 4_000;
            while (entries.hasMoreElements()) {
                // The counter is checked before an entry is read, so at most 4000 entries are
                // examined; larger archives are classified from their first 4000 only.
                if (fileCount++ >= limit) break;
                ZipEntry e = entries.nextElement();
                String n = e.getName();
                // A world's own folders (region/, datapacks/) don't make it nested; only where
                // level.dat lies counts.
                if (n.equalsIgnoreCase("level.dat")) hasRoot = true; // level.dat 在包根

                String lower = n.toLowerCase(Locale.ROOT);
                // Modpack markers return at once, but only at the root, because equals needs the
                // whole entry name. "sub/manifest.json" does not match.
                if (lower.equals("modrinth.index.json") || lower.equals("manifest.json")) {
                    return KIND_MODPACK; // 整合包，不在这里放
                }
                // endsWith accepts pack.mcmeta at any depth, e.g. "MyPack/pack.mcmeta".
                if (lower.endsWith("pack.mcmeta")) hasPackMcMeta = true;
                // The shaders/ folder must be at the archive root: "Pack/shaders/final.fsh" does
                // not set the flag.
                if (lower.startsWith("shaders/")
                        && (lower.endsWith(".fsh") || lower.endsWith(".vsh")
                        || lower.endsWith(".glsl") || lower.endsWith(".json"))) {
                    hasShaderPack = true;
                }
                if (lower.endsWith("level.dat")) hasLevelDat = true;
            }

            // level.dat 在包根：存档
            if (hasLevelDat && hasRoot) return KIND_SAVE;
            if (hasShaderPack) return KIND_SHADER;
            if (hasPackMcMeta && !hasShaderPack) return KIND_RESOURCEPACK;
            // level.dat 在子目录里，也当存档
            if (hasLevelDat) return KIND_SAVE;
            return KIND_UNKNOWN;
        } catch (Throwable t) {
            Log.w(LOG_TAG, "读压缩包失败：" + file.getName(), t);
            return KIND_UNKNOWN;
        }
    }

    /** 该种类对应的目标子目录（相对 gameDir）；整合包/未知返回 null。 */
    public static File targetDir(File gameDir, String kind) {
        // Modpack and unknown map to null, which place turns into an IOException.
        switch (kind) {
            case KIND_MOD:         return new File(gameDir, "mods");
            case KIND_RESOURCEPACK: return new File(gameDir, "resourcepacks");
            case KIND_SHADER:      return new File(gameDir, "shaderpacks");
            case KIND_SAVE:        return new File(gameDir, "saves");
            default:               return null;
        }
    }

    /** 给进度/Toast 用的中文标签。 */
    public static String kindLabel(String kind) {
        switch (kind) {
            case KIND_MOD:          return "模组";
            case KIND_RESOURCEPACK: return "资源包";
            case KIND_SHADER:       return "光影";
            case KIND_SAVE:         return "存档";
            case KIND_MODPACK:      return "整合包";
            default:                return "认不出来";
        }
    }

    /**
     * 把已判型的 src 放进 gameDir 对应目录。mod/资源包/光影直接拷贝；
     * 存档把 zip 解到 saves/<存档名>/。返回放好的路径；失败抛 IOException。
     * displayName 用来做存档夹名（去后缀）和冲突改名。
     */
    public static File place(File gameDir, File src, String displayName, String kind) throws IOException {
        if (KIND_SAVE.equals(kind)) {
            File saves = new File(gameDir, "saves");
            // Strips the last extension and collapses each run of \ / : * ? " < > | into one
            // underscore. For example, "My:World.zip" becomes "My_World".
            String folderName = stripExt(displayName).replaceAll("[\\\\/:*?\"<>|]+", "_").trim();
            // Catches empty and all-dot names. "..zip" strips to ".", which would resolve to saves
            // itself, so it is replaced with a fixed name.
            if (folderName.matches("\\.*")) folderName = "世界";
            File dst = new File(saves, folderName);
            // Adds _2, _3… until the folder is free: if "World" exists, the save goes to
            // "World_2".
            int n = 2; while (dst.exists()) { dst = new File(saves, folderName + "_" + n); n++; }
            // A false result from mkdirs is accepted when the folder already exists as a
            // directory.
            if (!dst.mkdirs() && !dst.isDirectory())
                throw new IOException("建不了存档目录");
            // 定位 level.dat 所在的前缀，解到新目录
            String prefix;
            try (ZipFile zf = new ZipFile(src)) {
                // The folder holding level.dat decides which part of the archive is extracted into
                // dst.
                prefix = findLevelDatPrefix(zf);
                ZipUtils.zipExtract(zf, prefix, dst);
            }
            return dst;
        }
        File dir = targetDir(gameDir, kind);
        // Reached for modpack or unknown; the IOException is what the caller shows to the user.
        if (dir == null) throw new IOException("不知道该放哪");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("建不了目录：" + dir.getName());
        String fileName = fileNameOf(displayName);
        File dst = new File(dir, fileName);
        if (dst.exists()) {
            String base = stripExt(fileName), ext = fileName.substring(base.length());
            int n = 2;
            // Inserts a counter before the extension: an existing "Sodium.jar" makes the copy
            // "Sodium (2).jar", then "Sodium (3).jar".
            while (dst.exists()) { dst = new File(dir, base + " (" + n + ")" + ext); n++; }
        }
        // The loop above guarantees dst does not exist yet, so copyFile creates a new file and
        // never overwrites an existing one.
        copyFile(src, dst);
        return dst;
    }

    /** 找包里 level.dat 所在目录（相对包根，以 '/' 结尾；根目录则 ""）。 */
    private static String findLevelDatPrefix(ZipFile zf) {
        // Returns the first match in entry order. A root level.dat gives "". "MyWorld/level.dat"
        // gives "MyWorld/", keeping the entry's original case even though matching ignores case.
        Enumeration<? extends ZipEntry> entries = zf.entries();
        while (entries.hasMoreElements()) {
            String n = entries.nextElement().getName();
            String lower = n.toLowerCase(Locale.ROOT);
            if (lower.equals("level.dat")) return "";
            if (lower.endsWith("/level.dat")) return n.substring(0, n.length() - "level.dat".length());
        }
        // With no level.dat at all, the whole archive is extracted from the root.
        return ""; // 兜底全部当根目录解
    }

    /** 显示名转成单层文件名：分隔符换成 '_'，"."/".." 之类前面补 '_'。 */
    private static String fileNameOf(String displayName) {
        // Flattens any path into one name: "a/b.jar" becomes "a_b.jar", and ".." becomes "_..", so
        // the result cannot point at the folder or its parent.
        String name = displayName.replaceAll("[\\\\/]", "_");
        if (name.matches("\\.*")) name = "_" + name;
        return name;
    }

    static String stripExt(String name) {
        // Only the last dot counts, and a leading dot is not treated as an extension: "a.tar.gz"
        // becomes "a.tar", and ".hidden" stays unchanged.
        int i = name.lastIndexOf('.');
        return i > 0 ? name.substring(0, i) : name;
    }

    /** ContentResolver 取显示名（带 «lastSegment» 兜底），来自 OpenableColumns。 */
    public static String queryDisplayName(Context ctx, Uri uri) {
        // Any failure in the query is swallowed. The fallback is the Uri's last path segment, then
        // "file", which has no suffix and so detects as unknown.
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0 && !c.isNull(idx)) return c.getString(idx);
            }
        } catch (Throwable ignored) { }
        String last = uri.getLastPathSegment();
        return last != null ? last : "file";
    }

    /** 把 Uri 内容同步拷贝到缓存文件。 */
    public static File copyUriToCache(Context ctx, Uri uri, String tag) throws IOException {
        File cacheDir = Tools.DIR_CACHE;
        if (cacheDir != null && !cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("建不了缓存目录");
        }
        // The tag plus the current time in milliseconds makes the file name; callers rename the
        // copy if they need the original suffix.
        File out = new File(cacheDir, tag + "_" + System.currentTimeMillis());
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // ContentResolver.openInputStream can return null, which is turned into an
            // IOException.
            if (in == null) throw new IOException("打不开这个文件");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            }
        }
        return out;
    }

    static void copyFile(File src, File dst) throws IOException {
        // Truncates dst if it already exists; place only calls this with a fresh path.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }
}
