/*
 * Checks FineProfile when the site fails and then when it is left unconfigured, on one host
 * started with FineNotifications off on the client and iConomy off on the server. OTHERS sets a
 * 5-second cache lifetime, a 1-second retry and a first tops build after 5 seconds. As a result,
 * each wait of 5 seconds or more in the single test outlasts the previous reading, and the next
 * window shows fresh data.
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
import standin.MariaDb;

/** The site with Dev's rank ending in two days; no FineNotifications on the client, no iConomy on the server. */
class SiteDownTest {
    static final String OTHERS = "cache {\n    I:ttlSeconds=5\n}\ndatabase {\n    I:retrySeconds=1\n}\n"
            + "tops {\n    I:firstDelaySeconds=5\n}\nreminders {\n    I:joinDelaySeconds=0\n}\n";

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        Site.config(MariaDb.url(), OTHERS);
        Site.sql("INSERT INTO dle_users (name, money, server_1) VALUES ('Dev', '7', '" + Site.rank(1, 2 * 86400) + "')",
                "INSERT INTO online_time (name, server_2, total_time) VALUES ('Dev', 7200, 36000)");
        Site.host = Game.start(dir, "player=Dev", "mods.off=finenotifications", "plugins.off=iConomy");
        run("op Dev", "tick 5");
    }

    @AfterAll
    static void stop() {
        Site.host.run("quit");
    }

    /**
     * Checks every part against the current screen's text and reports the missing part together
     * with the whole text.
     */
    static void shows(String... parts) {
        String t = text(screen());
        for (String p : parts) assertTrue(t.contains(p), p + " in\n" + t);
    }

    /**
     * a reminder in the chat for a client without cards, with both links; iConomy absent; the site
     * down (its table gone): the old reading with a note, the old boards with a note; no url: the site's rows off and
     * the boards' note; the status and its reset.
     */
    @Test
    void siteDownThenOff() throws Exception {
        run("console fineprofile refresh Dev", "wait 1");
        String chat = run("chat").replaceAll("\u00a7.", "");
        // Without FineNotifications the reminder falls back to chat with both links; the rank's 2
        // days, less the elapsed seconds, read 1 д 23 ч.
        assertTrue(chat.contains("[Ранг] Ранг VIP закончится через 1 д 23 ч (до ") && chat.contains("МСК). [Профиль] [Продлить на сайте]"), chat);
        // 4.5 s on top of the setup's ticks pass the 5-second first build, so the boards are ready
        // and the money board carries the note about the missing plugin.
        run("wait 4.5", "/topsmenu");
        shows("Фаники\nОнлайн\nОбщий онлайн\nНа сервере нет iConomy.\n");

        // Renaming the table makes queries on online_time fail with SQLSyntaxErrorException, which
        // is how the site is taken down here.
        Site.sql("RENAME TABLE online_time TO online_gone");
        // After 5 s the cached reading has expired, so the page keeps the last values of online
        // time and site money and adds the down note.
        run("press ESCAPE", "wait 5", "/profilemenu", "wait 1");
        shows("Сайт недоступен: ранг и онлайн на\n", "Всё время\n2 ч 00 мин\n", "Деньги ЛК\n7 F");
        // The refresh drops the cache while the table is still missing, so the rebuilt board keeps
        // the old list and adds its own note.
        run("press ESCAPE", "console fineprofile refresh", "wait 1", "/topsmenu");
        click("Общий онлайн");
        shows("1\nDev\n10 ч 00 мин\nВаше место 1 - \n10 ч 00 мин\nСайт недоступен: список на ");
        assertTrue(run("console fineprofile status").contains("; site down: java.sql.SQLSyntaxErrorException: "));

        // The table is restored but the url is now empty, so after the reload the site counts as
        // not configured rather than down.
        Site.sql("RENAME TABLE online_gone TO online_time");
        Site.config("", OTHERS);
        run("press ESCAPE", "console fineprofile reload", "/profilemenu", "wait 1");
        shows("Ранг, онлайн и деньги ЛК на этом\nсервере не настроены.");
        // The rows that need the site must be left out entirely, not shown empty.
        assertFalse(text(screen()).contains("Всё время") || text(screen()).contains("Деньги ЛК"));
        // The 5.5 s wait lets the boards be rebuilt under the new config.
        run("press ESCAPE", "wait 5.5", "/topsmenu");
        shows("Общий онлайн\nОнлайн на этом сервере не настроен.\n");
        assertTrue(run("console fineprofile status").contains("; site not configured,"));
        // Resetting the status clears the record of queries.
        assertTrue(run("console fineprofile status reset").contains("; local: no queries yet"));
    }
}
