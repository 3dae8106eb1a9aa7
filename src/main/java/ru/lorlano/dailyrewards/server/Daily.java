package ru.lorlano.dailyrewards.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.lorlano.dailyrewards.network.NetworkRegister;
import ru.lorlano.dailyrewards.network.StatusMessage;
import ru.lorlano.dailyrewards.server.logic.ServerConfig;
import ru.lorlano.dailyrewards.server.logic.luck.Luck;
import ru.lorlano.dailyrewards.server.logic.object.PlayerLogin;
import ru.lorlano.dailyrewards.server.logic.object.RarityGroup;
import ru.lorlano.dailyrewards.server.logic.object.RewardGroup;
import ru.lorlano.dailyrewards.server.util.DateUtils;
import ru.lorlano.dailyrewards.server.util.PlayerUtils;
import ru.lorlano.dailyrewards.server.util.RewardUtilsServer;
import ru.lorlano.dailyrewards.server.util.Waiters;

/**
 * Roll, delivery and status logic for daily rewards.
 */
public final class Daily
{
    private static final Logger LOG = LogManager.getLogger("DailyRewards");

    /** Number of rolls made for the reel. */
    private static final int ROLLS = 50;

    // Time of the last status request per player (lower-cased name), used to
    // answer each player at most once per 500 ms. Entries are removed on logout.
    private static final Map<String, Long> lastAsked = new HashMap<>();

    // Day of year last seen by tick(); -1 until the first check.
    private static int checkedDay = -1;

    // Ticks since the last day-change check; the check runs every 1200 ticks.
    private static int ticks;

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private Daily()
    {
    }

    // === Join / roll logic ===

    /**
     * Player joined: deliver any pending reward, restore or hand out a stored
     * unclaimed reward, advance the day if needed, save and send the status.
     */
    public static void login(EntityPlayerMP player)
    {
        String name = player.func_70005_c_();
        // Runs before the record is loaded, so a reward still pending from an earlier session is
        // handed over before the stored unclaimed item is looked at.
        Waiters.deliver(player);

        PlayerLogin login = load(name);

        ItemStack unclaimed = login.getUnclaimed();
        if (unclaimed != null) {
            // Still today: put the unclaimed reward back into the pending slot.
            // Otherwise give it to the player directly and clear it.
            if (DateUtils.isPlayerLoginToday(login)) {
                // A fresh reel is rolled only to fill the display. roll returns null when the day
                // has no reward group, so both lists then start empty.
                Rolled rolled = roll(login, login.getDay());
                List<ItemStack> rolls = rolled == null ? new ArrayList<>() : rolled.items;
                List<RewardUtilsServer.Rarity> rarities = rolled == null ? new ArrayList<>() : rolled.rarities;
                if (rolls.isEmpty()) {
                    // No reel could be rolled: make a single-entry reel with the unclaimed item.
                    rolls.add(unclaimed);
                    rarities.add(RewardUtilsServer.Rarity.COMMON);
                } else {
                    // The first reel entry is the reward, so it must be the unclaimed item.
                    rolls.set(0, unclaimed);
                }
                // The pending reward is the stored unclaimed item, not the new roll. unclaimed
                // stays set in this branch.
                Waiters.putWaiter(name, unclaimed, rolls, rarities);
            } else {
                Waiters.give(player, unclaimed);
                // Cleared once given, so the next login does not hand out the same item again.
                login.setUnclaimed(null);
            }
        }

        // Runs after the unclaimed handling. An item from an earlier day is already given and
        // cleared by then, so advance can store today's roll in unclaimed. If unclaimed is from
        // today, advance returns false and changes nothing.
        advance(player, login);

        PlayerUtils.writeToFile(login);
        // LOGIN is sent only from login.
        send(player, login, StatusMessage.LOGIN);
    }

    /**
     * Moves the player to the next reward day if the last login was not today.
     * Continues the streak (day and luck) if the last login was yesterday, otherwise
     * resets progress. Rolls the new day's reward into the pending slot and stores it
     * as unclaimed. Returns true only if a reward was rolled.
     */
    private static boolean advance(EntityPlayerMP player, PlayerLogin login)
    {
        // This early return stops a second call on the same day from rolling again. login, request
        // and tick can all reach advance.
        if (DateUtils.isPlayerLoginToday(login)) return false;

        // Deliver a leftover pending reward before rolling a new one.
        String name = player.func_70005_c_();
        Waiters.Pending old = Waiters.getPending(name);
        if (old != null) {
            Waiters.deliver(player);
            // The old item was just delivered, so the stored copy is dropped.
            login.setUnclaimed(null);
        }

        if (DateUtils.lastLoginIsYesterday(login)) {
            login.increaseDay();
            login.increaseLuck();
        } else {
            login.resetProgress();
        }
        // Recorded before rolling, so a day with no reward still counts as handled for today.
        login.updateDayOfLastLogin();

        Rolled rolled = roll(login, login.getDay());
        if (rolled == null || rolled.items.isEmpty()) {
            LOG.warn("No reward for day " + login.getDay()
                    + " (config/finehub/dailyrewards/rewards): " + name + " gets nothing today");
            return false;
        }
        // Only the first entry is the reward. The rest only fill the reel.
        ItemStack item = rolled.items.get(0);

        Waiters.putWaiter(name, item, rolled.items, rolled.rarities);
        // The same stack object goes to the pending slot and to unclaimed. Only the history gets
        // its own copy.
        login.putRewardOfDay(item.func_77946_l()); // store a copy in the history
        login.setUnclaimed(item);
        return true;
    }

    /** Result of a roll: items and their categories, index by index. */
    private static final class Rolled
    {
        /**
         * Parallel lists: entries are always added in pairs, so index i of items matches index i
         * of rarities.
         */
        final List<ItemStack> items = new ArrayList<>();
        final List<RewardUtilsServer.Rarity> rarities = new ArrayList<>();
    }

    /** Rolls ROLLS times for the given day; returns null if the day has no reward group. */
    private static Rolled roll(PlayerLogin login, int day)
    {
        RewardGroup reward = RewardUtilsServer.getRewardByDay(day);
        // An unknown day gives null, which callers treat like an empty reel.
        if (reward == null) return null;
        Luck luckModule = new Luck(login, reward);
        Rolled r = new Rolled();
        // A roll adds nothing when no rarity group or no item comes back. The result therefore
        // holds 0 to 50 entries; for example, 3 empty rolls leave 47.
        for (int i = 0; i < ROLLS; i++) {
            RarityGroup rarityGroup = luckModule.getRarityGroup(luckModule.getPlayerLuck());
            if (rarityGroup != null) {
                ItemStack item = luckModule.getRewardItemStack(rarityGroup);
                if (item != null) {
                    r.items.add(item);
                    r.rarities.add(rarityGroup.getRarity());
                }
            }
        }
        return r;
    }

    // === Claim ===

    /** Delivers the pending reward and sends the updated status. */
    public static void claim(EntityPlayerMP player)
    {
        Waiters.deliver(player);
        PlayerLogin login = load(player.func_70005_c_());
        // Loaded after delivery, and this path writes nothing to file.
        send(player, login, StatusMessage.CLAIMED);
    }

    // === Status request / toggles ===

    /**
     * Client asked for the current status. Requests are debounced to one per 500 ms
     * per player. Advances the day if needed before answering.
     */
    public static void request(EntityPlayerMP player)
    {
        String name = player.func_70005_c_();
        long now = System.currentTimeMillis();
        // The key is lower-cased with Locale.ROOT, so name case variants share one entry and the
        // result does not depend on the server locale.
        Long last = lastAsked.get(name.toLowerCase(Locale.ROOT));
        // Example: answered at 1000 ms, then 1400 is dropped (400 < 500) and 1500 is answered. A
        // dropped request does not move the timestamp.
        if (last != null && now - last < 500) return;
        lastAsked.put(name.toLowerCase(Locale.ROOT), now);

        PlayerLogin login = load(name);
        boolean advanced = advance(player, login);
        PlayerUtils.writeToFile(login);
        // NEW_DAY only when a new reward was rolled into the pending slot, otherwise ANSWER.
        send(player, login, advanced ? StatusMessage.NEW_DAY : StatusMessage.ANSWER);
    }

    /**
     * Toggles auto-claim, saves the record and answers with ANSWER.
     */
    public static void setAuto(EntityPlayerMP player, boolean value)
    {
        PlayerLogin login = load(player.func_70005_c_());
        login.setAutoClaim(value);
        PlayerUtils.writeToFile(login);
        send(player, login, StatusMessage.ANSWER);
    }

    // === Admin commands ===

    /** /rw give <player> <day> — roll the reward for the given day into the pending slot. */
    public static void give(EntityPlayerMP player, int day)
    {
        String name = player.func_70005_c_();
        // Any existing pending reward is delivered before the slot is overwritten.
        Waiters.deliver(player);

        // The record is only read for the roll and the status. The day, unclaimed item and history
        // are neither changed nor saved.
        PlayerLogin login = load(name);
        Rolled rolled = roll(login, day);
        // Returns without sending a status when nothing was rolled.
        if (rolled == null || rolled.items.isEmpty()) return;
        Waiters.putWaiter(name, rolled.items.get(0), rolled.items, rolled.rarities);

        send(player, login, StatusMessage.NEW_DAY);
    }

    /** Player left: deliver the pending reward and forget the request-debounce entry. */
    public static void logout(EntityPlayerMP player)
    {
        Waiters.deliver(player);
        // Uses the same lower-case key as request.
        lastAsked.remove(player.func_70005_c_().toLowerCase(Locale.ROOT));
    }

    /** Server stopping: deliver pending rewards to every online player. */
    public static void stopping()
    {
        MinecraftServer srv = MinecraftServer.func_71276_C();
        // Without a server or player list there is nobody to deliver to.
        if (srv == null || srv.func_71203_ab() == null) return;
        // Iterate over a copy of the player list.
        for (Object o : new ArrayList<>(srv.func_71203_ab().field_72404_b)) {
            Waiters.deliver((EntityPlayerMP) o);
        }
    }

    /**
     * Server tick: every 1200 ticks check whether the day of year changed; if so,
     * advance every online player and send them the new status.
     */
    public static void tick()
    {
        // The check runs once every 1200 ticks, which is once a minute at 20 ticks per second.
        if (++ticks < 1200) return;
        ticks = 0;

        int today = DateUtils.getCurrentDayOfYear();
        // The first check only records the date. Players already online are handled by login and
        // request.
        if (checkedDay < 0) {
            // First check: only record the date.
            checkedDay = today;
            return;
        }
        // Only equality is compared, so a year change (for example day 365 to day 1) also counts
        // as a new day.
        if (today == checkedDay) return;
        checkedDay = today;

        MinecraftServer srv = MinecraftServer.func_71276_C();
        if (srv == null) return;
        for (Object o : new ArrayList<>(srv.func_71203_ab().field_72404_b)) {
            EntityPlayerMP player = (EntityPlayerMP) o;
            PlayerLogin login = load(player.func_70005_c_());
            // Players already advanced today get false and are neither saved nor notified.
            if (advance(player, login)) {
                PlayerUtils.writeToFile(login);
                send(player, login, StatusMessage.NEW_DAY);
            }
        }
    }

    // === Internals ===

    /** Reads the player's record from file, or creates a new one if there is none. */
    private static PlayerLogin load(String playerName)
    {
        PlayerLogin login = PlayerUtils.playerFileIsExists(playerName) ? PlayerUtils.readFromFile(playerName) : null;
        // A failed read (null) is treated the same as a missing file.
        if (login == null) login = new PlayerLogin(playerName); // first launch
        return login;
    }

    /**
     * Reason codes used in this class: ANSWER for plain status and toggles, LOGIN from login,
     * NEW_DAY after a new roll or give, CLAIMED after a claim.
     */
    private static void send(EntityPlayerMP player, PlayerLogin login, int reason)
    {
        StatusMessage msg = new StatusMessage();
        msg.reason = reason;
        msg.day = login.getDay();
        msg.totalDays = ServerConfig.getDays();
        msg.auto = login.isAutoClaim();
        msg.msToNext = DateUtils.msToNextDay();
        msg.history.putAll(login.getRewardsHistory());
        Waiters.Pending pending = Waiters.getPending(player.func_70005_c_());
        if (pending != null) {
            msg.rolls.addAll(pending.rolls);
            // Rarities are sent as enum names, in the same order as the rolls.
            for (RewardUtilsServer.Rarity r : pending.rarities) msg.rarities.add(r.name());
        }

        NetworkRegister.getNetwork().sendTo(msg, player);
    }
}
