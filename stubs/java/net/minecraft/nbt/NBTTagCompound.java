// Stand-in for Minecraft 1.7.10's NBTTagCompound: a real named-tag map, shown as {key:value,...} in NBT text.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NBTTagCompound extends NBTBase {
    private final Map<String, NBTBase> map = new LinkedHashMap<String, NBTBase>();

    byte id() { return 10; }

    void write(DataOutput out) throws IOException {
        for (Map.Entry<String, NBTBase> e : map.entrySet()) {
            out.writeByte(e.getValue().id());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    /** func_150296_c: the keys. */
    public Set<String> func_150296_c() { return map.keySet(); }

    /** setTag */
    public void func_74782_a(String key, NBTBase tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        map.put(key, tag);
    }

    /** setByte */
    public void func_74774_a(String key, byte v) { map.put(key, new NBTTagByte(v)); }

    /** setShort */
    public void func_74777_a(String key, short v) { map.put(key, new NBTTagShort(v)); }

    /** setInteger */
    public void func_74768_a(String key, int v) { map.put(key, new NBTTagInt(v)); }

    /** setLong */
    public void func_74772_a(String key, long v) { map.put(key, new NBTTagLong(v)); }

    /** setString */
    public void func_74778_a(String key, String v) { map.put(key, new NBTTagString(v)); }

    /** getTag: null when absent. */
    public NBTBase func_74781_a(String key) { return map.get(key); }

    /** hasKey */
    public boolean func_74764_b(String key) { return map.containsKey(key); }

    /** hasKey of a type: 1 byte .. 11 int array; 99 any number. */
    public boolean func_150297_b(String key, int type) {
        NBTBase t = map.get(key);
        // An absent key gives false for every type here. The game reads an absent key as type 0,
        // so asking for type 0 gives true there.
        if (t == null) return false;
        return t.id() == type || type == 99 && t instanceof NBTPrimitive;
    }

    private NBTPrimitive number(String key) {
        NBTBase t = map.get(key);
        return t instanceof NBTPrimitive ? (NBTPrimitive) t : null;
    }

    /** getByte: 0 when absent or not a number. */
    public byte func_74771_c(String key) { NBTPrimitive n = number(key); return n == null ? 0 : (byte) n.asLong(); }

    /** getShort */
    public short func_74765_d(String key) { NBTPrimitive n = number(key); return n == null ? 0 : (short) n.asLong(); }

    /** getInteger */
    public int func_74762_e(String key) { NBTPrimitive n = number(key); return n == null ? 0 : (int) n.asLong(); }

    /** getLong */
    public long func_74763_f(String key) { NBTPrimitive n = number(key); return n == null ? 0L : n.asLong(); }

    /** getBoolean: a non-zero byte. */
    public boolean func_74767_n(String key) { return func_74771_c(key) != 0; }

    /** getString: "" when absent or not a string. */
    public String func_74779_i(String key) {
        NBTBase t = map.get(key);
        return t instanceof NBTTagString ? ((NBTTagString) t).func_150285_a_() : "";
    }

    /** getCompoundTag: a new unattached compound when absent or not a compound. */
    public NBTTagCompound func_74775_l(String key) {
        NBTBase t = map.get(key);
        return t instanceof NBTTagCompound ? (NBTTagCompound) t : new NBTTagCompound();
    }

    /** getTagList: the stored list itself, or a new empty one when absent or of other elements. */
    public NBTTagList func_150295_c(String key, int type) {
        NBTBase t = map.get(key);
        if (!(t instanceof NBTTagList)) return new NBTTagList();
        NBTTagList l = (NBTTagList) t;
        return l.func_74745_c() > 0 && l.elementType() != type ? new NBTTagList() : l;
    }

    /** hasNoTags */
    public boolean func_82582_d() { return map.isEmpty(); }

    public NBTBase func_74737_b() {
        NBTTagCompound c = new NBTTagCompound();
        for (Map.Entry<String, NBTBase> e : map.entrySet()) c.map.put(e.getKey(), e.getValue().func_74737_b());
        return c;
    }

    public boolean equals(Object o) { return o instanceof NBTTagCompound && map.equals(((NBTTagCompound) o).map); }

    public int hashCode() { return map.hashCode(); }

    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, NBTBase> e : map.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+\\-]+") ? k : NBTTagString.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
