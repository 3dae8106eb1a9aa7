package su.fm.fineteleport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import net.minecraft.entity.player.EntityPlayerMP;
import standin.Game;
import standin.Host;

/** Drives the teleport window of a running host: lines, clicks on drawn texts, the server's answers. */
final class Window {
    static Host host;

    private Window() {
    }

    /** The server config with no gaps between a player's actions and states (the test sends them faster than a hand). */
    static void noGaps() throws java.io.IOException {
        Game.write("config/finehub/fineteleport/fineteleport-server.cfg",
                "general {\n    I:actionGapMs=0\n    I:stateGapMs=0\n}\n");
    }

    /** A console line; no tick may have failed. */
    static String run(String line) {
        String out = host.run(line);
        assertFalse(out.contains("tick error"), out);
        return out;
    }

    /** The text the current screen drew in its last frame. */
    static String screen() {
        return run("screen");
    }

    /** The drawn strings of the screen joined by spaces, so that a wrapped text reads whole again. */
    static String shown() {
        StringBuilder b = new StringBuilder();
        for (String line : screen().split("\n")) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) b.append(p[3]).append(' ');
        }
        return b.toString();
    }

    /**
     * Where the screen drew this text (the whole drawn string): the first one drawn, or the last one (an open drawer
     * draws over the panel); on the row of rowText if given.
     */
    static int[] at(String text, String rowText, boolean last) {
        int row = rowText == null ? -1 : at(rowText, null, last)[1];
        int[] found = null;
        for (String line : screen().split("\n")) {
            String[] p = line.split(" ", 4);
            if (p.length == 4 && p[3].equals(text) && (row < 0 || Math.abs(Integer.parseInt(p[1]) - row) <= 2)
                    && (found == null || last))
                found = new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
        }
        if (found == null) fail("no \"" + text + "\" on the screen:\n" + screen());
        return found;
    }

    static int[] at(String text) {
        return at(text, null, false);
    }

    /** Clicks the first drawn text and lets the client and the server answer. */
    static void click(String text) {
        click(at(text, null, false), 2);
    }

    /** Clicks the last drawn text (on the row of rowText, if given): a drawer's. */
    static void clickLast(String text, String rowText) {
        click(at(text, rowText, true), 2);
    }

    /** Clicks just after the end of a drawn text: in a field, the cursor goes to its end. */
    static void clickEnd(String text) {
        click(at(text, null, true), 6 * text.length() + 2);
    }

    /** Turns the mouse wheel over the first drawn text that starts so: its list or panel scrolls (negative: down). */
    static void wheel(String over, int notches) {
        int[] p = null;
        for (String line : screen().split("\n")) {
            String[] w = line.split(" ", 4);
            if (p == null && w.length == 4 && w[3].startsWith(over)) p = new int[] {Integer.parseInt(w[0]), Integer.parseInt(w[1])};
        }
        if (p == null) fail("nothing starts with \"" + over + "\" on the screen:\n" + screen());
        run("click " + p[0] + " " + p[1]);
        run("tick 1");
        for (int i = 0; i < Math.abs(notches); i++) run("wheel " + Integer.signum(notches));
        run("tick 2");
    }

    /** Clicks the star before a list row (the leftmost drawn text of that name). */
    static void star(String row) {
        int[] p = null;
        for (String line : screen().split("\n")) {
            String[] w = line.split(" ", 4);
            if (w.length == 4 && w[3].equals(row) && (p == null || Integer.parseInt(w[0]) < p[0]))
                p = new int[] {Integer.parseInt(w[0]), Integer.parseInt(w[1])};
        }
        if (p == null) fail("no row \"" + row + "\" on the screen:\n" + screen());
        click(p, -8);
    }

    /** Clicks the cross chip at the right end of a drawer's list row (last drawn row of that text). */
    static void clickCross(String rowText) {
        click(at(rowText, null, true), 147);
    }

    private static void click(int[] p, int dx) {
        run("click " + (p[0] + dx) + " " + (p[1] + 3));
        run("tick 6");
    }

    /** Types into the focused field (before any later click takes the focus away). */
    static void type(String text) {
        run("type " + text);
        run("tick 1");
    }

    /** Opens a drawer by its button and waits for it to slide in. */
    static void drawer(String button) {
        click(button);
        run("wait 0.3");
    }

    /** Closes the open drawer of this title by its cross (top right) and waits for it to slide out. */
    static void closeDrawer(String title) {
        int[] p = at(title, null, true);
        run("click " + (p[0] + 155) + " " + (p[1] + 2));
        run("wait 0.3");
    }

    /** Opens the window with /tpmenu and waits for the server's state. */
    static void open() {
        run("/tpmenu");
        run("tick 6");
    }

    /** Closes the window (no drawer open) and opens it again: its section is kept, the state asked anew. */
    static void reopen() {
        run("press ESCAPE");
        run("tick 2");
        open();
    }

    /** Where the server has the player: x, y, z. */
    static double[] pos(String name) {
        EntityPlayerMP p = host.server.func_71203_ab().func_152612_a(name);
        return new double[] {p.field_70165_t, p.field_70163_u, p.field_70161_v};
    }
}
