/*
 * Draws a single shared panel over the chest screen that lists box drops, with a toggle button and
 * two tabs: the player's own drops and everyone's. Each tab's last server answer is cached in
 * data, indexed by tab(). ask() sends a request and keeps its sequence number in asked until
 * onData sees an answer at least that new. draw() re-asks on a retry or refresh timer and records
 * every hit rectangle it paints. click, key and wheel test those rectangles, so input always acts
 * on the layout of the most recent frame.
 */
package su.fm.customboxes.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

import su.fm.customboxes.BoxType;
import su.fm.customboxes.Tier;
import su.fm.customboxes.net.ChestsHistory;
import su.fm.finelib.client.ScrollBar;

/** History of what came out of boxes, shown as a panel over the chest screen. */
final class HistoryView {

    /**
     * The only instance, shared by the chest screen code, so the open state and cached lists
     * survive between screens.
     */
    static final HistoryView INSTANCE = new HistoryView();

    private final static int ACCENT = 0xD8A840;
    private final static int TEXT = 0xFFE8ECEF;
    private final static int DIM = 0xFF8A93A6;
    /**
     * Height of one list row in pixels; it is also the scroll step for the arrow keys and each
     * wheel notch.
     */
    private final static int ROW = 22;

    /**
     * REFRESH_MS is how old a received list may get before it is asked for again; RETRY_MS is how
     * long to wait for an answer before asking again.
     */
    private final static long REFRESH_MS = 15_000;
    private final static long RETRY_MS = 2_500;

    /** A clock face, drawn pixel by pixel. */
    static final String[] CLOCK = {
        "..###..",
        ".#...#.",
        "#..#..#",
        "#..##.#",
        "#.....#",
        ".#...#.",
        "..###.."
    };

    static final String[] CROSS = {
        "#...#",
        ".#.#.",
        "..#..",
        ".#.#.",
        "#...#"
    };

    boolean open;
    private boolean all;

    /**
     * Index 0 holds the player's own tab and index 1 the all tab, matching tab().
     */
    private final ChestsHistory[] data = new ChestsHistory[2];
    /** When each tab last came in, so a "5m ago" does not tell a lie for ever. */
    private final long[] receivedAt = new long[2];
    /**
     * Sequence number of the request still waiting for an answer, or -1 when none is outstanding.
     */
    private int asked = -1;
    private long askedAt;

    private final ScrollBar bar = new ScrollBar(ROW);

    /**
     * Hit rectangles stored as x, y, width, height and refreshed by each draw; a zero width means
     * the control is not on screen, and in() then never matches.
     */
    private final int[] bButton = new int[4];
    private final int[] bClose = new int[4];
    private final int[] bMine = new int[4];
    private final int[] bAll = new int[4];
    private final int[] panel = new int[4];
    private final int[] list = new int[4];

    private HistoryView() {
    }

    private static String text(String key) {
        return ChestsPanel.text(key);
    }

    private int tab() {
        return all ? 1 : 0;
    }

    /** Ask the server for the active tab; the answer lands in onData. */
    private void ask() {
        asked = ChestsClient.history(all);
        askedAt = Minecraft.func_71386_F();
    }

    /** A history packet came in. */
    void onData(ChestsHistory history) {
        int t = history.all ? 1 : 0;
        data[t] = history;
        receivedAt[t] = Minecraft.func_71386_F();
        // Any answer whose sequence number is at least the pending one ends the wait, whichever
        // tab it belongs to; a late reply to an older request leaves the wait in place.
        if (asked >= 0 && history.seq >= asked) asked = -1;
    }

    void toggle() {
        if (open) {
            close();
        } else {
            open = true;
            // Opening scrolls back to the top and always asks for fresh data, even when a cached
            // list is already on hand.
            bar.value = 0;
            bar.stop();
            ask();
        }
        press();
    }

    void close() {
        open = false;
        bar.stop();
        // Zeroing the panel rectangle keeps a stale area from matching a later click.
        clear(panel);
    }

    /** Drop the cached lists; they will be asked for again on the next open. */
    void forget() {
        data[0] = data[1] = null;
        // With no request pending, the next draw may ask again once RETRY_MS has passed since the
        // last request.
        asked = -1;
    }

    // ===== the history button =====

    /** Draw the button with its right edge at right; returns its left edge. */
    int drawButton(FontRenderer font, int right, int y, int mx, int my) {
        String label = text("historyButton");
        // 15 pixels cover the 4 px left margin, the 7 px clock glyph and a 4 px gap, and 5 more
        // pad the right side; a 40 px label gives a 60 px button whose left edge is right - 60.
        int w = 15 + font.func_78256_a(label) + 5;
        int bx = right - w;
        int by = y - 3;
        int bh = 13;
        set(bButton, bx, by, w, bh);

        boolean over = in(bButton, mx, my);
        Draw.rect(bx, by, bx + w, by + bh, Draw.argb((open ? 0x2A3348 : over ? 0x232B3C : 0x1A2030), 1));
        Draw.outline(bx, by, w, bh, Draw.argb(ACCENT, open || over ? 1 : 0.55f));
        int color = (open || over) ? 0xFFFFFFFF : 0xFFD8DCE6;
        Draw.glyph(CLOCK, bx + 4, by + 3, open ? Draw.argb(ACCENT, 1) : color);
        font.func_78276_b(label, bx + 4 + 7 + 4, by + 3, color);
        return bx;
    }

    void hideButton() {
        clear(bButton);
    }

    // ===== the window =====

    /** Returns what should get a tooltip: an ItemStack, a list of lines, or null. */
    Object draw(FontRenderer font, int x, int y, int w, int h, int mx, int my, long now) {
        int t = tab();
        ChestsHistory d = data[t];

        // Ask the server while nothing has come back yet, again if an answer is
        // overdue, and periodically afterwards.
        if (asked < 0 && (d == null ? now - askedAt > RETRY_MS : now - receivedAt[t] > REFRESH_MS)) {
            ask();
        } else if (asked >= 0 && now - askedAt > RETRY_MS) {
            ask();
        }

        Object hover = null;
        GL11.glPushMatrix();
        // Moves drawing 300 units along z so the panel sits in front of what the screen drew
        // earlier; the matching pop restores the matrix before returning.
        GL11.glTranslatef(0, 0, 300);

        // The panel extends 6 px beyond the given area on each side horizontally and 3 px
        // vertically.
        int px = x - 6, py = y - 3, pw = w + 12, ph = h + 6;
        set(panel, px, py, pw, ph);

        Draw.rect(px, py, px + pw, py + ph, 0xFF0F131B);
        Draw.outline(px, py, pw, ph, Draw.argb(ACCENT, 0.85f));

        Draw.glyph(CLOCK, px + 6, py + 5, Draw.argb(ACCENT, 1));
        String title = text("historyTitle");
        font.func_78261_a(title, px + 17, py + 5, TEXT);
        int tx = px + 17 + font.func_78256_a(title) + 12;

        // tabButton returns the x just past its label plus a 10 px gap, so the all tab follows the
        // mine tab.
        tx = tabButton(font, bMine, text("historyMine"), !all, tx, py + 5, mx, my);
        tabButton(font, bAll, text("historyAll"), all, tx, py + 5, mx, my);

        set(bClose, px + pw - 13, py + 3, 10, 10);
        Draw.glyph(CROSS, px + pw - 11, py + 5, in(bClose, mx, my) ? 0xFFFFFFFF : DIM);

        // Row count, on the right, while there is something to show.
        if (d != null && !d.rows.isEmpty()) {
            String count = String.valueOf(d.rows.size());
            font.func_78276_b(count, px + pw - 17 - font.func_78256_a(count), py + 5, 0xFF5A6274);
        }

        // The list starts 17 px below the panel top, under the title row, and is inset 4 px from
        // each side.
        int lx = px + 4, ly = py + 17, lw = pw - 8, lh = ph - 21;
        set(list, lx, ly, lw, lh);
        Draw.rect(lx, ly, lx + lw, ly + lh, 0x40000000);

        // The scroll bar is hidden whenever there are no rows to scroll.
        if (d == null || !d.enabled || d.rows.isEmpty()) bar.hide();

        if (d == null) {
            centered(font, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", lx + lw / 2, ly + lh / 2 - 4, DIM);
        } else if (!d.enabled) {
            centered(font, text("historyOff"), lx + lw / 2, ly + lh / 2 - 4, DIM);
        } else if (d.rows.isEmpty()) {
            centered(font, text(all ? "historyEmptyAll" : "historyEmptyMine"), lx + lw / 2, ly + lh / 2 - 4, DIM);
        } else {
            // The time since the packet arrived is passed along so the ages shown keep increasing
            // between refreshes.
            hover = drawRows(font, d, lx, ly, lw, lh, mx, my, now - receivedAt[t]);
        }

        GL11.glPopMatrix();
        return hover;
    }

    private int tabButton(FontRenderer font, int[] r, String label, boolean active, int x, int y, int mx, int my) {
        int w = font.func_78256_a(label);
        set(r, x - 3, y - 3, w + 6, 13);
        boolean over = in(r, mx, my);
        font.func_78261_a(label, x, y, active ? Draw.argb(ACCENT, 1) : (over ? 0xFFFFFFFF : DIM));
        if (active) Draw.rect(x, y + 10, x + w, y + 11, Draw.argb(ACCENT, 1));
        return x + w + 10;
    }

    private Object drawRows(FontRenderer font, ChestsHistory d, int lx, int ly, int lw, int lh,
                            int mx, int my, long since) {
        // The content height is rows times ROW; 10 rows give 220 px for the scroll bar to compare
        // with the visible height.
        bar.layout(lx + lw, ly, lh, d.rows.size() * ROW, my);
        Object hover = null;
        // Width taken by the scroll bar on the right, measured from the list's right edge to where
        // the rows must stop.
        int barW = lx + lw - bar.rowsRight();
        // Rows get no hover while the scroll bar is being dragged.
        boolean free = !bar.held();

        Draw.scissor(lx, ly, lw, lh);
        for (int i = 0; i < d.rows.size(); i++) {
            int ry = ly + i * ROW - Math.round(bar.value);
            // Rows that lie wholly outside the list are skipped; with a scroll of 30, row 0 starts
            // at ly - 30 and is skipped, while row 1 starts at ly - 8 and is drawn, with the
            // scissor clipping its top.
            if (ry + ROW < ly || ry > ly + lh) continue;

            ChestsHistory.Row r = d.rows.get(i);
            // Clamps the tier index received from the server into the enum's range, so a bad value
            // cannot index out of bounds.
            Tier tier = Tier.values()[Math.max(0, Math.min(Tier.values().length - 1, r.tier))];
            // Tiers declared at or before RARE get a tinted background and a solid left stripe.
            boolean rare = tier.ordinal() <= Tier.RARE.ordinal();

            // Hover counts only inside the visible part of the row and left of the scroll bar.
            boolean overRow = free && mx >= lx && mx < lx + lw - barW
                    && my >= Math.max(ly, ry) && my < Math.min(ly + lh, ry + ROW);

            if (rare) {
                Draw.rect(lx, ry, lx + lw - barW, ry + ROW - 1, Draw.argb(tier.color, overRow ? 0.22f : 0.14f));
                Draw.rect(lx, ry, lx + 2, ry + ROW - 1, Draw.argb(tier.color, 1));
            } else if (overRow) {
                Draw.rect(lx, ry, lx + lw - barW, ry + ROW - 1, 0x18FFFFFF);
            } else if (i % 2 == 1) {
                // zebra stripes on odd rows
                Draw.rect(lx, ry, lx + lw - barW, ry + ROW - 1, 0x0AFFFFFF);
            }

            // Icon
            ItemStack s = r.stacks.isEmpty() ? null : r.stacks.get(0);
            int ix = lx + 5, iy = ry + 3;
            if (s != null) Draw.item(s, ix, iy, 1f, false);
            else font.func_78276_b("?", ix + 5, iy + 4, DIM);

            // Time, aligned to the right edge
            String ago = ago(d.now + since - r.at);
            int aw = font.func_78256_a(ago);
            int right = lx + lw - barW - 5;
            font.func_78276_b(ago, right - aw, ry + 7, DIM);

            // Room for the name between its start at lx + 25 and the time text, leaving an 8 px
            // gap.
            int textW = right - aw - 8 - (lx + 25);
            // Counts the stacks after the first plus r.more; three stacks with more = 2 show "
            // +4".
            int more = Math.max(0, r.stacks.size() - 1) + r.more;
            String name = s == null ? "?" : safeName(s) + (s.field_77994_a > 1 ? " x" + s.field_77994_a : "");
            String plus = more > 0 ? " +" + more : "";
            int pw = font.func_78256_a(plus);
            // The name is cut to fit beside the "+n" suffix but always keeps at least 10 px.
            String shown = font.func_78269_a(name, Math.max(10, textW - pw));
            font.func_78261_a(shown, lx + 25, ry + 3, Draw.argb(tier.color, 1));
            if (more > 0) font.func_78276_b(plus, lx + 25 + font.func_78256_a(shown), ry + 3, DIM);

            // Box name and, on the all tab, who opened it
            BoxType bt = BoxType.get(r.kind);
            // Falls back from the known box's item name to the kind name sent with the row, and
            // then to the raw kind id.
            String box = bt != null ? bt.itemname : (r.kindName.isEmpty() ? r.kind : r.kindName);
            String who = r.player.isEmpty() ? "" : (r.own ? r.player + " (\u0432\u044b)" : r.player);
            String sub = box + (d.all && !who.isEmpty() ? "\u00a78, \u00a77" + who : "");
            font.func_78276_b(font.func_78269_a(sub, textW), lx + 25, ry + 12, DIM);

            if (overRow) {
                // Hovering the 16x16 icon gives the item's own tooltip; anywhere else on the row
                // gives the summary lines.
                if (s != null && mx >= ix && mx < ix + 16 && my >= iy && my < iy + 16) {
                    hover = s;
                } else {
                    hover = lines(r, tier, box, who, ago);
                }
            }
        }
        Draw.noScissor();
        bar.draw(mx, my, bar.value);
        return hover;
    }

    private List<String> lines(ChestsHistory.Row r, Tier tier, String box, String who, String ago) {
        List<String> out = new ArrayList<String>();
        out.add("\u00a7f" + box + " \u00a78- \u00a77" + ago);
        if (!who.isEmpty()) out.add("\u00a77" + who);
        // The first stack is coloured by tier and the rest are grey; the list ends with the tier's
        // title in the tier colour.
        String c = colour(tier);
        // Everything that actually came out of this drop, not just the first item.
        for (int i = 0; i < r.stacks.size(); i++) {
            ItemStack s = r.stacks.get(i);
            out.add((i == 0 ? c : "\u00a77") + safeName(s) + (s.field_77994_a > 1 ? " x" + s.field_77994_a : ""));
        }
        if (r.more > 0) out.add("\u00a78+" + r.more);
        out.add(c + tier.title);
        return out;
    }

    /**
     * Maps each tier to a formatting code prefix; tiers not listed share the default code.
     */
    private static String colour(Tier tier) {
        switch (tier) {
            case LEGENDARY: return "\u00a76";
            case EPIC:      return "\u00a75";
            case RARE:      return "\u00a79";
            case UNCOMMON:  return "\u00a7a";
            default:        return "\u00a77";
        }
    }

    private static String safeName(ItemStack s) {
        // Reading the display name can throw for some stacks, so a failure shows "?" and the row
        // still draws.
        try {
            return s.func_82833_r();
        } catch (RuntimeException e) {
            return "?";
        }
    }

    private static String ago(long ms) {
        // Negative ages count as zero and each unit is truncated: 5400000 ms is 5400 s, then 90
        // min, then 1 h, so the text reads one hour.
        long s = Math.max(0, ms) / 1000;
        if (s < 60) return text("agoNow");
        long m = s / 60;
        if (m < 60) return text("agoMin").replace("%n%", String.valueOf(m));
        long h = m / 60;
        if (h < 24) return text("agoHour").replace("%n%", String.valueOf(h));
        return text("agoDay").replace("%n%", String.valueOf(h / 24));
    }

    private static void centered(FontRenderer font, String text, int cx, int y, int color) {
        font.func_78261_a(text, cx - font.func_78256_a(text) / 2, y, color);
    }

    // ===== input =====

    boolean clickButton(int mx, int my, int button) {
        if (button == 0 && in(bButton, mx, my)) {
            toggle();
            return true;
        }
        return false;
    }

    boolean click(int mx, int my, int button) {
        if (!open) return false;
        // A click outside the panel closes it and is consumed, so it does not reach the screen
        // underneath.
        if (!in(panel, mx, my)) {
            close();
            return true;
        }
        // The scroll bar gets first claim on the click, and non-left buttons are swallowed after
        // that.
        if (bar.press(mx, my, button)) return true;
        if (button != 0) return true;

        if (in(bClose, mx, my)) {
            close();
            press();
        } else if ((in(bMine, mx, my) && all) || (in(bAll, mx, my) && !all)) {
            all = !all;
            bar.value = 0;
            bar.stop();
            ask();
            press();
        }
        return true;
    }

    boolean key(int key) {
        // While open, every non-zero key is consumed, including ones that do nothing here.
        if (!open || key == 0) return false;
        if (key == Keyboard.KEY_ESCAPE) {
            close();
        } else if (key == Keyboard.KEY_UP) {
            bar.value -= ROW;
        } else if (key == Keyboard.KEY_DOWN) {
            bar.value += ROW;
        } else if (key == Keyboard.KEY_PRIOR) {
            // Page keys move by the list height recorded at the last draw.
            bar.value -= list[3];
        } else if (key == Keyboard.KEY_NEXT) {
            bar.value += list[3];
        } else if (key == Keyboard.KEY_HOME) {
            bar.value = 0;
        } else if (key == Keyboard.KEY_END) {
            bar.value = Float.MAX_VALUE;
        } else if (key == Keyboard.KEY_TAB) {
            all = !all;
            bar.value = 0;
            bar.stop();
            ask();
        }
        return true;
    }

    boolean wheel(int delta, int mx, int my) {
        if (!open) return false;
        // Uses only the sign of delta, so each wheel event scrolls exactly one row; wheel events
        // outside the list are still consumed while open.
        if (in(list, mx, my)) bar.value -= Math.signum(delta) * ROW;
        return true;
    }

    // ===== helpers =====

    private static void set(int[] r, int x, int y, int w, int h) {
        r[0] = x;
        r[1] = y;
        r[2] = w;
        r[3] = h;
    }

    private static void clear(int[] r) {
        r[0] = r[1] = r[2] = r[3] = 0;
    }

    private static boolean in(int[] r, int x, int y) {
        return r[2] > 0 && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    private static void press() {
        Minecraft.func_71410_x().func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(
            new ResourceLocation("gui.button.press"), 1.0f));
    }
}
