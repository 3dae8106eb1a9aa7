/*
 * One item serves every box kind: BoxType.of reads the kind from each stack, and that type
 * supplies the name, tint, glint and rarity, with fixed fallbacks when no type resolves. A
 * right-click on the server passes the player and the selected hotbar slot to Opening.open. The
 * client tooltip shows a key note and a ClientLimits line. It then shows either a short hint or,
 * while Shift is held, the entries ordered by weight, each chance coloured by its Tier.
 */
package su.fm.customboxes;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.EnumRarity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;

import org.lwjgl.input.Keyboard;

import su.fm.customboxes.client.ClientLimits;

/** Коробка. Один класс на все типы — тип определяет BoxType.of(stack). */
public class ItemBox extends Item {

    private static final int TOOLTIP_LINES = 14;

    public ItemBox() {
        func_77655_b("ItemLootBox");
        func_111206_d("customboxes:box");
        func_77625_d(1);
        func_77627_a(true);
    }

    @Override
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        // Acts only in a server world and only for a server player, and the stack is returned
        // unchanged here.
        if (!world.field_72995_K && player instanceof EntityPlayerMP) {
            Opening.open((EntityPlayerMP) player, player.field_71071_by.field_70461_c);
        }
        return stack;
    }

    @Override
    public String func_77653_i(ItemStack stack) {
        BoxType t = BoxType.of(stack);
        return t == null ? StatCollector.func_74838_a("item.ItemLootBox.unknown") : t.itemname;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public int func_82790_a(ItemStack stack, int layer) {
        BoxType t = BoxType.of(stack);
        return t == null ? super.func_82790_a(stack, layer) : t.color;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public boolean hasEffect(ItemStack stack, int i) {
        BoxType t = BoxType.of(stack);
        return t != null && t.glint;
    }

    @Override
    public EnumRarity func_77613_e(ItemStack stack) {
        BoxType t = BoxType.of(stack);
        return t == null ? EnumRarity.common : t.rarity;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_77624_a(ItemStack stack, EntityPlayer player, List lines, boolean advanced) {
        BoxType t = BoxType.of(stack);
        if (t == null) return;

        if (t.needkey) lines.add(StatCollector.func_74838_a("message.boxdisc"));

        String limit = ClientLimits.line(t.name, t.itemname);
        if (limit != null) lines.add(limit);

        if (t.entries.isEmpty()) {
            lines.add(StatCollector.func_74838_a("message.boxdiscempty"));
            return;
        }

        boolean detailed = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
        if (!detailed) {
            // Counts only entries with a non-null stack, which is the same set the Shift view
            // lists.
            lines.add("§8Shift — содержимое (" + t.entries.stream().filter(e -> e.stack != null).count() + ")");
            lines.add("§8ПКМ — открыть");
            return;
        }
        List<BoxType.Entry> sorted = new ArrayList<>(t.entries);
        sorted.removeIf(e -> e.stack == null);
        // Highest weight comes first, so the most likely drops appear before the cut-off.
        sorted.sort((a, b) -> Integer.compare(b.weight, a.weight));
        lines.add("§7Может выпасть:");
        int shown = 0;
        for (BoxType.Entry e : sorted) {
            // shown is tested before it increments, so exactly TOOLTIP_LINES entries print. With
            // 20 entries, the fifteenth pass adds the overflow line with 6 and stops.
            if (shown++ >= TOOLTIP_LINES) {
                lines.add("§8... и ещё " + (sorted.size() - TOOLTIP_LINES));
                break;
            }
            double ch = t.chance(e);
            Tier tr = Tier.of(ch);
            // Equal bounds of 1 print nothing, min and max of 3 print x3, and 2 to 5 prints x2-5.
            String count = e.min == e.max ? (e.min > 1 ? " x" + e.min : "") : " x" + e.min + "-" + e.max;
            lines.add(String.format("%s● §f%s§7%s  %s", colour(tr), e.stack.func_82833_r(), count, colour(tr) + percent(ch)));
        }
    }

    static String percent(double c) {
        double p = c * 100;
        // 0.25 gives 25%, 0.034 gives 3.4% and 0.0012 gives 0.12%. String.format uses the default
        // locale, so the decimal mark may be a comma.
        return p >= 10 ? String.format("%.0f%%", p) : p >= 1 ? String.format("%.1f%%", p) : String.format("%.2f%%", p);
    }

    static String colour(Tier t) {
        // Any tier other than the four named ones falls back to grey §7.
        return (t == Tier.LEGENDARY ? "§6" : t == Tier.EPIC ? "§5" : t == Tier.RARE ? "§9" : t == Tier.UNCOMMON ? "§a" : "§7");
    }

    /**
     * The empty body adds no stacks to the list it is given.
     */
    @Override
    @SideOnly(Side.CLIENT)
    public void func_150895_a(Item item, CreativeTabs tab, List list) {
    }
}
