/*
 * Keeps a feed of box openings. record turns an opening's rewards into an Entry and pushes it,
 * newest first, onto a global deque and onto the opener's own deque, each capped by config. Items
 * are kept both as stacks for sending and as Base64 compressed NBT for the file. load rebuilds
 * both deques from JSON, tick prunes old entries and saves changes every 200 ticks on a single
 * daemon writer thread through a temporary file, and close saves on the calling thread. ask sends
 * either feed to a player, throttled per player, and logout drops that throttle entry.
 */
package su.fm.customboxes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;

import su.fm.customboxes.net.ChestsHistory;
import su.fm.finelib.SafeFiles;

/** Лента открытий. В памяти две полки: последние {@code historyGlobal} открытий всех
 *  и по {@code historyPerPlayer} открытий каждого игрока. Хранится в JSON-файле,
 *  который пишется фоновым потоком через временный файл. */
public final class History {

    /** Сколько стопок одного открытия попадает в ленту; остальные считаются в {@code more}. */
    static final int MAX_STACKS = 8;
    /** Предел размера ленты в байтах, передаётся клиенту. */
    private static final int MAX_BYTES = 30_000;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Newest first. The same Entry object also sits in the opener's deque in byPlayer.
     */
    private static final ArrayDeque<Entry> global = new ArrayDeque<>();
    /**
     * Keyed by the opener's UUID string; prune removes any deque that has become empty.
     */
    private static final Map<String, ArrayDeque<Entry>> byPlayer = new HashMap<>();
    /** Время последнего запроса ленты каждым игроком — чтобы не отвечать чаще раза в полсекунды. */
    private static final Map<UUID, Long> lastAsk = new HashMap<>();

    /**
     * Set by load; while it is null, save does nothing.
     */
    private static File file;
    /**
     * Set by any change and cleared when save takes its snapshot; tick saves only while it is set.
     */
    private static boolean dirty;
    /**
     * Ticks counted since load, driving the 200- and 72,000-tick periods.
     */
    private static int ticks;
    /**
     * One thread, so queued writes run one after another in submission order. load creates a new
     * one after close has shut this one down.
     */
    private static ExecutorService writer;

    private History() {}

    /** Одна запись ленты. */
    static final class Entry {
        /**
         * Milliseconds since the epoch; load orders entries by it and prune compares it with the
         * age limit.
         */
        final long at;
        final String uuid;
        final String player; // ник открывшего
        final String kind;
        final String kindName;
        final int tier;      // ordinal редкости Tier
        final List<ItemStack> stacks;
        final List<String> nbt; // те же стопки, Base64 сжатого NBT
        /**
         * Rewards left out, either past MAX_STACKS or because they failed to encode. Example: 11
         * rewards with one bad item among the first nine give 8 stacks and more = 11 − 8 = 3.
         */
        final int more;

        Entry(long at, String uuid, String player, String kind, String kindName, int tier,
              List<ItemStack> stacks, List<String> nbt, int more) {
            this.at = at; this.uuid = uuid; this.player = player; this.kind = kind;
            this.kindName = kindName; this.tier = tier; this.stacks = stacks; this.nbt = nbt;
            this.more = more;
        }
    }

    /**
     * Read on every use, so a reloaded config takes effect at once.
     */
    private static ChestsConfig cfg() { return CustomBoxes.config.chests; }

    /** Запоминает открытие. Любой сбой только пишется в лог и не мешает выдаче. */
    static void record(EntityPlayerMP player, BoxType type, List<BoxType.Reward> rewards) {
        // Nothing is recorded and dirty stays unchanged when history is off or there are no
        // rewards.
        if (!cfg().historyOn || rewards == null || rewards.isEmpty()) return;
        try {
            List<BoxType.Reward> sorted = new ArrayList<>(rewards);
            // Самая редкая награда — первой.
            sorted.sort(Comparator.comparingDouble(r -> type.chance(r.entry)));
            // Редкость открытия — по самой редкой награде.
            Tier tier = Tier.of(type.chance(sorted.get(0).entry));
            List<ItemStack> stacks = new ArrayList<>();
            List<String> nbt = new ArrayList<>();
            for (BoxType.Reward r : sorted) {
                if (stacks.size() >= MAX_STACKS) break;
                String enc = encode(r.stack);
                if (enc == null) continue; // один кривой предмет не отменяет остальные
                stacks.add(r.stack.func_77946_l());
                nbt.add(enc);
            }
            Entry e = new Entry(System.currentTimeMillis(), player.func_110124_au().toString(),
                    player.func_70005_c_(), type.name, type.itemname, tier.ordinal(),
                    Collections.unmodifiableList(stacks), Collections.unmodifiableList(nbt),
                    sorted.size() - stacks.size());
            add(e);
            // Only marks the feed for saving; the file is written on a later tick.
            dirty = true;
        } catch (RuntimeException ex) {
            CustomBoxes.LOG.warn("History: an opening of " + type.name + " by " + player.func_70005_c_()
                    + " not recorded: " + ex);
        }
    }

    /** Кладёт запись на обе полки, обрезая их по пределам. Свежая — всегда наверх. */
    private static void add(Entry e) {
        // Trimming from the tail drops the oldest entries; a cap of 0 leaves the deque empty.
        global.addFirst(e);
        while (global.size() > cfg().historyGlobal) global.removeLast();
        // An entry trimmed from global can still live in the player's deque, and the reverse,
        // which is why save merges both.
        ArrayDeque<Entry> mine = byPlayer.computeIfAbsent(e.uuid, k -> new ArrayDeque<>());
        mine.addFirst(e);
        while (mine.size() > cfg().historyPerPlayer) mine.removeLast();
    }

    private static String encode(ItemStack stack) {
        try {
            NBTTagCompound tag = new NBTTagCompound();
            stack.func_77955_b(tag);
            // Gives null on failure so record skips just this stack, not the whole opening.
            return Base64.getEncoder().encodeToString(CompressedStreamTools.func_74798_a(tag));
        } catch (IOException | RuntimeException e) { return null; }
    }

    private static ItemStack decode(String s) {
        try {
            NBTTagCompound tag = CompressedStreamTools.func_74796_a(new ByteArrayInputStream(Base64.getDecoder().decode(s)));
            ItemStack stack = ItemStack.func_77949_a(tag);
            // A null stack, or one whose item this server lacks, counts as null, and load tallies
            // it as lost.
            return stack == null || stack.func_77973_b() == null ? null : stack;
        } catch (IOException | RuntimeException e) { return null; } // предмета нет на сервере или запись испорчена
    }

    /**
     * Clears all state first, so a second load in the same process starts clean.
     */
    static void load(File f) {
        file = f;
        global.clear();
        byPlayer.clear();
        lastAsk.clear();
        dirty = false;
        ticks = 0;
        // Keeps a live writer and builds a new daemon thread only when there is none or close has
        // shut it down.
        if (writer == null || writer.isShutdown()) writer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "CustomBoxes history");
            // Демон, чтобы поток записи не держал остановку сервера.
            t.setDaemon(true);
            return t;
        });
        if (!f.isFile()) { CustomBoxes.LOG.info("History: no " + f.getName() + " yet, " + summary()); return; }
        List<Entry> all = new ArrayList<>();
        int lost = 0;
        try {
            // A wrong structure, such as a root that is not an object, a missing "entries" or
            // wrong value types, throws into the catch below.
            JsonObject root = new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement el : root.getAsJsonArray("entries")) {
                JsonObject o = el.getAsJsonObject();
                List<ItemStack> stacks = new ArrayList<>();
                List<String> nbt = new ArrayList<>();
                for (JsonElement s : o.getAsJsonArray("s")) {
                    ItemStack st = decode(s.getAsString());
                    // The entry is kept with whatever stacks remain; more is not raised for the
                    // lost ones.
                    if (st == null) { lost++; continue; }
                    stacks.add(st);
                    nbt.add(s.getAsString());
                }
                // n, r and m are optional. A missing kind name falls back to the kind id, a
                // missing tier to COMMON, and a missing more to 0.
                all.add(new Entry(o.get("t").getAsLong(), o.get("u").getAsString(), o.get("p").getAsString(),
                        o.get("k").getAsString(), o.has("n") ? o.get("n").getAsString() : o.get("k").getAsString(),
                        o.has("r") ? o.get("r").getAsInt() : Tier.COMMON.ordinal(),
                        Collections.unmodifiableList(stacks), Collections.unmodifiableList(nbt),
                        o.has("m") ? o.get("m").getAsInt() : 0));
            }
        } catch (IOException | RuntimeException e) {
            CustomBoxes.LOG.warn("History: " + f.getName() + " not read (" + e + "), it starts empty; the old file kept as .broken");
            // Renaming the unreadable file aside stops the next save from overwriting it. Memory
            // stays empty and dirty stays false.
            f.renameTo(new File(f.getPath() + ".broken"));
            return;
        }
        all.sort(Comparator.comparingLong(e -> e.at)); // старые первыми, чтобы свежие легли наверх
        // Each add puts its entry on top, so once the loop ends the newest are first and the caps
        // have dropped the oldest.
        for (Entry e : all) add(e);
        // Entries already expired in the file go now, and prune sets dirty so the next save
        // rewrites the file without them.
        int dropped = prune();
        CustomBoxes.LOG.info("History: " + global.size() + " openings of everybody, " + byPlayer.size()
                + " players read from " + f.getName()
                + (dropped > 0 ? ", " + dropped + " older than " + cfg().historyKeepDays + " days dropped" : "")
                + (lost > 0 ? ", " + lost + " stacks of items this server lacks left out" : "")
                + "; " + summary());
    }

    /** Сводка настроек истории для лога. */
    static String summary() {
        ChestsConfig c = cfg();
        return c.historyOn
                ? "history: the last " + c.historyGlobal + " of everybody, " + c.historyPerPlayer + " of each player"
                        + (c.historyKeepDays > 0 ? ", " + c.historyKeepDays + " days" : "")
                        + (c.historyNames ? ", names shown" : ", no names")
                : "history off";
    }

    /** Обрезает полки под новые пределы после перезагрузки настроек. */
    static void reloaded() {
        while (global.size() > cfg().historyGlobal) global.removeLast();
        for (ArrayDeque<Entry> l : byPlayer.values()) while (l.size() > cfg().historyPerPlayer) l.removeLast();
        prune();
        // Forces a save so the file follows the new caps even if nothing was trimmed.
        dirty = true;
        CustomBoxes.LOG.info("History: " + summary());
    }

    /** Срезает записи старше {@code historyKeepDays} и убирает пустые полки игроков.
     *  Возвращает число срезанных записей. */
    private static int prune() {
        int days = cfg().historyKeepDays;
        int n = 0;
        if (days > 0) {
            // Example: historyKeepDays 30 drops every entry more than 30 × 86,400,000 ms older
            // than now. A value of 0 or below turns the age limit off.
            long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
            Iterator<Entry> it = global.iterator();
            // Removals are counted per deque, so an entry held in both global and a player deque
            // counts twice.
            while (it.hasNext()) if (it.next().at < oldest) { it.remove(); n++; }
            for (ArrayDeque<Entry> l : byPlayer.values()) {
                Iterator<Entry> pit = l.iterator();
                while (pit.hasNext()) if (pit.next().at < oldest) { pit.remove(); n++; }
            }
        }
        // Runs even without an age limit, removing players whose deques the caps have emptied.
        byPlayer.values().removeIf(ArrayDeque::isEmpty);
        if (n > 0) dirty = true;
        return n;
    }

    /** Периодика на серверном тике: срез старых записей раз в 72000 тиков,
     *  сохранение изменений раз в 200 тиков. */
    static void tick() {
        ticks++;
        // At 20 ticks a second, 72,000 ticks is an hour and 200 ticks is ten seconds.
        if (ticks % 72_000 == 0) prune();
        if (ticks % 200 == 0 && dirty) save(false);
    }

    /** Дописывает изменения при остановке сервера и гасит поток записи. */
    static void close() {
        // now = true writes on this thread, so the file is complete before the writer is shut
        // down.
        if (dirty) save(true);
        if (writer != null) {
            writer.shutdown();
            try { writer.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    private static void save(boolean now) {
        if (file == null) return;
        // Cleared before writing, so changes made meanwhile set it again for the next save; a
        // failed write does not restore it.
        dirty = false;
        // Обе полки в один список, без повторов одной и той же записи.
        Set<Entry> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Global entries go first, then entries held only in player deques. load sorts by time
        // again, so the order in the file does not matter.
        List<Entry> all = new ArrayList<>(global);
        seen.addAll(global);
        for (ArrayDeque<Entry> l : byPlayer.values()) for (Entry e : l) if (seen.add(e)) all.add(e);
        File f = file;
        // The lambda captures the file and its own list, so a later load or record does not change
        // a write already queued.
        Runnable write = () -> write(f, all);
        // Writes on the calling thread when asked to, or when there is no live writer to take the
        // job.
        if (now || writer == null || writer.isShutdown()) write.run();
        else writer.submit(write);
    }

    private static void write(File f, List<Entry> entries) {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        JsonArray arr = new JsonArray();
        for (Entry e : entries) {
            JsonObject o = new JsonObject();
            o.addProperty("t", e.at);
            o.addProperty("u", e.uuid);
            o.addProperty("p", e.player);
            o.addProperty("k", e.kind);
            o.addProperty("n", e.kindName);
            o.addProperty("r", e.tier);
            if (e.more > 0) o.addProperty("m", e.more);
            JsonArray s = new JsonArray();
            for (String n : e.nbt) s.add(new JsonPrimitive(n)); // уже закодированы — в файл как есть
            o.add("s", s);
            arr.add(o);
        }
        root.add("entries", arr);
        // Writing .tmp first and then moving it over f keeps the old file intact if writing fails
        // partway.
        File tmp = new File(f.getPath() + ".tmp");
        try {
            Files.write(tmp.toPath(), GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
            SafeFiles.moveOver(tmp, f);
        } catch (IOException | RuntimeException e) {
            // The failure is only logged. dirty stays cleared, so these entries are written again
            // only after the next change.
            CustomBoxes.LOG.warn("History: " + f.getName() + " not written: " + e);
        }
    }

    /** Отправляет игроку ленту — общую или его собственную, свежие сверху.
     *  Запросы чаще раза в полсекунды пропускаются. */
    static void ask(EntityPlayerMP player, boolean all, int seq) {
        long now = System.currentTimeMillis();
        Long last = lastAsk.get(player.func_110124_au());
        // Example: asks at 1000 ms and 1300 ms mean the second is dropped with no reply, while one
        // at 1600 ms is answered. Only answered asks move the stored time.
        if (last != null && now - last < 500) return;
        lastAsk.put(player.func_110124_au(), now);
        ChestsConfig c = cfg();
        ChestsHistory out = new ChestsHistory();
        // seq is echoed back unchanged in the reply.
        out.seq = seq;
        out.all = all;
        out.enabled = c.historyOn;
        out.names = c.historyNames;
        out.now = now;
        if (c.historyOn) {
            String me = player.func_110124_au().toString();
            // A player with no openings gets an empty feed, and the empty deque made here is not
            // stored.
            Iterable<Entry> list = all ? global : byPlayer.getOrDefault(me, new ArrayDeque<>());
            for (Entry e : list) {
                ChestsHistory.Row r = new ChestsHistory.Row();
                r.at = e.at;
                r.own = e.uuid.equals(me);
                // В общей ленте имя видно, если имена включены или открытие своё.
                r.player = all && (c.historyNames || r.own) ? e.player : "";
                r.kind = e.kind;
                r.kindName = e.kindName;
                r.tier = e.tier;
                // The packet gets the entry's own stack objects.
                r.stacks.addAll(e.stacks);
                r.more = e.more;
                out.rows.add(r);
            }
        }
        // Sent even when history is off, with no rows.
        out.maxBytes = MAX_BYTES;
        CustomBoxes.network.sendTo(out, player);
    }

    static void logout(EntityPlayerMP player) {
        // Only the throttle time goes; the player's feed stays in memory and in the file.
        lastAsk.remove(player.func_110124_au());
    }
}
