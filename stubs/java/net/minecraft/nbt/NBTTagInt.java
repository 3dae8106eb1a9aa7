// Stand-in for Minecraft 1.7.10's NBTTagInt: an int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagInt extends NBTBase.NBTPrimitive {
    private final int data;

    public NBTTagInt(int data) {
        this.data = data;
    }

    byte id() { return 3; }

    void write(DataOutput out) throws IOException { out.writeInt(data); }

    long asLong() { return data; }

    public NBTBase func_74737_b() { return new NBTTagInt(data); }

    public boolean equals(Object o) { return o instanceof NBTTagInt && data == ((NBTTagInt) o).data; }

    public int hashCode() { return Integer.hashCode(data); }

    public String toString() { return "" + data + ""; }
}
