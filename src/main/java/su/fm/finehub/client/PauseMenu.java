package su.fm.finehub.client;

import cpw.mods.fml.client.GuiModList;
import cpw.mods.fml.relauncher.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiOptions;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiShareToLan;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.achievement.GuiAchievements;
import net.minecraft.client.gui.achievement.GuiStats;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import su.fm.finehub.FineHub;
import su.fm.finelib.client.Ui;

/**
 * The pause menu of the game, rebuilt as hub items: the game's own buttons, read from a probe
 * instance of the pause menu, and the buttons other mods add to it.
 */
final class PauseMenu {

    /** one button of the menu, real or synthesized, ready to be drawn and pressed */
    static final class Item {
        final String key;
        final String label;
        final String[] glyph;
        final String hint;
        final String tip;
        final boolean danger;
        /** false when the real button is disabled - the press is then ignored */
        final boolean enabled;
        /** the real button that is pressed by proxy; null when there is none */
        final GuiButton button;
        float hover;

        Item(String key, String label, String[] glyph, String hint, String tip, boolean danger, boolean enabled,
                GuiButton button) {
            this.key = key;
            this.label = label;
            this.glyph = glyph;
            this.hint = hint;
            this.tip = tip;
            this.danger = danger;
            this.enabled = enabled;
            this.button = button;
        }
    }

    static final String[] G_RESUME = {"#.....", "###...", "#####.", "######", "#####.", "###...", "#....."};
    static final String[] G_ACHIEVEMENTS =
            {"#######", "#.###.#", ".#####.", "..###..", "...#...", "..###..", ".#####."};
    static final String[] G_STATS = {"......#", "....#.#", "....#.#", "..#.#.#", "..#.#.#", "#.#.#.#", "#.#.#.#"};
    static final String[] G_MODS = {"###.###", "###.###", "###.###", ".......", "###.###", "###.###", "###.###"};
    static final String[] G_OPTIONS = Ui.GEAR;
    static final String[] G_LAN = {"..###..", ".#.#.#.", "#..#..#", "#######", "#..#..#", ".#.#.#.", "..###.."};
    static final String[] G_QUIT = {"...#...", ".#.#.#.", "#..#..#", "#.....#", "#.....#", ".#...#.", "..###.."};
    static final String[] G_MORE = {"##.##.##", "##.##.##"};
    static final String[] G_MENU = {"#######", ".......", "#######", ".......", "#######"};

    static final String RESUME = "resume";
    static final String ACHIEVEMENTS = "achievements";
    static final String STATS = "stats";
    static final String MODS = "mods";
    static final String OPTIONS = "options";
    static final String LAN = "lan";
    static final String QUIT = "quit";
    static final String MORE = "more";
    static final String MENU = "menu";
    static final String PAUSE = "pause";

    /** the keys of the items shown on the rail, in this order */
    private static final List<String> NAV = Arrays.asList(ACHIEVEMENTS, STATS, MODS, OPTIONS);
    /** ids of the game's own pause menu buttons; every other button belongs to another mod */
    private static final Set<Integer> GAME_IDS = new HashSet<>(Arrays.asList(0, 1, 4, 5, 6, 7, 12));

    /**
     * Built alongside the items and kept until reset, so the mod list and fallback screens reopen
     * over this same instance.
     */
    private static GuiIngameMenu probe;
    private static List<Item> main = Collections.emptyList();
    private static List<Item> foreign = Collections.emptyList();
    /**
     * Set as soon as a build starts, so a build that throws partway is not retried until reset;
     * the lists then keep their previous values.
     */
    private static boolean built;
    private static Method actionPerformed;

    private PauseMenu() {}

    static boolean on() {
        return Config.escMenu;
    }

    static boolean menuStyle() {
        return Config.escMenu && MENU.equals(Config.escMenuStyle);
    }

    /** forget the built items: the next call builds them again from a new pause menu */
    static void reset() {
        built = false;
        probe = null;
        main = Collections.emptyList();
        foreign = Collections.emptyList();
    }

    static GuiIngameMenu probe() {
        build();
        return probe;
    }

    static boolean isProbe(GuiScreen screen) {
        return screen != null && screen == probe;
    }

    static List<Item> main() {
        build();
        return main;
    }

    static List<Item> foreign() {
        build();
        return foreign;
    }

    /** the single item shown in the menu style; it opens the game's own pause menu */
    static final Item PAUSE_ITEM =
            new Item(PAUSE, "Меню", G_MENU, null, "Меню паузы игры: настройки, достижения, моды, выход", false,
                    true, null);

    /** an item standing for the whole game menu */
    static final Item MENU_ITEM =
            new Item(MENU, "Меню игры", G_MENU, null,
                    "Достижения, статистика, моды, настройки, выход", false, true, null);

    /** the item whose popup holds the buttons of other mods */
    static final Item MORE_ITEM =
            new Item(MORE, "Ещё...", G_MORE, null,
                    "Кнопки других модов из меню паузы", false, true, null);

    /**
     * the items of the menu: the game's items with {@link #MORE_ITEM} before the last one when other
     * mods added buttons - or, in the menu style, a single {@link #PAUSE_ITEM}
     */
    static List<Item> block() {
        if (menuStyle()) return Collections.singletonList(PAUSE_ITEM);
        List<Item> m = main();
        // Reading the field directly is fine here: main() has just built it.
        if (foreign.isEmpty()) return m;
        List<Item> out = new ArrayList<>(m);
        // The resume and quit items are always added, so main never has fewer than two items and
        // MORE lands just before quit. With six items, MORE goes to index 5 and quit moves to 6.
        out.add(out.size() - 1, MORE_ITEM);
        return out;
    }

    /**
     * the items on the rail: the enabled achievements, statistics, mods and settings items -
     * or, in the menu style, a single {@link #PAUSE_ITEM}
     */
    static List<Item> nav() {
        if (menuStyle()) return Collections.singletonList(PAUSE_ITEM);
        List<Item> out = new ArrayList<>();
        // The result follows the order of NAV, not the order of main; disabled items are left out.
        for (String k : NAV)
            for (Item i : main())
                if (i.key.equals(k) && i.enabled) out.add(i);
        return out;
    }

    /** the items the popup of `of` shows: for "more" the buttons of other mods, otherwise everything */
    static List<Item> popup(Item of) {
        // Compared by identity: only this exact instance gets the foreign buttons alone.
        if (of == MORE_ITEM) return foreign();
        List<Item> out = new ArrayList<>(main());
        out.addAll(foreign());
        return out;
    }

    private static void build() {
        if (built) return;
        built = true;

        Minecraft mc = Minecraft.func_71410_x();
        GuiIngameMenu p = new GuiIngameMenu();

        // lay out a probe pause menu to read the buttons the game and other mods put on it
        List<GuiButton> buttons = new java.util.ArrayList<GuiButton>();
        // If layout fails, the button list stays empty, every game item gets a null button, and
        // pressing it uses the fallback screens.
        try {
            ScaledResolution sr = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
            p.func_146280_a(mc, sr.func_78326_a(), sr.func_78328_b());
            for (Object o : buttonList(p)) if (o instanceof GuiButton) buttons.add((GuiButton) o);
        } catch (RuntimeException | LinkageError e) {
            FineHub.LOG.warn("FineHub: the pause menu of the game did not lay out, its buttons are made by FineHub: "
                    + e);
        }
        // Kept even when layout failed, so the mod list and fallback screens still have a parent.
        probe = p;

        boolean single = mc.func_71387_A();
        List<Item> m = new ArrayList<>();

        // Resume and mods have no real button; press handles them by key.
        m.add(new Item(RESUME, "Вернуться", G_RESUME, "Esc", "Вернуться в игру", false, true, null));
        m.add(game(buttons, 5, ACHIEVEMENTS, "Достижения", G_ACHIEVEMENTS,
                null));
        m.add(game(buttons, 6, STATS, "Статистика", G_STATS, null));
        m.add(new Item(MODS, "Моды", G_MODS, null,
                "Список модов и их настройки", false, true, null));
        m.add(game(buttons, 0, OPTIONS, "Настройки", G_OPTIONS, null));
        // opening the world to the network only exists in single player
        if (single) {
            GuiButton lan = find(buttons, 7);
            // The LAN item appears only when that button is found and its field_146125_m is set;
            // it stays listed but not pressable once field_146124_l is cleared.
            if (lan != null && lan.field_146125_m)
                m.add(new Item(LAN, "Для сети", G_LAN, null, lan.field_146124_l
                        ? "Открыть мир для игры по сети"
                        : "Мир уже открыт для сети", false, lan.field_146124_l, lan));
        }
        // May be null; quit is always enabled, and pressing it without a button leaves the world
        // directly.
        GuiButton quit = find(buttons, 1);
        m.add(new Item(QUIT,
                single ? "Выйти в меню" : "Отключиться", G_QUIT, null,
                single ? "Сохранить мир и выйти в главное меню" : "Отключиться от сервера", true,
                true, quit));

        List<Item> f = new ArrayList<>();
        for (GuiButton b : buttons) {
            // Null buttons, game ids and buttons with field_146125_m cleared are skipped.
            if (b == null || GAME_IDS.contains(b.field_146127_k) || !b.field_146125_m) continue;
            String label = EnumChatFormatting.func_110646_a(String.valueOf(b.field_146126_j)).trim();
            // A label that is blank after stripping becomes, for id 42, "Кнопка 42".
            if (label.isEmpty()) label = "Кнопка " + b.field_146127_k;
            f.add(new Item("button:" + b.field_146127_k, label, G_MORE, null, null, false, b.field_146124_l,
                    b));
        }

        main = m;
        foreign = f;
        if (!f.isEmpty()) {
            StringBuilder s = new StringBuilder();
            for (Item i : f)
                s.append(s.length() == 0 ? "" : ", ").append(i.button.field_146127_k).append(" '").append(i.label)
                        .append('\'');
            FineHub.LOG.info("FineHub: buttons of other mods in the pause menu: " + s);
        }
    }

    private static Item game(List<GuiButton> buttons, int id, String key, String label, String[] glyph,
            String tip) {
        GuiButton b = find(buttons, id);
        // A missing button counts as enabled, so pressing still reaches the fallback screen.
        return new Item(key, label, glyph, null, tip, false, b == null || b.field_146124_l, b);
    }

    private static GuiButton find(List<GuiButton> buttons, int id) {
        for (GuiButton b : buttons) if (b != null && b.field_146127_k == id) return b;
        return null;
    }

    /**
     * Runs an item: resume closes the hub, mods opens the mod list over the probe, pause opens the
     * game's pause menu, and the rest press their real button by proxy, falling back to opening the
     * screen directly when that did not happen.
     */
    static void press(Item item) {
        // Null and disabled items do nothing.
        if (item == null || !item.enabled) return;
        Minecraft mc = Minecraft.func_71410_x();
        switch (item.key) {
            case RESUME:
                Rail.sound();
                Hub.close();
                return;
            case MODS:
                Rail.sound();
                // The hub page is set while the screen changes, then cleared.
                Hub.toPage(MODS);
                mc.func_147108_a(new GuiModList(probe()));
                Hub.toPage(null);
                return;
            case PAUSE:
                if (!Hub.pausePageShown()) {
                    Rail.sound();
                    showPause();
                }
                return;
            case QUIT:
                // The session ends before the press, whether or not the press goes through.
                Hub.endSession();
                // A delivered press plays its own click, so Rail.sound plays only on the direct
                // path.
                if (pressButton(item.button)) return;
                Rail.sound();
                quit(mc);
                return;
            default:
                Hub.toPage(item.key);
                if (!pressButton(item.button)) {
                    Rail.sound();
                    fallback(mc, item.key);
                }
                Hub.toPage(null);
        }
    }

    /**
     * Presses a button of the probe the way Minecraft does: the Pre event, the click sound, then
     * {@code actionPerformed}. The Post event is only posted while no other screen took its place.
     * @return true when the press was delivered to the game
     */
    private static boolean pressButton(GuiButton button) {
        GuiIngameMenu p = probe();
        if (p == null || button == null) return false;
        Minecraft mc = Minecraft.func_71410_x();

        GuiScreenEvent.ActionPerformedEvent.Pre pre =
                new GuiScreenEvent.ActionPerformedEvent.Pre(p, button, buttonList(p));
        // A cancelled Pre event counts as delivered, and nothing else runs.
        if (MinecraftForge.EVENT_BUS.post(pre)) return true;
        // A Pre handler may swap in another button.
        GuiButton b = pre.button != null ? pre.button : button;

        try {
            // Looked up once and cached. If no name matches, the exception is caught below and the
            // press reports failure.
            if (actionPerformed == null) actionPerformed = findAction();
            b.func_146113_a(mc.func_147118_V());
            GuiScreen before = mc.field_71462_r;
            actionPerformed.invoke(p, b);
            // Post is skipped once the action has opened another screen.
            if (mc.field_71462_r == before)
                MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.ActionPerformedEvent.Post(p, b, buttonList(p)));
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            FineHub.LOG.warn("FineHub: the button " + b.field_146127_k + " of the pause menu failed: " + cause);
            // 1 is the quit button: if the world is already gone, the press did its work
            return b.field_146127_k == 1 && Minecraft.func_71410_x().field_71441_e == null;
        }
    }

    private static Field buttonListField;

    @SuppressWarnings("unchecked")
    static List<GuiButton> buttonList(GuiScreen screen) {
        try {
            // The field is looked up once; both names are tried.
            if (buttonListField == null)
                buttonListField = ReflectionHelper.findField(GuiScreen.class, "buttonList",
                        "field_146292_n");
            Object v = buttonListField.get(screen);
            // Callers never get null. The list is the screen's own, or a fresh empty one when the
            // value is not a List or cannot be read.
            return v instanceof List ? (List<GuiButton>) v : new java.util.ArrayList<GuiButton>();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return new java.util.ArrayList<GuiButton>();
        }
    }

    private static Method findAction() throws NoSuchMethodException {
        // The first name declared on GuiScreen wins, in this order.
        for (String name : new String[] {"func_146284_a", "actionPerformed"}) {
            try {
                Method m = GuiScreen.class.getDeclaredMethod(name, GuiButton.class);
                // The method is protected on GuiScreen, so access must be opened before invoke.
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException("GuiScreen.actionPerformed");
    }

    /** opens the screen of a game item directly, over the probe, when its button could not be pressed */
    private static void fallback(Minecraft mc, String key) {
        // Screens open over the probe. Mods, resume, quit and foreign keys open nothing here.
        GuiScreen parent = probe();
        if (ACHIEVEMENTS.equals(key)) {
            // Achievements and statistics need a player and are skipped when there is none.
            if (mc.field_71439_g != null) mc.func_147108_a(new GuiAchievements(parent,
                    mc.field_71439_g.func_146107_m()));
        } else if (STATS.equals(key)) {
            if (mc.field_71439_g != null) mc.func_147108_a(new GuiStats(parent,
                    mc.field_71439_g.func_146107_m()));
        } else if (OPTIONS.equals(key)) mc.func_147108_a(new GuiOptions(parent,
                mc.field_71474_y));
        else if (LAN.equals(key)) mc.func_147108_a(new GuiShareToLan(parent));
    }

    /** opens the game's own pause menu; true when it is the current screen afterwards */
    static boolean showPause() {
        Minecraft mc = Minecraft.func_71410_x();
        Hub.toPage(PAUSE);
        // finally clears the page even if opening the screen throws.
        try {
            mc.func_147108_a(new GuiIngameMenu());
        } finally {
            Hub.toPage(null);
        }
        // The check is false when something replaced the pause menu while it was opening.
        return mc.field_71462_r instanceof GuiIngameMenu;
    }

    /** leaves the world directly and shows the main menu */
    private static void quit(Minecraft mc) {
        // The world is told first, while it still exists, before the client world is cleared.
        if (mc.field_71441_e != null) mc.field_71441_e.func_72882_A();
        mc.func_71403_a(null);
        mc.func_147108_a(new GuiMainMenu());
    }
}
