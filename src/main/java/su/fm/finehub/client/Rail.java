/*
 * Lays out, animates, draws and hit-tests a navigation dock that sits beside the current window or
 * at a screen edge. The dock holds one cell per visible tab plus an action block, which is either
 * a close button or pause-menu items with an optional popup list. Each render call to frame first
 * runs layout, which measures every candidate placement with Sizes, picks the first that fits,
 * eases the container toward it and stores every rectangle in static fields. The rest of frame
 * draws from those fields, and mouse and click read the same fields to route button events, so
 * input is handled only after a frame has laid out that same screen. All state is static and
 * shared; reset clears it so the next layout snaps into place instead of gliding.
 */
package su.fm.finehub.client;

import cpw.mods.fml.relauncher.ReflectionHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import su.fm.finelib.client.Ui;

/** The navigation dock: glass container, tab column/row, action block; placement/sizing. */
final class Rail {
    /**
     * LEFT stacks the tabs in a column to the left of its anchor; TOP lays them in a row above it.
     */
    enum Mode { LEFT, TOP }
    /**
     * Action block variants: CLOSE is a single close button, ROWS lists labelled items, GRID and
     * ICONS place icon cells (wrapped, or in one row), and FOLD shows only PauseMenu.MENU_ITEM.
     */
    enum Block { CLOSE, ROWS, GRID, ICONS, FOLD }

    // geometry
    private static final int TAB_H = 20, ICON = 16, PAD = 3, GAP = 3, PAD_SMALL = 1;
    /**
     * CLOSE_H and ROW_H are row heights and GRID_W is the width of one icon cell; cells, rows and
     * tabs are separated by one pixel throughout.
     */
    private static final int CLOSE_H = 14, ROW_H = 14, GRID_W = 20;
    /**
     * Gap between the dock and a popup, also used instead of GAP between a compact left dock and
     * the window.
     */
    private static final int POP_GAP = 2;

    // motion
    private static final long APPEAR_MS = 170, FADE_MS = 180;

    // state recomputed each frame
    static Mode mode = Mode.LEFT;
    /**
     * True when the dock uses its narrow form without tab titles.
     */
    static boolean compact;
    /**
     * Container rectangle in screen units; x and y are the rounded animated position, not the
     * target.
     */
    static int x, y, w, h;               // container
    static List<Tab> tabs = Collections.emptyList();
    /**
     * One [x, y, width, height] rectangle per entry of tabs, in the same order.
     */
    static int[][] rects = new int[0][];
    /**
     * Stays all zero unless block is CLOSE, and a zero-width rect never passes the hit test.
     */
    static int[] close = new int[4];     // close button rect
    static int[] windowBounds;           // bounds of the window the dock hugs, null if none
    static Block block = Block.CLOSE;
    /**
     * Rectangle of the whole action block; frame draws the separator GAP+1 pixels before it.
     */
    static int[] blockRect = new int[4];
    /**
     * Items shown in the block: empty for CLOSE, only the menu item for FOLD, otherwise the full
     * list; itemRects is parallel to it.
     */
    static List<PauseMenu.Item> items = Collections.emptyList();
    static int[][] itemRects = new int[0][];
    /**
     * Only an item still listed in items can keep its popup; layoutPopup clears this otherwise.
     */
    static PauseMenu.Item popupOf;       // item whose popup is open
    static List<PauseMenu.Item> popItems = Collections.emptyList();
    /**
     * Rows of the open popup, parallel to popItems; rows after a set boundary are shifted down by
     * 5 pixels.
     */
    static int[][] popRects = new int[0][];
    static int[] popRect;                // null if no popup open

    /**
     * Label of the close button, also used in its tooltip and in the close row width.
     */
    private static final String CLOSE = "Закрыть";
    /**
     * mouse ignores every event until this is true for the same screen.
     */
    static boolean ready;                // last layout succeeded
    /**
     * Screen the current rectangles belong to; null also makes the next layout snap instead of
     * glide.
     */
    static GuiScreen layoutScreen;

    /**
     * NaN means there is no previous position, so layout jumps straight to the target.
     */
    private static float ax = Float.NaN, ay; // animated container position
    /**
     * Mode and compactness of the previous layout; a change in either snaps the position rather
     * than gliding across the screen.
     */
    private static Mode lastMode; private static boolean lastCompact;
    /**
     * Fractional tab index; -1 means unset, and frame then puts it straight on its target.
     */
    private static float mark = -1;      // animated position of the active cursor
    private static long lastFrame;
    /**
     * Clamped frame time in seconds, written by layout and reused by frame so both ease with the
     * same step.
     */
    private static float lastDt = 0.016f;
    /**
     * Eased 0..1 hover amount of the close button.
     */
    private static float closeHover;

    private Rail() {}

    /**
     * Forgets the previous layout, so mouse ignores input until the next frame, the next layout
     * snaps into place and the cursor and popup start fresh.
     */
    static void reset() { ready = false; layoutScreen = null; ax = Float.NaN; mark = -1; windowBounds = null; popupOf = null; popRect = null; }

    // -- window bounds (whose edge we hug): the hub panel, the tab's own bounds,
    // or a container gui; otherwise null ----

    static int[] bounds(Tab t, GuiScreen s) {
        // Preference order: the hub panel, then the tab's own bounds, then a container's window
        // rectangle.
        if (s instanceof HubScreen) return ((HubScreen) s).panel();
        int[] r = t == null ? null : t.bounds(s);
        if (r != null) return r;
        if (s instanceof GuiContainer) return containerRect(s);
        return null;
    }

    private static Field[] ctFields;
    /**
     * Returns {left, top, width, height} read from four int fields of GuiContainer, each looked up
     * by either of two names.
     */
    private static int[] containerRect(GuiScreen s) {
        // containers keep their window coordinates in fields inherited from GuiContainer;
        // a failed reflective read has to come back as null, not a crash
        try {
            // The Field array is stored only once all four lookups succeed; if one throws,
            // ctFields stays null and the lookup is retried on the next call.
            if (ctFields == null) ctFields = new Field[]{
                    ReflectionHelper.findField(GuiContainer.class, "guiLeft", "field_147003_i"),
                    ReflectionHelper.findField(GuiContainer.class, "guiTop", "field_147009_r"),
                    ReflectionHelper.findField(GuiContainer.class, "xSize", "field_146999_f"),
                    ReflectionHelper.findField(GuiContainer.class, "ySize", "field_147000_g")};
            return new int[]{ctFields[0].getInt(s), ctFields[1].getInt(s), ctFields[2].getInt(s), ctFields[3].getInt(s)};
        } catch (Exception | LinkageError e) { return null; }
    }

    // -- sizing -----------------------------------------------------------

    private static int tabWidthTop(FontRenderer f, Tab t, boolean compactRail) {
        // Compact top tabs are square cells TAB_H+2 wide; full ones put 4+ICON+5 before the
        // f.func_78256_a value of the title and 7 after it. Example: a title giving 30 makes
        // 4+16+5+30+7 = 62.
        return compactRail ? TAB_H + 2 : 4 + ICON + 5 + f.func_78256_a(t.title()) + 7;
    }

    /**
     * Width of the widest row: 5+8+5 around the glyph column, the label, 8 plus the hint when
     * there is one, and 5 at the end; an empty list gives 0.
     */
    private static int rowWidth(FontRenderer f, List<PauseMenu.Item> list) {
        int w = 0;
        for (PauseMenu.Item i : list)
            w = Math.max(w, 5 + 8 + 5 + f.func_78256_a(i.label)
                    + (i.hint != null ? 8 + f.func_78256_a(i.hint) : 0) + 5);
        return w;
    }

    /** Candidate action blocks, most preferred first. */
    private static Block[] blocks(Mode m, boolean compactRail, boolean esc, boolean page) {
        // Outside the pause menu only the close button is offered.
        if (!esc) return new Block[]{Block.CLOSE};
        // With menuStyle set there is no FOLD fallback; only a wide left dock outside page mode
        // may use ROWS, with GRID as its second choice.
        if (PauseMenu.menuStyle())
            return m == Mode.TOP ? new Block[]{Block.ICONS}
                    : compactRail || page ? new Block[]{Block.GRID}
                    : new Block[]{Block.ROWS, Block.GRID};
        // Every other list ends with FOLD, the smallest block, so the search still has something
        // that may fit.
        if (m == Mode.TOP) return new Block[]{Block.ICONS, Block.FOLD};
        return compactRail || page ? new Block[]{Block.GRID, Block.FOLD}
                : new Block[]{Block.ROWS, Block.GRID, Block.FOLD};
    }

    // footprint of the container under one decoration (depends only on font + set)
    private static final class Sizes {
        /**
         * n is the tab count and k the item count (at least 1); the other fields are widths and
         * heights that layout measures once per call.
         */
        int n, k, tabColW, closeRowW, rowsW, foldRowW, leftSmallW, tabsH, topFullW, topSmallW, topH;
        int width(Mode m, boolean compactRail, Block b) {
            // A wide left dock is as wide as the larger of the tab column and the block row plus
            // padding; GRID and ICONS add no width here, so the grid fits into the tab column
            // width.
            if (m == Mode.LEFT) {
                if (compactRail) return leftSmallW;
                int bw = b == Block.CLOSE ? closeRowW : b == Block.ROWS ? rowsW : b == Block.FOLD ? foldRowW : 0;
                return Math.max(tabColW, PAD + bw + PAD);
            }
            // On top the block follows the tabs: ICONS takes k cells with 1-pixel gaps, any other
            // block a single cell. Example: k = 5 gives 5*20+4 = 104.
            int bw = b == Block.ICONS ? k * GRID_W + (k - 1) : GRID_W;
            return (compactRail ? topSmallW : topFullW) + bw;
        }
        int cols(Mode m, boolean compactRail, Block b) {
            if (b != Block.GRID) return 1;
            // Columns are how many 20-pixel cells with 1-pixel gaps fit in the inner width, kept
            // between 1 and k. Example: inner 83 gives (83+1)/21 = 4; a compact left dock has
            // inner 22-2 = 20, so one column.
            int inner = width(m, compactRail, b) - 2 * (compactRail ? PAD_SMALL : PAD);
            return Math.max(1, Math.min(k, (inner + 1) / (GRID_W + 1)));
        }
        int blockH(Mode m, boolean compactRail, Block b) {
            switch (b) {
                case CLOSE: return CLOSE_H;
                // k rows with 1-pixel gaps; 6 items give 6*14+5 = 89.
                case ROWS: return k * ROW_H + (k - 1);
                case GRID: {
                    // Ceiling of k/cols; 6 items in 4 columns make 2 rows, so 2*14+1 = 29 pixels.
                    int rows = (k + cols(m, compactRail, b) - 1) / cols(m, compactRail, b);
                    return rows * ROW_H + (rows - 1);
                }
                default: return CLOSE_H; // a single row
            }
        }
        int height(Mode m, boolean compactRail, Block b) {
            // A left dock stacks the tabs, 7 pixels for the separator, the block and bottom
            // padding; a top bar is always one tab row plus padding.
            return m == Mode.LEFT ? tabsH + 7 + blockH(m, compactRail, b) + PAD : topH;
        }
    }

    // -- layout -----------------------------------------------------------

    private static boolean layout(GuiScreen screen, Tab active) {
        // Chooses the first placement that fits, eases the position toward it and fills every
        // static rectangle; returns false without writing any field when no tab is visible.
        Minecraft mc = Minecraft.func_71410_x();
        FontRenderer f = mc.field_71466_p;
        List<Tab> vis = Tabs.visible();
        if (vis.isEmpty()) return false;

        boolean esc = PauseMenu.on();
        boolean page = Hub.pageMode();
        // Items exist only while the pause menu is on; k is still at least 1 so block sizes stay
        // positive.
        List<PauseMenu.Item> blk = esc ? PauseMenu.block() : Collections.emptyList();

        Sizes z = new Sizes();
        int n = z.n = vis.size();
        z.k = Math.max(1, blk.size());

        int labelW = 0;
        for (Tab t : vis) labelW = Math.max(labelW, f.func_78256_a(t.title()));
        // Close row: glyph column, the label, 8 pixels, the key name and 6 trailing pixels.
        z.closeRowW = 5 + 8 + 5 + f.func_78256_a(CLOSE) + 8
                + f.func_78256_a(ClientHub.keyName()) + 6;
        z.rowsW = esc ? rowWidth(f, blk) : 0;
        z.foldRowW = esc ? rowWidth(f, Collections.singletonList(PauseMenu.MENU_ITEM)) : 0;
        // Wide tab column: padding, icon, a title column sized for the longest title, and 18 more
        // pixels at the right end, where badges are drawn.
        z.tabColW = PAD + 4 + ICON + 5 + labelW + 18 + PAD;
        z.leftSmallW = PAD_SMALL + TAB_H + PAD_SMALL;
        // n tabs of TAB_H with 1-pixel gaps after the top padding; 3 tabs give 3+60+2 = 65.
        z.tabsH = PAD + n * TAB_H + (n - 1);
        // Top widths start from the padding, the 1-pixel gaps between tabs and 7 pixels before the
        // block; each tab's width is added on the next line.
        z.topFullW = PAD + (n - 1) + 7 + PAD;
        z.topSmallW = z.topFullW;
        for (Tab t : vis) { z.topFullW += tabWidthTop(f, t, false); z.topSmallW += tabWidthTop(f, t, true); }
        z.topH = TAB_H + 2 * PAD;

        int sw = screen.field_146294_l, sh = screen.field_146295_m;
        // Page mode never hugs a window.
        int[] r = page ? null : bounds(active, screen);
        windowBounds = r;

        // beside the window when there is room; otherwise a compact dock at the screen edge
        Mode m = null;
        Block b = Block.CLOSE;
        boolean small = false;
        int tx = 0, ty = 0;
        if (r != null) {
            String pref = Config.layout;
            // Config.layout sets the order of (mode, compact) attempts; any value other than top
            // or left tries both wide forms before either compact one.
            Object[][] tries = "top".equals(pref)
                    ? new Object[][]{{Mode.TOP, false}, {Mode.TOP, true}, {Mode.LEFT, true}}
                    : "left".equals(pref)
                    ? new Object[][]{{Mode.LEFT, false}, {Mode.LEFT, true}, {Mode.TOP, true}}
                    : new Object[][]{{Mode.LEFT, false}, {Mode.TOP, false}, {Mode.LEFT, true}, {Mode.TOP, true}};
            // Each attempt tries its block candidates in preference order, and the first
            // combination that fits ends the whole search.
            search:
            for (Object[] t : tries) {
                Mode tm = (Mode) t[0];
                boolean ts = (Boolean) t[1];
                for (Block tb : blocks(tm, ts, esc, false)) {
                    int ww = z.width(tm, ts, tb), hh = z.height(tm, ts, tb);
                    if (tm == Mode.LEFT) {
                        int gap = ts ? POP_GAP : GAP;
                        // A left placement needs room between x 0 and the window's left edge and a
                        // height within sh-4. Example: window at 100, width 89, gap 3 gives tx 8;
                        // at 80 it would be -12, so the next candidate is tried.
                        if (r[0] - gap - ww < 0 || hh > sh - 4) continue;
                        m = tm; small = ts; b = tb;
                        tx = r[0] - gap - ww;
                        // Top-aligned with the window but kept at least 2 pixels inside the
                        // screen.
                        ty = Math.max(2, Math.min(r[1], sh - hh - 2));
                        break search;
                    }
                    // A top placement needs room above the window and a width within sw-4; the bar
                    // is then left-aligned with the window and clamped the same way.
                    if (r[1] - GAP - hh < 0 || ww > sw - 4) continue;
                    m = tm; small = ts; b = tb;
                    tx = Math.max(2, Math.min(r[0], sw - ww - 2));
                    ty = r[1] - GAP - hh;
                    break search;
                }
            }
        }
        // Nothing fits beside the window, or there is none: fall back to a compact dock.
        if (m == null) {
            small = true;
            // A top bar is used only without a window, when the active tab's edge is top and even
            // the narrowest FOLD bar fits the width.
            if (!page && r == null && active != null && "top".equals(active.edge)
                    && z.width(Mode.TOP, true, Block.FOLD) <= sw - 4) {
                // top-edge tab without a window: compact bar centred at the top,
                // with the first block that fits the screen width
                m = Mode.TOP;
                Block[] bs = blocks(Mode.TOP, true, esc, false);
                // Starts from the last, smallest candidate so there is a block even when none
                // fits.
                b = bs[bs.length - 1];
                for (Block tb : bs) if (z.width(m, true, tb) <= sw - 4) { b = tb; break; }
                tx = (sw - z.width(m, true, b)) / 2;
                ty = 2;
            } else {
                // compact dock at the left screen edge, with the first block that
                // fits the screen height
                m = Mode.LEFT;
                Block[] bs = blocks(Mode.LEFT, true, esc, page);
                // Same fallback scheme for the left edge; page mode leaves ROWS out of the
                // candidates.
                b = bs[bs.length - 1];
                for (Block tb : bs) if (z.height(m, true, tb) <= sh - 4) { b = tb; break; }
                int hh = z.height(m, true, b);
                tx = 0;
                // Without a window the dock is centred vertically; otherwise it follows the
                // window's top, clamped to the screen.
                ty = r == null ? Math.max(2, (sh - hh) / 2) : Math.max(2, Math.min(r[1], sh - hh - 2));
            }
        }
        int ww = z.width(m, small, b), hh = z.height(m, small, b);

        // glide the dock between anchors instead of jumping
        long now = Minecraft.func_71386_F();
        // Frame time is capped at 0.1 s so a stall does not make the dock cover the whole distance
        // in one step.
        float dt = Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        lastDt = dt;
        // Jump straight to the target after a reset, on first layout or when mode or compactness
        // changed.
        if (Float.isNaN(ax) || m != lastMode || small != lastCompact || layoutScreen == null) {
            ax = tx; ay = ty;
        } else {
            // Frame-rate independent smoothing: at 16 ms k is about 0.25, so each frame covers
            // about a quarter of the remaining distance, and within half a pixel it snaps.
            float k = 1f - (float) Math.exp(-dt * 18f);
            ax += (tx - ax) * k;
            ay += (ty - ay) * k;
            if (Math.abs(tx - ax) < 0.5f) ax = tx;
            if (Math.abs(ty - ay) < 0.5f) ay = ty;
        }
        lastMode = m; lastCompact = small;

        mode = m; compact = small; block = b;
        // Only the position is animated; w and h take the new size at once.
        x = Math.round(ax); y = Math.round(ay); w = ww; h = hh;
        tabs = vis;
        rects = new int[n][];

        List<PauseMenu.Item> its = b == Block.CLOSE ? Collections.emptyList()
                : b == Block.FOLD ? Collections.singletonList(PauseMenu.MENU_ITEM)
                : blk;
        int[][] irs = new int[its.size()][];
        // Cleared on every layout so no stale close rect stays hittable after the block changes.
        close = new int[4];

        if (m == Mode.LEFT) {
            // Compact docks use 1-pixel side padding, wide ones 3.
            int side = small ? PAD_SMALL : PAD;
            for (int i = 0; i < n; i++)
                rects[i] = new int[]{x + side, y + PAD + i * (TAB_H + 1), w - 2 * side, TAB_H};
            // The block starts 7 pixels below the tabs, matching the 7 counted in Sizes.height.
            int by = y + z.tabsH + 7;
            int bw = w - 2 * side;
            blockRect = new int[]{x + side, by, bw, z.blockH(m, small, b)};
            if (b == Block.CLOSE) {
                close = new int[]{x + side, by, bw, CLOSE_H};
            } else if (b == Block.GRID) {
                int cols = z.cols(m, small, b);
                // The block width is split among cols with 1-pixel gaps, and items fill the grid
                // row by row.
                int cw = (bw - (cols - 1)) / cols;
                for (int i = 0; i < irs.length; i++)
                    irs[i] = new int[]{x + side + (i % cols) * (cw + 1), by + (i / cols) * (ROW_H + 1), cw, CLOSE_H};
            } else {
                for (int i = 0; i < irs.length; i++)
                    irs[i] = new int[]{x + side, by + i * (ROW_H + 1), bw, ROW_H};
            }
        } else {
            // Top tabs run left to right from the padding, each with its own width and a 1-pixel
            // gap.
            int cx = x + PAD;
            for (int i = 0; i < n; i++) {
                int tw = tabWidthTop(f, vis.get(i), small);
                rects[i] = new int[]{cx, y + PAD, tw, TAB_H};
                cx += tw + 1;
            }
            int bw = b == Block.ICONS ? its.size() * GRID_W + (its.size() - 1) : GRID_W;
            // The block is right-aligned inside the bar.
            int bx = x + w - PAD - bw;
            blockRect = new int[]{bx, y + PAD, bw, TAB_H};
            // On top the close button is a square TAB_H cell.
            if (b == Block.CLOSE) close = new int[]{bx, y + PAD, TAB_H, TAB_H};
            for (int i = 0; i < irs.length; i++)
                irs[i] = new int[]{bx + i * (GRID_W + 1), y + PAD, GRID_W, TAB_H};
        }
        items = its;
        itemRects = irs;

        // Popup placement reads the new items and itemRects, so it must run after they are stored.
        layoutPopup(f, sw, sh);

        layoutScreen = screen;
        ready = true;
        return true;
    }

    /** Popup panel for a grid item that opened one: anchored to that item, flipping to the
     * other side / clamping when it would leave the screen. Beside the dock when it is on
     * the left, below the dock when it is on top. */
    private static void layoutPopup(FontRenderer f, int sw, int sh) {
        // The popup survives only while its owner is still one of the shown items and
        // PauseMenu.popup returns rows for it; otherwise every popup field is cleared.
        int at = popupOf == null ? -1 : items.indexOf(popupOf);
        List<PauseMenu.Item> list = at < 0 ? Collections.emptyList() : PauseMenu.popup(popupOf);
        if (list.isEmpty()) { popupOf = null; popRect = null; popItems = Collections.emptyList(); popRects = new int[0][]; return; }
        // For the menu item, when PauseMenu.foreign() has entries, sep is the index where rows
        // after PauseMenu.main() begin; those rows move down 5 pixels.
        int sep = (popupOf == PauseMenu.MENU_ITEM) && !PauseMenu.foreign().isEmpty() ? PauseMenu.main().size() : -1;
        int pw = PAD + rowWidth(f, list) + PAD;
        // Rows are ROW_H plus a 1-pixel gap, minus the last gap. Example: 4 rows without a
        // separator give 3+60-1+3 = 65.
        int ph = PAD + list.size() * (ROW_H + 1) - 1 + (sep >= 0 ? 5 : 0) + PAD;
        int[] a = itemRects[at];
        int px, py;
        if (mode == Mode.LEFT) {
            // Left dock: open to the right of the dock, or to its left if the popup would pass
            // sw-2.
            px = x + w + POP_GAP;
            if (px + pw > sw - 2) px = Math.max(2, x - pw - POP_GAP);
            // The popup's last row lines up with the owning item, clamped to stay 2 pixels inside
            // the screen.
            py = Math.max(2, Math.min(a[1] + a[3] - ph + PAD, sh - ph - 2));
        } else {
            // Top dock: right edge aligned with the item, opening below the bar, or above it when
            // there is no room below.
            px = Math.max(2, Math.min(a[0] + a[2] - pw, sw - pw - 2));
            py = y + h + POP_GAP;
            if (py + ph > sh - 2) py = Math.max(2, y - ph - POP_GAP);
        }
        popRect = new int[]{px, py, pw, ph};
        popItems = list;
        popRects = new int[list.size()][];
        for (int i = 0; i < list.size(); i++)
            popRects[i] = new int[]{px + PAD, py + PAD + i * (ROW_H + 1) + (sep >= 0 && i >= sep ? 5 : 0), pw - 2 * PAD, ROW_H};
    }

    // -- frame renderer --------------------------------------------------

    /** Renders the dock; leaves the GL state as it found it. */
    static void frame(GuiScreen screen, int mouseX, int mouseY, Tab active, Tab pending, long sessionAt, long switchedAt) {
        // Layout runs first on every frame; when it fails, ready is cleared so mouse stops
        // handling events.
        Minecraft mc = Minecraft.func_71410_x();
        if (!layout(screen, active)) { ready = false; return; }
        FontRenderer f = mc.field_71466_p;

        long now = Minecraft.func_71386_F();
        float dt = lastDt;
        // Hover and colour easing run a little faster than the position easing, from the same
        // lastDt.
        float k = 1f - (float) Math.exp(-dt * 20f);
        // appear rises from sessionAt over APPEAR_MS through Draw.ease and scales every alpha and
        // the slide-in offset.
        float appear = Draw.ease((now - sessionAt) / (float) APPEAR_MS);

        GL11.glPushMatrix();
        // Drawn at z 300 with depth testing off; the end of the method turns depth testing back
        // on, resets the colour and pops the matrix.
        GL11.glTranslatef(0, 0, 300);
        Draw.begin();
        GL11.glDisable(GL11.GL_DEPTH_TEST);

        // content fade (dim over the window) and dock slide/fade
        if (Config.fade && now - switchedAt < FADE_MS) {
            // The dim overlay fades from half strength to zero over FADE_MS after switchedAt.
            float t = (now - switchedAt) / (float) FADE_MS;
            Draw.rect(0, 0, screen.field_146294_l, screen.field_146295_m, Draw.alpha(0xFF0B0D10, 0.5f * (1f - t)));
        }
        // The dock slides in from 8 pixels to the left or 6 pixels up; the mouse is shifted by the
        // same amount so hover tests match what is drawn.
        int ox = mode == Mode.LEFT ? -Math.round((1f - appear) * 8) : 0;
        int oy = mode == Mode.TOP ? -Math.round((1f - appear) * 6) : 0;
        GL11.glTranslatef(ox, oy, 0);
        mouseX -= ox;
        mouseY -= oy;

        // container: frosted glass + rim
        Draw.rect(x, y, w, h, Draw.alpha(0xF0121519, appear));
        Draw.outline(x, y, w, h, Draw.alpha(0x38FFFFFF, appear));

        // sliding active cursor: it glides between the page being left and the one opened
        int activeIndex = -1, pendingIndex = -1;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i) == active) activeIndex = i;
            if (tabs.get(i) == pending) pendingIndex = i;
        }
        int target = pendingIndex >= 0 ? pendingIndex : activeIndex;
        if (target >= 0) {
            // Clamped after the tab list shrank so mark never points past the last rect.
            if (mark > tabs.size() - 1) mark = tabs.size() - 1;
            // A fresh cursor starts on its target; later it eases by 1-exp(-16 dt) per frame and
            // snaps within 0.01.
            if (mark < 0) mark = target;
            else {
                mark += (target - mark) * (1f - (float) Math.exp(-dt * 16f));
                if (Math.abs(target - mark) < 0.01f) mark = target;
            }
        }

        // tabs
        Tab hovered = null;
        // Tab backgrounds; hovered ends up as the last tab under the mouse.
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = tabs.get(i);
            int[] r = rects[i];
            boolean over = in(mouseX, mouseY, r);
            if (over) hovered = t;
            t.hover += ((over ? 1f : 0f) - t.hover) * k;
            Draw.rect(r[0], r[1], r[2], r[3], Draw.alpha(Draw.mix(0xE8161A1F, 0xF0222830, t.hover), appear));
        }

        // sliding active cursor, interpolated along the tab strip
        if (target >= 0 && mark >= 0) {
            // The cursor rect interpolates x, y and width between tabs lo and lo+1; mark 1.5 sits
            // halfway between tabs 1 and 2.
            int lo = (int) Math.floor(mark);
            int hi = Math.min(tabs.size() - 1, lo + 1);
            float fr = mark - lo;
            int[] a = rects[lo], b = rects[hi];
            int rx = Math.round(a[0] + (b[0] - a[0]) * fr);
            int ry = Math.round(a[1] + (b[1] - a[1]) * fr);
            int rw = Math.round(a[2] + (b[2] - a[2]) * fr);
            Draw.rect(rx, ry, rw, TAB_H, Draw.alpha(0xF8262E38, appear));
            // The accent bar goes on the right edge in a left dock and on the bottom edge in a top
            // bar.
            if (mode == Mode.LEFT) Draw.rect(rx + rw - 2, ry, 2, TAB_H, Draw.alpha(0xFF5FD3C8, appear));
            else Draw.rect(rx, ry + TAB_H - 2, rw, 2, Draw.alpha(0xFF5FD3C8, appear));
        }

        // tab contents
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = tabs.get(i);
            int[] r = rects[i];
            // The cursor target counts as active, so a pending tab is highlighted before the
            // switch completes.
            boolean isActive = i == target;
            // Compact icons are centred in their cell; wide ones sit at a fixed inset before the
            // title.
            int ix = compact ? r[0] + (r[2] - ICON) / 2 - (mode == Mode.LEFT ? 1 : 0)
                    : r[0] + (mode == Mode.LEFT ? PAD + 1 : 5);
            int iy = r[1] + 2;
            // icon drawing may change GL state, so depth testing is disabled again after it
            if (appear > 0.3f) {
                // Icons appear only after 30% of the intro.
                Icon icon = t.icon();
                if (icon != null) icon.draw(ix, iy);
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
            if (!compact) {
                int c = isActive ? 0xFFE8ECEF : Draw.mix(0xFF9AA3AB, 0xFFE8ECEF, t.hover);
                f.func_78276_b(t.title(), ix + ICON + 5, r[1] + 6, Draw.textAlpha(c, appear));
                // A pending tab shows animated dots after its title, or under the icon when
                // compact.
                if (i == pendingIndex) Draw.dots(ix + ICON + 5 + f.func_78256_a(t.title()) + 3, r[1] + 11, 0xFF5FD3C8, now);
            } else if (i == pendingIndex) {
                Draw.dots(r[0] + (r[2] - 8) / 2, r[1] + TAB_H - 3, 0xFF5FD3C8, now);
            }
            String badge = t.badge();
            if (badge != null && appear > 0.3f) {
                // An empty badge is drawn as a dot only; a text badge gets a pill at least 7
                // pixels wide.
                if (badge.isEmpty()) {
                    if (compact || mode != Mode.LEFT) Draw.dot(ix + ICON - 4, iy - 1, 0xFFFFB030);
                    else Draw.dot(r[0] + r[2] - 10, r[1] + 7, 0xFFFFB030);
                } else {
                    int bw = Math.max(7, f.func_78256_a(badge) + 3);
                    int bx = ix + ICON + 1 - bw;
                    int by = iy - 2;
                    // In the wide left dock the pill moves to the right end of the tab.
                    if (!compact && mode == Mode.LEFT) { bx = r[0] + r[2] - 5 - bw; by = r[1] + 5; }
                    Draw.rect(bx, by, bw, 9, 0xFFFFB030);
                    // The badge text is centred in the pill.
                    f.func_78276_b(badge, bx + (bw - f.func_78256_a(badge) + 1) / 2, by + 1, 0xFF1A1206);
                }
            }
        }

        // action block separator
        if (mode == Mode.LEFT) Draw.rect(x + PAD + 2, blockRect[1] - GAP - 1, w - 2 * PAD - 4, 1, Draw.alpha(0x38FFFFFF, appear));
        else Draw.rect(blockRect[0] - GAP - 1, y + PAD + 2, 1, TAB_H - 4, Draw.alpha(0x38FFFFFF, appear));

        // items show labels in rows, icon cells otherwise
        boolean named = block == Block.ROWS || (block == Block.FOLD && !compact && mode == Mode.LEFT);
        // Only the CLOSE block has a close button to hover.
        boolean overClose = block == Block.CLOSE && in(mouseX, mouseY, close);
        closeHover += ((overClose ? 1f : 0f) - closeHover) * k;

        // close button
        if (block == Block.CLOSE) {
            // The background goes from transparent toward red as hover rises.
            Draw.rect(close[0], close[1], close[2], close[3], Draw.alpha(Draw.mix(0x00000000, 0x40FF6B5E, closeHover), appear));
            int xc = Draw.alpha(Draw.mix(0xFF9AA3AB, 0xFFFF6B5E, closeHover), appear);
            // The wide left dock shows cross, label and key name; every other form only a centred
            // cross.
            if (mode == Mode.LEFT && !compact) {
                Draw.cross(close[0] + PAD + 2, close[1] + 3, 7, xc);
                f.func_78276_b(CLOSE, close[0] + PAD + 2 + 7 + 5, close[1] + 3, Draw.textAlpha(Draw.mix(0xFF9AA3AB, 0xFFE8ECEF, closeHover), appear));
                String key = ClientHub.keyName();
                f.func_78276_b(key, close[0] + close[2] - PAD - 1 - f.func_78256_a(key), close[1] + 3, Draw.textAlpha(0xFF6A737C, appear));
            } else {
                Draw.cross(close[0] + (close[2] - 7) / 2, close[1] + (close[3] - 7) / 2, 7, xc);
            }
        }

        // action items
        PauseMenu.Item overItem = drawItems(f, items, itemRects, mouseX, mouseY, k, appear, named, !named, false);

        // popup (a dropdown) over the grid, if an item opened one
        PauseMenu.Item overPop = null;
        // The popup is drawn after the block so it covers it.
        if (popupOf != null && popRect != null) {
            int[] p = popRect;
            Draw.rect(p[0], p[1], p[2], p[3], Draw.alpha(0xF0121519, appear));
            Draw.outline(p[0], p[1], p[2], p[3], Draw.alpha(0x38FFFFFF, appear));
            // A hairline goes where two rows are more than ROW_H+1 apart, which happens only at
            // the 5-pixel set boundary.
            for (int i = 1; i < popRects.length; i++) // hairline between rows of different sets
                if (popRects[i][1] - popRects[i - 1][1] > ROW_H + 1)
                    Draw.rect(p[0] + PAD + 2, popRects[i][1] - PAD, p[2] - 2 * PAD - 4, 1, Draw.alpha(0x38FFFFFF, appear));
            // Popup rows always show labels and mark their active item with a left strip.
            overPop = drawItems(f, popItems, popRects, mouseX, mouseY, k, appear, true, false, true);
        }

        // tooltip
        String tip = null;
        // Tooltip sources in priority: none while a popup is open and the mouse is on the dock,
        // then a hovered tab (title plus tooltip when compact), the compact close button, a block
        // item (label and hint for icon cells, the disabled reason for rows), then a disabled
        // popup row.
        int[] tipAt = null;
        boolean tipInPopup = false;
        String hoveredTip = hovered == null ? null : hovered.tooltip();
        if (popupOf != null && (hovered != null || overItem != null)) {
            tip = null; // no tooltip over the dock while a popup is open
        } else if (hovered != null && (compact || hoveredTip != null)) {
            tip = compact ? hovered.title() + (hoveredTip != null ? ": " + hoveredTip : "") : hoveredTip;
            tipAt = rects[tabs.indexOf(hovered)];
        } else if (overClose && compact) {
            tip = CLOSE + " (" + ClientHub.keyName() + ")";
            tipAt = close;
        } else if (overItem != null && popupOf == null) {
            if (!named) tip = overItem.label + (overItem.hint != null ? " (" + overItem.hint + ")" : "");
            else if (!overItem.enabled && overItem.tip != null) tip = overItem.tip;
            tipAt = itemRects[items.indexOf(overItem)];
        } else if (overPop != null && !overPop.enabled && overPop.tip != null) {
            tip = overPop.tip;
            tipAt = popRects[popItems.indexOf(overPop)];
            tipInPopup = true;
        }
        // Shown only once the intro is 90% done.
        if (tip != null && tipAt != null && appear > 0.9f) {
            int tw = f.func_78256_a(tip) + 8;
            int tx, ty;
            if (mode == Mode.LEFT) {
                // Left dock tooltips go right of the dock, or right of the popup for popup rows,
                // vertically centred on the item.
                tx = tipInPopup ? popRect[0] + popRect[2] + 4 : x + w + 4;
                ty = tipAt[1] + (tipAt[3] - 12) / 2;
            } else {
                tx = Math.max(2, Math.min(tipAt[0], screen.field_146294_l - tw - 2));
                ty = y + h + 4;
            }
            // A final clamp keeps the 12-pixel box on screen horizontally.
            tx = Math.max(2, Math.min(tx, screen.field_146294_l - tw - 2));
            Draw.rect(tx, ty, tw, 12, 0xFF101216);
            Draw.outline(tx, ty, tw, 12, 0x60FFFFFF);
            f.func_78276_b(tip, tx + 4, ty + 2, 0xFFE8ECEF);
        }

        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glColor4f(1, 1, 1, 1);
        GL11.glPopMatrix();
    }

    /**
     * Half-open test: the right and bottom edges are outside, and a null rect never matches.
     */
    private static boolean in(int mx, int my, int[] r) {
        return r != null && mx >= r[0] && my >= r[1] && mx < r[0] + r[2] && my < r[1] + r[3];
    }

    /**
     * Indexed by mouse button; buttons 16 and above are not tracked.
     */
    private static final boolean[] taken = new boolean[16]; // buttons whose press the dock consumed

    /** Draws the items into their rects; returns the hovered one. Active items get an
     * accent strip. */
    private static PauseMenu.Item drawItems(FontRenderer f, List<PauseMenu.Item> list, int[][] at, int mx, int my,
                                            float k, float appear, boolean labels, boolean cells, boolean inPopup) {
        // Draws entries up to the shorter of list and at; an item counts as under the mouse even
        // when disabled, but only enabled items light up.
        PauseMenu.Item over = null;
        String pageKey = Hub.pageKey();
        boolean page = Hub.pageMode();
        for (int i = 0; i < list.size() && i < at.length; i++) {
            PauseMenu.Item it = list.get(i);
            int[] r = at[i];
            boolean on = in(mx, my, r);
            if (on) over = it;
            boolean hot = on && it.enabled;
            it.hover += ((hot ? 1f : 0f) - it.hover) * k;
            // Active means the item matching the page key in page mode, the menu item in page mode
            // or while its popup is open, or the more item while its popup is open.
            boolean active = page && it.key.equals(pageKey)
                    || it == PauseMenu.MENU_ITEM && (page || popupOf == it)
                    || it == PauseMenu.MORE_ITEM && popupOf == it;
            // hover: danger items turn red
            int hoverColor = it.danger ? 0x40FF6B5E : 0xF0222830;
            // Icon cells keep a dark base; label rows stay transparent until hovered.
            int base = cells ? 0xE8161A1F : 0x00000000;
            Draw.rect(r[0], r[1], r[2], r[3], Draw.alpha(active ? 0xF8262E38 : Draw.mix(base, hoverColor, it.hover), appear));
            if (active) { // strip on the edge facing the game
                if (inPopup) Draw.rect(r[0], r[1], 2, r[3], Draw.alpha(0xFF5FD3C8, appear));
                else if (mode == Mode.LEFT) Draw.rect(r[0] + r[2] - 2, r[1], 2, r[3], Draw.alpha(0xFF5FD3C8, appear));
                else Draw.rect(r[0], r[1] + r[3] - 2, r[2], 2, Draw.alpha(0xFF5FD3C8, appear));
            }
            // Disabled items are grey whatever the hover; danger items blend toward red.
            int c = !it.enabled ? 0xFF6A737C
                    : it.danger ? Draw.mix(0xFF9AA3AB, 0xFFFF6B5E, it.hover)
                    : active ? 0xFFE8ECEF
                    : Draw.mix(0xFF9AA3AB, 0xFFE8ECEF, it.hover);
            // Glyph width comes from Ui.iconW and height from the glyph's row count; with labels
            // it is centred in an 8-pixel column, otherwise in the whole cell.
            int gw = Ui.iconW(it.glyph), gh = it.glyph.length;
            int gx = labels ? r[0] + PAD + 2 + (8 - gw) / 2 : r[0] + (r[2] - gw) / 2;
            int gy = r[1] + (r[3] - gh) / 2;
            // Active icon cells tint the glyph with the accent colour.
            Ui.icon(it.glyph, gx, gy, Draw.alpha(active && !labels ? 0xFF5FD3C8 : c, appear));
            if (labels) {
                f.func_78276_b(it.label, r[0] + PAD + 2 + 8 + 5, r[1] + 3, Draw.textAlpha(c, appear));
                if (it.hint != null)
                    f.func_78276_b(it.hint, r[0] + r[2] - PAD - 1 - f.func_78256_a(it.hint), r[1] + 3, Draw.textAlpha(0xFF6A737C, appear));
            }
        }
        return over;
    }

    // -- input -----------------------------------------------------------

    /** Consumes the mouse events that belong to the container. True = swallow the event. */
    static boolean mouse(GuiScreen screen) {
        // Ignores events until a frame has laid out this same screen.
        if (!ready || layoutScreen != screen) return false;
        Minecraft mc = Minecraft.func_71410_x();
        int b = Mouse.getEventButton();
        boolean down = Mouse.getEventButtonState();
        // LWJGL event coordinates are window pixels with y counting up; they are scaled into
        // screen units and y is flipped.
        int mx = Mouse.getEventX() * screen.field_146294_l / mc.field_71443_c;
        int my = screen.field_146295_m - Mouse.getEventY() * screen.field_146295_m / mc.field_71440_d - 1;

        // a button pressed on the dock keeps its release off the game, even if the
        // cursor has slid off the dock by the time it is released
        if (b >= 0 && b < taken.length && !down) {
            // A release is swallowed only when the dock took the matching press; any other release
            // passes through.
            if (taken[b]) { taken[b] = false; return true; }
            return false;
        }
        // Inside means within the container or within the open popup.
        boolean inside = (mx >= x && my >= y && mx < x + w && my < y + h)
                || (popupOf != null && in(mx, my, popRect));
        if (b >= 0 && down) {
            if (!inside) {
                // With a popup open, a press anywhere else closes it and is swallowed together
                // with its release.
                if (popupOf != null) { // outside click just closes the popup
                    popupOf = null;
                    if (b < taken.length) taken[b] = true;
                    return true;
                }
                return false;
            }
            // Marking the press makes its later release be swallowed too.
            if (b < taken.length) taken[b] = true;
            if (b == 0) click(mx, my); // right/middle press on the dock is swallowed, no-op
            return true;
        }
        // wheel over the dock
        return Mouse.getEventDWheel() != 0 && inside;
    }

    /**
     * Runs on a left press inside the dock; any open popup is closed first, so a click on an item
     * or tab also dismisses it.
     */
    private static void click(int mx, int my) {
        Minecraft mc = Minecraft.func_71410_x();
        // Remembered so a second click on the item that owns the open popup closes it instead of
        // reopening it.
        PauseMenu.Item wasOpen = popupOf;
        if (popupOf != null) {
            boolean inPopup = in(mx, my, popRect);
            popupOf = null; // one-shot: any click settles it
            if (inPopup) {
                // A click on a popup row presses that item.
                for (int i = 0; i < popItems.size() && i < popRects.length; i++)
                    if (in(mx, my, popRects[i])) { PauseMenu.press(popItems.get(i)); return; }
                return; // the padding between rows swallows the click, no nav-through
            }
        }
        for (int i = 0; i < items.size() && i < itemRects.length; i++) {
            if (in(mx, my, itemRects[i])) {
                PauseMenu.Item it = items.get(i);
                // The menu and more items toggle their popup instead of being pressed.
                if (it == PauseMenu.MENU_ITEM || it == PauseMenu.MORE_ITEM) {
                    sound();
                    popupOf = it == wasOpen ? null : it;
                } else PauseMenu.press(it);
                return;
            }
        }
        if (block == Block.CLOSE && in(mx, my, close)) { sound(); Hub.close(); return; }
        // A snapshot of tabs is iterated, so the loop is unaffected if the static list is replaced
        // during the switch.
        List<Tab> list = new ArrayList<>(tabs);
        for (int i = 0; i < list.size() && i < rects.length; i++) {
            if (in(mx, my, rects[i])) {
                Tab t = list.get(i);
                // Clicking the active tab with no switch pending re-invokes it, but only on the
                // hub screen or when againOver accepts the current screen; any other tab switches
                // normally.
                if (t == Hub.activeTab() && Hub.pendingTab() == null) {
                    if (mc.field_71462_r instanceof HubScreen || t.againOver(mc.field_71462_r)) {
                        sound();
                        Hub.switchTo(t, true); // re-invoke the running tab
                    }
                } else { sound(); Hub.switchTo(t); }
                return;
            }
        }
    }

    /**
     * Plays the gui.button.press sound; used for popup toggles, closing and tab switches.
     */
    static void sound() {
        Minecraft.func_71410_x().func_147118_V()
                .func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation("gui.button.press"), 1.0f));
    }
}
