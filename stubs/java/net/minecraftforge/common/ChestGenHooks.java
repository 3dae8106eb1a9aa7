// Stand-in for Forge's ChestGenHooks: the stacks of one loot line, its count drawn between min and max.
package net.minecraftforge.common;

import java.util.Random;
import net.minecraft.item.ItemStack;

public class ChestGenHooks {
    /** Copies of the source holding min..max items in all, in stacks no bigger than the item allows. */
    public static ItemStack[] generateStacks(Random rand, ItemStack source, int min, int max) {
        if (source == null || source.func_77973_b() == null) return new ItemStack[0];
        int count = max > min ? min + rand.nextInt(max - min + 1) : min;
        // Fills whole stacks; past the stack limit Forge instead gives one stack per item.
        int per = Math.max(1, source.func_77976_d());
        ItemStack[] out = new ItemStack[Math.max(0, (count + per - 1) / per)];
        for (int i = 0; i < out.length; i++) {
            out[i] = source.func_77946_l();
            out[i].field_77994_a = Math.min(per, count - i * per);
        }
        return out;
    }
}
