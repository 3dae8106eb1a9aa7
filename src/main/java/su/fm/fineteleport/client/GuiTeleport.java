package su.fm.fineteleport.client;

import java.io.File;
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
import org.lwjgl.opengl.GL11;
import su.fm.finelib.client.ScrollBars;

/**
 * Teleport screen with three sections (warps, homes, players). The static last* fields carry the
 * section, filters and selections from one opening of the screen to the next.
 */
public class GuiTeleport extends GuiScreen {

    private static final String DEBUG = System.getProperty("fineteleport.debug");

    static final int WARPS = 0, HOMES = 1, PLAYERS = 2;

    static final int PL_ALL = 0, PL_REQUESTS = 1;

    static final int NONE = 0, CREATE = 1, WELCOME = 2, ACCESS = 3, GIVE = 4, SEND = 5, HACCESS = 6, AUTO = 7;

    static final int F_ALL = 0, F_MINE = 1, F_FAV = 2, F_INVITED = 3;

    static final int SORT_NAME = 0, SORT_POPULAR = 1, SORT_NEAR = 2;

    private static final int DETAILS_W = 156, DRAWER_W = 172, ROW_H = 12, M = 4;
    private static final long SLIDE_MS = 170;

    /**
     * Written back in func_146281_b when the screen closes and read again in the constructor.
     */
    private static int lastSection = WARPS, lastFilter = F_ALL;
    private static int lastHomeFilter = F_ALL, lastPlayerFilter = PL_ALL;
    /**
     * -1 means the sort has not been taken from ClientConfig yet. It is read once; after that the
     * chosen sort outlives the screen.
     */
    private static int sort = -1;
    private static String lastSelected;
    private static String lastHomeSelected;
    private static String lastPlayerSelected;

    private final GuiScreen parent;

    private int section;
    private int filter;
    private int homeFilter;
    private int playerFilter;

    private String selected;
    private String homeSelected;
    private String playerSelected;

    private int drawer = NONE, drawerShown = NONE;
    private boolean drawerOpen;
    private long drawerAt;
    private float anim;
    private String drawerWarp;

    private int x0, y0, w, h;
    private int lx, lw;
    private int dx, dw, by, bh;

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

    private final List<Zone> zones = new ArrayList<>();
    /**
     * Integer.MIN_VALUE in clipX0 means no clip is active. The other three bounds are only read
     * while it is set.
     */
    private int clipX0 = Integer.MIN_VALUE, clipY0, clipX1, clipY1;
    private int mouseX, mouseY;
    private final List<String> tooltip = new ArrayList<>();

    private GuiTextField searchField;
    private GuiTextField nameField;
    private GuiTextField createWelcomeField;
    private GuiTextField welcomeField;
    private GuiTextField accessField;
    private GuiTextField giveField;
    private GuiTextField homeAccessField;
    private GuiTextField autoField;

    private final List<GuiTextField> visibleFields = new ArrayList<>();

    /**
     * Scroll offset per page id. The map is shared with ScrollBars, so both see the same offsets.
     */
    private final Map<Integer, Integer> scroll = new HashMap<>();
    private int scrollPage = -1;
    private int scrollMax;
    private final ScrollBars bars = new ScrollBars(scroll);
    private int pressY;

    private boolean createPublic = true;
    private boolean giveDirect, giveForce;

    private String confirm;
    private long confirmAt;

    private String lastClick;
    private long lastClickAt;
    private long openedAt;

    private final List<String> rowKeys = new ArrayList<>();

    private static final String HELP_BACK = "\u00a7e\u041d\u0430\u0437\u0430\u0434\u00a7f (\u0432\u0432\u0435\u0440\u0445\u0443) - \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0442\u0443\u0434\u0430, \u043e\u0442\u043a\u0443\u0434\u0430 \u0432\u0430\u0441 \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u0430\u043b\u0438, \u0438\u043b\u0438 \u043d\u0430 \u043c\u0435\u0441\u0442\u043e \u0433\u0438\u0431\u0435\u043b\u0438 (/back Essentials).";

    public GuiTeleport(GuiScreen parent) {
        this.parent = parent;
        // A recognised ClientConfig.section overrides the remembered section; any other value
        // falls back to lastSection.
        String start = ClientConfig.section;
        section = "homes".equals(start) ? HOMES : "warps".equals(start) ? WARPS
                : "players".equals(start) ? PLAYERS : lastSection;
        filter = lastFilter;
        homeFilter = lastHomeFilter;
        playerFilter = lastPlayerFilter;
        selected = lastSelected;
        homeSelected = lastHomeSelected;
        playerSelected = lastPlayerSelected;
        if (sort < 0) {
            sort = "popular".equals(ClientConfig.sort) ? SORT_POPULAR
                    : "near".equals(ClientConfig.sort) ? SORT_NEAR : SORT_NAME;
        }
    }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        layout();
        // Field texts are kept across re-inits so typed text survives. On the first call every
        // field is still null, which gives "".
        String[] keep = {text(searchField), text(nameField), text(createWelcomeField), text(welcomeField),
                text(accessField), text(giveField), text(homeAccessField), text(autoField)};

        searchField = field(lw - 46 - 12, 32, keep[0]);
        nameField = field(DETAILS_W, 64, keep[1]);
        createWelcomeField = field(DETAILS_W, 255, keep[2]);
        welcomeField = field(DETAILS_W, 255, keep[3]);
        accessField = field(DETAILS_W - 50, 34, keep[4]);
        giveField = field(DETAILS_W, 16, keep[5]);
        homeAccessField = field(DETAILS_W - 50, 16, keep[6]);
        autoField = field(158 - addW() - 4, 16, keep[7]);

        State s = TpClient.state;
        if (s != null) {
            // Clamped to at least 1 so a zero limit from State never produces a field that refuses
            // all text.
            nameField.func_146203_f(Math.max(1, s.nameMax));
            createWelcomeField.func_146203_f(Math.max(1, s.welcomeMax));
            welcomeField.func_146203_f(Math.max(1, s.welcomeMax));
        }

        // openedAt is only 0 on the first init, so re-running init never sends a second state
        // request.
        if (openedAt == 0) {
            openedAt = System.currentTimeMillis();
            TpClient.ask();
        }
    }

    private static String text(GuiTextField f) { return f == null ? "" : f.func_146179_b(); }

    private GuiTextField field(int width, int max, String text) {
        // Fields are never narrower than 20 and are always 12 high.
        GuiTextField f = new GuiTextField(field_146289_q, 0, 0, Math.max(20, width), 12);
        f.func_146203_f(max);
        f.func_146180_a(text);
        return f;
    }

    private void layout() {
        // Width is capped by config and a 12px margin per side. If that leaves under 300, the
        // panel takes nearly the full screen but stays at least 200. Example: screen 480, maxWidth
        // 600 gives w=456, x0=12, dw=156, dx=308, lx=16, lw=288.
        w = Math.min(ClientConfig.maxWidth, field_146294_l - 24);
        if (w < 300) w = Math.max(200, field_146294_l - 6);
        h = Math.min(ClientConfig.maxHeight, field_146295_m - 24);
        if (h < 200) h = Math.max(150, field_146295_m - 6);
        x0 = (field_146294_l - w) / 2;
        y0 = (field_146295_m - h) / 2;
        by = y0 + 22;
        // Body height is the panel minus a 22px header and a 22px footer.
        bh = h - 22 - 22;
        dw = Math.min(DETAILS_W, w / 2 - 4);
        dx = x0 + w - dw - 4;
        lx = x0 + 4;
        lw = dx - 4 - lx;
    }

    int[] bounds() { return new int[] {x0, y0, w, h}; }

    @Override
    public void func_73876_c() {
        long now = System.currentTimeMillis();
        // The players section polls every 1.5s; the others poll every 5s.
        if (now - TpClient.askedAt > (section == PLAYERS ? 1_500 : 5_000)) TpClient.ask();
        for (GuiTextField f : visibleFields) f.func_146178_a();

        State st = TpClient.state;
        if (st != null && st.nameMax > 0) {
            nameField.func_146203_f(st.nameMax);
            createWelcomeField.func_146203_f(Math.max(1, st.welcomeMax));
            welcomeField.func_146203_f(Math.max(1, st.welcomeMax));
        }

        // TpClient.select is a one-shot request, marked used by setting it to "". Ops 20 to 27
        // route it to the homes selection. A warp name not yet present in the state is left
        // pending and retried on the next tick.
        String sel = TpClient.select;
        if (sel == null || sel.isEmpty()) return;

        State s = TpClient.state;
        if (TpClient.lastOp >= 20 && TpClient.lastOp <= 27) {
            homeSelected = sel;
            TpClient.select = "";
        } else if (s != null && s.warp(sel) != null) {
            selected = sel;
            TpClient.select = "";
            State.Warp w = s.warp(sel);
            // Drops the filter so the newly selected warp is actually listed.
            if (!passes(w, filter)) filter = F_ALL;
            if (TpClient.lastOp == 2 && drawer == CREATE) {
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
        Keyboard.enableRepeatEvents(false);
        lastSection = section;
        lastFilter = filter;
        lastHomeFilter = homeFilter;
        lastPlayerFilter = playerFilter;
        lastSelected = selected;
        lastHomeSelected = homeSelected;
        lastPlayerSelected = playerSelected;
        // The file named by the fineteleport.debug property is removed whenever the screen closes.
        if (DEBUG != null) new File(DEBUG).delete();
    }

    private void close() {
        field_146297_k.func_147108_a(parent);
        // With no parent screen, game focus is restored as well.
        if (parent == null) field_146297_k.func_71381_h();
    }

    void closeAll() {
        field_146297_k.func_147108_a(null);
        field_146297_k.func_71381_h();
    }

    /**
     * Hit areas are cut to the active clip rectangle. Areas wholly outside it are dropped, so rows
     * scrolled out of view cannot be clicked.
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

    private boolean hover(int x, int y, int w, int h) {
        // No hover highlight while a scrollbar drag is in progress.
        if (bars.busy() || !Ui.in(mouseX, mouseY, x, y, w, h)) return false;
        return clipX0 == Integer.MIN_VALUE || Ui.in(mouseX, mouseY, clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0);
    }

    private void button(String name, int x, int y, int w, int h, String text, boolean enabled, Runnable action) {
        button(name, x, y, w, h, text, enabled, action, 0xFF5AA8FF);
    }

    private void button(String name, int x, int y, int w, int h, String text, boolean enabled, Runnable action, int color) {
        boolean hov = enabled && hover(x, y, w, h);
        // The red accent 0xFFFF8A7A switches the button to red backgrounds; every other colour
        // uses blue.
        int base = color == 0xFFFF8A7A ? 0xFF3F2626 : 0xFF26323F;
        int lit = color == 0xFFFF8A7A ? 0xFF8A3A3A : 0xFF3A5F8A;
        Ui.rect(x, y, x + w, y + h, !enabled ? 0xFF1C1C22 : hov ? lit : base);
        Ui.rect(x, y + h - 1, x + w, y + h, enabled ? color : 0xFF2A2A33);
        String t = Ui.trim(field_146289_q, text, w - 4);
        int tw = field_146289_q.func_78256_a(t);
        field_146289_q.func_78261_a(t, x + (w - tw) / 2, y + (h - 8) / 2, enabled ? 0xFFFFFFFF : 0xFF60606A);
        if (enabled) zone(name, x, y, w, h, action);
    }

    private void chip(String name, int x, int y, int w, String text, int color, Runnable action) {
        boolean hov = hover(x, y, w, 10);
        Ui.rect(x, y, x + w, y + 10, hov ? 0x60000000 | (color & 0xFFFFFF) : 0x40000000);
        Ui.frame(x, y, x + w, y + 10, color);
        String t = Ui.trim(field_146289_q, text, w - 2);
        int tw = field_146289_q.func_78256_a(t);
        field_146289_q.func_78276_b(t, x + (w - tw) / 2, y + 1, hov ? 0xFFFFFFFF : color);
        zone(name, x, y, w, 10, action);
    }

    private void chipIcon(String name, int x, int y, int w, String[] icon, int color, Runnable action) {
        boolean hov = hover(x, y, w, 10);
        Ui.rect(x, y, x + w, y + 10, hov ? 0x60000000 | (color & 0xFFFFFF) : 0x40000000);
        Ui.frame(x, y, x + w, y + 10, color);
        Ui.icon(icon, x + (w - Ui.iconW(icon)) / 2, y + (10 - icon.length) / 2, hov ? 0xFFFFFFFF : color);
        zone(name, x, y, w, 10, action);
    }

    private void checkbox(String name, int x, int y, int w, String text, boolean value, boolean enabled, Runnable action) {
        boolean hov = enabled && hover(x, y, w, 10);
        Ui.frame(x, y + 1, x + 8, y + 9, enabled ? (hov ? 0xFFFFFFFF : 0xFF8A8A96) : 0xFF60606A);
        if (value) Ui.rect(x + 2, y + 3, x + 6, y + 7, enabled ? 0xFF7FE0A0 : 0xFF60606A);
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, text, w - 12), x + 12, y + 1,
                enabled ? (hov ? 0xFFFFFFFF : 0xFFD8D8DE) : 0xFF60606A);
        if (enabled) zone(name, x, y, w, 10, action);
    }

    private void segment(String name, int x, int y, int w, String text, boolean on, boolean enabled, Runnable action) {
        // The active segment is neither highlighted nor clickable.
        boolean hov = enabled && !on && hover(x, y, w, 13);
        Ui.rect(x, y, x + w, y + 13, on ? 0xFF26323F : hov ? 0xFF1F2630 : 0xFF18181E);
        if (on) Ui.rect(x, y + 12, x + w, y + 13, 0xFF5AA8FF);
        String t = Ui.trim(field_146289_q, text, w - 4);
        int tw = field_146289_q.func_78256_a(t);
        field_146289_q.func_78276_b(t, x + (w - tw) / 2, y + 3,
                on ? 0xFFFFFFFF : enabled ? 0xFF8A8A96 : 0xFF60606A);
        if (enabled && !on) zone(name, x, y, w, 13, action);
    }

    private void textField(String name, GuiTextField f, int x, int y, String hint) {
        f.field_146209_f = x;
        f.field_146210_g = y;
        f.func_146194_f();
        if (f.func_146179_b().isEmpty() && !f.func_146206_l() && hint != null) {
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, hint, f.func_146200_o() - 6), x + 4, y + 2, 0xFF60606A);
        }
        // The field is still drawn, but only fields that overlap the clip vertically get ticks and
        // a zone.
        if (clipX0 != Integer.MIN_VALUE && (y + 12 <= clipY0 || y >= clipY1)) return;
        visibleFields.add(f);
        // The no-op zone reserves the field's area in the zone list.
        zone("field:" + name, x, y, f.func_146200_o(), 12, () -> {});
    }

    private void clip(int x, int y, int w, int h) {
        clipX0 = x; clipY0 = y; clipX1 = x + w; clipY1 = y + h;
        // glScissor works in real pixels with the origin at the bottom left, so GUI coordinates
        // are scaled and y is flipped. Example: scale 2, display height 1080, y=100, h=50 gives a
        // scissor y of 1080-300=780.
        int f = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d).func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x * f, field_146297_k.field_71440_d - (y + h) * f, Math.max(0, w * f), Math.max(0, h * f));
    }

    private void unclip() {
        clipX0 = Integer.MIN_VALUE;
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * Two-step confirmation. The first call stores the key and returns false. A second call with
     * the same key within 4s returns true and clears it. With confirmation off in the config, it
     * always returns true.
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
     * Read-only check for a pending confirmation; it changes no state.
     */
    private boolean asking(String key) {
        return key.equals(confirm) && System.currentTimeMillis() - confirmAt < 4_000;
    }

    /**
     * rows.draw gets the top already shifted by the scroll offset and returns the full content
     * height. An offset past the new maximum is clamped for later frames, while this frame's bar
     * uses min(s, max).
     */
    private void scrolled(int page, int x, int y, int w, int h, Rows rows) {
        if (h <= 0) return;
        int s = scroll.getOrDefault(page, 0);
        clip(x, y, w, h);
        int full = rows.draw(y - s);
        unclip();

        int max = Math.max(0, full - h);
        if (s > max) scroll.put(page, max);
        if (Ui.in(mouseX, mouseY, x, y, w, h)) {
            // Remembers which page is under the mouse and its limit, for wheel scrolling.
            scrollPage = page;
            scrollMax = max;
        }
        if (bars.draw(page, x, y, w, h, full, Math.min(s, max), mouseX, mouseY)) {
            int[] z = ScrollBars.zone(x, y, w, h);
            zone("scroll:" + page, z[0], z[1], z[2], z[3], () -> bars.press(page, pressY));
        }
    }

    /**
     * Lines are 10px apart. Drawing stops once a 9px line would cross limit, and limit <= 0 means
     * no limit. Returns the y just below the last drawn line.
     */
    private int wrap(String text, int x, int y, int width, int color, int limit) {
        for (Object line : field_146289_q.func_78271_c(text, width)) {
            if (limit > 0 && y + 9 > limit) break;
            field_146289_q.func_78276_b((String) line, x, y, color);
            y += 10;
        }
        return y;
    }

    private void openDrawer(int page) {
        // Opening the drawer that is already open toggles it closed.
        if (drawerOpen && drawer == page) {
            closeDrawer();
            return;
        }
        // The slide timer restarts only when opening from closed, so switching pages inside an
        // open drawer does not replay it. It is 0 when animation is off.
        if (!drawerOpen) drawerAt = ClientConfig.animate ? System.currentTimeMillis() : 0;
        drawerOpen = true;
        drawer = page;
        // closeDrawer leaves drawerShown unchanged, so it still names the last page after drawer
        // becomes NONE.
        drawerShown = page;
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
                boolean canPub = s.w(0x10), canPriv = s.w(0x08);
                // Without canPub this is false; with canPub but not canPriv it is true. Only when
                // both are set does the previous choice stay.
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

    private void closeDrawer() {
        if (drawerOpen) {
            drawerOpen = false;
            drawerAt = ClientConfig.animate ? System.currentTimeMillis() : 0;
            drawer = NONE;
            unfocus();
        }
    }

    private GuiTextField[] fields() {
        return new GuiTextField[] {searchField, nameField, createWelcomeField, welcomeField,
                accessField, giveField, homeAccessField, autoField};
    }

    private void unfocus() {
        for (GuiTextField f : fields()) if (f != null) f.func_146195_b(false);
    }

    private boolean passes(State.Warp w, int f) {
        switch (f) {
            case F_MINE: return w.is(2);
            case F_FAV: return w.is(32);
            // Excludes anything that matches F_MINE's bit.
            case F_INVITED: return !w.is(2) && (w.is(4) || w.is(8));
            default: return true;
        }
    }

    /** Distance in blocks to a warp, or {@code -1} when it is in another world or there is no player. */
    private double distance(String world, boolean same, int x, int z) {
        // Horizontal distance to the block centre. Example: warp at x=10, z=0 and player at 10.5,
        // 3.5 gives 3.0.
        if (!same || field_146297_k.field_71439_g == null) return -1;
        double ddx = x + 0.5 - field_146297_k.field_71439_g.field_70165_t;
        double ddz = z + 0.5 - field_146297_k.field_71439_g.field_70161_v;
        return Math.sqrt(ddx * ddx + ddz * ddz);
    }

    private List<State.Warp> shownWarps(State s) {
        // Case-insensitive substring match on name or owner; an empty query keeps every warp.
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
        if (sort == SORT_POPULAR) {
            // Negated so the most visited warps come first; ties fall back to name.
            order = Comparator.comparingInt((State.Warp w) -> -w.visits).thenComparing(byName);
        } else if (sort == SORT_NEAR) {
            order = Comparator.comparingDouble((State.Warp w) -> {
                double d = distance(w.world, w.is(64), w.x, w.z);
                // Unknown distances (-1) sort after every reachable warp.
                return d < 0 ? Double.MAX_VALUE : d;
            }).thenComparing(byName);
        } else {
            order = byName;
        }
        // Warps with bit 32, the same bit F_FAV filters on, always lead, whatever the chosen
        // order.
        out.sort(Comparator.<State.Warp>comparingInt(w -> w.is(32) ? 0 : 1).thenComparing(order));
        return out;
    }

    private boolean homePasses(State.HomeRef r, int f) {
        switch (f) {
            case F_FAV: return r.is(4);
            case F_INVITED: return r.is(2);
            default: return true;
        }
    }

    private List<State.HomeRef> shownHomes(State s) {
        String q = searchField.func_146179_b().trim().toLowerCase(Locale.ROOT);
        List<State.HomeRef> out = new ArrayList<>();
        for (State.HomeRef r : s.homes) {
            if (!homePasses(r, homeFilter)) continue;
            // Homes are searched by owner only.
            if (!q.isEmpty() && !r.owner.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(r);
        }
        // Bit 4, the F_FAV bit for homes, leads; the rest are ordered by owner.
        out.sort(Comparator.<State.HomeRef>comparingInt(r -> r.is(4) ? 0 : 1)
                .thenComparing(r -> r.owner.toLowerCase(Locale.ROOT)));
        return out;
    }

}
