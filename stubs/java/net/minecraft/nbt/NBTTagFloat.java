// Stand-in for Minecraft 1.7.10's NBTTagFloat: a float tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagFloat extends NBTBase.NBTPrimitive {
    private final float data;

    public NBTTagFloat(float data) {
        this.data = data;
    }

    byte id() { return 5; }

    void write(DataOutput out) throws IOException { out.writeFloat(data); }

    long asLong() { return (long) Math.floor(data); }

    public NBTBase func_74737_b() { return new NBTTagFloat(data); }

    public boolean equals(Object o) { return o instanceof NBTTagFloat && Float.compare(data, ((NBTTagFloat) o).data) == 0; }

    public int hashCode() { return Float.hashCode(data); }

    public String toString() { return "" + data + "f"; }
}
