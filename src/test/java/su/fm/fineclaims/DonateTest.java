/*
 * Drives one game session, with player Dev, through three chunk purchases against the site's
 * database. The first buy succeeds, charging 10 and logging one game_spend row. The second is
 * refused because the balance is too low, and the third because the database has been shut down.
 * The host is started inside the test and quit by the @AfterAll hook, and every step goes through
 * run, which fails on any output containing error. Clicks find their targets by scanning the text
 * lines that screen returns.
 */
package su.fm.fineclaims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import standin.Game;
import standin.Host;
import standin.MariaDb;

/** Chunks bought for the site's balance ("Файны") in the claims window, through the plugin's site database. */
class DonateTest {
    static Host h;

    @AfterAll
    static void stop() {
        h.run("quit");
    }

    /**
     * Runs the lines as one batch and fails with the whole output as the message if any of it
     * contains error, so every step is also a check.
     */
    static String run(String... lines) {
        String out = h.runAll(lines);
        assertFalse(out.contains("error"), out);
        return out;
    }

    static String screen() {
        // Ticks, waits 0.3 s and ticks again before taking the frame, so the frame shows answers
        // that arrive some time after the click.
        return run("tick 3", "wait 0.3", "tick 3", "screen");
    }

    /** Clicks the last drawn text that starts with s (the confirm dialog's button is drawn last). */
    static void click(String s) {
        String screen = screen();
        int[] p = null;
        for (String l : screen.split("\n")) {
            // A frame line is x, y, one more field and the text; splitting at most four ways keeps
            // spaces inside the text. The loop never stops early, so with s = Купить the dialog's
            // button wins over an earlier row Купить 1 чанк.
            String[] w = l.split(" ", 4);
            if (w.length == 4 && w[3].startsWith(s)) p = new int[]{Integer.parseInt(w[0]), Integer.parseInt(w[1])};
        }
        if (p == null) throw new AssertionError("no " + s + " in\n" + screen);
        // Clicks 3 px right of and below the text's origin so the point falls on the text, then
        // waits for the click to take effect.
        run("click " + (p[0] + 3) + " " + (p[1] + 3), "tick 2", "wait 0.25");
    }

    @Test
    void balanceThenBuyRefuseAndSiteDown() throws Exception {
        // Clears the log and leaves one user, Dev, with 500, so the later row counts of lk_logs
        // are exact.
        MariaDb.sql("DELETE FROM lk_logs", "DELETE FROM dle_users", "INSERT INTO dle_users (name, money) VALUES ('Dev', '500')");
        java.io.File dir = Game.folder();
        // The config is written before Game.start, so the plugin reads this database address at
        // startup.
        Game.write("plugins/FineClaims/config.yml", "site:\n  url: " + MariaDb.url() + "\n  user: " + MariaDb.USER + "\n");
        h = Game.start(dir, "player=Dev");
        run("tick 45", "/claims", "tick 3");
        click("Команда");
        click("Лимит: 0 / 16");
        assertTrue(screen().contains("На сайте: 500 Ф"));
        click("Купить 1 чанк");
        click("Купить");
        String s = screen();
        // One chunk costs 10 here: the limit goes from 16 to 17 and the balance from 500 to 490,
        // both on the page and in dle_users.
        assertTrue(s.contains("Куплено: +1 чанков") && s.contains("Лимит: 0 / 17") && s.contains("На сайте: 490 Ф"), s);
        assertEquals("490\n", MariaDb.query("SELECT money FROM dle_users WHERE name = 'Dev'"));
        assertEquals("game_spend\n", MariaDb.query("SELECT action FROM lk_logs"));

        // too little on the site now: refused, nothing changes
        MariaDb.sql("UPDATE dle_users SET money = '5' WHERE name = 'Dev'");
        // With 5 left, below the price of 10, the buy is refused: the limit stays 17, and neither
        // the balance nor the log changes.
        click("Купить 1 чанк");
        click("Купить");
        s = screen();
        assertTrue(s.contains("Не хватает Файнов") && s.contains("Лимит: 0 / 17"), s);
        assertEquals("5\n", MariaDb.query("SELECT money FROM dle_users WHERE name = 'Dev'"));
        assertEquals("game_spend\n", MariaDb.query("SELECT action FROM lk_logs"));

        // the database stopped: refused, nothing charged (the page shows the balance again once its cache of 5 s is old)
        MariaDb.sql("UPDATE dle_users SET money = '500' WHERE name = 'Dev'");
        // Esc leaves the chunk page, and clicking the limit reopens it, so the page reads the
        // restored 500 anew.
        run("wait 5", "press ESCAPE", "tick 3");
        click("Лимит: 0 / 17");
        assertTrue(screen().contains("На сайте: 500 Ф"));
        // The database goes down after the page has shown 500, so the buy itself meets an
        // unreachable site.
        MariaDb.sql("SHUTDOWN");
        click("Купить 1 чанк");
        click("Купить");
        s = screen();
        assertTrue(s.contains("сайт недоступен") && s.contains("Лимит: 0 / 17"), s);
        String log = new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "plugins/FineClaims/donate.log").toPath()),
                java.nio.charset.StandardCharsets.UTF_8);
        // Splitting with limit -1 gives one piece more than there are markers (a CHARGE-TRY b
        // gives 2 pieces, so 1), which means donate.log holds exactly one CHARGE-TRY over all
        // three buys.
        assertEquals(1, log.split(" CHARGE-TRY ", -1).length - 1, log);
    }
}
