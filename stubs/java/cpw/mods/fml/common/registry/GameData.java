// Stand-in for FML's GameData: the item and block registries, vanilla entries included.
package cpw.mods.fml.common.registry;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;

public class GameData {
    private static final FMLControlledNamespacedRegistry<Item> ITEMS = new FMLControlledNamespacedRegistry<Item>();
    private static final FMLControlledNamespacedRegistry<Block> BLOCKS = new FMLControlledNamespacedRegistry<Block>();

    static {
        // Touching Blocks and Items registers the vanilla entries (a no-op if one is already loading).
        touch(Blocks.field_150350_a);
        touch(Items.field_151045_i);
    }

    private static void touch(Object o) {
    }

    public static FMLControlledNamespacedRegistry<Item> getItemRegistry() {
        return ITEMS;
    }

    public static FMLControlledNamespacedRegistry<Block> getBlockRegistry() {
        return BLOCKS;
    }

    /** A mod's item under "modid:name", with the next free id from 4096 (the block ids are below). */
    static void registerItem(Item item, String name) {
        ITEMS.func_148756_a(ITEMS.freeId(4096), name, item);
    }
}
