/*
 * A plain key item, limited to one per stack, whose tooltip always shows one localized line and
 * whose empty override adds no stacks to a listing.
 */
package su.fm.customboxes;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;

public class ItemKey extends Item {

    public ItemKey() {
        func_77655_b("ItemLootKey");
        func_111206_d("customboxes:key");
        func_77625_d(1);
        func_77627_a(true);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_150895_a(Item item, CreativeTabs tab, List list) {
    }

    /**
     * Unlike the box tooltip, this override has no client-only annotation and ignores the stack.
     */
    @Override
    public void func_77624_a(ItemStack stack, EntityPlayer player, List lines, boolean advanced) {
        lines.add(StatCollector.func_74838_a("message.keydisc"));
    }
}
