package su.fm.finehub.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;

import su.fm.finehub.FineHub;

/**
 * All the tabs: built-in adapters, tabs registered through the API and tabs brought by the server.
 */
public final class Tabs {

    private Tabs() {
    }

    /** Built-in adapters by id. */
    private static final Map<String, Tab> BUILTIN = new LinkedHashMap<String, Tab>();

    /** Tabs registered through the API; they may replace a built-in adapter of the same id. */
    private static final Map<String, Tab> REGISTERED = new LinkedHashMap<String, Tab>();

    static synchronized void builtin(Tab tab) {
        Config.apply(tab);
        BUILTIN.put(tab.id, tab);
        cache = null;
    }

    /**
     * Registers a tab from a spec map (see {@link Tab#fromSpec}); a tab with the same id is replaced.
     * @throws IllegalArgumentException when the spec has no id or no screen, open or command
     */
    public static boolean register(Map<String, ?> spec) {
        // fromSpec runs outside the lock. Its exceptions reach the caller before any map is
        // changed. The method only ever returns true.
        Tab tab = Tab.fromSpec(spec);
        synchronized (Tabs.class) {
            Config.apply(tab);
            // A registered tab shadows a built-in one of the same id in all() and known(). The
            // built-in tab stays in BUILTIN and comes back after unregister.
            Tab old = REGISTERED.put(tab.id, tab);
            cache = null;
            FineHub.LOG.info("FineHub: tab " + tab.id + " (" + tab.title + ") registered by "
                    + tab.source
                    + (old != null ? ", replaces the previous one"
                    : BUILTIN.containsKey(tab.id) ? ", replaces the built-in adapter" : ""));
        }
        return true;
    }

    /** Removes a tab registered through the API. */
    public static synchronized void unregister(String id) {
        if (REGISTERED.remove(id) != null) {
            cache = null;
            FineHub.LOG.info("FineHub: tab " + id + " unregistered");
        }
    }

    /** Whether the client has this tab itself, built in or registered. */
    static synchronized boolean hasOwn(String id) {
        return BUILTIN.containsKey(id) || REGISTERED.containsKey(id);
    }

    /** Ids of the built-in and registered tabs, also those the client configuration turned off. */
    static synchronized List<String> knownIds() {
        List<String> out = new ArrayList<String>(BUILTIN.keySet());
        for (String id : REGISTERED.keySet()) {
            // An id present in both maps appears once, at the built-in position.
            if (!out.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /** The tab with this id known to us: our own or brought by the server. */
    static synchronized Tab known(String id) {
        // Lookup order is registered, then built-in, then the server's own.
        Tab t = REGISTERED.get(id);
        if (t == null) {
            t = BUILTIN.get(id);
        }
        return t != null ? t : ServerTabs.own().get(id);
    }

    /** Drops the cached tab list. */
    static synchronized void changed() {
        cache = null;
    }

    /** Cached sorted list of the enabled tabs. */
    private static List<Tab> cache;

    /** All the enabled tabs, sorted by order and then id. */
    static synchronized List<Tab> all() {
        if (cache == null) {
            Map<String, Tab> m = new LinkedHashMap<String, Tab>(BUILTIN);
            m.putAll(REGISTERED);
            for (Map.Entry<String, Tab> e : ServerTabs.own().entrySet()) {
                // putIfAbsent means a tab of the server's own never replaces a client tab, even
                // one registered after the server's list arrived.
                m.putIfAbsent(e.getKey(), e.getValue());
            }
            List<Tab> list = new ArrayList<Tab>();
            for (Tab t : m.values()) {
                // Config and ServerTabs.allows are read only when the list is built, so a change
                // to either needs changed() to take effect.
                if (Config.enabled(t.id) && ServerTabs.allows(t.id)) {
                    list.add(t);
                }
            }
            // order() reads the server's override. Ties are broken by id, so the sort is stable
            // across rebuilds.
            list.sort(Comparator.comparingInt(Tab::order).thenComparing(t -> t.id));
            cache = list;
        }
        // The cached list itself is returned and shared by every caller until the next rebuild.
        return cache;
    }

    /** The enabled tabs that are visible right now. */
    static List<Tab> visible() {
        List<Tab> out = new ArrayList<Tab>();
        for (Tab t : all()) {
            // visible() is evaluated on every call and is not cached.
            if (t.visible()) {
                out.add(t);
            }
        }
        return out;
    }

    /** The enabled tab with this id, or null. */
    static Tab get(String id) {
        for (Tab t : all()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** The visible tab that owns this screen, or null. */
    static Tab owner(GuiScreen screen) {
        for (Tab t : visible()) {
            // A null from owns() counts as not owning. The first owning tab in sorted order wins.
            if (Boolean.TRUE.equals(t.owns(screen))) {
                return t;
            }
        }
        return null;
    }
}
