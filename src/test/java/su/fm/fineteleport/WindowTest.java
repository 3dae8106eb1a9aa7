/*
 * Checks the teleport window end to end on a running host: every way it opens, its refresh while
 * open, and the server's admin command and config files. One host starts for the whole class in an
 * emptied game folder. Player Dev is there, and operator Bob has made the warp "hub". Every test
 * drives that same host through Window's console lines, so the Order annotations matter: the third
 * test deops Bob and switches the warp plugin, and any later test would see both.
 */
package su.fm.fineteleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineteleport.Window.run;
import static su.fm.fineteleport.Window.screen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;

/** the window opened every way with the server's state; the admin command and the files. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowTest {
    /**
     * Relative to the working folder, which Game.folder checks is the game folder the host runs
     * in.
     */
    static final File DIR = new File("config/finehub/fineteleport");

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        // Written before the host starts so the client reads this key binding at launch; test 1
        // presses the key by its name.
        Game.write("options.txt", "key_key.fineteleport.open:34\n");
        // Must come before Game.start writes nothing over it; without zero gaps the quick clicks
        // of the tests could be refused.
        Window.noGaps();
        Window.host = Game.start(dir, "player=Dev");
        run("op Dev");
        run("join Bob");
        run("op Bob");
        run("as Bob /tp 40 64 0");
        // Bob's warp gives Dev's window something to show, and every opening path in test 1 looks
        // for "hub".
        run("as Bob /warp create hub");
    }

    @AfterAll
    static void stop() {
        run("quit");
    }

    /** The window of the key (G from options.txt), of /tpmenu and its aliases and of FineHub's tab, each with the warps the server sent. */
    @Test
    @Order(1)
    void opensEveryWayWithTheServersState() {
        run("key key.fineteleport.open");
        run("tick 6");
        assertTrue(screen().startsWith("screen: su.fm.fineteleport.client.GuiTeleport"), screen());
        Window.at("hub");
        for (String command : new String[] {"/tpmenu", "/телепорт", "/варпы", "/warpmenu"}) {
            // Each command starts from a closed window, asserted below, so a drawn "hub" proves
            // that command opened it.
            run("press ESCAPE");
            run("tick 2");
            assertTrue(screen().startsWith("screen: none"), command);
            run(command);
            run("tick 6");
            Window.at("hub");
        }
        run("press ESCAPE");
        run("tick 2");
        run("key key.finehub.open");
        run("tick 6");
        assertTrue(screen().startsWith("screen: su.fm.fineteleport.client.GuiTeleport"), screen());
        Window.at("hub");
    }

    /** The open window asks again by itself: in "Игроки" a new request shows within 1.5 s. */
    @Test
    @Order(2)
    void refreshesWhileOpen() {
        Window.open();
        Window.click("Игроки");
        assertFalse(screen().contains("Bob хочет"));
        run("as Bob /tpa Dev");
        // A little over the 1.5 s promised, with no click in between, so only the window's own
        // asking can bring the request.
        run("wait 1.7");
        assertTrue(screen().contains("Bob хочет"), screen());
        run("press ESCAPE");
    }

    /** The server's files on first start; /fineteleport status and reload for level 2 only. */
    @Test
    @Order(3)
    void adminCommandAndFiles() throws Exception {
        assertTrue(new String(Files.readAllBytes(new File(DIR, "fineteleport-server.cfg").toPath()),
                StandardCharsets.UTF_8).contains("S:plugin=MyWarp"));
        assertTrue(new File(DIR, "texts.properties").isFile());
        // Without operator level Bob must be refused the level-2 command.
        run("deop Bob");
        run("chat Bob");
        run("as Bob /fineteleport status");
        assertEquals("You do not have permission to use this command.", run("chat Bob").trim());
        run("/fineteleport status");
        run("tick 3");
        assertTrue(run("chat").contains("FineTeleport 1.3.0: window on, warps on, homes on, players on"), run("chat"));

        File cfg = new File(DIR, "fineteleport-server.cfg");
        String text = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
        // A plugin name with nothing behind it; only a reload can make the Варпы section report
        // it.
        Files.write(cfg.toPath(), text.replace("S:plugin=MyWarp", "S:plugin=NoWarps").getBytes(StandardCharsets.UTF_8));
        run("/fineteleport reload");
        run("tick 3");
        assertTrue(run("chat").contains("FineTeleport: config, texts and plugins read again."));
        Window.open();
        Window.click("Варпы");
        Window.at("На сервере нет плагина NoWarps.");
    }
}
