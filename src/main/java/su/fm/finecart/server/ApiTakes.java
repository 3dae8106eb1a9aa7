package su.fm.finecart.server;

import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import su.fm.finecart.FineCart;

/**
 * API для других модов: подсчёт и взятие предметов из корзины игрока. Взятое держится
 * под тикетом, пока вызвавший не скажет done или giveBack.
 */
public final class ApiTakes {
    /** Через сколько открытый тикет забывается с предупреждением в логе. */
    private static final long TICKET_TIMEOUT_MS = 10 * 60_000L;

    /**
     * Put on the main thread and removed from callers' threads; a concurrent map also lets check()
     * remove entries while iterating values.
     */
    private static final Map<Long, Ticket> tickets = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    /** Открытая партия: какие строки взяты под неё, сколько штук с каждой и их операции в журнале. */
    static final class Ticket {
        /**
         * Ids start at 1, so 0 never names a real ticket and answer() uses it for "no ticket".
         */
        final long id = ids.incrementAndGet();
        final String player;
        final String who;
        final String what;
        final long at = System.currentTimeMillis();
        final List<Row> rows = new ArrayList<>();
        final List<Integer> ns = new ArrayList<>();
        final List<String> ops = new ArrayList<>();
        int total;

        Ticket(String player, String who, String what) {
            this.player = player;
            this.who = who;
            this.what = what;
        }
    }

    private ApiTakes() {}

    /** Готов ли сервер корзины. */
    public static boolean ready() {
        return CartServer.ready();
    }

    /** Включено ли в конфиге открытие коробок в наградах. */
    public static boolean boxesInRewards() {
        return CartServer.cfg != null && CartServer.cfg.enabled && CartServer.cfg.boxesInRewards;
    }

    /** Позиция предмета: {id реестра, значение тега tagKey} либо null для чего угодно, кроме предмета. */
    private static String[] identity(Entry e, String tagKey) {
        if (!(e instanceof Entry.Items)) return null;
        ItemStack s = ((Entry.Items) e).parsed.proto;
        if (s == null || s.func_77973_b() == null) return null;
        String value = null;
        NBTTagCompound tag = s.func_77978_p();
        if (tagKey != null && tag != null && tag.func_74764_b(tagKey)) value = tag.func_74779_i(tagKey);
        return new String[]{ Entry.registryName(s.func_77973_b()), value };
    }

    /**
     * Сколько у игрока лежит предметов с данными id реестра; при заданном tagKey — ещё и
     * по ключам "id#значение тега".
     *
     * @param then вызывается в главном потоке; при ошибке базы получает null.
     * @return false, если сервер не готов или аргумент пуст — тогда then не вызывается.
     */
    public static boolean count(String player, String[] items, String tagKey,
                                Consumer<Map<String, Long>> then) {
        if (!ready() || player == null || items == null || then == null) return false;
        Db db = CartServer.db;
        db.submit(() -> {
            List<Row> rows;
            try { rows = db.list(player); db.ok(); }
            catch (SQLException | RuntimeException e) { db.failed(e); CartServer.onMain(() -> call(then, null)); return; }
            CartServer.onMain(() -> {
                Map<String, Long> out = new LinkedHashMap<>();
                List<String> wanted = Arrays.asList(items);
                for (CartServer.Group g : CartServer.build(rows).groups) {
                    String[] id = identity(g.entry, tagKey);
                    if (id == null || !wanted.contains(id[0])) continue;
                    // Keys with the tag: an entry without it lands under "id#", e.g. {"x": 5,
                    // "x#a": 3, "x#": 2}.
                    out.merge(id[0], g.total, Long::sum);
                    if (tagKey != null)
                        out.merge(id[0] + "#" + (id[1] == null ? "" : id[1]), g.total, Long::sum);
                }
                call(then, out);
            });
        });
        return true;
    }

    /**
     * Takes up to n matching items under one ticket. then gets (ticket, taken): -2 if the player
     * is locked, -1 on a database error with nothing taken, 0 if nothing matches, else the count
     * taken, possibly below n. The ticket is 0 whenever nothing was taken. On false then is never
     * called.
     */
    public static boolean take(String player, String item, String tagKey, String tagValue,
                               int n, String who, BiConsumer<Long, Integer> then) {
        if (!ready() || player == null || item == null || n <= 0 || then == null) return false;
        // The lock keeps one player's takes from overlapping; every path after it unlocks on the
        // main thread before answering.
        if (!CartServer.lock(player)) { CartServer.onMain(() -> answer(then, null, -2)); return true; }
        Db db = CartServer.db;
        // описание взятого для лога: предмет и, если есть, тег
        String what = item + (tagKey == null ? "" : " " + tagKey + "=" + tagValue);
        db.submit(() -> {
            List<Row> rows;
            try { rows = db.list(player); db.ok(); }
            catch (SQLException | RuntimeException e) {
                db.failed(e);
                CartServer.onMain(() -> { CartServer.unlock(player); answer(then, null, -1); });
                return;
            }
            CartServer.onMain(() -> {
                List<Row> match = new ArrayList<>();
                for (CartServer.Group g : CartServer.build(rows).groups) {
                    String[] id = identity(g.entry, tagKey);
                    // нужен тот же id реестра, а при заданном tagKey — и то же значение тега
                    if (id == null || !id[0].equals(item)) continue;
                    // A null tagValue matches an empty value, case is ignored, and an item lacking
                    // the tag never matches.
                    if (tagKey != null && !(id[1] != null
                            && id[1].equalsIgnoreCase(tagValue == null ? "" : tagValue))) continue;
                    match.addAll(g.rows);
                }
                // берём строки в порядке их id в базе
                match.sort(Comparator.comparingLong(r -> r.id));
                Ticket t = new Ticket(player, who == null ? "?" : who, what);
                // Nothing matches: the ticket keeps total 0, so the caller gets ticket 0 and 0
                // taken.
                if (match.isEmpty()) {
                    CartServer.unlock(player);
                    answer(then, t, 0);
                    return;
                }
                // Reserving runs on the database thread; the ticket is registered only afterwards
                // on the main thread, so done and giveBack never see it half filled.
                db.submit(() -> {
                    boolean failed = reserve(db, t, match, n);
                    CartServer.onMain(() -> {
                        CartServer.unlock(player);
                        if (t.total > 0) {
                            tickets.put(t.id, t);
                            FineCart.LOG.info("FineCart: " + t.total + " of " + what + " of "
                                    + player + " taken for " + t.who + " (rows " + ids(t)
                                    + ", ticket " + t.id + ")");
                        }
                        // After a failure midway the partial count is reported with its ticket, so
                        // what was taken can still be used or given back.
                        if (failed && t.total == 0) answer(then, t, -1); else answer(then, t, t.total);
                    });
                });
            });
        });
        return true;
    }

    /** Резервирует до n штук по отобранным строкам; строку, которую не удалось взять, перечитывает
     *  и пробует ещё раз.
     *  @return true, если база отказала на полпути */
    private static boolean reserve(Db db, Ticket t, List<Row> match, int n) {
        Journal journal = CartServer.journal;
        boolean journalOn = CartServer.cfg.journal && journal != null;
        int left = n;
        for (Row r : match) {
            if (left <= 0) break;
            Row row = r;
            // Two attempts per row: first with the amount from the earlier read, then once more
            // after rereading it.
            for (int attempt = 0; attempt < 2 && left > 0; attempt++) {
                // Example: left 10, row amount 4 gives k = 4, and the next row is asked for the
                // remaining 6.
                int k = Math.min(left, row.amount);
                if (k <= 0) break;
                // Without a journal the op is built from ticket and row id so log lines can still
                // be matched.
                String op = journal == null ? "api-" + t.id + "-" + row.id : journal.op();
                // TAKE is written before the database change so a crash in between still leaves a
                // record.
                if (journalOn) {
                    JsonObject o = Journal.take(t.player, k, row);
                    o.addProperty("for", t.who);
                    journal.write("TAKE", op, o);
                }
                int got;
                try { got = db.reserve(row, k); db.ok(); }
                catch (SQLException | RuntimeException e) {
                    db.failed(e);
                    FineCart.LOG.warn("FineCart: taking row " + row.id + " for " + t.who + " of "
                            + t.player + " failed: " + db.lastError);
                    if (journalOn) journal.write("MISS", op, "{\"error\":true}");
                    // Rows already taken stay in the ticket; the caller gets them with the partial
                    // total.
                    return true;
                }
                // got can be below k; the leftover is asked from the next row.
                if (got > 0) {
                    if (journalOn) journal.write("TAKEN", op, "{\"n\":" + got + "}");
                    t.rows.add(row);
                    t.ns.add(got);
                    t.ops.add(op);
                    t.total += got;
                    left -= got;
                    break;
                }
                if (journalOn) journal.write("MISS", op, "{}");
                try {
                    row = db.byId(row.id);
                    // Stop retrying once the row is gone, empty or belongs to another player.
                    if (row == null || row.amount <= 0 || row.player == null
                            || !row.player.equalsIgnoreCase(t.player)) break;
                } catch (SQLException | RuntimeException e) { db.failed(e); return true; }
            }
        }
        return false;
    }

    private static void answer(BiConsumer<Long, Integer> then, Ticket t, int taken) {
        long id = (t != null && t.total > 0) ? t.id : 0L;
        try { then.accept(id, taken); }
        // упал обработчик вызвавшего: если тикет ещё открыт, взятое возвращается в корзину
        catch (RuntimeException | LinkageError e) {
            FineCart.LOG.warn("FineCart: the caller of take failed: " + e);
            // Given back only if still open: the handler may have closed the ticket itself before
            // failing.
            if (id != 0L && tickets.containsKey(id)) giveBack(id, "the caller failed");
        }
    }

    /** Вызывает обработчик count; его ошибка только пишется в лог. */
    private static <T> void call(Consumer<T> then, T value) {
        try { then.accept(value); }
        catch (RuntimeException | LinkageError e) {
            FineCart.LOG.warn("FineCart: the caller of count failed: " + e);
        }
    }

    /** Партия использована: тикет закрывается, в журнал пишется GIVEN. */
    public static boolean done(long ticket, String why) {
        // Removing first makes a ticket close once; a second done or giveBack returns false.
        Ticket t = tickets.remove(ticket);
        if (t == null) return false;
        Journal journal = CartServer.journal;
        if (CartServer.cfg != null && CartServer.cfg.journal && journal != null)
            for (int i = 0; i < t.ops.size(); i++)
                journal.write("GIVEN", t.ops.get(i),
                        "{\"given\":" + t.ns.get(i) + ",\"used\":\"" + clean(t.who + ": " + why) + "\"}");
        FineCart.LOG.info("FineCart: " + t.player + " used " + t.total + " of " + t.what
                + " (rows " + ids(t) + ", " + t.who + ": " + why + ")");
        CartServer.refresh(t.player);
        return true;
    }

    /** Партия не использована: взятое кладётся обратно в базу. Что вернуть не вышло,
     *  можно восстановить через journal restore. */
    public static boolean giveBack(long ticket, String why) {
        Ticket t = tickets.remove(ticket);
        if (t == null) return false;
        Db db = CartServer.db;
        Journal journal = CartServer.journal;
        boolean journalOn = CartServer.cfg != null && CartServer.cfg.journal && journal != null;
        // The ticket is already removed, so nothing here can retry this return.
        if (db == null) {
            // без базы вернуть нечем: остаётся лог и журнал
            FineCart.LOG.error("FineCart: " + t.total + " of " + t.what + " of " + t.player
                    + " (ticket " + t.id + ") not put back: no database; see the journal");
            return false;
        }
        FineCart.LOG.info("FineCart: " + t.total + " of " + t.what + " of " + t.player
                + " go back to the basket (" + t.who + ": " + why + ")");
        db.submit(() -> {
            // Each row is returned on its own; one failure does not stop the rest, and its op is
            // logged for journal restore.
            for (int i = 0; i < t.rows.size(); i++) {
                Row r = t.rows.get(i);
                int n = t.ns.get(i);
                try {
                    long into = db.giveBack(r, n);
                    db.ok();
                    if (journalOn)
                        journal.write("BACK", t.ops.get(i), "{\"n\":" + n + ",\"into\":" + into
                                + ",\"why\":\"" + clean(t.who + ": " + why) + "\"}");
                } catch (SQLException | RuntimeException e) {
                    db.failed(e);
                    FineCart.LOG.error("FineCart: " + n + " of row " + r.describe() + " of " + t.player
                            + " could not be put back: " + db.lastError + " -> /"
                            + CartServer.cfg.command + " journal restore " + t.ops.get(i));
                }
            }
            // Refreshed once after all rows.
            CartServer.onMain(() -> CartServer.refresh(t.player));
        });
        return true;
    }

    /** Тикеты, на которые давно не пришло ни done, ни giveBack, забываются с предупреждением;
     *  предметы сами не возвращаются. */
    static void check(long now) {
        for (Ticket t : tickets.values()) {
            // TICKET_TIMEOUT_MS is 600000 ms, ten minutes after the ticket was made.
            if (now - t.at <= TICKET_TIMEOUT_MS) continue;
            tickets.remove(t.id);
            FineCart.LOG.warn("FineCart: ticket " + t.id + " (" + t.total + " of " + t.what
                    + " of " + t.player + " for " + t.who + ") was never used nor put back; /"
                    + CartServer.cfg.command + " journal lists its rows");
        }
    }

    /** Стоп сервера: об открытых тикетах пишется в лог. */
    static void stopping() {
        if (!tickets.isEmpty())
            FineCart.LOG.warn("FineCart: " + tickets.size()
                    + " ticket(s) of other mods still open at the stop (see the journal)");
    }

    private static String ids(Ticket t) {
        StringBuilder b = new StringBuilder();
        // At most five ids: with seven rows the text is "a,b,c,d,e,...+2".
        for (int i = 0; i < t.rows.size() && i < 5; i++) b.append(i == 0 ? "" : ",").append(t.rows.get(i).id);
        if (t.rows.size() > 5) b.append(",...+").append(t.rows.size() - 5);
        return b.toString();
    }

    /** Текст для строки JSON в журнале: без обратных слэшей, кавычек и переводов строк. */
    private static String clean(String s) {
        // Example: a"b\c becomes a'b/c.
        return s.replace("\\", "/").replace("\"", "'").replace("\n", " ");
    }
}
