package su.fm.finecart.server;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/**
 * Model of the player's main inventory: merge into matching stackable
 * slots first, then fill empty slots, both capped at the item's max
 * stack size (at most 64). Works on a deep copy in plan mode, or
 * directly on the live inventory in real mode, with the same logic.
 */
final class Sim {

    private final ItemStack[] slots;
    private final boolean real;
    /** Used in real mode to mark the inventory dirty and sync containers. */
    private final EntityPlayerMP player;

    private Sim(EntityPlayerMP player, boolean real) {
        this.player = player;
        this.real = real;
        if (real) {
            // Real mode writes straight into the inventory's own array.
            slots = player.field_71071_by.field_70462_a;
        } else {
            // Deep copy of every stack so planning never touches the live inventory.
            ItemStack[] inv = player.field_71071_by.field_70462_a;
            slots = new ItemStack[inv.length];
            for (int i = 0; i < inv.length; i++) {
                slots[i] = inv[i] == null ? null : inv[i].func_77946_l();
            }
        }
    }

    /** Detached deep copy for feasibility planning. */
    static Sim plan(EntityPlayerMP player) {
        return new Sim(player, false);
    }

    /** The live inventory. */
    static Sim real(EntityPlayerMP player) {
        return new Sim(player, true);
    }

    /**
     * Add proto x count using the merge logic above. Returns how many
     * actually fit. In real mode, the containers are synced when anything
     * was added.
     */
    int add(ItemStack proto, int count) {
        if (count <= 0 || proto == null) {
            return 0;
        }
        // Clamps to 1..64: a max of 16 stays 16, and 0 or less becomes 1, so each empty slot still
        // takes at least one.
        int max = Math.max(1, Math.min(proto.func_77976_d(), 64));
        int left = count;
        // With a max of 1 no existing stack can grow, so the merge pass is skipped.
        if (max > 1) {
            for (int i = 0; i < slots.length && left > 0; i++) {
                ItemStack s = slots[i];
                if (s == null
                        || s.func_77973_b() != proto.func_77973_b()
                        || !s.func_77985_e()
                        || s.func_77960_j() != proto.func_77960_j()
                        || !ItemStack.func_77970_a(s, proto)) {
                    continue;
                }
                if (s.field_77994_a < max) {
                    // Only partial stacks are topped up: 60 of max 64 with 10 left puts 4, leaving
                    // 6.
                    int put = Math.min(left, max - s.field_77994_a);
                    s.field_77994_a += put;
                    left -= put;
                }
            }
        }
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] == null) {
                int put = Math.min(left, max);
                // Each new slot gets its own copy, and proto's size is overwritten by put.
                ItemStack s = proto.func_77946_l();
                s.field_77994_a = put;
                slots[i] = s;
                left -= put;
            }
        }
        // A full inventory adds nothing and skips the sync. The caller gets less than count,
        // possibly 0.
        if (real && left != count) {
            player.field_71071_by.func_70296_d();
            player.field_71069_bz.func_75142_b();
            // The open container is skipped when it is the inventory container already synced
            // above.
            if (player.field_71070_bA != null
                    && player.field_71070_bA != player.field_71069_bz) {
                player.field_71070_bA.func_75142_b();
            }
        }
        return count - left;
    }
}
