// Stand-in for Forge's MinecraftForgeClient: the custom item renderers, by item.
package net.minecraftforge.client;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public class MinecraftForgeClient {
    private static final Map<Item, IItemRenderer> RENDERERS = new IdentityHashMap<Item, IItemRenderer>();

    public static void registerItemRenderer(Item item, IItemRenderer renderer) {
        RENDERERS.put(item, renderer);
    }

    /** The item's renderer when it takes this kind of view, else null. */
    public static IItemRenderer getItemRenderer(ItemStack stack, IItemRenderer.ItemRenderType type) {
        IItemRenderer r = stack == null ? null : RENDERERS.get(stack.func_77973_b());
        return r != null && r.handleRenderType(stack, type) ? r : null;
    }
}
