// Stand-in for Bukkit's Material (as on a Forge hybrid server): an enum with one constant per registered item,
// named from its registry name (minecraft:diamond_sword -> DIAMOND_SWORD, mod items -> MODID_NAME) and numbered by
// its id. A hybrid server adds these constants at run time; so does this class, once, when the Bukkit side first
// uses it (after every mod has registered its items).
package org.bukkit;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.item.Item;

public enum Material {
    ;
    private static final Map<String, Material> BY_NAME = new LinkedHashMap<String, Material>();
    private int id;

    /* Each constant is made by the enum's own constructor (name, ordinal); the array that values() hands out is
       then replaced through sun.misc.Unsafe, as a final static field can be written no other way. */
    static {
        try {
            MethodHandle make = MethodHandles.lookup().findConstructor(Material.class,
                    MethodType.methodType(void.class, String.class, int.class));
            for (Item i : Item.field_150901_e) {
                String key = Item.field_150901_e.func_148750_c(i);
                String n = key.startsWith("minecraft:") ? key.substring(10) : key.replace(':', '_');
                n = n.toUpperCase().replaceAll("[^A-Z0-9_]", "_");
                if (BY_NAME.containsKey(n)) continue;
                Material m = (Material) make.invoke(n, BY_NAME.size());
                m.id = Item.func_150891_b(i);
                BY_NAME.put(n, m);
            }
            Class<?> unsafe = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafe.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object u = theUnsafe.get(null);
            Field values = Material.class.getDeclaredField("$VALUES");
            unsafe.getMethod("putObject", Object.class, long.class, Object.class).invoke(u,
                    unsafe.getMethod("staticFieldBase", Field.class).invoke(u, values),
                    unsafe.getMethod("staticFieldOffset", Field.class).invoke(u, values),
                    BY_NAME.values().toArray(new Material[0]));
        } catch (Throwable e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static Material getMaterial(int id) {
        for (Material m : BY_NAME.values()) if (m.id == id) return m;
        return null;
    }

    /** By name (any case, spaces and dashes as underscores, "minecraft:" dropped) or by id. */
    public static Material matchMaterial(String name) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        String n = name.trim();
        if (n.toLowerCase().startsWith("minecraft:")) n = n.substring(10);
        try {
            return getMaterial(Integer.parseInt(n));
        } catch (NumberFormatException notId) {
            // Bukkit deletes other characters, dashes included, instead of turning them into
            // underscores. When no id matches a number it also tries the number as a name, whereas
            // here a number returns getMaterial's result, null included.
            return BY_NAME.get(n.toUpperCase().replaceAll("[\\s-]", "_").replaceAll("[^A-Z0-9_]", "_"));
        }
    }

    public int getId() { return id; }
}
