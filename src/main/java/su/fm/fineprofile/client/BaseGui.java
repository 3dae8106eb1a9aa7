package su.fm.fineprofile.client;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiConfirmOpenLink;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiYesNoCallback;
import net.minecraft.client.gui.ScaledResolution;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import su.fm.fineprofile.FineProfile;

/**
 * The base of the profile windows.
 *
 * <p>No button textures, no {@code gui.button.*}: every button is drawn
 * from rectangles and text, and every button is reached through
 * {@link #zone}, which does two jobs at once — the click at render time,
 * and the record {@link #debug} writes so a headless run can parse the
 * layout and click through it.
 */
abstract class BaseGui extends GuiScreen implements GuiYesNoCallback {

    /** The screen underneath, restored on close. */
    protected final GuiScreen parent;

    /** The window rectangle, recomputed by {@link #layout()}. */
    protected int x0;
    protected int y0;
    protected int w;
    protected int h;
    protected int by;
    protected int bb;

    /** The moment the screen opened. */
    protected long openedAt;

    /** One clickable rectangle: where it is, what it is, what it does. */
    protected static final class Zone {
        /**
         * Names are written to the debug record, with spaces turned into underscores there.
         */
        final String name;
        final int x;
        final int y;
        final int w;
        final int h;
        final Runnable action;

        Zone(String name, int x, int y, int w, int h, Runnable action) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }
    }

    /** This frame's zones. Filled while the screen draws, so that what is
        reachable can never be different from what is clickable. */
    protected final List<Zone> zones = new ArrayList<>();

    /** The area new zones are cut to, so that what is scrolled away cannot
        be reached: a button half out of a list clicks like the whole one. */
    private int clipX0 = Integer.MIN_VALUE;
    private int clipY0;
    private int clipX1;
    private int clipY1;

    /** The cursor of this frame, for hover and for action. */
    protected int mouseX;
    protected int mouseY;

    /** Texts waiting for the hovered element, drawn last so that they are
        above everything, as a tooltip. */
    protected final List<String> tooltip = new ArrayList<>();

    /** The scroll offset of every scrollable area, by page. */
    protected final Map<Integer, Integer> scroll = new HashMap<>();

    /** The scrollable area under the cursor and the travel it has left in
        it, reported by {@link #scrolled} and spent by {@link #func_146274_d}. */
    private int scrollPage = -1;
    private int scrollMax;

    /** The bar at the area's edge: a rail four pixels wide, a thumb at
        least twelve high, and a hit strip eight pixels wide. */
    protected static final int BAR_W = 4;
    protected static final int BAR_HIT = 8;
    protected static final int BAR_MIN = 12;

    /** The bar of one scrollable area, as drawn: geometry for debug and
        hot state for drawing. A bar whose frame is not this one did not
        draw this frame and is skipped. */
    protected static final class Bar {
        int x;
        int y;
        int w;
        int h;
        int full;
        int max;
        int thumbY;
        int thumbH;
        int frame;

        /** 0 no, 1 over the track, 2 over the grip. */
        int hot;

        /**
         * The hit strip is the rightmost BAR_HIT pixels of the area, wider than the drawn rail.
         */
        int hitX() {
            return x + w - BAR_HIT;
        }
    }

    /** The content of an area: rows from top to bottom starting at the
        given y, and the full height they claim — which is irreducible,
        because the area cannot know it before drawing. */
    protected interface Rows {

        int draw(int y);
    }

    protected final Map<Integer, Bar> bars = new HashMap<>();

    /** The frame counter, to tell this frame's bars from last one's. */
    private int frame;

    /** The area whose thumb is being dragged, and where the drag started. */
    private int dragPage = -1;
    private int dragFromY;
    private int dragFromScroll;

    /** The address around which the confirmation dialog is open. */
    private String pendingLink;

    /** What the last click was met with: the button name or the grip, or
        nothing. */
    protected String lastClickInfo = "";

    /** The moment the last debug record was written. */
    private long debugAt;

    BaseGui(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_() {
        // Held keys repeat while the screen is open; func_146281_b turns this off again.
        Keyboard.enableRepeatEvents(true);
        layout();
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
    }

    /** The window geometry — recomputed on every frame, so that a rescaled
        screen finds the window in its center instead of in the old place. */
    protected void layout() {
        // Narrow screens give up the 12-pixel margins. Example: a GUI 280 wide gives min(480, 256)
        // = 256, which is under 300, so w = max(220, 274) = 274.
        w = Math.min(ClientConfig.maxWidth, field_146294_l - 24);
        if (w < 300) {
            w = Math.max(220, field_146294_l - 6);
        }

        // Same rule for height: under 200, take all but 6 pixels, with 160 as the floor.
        h = Math.min(ClientConfig.maxHeight, field_146295_m - 24);
        if (h < 200) {
            h = Math.max(160, field_146295_m - 6);
        }

        // Centered. If w is wider than the screen, x0 goes negative and the window overflows both
        // edges equally.
        x0 = (field_146294_l - w) / 2;
        y0 = (field_146295_m - h) / 2;
        by = y0 + 24;
        bb = y0 + h - 4;
    }

    /** The window rectangle — for whoever draws under it. */
    int[] bounds() {
        // A new array on every call, so callers may change it freely.
        return new int[] {x0, y0, w, h};
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /** Going back to the parent screen, or back to the game when there
        is none. */
    protected void close() {
        field_146297_k.func_147108_a(parent);
        if (parent == null) {
            field_146297_k.func_71381_h();
        }
    }

    /** Begins the frame: remembers the cursor, clears the zones and the
        tooltip, paints the curtain and the window. */
    protected void begin(int mx, int my) {
        mouseX = mx;
        mouseY = my;
        zones.clear();
        tooltip.clear();
        scrollPage = -1;
        frame++;
        // A release outside the window never reaches func_146286_b, so the button state is polled
        // here instead.
        if (dragPage >= 0 && !Mouse.isButtonDown(0)) {
            // The button was released outside the screen: the drag is over.
            dragPage = -1;
        }

        // Layout runs before anything is drawn, so this frame's zones use the current size.
        layout();

        // The curtain: the world does not disappear, but it ceases to compete.
        rect(0, 0, field_146294_l, field_146295_m, 0x90000000);

        // The window: a dark panel, a thin frame, a light line on top.
        rect(x0, y0, x0 + w, y0 + h, 0xF0141419);
        Ui.frame(x0, y0, x0 + w, y0 + h, 0xFF26262E);
        rect(x0, y0, x0 + w, y0 + 1, 0xFF34343F);
    }

    /** Ends the frame: the tooltip, drawn over everything. */
    protected void end() {
        if (!tooltip.isEmpty()) {
            drawHoveringText(tooltip, mouseX, mouseY, field_146289_q);
            // The tooltip leaves the lighting on.
            GL11.glDisable(GL11.GL_LIGHTING);
        }
    }

    private static void rect(int x0, int y0, int x1, int y1, int c) {
        Ui.rect(x0, y0, x1, y1, c);
    }

    /** The window heading: an icon, the name of the window, the question
        mark with the rules and the cross to close. Returns the x from
        which contents can begin. */
    protected int header(String[] icon, String title, List<String> help) {
        Ui.icon(icon, x0 + 7, y0 + 6, 0xFF5AA8FF);

        // Contents start 4 pixels after the icon; the returned x adds the title width plus 10.
        int tx = x0 + 8 + Ui.iconW(icon) + 4;
        field_146289_q.func_78261_a(title, tx, y0 + 6, 0xFFFFFFFF);

        // The question mark: the rules of the window on hover. Their
        // position is a zone like another, so that the help can be reached
        // by a click too, and seen in the record.
        int hx = x0 + w - 28;
        boolean hov = hover(hx, y0 + 5, 11, 11);
        Ui.rect(hx, y0 + 5, hx + 11, y0 + 16, hov ? 0xFF3A5F8A : 0xFF26323F);
        Ui.frame(hx, y0 + 5, hx + 11, y0 + 16, hov ? 0xFFFFFFFF : 0xFF5AA8FF);
        field_146289_q.func_78276_b("?", hx + 3, y0 + 7, 0xFFFFFFFF);
        // The action is empty on purpose: the zone exists so the record and the click finder see
        // the help mark.
        zone("help", hx, y0 + 5, 11, 11, () -> { /* the tooltip is the work */ });
        if (hov) {
            for (String line : help) {
                tooltip.addAll(field_146289_q.func_78271_c(line, 260));
            }
        }

        // The cross: the well-known place and shape.
        boolean hovX = hover(x0 + w - 14, y0 + 5, 10, 10);
        Ui.icon(Ui.CROSS, x0 + w - 12, y0 + 7, hovX ? 0xFFFFFFFF : 0xFF8A8A96);
        zone("close", x0 + w - 14, y0 + 5, 10, 10, this::close);

        // The dividing line under the heading.
        Ui.rect(x0 + 1, y0 + 20, x0 + w - 1, y0 + 21, 0xFF22222A);

        return tx + field_146289_q.func_78256_a(title) + 10;
    }

    /** Cuts a clickable rectangle into the frame. Clicks and the debug
        record both use the list, so that what is reachable is exactly what
        is drawn. Under a clip the zone is cropped to the clip, together
        with the rectangle: what is not seen is not clicked either. */
    protected void zone(String name, int x, int y, int w, int h, Runnable action) {
        // Integer.MIN_VALUE in clipX0 means no clip is active; the other clip fields are then
        // stale and unread.
        if (clipX0 != Integer.MIN_VALUE) {
            int ax = Math.max(x, clipX0);
            int ay = Math.max(y, clipY0);
            int bx = Math.min(x + w, clipX1);
            int by = Math.min(y + h, clipY1);
            // A zone entirely outside the clip is dropped, not kept at zero size.
            if (bx <= ax || by <= ay) {
                return;
            }
            x = ax;
            y = ay;
            w = bx - ax;
            h = by - ay;
        }
        zones.add(new Zone(name, x, y, w, h, action));
    }

    /** Is the cursor over the rectangle at this very frame? */
    protected boolean hover(int x, int y, int w, int h) {
        if (dragPage >= 0) {
            // The grip owns the mouse for the whole of the drag: a button
            // passing under the cursor would flash between press and release.
            return false;
        }
        if (!Ui.in(mouseX, mouseY, x, y, w, h)) {
            return false;
        }
        // A rectangle past the edges of the clip reaches nothing, and
        // accents nothing either.
        return clipX0 == Integer.MIN_VALUE
                || Ui.in(mouseX, mouseY, clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0);
    }

    /** A flat button with a colored bottom line; the color 0xFFFF8A7A
        also gets a red plate. A disabled button is grey. */
    protected void button(String name, int x, int y, int w, int h, String text,
            boolean enabled, Runnable action, int color) {
        boolean hov = enabled && hover(x, y, w, h);
        // The coral color is compared exactly; any other color gets the blue plate.
        int base = color == 0xFFFF8A7A ? 0xFF3F2626 : 0xFF26323F;
        int lit = color == 0xFFFF8A7A ? 0xFF8A3A3A : 0xFF3A5F8A;
        Ui.rect(x, y, x + w, y + h, !enabled ? 0xFF1C1C22 : hov ? lit : base);
        Ui.rect(x, y + h - 1, x + w, y + h, enabled ? color : 0xFF2A2A33);
        String t = Ui.trim(field_146289_q, text, w - 4);
        int tw = field_146289_q.func_78256_a(t);
        field_146289_q.func_78261_a(t, x + (w - tw) / 2, y + (h - 8) / 2,
                enabled ? 0xFFFFFFFF : 0xFF60606A);
        // A disabled button cuts no zone: it clicks like air.
        if (enabled) {
            zone(name, x, y, w, h, action);
        }
    }

    /** One side of a switch: the active one underlined and not clickable,
        the other a button. */
    protected void segment(String name, int x, int y, int w, String text,
            boolean on, Runnable action) {
        // The active side never highlights, matching the missing zone below.
        boolean hov = !on && hover(x, y, w, 13);
        Ui.rect(x, y, x + w, y + 13, on ? 0xFF26323F : hov ? 0xFF1F2630 : 0xFF18181E);
        if (on) {
            Ui.rect(x, y + 12, x + w, y + 13, 0xFF5AA8FF);
        }
        String t = Ui.trim(field_146289_q, text, w - 4);
        int tw = field_146289_q.func_78256_a(t);
        field_146289_q.func_78276_b(t, x + (w - tw) / 2, y + 3, on ? 0xFFFFFFFF : 0xFF8A8A96);
        if (!on) {
            zone(name, x, y, w, 13, action);
        }
    }

    /** Cuts everything drawn, and every new zone, to the rectangle in GUI
        pixels until {@link #unclip()}. */
    protected void clip(int x, int y, int w, int h) {
        clipX0 = x;
        clipY0 = y;
        clipX1 = x + w;
        clipY1 = y + h;
        int f = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c,
                field_146297_k.field_71440_d).func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // OpenGL's scissor counts real pixels from the bottom-left, so y is flipped and scaled.
        // Example: scale 2, display height 480, y = 100, h = 50 gives a bottom edge of 480 − 150·2
        // = 180.
        GL11.glScissor(x * f, field_146297_k.field_71440_d - (y + h) * f,
                Math.max(0, w * f), Math.max(0, h * f));
    }

    /** Removes the crop: the chrome of the window draws over the edges. */
    protected void unclip() {
        // Only clipX0 is reset; the sentinel alone switches cropping off in zone and hover.
        clipX0 = Integer.MIN_VALUE;
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /** The scrollable area: an offset, a clip, a scroll wheel and a bar.
        The content measures its own full height while drawing ({@link Rows}):
        the area does not know it before that, and does not need to. */
    protected void scrolled(int page, int x, int y, int w, int h, Rows rows) {
        // An empty area draws nothing and leaves its bar on an old frame, so clicks and the record
        // skip it.
        if (h <= 0) {
            return;
        }

        Bar bar = bars.get(page);
        // The drag is applied before the offset is read, so this frame already draws at the new
        // position.
        if (dragPage == page && bar != null) {
            // The thumb follows the pointer of this frame.
            dragTo(bar, page, mouseY);
        }

        int s = scroll.getOrDefault(page, 0);
        clip(x, y, w, h);
        // Contents are shifted up by the offset; the clip hides what moves above y.
        int full = rows.draw(y - s);
        unclip();

        // If the contents shrank, for example after a filter, a stored offset past the new end is
        // pulled back and saved.
        int max = Math.max(0, full - h);
        if (s > max) {
            s = max;
            scroll.put(page, max);
        }
        // Only the area under the cursor gets the wheel; func_146274_d reads what this leaves.
        if (Ui.in(mouseX, mouseY, x, y, w, h)) {
            scrollPage = page;
            scrollMax = max;
        }

        if (bar == null) {
            bar = new Bar();
            bars.put(page, bar);
        }
        bar.x = x;
        bar.y = y;
        bar.w = w;
        bar.h = h;
        bar.full = full;
        bar.max = max;
        bar.frame = frame;
        // Once everything fits, a drag in progress ends, because there is no travel left for the
        // thumb.
        if (max <= 0) {
            // What fits does not scroll: no bar is drawn.
            bar.hot = 0;
            if (dragPage == page) {
                dragPage = -1;
            }
            return;
        }

        // Thumb height is h·h/full, at least BAR_MIN and at most h. Example: h = 100, full = 400
        // gives 25. Long math keeps h·h from overflowing.
        bar.thumbH = Math.min(h, Math.max(BAR_MIN, (int) ((long) h * h / Math.max(1, full))));
        // Thumb position is proportional to the offset. Example: h = 100, thumb 25, s = 150, max =
        // 300 gives y + 37.
        bar.thumbY = y + (int) ((long) (h - bar.thumbH) * s / max);

        boolean dragging = dragPage == page;
        // During a drag, hover is off for every bar, so no other rail can light up.
        boolean overBar = dragPage < 0 && Ui.in(mouseX, mouseY, bar.hitX(), y, BAR_HIT, h);
        boolean overThumb = overBar
                && mouseY >= bar.thumbY && mouseY < bar.thumbY + bar.thumbH;
        bar.hot = overThumb ? 2 : overBar ? 1 : 0;

        // The rail only appears under the pointer or while dragging.
        int bx = x + w - BAR_W - 1;
        if (overBar || dragging) {
            Ui.rect(bx, y, bx + BAR_W, y + h, 0x28FFFFFF);
        }
        Ui.rect(bx, bar.thumbY, bx + BAR_W, bar.thumbY + bar.thumbH,
                dragging ? 0xFFFFFFFF : overThumb ? 0xD8FFFFFF : 0x78FFFFFF);
    }

    /** The pointer has moved to this y: the thumb follows it, anchored to
        where the grab took hold — not to the top edge, or the first
        pixel of movement would teleport the thumb up by the height of
        the grip. */
    private void dragTo(Bar bar, int page, int my) {
        // The track is the travel the thumb has left; with none, a move has nothing to map onto.
        int track = bar.h - bar.thumbH;
        if (bar.max <= 0 || track <= 0) {
            return;
        }
        // Pixels of pointer travel are scaled to scroll travel. Example: track 75, max 300 means
        // each pixel moves 4, measured from the offset at the grab.
        long s = dragFromScroll + Math.round((double) (my - dragFromY) * bar.max / track);
        scroll.put(page, (int) Math.max(0, Math.min(bar.max, s)));
    }

    /** The bars of this frame, for {@link #debug}. */
    protected void debugBars(StringBuilder out) {
        for (Map.Entry<Integer, Bar> e : bars.entrySet()) {
            Bar b = e.getValue();
            // Bars of areas not drawn this frame stay in the map and are skipped by frame number.
            if (b.frame != frame) {
                continue;
            }
            out.append("bar ").append(e.getKey())
                    .append(' ').append(b.x).append(' ').append(b.y)
                    .append(' ').append(b.w).append(' ').append(b.h)
                    .append(' ').append(b.thumbY).append(' ').append(b.thumbH)
                    .append(' ').append(scroll.getOrDefault(e.getKey(), 0))
                    .append(' ').append(b.max)
                    .append(' ').append(dragPage == e.getKey() ? "drag" : "-")
                    .append(' ').append(b.hot == 2 ? "thumb" : b.hot == 1 ? "track" : "away")
                    .append('\n');
        }
    }

    /** Word-wrapped text; returns the height it takes, so that the block
        under it can be placed. */
    protected int wrap(String text, int x, int y, int width, int color) {
        int top = y;
        // The width is at least 20, so a very narrow column still wraps to something.
        for (Object o : field_146289_q.func_78271_c(text, Math.max(20, width))) {
            field_146289_q.func_78276_b((String) o, x, y, color);
            // Each line takes 10 pixels; the returned height is 10 per wrapped line.
            y += 10;
        }
        return y - top;
    }

    /** Makes the text a tooltip of the frame. */
    protected void hint(String text) {
        if (text != null && !text.isEmpty()) {
            tooltip.addAll(field_146289_q.func_78271_c(text, 220));
        }
    }

    /** Opens an address in the browser — through the vanilla warning when
        the player's settings ask for it. */
    protected void openLink(String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        if (!field_146297_k.field_71474_y.field_74358_q) {
            browse(url.trim());
            return;
        }
        pendingLink = url.trim();
        field_146297_k.func_147108_a(new GuiConfirmOpenLink(this, pendingLink, 31, false));
    }

    @Override
    public void func_73878_a(boolean yes, int id) {
        // 31 matches the id given to the dialog in openLink; other ids are ignored.
        if (id == 31) {
            if (yes && pendingLink != null) {
                browse(pendingLink);
            }
            pendingLink = null;
            // The dialog replaced this screen, so this screen is reopened whatever the answer.
            field_146297_k.func_147108_a(this);
        }
    }

    /** Opens the default browser. Reflection does not strand the game if
        the desktop and its browser are absent: that ends with a record in
        the log, not with a crash. */
    private static void browse(String url) {
        try {
            Class<?> d = Class.forName("java.awt.Desktop");
            Object desktop = d.getMethod("getDesktop").invoke(null);
            d.getMethod("browse", java.net.URI.class)
                    .invoke(desktop, new java.net.URI(url));
        } catch (Throwable t) {
            FineProfile.LOG.warn("FineProfile: the link was not opened: " + t);
        }
    }

    /** Esc, the inventory key and the page's own keys close the window;
        any other key does nothing. */
    @Override
    protected void func_73869_a(char c, int key) {
        // A key code of 0 carries no key, so it is ignored.
        if (key == 0) {
            return;
        }
        if (key == 1 || key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()
                || ownKey(key)) {
            close();
        }
    }

    /** Does the page close on this key too? */
    protected abstract boolean ownKey(int key);

    @Override
    protected void func_73864_a(int x, int y, int button) {
        // The bar is checked before the zones, so its strip wins over any button under it.
        if (button == 0) {
            // The grip: it owns its strip at the edge, and the click does
            // not pass through it into the list. A click on an empty track
            // jumps one page toward the pointer.
            for (Map.Entry<Integer, Bar> e : bars.entrySet()) {
                Bar b = e.getValue();
                // Only bars drawn this frame with travel left take the click.
                if (b.frame == frame && b.max > 0
                        && Ui.in(x, y, b.hitX(), b.y, BAR_HIT, b.h)) {
                    int page = e.getKey();
                    int s = scroll.getOrDefault(page, 0);
                    if (y >= b.thumbY && y < b.thumbY + b.thumbH) {
                        dragPage = page;
                        dragFromY = y;
                        dragFromScroll = s;
                        lastClickInfo = x + " " + y + " " + button + " bar:" + page + ":grab";
                    } else {
                        // A track click moves by a page, the area height less 12 and at least 10,
                        // toward the pointer, within 0..max.
                        int step = Math.max(10, b.h - 12) * (y < b.thumbY ? -1 : 1);
                        scroll.put(page, Math.max(0, Math.min(b.max, s + step)));
                        lastClickInfo = x + " " + y + " " + button + " bar:" + page
                                + (step < 0 ? ":up" : ":down");
                    }
                    return;
                }
            }
        }

        // Later zones are on top of earlier ones.
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (Ui.in(x, y, z.x, z.y, z.w, z.h)) {
                lastClickInfo = x + " " + y + " " + button + " " + z.name;
                // Other buttons are recorded and consumed by the top zone but run nothing.
                if (button == 0) {
                    z.action.run();
                }
                return;
            }
        }

        lastClickInfo = x + " " + y + " " + button + " none";
    }

    @Override
    protected void func_146273_a(int x, int y, int button, long last) {
        // While the button is held the record is written once, at release:
        // the rate the game calls this is not worth a line apiece.
        Bar b = dragPage >= 0 ? bars.get(dragPage) : null;
        if (b != null && button == 0) {
            dragTo(b, dragPage, y);
        }
    }

    @Override
    protected void func_146286_b(int x, int y, int state) {
        // State 0 is the left button coming up; the drag ends here with one last move to the
        // release point.
        if (state == 0 && dragPage >= 0) {
            Bar b = bars.get(dragPage);
            if (b != null) {
                dragTo(b, dragPage, y);
            }
            lastClickInfo = x + " " + y + " 0 bar:" + dragPage + ":release";
            dragPage = -1;
        }
        // The super call still runs, so the base screen sees every release.
        super.func_146286_b(x, y, state);
    }

    @Override
    public void func_146274_d() {
        // The base handling runs first; the wheel is then read from the same mouse event.
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        // scrollPage is -1 unless this frame's cursor was inside an area, so the wheel does
        // nothing elsewhere.
        if (wheel != 0 && scrollPage >= 0) {
            // One notch moves 24 pixels, within the area's travel.
            int s = scroll.getOrDefault(scrollPage, 0) + (wheel > 0 ? -24 : 24);
            scroll.put(scrollPage, Math.max(0, Math.min(scrollMax, s)));
        }
    }

    /** Writes the record — only when ProfileClient.DEBUG names a file, and
        at most every 250 ms. Zones are written as name and center, so a
        headless run clicks exactly what it can see. */
    protected void debug(String kind, StringBuilder own) {
        String file = ProfileClient.DEBUG;
        if (file == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // At most one write every 250 ms; frames in between are dropped, not queued.
        if (now - debugAt < 250) {
            return;
        }
        debugAt = now;

        StringBuilder sb = new StringBuilder();
        sb.append("screen ").append(kind).append('\n');
        sb.append("window ").append(x0).append(' ').append(y0)
                .append(' ').append(w).append(' ').append(h)
                .append(" scale ").append(new ScaledResolution(field_146297_k,
                        field_146297_k.field_71443_c, field_146297_k.field_71440_d).func_78325_e())
                .append(" gui ").append(field_146294_l).append('x').append(field_146295_m)
                .append('\n');
        sb.append("click ").append(lastClickInfo).append('\n');
        sb.append(ProfileClient.debugLine());
        debugBars(sb);
        sb.append(own);
        for (Zone z : zones) {
            // Spaces become underscores so each record line splits into tokens on spaces.
            sb.append("zone ").append(z.name.replace(' ', '_'))
                    .append(' ').append(z.x + z.w / 2)
                    .append(' ').append(z.y + z.h / 2).append('\n');
        }
        try {
            // The whole file is replaced each time; a failed write is dropped and tried again on a
            // later frame.
            Files.write(new File(file).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
