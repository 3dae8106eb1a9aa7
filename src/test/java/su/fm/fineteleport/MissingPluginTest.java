/*
 * Starts a game with the MyHome and Essentials plugins off. One test checks that the homes and
 * players sections each report the missing plugin and that the back button is absent. It also
 * checks that a warp created at 40 64 0 still takes Dev there from 5 64 5. No teardown method
 * exists here, so the test quits the game itself at its end.
 */
package su.fm.fineteleport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineteleport.Window.click;
import static su.fm.fineteleport.Window.run;
import static su.fm.fineteleport.Window.shown;

import java.io.File;
import org.junit.jupiter.api.Test;
import standin.Game;

/** without MyHome and Essentials their sections say so (no "Назад"), and the warps still work. */
class MissingPluginTest {
    @Test
    void sectionsOffTheRestWorks() throws Exception {
        File dir = Game.folder();
        Window.noGaps();
        Window.host = Game.start(dir, "player=Dev", "plugins.off=MyHome,Essentials");
        run("op Dev");
        run("/tp 40 64 0");
        run("/warp create hub");
        run("/tp 5 64 5");
        Window.open();
        click("Дома");
        assertTrue(shown().contains("На сервере нет плагина MyHome."), shown());
        click("Игроки");
        assertTrue(shown().contains("На сервере нет плагина Essentials."), shown());
        assertFalse(shown().contains("Назад"), shown());
        click("Варпы");
        click("hub");
        Window.clickLast("Телепорт", null);
        assertArrayEquals(new double[] {40, 64, 0}, Window.pos("Dev"));
        run("quit");
    }
}
