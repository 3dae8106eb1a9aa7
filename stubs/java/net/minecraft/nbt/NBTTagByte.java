// Stand-in for Minecraft 1.7.10's NBTTagByte: a byte tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagByte extends NBTBase.NBTPrimitive {
    private final byte data;

    public NBTTagByte(byte data) {
        this.data = data;
    }

    byte id() { return 1; }

    void write(DataOutput out) throws IOException { out.writeByte(data); }

    long asLong() { return data; }

    public NBTBase func_74737_b() { return new NBTTagByte(data); }

    public boolean equals(Object o) { return o instanceof NBTTagByte && data == ((NBTTagByte) o).data; }

    public int hashCode() { return Byte.hashCode(data); }

    public String toString() { return "" + data + "b"; }
}
