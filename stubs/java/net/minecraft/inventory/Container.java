// Stand-in for Minecraft 1.7.10's Container: a player's open container; syncing to the client records nothing.
package net.minecraft.inventory;

public class Container {
    /** detectAndSendChanges: the host's inventory is shared by both sides, so there is nothing to send. */
    public void func_75142_b() {
    }
}
