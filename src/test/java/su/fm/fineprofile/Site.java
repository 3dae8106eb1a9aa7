// Test helper of FineProfile's tests: the host, fineprofile.cfg pointing at the test MariaDB, the site's rows, and
// the windows' text.
package su.fm.fineprofile;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.Statement;
import standin.Game;
import standin.Host;
import standin.MariaDb;

final class Site {
    /**
     * The relative path that config writes through Game.write.
     */
    static final String CFG = "config/finehub/fineprofile/fineprofile.cfg";
    static Host host;

    private Site() {
    }

    /** fineprofile.cfg: the test database (none when url is empty), then the other categories. */
    static void config(String url, String others) throws Exception {
        // Writes the whole file: the database category with the given url and MariaDb's
        // credentials, then others verbatim, so others must be complete config text.
        Game.write(CFG, "database {\n    S:url=" + url + "\n    S:user=" + MariaDb.USER + "\n    S:password="
                + MariaDb.PASSWORD + "\n}\n" + others);
    }

    /** Statements on the site's tables (empty at the start of each test class, whose MariaDB is its own). */
    static void sql(String... statements) throws Exception {
        try (Connection c = MariaDb.connect(); Statement st = c.createStatement()) {
            for (String s : statements) st.execute(s);
        }
    }

    /** A rank of the cabinet: status, its end in seconds from now, the prefix "Pro" in colour 1 (§0). */
    static String rank(int status, long secondsLeft) {
        // Example: rank(1, 72000) at now = 1000 gives "1/73000_1/Pro/2/7_0". The end is absolute,
        // so the time left shrinks while the tests run.
        return status + "/" + (System.currentTimeMillis() / 1000 + secondsLeft) + "_1/Pro/2/7_0";
    }

    static String run(String... lines) {
        String out = host.runAll(lines);
        // A case-sensitive substring check: any output containing "error" fails the caller.
        assertFalse(out.contains("error"), out);
        return out;
    }

    static String screen() {
        // Ticks and waits before reading, so that answers arriving later are already drawn.
        return run("tick 3", "wait 0.3", "screen");
    }

    /** Clicks the first drawn text that is s. */
    static void click(String s) {
        String screen = screen();
        for (String l : screen.split("\n")) {
            // Frame lines read "x y colour text". A limit of 4 keeps the spaces inside the text,
            // and the click lands 2 pixels inside its corner.
            String[] w = l.split(" ", 4);
            if (w.length == 4 && w[3].equals(s)) {
                run("click " + (Integer.parseInt(w[0]) + 2) + " " + (Integer.parseInt(w[1]) + 2), "tick 3");
                return;
            }
        }
        throw new AssertionError("no " + s + " in\n" + screen);
    }

    /** The drawn texts, one a line, without their places and colours. */
    static String text(String screen) {
        // Removes the x, y and six-digit hex colour of each line; (?m) makes ^ match at every
        // line.
        return screen.replaceAll("(?m)^\\d+ \\d+ [0-9a-f]{6} ", "");
    }
}
