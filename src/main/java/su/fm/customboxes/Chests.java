package su.fm.customboxes;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

import su.fm.customboxes.net.ChestsAsk;
import su.fm.customboxes.net.ChestsInfo;
import su.fm.finelib.server.BukkitRef;

/**
 * The «Ларцы» chests window. It shows the boxes and keys in the player's FineCart basket and
 * inventory, opens boxes and can sell the missing keys for money.
 *
 * <p>Boxes and keys are taken from the basket first where configured; if the opening does not
 * happen, the taken positions go back into the basket and the money paid for keys is refunded.
 */
public final class Chests {

    /** The last sequence number each player asked with; an ask not newer than it is ignored. */
    private static final Map<UUID, Integer> lastSeq = new HashMap<UUID, Integer>();

    /** The openings waiting for FineCart's answer to the basket, by player. One without an answer
     * for a minute is dropped in {@link #tick()}. */
    private static final Map<UUID, Request> running = new HashMap<UUID, Request>();

    /** The basket counts asked for players and not answered yet; asks arriving meanwhile only
     * update the pending entry. */
    private static final Map<UUID, Wait> counting = new HashMap<UUID, Wait>();

    /** Whether the section was on at the last check; a switch sends the short info to everyone. */
    private static boolean lastOn;

    /**
     * Counts calls of tick(); only every 40th one does any work.
     */
    private static int ticks;

    /** A file whose presence makes the opening fail, so the rollback of boxes, keys and money can
     * be tested. */
    private static final String FAIL = System.getProperty("customboxes.bench.failOpenFile");

    /** The items looked for in the basket, as FineCart matches them: by name and, for a box, by type
     * too. Filled in at start, from the registered items. */
    private static String boxItem = "CustomBoxes:ItemLootBox";
    private static String keyItem = "CustomBoxes:ItemLootKey";

    /**
     * Only static state and methods; never instantiated.
     */
    private Chests() {
    }

    /** A basket count asked for a player and not answered yet, with the newest sequence number and
     * message to answer with. */
    private static final class Wait {

        /**
         * Only grows, through Math.max, so the answer carries the newest sequence number asked.
         */
        int seq;
        /**
         * Replaced only by a non-empty message, so a later plain info ask does not wipe out a
         * refusal still waiting to be shown.
         */
        String message;
        boolean bad;

        Wait(int seq, String message, boolean bad) {
            this.seq = seq;
            this.message = message;
            this.bad = bad;
        }
    }

    /**
     * One opening under way for a player, kept in running under uuid. Callbacks compare it by
     * identity, so an older request's late answer never acts on a newer one.
     */
    private static final class Request {

        final UUID uuid;
        final String name;
        final BoxType type;
        final int n;
        final int seq;

        /** How many keys the window offered to buy, and at what price: what was shown is what gets
         * charged for. */
        final int buy;
        final double unitPrice;
        /**
         * Creation time; tick() drops the request once it is more than 60000 ms old.
         */
        final long at = System.currentTimeMillis();

        /** The basket takes for the boxes and keys and what they yielded; on a failure they go back
         * into the basket. */
        long boxTicket;
        long keyTicket;
        /**
         * Set from Math.max(0, got), so the failure codes -1 and -2 count as nothing taken.
         */
        int boxCart;
        int boxInv;
        int keyCart;
        int keyInv;

        /** The keys bought and what they cost, refunded if the opening falls apart. */
        int bought;
        double paid;

        Request(EntityPlayerMP p, BoxType type, ChestsAsk m) {
            this.uuid = p.func_110124_au();
            this.name = p.func_70005_c_();
            this.type = type;
            this.n = m.n;
            this.seq = m.seq;
            this.buy = m.buy;
            this.unitPrice = m.unitPrice;
        }
    }

    private static ChestsConfig cfg() {
        return CustomBoxes.config.chests;
    }

    /** Whether the section is on right now: {@code on}, {@code off}, or otherwise as
     * {@link CartLink#boxesInRewards()} tells. */
    public static boolean on() {
        // A switch on a String throws on null, so section must be set.
        switch (cfg().section) {
            case "on":
                return true;
            case "off":
                return false;
            default:
                return CartLink.boxesInRewards();
        }
    }

    /** Whether boxes of the given kind belong to the rewards: the section is on and the kind exists
     * and is not hidden. */
    public static boolean inRewards(String kind) {
        if (!on()) {
            return false;
        }
        BoxType t = BoxType.get(kind);
        return t != null && !t.hidden;
    }

    // --------------------------------------------------------------- lifecycle

    static void started() {
        running.clear();
        lastSeq.clear();
        counting.clear();
        // The registry names replace the defaults only when found; otherwise the built-in names
        // stay.
        Object b = Item.field_150901_e.func_148750_c(CustomBoxes.box);
        Object k = Item.field_150901_e.func_148750_c(CustomBoxes.key);
        if (b != null) boxItem = b.toString();
        if (k != null) keyItem = k.toString();
        // Set here so the first tick() does not announce a switch that did not happen.
        lastOn = on();
        ticks = 0;
        CustomBoxes.LOG.info(summary());
    }

    static String summary() {
        ChestsConfig c = cfg();
        return "Ларцы: section " + c.section + " (now " + (on() ? "on" : "off") + "), FineCart "
                + (CartLink.present() ? "yes" : "no")
                + ", inventory " + (c.countInventory ? "counted" : "not counted")
                + ", " + (c.cartFirst ? "basket" : "inventory") + " first"
                + ", batch " + c.batch
                + ", keys " + (c.buyKeys
                        ? "sold at " + c.keyPrice + (c.keyPriceByType.isEmpty() ? "" : " " + c.keyPriceByType)
                                + (Economy.present() ? "" : " (no economy yet)")
                        : "not sold");
    }

    /** After a config reload: logs the summary and sends every online player the short info. */
    static void reloaded() {
        lastOn = on();
        CustomBoxes.LOG.info(summary());
        for (Object o : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
            sendShort((EntityPlayerMP) o);
        }
    }

    static void login(EntityPlayerMP player) {
        // Forgets the old session's last number, so the new session's asks are not compared with
        // it and ignored.
        lastSeq.remove(player.func_110124_au());
        sendShort(player);
    }

    static void logout(EntityPlayerMP player) {
        lastSeq.remove(player.func_110124_au());
        // An answer to a pending count then finds no entry and sends nothing.
        counting.remove(player.func_110124_au());
    }

    /** At the server stop: warns about openings still under way, whose rows FineCart's journal
     * keeps, and forgets them. */
    static void stopping() {
        if (!running.isEmpty()) {
            CustomBoxes.LOG.warn("Ларцы: " + running.size() + " opening(s) under way at the stop; "
                    + "FineCart's journal names their rows");
        }
        // Answers that arrive later fail current() and give their ticket back.
        running.clear();
    }

    /** Every 40 ticks: announces a switch of the section to everyone and drops openings that got
     * no answer of the basket for a minute. */
    static void tick() {
        if (++ticks % 40 != 0) {
            return;
        }
        boolean now = on();
        if (now != lastOn) {
            lastOn = now;
            CustomBoxes.LOG.info("Ларцы: the section is now " + (now ? "on" : "off"));
            for (Object o : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
                sendShort((EntityPlayerMP) o);
            }
        }
        long t = System.currentTimeMillis();
        Iterator<Request> it = running.values().iterator();
        while (it.hasNext()) {
            Request r = it.next();
            // abort() gives the tickets already taken back, and if the basket answers later,
            // current() gives that ticket back.
            if (t - r.at > 60000L) {
                it.remove();
                abort(r, null, "no answer of the basket");
                CustomBoxes.LOG.warn("Ларцы: the opening of " + r.n + " " + r.type.name
                        + " by " + r.name + " got no answer of the basket for a minute, dropped");
            }
        }
    }

    private static void sendShort(EntityPlayerMP player) {
        ChestsInfo out = new ChestsInfo();
        out.enabled = on();
        out.title = cfg().text("title");
        CustomBoxes.network.sendTo(out, player);
    }

    private static EntityPlayerMP online(String name) {
        return MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(name);
    }

    // ---------------------------------------------------------------- dialogue

    /** One question from the player's window: info, open or history. An ask whose sequence
     * number is not newer than the last one is ignored. */
    public static void ask(EntityPlayerMP player, ChestsAsk m) {
        UUID u = player.func_110124_au();
        Integer last = lastSeq.get(u);
        // Duplicate and out-of-order asks are dropped. A refused ask still uses up its number.
        if (last != null && m.seq <= last) {
            return;
        }
        lastSeq.put(u, m.seq);
        if (m.op == ChestsAsk.INFO) {
            info(player, m.seq, "", false);
        } else if (m.op == ChestsAsk.OPEN) {
            open(player, m);
        } else if (m.op == ChestsAsk.HISTORY) {
            History.ask(player, "all".equals(m.kind), m.seq);
        }
    }

    /** Builds the full info for a player and sends it, with the basket counted through FineCart
     * when it is ready. One count is asked at a time per player: asks arriving meanwhile update the
     * pending one. An answer that finds the player gone is dropped. */
    static void info(EntityPlayerMP player, int seq, String message, boolean bad) {
        UUID u = player.func_110124_au();
        String name = player.func_70005_c_();
        if (!on()) {
            // With the section off, no basket count is asked; the "off" text is shown unless a
            // message was passed.
            send(player, fill(player, null, false, seq, message.isEmpty() ? cfg().text("off") : message, bad));
            return;
        }
        if (CartLink.ready()) {
            Wait w = counting.get(u);
            if (w != null) {
                w.seq = Math.max(w.seq, seq);
                if (!message.isEmpty()) {
                    w.message = message;
                    w.bad = bad;
                }
                return;
            }
            counting.put(u, new Wait(seq, message, bad));
            // The callback finds the player by name again, because the entity may have changed in
            // the meantime. A null map means the basket did not answer, so the window shows it as
            // down.
            boolean asked = CartLink.count(name, new String[] {boxItem, keyItem}, "type", map -> {
                Wait x = counting.remove(u);
                EntityPlayerMP p = online(name);
                // x is null when logout removed the pending count; nothing is sent then.
                if (p != null && x != null) {
                    send(p, fill(p, map, map == null, x.seq, x.message, x.bad));
                }
            });
            if (asked) {
                return;
            }
            // The count could not be asked: the pending entry goes, and the info is built with the
            // basket unknown.
            counting.remove(u);
        }
        send(player, fill(player, null, CartLink.present(), seq, message, bad));
    }

    private static void send(EntityPlayerMP player, ChestsInfo info) {
        // Nothing is sent to a player whose field_71135_a is null.
        if (player.field_71135_a != null) {
            CustomBoxes.network.sendTo(info, player);
        }
    }

    /** @param cart The basket's count by FineCart key, or {@code null} if it is not known. */
    private static ChestsInfo fill(EntityPlayerMP player, Map<String, Long> cart,
            boolean cartDown, int seq, String message, boolean bad) {
        ChestsConfig c = cfg();
        ChestsInfo out = new ChestsInfo();
        out.full = true;
        out.enabled = on();
        out.title = c.text("title");
        out.seq = seq;
        // 0 tells the window there is no batch opening; a batch of 1 counts as none.
        out.batch = c.batch > 1 ? c.batch : 0;
        out.spinMs = c.spinMs;
        out.batchSpinMs = c.batchSpinMs;
        out.sounds = c.sounds;
        out.cartKnown = cart != null;
        out.countInventory = c.countInventory;
        // A negative key price turns the purchase off even with buyKeys set.
        out.buy = c.buyKeys && c.keyPrice >= 0.0;
        // NaN when keys are not sold, so no balance is read.
        out.balance = c.buyKeys ? Economy.balance(player.func_70005_c_()) : Double.NaN;
        out.moneyIcon = c.moneyIcon;
        out.currency = c.currency;

        InventoryPlayer inv = player.field_71071_by;
        // Clamped before the cast so a huge count cannot wrap. For example 3 000 000 000 shows as
        // 2147483647.
        out.keysCart = cart == null ? 0 : (int) Math.min(Integer.MAX_VALUE,
                cart.getOrDefault(keyItem, 0L));
        out.keysInv = c.countInventory ? Opening.countKeys(inv) : 0;

        if (out.enabled) {
            // Boxes in the basket are counted under the box item followed by '#' and the type.
            Map<BoxType, Long> byKind = new HashMap<BoxType, Long>();
            if (cart != null) {
                String prefix = boxItem + "#";
                for (Map.Entry<String, Long> e : cart.entrySet()) {
                    if (!e.getKey().startsWith(prefix)) {
                        continue;
                    }
                    // The rest of the key after the prefix is the type name. Keys of unknown types
                    // are skipped.
                    BoxType t = BoxType.get(e.getKey().substring(prefix.length()));
                    if (t != null) {
                        // Summed in case more than one basket key resolves to the same type.
                        byKind.merge(t, e.getValue(), Long::sum);
                    }
                }
            }
            for (BoxType t : BoxType.all()) {
                // Hidden types are neither shown nor opened; open() refuses them too.
                if (t.hidden) {
                    continue;
                }
                ChestsInfo.Kind k = new ChestsInfo.Kind();
                k.name = t.name;
                k.cart = (int) Math.min(Integer.MAX_VALUE, byKind.getOrDefault(t, 0L));
                k.inv = c.countInventory ? Opening.count(inv, t) : 0;
                k.left = Limits.left(player, t);
                k.needkey = t.needkey;
                k.price = t.needkey ? c.price(t) : 0.0;
                k.limitLine = Limits.windowLine(player, t, k.left);
                out.kinds.add(k);
            }
        }
        // An explicit message wins. Otherwise the cartDown text shows only while the section is
        // on.
        out.message = message != null && !message.isEmpty() ? message
                : (cartDown && on() ? c.text("cartDown") : "");
        // A basket that did not answer shows as a refusal when there is no other message.
        out.bad = bad || (cartDown && (message == null || message.isEmpty()));
        out.texts.putAll(c.texts);
        out.historyOn = c.historyOn;
        return out;
    }

    /** Writes a refusal into the journal and sends it to the player's window. */
    private static void refuse(EntityPlayerMP player, int seq, String kind, String why) {
        Journal.write("REFUSE", player.func_70005_c_() + " " + kind + ": " + strip(why));
        info(player, seq, why, true);
    }

    private static String strip(String s) {
        // Drops each '§' with the character after it, so the journal gets the text without
        // formatting codes.
        return s == null ? "" : s.replaceAll("§.", "");
    }

    /** The limit's refusal for opening {@code n} boxes, or {@code null}. Fewer left than asked
     * refuses the whole opening. */
    private static String limitRefusal(EntityPlayerMP p, BoxType type, int n) {
        String r = Limits.refusal(p, type);
        if (r != null) {
            return r;
        }
        int left = Limits.left(p, type);
        // A negative left is not treated as a limit here.
        if (left >= 0 && left < n) {
            return fillPlaceholder(cfg().text("limit"), "%left%", String.valueOf(left));
        }
        return null;
    }

    private static String fillPlaceholder(String text, String key, String value) {
        return text.replace(key, value);
    }

    // ------------------------------------------------------------------- opening

    /** Opens what the player asked: the type and the amount. Takes the boxes from the basket (by
     * type) and the inventory, then, if the type needs a key, the keys, buying the missing ones for
     * money. */
    private static void open(EntityPlayerMP player, ChestsAsk m) {
        ChestsConfig c = cfg();
        String kindName = m.kind;
        if (!on()) {
            refuse(player, m.seq, kindName, c.text("off"));
            return;
        }
        if (!c.permission.isEmpty()
                && !BukkitRef.has(player, c.permission, CustomBoxes.LOG, "Rights of %s not read: %s")) {
            refuse(player, m.seq, kindName, c.text("noRight"));
            return;
        }
        BoxType type = BoxType.get(kindName);
        if (type == null || type.hidden || type.entries.isEmpty()) {
            refuse(player, m.seq, kindName, c.text("unknown"));
            return;
        }
        // Only 1 box, or exactly the configured batch when that is above 1, may be asked for.
        if (m.n != 1 && !(c.batch > 1 && m.n == c.batch)) {
            refuse(player, m.seq, kindName, c.text("unknown"));
            return;
        }
        // A second ask is refused while the first opening is under way or too soon.
        if (running.containsKey(player.func_110124_au()) || !Opening.rateOk(player)) {
            refuse(player, m.seq, kindName, c.text("busy"));
            return;
        }
        String limit = limitRefusal(player, type, m.n);
        if (limit != null) {
            // mayTell decides whether this refusal gets a log line; the refusal is sent either
            // way.
            if (Limits.mayTell(player)) {
                CustomBoxes.LOG.info(player.func_70005_c_() + " may not open " + m.n + " "
                        + type.name + " now: the daily limit");
            }
            refuse(player, m.seq, type.name, limit);
            return;
        }

        Request r = new Request(player, type, m);
        // Registered before the basket is asked, so a second ask while waiting is refused as busy.
        running.put(r.uuid, r);
        int invBoxes = c.countInventory ? Opening.count(player.field_71071_by, type) : 0;
        // With cartFirst, all n are asked from the basket. Otherwise only what the inventory
        // lacks: for n=10 with 4 in the inventory, 6 are asked. The basket may give fewer; the
        // rest is checked against the inventory in afterBoxes().
        int fromCart = c.cartFirst ? r.n : Math.max(0, r.n - invBoxes);
        if (fromCart > 0 && CartLink.ready()) {
            if (!CartLink.take(r.name, boxItem, "type", type.name, fromCart,
                    (ticket, got) -> afterBoxes(r, ticket, got))) {
                // -1 marks a take that could not be asked; it counts as the basket being down.
                afterBoxes(r, 0L, -1);
            }
        } else {
            afterBoxes(r, 0L, 0);
        }
    }

    /** Whether the request is still the running one; if not, a ticket it got is given back. */
    private static boolean current(Request r, long ticket) {
        if (running.get(r.uuid) == r) {
            return true;
        }
        if (ticket != 0L) {
            CartLink.giveBack(ticket, "the opening was dropped");
        }
        return false;
    }

    private static void afterBoxes(Request r, long ticket, int got) {
        if (!current(r, ticket)) {
            return;
        }
        r.boxTicket = ticket;
        // got is the number taken, -1 if the basket could not be asked, -2 if it answered busy.
        r.boxCart = Math.max(0, got);
        EntityPlayerMP p = online(r.name);
        ChestsConfig c = cfg();
        // The player has gone: the takes go back, and no window is told.
        if (p == null) {
            abort(r, null, "left the game");
            return;
        }
        if (got == -2) {
            abort(r, p, c.text("busy"));
            return;
        }
        int inv = c.countInventory ? Opening.count(p.field_71071_by, r.type) : 0;
        int rest = r.n - r.boxCart;
        // Whatever the basket did not give must come from the inventory. For n=10, 6 from the
        // basket and 3 in the inventory: 4 > 3 and have = 9, so the "notEnough" text is shown.
        if (rest > inv) {
            int have = r.boxCart + inv;
            // Nothing at all: if the basket was not reachable, that is named as the reason.
            String why = have == 0
                    ? (got == -1 ? c.text("cartDown") : c.text("noBoxes"))
                    : c.text("notEnough").replace("%n%", String.valueOf(r.n)).replace("%have%", String.valueOf(have));
            abort(r, p, why);
            return;
        }
        r.boxInv = rest;
        if (!r.type.needkey) {
            commit(p, r);
            return;
        }
        int invKeys = c.countInventory ? Opening.countKeys(p.field_71071_by) : 0;
        // Keys follow the same plan as the boxes: all from the basket first, or only what the
        // inventory lacks.
        int fromCart = c.cartFirst ? r.n : Math.max(0, r.n - invKeys);
        if (fromCart > 0 && CartLink.ready()) {
            if (!CartLink.take(r.name, keyItem, null, null, fromCart,
                    (t, g) -> afterKeys(r, t, g))) {
                afterKeys(r, 0L, -1);
            }
        } else {
            afterKeys(r, 0L, 0);
        }
    }

    private static void afterKeys(Request r, long ticket, int got) {
        if (!current(r, ticket)) {
            return;
        }
        r.keyTicket = ticket;
        r.keyCart = Math.max(0, got);
        EntityPlayerMP p = online(r.name);
        ChestsConfig c = cfg();
        if (p == null) {
            abort(r, null, "left the game");
            return;
        }
        if (got == -2) {
            abort(r, p, c.text("busy"));
            return;
        }
        int invKeys = c.countInventory ? Opening.countKeys(p.field_71071_by) : 0;
        int rest = r.n - r.keyCart;
        // The inventory covers what it can; the shortfall must be bought.
        r.keyInv = Math.min(rest, invKeys);
        int missing = rest - r.keyInv;
        if (missing > 0) {
            double price = c.price(r.type);
            // A price of 0 or less means keys of this type are not sold.
            if (price <= 0.0) {
                abort(r, p, c.text("noKeys").replace("%need%", String.valueOf(r.n))
                        .replace("%keys%", String.valueOf(r.keyCart + r.keyInv)));
                return;
            }
            // More keys missing than the window offered to buy is a refusal, not a charge.
            if (missing > r.buy) {
                abort(r, p, c.text("changed"));
                return;
            }
            // The price changed since the window showed it.
            if (Math.abs(price - r.unitPrice) > 1e-6) {
                abort(r, p, c.text("priceChanged"));
                return;
            }
            double total = price * missing;
            double balance = Economy.balance(r.name);
            // The 1e-9 lets a balance equal to the total pass despite float rounding. A NaN
            // balance is unknown and refused.
            if (Double.isNaN(balance) || balance + 1e-9 < total) {
                abort(r, p, c.text("noMoney").replace("%price%", money(total))
                        .replace("%balance%", Double.isNaN(balance) ? "?" : money(balance)));
                return;
            }
            // A failed withdrawal leaves paid at 0, so the abort refunds nothing.
            if (!Economy.withdraw(r.name, total)) {
                abort(r, p, c.text("noMoney").replace("%price%", money(total))
                        .replace("%balance%", money(balance)));
                return;
            }
            // Set only after the withdrawal succeeded, so abort() refunds exactly what was taken.
            r.bought = missing;
            r.paid = total;
            Journal.write("BUY", r.name + " keys=" + missing + " each=" + price + " paid=" + total
                    + " balance-before=" + balance + " for " + r.type.name + " x" + r.n);
            CustomBoxes.LOG.info(r.name + " bought " + missing + " key(s) for " + total + " ("
                    + r.type.name + " x" + r.n + ")");
        }
        commit(p, r);
    }

    /** Rechecks the limit and the boxes and keys still in the inventory, removes them and opens.
     * A failed opening gives everything back. */
    private static void commit(EntityPlayerMP p, Request r) {
        ChestsConfig c = cfg();
        // The limit and the inventory are checked again, because both can change while the basket
        // answers.
        String limit = limitRefusal(p, r.type, r.n);
        if (limit != null) {
            abort(r, p, limit);
            return;
        }
        InventoryPlayer inv = p.field_71071_by;
        if ((r.boxInv > 0 && Opening.count(inv, r.type) < r.boxInv)
                || (r.keyInv > 0 && Opening.countKeys(inv) < r.keyInv)) {
            abort(r, p, c.text("changed"));
            return;
        }
        remove(inv, CustomBoxes.box, r.type, r.boxInv);
        remove(inv, CustomBoxes.key, null, r.keyInv);
        p.field_71069_bz.func_75142_b();

        String how = "basket " + r.boxCart + ", inventory " + r.boxInv
                + (r.type.needkey
                        ? "; keys: basket " + r.keyCart + ", inventory " + r.keyInv + ", bought " + r.bought
                        : "");
        int id;
        try {
            if (FAIL != null && new File(FAIL).isFile()) {
                throw new IllegalStateException("bench: a forced failure of the opening (" + FAIL + ")");
            }
            id = Opening.openBatch(p, r.type, r.n, how, r.seq);
        } catch (RuntimeException e) {
            // The opening did not happen: the taken positions and the money go back all together.
            CustomBoxes.LOG.error("Ларцы: opening " + r.n + " " + r.type.name + " of " + r.name
                    + " failed, everything goes back", e);
            // Only the inventory part is handed back here, one at a time; the basket's share goes
            // back through abort().
            for (int i = 0; i < r.boxInv; i++) {
                give(p, r.type.stack(1));
            }
            for (int i = 0; i < r.keyInv; i++) {
                give(p, new ItemStack(CustomBoxes.key));
            }
            abort(r, p, c.text("changed"));
            return;
        }
        // The basket's takes are confirmed only after the opening succeeded.
        CartLink.done(r.boxTicket, "opened in Ларцы (" + r.type.name + ", opening " + id + ")");
        CartLink.done(r.keyTicket, "keys of the opening " + id + " in Ларцы");
        // Removed only after the tickets are confirmed.
        running.remove(r.uuid);
        Journal.write("OPEN", r.name + " id=" + id + " " + r.type.name + " x" + r.n
                + " boxes: basket=" + r.boxCart + " inventory=" + r.boxInv
                + (r.type.needkey
                        ? " keys: basket=" + r.keyCart + " inventory=" + r.keyInv
                                + " bought=" + r.bought + " paid=" + r.paid : ""));
        if (r.bought > 0) {
            p.func_145747_a(new ChatComponentText(c.text("bought")
                    .replace("%n%", String.valueOf(r.bought)).replace("%price%", money(r.paid))));
        }
        info(p, r.seq, "", false);
    }

    /** The opening is written off: the taken positions travel back into the player's basket, the
     * money paid for keys is refunded, if any. */
    private static void abort(Request r, EntityPlayerMP p, String why) {
        // Removed first, so any answer still on its way fails current().
        running.remove(r.uuid);
        if (r.boxTicket != 0L) CartLink.giveBack(r.boxTicket, "not opened: " + strip(why));
        if (r.keyTicket != 0L) CartLink.giveBack(r.keyTicket, "not opened: " + strip(why));
        if (r.boxTicket != 0L || r.keyTicket != 0L) {
            Journal.write("BACK", r.name + " " + r.type.name + " x" + r.n
                    + " boxes=" + r.boxCart + " keys=" + r.keyCart + " back into the basket");
        }
        // Zeroed so a repeated abort cannot give the same positions back again; paid is cleared
        // the same way below.
        r.keyTicket = 0L;
        r.boxTicket = 0L;
        if (r.paid > 0.0) {
            if (Economy.deposit(r.name, r.paid)) {
                Journal.write("REFUND", r.name + " " + r.paid + " for " + r.bought + " key(s)");
                CustomBoxes.LOG.info("Ларцы: " + r.paid + " back to " + r.name + " (" + strip(why) + ")");
            } else {
                Journal.write("REFUND-FAILED", r.name + " " + r.paid + " for " + r.bought
                        + " key(s): give it back by hand");
                CustomBoxes.LOG.error("Ларцы: could not give " + r.paid + " back to " + r.name
                        + ": give it back by hand");
            }
            r.paid = 0.0;
        }
        Journal.write("REFUSE", r.name + " " + r.type.name + " x" + r.n + ": " + strip(why));
        if (p != null) {
            info(p, r.seq, why, true);
        }
    }

    /** Removes up to {@code n} of the item from the main inventory; with a type given, only boxes
     * of that type. */
    private static void remove(InventoryPlayer inv, Item item, BoxType type, int n) {
        for (int i = 0; i < inv.field_70462_a.length && n > 0; i++) {
            ItemStack s = inv.field_70462_a[i];
            if (s == null || s.func_77973_b() != item) {
                continue;
            }
            if (type != null && BoxType.of(s) != type) {
                continue;
            }
            // Takes at most the stack's size and carries the rest on to the next slots.
            int k = Math.min(n, s.field_77994_a);
            inv.func_70298_a(i, k);
            n -= k;
        }
    }

    private static void give(EntityPlayerMP p, ItemStack stack) {
        if (!p.field_71071_by.func_70441_a(stack)) {
            p.func_71019_a(stack, false);
        }
    }

    /** Formats a sum: spaces between the thousands and, if there are cents, two digits after a
     * comma, then the currency word from the comma-separated forms: the first for numbers ending
     * in 1, the second for 2-4 and for sums with cents, the third for the rest and for 11-14. */
    static String money(double v) {
        // The 1e-9 keeps a value like 2.9999999999 from losing a whole unit.
        long whole = (long) Math.floor(Math.abs(v) + 1e-9);
        // A remainder under 0.004 is not shown as cents.
        boolean cents = Math.abs(Math.abs(v) - whole) > 0.004;
        StringBuilder b = new StringBuilder(Long.toString(whole));
        // Spaces go in from the right: "1234567" becomes "1 234 567".
        for (int i = b.length() - 3; i > 0; i -= 3) {
            b.insert(i, ' ');
        }
        String number = (v < 0.0 ? "-" : "") + b + (cents
                ? String.format(Locale.ROOT, ",%02d", Math.round((Math.abs(v) - whole) * 100.0) % 100L) : "");
        String[] forms = cfg().currency.split("\\s*,\\s*");
        // A blank currency gives the bare number.
        if (forms.length == 0 || forms[0].isEmpty()) {
            return number;
        }
        long a = whole % 100;
        long d = whole % 10;
        // Examples: 21 gives form 0, 23 gives 1, 12 gives 2, 1234567.5 gives 1 (cents). With fewer
        // forms configured, the last one is used.
        int f = cents ? 1 : (a >= 11 && a <= 14) ? 2 : d == 1 ? 0 : (d >= 2 && d <= 4) ? 1 : 2;
        return number + " " + forms[Math.min(f, forms.length - 1)];
    }
}
