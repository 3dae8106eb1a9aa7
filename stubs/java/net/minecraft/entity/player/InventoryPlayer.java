// Stand-in for Minecraft 1.7.10's InventoryPlayer: 36 main slots (0-8 the hotbar), 4 armor slots and the held slot.
package net.minecraft.entity.player;

import net.minecraft.item.ItemStack;

public class InventoryPlayer {
    /** mainInventory */
    public ItemStack[] field_70462_a = new ItemStack[36];
    /** armorInventory */
    public ItemStack[] field_70460_b = new ItemStack[4];
    /** currentItem: the held hotbar slot */
    public int field_70461_c;

    /**
     * The player is not kept here; Minecraft's inventory keeps it as its owner.
     */
    public InventoryPlayer(EntityPlayer player) {
    }

    /** getCurrentItem: the stack in the held hotbar slot. */
    public ItemStack func_70448_g() {
        return field_70461_c >= 0 && field_70461_c < 9 ? field_70462_a[field_70461_c] : null;
    }

    /** getStackInSlot: 0-35 main, 36-39 armor. */
    public ItemStack func_70301_a(int slot) {
        ItemStack[] a = field_70462_a;
        if (slot >= a.length) {
            slot -= a.length;
            a = field_70460_b;
        }
        // A slot below 0 or above 39 gives null here; Minecraft's indexes the array directly and
        // throws.
        return slot >= 0 && slot < a.length ? a[slot] : null;
    }

    /** decrStackSize: takes up to n from the slot and returns them; an emptied slot is cleared. */
    public ItemStack func_70298_a(int slot, int n) {
        ItemStack[] a = field_70462_a;
        if (slot >= a.length) {
            slot -= a.length;
            a = field_70460_b;
        }
        // An out-of-range slot gives null here, where Minecraft's throws.
        if (slot < 0 || slot >= a.length || a[slot] == null) return null;
        ItemStack s = a[slot];
        if (s.field_77994_a <= n) {
            a[slot] = null;
            return s;
        }
        ItemStack taken = s.func_77946_l();
        taken.field_77994_a = n;
        s.field_77994_a -= n;
        return taken;
    }

    /** markDirty: nothing to record. */
    public void func_70296_d() {
    }

    /**
     * addItemStackToInventory: tops up matching stacks (same item, damage and tag), then fills empty
     * slots, both in slot order. The stack keeps what did not fit; true when all of it went in.
     */
    public boolean func_70441_a(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null || stack.field_77994_a <= 0) return false;
        int max = Math.min(stack.func_77976_d(), 64);
        if (stack.func_77985_e()) {
            for (int i = 0; i < field_70462_a.length && stack.field_77994_a > 0; i++) {
                ItemStack s = field_70462_a[i];
                if (s != null && s.func_77973_b() == stack.func_77973_b() && s.func_77960_j() == stack.func_77960_j()
                        && ItemStack.func_77970_a(s, stack) && s.field_77994_a < max) {
                    int put = Math.min(stack.field_77994_a, max - s.field_77994_a);
                    s.field_77994_a += put;
                    stack.field_77994_a -= put;
                }
            }
        }
        for (int i = 0; i < field_70462_a.length && stack.field_77994_a > 0; i++) {
            if (field_70462_a[i] == null) {
                ItemStack s = stack.func_77946_l();
                s.field_77994_a = Math.min(stack.field_77994_a, max);
                field_70462_a[i] = s;
                stack.field_77994_a -= s.field_77994_a;
            }
        }
        return stack.field_77994_a <= 0;
    }
}
