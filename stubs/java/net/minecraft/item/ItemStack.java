// Stand-in for Minecraft 1.7.10's ItemStack: item, size, damage and NBT tag, with copy, NBT form and names.
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public final class ItemStack {
    /** stackSize */
    public int field_77994_a;
    /** stackTagCompound */
    public NBTTagCompound field_77990_d;
    private Item item;
    private int damage;

    public ItemStack(Item item) {
        this(item, 1, 0);
    }

    public ItemStack(Item item, int size) {
        this(item, size, 0);
    }

    public ItemStack(Item item, int size, int damage) {
        this.item = item;
        this.field_77994_a = size;
        this.damage = damage < 0 ? 0 : damage;
    }

    public ItemStack(Block block) {
        this(Item.func_150898_a(block), 1, 0);
    }

    private ItemStack() {
    }

    /** loadItemStackFromNBT: null when the tag names no known item. */
    public static ItemStack func_77949_a(NBTTagCompound tag) {
        ItemStack s = new ItemStack();
        // The id is numeric as 1.7.10 writes it; a registry name is read as well.
        s.item = tag.func_150297_b("id", 8) ? Item.field_150901_e.func_82594_a(tag.func_74779_i("id"))
                : Item.func_150899_d(tag.func_74765_d("id"));
        s.field_77994_a = tag.func_74771_c("Count");
        s.damage = Math.max(0, tag.func_74765_d("Damage"));
        if (tag.func_150297_b("tag", 10)) s.field_77990_d = tag.func_74775_l("tag");
        return s.item == null ? null : s;
    }

    /** writeToNBT: id (short), Count (byte), Damage (short) and the tag, if any. */
    public NBTTagCompound func_77955_b(NBTTagCompound tag) {
        tag.func_74777_a("id", (short) Item.func_150891_b(item));
        tag.func_74774_a("Count", (byte) field_77994_a);
        tag.func_74777_a("Damage", (short) damage);
        if (field_77990_d != null) tag.func_74782_a("tag", field_77990_d);
        return tag;
    }

    /** getItem */
    public Item func_77973_b() {
        return item;
    }

    /** getItemDamage */
    public int func_77960_j() {
        return damage;
    }

    /** setItemDamage */
    public void func_77964_b(int damage) {
        this.damage = damage < 0 ? 0 : damage;
    }

    /** getTagCompound */
    public NBTTagCompound func_77978_p() {
        return field_77990_d;
    }

    /** setTagCompound */
    public void func_77982_d(NBTTagCompound tag) {
        field_77990_d = tag;
    }

    /** hasTagCompound */
    public boolean func_77942_o() {
        return field_77990_d != null;
    }

    /** copy: the same item, size and damage with a copy of the tag. */
    public ItemStack func_77946_l() {
        ItemStack s = new ItemStack(item, field_77994_a, damage);
        if (field_77990_d != null) s.field_77990_d = (NBTTagCompound) field_77990_d.func_74737_b();
        return s;
    }

    /** areItemStackTagsEqual: both without a tag, or both with equal tags. */
    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        if (a.field_77990_d == null || b.field_77990_d == null) return a.field_77990_d == b.field_77990_d;
        return a.field_77990_d.equals(b.field_77990_d);
    }

    /** getMaxStackSize */
    public int func_77976_d() {
        return item.maxStackSize;
    }

    /** isStackable */
    public boolean func_77985_e() {
        // Only the stack limit counts here; Minecraft's also treats a damaged item as unstackable.
        return func_77976_d() > 1;
    }

    /** getUnlocalizedName */
    public String func_77977_a() {
        return item.func_77657_g(this);
    }

    /** getRarity */
    public EnumRarity func_77953_t() {
        return item.func_77613_e(this);
    }

    /** hasDisplayName: a string display.Name in the tag. */
    public boolean func_82837_s() {
        return field_77990_d != null && field_77990_d.func_150297_b("display", 10)
                && field_77990_d.func_74775_l("display").func_150297_b("Name", 8);
    }

    /** getDisplayName: the custom name, else the item's name for this stack. */
    public String func_82833_r() {
        return func_82837_s() ? field_77990_d.func_74775_l("display").func_74779_i("Name") : item.func_77653_i(this);
    }

    /** getEnchantmentTagList: the tag's "ench" list, or null. */
    public NBTTagList func_77986_q() {
        return field_77990_d != null && field_77990_d.func_150297_b("ench", 9) ? field_77990_d.func_150295_c("ench", 10) : null;
    }

    /** getTooltip: the name (italic when custom), the item's own lines, then the lore. */
    public List<String> func_82840_a(EntityPlayer player, boolean advanced) {
        List<String> lines = new ArrayList<String>();
        String name = func_82837_s() ? "\u00a7o" + func_82833_r() + "\u00a7r" : func_82833_r();
        // Adds #id, and /damage only when damage is not 0; Minecraft's pads the id to four digits,
        // as #0264, and adds the damage when the item has subtypes.
        if (advanced) name += " (#" + Item.func_150891_b(item) + (damage == 0 ? "" : "/" + damage) + ")";
        lines.add(name);
        item.func_77624_a(this, player, lines, advanced);
        if (field_77990_d != null && field_77990_d.func_150297_b("display", 10)) {
            NBTTagCompound display = field_77990_d.func_74775_l("display");
            if (display.func_150297_b("Lore", 9)) {
                NBTTagList lore = display.func_150295_c("Lore", 8);
                for (int i = 0; i < lore.func_74745_c(); i++) lines.add("\u00a75\u00a7o" + lore.func_150307_f(i));
            }
        }
        return lines;
    }

    @Override
    public String toString() {
        return field_77994_a + "x" + (item == null ? "null" : func_77977_a()) + "@" + damage;
    }
}
