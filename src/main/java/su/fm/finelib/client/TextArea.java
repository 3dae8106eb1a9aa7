/*
 * Edits multi-line plain text inside a box: it keeps the text, a caret offset and an optional
 * selection anchor, wraps the text into rows for the current width, and paints rows, selection,
 * caret and a scrollbar. The host sets x, y, w and h, calls draw each frame, and passes mouse
 * presses to mouseClicked, movement to drag, releases to release and keys to keyTyped. setText,
 * insert and delete set dirty, and layout() rebuilds the row list lazily, so every row lookup
 * calls it first. The scroll row index is kept in range by clampScroll and follows the caret
 * through ensureVisible.
 */
package su.fm.finelib.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.ChatAllowedCharacters;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * One multi-line plain-text editor: caret, selection, click/drag, keys,
 * word wrap, and a scrollbar that behaves like a real scroll area (see the
 * looks below). Both mail letters and the shop description box use this.
 */
public final class TextArea {

    /**
     * Row pitch in pixels: visible() divides by it and draw steps each row down by it.
     */
    public static final int LINE_H = 10;
    /**
     * Inset on every side of the box; innerW subtracts it twice.
     */
    public static final int PAD = 4;

    /** Returned by {@link #keyTyped} so the host knows Ctrl+Enter was pressed. */
    public static final int SUBMIT = 2;

    /**
     * Where the text stops short of a box edge, and how the scrollbar sits.
     */
    public static final class Look {

        /**
         * Profile whose scrollbar press also takes focus (barFocuses true).
         */
        public static final Look MAIL = new Look(3, 6, 10, 2, 0x24FFFFFF, 0xC8FFFFFF, true);
        /**
         * Profile whose primary-button press on the scrollbar leaves focus unchanged.
         */
        public static final Look SHOP = new Look(5, 5, 8, 1, 0x20FFFFFF, 0xD0FFFFFF, false);

        /** Space kept beside the text for the bar — text wraps before it. */
        final int room;
        /** Invisible grab band inside the box edge. */
        final int grab;
        /**
         * Lower bound on thumb height in bar(), capped by the track length.
         */
        final int minThumb;
        /**
         * Top and bottom inset of the track drawn while the bar is hot.
         */
        final int trackInset;
        final int trackColor;
        /**
         * Thumb colour while hovered or paging; a dragged thumb and an idle thumb use fixed
         * colours instead.
         */
        final int hotThumb;
        /** Whether pressing the scrollbar also focuses the editor. */
        final boolean barFocuses;

        public Look(int room, int grab, int minThumb, int trackInset,
                    int trackColor, int hotThumb, boolean barFocuses) {
            this.room = room;
            this.grab = grab;
            this.minThumb = minThumb;
            this.trackInset = trackInset;
            this.trackColor = trackColor;
            this.hotThumb = hotThumb;
            this.barFocuses = barFocuses;
        }
    }

    private final FontRenderer font;
    private final Look look;

    /** Vanilla field kept in step with this editor's focus. */
    public final GuiTextField holder;

    /**
     * Box bounds in screen pixels, set by the host; a change of w rewraps on the next layout()
     * through the laidOutWidth check.
     */
    public int x, y, w, h;
    /**
     * Only insert enforces this cap; setText stores its argument whole.
     */
    public int maxLength = 1000;
    /**
     * Counts hard newlines only, not wrapped rows; insert turns newlines past this budget into
     * spaces.
     */
    public int maxLines = 30;
    /**
     * Drawn only while the text is empty and the editor is unfocused.
     */
    public String hint = "";

    private String text = "";
    /**
     * Caret as a char offset, kept within 0..text.length() by move.
     */
    private int cursor;
    /**
     * Fixed end of the selection, or -1 for none; the selected range is [min(anchor,cursor),
     * max(anchor,cursor)).
     */
    private int anchor = -1;
    /**
     * Index into lines of the first row shown.
     */
    private int scroll;
    private boolean focused;
    private boolean dragging;
    private boolean barDrag;
    private boolean barPaging;
    /**
     * Pointer offset inside the thumb at the press, so dragging keeps the thumb under the same
     * spot.
     */
    private int barGrab;
    /**
     * -1 pages up, 1 pages down while barPaging holds.
     */
    private int barDir;
    /**
     * Clock time at which draw may page again: 350 ms after the press, then every 50 ms.
     */
    private long barNext;
    /**
     * Pixel column kept across up/down moves; -1 means take it from the caret.
     */
    private int preferredX = -1;
    /**
     * Start of the blink cycle; reset on clicks and keys so the caret shows at once.
     */
    private long blinkAt;

    /** offset of each displayed line as {start, end} into the text */
    private final List<int[]> lines = new ArrayList<int[]>();
    /**
     * Set by every text change so layout() rewraps.
     */
    private boolean dirty = true;
    /**
     * Wrap width used by the last layout(); a different innerW() forces a rewrap.
     */
    private int laidOutWidth = -1;

    public TextArea(FontRenderer font, GuiTextField holder) {
        this(font, holder, Look.MAIL);
    }

    public TextArea(FontRenderer font, GuiTextField holder, Look look) {
        this.font = font;
        this.holder = holder;
        this.look = look;
    }

    // --- content ---------------------------------------------------------

    public String text() {
        return text;
    }

    /**
     * Puts the caret at the end, drops any selection and scrolls back to the top.
     */
    public void setText(String s) {
        text = s == null ? "" : s;
        cursor = text.length();
        anchor = -1;
        dirty = true;
        scroll = 0;
    }

    public int cursor() {
        return cursor;
    }

    public boolean focused() {
        return focused;
    }

    /**
     * Touches holder only when its state differs; losing focus also ends any text or bar drag.
     */
    public void setFocused(boolean f) {
        if (f && !focused) {
            blinkAt = System.currentTimeMillis();
        }
        focused = f;
        if (holder != null && holder.func_146206_l() != f) {
            holder.func_146195_b(f);
        }
        if (!f) {
            dragging = false;
            barDrag = false;
            barPaging = false;
        }
    }

    /**
     * Counts hard lines: "a\nb\n" gives 3, since the trailing newline opens an empty line.
     */
    public int lineCount() {
        int n = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                n++;
            }
        }
        return n;
    }

    // --- layout ----------------------------------------------------------

    private int innerW() {
        // Wrap width: with w=200 and MAIL, 200-8-3 gives 189; never below 10.
        return Math.max(10, w - PAD * 2 - look.room);
    }

    private int visible() {
        // Whole rows that fit: h=100 gives (100-8+1)/10 = 9; at least 1.
        return Math.max(1, (h - PAD * 2 + 1) / LINE_H);
    }

    /**
     * Splits each hard line into rows, storing {start,end} without the newline, so "ab\n" yields
     * {0,2} and {3,3}. Soft-wrapped rows share a boundary (one row's end is the next row's start),
     * which rowEnd relies on.
     */
    private void layout() {
        int iw = innerW();
        if (!dirty && laidOutWidth == iw) {
            return;
        }
        dirty = false;
        laidOutWidth = iw;
        lines.clear();
        int ls = 0;
        while (true) {
            int le = text.indexOf('\n', ls);
            if (le < 0) {
                le = text.length();
            }
            // An empty hard line still needs a row so the caret can sit on it.
            if (ls == le) {
                lines.add(new int[] { ls, le });
            } else {
                int pos = ls;
                while (pos < le) {
                    int end = fit(pos, le, iw);
                    lines.add(new int[] { pos, end });
                    pos = end;
                }
            }
            // Checking after adding rows means a trailing newline still produces the final empty
            // row.
            if (le >= text.length()) {
                break;
            }
            ls = le + 1;
        }
    }

    /** end offset of the wrapped line starting at pos within pxWidth; breaks after the last space */
    private int fit(int pos, int le, int pxWidth) {
        int wsum = 0;
        int end = pos;
        while (end < le) {
            int cw = font.func_78263_a(text.charAt(end));
            if (wsum + cw > pxWidth && end > pos) {
                break;
            }
            wsum += cw;
            end++;
        }
        if (end >= le) {
            return le;
        }
        // Stopping at i > pos means a leading space never produces an empty row.
        for (int i = end; i > pos; i--) {
            if (text.charAt(i - 1) == ' ') {
                return i;
            }
        }
        return Math.max(end, pos + 1);
    }

    /**
     * Picks the last row starting at or before offset, so an offset on a soft-wrap boundary
     * belongs to the later row.
     */
    private int lineOf(int offset) {
        layout();
        int line = 0;
        for (int i = 0; i < lines.size(); i++) {
            int[] l = lines.get(i);
            if (l[0] > offset) {
                break;
            }
            line = i;
        }
        return line;
    }

    /**
     * Pixel x of offset within its row, clipped to the row end.
     */
    private int xOf(int offset) {
        int[] l = lines.get(lineOf(offset));
        return font.func_78256_a(text.substring(l[0], Math.min(offset, l[1])));
    }

    /**
     * Returns the char boundary nearest px: the caret goes before char i when px is left of that
     * char's midpoint. With 6 px chars and px=8, i=1 fails 8<3, then 8<9 holds, giving l[0]+1.
     * Past the last char it falls to rowEnd.
     */
    private int offsetAt(int line, int px) {
        layout();
        line = Math.max(0, Math.min(lines.size() - 1, line));
        int[] l = lines.get(line);
        int wsum = 0;
        for (int i = l[0]; i < l[1]; i++) {
            int cw = font.func_78263_a(text.charAt(i));
            if (px < wsum + cw / 2) {
                return i;
            }
            wsum += cw;
        }
        return rowEnd(line);
    }

    /** end offset of a row; a soft-wrapped row stops one char short so the caret stays on it */
    private int rowEnd(int line) {
        int[] l = lines.get(line);
        if (line + 1 < lines.size() && lines.get(line + 1)[0] == l[1] && l[1] > l[0]) {
            return l[1] - 1;
        }
        return l[1];
    }

    /**
     * Moves scroll by the least amount that brings the caret row into view.
     */
    private void ensureVisible() {
        int line = lineOf(cursor);
        int vis = visible();
        if (line < scroll) {
            scroll = line;
        } else if (line >= scroll + vis) {
            scroll = line - vis + 1;
        }
        clampScroll();
    }

    private void clampScroll() {
        layout();
        // Keeps scroll within 0..lines.size()-visible(), or 0 when everything fits.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - visible())));
    }

    /**
     * Positive d moves toward later rows.
     */
    public void scrollBy(int d) {
        scroll += d;
        clampScroll();
    }

    // --- drawing ---------------------------------------------------------

    public void draw(int mx, int my) {
        // The mouse button is polled here so a release missed by release() still ends bar drag and
        // paging; held paging repeats from this per-frame call.
        layout();
        if (!Mouse.isButtonDown(0)) {
            barDrag = false;
            barPaging = false;
        } else if (barPaging && System.currentTimeMillis() >= barNext) {
            /* page while held, but only while the cursor still sits above the
             * thumb / below the thumb like a real scrollbar; a cursor left out
             * on the text must not keep the view running away on its own */
            int[] b = bar();
            // The page step runs only while the pointer is beyond the thumb on the paging side.
            if (b != null && (barDir < 0 ? my < b[2] : my >= b[2] + b[3])) {
                scrollBy(barDir * pageLines());
            }
            barNext = System.currentTimeMillis() + 50L;
        }
        clampScroll();

        Ui.rect(x, y, x + w, y + h, 0xFF000000);
        Ui.frame(x, y, x + w, y + h, focused ? 0xFFA0A0A0 : 0xFF505058);

        int vis = visible();
        // s0 equals s1 when there is no selection, so the s1 > s0 test skips highlighting.
        int s0 = anchor < 0 ? cursor : Math.min(anchor, cursor);
        int s1 = anchor < 0 ? cursor : Math.max(anchor, cursor);
        for (int i = scroll; i < lines.size() && i < scroll + vis; i++) {
            int[] l = lines.get(i);
            int ly = y + PAD + (i - scroll) * LINE_H;
            // True when the selection overlaps this row, endpoints included.
            if (s1 > s0 && s0 <= l[1] && s1 >= l[0]) {
                int a = Math.max(s0, l[0]);
                int b = Math.min(s1, l[1]);
                int ax = x + PAD + font.func_78256_a(text.substring(l[0], a));
                /* a newline inside the selection shows as trailing width */
                int bx = x + PAD + font.func_78256_a(text.substring(l[0], b))
                        + (s1 > l[1] && b == l[1] ? 3 : 0);
                Ui.rect(ax, ly - 1, Math.max(ax + 1, bx), ly + LINE_H - 1, 0xFF2F5F96);
            }
            // The row's text excludes its newline.
            font.func_78276_b(text.substring(l[0], l[1]), x + PAD, ly, 0xFFE0E0E0);
        }
        if (text.isEmpty() && !focused && !hint.isEmpty()) {
            int hy = y + PAD;
            // The hint is wrapped to innerW by font.func_78271_c and stops before a row would pass
            // the bottom.
            for (Object o : font.func_78271_c(hint, innerW())) {
                if (hy + LINE_H - 2 > y + h - 2) {
                    break;
                }
                font.func_78276_b((String) o, x + PAD, hy, 0xFF60606A);
                hy += LINE_H;
            }
        }
        // 500 ms phases; the caret shows in even phases, so a fresh blinkAt shows it at once.
        if (focused && (System.currentTimeMillis() - blinkAt) / 500L % 2L == 0) {
            int line = lineOf(cursor);
            if (line >= scroll && line < scroll + vis) {
                int cx = x + PAD + xOf(cursor);
                int cy = y + PAD + (line - scroll) * LINE_H;
                Ui.rect(cx, cy - 1, cx + 1, cy + LINE_H - 1, 0xFFD0D0D0);
            }
        }

        // The thumb covers x+w-3 to x+w-1, widening one pixel to the left while hot.
        int[] b = bar();
        if (b != null) {
            boolean hot = barDrag || barPaging || onBar(mx, my);
            int bx = hot ? x + w - 4 : x + w - 3;
            if (hot) {
                Ui.rect(x + w - 4, y + look.trackInset, x + w - 1, y + h - look.trackInset, look.trackColor);
            }
            Ui.rect(bx, b[2], x + w - 1, b[2] + b[3],
                barDrag ? 0xFFFFFFFF : hot ? look.hotThumb : 0x80FFFFFF);
        }
    }

    /** {trackTop, trackH, thumbY, thumbH}, or null when everything fits */
    private int[] bar() {
        int vis = visible();
        int full = lines.size();
        if (full <= vis) {
            return null;
        }
        int track = h - PAD;
        int thumbH = Math.min(track, Math.max(look.minThumb, track * vis / full));
        // min(scroll, full-vis) keeps the thumb inside the track even before scroll is clamped.
        int thumbY = y + PAD / 2 + (track - thumbH) * Math.min(scroll, full - vis) / (full - vis);
        return new int[] { y + PAD / 2, track, thumbY, thumbH };
    }

    /**
     * The grab band is the rightmost look.grab pixels at full box height, and only counts when
     * rows overflow.
     */
    private boolean onBar(int mx, int my) {
        layout();
        return lines.size() > visible() && Ui.in(mx, my, x + w - look.grab, y, look.grab, h);
    }

    /** page-click step: one short of full, so the last line stays as context */
    private int pageLines() {
        return Math.max(1, visible() - 1);
    }

    /** "x y w h thumbY thumbH scroll max" of the bar area, or "-" without a bar */
    public String barInfo() {
        layout();
        int[] b = bar();
        return b == null ? "-"
            : (x + w - look.room) + " " + y + " " + look.room + " " + h
                + " " + b[2] + " " + b[3] + " " + scroll + " "
                + Math.max(0, lines.size() - visible());
    }

    public boolean barDragging() {
        return barDrag;
    }

    /** appends "tbar right trackTop trackH thumbY thumbH scroll lines vis drag" */
    public void debug(StringBuilder sb) {
        layout();
        int[] b = bar();
        if (b != null) {
            sb.append("tbar ").append(x + w).append(' ').append(b[0]).append(' ')
              .append(b[1]).append(' ').append(b[2]).append(' ').append(b[3])
              .append(' ').append(scroll).append(' ').append(lines.size())
              .append(' ').append(visible()).append(' ').append(barDrag ? 1 : 0)
              .append('\n');
        }
    }

    // --- input -----------------------------------------------------------

    public boolean inside(int mx, int my) {
        return Ui.in(mx, my, x, y, w, h);
    }

    /** returns true when the click landed inside the editor and was consumed */
    public boolean mouseClicked(int mx, int my, int button) {
        if (!inside(mx, my)) {
            setFocused(false);
            return false;
        }
        // With a Look whose barFocuses is false, a primary press on the bar leaves focus as it
        // was.
        if (look.barFocuses || button != 0 || !onBar(mx, my)) {
            setFocused(true);
        }
        if (button != 0) {
            return true;
        }
        if (onBar(mx, my)) {
            int[] b = bar();
            // bar() is not null here because onBar already proved the rows overflow.
            if (my >= b[2] && my < b[2] + b[3]) {
                barDrag = true;
                barGrab = my - b[2];
            } else {
                /* below the bar pages down, above it pages up — one page per
                 * press, repeating only after a hold */
                barDir = my < b[2] ? -1 : 1;
                scrollBy(barDir * pageLines());
                barPaging = true;
                barNext = System.currentTimeMillis() + 350L;
            }
            return true;
        }
        int off = offsetAtMouse(mx, my);
        // When GuiScreen.func_146272_n() is true the press extends from the existing anchor, or
        // from the caret if none; otherwise it starts a new selection at the pressed offset.
        if (GuiScreen.func_146272_n()) {
            if (anchor < 0) {
                anchor = cursor;
            }
        } else {
            anchor = off;
        }
        cursor = off;
        dragging = true;
        preferredX = -1;
        blinkAt = System.currentTimeMillis();
        return true;
    }

    /** drag: thumb-follow, or caret selection while a text drag is live */
    public void drag(int mx, int my) {
        if (barDrag) {
            int[] b = bar();
            if (b != null && b[1] > b[3]) {
                int range = lines.size() - visible();
                scroll = (int) Math.round((double) (my - barGrab - b[0]) * range / (b[1] - b[3]));
                clampScroll();
            }
            return;
        }
        // Beyond the top or bottom padding a text drag scrolls one row per call, so holding still
        // outside keeps scrolling.
        if (!barPaging && dragging) {
            if (my < y + PAD) {
                scrollBy(-1);
            } else if (my > y + h - PAD) {
                scrollBy(1);
            }
            cursor = offsetAtMouse(mx, my);
        }
    }

    /** call on mouseReleased */
    public void release() {
        barDrag = false;
        barPaging = false;
        dragging = false;
        if (anchor == cursor) {
            anchor = -1;
        }
    }

    private int offsetAtMouse(int mx, int my) {
        layout();
        // floorDiv keeps rows above the box negative so offsetAt clamps them to row 0, and the +1
        // matches rows painted from ly-1.
        int line = scroll + Math.floorDiv(my - y - PAD + 1, LINE_H);
        return offsetAt(line, mx - x - PAD);
    }

    /**
     * Handles a key press while focused.
     *
     * @return 1 when consumed, 2 when Ctrl+Enter was pressed, 0 to re-dispatch
     */
    public int keyTyped(char c, int key) {
        if (!focused) {
            return 0;
        }
        blinkAt = System.currentTimeMillis();
        boolean ctrl = GuiScreen.func_146271_m();
        boolean shift = GuiScreen.func_146272_n();

        if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
            if (ctrl) {
                return SUBMIT;
            }
            insert("\n");
            return 1;
        }
        if (ctrl) {
            switch (key) {
                case Keyboard.KEY_A:
                    // Selects everything without calling ensureVisible, so the view does not jump.
                    anchor = 0;
                    cursor = text.length();
                    return 1;
                case Keyboard.KEY_C:
                    copy();
                    return 1;
                case Keyboard.KEY_V:
                    insert(GuiScreen.func_146277_j());
                    return 1;
                case Keyboard.KEY_X:
                    copy();
                    deleteSelection();
                    return 1;
                case Keyboard.KEY_BACK:
                    // Deletes the selection if there is one, otherwise back to the start of the
                    // word.
                    if (!deleteSelection()) {
                        delete(wordLeft(cursor), cursor);
                    }
                    return 1;
                case Keyboard.KEY_LEFT:
                    move(wordLeft(cursor), shift);
                    return 1;
                case Keyboard.KEY_RIGHT:
                    move(wordRight(cursor), shift);
                    return 1;
                case Keyboard.KEY_HOME:
                    move(0, shift);
                    return 1;
                case Keyboard.KEY_END:
                    move(text.length(), shift);
                    return 1;
                default:
                    break;
            }
        }
        switch (key) {
            case Keyboard.KEY_LEFT:
                // Without shift, Left on a selection collapses to its left edge instead of moving
                // one char.
                if (!shift && anchor >= 0 && anchor != cursor) {
                    move(Math.min(anchor, cursor), false);
                } else {
                    move(Math.max(0, cursor - 1), shift);
                }
                return 1;
            case Keyboard.KEY_RIGHT:
                if (!shift && anchor >= 0 && anchor != cursor) {
                    move(Math.max(anchor, cursor), false);
                } else {
                    move(Math.min(text.length(), cursor + 1), shift);
                }
                return 1;
            case Keyboard.KEY_UP:
            case Keyboard.KEY_DOWN:
            case Keyboard.KEY_PRIOR:
            case Keyboard.KEY_NEXT: {
                // Page keys move by a whole visible() count of rows.
                int d = key == Keyboard.KEY_UP ? -1
                    : key == Keyboard.KEY_DOWN ? 1
                    : key == Keyboard.KEY_PRIOR ? -visible() : visible();
                // Because move resets preferredX, it is restored below, so repeated up/down keep
                // the original column across shorter rows.
                int px = preferredX >= 0 ? preferredX : xOf(cursor);
                int target = Math.max(0, Math.min(lines.size() - 1, lineOf(cursor) + d));
                move(offsetAt(target, px), shift);
                preferredX = px;
                return 1;
            }
            case Keyboard.KEY_HOME:
                // Start of the current wrapped row, not of the hard line.
                move(lines.get(lineOf(cursor))[0], shift);
                return 1;
            case Keyboard.KEY_END:
                // rowEnd keeps the caret on a soft-wrapped row instead of jumping to the next.
                move(rowEnd(lineOf(cursor)), shift);
                return 1;
            case Keyboard.KEY_BACK:
                if (!deleteSelection() && cursor > 0) {
                    delete(cursor - 1, cursor);
                }
                return 1;
            case Keyboard.KEY_DELETE:
                if (!deleteSelection() && cursor < text.length()) {
                    delete(cursor, cursor + 1);
                }
                return 1;
            case Keyboard.KEY_ESCAPE:
            case Keyboard.KEY_TAB:
                return 0;
            default:
                // Control chars below 0x20 and DEL skip insertion.
                if (c >= 0x20 && c != 0x7F) {
                    /* the typed text may be more than this one char */
                    String typed = TypedText.of(c);
                    if (!typed.isEmpty()) {
                        insert(typed);
                    }
                    return 1;
                }
                /* keyCode 0 without a printable char is swallowed */
                return key == 0 ? 1 : 0;
        }
    }

    /**
     * With select, an existing anchor is kept so the selection grows from its fixed end.
     */
    private void move(int to, boolean select) {
        if (select) {
            if (anchor < 0) {
                anchor = cursor;
            }
        } else {
            anchor = -1;
        }
        cursor = Math.max(0, Math.min(text.length(), to));
        preferredX = -1;
        ensureVisible();
    }

    /**
     * Skips whitespace, then the word: in "foo  bar" from 8 it returns 5.
     */
    private int wordLeft(int from) {
        int i = from;
        while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) {
            i--;
        }
        while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) {
            i--;
        }
        return i;
    }

    /**
     * Skips to the word's end, then over whitespace to the next word's start.
     */
    private int wordRight(int from) {
        int i = from;
        int n = text.length();
        while (i < n && !Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        while (i < n && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private void copy() {
        if (anchor >= 0 && anchor != cursor) {
            // Only a non-empty selection is passed to GuiScreen.func_146275_d.
            GuiScreen.func_146275_d(text.substring(Math.min(anchor, cursor), Math.max(anchor, cursor)));
        }
    }

    /**
     * Also clears an empty anchor; returns whether any text was removed.
     */
    private boolean deleteSelection() {
        if (anchor < 0 || anchor == cursor) {
            anchor = -1;
            return false;
        }
        int a = Math.min(anchor, cursor);
        int b = Math.max(anchor, cursor);
        anchor = -1;
        delete(a, b);
        return true;
    }

    /**
     * Leaves the caret at a.
     */
    private void delete(int a, int b) {
        if (b <= a) {
            return;
        }
        text = text.substring(0, a) + text.substring(b);
        cursor = a;
        dirty = true;
        preferredX = -1;
        ensureVisible();
    }

    /**
     * Replaces the selection first, so room is measured after it is gone. Drops \r, turns tabs
     * into spaces, spends the newline budget, and keeps other chars only if
     * ChatAllowedCharacters.func_71566_a accepts them and they are not surrogate halves.
     */
    public void insert(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        deleteSelection();
        int breaksLeft = Math.max(0, maxLines - lineCount());
        int room = Math.max(0, maxLength - text.length());
        StringBuilder b = new StringBuilder();
        // Only appended chars count toward room: with maxLength 1000 and 995 chars stored, at most
        // 5 are kept.
        for (int i = 0; i < s.length() && b.length() < room; i++) {
            char c = s.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\t') {
                c = ' ';
            }
            if (c == '\n') {
                if (breaksLeft <= 0) {
                    b.append(' ');
                } else {
                    breaksLeft--;
                    b.append('\n');
                }
            } else if (ChatAllowedCharacters.func_71566_a(c) && !Character.isSurrogate(c)) {
                b.append(c);
            }
        }
        // When every char was filtered out, the text is unchanged apart from the selection removed
        // above.
        if (b.length() == 0) {
            return;
        }
        text = text.substring(0, cursor) + b + text.substring(cursor);
        cursor += b.length();
        dirty = true;
        preferredX = -1;
        ensureVisible();
    }
}
