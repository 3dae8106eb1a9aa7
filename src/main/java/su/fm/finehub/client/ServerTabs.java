package su.fm.finehub.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

import su.fm.finehub.FineHub;
import su.fm.finehub.net.HubNet;
import su.fm.finehub.net.TabSpec;
import su.fm.finelib.Png;

/**
 * Tabs sent by the server: specs that override the client's tabs of the same id, tabs the server brings
 * itself, its per-tab options, icons and the HUD setting.
 */
public final class ServerTabs {

    /**
     * Read by tick(); the hello goes only to a server for which this is true.
     */
    public static volatile boolean serverHasHub = false;

    private static boolean on = false;
    private static boolean hideUnlisted = false;
    private static Map<String, TabSpec> specs = Collections.emptyMap();
    private static Map<String, Tab> own = Collections.emptyMap();

    private static final Map<String, byte[]> icons = new HashMap<String, byte[]>();

    private static boolean helloDue = false;

    /** Increases on every change of the server's tabs. */
    private static int version = 0;

    private static int hud = 0;

    private static Map<String, Map<String, String>> options = Collections.emptyMap();

    private ServerTabs() {
    }

    // ===== receiving =====

    /** Hands the server's tab list over to the game thread. */
    public static void received(final HubNet.Tabs msg) {
        // apply() replaces the maps the tray reads, so it is posted to the game thread instead of
        // running where the message arrives.
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                apply(msg);
            }
        });
    }

    /** Stores an icon of the server on the game thread if it is a PNG of at most 256x256. */
    public static void icon(final String name, final byte[] png) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                int[] size = Png.size(png);
                // A null size means the bytes could not be read as a PNG. On rejection, any
                // earlier icon of this name stays in place.
                if (size == null || size[0] > Png.MAX_SIDE || size[1] > Png.MAX_SIDE) {
                    FineHub.LOG.warn("FineHub: icon " + name + " of the server is no PNG up to 256x256, not used");
                    return;
                }
                icons.put(name, png);
                // Drops the cached icon for this name so it is rebuilt from the new bytes.
                Icon.forget("server:" + name);
            }
        });
    }

    private static void apply(HubNet.Tabs msg) {
        hud = msg.hud;
        // The options of the tabs are kept even when the client does not use the server's tabs.
        Map<String, Map<String, String>> opts = new HashMap<String, Map<String, String>>();
        for (TabSpec s : msg.tabs) {
            if (!s.options.isEmpty()) {
                opts.put(s.id, new HashMap<String, String>(s.options));
            }
        }
        // Options are stored before the useServerTabs check, so option() answers even when the
        // server's tabs are not used.
        options = opts;

        if (!Config.useServerTabs) {
            FineHub.LOG.info("FineHub: the server sent its tabs, not used (general.useServerTabs=false)");
            // This returns before version++ and Tabs.changed(), so on, specs and own keep their
            // previous values.
            return;
        }
        on = msg.on;
        hideUnlisted = msg.hideUnlisted;

        Map<String, TabSpec> m = new LinkedHashMap<String, TabSpec>();
        for (TabSpec s : msg.tabs) {
            m.put(s.id, s);
        }
        // When the server sends on=false, specs stays empty. Then spec() returns null for every
        // id, and no tabs of the server's own are made.
        specs = on ? m : Collections.<String, TabSpec>emptyMap();

        Map<String, Tab> made = new LinkedHashMap<String, Tab>();
        StringBuilder log = new StringBuilder();
        for (TabSpec s : specs.values()) {
            log.append(log.length() == 0 ? "" : ", ").append(s.id)
                    .append(Boolean.FALSE.equals(s.enabled) ? " (off)" : "");
            // A tab the client has itself keeps its own opener; the server's spec only overrides its settings.
            if (!Tabs.hasOwn(s.id)) {
                Tab t = serverTab(s);
                if (t != null) {
                    made.put(s.id, t);
                }
            }
        }
        own = made;

        // This must come after specs and own are replaced, so the rebuilt tab list sees the new
        // maps.
        version++;
        Tabs.changed();
        FineHub.LOG.info("FineHub: tabs of the server " + (on ? log : "off")
                + (hideUnlisted ? "; others hidden" : "")
                + (made.isEmpty() ? "" : "; tabs of the server's own: " + String.join(", ", made.keySet())));
        Hub.serverChanged();
    }

    private static Tab serverTab(TabSpec s) {
        List<Opener> ways = new ArrayList<Opener>();
        if (s.opener != null) {
            // Only openers listed in the client's general.serverOpeners are used.
            if (Config.serverOpeners.contains(s.opener)) {
                ways.add(Openers.method(s.opener));
            } else {
                FineHub.LOG.info("FineHub: tab " + s.id + " of the server: opener " + s.opener
                        + " is not in general.serverOpeners of this client, not used");
            }
        }
        if (s.command != null) {
            ways.add(Openers.serverCommand(s.command));
        }
        if (ways.isEmpty()) {
            return null;
        }
        // The default order of 100 is the same as in Tab.fromSpec.
        Tab t = new Tab(s.id, s.title != null ? s.title : s.id, s.order != null ? s.order : 100);
        t.source = "server";
        t.icon(s.icon != null ? s.icon : "minecraft:paper");
        t.opener = Openers.chain(ways);
        if (!s.owns.isEmpty()) {
            t.owns = Tab.predicate(s.owns.toArray(new String[0]));
        }
        Config.apply(t);
        return t;
    }

    // ===== disconnecting =====

    static void clear() {
        // This is computed before the reset. Without it, version would not move when only hud,
        // options or icons were set.
        boolean had = on || !specs.isEmpty() || !own.isEmpty();
        on = false;
        hideUnlisted = false;
        specs = Collections.emptyMap();
        own = Collections.emptyMap();
        hud = 0;
        options = Collections.emptyMap();
        icons.clear();
        Icon.forgetServer();
        serverHasHub = false;
        helloDue = false;
        if (had) {
            version++;
            Tabs.changed();
        }
    }

    static void connected() {
        helloDue = true;
    }

    /** Sends the hello once there is a player and a connection. */
    static void tick() {
        Minecraft mc = Minecraft.func_71410_x();
        if (!helloDue || mc.field_71439_g == null || mc.func_147114_u() == null) {
            return;
        }
        // Only to a server that has the FineHub channel, and not in singleplayer. Until the server
        // is known to have it, the hello stays due.
        if (serverHasHub && !mc.func_71356_B()) {
            helloDue = false;
            HubNet.channel.sendToServer(new HubNet.Hello());
        }
    }

    // ===== state for the tray =====

    static TabSpec spec(String id) {
        return specs.get(id);
    }

    /** Whether the server lets this tab show. */
    static boolean allows(String id) {
        if (!on) {
            return true;
        }
        TabSpec s = specs.get(id);
        if (s == null) {
            // With hideUnlisted, a tab the server does not list is hidden, except "admin".
            return !hideUnlisted || "admin".equals(id);
        }
        // A null enabled counts as allowed. Only an explicit false hides the tab.
        return !Boolean.FALSE.equals(s.enabled);
    }

    /** The server's option for a tab; null means not set. */
    public static String option(String id, String key) {
        Map<String, String> m = options.get(id);
        return m == null ? null : m.get(key);
    }

    /** {@code hud=2}: the server turns the tab HUD off. */
    static boolean hudOff() {
        // Only the value 2 has a meaning here. Any other value leaves the HUD to the client.
        return hud == 2;
    }

    /** The server's HUD setting. */
    static int hudSetting() {
        return hud;
    }

    static Map<String, Tab> own() {
        return own;
    }

    static boolean active() {
        return on;
    }

    static byte[] icon(String name) {
        return icons.get(name);
    }

    static int version() {
        return version;
    }
}
