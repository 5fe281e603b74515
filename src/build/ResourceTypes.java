/*
 * Rewrites resource type ids inside an apk and copies every entry, unchanged or rewritten, into a
 * new zip. The main method rewrites the resource table first, because table() sets the static type
 * count that map() and ref() use for every later rewrite, including those in compiled XML entries.
 * Both rewriters walk the binary chunk format in place on little-endian buffers, so sizes and
 * offsets never change and only id bytes are replaced. Each output entry keeps its name and
 * compression method.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step, run as `java ResourceTypes.java in.apk out.apk`: puts the resource types of an apk made by
 * Debian's aapt back at R.java's numbers. aapt 1 always makes attr type 1, so res/values/public.xml pins
 * each type one higher; here type t > 1 becomes t - 1 and attr goes last, in the table's type-name pool,
 * type and type-spec chunks and reference values, and in the reference values of every compiled XML.
 */
public class ResourceTypes {
    /**
     * Number of strings in the package's type-name pool, set by table(); it stays 0 until then, so
     * map(1) would return 0 if called earlier.
     */
    static int types;

    /**
     * Moves type 1 to the last slot and shifts the others down by one; with types = 5, 1 becomes
     * 5, 2 becomes 1 and 5 becomes 4.
     */
    static int map(int type) { return type == 1 ? types : type - 1; }
    /**
     * Rewrites only ids of package 0x7f, replacing bits 16 to 23 (the type byte); with types = 5,
     * 0x7f020003 becomes 0x7f010003 and 0x7f010000 becomes 0x7f050000, while a package 0x01 id is
     * returned as is.
     */
    static int ref(int value) { return value >>> 24 == 0x7f ? (value & 0xff00ffff) | map(value >>> 16 & 0xff) << 16 : value; }
    /**
     * Reads an unsigned 16-bit field, since chunk types and header sizes would turn negative
     * through getShort alone.
     */
    static int u16(ByteBuffer b, int at) { return b.getShort(at) & 0xffff; }
    /**
     * at points to a Res_value: its data type byte sits at +3 and its data at +4; only types 1 and
     * 2, references and attribute references, carry an id to rewrite.
     */
    static void value(ByteBuffer b, int at) { int kind = b.get(at + 3); if (kind == 1 || kind == 2) b.putInt(at + 4, ref(b.getInt(at + 4))); }

    static void table(ByteBuffer b) {
        // Steps over top-level chunks, starting after the table header and moving by each chunk's
        // own size at +4; only package chunks (0x0200) are handled.
        for (int pos = u16(b, 2); pos < b.limit(); pos += b.getInt(pos + 4)) {
            if (u16(b, pos) != 0x0200) continue;
            // 268 is the package header's type-strings field: the 8-byte chunk header, the 4-byte
            // id and the 256-byte name come before it; the pool's string offsets start right after
            // the pool's own header.
            int pool = pos + b.getInt(pos + 268), offsets = pool + u16(b, pool + 2);
            types = b.getInt(pool + 8);
            int[] names = new int[types];
            for (int i = 0; i < types; i++) names[i] = b.getInt(offsets + 4 * i);
            // Names are copied out first so the permutation cannot overwrite a slot that is still
            // to be read; with types = 5 the attr name from slot 0 lands in slot 4 and the name
            // from slot 1 lands in slot 0.
            for (int i = 0; i < types; i++) b.putInt(offsets + 4 * (map(i + 1) - 1), names[i]);
            // Walks the chunks nested in this package, from the end of its header up to the
            // package's total size.
            for (int chunk = pos + u16(b, pos + 2); chunk < pos + b.getInt(pos + 4); chunk += b.getInt(chunk + 4)) {
                int kind = u16(b, chunk);
                // Type-spec (0x0202) and type (0x0201) chunks store their type id as a single byte
                // at +8.
                if (kind == 0x0202 || kind == 0x0201) b.put(chunk + 8, (byte) map(b.get(chunk + 8)));
                if (kind != 0x0201) continue;
                // A type chunk holds its entry count at +12 and the start of its entries at +16;
                // the 4-byte offsets array follows its header.
                int count = b.getInt(chunk + 12), entries = chunk + b.getInt(chunk + 16);
                for (int i = 0; i < count; i++) {
                    int offset = b.getInt(chunk + u16(b, chunk + 2) + 4 * i);
                    // An offset of -1 marks a resource with no value in this configuration.
                    if (offset == -1) continue;
                    int entry = entries + offset, size = u16(b, entry);
                    // Flag bit 1 marks a complex (map) entry; a simple entry has a single
                    // Res_value right after its header of size bytes.
                    if ((u16(b, entry + 2) & 1) == 0) { value(b, entry + size); continue; }
                    // A map entry keeps its parent reference at +8 and its item count at +12.
                    b.putInt(entry + 8, ref(b.getInt(entry + 8)));
                    // Each map item takes 12 bytes: a 4-byte name reference, then an 8-byte
                    // Res_value.
                    for (int m = 0, at = entry + size; m < b.getInt(entry + 12); m++, at += 12) {
                        b.putInt(at, ref(b.getInt(at)));
                        value(b, at + 4);
                    }
                }
            }
        }
    }

    /**
     * Rewrites a compiled XML document in place; it handles two chunk kinds, the resource-id map
     * (0x0180) and start-element chunks (0x0102).
     */
    static void xml(ByteBuffer b) {
        for (int pos = u16(b, 2); pos < b.limit(); pos += b.getInt(pos + 4)) {
            int kind = u16(b, pos), header = u16(b, pos + 2);
            // The resource map is a flat array of 4-byte attribute ids filling the chunk after its
            // header.
            if (kind == 0x0180) for (int at = pos + header; at < pos + b.getInt(pos + 4); at += 4) b.putInt(at, ref(b.getInt(at)));
            if (kind != 0x0102) continue;
            int ext = pos + header;
            // The element extension holds the attribute start at +8, the attribute size at +10 and
            // the count at +12; each attribute's typed value begins 12 bytes in, after its
            // namespace, name and raw-value fields.
            for (int i = 0; i < u16(b, ext + 12); i++) value(b, ext + u16(b, ext + 8) + i * u16(b, ext + 10) + 12);
        }
    }

    public static void main(String[] args) throws IOException {
        try (ZipFile in = new ZipFile(args[0]); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            // The table goes first: it tells how many types there are.
            byte[] resources = in.getInputStream(in.getEntry("resources.arsc")).readAllBytes();
            // Rewrites the resources array in place, so the loop below writes out these same bytes
            // instead of reading the entry a second time.
            table(ByteBuffer.wrap(resources).order(ByteOrder.LITTLE_ENDIAN));
            for (ZipEntry entry : Collections.list(in.entries())) {
                boolean isTable = entry.getName().equals("resources.arsc");
                byte[] data = isTable ? resources : in.getInputStream(entry).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // 0x0003 is the binary XML chunk type; the length check leaves out files too short
                // to hold an 8-byte header, and plain-text XML is copied unchanged.
                if (!isTable && entry.getName().endsWith(".xml") && data.length > 8 && u16(b, 0) == 0x0003) xml(b);
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                // ZipOutputStream needs the size and CRC of a STORED entry before the entry is
                // written; deflated entries get them from the stream.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32(); crc.update(data);
                    copy.setSize(data.length); copy.setCompressedSize(data.length); copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy); out.write(data); out.closeEntry();
            }
        }
    }
}
