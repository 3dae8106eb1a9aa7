/*
 * Holds one tray tab: its own settings, the opener that shows its screen, and optional callbacks
 * supplied with the tab. For title, order, tooltip, icon and navKeys, the spec sent by the server
 * for the same id (ServerTabs.spec) wins over the tab's own value whenever the spec sets it. Each
 * callback is called inside a try block, so a failing callback yields a fallback value and at most
 * one warning per tab. fromSpec builds a tab from a loose map, with predicate and stack turning
 * spec objects into screen tests and item stacks.
 */
package su.fm.finehub.client;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.block.Block;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import su.fm.finehub.FineHub;
import su.fm.finehub.net.TabSpec;

/**
 * A tab of the tray: built in, registered through the API or brought by the server.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class Tab {

    public final String id;
    String title;
    int order;
    String tooltip;
    String edge = "left";              // "left" or "top"
    String source = "builtin";
    // Icon cache: iconSpec is the tab's own spec, icon the resolved result, iconFor the spec it
    // was resolved from, and iconResolved whether resolving has happened yet.
    private Object iconSpec;
    private Icon icon;
    private Object iconFor;
    private boolean iconResolved;
    // navKeys is the tab's own switch; navOver, when set, decides per screen, but only while
    // navKeys is true.
    boolean navKeys = true;
    Predicate<Object> navOver;

    Opener opener;

    /** Tells whether a screen belongs to this tab. */
    Predicate<Object> owns;

    // Screen test behind againOver.
    Predicate<Object> again;

    /** Area of the screen as {x, y, width, height}. */
    Function<Object, int[]> bounds;

    BooleanSupplier visible;
    Supplier<Object> badge;

    // Last fallback in owns(): the screen's class must equal this exactly, so subclasses do not
    // match.
    Class<?> madeClass;

    String opensWith = "";

    // Shared by all callbacks: after the first failure of any of them, later failures are not
    // logged.
    private boolean warned;

    float hover;

    Tab(String id, String title, int order) {
        this.id = id;
        this.title = title;
        this.order = order;
    }

    // Resets the cache so the next icon() resolves again; returns this so calls can be chained.
    Tab icon(Object spec) {
        iconSpec = spec;
        icon = null;
        iconResolved = false;
        return this;
    }

    /** The server's icon wins; if it does not resolve, the tab's own icon is used. */
    Icon icon() {
        TabSpec s = ServerTabs.spec(id);
        Object spec = s != null && s.icon != null ? s.icon : iconSpec;
        // Resolved again only when the spec changes.
        if (!iconResolved || (spec != iconFor && (spec == null || !spec.equals(iconFor)))) {
            iconResolved = true;
            iconFor = spec;
            icon = Icon.of(spec);
            // Falls back to the own spec only when the failing spec was the server's; the outcome
            // stays cached until the spec changes.
            if (icon == null && spec != iconSpec) {
                icon = Icon.of(iconSpec);
            }
        }
        return icon;
    }

    String title() {
        TabSpec s = ServerTabs.spec(id);
        return s != null && s.title != null ? s.title : title;
    }

    int order() {
        TabSpec s = ServerTabs.spec(id);
        return s != null && s.order != null ? s.order : order;
    }

    String tooltip() {
        TabSpec s = ServerTabs.spec(id);
        return s != null && s.tooltip != null ? s.tooltip : tooltip;
    }

    boolean navKeys(Object screen) {
        TabSpec s = ServerTabs.spec(id);
        // A navKeys value from the server decides outright, before navOver is asked.
        if (s != null && s.navKeys != null) {
            return s.navKeys;
        }
        if (navKeys && navOver != null) {
            try {
                return navOver.test(screen);
            } catch (RuntimeException | LinkageError e) {
                warn("navOver", e);
                return false;
            }
        }
        return navKeys;
    }

    boolean visible() {
        if (visible == null) return true;
        try {
            return visible.getAsBoolean();
        } catch (RuntimeException | LinkageError e) {
            warn("visible", e);
            // A failing visibility callback keeps the tab shown.
            return true;
        }
    }

    /** Badge text or null: numbers up to 99, an empty string for true, text cut to 3 characters. */
    String badge() {
        if (badge == null) return null;
        Object v;
        try {
            v = badge.get();
        } catch (RuntimeException | LinkageError e) {
            warn("badge", e);
            return null;
        }
        if (v instanceof Number) {
            int n = ((Number) v).intValue();
            // A Number goes through intValue first: 150 gives "99", 2.7 gives "2", and 0 or -3
            // give no badge.
            return n <= 0 ? null : n > 99 ? "99" : String.valueOf(n);
        }
        if (v instanceof Boolean) return ((Boolean) v) ? "" : null;
        if (v instanceof CharSequence) {
            String s = v.toString().trim();
            // Text is trimmed and then cut, so " hello " gives "hel".
            return s.isEmpty() ? null : s.length() > 3 ? s.substring(0, 3) : s;
        }
        return null;
    }

    /**
     * Whether the HUD counts this tab: the user's setting first, then the server's, then the default.
     */
    boolean hudCounts() {
        // Order of precedence: the user's config, then the server's spec, then defaultHudCount.
        Boolean mine = Config.hudCount(id);
        if (mine != null) return mine;
        TabSpec s = ServerTabs.spec(id);
        if (s != null && s.hudCount != null) return s.hudCount;
        return defaultHudCount(id);
    }

    /** By default every tab but the basket is counted. */
    public static boolean defaultHudCount(String id) {
        return !"basket".equals(id);
    }

    /**
     * Whether the screen belongs to this tab; null when the tab has no way to tell.
     */
    Boolean owns(GuiScreen screen) {
        // A HubScreen answers by its tabId alone; the owns predicate and madeClass are not
        // consulted for it.
        if (screen instanceof HubScreen) {
            return id.equals(((HubScreen) screen).tabId);
        }
        if (owns != null) {
            try {
                return owns.test(screen);
            } catch (RuntimeException | LinkageError e) {
                warn("owns", e);
                // False rather than null, so a failing predicate means "not this tab" and not
                // "cannot tell".
                return false;
            }
        }
        if (madeClass != null) {
            return screen.getClass() == madeClass;
        }
        return null;
    }

    boolean againOver(GuiScreen screen) {
        // A null screen or no callback means false.
        if (again == null || screen == null) return false;
        try {
            return again.test(screen);
        } catch (RuntimeException | LinkageError e) {
            warn("again", e);
            return false;
        }
    }

    /** The area on the screen, or null if none or not a usable size. */
    int[] bounds(GuiScreen screen) {
        if (bounds == null) return null;
        try {
            int[] r = bounds.apply(screen);
            // Needs at least four entries and a positive width and height; {0, 0, 0, 10} gives
            // null.
            return r != null && r.length >= 4 && r[2] > 0 && r[3] > 0 ? r : null;
        } catch (RuntimeException | LinkageError e) {
            warn("bounds", e);
            return null;
        }
    }

    /** Logs only the first failure of this tab. */
    void warn(String what, Throwable e) {
        if (!warned) {
            warned = true;
            FineHub.LOG.warn("FineHub: tab " + id + ": " + what + " failed: " + e);
        }
    }

    @Override
    public String toString() {
        return id;
    }

    // === spec API ===

    static Tab fromSpec(Map<String, ?> spec) {
        // The id is required; a non-String value is turned into its toString, so a number 5
        // becomes "5".
        String id = string(spec.get("id"));
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("no id");
        }
        String title = string(spec.get("title"));
        Object order = spec.get("order");
        Tab tab = new Tab(id, title != null && !title.isEmpty() ? title : id,
                order instanceof Number ? ((Number) order).intValue() : 100);
        tab.icon(spec.get("icon"));
        tab.tooltip = string(spec.get("tooltip"));
        String edge = string(spec.get("edge"));
        // Any other edge value leaves the default "left".
        if ("top".equals(edge) || "left".equals(edge)) {
            tab.edge = edge;
        }
        String source = string(spec.get("source"));
        tab.source = source != null ? source : "api";

        // Openers are added in the order screen, open (a Runnable or a method name), command, and
        // then combined by Openers.chain.
        List<Opener> chain = new ArrayList<Opener>();
        Object screen = spec.get("screen");
        if (screen != null) {
            chain.add(Openers.screen(screen));
        }
        Object open = spec.get("open");
        if (open instanceof Runnable) {
            chain.add(Openers.runnable((Runnable) open));
        } else if (open instanceof String && !((String) open).isEmpty()) {
            chain.add(Openers.method((String) open));
        }
        Object command = spec.get("command");
        if (command instanceof String && !((String) command).isEmpty()) {
            chain.add(Openers.command((String) command));
        }
        if (chain.isEmpty()) {
            // Propagates out of Tabs.register to the caller.
            throw new IllegalArgumentException("no screen, open or command");
        }
        tab.opener = Openers.chain(chain);

        tab.owns = predicate(spec.get("owns"));

        Object bounds = spec.get("bounds");
        if (bounds instanceof Function) {
            // Unchecked cast; a value of the wrong type fails only when called, inside bounds(),
            // where it is caught and logged.
            tab.bounds = (Function<Object, int[]>) bounds;
        }

        Object visible = spec.get("visible");
        if (visible instanceof BooleanSupplier) {
            tab.visible = (BooleanSupplier) visible;
        } else if (visible instanceof Supplier) {
            final Supplier<?> s = (Supplier<?>) visible;
            tab.visible = new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return Boolean.TRUE.equals(s.get());
                }
            };
        } else if (visible instanceof Boolean) {
            final boolean b = (Boolean) visible;
            tab.visible = new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return b;
                }
            };
        }

        Object nav = spec.get("navKeys");
        // A non-Boolean navKeys value is ignored, leaving the default true.
        if (nav instanceof Boolean) {
            tab.navKeys = (Boolean) nav;
        }

        Object badge = spec.get("badge");
        // IntSupplier is checked before Supplier, and a Callable's checked exception is wrapped so
        // badge() catches it as a RuntimeException and warns.
        if (badge instanceof IntSupplier) {
            final IntSupplier s = (IntSupplier) badge;
            tab.badge = new Supplier<Object>() {
                public Object get() {
                    return s.getAsInt();
                }
            };
        } else if (badge instanceof Supplier) {
            tab.badge = (Supplier<Object>) badge;
        } else if (badge instanceof Callable) {
            final Callable<?> c = (Callable<?>) badge;
            tab.badge = new Supplier<Object>() {
                public Object get() {
                    try {
                        return c.call();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
        }
        return tab;
    }

    /**
     * A screen predicate from a spec: a Predicate, a Class, a class name prefix, or a collection or array
     * of these, any of which may match.
     */
    static Predicate<Object> predicate(Object spec) {
        // Null or an unrecognised type gives null, meaning no test. A Class matches subclasses
        // too, while a String matches by class-name prefix. Collection and array elements are
        // converted recursively, and unusable ones are skipped, so an empty or all-unusable list
        // also gives null.
        if (spec == null) return null;
        if (spec instanceof Predicate) return (Predicate<Object>) spec;
        if (spec instanceof Class) {
            final Class<?> c = (Class<?>) spec;
            return new Predicate<Object>() {
                public boolean test(Object s) {
                    return c.isInstance(s);
                }
            };
        }
        if (spec instanceof String) {
            final String pfx = (String) spec;
            return new Predicate<Object>() {
                public boolean test(Object s) {
                    return s != null && s.getClass().getName().startsWith(pfx);
                }
            };
        }
        final List<Predicate<Object>> parts = new ArrayList<Predicate<Object>>();
        if (spec instanceof Collection) {
            for (Object o : (Collection<?>) spec) {
                Predicate<Object> p = predicate(o);
                if (p != null) parts.add(p);
            }
        } else if (spec.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(spec); i++) {
                Predicate<Object> p = predicate(Array.get(spec, i));
                if (p != null) parts.add(p);
            }
        }
        if (parts.isEmpty()) return null;
        return new Predicate<Object>() {
            public boolean test(Object s) {
                for (Predicate<Object> p : parts) {
                    if (p.test(s)) return true;
                }
                return false;
            }
        };
    }

    static String string(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * Item stack for an icon spec: an ItemStack, an Item, a Block or an item name,
     * optionally with ":meta" at the end.
     */
    static ItemStack stack(Object spec) {
        // Any RuntimeException while building the stack is logged and turns into null.
        try {
            if (spec instanceof ItemStack) return (ItemStack) spec;
            if (spec instanceof Item) return new ItemStack((Item) spec);
            if (spec instanceof Block) {
                Item item = Item.func_150898_a((Block) spec);
                return item == null ? null : new ItemStack(item);
            }
            if (!(spec instanceof String)) return null;
            String s = ((String) spec).trim();
            int meta = 0;
            int last = s.lastIndexOf(':');
            // ":meta" is split off only when the name has a second colon: "minecraft:wool:14"
            // gives name "minecraft:wool" and meta 14, "minecraft:paper" keeps meta 0, and a
            // non-numeric tail leaves the whole string as the name.
            if (last > 0 && s.indexOf(':') != last) {
                try {
                    meta = Integer.parseInt(s.substring(last + 1));
                    s = s.substring(0, last);
                } catch (NumberFormatException ignored) {
                }
            }
            Object item = Item.field_150901_e.func_82594_a(s);
            // A name the item registry does not know yields null.
            return item instanceof Item ? new ItemStack((Item) item, 1, meta) : null;
        } catch (RuntimeException e) {
            FineHub.LOG.warn("FineHub: icon " + spec + ": " + e);
            return null;
        }
    }
}
