/*
 * Reads one named entry, or extracts a folder of entries, from a ZipFile the caller has opened.
 * The caller also closes it.
 */
package net.telvira.pojavlaunch.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reading and extracting zip entries. */
public final class ZipUtils {
    private ZipUtils() {}

    public static InputStream getEntryStream(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        // A missing entry becomes an IOException that names the entry, rather than a null stream.
        if (e == null) throw new IOException("zip 里没有 " + name);
        return zip.getInputStream(e);
    }

    /**
     * Extracts the entries under prefix into dest with the prefix stripped. A prefix without a
     * trailing '/' names a folder ("overrides" takes "overrides/..."); "" takes everything.
     */
    public static void zipExtract(ZipFile zip, String prefix, File dest) throws IOException {
        // "overrides" becomes "overrides/", so an entry such as "overrides2/x" is not matched.
        if (!prefix.isEmpty() && !prefix.endsWith("/")) prefix = prefix + "/";
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            String name = e.getName();
            // Entries outside the prefix are skipped, and so is the folder entry itself
            // ("overrides/"), which would otherwise map to dest.
            if (!name.startsWith(prefix) || name.length() == prefix.length()) continue;
            File out = new File(dest, name.substring(prefix.length()));
            // Directory entries only create folders. For a file, its parent folders are created
            // first, because the zip may not list them as entries.
            if (e.isDirectory()) { out.mkdirs(); continue; }
            out.getParentFile().mkdirs();
            // Existing files are overwritten. Data is copied in 32 KB chunks until read returns
            // -1.
            try (InputStream in = zip.getInputStream(e); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[32768];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }
        }
    }
}
