/*
 * Converts shop model objects (lots, tab headers and whole shops) to and from Gson JsonObjects.
 * NBT handling, reading fields with defaults and price encoding are all passed through to
 * PriceJson. When writing, optional strings are left out if they are empty, and daily is left out
 * unless it is positive. When reading, missing keys get defaults and ver, count, max, rev and
 * nextId are raised to at least 1. shop(JsonObject) builds each tab from tabHead, adds that tab's
 * lots, and calls fixIds last so that nextId ends above every id it read.
 */
package su.fm.fineshop.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import net.minecraft.nbt.NBTTagCompound;

import su.fm.finelib.price.Comp;
import su.fm.finelib.price.PriceJson;

/**
 * Лот/витрина <-> JSON. ЕДИНЫЙ кодек
 */
public final class Codec {

    /**
     * Only static members, so the class is never instantiated.
     */
    private Codec() {}

    public static String nbt64(NBTTagCompound tag) {
        return PriceJson.nbt64(tag);
    }

    public static NBTTagCompound nbtFrom64(String s) {
        return PriceJson.nbtFrom64(s);
    }

    public static NBTTagCompound nbtFromText(String s) {
        return PriceJson.nbtFromText(s);
    }

    /**
     * The text flag goes to PriceJson unchanged; lot(Lot, boolean) passes its own flag on to this
     * call.
     */
    private static void putNbt(JsonObject o, NBTTagCompound tag, boolean text) {
        PriceJson.putNbt(o, tag, text);
    }

    private static NBTTagCompound getNbt(JsonObject o) {
        return PriceJson.getNbt(o);
    }

    public static String str(JsonObject o, String k, String def) {
        return PriceJson.str(o, k, def);
    }

    public static int num(JsonObject o, String k, int def) {
        return PriceJson.num(o, k, def);
    }

    public static long lnum(JsonObject o, String k, long def) {
        return PriceJson.lnum(o, k, def);
    }

    public static boolean bool(JsonObject o, String k, boolean def) {
        return PriceJson.bool(o, k, def);
    }

    public static BigDecimal dec(JsonObject o, String k) {
        return PriceJson.dec(o, k);
    }

    public static JsonObject comp(Comp c, boolean text) {
        return PriceJson.comp(c, text);
    }

    public static Comp comp(JsonObject o) {
        return PriceJson.comp(o);
    }

    // ---- лот ----

    public static JsonObject lot(Lot l, boolean text) {
        // The runtime fields bad and dailyLeft are not written, but lot(JsonObject) still reads
        // them if they are present.
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("ver", l.ver);
        o.addProperty("item", l.item);
        o.addProperty("meta", l.meta);
        o.addProperty("count", l.count);
        putNbt(o, l.nbt, text);
        // name, desc, bukkit and src are omitted when empty, and lot(JsonObject) reads a missing
        // key back as "", so an empty value survives a round trip.
        if (!l.name.isEmpty()) o.addProperty("name", l.name);
        if (!l.desc.isEmpty()) o.addProperty("desc", l.desc);
        o.addProperty("hidden", l.hidden);
        o.addProperty("max", l.max);
        // A daily of 0 or less is not written; on read a missing key gives 0, which means no
        // limit.
        if (l.daily > 0) o.addProperty("daily", l.daily);
        JsonArray price = PriceJson.price(l.price, text);
        o.add("price", price);
        if (!l.bukkit.isEmpty()) o.addProperty("bukkit", l.bukkit);
        if (!l.src.isEmpty()) o.addProperty("src", l.src);
        return o;
    }

    /** Runtime-поля bad/dailyLeft тоже читаются, если они есть в JSON */
    public static Lot lot(JsonObject o) {
        Lot l = new Lot();
        l.id = num(o, "id", 0);
        // ver and count are raised to at least 1, so a stored 0 or -3 reads back as 1.
        l.ver = Math.max(1, num(o, "ver", 1));
        l.item = str(o, "item", "");
        l.meta = num(o, "meta", 0);
        l.count = Math.max(1, num(o, "count", 1));
        l.nbt = getNbt(o);
        l.name = str(o, "name", "");
        l.desc = str(o, "desc", "");
        l.hidden = bool(o, "hidden", false);
        // A missing max gives 64, the same as the Lot default; a stored 0 becomes 1.
        l.max = Math.max(1, num(o, "max", 64));
        l.daily = Math.max(0, num(o, "daily", 0));
        // The decoded alternatives are appended to the empty list that a new Lot already holds.
        l.price.addAll(PriceJson.price(o.get("price")));
        l.bukkit = str(o, "bukkit", "");
        l.src = str(o, "src", "");
        l.bad = str(o, "bad", "");
        // A missing key gives -1, Lot's marker for no data.
        l.dailyLeft = num(o, "dailyLeft", -1);
        return l;
    }

    // ---- витрина ----

    /** Вкладка без лотов */
    public static JsonObject tabHead(Tab t) {
        // Writes only the header; shop(Shop) attaches the "lots" array to this object afterwards.
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("name", t.name);
        o.addProperty("icon", t.icon);
        o.addProperty("hidden", t.hidden);
        return o;
    }

    public static Tab tabHead(JsonObject o) {
        Tab t = new Tab();
        t.id = num(o, "id", 0);
        t.name = str(o, "name", "");
        // The default icon matches Tab's own field default.
        t.icon = str(o, "icon", "minecraft:chest");
        t.hidden = bool(o, "hidden", false);
        return t;
    }

    public static JsonObject shop(Shop s) {
        JsonObject o = new JsonObject();
        // The format key is written here, but shop(JsonObject) does not read it back.
        o.addProperty("format", 1);
        o.addProperty("rev", s.rev);
        o.addProperty("nextId", s.nextId);
        JsonArray tabs = new JsonArray();
        for (Tab t : s.tabs) {
            JsonObject to = tabHead(t);
            JsonArray lots = new JsonArray();
            // Inside a shop, lots are always encoded with text set to true, whatever the caller of
            // lot(Lot, boolean) uses elsewhere.
            for (Lot l : t.lots) lots.add(lot(l, true));
            to.add("lots", lots);
            tabs.add(to);
        }
        o.add("tabs", tabs);
        return o;
    }

    public static Shop shop(JsonObject o) {
        Shop s = new Shop();
        // rev and nextId are raised to at least 1, so a stored 0 reads back as 1.
        s.rev = Math.max(1, num(o, "rev", 1));
        s.nextId = Math.max(1, num(o, "nextId", 1));
        JsonElement tabs = o.get("tabs");
        if (tabs != null && tabs.isJsonArray()) {
            for (JsonElement te : tabs.getAsJsonArray()) {
                // Tab entries that are not objects are skipped without notice, and the same goes
                // for lot entries.
                if (!te.isJsonObject()) continue;
                Tab t = tabHead(te.getAsJsonObject());
                JsonElement lots = te.getAsJsonObject().get("lots");
                if (lots != null && lots.isJsonArray()) {
                    for (JsonElement le : lots.getAsJsonArray())
                        if (le.isJsonObject()) t.lots.add(lot(le.getAsJsonObject()));
                }
                s.tabs.add(t);
            }
        }
        // гарантируем уникальность id, даже если nextId в файле отстал
        s.fixIds();
        return s;
    }
}
