package su.fm.finelib.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Match;

/**
 * Player inventory helpers: take a component's count, give copies of a prototype
 * stack, snapshot and restore for a rollback, client sync and free-slot counting.
 */
public final class Inv
{
    private Inv()
    {
    }

    /** Inventory snapshot for purchase rollback (the live ItemStacks are mutated). */
    public static ItemStack[] copy(ItemStack[] a)
    {
        ItemStack[] c = new ItemStack[a.length];
        for (int i = 0; i < a.length; i++)
        {
            // Copies of each stack, so changing stack sizes in the live array leaves the snapshot
            // intact.
            c[i] = a[i] == null ? null : a[i].func_77946_l();
        }
        return c;
    }

    /** Slots that pay for the component, in payment order: the main inventory before
     *  the hotbar (slots 0-8), and within each the smallest stacks first. */
    private static List<Integer> payOrder(ItemStack[] slots, Comp c)
    {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < slots.length; i++)
        {
            if (Match.pays(c, slots[i]))
            {
                out.add(i);
            }
        }
        // Hotbar slots sort after the main inventory. Stacks of 5 in slot 20, 3 in slot 30 and 1
        // in slot 2 pay in the order 30, 20, 2. List.sort is stable, so equal sizes keep slot
        // order.
        out.sort((a, b) ->
        {
            boolean ha = a < 9;
            boolean hb = b < 9;
            if (ha != hb)
            {
                return ha ? 1 : -1;
            }
            return Integer.compare(slots[a].field_77994_a, slots[b].field_77994_a);
        });
        return out;
    }

    /** Take {@code n} items worth of component {@code c}; false => not enough.
     *  The slot order is {@link #payOrder}. */
    public static boolean take(ItemStack[] slots, Comp c, long n)
    {
        long left = n;
        for (int i : payOrder(slots, c))
        {
            if (left <= 0)
            {
                break;
            }
            ItemStack s = slots[i];
            // Capped by the stack size, so the int cast cannot overflow.
            int t = (int) Math.min(left, s.field_77994_a);
            s.field_77994_a -= t;
            left -= t;
            if (s.field_77994_a <= 0)
            {
                slots[i] = null;
            }
        }
        // The slots are drained even when this returns false, so the caller must work on a copy or
        // restore afterwards.
        return left <= 0;
    }

    /**
     * Give {@code count} copies of the prototype {@code proto}: first topping up
     * matching stacks, then into empty slots; a stack never exceeds the item's
     * capacity or 64. Returns how many were given (less than {@code count} when
     * space ran out).
     */
    public static long give(ItemStack[] slots, ItemStack proto, long count)
    {
        if (count <= 0 || proto == null)
        {
            return 0;
        }
        // Stack limit clamped to 1..64: an item with capacity 16 gives 16, and 0 gives 1.
        int max = Math.max(1, Math.min(proto.func_77976_d(), 64));
        long left = count;
        // Unstackable items (max 1) skip the top-up pass.
        if (max > 1)
        {
            for (int i = 0; i < slots.length && left > 0; i++)
            {
                ItemStack s = slots[i];
                if (s != null && s.func_77973_b() == proto.func_77973_b()
                        && s.func_77985_e() && s.func_77960_j() == proto.func_77960_j()
                        && ItemStack.func_77970_a(s, proto) && s.field_77994_a < max)
                {
                    int put = (int) Math.min(left, max - s.field_77994_a);
                    s.field_77994_a += put;
                    left -= put;
                }
            }
        }
        for (int i = 0; i < slots.length && left > 0; i++)
        {
            if (slots[i] == null)
            {
                // Each new slot gets its own copy of the prototype, so the given stacks share no
                // state with proto.
                int put = (int) Math.min(left, max);
                ItemStack s = proto.func_77946_l();
                s.field_77994_a = put;
                slots[i] = s;
                left -= put;
            }
        }
        // On a partial give the slots keep what was placed; the shortfall is count minus the
        // result.
        return count - left;
    }

    /** Slots {@code count} items of the prototype take. */
    public static long slotsFor(ItemStack proto, long count)
    {
        int max = Math.max(1, Math.min(proto.func_77976_d(), 64));
        // Rounded-up division: 130 items with max 64 need (130 + 63) / 64 = 3 slots.
        return (count + max - 1) / max;
    }

    /** Empty slots of the array. */
    public static int free(ItemStack[] slots)
    {
        int n = 0;
        for (ItemStack s : slots)
        {
            if (s == null)
            {
                n++;
            }
        }
        return n;
    }

    /** Send the changed inventory and open containers to the client. */
    public static void sync(EntityPlayerMP p)
    {
        p.field_71071_by.func_70296_d();
        p.field_71069_bz.func_75142_b();
        // An open container other than the player's own inventory container is synced too.
        if (p.field_71070_bA != null && p.field_71070_bA != p.field_71069_bz)
        {
            p.field_71070_bA.func_75142_b();
        }
    }

    /** Restore the player's inventory from a snapshot (a failed purchase rollback). */
    public static void restore(EntityPlayerMP p, ItemStack[] saved)
    {
        ItemStack[] real = p.field_71071_by.field_70462_a;
        // Only the slots both arrays share are restored; extra slots on either side are left as
        // they are.
        for (int i = 0; i < real.length && i < saved.length; i++)
        {
            real[i] = saved[i] == null ? null : saved[i].func_77946_l();
        }
        sync(p);
    }
}
