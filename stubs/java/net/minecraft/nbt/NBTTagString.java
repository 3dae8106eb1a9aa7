// Stand-in for Minecraft 1.7.10's NBTTagString: a string tag, shown quoted in NBT text.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagString extends NBTBase {
    private final String data;

    public NBTTagString(String data) {
        if (data == null) throw new IllegalArgumentException("Empty string not allowed");
        this.data = data;
    }

    byte id() { return 8; }

    void write(DataOutput out) throws IOException { out.writeUTF(data); }

    /** The string itself. */
    public String func_150285_a_() { return data; }

    public NBTBase func_74737_b() { return new NBTTagString(data); }

    public boolean equals(Object o) { return o instanceof NBTTagString && data.equals(((NBTTagString) o).data); }

    public int hashCode() { return data.hashCode(); }

    public String toString() { return quote(data); }

    /** Text in double quotes, with \ and " escaped by a backslash, as JsonToNBT reads it. */
    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
