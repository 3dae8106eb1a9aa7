/*
 * Static GUI helpers that work on corner coordinates with the far edges excluded. frame and icon
 * are built on rect, and in tests a point against the same half-open box. trim measures text with
 * the font it is given, while ease and alpha are pure arithmetic that clamp their factor to 0..1.
 * Subclasses add only constants.
 */
package su.fm.finelib.client;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;

/**
 * Small drawing helpers shared by the GUIs: filled and framed rectangles, hit tests, pixel icons,
 * text cut to a width, easing and alpha. A mod may extend it to keep its own colours and icons
 * next to these ({@code Ui.rect}, {@code Ui.CROWN} then read alike).
 */
public class Ui {

    /*
     * Pixel icons: one string per row, '#' is a filled pixel, any other character is empty. The
     * colour is given by the caller of icon().
     *
     * The pictures of these four are not in the tree; until they are drawn, each is a blank
     * placeholder of its size, so the icon takes its place and draws nothing.
     */
    /** The settings gear, seven by seven. */
    public static final String[] GEAR = {
            ".......", ".......", ".......", ".......", ".......", ".......", "......."};
    /** The close cross, five by five. */
    public static final String[] CROSS = {".....", ".....", ".....", ".....", "....."};
    /** An arrow to the left, three by five. */
    public static final String[] LEFT = {"...", "...", "...", "...", "..."};
    /** An arrow to the right, three by five. */
    public static final String[] RIGHT = {"...", "...", "...", "...", "..."};

    /** Only for subclasses that add their own constants. */
    protected Ui() {}

    /** A filled rectangle from {@code (x1, y1)} to {@code (x2, y2)}, the far edges excluded. */
    public static void rect(int x1, int y1, int x2, int y2, int argb) {
        Gui.func_73734_a(x1, y1, x2, y2, argb);
    }

    /** A one-pixel outline lying inside the rectangle that {@link #rect} would fill. */
    public static void frame(int x1, int y1, int x2, int y2, int argb) {
        // For (0,0)-(4,3), the top is row 0 and the bottom is row 2. The sides cover only row 1,
        // at columns 0 and 3.
        rect(x1, y1, x2, y1 + 1, argb);
        rect(x1, y2 - 1, x2, y2, argb);
        // The sides skip the corners, which the top and bottom already drew, so a translucent
        // colour is not doubled there.
        rect(x1, y1 + 1, x1 + 1, y2 - 1, argb);
        rect(x2 - 1, y1 + 1, x2, y2 - 1, argb);
    }

    /** The point is inside the box at {@code (x, y)} of {@code w} by {@code h}, far edges excluded. */
    public static boolean in(int mx, int my, int x, int y, int w, int h) {
        // The box is half-open on both axes, matching rect: a box at 10 with width 5 takes 10
        // through 14, not 15.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Draws a pixel icon with its top left corner at {@code (x, y)}, each '#' as one pixel. */
    public static void icon(String[] pattern, int x, int y, int argb) {
        for (int row = 0; row < pattern.length; row++) {
            String line = pattern[row];
            for (int col = 0; col < line.length(); col++) {
                // Each '#' becomes a 1 by 1 rect. Rows may differ in length; a shorter row simply
                // ends earlier.
                if (line.charAt(col) == '#') rect(x + col, y + row, x + col + 1, y + row + 1, argb);
            }
        }
    }

    /** The width of an icon in pixels: its longest row. Its height is {@code pattern.length}. */
    public static int iconW(String[] pattern) {
        int w = 0;
        // An empty pattern gives 0.
        for (String line : pattern) w = Math.max(w, line.length());
        return w;
    }

    /**
     * The text cut at the end to at most {@code maxWidth} pixels of the font; a text that fits
     * comes back as it is, null gives "".
     */
    public static String trim(FontRenderer font, String text, int maxWidth) {
        // null is checked before the font is called, and a width of zero or less always gives "".
        if (text == null || maxWidth <= 0) return "";
        if (font.func_78256_a(text) <= maxWidth) return text;
        int n = text.length();
        while (n > 0 && font.func_78256_a(text.substring(0, n)) > maxWidth) n--;
        // A cut between '§' and its code letter would leave a dangling section sign.
        if (n > 0 && text.charAt(n - 1) == '\u00a7') n--;
        return text.substring(0, n);
    }

    /** Cubic ease-out over 0..1: fast at first, slow near 1. For example, 0.5 gives 0.875. */
    public static float ease(float t) {
        // t is clamped first, so input outside 0..1 gives 0 or 1. For t = 0.2: u = 0.8, u³ =
        // 0.512, and the result is 0.488.
        float u = 1f - Math.max(0f, Math.min(1f, t));
        return 1f - u * u * u;
    }

    /** The colour with its alpha byte scaled by {@code factor}, clamped to 0..1; 0x90 at 0.5 gives 0x48. */
    public static int alpha(int argb, float factor) {
        // >>> reads the alpha unsigned, so 0xFF stays 255 instead of -1. The rounded byte stays in
        // 0..255, and shifting it back leaves the RGB bits untouched.
        int a = Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, factor)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
