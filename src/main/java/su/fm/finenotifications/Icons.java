package su.fm.finenotifications;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Resolves an icon given as {@code mod:id} or {@code mod:id:meta} into a stack of
 * that item. {@code null} when the spec is malformed or the item is not registered.
 */
public final class Icons {

    private Icons() {
    }

    /** Needs no textures, just the item registry. */
    public static ItemStack find(String spec) {
        if (spec == null) {
            return null;
        }

        // For example, "minecraft:wool:14" gives wool with meta 14, and "minecraft:wool" gives
        // meta 0.
        String[] parts = spec.trim().split(":");
        // A "file:" icon or a list of alternatives is not an item.
        if (parts.length < 2 || parts.length > 3 || spec.contains("|") || spec.trim().startsWith("file:")) {
            return null;
        }

        int meta = 0;
        if (parts.length > 2) {
            try {
                // A negative meta parses here and is raised to 0 below.
                meta = Integer.parseInt(parts[2].trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        try {
            Item item = GameRegistry.findItem(parts[0].trim(), parts[1].trim());
            if (item == null) {
                Block block = GameRegistry.findBlock(parts[0].trim(), parts[1].trim());
                // Blocks are tried when no item has that name. Air is excluded so that an unknown
                // name never becomes an air stack.
                item = block == null || block == Blocks.field_150350_a ? null : Item.func_150898_a(block);
            }
            return item == null ? null : new ItemStack(item, 1, Math.max(0, meta));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
