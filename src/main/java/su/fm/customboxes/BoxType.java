package su.fm.customboxes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.item.EnumRarity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.ChestGenHooks;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * A type of box, read from one JSON file in the boxes folder: the name of
 * the file is the name of the box.
 *
 * <ul>
 *   <li>"itemname" decides the label, "color" the color</li>
 *   <li>the box can need a key ("needkey": true)</li>
 *   <li>"invSlotsMin", "invSlotsMax": how many slots get filled</li>
 *   <li>"random": false - the box gives the items set in it in order
 *       instead of drawing them</li>
 * </ul>
 */
public final class BoxType {

    /**
     * The iteration order is the order of the types. After load, a bigger priority comes first.
     */
    private static final Map<String, BoxType> TYPES = new LinkedHashMap<>();

    public final String name;
    public String itemname = "Box";
    /** RGB of the box. */
    public int color = 0xFFFFFF;
    public EnumRarity rarity = EnumRarity.common;
    public boolean needkey = false;
    /** false - the "items" are given in order instead of drawn. */
    public boolean random = true;
    public boolean chatnotification = true;
    /** Fewest slots filled by one roll. */
    public int invSlotsMin = 1;
    /** Most slots filled by one roll. */
    public int invSlotsMax = 1;

    /** One of {@link #MODELS}. */
    public String model = "wood";
    /** Whether "color" was set. */
    public boolean tinted = false;
    /** RGB of the metal. */
    public int metalColor = 0xFFFFFF;
    /** Whether "metalColor" was set. */
    public boolean metalTinted = false;
    /** Enchantment shimmer. */
    public boolean glint = false;
    public boolean hidden = false;
    /** Bigger comes first in the order of the types. */
    public int priority = 0;

    /**
     * Shared by all keys.
     */
    public static int keyMetalColor = 0xFFFFFF;
    public static boolean keyMetalTinted = false;
    public static boolean keyGlint = false;

    /**
     * Sound names played on opening and when a key is needed.
     */
    public String opensound = "random.levelup";
    public String needkeysound = "random.fizz";

    public final List<Entry> entries = new ArrayList<>();

    /**
     * This is the sum of the entry weights, set by sealed(). It goes stale when entries change
     * until sealed() runs again.
     */
    private int totalWeight;

    public BoxType(String name) {
        this.name = name;
    }

    /** A line under "items" in a box file. */
    public static final class Entry {
        public final ItemStack stack;
        /** Drop quantity. */
        public final int min, max;
        /** Never below 0. */
        public final int weight;

        public Entry(ItemStack stack, int min, int max, int weight) {
            this.stack = stack;
            // Example: Entry(s, 0, -3, -2) gets min 1, max 1 and weight 0.
            this.min = Math.max(1, min);
            this.max = Math.max(this.min, max);
            this.weight = Math.max(0, weight);
        }
    }

    /**
     * What the box gave, and which line it came from.
     */
    public static final class Reward {
        public final ItemStack stack;
        public final Entry entry;

        Reward(ItemStack stack, Entry entry) {
            this.stack = stack;
            this.entry = entry;
        }
    }

    /**
     * This must run after entries is filled, because chance, roll and pick use the total. For
     * example, weights 1 and 3 give 4.
     */
    public void sealed() {
        int total = 0;
        for (Entry e : entries) {
            total += e.weight;
        }
        this.totalWeight = total;
    }

    /** The share of the whole weight the entry gets, 0-1. */
    public double chance(Entry entry) {
        // Weights 1 and 3 give 0.25 and 0.75. With no weight at all, every entry gets 0.
        return totalWeight <= 0 ? 0 : (double) entry.weight / totalWeight;
    }

    /**
     * Fills between invSlotsMin and invSlotsMax slots, drawn by weight
     * or taken in order.
     */
    public List<Reward> roll(Random rand) {
        // Equal or inverted bounds give invSlotsMin, at least 1. Otherwise the count is uniform
        // over min..max inclusive: min 2 and max 5 draw nextInt(4), so 2 to 5.
        int slots = invSlotsMin >= invSlotsMax
                ? Math.max(1, invSlotsMin)
                : invSlotsMin + rand.nextInt(invSlotsMax - invSlotsMin + 1);

        // There is at least one slot, even when invSlotsMin is negative.
        Reward[] inventory = new Reward[Math.max(1, slots)];

        if (random) {
            // With no weight there is nothing to draw from, so there are no rewards.
            if (totalWeight <= 0) {
                return Collections.emptyList();
            }
            for (int i = 0; i < inventory.length; i++) {
                Entry entry = pick(rand);
                for (ItemStack drop : ChestGenHooks.generateStacks(rand, entry.stack, entry.min, entry.max)) {
                    // Each returned stack lands on a random slot. One that lands on a filled slot
                    // replaces it, so there can be fewer rewards than slots.
                    inventory[rand.nextInt(inventory.length)] = new Reward(drop, entry);
                }
            }
        }
        else {
            // The first entries fill the slots in order. Slots beyond the number of entries stay
            // empty, and entries beyond the slot count are not given.
            for (int i = 0; i < inventory.length && i < entries.size(); i++) {
                inventory[i] = new Reward(entries.get(i).stack.func_77946_l(), entries.get(i));
            }
        }

        List<Reward> out = new ArrayList<>();
        // Slots that were never filled are left out.
        for (Reward r : inventory) {
            if (r != null && r.stack != null && r.stack.field_77994_a > 0) {
                out.add(r);
            }
        }
        return out;
    }

    /** The weight is the share in the whole, not a roll count. */
    public Entry pick(Random rand) {
        // With no weight, every entry is equally likely. This needs at least one entry, or
        // nextInt(0) throws.
        if (totalWeight <= 0) {
            return entries.get(rand.nextInt(entries.size()));
        }
        // With weights 1 and 3, a roll of 0 picks the first entry and 1 to 3 pick the second.
        int roll = rand.nextInt(totalWeight);
        for (Entry e : entries) {
            roll -= e.weight;
            if (roll < 0) {
                return e;
            }
        }
        // This is not reached while totalWeight is the sum of the weights.
        return entries.get(entries.size() - 1);
    }

    /**
     * The models a box can have.
     */
    public static final List<String> MODELS = Arrays.asList("wood", "iron", "gold");

    public static BoxType get(String name) {
        if (name == null) {
            return null;
        }
        BoxType exact = TYPES.get(name);
        if (exact != null) {
            return exact;
        }
        /* The case of the name may differ. */
        for (BoxType t : TYPES.values()) {
            if (t.name.equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    public static Collection<BoxType> all() {
        return Collections.unmodifiableCollection(TYPES.values());
    }

    public static BoxType of(ItemStack stack) {
        NBTTagCompound tag = stack == null ? null : stack.func_77978_p();
        return tag != null && tag.func_74764_b("type") ? get(tag.func_74779_i("type")) : null;
    }

    /**
     * A stack of boxes of this type.
     */
    public ItemStack stack(int count) {
        // The stack always holds at least one box.
        ItemStack stack = new ItemStack(CustomBoxes.box, Math.max(1, count));
        stack.func_77982_d(new NBTTagCompound());
        stack.func_77978_p().func_74778_a("type", name);
        return stack;
    }

    /** Replaces every known type with these. */
    public static void replaceAll(List<BoxType> types) {
        // A later type with a name already seen replaces the earlier one but keeps its place in
        // the order.
        TYPES.clear();
        for (BoxType t : types) {
            TYPES.put(t.name, t);
        }
    }

    /**
     * Reads the boxes and orders them by {@code priority}, bigger first.
     *
     * @return how many boxes were loaded
     */
    public static int load(File folder) {
        Map<String, BoxType> loaded = new LinkedHashMap<>();
        // listFiles gives null when the folder cannot be listed. Then no boxes load and every
        // known type is dropped.
        File[] files = folder.listFiles((dir, candidate) -> candidate.endsWith(".json"));
        /* The boxes where the keys they were missing were written in,
         * logged once as one line. */
        List<String> written = new ArrayList<>();

        if (files != null) {
            /* In the order of the file names. */
            Arrays.sort(files);
            for (File file : files) {
                String name = FilenameUtils.getBaseName(file.getName());
                if (CustomBoxes.config.writeMissingKeys) {
                    // The keys are filled before parsing, so the keys written now are also read
                    // now.
                    List<String> keys = BoxFiles.fill(file);
                    if (!keys.isEmpty()) {
                        written.add(name + " " + keys);
                    }
                }
                /* A '?' or a replacement character means the name lost characters in the file name encoding. */
                if (name.indexOf('?') >= 0 || name.indexOf('\uFFFD') >= 0) {
                    CustomBoxes.LOG.warn("Box " + file.getName() + ": the name does not read in the encoding of " +
                            "file names of this JVM (" + System.getProperty("sun.jnu.encoding") + "), start the " +
                            "server with LANG=en_US.UTF-8 (or C.UTF-8)");
                }
                try {
                    // JsonParser reads leniently, so a file with comments still loads even though
                    // fill leaves it unwritten.
                    BoxType type = parse(name, new JsonParser().parse(
                            FileUtils.readFileToString(file, StandardCharsets.UTF_8)).getAsJsonObject());
                    loaded.put(name, type);
                } catch (IOException | RuntimeException | LinkageError e) {
                    CustomBoxes.LOG.warn("Box " + file.getName() + " not loaded: " + e);
                }
            }
        }

        if (CustomBoxes.config.writeMissingKeys) {
            CustomBoxes.LOG.info(written.isEmpty()
                    ? "Boxes: every box file has all its keys"
                    : "Boxes: missing keys written into " + written.size() + " file(s): " + String.join("; ", written));
        }

        /* Bigger priority first. */
        List<BoxType> sorted = new ArrayList<>(loaded.values());
        // List.sort is stable, so boxes with equal priority keep the order of their file names.
        sorted.sort((first, second) -> Integer.compare(second.priority, first.priority));
        // The old types are replaced only once every file has been read.
        TYPES.clear();
        for (BoxType t : sorted) {
            TYPES.put(t.name, t);
        }
        CustomBoxes.LOG.info("Boxes in the order of their priority: " + order());
        return loaded.size();
    }

    /** A box from the JSON of its file. */
    static BoxType parse(String name, JsonObject o) {
        BoxType t = new BoxType(name);

        if (o.has("itemname")) {
            t.itemname = o.get("itemname").getAsString();
        }
        if (o.has("color")) {
            // The mask drops the alpha byte. For example, an opaque 0x112233 reads as 0xFF112233
            // and is stored as 0x112233.
            t.color = Json.GSON.fromJson(o.get("color"), Color.class).getRGB() & 0xFFFFFF;
            t.tinted = true;
        }
        if (o.has("metalColor")) {
            t.metalColor = Json.GSON.fromJson(o.get("metalColor"), Color.class).getRGB() & 0xFFFFFF;
            t.metalTinted = true;
        }
        t.glint = bool(o, "glint", false);
        t.hidden = bool(o, "hidden", false);
        t.priority = priority(name, o);
        if (o.has("model")) {
            // Locale.ROOT makes lowercasing the same under every system locale. An unknown model
            // leaves wood.
            String model = o.get("model").getAsString().trim().toLowerCase(Locale.ROOT);
            if (MODELS.contains(model)) {
                t.model = model;
            }
            else {
                CustomBoxes.LOG.warn("Box " + name + ": no model \"" + model + "\", the models are " + MODELS
                        + "; wood it is");
            }
        }
        if (o.has("rarity")) {
            t.rarity = Json.GSON.fromJson(o.get("rarity"), EnumRarity.class);
        }
        t.needkey = bool(o, "needkey", false);
        t.random = bool(o, "random", true);
        t.chatnotification = bool(o, "chatnotification", true);
        // These are the same fallbacks as BoxFiles.defaults, so writing the missing keys does not
        // change the box.
        t.invSlotsMin = integer(o, "invSlotsMin", 36);
        t.invSlotsMax = integer(o, "invSlotsMax", t.invSlotsMin);
        if (o.has("opensound")) {
            t.opensound = o.get("opensound").getAsString();
        }
        if (o.has("needkeysound")) {
            t.needkeysound = o.get("needkeysound").getAsString();
        }

        if (o.has("items")) {
            int index = 0;
            for (JsonElement e : o.getAsJsonArray("items")) {
                // Items are counted from 1, as the log shows them, and a skipped item still
                // counts.
                index++;
                try {
                    JsonObject item = e.getAsJsonObject();
                    ItemStack stack = Json.GSON.fromJson(item.get("itemstack"), ItemStack.class);
                    // An item that fails here is left out, and the rest of the box loads.
                    checkSendable(stack);
                    t.entries.add(new Entry(stack, integer(item, "min", 1), integer(item, "max", 1),
                            integer(item, "weight", 1)));
                } catch (RuntimeException | LinkageError ex) {
                    CustomBoxes.LOG.warn("Box " + name + ", item " + index + " left out: " + ex);
                }
            }
        }

        // This runs last, after every entry is in, so the total matches the entries.
        t.sealed();
        return t;
    }

    /**
     * Throws if the stack has no item, or does not come back with the same
     * item after being written and read as it would be for a client.
     */
    private static void checkSendable(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) {
            throw new IllegalArgumentException("no item");
        }
        // The buffer is released in finally, also when the check throws.
        ByteBuf buf = Unpooled.buffer();
        try {
            ByteBufUtils.writeItemStack(buf, stack);
            ItemStack back = ByteBufUtils.readItemStack(buf);
            if (back == null || back.func_77973_b() != stack.func_77973_b()) {
                throw new IllegalArgumentException("does not travel to a client");
            }
            /* Reading the display name lets an item that fails on it throw here. */
            stack.func_82833_r();
        } finally {
            buf.release();
        }
    }

    /** Names and priorities of the types, in their order. */
    public static String order() {
        List<String> out = new ArrayList<>();
        for (BoxType t : TYPES.values()) {
            out.add(t.name + " " + t.priority);
        }
        return String.join(", ", out);
    }

    /* A whole number, or 0; any other value is logged and gives 0. */
    private static int priority(String name, JsonObject o) {
        // A missing or null priority gives 0 without a warning.
        if (!o.has("priority") || o.get("priority").isJsonNull()) {
            return 0;
        }
        try {
            JsonElement e = o.get("priority");
            if (!e.isJsonPrimitive()) {
                throw new NumberFormatException(e.toString());
            }
            // Strings count too, after trimming. "3", "3.0" and "1e2" give 3, 3 and 100. A value
            // of 2.5, true, or one past the int range is logged and gives 0.
            return new BigDecimal(e.getAsString().trim()).intValueExact();
        } catch (RuntimeException e) {
            CustomBoxes.LOG.warn("Box " + name + ": \"priority\" " + o.get("priority") + " is not a whole number, "
                    + "0 it is");
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String key, boolean def) {
        return o.has(key) ? o.get(key).getAsBoolean() : def;
    }

    private static int integer(JsonObject o, String key, int def) {
        // A value that cannot be read as an int throws, and then the whole box is not loaded.
        return o.has(key) ? o.get(key).getAsInt() : def;
    }
}
