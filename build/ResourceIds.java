// Build step: gives every resource in the packaged resources.ap_ the id that R.java names.
// Debian's aapt always makes type 0x01 'attr', so its ids cannot match R.java; this rewrites the
// resource table (type ids, the type-name pool, entry order, every reference) and the binary XML
// files, and fails when a resource has no R id, an R id has no resource, or a reference points
// nowhere. Run by pom.xml as: java -cp target/classes build/ResourceIds.java target/resources.ap_
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ResourceIds {
    private final Map<String, Integer> ids = new HashMap<>();
    private final Map<Integer, Integer> remap = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        ResourceIds build = new ResourceIds();
        for (Class<?> type : Class.forName("org.mivelio.evangelion.R").getDeclaredClasses())
            for (Field field : type.getDeclaredFields())
                build.ids.put(type.getSimpleName() + "/" + field.getName(), field.getInt(null));
        Map<ZipEntry, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) files.put(entry, in.readAllBytes());
        }
        for (Map.Entry<ZipEntry, byte[]> file : files.entrySet())
            if (file.getKey().getName().equals("resources.arsc")) file.setValue(build.table(file.getValue()));
        for (Map.Entry<ZipEntry, byte[]> file : files.entrySet())
            if (file.getKey().getName().endsWith(".xml") && u16(buffer(file.getValue()), 0) == 0x0003)
                build.xml(buffer(file.getValue()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<ZipEntry, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey().getName());
                byte[] data = file.getValue();
                if (file.getKey().getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCompressedSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.write(apk, bytes.toByteArray());
        System.out.println("Resource ids now match R.java: " + build.remap.size() + " resources.");
    }

    private static ByteBuffer buffer(byte[] data) { return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN); }
    private static int u16(ByteBuffer b, int at) { return b.getShort(at) & 0xffff; }

    private byte[] table(byte[] data) throws Exception {
        ByteBuffer b = buffer(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = u16(b, 2);
        out.write(data, 0, at);
        while (at < data.length) {
            int size = b.getInt(at + 4);
            if (u16(b, at) == 0x0200) out.write(pack(ByteBuffer.wrap(data, at, size).slice().order(ByteOrder.LITTLE_ENDIAN)));
            else out.write(data, at, size);
            at += size;
        }
        for (Map.Entry<String, Integer> id : ids.entrySet())
            if (!remap.containsValue(id.getValue())) throw new Exception("R id has no resource: " + id.getKey());
        byte[] result = out.toByteArray();
        buffer(result).putInt(4, result.length);
        return result;
    }

    private byte[] pack(ByteBuffer b) throws Exception {
        int header = u16(b, 2);
        List<String> types = strings(b, b.getInt(268)), keys = strings(b, b.getInt(276));
        int keyStart = b.getInt(276), chunks = keyStart + b.getInt(keyStart + 4);
        // First pass: each old id's name, and from R its new type id and entry index.
        Map<Integer, Integer> newType = new HashMap<>();
        Map<Integer, Integer> count = new HashMap<>();
        for (int at = chunks; at < b.limit(); at += b.getInt(at + 4)) {
            if (u16(b, at) != 0x0201) continue;
            int type = b.get(at + 8) & 0xff, entries = b.getInt(at + 12), start = at + b.getInt(at + 16);
            if ((b.get(at + 9) & 1) != 0) throw new Exception("Sparse resource types are not supported.");
            for (int index = 0; index < entries; index++) {
                int offset = b.getInt(at + u16(b, 2 + at) + 4 * index);
                if (offset == -1) continue;
                String name = types.get(type - 1) + "/" + keys.get(b.getInt(start + offset + 4));
                Integer id = ids.get(name);
                if (id == null) throw new Exception("Resource has no R id: " + name);
                remap.put(0x7f000000 | type << 16 | index, id);
                newType.put(type, id >>> 16 & 0xff);
                count.merge(id >>> 16 & 0xff, (id & 0xffff) + 1, Math::max);
            }
        }
        String[] names = new String[newType.size()];
        for (Map.Entry<Integer, Integer> type : newType.entrySet()) {
            if (type.getValue() < 1 || type.getValue() > names.length || names[type.getValue() - 1] != null)
                throw new Exception("R's type ids are not 1.." + names.length + ".");
            names[type.getValue() - 1] = types.get(type.getKey() - 1);
        }
        // Second pass: renumber, reorder and re-reference each type's chunks, in R's type order.
        TreeMap<Integer, ByteArrayOutputStream> ordered = new TreeMap<>();
        for (int at = chunks; at < b.limit(); at += b.getInt(at + 4)) {
            int kind = u16(b, at), size = b.getInt(at + 4), type = b.get(at + 8) & 0xff;
            Integer target = newType.get(type);
            if (target == null) {
                if (b.getInt(at + 12) != 0) throw new Exception("Type without R ids: " + types.get(type - 1));
                continue;
            }
            int head = u16(b, at + 2), entries = b.getInt(at + 12), fresh = count.get(target);
            int data = kind == 0x0202 ? head + 4 * entries : b.getInt(at + 16);
            int[] slots = new int[fresh];
            java.util.Arrays.fill(slots, kind == 0x0202 ? 0 : -1);
            for (int index = 0; index < entries; index++) {
                int value = b.getInt(at + head + 4 * index);
                Integer id = remap.get(0x7f000000 | type << 16 | index);
                if (id != null) slots[id & 0xffff] = value;
                else if (kind == 0x0201 && value != -1) throw new Exception("Unnamed entry in " + types.get(type - 1));
            }
            ByteBuffer chunk = ByteBuffer.allocate(head + 4 * fresh + size - data).order(ByteOrder.LITTLE_ENDIAN);
            chunk.put(b.duplicate().position(at).limit(at + head));
            for (int slot : slots) chunk.putInt(slot);
            chunk.put(b.duplicate().position(at + data).limit(at + size));
            chunk.putInt(4, chunk.capacity()).put(8, (byte) (int) target).putInt(12, fresh);
            if (kind == 0x0201) {
                chunk.putInt(16, head + 4 * fresh);
                for (int slot : slots) if (slot != -1) entry(chunk, head + 4 * fresh + slot);
            }
            ordered.computeIfAbsent(target, t -> new ByteArrayOutputStream()).write(chunk.array());
        }
        byte[] typePool = pool(names);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(typePool);
        body.write(b.array(), b.arrayOffset() + keyStart, chunks - keyStart);
        for (ByteArrayOutputStream chunk : ordered.values()) chunk.writeTo(body);
        ByteBuffer out = ByteBuffer.allocate(header + body.size()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(b.duplicate().position(0).limit(header)).put(body.toByteArray());
        out.putInt(4, out.capacity()).putInt(268, header).putInt(272, names.length)
                .putInt(276, header + typePool.length).putInt(280, keys.size());
        if (header >= 288) out.putInt(284, 0);
        return out.array();
    }

    /** Remaps the references of one entry: its value, or a bag's parent, keys and values. */
    private void entry(ByteBuffer b, int at) throws Exception {
        int size = u16(b, at);
        if ((u16(b, at + 2) & 1) == 0) { value(b, at + size); return; }
        b.putInt(at + 8, id(b.getInt(at + 8)));
        for (int index = 0, count = b.getInt(at + 12); index < count; index++) {
            int map = at + size + 12 * index;
            b.putInt(map, id(b.getInt(map)));
            value(b, map + 4);
        }
    }

    private void value(ByteBuffer b, int at) throws Exception {
        int type = b.get(at + 3) & 0xff;
        if (type == 0x01 || type == 0x02) b.putInt(at + 4, id(b.getInt(at + 4)));
    }

    private int id(int old) throws Exception {
        if (old >>> 24 != 0x7f) return old;
        Integer id = remap.get(old);
        if (id == null) throw new Exception(String.format("Reference points nowhere: 0x%08x", old));
        return id;
    }

    private void xml(ByteBuffer b) throws Exception {
        for (int at = u16(b, 2); at < b.limit(); at += b.getInt(at + 4)) {
            if (u16(b, at) == 0x0180) for (int i = at + 8; i < at + b.getInt(at + 4); i += 4) b.putInt(i, id(b.getInt(i)));
            if (u16(b, at) != 0x0102) continue;
            int ext = at + u16(b, at + 2), start = u16(b, ext + 8), width = u16(b, ext + 10);
            for (int index = 0, count = u16(b, ext + 12); index < count; index++) value(b, ext + start + width * index + 12);
        }
    }

    private static List<String> strings(ByteBuffer b, int at) {
        List<String> out = new ArrayList<>();
        boolean utf8 = (b.getInt(at + 16) & 0x100) != 0;
        int count = b.getInt(at + 8), start = at + b.getInt(at + 20);
        for (int index = 0; index < count; index++) {
            int p = start + b.getInt(at + u16(b, at + 2) + 4 * index);
            if (utf8) {
                p += (b.get(p) & 0x80) != 0 ? 2 : 1;
                int length = b.get(p) & 0xff;
                if ((length & 0x80) != 0) length = (length & 0x7f) << 8 | (b.get(++p) & 0xff);
                out.add(new String(b.array(), b.arrayOffset() + p + 1, length, StandardCharsets.UTF_8));
            } else {
                int length = u16(b, p);
                if ((length & 0x8000) != 0) { length = (length & 0x7fff) << 16 | u16(b, p + 2); p += 2; }
                out.add(new String(b.array(), b.arrayOffset() + p + 2, 2 * length, StandardCharsets.UTF_16LE));
            }
        }
        return out;
    }

    /** A UTF-16 string pool of short names. */
    private static byte[] pool(String[] names) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteBuffer head = ByteBuffer.allocate(28 + 4 * names.length).order(ByteOrder.LITTLE_ENDIAN);
        head.putShort((short) 1).putShort((short) 28).putInt(0).putInt(names.length).putInt(0).putInt(0)
                .putInt(28 + 4 * names.length).putInt(0);
        for (String name : names) {
            head.putInt(text.size());
            text.write(name.length() & 0xff);
            text.write(name.length() >> 8);
            text.writeBytes(name.getBytes(StandardCharsets.UTF_16LE));
            text.write(0);
            text.write(0);
        }
        while (text.size() % 4 != 0) text.write(0);
        ByteBuffer out = ByteBuffer.allocate(head.capacity() + text.size()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(head.array()).put(text.toByteArray()).putInt(4, out.capacity());
        return out.array();
    }
}
