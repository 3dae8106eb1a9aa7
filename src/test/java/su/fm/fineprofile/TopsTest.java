/*
 * Checks the boards of the tops window, built from four sources: iConomy balances, the site's
 * online_time rows, the world's stats files and a counter that adds online time each second. The
 * setup starts the host as Dev, lets Ann join and leave, and keeps Bob online. The single test
 * waits for the first build and walks the boards. It then shows that a change in the database
 * appears only after a forced rebuild, not when the window is reopened.
 */
package su.fm.fineprofile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineprofile.Site.click;
import static su.fm.fineprofile.Site.run;
import static su.fm.fineprofile.Site.screen;
import static su.fm.fineprofile.Site.text;

import java.io.File;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;
import standin.MariaDb;

/** The boards on a server with iConomy, the site's online time, the stats files of the world and Periods counting each second. */
class TopsTest {
    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        // Bob's 900.25 ranks above Dev's 500; the third account, with status:1, must not appear on
        // any board.
        Game.write("plugins/iConomy/accounts.mini", "Dev balance:500.0 status:0\nBob balance:900.25 status:0\nHidden balance:9999 status:1\n");
        Game.write("world/stats/" + Host.profile("Dev").getId() + ".json", "{\"stat.playOneMinute\":72000}");
        // Ann's 144000 ticks make 2 h and Dev's 72000 make 1 h, which is the wipe board's order;
        // Bob has no stats file.
        Game.write("world/stats/" + Host.profile("Ann").getId() + ".json", "{\"stat.playOneMinute\":144000}");
        // a coin picture that is there (the default one comes with another mod): amounts go without the word
        Game.write("config/finehub/fineprofile/fineprofile-client.cfg", "general {\n    S:coin=customboxes:models/key.png\n}\n");
        // The boards are first built 5 s after start and then every minute, and the online counter
        // counts every second.
        Site.config(MariaDb.url(), "tops {\n    I:firstDelaySeconds=5\n    I:intervalMinutes=1\n}\nperiods {\n    I:countSeconds=1\n}\n");
        // The values are in seconds: Dev has 2 h here and 10 h in total, Bob 1 h and 25 h, Ann 1
        // min and 2 min.
        Site.sql("INSERT INTO online_time (name, server_2, total_time) VALUES ('Dev', 7200, 36000), ('Bob', 3600, 90000), ('Ann', 60, 120)");
        Site.host = Game.start(dir, "player=Dev");
        run("join Ann", "leave Ann", "join Bob");
    }

    @AfterAll
    static void stop() {
        Site.host.run("quit");
    }

    static void shows(String... parts) {
        String t = text(screen());
        for (String p : parts) assertTrue(t.contains(p), p + " in\n" + t);
    }

    /**
     * money from iConomy's minidb (its hidden account left out), online and total from the site, the day from
     * Periods, the wipe from the stats files (the live ticks of Dev with Ann's file); built after firstDelaySeconds,
     * then sent from the cache until the next build (here forced by /fineprofile refresh).
     */
    @Test
    void boardsBuiltThenSentCached() throws Exception {
        run("/topsmenu");
        // Before the first build the window only says the boards are still being counted.
        shows("Топы ещё считаются: откройте через минуту.");
        run("wait 5.5", "press ESCAPE", "/topsmenu");
        // The build shows the time to the next one, under a minute away because of
        // intervalMinutes=1.
        shows("Фаники\nОнлайн\nОбщий онлайн\n1\nBob\n900,25\n2\nDev\n500\nВаше место 2 - \n500\n",
                ", следующее через 00:5");
        assertFalse(text(screen()).contains("Hidden"));
        click("Онлайн");
        shows("Сортировка:\n24 часа\n7 дней\n1 месяц\nза вайп\nвсё время\nОнлайн считается с ", "\n1\nDev\n0 мин\n");
        click("за вайп");
        shows("1\nAnn\n2 ч 00 мин\n2\nDev\n1 ч 00 мин\nВаше место 2 - ");
        click("всё время");
        // All time uses server_2: Dev's 7200 s, Bob's 3600 s and Ann's 60 s.
        shows("1\nDev\n2 ч 00 мин\n2\nBob\n1 ч 00 мин\n3\nAnn\n1 мин\nВаше место 1 - ");
        click("Общий онлайн");
        // Bob's total_time of 90000 s shows as 25 h.
        shows("1\nBob\n25 ч 00 мин\n2\nDev\n10 ч 00 мин\n3\nAnn\n2 мин\n");
        // Ann's total is raised to 100 h, but the reopened window still shows the cached board
        // with Bob first.
        Site.sql("UPDATE online_time SET total_time = 360000 WHERE name = 'Ann'");
        run("press ESCAPE", "/topsmenu");
        shows("1\nBob\n25 ч 00 мин\n");
        // The forced rebuild is what lets Ann's 360000 s reach the top.
        assertTrue(run("console fineprofile refresh").contains("FineProfile: cache dropped, tops recomputed now"));
        run("wait 1", "press ESCAPE", "/topsmenu");
        shows("1\nAnn\n100 ч 00 мин\n2\nBob\n25 ч 00 мин\n");
    }
}
