/*
 * Connects Comp to live items: it finds Item objects by string id through Item.field_150901_e,
 * builds stacks for display, and tests whether a stack pays for an item Comp. pays checks the kind
 * first, by ore name or by id and meta, then the NBT rule; count adds up the sizes of every stack
 * that passes.
 */
package su.fm.finelib.price;

import java.util.Locale;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.oredict.OreDictionary;

public final class Match {

    private Match() {}

    public static Item item(String id) {
        if (id == null || id.isEmpty()) return null;
        Object o = Item.field_150901_e.func_82594_a(id);
        // Anything that is not an Item, including null, gives null.
        return o instanceof Item ? (Item) o : null;
    }

    public static String idOf(Item item) {
        Object n = item == null ? null : Item.field_150901_e.func_148750_c(item);
        // An item with no registered name gives "", which never equals an id in pays.
        return n == null ? "" : n.toString();
    }

    public static ItemStack stack(String id, int meta, int count, NBTTagCompound nbt) {
        Item it = item(id);
        if (it == null) return null;
        // The count is at least 1 and the meta at least 0, so a negative (any) meta builds meta 0.
        ItemStack s = new ItemStack(it, Math.max(1, count), Math.max(0, meta));
        if (nbt != null) s.func_77982_d((NBTTagCompound) nbt.func_74737_b());
        return s;
    }

    public static ItemStack show(Comp c) {
        if (!c.ore.isEmpty()) {
            // The first ore entry that has an item is shown; an ore with no such entry gives null.
            for (ItemStack s : OreDictionary.getOres(c.ore)) {
                if (s == null || s.func_77973_b() == null) continue;
                ItemStack out = s.func_77946_l();
                // A wildcard meta cannot be shown, so it becomes 0, and the count is set to 1.
                if (out.func_77960_j() == OreDictionary.WILDCARD_VALUE) out.func_77964_b(0);
                out.field_77994_a = 1;
                return out;
            }
            return null;
        }
        Item it = item(c.id);
        if (it == null) return null;
        ItemStack s = new ItemStack(it, 1, Math.max(0, c.meta));
        if (c.nbt != null) s.func_77982_d((NBTTagCompound) c.nbt.func_74737_b());
        return s;
    }

    private static boolean noTags(ItemStack s) {
        return s.field_77990_d == null || s.field_77990_d.func_82582_d();
    }

    public static boolean pays(Comp c, ItemStack s) {
        // Null stacks, stacks with no item or a size of zero or less, and Comps that are not items
        // never pay.
        if (s == null || s.func_77973_b() == null || s.field_77994_a <= 0 || !c.item()) return false;
        boolean kind;
        if (!c.ore.isEmpty()) {
            kind = false;
            for (int oid : OreDictionary.getOreIDs(s)) {
                if (c.ore.equals(OreDictionary.getOreName(oid))) {
                    kind = true;
                    break;
                }
            }
        } else {
            // A negative meta or WILDCARD_VALUE in the Comp matches every meta of the stack.
            kind = c.id.equals(idOf(s.func_77973_b()))
                    && (c.meta < 0 || c.meta == OreDictionary.WILDCARD_VALUE || s.func_77960_j() == c.meta);
        }
        if (!kind) return false;
        // NBT is checked only after the kind matches: anyNbt accepts any tags, no tags in the Comp
        // needs a stack with none, otherwise the tags must be equal.
        if (c.anyNbt) return true;
        if (c.nbt == null) return noTags(s);
        return c.nbt.equals(s.field_77990_d);
    }

    public static long count(Comp c, ItemStack[] slots) {
        long n = 0;
        // Null slots are skipped by pays; the array itself must not be null. Sizes add up in a
        // long.
        for (ItemStack s : slots) if (pays(c, s)) n += s.field_77994_a;
        return n;
    }

    public static String describe(ItemStack s) {
        return s == null ? "-" : idOf(s.func_77973_b()) + ":" + s.func_77960_j() + (noTags(s) ? "" : " +nbt");
    }

    public static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
