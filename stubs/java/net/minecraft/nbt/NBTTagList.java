// Stand-in for Minecraft 1.7.10's NBTTagList: a list of tags of one type, shown as [0:a,1:b] in NBT text.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NBTTagList extends NBTBase {
    private final List<NBTBase> tags = new ArrayList<NBTBase>();
    /** The element type; 0 while nothing has been added. */
    private byte type;

    byte id() { return 9; }

    byte elementType() { return type; }

    void write(DataOutput out) throws IOException {
        out.writeByte(tags.isEmpty() ? 0 : type);
        out.writeInt(tags.size());
        for (NBTBase t : tags) t.write(out);
    }

    /** appendTag: a tag of another type than the list's is not added. */
    public void func_74742_a(NBTBase tag) {
        // Null is dropped silently here, and so is a tag of another type. The game's appendTag
        // reads the id at once, so null fails there, and it prints a warning to standard error for
        // a mismatch.
        if (tag == null) return;
        if (type == 0) type = tag.id();
        else if (type != tag.id()) return;
        tags.add(tag);
    }

    /** removeTag: takes out and returns the tag at i. */
    public NBTBase func_74744_a(int i) {
        return tags.remove(i);
    }

    /** tagCount */
    public int func_74745_c() {
        return tags.size();
    }

    /** getCompoundTagAt: an empty compound when i is out of range or not a compound. */
    public NBTTagCompound func_150305_b(int i) {
        NBTBase t = i >= 0 && i < tags.size() ? tags.get(i) : null;
        return t instanceof NBTTagCompound ? (NBTTagCompound) t : new NBTTagCompound();
    }

    /** getStringTagAt: the string, the text of another tag, or "" when i is out of range. */
    public String func_150307_f(int i) {
        if (i < 0 || i >= tags.size()) return "";
        NBTBase t = tags.get(i);
        return t instanceof NBTTagString ? ((NBTTagString) t).func_150285_a_() : t.toString();
    }

    public NBTBase func_74737_b() {
        NBTTagList l = new NBTTagList();
        l.type = type;
        for (NBTBase t : tags) l.tags.add(t.func_74737_b());
        return l;
    }

    public boolean equals(Object o) {
        return o instanceof NBTTagList && tags.equals(((NBTTagList) o).tags);
    }

    public int hashCode() { return tags.hashCode(); }

    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < tags.size(); i++) b.append(i == 0 ? "" : ",").append(i).append(':').append(tags.get(i));
        return b.append(']').toString();
    }
}
