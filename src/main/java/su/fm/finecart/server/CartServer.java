package su.fm.finecart.server;

import com.google.gson.JsonObject;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.FMLEventChannel;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

import su.fm.finecart.FineCart;
import su.fm.finecart.net.Protocol;

/**
 * Серверная сторона корзины: пакеты окна, список строк игрока, взятие строк из базы
 * и выдача. Обращения к базе идут на её потоке, ответы возвращаются в главный поток.
 */
public final class CartServer {
    private static final CartServer INSTANCE = new CartServer();

    private static FMLEventChannel channel;
    public static FMLEventChannel channel() { return channel; }

    private CartServer() {}

    /** Registers the channel and the tick, logout and packet listeners. */
    public static void open() {
        channel = NetworkRegistry.INSTANCE.newEventDrivenChannel("FineCart");
        channel.register(INSTANCE);
        FMLCommonHandler.instance().bus().register(INSTANCE);
    }

    static CartConfig cfg;
    static Db db;
    static Journal journal;
    /** where finecart.cfg, journal.log and daily-money.json lie */
    private static File configDir;

    private static final Queue<Runnable> main = new ConcurrentLinkedQueue<>();

    /** who is taking from the cart now (by nick) -> when it started */
    private static final Map<String, Long> busy = new ConcurrentHashMap<>();
    /** nick -> ms of the last request, for the anti-autoclicker */
    private static final Map<String, Long> lastRequest = new ConcurrentHashMap<>();
    private static final Map<String, Long> lastBalance = new ConcurrentHashMap<>();

    /** the list that is currently showing is remembered, so 'take' takes what you saw */
    static final Map<String, Listing> listings = new ConcurrentHashMap<>();
    /** who has the mod on the client (said hello) */
    private static final java.util.Set<String> withClient = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** имена игроков из таблицы, обновляются раз в десять минут */
    static volatile List<String> tableNames = Collections.emptyList();

    private static int ticks;
    /** bench: how long to hold up a take, ms. Only for testing. */
    private static final long SLOW = java.lang.Long.getLong("finecart.bench.slowTakeMs", 0);
    private static final java.util.concurrent.atomic.AtomicInteger serials = new java.util.concurrent.atomic.AtomicInteger(1);

    /** closing at stop: don't start working, finish what started */
    private static volatile boolean stopping;

    /** A snapshot of the list that is being shown. */
    static final class Listing {
        final int serial = serials.getAndIncrement();
        final java.util.List<Group> groups = new java.util.ArrayList<Group>();
        final long at = System.currentTimeMillis();
        int rows;
    }
    /** Rows with the same key, shown as one line; all money rows are one group. */
    static final class Group {
        final String key;
        final Entry entry;
        final java.util.List<Row> rows = new java.util.ArrayList<Row>();
        long total;
        Group(String key, Entry entry) { this.key = key; this.entry = entry; }
    }

    /** Groups the rows by key; groups with nothing left are not shown. */
    static Listing build(java.util.List<Row> rows) {
        Listing l = new Listing();
        java.util.Map<String, Group> byKey = new java.util.LinkedHashMap<String, Group>();
        for (Row r : rows) {
            String key = "money".equals(cfg.kindOf(r.type)) ? "\u0000money" : r.key();
            Group g = byKey.get(key);
            if (g == null) { g = new Group(key, Entry.of(r, cfg)); byKey.put(key, g); }
            g.rows.add(r);
            g.total += Math.max(0, r.amount);
            l.rows++;
        }
        for (Group g : byKey.values()) if (g.total > 0) l.groups.add(g);
        return l;
    }

    public static void start(File dir, FMLServerStartingEvent event) {
        configDir = dir; stopping = false; ticks = 0;
        DailyMoney.open(new File(dir, "daily-money.json"));
        if (!load()) return; // config off — no command
        event.registerServerCommand(new Commands());
    }

    /** (Re)reads the config and the connection. Also /cart reload. */
    static boolean load() {
        if (db != null) db.retire();
        cfg = CartConfig.load(new File(configDir, "finecart.cfg"));
        listings.clear();
        if (!cfg.enabled) { db = null;
            FineCart.LOG.info("FineCart: off in config/finehub/finecart/finecart.cfg"); return false; }
        if (journal == null) journal = new Journal(new File(configDir, "journal.log"));
        java.util.Map<String, JsonObject> open = journal.unfinished();
        if (!open.isEmpty()) {
            FineCart.LOG.warn("FineCart: " + open.size()
                + " row(s) were taken from the basket but not given or put back (the server stopped in between):");
            for (Map.Entry<String, JsonObject> e : open.entrySet())
                FineCart.LOG.warn("FineCart:   " + e.getKey() + " " + e.getValue()
                    + "  -> /" + cfg.command + " journal restore " + e.getKey()
                    + "  or  forget");
        }
        db = new Db(cfg);
        if (!db.configured()) {
            // the plugin is on, but not filled in: say loudly as to where to poke and how
            FineCart.LOG.warn("FineCart: the basket is OFF: no database in config/finehub/finecart/finecart.cfg"
                + " (database.url is empty). Fill database.url, user, password (and table, columns if they differ),"
                + " then /" + cfg.command + " reload");
            return true;
        }
        FineCart.LOG.info("FineCart 1.3.0: database from " + cfg.dbSource + ", " + cfg.describe());
        db.submit(() -> {
            try {
                db.conn();
                long rows = db.count();
                db.ok();
                FineCart.LOG.info("FineCart: database connected, " + rows + " rows in " + cfg.table + ", " + db.columnsInfo());
                tableNames = db.players(5000);
            } catch (SQLException | RuntimeException e) {
                db.failed(e);
                FineCart.LOG.warn("FineCart: database not reached: " + db.lastError);
            }
        });
        return true;
    }

    /** Server stopping: no new takes, those under way get up to ten seconds to finish. */
    public static void stopping() {
        stopping = true;
        long until = System.currentTimeMillis() + 10000;
        while (!busy.isEmpty() && System.currentTimeMillis() < until) {
            runMain();
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        runMain();
        if (!busy.isEmpty()) FineCart.LOG.warn("FineCart: " + busy.keySet()
            + " still under way at the stop (see config/finehub/"
            + "finecart/journal.log)");
        ApiTakes.stopping();
    }

    public static void stop() {
        if (db != null) db.shutdown(10000);
        db = null;
        runMain(); // то, что уже встало в очередь, выполняется
        main.clear();
        busy.clear(); listings.clear(); withClient.clear();
        if (journal != null) { journal.close(); journal = null; }
    }

    /** What we say in the chat or in the window when we cannot. */
    static String offText() {
        if (cfg == null) return "FineCart";
        if (!cfg.enabled) return cfg.texts.get("cart.off");
        return db != null && db.configured()
            ? cfg.texts.get("cart.db-down")
            : cfg.texts.get("cart.not-configured");
    }

    /** The name of /cart as configured; "cart" while no config is read (a client of another server). */
    public static String command() { return cfg == null ? "cart" : cfg.command; }

    static boolean ready() { return cfg != null && cfg.enabled && db != null && db.configured() && !stopping; }

    // ---- главный поток -----------------------------------------------------

    static void onMain(Runnable r) { main.add(r); }

    private static void runMain() {
        Runnable task;
        for (int i = 0; i < 256 && (task = main.poll()) != null; i++) {
            try {
                task.run();
            } catch (RuntimeException e) {
                // one broken request is not a reason not to serve the rest
                FineCart.LOG.warn("FineCart: a request failed", e);
            }
        }
    }

    /** The nick in lowercase — so that 'Steve', 'STEVE' and 'steve' are the same player. */
    static String key(String name) { return name.toLowerCase(java.util.Locale.ROOT); }

    static boolean lock(String name) {
        return busy.putIfAbsent(key(name), System.currentTimeMillis()) == null;
    }

    static void unlock(String name) {
        busy.remove(key(name));
    }

    /** Sends a fresh count to a player with the mod. */
    static void refresh(String name) {
        if (ready() && hasClient(name) && online(name) != null) {
            fetch(name, l -> sendCount(name, l), null);
        }
    }

    static EntityPlayerMP online(String name) {
        return MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(name);
    }
    static boolean hasClient(String name) { return withClient.contains(key(name)); }

    // ---- сервер ------------------------------------------------------------

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (++ticks == 200 && cfg != null && cfg.enabled
            && Hooks.plugin("ShoppingCartReloaded") != null)
            // said once, ten seconds after the start
            FineCart.LOG.warn("FineCart: the plugin ShoppingCartReloaded is enabled too: its /cart"
                + " and that of FineCart compete. Take its jar out of plugins/ (keep the folder "
                + "plugins/ShoppingCartReloaded: FineCart reads the database settings there)");
        runMain();
        if (ticks % 12000 == 0 && ready()) { // раз в десять минут — обновить имена
            Db d = db;
            d.submit(() -> {
                try { tableNames = d.players(5000); }
                catch (SQLException | RuntimeException e) { d.failed(e); }
            });
        }
        if (ticks % 200 == 0) { // forget takes stuck for more than two minutes
            long now = System.currentTimeMillis();
            busy.entrySet().removeIf(e -> now - e.getValue() > 120_000);
            ApiTakes.check(now);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        String k = key(event.player.func_70005_c_());
        listings.remove(k); withClient.remove(k);
    }

    @SubscribeEvent
    public void onPacket(FMLNetworkEvent.ServerCustomPacketEvent event) {
        EntityPlayerMP player = ((NetHandlerPlayServer) event.handler).field_147369_b;
        String name = player.func_70005_c_();
        try {
            ByteBuf in = event.packet.payload();
            int op = in.readByte();
            switch (op) {
                case Protocol.C_HELLO: {
                    in.readShort(); // версия
                    onMain(() -> hello(name));
                    break;
                }
                case Protocol.C_LIST: onMain(() -> list(name, null)); break;
                case Protocol.C_GET: { // take from one group
                    int serial = in.readInt(), group = in.readInt(), amount = in.readInt();
                    onMain(() -> takeFromWindow(name, serial, group, amount));
                    break;
                }
                case Protocol.C_ALL: { // take all
                    int serial = in.readInt();
                    onMain(() -> takeFromWindow(name, serial, -1, Integer.MAX_VALUE));
                    break;
                }
                case Protocol.C_BALANCE: onMain(() -> balance(name)); break;
                default: break;
            }
        } catch (RuntimeException e) { FineCart.LOG.warn("FineCart: broken packet from " + name); }
    }

    private static void send(EntityPlayerMP p, ByteBuf out) {
        if (p != null && p.field_71135_a != null) channel.sendTo(new FMLProxyPacket(out, "FineCart"), p);
    }

    static void sendError(String name, String text) {
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Protocol.S_ERROR);
        ByteBufUtils.writeUTF8String(out, text);
        send(online(name), out);
    }

    /** Asks the client to open the window. */
    static void sendOpen(String name) {
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Protocol.S_OPEN);
        send(online(name), out);
    }

    // ---- рукопожатие: первое, что делает корзина ---------------------------

    private static void hello(String name) {
        withClient.add(key(name)); // the client has the mod: it said hello
        if (!ready()) return;
        EntityPlayerMP p = online(name);
        if (p == null) return;
        if (!Hooks.has(p, cfg.rights.get("list"), true)) return; // no right to the cart
        fetch(name, l -> sendCount(name, l), null);
    }

    private static void sendCount(String name, Listing l) {
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Protocol.S_COUNT);
        out.writeInt(l.groups.size());
        out.writeInt(l.rows);
        send(online(name), out);
    }

    // ---- /finecart list ----------------------------------------------------

    /** Читает строки игрока на потоке базы, собирает список в главном потоке и запоминает его. */
    static void fetch(String name, java.util.function.Consumer<Listing> then, ICommandSender errorsTo) {
        db.submit(() -> {
            java.util.List<Row> rows;
            try {
                rows = db.list(name);
                db.ok();
            } catch (SQLException | RuntimeException e) {
                db.failed(e);
                FineCart.LOG.warn("FineCart: rows of " + name + " not read: " + db.lastError);
                onMain(() -> {
                    if (errorsTo != null) chat(errorsTo, cfg.texts.get("cart.db-down"));
                    else if (online(name) != null) sendError(name, cfg.texts.get("cart.db-down"));
                });
                return;
            }
            onMain(() -> {
                Listing l = build(rows);
                listings.put(key(name), l);
                then.accept(l);
            });
        });
    }

    static void list(String name, java.util.List<String> resultLines) {
        EntityPlayerMP p = online(name);
        if (p == null) return;
        if (!ready()) { sendError(name, offText()); return; }
        if (!Hooks.has(p, cfg.rights.get("list"), true)) {
            sendError(name, cfg.texts.get("cart.no-perms")); return;
        }
        fetch(name, l -> sendList(name, l), null);
    }

    private static void sendList(String name, Listing l) {
        EntityPlayerMP p = online(name);
        if (p == null) return;
        boolean canGet = Hooks.has(p, cfg.rights.get("get"), true);
        double balance = cfg.showBalance ? Hooks.balance(name) : Double.NaN;

        ByteBuf out = Unpooled.buffer();
        out.writeByte(Protocol.S_LIST);
        out.writeShort(Protocol.VERSION);
        out.writeInt(l.serial);
        int n = Math.min(l.groups.size(), cfg.maxGroups);
        out.writeByte((canGet ? Protocol.CAN_GET : 0) | (Double.isNaN(balance) ? 0 : Protocol.HAS_BALANCE) | (n < l.groups.size() ? Protocol.CUT : 0));
        out.writeDouble(Double.isNaN(balance) ? 0 : balance);
        String[] cur = currency();
        for (int i = 0; i < 3; i++) ByteBufUtils.writeUTF8String(out, cur[Math.min(i, cur.length - 1)]);
        out.writeInt(l.rows);          // rows in all
        out.writeInt(l.groups.size()); // groups in all
        out.writeShort(n);

        for (int i = 0; i < n; i++) {
            Group g = l.groups.get(i);
            Entry e = g.entry;
            out.writeByte(e.kind());
            ByteBufUtils.writeUTF8String(out, e.name(cfg));
            ByteBufUtils.writeUTF8String(out, e.detail(cfg));
            out.writeLong(g.total);
            out.writeInt(g.rows.size());
            out.writeLong(g.rows.get(0).id);
            ItemStack icon = e.icon(cfg);
            NBTTagCompound tag = new NBTTagCompound();
            if (icon != null) icon.func_77955_b(tag);
            ByteBufUtils.writeTag(out, tag);
            // a problem with the entry, empty if none
            String problem = e.problem(cfg);
            ByteBufUtils.writeUTF8String(out, problem == null ? "" : problem);
            ByteBufUtils.writeUTF8String(out, e.sample.item == null ? "" : e.sample.item);
        }
        ByteBufUtils.writeUTF8String(out, Texts.colours(cfg.balanceFormat));
        ByteBufUtils.writeUTF8String(out, Texts.colours(cfg.balanceFormatNoIcon));
        ByteBufUtils.writeUTF8String(out, cfg.balanceIcon);
        out.writeByte(cfg.balanceIconSize);
        out.writeBoolean(cfg.groupThousands);
        out.writeByte(cfg.decimals);
        ByteBufUtils.writeUTF8String(out, cfg.rowIcon);
        out.writeByte(cfg.rowIconSize);
        // флажок на каждую показанную группу — считает сервер
        out.writeShort(n);
        for (int i = 0; i < n; i++) out.writeByte(Entry.inRewards(l.groups.get(i).entry, cfg) ? Protocol.IN_REWARDS : 0);
        // кнопка наград, подсказка и дневной лимит денег
        ByteBufUtils.writeUTF8String(out, cfg.texts.get("boxes.button"));
        ByteBufUtils.writeUTF8String(out, cfg.texts.get("boxes.hint"));
        out.writeInt(DailyMoney.limit());
        out.writeInt((int) Math.min(Integer.MAX_VALUE, DailyMoney.left(name)));
        out.writeLong(DailyMoney.msToReset());
        send(p, out);
    }

    /** Forms of the currency word: from the config, else from the economy plugin (its singular and plural). */
    private static String[] currency() {
        if (cfg.currency != null && cfg.currency.length > 0) return cfg.currency;
        String[] v = Hooks.currencyNames();
        return v == null ? new String[]{""} : new String[]{v[0], v[1], v[1]};
    }

    static String[] currencyForms() { return cfg == null ? null : currency(); }

    /** The balance asked by the window, at most once a second per player. */
    private static void balance(String name) {
        EntityPlayerMP p = online(name);
        if (p == null || !ready() || !cfg.showBalance) return;
        long now = System.currentTimeMillis();
        Long last = lastBalance.get(key(name));
        if (last != null && now - last < 1000) return;
        lastBalance.put(key(name), now);
        double b = Hooks.balance(name);
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Protocol.S_BALANCE);
        out.writeBoolean(!Double.isNaN(b));
        out.writeDouble(Double.isNaN(b) ? 0 : b);
        send(p, out);
    }

    // =======================================================================
    // TAKING
    // =======================================================================

    /** What the player wants from this group, and what and how much we managed to take. */
    static final class Want {
        final Group group;
        final int amount;          // как просил (или сколько влезет — для 'всё')
        int planned;               // how much can be given (inventory, rubles and the limits)
        final java.util.List<Row> taken = new java.util.ArrayList<Row>();
        final java.util.List<Integer> takenN = new java.util.ArrayList<Integer>();
        final java.util.List<String> ops = new java.util.ArrayList<String>();
        int reserved;              // сколько реально взято из базы
        long held;                 // деньги, удержанные под дневной лимит
        int cutFrom;               // сколько требовал, если лимит обрезал
        Want(Group group, int amount) { this.group = group; this.amount = amount; }
    }

    /** Взятие из окна: одна группа или все сразу (group -1). */
    private static void takeFromWindow(String name, int serial, int group, int amount) {
        EntityPlayerMP p = online(name);
        if (p == null || !ready()) return;
        if (!Hooks.has(p, cfg.rights.get("get"), true)) {
            sendResult(name, false, false, java.util.Collections.singletonList(cfg.texts.get("cart.no-perms"))); return;
        }
        if (busy.containsKey(key(name))) {
            sendResult(name, false, true, java.util.Collections.singletonList(cfg.texts.get("cart-get.try-later"))); return;
        }
        Listing l = listings.get(key(name));
        if (l == null || l.serial != serial || group >= l.groups.size()) {
            sendResult(name, false, true, java.util.Collections.singletonList(cfg.texts.get("cart-get.changed")));
            list(name, null); // and show fresh
            return;
        }
        java.util.List<Want> wants = new java.util.ArrayList<Want>();
        if (group >= 0) wants.add(new Want(l.groups.get(group), amount));
        else for (Group g : l.groups) wants.add(new Want(g, Integer.MAX_VALUE));
        listings.remove(key(name)); // список использован
        take(name, wants, null);
    }

    /** Из команды — to, куда писать ответ (чат). Из пакета — null, ответ уходит пакетом. */
    static void take(String name, java.util.List<Want> wants, ICommandSender to) {
        EntityPlayerMP p = online(name);
        if (p == null) return;
        String k = key(name);
        long now = System.currentTimeMillis();

        Long last = lastRequest.get(k);
        if (busy.putIfAbsent(k, now) != null) {
            // a take of this player is already under way
            answer(name, to, false, true, java.util.Collections.singletonList(cfg.texts.get("cart-get.try-later")), false);
            return;
        }
        if (last != null && now - last < cfg.requestGapMs) {
            busy.remove(k); // anti-autoclicker: too soon after the last request
            answer(name, to, false, true, java.util.Collections.singletonList(cfg.texts.get("cart-get.try-later")), to == null);
            return;
        }
        lastRequest.put(k, now);

        // 1. WHAT we give (on the main thread): room in the inventory, the daily money limit
        java.util.List<String> lines = new java.util.ArrayList<String>();
        Sim sim = Sim.plan(p);
        java.util.List<Want> planned = new java.util.ArrayList<Want>();
        boolean limited = DailyMoney.on();
        long left = DailyMoney.left(name), hold = 0;
        for (Want w : wants) {
            int want = (int) Math.min(w.amount, w.group.total);
            if (want <= 0) continue;
            boolean money = w.group.entry instanceof Entry.Money;
            if (money && limited) {
                if (left <= 0) { lines.add(cfg.texts.format("limit.none",
                    DailyMoney.money(DailyMoney.limit()), DailyMoney.in(DailyMoney.msToReset()))); continue; }
                if (want > left) { w.cutFrom = want; want = (int) left; }
            }
            w.planned = w.group.entry.plan(p, want, sim, cfg, lines);
            if (money && w.planned > 0) { w.held = w.planned; hold += w.planned; left -= w.planned; }
            if (w.planned > 0) planned.add(w);
        }
        if (planned.isEmpty()) {
            if (lines.isEmpty()) lines.add(cfg.texts.get("cart-get.get-nothing"));
            busy.remove(k);
            answer(name, to, false, false, dedupe(lines), true);
            return;
        }
        DailyMoney.hold(name, hold); // or else the next request would count on the same limit

        // 2. Что берём из базы (на её потоке)
        db.submit(() -> reserve(name, planned, lines, to));
    }

    private static void reserve(String name, java.util.List<Want> planned, java.util.List<String> lines, ICommandSender to) {
        if (SLOW > 0) try { Thread.sleep(SLOW); } catch (InterruptedException ignored) { }
        boolean failed = false;
        outer:
        for (Want w : planned) {
            int left = w.planned;
            for (Row r : w.group.rows) {
                if (left <= 0) break;
                // two tries per row: if nothing was taken (someone was faster),
                // re-read the row and try again while it is still this player's
                Row row = r;
                for (int attempt = 0; attempt < 2 && left > 0; attempt++) {
                    int n = Math.min(left, row.amount);
                    if (n <= 0) break;
                    String op = journal.op();
                    if (cfg.journal) journal.write("TAKE", op, Journal.take(name, n, row));
                    int got;
                    try {
                        got = db.reserve(row, n);
                        db.ok();
                    } catch (SQLException | RuntimeException e) {
                        db.failed(e);
                        FineCart.LOG.warn("FineCart: taking row " + row.id + " for " + name + " failed: " + db.lastError);
                        if (cfg.journal) journal.write("MISS", op, "{\"error\":true}");
                        failed = true;
                        break outer;
                    }
                    if (got > 0) {
                        if (cfg.journal) journal.write("TAKEN", op, "{\"n\":" + got + "}");
                        w.taken.add(row); w.takenN.add(got); w.ops.add(op);
                        w.reserved += got; left -= got;
                        break;
                    }
                    // ничего не взято: перечитать строку
                    if (cfg.journal) journal.write("MISS", op, "{}");
                    try {
                        Row now = db.byId(row.id);
                        if (now != null && now.amount > 0 && now.player != null && now.player.equalsIgnoreCase(name)) {
                            row = now;
                        } else break;
                    } catch (SQLException | RuntimeException e) { db.failed(e); failed = true; break outer; }
                }
            }
        }
        if (failed) lines.add(cfg.texts.get("cart.db-down"));
        onMain(() -> deliver(name, planned, lines, to));
    }

    private static void deliver(String name, java.util.List<Want> planned, java.util.List<String> lines, ICommandSender to) {
        EntityPlayerMP p = online(name);
        java.util.List<Object[]> back = new java.util.ArrayList<Object[]>(); // row, n, op
        boolean any = false, changed = false, cut = false;
        long moneyGiven = 0;
        int head = 0; // what was given goes above the other lines
        for (Want w : planned) {
            if (w.reserved <= 0) {
                if (w.planned > 0) changed = true;
                if (w.held > 0) DailyMoney.settle(name, w.held, 0); // release the held money
                continue;
            }
            int given = 0;
            if (p != null) {
                try { given = w.group.entry.give(p, w.reserved, cfg, lines); }
                catch (RuntimeException e) {
                    FineCart.LOG.warn("FineCart: giving " + w.group.entry.sample.describe() + " to " + name + " failed", e);
                    lines.add(cfg.texts.get("cart-get.error"));
                }
            } else lines.add(cfg.texts.get("cart-get.offline"));
            given = Math.max(0, Math.min(given, w.reserved)); // never more than was taken

            int requested = (int) Math.min(w.amount, w.group.total);
            if (w.reserved < w.planned) changed = true; // someone was faster
            // and only now the money limit is put exactly what is delivered,
            // not what was hoped and not what was reserved
            if (w.held > 0) { DailyMoney.settle(name, w.held, given); moneyGiven += given; }
            if (given > 0) {
                any = true;
                lines.add(head++, w.group.entry.youGot(given, cfg));
                if (w.group.entry instanceof Entry.Items && given < requested)
                    lines.add(head++, cfg.texts.format("cart-get.part", given, requested));
                if (w.cutFrom > 0 && DailyMoney.on()) {
                    lines.add(head++, cfg.texts.format("limit.cut",
                        DailyMoney.money(DailyMoney.limit()),
                        DailyMoney.group(given), DailyMoney.group(w.cutFrom),
                        DailyMoney.in(DailyMoney.msToReset())));
                    cut = true;
                }
                FineCart.LOG.info("FineCart: " + name + " got " + given + " of " + w.group.entry.sample.type
                    + " " + Row.oneLine(w.group.entry.sample.item)
                    + (w.group.entry.sample.extra == null || w.group.entry.sample.extra.isEmpty()
                    ? "" : " " + Row.oneLine(w.group.entry.sample.extra))
                    + " (rows " + ids(w) + (to == null ? ", window" : ", command") + ")");
            }
            // what was taken but not given goes back into the rows
            int left = given;
            for (int i = 0; i < w.taken.size(); i++) {
                int n = w.takenN.get(i), g = Math.min(left, n);
                left -= g;
                if (cfg.journal) journal.write(g == n ? "GIVEN" : "GIVEN-PART", w.ops.get(i),
                    "{\"given\":" + g + "}");
                if (g < n) back.add(new Object[]{w.taken.get(i), n - g, w.ops.get(i)});
            }
        }
        if (moneyGiven > 0 && !cut && DailyMoney.on())
            lines.add(head, cfg.texts.format("limit.left",
                DailyMoney.money(DailyMoney.left(name)), DailyMoney.money(DailyMoney.limit())));
        if (moneyGiven > 0) FineCart.LOG.info("FineCart: " + name + " took " + moneyGiven
            + " money, today " + DailyMoney.takenToday(name) + (DailyMoney.on()
            ? " of the daily limit " + DailyMoney.limit() + (cut ? " (cut by the limit)" : "") : " (no daily limit)"));
        if (changed) lines.add(cfg.texts.get("cart-get.changed"));
        boolean ok = any;

        if (back.isEmpty()) { finish(name, ok, lines, to); return; }
        db.submit(() -> {
            for (Object[] b : back) {
                Row r = (Row) b[0];
                int n = (Integer) b[1];
                try {
                    long id = db.giveBack(r, n);
                    db.ok();
                    if (cfg.journal) journal.write("BACK", (String) b[2], "{\"n\":" + n + ",\"into\":" + id + "}");
                } catch (SQLException | RuntimeException e) {
                    db.failed(e);
                    // loud, with the exact restore command for the administrator
                    FineCart.LOG.error("FineCart: " + n + " of row " + r.describe() + " of " + name
                        + " could not be put back: " + db.lastError
                        + " -> /" + cfg.command + " journal restore " + b[2]);
                }
            }
            onMain(() -> finish(name, ok, lines, to));
        });
    }

    private static String ids(Want w) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < w.taken.size() && i < 5; i++) b.append(i == 0 ? "" : ",").append(w.taken.get(i).id);
        if (w.taken.size() > 5) b.append(",...+").append(w.taken.size() - 5);
        return b.toString();
    }

    private static void finish(String name, boolean ok, java.util.List<String> lines, ICommandSender to) {
        busy.remove(key(name));
        answer(name, to, ok, false, dedupe(lines), true);
    }

    /** Drops repeated lines, keeping the order. */
    private static java.util.List<String> dedupe(java.util.List<String> lines) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (String l : lines) if (!out.contains(l)) out.add(l);
        return out;
    }

    private static void sendResult(String name, boolean ok, boolean stale, java.util.List<String> lines) {
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Protocol.S_RESULT);
        out.writeBoolean(ok);
        out.writeBoolean(stale);
        out.writeShort(lines.size());
        for (String l : lines) ByteBufUtils.writeUTF8String(out, l);
        send(online(name), out);
    }

    private static void answer(String name, ICommandSender to, boolean ok, boolean stale,
                               java.util.List<String> lines, boolean refresh) {
        if (to != null) {
            for (String l : lines) chat(to, l);
        } else {
            sendResult(name, ok, stale, lines);
            EntityPlayerMP p = online(name);
            if (p != null && cfg.resultsInChat) for (String l : lines) chat(p, l);
        }
        // from the window: a fresh list; from the command: a fresh count for the client
        if (refresh && hasClient(name)) {
            if (to == null) list(name, null);
            else fetch(name, l -> sendCount(name, l), null);
        }
    }

    static void chat(ICommandSender to, String text) {
        if (to == null) return;
        for (String line : text.split("\n")) to.func_145747_a(new ChatComponentText(line));
    }
}
