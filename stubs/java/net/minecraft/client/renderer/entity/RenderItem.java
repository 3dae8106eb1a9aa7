// Stand-in for Minecraft's RenderItem: draws nothing itself (an item's Forge renderer is called); the z level the screens set is kept.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.IItemRenderer;
import net.minecraftforge.client.MinecraftForgeClient;

public class RenderItem {
    public float field_77023_b;

    /** renderItemAndEffectIntoGUI: an item with its own renderer (Forge) is handed to it; others draw nothing. */
    public void func_82406_b(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y) {
        IItemRenderer custom = MinecraftForgeClient.getItemRenderer(stack, IItemRenderer.ItemRenderType.INVENTORY);
        if (custom != null) custom.renderItem(IItemRenderer.ItemRenderType.INVENTORY, stack);
    }

    /**
     * Empty here, so no stack count is drawn, while Minecraft's draws the overlay with no text.
     */
    public void func_77021_b(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y) {
    }

    public void func_94148_a(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y, String text) {
        // No durability bar is drawn here, unlike Minecraft's overlay.
        if (stack != null && (stack.field_77994_a > 1 || text != null)) {
            String s = text == null ? String.valueOf(stack.field_77994_a) : text;
            font.func_78261_a(s, x + 17 - font.func_78256_a(s), y + 9, 0xFFFFFF);
        }
    }
}
