// Stand-in for Minecraft 1.7.10's NBTTagDouble: a double tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagDouble extends NBTBase.NBTPrimitive {
    private final double data;

    public NBTTagDouble(double data) {
        this.data = data;
    }

    byte id() { return 6; }

    void write(DataOutput out) throws IOException { out.writeDouble(data); }

    long asLong() { return (long) Math.floor(data); }

    public NBTBase func_74737_b() { return new NBTTagDouble(data); }

    public boolean equals(Object o) { return o instanceof NBTTagDouble && Double.compare(data, ((NBTTagDouble) o).data) == 0; }

    public int hashCode() { return Double.hashCode(data); }

    public String toString() { return "" + data + "d"; }
}
