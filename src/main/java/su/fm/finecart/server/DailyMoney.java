/*
 * Keeps a per-player total of money paid out on the current day, where days are measured in the
 * reset zone, and saves the totals as JSON. It also keeps a short-lived hold for an amount that is
 * about to be paid. open loads the file at start. After that, left reads what remains, hold
 * reserves an amount before payout, and settle releases that hold, books what was actually paid
 * and saves the file. Each of these first calls roll, so the first call after midnight clears
 * yesterday's totals before using them. All state is static, and every method that touches the
 * maps is synchronized on the class.
 */
package su.fm.finecart.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import su.fm.finecart.FineCart;
import su.fm.finelib.SafeFiles;

/**
 * Дневной лимит выдачи в деньгах: каждая выданная сумма прибавляется к счёту игрока
 * за текущий день. Сумма, которую собираются выдать, держится и вычитается из остатка,
 * пока покупку не отчитают.
 */
final class DailyMoney {

    /**
     * Falls back to a fixed +03:00 offset when the named zone cannot be loaded; day boundaries and
     * the saved zone id both come from this value.
     */
    static final ZoneId ZONE = zone();

    /** Сколько держание считается живым, в мс. */
    private static final long HOLD_MS = 130_000L;

    /** Сколько дней прибавить к сегодняшнему (для прокрутки суток в стенде). */
    private static final long SHIFT_DAYS = Long.getLong("finecart.bench.dayShift", 0);

    /**
     * Pretty-printed output with HTML escaping off, so characters such as < and = stay literal in
     * the saved file.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Set by open; while it is null, save writes nothing and the totals live only in memory.
     */
    private static File file;
    /**
     * ISO date (yyyy-MM-dd) of the day that the totals in taken belong to; roll compares it with
     * today to detect a day change.
     */
    private static String day;
    /**
     * A TreeMap, so the saved JSON lists players in sorted key order; lookups go through
     * CartServer.key.
     */
    private static final Map<String, Long> taken = new TreeMap<>();
    /** Сколько выдано игроку, но ещё не взято на счёт: размер и когда взято. */
    private static final Map<String, long[]> held = new HashMap<>();

    private DailyMoney() {}

    /** Часовой пояс сброса: Москва. */
    private static ZoneId zone() {
        try {
            return ZoneId.of("Europe/Moscow");
        } catch (RuntimeException e) {
            return ZoneOffset.ofHours(3);
        }
    }

    /** Читает счёт за сегодняшний день, если он за него и был. */
    static synchronized void open(File f) {
        // Both maps are emptied before reading, so a reopen never mixes old totals with new ones;
        // holds are never restored from disk.
        file = f;
        taken.clear();
        held.clear();
        // The day is set before the file is read, so a missing or unreadable file still leaves the
        // counter on today.
        day = today();
        if (SHIFT_DAYS != 0) {
            FineCart.LOG.warn("FineCart: BENCH: the day of the money limit is shifted by "
                    + SHIFT_DAYS + " day(s): today is " + day);
        }
        if (!f.isFile()) return;
        try {
            JsonElement e = new JsonParser().parse(new String(
                    Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            JsonObject o = e.getAsJsonObject();
            // A file without a day field never equals today, so it is ignored like one from an
            // earlier day.
            String d = o.has("day") ? o.get("day").getAsString() : "";
            if (!day.equals(d)) {
                FineCart.LOG.info("FineCart: daily money counts of " + d + " are old (today is "
                        + day + "), starting from zero");
                return;
            }
            JsonObject t = o.has("taken") ? o.getAsJsonObject("taken") : new JsonObject();
            for (Map.Entry<String, JsonElement> x : t.entrySet()) {
                // Stored totals below zero are clamped to zero and names are lower-cased with
                // Locale.ROOT; if two keys differ only in case, the one read later overwrites the
                // earlier.
                taken.put(x.getKey().toLowerCase(Locale.ROOT),
                        Math.max(0L, x.getValue().getAsLong()));
            }
            FineCart.LOG.info("FineCart: daily money counts of " + day + " read: "
                    + taken.size() + " player(s)");
        } catch (IOException | RuntimeException ex) {
            FineCart.LOG.warn("FineCart: " + f + " not read (" + ex
                    + "): the daily money counts start from zero");
        }
    }

    /** 0 — лимита нет. */
    static int limit() {
        CartConfig c = CartServer.cfg;
        // Zero when the server config is not loaded yet; a negative configured limit also counts
        // as no limit.
        return c == null ? 0 : Math.max(0, c.dailyLimit);
    }

    static boolean on() {
        return limit() > 0;
    }

    /** Сколько ещё можно получить сегодня с учётом держания. */
    static synchronized long left(String name) {
        int limit = limit();
        // With no limit every amount fits, so callers get Long.MAX_VALUE instead of a real
        // remainder.
        if (limit <= 0) return Long.MAX_VALUE;
        roll();
        String k = CartServer.key(name);
        long used = taken.getOrDefault(k, 0L);
        long[] h = held.get(k);
        // A hold counts only during its first 130 seconds. Example: limit 1000, taken 600 and a
        // hold of 300 made 10 s ago leave 100.
        if (h != null && System.currentTimeMillis() - h[1] < HOLD_MS) used += h[0];
        // Clamped at zero when booked payouts already pushed the total past the limit.
        return Math.max(0L, limit - used);
    }

    static synchronized long takenToday(String name) {
        roll();
        // Returns only the booked total; any hold is left out.
        return taken.getOrDefault(CartServer.key(name), 0L);
    }

    /** Сколько игроков получали выплату сегодня. */
    static synchronized int players() {
        roll();
        return taken.size();
    }

    /** Отмечает, что на монеты положили n, и вычитает из остатка. */
    static synchronized void hold(String name, long n) {
        // Zero or negative amounts are not held.
        if (n <= 0) return;
        roll();
        String k = CartServer.key(name);
        long[] h = held.get(k);
        // An expired hold is replaced, so both its amount and its start time reset. A live hold
        // grows but keeps its original start time, so it still expires 130 seconds after the first
        // hold.
        if (h == null || System.currentTimeMillis() - h[1] >= HOLD_MS) {
            held.put(k, new long[] {n, System.currentTimeMillis()});
        } else {
            h[0] += n;
        }
    }

    /**
     * Отчитывает покупку: из держания снимается прежний размер, на счёт пишется то,
     * что реально выдалось.
     */
    static synchronized void settle(String name, long wasHeld, long given) {
        roll();
        String k = CartServer.key(name);
        long[] h = held.get(k);
        if (h != null) {
            // The hold drops by what this purchase held, and the entry is removed once nothing is
            // left in it, so other purchases by the same player stay held.
            h[0] -= wasHeld;
            if (h[0] <= 0) held.remove(k);
        }
        // A payout of zero or less releases the hold but books nothing and leaves the file
        // untouched.
        if (given <= 0) return;
        // Adds to today's total, creating it on the first payout; the file is rewritten on every
        // settle that books money.
        taken.merge(k, given, Long::sum);
        save();
    }

    /** Через сколько обнулится счёт, в мс. */
    static long msToReset() {
        ZonedDateTime now = now();
        // Next midnight in the reset zone, built from the same shifted clock as today, so it
        // matches the moment roll switches days.
        ZonedDateTime next = now.toLocalDate().plusDays(1).atStartOfDay(ZONE);
        return Math.max(0, Duration.between(now, next).toMillis());
    }

    /** Сколько осталось до сброса, для таблички. */
    static String in(long ms) {
        // Rounds up to whole minutes: 61 000 ms gives 2 minutes, 3 600 000 ms gives 60 minutes
        // shown as hours only, and 0 ms falls to the less-than-a-minute text.
        long minutes = (ms + 59_999) / 60_000;
        long h = minutes / 60, m = minutes % 60;
        if (h > 0) return m > 0 ? (h + " ч " + m + " мин") : (h + " ч");
        return m > 0 ? (m + " мин") : "меньше минуты";
    }

    /** Сумма с разрядами и названием валюты в нужном склонении. */
    static String money(long n) {
        String[] c = CartServer.currencyForms();
        // The form index is capped at the last entry, so a list with fewer than three forms reuses
        // its last one; with no forms, or an empty one, the bare number is printed.
        String w = c == null || c.length == 0 ? "" : c[Math.min(form(n), c.length - 1)];
        return w.isEmpty() ? group(n) : group(n) + " " + w;
    }

    /** Разрядка по тройкам пробелами. */
    static String group(long n) {
        String s = Long.toString(n);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A space goes before each digit whose count of remaining digits is a multiple of
            // three, except right after a minus sign: 1234567 becomes 1 234 567 and -123456
            // becomes -123 456.
            if (i > 0 && s.charAt(i - 1) != '-' && ((s.length() - i) % 3) == 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /**
     * Index of the Russian plural form: 0 for 1, 21 or 101; 1 for 2–4 or 22–24; 2 for 0, 5–20, 25
     * and any number ending in 11–14.
     */
    private static int form(long n) {
        long a = Math.abs(n) % 100, b = Math.abs(n) % 10;
        if (a >= 11 && a <= 14) return 2;
        if (b == 1) return 0;
        return b >= 2 && b <= 4 ? 1 : 2;
    }

    private static ZonedDateTime now() {
        ZonedDateTime t = ZonedDateTime.now(ZONE);
        // The bench shift moves the clock by whole days, so today, roll and msToReset all see the
        // same shifted date.
        return SHIFT_DAYS == 0 ? t : t.plusDays(SHIFT_DAYS);
    }

    private static String today() {
        return now().toLocalDate().toString();
    }

    /**
     * Only taken is cleared on a day change; live holds stay and keep counting against the new day
     * until they expire.
     */
    private static void roll() {
        String t = today();
        if (!t.equals(day)) {
            // Logs only when totals are actually dropped, so a day change with empty totals stays
            // quiet.
            if (day != null && !taken.isEmpty()) {
                FineCart.LOG.info("FineCart: a new day (" + t + "): the daily money counts of "
                        + day + " (" + taken.size() + " player(s)) are reset");
            }
            day = t;
            taken.clear();
        }
    }

    private static void save() {
        if (file == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("day", day);
        o.addProperty("zone", ZONE.getId());
        // Limit and zone are written for reference only; open reads back just the day and taken.
        o.addProperty("limit", limit());
        JsonObject t = new JsonObject();
        for (Map.Entry<String, Long> e : taken.entrySet()) t.addProperty(e.getKey(), e.getValue());
        o.add("taken", t);
        // The whole JSON goes to a sibling .tmp file first and is then handed to
        // SafeFiles.moveOver to replace the real file, so the real file is never written in place.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            // The mkdirs result is ignored; if the directory cannot be made, the write that
            // follows throws and is logged.
            file.getParentFile().mkdirs();
            Files.write(tmp.toPath(), GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
            SafeFiles.moveOver(tmp, file);
        } catch (IOException e) {
            FineCart.LOG.warn("FineCart: " + file + " not written: " + e);
        }
    }
}
