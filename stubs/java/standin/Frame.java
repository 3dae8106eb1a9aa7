// The host's record of a frame: each string drawn, with its screen position and colour, so that the
// console can print what a screen or the overlay shows.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Frame {
    public static List<String> screen = new ArrayList<String>(), hud = new ArrayList<String>();
    private static List<String> target;

    /** Starts recording into a fresh list; end() stops recording. */
    public static List<String> begin() {
        List<String> l = new ArrayList<String>();
        target = l;
        return l;
    }

    public static void end() { target = null; }

    public static void text(String s, int x, int y, int color) {
        if (target == null || s == null || s.isEmpty()) return;
        String plain = s.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
        if (plain.trim().isEmpty()) return;
        target.add(org.lwjgl.opengl.GL11.screenX(x) + " " + org.lwjgl.opengl.GL11.screenY(y) + " "
                + String.format("%06x", color & 0xFFFFFF) + " " + plain);
    }
}
