package su.fm.fineteleport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineteleport.Window.click;
import static su.fm.fineteleport.Window.run;
import static su.fm.fineteleport.Window.shown;

import java.io.File;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Game;

/** The server's limits on what the window asks: the gap between actions, the most stars, the most auto-accept nicks. */
class RulesTest {
    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        Game.write("config/finehub/fineteleport/fineteleport-server.cfg", "general {\n    I:stateGapMs=0\n}\n"
                + "favorites {\n    I:max=1\n}\nautoAccept {\n    I:max=1\n}\n");
        Window.host = Game.start(dir, "player=Dev");
        run("op Dev");
        run("join Bob");
        run("join Carl");
        run("/warp create hub");
        run("/warp create far");
        Window.open();
    }

    @AfterAll
    static void stop() {
        run("quit");
    }

    /** A second action within 300 ms is refused; a star over favorites.max is refused; a full auto-accept list offers no more nicks. */
    @Test
    void limits() {
        click("far");
        click("Приватный");
        click("Публичный");
        assertTrue(shown().contains("Не так быстро."), shown());

        run("wait 0.35");
        Window.star("hub");
        run("wait 0.35");
        Window.star("far");
        assertTrue(shown().contains("В избранном не больше 1."), shown());

        click("Игроки");
        Window.wheel("Запросы на телепорт", -4);
        Window.drawer("Настроить автопринятие");
        Window.clickLast("Добавить", "Bob");
        assertTrue(shown().contains("Принимать от (1/1):"), shown());
        assertFalse(shown().contains("Carl Добавить"), shown());
    }
}
