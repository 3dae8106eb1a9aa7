package su.fm.customboxes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.event.HoverEvent;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

import su.fm.customboxes.net.Opened;
import su.fm.customboxes.net.OpenedBatch;
import su.fm.customboxes.net.Refused;

/**
 * Opening boxes: validating a request, rolling the loot and holding it until
 * it is handed over to the player.
 */
public final class Opening {

    /**
     * Only static members; never instantiated.
     */
    private Opening() {}

    /** The loot rolled for a player, until it is handed over. */
    private static final class Pending {
        /**
         * Ties a client report to this roll, so a stale report after a newer open hands nothing
         * over.
         */
        final int id;
        final BoxType type;
        /** One roll, or the whole open-all batch. */
        final List<List<BoxType.Reward>> openings;
        /** Server-side deadline that stands in when the client says nothing. */
        final long due;
        /** An open-all batch: journalled on handover. */
        final boolean chests;

        Pending(int id, BoxType type, List<List<BoxType.Reward>> openings,
                long due, boolean chests) {
            this.id = id;
            this.type = type;
            this.openings = openings;
            this.due = due;
            this.chests = chests;
        }
    }

    /** Time of the last open attempt per player, for the rate limit. */
    private static final Map<UUID, Long> lastOpen = new HashMap<>();
    /**
     * At most one entry per player: every open first delivers the previous one, so it is never
     * overwritten with loot still in it.
     */
    private static final Map<UUID, Pending> pending = new HashMap<>();
    /**
     * Shared by single and batch opens; the first id handed out is 1.
     */
    private static int lastId;

    public static void open(EntityPlayerMP player, int slot) {
        InventoryPlayer inv = player.field_71071_by;
        ItemStack stack = inv.func_70301_a(slot);
        // Not a box: ignored without a message.
        if (stack == null || stack.func_77973_b() != CustomBoxes.box) return;
        BoxType type = BoxType.of(stack);
        if (type == null) {
            player.func_145747_a(new ChatComponentTranslation("message.boxunknown"));
            return;
        }
        if (type.entries.isEmpty()) {
            player.func_145747_a(new ChatComponentTranslation("message.boxdiscempty"));
            return;
        }
        // Clicks faster than the rate limit are silently ignored.
        long now = System.currentTimeMillis();
        Long last = lastOpen.get(player.func_110124_au());
        // Only the stored time is read here; the time is recorded further down, after the key
        // check.
        if (last != null && now - last < CustomBoxes.config.rateMs) return;
        // The limit is checked before anything is taken.
        String refusal = Limits.refusal(player, type);
        if (refusal != null) {
            // A refused attempt counts for the rate limit as well.
            lastOpen.put(player.func_110124_au(), now);
            if (Limits.mayTell(player)) {
                player.func_145747_a(new ChatComponentText(refusal));
                CustomBoxes.LOG.info(player.func_70005_c_() + " may not open " + type.name
                        + " now: the daily limit");
            }
            // The client is told too.
            CustomBoxes.network.sendTo(new Refused(refusal), player);
            return;
        }
        // Stays -1 when the type needs no key.
        int keySlot = -1;
        if (type.needkey) {
            keySlot = findKey(inv);
            if (keySlot < 0) {
                player.func_145747_a(new ChatComponentTranslation("message.boxchat"));
                player.field_70170_p.func_72956_a(player, type.needkeysound, 1F, 1F);
                return;
            }
        }
        // The loot of the previous open is handed over first.
        deliver(player, "next box");
        lastOpen.put(player.func_110124_au(), now);
        // Box and key are taken before anything is rolled.
        if (keySlot >= 0) inv.func_70298_a(keySlot, 1);
        inv.func_70298_a(slot, 1);
        // Syncs the inventory so the client sees the box and key gone.
        player.field_71069_bz.func_75142_b();

        List<BoxType.Reward> rewards = type.roll(player.field_70170_p.field_73012_v);
        StringBuilder log = new StringBuilder();
        for (BoxType.Reward reward : rewards) {
            log.append(' ').append(reward.stack.field_77994_a).append('x').append(name(reward.stack));
        }
        CustomBoxes.LOG.info(player.func_70005_c_() + " opened " + type.name + ":" + log);
        // Counted when the loot is rolled, not when it is delivered.
        Limits.opened(player, type);
        // The same id goes to the client and comes back in over().
        int id = ++lastId;
        pending.put(player.func_110124_au(), new Pending(id, type,
                Collections.singletonList(rewards),
                now + CustomBoxes.config.deliverMs, false));

        player.field_70170_p.func_72956_a(player, type.opensound, 1F, 1.2F);
        // Read after Limits.opened, so the count left already includes this open.
        int left = Limits.left(player, type);
        // The counts are taken after the box and key were removed; -1 for keys means none are
        // needed.
        CustomBoxes.network.sendTo(new Opened(id, type, rewards,
                count(inv, type), type.needkey ? countKeys(inv) : -1, left,
                Limits.windowLine(player, type, left),
                CustomBoxes.config.textButton), player);
        Limits.sendInfo(player);
    }

    /** Reported by the client once it has shown the loot. */
    public static void over(EntityPlayerMP player, int id) {
        Pending p = pending.get(player.func_110124_au());
        // A report with an older id is ignored; the loot then waits for its deadline or the next
        // open.
        if (p != null && p.id == id) deliver(player, null);
    }

    /**
     * Hands over loot whose deadline has passed, so a lost client report
     * cannot withhold it for good.
     */
    public static void tick() {
        if (pending.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Collected first, delivered after the walk over the player list.
        List<EntityPlayerMP> due = new ArrayList<EntityPlayerMP>();
        for (Object o : MinecraftServer.func_71276_C().func_71203_ab()
                .field_72404_b) {
            EntityPlayerMP player = (EntityPlayerMP) o;
            Pending p = pending.get(player.func_110124_au());
            // Dead players are skipped here; their loot waits until they are alive or is dropped
            // below.
            if (p != null && now >= p.due && player.func_70089_S()) due.add(player);
        }
        for (EntityPlayerMP player : due) deliver(player, "timeout");
        // Loot still pending ten minutes past its deadline is dropped.
        Iterator<Pending> it = pending.values().iterator();
        while (it.hasNext()) {
            // 600000 ms is ten minutes. Entries for players who are offline or stay dead go
            // without being delivered.
            if (now - it.next().due > 600000L) it.remove();
        }
    }

    /**
     * Hands the pending loot over and records it. What does not fit into the
     * inventory is dropped at the player's feet.
     */
    public static void deliver(EntityPlayerMP player, String why) {
        // Removed before anything is given, so a second call finds nothing and the loot goes out
        // once.
        Pending p = pending.remove(player.func_110124_au());
        if (p == null) return;
        // A dead player gets everything dropped instead.
        boolean alive = player.func_70089_S();
        int stacks = 0;
        for (java.util.List<BoxType.Reward> opening : p.openings) {
            for (BoxType.Reward reward : opening) {
                // A copy, so the rolled stack stays untouched.
                ItemStack give = reward.stack.func_77946_l();
                // Counts every stack, including those dropped rather than added.
                stacks++;
                // When the stack does not fit entirely, what is left in it is dropped; an empty
                // remainder is not.
                if (!alive || !player.field_71071_by.func_70441_a(give))
                    if (give.field_77994_a > 0) player.func_71019_a(give, false);
            }
        }
        player.field_71069_bz.func_75142_b();
        // One line per handover, however many boxes it held.
        if (why != null) CustomBoxes.LOG.info(player.func_70005_c_() + " got the loot of "
                + p.type.name + (p.openings.size() > 1 ? " x" + p.openings.size() : "")
                + " (" + why + ")");
        // Open-all batches are journalled as well.
        if (p.chests) Journal.write("LOOT", player.func_70005_c_() + " id=" + p.id + " "
                + p.type.name + " x" + p.openings.size() + " stacks=" + stacks
                + " (" + (why == null ? "roulette over" : why) + ")");
        // Announced and recorded only after the handover, once per roll.
        for (java.util.List<BoxType.Reward> opening : p.openings) {
            broadcast(player, p.type, opening);
            History.record(player, p.type, opening);
        }
    }

    /**
     * Rolls n boxes at once and holds the loot until it is handed over.
     * Returns the id of the pending loot.
     */
    static int openBatch(EntityPlayerMP player, BoxType type, int n,
            String how, int seq) {
        // The loot of the previous open is handed over first.
        deliver(player, "next box");
        long now = System.currentTimeMillis();
        lastOpen.put(player.func_110124_au(), now);

        List<List<BoxType.Reward>> openings = new java.util.ArrayList<List<BoxType.Reward>>();
        for (int i = 0; i < n; i++) {
            List<BoxType.Reward> rewards = type.roll(player.field_70170_p.field_73012_v);
            StringBuilder log = new StringBuilder();
            for (BoxType.Reward reward : rewards) {
                log.append(' ').append(reward.stack.field_77994_a).append('x')
                        .append(name(reward.stack));
            }
            CustomBoxes.LOG.info(player.func_70005_c_() + " opened " + type.name
                    + " (\u041b\u0430\u0440\u0446\u044b" + (n > 1 ? ", " + (i + 1) + " of " + n : "")
                    + ", " + how + "):" + log);
            // Counted per roll.
            Limits.opened(player, type);
            openings.add(rewards);
        }

        int id = ++lastId;
        ChestsConfig cc = CustomBoxes.config.chests;
        // The deadline allows for the client spinning every box of the batch.
        long due = now + CustomBoxes.config.deliverMs + (n > 1
                ? (long) n * cc.batchSpinMs : cc.spinMs);
        pending.put(player.func_110124_au(), new Pending(id, type, openings,
                due, true));

        player.field_70170_p.func_72956_a(player, type.opensound, 1F, 1.2F);
        int left = Limits.left(player, type);
        CustomBoxes.network.sendTo(new OpenedBatch(id, type, openings, left, seq), player);
        Limits.sendInfo(player);
        return id;
    }

    /** Whether one more open fits into the rate limit, without spending it. */
    static boolean rateOk(EntityPlayerMP player) {
        // Only reads the time; nothing is recorded.
        Long last = lastOpen.get(player.func_110124_au());
        return last == null
                || System.currentTimeMillis() - last >= CustomBoxes.config.rateMs;
    }

    public static void logout(EntityPlayerMP player) {
        // Loot goes out before the player leaves; the rate entry is dropped after.
        deliver(player, "logout");
        lastOpen.remove(player.func_110124_au());
    }

    /** Server going down: all pending loot is handed out now. */
    public static void stopping() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null || server.func_71203_ab() == null) return;
        @SuppressWarnings("unchecked")
        List<EntityPlayerMP> online = new ArrayList<EntityPlayerMP>(
                server.func_71203_ab().field_72404_b);
        for (EntityPlayerMP player : online) deliver(player, "server stop");
        // Anything left belongs to players who are offline; it is discarded.
        pending.clear();
    }

    /**
     * "Open another box" from the loot screen: one box of the same type, the
     * held stack preferred.
     */
    public static void openAgain(EntityPlayerMP player, String typeName) {
        BoxType type = BoxType.get(typeName);
        if (type == null) return;
        InventoryPlayer inv = player.field_71071_by;
        // The held slot is tried first.
        if (BoxType.of(inv.func_70448_g()) == type) {
            open(player, inv.field_70461_c);
            return;
        }
        // Otherwise the first matching slot of the main inventory; with no match nothing happens.
        for (int i = 0; i < inv.field_70462_a.length; i++) {
            if (inv.field_70462_a[i] != null
                    && inv.field_70462_a[i].func_77973_b() == CustomBoxes.box
                    && BoxType.of(inv.field_70462_a[i]) == type) {
                open(player, i);
                return;
            }
        }
    }

    /**
     * The first slot holding a key, or -1; one key is spent per open.
     */
    private static int findKey(InventoryPlayer inv) {
        for (int i = 0; i < inv.field_70462_a.length; i++) {
            if (inv.field_70462_a[i] != null
                    && inv.field_70462_a[i].func_77973_b() == CustomBoxes.key) return i;
        }
        return -1;
    }

    static int count(InventoryPlayer inv, BoxType type) {
        int n = 0;
        for (ItemStack s : inv.field_70462_a) {
            if (s == null || s.func_77973_b() != CustomBoxes.box) continue;
            // Sums the stack sizes, not the number of slots.
            if (BoxType.of(s) == type) n += s.field_77994_a;
        }
        return n;
    }

    static int countKeys(InventoryPlayer inv) {
        int n = 0;
        for (ItemStack s : inv.field_70462_a) {
            if (s != null && s.func_77973_b() == CustomBoxes.key) n += s.field_77994_a;
        }
        return n;
    }

    /**
     * Announces the rarest reward to everyone when its tier is at least as
     * rare as the configured one.
     */
    private static void broadcast(EntityPlayerMP player, BoxType type, List<BoxType.Reward> rewards) {
        if (!type.chatnotification || rewards.isEmpty()) return;
        // The lowest chance wins; on a tie the earlier reward is kept.
        BoxType.Reward best = rewards.get(0);
        for (BoxType.Reward r : rewards) {
            if (type.chance(r.entry) < type.chance(best.entry)) best = r;
        }
        Tier tier = Tier.of(type.chance(best.entry));
        // Lower ordinals are rarer, so tiers after the configured one are not announced.
        if (tier.ordinal() > CustomBoxes.config.broadcastTier.ordinal()) return;
        IChatComponent message = new ChatComponentTranslation(
                rewards.size() == 1 ? "message.getitem" : "message.getitems",
                player.func_145748_c_(),
                item(best.stack, tier));
        MinecraftServer.func_71276_C().func_71203_ab().func_148539_a(message);
    }

    /**
     * The stack as a chat component: name, count and the item shown on hover.
     */
    static IChatComponent item(ItemStack stack, Tier tier) {
        IChatComponent text = new ChatComponentText("[" + name(stack)
                + (stack.field_77994_a > 1 ? " x" + stack.field_77994_a : "") + "]");
        // The stack's NBT as text is what the hover event shows.
        NBTTagCompound tag = new NBTTagCompound();
        stack.func_77955_b(tag);
        text.func_150255_a(new ChatStyle()
                .func_150238_a(tier == Tier.LEGENDARY ? EnumChatFormatting.GOLD
                        : tier == Tier.EPIC ? EnumChatFormatting.LIGHT_PURPLE
                                : EnumChatFormatting.AQUA)
                .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_ITEM,
                        new ChatComponentText(tag.toString()))));
        return text;
    }

    /**
     * The display name of the stack, or its registry name when the display
     * name cannot be resolved.
     */
    static String name(ItemStack stack) {
        try {
            return stack.func_82833_r();
        } catch (RuntimeException | LinkageError e) {
            // Falls back to the registry name.
            return String.valueOf(Item.field_150901_e.func_148750_c(stack.func_77973_b()));
        }
    }

    public static void forget(UUID player) {
        // Only the rate entry goes; pending loot stays.
        lastOpen.remove(player);
    }
}
