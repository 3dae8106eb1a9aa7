package su.fm.fineprofile;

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
        run("op Dev");
    }

    @AfterAll
    static void stop() {
        Site.host.run("quit");
    }

    @Test
    void look() throws Exception {
        System.out.println(run("wait 1", "chat"));
        System.out.println(run("wait 5", "/topsmenu", "tick 3", "wait 0.3", "screen"));
        Site.sql("RENAME TABLE online_time TO online_gone");
        System.out.println(run("press ESCAPE", "wait 5", "/profilemenu", "wait 1", "screen"));
        System.out.println(run("press ESCAPE", "console fineprofile refresh", "wait 1", "/topsmenu", "tick 3", "wait 0.3", "screen"));
        click("Общий онлайн");
        System.out.println(screen());
        System.out.println(run("console fineprofile status"));
        Site.sql("RENAME TABLE online_gone TO online_time");
        Site.config("", OTHERS);
        System.out.println(run("press ESCAPE", "console fineprofile reload", "/profilemenu", "wait 1", "screen"));
        System.out.println(run("press ESCAPE", "wait 5.5", "/topsmenu", "tick 3", "wait 0.3", "screen"));
        System.out.println(run("console fineprofile status reset"));
    }
}
