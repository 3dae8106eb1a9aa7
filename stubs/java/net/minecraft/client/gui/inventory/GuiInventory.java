// Stand-in for Minecraft's inventory screen: nothing drawn but the tooltip of the stack under the mouse.
package net.minecraft.client.gui.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class GuiInventory extends GuiContainer {
    private final EntityPlayer player;

    public GuiInventory(EntityPlayer player) {
        super(player.field_71069_bz);
        this.player = player;
    }

    /** drawScreen: the hovered slot in the game's layout (three rows from y 84, the hotbar at y 142, 18 px a slot). */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        super.func_73863_a(mouseX, mouseY, partialTicks);
        int x = mouseX - field_147003_i - 8, y = mouseY - field_147009_r;
        if (x < 0 || x >= 9 * 18) return;
        int slot = y >= 84 && y < 84 + 3 * 18 ? 9 + (y - 84) / 18 * 9 + x / 18 : y >= 142 && y < 142 + 18 ? x / 18 : -1;
        // Armour and crafting slots give no tooltip here, unlike Minecraft's screen.
        ItemStack stack = slot < 0 ? null : player.field_71071_by.field_70462_a[slot];
        if (stack != null) func_146285_a(stack, mouseX, mouseY);
    }
}
