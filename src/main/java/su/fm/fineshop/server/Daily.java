/*
 * Counts units bought per lot and player for the current day. Counts are loaded from daily.json
 * when the object is built, cleared when the local date changes, and the whole map is rewritten
 * after every add. left reports how much of a limit remains, and add records a purchase.
 */
package su.fm.fineshop.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import su.fm.fineshop.FineShop;

/**
 * Суточные лимиты на лоты: счётчики по ключу "лот:ник" (ник в нижнем регистре),
 * сбрасываются при смене даты, хранятся в daily.json
 */
final class Daily {
    private final File file;
    private String day = "";
    private final Map<String, Integer> counts = new HashMap<String, Integer>();

    Daily(File dir) {
        file = new File(dir, "daily.json");
        // A missing file, unreadable JSON or absent keys are only logged; anything read before the
        // failure is kept.
        try {
            if (file.isFile()) {
                JsonObject o = new JsonParser().parse(new String(
                        Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                ).getAsJsonObject();
                day = o.get("day").getAsString();
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("counts").entrySet())
                    counts.put(e.getKey(), e.getValue().getAsInt());
            }
        } catch (IOException | RuntimeException e) {
            FineShop.LOG.warn("FineShop: daily.json not read, the limits start from zero: " + e);
        }
        // Counts loaded from an earlier date are dropped right away.
        roll();
    }

    private static String key(int lot, String player) {
        // Lower-casing with Locale.ROOT makes "Steve" and "steve" share one counter, whatever the
        // server's locale.
        return lot + ":" + player.toLowerCase(Locale.ROOT);
    }

    private void roll() {
        // The date comes from the system default time zone as an ISO string, for example
        // "2024-03-01" style, and the reset happens lazily on the next left or add.
        String today = LocalDate.now().toString();
        if (!today.equals(day)) {
            day = today;
            counts.clear();
        }
    }

    /** осталось купить до лимита; Integer.MAX_VALUE - лимит не задан (0 или меньше) */
    int left(int lot, int limit, String player) {
        if (limit <= 0) return Integer.MAX_VALUE;
        roll();
        // With a limit of 5, 3 bought gives 2 left; 7 bought gives 0 rather than -2.
        return Math.max(0, limit - counts.getOrDefault(key(lot, player), 0));
    }

    void add(int lot, String player, int units) {
        roll();
        // Adds units to the existing count, or starts the count at units.
        counts.merge(key(lot, player), units, Integer::sum);
        // If the write fails, it is only logged and the in-memory counts still hold the purchase.
        save();
    }

    private void save() {
        JsonObject o = new JsonObject();
        o.addProperty("day", day);
        JsonObject c = new JsonObject();
        for (Map.Entry<String, Integer> e : counts.entrySet()) c.addProperty(e.getKey(), e.getValue());
        o.add("counts", c);
        try {
            Files.write(file.toPath(), Store.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            FineShop.LOG.warn("FineShop: daily.json not written: " + e);
        }
    }
}
