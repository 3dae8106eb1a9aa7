// Stand-in for Bukkit's Material (as on a Forge hybrid server): one value per registered item, named from its
// registry name (minecraft:diamond_sword -> DIAMOND_SWORD, mod items -> MODID_NAME) and numbered by its id.
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.item.Item;

public final class Material {
    private static Map<String, Material> byName;
    private static int seen = -1;
    private final String name;
    private final int id;

    private Material(String name, int id) {
        this.name = name;
        this.id = id;
    }

    /** The table follows the item registry: it is built anew when the registry has grown. */
    private static synchronized Map<String, Material> all() {
        List<Item> items = new ArrayList<Item>();
        for (Item i : Item.field_150901_e) items.add(i);
        if (byName == null || items.size() != seen) {
            Map<String, Material> m = new LinkedHashMap<String, Material>();
            for (Item i : items) {
                String key = Item.field_150901_e.func_148750_c(i);
                String n = key.startsWith("minecraft:") ? key.substring(10) : key.replace(':', '_');
                n = n.toUpperCase().replaceAll("[^A-Z0-9_]", "_");
                if (!m.containsKey(n)) m.put(n, new Material(n, Item.func_150891_b(i)));
            }
            byName = m;
            seen = items.size();
        }
        return byName;
    }

    public static Material[] values() { return all().values().toArray(new Material[0]); }

    public static Material valueOf(String name) {
        Material m = all().get(name);
        if (m == null) throw new IllegalArgumentException("No enum constant org.bukkit.Material." + name);
        return m;
    }

    public static Material getMaterial(String name) { return all().get(name); }

    public static Material getMaterial(int id) {
        for (Material m : all().values()) if (m.id == id) return m;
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
            return all().get(n.toUpperCase().replaceAll("[\\s-]", "_").replaceAll("[^A-Z0-9_]", "_"));
        }
    }

    public int getId() { return id; }

    public String name() { return name; }

    @Override
    public String toString() { return name; }
}
