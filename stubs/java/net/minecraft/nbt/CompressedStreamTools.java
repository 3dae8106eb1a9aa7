// Stand-in for Minecraft 1.7.10's CompressedStreamTools: binary NBT (named root compound), raw or gzip.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedStreamTools {

    /** readCompressed: a gzip stream holding one root compound; the stream is closed. */
    public static NBTTagCompound func_74796_a(InputStream in) throws IOException {
        try (DataInputStream d = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return func_152456_a(d, new NBTSizeTracker(Long.MAX_VALUE));
        }
    }

    /** compress: the compound as gzip-compressed bytes. */
    public static byte[] func_74798_a(NBTTagCompound tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(bytes)))) {
            func_74800_a(tag, d);
        }
        return bytes.toByteArray();
    }

    /** decompress: gzip-compressed bytes back to the compound, within the size limit. */
    public static NBTTagCompound func_152457_a(byte[] data, NBTSizeTracker size) throws IOException {
        try (DataInputStream d = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(data))))) {
            return func_152456_a(d, size);
        }
    }

    /** read: an uncompressed root compound (type 10, a name, the payload). */
    public static NBTTagCompound func_152456_a(DataInput in, NBTSizeTracker size) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (NBTTagCompound) NBTBase.read(type, in, 0, size);
    }

    /** write: the compound as an uncompressed root compound with an empty name. */
    public static void func_74800_a(NBTTagCompound tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        tag.write(out);
    }
}
