package su.fm.fineshop.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.fm.fineshop.FineShop;
import su.fm.fineshop.model.Codec;
import su.fm.fineshop.model.Desc;
import su.fm.fineshop.model.Lot;

/**
 * Purchase history: one append-only JSON-lines file per day in
 * {@code history/YYYY-MM-DD.jsonl}. Queries run on a single worker thread,
 * which builds an in-memory index (byte offset and length of every line in
 * its day file) on the first query and reads matching lines on demand.
 *
 * Appends from other threads go into a fresh-lines queue, which is drained
 * into the index; a line already read while loading is not added twice.
 *
 * A legacy {@code purchases.log}, if present, is imported into the day
 * files once, while the history folder does not exist yet.
 */
final class History {

    /** Line statuses. */
    static final String OK = "ok", REFUSED = "refused", ROLLBACK = "rollback", REFUND = "refund";

    /** Index entry: where a line lies in its day file, plus the fields the filters use. */
    private static final class Idx {
        final long t;       // line time, ms
        final String day;   // day file name without extension
        final long off;
        final int len;
        final String player; // lower-case, as filtered
        final int lot;
        final String status; // pooled
        final String key;   // cached search "item|name|tab" lower-case

        Idx(long t, String day, long off, int len, String player, int lot, String status, String key) {
            this.t = t; this.day = day; this.off = off; this.len = len;
            this.player = player; this.lot = lot; this.status = status; this.key = key;
        }
    }

    /** One filter request. */
    static final class Query {
        String player = "";   // exact
        String playerPart = ""; // by substring
        String item = "";   // "#12" or substring of the item/name
        long from, to;      // ms, 0 - not set
        boolean refused = true;
        int page, size = 50;
    }

    /** One query answer: the rows of the page and the paging totals. */
    static final class Page {
        int total, page, pages, size;
        final List<JsonObject> rows = new ArrayList<JsonObject>();
        String error = "";
    }

    /**
     * SimpleDateFormat is not thread-safe, so dayOf and dayStart are synchronized on the class.
     * Day boundaries follow the JVM default time zone.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

    private final File dir;
    private final ExecutorService exec;

    // index state, guarded by this
    private final List<Idx> index = new ArrayList<Idx>();
    /**
     * Interns day, player, status and key strings, so that thousands of index entries share one
     * instance per distinct value.
     */
    private final Map<String, String> pool = new HashMap<String, String>();
    /**
     * The byte length of each day file as load read it. A queued line whose offset is below it was
     * already indexed by load, so drain drops it.
     */
    private final Map<String, Long> readLength = new HashMap<String, Long>();
    private boolean loaded;
    /**
     * add fills this under fileLock rather than under this, so a writer never waits for a running
     * query or load.
     */
    private final ConcurrentLinkedQueue<Idx> fresh = new ConcurrentLinkedQueue<Idx>();

    // serializes file appends between writer threads
    private final Object fileLock = new Object();

    private int keepDays = 180, maxMB = 50;
    private long prunedAt;

    /** Per player the text of the last refusal and when, so that a repeating refusal is journaled at most once a minute. */
    private final Map<String, String> lastRefusal = new HashMap<String, String>();
    private final Map<String, Long> lastRefusalAt = new HashMap<String, Long>();

    History(File configDir) {
        dir = new File(configDir, "history");
        // daemon, so that a slow task does not keep the JVM alive on exit
        exec = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "FineShop-History");
            t.setDaemon(true);
            return t;
        });
    }

    void limits(int keepDays, int maxMB) {
        this.keepDays = keepDays;
        this.maxMB = maxMB;
    }

    void shutdown() {
        exec.shutdown();
        try { exec.awaitTermination(3, TimeUnit.SECONDS); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
    }

    /**
     * Catching here keeps the worker from dying on a failing task. After shutdown, new requests
     * are logged and dropped, and no callback is made.
     */
    private void submit(Runnable r) {
        try {
            exec.execute(() -> {
                try { r.run(); } catch (Throwable t) { FineShop.LOG.warn("FineShop: history task failed: " + t); }
            });
        } catch (RejectedExecutionException ex) {
            FineShop.LOG.warn("FineShop: history is shut down, request dropped");
        }
    }

    private static synchronized String dayOf(long ms) {
        return DAY.format(new Date(ms));
    }

    private static synchronized long dayStart(String day) {
        try {
            return DAY.parse(day).getTime();
        } catch (ParseException ex) {
            return -1;
        }
    }

    /**
     * A null pool returns s as is. add passes null because it runs outside the index lock, and
     * drain interns later.
     */
    private static String shared(Map<String, String> pool, String s) {
        if (pool == null) return s;
        String p = pool.get(s);
        if (p == null) { pool.put(s, s); p = s; }
        return p;
    }

    private static Idx idx(Map<String, String> pool, JsonObject o, String day, long off, int len) {
        // Example: i "minecraft:stone", n "Stone", tn "Blocks" gives
        // "minecraft:stone|stone|blocks" after lower-casing.
        String key = Codec.str(o, "i", "") + "|" + Desc.plain(Codec.str(o, "n", "")) + "|" + Codec.str(o, "tn", "");
        long t;
        // A missing or non-numeric "t" becomes 0, which sorts such lines oldest.
        try { t = o.has("t") ? o.get("t").getAsLong() : 0; } catch (RuntimeException ex) { t = 0; }
        return new Idx(t, shared(pool, day), off, len,
                shared(pool, Codec.str(o, "p", "").toLowerCase(Locale.ROOT)),
                Codec.num(o, "lot", 0), shared(pool, Codec.str(o, "s", OK)), shared(pool, key.toLowerCase(Locale.ROOT)));
    }

    /** Adds a line: stamps the time, appends it to the day file and queues it for the index. */
    void add(JsonObject o) {
        long t = System.currentTimeMillis();
        o.addProperty("t", t);
        // the same refusal repeated within a minute is not journaled again
        if (REFUSED.equals(Codec.str(o, "s", ""))) {
            // Example: lot 12, why "no money" gives "12|no money". A refusal with another lot or
            // reason is journaled at once.
            String p = Codec.str(o, "p", ""), what = Codec.num(o, "lot", 0) + "|" + Codec.str(o, "why", "");
            Long at = lastRefusalAt.get(p);
            // A window of 60 000 ms from the last journaled refusal, not from the last suppressed
            // one.
            if (what.equals(lastRefusal.get(p)) && at != null && t - at < 60_000) return;
            lastRefusal.put(p, what);
            lastRefusalAt.put(p, t);
        }
        String day = dayOf(t);
        File f = new File(dir, day + ".jsonl");
        byte[] line = (o.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        // the whole append under the lock: concurrent writers must not interleave bytes, and the offset taken from file.length() must match where the line lands
        try {
            synchronized (fileLock) {
                dir.mkdirs();
                // Taken before the write, so it is the offset where this line starts.
                long off = f.isFile() ? f.length() : 0;
                Files.write(f.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                // The length excludes the trailing newline, matching what load records for the
                // same line.
                fresh.add(idx(null, o, day, off, line.length - 1));
            }
        } catch (IOException ex) {
            FineShop.LOG.warn("FineShop: history line not written to " + f.getName() + ": " + ex);
        }
    }

    /** Builds the index from the day files, once. */
    private synchronized void load() {
        if (loaded) return;
        long start = System.currentTimeMillis();
        // Runs while loaded is still false, so prune deletes files but skips index compaction.
        prune(); // drop old days before indexing
        index.clear();
        readLength.clear();
        int bad = 0;
        File[] files = files();
        for (File f : files) {
            // Strips the 6-character ".jsonl" suffix.
            String day = shared(pool, f.getName().substring(0, f.getName().length() - 6));
            byte[] all;
            try {
                all = Files.readAllBytes(f.toPath());
            } catch (IOException ex) {
                FineShop.LOG.warn("FineShop: history file " + f.getName() + " not read: " + ex);
                continue;
            }
            // Lines appended after this read land at offsets at or beyond this length, so drain
            // keeps exactly those.
            readLength.put(day, (long) all.length);
            int s = 0;
            // Running up to i == all.length also indexes a last line that has no newline.
            for (int i = 0; i <= all.length; i++) {
                if (i == all.length || all[i] == '\n') {
                    // Empty lines (i == s) are skipped without counting as broken.
                    if (i > s) {
                        try {
                            JsonElement e = new JsonParser().parse(new String(all, s, i - s, StandardCharsets.UTF_8));
                            if (e != null && e.isJsonObject()) index.add(idx(pool, e.getAsJsonObject(), day, s, i - s));
                            else bad++;
                        } catch (RuntimeException ex) {
                            bad++;
                        }
                    }
                    s = i + 1;
                }
            }
        }
        // run walks the list from the end, so it must be ordered by time, oldest first. The sort
        // is stable for equal times.
        Collections.sort(index, (a, b) -> Long.compare(a.t, b.t));
        loaded = true;
        // lines appended by other threads while the files were read
        drain();
        FineShop.LOG.info("FineShop: history loaded: " + index.size() + " lines in " + files.length + " day files ("
                + (System.currentTimeMillis() - start) + " ms)" + (bad > 0 ? ", " + bad + " broken lines skipped" : ""));
    }

    /** Moves queued appended lines into the index, skipping those that load already read from their day file. */
    private synchronized void drain() {
        Idx x;
        while ((x = fresh.poll()) != null) {
            Long read = readLength.get(x.day);
            if (read != null && x.off < read) continue;
            // Re-interned here because add built the entry without the pool.
            index.add(new Idx(x.t, shared(pool, x.day), x.off, x.len,
                    shared(pool, x.player), x.lot, shared(pool, x.status), shared(pool, x.key)));
        }
    }

    private File[] files() {
        File[] files = dir.listFiles((d, n) -> n.matches("\\d{4}-\\d{2}-\\d{2}\\.jsonl"));
        if (files == null) return new File[0];
        // yyyy-MM-dd names sort lexicographically in date order, so this is oldest first.
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    /** Deletes the days over retention, then - if the rest is still over the size cap - the oldest ones too, up to the cap. Compacts the index if something went away. The current day is never deleted. */
    synchronized void prune() {
        prunedAt = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -keepDays);
        String oldest = dayOf(c.getTimeInMillis()), today = dayOf(System.currentTimeMillis());
        List<File> left = new ArrayList<File>();
        int deleted = 0;
        for (File f : files()) {
            String day = f.getName().substring(0, 10);
            // String comparison is valid because of the fixed yyyy-MM-dd form. A file that fails
            // to delete stays on disk but is not counted in the size pass.
            if (day.compareTo(oldest) < 0 && !day.equals(today)) deleted += f.delete() ? 1 : 0;
            else left.add(f);
        }
        long total = 0;
        for (File f : left) total += f.length();
        // Example: maxMB 50 gives 52 428 800 bytes.
        long cap = (long) maxMB * 1024 * 1024;
        for (int i = 0; i < left.size() && total > cap; i++) {
            File f = left.get(i);
            // Files are in date order, so once today is reached nothing after it is deleted
            // either.
            if (f.getName().startsWith(today)) break; // today's file is never deleted
            total -= f.length();
            deleted += f.delete() ? 1 : 0;
        }
        if (deleted > 0) {
            FineShop.LOG.info("FineShop: history: " + deleted + " old day files deleted (keepDays " + keepDays + ", maxMB " + maxMB + ")");
            if (loaded) { // drop index entries of deleted day files
                List<Idx> keep = new ArrayList<Idx>();
                // Keeps entries whose file still exists, so a failed delete keeps its lines
                // searchable.
                for (Idx x : index) if (new File(dir, x.day + ".jsonl").isFile()) keep.add(x);
                index.clear();
                index.addAll(keep);
            }
        }
    }

    /** Schedules pruning in the worker, no more than once a day. */
    void daily() {
        // prunedAt is set before submitting, so repeated calls do not queue more prunes while one
        // is pending.
        if (System.currentTimeMillis() - prunedAt > 86_400_000L) {
            prunedAt = System.currentTimeMillis();
            submit(this::prune);
        }
    }

    /** Answers a filter request. The callback is called from the worker thread. */
    void query(Query q, Consumer<Page> answer) {
        submit(() -> answer.accept(run(q)));
    }

    private Page run(Query q) {
        Page out = new Page();
        out.size = q.size;
        List<Idx> hit = new ArrayList<Idx>();
        int total = 0;
        int lotId = -1;
        // "#12" filters by lot 12. A non-numeric "#..." gives -2, which is still a lot filter and
        // not a text search. -1 means no lot filter.
        if (q.item.startsWith("#")) {
            try { lotId = Integer.parseInt(q.item.substring(1).trim()); } catch (NumberFormatException ex) { lotId = -2; }
        }
        // Example: page 2 with size 50 skips the first 100 matches.
        int first = q.page * q.size;
        synchronized (this) {
            load();
            drain(); // lines appended since the last query
            for (int i = index.size() - 1; i >= 0; i--) { // newest first
                Idx x = index.get(i);
                if (!q.player.isEmpty() && !x.player.equals(q.player)) continue;
                if (!q.playerPart.isEmpty() && !x.player.contains(q.playerPart)) continue;
                if (q.from > 0 && x.t < q.from) continue;
                // The range is half-open: from is inclusive, to is exclusive.
                if (q.to > 0 && x.t >= q.to) continue;
                if (!q.refused && x.status.equals(REFUSED)) continue;
                // key is lower-case, so a text item matches only when given in lower case.
                if (lotId != -1 ? x.lot != lotId : !q.item.isEmpty() && !x.key.contains(q.item)) continue;
                // Every match is counted for the totals, but only the requested page window is
                // kept.
                if (total >= first && hit.size() < q.size) hit.add(x);
                total++;
            }
        }
        out.total = total;
        // Example: total 101 with size 50 gives 3 pages, and total 0 gives 1. size must be above
        // 0.
        out.pages = Math.max(1, (total + q.size - 1) / q.size);
        out.page = q.page;
        // Lines are read outside the lock, with one open file per day, all closed in finally.
        Map<String, RandomAccessFile> open = new HashMap<String, RandomAccessFile>();
        try {
            for (Idx x : hit) {
                JsonObject o = read(open, x);
                out.rows.add(o != null ? o : broken(x)); // unreadable line: rebuilt from its index data
            }
        } finally {
            for (RandomAccessFile f : open.values()) try { f.close(); } catch (IOException ignored) {}
        }
        return out;
    }

    private JsonObject read(Map<String, RandomAccessFile> open, Idx x) {
        try {
            RandomAccessFile f = open.get(x.day);
            if (f == null) {
                f = new RandomAccessFile(new File(dir, x.day + ".jsonl"), "r");
                open.put(x.day, f);
            }
            byte[] b = new byte[x.len];
            f.seek(x.off);
            f.readFully(b);
            JsonElement e = new JsonParser().parse(new String(b, StandardCharsets.UTF_8));
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (IOException | RuntimeException ex) {
            return null; // file gone or line unreadable
        }
    }

    private static JsonObject broken(Idx x) {
        JsonObject o = new JsonObject();
        o.addProperty("t", x.t);
        o.addProperty("p", x.player);
        o.addProperty("s", x.status);
        o.addProperty("lot", x.lot);
        // A fixed reason text marks a row rebuilt from the index. The player shown is the
        // lower-cased index value.
        o.addProperty("why", "строка журнала не прочитана");
        return o;
    }

    // a BUY or FAILED line of purchases.log
    private static final Pattern LOG_LINE = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}) (BUY|FAILED) op=(\\S+) player=(\\S+) lot=(\\d+) \\((\\S+) x(\\d+)( \\+nbt)?\\)"
            + " units=(\\d+) goods=(\\d+) alt=(\\d+) paid=\\[(.*?)\\](?: why=(.*))?$");
    private static final Pattern MONEY = Pattern.compile("^(\\S+) (money|donate)$");
    /**
     * Example: "3 x mod:thing:2 anynbt". The lazy \S+? leaves the suffix to group 3.
     */
    private static final Pattern ITEM = Pattern.compile("^(\\d+) x (\\S+?)( \\+nbt| anynbt)?$");

    /** One-time import of the legacy purchases.log into the day files, done only while the history folder does not exist yet. Lot names and tabs are taken from the given providers. */
    void importLog(File log, IntFunction<Lot> lots, IntFunction<String[]> tabs) {
        // An existing folder means the import already ran or the history is in use, so the log is
        // never read twice.
        if (dir.isDirectory() || !log.isFile()) {
            dir.mkdirs(); // once the folder exists, no import is attempted again
            return;
        }
        dir.mkdirs();
        int n = 0, bad = 0;
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        Map<String, StringBuilder> byDay = new HashMap<String, StringBuilder>();
            try {
                for (String line : new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\n")) {
                    // Lines of other kinds are ignored without counting as not understood.
                    if (!line.contains(" BUY op=") && !line.contains(" FAILED op=")) continue;
                    Matcher m = LOG_LINE.matcher(line);
                    if (!m.matches()) { bad++; continue; }
                    JsonObject o = new JsonObject();
                    long t;
                    try {
                        // Parsed in the JVM default time zone, the same one dayOf uses to pick the
                        // day file.
                        t = stamp.parse(m.group(1)).getTime();
                    } catch (ParseException ex) {
                        bad++;
                        continue;
                    }
                    o.addProperty("t", t);
                    o.addProperty("op", m.group(3));
                    o.addProperty("p", m.group(4));
                    o.addProperty("s", m.group(2).equals("BUY") ? OK : ROLLBACK);
                    int lotId = Integer.parseInt(m.group(5));
                    String[] tab = tabs.apply(lotId);
                    if (tab != null) {
                        // A non-numeric tab[0] throws, which aborts the whole import. Nothing is
                        // written then, because files are written only after the loop.
                        o.addProperty("tab", Integer.parseInt(tab[0]));
                        o.addProperty("tn", tab[1]);
                    }
                    o.addProperty("lot", lotId);
                    String item = m.group(6);
                    // Example: "mod:thing:3" gives id "mod:thing" and meta 3.
                    int c = item.lastIndexOf(':');
                    String id = c > 0 ? item.substring(0, c) : item;
                    o.addProperty("i", id.startsWith("bukkit:") ? "" : id); // bukkit: ids are not kept
                    o.addProperty("m", c > 0 && item.substring(c + 1).matches("\\d+") ? Integer.parseInt(item.substring(c + 1)) : 0);
                    o.addProperty("c", Integer.parseInt(m.group(7)));
                    if (m.group(8) != null) o.addProperty("nb", true);
                    Lot l = lots.apply(lotId);
                    if (l != null && !l.name.isEmpty()) o.addProperty("n", l.name);
                    o.addProperty("u", Integer.parseInt(m.group(9)));
                    o.addProperty("g", Long.parseLong(m.group(10)));
                    // The stored value is alt minus one: alt=1 becomes 0.
                    o.addProperty("a", Integer.parseInt(m.group(11)) - 1);
                    o.add("pay", paidFromLog(m.group(12)));
                    if (m.group(13) != null) o.addProperty("why", m.group(13));
                    o.addProperty("src", "log");
                    byDay.computeIfAbsent(dayOf(t), k -> new StringBuilder()).append(o).append('\n');
                    n++;
                }
                for (Map.Entry<String, StringBuilder> e : byDay.entrySet()) {
                    // Lines are appended, so day files that already exist are extended, not
                    // replaced.
                    Files.write(new File(dir, e.getKey() + ".jsonl").toPath(),
                            e.getValue().toString().getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                if (n > 0 || bad > 0) {
                    FineShop.LOG.info("FineShop: history started from purchases.log: " + n + " purchases"
                            + (bad > 0 ? ", " + bad + " lines not understood" : ""));
                }
            } catch (IOException | RuntimeException ex) {
                FineShop.LOG.warn("FineShop: purchases.log not imported into the history: " + ex);
            }
    }

    /**
     * Payment from the paid=[...] part of an old log line: money and donate amounts are kept exact as
     * BigDecimal, items as item records.
     */
    private static JsonArray paidFromLog(String paid) {
        JsonArray out = new JsonArray();
        // Parts are joined by " + ". A part matching neither pattern is dropped.
        for (String part : paid.split(" \\+ ")) {
            part = part.trim();
            Matcher mm = MONEY.matcher(part);
            if (mm.matches()) {
                JsonObject c = new JsonObject();
                c.addProperty("type", mm.group(2));
                try {
                    // BigDecimal keeps the decimal text exact. An unparsable amount drops only
                    // that part.
                    c.add("amount", new JsonPrimitive(new BigDecimal(mm.group(1))));
                } catch (NumberFormatException ex) {
                    continue;
                }
                out.add(c);
            } else {
                Matcher mi = ITEM.matcher(part);
                if (mi.matches()) {
                    JsonObject c = new JsonObject();
                    c.addProperty("type", "item");
                    String what = mi.group(2);
                    if (what.startsWith("ore:")) {
                        c.addProperty("ore", what.substring(4));
                    } else {
                        int k = what.lastIndexOf(':');
                        c.addProperty("id", k > 0 ? what.substring(0, k) : what);
                        String meta = k > 0 ? what.substring(k + 1) : "0";
                        // "*" gives -1 (any meta), digits give their value, and anything else
                        // gives 0.
                        c.addProperty("meta", meta.equals("*") ? -1 : meta.matches("\\d+") ? Integer.parseInt(meta) : 0);
                    }
                    // A count too large for long throws and aborts the whole import through
                    // importLog's catch.
                    c.addProperty("count", Long.parseLong(mi.group(1)));
                    if (mi.group(3) != null && mi.group(3).contains("anynbt")) c.addProperty("anyNbt", true);
                    out.add(c);
                }
            }
        }
        return out;
    }

    /** Last N of one player's deals: the same query within one page. */
    void last(String player, int n, Consumer<List<JsonObject>> answer) {
        Query q = new Query();
        // Lower-cased to match the lower-case player names stored in the index.
        q.player = player == null ? "" : player.toLowerCase(Locale.ROOT);
        // Clamped to 1..100, which also keeps the page math in run from dividing by zero.
        q.size = Math.max(1, Math.min(100, n));
        query(q, p -> answer.accept(p.rows));
    }

    /** Start of the day from the file name, or -1. */
    static long startOfDay(String day) {
        return dayStart(day);
    }
}
