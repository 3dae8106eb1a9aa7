package ru.lorlano.dailyrewards.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.lorlano.dailyrewards.client.ClientDaily;
import ru.lorlano.dailyrewards.client.gui.GuiDaily;

/**
 * Extra tabs of the {@link GuiDaily rewards window}, registered by other modules. The daily reward tab is always
 * present; the sections are placed around it by the order the server sends.
 *
 * <p>A section is described by a map with the keys "id", "title" (String or Supplier), "order", "accent",
 * "height", "visible" (BooleanSupplier), "open" (Consumer of String or Runnable), "close" and "tick" (Runnable),
 * "draw" (Function of int[]) and "click", "key", "wheel" (Predicate of int[]). "id" and "draw" are required.
 */
public final class RewardsSections {

    public static final int VERSION = 2;

    /** Id of the daily reward tab; no section can be registered under it. */
    public static final String DAILY = "daily";

    private static final Logger LOG = LogManager.getLogger("DailyRewards");

    /** Registered sections, sorted by their order. */
    private static final List<Section> SECTIONS = new ArrayList<>();

    /** Default order of the tabs by id. */
    private static final String[] DEFAULT_ORDER = {"chests", DAILY};
    private static List<String> order = new ArrayList<>(Arrays.asList(DEFAULT_ORDER));
    /** The tab the window opens on: "first", "last" or a section id. */
    private static String openOn = "first";
    /** Open on the daily reward tab while a daily reward is waiting. */
    private static boolean dailyWhenWaiting = true;

    private RewardsSections() {}

    /** One registered section; a failing callback turns the section off instead of throwing. */
    public static final class Section {
        public final String id;
        private final Object title;
        public final int order;
        public final int accent;
        public final int height;
        private final BooleanSupplier visible;
        private final Object open;
        private final Runnable close, tick;
        private final Function<int[], Object> draw;
        private final Predicate<int[]> click, key, wheel;

        /** Set after the first failure; the section stays off from then on. */
        private boolean broken;

        /**
         * Missing or wrongly typed keys fall back: order 100, accent 0x4C8BF5, height 0, callbacks
         * null. Height is clamped to 0..120, so 200 gives 120 and -5 gives 0.
         */
        Section(Map<String, ?> m) {
            this.id = String.valueOf(m.get("id"));
            this.title = m.get("title");
            this.order = m.get("order") instanceof Number ? ((Number) m.get("order")).intValue() : 100;
            this.accent = m.get("accent") instanceof Number ? ((Number) m.get("accent")).intValue() : 0x4C8BF5;
            this.height = m.get("height") instanceof Number
                    ? Math.max(0, Math.min(120, ((Number) m.get("height")).intValue())) : 0;
            this.visible = m.get("visible") instanceof BooleanSupplier ? (BooleanSupplier) m.get("visible") : null;
            this.open = m.get("open");
            this.close = m.get("close") instanceof Runnable ? (Runnable) m.get("close") : null;
            this.tick = m.get("tick") instanceof Runnable ? (Runnable) m.get("tick") : null;
            this.draw = m.get("draw") instanceof Function ? (Function<int[], Object>) m.get("draw") : null;
            this.click = m.get("click") instanceof Predicate ? (Predicate<int[]>) m.get("click") : null;
            this.key = m.get("key") instanceof Predicate ? (Predicate<int[]>) m.get("key") : null;
            this.wheel = m.get("wheel") instanceof Predicate ? (Predicate<int[]>) m.get("wheel") : null;
        }

        /**
         * Only the first failure is logged; later ones change nothing.
         */
        private void failed(String what, Throwable e) {
            if (!broken) {
                broken = true;
                LOG.warn("DailyRewards: the section " + id + " failed in " + what + " and is off now", e);
            }
        }

        /**
         * A Supplier title is asked again on each call; a null or failing title falls back to the
         * id and does not turn the section off.
         */
        public String title() {
            try {
                Object t = title instanceof Supplier ? ((Supplier<?>) title).get() : title;
                return t == null ? id : String.valueOf(t);
            } catch (RuntimeException | LinkageError e) {
                return id;
            }
        }

        /**
         * Hidden when broken, without draw, or when "visible" says false; without a "visible"
         * callback the section shows.
         */
        public boolean visible() {
            try {
                return !broken && draw != null && (visible == null || visible.getAsBoolean());
            } catch (RuntimeException | LinkageError e) {
                failed("visible", e);
                return false;
            }
        }

        /** Passes arg to an "open" Consumer, or runs an "open" Runnable. */
        public void open(String arg) {
            try {
                // Consumer is checked first, so an object that is both gets the argument and is
                // not run.
                if (open instanceof Consumer) ((Consumer<String>) open).accept(arg);
                else if (open instanceof Runnable) ((Runnable) open).run();
            } catch (RuntimeException | LinkageError e) { failed("open", e); }
        }

        public void close() {
            // Close runs even on a broken section, unlike tick, draw and the input callbacks.
            try { if (close != null) close.run(); } catch (RuntimeException | LinkageError e) { failed("close", e); }
        }

        public void tick() {
            try { if (tick != null && !broken) tick.run(); } catch (RuntimeException | LinkageError e) { failed("tick", e); }
        }

        public Object draw(int[] args) {
            try { return !broken && draw != null ? draw.apply(args) : null; }
            catch (RuntimeException | LinkageError e) { failed("draw", e); return null; }
        }

        public boolean click(int[] a) { return test(click, a, "click"); }
        public boolean key(int[] a) { return test(key, a, "key"); }
        public boolean wheel(int[] a) { return test(wheel, a, "wheel"); }

        private boolean test(Predicate<int[]> p, int[] a, String what) {
            // A missing callback or a broken section means the event is not handled.
            try { return p != null && !broken && p.test(a); }
            catch (RuntimeException | LinkageError e) { failed(what, e); return false; }
        }
    }

    // ============================== API ==============================

    /**
     * Add a section.
     *
     * @return true if accepted; false if the map has no id or draw, or uses the daily id (a warning is logged).
     */
    public static synchronized boolean register(Map<String, ?> spec) {
        // The id must be a String and not "daily", and draw must be a Function; anything else is
        // refused before a Section is built.
        if (spec == null || !(spec.get("id") instanceof String) || DAILY.equals(spec.get("id"))
                || !(spec.get("draw") instanceof Function)) {
            LOG.warn("DailyRewards: a section without id or draw (or with the id " + DAILY + ") refused: " + spec);
            return false;
        }
        Section s = new Section(spec);
        // A section registered again under the same id replaces the old one.
        SECTIONS.removeIf(x -> x.id.equals(s.id));
        SECTIONS.add(s);
        // The sort is stable: equal orders keep insertion order, so a replaced section goes after
        // the others of its order.
        SECTIONS.sort((a, b) -> Integer.compare(a.order, b.order));
        LOG.info("DailyRewards: section " + s.id + " (" + s.title() + ") added to the rewards window");
        return true;
    }

    /** Apply the tab order and the start tab sent by the server. */
    public static synchronized void fromServer(List<String> ids, String on, boolean dailyFirst) {
        // The list is copied; ids must not be null.
        order = new ArrayList<>(ids);
        // Null or blank falls back to "first"; other values are trimmed.
        openOn = on == null || on.trim().isEmpty() ? "first" : on.trim();
        dailyWhenWaiting = dailyFirst;
        LOG.info("DailyRewards: sections of the server " + order + ", opens on " + openOn
                + (dailyWhenWaiting ? ", the daily reward first when it waits" : ""));
    }

    /** Restore the defaults. */
    public static synchronized void reset() {
        order = new ArrayList<>(Arrays.asList(DEFAULT_ORDER));
        openOn = "first";
        dailyWhenWaiting = true;
    }

    /** Tabs listed in the order come by their place there; the others follow, by their own order. */
    private static long rank(Section s) {
        // A null section stands for the daily tab.
        String id = s == null ? DAILY : s.id;
        int at = order.indexOf(id);
        // Listed ids rank by index (0, 1, ...); the others rank from 1,000,000 plus their order,
        // e.g. an unlisted order 100 ranks 1,000,100. Long keeps a large order from overflowing.
        // An unlisted daily tab ranks 1,000,000.
        return at >= 0 ? at : 1_000_000L + (s == null ? 0 : s.order);
    }

    /** The visible sections with the daily tab (null), sorted. */
    public static synchronized List<Section> tabs() {
        List<Section> out = new ArrayList<>();
        // The daily tab (null) is always in the list.
        out.add(null);
        out.addAll(visible());
        // Stable sort: equal ranks keep the order of visible().
        out.sort((a, b) -> Long.compare(rank(a), rank(b)));
        return out;
    }

    /** How much height to add to the window: the largest of all the visible sections, 0 if there are none. */
    public static synchronized int extraHeight() {
        int h = 0;
        for (Section s : visible()) h = Math.max(h, s.height);
        return h;
    }

    /** The tab the window opens on: the daily tab if a reward waits and that is on, else by openOn, else the first. */
    public static synchronized String startSection(boolean dailyWaiting, String lastId) {
        // A waiting reward overrides openOn when dailyWhenWaiting is on.
        if (dailyWhenWaiting && dailyWaiting) return DAILY;
        List<String> ids = new ArrayList<>();
        for (Section s : tabs()) ids.add(s == null ? DAILY : s.id);
        // "last" uses lastId only while it is still a shown tab; otherwise, and for an unknown or
        // hidden openOn id, the first tab is used.
        if ("last".equalsIgnoreCase(openOn)) {
            if (lastId != null && ids.contains(lastId)) return lastId;
        } else if (!"first".equalsIgnoreCase(openOn) && ids.contains(openOn)) return openOn;
        return ids.isEmpty() ? DAILY : ids.get(0);
    }

    /** Sections visible now, by order. */
    public static synchronized List<Section> visible() {
        List<Section> out = new ArrayList<>();
        // Calling visible() can run a section's callback and turn it off.
        for (Section s : SECTIONS) if (s.visible()) out.add(s);
        return out;
    }

    /** Section by id or null. */
    public static synchronized Section get(String id) {
        for (Section s : SECTIONS) if (s.id.equals(id)) return s;
        return null;
    }

    /** All the registered sections, visible or not. */
    public static synchronized List<Section> all() {
        // A snapshot: later registrations do not show up in it.
        return Collections.unmodifiableList(new ArrayList<>(SECTIONS));
    }

    /** Open the rewards window on the given section, then request the daily data. */
    public static void open(String id, String origin) {
        // The window is shown before the data is requested.
        Minecraft.func_71410_x().func_147108_a(new GuiDaily(false, id, origin));
        ClientDaily.request();
    }
}
