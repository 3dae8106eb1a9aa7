/*
 * Checks the window's back button and its configured extra buttons in a game where Dev and Bob are
 * operators, Bob is at 40 64 0 and Dev is at 5 64 5. The tests run in order and share positions,
 * so each starts where the previous one left Dev.
 */
package su.fm.fineteleport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineteleport.Window.click;
import static su.fm.fineteleport.Window.run;
import static su.fm.fineteleport.Window.screen;
import static su.fm.fineteleport.Window.shown;

import java.io.File;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;

/** "Назад" (Essentials' /back) to the last place or the place of death; the extra buttons. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackTest {
    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        // The gap settings are zeroed, and the spawn extra runs /tp 1 64 1, the position the third
        // test checks.
        Game.write("config/finehub/fineteleport/fineteleport-server.cfg", "general {\n    I:actionGapMs=0\n"
                + "    I:stateGapMs=0\n}\nextras {\n    spawn {\n        S:command=/tp 1 64 1\n    }\n}\n");
        Window.host = Game.start(dir, "player=Dev");
        run("op Dev");
        run("join Bob");
        run("op Bob");
        run("as Bob /tp 40 64 0");
        run("/tp 5 64 5");
        run("tick 3");
    }

    @AfterAll
    static void stop() {
        run("quit");
    }

    /** After an Essentials teleport (an accepted /tpa), "Назад" takes him back where he was. */
    @Test
    @Order(1)
    void backToTheLastPlace() {
        run("/tpa Bob");
        run("tick 3");
        run("as Bob /tpaccept");
        // Accepting the /tpa moved Dev to Bob. Back must return him to 5 64 5 and close the
        // window.
        assertArrayEquals(new double[] {40, 64, 0}, Window.pos("Dev"));
        Window.open();
        click("Назад");
        assertTrue(screen().startsWith("screen: none"), screen());
        assertArrayEquals(new double[] {5, 64, 5}, Window.pos("Dev"));
    }

    /** After his death the button is marked as the way back to it and leads there. */
    @Test
    @Order(2)
    void backToThePlaceOfDeath() {
        run("/tp 10 64 10");
        run("/kill");
        run("/tp 0 64 0");
        run("tick 3");
        Window.open();
        // The death was at 10 64 10 and Dev now stands at 0 64 0, about 14.1 blocks away, which
        // the button labels as 15 m.
        Window.at("гибель, 15 м");
        click("Назад");
        assertArrayEquals(new double[] {10, 64, 10}, Window.pos("Dev"));
    }

    /** The extra buttons run their command as the player: "Спавн" (here /tp 1 64 1), "Случайно" (/rtp, no such command here). */
    @Test
    @Order(3)
    void extraButtons() {
        Window.open();
        click("Спавн");
        assertTrue(screen().startsWith("screen: none"), screen());
        assertArrayEquals(new double[] {1, 64, 1}, Window.pos("Dev"));
        // Chat is read before the click, and the read after it must contain the server's
        // unknown-command reply for /rtp.
        run("chat");
        Window.open();
        click("Случайно");
        assertTrue(run("chat").contains("Unknown command."));
    }
}
