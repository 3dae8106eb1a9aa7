/*
 * Converts Comps and prices to and from Gson JSON. A price is a list of inner lists of Comps,
 * written as nested arrays. NBT is stored as base64 of CompressedStreamTools output, with a text
 * copy under "snbt" when asked; reading tries "nbt" first and falls back to "snbt". Every getter
 * returns its default, or null for NBT, on missing, mistyped or unparsable input rather than
 * throwing.
 */
package su.fm.finelib.price;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;

public final class PriceJson {

    private PriceJson() {}

    public static String nbt64(NBTTagCompound tag) {
        if (tag == null) return null;
        try {
            // Base64 of the bytes from CompressedStreamTools.func_74798_a; an IOException gives
            // null.
            return Base64.getEncoder().encodeToString(CompressedStreamTools.func_74798_a(tag));
        } catch (IOException e) {
            return null;
        }
    }

    public static NBTTagCompound nbtFrom64(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            // The size tracker is given a limit of 2,097,152; any IOException or runtime error
            // while decoding gives null.
            return CompressedStreamTools.func_152457_a(Base64.getDecoder().decode(s), new NBTSizeTracker(2_097_152L));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static NBTTagCompound nbtFromText(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            NBTBase b = JsonToNBT.func_150315_a(s.trim());
            // The text is trimmed, and a result that is not a compound gives null.
            return b instanceof NBTTagCompound ? (NBTTagCompound) b : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void putNbt(JsonObject o, NBTTagCompound tag, boolean text) {
        // Null tags, and tags for which func_82582_d is true, write nothing; getNbt drops such
        // tags on reading as well.
        if (tag == null || tag.func_82582_d()) return;
        String b = nbt64(tag);
        if (b != null) o.addProperty("nbt", b);
        // The text form is written in addition to "nbt", not instead of it.
        if (text) o.addProperty("snbt", tag.toString());
    }

    public static NBTTagCompound getNbt(JsonObject o) {
        NBTTagCompound t = nbtFrom64(str(o, "nbt", ""));
        // "snbt" is read only when "nbt" is missing or fails to decode.
        if (t == null) t = nbtFromText(str(o, "snbt", ""));
        return t == null || t.func_82582_d() ? null : t;
    }

    public static String str(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        // Objects and arrays give the default; numbers and booleans come back as their string
        // form.
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? def : e.getAsString();
    }

    public static int num(JsonObject o, String k, int def) {
        JsonElement e = o.get(k);
        try {
            // A value that does not parse, such as "meta": "abc", gives def.
            return e == null || !e.isJsonPrimitive() ? def : e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    public static long lnum(JsonObject o, String k, long def) {
        JsonElement e = o.get(k);
        try {
            return e == null || !e.isJsonPrimitive() ? def : e.getAsLong();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    public static boolean bool(JsonObject o, String k, boolean def) {
        JsonElement e = o.get(k);
        try {
            return e == null || !e.isJsonPrimitive() ? def : e.getAsBoolean();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    public static BigDecimal dec(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive()) return BigDecimal.ZERO;
        try {
            // A comma works as the decimal point, so "2,5" gives 2.5; bad text gives zero. No
            // range or sign check is made here.
            return new BigDecimal(e.getAsString().trim().replace(',', '.'));
        } catch (RuntimeException ex) {
            return BigDecimal.ZERO;
        }
    }

    public static JsonObject comp(Comp c, boolean text) {
        JsonObject o = new JsonObject();
        o.addProperty("type", c.type);
        if (c.item()) {
            // An ore name replaces id and meta in the output.
            if (!c.ore.isEmpty()) {
                o.addProperty("ore", c.ore);
            } else {
                o.addProperty("id", c.id);
                o.addProperty("meta", c.meta);
            }
            o.addProperty("count", c.count);
            // anyNbt is written instead of any NBT, matching the read in comp(JsonObject).
            if (c.anyNbt) o.addProperty("anyNbt", true);
            else putNbt(o, c.nbt, text);
        } else {
            // Every type other than item writes only its amount.
            o.add("amount", new JsonPrimitive(c.amount));
        }
        return o;
    }

    public static Comp comp(JsonObject o) {
        Comp c = new Comp();
        // The type is lowercased, so "ITEM" reads as an item; an unknown type reads as a non-item
        // with an amount.
        c.type = str(o, "type", Comp.MONEY).toLowerCase(Locale.ROOT);
        if (c.item()) {
            c.ore = str(o, "ore", "");
            // When an ore is given, any "id" in the JSON is ignored.
            c.id = c.ore.isEmpty() ? str(o, "id", "") : "";
            c.meta = num(o, "meta", 0);
            c.count = num(o, "count", 1);
            c.anyNbt = bool(o, "anyNbt", false);
            // With anyNbt set, stored NBT is not read.
            c.nbt = c.anyNbt ? null : getNbt(o);
        } else {
            c.amount = dec(o, "amount");
        }
        return c;
    }

    public static JsonArray price(List<List<Comp>> price, boolean text) {
        JsonArray out = new JsonArray();
        for (List<Comp> alt : price) {
            JsonArray a = new JsonArray();
            for (Comp c : alt) a.add(comp(c, text));
            out.add(a);
        }
        return out;
    }

    public static List<List<Comp>> price(JsonElement p) {
        List<List<Comp>> out = new ArrayList<>();
        // Input that is not an array gives an empty list.
        if (p == null || !p.isJsonArray()) return out;
        for (JsonElement ae : p.getAsJsonArray()) {
            if (!ae.isJsonArray()) continue;
            List<Comp> alt = new ArrayList<>();
            for (JsonElement ce : ae.getAsJsonArray())
                if (ce.isJsonObject()) alt.add(comp(ce.getAsJsonObject()));
            // Inner entries that are not arrays, and items that are not objects, are skipped;
            // inner lists left empty are dropped, so a write and read can lose them.
            if (!alt.isEmpty()) out.add(alt);
        }
        return out;
    }
}
