/*
 * Builds one shared Gson whose adapters convert item stacks, NBT tags, colours and rarities to and
 * from JSON. A stack is read from an item id plus optional stacksize, damage and nbt. The nbt part
 * is delegated through the context to the NBT adapter, which recurses the same way into compounds
 * and lists. NBT leaves become strings whose suffix or shape picks the tag kind, so writing and
 * reading must agree on those forms. Colours and rarities are only read by these adapters, never
 * written.
 */
package su.fm.customboxes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import cpw.mods.fml.common.registry.GameRegistry;

import java.awt.Color;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.item.EnumRarity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.nbt.NBTTagShort;
import net.minecraft.nbt.NBTTagString;

/** Общий Gson со сериализаторами для ItemStack/NBT/Color. */
public final class Json {

    /**
     * Hierarchy adapters also cover subclasses, which the NBT adapter needs because each tag kind
     * is its own class. HTML escaping is off, so characters such as < or = stay literal in the
     * output.
     */
    public static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .registerTypeHierarchyAdapter(Color.class, new ColorAdapter())
            .registerTypeHierarchyAdapter(ItemStack.class, new StackAdapter())
            .registerTypeHierarchyAdapter(NBTBase.class, new NbtAdapter())
            .registerTypeHierarchyAdapter(EnumRarity.class, new RarityAdapter())
            .create();

    private Json() {}

    static final class StackAdapter implements JsonSerializer<ItemStack>, JsonDeserializer<ItemStack> {

        @Override
        public ItemStack deserialize(JsonElement json, Type t, JsonDeserializationContext ctx) {
            JsonObject o = json.getAsJsonObject();
            // UniqueIdentifier splits the id text into mod id and name, and stacksize defaults to
            // 1.
            GameRegistry.UniqueIdentifier id = new GameRegistry.UniqueIdentifier(o.get("item").getAsString());
            ItemStack stack = GameRegistry.findItemStack(id.modId, id.name,
                    o.has("stacksize") ? o.get("stacksize").getAsInt() : 1);
            // An unknown item fails the whole parse instead of yielding a null stack.
            if (stack == null) throw new JsonParseException("no such item: " + o.get("item").getAsString());
            if (o.has("damage")) stack.func_77964_b(o.get("damage").getAsInt());
            // nbt must be a JSON object, because the decoded tag is cast to a compound.
            if (o.has("nbt")) stack.func_77982_d((NBTTagCompound) ctx.deserialize(o.get("nbt"), NBTBase.class));
            return stack;
        }

        @Override
        public JsonElement serialize(ItemStack src, Type t, JsonSerializationContext ctx) {
            JsonObject o = new JsonObject();
            o.addProperty("item", String.valueOf(GameRegistry.findUniqueIdentifierFor(src.func_77973_b())));
            // stacksize and damage are always written, while nbt is written only when the stack
            // has a tag.
            o.addProperty("stacksize", src.field_77994_a);
            o.addProperty("damage", src.func_77960_j());
            if (src.func_77978_p() != null) o.add("nbt", ctx.serialize(src.func_77978_p(), NBTBase.class));
            return o;
        }
    }

    static final class NbtAdapter implements JsonSerializer<NBTBase>, JsonDeserializer<NBTBase> {

        @Override
        public NBTBase deserialize(JsonElement json, Type t, JsonDeserializationContext ctx) {
            if (json.isJsonNull()) return null;
            if (json.isJsonObject()) {
                NBTTagCompound c = new NBTTagCompound();
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet())
                    c.func_74782_a(e.getKey(), (NBTBase) ctx.deserialize(e.getValue(), NBTBase.class));
                return c;
            }
            if (json.isJsonArray()) {
                NBTTagList l = new NBTTagList();
                for (JsonElement e : json.getAsJsonArray()) l.func_74742_a((NBTBase) ctx.deserialize(e, NBTBase.class));
                return l;
            }
            String s = json.getAsString();
            // Suffixed forms are tested before bare ones, so 1.5f becomes a float, 7b a byte and
            // 2l a long, while a bare 5 is an int and a bare 1.5 a double. Digits outside the
            // target type's range throw NumberFormatException.
            if (s.matches("[-+]?[0-9]*\\.?[0-9]+[dD]")) return new NBTTagDouble(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?[0-9]*\\.?[0-9]+[fF]")) return new NBTTagFloat(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?[0-9]+[bB]")) return new NBTTagByte(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?[0-9]+[lL]")) return new NBTTagLong(Long.parseLong(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?[0-9]+[sS]")) return new NBTTagShort(Short.parseShort(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?[0-9]+")) return new NBTTagInt(Integer.parseInt(s));
            if (s.matches("[-+]?[0-9]*\\.?[0-9]+")) return new NBTTagDouble(Double.parseDouble(s));
            // true and false, in any letter case, become a byte of 1 or 0.
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
                return new NBTTagByte((byte) (Boolean.parseBoolean(s) ? 1 : 0));
            // A bracketed comma list such as [1, 2, 3] becomes an int array. If any part is not an
            // integer, as in [a, 1], the whole text is kept as a string.
            if (s.startsWith("[") && s.endsWith("]")) {
                String inner = s.substring(1, s.length() - 1).trim();
                if (inner.isEmpty()) return new NBTTagIntArray(new int[0]);
                String[] parts = inner.split(",");
                try {
                    int[] a = new int[parts.length];
                    for (int i = 0; i < parts.length; i++) a[i] = Integer.parseInt(parts[i].trim());
                    return new NBTTagIntArray(a);
                } catch (NumberFormatException e) {
                    return new NBTTagString(s);
                }
            }
            // Surrounding quotes are stripped and escaped quotes restored, so a quoted 5 stays the
            // string 5 instead of becoming an int.
            if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 2)
                s = s.substring(1, s.length() - 1);
            return new NBTTagString(s.replace("\\\"", "\""));
        }

        @Override
        public JsonElement serialize(NBTBase src, Type t, JsonSerializationContext ctx) {
            if (src instanceof NBTTagString) {
                // Non-empty text is quoted with inner quotes escaped, so deserialize keeps it a string.
                String v = ((NBTTagString) src).func_150285_a_();
                return new JsonPrimitive(v.isEmpty() ? v : "\"" + v.replace("\"", "\\\"") + "\"");
            }
            // Primitives are written with toString, and that text goes back through the pattern
            // checks in deserialize when read.
            if (src instanceof NBTBase.NBTPrimitive) return new JsonPrimitive(src.toString());
            if (src instanceof NBTTagCompound) {
                JsonObject o = new JsonObject();
                NBTTagCompound c = (NBTTagCompound) src;
                for (Object k : c.func_150296_c()) o.add((String) k, ctx.serialize(c.func_74781_a((String) k), NBTBase.class));
                return o;
            }
            if (src instanceof NBTTagList) {
                // Serializes a copy, because the loop empties the list by removing its head on
                // each pass and the source must stay intact.
                NBTTagList l = (NBTTagList) src.func_74737_b();
                JsonArray a = new JsonArray();
                while (l.func_74745_c() > 0) a.add(ctx.serialize(l.func_74744_a(0), NBTBase.class));
                return a;
            }
            // Written in the bracketed string form, since a JSON array is read back as an
            // NBTTagList. Only the bracketed string form yields an int array.
            if (src instanceof NBTTagIntArray) {
                return new JsonPrimitive(Arrays.toString(((NBTTagIntArray) src).func_150302_c()));
            }
            // Any other tag kind throws here.
            throw new IllegalArgumentException("NBT of a kind JSON cannot hold: " + src.getClass());
        }
    }

    static final class ColorAdapter implements JsonDeserializer<Color> {

        @Override
        public Color deserialize(JsonElement json, Type t, JsonDeserializationContext ctx) {
            try {
                // Arrays are [r, g, b] or [r, g, b, a], and alpha is 255 when only three values
                // are given.
                if (json.isJsonArray()) {
                    JsonArray a = json.getAsJsonArray();
                    int alpha = a.size() > 3 ? channel(a.get(3)) : 255;
                    return new Color(channel(a.get(0)), channel(a.get(1)), channel(a.get(2)), alpha);
                }
                if (json.isJsonObject()) {
                    // Objects accept r or red, and likewise for the other channels, with the short
                    // key preferred. A missing channel reads as 0, and alpha is 255 unless a or
                    // alpha is present.
                    JsonObject o = json.getAsJsonObject();
                    return new Color(channel(first(o, "r", "red")), channel(first(o, "g", "green")),
                            channel(first(o, "b", "blue")), (o.has("a") || o.has("alpha"))
                            ? channel(first(o, "a", "alpha")) : 255);
                }
                String s = json.getAsString();
                // #FF8000 gives (255, 128, 0) with alpha 255. Other text must name a
                // java.awt.Color constant, so red resolves to Color.RED.
                if (s.startsWith("#")) return new Color(Integer.parseInt(s.substring(1), 16));
                return (Color) Color.class.getField(s.toUpperCase()).get(null);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new JsonParseException("colour not understood: " + json);
            }
        }

        private static JsonElement first(JsonObject o, String a, String b) {
            return o.has(a) ? o.get(a) : o.get(b);
        }

        private static int channel(JsonElement e) {
            if (e == null) return 0;
            double v = e.getAsDouble();
            // A number written with a decimal point and at most 1 is a fraction, so 0.5 gives 127
            // and 1.0 gives 255, but a plain 1 stays 1. Results are clamped to 0..255, so 300
            // gives 255.
            return (int) Math.max(0, Math.min(255, v <= 1 && e.getAsString().contains(".") ? v * 255 : v));
        }
    }

    static final class RarityAdapter implements JsonDeserializer<EnumRarity> {

        @Override
        public EnumRarity deserialize(JsonElement json, Type t, JsonDeserializationContext ctx) {
            String name = json.getAsString();
            for (EnumRarity r : EnumRarity.values())
                if (r.field_77934_f.equalsIgnoreCase(name) || r.name().equalsIgnoreCase(name)) return r;
            return EnumRarity.common;
        }
    }
}
