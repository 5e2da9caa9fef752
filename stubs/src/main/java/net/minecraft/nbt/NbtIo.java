// Stand-in for Minecraft's NbtIo: reads and writes NBT in the binary format, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    private static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        Tag tag = readUnnamedTag(in, accounter);
        if (tag instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }

    private static void write(CompoundTag tag, DataOutput out) throws IOException {
        writeUnnamedTag(tag, out);
    }

    private static void writeUnnamedTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            out.writeUTF("");
            tag.write(out);
        }
    }

    private static Tag readUnnamedTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        in.readUTF();
        return readPayload(type, in, accounter);
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        return type == Tag.TAG_END ? EndTag.INSTANCE : readPayload(type, in, accounter);
    }

    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(out);
    }

    private static String readString(DataInput in, NbtAccounter accounter) throws IOException {
        String s = in.readUTF();
        accounter.accountBytes(2L + s.length());
        return s;
    }

    /**
     * Only raw payload bytes count against the quota here (an int costs 4), while Minecraft
     * charges estimated heap sizes (an IntTag costs 12), so more data fits under a given quota.
     */
    static Tag readPayload(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE -> { accounter.accountBytes(1); return ByteTag.valueOf(in.readByte()); }
            case Tag.TAG_SHORT -> { accounter.accountBytes(2); return ShortTag.valueOf(in.readShort()); }
            case Tag.TAG_INT -> { accounter.accountBytes(4); return IntTag.valueOf(in.readInt()); }
            case Tag.TAG_LONG -> { accounter.accountBytes(8); return LongTag.valueOf(in.readLong()); }
            case Tag.TAG_FLOAT -> { accounter.accountBytes(4); return FloatTag.valueOf(in.readFloat()); }
            case Tag.TAG_DOUBLE -> { accounter.accountBytes(8); return DoubleTag.valueOf(in.readDouble()); }
            case Tag.TAG_STRING -> { return StringTag.valueOf(readString(in, accounter)); }
            case Tag.TAG_BYTE_ARRAY -> {
                int n = in.readInt();
                accounter.accountBytes(4L + n);
                byte[] data = new byte[n];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY -> {
                int n = in.readInt();
                accounter.accountBytes(4L + 4L * n);
                int[] data = new int[n];
                for (int i = 0; i < n; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int n = in.readInt();
                accounter.accountBytes(4L + 8L * n);
                long[] data = new long[n];
                for (int i = 0; i < n; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST -> {
                accounter.pushDepth();
                byte elementType = in.readByte();
                int n = in.readInt();
                accounter.accountBytes(5L + 4L * n);
                List<Tag> list = new ArrayList<>(Math.min(n, 1024));
                for (int i = 0; i < n; i++) list.add(readPayload(elementType, in, accounter));
                accounter.popDepth();
                return new ListTag(list, n == 0 ? Tag.TAG_END : elementType);
            }
            case Tag.TAG_COMPOUND -> {
                accounter.pushDepth();
                Map<String, Tag> map = new HashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    accounter.accountBytes(1);
                    String key = readString(in, accounter);
                    map.put(key, readPayload(t, in, accounter));
                }
                accounter.popDepth();
                return new CompoundTag(map);
            }
            default -> throw new IOException("Invalid tag id: " + type);
        }
    }
}
