/*
 * Holds one pending reward per player and a queue of tasks run on the server tick. Players are
 * keyed by lowercased name. putWaiter stores copies of the item, the rolls and the rarities.
 * deliver removes the entry, hands over the item through give, and clears the unclaimed item in
 * the player's saved file. tick drains the task queue in batches.
 */
package ru.lorlano.dailyrewards.server.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentText;

import ru.lorlano.dailyrewards.server.logic.object.PlayerLogin;

/**
 * Награды, ожидающие выдачи игрокам, и задачи для основного потока
 */

public class Waiters {

    /**
     * A snapshot whose stack and lists are copied in putWaiter, so later changes by the caller
     * don't reach it.
     */
    public static final class Pending {
        public final ItemStack item;
        public final List<ItemStack> rolls;
        public final List<RewardUtilsServer.Rarity> rarities;

        Pending(final ItemStack item, final List<ItemStack> rolls,
                final List<RewardUtilsServer.Rarity> rarities) {
            this.item = item;
            this.rolls = rolls;
            this.rarities = rarities;
        }
    }

    private static final Map<String, Pending> rewardWaiters =
            new HashMap<String, Pending>();

    
    
    /**
     * A concurrent queue, so tasks can be added from any thread and are run only where tick is
     * called.
     */
    private static final Queue<Runnable> mainThread =
            new ConcurrentLinkedQueue<Runnable>();

    private static String key(String playerName) {
        // Locale.ROOT keeps lowercasing independent of the server locale, so "Steve" and "steve"
        // share one slot.
        return playerName.toLowerCase(Locale.ROOT);
    }

    public static void putWaiter(String playerName, ItemStack item,
                                 List<ItemStack> rolls, List<RewardUtilsServer.Rarity> rarities) {
        // Replaces any earlier pending reward for the same player.
        rewardWaiters.put(key(playerName),
                new Pending(item.func_77946_l(), new ArrayList<ItemStack>(rolls),
                        new ArrayList<RewardUtilsServer.Rarity>(rarities)));
    }

    public static Pending getPending(String playerName) {
        return rewardWaiters.get(key(playerName));
    }

    public static boolean isPlayerHasReward(String playerName) {
        return rewardWaiters.containsKey(key(playerName));
    }

    /** Defer work to the server tick so packets / players update safely. */
    public static void onMainThread(Runnable task) {
        mainThread.add(task);
    }

    public static boolean deliver(EntityPlayerMP player) {
        // Removed before giving, so a second call for the same player returns false and nothing is
        // given twice.
        final Pending pending = rewardWaiters.remove(key(player.func_70005_c_()));
        if (pending == null) {
            return false;
        }

        give(player, pending.item);

        final String name = player.func_70005_c_();
        // Clears the saved unclaimed item so it isn't offered again. The file is written only when
        // there was something to clear.
        if (PlayerUtils.playerFileIsExists(name)) {
            final PlayerLogin login = PlayerUtils.readFromFile(name);
            if (login != null && login.getUnclaimed() != null) {
                login.setUnclaimed(null);
                PlayerUtils.writeToFile(login);
            }
        }
        return true;
    }

    /** Put a copy of the item into the player's inventory or drop it. */
    public static void give(EntityPlayerMP player, ItemStack item) {
        final ItemStack give = item.func_77946_l();
        player.func_145747_a((new ChatComponentText("§a» §7Ежедневная награда: "))
                .func_150257_a(ItemStackUtils.getHoverAndItem(give)));

        // If either check fails, whatever is left of the stack is dropped. The count test skips
        // dropping when nothing is left.
        if (!player.func_70089_S() || !player.field_71071_by.func_70441_a(give)) {
            if (give.field_77994_a > 0) {
                player.func_71019_a(give, false);
            }
        }
        player.field_71069_bz.func_75142_b();
        // Logs the caller's stack, whose count matches the copy before the insert attempt.
        System.out.println("[DailyRewards] " + player.func_70005_c_()
                + " got " + item.field_77994_a + "x" + item.func_77977_a());
    }

    /** Runs up to 64 queued tasks per call. */
    public static void tick() {
        // At most 64 tasks per call. A backlog of 150 runs as 64, 64 and 22 over three ticks, and
        // a task added during a run may still run in the same call.
        for (int i = 0; i < 64; i++) {
            Runnable task = mainThread.poll();
            if (task == null) break;
            task.run();
        }
    }
}
