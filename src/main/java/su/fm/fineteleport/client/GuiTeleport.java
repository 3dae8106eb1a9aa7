/*
 * Draws a teleport window with three sections (warps, homes, players) from the server state in
 * TpClient.state, and turns clicks and keys into TpClient.act requests. On each frame func_73863_a
 * clears and rebuilds the zones list of clickable rectangles, the visibleFields list and the
 * tooltip while it draws, so mouse and key handling work on what the last frame showed; clicks try
 * zones from last to first. A drawer slides in over the details column for the forms, and the
 * zones it covers are cut away. Selections, filters and the sort are kept in static fields between
 * instances, and two-step confirmations share one confirm key.
 */
package su.fm.fineteleport.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import su.fm.finelib.client.Faces;
import su.fm.finelib.client.ScrollBars;
import su.fm.fineteleport.net.Proto;

/**
 * Teleport screen with three sections (warps, homes, players). The static last* fields carry the
 * section, filters and selections from one opening of the screen to the next.
 * <p>
 * Teleport window: warps (MyWarp), homes (MyHome), players (Essentials
 * /tpa /tpahere).
 * <p>
 * Teleport screen. Draws the player list, the incoming-request band, the
 * player detail panel and the request summary, with their clicks and tooltips.
 */
public class GuiTeleport extends GuiScreen {

    /** Writes GUI state to the debug file when -Dfineteleport.debug is set. */
    private static final String DEBUG = System.getProperty("fineteleport.debug");

    /**
     * Section values are used directly as tab indices: drawHeader builds the tabs with a loop
     * index 0..2 and compares it with section. The names array there and the help texts picked by
     * section must stay in this order.
     */
    static final int WARPS = 0, HOMES = 1, PLAYERS = 2;

    /**
     * Player filter values are indices into the two-element counts and names arrays in
     * drawPlayers. playerPasses treats PL_ALL as pass-all and applies one flag test to any other
     * value.
     */
    static final int PL_ALL = 0, PL_REQUESTS = 1;

    /**
     * Drawer page ids, stored in both drawer and drawerShown. NONE means no page. drawDrawer
     * switches on them, and its title chain gives the home access title to HACCESS and to any
     * value it does not list.
     */
    static final int NONE = 0, CREATE = 1, WELCOME = 2, ACCESS = 3, GIVE = 4, SEND = 5, HACCESS = 6, AUTO = 7;

    /**
     * Warp filter values index the four-element counts and names arrays in drawWarps. The homes
     * tab reuses F_ALL, F_FAV and F_INVITED with the same numbers but never offers F_MINE, which
     * is why hpart[1] is empty.
     */
    static final int F_ALL = 0, F_MINE = 1, F_FAV = 2, F_INVITED = 3;

    /**
     * Sort values index the sorts label array, and the sort button cycles with (sort + 1) % 3, so
     * they must stay consecutive from 0 to 2.
     */
    static final int SORT_NAME = 0, SORT_POPULAR = 1, SORT_NEAR = 2;

    /**
     * DETAILS_W caps the right column and also sets the width of the drawer's text fields.
     * DRAWER_W is the drawer width. ROW_H is used both to step rows while drawing and by step() to
     * compute scroll positions, so the two stay in line.
     */
    private static final int DETAILS_W = 156, DRAWER_W = 172, ROW_H = 12, M = 4;
    /**
     * Length of the drawer slide. For example, 85 ms after opening, (now - drawerAt) / SLIDE_MS is
     * 0.5.
     */
    private static final long SLIDE_MS = 170;

    /**
     * Copied into the instance fields by the constructor and written back by func_146281_b, so the
     * next instance reopens on the same tab and filters.
     */
    private static int lastSection = WARPS, lastFilter = F_ALL;
    private static int lastHomeFilter = F_ALL, lastPlayerFilter = PL_ALL;
    /**
     * Static, so the chosen order is kept across instances of this screen and survives closing and
     * reopening it.
     * -1 means the sort has not been taken from ClientConfig yet. It is read once; after that the
     * chosen sort outlives the screen.
     */
    private static int sort = -1;
    /**
     * Kept selections per section, restored in the constructor. A stale name is dropped on the
     * next draw when the state no longer has it.
     */
    private static String lastSelected;
    private static String lastHomeSelected;
    private static String lastPlayerSelected;

    /**
     * Screen passed to func_147108_a by close(). When it is null, close() also calls func_71381_h.
     */
    private final GuiScreen parent;

    /* The selected tab: 0 - warps, 1 - home, 2 - players. */
    private int section;
    /**
     * Warp filter (F_* value). func_73876_c resets it to F_ALL when a warp the server asks to
     * select would be hidden by it.
     */
    private int filter;
    // Home list filter index: 0 all, 2 favourites, 3 invites.
    private int homeFilter;
    /**
     * Players filter, PL_ALL or PL_REQUESTS. Changing it through its segment also resets scroll
     * page 104 to the top.
     */
    private int playerFilter;

    /**
     * the name of the warp whose panel is open.
     * The selected warp is looked up by name on each draw, and a warp that is gone shows the
     * overview.
     */
    private String selected; // the selected warp, null - none
    /** the name of the home whose panel is open. */
    private String homeSelected;
    /**
     * Name of the selected player. drawPlayers sets it back to null when s.player(name) finds
     * nothing, and drawPlayerDetails then shows the request summary instead.
     */
    private String playerSelected;

    /* The right drawer: the page of its form (1 - new warp, 2 - welcome,
       3 - access, 4 - give, 5 - send) and whether it is open. */
    private int drawer = NONE;
    /**
     * Что сейчас открыто в выезжающей панели: 0 - закрыта, 1..6 - секция, 7 - автопринятие.
     */
    private int drawerShown = NONE;
    /**
     * drawerOpen changes at once on open and close, while drawerShown keeps the last page until
     * anim reaches 0. This lets the closing panel keep drawing as it slides out.
     */
    private boolean drawerOpen;
    /**
     * Start time of the current slide. When ClientConfig.animate is off it is set to 0, and (now -
     * 0) / SLIDE_MS is far above 1, so the drawer jumps straight to its end position.
     */
    private long drawerAt;
    /**
     * 0 - панель скрыта, 1 - полностью выехала.
     */
    private float anim;
    /**
     * Имя варпа, который показывает панель.
     * Warp edited in the side drawer.
     */
    private String drawerWarp;

    // layout positions and sizes
    /** Window top-left corner and width. */
    private int x0, y0, w, h;
    /** Left column x and width. */
    private int lx, lw;
    /** Right column x and width. */
    private int dx, dw;
    /** Columns top y and height. */
    private int by, bh;

    /**
     * Кликабельная область: имя, прямоугольник и действие.
     * Clickable rectangle: x, y is the top-left corner and w, h the size. The name identifies it
     * and action is the Runnable tied to that area.
     * A clickable area registered while drawing.
     */
    private static final class Zone {
        final String name;
        final int x, y, w, h;
        final Runnable action;

        Zone(String name, int x, int y, int w, int h, Runnable action) {
            this.name = name; this.x = x; this.y = y; this.w = w; this.h = h; this.action = action;
        }
    }

    /** Draws the whole page - also sizes the content for the scrollbar. */
    private interface Rows { int draw(int top); }

    /**
     * Insertion order matters: removeZonesUnder treats every zone added before the first
     * "drawer-close" entry as background that may be cut away.
     * Rebuilt while drawing; the list order is the paint order, so later zones lie on top of
     * earlier ones.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Integer.MIN_VALUE in clipX0 means no clip is active. zone(), hover() and textField() test
     * this sentinel before using the other three bounds, which are only meaningful between clip()
     * and unclip().
     */
    private int clipX0 = Integer.MIN_VALUE, clipY0, clipX1, clipY1;
    /**
     * Mouse position stored at the start of each frame so that hover() can be called from every
     * drawing helper without passing it along.
     */
    private int mouseX, mouseY;
    /** Tooltip lines collected while drawing. */
    private final List<String> tooltip = new ArrayList<>();

    /** Player search box. */
    private GuiTextField searchField;
    private GuiTextField nameField;
    private GuiTextField createWelcomeField;
    private GuiTextField welcomeField;
    private GuiTextField accessField;
    private GuiTextField giveField;
    private GuiTextField homeAccessField;
    private GuiTextField autoField;

    /** The fields drawn this frame; mouse clicks are passed to them. */
    private final List<GuiTextField> visibleFields = new ArrayList<>();

    /**
     * Scroll offset per page id. The map is shared with ScrollBars, so both see the same offsets.
     * Scroll offsets keyed by list id. Key 100 is the warp list, and it is reset to 0 whenever
     * sort or filter changes so the reordered list starts at the top.
     * Scroll offsets per scrolled page.
     */
    private final Map<Integer, Integer> scroll = new HashMap<>();
    /**
     * Scrolled page under the mouse during the last frame, or -1. scrolled() overwrites it, so the
     * last area drawn under the mouse wins, and func_146274_d applies the wheel to that page.
     */
    private int scrollPage = -1;
    /**
     * Largest valid offset of scrollPage, recorded with it in scrolled() and used to clamp wheel
     * scrolling.
     */
    private int scrollMax;
    /**
     * ScrollBars gets the same map object, so the scroll bar and the wheel and arrow-key code
     * change one shared set of offsets.
     */
    private final ScrollBars bars = new ScrollBars(scroll);
    /**
     * Y of the latest mouse press, stored before any zone runs so that the scroll-bar zone action
     * can pass it to bars.press.
     */
    private int pressY;

    /**
     * Kind chosen in the new-warp form. openDrawer and drawCreate correct it when the player lacks
     * the right for a kind or its limit is full.
     */
    private boolean createPublic = true;
    /**
     * Options of the give form, reset to false each time the GIVE page is opened. They are
     * combined into the flag bits that W_GIVE sends.
     */
    private boolean giveDirect, giveForce;

    /**
     * Key of the action waiting for a second click, with the time of the first click in confirmAt.
     * confirmed() and asking() both read it, and changing tab, row or selection clears it.
     */
    private String confirm;
    private long confirmAt;

    /**
     * Row key and time of the previous row click. clickRow compares them to detect a double click.
     */
    private String lastClick;
    private long lastClickAt;
    /**
     * Zero until the first setup. After that it marks when the window opened, and drawWaiting uses
     * it to switch from waiting to "no answer" after 5000 ms.
     */
    private long openedAt;

    /**
     * Names of the warps in the order shown, rebuilt on every draw of the warp list.
     * Names of the rows of the left list, in draw order.
     * Keys of the rows in the current list, for click and arrow selection.
     */
    private final List<String> rowKeys = new ArrayList<>();

    private static final String HELP_BACK = "\u00a7e\u041d\u0430\u0437\u0430\u0434\u00a7f (\u0432\u0432\u0435\u0440\u0445\u0443) - \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0442\u0443\u0434\u0430, \u043e\u0442\u043a\u0443\u0434\u0430 \u0432\u0430\u0441 \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u0430\u043b\u0438, \u0438\u043b\u0438 \u043d\u0430 \u043c\u0435\u0441\u0442\u043e \u0433\u0438\u0431\u0435\u043b\u0438 (/back Essentials).";

    /**
     * Picks the start section from ClientConfig.section, falling back to the last one used, then
     * restores the kept filters and selections.
     */
    public GuiTeleport(GuiScreen parent) {
        this.parent = parent;
        String start = ClientConfig.section;
        // For example, ClientConfig.section "players" gives PLAYERS. Any other text, or null (the
        // equals calls are made on the literals), gives lastSection.
        section = "homes".equals(start) ? HOMES : "warps".equals(start) ? WARPS
                : "players".equals(start) ? PLAYERS : lastSection;
        filter = lastFilter;
        homeFilter = lastHomeFilter;
        playerFilter = lastPlayerFilter;
        selected = lastSelected;
        homeSelected = lastHomeSelected;
        playerSelected = lastPlayerSelected;
        // sort is static and starts at -1, so ClientConfig.sort is read only on the first
        // construction; later instances keep whatever the sort button chose.
        if (sort < 0) {
            sort = "popular".equals(ClientConfig.sort) ? SORT_POPULAR
                    : "near".equals(ClientConfig.sort) ? SORT_NEAR : SORT_NAME;
        }
    }

    @Override
    public void func_73866_w_() {
        // Turns on LWJGL key repeat so held keys repeat in the text fields. func_146281_b turns it
        // off again.
        Keyboard.enableRepeatEvents(true);
        layout();
        // Reads the texts of the current fields before they are replaced. text() returns "" for
        // null, so the first call gives empty fields and later calls rebuild the fields with new
        // widths while keeping what was typed.
        String[] keep = {text(searchField), text(nameField), text(createWelcomeField), text(welcomeField),
                text(accessField), text(giveField), text(homeAccessField), text(autoField)};

        // The search field is 58 px narrower than the list, which leaves room for the 54 px sort
        // button at lx + lw - 54 plus a 4 px gap. Its text is limited to 32 characters.
        searchField = field(lw - 46 - 12, 32, keep[0]);
        nameField = field(DETAILS_W, 64, keep[1]);
        createWelcomeField = field(DETAILS_W, 255, keep[2]);
        welcomeField = field(DETAILS_W, 255, keep[3]);
        // The access and home access fields are 50 px narrower than DETAILS_W. The 46 px invite
        // button then sits right of them within the drawer's inner width of 158.
        accessField = field(DETAILS_W - 50, 34, keep[4]);
        giveField = field(DETAILS_W, 16, keep[5]);
        homeAccessField = field(DETAILS_W - 50, 16, keep[6]);
        // 158 is DRAWER_W - 14, the drawer's inner width. The auto field leaves addW() plus 4 px
        // for the Add button, which drawAuto places at the same right edge.
        autoField = field(158 - addW() - 4, 16, keep[7]);

        State s = TpClient.state;
        if (s != null) {
            // Math.max(1, ...) keeps each limit at 1 or more even when the state carries 0 or a
            // negative value.
            nameField.func_146203_f(Math.max(1, s.nameMax));
            createWelcomeField.func_146203_f(Math.max(1, s.welcomeMax));
            welcomeField.func_146203_f(Math.max(1, s.welcomeMax));
        }

        // Only the first setup stamps openedAt and asks the server for a state. Later runs keep
        // the original time, so the 5-second no-answer timer is not restarted.
        if (openedAt == 0) {
            openedAt = System.currentTimeMillis();
            TpClient.ask();
        }
    }

    /**
     * Null-safe text read used while the fields do not exist yet.
     */
    private static String text(GuiTextField f) { return f == null ? "" : f.func_146179_b(); }

    /**
     * Builds a field at 0,0; textField moves it into place on every frame. The width is at least
     * 20 and the height 12, which matches the 12 px zone that textField registers.
     */
    private GuiTextField field(int width, int max, String text) {
        GuiTextField f = new GuiTextField(field_146289_q, 0, 0, Math.max(20, width), 12);
        f.func_146203_f(max);
        f.func_146180_a(text);
        return f;
    }

    /**
     * Recomputes the window and the column rectangles from the screen size on each frame. Example
     * with a 320 x 240 screen and maxWidth 500: w = min(500, 296) = 296 < 300, so w = max(200,
     * 314) = 314 and x0 = 3; dw = min(156, 153) = 153, dx = 160, lx = 7, lw = 149.
     */
    private void layout() {
        w = Math.min(ClientConfig.maxWidth, field_146294_l - 24);
        if (w < 300) w = Math.max(200, field_146294_l - 6);
        h = Math.min(ClientConfig.maxHeight, field_146295_m - 24);
        if (h < 200) h = Math.max(150, field_146295_m - 6);
        x0 = (field_146294_l - w) / 2;
        y0 = (field_146295_m - h) / 2;
        by = y0 + 22;
        bh = h - 22 - 22;
        dw = Math.min(DETAILS_W, w / 2 - 4);
        dx = x0 + w - dw - 4;
        lx = x0 + 4;
        lw = dx - 4 - lx;
    }

    /**
     * Returns a new array on each call, so callers cannot change the layout fields through it.
     */
    int[] bounds() { return new int[] {x0, y0, w, h}; }

    @Override
    public void func_73876_c() {
        long now = System.currentTimeMillis();
        // Re-asks the server while the window is open: every 1.5 s on the players tab, whose
        // requests count down, and every 5 s otherwise.
        if (now - TpClient.askedAt > (section == PLAYERS ? 1_500 : 5_000)) TpClient.ask();
        // Only the fields drawn in the last frame get this call.
        for (GuiTextField f : visibleFields) f.func_146178_a();

        State st = TpClient.state;
        // Field limits are applied again on each tick once a state with a positive nameMax has
        // arrived, so a later state with other limits takes effect without reopening.
        if (st != null && st.nameMax > 0) {
            nameField.func_146203_f(st.nameMax);
            createWelcomeField.func_146203_f(Math.max(1, st.welcomeMax));
            welcomeField.func_146203_f(Math.max(1, st.welcomeMax));
        }

        // TpClient.select is a one-shot request, marked used by setting it to "". Home ops H_GO
        // to H_CLEAR route it to the homes selection. A warp name not yet present in the state is
        // left pending and retried on the next tick.
        String sel = TpClient.select;
        if (sel == null || sel.isEmpty()) return;

        State s = TpClient.state;
        // A pending selection after a home action goes to the homes selection. Otherwise it is
        // applied only once the state contains that warp.
        if (TpClient.lastOp >= Proto.H_GO && TpClient.lastOp <= Proto.H_CLEAR) {
            homeSelected = sel;
            TpClient.select = "";
        } else if (s != null && s.warp(sel) != null) {
            selected = sel;
            TpClient.select = "";
            State.Warp w = s.warp(sel);
            // Switches to F_ALL if the current filter would hide the warp that was just selected,
            // so the selected row is visible.
            if (!passes(w, filter)) filter = F_ALL;
            // A successful W_CREATE while the create form is open closes the drawer and clears its
            // fields, so the next new warp starts empty.
            if (TpClient.lastOp == Proto.W_CREATE && drawer == CREATE) {
                closeDrawer();
                nameField.func_146180_a("");
                createWelcomeField.func_146180_a("");
            }
        }
    }

    @Override
    public boolean func_73868_f() { return false; }

    @Override
    public void func_146281_b() {
        // Stores the instance choices in the static fields, which the next GuiTeleport constructor
        // reads back, and removes the debug file if one was being written.
        Keyboard.enableRepeatEvents(false);
        lastSection = section;
        lastFilter = filter;
        lastHomeFilter = homeFilter;
        lastPlayerFilter = playerFilter;
        lastSelected = selected;
        lastHomeSelected = homeSelected;
        lastPlayerSelected = playerSelected;
        if (DEBUG != null) new File(DEBUG).delete();
    }

    /**
     * Returns to the parent screen. Without a parent it also calls func_71381_h.
     */
    private void close() {
        field_146297_k.func_147108_a(parent);
        if (parent == null) field_146297_k.func_71381_h();
    }

    /**
     * Always sets a null screen, whatever the parent. Package-private so other classes can call
     * it.
     */
    void closeAll() {
        field_146297_k.func_147108_a(null);
        field_146297_k.func_71381_h();
    }

    /**
     * Registers a clickable rectangle, cut to the clip area when one is set. For example, with a
     * clip from x 10 to 110, a zone at x 100 of width 20 is stored with width 10; a zone entirely
     * outside is not stored, so rows scrolled out of view cannot be clicked.
     */
    private void zone(String name, int x, int y, int w, int h, Runnable action) {
        if (clipX0 != Integer.MIN_VALUE) {
            int ax = Math.max(x, clipX0), ay = Math.max(y, clipY0);
            int bx = Math.min(x + w, clipX1), byy = Math.min(y + h, clipY1);
            if (bx <= ax || byy <= ay) return;
            x = ax; y = ay; w = bx - ax; h = byy - ay;
        }
        zones.add(new Zone(name, x, y, w, h, action));
    }

    /**
     * False while bars.busy(), so nothing lights up during a scroll-bar drag. Inside a clip, the
     * mouse must also be within the clip rectangle, so rows hidden by scrolling do not highlight.
     */
    private boolean hover(int x, int y, int w, int h) {
        if (bars.busy() || !Ui.in(mouseX, mouseY, x, y, w, h)) return false;
        return clipX0 == Integer.MIN_VALUE || Ui.in(mouseX, mouseY, clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0);
    }

    private void button(String name, int x, int y, int w, int h, String text, boolean enabled, Runnable action) {
        button(name, x, y, w, h, text, enabled, action, 0xFF5AA8FF);
    }

    /**
     * The red accent 0xFFFF8A7A selects a red base and a red hover colour; any other accent uses
     * the blue pair. A disabled button draws greyed and registers no zone, so a click on it goes
     * to whatever zone lies below.
     */
    private void button(String name, int x, int y, int w, int h, String text, boolean enabled, Runnable action, int color) {
        boolean hov = enabled && hover(x, y, w, h);
        int base = color == 0xFFFF8A7A ? 0xFF3F2626 : 0xFF26323F;
        int lit = color == 0xFFFF8A7A ? 0xFF8A3A3A : 0xFF3A5F8A;
        Ui.rect(x, y, x + w, y + h, !enabled ? 0xFF1C1C22 : hov ? lit : base);
        Ui.rect(x, y + h - 1, x + w, y + h, enabled ? color : 0xFF2A2A33);
        // The label is passed to Ui.trim with w - 4, then centred from its measured width.
        // Vertically, (h - 8) / 2 gives 3 px for a 15 px button.
        String t = Ui.trim(field_146289_q, text, w - 4);
        int tw = field_146289_q.func_78256_a(t);
        field_146289_q.func_78261_a(t, x + (w - tw) / 2, y + (h - 8) / 2, enabled ? 0xFFFFFFFF : 0xFF60606A);
        if (enabled) zone(name, x, y, w, h, action);
    }

    /**
     * Fixed 10 px high. Its hover fill is the chip colour's RGB with alpha 0x60, and the zone is
     * always registered.
     */
    private void chip(String name, int x, int y, int w, String text, int color, Runnable action) {
        boolean hov = hover(x, y, w, 10);
        Ui.rect(x, y, x + w, y + 10, hov ? 0x60000000 | (color & 0xFFFFFF) : 0x40000000);
        Ui.frame(x, y, x + w, y + 10, color);
        String t = Ui.trim(field_146289_q, text, w - 2);
        int tw = field_146289_q.func_78256_a(t);
        field_146289_q.func_78276_b(t, x + (w - tw) / 2, y + 1, hov ? 0xFFFFFFFF : color);
        zone(name, x, y, w, 10, action);
    }

    /**
     * Same as chip but draws an icon array centred with Ui.iconW and the array length.
     */
    private void chipIcon(String name, int x, int y, int w, String[] icon, int color, Runnable action) {
        boolean hov = hover(x, y, w, 10);
        Ui.rect(x, y, x + w, y + 10, hov ? 0x60000000 | (color & 0xFFFFFF) : 0x40000000);
        Ui.frame(x, y, x + w, y + 10, color);
        Ui.icon(icon, x + (w - Ui.iconW(icon)) / 2, y + (10 - icon.length) / 2, hov ? 0xFFFFFFFF : color);
        zone(name, x, y, w, 10, action);
    }

    /**
     * The zone covers the whole row of width w, so clicking the label toggles just like clicking
     * the box. A set value adds an inner square.
     */
    private void checkbox(String name, int x, int y, int w, String text, boolean value, boolean enabled, Runnable action) {
        boolean hov = enabled && hover(x, y, w, 10);
        Ui.frame(x, y + 1, x + 8, y + 9, enabled ? (hov ? 0xFFFFFFFF : 0xFF8A8A96) : 0xFF60606A);
        if (value) Ui.rect(x + 2, y + 3, x + 6, y + 7, enabled ? 0xFF7FE0A0 : 0xFF60606A);
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, text, w - 12), x + 12, y + 1,
                enabled ? (hov ? 0xFFFFFFFF : 0xFFD8D8DE) : 0xFF60606A);
        if (enabled) zone(name, x, y, w, 10, action);
    }

    /**
     * The segment that is already on shows no hover and registers no zone, so clicking the current
     * choice does nothing and sends no request.
     */
    private void segment(String name, int x, int y, int w, String text, boolean on, boolean enabled, Runnable action) {
        boolean hov = enabled && !on && hover(x, y, w, 13);
        Ui.rect(x, y, x + w, y + 13, on ? 0xFF26323F : hov ? 0xFF1F2630 : 0xFF18181E);
        if (on) Ui.rect(x, y + 12, x + w, y + 13, 0xFF5AA8FF);
        String t = Ui.trim(field_146289_q, text, w - 4);
        int tw = field_146289_q.func_78256_a(t);
        field_146289_q.func_78276_b(t, x + (w - tw) / 2, y + 3,
                on ? 0xFFFFFFFF : enabled ? 0xFF8A8A96 : 0xFF60606A);
        if (enabled && !on) zone(name, x, y, w, 13, action);
    }

    /**
     * Places the field at x, y on every frame. The grey hint shows only while the field is empty
     * and not focused.
     */
    private void textField(String name, GuiTextField f, int x, int y, String hint) {
        f.field_146209_f = x;
        f.field_146210_g = y;
        f.func_146194_f();
        if (f.func_146179_b().isEmpty() && !f.func_146206_l() && hint != null) {
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, hint, f.func_146200_o() - 6), x + 4, y + 2, 0xFF60606A);
        }
        // Inside a clip, a field whose 12 px row lies wholly above or below the clip is drawn but
        // not added to visibleFields and gets no zone, so it cannot take clicks while scrolled
        // away.
        if (clipX0 != Integer.MIN_VALUE && (y + 12 <= clipY0 || y >= clipY1)) return;
        visibleFields.add(f);
        // The empty action exists so that a click on the field stops the zone search there and
        // does not reach a row zone underneath.
        zone("field:" + name, x, y, f.func_146200_o(), 12, () -> {});
    }

    /**
     * Sets both the logical clip used by zone() and hover() and an OpenGL scissor box. The scissor
     * counts pixels from the bottom-left, so y is flipped: with factor f = 2 and a display height
     * of 480, a clip at y 50 with h 100 gives a scissor y of 480 - 300 = 180.
     */
    private void clip(int x, int y, int w, int h) {
        clipX0 = x; clipY0 = y; clipX1 = x + w; clipY1 = y + h;
        int f = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d).func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x * f, field_146297_k.field_71440_d - (y + h) * f, Math.max(0, w * f), Math.max(0, h * f));
    }

    private void unclip() {
        clipX0 = Integer.MIN_VALUE;
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * Two-step confirmation when ClientConfig.confirm is on. The first call stores the key and
     * returns false; a second call with the same key within 4 s clears it and returns true.
     * Example: click at t = 0, then at t = 2.5 s, and the action runs; a second click at t = 5 s
     * only starts a new wait.
     */
    private boolean confirmed(String key) {
        if (!ClientConfig.confirm) return true;
        long now = System.currentTimeMillis();
        if (key.equals(confirm) && now - confirmAt < 4_000) {
            confirm = null;
            return true;
        }
        confirm = key;
        confirmAt = now;
        return false;
    }

    /**
     * The same test without side effects, used while drawing to swap a button's label and colour
     * during the wait.
     */
    private boolean asking(String key) {
        return key.equals(confirm) && System.currentTimeMillis() - confirmAt < 4_000;
    }

    /**
     * Draws the rows clipped with the stored offset, then takes the content height returned by
     * rows.draw and clamps the offset. Example: content 300 and height 120 give max 180; a stored
     * 250 is lowered to 180, which takes effect on the next frame.
     */
    private void scrolled(int page, int x, int y, int w, int h, Rows rows) {
        if (h <= 0) return;
        int s = scroll.getOrDefault(page, 0);
        clip(x, y, w, h);
        int full = rows.draw(y - s);
        unclip();

        int max = Math.max(0, full - h);
        // Only lowers an offset that is too large. It never moves a list to the top, so the filter
        // and sort handlers reset their page to 0 themselves.
        if (s > max) scroll.put(page, max);
        if (Ui.in(mouseX, mouseY, x, y, w, h)) {
            scrollPage = page;
            scrollMax = max;
        }
        // When bars.draw returns true, a zone over ScrollBars.zone(...) is added whose action
        // hands the press y to bars.press.
        if (bars.draw(page, x, y, w, h, full, Math.min(s, max), mouseX, mouseY)) {
            int[] z = ScrollBars.zone(x, y, w, h);
            zone("scroll:" + page, z[0], z[1], z[2], z[3], () -> bars.press(page, pressY));
        }
    }

    /**
     * Draws text wrapped to width, 10 px per line, and returns the y below the last drawn line. A
     * positive limit stops before a line whose bottom (y + 9) would pass it: from y 100 with limit
     * 125, lines go at 100 and 110, the one at 120 stops, and 120 is returned. A limit of 0 means
     * no limit.
     */
    private int wrap(String text, int x, int y, int width, int color, int limit) {
        for (Object line : field_146289_q.func_78271_c(text, width)) {
            if (limit > 0 && y + 9 > limit) break;
            field_146289_q.func_78276_b((String) line, x, y, color);
            y += 10;
        }
        return y;
    }

    /**
     * Opening the page that is already open closes it instead, so each drawer button works as a
     * toggle. drawerWarp captures the selected warp, and the forms keep working on that warp even
     * if the list selection changes later.
     */
    private void openDrawer(int page) {
        if (drawerOpen && drawer == page) {
            closeDrawer();
            return;
        }
        // The slide restarts only when coming from closed. Switching pages while open keeps anim
        // at its current value, so the panel does not jump.
        if (!drawerOpen) drawerAt = ClientConfig.animate ? System.currentTimeMillis() : 0;
        drawerOpen = true;
        drawer = page;
        drawerShown = page;
        // Focus is cleared first; the page set-up below may then focus a field of its own.
        drawerWarp = selected;
        unfocus();

        State s = TpClient.state;
        State.Warp sw = s != null && selected != null ? s.warp(selected) : null;
        if (page == WELCOME && sw != null) {
            welcomeField.func_146180_a(sw.welcome);
            welcomeField.func_146195_b(true);
        } else if (page == CREATE) {
            nameField.func_146195_b(true);
            if (s != null) {
                boolean canPub = s.w(Proto.W_R_CREATE_PUBLIC), canPriv = s.w(Proto.W_R_CREATE_PRIVATE);
                // With both create rights the previous choice is kept. With only the public right
                // it becomes true, and without the public right it becomes false.
                createPublic = canPub && (!canPriv || createPublic);
            }
        } else if (page == AUTO) {
            autoField.func_146180_a("");
        } else if (page == GIVE) {
            giveField.func_146180_a("");
            giveDirect = false;
            giveForce = false;
        }
    }

    /**
     * Leaves drawerShown as it is, so the panel keeps drawing while it slides out. func_73863_a
     * sets it to NONE once anim reaches 0.
     */
    private void closeDrawer() {
        if (drawerOpen) {
            drawerOpen = false;
            drawerAt = ClientConfig.animate ? System.currentTimeMillis() : 0;
            drawer = NONE;
            unfocus();
        }
    }

    /**
     * Fixed order: the key handler gives keys to the first focused field in this order.
     */
    private GuiTextField[] fields() {
        return new GuiTextField[] {searchField, nameField, createWelcomeField, welcomeField,
                accessField, giveField, homeAccessField, autoField};
    }

    private void unfocus() {
        for (GuiTextField f : fields()) if (f != null) f.func_146195_b(false);
    }

    /**
     * Evaluates one warp against a filter value; drawWarps also calls it for every value to fill
     * the counts. F_INVITED leaves out the player's own warps even when they carry an invite or
     * group flag.
     */
    private boolean passes(State.Warp w, int f) {
        switch (f) {
            case F_MINE: return w.is(Proto.WF_MINE);
            case F_FAV: return w.is(Proto.WF_FAVORITE);
            case F_INVITED: return !w.is(Proto.WF_MINE) && (w.is(Proto.WF_INVITED) || w.is(Proto.WF_GROUP));
            default: return true;
        }
    }

    /** Distance in blocks to a warp, or {@code -1} when it is in another world or there is no player. */
    private double distance(String world, boolean same, int x, int z) {
        // Returns -1 when the caller says the spot is in another world or there is no player
        // entity. Only x and z count, measured to the block centre: a warp at 10, -5 with the
        // player at 10.5, 3.5 gives dx 0 and dz -8, so 8 blocks.
        if (!same || field_146297_k.field_71439_g == null) return -1;
        double ddx = x + 0.5 - field_146297_k.field_71439_g.field_70165_t;
        double ddz = z + 0.5 - field_146297_k.field_71439_g.field_70161_v;
        return Math.sqrt(ddx * ddx + ddz * ddz);
    }

    private List<State.Warp> shownWarps(State s) {
        // The search text is lower-cased with Locale.ROOT, and a warp passes when its name or
        // owner contains it.
        String q = searchField.func_146179_b().trim().toLowerCase(Locale.ROOT);
        List<State.Warp> out = new ArrayList<>();
        for (State.Warp w : s.warps) {
            if (!passes(w, filter)) continue;
            if (!q.isEmpty()
                    && !w.name.toLowerCase(Locale.ROOT).contains(q)
                    && !w.owner.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(w);
        }
        Comparator<State.Warp> byName = Comparator.comparing(w -> w.name.toLowerCase(Locale.ROOT));
        Comparator<State.Warp> order;
        // Popular order sorts on negative visits, so more visits come first, with ties broken by
        // name.
        if (sort == SORT_POPULAR) {
            order = Comparator.comparingInt((State.Warp w) -> -w.visits).thenComparing(byName);
        } else if (sort == SORT_NEAR) {
            // Near order turns an unknown distance (-1) into Double.MAX_VALUE, so warps in other
            // worlds sink below every measured one and are sorted by name among themselves.
            order = Comparator.comparingDouble((State.Warp w) -> {
                double d = distance(w.world, w.is(Proto.WF_SAME_WORLD), w.x, w.z);
                return d < 0 ? Double.MAX_VALUE : d;
            }).thenComparing(byName);
        } else {
            order = byName;
        }
        // Warps with WF_FAVORITE, the same bit F_FAV filters on, always lead, whatever the chosen
        // order.
        out.sort(Comparator.<State.Warp>comparingInt(w -> w.is(Proto.WF_FAVORITE) ? 0 : 1).thenComparing(order));
        return out;
    }

    /**
     * Any filter other than F_FAV and F_INVITED lets every home pass, including F_MINE, which the
     * homes tab never offers.
     */
    private boolean homePasses(State.HomeRef r, int f) {
        switch (f) {
            case F_FAV: return r.is(Proto.HF_FAVORITE);
            case F_INVITED: return r.is(Proto.HF_INVITED);
            default: return true;
        }
    }

    /**
     * Unlike warps, the search matches the owner name only.
     */
    private List<State.HomeRef> shownHomes(State s) {
        String q = searchField.func_146179_b().trim().toLowerCase(Locale.ROOT);
        List<State.HomeRef> out = new ArrayList<>();
        for (State.HomeRef r : s.homes) {
            if (!homePasses(r, homeFilter)) continue;
            if (!q.isEmpty() && !r.owner.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(r);
        }
        // HF_FAVORITE, the F_FAV bit for homes, leads; the rest are ordered by owner.
        out.sort(Comparator.<State.HomeRef>comparingInt(r -> r.is(Proto.HF_FAVORITE) ? 0 : 1)
                .thenComparing(r -> r.owner.toLowerCase(Locale.ROOT)));
        return out;
    }

    /**
     * Draws one frame. Per-frame lists are cleared first, layout() runs again so a resize takes
     * effect at once, the section and then the drawer are drawn, and the tooltip is drawn last so
     * it covers everything.
     */
    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        mouseX = mx;
        mouseY = my;
        bars.frame(my, Mouse.isButtonDown(0));
        // Zones, visible fields and the tooltip are rebuilt from scratch on every frame, so a
        // click always acts on what was just drawn.
        zones.clear();
        visibleFields.clear();
        tooltip.clear();
        scrollPage = -1;
        long now = System.currentTimeMillis();
        // at goes from 0 to 1 over SLIDE_MS and stays at 1 after that. Ui.ease reshapes it, and
        // while closing 1 minus that value is used, so anim falls from 1 to 0.
        float at = Math.min(1f, (now - drawerAt) / (float) SLIDE_MS);
        anim = drawerOpen ? Ui.ease(at) : 1f - Ui.ease(at);
        // Once a closing drawer has fully left, drawerShown becomes NONE and drawDrawer stops
        // being called.
        if (!drawerOpen && anim <= 0f) drawerShown = NONE;
        // Needed before anything is drawn, because every helper reads the layout fields.
        layout();

        Ui.rect(0, 0, field_146294_l, field_146295_m, 0x90000000);
        Ui.rect(x0, y0, x0 + w, y0 + h, 0xf0141419);
        Ui.frame(x0, y0, x0 + w, y0 + h, 0xff26262e);
        Ui.rect(x0, y0, x0 + w, y0 + 1, 0xff34343f);

        State s = TpClient.state;
        drawHeader(s);
        // A missing state or a version other than VERSION shows the waiting text instead of a
        // section.
        if (s == null || s.version != Proto.VERSION) {
            drawWaiting(s);
        } else if (section == WARPS) {
            drawWarps(s);
        } else if (section == HOMES) {
            drawHomes(s);
        } else {
            drawPlayers(s);
        }
        // The drawer is drawn after the section, so its zones are added last and win clicks, and
        // removeZonesUnder can cut the section zones beneath it.
        if (s != null && s.version == Proto.VERSION && anim > 0f && drawerShown != NONE) drawDrawer(s);
        // The tooltip is drawn at the mouse position with the lines gathered by all helpers during
        // this frame.
        if (!tooltip.isEmpty()) {
            drawHoveringText(tooltip, mx, my, field_146289_q);
            GL11.glDisable(GL11.GL_LIGHTING);
        }
        debug(s);
    }

    /**
     * Title, tabs, the optional back button, help and close. The help and close buttons are
     * anchored to the right edge, the tabs follow the title text.
     */
    private void drawHeader(State s) {
        // title
        Ui.icon(Ui.PIN, x0 + 7, y0 + 6, 0xff5aa8ff);
        field_146289_q.func_78261_a("Телепорт", x0 + 16, y0 + 6, 0xffffffff);

        // Section tabs next to the title.
        int tx = x0 + 16 + 6 + field_146289_q.func_78256_a("Телепорт") + 8;
        String[] names = {"Варпы", "Дома", "Игроки"};
        for (int i = 0; i < 3; i++) {
            int tw = field_146289_q.func_78256_a(names[i]) + 14;
            final int index = i;
            // Switching tab also closes the drawer and clears confirm, so a half-confirmed delete
            // cannot carry over to another section.
            segment("section:" + i, tx, y0 + 4, tw, names[i], section == i, true, () -> {
                section = index;
                closeDrawer();
                confirm = null;
            });
            tx += tw + 2;
        }

        // back-to-caller button (only when the server offers it)
        int hx = x0 + w - 28;
        if (s != null && s.version == Proto.VERSION && s.backOn()) {
            drawBack(s, tx + 6, hx - 4);
        }
        // help "?" button - what this window does and how to use it
        boolean hov = hover(hx, y0 + 5, 11, 11);
        Ui.rect(hx, y0 + 5, hx + 11, y0 + 16, hov ? 0xff3a5f8a : 0xff26323f);
        Ui.frame(hx, y0 + 5, hx + 11, y0 + 16, hov ? 0xffffffff : 0xff5aa8ff);
        field_146289_q.func_78276_b("?", hx + 3, y0 + 7, 0xffffffff);
        // The empty action consumes clicks on the help button, which only serves its hover
        // tooltip.
        zone("help", hx, y0 + 5, 11, 11, () -> {});
        if (hov) {
            for (String line : section == WARPS ? HELP_WARPS : section == HOMES ? HELP_HOMES : HELP_PLAYERS) {
                tooltip.addAll(field_146289_q.func_78271_c(line, 250));
            }
            if (s != null && s.version == Proto.VERSION && s.backOn()) {
                tooltip.addAll(field_146289_q.func_78271_c(
                        "§eНазад§f (вверху) - вернуться туда, откуда вас телепортировали, или на место гибели (/back Essentials).",
                        250));
            }
            if (s != null && section != PLAYERS) {
                // Warps show the timers note followed by the fees note, if any; homes show the
                // home note. The players tab gets no extra note.
                String note = section == WARPS ? s.timersNote + (s.feesNote.isEmpty() ? "" : " " + s.feesNote)
                                           : s.homeNote;
                if (!note.trim().isEmpty()) {
                    tooltip.addAll(field_146289_q.func_78271_c("§6" + note.trim(), 250));
                }
            }
        }
        // close "x"
        boolean hovX = hover(x0 + w - 14, y0 + 5, 10, 10);
        Ui.icon(Ui.CROSS, x0 + w - 12, y0 + 7, hovX ? 0xffffffff : 0xff8a8a96);
        zone("close", x0 + w - 14, y0 + 5, 10, 10, this::close);

        Ui.rect(x0 + 1, y0 + 20, x0 + w - 1, y0 + 21, 0xff22222a);
    }

    private static final String[] HELP_WARPS = {
            "§lВарпы §7(MyWarp)",
            "§eКлик§f по строке - выбрать, §eдвойной клик§f или §eEnter§f - телепорт.",
            "§eНедавние§f - полоса над списком: варпы, куда вы ходили (через окно и /warp), клик - телепорт.",
            "§eЗвёздочка§f - в избранное: избранные всегда сверху и в фильтре «Избранные». Хранится на сервере у вас.",
            "§aЗелёные§f - публичные (видят все), §bголубые§f с замком - приватные (только вы, приглашённые и персонал).",
            "§6Мои§f - ваши варпы: публичный или приватный, приветствие, доступ (игроки и группы), "
                    + "перенос на место, где вы стоите, передача, удаление.",
            "§6Лимиты§f внизу - сколько варпов можно иметь (их задаёт MyWarp по рангу).",
            "§7Всё выполняет сам MyWarp: его права, лимиты и проверки."};

    private static final String[] HELP_HOMES = {
            "§lДома §7(MyHome)",
            "У каждого игрока один дом. §eДомой§f - телепорт в свой дом.",
            "§6Публичный§f дом могут посетить все, §6приватный§f - только приглашённые.",
            "Ниже - дома других игроков, куда вам можно: публичные и те, куда вас пригласили.",
            "§7Всё выполняет сам MyHome: его права и проверки."};

    private static final String[] HELP_PLAYERS = {
            "§lИгроки §7(запросы на телепорт, Essentials)",
            "Выберите игрока: §eПопроситься к игроку§f (/tpa) - вы переместитесь к нему, "
                    + "§eПозвать к себе§f (/tpahere) - он к вам. Он должен согласиться.",
            "Запрос к вам - полосой сверху списка с кнопками §aПринять§f и §cОтклонить§f; "
                    + "с FineNotifications ещё и карточкой «Запрос»: §eY§f - да, §eN§f - нет.",
            "Запрос живёт ограниченное время, новый запрос заменяет старый.",
            "§eАвтопринятие§f - запросы игроков из вашего списка (и тимметов, если отмечено) "
                    + "принимаются сами, без вопроса. Приглашения «к себе» - только если отмечено отдельно.",
            "§7Всё выполняет сам Essentials: его права, игнор-листы и проверки."};

    /**
     * Fallback text when there is no usable state. A non-null state reaches here only with the
     * wrong version. Otherwise the text depends on TpClient.serverHas and on whether 5000 ms have
     * passed since openedAt.
     */
    private void drawWaiting(State s) {
        String text;
        if (s != null) {
            text = "На сервере другая версия FineTeleport: обновите клиент через лаунчер.";
        } else if (!TpClient.serverHas) {
            text = "На этом сервере нет FineTeleport.";
        } else if (System.currentTimeMillis() - openedAt > 5000) {
            text = "Сервер не ответил. Попробуйте открыть окно ещё раз.";
        } else {
            text = "Спрашиваем сервер...";
        }
        wrap(text, x0 + 10, y0 + 32, w - 20, 0xff8a8a96, 0);
    }

    /**
     * The warps tab. When s.warpsOn() is false only a notice and the bottom bar are drawn. The
     * selection is dropped if the warp no longer exists.
     */
    private void drawWarps(State s) {
        if (!s.warpsOn()) {
            wrap(s.woff.isEmpty()
                    ? "\u0412\u0430\u0440\u043f\u043e\u0432 \u043d\u0430 \u044d\u0442\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u043d\u0435\u0442."
                    : s.woff, x0 + 10, y0 + 32, this.w - 20, -7697770, 0);
            drawBottom(s);
            return;
        }
        if (selected != null && s.warp(selected) == null) {
            selected = null;
        }
        textField("search", searchField, lx, by,
                "\u043f\u043e\u0438\u0441\u043a \u043f\u043e \u0438\u043c\u0435\u043d\u0438 \u0438 \u0432\u043b\u0430\u0434\u0435\u043b\u044c\u0446\u0443");
        // the sort button cycles: by name, by visits, by distance
        String[] sorts = {"\u0410-\u042f", "\u041f\u043e\u043f\u0443\u043b.", "\u0420\u044f\u0434\u043e\u043c"};
        int sw = 54;
        // The sort button is drawn by hand rather than through button(), with a 54 px width that
        // the search field leaves free.
        boolean hovS = hover(lx + lw - sw, by, sw, 12);
        Ui.rect(lx + lw - sw, by, lx + lw, by + 12, hovS ? -12951670 : -14273985);
        String st = sorts[sort];
        field_146289_q.func_78276_b(st, lx + lw - sw + (sw - field_146289_q.func_78256_a(st)) / 2, by + 2, -1);
        // Cycling the sort resets scroll page 100 so the reordered list starts at the top.
        zone("sort", lx + lw - sw, by, sw, 12, () -> {
            sort = (sort + 1) % 3;
            scroll.put(100, 0);
        });
        if (hovS) {
            tooltip.add("\u041f\u043e\u0440\u044f\u0434\u043e\u043a: \u043f\u043e \u0438\u043c\u0435\u043d\u0438, \u043f\u043e \u043f\u043e\u0441\u0435\u0449\u0435\u043d\u0438\u044f\u043c, \u043f\u043e \u0440\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u044e");
            tooltip.add("\u00a77\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u044b\u0435 \u0432\u0441\u0435\u0433\u0434\u0430 \u0441\u0432\u0435\u0440\u0445\u0443.");
        }
        // Counts are taken over all warps, not over the searched list, so the filter labels do not
        // change while typing.
        int[] counts = new int[4];
        for (State.Warp w : s.warps) {
            for (int f = 0; f < 4; f++) {
                if (passes(w, f)) {
                    counts[f]++;
                }
            }
        }
        String[] names = {"\u0412\u0441\u0435", "\u041c\u043e\u0438",
                "\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u044b\u0435",
                "\u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f"};
        int fx = lx;
        int fy = by + 16;
        for (int f = 0; f < 4; f++) {
            String label = names[f] + " " + counts[f];
            int fw = field_146289_q.func_78256_a(label) + 8;
            // Only this filter's own width is checked. Its name is cut to at most four characters,
            // and the shortened segment may still run past the list edge.
            if (fx + fw > lx + lw) {
                // not enough width: the name is cut to four letters
                label = names[f].substring(0, Math.min(4, names[f].length())) + " " + counts[f];
                fw = field_146289_q.func_78256_a(label) + 8;
            }
            int index = f;
            segment("filter:" + f, fx, fy, fw, label, filter == f, true, () -> {
                filter = index;
                scroll.put(100, 0);
            });
            fx += fw + 2;
        }
        // The list area starts 33 px below the top: the search row at by, the filter row at by +
        // 16 (13 px high), then a gap.
        int ly = by + 33;
        ly = drawRecents(s, ly);
        // the invitation to a warp, with a button to accept it
        if (!s.offerWarp.isEmpty()) {
            Ui.rect(lx, ly, lx + lw, ly + 24, 1077579230);
            wrap(s.offerFrom
                    + " \u043f\u0440\u0435\u0434\u043b\u0430\u0433\u0430\u0435\u0442 \u0432\u0430\u043c \u0432\u0430\u0440\u043f \u00ab"
                    + s.offerWarp + "\u00bb", lx + 4, ly + 2, lw - 70, -1, ly + 22);
            if (s.w(Proto.W_R_ACCEPT)) {
                chip("accept", lx + lw - 62, ly + 7, 58, "\u041f\u0440\u0438\u043d\u044f\u0442\u044c", -8396640,
                        () -> TpClient.act(Proto.W_ACCEPT, "", "", 0));
            }
            ly += 27;
        }
        if (!s.w(Proto.W_R_LIST) && !s.w(Proto.W_R_ACCESS_ALL)) {
            field_146289_q.func_78276_b(Ui.trim(field_146289_q,
                    "\u0411\u0435\u0437 \u043f\u0440\u0430\u0432\u0430 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a - \u0442\u043e\u043b\u044c\u043a\u043e \u0432\u0430\u0448\u0438.",
                    lw), lx, ly, -10461078);
            ly += 11;
        }
        // rowKeys follows the filtered, sorted list, so the arrow keys and Enter in the search
        // field go in the order shown.
        List<State.Warp> list = shownWarps(s);
        rowKeys.clear();
        for (State.Warp w : list) {
            rowKeys.add(w.name);
        }
        int listH = by + bh - ly;
        Ui.rect(lx, ly, lx + lw, ly + listH, 805306368);
        if (list.isEmpty()) {
            String empty = s.warps.isEmpty()
                    ? "\u0412\u0430\u0440\u043f\u043e\u0432 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442."
                    : !searchField.func_146179_b().trim().isEmpty()
                    ? "\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e."
                    : filter == F_MINE ? "\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0432\u0430\u0440\u043f\u043e\u0432."
                    : filter == F_FAV
                    ? "\u041e\u0442\u043c\u0435\u0442\u044c\u0442\u0435 \u0432\u0430\u0440\u043f\u044b \u0437\u0432\u0451\u0437\u0434\u043e\u0447\u043a\u043e\u0439."
                    : filter == F_INVITED
                    ? "\u0412\u0430\u0441 \u043d\u0438\u043a\u0443\u0434\u0430 \u043d\u0435 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0430\u043b\u0438."
                    : "\u041f\u0443\u0441\u0442\u043e.";
            field_146289_q.func_78276_b(empty, lx + 6, ly + 5, -7697770);
        } else {
            int top = ly;
            // The callback draws only visible rows but always returns the full height, list size
            // times ROW_H, such as 360 for 30 warps, so the scroll bar knows the whole length.
            scrolled(100, lx, ly, lw, listH, y -> {
                int yy = y;
                for (State.Warp warp : list) {
                    // only the rows that are in sight are drawn
                    if (yy + ROW_H >= top && yy < top + listH) {
                        warpRow(s, warp, yy);
                    }
                    yy += ROW_H;
                }
                return yy - y;
            });
        }
        drawWarpDetails(s);
        drawBottom(s);
    }

    /**
     * The back button goes at the right end of the span from left to right. Its full width is 14 +
     * label width + 5, and it falls back to a 13 px arrow-only button when the span is too narrow.
     */
    private void drawBack(State s, int left, int right) {
        String label = "\u041d\u0430\u0437\u0430\u0434";
        int full = 14 + field_146289_q.func_78256_a(label) + 5;
        // too narrow for the label: only the arrow is shown
        boolean compact = right - left < full;
        int bw = compact ? 13 : full;
        int bh = 13;
        int bx = right - bw;
        int byy = y0 + 4;
        // If even the compact button does not fit, nothing is drawn and no zone is added.
        if (bx < left) {
            return;
        }
        // The button is usable only when s.b holds for both Proto.B_RIGHT and Proto.B_HAS; B_DEATH
        // changes its underline and caption colour.
        boolean may = s.b(Proto.B_RIGHT);
        boolean has = s.b(Proto.B_HAS);
        boolean death = s.b(Proto.B_DEATH);
        boolean busy = TpClient.busy();
        boolean usable = may && has;
        boolean hov = hover(bx, byy, bw, bh);
        Ui.rect(bx, byy, bx + bw, byy + bh, !usable ? -14935006 : hov && !busy ? -12951670 : -14273985);
        Ui.rect(bx, byy + bh - 1, bx + bw, byy + bh, !usable ? -14013901 : death ? -30086 : -10835713);
        int color = usable ? -1 : -10461078;
        Ui.icon(Ui.LEFT, bx + 5, byy + 4, color);
        if (!compact) {
            field_146289_q.func_78276_b(label, bx + 12, byy + 3, color);
        }
        // An unusable or busy back button still gets a no-op zone, so a click on it does not fall
        // through to anything behind it.
        if (usable && !busy) {
            zone("back", bx, byy, bw, bh, () -> TpClient.act(Proto.B_BACK, "", "", 0));
        } else {
            zone("back:off", bx, byy, bw, bh, () -> {});
        }
        // The distance is measured only when a point exists, and only when its world name equals
        // s.world; otherwise it stays -1.
        double d = has ? distance(s.bWorld, s.bWorld.equals(s.world), s.bx, s.bz) : -1.0;
        // to the left of the button: where the return leads
        if (usable) {
            // The caption gives the rounded distance in metres, or the world name when the
            // distance is unknown, and is drawn only if it fits left of the button without
            // crossing left.
            String cap = (death ? "\u0433\u0438\u0431\u0435\u043b\u044c, " : "")
                    + (d >= 0.0 ? Math.round(d) + " \u043c" : s.bWorld);
            int cw = field_146289_q.func_78256_a(cap);
            if (bx - 4 - cw >= left) {
                field_146289_q.func_78276_b(cap, bx - 4 - cw, byy + 3, death ? -25457 : -7697770);
            }
        }
        if (hov) {
            List<String> tip = new ArrayList<>();
            tip.add("\u00a7f\u041d\u0430\u0437\u0430\u0434 \u00a77- /back");
            if (has) {
                String where = "\u00a7f" + s.bWorld + ": " + s.bx + " " + s.by + " " + s.bz + (d >= 0.0
                        ? " \u00a78(" + Math.round(d) + " \u043c)"
                        : s.bWorld.equals(s.world) ? ""
                        : " \u00a78(\u0434\u0440\u0443\u0433\u043e\u0439 \u043c\u0438\u0440)");
                tip.add((death ? "\u00a7c\u043c\u0435\u0441\u0442\u043e \u0433\u0438\u0431\u0435\u043b\u0438\u00a77: "
                        : "\u00a77\u0442\u0443\u0434\u0430, \u043e\u0442\u043a\u0443\u0434\u0430 \u0432\u0430\u0441 \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u0430\u043b\u0438: ")
                        + where);
            } else {
                tip.add("\u00a77\u041d\u0435\u043a\u0443\u0434\u0430 \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0442\u044c\u0441\u044f: \u043c\u0435\u0441\u0442\u043e \u0437\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u0435\u0442\u0441\u044f, \u043a\u043e\u0433\u0434\u0430 \u0432\u0430\u0441 \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442\u0438\u0440\u0443\u044e\u0442"
                        + (s.b(Proto.B_ONDEATH)
                        ? " \u0438\u043b\u0438 \u043a\u043e\u0433\u0434\u0430 \u0432\u044b \u0433\u0438\u0431\u043d\u0435\u0442\u0435."
                        : "."));
            }
            if (!may) {
                tip.add("\u00a7c" + (s.bNoRight.isEmpty()
                        ? "\u041d\u0435\u0442 \u043f\u0440\u0430\u0432\u0430 \u043d\u0430 /back." : s.bNoRight));
            } else {
                if (!s.bNote.isEmpty()) {
                    tip.add("\u00a76" + s.bNote);
                }
                if (!s.b(Proto.B_ONDEATH)) {
                    tip.add("\u00a78\u041c\u0435\u0441\u0442\u043e \u0433\u0438\u0431\u0435\u043b\u0438 \u043d\u0435 \u0437\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u0435\u0442\u0441\u044f (\u043d\u0435\u0442 \u043f\u0440\u0430\u0432\u0430 essentials.back.ondeath).");
                }
            }
            for (String line : tip) {
                tooltip.addAll(field_146289_q.func_78271_c(line, 240));
            }
        }
    }

    /** how long ago, in words. */
    private static String ago(int seconds) {
        // Turns seconds into a short relative time, with the unit chosen by thresholds and integer
        // division: 59 s gives the just-now text, 119 s gives 1 minute, 7200 s gives 2 hours and
        // 90000 s gives 1 day.
        if (seconds < 60) {
            return "\u0442\u043e\u043b\u044c\u043a\u043e \u0447\u0442\u043e";
        }
        if (seconds < 3600) {
            return seconds / 60 + " \u043c\u0438\u043d \u043d\u0430\u0437\u0430\u0434";
        }
        if (seconds < 86400) {
            return seconds / 3600 + " \u0447 \u043d\u0430\u0437\u0430\u0434";
        }
        return seconds / 86400 + " \u0434\u043d. \u043d\u0430\u0437\u0430\u0434";
    }

    /** recently visited warps, as framed tags above the list; returns the y below them. */
    private int drawRecents(State s, int ly) {
        // Shown only when s.w(Proto.W_R_WARP) holds, there are recents, and the search box is
        // blank. Otherwise ly comes back unchanged.
        if (s.w(Proto.W_R_WARP) && !s.recents.isEmpty() && searchField.func_146179_b().trim().isEmpty()) {
            // Recents that do not match a warp in the current list are skipped. If none remain the
            // strip is left out and ly comes back unchanged.
            List<State.Warp> warps = new ArrayList<>();
            List<Integer> ages = new ArrayList<>();
            for (State.Recent r : s.recents) {
                State.Warp w = s.warp(r.name);
                if (w != null) {
                    warps.add(w);
                    ages.add(r.age);
                }
            }
            if (warps.isEmpty()) {
                return ly;
            }
            String label = "\u041d\u0435\u0434\u0430\u0432\u043d\u0438\u0435";
            int x0r = lx + field_146289_q.func_78256_a(label) + 6;
            field_146289_q.func_78276_b(label, lx + 1, ly + 1, -7697770);
            int cx = x0r;
            int cy = ly;
            int rows = 1;
            // the ages were counted when the state arrived
            int elapsed = (int) ((System.currentTimeMillis() - s.receivedAt) / 1000L);
            for (int i = 0; i < warps.size(); i++) {
                State.Warp w = warps.get(i);
                boolean pub = w.is(Proto.WF_PUBLIC);
                String t = Ui.trim(field_146289_q, w.name, 84);
                // Chip width is the trimmed name plus 8 px padding, plus 7 px for the lock icon on
                // private warps.
                int cw = field_146289_q.func_78256_a(t) + 8 + (pub ? 0 : 7);
                // A chip that does not fit moves to a second line. The strip stops on the second
                // line, or when a chip does not fit even at the start of a line, so it never takes
                // more than two lines.
                if (cx + cw > lx + lw) {
                    // not enough width: a second line, if there is room
                    if (rows == 2 || cx == x0r) {
                        break;
                    }
                    rows++;
                    cx = x0r;
                    cy += 12;
                }
                int color = pub ? -8396640 : -6305537;
                boolean hov = hover(cx, cy, cw, 10);
                Ui.rect(cx, cy, cx + cw, cy + 10, hov ? 0x60000000 | color & 0xffffff : 1073741824);
                Ui.frame(cx, cy, cx + cw, cy + 10, color);
                field_146289_q.func_78276_b(t, cx + 4, cy + 1, hov ? -1 : color);
                if (!pub) {
                    Ui.icon(Ui.LOCK, cx + 4 + field_146289_q.func_78256_a(t) + 2, cy + 2, hov ? -1 : color);
                }
                String name = w.name;
                // A single click on a recent teleports at once, unless a request is in flight, and
                // also selects that warp.
                zone("recent:" + name, cx, cy, cw, 10, () -> {
                    if (!TpClient.busy()) {
                        selected = name;
                        confirm = null;
                        TpClient.act(Proto.W_GO, name, "", 0);
                    }
                });
                if (hov) {
                    tooltip.add("\u00a7f" + name);
                    tooltip.add("\u00a77" + (pub ? "\u00a7a\u043f\u0443\u0431\u043b\u0438\u0447\u043d\u044b\u0439"
                            : "\u00a7b\u043f\u0440\u0438\u0432\u0430\u0442\u043d\u044b\u0439")
                            + "\u00a77, \u0432\u043b\u0430\u0434\u0435\u043b\u0435\u0446 "
                            + (w.is(Proto.WF_MINE) ? "\u0432\u044b" : w.owner));
                    tooltip.add("\u00a77" + w.world + ": " + w.x + ", " + w.y + ", " + w.z
                            + coordsTail(w.world, w.is(Proto.WF_SAME_WORLD), w.x, w.z));
                    tooltip.add("\u00a77\u0431\u044b\u043b\u0438 \u0442\u0430\u043c "
                            + ago(ages.get(i) + elapsed));
                    tooltip.add("\u00a78\u043a\u043b\u0438\u043a - \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442");
                }
                cx += cw + 3;
            }
            return ly + rows * 12 + 2;
        }
        return ly;
    }

    /**
     * One list row. The row zone starts at lx + 12 so the star column has its own zone; a single
     * click selects and a double click runs go().
     */
    private void warpRow(State s, State.Warp w, int y) {
        boolean sel = w.name.equals(selected);
        boolean hov = hover(lx, y, lw - 3, 12);
        if (sel) {
            Ui.rect(lx, y, lx + lw - 3, y + 12, 1614450142);
        } else if (hov) {
            Ui.rect(lx, y, lx + lw - 3, y + 12, 553648127);
        }
        String name = w.name;
        // The row zone is added before the star zone and does not overlap it.
        zone("row:" + name, lx + 12, y, lw - 15, 12, () -> clickRow(name, () -> go(name)));
        boolean star = w.is(Proto.WF_FAVORITE);
        boolean hovStar = hover(lx + 1, y, 11, 12);
        Ui.icon(Ui.STAR, lx + 3, y + 2, star ? -11699 : hovStar ? -4144952 : -12829626);
        // Sends A_ON to add the star and 0 to remove it; the key carries the "w:" prefix.
        zone("star:" + name, lx + 1, y, 11, 12, () -> TpClient.act(Proto.FAVORITE, "w:" + name, "", star ? 0 : Proto.A_ON));
        boolean pub = w.is(Proto.WF_PUBLIC);
        // the column to the right is in line with the sort
        String right;
        if (sort == SORT_NEAR) {
            double d = distance(w.world, w.is(Proto.WF_SAME_WORLD), w.x, w.z);
            right = d < 0.0 ? w.world : Math.round(d) + " \u043c";
        } else if (sort == SORT_POPULAR) {
            right = String.valueOf(w.visits);
        } else {
            right = w.is(Proto.WF_MINE) ? "\u0432\u044b" : w.owner;
        }
        right = Ui.trim(field_146289_q, right, 64);
        int rw = field_146289_q.func_78256_a(right);
        // Width left for the name: 18 px for the star and indent, the right column text, an 8 px
        // gap and 8 px more for the lock icon on private warps.
        int nameW = lw - 18 - rw - 8 - (pub ? 0 : 8);
        String shown = Ui.trim(field_146289_q, name, nameW);
        field_146289_q.func_78276_b(shown, lx + 14, y + 2, pub ? sel ? -1 : -2565922 : -6305537);
        if (!pub) {
            Ui.icon(Ui.LOCK, lx + 14 + field_146289_q.func_78256_a(shown) + 3, y + 3, -6305537);
        }
        field_146289_q.func_78276_b(right, lx + lw - 6 - rw, y + 2, w.is(Proto.WF_MINE) ? -8396640 : -7697770);
        // The row tooltip is suppressed while the star is hovered, which shows its own short
        // tooltip instead.
        if (hov && !hovStar) {
            tooltip.add("\u00a7f" + name);
            tooltip.add("\u00a77" + (pub ? "\u00a7a\u043f\u0443\u0431\u043b\u0438\u0447\u043d\u044b\u0439"
                    : "\u00a7b\u043f\u0440\u0438\u0432\u0430\u0442\u043d\u044b\u0439")
                    + "\u00a77, \u0432\u043b\u0430\u0434\u0435\u043b\u0435\u0446 "
                    + (w.is(Proto.WF_MINE) ? "\u0432\u044b" : w.owner));
            tooltip.add("\u00a77" + w.world + ": " + w.x + ", " + w.y + ", " + w.z
                    + coordsTail(w.world, w.is(Proto.WF_SAME_WORLD), w.x, w.z));
            tooltip.add("\u00a77\u043f\u043e\u0441\u0435\u0449\u0435\u043d\u0438\u0439: " + w.visits);
            if (w.is(Proto.WF_INVITED) || w.is(Proto.WF_GROUP)) {
                tooltip.add("\u00a7b\u0432\u0430\u0441 \u043f\u0440\u0438\u0433\u043b\u0430\u0441\u0438\u043b\u0438"
                        + (w.is(Proto.WF_GROUP) && !w.is(Proto.WF_INVITED) ? " (\u0433\u0440\u0443\u043f\u043f\u043e\u0439)" : ""));
            }
            tooltip.add("\u00a78\u0434\u0432\u043e\u0439\u043d\u043e\u0439 \u043a\u043b\u0438\u043a - \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442");
        } else if (hovStar) {
            tooltip.add(star
                    ? "\u0423\u0431\u0440\u0430\u0442\u044c \u0438\u0437 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0433\u043e"
                    : "\u0412 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435");
        }
    }

    /** the distance in brackets, or nothing when it is unknown. */
    private String coordsTail(String world, boolean same, int x, int z) {
        // Returns a " (N m)" tail for a tooltip, or nothing when distance() returns -1.
        double d = distance(world, same, x, z);
        return d < 0.0 ? "" : " \u00a78(" + Math.round(d) + " \u043c)";
    }

    /** a click on a row selects it; a second click on the same row within 400 ms runs the action. */
    private void clickRow(String key, Runnable onDouble) {
        // A second click on the same key within 400 ms counts as a double click.
        long now = System.currentTimeMillis();
        boolean twice = key.equals(lastClick) && now - lastClickAt < 400L;
        lastClick = key;
        lastClickAt = now;
        // The key goes to the selection of the current section, and any section other than
        // WARPS and PLAYERS means homes. Picking a different key clears a pending confirm.
        if (section == WARPS) {
            if (!key.equals(selected)) {
                confirm = null;
            }
            selected = key;
        } else if (section == PLAYERS) {
            if (!key.equals(playerSelected)) {
                confirm = null;
            }
            playerSelected = key;
        } else {
            if (!key.equals(homeSelected)) {
                confirm = null;
            }
            homeSelected = key;
        }
        // lastClick is cleared after a double click, so a third quick click only selects again.
        // Example: clicks at 0, 300 and 500 ms run the action once, on the second click.
        if (twice) {
            lastClick = null;
            onDouble.run();
        }
    }

    private void go(String name) {
        // Reads the state current at click time, not the one drawn, and does nothing if it is null
        // or s.w(Proto.W_R_WARP) is false.
        State s = TpClient.state;
        if (s != null && s.w(Proto.W_R_WARP)) {
            TpClient.act(Proto.W_GO, name, "", 0);
        }
    }

	/**
	 * The warp details column. The message area height is taken first, and the scrolled content
	 * stops where the message starts, so a longer message shrinks the scrolled part.
	 */
	private void drawWarpDetails(State s) {
		Ui.rect(dx, by, dx + dw, by + bh, -266724831);
		Ui.frame(dx, by, dx + dw, by + bh, -14277074);
		/* The message area is the bottom part of the panel, the scrolled
		   part above it ends where the message starts: */
		int msgTop = by + bh - messageHeight(dw - 10);
		// The selection is looked up on each draw, so a warp removed by the server falls back to
		// the overview.
		State.Warp w = selected == null ? null : s.warp(selected);
		if (w == null) {
			/* Nothing is selected (or the selected warp is gone): show the
			   personal limits and a hint, the notes below them are cut above
			   the message area: */
			int y = by + 6;
			field_146289_q.func_78261_a("Ваши варпы", dx + 6, y, 0xFFFFFFFF);
			y += 13;
			y = limits(s, dx + 6, y, dw - 12);
			y += 4;
			y = wrap("\u00a77Выберите варп в списке слева: телепорт, компас, а у своих - управление.",
					dx + 6, y, dw - 12, 0xFF8A8A96, msgTop - 2);
			if (!s.timersNote.isEmpty()) {
				y = wrap("\u00a76" + s.timersNote, dx + 6, y + 3, dw - 12, 0xFF8A8A96, msgTop - 2);
			}
			if (!s.feesNote.isEmpty()) {
				wrap("\u00a76" + s.feesNote, dx + 6, y + 3, dw - 12, 0xFF8A8A96, msgTop - 2);
			}
			message(dx + 5, msgTop, dw - 10);
			return;
		}
		/* The scrolled area stays inside the one pixel frame: */
		int innerH = msgTop - by - 2;
		// The content height is the y returned by warpDetails minus its start, which is what
		// scrolled() needs to size the bar.
		scrolled(101, dx + 1, by + 1, dw - 2, innerH, y0 -> warpDetails(s, w, y0) - y0);
		message(dx + 5, msgTop, dw - 10);
	}

	/* The scrolled part of the warp panel: name, status and facts, the
	   player actions and, for those who may modify the warp, the management
	   buttons. Returns the y below the content. */
	private int warpDetails(State s, State.Warp w, int y) {
		// Builds the scrolled content from the top down and returns the y below it. Each block
		// adds its own height to y, so hidden blocks leave no gaps.
		final int x = dx + 6;
		final int iw = dw - 12;
		y += 5;
		boolean pub = w.is(Proto.WF_PUBLIC);
		boolean mine = w.is(Proto.WF_MINE);
		boolean modify = w.is(Proto.WF_MODIFY);
		for (Object line : field_146289_q.func_78271_c(w.name, iw - 12)) {
			field_146289_q.func_78261_a((String) line, x, y, 0xFFFFFFFF);
			y += 10;
		}
		/* The star toggles the favourite mark of the warp: */
		boolean star = w.is(Proto.WF_FAVORITE);
		// The star is tied to the panel corner (by + 4), not to the scrolled y, so it stays put
		// while the content scrolls.
		boolean hovStar = hover(dx + dw - 15, by + 4, 11, 11);
		Ui.icon(Ui.STAR, dx + dw - 13, by + 6, star ? 0xFFFFD24D : hovStar ? 0xFFC0C0C8 : 0xFF4A4A55);
		final String name = w.name;
		// The click sends 0 if the warp was starred when drawn, otherwise A_ON.
		zone("dstar", dx + dw - 15, by + 4, 11, 11, () -> TpClient.act(Proto.FAVORITE, "w:" + name, "",
				star ? 0 : Proto.A_ON));
		y++;
		field_146289_q.func_78276_b(pub ? "\u00a7aпубличный" : "\u00a7bприватный", x, y, 0xFFD8D8DE);
		field_146289_q.func_78276_b(Ui.trim(field_146289_q, mine ? "\u00a7aваш варп"
				: "\u00a77владелец \u00a7f" + w.owner, iw - 60), x + 60, y, 0xFFD8D8DE);
		y += 11;
		field_146289_q.func_78276_b(Ui.trim(field_146289_q,
				"\u00a77" + w.world + ": \u00a7f" + w.x + " " + w.y + " " + w.z, iw), x, y, 0xFFD8D8DE);
		y += 10;
		double d = distance(w.world, w.is(Proto.WF_SAME_WORLD), w.x, w.z);
		field_146289_q.func_78276_b("\u00a77посещений \u00a7f" + w.visits
				+ (d >= 0 ? "\u00a77, до него \u00a7f" + Math.round(d) + " м" : ""), x, y, 0xFFD8D8DE);
		y += 10;
		// The invited line is shown only for warps of other players.
		if (!mine && (w.is(Proto.WF_INVITED) || w.is(Proto.WF_GROUP))) {
			field_146289_q.func_78276_b("\u00a7bвас пригласили"
					+ (w.is(Proto.WF_GROUP) && !w.is(Proto.WF_INVITED) ? " группой" : ""), x, y, 0xFFD8D8DE);
			y += 10;
		}
		/* Section 1 - available to the player: */
		y += 4;
		boolean busy = TpClient.busy();
		if (s.w(Proto.W_R_WARP)) {
			button("go", x, y, iw, 15, "Телепорт", !busy, () -> go(name));
			y += 18;
		}
		// Two buttons share a row as half and the rest: with iw 144, half is 70 and the second
		// takes 144 - 70 - 3 = 71.
		int half = (iw - 3) / 2;
		if (s.w(Proto.W_R_COMPASS)) {
			button("point", x, y, half, 13, "Компас", !busy, () -> TpClient.act(Proto.W_POINT, name, "", 0));
			button("point-reset", x + half + 3, y, iw - half - 3, 13, "Сбросить", !busy,
					() -> TpClient.act(Proto.W_POINT, "", "", 0));
			if (hover(x, y, iw, 13)) {
				tooltip.add(hover(x, y, half, 13) ? "Компас будет указывать на этот варп"
						: "Компас снова будет указывать на спавн");
			}
			y += 16;
		}
		if (s.w(Proto.W_R_WARP_OTHERS)) {
			drawerButton("send", x, y, iw, "Отправить игрока", SEND, () -> openDrawer(SEND));
			y += 16;
		}
		// Without WF_MODIFY the panel ends after the player actions. The grey staff note appears
		// only when the warp is not the player's, not public and carries no invite or group flag.
		if (!modify) {
			if (!mine && !pub && !w.is(Proto.WF_INVITED) && !w.is(Proto.WF_GROUP)) {
				y = wrap("\u00a78виден вам как персоналу", x, y, iw, 0xFF60606A, 0);
			}
			return y + 4;
		}
		/* Section 2 - management: */
		Ui.rect(x, y, x + iw, y + 1, 0xFF2A2A33);
		y += 4;
		field_146289_q.func_78276_b(mine ? "Управление" : "\u00a76Управление (персонал)", x, y, 0xFF8A8A96);
		y += 11;
		boolean canPub = s.w(Proto.W_R_PUBLIC);
		boolean canPriv = s.w(Proto.W_R_PRIVATE);
		if (canPub || canPriv) {
			segment("set-public", x, y, half, "Публичный", pub, canPub && !busy,
					() -> TpClient.act(Proto.W_PUBLIC, name, "", Proto.A_ON));
			segment("set-private", x + half + 3, y, iw - half - 3, "Приватный", !pub, canPriv && !busy,
					() -> TpClient.act(Proto.W_PUBLIC, name, "", 0));
			y += 16;
		}
		boolean canWelcome = s.w(Proto.W_R_WELCOME);
		// The access button appears when any one of the four invite or uninvite rights is present;
		// the drawer then shows only the parts each right allows.
		boolean canAccess = s.w(Proto.W_R_INVITE) || s.w(Proto.W_R_UNINVITE)
				|| s.w(Proto.W_R_INVITE_GROUP) || s.w(Proto.W_R_UNINVITE_GROUP);
		if (canWelcome || canAccess) {
			// The welcome and access buttons split the row when both are shown; a single one takes
			// the whole width.
			int bw = canWelcome && canAccess ? half : iw;
			int bx = x;
			if (canWelcome) {
				drawerButton("welcome", bx, y, bw, "Приветствие", WELCOME, () -> openDrawer(WELCOME));
				bx += bw + 3;
			}
			if (canAccess) {
				int n = w.players.size() + w.groups.size();
				drawerButton("access", bx, y, iw - (bx - x), "Доступ" + (n > 0 ? " (" + n + ")" : ""), ACCESS,
						() -> openDrawer(ACCESS));
			}
			y += 16;
		}
		boolean canUpdate = s.w(Proto.W_R_UPDATE);
		boolean canGive = s.w(Proto.W_R_GIVE);
		if (canUpdate || canGive) {
			int bw = canUpdate && canGive ? half : iw;
			int bx = x;
			if (canUpdate) {
				String key = "update:" + name;
				// Move needs a confirmation keyed by warp name. The label and the yellow accent
				// show the waiting state, and the move is sent only on the second click.
				button("update", bx, y, bw, 13, asking(key) ? "Точно сюда?" : "Перенести", !busy, () -> {
					if (confirmed(key)) {
						TpClient.act(Proto.W_UPDATE, name, "", 0);
					}
				}, asking(key) ? 0xFFFFC83D : 0xFF5AA8FF);
				if (hover(bx, y, bw, 13)) {
					tooltip.add("Варп встанет туда, где вы стоите сейчас");
				}
				bx += bw + 3;
			}
			if (canGive) {
				drawerButton("give", bx, y, iw - (bx - x), "Передать", GIVE, () -> openDrawer(GIVE));
			}
			y += 16;
		}
		// Delete uses the red accent and its own per-warp confirmation key, so a confirmation for
		// one warp cannot delete another.
		if (s.w(Proto.W_R_DELETE)) {
			String key = "delete:" + name;
			button("delete", x, y, iw, 13, asking(key) ? "Точно удалить «" + name + "»?" : "Удалить",
					!busy, () -> {
						if (confirmed(key)) {
							TpClient.act(Proto.W_DELETE, name, "", 0);
						}
					}, 0xFFFF8A7A);
			y += 16;
		}
		// The current greeting is shown only to players who may change it.
		if (!w.welcome.isEmpty() && canWelcome) {
			y = wrap("\u00a77Приветствие: \u00a7f" + w.welcome, x, y + 2, iw, 0xFFD8D8DE, 0);
		}
		return y + 4;
	}

	/* The button of a drawer form: the arrow shows whether its form is open. */
	private void drawerButton(String name, int x, int y, int w, String text, int page, Runnable action) {
		// A 13 px button with a side arrow, RIGHT when its page is open and LEFT otherwise. The
		// arrow is skipped when the text is wider than w - 18, so it never covers the label.
		boolean open = drawerOpen && drawer == page;
		button(name, x, y, w, 13, text, true, action);
		/* The arrow is drawn only where it does not overlap the text: */
		if (field_146289_q.func_78256_a(text) <= w - 18) {
			Ui.icon(open ? Ui.RIGHT : Ui.LEFT, x + w - 7, y + 4, 0xFFC8D8EC);
		}
	}

	/* One limit bar: the caption with the values and below a thin bar that
	   turns yellow when the limit is running out and red when it is reached.
	   Returns the y right after the bar (or after the caption without a limit). */
	private int bar(int x, int y, int w, String label, int used, int max) {
		// A negative max means no limit: the caption only, 11 px high.
		if (max < 0) {
			field_146289_q.func_78276_b(label + ": " + used + " \u00a77(без лимита)", x, y, 0xFFD8D8DE);
			return y + 11;
		}
		field_146289_q.func_78276_b(label + ": " + used + " / " + max, x, y, 0xFFD8D8DE);
		int yb = y + 10;
		Ui.rect(x, yb, x + w, yb + 3, 0xFF2A2A33);
		// Fill is w * used / max, capped at w. With used 3, max 5 and w 100 it is 60 px. A max of
		// 0 fills fully only when used is above 0.
		int fill = max <= 0 ? (used > 0 ? w : 0) : Math.min(w, w * used / max);
		// Red once used reaches max, yellow from 80 % (used * 10 >= max * 8, such as 4 of 5),
		// green below that.
		Ui.rect(x, yb, x + fill, yb + 3,
				used >= max ? 0xFFFF6B60 : used * 10 >= max * 8 ? 0xFFFFC83D : 0xFF4CE07F);
		return yb + 7;
	}

	/* The personal limit block: three bars (all, public and private warps)
	   and the multi-line server note with its lines joined by ';': */
	private int limits(State s, int x, int y, int w) {
		// Without the S_LIMITS bit in wflags only the total count is shown.
		if ((s.wflags & Proto.S_LIMITS) == 0) {
			field_146289_q.func_78276_b("Варпов: " + s.total + " \u00a77(лимитов нет)", x, y, 0xFFD8D8DE);
			return y + 11;
		}
		y = bar(x, y, w, "Всего", s.total, s.totalMax);
		y = bar(x, y, w, "Публичные", s.pub, s.pubMax);
		y = bar(x, y, w, "Приватные", s.priv, s.privMax);
		// The note is added only when it has a newline after its first character; its lines are
		// joined with ';' into one wrapped text.
		if (!s.limitNote.isEmpty() && s.limitNote.indexOf('\n') > 0) {
			y = wrap("\u00a78" + s.limitNote.replace('\n', ';'), x, y, w, 0xFF60606A, 0);
		}
		return y;
	}

	/* The height of the message area under the scrolled part of a panel -
	   the message box depends on the panel width and on the length of the
	   text, so it is measured before the scrolled window is clamped. */
	private int messageHeight(int width) {
		// Must match what message() draws, or the scrolled area above would overlap the message.
		String m = TpClient.message;
		if (TpClient.busy()) {
			return 14;
		}
		// Messages older than 8000 ms take no space, matching the point where message() stops
		// drawing them.
		if (m == null || m.isEmpty() || System.currentTimeMillis() - TpClient.messageAt > 8000) {
			return 0;
		}
		// Lines times 10 plus 6, which is 2 px more than the box message() draws, leaving a small
		// gap above it.
		return field_146289_q.func_78271_c(m, width).size() * 10 + 6;
	}

	/* The message area under the scrolled part: while a request waits for
	   the server - the animated waiting text, for 8 seconds after the reply -
	   its text in a tinted box (green for a success, red for a denial),
	   otherwise nothing. */
	private void message(int x, int y, int width) {
		// While a request is in flight the waiting text replaces any message.
		if (TpClient.busy()) {
			// The dot count steps every 300 ms through 0, 1, 2, 3 and then wraps back to 0.
			int dots = (int) (System.currentTimeMillis() / 300 % 4);
			field_146289_q.func_78276_b("Ждём сервер" + "...".substring(0, dots), x + 1, y + 3,
					0xFF8A8A96);
			return;
		}
		String m = TpClient.message;
		if (m == null || m.isEmpty() || System.currentTimeMillis() - TpClient.messageAt > 8000) {
			return;
		}
		// The box height is lines times 10 plus 4; its tint follows TpClient.messageOk.
		int hgt = field_146289_q.func_78271_c(m, width).size() * 10 + 4;
		Ui.rect(x - 2, y, x + width + 2, y + hgt, TpClient.messageOk ? 0x3036C46A : 0x40D9534F);
		wrap(m, x, y + 2, width, TpClient.messageOk ? 0xFF7FE0A0 : 0xFFFF8A7A, 0);
	}

	private void drawBottom(State s) {
		// Bottom bar 19 px above the window's bottom edge. Buttons are placed right to left, and
		// the status text takes whatever is left on the left.
		int y = y0 + h - 19;
		Ui.rect(x0 + 1, y - 2, x0 + w - 1, y - 1, 0xFF22222A);
		/* The buttons are laid out right to left: the new warp button first,
		   then the server extras while they fit into the right half: */
		int right = x0 + w - 4;
		// Extras are disabled while a request is in flight; the new-warp button stays enabled
		// because it only opens the drawer.
		boolean busy = TpClient.busy();
		// Only in the warps tab, and only with a right to create. The button takes the rightmost
		// place before any extras.
		if (section == WARPS && s.warpsOn() && (s.w(Proto.W_R_CREATE_PUBLIC) || s.w(Proto.W_R_CREATE_PRIVATE))) {
			int bw = field_146289_q.func_78256_a("+ Новый варп") + 14;
			right -= bw;
			button("new", right, y, bw, 15, "+ Новый варп", true, () -> openDrawer(CREATE));
			right -= 3;
		}
		// Extras are walked from the last one backwards, so on screen they keep their list order
		// from left to right.
		for (int i = s.extras.size() - 1; i >= 0; i--) {
			State.Extra e = s.extras.get(i);
			int bw = Math.min(70, field_146289_q.func_78256_a(e.title) + 12);
			// Stops once the next extra would cross the window's middle, dropping it and every
			// extra before it in the list. With w 400 the buttons may not start left of x0 + 200.
			if (right - bw < x0 + w / 2) {
				break;
			}
			right -= bw;
			button("extra:" + e.id, right, y, bw, 15, e.title, !busy,
					() -> TpClient.act(Proto.EXTRA, e.id, "", 0));
			if (hover(right, y, bw, 15) && !e.tooltip.isEmpty()) {
				tooltip.add(e.tooltip);
			}
			right -= 3;
		}
		/* The live status of the selected section, the tooltip explains it: */
		List<String> tip = new ArrayList<>();
		String left;
		if (section == WARPS) {
			if (!s.warpsOn()) {
				left = "";
			} else if ((s.wflags & Proto.S_LIMITS) != 0) {
				left = "Мои варпы: " + s.total + "/" + max(s.totalMax) + " \u00a77(публ. " + s.pub + "/"
						+ max(s.pubMax) + ", прив. " + s.priv + "/" + max(s.privMax) + ")";
				if (!s.limitNote.isEmpty()) {
					for (String l : s.limitNote.split("\n")) {
						tip.add("\u00a77" + l);
					}
				}
			} else {
				left = "Мои варпы: " + s.total;
			}
			if (!s.timersNote.isEmpty()) {
				tip.add("\u00a76" + s.timersNote);
			}
			if (!s.feesNote.isEmpty()) {
				tip.add("\u00a76" + s.feesNote);
			}
		} else if (section == HOMES) {
			left = !s.homesOn() ? "" : s.home != null
					? "Дом: \u00a7a" + (s.home.pub ? "общедоступный" : "приватный")
					: "Дом: \u00a77не установлен";
			if (!s.homeNote.isEmpty()) {
				tip.add("\u00a76" + s.homeNote);
			}
		} else {
			left = !s.playersOn() ? "" : "Запросы ко мне: " + (s.accepting ? "\u00a7aпринимаю"
					: "\u00a7cне принимаю");
			if (s.playersOn()) {
				tip.add(s.cancelSeconds > 0 ? "\u00a77Запрос действует " + s.cancelSeconds + " с."
						: "\u00a77Запрос действует, пока его не примут или не отклонят.");
				if (!s.accepting) {
					tip.add("\u00a77Вам никто не может отправить запрос (/tptoggle).");
				}
			}
		}
		// The status is cut to the space left of the buttons, and its tooltip appears only when
		// the drawn text is hovered.
		String shown = Ui.trim(field_146289_q, left, right - x0 - 4 - 4);
		field_146289_q.func_78276_b(shown, x0 + 4 + 2, y + 4, 0xFFD8D8DE);
		if (!tip.isEmpty() && hover(x0 + 4, y, field_146289_q.func_78256_a(shown) + 4, 15)) {
			tooltip.addAll(tip);
		}
	}

	private static String max(int m) {
		// A negative limit is shown as "-".
		return m < 0 ? "-" : String.valueOf(m);
	}

	// ---- drawing ----------------------------------------------------------------------------------

    private void drawHomes(State s) {
        // The homes tab. homeSelected uses "" for the player's own home and an owner name for
        // another home.
        if (!s.homesOn()) {
            wrap(s.hoff.isEmpty() ? "Домов на этом сервере нет." : s.hoff,
                    x0 + 10, y0 + 32, w - 20, 0xFF8A8A96, 0);
            drawBottom(s);
            return;
        }
        // selection might point at a home that is gone now - fall back to "mine"
        if (homeSelected == null) {
            // null is turned into "" here, so the own-home row is selected by default, and a
            // vanished owner also falls back to it.
            homeSelected = "";
        }
        if (!homeSelected.isEmpty() && s.homeOf(homeSelected) == null) {
            homeSelected = "";
        }

        textField("search", searchField, lx, by, "поиск по нику");

        // -- filter segments: 0 all, 2 favourites, 3 invites
        int[] hcount = new int[4];
        for (State.HomeRef r : s.homes) {
            for (int f = 0; f < 4; f++) {
                if (homePasses(r, f)) {
                    hcount[f]++;
                }
            }
        }
        // Indexed by the filter constant; index 1 (F_MINE) is empty because the loop below skips
        // it.
        String[] hpart = {"Все", "", "Избранные", "Приглашения"};
        int fx = lx;
        int fy = by + 16;
        // Only three filters are offered. Choosing one resets scroll page 102 so the list starts
        // at the top.
        for (int f : new int[]{F_ALL, F_FAV, F_INVITED}) {
            String text = hpart[f] + " " + hcount[f];
            int fw = field_146289_q.func_78256_a(text) + 8;
            segment("hfilter:" + f, fx, fy, fw, text, homeFilter == f, true, () -> {
                homeFilter = f;
                scroll.put(102, 0);
            });
            fx += fw + 2;
        }

        // -- "my home", pinned above the scrolled rows
        int ry = by + 33;
        // The own-home row is pinned above the scrolled list and is 16 px high instead of ROW_H.
        boolean mSel = homeSelected.isEmpty();
        boolean mHov = hover(lx, ry, lw, 16);
        Ui.rect(lx, ry, lx + lw, ry + 16,
                mSel ? 0x603A8DDE : mHov ? 0x30FFFFFF : 0x20FFFFFF);
        Ui.icon(Ui.HOUSE, lx + 4, ry + 5, s.home != null ? 0xFF7FE0A0 : 0xFF60606A);
        String mine = s.home != null
                ? "Мой дом §7" + s.home.world + ": " + s.home.x + " " + s.home.y + " " + s.home.z
                : "Мой дом §7- не установлен";
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, mine, lw - 20), lx + 15, ry + 4, 0xFFFFFFFF);
        // Key "" selects the own home through clickRow; a double click teleports home. The lambda
        // uses the state captured when the row was drawn.
        zone("home:mine", lx, ry, lw, 16, () -> clickRow("",
                () -> {
                    // The teleport runs only if a home is set and H_R_HOME is present.
                    if (s.home != null && s.h(Proto.H_R_HOME)) {
                        TpClient.act(Proto.H_GO, "", "", 0);
                    }
                }));

        // -- list header
        ry += 19;
        // The foreign list is drawn only if at least one of these rights is set; otherwise a
        // no-permission notice replaces it.
        boolean canListHomes = s.h(Proto.H_R_LIST) || s.h(Proto.H_R_OTHERS) || s.h(Proto.H_R_LIST_ALL);
        // The list header text depends on H_R_LIST_ALL.
        field_146289_q.func_78276_b(s.h(Proto.H_R_LIST_ALL)
                        ? "Дома игроков §8(все: вы персонал)" : "Дома, куда вам можно",
                lx + 1, ry, 0xFF8A8A96);
        ry += 10;

        List<State.HomeRef> shown = shownHomes(s);

        // row keys in display order: "" for my home, then the owners
        rowKeys.clear();
        // The own home is always key 0, so rowKeys has one more entry than the scrolled list;
        // step() and the search Enter take this into account.
        rowKeys.add("");                 // my home
        for (State.HomeRef r : shown) {
            rowKeys.add(r.owner);
        }

        // -- scrolled home list
        int lh = by + bh - ry;
        Ui.rect(lx, ry, lx + lw, ry + lh, 0x30000000);
        if (!canListHomes) {
            field_146289_q.func_78276_b("Нет права смотреть чужие дома.", lx + 6, ry + 5, 0xFF8A8A96);
        } else if (shown.isEmpty()) {
            field_146289_q.func_78276_b(s.homes.isEmpty() ? "Вас пока никуда не приглашали." : "Ничего не найдено.",
                    lx + 6, ry + 5, 0xFF8A8A96);
        } else {
            final int clip = ry;
            // Same visible-row drawing as the warp list, on page 102.
            scrolled(102, lx, ry, lw, lh, (cy) -> {
                int yy = cy;
                for (State.HomeRef r : shown) {
                    if (yy + ROW_H >= clip && yy < clip + lh) {
                        homeRow(s, r, yy);
                    }
                    yy += ROW_H;
                }
                return yy - cy;
            });
        }

	drawHomeDetails(s);
	drawBottom(s);
    }

    private void homeRow(State s, State.HomeRef r, int ry) {
        // One home row of another player. A double click reads TpClient.state at click time and
        // sends H_GO with the owner name only when that state allows other homes.
        boolean sel = r.owner.equals(homeSelected);
        boolean hov = hover(lx, ry, lw - 3, 12);
        if (sel) {
            Ui.rect(lx, ry, lx + lw - 3, ry + 12, 0x603A8DDE);
        } else if (hov) {
            Ui.rect(lx, ry, lx + lw - 3, ry + 12, 0x20FFFFFF);
        }
        String owner = r.owner;
        // The row zone starts after the 12 px star column, which gets its own zone.
        zone("hrow:" + owner, lx + 12, ry, lw - 15, 12, () -> clickRow(owner,
                () -> {
                    State cur = TpClient.state;
                    if (cur != null && (cur.h(Proto.H_R_OTHERS) || cur.h(Proto.H_R_ANY)))
                        TpClient.act(Proto.H_GO, owner, "", 0);
                }));
        boolean star = r.is(Proto.HF_FAVORITE);
        boolean shov = hover(lx + 1, ry, 11, 12);
        Ui.icon(Ui.STAR, lx + 3, ry + 2, star ? 0xFFFFD24D : shov ? 0xFFC0C0C8 : 0xFF3C3C46);
        // The favourite toggle sends A_ON to add and 0 to remove; the key is the owner prefixed with
        // "h:".
        zone("hstar:" + owner, lx + 1, ry, 11, 12, () -> TpClient.act(Proto.FAVORITE,
                                "h:" + owner, "", star ? 0 : Proto.A_ON));
        // Tag precedence: hidden (HF_ADMIN), then invited, then public.
        String tag = r.is(Proto.HF_ADMIN) ? "§8скрытый"
                : r.is(Proto.HF_INVITED)  ? "§bприглашение"
                : "§aпубличный";
        int tw = field_146289_q.func_78256_a(tag);
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, owner, lw - 24 - tw),
                lx + 14, ry + 2, sel ? 0xFFFFFFFF : 0xFFD8D8DE);
        field_146289_q.func_78276_b(tag, lx + lw - 6 - tw, ry + 2, 0xFF8A8A96);
        if (hov && !shov) {
            tooltip.add("§fДом игрока " + owner);
            if (r.is(Proto.HF_COORDS)) {
                tooltip.add("§7" + r.world + ": " + r.x + ", " + r.y + ", " + r.z
                        + coordsTail(r.world, r.is(Proto.HF_SAME_WORLD), r.x, r.z));
            }
            tooltip.add("§8двойной клик - телепорт");
        } else if (shov) {
            tooltip.add(star ? "Убрать из избранного" : "В избранное");
        }
    }

    // ---- home details panel ----------------------------------------------------------------------

    private void drawHomeDetails(State s) {
        // The homes details column: the own-home panel when homeSelected is "", otherwise the
        // panel for that owner. Both use scroll page 103, so switching keeps the offset, which
        // scrolled() lowers if it is too large.
        Ui.rect(dx, by, dx + dw, by + bh, 0xF01A1A21);
        Ui.frame(dx, by, dx + dw, by + bh, 0xFF26262E);

	// message zone at the bottom of the panel
        int importantAtY   = by + bh - messageHeight(dw - 10);
        int detailsTop     = by + 1;
        int detailsHeight  = importantAtY - by - 2;

        // If the owner cannot be found, only the message area is drawn.
        if (homeSelected.isEmpty()) {
            scrolled(103, dx + 1, detailsTop, dw - 2, detailsHeight,
                    (cy) -> ownHome(s, cy) - cy);
        } else {
            State.HomeRef ref = s.homeOf(homeSelected);
            if (ref != null) {
                scrolled(103, dx + 1, detailsTop, dw - 2, detailsHeight,
                        (cy) -> otherHome(s, ref, cy) - cy);
            }
        }

        message(dx + 5, importantAtY, dw - 10);
    }

    private int ownHome(State s, int ry) {
        // Content of the own-home panel, returning the y below it. Without a home it offers to set
        // one; otherwise it shows status, position and the management rows.
        int ix = dx + 6;
        int iw = dw - 12;
        int hw = (iw - 3) / 2;                 // half width: public/private and move/delete sit 2-up
        ry += 5;
        field_146289_q.func_78261_a("Мой дом", ix, ry, 0xFFFFFFFF);
        ry += 13;
        boolean locked = TpClient.busy();
        State.Home home = s.home;
        // With no home, the panel ends after the set controls; bed-only servers get a notice
        // instead of a button.
        if (home == null) {
            ry = wrap("§7Дом не установлен. Встаньте, где хотите жить, и нажмите кнопку.",
                    ix, ry, iw, 0xFF8A8A96, 0);
            ry += 3;
            // With H_R_BED_ONLY no set button is offered, and canProt below is false for the same
            // reason.
            if (s.h(Proto.H_R_BED_ONLY)) {
                ry = wrap("§6На этом сервере дом ставится только кроватью.", ix, ry, iw, 0xFF8A8A96, 0);
            } else if (s.h(Proto.H_R_SET)) {
                button("hset", ix, ry, iw, 15, "Установить дом здесь", !locked,
                        () -> TpClient.act(Proto.H_SET, "", "", 0));
                ry += 18;
            } else {
                ry = wrap("§8Нет права ставить дом.", ix, ry, iw, 0xFF60606A, 0);
            }
            return ry + 4;
        }

        field_146289_q.func_78276_b(home.pub ? "§aобщедоступный" : "§bприватный", ix, ry, 0xFFD8D8DE);
        ry += 11;
        field_146289_q.func_78276_b(
                Ui.trim(field_146289_q, "§7" + home.world + ": §f" + home.x + " " + home.y + " " + home.z, iw),
                ix, ry, 0xFFD8D8DE);
        ry += 10;
        // The distance is shown only when the home's world name equals s.world and the player is
        // present.
        double hd = distance(home.world, home.world.equals(s.world), home.x, home.z);
        if (hd >= 0) {
            field_146289_q.func_78276_b("§7до него §f" + Math.round(hd) + " м", ix, ry, 0xFFD8D8DE);
            ry += 10;
        }
        field_146289_q.func_78276_b("§7приглашены: §f" + home.invited.size(), ix, ry, 0xFFD8D8DE);
        ry += 14;

        if (s.h(Proto.H_R_HOME)) {
            button("hgo", ix, ry, iw, 15, "Домой", !locked,
                    () -> TpClient.act(Proto.H_GO, "", "", 0));
            ry += 18;
        }
        if (s.h(Proto.H_R_COMPASS)) {
            button("hpoint", ix, ry, iw, 13, "Компас на дом", !locked,
                    () -> TpClient.act(Proto.H_POINT, "", "", 0));
            ry += 16;
        }

        boolean canPub  = s.h(Proto.H_R_PUBLIC);
        boolean canPriv = s.h(Proto.H_R_PRIVATE);
        if (canPub || canPriv) {
            // H_PUBLIC carries A_ON for public and 0 for private; each side is enabled by its own
            // permission flag.
            segment("hset-public", ix, ry, hw, "Публичный", home.pub, canPub && !locked,
                    () -> TpClient.act(Proto.H_PUBLIC, "", "", Proto.A_ON));
            segment("hset-private", ix + hw + 3, ry, iw - hw - 3, "Приватный", !home.pub,
                    canPriv && !locked, () -> TpClient.act(Proto.H_PUBLIC, "", "", 0));
            ry += 16;
        }

        if (s.h(Proto.H_R_INVITE) || s.h(Proto.H_R_UNINVITE)) {
            drawerButton("haccess", ix, ry, iw,
                    "Доступ" + (home.invited.isEmpty() ? "" : " (" + home.invited.size() + ")"),
                    HACCESS, () -> openDrawer(HACCESS));
            ry += 16;
        }

        // move and delete share one row
        boolean canProt = s.h(Proto.H_R_SET) && !s.h(Proto.H_R_BED_ONLY);
        // Move and delete share one row: half width each when both are allowed, full width when
        // only one is.
        boolean canDel  = s.h(Proto.H_R_DELETE);
        if (canProt || canDel) {
            int rw = canProt && canDel ? hw : iw;
            int sx = ix;
            if (canProt) {
                button("hmove", sx, ry, rw, 13, asking("hmove") ? "Точно сюда?" : "Перенести",
                        !locked, () -> {
                    if (confirmed("hmove")) {
                        TpClient.act(Proto.H_SET, "", "", 0);
                    }
                }, asking("hmove") ? 0xFFFFC83D : 0xFF5AA8FF);
                sx += rw + 3;
            }
            // The tooltip checks only the move button's own rectangle (rw wide), so hovering
            // delete does not show it.
            if (canProt && hover(ix, ry, rw, 13)) {
                tooltip.add("Дом встанет туда, где вы стоите сейчас");
            }
            if (canDel) {
                button("hdelete", sx, ry, iw - (sx - ix), 13, asking("hdelete") ? "Точно?"
                        : "Удалить", !locked, () -> {
                    if (confirmed("hdelete")) {
                        TpClient.act(Proto.H_DELETE, "", "", 0);
                    }
                }, 0xFFFF8A7A);
            }
            ry += 16;
        }

        if (!home.welcome.isEmpty()) {
            ry = wrap("§7Гостей встречает: §f" + home.welcome, ix, ry + 2, iw, 0xFFD8D8DE, 0);
        }
        return ry + 4;
    }

    private int otherHome(State s, State.HomeRef ref, int ry) {
        int ix = dx + 6;
        int iw = dw - 12;
        ry += 5;
        String owner = ref.owner;
        field_146289_q.func_78261_a(Ui.trim(field_146289_q, "Дом игрока " + owner, iw - 12), ix, ry, 0xFFFFFFFF);
        // favourite star in the panel's top-right corner
        boolean star = ref.is(Proto.HF_FAVORITE);
        // The star is fixed to the panel corner like the warp star, and sends the "h:" owner key.
        boolean shov = hover(dx + dw - 15, by + 4, 11, 11);
        Ui.icon(Ui.STAR, dx + dw - 13, by + 6, star ? 0xFFFFD24D : shov ? 0xFFC0C0C8 : 0xFF4A4A55);
        zone("hdstar", dx + dw - 15, by + 4, 11, 11, () -> TpClient.act(Proto.FAVORITE,
                        "h:" + owner, "", star ? 0 : Proto.A_ON));
        ry += 13;
        field_146289_q.func_78276_b(
                ref.is(Proto.HF_ADMIN) ? "§8скрытый (вы персонал)"
                        : ref.is(Proto.HF_INVITED) ? "§bвас пригласили"
                        : "§aобщедоступный",
                ix, ry, 0xFFD8D8DE);
        ry += 11;
        if (ref.is(Proto.HF_COORDS)) {
            field_146289_q.func_78276_b(
                    Ui.trim(field_146289_q, "§7" + ref.world + ": §f" + ref.x + " " + ref.y + " " + ref.z, iw),
                    ix, ry, 0xFFD8D8DE);
            ry += 10;
        }
        ry += 4;
        boolean locked = TpClient.busy();
        // Hidden homes need H_R_ANY; other homes accept either H_R_OTHERS or H_R_ANY.
        boolean may = ref.is(Proto.HF_ADMIN) ? s.h(Proto.H_R_ANY)
                : s.h(Proto.H_R_OTHERS) || s.h(Proto.H_R_ANY);
        // Without the right, a notice takes the place of the teleport button.
        if (may) {
            button("hgo-other", ix, ry, iw, 15, "Телепорт", !locked,
                    () -> TpClient.act(Proto.H_GO, owner, "", 0));
            ry += 18;
        } else {
            ry = wrap("§8Нет права ходить в чужие дома.", ix, ry, iw, 0xFF60606A, 0);
        }
        if (s.h(Proto.H_R_CLEAR)) {
            // The clear confirmation key includes the owner, so a confirmation for one player's
            // home cannot clear another's.
            String key = "hclear:" + owner;
            button("hclear", ix, ry, iw, 13,
                    asking(key) ? "Точно удалить дом?" : "Удалить дом (персонал)", !locked, () -> {
                        if (confirmed(key)) {
                            TpClient.act(Proto.H_CLEAR, owner, "", 0);
                        }
                    }, 0xFFFF8A7A);
            ry += 16;
        }
        return ry + 4;
    }

    // ---- players page ----------------------------------------------------------------------------

    private boolean playerPasses(State.Player p, int f) {
        // PL_ALL lets everyone through; every other filter value applies the same flag test.
        return f == PL_ALL || p.is(Proto.PF_IN | Proto.PF_OUT);
    }

    private List<State.Player> shownPlayers(State s) {
        // Search matches the player name only, case-insensitively with Locale.ROOT.
        String q = searchField.func_146179_b().trim().toLowerCase(Locale.ROOT);
        List<State.Player> out = new ArrayList<>();
        for (State.Player p : s.players) {
            if (playerPasses(p, playerFilter) && (q.isEmpty() || p.name.toLowerCase(Locale.ROOT).contains(q))) {
                out.add(p);
            }
        }
        // incoming requests first, then outgoing ones, then the rest; by name within each group
        out.sort(Comparator.comparingInt((State.Player p) ->
                p.is(Proto.PF_IN) ? 0 : p.is(Proto.PF_OUT) ? 1 : 2)
                        .thenComparing(p -> p.name.toLowerCase(Locale.ROOT)));
        // The sort puts incoming requests first, so the player who is asking appears at the top.
        return out;
    }

    // ---- request tray ------------------------------------------------------------------------------

    private static String secs(State s, int leftMs) {
        // A negative leftMs means no countdown; the caller gets an empty suffix.
        if (leftMs < 0) {
            return "";
        }
        // count down from the time the state was received
        long left = Math.max(0, leftMs - (System.currentTimeMillis() - s.receivedAt));
        // Example: leftMs 30000 with a state 12.3 s old leaves 17700 ms, and (17700 + 999) / 1000
        // shows 18 s. Rounding up keeps 1 s on screen until the time has fully run out, and the
        // max with 0 stops it below 0.
        return " (" + ((left + 999) / 1000) + " с)";
    }

    private static String incomingText(State s) {
        // Wording depends on inHere: the sender wants to pull the player to them, or wants to come
        // to the player.
        return s.inFrom + (s.inHere ? " хочет притянуть вас к себе" : " хочет переместиться к вам");
    }

    private void drawPlayers(final State s) {
        // The players tab. The selection is dropped when that player is gone from the state.
        if (!s.playersOn()) {
            wrap(s.poff.isEmpty() ? "Запросов на телепорт на этом сервере нет." : s.poff,
                x0 + 10, y0 + 32, w - 20, -7697770, 0);
            drawBottom(s);
            return;
        }
        if (playerSelected != null && s.player(playerSelected) == null) {
            playerSelected = null;
        }

        textField("search", searchField, lx, by, "поиск по нику");
        // Counts cover all players, not just the searched ones, like the warp filters.
        int[] counts = new int[2];
        for (State.Player pl : s.players) {
            for (int f = 0; f < 2; f++) if (playerPasses(pl, f)) counts[f]++;
        }
        int fx = lx;
        int fy = by + 16;
        String[] names = {"Все", "Запросы"};
        for (int f = 0; f < 2; f++) {
            String label = names[f] + " " + counts[f];
            int fw = field_146289_q.func_78256_a(label) + 8;
            final int index = f;
            segment("pfilter:" + f, fx, fy, fw, label, playerFilter == f, true, () -> {
                playerFilter = index;
                scroll.put(104, 0);
            });
            fx += fw + 2;
        }

        int ly = by + 33;

        if (!s.inFrom.isEmpty()) {
            final String from = s.inFrom;
            String yes = "Принять";
            String no = "Отклонить";
            int yw = field_146289_q.func_78256_a(yes) + 8;
            int nw = field_146289_q.func_78256_a(no) + 8;
            // The chip widths are added up first, so the wrapped text leaves exactly enough room
            // for the buttons that will be drawn.
            int chips = (s.p(Proto.P_R_ACCEPT) ? yw + 3 : 0) + (s.p(Proto.P_R_DENY) ? nw + 3 : 0);

            List<?> lines = field_146289_q.func_78271_c(
                incomingText(s) + secs(s, s.inLeft), lw - 8 - chips);
            // The band shows at most three lines and is 16 to 34 px high: one line gives max(16,
            // 14) = 16, three lines give 34.
            int bandH = Math.max(16, Math.min(3, lines.size()) * 10 + 4);
            Ui.rect(lx, ly, lx + lw, ly + bandH, 1345766344);
            Ui.rect(lx, ly, lx + 2, ly + bandH, -13188152);
            // Text is centred vertically: one line in a 16 px band starts at ly + 4.
            int ty = ly + (bandH - Math.min(3, lines.size()) * 10) / 2 + 1;
            for (int i = 0; i < lines.size() && i < 3; i++) {
                field_146289_q.func_78276_b((String) lines.get(i), lx + 5, ty + i * 10, 0xFFFFFFFF);
            }

            // The chips are right-aligned together and centred vertically in the band.
            int cx = lx + lw - 3 - chips;
            int cy = ly + (bandH - 10) / 2;
            if (s.p(Proto.P_R_ACCEPT)) {
                chip("in-accept", cx, cy, yw, yes, -8396640, () ->
                    TpClient.act(Proto.P_ACCEPT, from, "", 0));
                cx += yw + 3;
            }
            if (s.p(Proto.P_R_DENY)) {
                chip("in-deny", cx, cy, nw, no, -30086, () ->
                    TpClient.act(Proto.P_DENY, from, "", 0));
            }
            ly += bandH + 3;
        }

        List<State.Player> list = shownPlayers(s);
        rowKeys.clear();
        for (State.Player pl : list) rowKeys.add(pl.name);

        int listH = by + bh - ly;
        Ui.rect(lx, ly, lx + lw, ly + listH, 0x30000000);
        if (list.isEmpty()) {
            String empty = s.players.isEmpty() ? "В сети больше никого."
                : !searchField.func_146179_b().trim().isEmpty() ? "Ничего не найдено."
                : playerFilter == PL_REQUESTS ? "Запросов нет." : "Пусто.";
            field_146289_q.func_78276_b(empty, lx + 6, ly + 5, -7697770);
        } else {
            final int top = ly;
            scrolled(104, lx, ly, lw, listH, y -> {
                int yy = y;
                for (State.Player row : list) {
                    if (yy + ROW_H >= top && yy < top + listH) playerRow(s, row, yy);
                    yy += ROW_H;
                }
                return yy - y;
            });
        }

        drawPlayerDetails(s);
        drawBottom(s);
    }

    /** A row of the player list. */
    private void playerRow(State s, State.Player pl, int y) {
        // One player row. The zone covers the whole row, since there is no star here, and a double
        // click does nothing more than a single one.
        boolean sel = pl.name.equals(playerSelected);
        boolean hov = hover(lx, y, lw - 3, 12);
        if (sel) Ui.rect(lx, y, lx + lw - 3, y + 12, 1614450142);
        else if (hov) Ui.rect(lx, y, lx + lw - 3, y + 12, 0x20FFFFFF);

        final String name = pl.name;
        // Only clickRow runs, so a click selects the player and opens the details.
        zone("prow:" + name, lx, y, lw - 3, 12, () ->
            clickRow(name, () -> { }));
        Faces.draw(name, lx + 3, y + 2);

        // Tag precedence: incoming request, outgoing request with its countdown, not accepting,
        // auto-accepted, or nothing.
        String tag;
        int color;
        if (pl.is(Proto.PF_IN)) {
            tag = s.inHere ? "зовёт к себе" : "просится к вам";
            color = -8394516;
        } else if (pl.is(Proto.PF_OUT)) {
            tag = "ждём ответа" + secs(s, pl.left);
            color = -14275;
        } else if (!pl.is(Proto.PF_ACCEPTS)) {
            tag = "не принимает";
            color = -10461078;
        } else if (s.autoFrom(name)) {
            tag = "авто";
            color = -9453702;
        } else {
            tag = "";
            color = -7697770;
        }
        // The tag may take at most half the list width, and the name gets the rest minus 24 px.
        tag = Ui.trim(field_146289_q, tag, lw / 2);
        int tw = field_146289_q.func_78256_a(tag);
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, name, lw - 24 - tw), lx + 14, y + 2,
            sel ? 0xFFFFFFFF : -2565922);
        field_146289_q.func_78276_b(tag, lx + lw - 6 - tw, y + 2, color);

        if (hov) {
            tooltip.add("\u00A7f" + name);
            if (pl.is(Proto.PF_IN)) {
                tooltip.add("\u00A7b" + incomingText(s) + secs(s, s.inLeft));
            }
            if (pl.is(Proto.PF_OUT)) {
                tooltip.add("\u00A7e" + (pl.is(Proto.PF_OUT_HERE)
                    ? "вы позвали его к себе" : "вы попросились к нему")
                    + ", ждём ответа" + secs(s, pl.left));
            }
            if (!pl.is(Proto.PF_ACCEPTS)) {
                tooltip.add("\u00A77не принимает запросы на телепорт");
            }
            if (s.mate(name)) tooltip.add("\u00A77тиммейт");
            if (s.autoFrom(name)) {
                tooltip.add("\u00A7aего запросы к вам принимаются автоматически"
                    + (s.autoListed(name) ? "" : " \u00A77(тиммейт)"));
            }
        }
    }

    private void drawPlayerDetails(final State s) {
        Ui.rect(dx, by, dx + dw, by + bh, -266724831);
        Ui.frame(dx, by, dx + dw, by + bh, -14277074);
        // The message height is measured first, like in the warp panel, so the scrolled part ends
        // above it.
        int msgTop = by + bh - messageHeight(dw - 10);
        int innerH = msgTop - by - 2;
        // The summary and the player details share scroll page 105.
        final State.Player pl = playerSelected == null ? null : s.player(playerSelected);
        if (pl == null) {
            scrolled(105, dx + 1, by + 1, dw - 2, innerH,
                y -> requestsSummary(s, y) - y);
        } else {
            scrolled(105, dx + 1, by + 1, dw - 2, innerH,
                y -> playerDetails(s, pl, y) - y);
        }
        message(dx + 5, msgTop, dw - 10);
    }

    /** Right column summary shown while no player is selected. */
    private int requestsSummary(final State s, int y) {
        // Shown while no player is selected: a hint, the toggle for incoming requests, the
        // auto-accept summary, outgoing requests and the call-everyone button.
        int x = dx + 6;
        int iw = dw - 12;
        int half = (iw - 3) / 2;
        boolean busy = TpClient.busy();

        y += 5;
        field_146289_q.func_78261_a("Запросы на телепорт", x, y, 0xFFFFFFFF);
        y += 13;

        // The hint depends on whether either request right is present; the S_P_CARDS bit adds a
        // note on replying.
        boolean ask = s.p(Proto.P_R_TPA) || s.p(Proto.P_R_TPAHERE);
        String hint = ask
            ? "\u00A77Выберите игрока слева: попроситься к нему или позвать к себе. Он ответит в чате"
                + ((s.pflags & Proto.S_P_CARDS) != 0 ? " или карточкой (Y - да, N - нет)." : ".")
            : "\u00A77Вам можно только отвечать на запросы: просить телепорт нельзя (нет права essentials.tpa).";
        y = wrap(hint, x, y, iw, -7697770, 0);
        if (s.cancelSeconds > 0) {
            y = wrap("\u00A77Запрос действует " + s.cancelSeconds + " с.", x, y + 2, iw, -7697770, 0);
        }
        y += 5;
        field_146289_q.func_78276_b("Запросы ко мне:", x, y, -7697770);
        y += 11;
        if (s.p(Proto.P_R_TOGGLE)) {
            segment("ptoggle-on", x, y, half, "Принимаю", s.accepting, !busy, () ->
                TpClient.act(Proto.P_TOGGLE, "", "", Proto.A_ON));
            segment("ptoggle-off", x + half + 3, y, iw - half - 3, "Не принимаю", !s.accepting, !busy, () ->
                TpClient.act(Proto.P_TOGGLE, "", "", 0));
            if (hover(x, y, iw, 13)) tooltip.add("Не принимать: никто не сможет позвать вас или попроситься к вам (/tptoggle)");
            y += 16;
        } else {
            field_146289_q.func_78276_b(s.accepting ? "\u00A7aпринимаю" : "\u00A7cне принимаю", x, y, -2565922);
            y += 12;
        }

        y = autoSummary(s, x, y, iw);

        List<State.Player> mine = new ArrayList<State.Player>();
        // Collects only outgoing requests, each listed with its own countdown from pl.left.
        for (State.Player pl : s.players) if (pl.is(Proto.PF_OUT)) mine.add(pl);
        if (!mine.isEmpty()) {
            y += 3;
            field_146289_q.func_78276_b("Ждём ответа:", x, y, -7697770);
            y += 11;
            for (State.Player pl : mine) {
                String line = pl.name + (pl.is(Proto.PF_OUT_HERE) ? " \u00A77(к вам)" : " \u00A77(вы к нему)") + secs(s, pl.left);
                field_146289_q.func_78276_b(Ui.trim(field_146289_q, line, iw), x + 2, y, -2565922);
                y += 10;
            }
        }

        if (s.p(Proto.P_R_TPAALL)) {
            y += 5;
            final String key = "tpaall";
            // Calling everyone needs a second click within the confirmation window; the accent
            // turns yellow while it waits.
            button("ptpaall", x, y, iw, 13,
                asking(key) ? "Точно позвать всех?" : "Позвать всех к себе",
                !busy, () -> { if (confirmed(key)) TpClient.act(Proto.P_TPAALL, "", "", 0); },
                asking(key) ? -14275 : -10835713);
            if (hover(x, y, iw, 13)) tooltip.add("/tpaall: всем в сети придёт запрос прийти к вам");
            y += 16;
        }
        return y + 4;
    }

    private int playerDetails(State s, State.Player pl, int y) {
        int x = dx + 6, iw = dw - 12;
        int half = (iw - 3) / 2;
        String name = pl.name;
        y += 5;
        // The face is drawn at double size: the translate comes before the scale, so 0,0 lands at
        // x, y and only the face is enlarged. The matrix pop keeps the scale from affecting later
        // drawing.
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0);
        GL11.glScalef(2.0F, 2.0F, 1.0F);
        Faces.draw(name, 0, 0);
        GL11.glPopMatrix();
        field_146289_q.func_78261_a(Ui.trim(field_146289_q, name, iw - 22), x + 21, y + 4, 0xFFFFFFFF);
        y += 21;

        if (pl.is(Proto.PF_IN))
            y = wrap("§b" + (s.inHere ? "Зовёт вас к себе" : "Просится к вам") + secs(s, s.inLeft),
                    x, y, iw, 0xFFD8D8DE, 0);
        if (pl.is(Proto.PF_OUT))
            y = wrap("§e" + (pl.is(Proto.PF_OUT_HERE)
                    ? "Вы позвали его к себе" : "Вы попросились к нему") + ", ждём ответа" + secs(s, pl.left),
                    x, y, iw, 0xFFD8D8DE, 0);

        boolean accepts = pl.is(Proto.PF_ACCEPTS);
        if (!accepts)
            y = wrap("§cНе принимает запросы на телепорт.", x, y, iw, 0xFFD8D8DE, 0);
        y += 5;
        boolean busy = TpClient.busy();

        // With both rights the accept and deny buttons split the row; with one, that button takes
        // the full width.
        if (pl.is(Proto.PF_IN) && (s.p(Proto.P_R_ACCEPT) || s.p(Proto.P_R_DENY))) {
            boolean both = s.p(Proto.P_R_ACCEPT) && s.p(Proto.P_R_DENY);
            int bx = x;
            if (s.p(Proto.P_R_ACCEPT)) {
                button("paccept", bx, y, both ? half : iw, 15, "Принять", !busy,
                        () -> TpClient.act(Proto.P_ACCEPT, name, "", 0), 0xFF7FE0A0);
                // bx moves on even without the deny right; deny then uses x instead of bx.
                bx += half + 3;
            }
            if (s.p(Proto.P_R_DENY))
                button("pdeny", both ? bx : x, y, both ? iw - half - 3 : iw, 15, "Отклонить", !busy,
                        () -> TpClient.act(Proto.P_DENY, name, "", 0), 0xFFFF8A7A);
            y += 18;
        }

        // The checkbox sends "del" or "add" with the player's name as the second argument, based
        // on whether the name was listed when drawn.
        if (s.a(Proto.AU_ON) && s.p(Proto.P_R_ACCEPT)) {
            boolean listed = s.autoListed(name);
            checkbox("pauto", x, y, iw, "Автопринятие", listed, !busy,
                    () -> TpClient.act(Proto.P_AUTO, listed ? "del" : "add", name, 0));
            if (hover(x, y, iw, 10)) {
                tooltip.add("Принимать его запросы сами:");
                tooltip.add("его просьбы переместиться к вам принимаются без вопроса");
                if (s.a(Proto.AU_HERE))
                    tooltip.add("§eи приглашения к нему тоже (включено в «Автопринятии»)");
            }
            y += 12;

            // The teammate note appears only when the player is not listed by name and both
            // team-related auto flags are set.
            if (!listed && s.mate(name) && s.a(Proto.AU_MATES) && s.a(Proto.AU_TEAMS))
                y = wrap("§aТиммейт: принимается автоматически.", x, y, iw, 0xFFD8D8DE, 0);
            y += 3;
        }

        // Request buttons are disabled for a player who does not accept requests, as well as while
        // busy.
        if (s.p(Proto.P_R_TPA))
            button("ptpa", x, y, iw, 15, "Попроситься к игроку", !busy && accepts,
                    () -> TpClient.act(Proto.P_TPA, name, "", 0));
        if (s.p(Proto.P_R_TPA) && hover(x, y, iw, 15))
            tooltip.add("/tpa " + name + ": вы переместитесь к нему, если он согласится");
        if (s.p(Proto.P_R_TPA))
            y += 18;

        if (s.p(Proto.P_R_TPAHERE))
            button("ptpahere", x, y, iw, 15, "Позвать к себе", !busy && accepts,
                    () -> TpClient.act(Proto.P_TPAHERE, name, "", 0));
        if (s.p(Proto.P_R_TPAHERE) && hover(x, y, iw, 15))
            tooltip.add("/tpahere " + name + ": он переместится к вам, если согласится");
        if (s.p(Proto.P_R_TPAHERE))
            y += 18;

        if (!s.p(Proto.P_R_TPA) && !s.p(Proto.P_R_TPAHERE))
            y = wrap("§8Просить телепорт вам нельзя (нет права essentials.tpa): можно только отвечать на запросы.",
                    x, y, iw, 0xFF60606A, 0);
        return y + 4;
    }

    /**
     * Строка про автопринятие в общем списке игроков.
     */
    private int autoSummary(State s, int x, int y, int iw) {
        // Shown only when auto-accept is on and the player may accept. Describes who is
        // auto-accepted and opens the AUTO drawer page.
        if (s.a(Proto.AU_ON) && s.p(Proto.P_R_ACCEPT)) {
            y += 3;
            field_146289_q.func_78276_b("Автопринятие:", x, y, 0xFF8A8A96);
            y += 11;
            List<String> parts = new ArrayList<String>();
            // Teammates count only when both flags are set; the named list is reported as a count
            // word from players().
            if (s.a(Proto.AU_MATES) && s.a(Proto.AU_TEAMS)) parts.add("тиммейты");
            if (!s.autoNames.isEmpty()) parts.add(players(s.autoNames.size()));
            String what = parts.isEmpty() ? "§8ни от кого"
                    : "§a" + String.join(", ", parts)
                      + (s.a(Proto.AU_HERE) ? "§7, и «к себе»" : "");

            y = wrap(what, x + 2, y, iw - 2, 0xFFD8D8DE, 0);
            y += 2;
            button("pauto-open", x, y, iw, 13, "Настроить автопринятие", true,
                    () -> openDrawer(AUTO));
            if (hover(x, y, iw, 13))
                tooltip.add("Чьи запросы на телепорт принимать без вопроса");
            return y + 16;
        }
        return y;
    }

    private int addW() {
        // Width of the Add button: its text plus 10 px. The auto field width and every add chip in
        // drawAuto use it, so they line up.
        return field_146289_q.func_78256_a("Добавить") + 10;
    }

    private static String players(int n) {
        // Picks one of three Russian plural forms: n % 10 == 1 except 11 (1, 21) gives the first;
        // 2 to 4 except 12 to 14 (3, 24) gives the second; anything else (5, 11, 12, 25) gives the
        // third.
        int m10 = n % 10, m100 = n % 100;
        String word = m10 == 1 && m100 != 11 ? "игрок"
                : m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14) ? "игрока" : "игроков";
        return n + " " + word;
    }

    /**
     * Панель автопринятия: от кого и как, и список игроков «в сети».
     */
    private void drawAuto(State s, int x, int top, int dwid, int bottom) {
        // The auto-accept drawer page: options, a name field with Add, and a scrolled list of
        // listed and online players on page 204.
        int ix = x + 7, iw = dwid - 14, y = top;
        if (!s.a(Proto.AU_ON)) {
            wrap("§7Автопринятия на этом сервере нет.", ix, y, iw, 0xFF8A8A96, 0);
            return;
        }
        boolean busy = TpClient.busy();
        y = wrap("§7Запросы этих игроков принимаются сами, без вопроса. Вам придёт строка в чат.",
                ix, y, iw, 0xFF8A8A96, 0) + 3;
        if (s.a(Proto.AU_TEAMS)) {
            boolean on = s.a(Proto.AU_MATES);
            checkbox("auto-mates", ix, y, iw, "От всех тиммейтов", on, !busy,
                    () -> TpClient.act(Proto.P_AUTO, "mates", "", on ? 0 : Proto.A_ON));
            if (hover(ix, y, iw, 10))
                tooltip.add("Все участники вашей команды FineClaims");
            y += 13;
        } else {
            y = wrap("§8Команд FineClaims на сервере нет: только список ниже.",
                     ix, y, iw, 0xFF60606A, 0) + 3;
        }
        if (s.a(Proto.AU_HERE_ALLOWED)) {
            boolean on = s.a(Proto.AU_HERE);
            checkbox("auto-here", ix, y, iw, "И приглашения «к себе»", on, !busy,
                    () -> TpClient.act(Proto.P_AUTO, "here", "", on ? 0 : Proto.A_ON));
            if (hover(ix, y, iw, 10))
                tooltip.addAll(field_146289_q.func_78271_c(
                        "Без галочки сами принимаются только просьбы переместиться к вам (/tpa)."
                                + " С ней - и приглашения к ним (/tpahere): §eвас перенесёт к ним без вопроса§f.", 200));
            y += 13;
        }
        y += 2;

        textField("auto", autoField, ix, y, "ник игрока");
        String typed = autoField.func_146179_b().trim();
        // The list counts as full when its size reaches s.autoMax; the Add button and the add
        // chips are then disabled or hidden.
        boolean full = s.autoNames.size() >= s.autoMax;
        int aw = addW();
        button("auto-add", ix + iw - aw, y, aw, 12, "Добавить",
                !typed.isEmpty() && !busy && !full, () -> {
                    TpClient.act(Proto.P_AUTO, "add", autoField.func_146179_b().trim(), 0);
                    autoField.func_146180_a("");
                });
        y += 16;

        String q = typed.toLowerCase(Locale.ROOT);
        // Online players already in the list are left out, and the typed text also filters the
        // rest.
        final List<String> online = new ArrayList<String>();
        for (String p : s.online)
            if (!s.autoListed(p) && (q.isEmpty() || p.toLowerCase(Locale.ROOT).contains(q)))
                online.add(p);

        scrolled(204, x + 2, y, dwid - 4, bottom - y, y0 -> {
            int yy = y0;
            field_146289_q.func_78276_b("Принимать от (" + s.autoNames.size() + "/" + s.autoMax + "):",
                    ix, yy, 0xFF8A8A96);
            yy += 11;
            if (s.autoNames.isEmpty()) {
                field_146289_q.func_78276_b("§8никого", ix, yy, 0xFF60606A);
                yy += 11;
            }
            for (String p : s.autoNames) {
                // A listed name counts as present when it is in s.online or in the players list.
                boolean in = s.online.contains(p) || s.player(p) != null;
                field_146289_q.func_78276_b(Ui.trim(field_146289_q, p, iw - 20),
                        ix + 2, yy + 1, in ? 0xFFD8D8DE : 0xFF8A8A96);
                chipIcon("auto-del:" + p, ix + iw - 14, yy, 14, Ui.CROSS, 0xFFFF8A7A,
                        () -> TpClient.act(Proto.P_AUTO, "del", p, 0));
                if (hover(ix, yy, iw - 16, 10))
                    tooltip.add("§f" + p + (in ? " §7- в сети" : " §7- не в сети"));
                yy += 12;
            }
            yy += 3;
            field_146289_q.func_78276_b("В сети:", ix, yy, 0xFF8A8A96);
            yy += 11;
            if (online.isEmpty()) {
                field_146289_q.func_78276_b("§8никого", ix, yy, 0xFF60606A);
                yy += 11;
            }
            for (String p : online) {
                field_146289_q.func_78276_b(Ui.trim(field_146289_q,
                                p + (s.mate(p) ? " §7(тиммейт)" : ""), iw - aw - 6),
                        ix + 2, yy + 1, 0xFFD8D8DE);
                // Add chips are only drawn while the list has room.
                if (!full)
                    chip("auto-add:" + p, ix + iw - aw, yy, aw, "Добавить", 0xFF7FE0A0,
                            () -> TpClient.act(Proto.P_AUTO, "add", p, 0));
                yy += 12;
            }
            return yy - y0 + 2;
        });
    }

    private void drawDrawer(State s) {
        // The drawer's resting x is flush with the window's right edge minus 2 px.
        final int base = x0 + w - DRAWER_W - 2;
        // At anim 0 the panel sits DRAWER_W + 6 = 178 px further right, past the window edge; at
        // anim 0.5 the offset is 89 px; at 1 it is at base.
        int x = base + Math.round((1F - anim) * (DRAWER_W + 6));
        int y = by - 2, hh = bh + 4, dwid = DRAWER_W;
        // Tooltips gathered from section rows under the drawer are dropped when the mouse is over
        // the drawer. Drawer helpers add their own tooltips afterwards.
        if (Ui.in(mouseX, mouseY, x, y, dwid, hh)) tooltip.clear();

        Ui.rect(x, y, x + dwid, y + hh, 0xFF1C1C24);
        Ui.frame(x, y, x + dwid, y + hh, 0xFF34343F);
        Ui.rect(x, y, x + dwid, y + 1, 0xFF5AA8FF);

        // HACCESS and any other value fall through to the home access title.
        String title = drawerShown == CREATE ? "Новый варп"
                : drawerShown == WELCOME ? "Приветствие"
                : drawerShown == ACCESS ? "Доступ к варпу"
                : drawerShown == GIVE ? "Передать варп"
                : drawerShown == SEND ? "Отправить игрока"
                : drawerShown == AUTO ? "Автопринятие" : "Доступ к дому";

        field_146289_q.func_78261_a(title, x + 6, y + 5, 0xFFFFFFFF);

        boolean hovX = hover(x + dwid - 13, y + 3, 10, 10);
        Ui.icon(Ui.CROSS, x + dwid - 11, y + 5, hovX ? 0xFFFFFFFF : 0xFF8A8A96);
        zone("drawer-close", x + dwid - 13, y + 3, 10, 10, this::closeDrawer);

        int top = y + 18, bottom = y + hh - 4;
        State.Warp warp = drawerWarp == null ? null : s.warp(drawerWarp);
        // Warp pages draw only while drawerWarp still exists; the check below shows a notice
        // otherwise.
        switch (drawerShown) {
            case CREATE:
                drawCreate(s, x, top, dwid, bottom);
                break;
            case WELCOME:
                if (warp != null) drawWelcome(s, warp, x, top, dwid, bottom);
                break;
            case ACCESS:
                if (warp != null) drawAccess(s, warp, x, top, dwid, bottom);
                break;
            case GIVE:
                if (warp != null) drawGive(s, warp, x, top, dwid, bottom);
                break;
            case SEND:
                if (warp != null) drawSend(s, warp, x, top, dwid, bottom);
                break;
            case HACCESS:
                drawHomeAccess(s, x, top, dwid, bottom);
                break;
            case AUTO:
                drawAuto(s, x, top, dwid, bottom);
                break;
            default:
                break;
        }

        // WELCOME, ACCESS, GIVE and SEND need a warp; if it has been removed since the panel
        // opened, this notice replaces the content.
        if ((drawerShown == WELCOME || drawerShown == ACCESS || drawerShown == GIVE
             || drawerShown == SEND) && warp == null)
            field_146289_q.func_78276_b("Варпа уже нет.", x + 6, top, 0xFF8A8A96);

        // Пустая зона панели ставится первой и перехватывает клики, зоны под панелью убираются.
        zone("drawer", x, y, dwid, hh, () -> {});
        // Moving the blank zone to index 0 makes it the last one tried by the click loop, so every
        // drawer control wins over it, while clicks on empty drawer space still stop at it.
        Zone back = zones.remove(zones.size() - 1);
        zones.add(0, back);

        removeZonesUnder(x, y, dwid, hh, back);
    }

    private void removeZonesUnder(int x, int y, int w, int h, Zone column) {
        // "drawer-close" is the first zone drawDrawer adds, so every zone before it belongs to the
        // header, section or columns.
        int first = -1;
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).name.equals("drawer-close")) {
                first = i;
                break;
            }
        }
        if (first < 0) {
            return;
        }
        List<Zone> clean = new ArrayList<Zone>();
        for (int i = 0; i < zones.size(); i++) {
            Zone z = zones.get(i);
            // Only zones before the first drawer zone are treated as background; the blank drawer
            // zone is excluded by identity.
            boolean background = i < first && z != column;
            boolean overlap = background && z.x + z.w > x && z.x < x + w && z.y + z.h > y && z.y < y + h;
            if (!overlap) {
                clean.add(z);
                continue;
            }
            // A covered background zone keeps only its part left of the drawer: a row zone from x
            // 10 with width 300 under a drawer at x 200 keeps x 10 to 200. Parts right of the
            // drawer are dropped.
            if (z.x < x) {
                clean.add(new Zone(z.name, z.x, z.y, x - z.x, z.h, z.action));
            }
        }
        // The filtered list replaces the old one in place, keeping the order and so the click
        // priority.
        zones.clear();
        zones.addAll(clean);

        // Other fields lying under the covered area are no longer treated as visible
        visibleFields.removeIf(f -> f.field_146209_f + f.func_146200_o() > x
                && f.field_146209_f < x + w
                && f.field_146210_g + 12 > y
                && f.field_146210_g < y + h
                && f != nameField
                && f != createWelcomeField
                && f != welcomeField
                && f != accessField
                && f != giveField
                && f != homeAccessField
                && f != autoField);
    }

    private void drawCreate(State state, int x, int top, int dwid, int bottom) {
        int ix = x + 7;
        int iw = dwid - 14;
        int y = top;
        // The create form: name, kind, optional greeting, limits, and the create button.
        boolean canPub = state.w(Proto.W_R_CREATE_PUBLIC);
        boolean canPriv = state.w(Proto.W_R_CREATE_PRIVATE);
        // Limits count only when wflags has S_LIMITS. A negative maximum means no cap, so totalMax=-1
        // never fills.
        boolean limits = (state.wflags & Proto.S_LIMITS) != 0;
        boolean totalFull = limits && state.totalMax >= 0 && state.total >= state.totalMax;
        boolean pubFull = limits && state.pubMax >= 0 && state.pub >= state.pubMax;
        boolean privFull = limits && state.privMax >= 0 && state.priv >= state.privMax;
        // Switches kind when the chosen one is not allowed or full but the other is possible.
        // Example: pubMax 2 with 2 used, privMax 5 with 1 used, both rights: the form switches to
        // private.
        if (createPublic && (!canPub || pubFull) && canPriv && !privFull) {
            createPublic = false;
        } else if (!createPublic && (!canPriv || privFull) && canPub && !pubFull) {
            createPublic = true;
        }

        field_146289_q.func_78276_b("Имя:", ix, y, -7697770);
        y += 10;
        textField("name", nameField, ix, y, "до " + state.nameMax + " символов");
        y += 16;

        int half = (iw - 3) / 2;
        segment("kind-public", ix, y, half, "Публичный", createPublic, canPub, () -> createPublic = true);
        segment("kind-private", ix + half + 3, y, iw - half - 3, "Приватный", !createPublic, canPriv, () -> createPublic = false);
        y += 16;

        y = wrap(createPublic
                ? "§7Виден всем в списке, прийти может любой."
                : "§7Только для вас, приглашённых и персонала.", ix, y, iw, -7697770, 0);
        y += 3;
        if (state.w(Proto.W_R_WELCOME)) {
            field_146289_q.func_78276_b("Приветствие (необязательно):", ix, y, -7697770);
            y += 10;
            textField("cwelcome", createWelcomeField, ix, y, "%player%, добро пожаловать!");
            y += 16;
        }
        y = limits(state, ix, y + 1, iw);

        y += 2;
        y = wrap("§7Варп встанет там, где вы стоите.", ix, y, iw, -7697770, 0);
        y += 4;

        String name = nameField.func_146179_b().trim();
        boolean full = totalFull || (createPublic ? pubFull : privFull);
        // Create is enabled only with a non-empty valid name, a free slot in both the total and
        // the chosen kind, no request in flight, and the right for that kind.
        boolean ok = !name.isEmpty() && validName(name) && !full && !TpClient.busy() && (createPublic ? canPub : canPriv);
        // The button is kept at least 15 px above the bottom, so it stays inside the drawer when
        // the content above is tall.
        if (y + 15 > bottom) {
            y = bottom - 15;
        }
        button("create", ix, y, iw, 15, full ? "Лимит исчерпан" : "Создать здесь", ok, this::create);
        if (!name.isEmpty() && !validName(name) && hover(ix, y, iw, 15)) {
            tooltip.add("§cИмя не должно начинаться с «-», «'» или «"
                    + "\"" + "»");
        }
    }

    private static boolean validName(String name) {
        // Each whitespace-separated word is checked: "my -home" fails because a word starts with
        // '-', while "a-b" passes.
        for (String word : name.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            char c = word.charAt(0);
            if (c == '-' || c == '\'' || c == '"') {
                return false;
            }
        }
        return true;
    }

    private void create() {
        // Runs of whitespace are collapsed to single spaces before sending; it returns early on an
        // empty or invalid name, so Enter in the name field cannot send one.
        String name = nameField.func_146179_b().trim().replaceAll("\\s+", " ");
        if (name.isEmpty() || !validName(name)) {
            return;
        }
        // The last argument is A_ON for a public warp and 0 for a private one.
        TpClient.act(Proto.W_CREATE,
                name,
                createWelcomeField.func_146179_b().trim(),
                createPublic ? Proto.A_ON : 0);
    }

    private void drawWelcome(State state, State.Warp warp, int x, int top, int dwid, int bottom) {
        int ix = x + 7;
        int iw = dwid - 14;
        int y = top;
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, "§7Варп §f" + warp.name, iw),
                ix,
                y,
                -2565922);
        y += 12;

        y = wrap("§7Сейчас: §f"
                        + (warp.welcome.isEmpty() ? "§8нет" : warp.welcome),
                ix,
                y,
                iw,
                -2565922,
                0);
        y += 4;
        textField("welcome", welcomeField, ix, y, "текст приветствия");
        y += 16;
        y = wrap("§8%player% - ник гостя, %creator% - ваш, %warp% - имя, %visits% - посещения, %world%, %loc% - место.",
                ix,
                y,
                iw,
                -10461078,
                0);
        y += 4;

        int half = (iw - 3) / 2;
        String name = warp.name;
        // The save button reads the field again when clicked rather than using text from this
        // frame.
        String text = welcomeField.func_146179_b().trim();
        boolean busy = TpClient.busy();
        // Save refuses empty text and the words #cancel and #none in any case. Removing the
        // greeting goes through the other button, which sends an empty string with the same
        // W_WELCOME action.
        button("welcome-save",
                ix,
                y,
                half,
                15,
                "Сохранить",
                !busy && !text.isEmpty() && !text.equalsIgnoreCase("#cancel") && !text.equalsIgnoreCase("#none"),
                () -> TpClient.act(Proto.W_WELCOME,
                        name,
                        welcomeField.func_146179_b().trim(),
                        0));
        // Remove is enabled only while the warp has a greeting; it sends an empty text with the
        // same action.
        button("welcome-off",
                ix + half + 3,
                y,
                iw - half - 3,
                15,
                "Убрать",
                !busy && !warp.welcome.isEmpty(),
                () -> TpClient.act(Proto.W_WELCOME, name, "", 0),
                -30086);
    }

    private void drawAccess(State state, State.Warp warp, int x, int top, int dwid, int bottom) {
        int ix = x + 7;
        int iw = dwid - 14;
        int y = top;
        String name = warp.name;
        boolean canInv = state.w(Proto.W_R_INVITE);
        boolean canUninv = state.w(Proto.W_R_UNINVITE);
        boolean canGInv = state.w(Proto.W_R_INVITE_GROUP);
        boolean canGUninv = state.w(Proto.W_R_UNINVITE_GROUP);

        field_146289_q.func_78276_b(
                Ui.trim(field_146289_q,
                        "§7Варп §f" + name
                                + (warp.is(Proto.WF_PUBLIC) ? " §a(публичный)" : ""),
                        iw),
                ix,
                y,
                -2565922);
        y += 11;

        if (warp.is(Proto.WF_PUBLIC)) {
            y = wrap("§8Публичный варп открыт всем; приглашения нужны, если сделать его приватным.",
                    ix,
                    y,
                    iw,
                    -10461078,
                    0);
            y += 2;
        }

        if (canInv || canGInv) {
            textField("access", accessField, ix, y, canGInv ? "ник или g:группа" : "ник игрока");
            // The invite button reads the field through invite(), which also clears it after
            // sending.
            final String target = accessField.func_146179_b().trim();
            button("access-invite",
                    ix + iw - 46,
                    y,
                    46,
                    12,
                    "Позвать",
                    !target.isEmpty() && !TpClient.busy(),
                    () -> invite(name));
            y += 16;
        }

        // Candidates not yet invited, filtered by the text typed in the access field
        final List<String> online = new ArrayList<String>();
        // One query filters both lists. Players already invited and the owner are left out of the
        // online list.
        final String q = accessField.func_146179_b().trim().toLowerCase(Locale.ROOT);
        for (String p : state.online) {
            if (warp.players.contains(p) || p.equals(warp.owner)) {
                continue;
            }
            if (!q.isEmpty() && !p.toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            online.add(p);
        }
        final List<String> groups = new ArrayList<String>();
        for (String g : state.groups) {
            if (warp.groups.contains(g)) {
                continue;
            }
            // A leading "g:" is stripped for group matching: "g:mod" matches a group containing
            // "mod", case-insensitively.
            if (!q.isEmpty() && !g.toLowerCase(Locale.ROOT).contains(q.startsWith("g:") ? q.substring(2) : q)) {
                continue;
            }
            groups.add(g);
        }

        // The access list scrolls on page 200; its height covers the invited entries and both
        // candidate lists.
        scrolled(200, x + 2, y, dwid - 4, bottom - y, start -> {
            int dy = start;
            field_146289_q.func_78276_b(
                    "Приглашены (" + (warp.players.size() + warp.groups.size()) + "):",
                    ix,
                    dy,
                    -7697770);
            dy += 11;
            if (warp.players.isEmpty() && warp.groups.isEmpty()) {
                field_146289_q.func_78276_b("§8никого", ix, dy, -10461078);
                dy += 11;
            }
            for (String player : warp.players) {
                field_146289_q.func_78276_b(
                        Ui.trim(field_146289_q, player, iw - 20),
                        ix + 2,
                        dy + 1,
                        -2565922);
                if (canUninv) {
                    chipIcon("uninvite:" + player, ix + iw - 14, dy, 14, Ui.CROSS, -30086,
                            () -> TpClient.act(Proto.W_UNINVITE, name, player, 0));
                }
                dy += 12;
            }
            for (String group : warp.groups) {
                field_146289_q.func_78276_b(
                        Ui.trim(field_146289_q, "§6группа §f" + group, iw - 20),
                        ix + 2,
                        dy + 1,
                        -2565922);
                if (canGUninv) {
                    // Groups use a "g:" prefix in the same W_INVITE and W_UNINVITE actions as
                    // players.
                    chipIcon("uninvite:g:" + group, ix + iw - 14, dy, 14, Ui.CROSS, -30086,
                            () -> TpClient.act(Proto.W_UNINVITE, name, "g:" + group, 0));
                }
                dy += 12;
            }

            if (canInv) {
                dy += 3;
                field_146289_q.func_78276_b("В сети:", ix, dy, -7697770);
                dy += 11;
                if (online.isEmpty()) {
                    field_146289_q.func_78276_b("§8никого", ix, dy, -10461078);
                    dy += 11;
                }
                for (String player : online) {
                    field_146289_q.func_78276_b(Ui.trim(field_146289_q, player, iw - 56), ix + 2, dy + 1, -2565922);
                    chip("invite:" + player, ix + iw - 50, dy, 50, "Позвать", -8396640,
                            () -> TpClient.act(Proto.W_INVITE, name, player, 0));
                    dy += 12;
                }
            }

            if (canGInv && !groups.isEmpty()) {
                dy += 3;
                field_146289_q.func_78276_b("Группы:", ix, dy, -7697770);
                dy += 11;
                for (String group : groups) {
                    field_146289_q.func_78276_b(Ui.trim(field_146289_q, group, iw - 56), ix + 2, dy + 1, -11638);
                    chip("invite:g:" + group, ix + iw - 50, dy, 50, "Позвать", -8396640,
                            () -> TpClient.act(Proto.W_INVITE, name, "g:" + group, 0));
                    dy += 12;
                }
            }
            return dy - start + 2;
        });
    }

    private void invite(String warp) {
        // Sends only non-empty text and then clears the field for the next name.
        String target = accessField.func_146179_b().trim();
        if (!target.isEmpty()) {
            TpClient.act(Proto.W_INVITE, warp, target, 0);
            accessField.func_146180_a("");
        }
    }

    private void drawGive(State state, State.Warp warp, int x, int top, int dwid, int bottom) {
        int ix = x + 7;
        int iw = dwid - 14;
        int y = top;
        String name = warp.name;
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, "§7Варп §f" + name, iw), ix, y, -2565922);
        y += 11;

        // The explanation depends on W_R_GIVE_DIRECT; the two checkboxes below appear only with
        // their rights.
        y = wrap("§7Новый владелец получит варп в свой лимит. "
                        + (state.w(Proto.W_R_GIVE_DIRECT)
                                ? "Сразу - без его согласия."
                                : "Он должен принять (30 с)."),
                ix,
                y,
                iw,
                -7697770,
                0);
        y += 3;

        textField("give", giveField, ix, y, "ник игрока");
        y += 16;

        if (state.w(Proto.W_R_GIVE_DIRECT)) {
            checkbox("give-direct", ix, y, iw, "Сразу, без согласия (-d)", giveDirect, true, () -> giveDirect = !giveDirect);
            y += 12;
        }
        if (state.w(Proto.W_R_GIVE_FORCE)) {
            checkbox("give-force", ix, y, iw, "Не смотреть на его лимит (-f)", giveForce, true, () -> giveForce = !giveForce);
            y += 12;
        }

        final String target = giveField.func_146179_b().trim();
        // The key includes the target, so typing another name ends a pending confirmation for the
        // previous one.
        final String key = "give:" + name + ":" + target;
        button("give-do",
                ix,
                y,
                iw,
                15,
                asking(key) ? "Точно отдать " + target + "?" : "Передать",
                !target.isEmpty() && !TpClient.busy(),
                () -> {
                    if (confirmed(key)) {
                        // Both options checked send A_DIRECT | A_FORCE, which is 6.
                        TpClient.act(Proto.W_GIVE, name, target,
                                (giveDirect ? Proto.A_DIRECT : 0) | (giveForce ? Proto.A_FORCE : 0));
                    }
                },
                asking(key) ? -14275 : -10835713);
        y += 19;

        final String q = target.toLowerCase(Locale.ROOT);
        final List<String> online = new ArrayList<String>();
        for (String player : state.online) {
            if (q.isEmpty() || player.toLowerCase(Locale.ROOT).contains(q)) {
                online.add(player);
            }
        }
        field_146289_q.func_78276_b("В сети:", ix, y, -7697770);
        y += 11;
        // Clicking an online name copies it into the give field; the matching row is highlighted
        // as chosen. An empty list reports a height of 11.
        scrolled(201, x + 2, y, dwid - 4, bottom - y, start -> {
            int dy = start;
            if (online.isEmpty()) {
                field_146289_q.func_78276_b("§8никого", ix, dy, -10461078);
                return 11;
            }
            for (String player : online) {
                boolean hover = hover(ix, dy, iw, 12);
                // A row is highlighted when hovered or when it equals the typed target.
                if (hover || player.equals(target)) {
                    Ui.rect(ix - 1, dy, ix + iw, dy + 12, player.equals(target) ? 1614450142 : 553648127);
                }
                field_146289_q.func_78276_b(player, ix + 2, dy + 2, -2565922);
                zone("give-pick:" + player, ix, dy, iw, 12, () -> giveField.func_146180_a(player));
                dy += 12;
            }
            return dy - start;
        });
    }

    private void drawSend(State state, State.Warp warp, int x, int top, int dwid, int bottom) {
        int ix = x + 7;
        int iw = dwid - 14;
        int y = top;
        String name = warp.name;
        field_146289_q.func_78276_b(
                Ui.trim(field_146289_q, "§7На варп §f" + name, iw),
                ix,
                y,
                -2565922);
        y += 11;
        y = wrap("§8Персонал: /warp player. Игрок окажется на варпе сразу.",
                ix,
                y,
                iw,
                -10461078,
                0);
        y += 3;

        // Each send chip acts at once, with no confirmation step.
        scrolled(202, x + 2, y, dwid - 4, bottom - y, start -> {
            int dy = start;
            if (state.online.isEmpty()) {
                field_146289_q.func_78276_b("§8никого в сети", ix, dy, -10461078);
                return 11;
            }
            for (String player : state.online) {
                field_146289_q.func_78276_b(
                        Ui.trim(field_146289_q, player, iw - 66),
                        ix + 2,
                        dy + 1,
                        -2565922);
                chip("send:" + player, ix + iw - 62, dy, 62, "Отправить", -10835713,
                        () -> TpClient.act(Proto.W_SEND, name, player, 0));
                dy += 12;
            }
            return dy - start;
        });
    }

	private void drawHomeAccess(State s, int x, int top, int dwid, int bottom) {
		int ix = x + 7;
		int iw = dwid - 14;
		int y = top;
		State.Home home = s.home;
		// Without a home only a notice is drawn, so no invite controls appear.
		if (home == null) {
			field_146289_q.func_78276_b("\u0414\u043e\u043c\u0430 \u043d\u0435\u0442.", ix, y, 0xFF8A8A96);
			return;
		}
		boolean canInv = s.h(Proto.H_R_INVITE);
		boolean canUninv = s.h(Proto.H_R_UNINVITE);
		// public: anyone may enter, your own invites are moot there
		if (home.pub) {
			y = wrap("\u00a78\u0414\u043e\u043c \u043e\u0431\u0449\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0439: \u043f\u0440\u0438\u0439\u0442\u0438 \u043c\u043e\u0436\u0435\u0442 \u043b\u044e\u0431\u043e\u0439. \u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f \u043d\u0443\u0436\u043d\u044b \u043f\u0440\u0438\u0432\u0430\u0442\u043d\u043e\u043c\u0443 \u0434\u043e\u043c\u0443.", ix, y, iw, 0xFF60606A, 0);
			y += 2;
		}
		if (canInv) {
			textField("haccess", homeAccessField, ix, y, "\u043d\u0438\u043a \u0438\u0433\u0440\u043e\u043a\u0430");
			String target = homeAccessField.func_146179_b().trim();
			button("haccess-invite", ix + iw - 46, y, 46, 12, "\u041f\u043e\u0437\u0432\u0430\u0442\u044c",
					!target.isEmpty() && !TpClient.busy(), () -> {
						TpClient.act(Proto.H_INVITE, "", homeAccessField.func_146179_b().trim(), 0);
						homeAccessField.func_146180_a("");
					});
			y += 16;
		}
		// Candidates are online players not yet invited, filtered by the typed text.
		String q = homeAccessField.func_146179_b().trim().toLowerCase(Locale.ROOT);
		List<String> online = new ArrayList<String>();
		for (String p : s.online) {
			if (!home.invited.contains(p) && (q.isEmpty() || p.toLowerCase(Locale.ROOT).contains(q))) {
				online.add(p);
			}
		}
		// The invited list and the candidates scroll together on page 203.
		scrolled(203, x + 2, y, dwid - 4, bottom - y, y0 -> {
			int yy = y0;
			field_146289_q.func_78276_b("\u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u044b (" + home.invited.size() + "):", ix, yy, 0xFF8A8A96);
			yy += 11;
			if (home.invited.isEmpty()) {
				field_146289_q.func_78276_b("\u00a78\u043d\u0438\u043a\u043e\u0433\u043e", ix, yy, 0xFF60606A);
				yy += 11;
			}
			for (String p : home.invited) {
				field_146289_q.func_78276_b(Ui.trim(field_146289_q, p, iw - 20), ix + 2, yy + 1, 0xFFD8D8DE);
				if (canUninv) {
					chipIcon("huninvite:" + p, ix + iw - 14, yy, 14, Ui.CROSS, 0xFFFF8A7A,
								() -> TpClient.act(Proto.H_UNINVITE, "", p, 0));
				}
				yy += 12;
			}
			if (canInv) {
				yy += 3;
				field_146289_q.func_78276_b("\u0412 \u0441\u0435\u0442\u0438:", ix, yy, 0xFF8A8A96);
				yy += 11;
				if (online.isEmpty()) {
					field_146289_q.func_78276_b("\u00a78\u043d\u0438\u043a\u043e\u0433\u043e", ix, yy, 0xFF60606A);
					yy += 11;
				}
				for (String p : online) {
					field_146289_q.func_78276_b(Ui.trim(field_146289_q, p, iw - 56), ix + 2, yy + 1, 0xFFD8D8DE);
					chip("hinvite:" + p, ix + iw - 50, yy, 50, "\u041f\u043e\u0437\u0432\u0430\u0442\u044c", 0xFF7FE0A0, () -> TpClient.act(Proto.H_INVITE, "", p, 0));
					yy += 12;
				}
			}
			return yy - y0 + 2;
		});
	}

	/**
	 * A focused field takes every key first: Escape only unfocuses it, Enter runs its action, Tab
	 * is ignored, and other keys are typed. Only when no field is focused do the screen keys below
	 * apply.
	 */
	@Override
	protected void func_73869_a(char c, int key) {
		// an active field takes everything (enter runs the action bound to it)
		for (GuiTextField f : fields()) {
			if (f != null && f.func_146206_l()) {
				// Escape in a field does not close the window; a second Escape, with no field
				// focused, closes the drawer or the window.
				if (key == Keyboard.KEY_ESCAPE) {
					f.func_146195_b(false);
					return;
				}
				if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
					enter(f);
					return;
				}
				if (key == Keyboard.KEY_TAB) {
					return;
				}
				f.func_146201_a(c, key);
				// Typing a search resets the current section's list to the top, since its rows
				// change.
				if (f == searchField) {
					scroll.put(section == WARPS ? 100 : section == HOMES ? 102 : 104, 0);
				}
				return;
			}
		}
		// Keys with code 0 are ignored.
		if (key == Keyboard.KEY_NONE) {
			return;
		}
		// Escape closes the drawer first when it is open, and the window only when it is not.
		if (key == Keyboard.KEY_ESCAPE) {
			if (drawerOpen) {
				closeDrawer();
			} else {
				close();
			}
			return;
		}
		if (key == Keyboard.KEY_F && func_146271_m()) { // Ctrl+F: search
			unfocus();
			searchField.func_146195_b(true);
			return;
		}
		// Arrow keys move the selection through rowKeys, in the order of the last drawn list.
		if (key == Keyboard.KEY_UP || key == Keyboard.KEY_DOWN) {
			step(key == Keyboard.KEY_UP ? -1 : 1);
			return;
		}
		// enter: teleport to the selected warp, or visit the selected home
		if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
			State s = TpClient.state;
			if (s == null) {
				return;
			}
			if (section == WARPS && selected != null) {
				go(selected);
			} else if (section == HOMES && homeSelected != null) {
				boolean own = homeSelected.isEmpty();
				// The ternary binds first: the own row (empty key) needs a home and H_R_HOME;
				// another player's row needs H_R_OTHERS or H_R_ANY.
				if (own ? s.home != null && s.h(Proto.H_R_HOME) : s.h(Proto.H_R_OTHERS) || s.h(Proto.H_R_ANY)) {
					TpClient.act(Proto.H_GO, homeSelected, "", 0);
				}
			}
			return;
		}
		// Also closes on the key code read from field_146297_k.field_71474_y.field_151445_Q, or on
		// ClientProxy.OPEN when its key code is not 0.
		if (key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i() || ClientProxy.OPEN.func_151463_i() != 0 && key == ClientProxy.OPEN.func_151463_i()) {
			close();
		}
	}

	/** Arrow keys: select the next or previous row of the current list. */
	private void step(int d) {
		// Does nothing while no row keys exist, such as before the first list is drawn.
		if (rowKeys.isEmpty()) {
			return;
		}
		String cur = section == WARPS ? selected : section == HOMES ? homeSelected : playerSelected;
		// A selection that is not in the list starts from index 0.
		int i = cur == null ? -1 : rowKeys.indexOf(cur);
		// The result is clamped to the list. With 5 rows and the last selected, Down stays on row
		// 4; with no selection, both Up and Down go to row 0.
		int next = Math.max(0, Math.min(rowKeys.size() - 1, i < 0 ? 0 : i + d));
		if (section == WARPS) {
			selected = rowKeys.get(next);
		} else if (section == HOMES) {
			homeSelected = rowKeys.get(next);
		} else {
			playerSelected = rowKeys.get(next);
		}
		confirm = null;
		// bring the row into the scroll area (the first home row is not scrolled)
		int page = section == WARPS ? 100 : section == HOMES ? 102 : 104;
		// On the homes tab, key 0 is the pinned own-home row outside the scrolled list, so the
		// scrolled index is next - 1 and the own row never scrolls.
		int index = section == HOMES ? next - 1 : next;
		if (index >= 0) {
			int s = scroll.getOrDefault(page, 0).intValue();
			int rowTop = index * ROW_H;
			// The visible height is estimated as bh - 60, at least 12. Example: bh 200 gives 140;
			// row 15 has rowTop 180, so with offset 0 it scrolls to 180 + 12 - 140 = 52.
			int visible = Math.max(12, bh - 60);
			if (rowTop < s) {
				scroll.put(page, rowTop);
			} else if (rowTop + ROW_H > s + visible) {
				scroll.put(page, rowTop + ROW_H - visible);
			}
		}
	}

	/** Enter inside a field: runs that field's action instead of teleporting. */
	private void enter(GuiTextField f) {
		// Each field has its own Enter action. The access, give, home access and auto fields
		// return before unfocusing, so the field stays ready for the next name.
		State s = TpClient.state;
		if (f == nameField || f == createWelcomeField) {
			create();
		} else if (f == welcomeField && s != null && drawerWarp != null) {
			if (!welcomeField.func_146179_b().trim().isEmpty()) {
				TpClient.act(Proto.W_WELCOME, drawerWarp, welcomeField.func_146179_b().trim(), 0);
			}
		} else if (f == accessField && drawerWarp != null) {
			invite(drawerWarp);
			return;
		} else if (f == giveField) {
			// Enter in the give field does nothing, because handing a warp over goes through the
			// confirming button.
			return;
		} else if (f == homeAccessField && !homeAccessField.func_146179_b().trim().isEmpty()) {
			TpClient.act(Proto.H_INVITE, "", homeAccessField.func_146179_b().trim(), 0);
			homeAccessField.func_146180_a("");
			return;
		} else if (f == autoField && !autoField.func_146179_b().trim().isEmpty()) {
			TpClient.act(Proto.P_AUTO, "add", autoField.func_146179_b().trim(), 0);
			autoField.func_146180_a("");
			return;
		} else if (f == searchField && !rowKeys.isEmpty()) {
			// Enter in the search box selects the first result
			if (section == WARPS) {
				// Enter in search selects the first result without teleporting.
				selected = rowKeys.get(0);
			} else if (section == PLAYERS) {
				playerSelected = rowKeys.get(0);
			} else {
				// skip the first home row when there is another
				homeSelected = rowKeys.size() > 1 ? rowKeys.get(1) : rowKeys.get(0);
			}
		}
		// Name, greeting and search fields lose focus after Enter.
		f.func_146195_b(false);
	}

	/**
	 * Text of the last click, written only into the debug output.
	 */
	private String lastClickInfo = "";

	@Override
	protected void func_73864_a(int x, int y, int button) {
		// Stored before the zones run, so the scroll-bar zone action can use it.
		pressY = y;
		// Every visible field receives the click before the zones; zones registered by textField
		// then stop the click from reaching rows under the field.
		for (GuiTextField f : visibleFields) {
			f.func_146192_a(x, y, button);
		}
		// zones are stacked; last one is topmost (overlay above its host)
		for (int i = zones.size() - 1; i >= 0; i--) {
			// The first zone found from the end wins, so later-drawn zones lie on top.
			Zone z = zones.get(i);
			if (Ui.in(x, y, z.x, z.y, z.w, z.h)) {
				lastClickInfo = x + " " + y + " " + button + " " + z.name + " " + z.x + " " + z.y + " " + z.w + " " + z.h;
				// Any button is consumed by a zone, but only the left button runs its action.
				if (button == 0) {
					z.action.run();
				}
				return;
			}
		}
		// Only a left click that hits no zone and lands outside the window closes an open drawer.
		lastClickInfo = x + " " + y + " " + button + " none";
		// a click outside the window closes the drawer
		if (button == 0 && drawerOpen && !Ui.in(x, y, x0, y0, w, h)) {
			closeDrawer();
		}
	}

	@Override
	protected void func_146273_a(int x, int y, int button, long time) {
		// A left drag is handed to the scroll bars first; when bars.drag returns true the drag is
		// not passed on.
		if (button == 0 && bars.drag(y)) {
			return;
		}
		super.func_146273_a(x, y, button, time);
	}

	@Override
	protected void func_146286_b(int x, int y, int which) {
		if (which == 0) {
			// Releasing the left button ends any scroll-bar drag.
			bars.release();
		}
		super.func_146286_b(x, y, which);
	}

	@Override
	public void func_146274_d() {
		super.func_146274_d();
		// Uses the page under the mouse in the last frame; without one the wheel does nothing.
		int wheel = Mouse.getEventDWheel();
		if (wheel != 0 && scrollPage >= 0) {
			// Each wheel event moves 24 px, up for a positive value, clamped to 0 and scrollMax:
			// from 10, one step up gives 0, not -14.
			int s = scroll.getOrDefault(scrollPage, 0).intValue() + (wheel > 0 ? -24 : 24);
			scroll.put(scrollPage, Math.max(0, Math.min(scrollMax, s)));
		}
	}

	/**
	 * Time of the last debug write, to limit writes.
	 */
	private long debugAt;

	private void debug(State s) {
		if (DEBUG == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// Writes at most every 250 ms and overwrites the whole file each time.
		if (now - debugAt < 250) {
			return;
		}
		debugAt = now;
		StringBuilder sb = new StringBuilder();
		sb.append("window ").append(x0).append(' ').append(y0).append(' ').append(w).append(' ').append(h)
				.append(" scale ").append(new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d).func_78325_e())
				.append(" gui ").append(field_146294_l).append('x').append(field_146295_m).append('\n');
		sb.append("section ").append(section).append(" filter ").append(filter).append(" hfilter ").append(homeFilter)
				.append(" sort ").append(sort).append(" selected ").append(selected).append(" home ").append(homeSelected)
				.append(" drawer ").append(drawer).append(" anim ").append(anim).append('\n');
		sb.append("click ").append(lastClickInfo).append(" confirm ").append(confirm).append('\n');
		// Message line breaks become '|' so each dumped item stays on one line.
		sb.append("message ").append(TpClient.messageOk ? "ok " : "no ").append(TpClient.message.replace('\n', '|')).append('\n');
		if (s != null) {
			sb.append("state wflags ").append(s.wflags).append(" wperms ").append(s.wperms)
					.append(" hflags ").append(s.hflags).append(" hperms ").append(s.hperms)
					.append(" limits ").append(s.total).append('/').append(s.totalMax).append(' ')
					.append(s.pub).append('/').append(s.pubMax).append(' ').append(s.priv).append('/').append(s.privMax)
					.append(" offer ").append(s.offerWarp).append(" world ").append(s.world)
					.append(" online ").append(String.join(",", s.online)).append(" groups ").append(String.join(",", s.groups))
					.append(" extras ").append(s.extras.size()).append('\n');
			for (State.Warp wp : s.warps) {
				sb.append("warp ").append(wp.name.replace(' ', '_')).append(' ').append(wp.owner).append(' ').append(wp.flags)
						.append(' ').append(wp.world).append(' ').append(wp.x).append(' ').append(wp.y).append(' ').append(wp.z)
						.append(" visits=").append(wp.visits).append(" welcome=").append(wp.welcome.replace(' ', '_'))
						.append(" players=").append(String.join(",", wp.players)).append(" groups=").append(String.join(",", wp.groups))
						.append('\n');
			}
			if (s.home != null) {
				sb.append("myhome ").append(s.home.world).append(' ').append(s.home.x).append(' ').append(s.home.y).append(' ').append(s.home.z)
						.append(" public=").append(s.home.pub).append(" invited=").append(String.join(",", s.home.invited)).append('\n');
			} else {
				sb.append("myhome none\n");
			}
			for (State.HomeRef r : s.homes) {
				sb.append("home ").append(r.owner).append(' ').append(r.flags).append('\n');
			}
			sb.append("players pflags ").append(s.pflags).append(" pperms ").append(s.pperms)
					.append(" cancel ").append(s.cancelSeconds).append(" accepting ").append(s.accepting)
					.append(" in ").append(s.inFrom.isEmpty() ? "-" : s.inFrom).append(' ').append(s.inHere).append(' ').append(s.inLeft)
					.append(" selected ").append(playerSelected).append(" poff ").append(s.poff.replace(' ', '_')).append('\n');
			for (State.Player pl : s.players) {
				sb.append("player ").append(pl.name).append(' ').append(pl.flags).append(' ').append(pl.left).append('\n');
			}
			sb.append("back flags ").append(s.bflags).append(" world ").append(s.bWorld.isEmpty() ? "-" : s.bWorld)
					.append(' ').append(s.bx).append(' ').append(s.by).append(' ').append(s.bz)
					.append(" off ").append(s.boff.replace(' ', '_')).append(" noright ").append(s.bNoRight.replace(' ', '_'))
					.append(" note ").append(s.bNote.replace(' ', '_')).append('\n');
			StringBuilder rs = new StringBuilder();
			for (State.Recent r : s.recents) {
				rs.append(rs.length() > 0 ? "," : "").append(r.name.replace(' ', '_'));
			}
			sb.append("recent max ").append(s.recentMax).append(' ')
					.append(rs.length() > 0 ? rs : "-").append('\n');
			sb.append("auto flags ").append(s.aflags).append(" max ").append(s.autoMax)
					.append(" names ").append(s.autoNames.isEmpty() ? "-" : String.join(",", s.autoNames))
					.append(" mates ").append(s.mates.isEmpty() ? "-" : String.join(",", s.mates)).append('\n');
		}
		sb.append("fields search=").append(searchField.func_146179_b()).append("|name=").append(nameField.func_146179_b())
				.append("|welcome=").append(welcomeField.func_146179_b()).append("|access=").append(accessField.func_146179_b())
				.append("|give=").append(giveField.func_146179_b()).append('\n');
		bars.debug(sb);
		// Zones are listed by name and centre point, leaving out the blank drawer zone.
		for (Zone z : zones) {
			if (!z.name.equals("drawer")) {
				sb.append("zone ").append(z.name.replace(' ', '_')).append(' ')
						.append(z.x + z.w / 2).append(' ').append(z.y + z.h / 2).append('\n');
			}
		}
		// Write failures are ignored, so debug output never interrupts drawing.
		try {
			Files.write(new File(DEBUG).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignored) {
		}
	}

}
