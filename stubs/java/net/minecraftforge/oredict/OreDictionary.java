// Stand-in for Forge's OreDictionary: ore names with the stacks registered under each.
package net.minecraftforge.oredict;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public class OreDictionary {
    /** A damage value that matches any damage. */
    public static final int WILDCARD_VALUE = Short.MAX_VALUE;

    private static final List<String> NAMES = new ArrayList<String>();
    private static final Map<String, ArrayList<ItemStack>> ORES = new LinkedHashMap<String, ArrayList<ItemStack>>();

    static {
        registerOre("gemDiamond", new ItemStack(Items.field_151045_i));
        registerOre("gemEmerald", new ItemStack(Items.field_151166_bC));
        registerOre("ingotIron", new ItemStack(Item.field_150901_e.func_82594_a("minecraft:iron_ingot")));
        registerOre("ingotGold", new ItemStack(Item.field_150901_e.func_82594_a("minecraft:gold_ingot")));
        registerOre("stone", new ItemStack(Item.field_150901_e.func_82594_a("minecraft:stone")));
        String[] dyes = {"Black", "Red", "Green", "Brown", "Blue", "Purple", "Cyan", "LightGray",
                "Gray", "Pink", "Lime", "Yellow", "LightBlue", "Magenta", "Orange", "White"};
        Item dye = Item.field_150901_e.func_82594_a("minecraft:dye");
        for (int i = 0; i < dyes.length; i++) registerOre("dye" + dyes[i], new ItemStack(dye, 1, i));
    }

    /**
     * No registration event is posted here, unlike Forge.
     */
    public static void registerOre(String name, ItemStack ore) {
        ArrayList<ItemStack> list = ORES.get(name);
        if (list == null) {
            NAMES.add(name);
            ORES.put(name, list = new ArrayList<ItemStack>());
        }
        list.add(ore.func_77946_l());
    }

    /** The stacks registered under the name; empty when there are none. */
    public static ArrayList<ItemStack> getOres(String name) {
        // An unknown name is not added here, so doesOreNameExist stays false; Forge registers the
        // name on this lookup.
        ArrayList<ItemStack> list = ORES.get(name);
        return list == null ? new ArrayList<ItemStack>() : list;
    }

    public static boolean doesOreNameExist(String name) {
        return ORES.containsKey(name);
    }

    /** Ids of every ore name with an entry of the stack's item and damage (or wildcard damage). */
    public static int[] getOreIDs(ItemStack stack) {
        List<Integer> ids = new ArrayList<Integer>();
        if (stack != null && stack.func_77973_b() != null) {
            for (int id = 0; id < NAMES.size(); id++) {
                for (ItemStack o : ORES.get(NAMES.get(id))) {
                    if (o.func_77973_b() == stack.func_77973_b()
                            && (o.func_77960_j() == WILDCARD_VALUE || o.func_77960_j() == stack.func_77960_j())) {
                        ids.add(id);
                        break;
                    }
                }
            }
        }
        int[] out = new int[ids.size()];
        for (int i = 0; i < out.length; i++) out[i] = ids.get(i);
        return out;
    }

    public static String getOreName(int id) {
        return id >= 0 && id < NAMES.size() ? NAMES.get(id) : "Unknown";
    }
}
