// Stand-in for Minecraft's ContainerPlayer: the player's own inventory container.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;

public class ContainerPlayer extends Container {
    /**
     * No slots are built here, unlike Minecraft's crafting, armor and inventory slots.
     */
    public ContainerPlayer(InventoryPlayer inventory, EntityPlayer player) {
    }
}
