// Stand-in for Minecraft 1.7.10's NBTTagByteArray: a byte array tag, so that any binary NBT can be read.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class NBTTagByteArray extends NBTBase {
    private final byte[] data;

    public NBTTagByteArray(byte[] data) {
        this.data = data;
    }

    byte id() { return 7; }

    void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    /** func_150292_c: the bytes. */
    public byte[] func_150292_c() { return data; }

    public NBTBase func_74737_b() { return new NBTTagByteArray(data.clone()); }

    public boolean equals(Object o) { return o instanceof NBTTagByteArray && Arrays.equals(data, ((NBTTagByteArray) o).data); }

    public int hashCode() { return Arrays.hashCode(data); }

    public String toString() { return "[" + data.length + " bytes]"; }
}
