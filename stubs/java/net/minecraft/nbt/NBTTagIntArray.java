// Stand-in for Minecraft 1.7.10's NBTTagIntArray: an int array tag, shown as [1,2,3] in NBT text.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class NBTTagIntArray extends NBTBase {
    private final int[] data;

    public NBTTagIntArray(int[] data) {
        this.data = data;
    }

    byte id() { return 11; }

    void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    /** The ints themselves. */
    public int[] func_150302_c() { return data; }

    public NBTBase func_74737_b() { return new NBTTagIntArray(data.clone()); }

    public boolean equals(Object o) { return o instanceof NBTTagIntArray && Arrays.equals(data, ((NBTTagIntArray) o).data); }

    public int hashCode() { return Arrays.hashCode(data); }

    public String toString() {
        StringBuilder b = new StringBuilder("[");
        // No trailing comma here, unlike 1.7.10's, which shows the ints as [1,2,3,].
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append(']').toString();
    }
}
