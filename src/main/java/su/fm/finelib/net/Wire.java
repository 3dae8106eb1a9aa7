/*
 * Helpers that read and write strings, string lists, varints and length-prefixed UTF-8 text on
 * Netty ByteBufs, and that pack a body as one op byte, an int holding the uncompressed length,
 * then a Deflate stream. The unpack methods start at that int, so the caller must read the op byte
 * first. The cap on the declared length is MAX_BODY unless one is passed in.
 */
package su.fm.finelib.net;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Wire {

    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, the default cap on the declared uncompressed size.
     */
    public static final int MAX_BODY = 16 * 1024 * 1024;

    protected Wire() {}

    public static void str(ByteBuf out, String s) {
        // Null is written as an empty string, so it reads back as "" and not null.
        ByteBufUtils.writeUTF8String(out, s == null ? "" : s);
    }

    public static String str(ByteBuf in) {
        return ByteBufUtils.readUTF8String(in);
    }

    public static void strs(ByteBuf out, List<String> list) {
        // The count is a varint with the same limit of 5 that strs(ByteBuf) reads it with.
        ByteBufUtils.writeVarInt(out, list.size(), 5);
        for (String s : list) str(out, s);
    }

    public static List<String> strs(ByteBuf in) {
        int n = ByteBufUtils.readVarInt(in, 5);
        // A negative count or one above 100,000 throws before anything is allocated.
        if (n < 0 || n > 100_000) throw new IllegalArgumentException("bad list size " + n);
        // Capacity starts at no more than 1024, so a large declared count such as 100,000 does not
        // allocate ahead of strings that may never arrive.
        List<String> list = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) list.add(str(in));
        return list;
    }

    public static void varint(ByteBuf out, int v) {
        ByteBufUtils.writeVarInt(out, v, 5);
    }

    public static int varint(ByteBuf in) {
        return ByteBufUtils.readVarInt(in, 5);
    }

    /**
     * Unlike str, the length prefix is a plain 4-byte int.
     */
    public static void text(ByteBuf out, String s) {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.writeBytes(b);
    }

    public static String text(ByteBuf in) {
        int n = in.readInt();
        // The length must fit in the bytes left: n = 10 with 4 readable throws before the array is
        // made.
        if (n < 0 || n > in.readableBytes()) throw new IllegalArgumentException("bad text size " + n);
        byte[] b = new byte[n];
        in.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public static ByteBuf pack(byte op, ByteBuf body) {
        // Reading the body moves its reader index to the end.
        byte[] raw = new byte[body.readableBytes()];
        body.readBytes(raw);
        return packBytes(op, raw);
    }

    public static ByteBuf packed(byte op, String json) {
        return packBytes(op, json.getBytes(StandardCharsets.UTF_8));
    }

    private static ByteBuf packBytes(byte op, byte[] raw) {
        Deflater d = new Deflater(6);
        d.setInput(raw);
        d.finish();
        // The starting size is a guess of raw.length / 3 + 64; the stream grows as needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(raw.length / 3 + 64);
        byte[] buf = new byte[8192];
        // finish() was already called, so the loop drains 8 KiB at a time until the deflater
        // reports finished.
        while (!d.finished()) {
            int n = d.deflate(buf);
            bytes.write(buf, 0, n);
        }
        d.end();
        ByteBuf out = Unpooled.buffer();
        out.writeByte(op);
        // The raw length lets inflate size its output exactly and check it against the cap before
        // inflating.
        out.writeInt(raw.length);
        out.writeBytes(bytes.toByteArray());
        return out;
    }

    public static ByteBuf unpack(ByteBuf in) throws DataFormatException {
        return unpack(in, MAX_BODY);
    }

    public static ByteBuf unpack(ByteBuf in, int max) throws DataFormatException {
        return Unpooled.wrappedBuffer(inflate(in, max));
    }

    public static String unpacked(ByteBuf in) throws DataFormatException {
        return new String(inflate(in, MAX_BODY), StandardCharsets.UTF_8);
    }

    private static byte[] inflate(ByteBuf in, int max) throws DataFormatException {
        int size = in.readInt();
        // A negative size or one above max is rejected as a DataFormatException.
        if (size < 0 || size > max) throw new DataFormatException("bad size " + size);
        // Every byte left after the size is taken as compressed input.
        byte[] packed = new byte[in.readableBytes()];
        in.readBytes(packed);
        Inflater inf = new Inflater();
        inf.setInput(packed);
        byte[] raw = new byte[size];
        int at = 0;
        while (at < size && !inf.finished()) {
            int n = inf.inflate(raw, at, size - at);
            // With no output and no input left (a truncated stream) or a dictionary needed, the
            // loop would never advance, so it stops.
            if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
            at += n;
        }
        inf.end();
        // A short stream is returned as a shorter array with no error: a declared 100 with 60
        // inflated gives 60 bytes.
        return at == size ? raw : Arrays.copyOf(raw, at);
    }
}
