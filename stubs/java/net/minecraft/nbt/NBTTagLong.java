// Stand-in for Minecraft 1.7.10's NBTTagLong: a long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagLong extends NBTBase.NBTPrimitive {
    private final long data;

    public NBTTagLong(long data) {
        this.data = data;
    }

    byte id() { return 4; }

    void write(DataOutput out) throws IOException { out.writeLong(data); }

    long asLong() { return data; }

    public NBTBase func_74737_b() { return new NBTTagLong(data); }

    public boolean equals(Object o) { return o instanceof NBTTagLong && data == ((NBTTagLong) o).data; }

    public int hashCode() { return Long.hashCode(data); }

    public String toString() { return "" + data + "L"; }
}
