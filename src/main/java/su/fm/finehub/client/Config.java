package su.fm.finehub.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

import org.lwjgl.input.Keyboard;

import su.fm.finehub.FineHub;

/**
 * <b>The client config:</b>
 * <ul>
 *   <li><b>general</b> - the layout of the strip, the Esc menu, where F4
 *       lands, the keys, the fade, the tabs of the server;</li>
 *   <li><b>hud</b> - the corner hint (shown or not, corner, offset, size,
 *       label, badge);</li>
 *   <li><b>tabs</b> - per tab: show or hide, order, title, icon, tooltip,
 *       hudCount and an {@code opener} (a static method without params).</li>
 * </ul>
 * The lines of a tab are written to the file the first time the tab is
 * applied, so its id is there for editing.
 */
final class Config {

    private Config() {
    }

    /**
     * The open methods of known mods, each a {@code pkg.Class#method}; the
     * default of {@link #serverOpeners}.
     */
    static final String[] KNOWN_OPENERS = {
            "su.fm.finekits.client.KitsMenu#open",
            "su.fm.fineclaims.api.FineClaimsApi#openMap",
            "ru.lorlano.dailyrewards.client.ClientDaily#open",
    };

    /**
     * Where the tabs go: {@code auto} (left of the window, above it if there
     * is no room, icons only if still no room), {@code left} or {@code top}.
     */
    static String layout = "auto";

    /**
     * Esc in the world opens this menu instead of the pause menu of the
     * game. {@code false}: Esc is the game's pause menu, and the menu opens
     * with F4 only.
     */
    static boolean escMenu = true;

    /**
     * With {@code escMenu=true}: {@code buttons} puts the buttons of the
     * pause menu as items at the bottom of the strip; {@code menu} puts one
     * item there that shows the pause menu of the game with the strip folded
     * at its left. Any other value falls back to {@code buttons}.
     */
    static String escMenuStyle = "buttons";

    /**
     * Show the tabs also when a window of a tab is opened by its own key or
     * command, not only by this menu.
     */
    static boolean railOnModKeys = true;

    /**
     * A short fade when a tab switches the window.
     */
    static boolean fade = true;

    /**
     * Which tab F4 opens. {@code last} is where the player was last,
     * otherwise the id of a tab.
     */
    static String startTab = "last";

    /**
     * Ctrl+Tab: to the next tab, with Shift - back.
     */
    static boolean ctrlTab = true;

    /**
     * navUp/navDown (W/S by default): the neighbouring tab, round. Off on the
     * {@code navSkip} screens, while a text field of the window has the
     * focus, and over a tab whose window uses the keys itself.
     */
    static boolean navKeys = true;

    /**
     * The code of the tab-up key, read from a key name of LWJGL
     * ({@code W}, {@code UP}, {@code NUMPAD8}...). An unknown name is the
     * default.
     */
    static int navUp = Keyboard.KEY_W;

    /**
     * The code of the tab-down key.
     */
    static int navDown = Keyboard.KEY_S;

    /**
     * The screens on which the keys stay with the window: beginnings of
     * class names ({@code net.minecraft.client.gui.GuiCommandBlock}).
     */
    static List<String> navSkip = new ArrayList<String>();

    /**
     * Take the tabs from the server part: its order, names, icons, on/off.
     * A tab switched off here stays off anyway.
     */
    static boolean useServerTabs = true;

    /**
     * The methods a tab of the server may name to open its window. Nothing
     * else is called for a server.
     */
    static Set<String> serverOpeners = new LinkedHashSet<String>(Arrays.asList(KNOWN_OPENERS));

    /**
     * The corner hint while something waits in the menu: the key of the
     * menu, a word, and a badge with how many.
     */
    static boolean hudEnabled = true;

    /**
     * {@code top-left}, {@code top-right}, {@code bottom-left},
     * {@code bottom-right}.
     */
    static String hudCorner = "top-left";

    /**
     * The distance from the left (or right) edge, GUI pixels.
     */
    static int hudX = 4;

    /**
     * The distance from the top (or bottom) edge, GUI pixels.
     */
    static int hudY = 4;

    /**
     * The size: 1 is the game's text.
     */
    static float hudScale = 1.0f;

    /**
     * The word after the key, at most 24 characters. Empty: the key alone.
     */
    static String hudLabel = "Меню";

    /**
     * The badge pulses a little.
     */
    static boolean hudPulse = true;

    /**
     * The badge as a dot, not a number: only that something waits, not how
     * much.
     */
    static boolean hudDotOnly;

    /**
     * Null when loading failed; every method here checks it before use.
     */
    static Configuration cfg;
    private static File file;

    /**
     * The file is kept even when reading fails, so file() still names it for the config screen. On
     * a RuntimeException cfg becomes null, the statics keep their initial values, and every later
     * reader falls back to its defaults.
     */
    static void load(File f) {
        file = f;
        try {
            cfg = new Configuration(f, "1");
            cfg.load();
            read();
        } catch (RuntimeException e) {
            FineHub.LOG.warn("FineHub: config " + f + " not read, defaults used: " + e);
            cfg = null;
        }
    }

    /**
     * Does nothing without a loaded config. It ends with save(), so keys missing from the file are
     * written out with their defaults and comments.
     */
    static void read() {
        if (cfg == null) {
            return;
        }

        String general = "general";
        cfg.setCategoryComment(general, "FineHub: the central menu of the server (F4; "
                + "the key is in the controls).");
        cfg.setCategoryLanguageKey(general, "finehub.config.general");
        layout = cfg.getString("layout", general, "auto",
                "Where the tabs go: auto (left of the window, above it if there is no room,"
                        + " icons only if still no room), left, top.",
                new String[]{"auto", "left", "top"}, "finehub.config.layout");
        escMenu = cfg.getBoolean("escMenu", general, true,
                "2.4.0: Esc in the world opens this menu instead of the pause menu of the game. "
                        + "The buttons of the pause menu\n"
                        + "(Return, Achievements, Statistics, Mods, Options, Disconnect, the buttons other mods add there) "
                        + "are at the\n"
                        + "bottom of the strip, the screens they open keep the strip folded at the side. false: "
                        + "the pause menu of the game\nas before (F4 opens this menu in both cases).",
                "finehub.config.escMenu");
        // The list of allowed values is not relied on: the value is trimmed and lowercased, so "
        // Menu " selects menu, and anything other than menu becomes buttons.
        escMenuStyle = cfg.getString("escMenuStyle", general, "buttons",
                "2.5.0, with escMenu=true: what is at the bottom of the strip after the line. "
                        + "buttons: the buttons of the pause menu\n"
                        + "as items of the strip (Return, Achievements, Statistics, Mods, Options, Disconnect). "
                        + "menu: one item "
                        + "Menu that shows\n"
                        + "the pause menu of the game as it is (every button of the game and of other mods) with "
                        + "the strip folded at its left;\n"
                        + "W/S go to it after the last tab like to a tab.",
                new String[]{"buttons", "menu"}, "finehub.config.escMenuStyle").trim().toLowerCase(Locale.ROOT);
        if (!"menu".equals(escMenuStyle)) {
            escMenuStyle = "buttons";
        }
        railOnModKeys = cfg.getBoolean("railOnModKeys", general, true,
                "Show the tabs also when a window of a tab is opened by its own key or command (K, Y, N, /kitmenu...).",
                "finehub.config.railOnModKeys");
        fade = cfg.getBoolean("fade", general, true, "A short "
                + "fade when a tab switches the window.", "finehub.config.fade");
        startTab = cfg.getString("startTab", general, "last", "The tab F4 opens: last "
                + "(where the player was last) or a tab id.", "finehub.config.startTab");
        ctrlTab = cfg.getBoolean("ctrlTab", general, true, "Ctrl+Tab / Ctrl+Shift+Tab: the "
                + "next / previous tab.", "finehub.config.ctrlTab");
        navKeys = cfg.getBoolean("navKeys", general, true,
                "navUp / navDown (W / S) switch the tabs up / down, round. "
                        + "Not while a text field of the window has the focus,\n"
                        + "not over the screens of navSkip, not over a tab whose window uses the keys (navKeys=false "
                        + "of the tab).",
                "finehub.config.navKeys");
        // An unknown key name leaves the default key, so a typo never unbinds navigation.
        navUp = key(cfg.getString("navUp", general, "W", "The key of the tab above (a key "
                + "name of LWJGL: W, UP, NUMPAD8...).", "finehub.config.navUp"), Keyboard.KEY_W);
        navDown = key(cfg.getString("navDown", general, "S", "The key of the tab below (S, "
                + "DOWN, NUMPAD2...).", "finehub.config.navDown"), Keyboard.KEY_S);
        // A new list replaces the old one rather than clearing it, so a list taken earlier keeps
        // its old contents.
        navSkip = new ArrayList<String>();
        String[] raw = cfg.getStringList("navSkip", general, new String[0],
                "Screens over which navUp/navDown stay with the window: beginnings of class "
                        + "names (net.minecraft.client.gui.GuiCommandBlock).",
                null, "finehub.config.navSkip");
        // Blank entries are dropped and the rest are trimmed.
        for (String s : raw) {
            if (!s.trim().isEmpty()) {
                navSkip.add(s.trim());
            }
        }
        useServerTabs = cfg.getBoolean("useServerTabs", general, true,
                "Take the tabs of the server (a server with the FineHub server part sends "
                        + "their order, names, icons, on/off).\n"
                        + "A tab switched off here stays off anyway.",
                "finehub.config.useServerTabs");
        Property ops = cfg.get(general, "serverOpeners", KNOWN_OPENERS,
                "The methods (pkg.Class#method) a tab of the server may name to open its window. "
                        + "Nothing else is called for a server.");
        ops.setLanguageKey("finehub.config.serverOpeners");
        // Blank entries are dropped and duplicates collapse, while the order of the file is kept.
        // An empty list lets no server tab name an opener.
        serverOpeners = new LinkedHashSet<String>();
        for (String spec : ops.getStringList()) {
            if (!spec.trim().isEmpty()) {
                serverOpeners.add(spec.trim());
            }
        }

        String hud = "hud";
        cfg.setCategoryComment(hud,
                "A small hint in a corner of the game screen while something waits in the menu "
                        + "(kits to take, the reward\n"
                        + "of the day, letters...): the key of the menu, a word and a badge with how many. Not over open "
                        + "screens, not with F1 or F3.\n"
                        + "The server may switch it off for everyone (finehub-server.cfg general.hud=false).");
        cfg.setCategoryLanguageKey(hud, "finehub.config.hud");
        hudEnabled = cfg.getBoolean("enabled", hud, true, "Show the hint.", "finehub.config.hud.enabled");
        hudCorner = cfg.getString("corner", hud, "top-left",
                "The corner of the screen: top-left, top-right, bottom-left, bottom-right.",
                new String[]{"top-left", "top-right", "bottom-left", "bottom-right"},
                "finehub.config.hud.corner");
        // The file may hold any string, so an unknown corner falls back to top-left.
        if (!Arrays.asList("top-left", "top-right", "bottom-left", "bottom-right").contains(hudCorner)) {
            hudCorner = "top-left";
        }
        // Forge keeps the value within 0..4000 and clamps anything outside to the nearer bound.
        hudX = cfg.getInt("x", hud, 4, 0, 4000,
                "Distance from the left (or right) edge of the screen, GUI pixels.", "finehub.config.hud.x");
        hudY = cfg.getInt("y", hud, 4, 0, 4000,
                "Distance from the top (or bottom) edge of the screen, GUI pixels.", "finehub.config.hud.y");
        hudScale = cfg.getFloat("scale", hud, 1.0f, 0.5f, 3.0f,
                "Size: 1 is the size of the game's text.", "finehub.config.hud.scale");
        // Trimmed, then cut to 24 UTF-16 chars; a 30-char word keeps its first 24.
        hudLabel = cfg.getString("label", hud, "Меню",
                "The word after the key (empty: the key only).", "finehub.config.hud.label").trim();
        if (hudLabel.length() > 24) {
            hudLabel = hudLabel.substring(0, 24);
        }
        hudPulse = cfg.getBoolean("pulse", hud, true, "The badge pulses a little.", "finehub.config.hud.pulse");
        // Only "dot", in any case, switches to the dot; any other value means count.
        hudDotOnly = "dot".equalsIgnoreCase(cfg.getString("badge", hud, "count",
                "The badge: count (how many) or dot (only that something waits).",
                new String[]{"count", "dot"}, "finehub.config.hud.badge").trim());

        cfg.setCategoryComment("tabs",
                "Per tab (kits, claims, rewards, quests, notices, personalization, basket, an id a mod registered, "
                        + "or a tab of the server):\n"
                        + "  <id>.enabled - show the tab (false hides it, the server cannot show it again);\n"
                        + "  <id>.order - place among the tabs, smaller first, -1: the tab's own (10, 20, 30, 40, 50, 60, 90);\n"
                        + "  <id>.title - the name on the tab, empty: the tab's own;\n"
                        + "  <id>.icon - mod:id[:meta] of an item, texture:<domain>:<path>.png of the resources,\n"
                        + "      file:<name>.png of config/finehub/icons/; empty: the tab's own;\n"
                        + "  <id>.tooltip - a hint on the tab;\n"
                        + "  <id>.hudCount - true/false: the badge of the tab counts in the hint on the screen (category hud); "
                        + "empty: as the\n      server says, else yes (the basket: no);\n"
                        + "  <id>.opener - pkg.Class#method, a static method without arguments that opens the window of the tab\n"
                        + "      (tried first; a GuiScreen it returns is shown). The place for a new open method of a mod "
                        + "without a new FineHub.\n"
                        + "With the server part of FineHub on the server, the server's order, title, icon and tooltip win "
                        + "over these.");
        cfg.setCategoryLanguageKey("tabs", "finehub.config.tabs");

        save();
    }

    /**
     * A key name of LWJGL, or the fallback when the name is unknown.
     */
    private static int key(String name, int fallback) {
        // Uppercased because LWJGL key names are upper case, so "w" gives KEY_W. getKeyIndex
        // returns 0 (KEY_NONE) for an unknown name, which maps to the fallback.
        int k = Keyboard.getKeyIndex(name.trim().toUpperCase());
        return k > 0 ? k : fallback;
    }

    /**
     * Writes only when a value was added or changed. This matters because apply() calls it once
     * per tab.
     */
    static void save() {
        if (cfg != null && cfg.hasChanged()) {
            cfg.save();
        }
    }

    /**
     * The config's word on a tab's badge: in the hint it counts or it does
     * not. {@code null}: no line, or neither {@code true} nor {@code false}
     * in {@code <id>.hudCount}.
     */
    static Boolean hudCount(String id) {
        // The line is checked first so that reading never creates it. cfg.get would write an empty
        // line.
        if (cfg == null || !cfg.getCategory("tabs").containsKey(id + ".hudCount")) {
            return null;
        }
        // Only true or false, in any case, count. Anything else, including empty, gives null, so
        // the server's word or the default applies.
        String v = cfg.getCategory("tabs").get(id + ".hudCount").getString().trim().toLowerCase();
        return "true".equals(v) ? Boolean.TRUE : "false".equals(v) ? Boolean.FALSE : null;
    }

    /**
     * Is the tab not hidden (by default - it is shown).
     */
    static boolean enabled(String id) {
        if (cfg == null) {
            return true;
        }
        // Unlike hudCount, this creates the line with true when it is absent. A value that is not
        // a boolean reads as true.
        return cfg.get("tabs", id + ".enabled", true).getBoolean(true);
    }

    /**
     * Fits the tab's {@code <id>} overrides; creates default lines if they
     * are absent, so the ids of all tabs end up in the file for editing.
     */
    static void apply(Tab tab) {
        if (cfg == null) {
            return;
        }
        // A failure is logged for this tab only; the other tabs are still applied.
        try {
            // Only created here; enabled() reads it.
            cfg.get("tabs", tab.id + ".enabled", true);
            // Any negative value, -1 included, keeps the tab's own order.
            int order = cfg.get("tabs", tab.id + ".order", -1).getInt(-1);
            String title = cfg.get("tabs", tab.id + ".title", "").getString().trim();
            String icon = cfg.get("tabs", tab.id + ".icon", "").getString().trim();
            String tooltip = cfg.get("tabs", tab.id + ".tooltip", "").getString().trim();
            String opener = cfg.get("tabs", tab.id + ".opener", "").getString().trim();
            // Only written out, so that the line can be edited in the file.
            cfg.get("tabs", tab.id + ".hudCount", "");

            if (order >= 0) {
                tab.order = order;
            }
            if (!title.isEmpty()) {
                tab.title = title;
            }
            if (!icon.isEmpty()) {
                tab.icon(icon);
            }
            if (!tooltip.isEmpty()) {
                tab.tooltip = tooltip;
            }
            // A tab without an opener of its own ignores this line. The method from the file is
            // tried before the tab's own opener.
            if (!opener.isEmpty() && tab.opener != null) {
                // The tab's own opener keeps its say: this is only one more try.
                tab.opener = Openers.chain(Arrays.asList(Openers.method(opener), tab.opener));
            }
            // Saved per tab so the newly created lines reach the file.
            save();
        } catch (RuntimeException e) {
            FineHub.LOG.warn("FineHub: config of tab " + tab.id + ": " + e);
        }
    }

    /**
     * The file for the config screen of the mods list.
     */
    static File file() {
        return file;
    }
}
