// Stand-in for Minecraft 1.7.10's Enchantment: the table of enchantment ids in use.
package net.minecraft.enchantment;

public class Enchantment {
    /** enchantmentsList: an entry at each vanilla enchantment id. */
    public static final Enchantment[] field_77331_b = new Enchantment[256];

    static {
        int[] vanilla = {0, 1, 2, 3, 4, 5, 6, 7, 16, 17, 18, 19, 20, 21, 32, 33, 34, 35, 48, 49, 50, 51, 61, 62};
        // Bare objects here, unlike Minecraft's named enchantments with weights and levels.
        for (int id : vanilla) field_77331_b[id] = new Enchantment();
    }
}
