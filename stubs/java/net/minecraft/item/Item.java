// Stand-in for Minecraft 1.7.10's Item: registry look-ups and the per-item properties and hooks the mods use.
package net.minecraft.item;

import cpw.mods.fml.common.registry.FMLControlledNamespacedRegistry;
import cpw.mods.fml.common.registry.GameData;
import java.util.List;
import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;

public class Item {
    public static final FMLControlledNamespacedRegistry<Item> field_150901_e = GameData.getItemRegistry();

    int maxStackSize = 64;
    private String unlocalizedName;

    /** getItemById; null when the id is free. */
    public static Item func_150899_d(int id) {
        return GameData.getItemRegistry().func_148754_a(id);
    }

    /** getIdFromItem; -1 when the item is not registered. */
    public static int func_150891_b(Item item) {
        return GameData.getItemRegistry().func_148757_b(item);
    }

    /** getItemFromBlock: the item registered under the block's name, if any. */
    public static Item func_150898_a(Block block) {
        String name = GameData.getBlockRegistry().func_148750_c(block);
        return name == null ? null : GameData.getItemRegistry().func_82594_a(name);
    }

    /** setUnlocalizedName */
    public Item func_77655_b(String name) {
        unlocalizedName = name;
        return this;
    }

    /** setTextureName: nothing is drawn here, so the name is not kept. */
    public Item func_111206_d(String name) {
        return this;
    }

    /** setMaxStackSize */
    public Item func_77625_d(int max) {
        maxStackSize = max;
        return this;
    }

    /** setHasSubtypes: nothing here asks for it, so it is not kept. */
    public Item func_77627_a(boolean subtypes) {
        return this;
    }

    /** getUnlocalizedNameInefficiently: "item." and the name given to func_77655_b. */
    public String func_77657_g(ItemStack stack) {
        return "item." + unlocalizedName;
    }

    /** getItemStackDisplayName: the translation of the unlocalized name + ".name". */
    public String func_77653_i(ItemStack stack) {
        return StatCollector.func_74838_a(func_77657_g(stack) + ".name").trim();
    }

    /** getRarity: rare when enchanted, else common. */
    public EnumRarity func_77613_e(ItemStack stack) {
        return stack.func_77986_q() != null && stack.func_77986_q().func_74745_c() > 0 ? EnumRarity.rare : EnumRarity.common;
    }

    /** Forge's hasEffect: the glint of an enchanted stack on the first pass. */
    public boolean hasEffect(ItemStack stack, int pass) {
        return pass == 0 && stack.func_77986_q() != null && stack.func_77986_q().func_74745_c() > 0;
    }

    /** getColorFromItemStack: white (no tint). */
    public int func_82790_a(ItemStack stack, int layer) {
        return 0xFFFFFF;
    }

    /** onItemRightClick: the stack unchanged. */
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        return stack;
    }

    /** addInformation: no extra tooltip lines. */
    public void func_77624_a(ItemStack stack, EntityPlayer player, List lines, boolean advanced) {
    }

    /** getSubItems: one stack of damage 0. */
    public void func_150895_a(Item item, CreativeTabs tab, List list) {
        list.add(new ItemStack(item, 1, 0));
    }
}
