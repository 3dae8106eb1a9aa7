// Stand-in for Minecraft 1.7.10's Items: a few vanilla items, registered with their ids and names.
package net.minecraft.init;

import cpw.mods.fml.common.registry.GameData;
import net.minecraft.item.Item;

public class Items {
    /** minecraft:arrow */
    public static final Item field_151032_g = add(262, "arrow", "arrow", 64);
    /** minecraft:diamond */
    public static final Item field_151045_i = add(264, "diamond", "diamond", 64);
    /** minecraft:feather */
    public static final Item field_151008_G = add(288, "feather", "feather", 64);
    /** minecraft:lava_bucket */
    public static final Item field_151129_at = add(327, "lava_bucket", "bucketLava", 1);
    /** minecraft:paper */
    public static final Item field_151121_aF = add(339, "paper", "paper", 64);
    /** minecraft:experience_bottle */
    public static final Item field_151062_by = add(384, "experience_bottle", "expBottle", 64);
    /** minecraft:emerald */
    public static final Item field_151166_bC = add(388, "emerald", "emerald", 64);

    static {
        add(260, "apple", "apple", 64);
        add(265, "iron_ingot", "ingotIron", 64);
        add(266, "gold_ingot", "ingotGold", 64);
        add(271, "wooden_axe", "hatchetWood", 1);
        add(340, "book", "book", 64);
        add(342, "chest_minecart", "minecartChest", 1);
        add(347, "clock", "clock", 64);
        add(351, "dye", "dyePowder", 64).func_77627_a(true);
        add(354, "cake", "cake", 1);
        add(358, "filled_map", "map", 64).func_77627_a(true);
        add(368, "ender_pearl", "enderPearl", 16);
        add(371, "gold_nugget", "goldNugget", 64);
        add(386, "writable_book", "writingBook", 1);
        add(397, "skull", "skull", 64).func_77627_a(true);
        add(399, "nether_star", "netherStar", 64);
    }

    private static Item add(int id, String name, String unlocalized, int maxStack) {
        // Each item here is a plain Item; Minecraft's uses subclasses such as ItemDye and
        // ItemBucket with their own behaviour.
        Item item = new Item().func_77655_b(unlocalized).func_77625_d(maxStack);
        GameData.getItemRegistry().func_148756_a(id, "minecraft:" + name, item);
        return item;
    }
}
