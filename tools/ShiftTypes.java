import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: moves the resource apk that aapt packed back to the ids of the committed R.java.
 * <p>
 * aapt keeps type 0x01 for attr, while R.java gives it to color, so public.xml pins every type one
 * up. This drops the empty attr type from resources.arsc, numbers the other types one down, and
 * moves every reference to them, in resources.arsc and in each binary XML, down by one type.
 * Usage: java tools/ShiftTypes.java packed.ap_ resources.ap_
 */
public final class ShiftTypes {

    public static void main(String[] args) throws IOException {
        try (ZipFile in = new ZipFile(args[0]);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data = in.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("resources.arsc")) data = table(data);
                else if (entry.getName().endsWith(".xml") && data.length > 8 && data[0] == 3) xml(data);
                ZipEntry copy = new ZipEntry(entry.getName());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    private static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A reference to one of this package's types past attr, one type down. */
    private static int down(int ref) {
        return (ref >>> 24) == 0x7f && ((ref >> 16) & 0xff) >= 2 ? ref - 0x10000 : ref;
    }

    /** Res_value at pos: references (1), attributes (2) and dynamic references (7) move down. */
    private static void value(ByteBuffer b, int pos) {
        int type = b.get(pos + 3);
        if (type == 1 || type == 2 || type == 7) b.putInt(pos + 4, down(b.getInt(pos + 4)));
    }

    private static void xml(byte[] data) {
        ByteBuffer b = wrap(data);
        for (int pos = b.getShort(2); pos < data.length; pos += b.getInt(pos + 4)) {
            if (b.getShort(pos) != 0x0102) continue;   // only start tags carry attributes
            int ext = pos + b.getShort(pos + 2);
            int first = ext + b.getShort(ext + 8);
            int size = b.getShort(ext + 10);
            for (int i = 0; i < b.getShort(ext + 12); i++) value(b, first + i * size + 12);
        }
    }

    private static byte[] table(byte[] data) {
        ByteBuffer in = wrap(data);
        ByteBuffer out = wrap(new byte[data.length]);
        int pkg = in.getShort(2) + in.getInt(in.getShort(2) + 4);   // after the global string pool
        out.put(data, 0, pkg);
        int typeStrings = pkg + in.getInt(pkg + 268);
        // Package header, then the type string pool without its first string, "attr".
        out.put(data, pkg, typeStrings - pkg);
        int count = in.getInt(typeStrings + 8);
        int header = in.getShort(typeStrings + 2);
        int poolStart = out.position();
        out.put(data, typeStrings, header);
        out.putInt(poolStart + 4, in.getInt(typeStrings + 4) - 4);
        out.putInt(poolStart + 8, count - 1);
        out.putInt(poolStart + 20, in.getInt(typeStrings + 20) - 4);
        if (in.getInt(typeStrings + 24) != 0) out.putInt(poolStart + 24, in.getInt(typeStrings + 24) - 4);
        int rest = typeStrings + header + 4;
        out.put(data, rest, typeStrings + in.getInt(typeStrings + 4) - rest);
        int end = pkg + in.getInt(pkg + 4);
        for (int pos = typeStrings + in.getInt(typeStrings + 4); pos < end; pos += in.getInt(pos + 4)) {
            int type = in.getShort(pos);
            boolean typed = type == 0x0201 || type == 0x0202;
            if (typed && data[pos + 8] == 1) continue;   // attr's own chunks
            int at = out.position();
            out.put(data, pos, in.getInt(pos + 4));
            if (typed) out.put(at + 8, (byte) (data[pos + 8] - 1));
            if (type == 0x0201) entries(out, at);
        }
        int removed = data.length - out.position();
        out.putInt(4, data.length - removed);
        out.putInt(pkg + 4, end - pkg - removed);
        out.putInt(pkg + 276, in.getInt(pkg + 276) - 4);   // key strings come after the shorter pool
        byte[] result = new byte[out.position()];
        System.arraycopy(out.array(), 0, result, 0, result.length);
        return result;
    }

    /** Moves the references in the entries of the type chunk at pos: values, style parents and items. */
    private static void entries(ByteBuffer b, int pos) {
        int count = b.getInt(pos + 12);
        int start = pos + b.getInt(pos + 16);
        int offsets = pos + b.getShort(pos + 2);
        for (int i = 0; i < count; i++) {
            int offset = b.getInt(offsets + i * 4);
            if (offset == -1) continue;
            int entry = start + offset;
            if ((b.getShort(entry + 2) & 1) == 0) {
                value(b, entry + b.getShort(entry));
                continue;
            }
            b.putInt(entry + 8, down(b.getInt(entry + 8)));
            int map = entry + b.getShort(entry);
            for (int j = 0; j < b.getInt(entry + 12); j++) {
                b.putInt(map + j * 12, down(b.getInt(map + j * 12)));
                value(b, map + j * 12 + 4);
            }
        }
    }
}
