/*
 * Converts GZIP-compressed NBT files to and from plain Java values. readGzip checks that the root
 * tag is a compound, skips its name and decodes the payload recursively through readValue and
 * readList. Array and list lengths are bounded, so corrupt data fails with an IOException instead
 * of a huge allocation. writeGzip mirrors this: typeOf picks each value's tag id from its Java
 * class and writeValue emits it, so a tree of the types listed above round-trips. readGzipOrEmpty
 * turns a missing, empty or unreadable file into an empty compound. Numbers are big-endian, as
 * DataInputStream and DataOutputStream use.
 */
package net.telvira.pojavlaunch.dolphin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Minimal, dependency-light Java-edition NBT reader/writer for GZIP-wrapped compound tags.
 *
 * Value model: compound -> Compound (LinkedHashMap&lt;String,Object&gt;, insertion order kept);
 * list -> ListTag; numeric scalars -> boxed Byte/Short/Integer/Long/Float/Double;
 * byte[] / int[] / long[] arrays; String.
 */
public final class Nbt {

    /**
     * Tag ids as they appear in the stream; readValue, typeOf and writeValue all switch on them.
     * T_END also closes a compound when reading, and it means "omit this value" when writing.
     */
    public static final int T_END = 0, T_BYTE = 1, T_SHORT = 2, T_INT = 3, T_LONG = 4,
            T_FLOAT = 5, T_DOUBLE = 6, T_BYTE_ARRAY = 7, T_STRING = 8, T_LIST = 9,
            T_COMPOUND = 10, T_INT_ARRAY = 11, T_LONG_ARRAY = 12;

    private Nbt() {}

    // ---------------------------------------------------------------- reading

    /** Read a GZIP-compressed NBT file -> root compound. Throws IOException on bad data. */
    public static Compound readGzip(File f) throws java.io.IOException {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(
                    new GZIPInputStream(new FileInputStream(f))));
            // The first byte is the root tag id; any id other than a compound is rejected here.
            int type = in.readUnsignedByte();
            if (type != T_COMPOUND) throw new java.io.IOException("根标签不是复合标签：" + type);
            readString(in);               // root name (almost always empty)
            return readPayload(in, T_COMPOUND);
        } finally {
            closeQuietly(in);
        }
    }

    /** Top-level payload; a list is wrapped in a compound under the empty key. */
    private static Compound readPayload(DataInputStream in, int type)
            throws java.io.IOException {
        // readGzip only passes T_COMPOUND. The list branch stores the list under the key "" so
        // that the caller still receives a Compound.
        switch (type) {
            case T_COMPOUND: return (Compound) readValue(in, type);
            case T_LIST: {
                Compound wrap = new Compound();
                wrap.put("", readList(in));
                return wrap;
            }
            default:         throw new java.io.IOException("顶层类型不支持：" + type);
        }
    }

    /**
     * Reads one payload whose tag id is already known. Lists and compounds recurse, so the call
     * depth follows the nesting depth of the data.
     */
    private static Object readValue(DataInputStream in, int type) throws java.io.IOException {
        switch (type) {
            case T_BYTE:   return in.readByte();
            case T_SHORT:  return in.readShort();
            case T_INT:    return in.readInt();
            case T_LONG:   return in.readLong();
            case T_FLOAT:  return in.readFloat();
            case T_DOUBLE: return in.readDouble();
            case T_BYTE_ARRAY: {
                int n = in.readInt();
                // The limit 64 << 20 is 67,108,864 bytes. A negative length read from corrupt data
                // is rejected before any allocation.
                if (n < 0 || n > (64 << 20)) throw new java.io.IOException("字节数组长度离谱：" + n);
                byte[] b = new byte[n]; in.readFully(b); return b;
            }
            case T_STRING: return readString(in);
            case T_LIST:   return readList(in);
            case T_COMPOUND: {
                Compound m = new Compound();
                while (true) {
                    // Each entry is an id byte, then a name, then the payload. An id of T_END ends
                    // the compound and has no name after it.
                    int t = in.readUnsignedByte();
                    if (t == T_END) break;
                    String name = readString(in);
                    Object v = readValue(in, t);
                    if (v != null) m.put(name, v);
                }
                return m;
            }
            case T_INT_ARRAY: {
                int n = in.readInt();
                // The limit 16 << 20 is 16,777,216 elements, which is 64 MiB of ints or 128 MiB of
                // longs once allocated.
                if (n < 0 || n > (16 << 20)) throw new java.io.IOException("整型数组长度离谱：" + n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return a;
            }
            case T_LONG_ARRAY: {
                int n = in.readInt();
                if (n < 0 || n > (16 << 20)) throw new java.io.IOException("长整型数组长度离谱：" + n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return a;
            }
            default: throw new java.io.IOException("不认识的标签类型：" + type);
        }
    }

    private static ListTag readList(DataInputStream in) throws java.io.IOException {
        ListTag l = new ListTag();
        // The element type is read before the count and kept on the ListTag, so an empty list
        // keeps the type it was stored with. A T_END type with a non-zero count fails in
        // readValue's default branch.
        l.type = in.readUnsignedByte();
        int n = in.readInt();
        // The limit 4 << 20 is 4,194,304 elements.
        if (n < 0 || n > (4 << 20)) throw new java.io.IOException("列表长度离谱：" + n);
        for (int i = 0; i < n; i++) {
            Object v = readValue(in, l.type);
            l.items.add(v);
        }
        return l;
    }

    private static String readString(DataInputStream in) throws java.io.IOException {
        // The length prefix is an unsigned 16-bit count of bytes, not of characters, so it is at
        // most 65535. NBT strings are modified UTF-8, which is what readUTF decodes.
        return in.readUTF();
    }

    // ---------------------------------------------------------------- writing

    /** Write a root compound to a GZIP-compressed NBT file (empty root name). */
    public static void writeGzip(File f, Compound root) throws java.io.IOException {
        // Creates missing parent directories. The result of mkdirs is not checked, so a directory
        // that cannot be created surfaces as an exception when the FileOutputStream is opened.
        File dir = f.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(new FileOutputStream(f))));
            // Header: the compound id and an empty root name, followed by the entries and their
            // closing T_END.
            out.writeByte(T_COMPOUND);
            writeString(out, "");
            writeCompoundBody(out, root);
            // Closing the stream flushes the buffer and writes the GZIP trailer; the file is not
            // complete before this, so a failure here reaches the caller.
            out.close();
        } finally {
            // After the explicit close above this has no effect. If an exception came earlier, it
            // releases the file without replacing that exception.
            closeQuietly(out);
        }
    }

    private static void writeCompoundBody(DataOutputStream out, Compound m)
            throws java.io.IOException {
        // Entries are written in the map's insertion order. A null value, or a value of a class
        // that typeOf does not know, is skipped together with its key.
        for (Map.Entry<String, Object> e : m.entrySet()) {
            int t = typeOf(e.getValue());
            if (t == T_END) continue;
            out.writeByte(t);
            writeString(out, e.getKey());
            writeValue(out, t, e.getValue());
        }
        out.writeByte(T_END);
    }

    /**
     * Maps a value to its tag id by Java class. Null and unknown classes give T_END, which
     * writeCompoundBody treats as "skip".
     */
    private static int typeOf(Object o) {
        if (o == null) return T_END;
        if (o instanceof Byte) return T_BYTE;
        if (o instanceof Short) return T_SHORT;
        if (o instanceof Integer) return T_INT;
        if (o instanceof Long) return T_LONG;
        if (o instanceof Float) return T_FLOAT;
        if (o instanceof Double) return T_DOUBLE;
        if (o instanceof byte[]) return T_BYTE_ARRAY;
        if (o instanceof String) return T_STRING;
        if (o instanceof ListTag) return T_LIST;
        if (o instanceof Compound) return T_COMPOUND;
        if (o instanceof int[]) return T_INT_ARRAY;
        if (o instanceof long[]) return T_LONG_ARRAY;
        return T_END;
    }

    /**
     * Each cast relies on type coming from typeOf for the same value. Inside a list, type comes
     * from the list's declared type instead.
     */
    private static void writeValue(DataOutputStream out, int type, Object v)
            throws java.io.IOException {
        switch (type) {
            case T_BYTE:   out.writeByte((Byte) v); break;
            case T_SHORT:  out.writeShort((Short) v); break;
            case T_INT:    out.writeInt((Integer) v); break;
            case T_LONG:   out.writeLong((Long) v); break;
            case T_FLOAT:  out.writeFloat((Float) v); break;
            case T_DOUBLE: out.writeDouble((Double) v); break;
            case T_BYTE_ARRAY: {
                byte[] b = (byte[]) v; out.writeInt(b.length); out.write(b); break;
            }
            case T_STRING: writeString(out, (String) v); break;
            case T_LIST: {
                ListTag l = (ListTag) v;
                // An empty list is written with element id T_END and a count of 0, so nothing
                // follows. The declared type only reaches the file when there are items.
                int lt = l.items.isEmpty() ? T_END : l.type;
                out.writeByte(lt);
                out.writeInt(l.items.size());
                // Every item is written as l.type with no check per item, so each item must be of
                // the class that type implies.
                for (Object o : l.items) writeValue(out, l.type, o);
                break;
            }
            case T_COMPOUND: writeCompoundBody(out, (Compound) v); break;
            case T_INT_ARRAY: {
                int[] a = (int[]) v; out.writeInt(a.length);
                for (int x : a) out.writeInt(x); break;
            }
            case T_LONG_ARRAY: {
                long[] a = (long[]) v; out.writeInt(a.length);
                for (long x : a) out.writeLong(x); break;
            }
            // T_END carries no payload.
            case T_END: default: break;
        }
    }

    private static void writeString(DataOutputStream out, String s)
            throws java.io.IOException {
        // Modified UTF-8, as the game reads it; writeUTF throws before writing anything when the
        // string is too long for the u16 length prefix, and it is then written empty.
        try {
            out.writeUTF(s == null ? "" : s);
        } catch (java.io.UTFDataFormatException tooLong) {
            out.writeShort(0);
        }
    }

    // ---------------------------------------------------------------- model

    /** Ordered compound (String key -> value). */
    public static class Compound extends LinkedHashMap<String, Object> {}

    /** Typed list; element type fixed so an empty list keeps its declared type. */
    public static class ListTag {
        /**
         * Defaults to a list of compounds, the type that addCompound also sets.
         */
        public int type = T_COMPOUND;          // default: list of compounds
        public List<Object> items = new ArrayList<Object>();
        public ListTag() {}
        public ListTag(int type) { this.type = type; }
        public int size() { return items.size(); }
        /**
         * A non-compound item yields a fresh empty Compound rather than null. Changes made to that
         * fresh Compound are not stored in the list.
         */
        public Compound compoundAt(int i) {
            Object o = items.get(i);
            return o instanceof Compound ? (Compound) o : new Compound();
        }
        /**
         * Returns def when the item is not a String, including when it is null.
         */
        public String stringAt(int i, String def) {
            Object o = items.get(i);
            return o instanceof String ? (String) o : def;
        }
        /**
         * Sets the list type to compound on every call. Adding to a list of another type changes
         * how all its existing items are written.
         */
        public void addCompound(Compound c) { type = T_COMPOUND; items.add(c); }
    }

    private static void closeQuietly(Closeable c) {
        // Close failures are ignored, because this runs in finally blocks where an earlier
        // exception should be the one that propagates.
        if (c != null) try { c.close(); } catch (Throwable ignored) { }
    }

    /** Convenience: read gzip NBT or return an empty compound on missing/corrupt file. */
    public static Compound readGzipOrEmpty(File f) {
        // A null, missing or zero-length file returns at once, without opening any stream.
        if (f == null || !f.exists() || f.length() == 0) return new Compound();
        // Any failure gives a new empty compound, whether an EOFException from a truncated stream,
        // an IOException from bad data or a runtime error. Callers therefore cannot tell a corrupt
        // file from an absent one.
        try { return readGzip(f); }
        catch (java.io.EOFException e) { return new Compound(); }
        catch (java.io.IOException e) { return new Compound(); }
        catch (Throwable t) { return new Compound(); }
    }
}
