// Stand-in for Minecraft 1.7.10's NBTBase: the root of the NBT tag types, with the binary reader.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class NBTBase {

    /** Type id in the binary format (1 byte .. 11 int array). */
    abstract byte id();

    /** The payload of the tag, without its id and name. */
    abstract void write(DataOutput out) throws IOException;

    /** copy: a deep copy. */
    public abstract NBTBase func_74737_b();

    /** Reads the payload of a tag of the given type. */
    static NBTBase read(byte id, DataInput in, int depth, NBTSizeTracker size) throws IOException {
        // Any tag nested deeper than 512 is refused, whatever its type, so even a single number
        // inside a compound at depth 512 throws here.
        if (depth > 512) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (id) {
            case 1: size.add(8); return new NBTTagByte(in.readByte());
            case 2: size.add(16); return new NBTTagShort(in.readShort());
            case 3: size.add(32); return new NBTTagInt(in.readInt());
            case 4: size.add(64); return new NBTTagLong(in.readLong());
            case 5: size.add(32); return new NBTTagFloat(in.readFloat());
            case 6: size.add(64); return new NBTTagDouble(in.readDouble());
            case 7: {
                int n = in.readInt();
                size.add(32 + 8L * n);
                byte[] b = new byte[n];
                in.readFully(b);
                return new NBTTagByteArray(b);
            }
            case 8: {
                String s = in.readUTF();
                size.add(16 + 16L * s.length());
                return new NBTTagString(s);
            }
            case 9: {
                byte type = in.readByte();
                int n = in.readInt();
                size.add(40 + 32L * n);
                // A list of type 0 that has elements is refused here; the game's reader takes such
                // elements as end tags.
                if (n > 0 && (type < 1 || type > 11)) throw new IOException("Bad NBT list element type " + type);
                NBTTagList l = new NBTTagList();
                for (int i = 0; i < n; i++) l.func_74742_a(read(type, in, depth + 1, size));
                return l;
            }
            case 10: {
                size.add(64);
                NBTTagCompound c = new NBTTagCompound();
                for (byte t; (t = in.readByte()) != 0; ) {
                    if (t < 1 || t > 11) throw new IOException("Bad NBT tag type " + t);
                    String key = in.readUTF();
                    size.add(16 + 16L * key.length());
                    c.func_74782_a(key, read(t, in, depth + 1, size));
                }
                return c;
            }
            case 11: {
                int n = in.readInt();
                size.add(32 + 32L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new NBTTagIntArray(a);
            }
            default: throw new IOException("Bad NBT tag type " + id);
        }
    }

    /** The number tags (byte .. double), readable as any number type. */
    public abstract static class NBTPrimitive extends NBTBase {
        /**
         * The game's number tags have public getters such as func_150287_d and func_150291_c. Here
         * the value comes out only through this package-private asLong, which NBTTagCompound's
         * getters use.
         */
        abstract long asLong();
    }
}
