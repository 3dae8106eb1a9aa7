// Stand-in for Minecraft 1.7.10's NBTTagShort: a short tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagShort extends NBTBase.NBTPrimitive {
    private final short data;

    public NBTTagShort(short data) {
        this.data = data;
    }

    byte id() { return 2; }

    void write(DataOutput out) throws IOException { out.writeShort(data); }

    long asLong() { return data; }

    public NBTBase func_74737_b() { return new NBTTagShort(data); }

    public boolean equals(Object o) { return o instanceof NBTTagShort && data == ((NBTTagShort) o).data; }

    public int hashCode() { return Short.hashCode(data); }

    public String toString() { return "" + data + "s"; }
}
