/*
 * Drives the claims map window against the FineClaims API on a single host, where the player Dev
 * stands in chunk 0,0 and Bob has claimed chunk 2,0. Helpers dump the screen as lines of x, y,
 * colour and text, click on text found in the dump, and turn chunk coordinates into pixel
 * positions on the map. The tests run in order: opening the window, reading owners and zooming,
 * claiming and freeing chunks, flags, border settings, and the HUD shown on entering a claim. Each
 * test closes the window with ESCAPE, so the next one starts from no screen.
 */
package su.fm.fineclaims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import standin.Host;
import su.fm.fineclaims.api.FineClaimsApi;

/** The claims window against the FineClaims plugin stand-in: Dev stands in chunk 0,0, the map's middle. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClaimsWindowTest {
    static Host h;

    @BeforeAll
    static void start() throws Exception {
        h = Game.start("player=Dev");
        // Bob teleports to chunk 2,0 and claims it, which gives the map an owner to read.
        run("tick 45", "join Bob", "op Bob", "as Bob /fca tpc world 2 0", "as Bob /claim", "tick 3");
    }

    @AfterAll
    static void stop() {
        h.run("quit");
    }

    /**
     * Any output containing "error" fails the test at once.
     */
    static String run(String... lines) {
        String out = h.runAll(lines);
        assertFalse(out.contains("error"), out);
        return out;
    }

    static String screen() {
        return run("tick 3", "screen");
    }

    /** Clicks the middle of the first drawn text that contains s. */
    static void click(String s) {
        String screen = screen();
        for (String l : screen.split("\n")) {
            // The split is limited to four parts, so text with spaces stays whole in the last
            // part; the click goes 3 px right of and below the text's start.
            String[] w = l.split(" ", 4);
            if (w.length == 4 && w[3].contains(s)) {
                run("click " + (Integer.parseInt(w[0]) + 3) + " " + (Integer.parseInt(w[1]) + 3), "tick 3");
                return;
            }
        }
        throw new AssertionError("no " + s + " in\n" + screen);
    }

    /** The screen middle of chunk (cx, cz) on the map at radius 12 around chunk 0,0. */
    static String chunk(int cx, int cz) {
        // The map starts at 23,8 and spans 224 px over 25 chunks (radius 12 on each side of 0); +4
        // reaches a cell's middle. For chunk(2,0): ceil(14*224/25.0)=126 and
        // ceil(12*224/25.0)=108, giving "153 120".
        return (23 + (int) Math.ceil((cx + 12) * 224 / 25.0) + 4) + " " + (8 + (int) Math.ceil((cz + 12) * 224 / 25.0) + 4);
    }

    static String config() throws Exception {
        return new String(Files.readAllBytes(new File("config/finehub/fineclaims/fineclaims.cfg").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    @Order(1)
    void opensFromKeyCommandsServerAndApi() {
        assertTrue(FineClaimsApi.isServerSupported());
        assertEquals("Y", FineClaimsApi.keyName());
        run("key key.fineclaims.map");
        String s = screen();
        assertTrue(s.startsWith("screen: su.fm.fineclaims.client.GuiClaims") && s.contains("Чанки: 0 / 16"), s);
        run("press ESCAPE", "tick");
        assertTrue(screen().startsWith("screen: none"));
        for (String open : new String[]{"/claims", "/приват"}) {
            run(open);
            assertTrue(screen().contains("Ваш приват"), open);
            run("press ESCAPE", "tick");
        }
        FineClaimsApi.openMap(FineClaimsApi.TAB_TEAM);
        assertTrue(screen().contains("Вы не в команде."));
        run("press ESCAPE", "tick", "/team");
        assertTrue(screen().contains("Вы не в команде."));
        run("press ESCAPE", "tick");
        // createScreen returns the window itself when given a null parent and tab 0.
        assertTrue(FineClaimsApi.createScreen(null, 0) instanceof su.fm.fineclaims.client.GuiClaims);
    }

    @Test
    @Order(2)
    void readsOwnersAndZooms() {
        run("/claims", "tick 3", "click " + chunk(2, 0));
        String s = screen();
        assertTrue(s.contains("Чанк 2, 0") && s.contains("Приват игрока Bob"), s);
        // The wheel zooms in and out between radius 4 and 16: the top-left corner shows another chunk.
        run("click 30 15 1", "tick", "wheel 1");
        assertTrue(screen().contains("Чанк -10, -10"));
        run("wheel 1", "wheel 1", "wheel 1", "wheel 1");
        // Four more steps would reach radius 2, but the radius stops at 4.
        assertTrue(screen().contains("Чанк -4, -4"));
        for (int i = 0; i < 7; i++) run("wheel -1", "tick");
        assertTrue(screen().contains("Чанк -15, -15"));
        run("wheel 1", "wheel 1", "press ESCAPE", "tick");
    }

    @Test
    @Order(3)
    void selectsAndClaimsAndFrees() {
        run("/claims", "tick 3", "click " + chunk(0, 0));
        assertTrue(screen().contains("Выделено: 1 (своб. 1, ваших 0)"));
        click("Занять (1)");
        String s = screen();
        assertTrue(s.contains("Занято чанков: 1") && s.contains("Чанки: 1 / 16"), s);
        // A drag takes a rectangle; Ctrl and a click add a chunk to it.
        run("drag " + chunk(0, 1), "tick", "drag " + chunk(1, 2), "tick", "release " + chunk(1, 2), "tick 2");
        assertTrue(screen().contains("Выделено: 4 (своб. 4, ваших 0)"));
        run("down LCONTROL", "click " + chunk(0, 0), "up LCONTROL", "tick 2");
        // Ctrl adds the owned chunk 0,0 to the selection, so one of the five selected is already
        // the player's.
        assertTrue(screen().contains("Выделено: 5 (своб. 4, ваших 1)"));
        click("Занять (4)");
        // Only the four free chunks are claimed: 1+4=5.
        assertTrue(screen().contains("Чанки: 5 / 16"));
        // A second piece is the area limit; a third is over it: the server says so and nothing is taken.
        run("click " + chunk(-5, -5));
        click("Занять (1)");
        run("click " + chunk(5, -5));
        click("Занять (1)");
        s = screen();
        // -5,-5 starts a second piece, which is allowed; 5,-5 would make a third, so it is refused
        // and the count stays at 6.
        assertTrue(s.contains("Участков было бы 3") && s.contains("Чанки: 6 / 16"), s);
        run("click " + chunk(1, 2));
        click("Освободить (1)");
        s = screen();
        assertTrue(s.contains("Освобождено чанков: 1") && s.contains("Чанки: 5 / 16"), s);
        run("press ESCAPE", "tick");
    }

    @Test
    @Order(4)
    void setsFlagsOfClaimAndOfChunks() {
        run("/claims", "tick 3");
        click("Флаги");
        String s = screen();
        assertTrue(s.contains("Сражения игроков") && s.contains("Режим игры"), s);
        // The first "да" belongs to pvp, the first row.
        click("да");
        // The clicked value is now drawn white, which shows it was changed.
        assertTrue(screen().matches("(?s).*\\d+ \\d+ ffffff да\n.*"));
        // Hovering a label shows its description; a staff-only flag cannot be changed.
        click("Режим игры");
        s = screen();
        assertTrue(s.contains("Режим игры внутри привата.") && s.contains("Нет права менять"), s);
        run("press ESCAPE", "tick", "/claims", "tick 3", "click " + chunk(0, 0));
        click("Флаги");
        click("Чанки (1)");
        // Sets a flag on the selected chunk alone rather than on the whole claim.
        click("нет");
        run("press ESCAPE", "tick", "/claims", "tick 3", "click " + chunk(0, 0));
        assertTrue(screen().contains("у чанка свои флаги"));
        run("press ESCAPE", "tick");
    }

    @Test
    @Order(5)
    void savesBorderSettingsAndLooksInTheWorld() throws Exception {
        run("/claims", "tick 3");
        click("Сетка чанков");
        click("Границы в мире");
        String cfg = config();
        // Each click toggles one setting, and the change is written to the config file at once.
        assertTrue(cfg.contains("B:grid=false") && cfg.contains("B:always=true"), cfg);
        click("Посмотреть в мире");
        String hud = run("tick 3", "hud");
        assertTrue(screen().startsWith("screen: none"));
        // The window closes and the HUD shows the borders with a 60-second countdown back to the
        // map.
        assertTrue(hud.contains("Границы приватов в мире") && hud.contains("назад к карте, ещё 60 с"), hud);
        run("key key.fineclaims.map");
        assertTrue(screen().contains("Посмотреть в мире"));
        run("press ESCAPE", "tick");
    }

    @Test
    @Order(6)
    void showsTheEnteredClaimForThreeSeconds() {
        // Dev is opped for the teleport into Bob's chunk 2,0; the move into the claim brings up
        // its HUD line.
        run("/fca tpc world 0 -1", "tick 3", "op Dev", "/fca tpc world 2 0");
        String hud = run("tick 3", "hud");
        assertTrue(hud.contains("Приват игрока Bob"), hud);
        // After 3.2 s the three-second display is over.
        run("wait 3.2");
        assertFalse(run("hud").contains("Приват игрока Bob"));
        // Returns Dev to chunk 0,0 without op, so the state matches the start.
        run("/fca tpc world 0 0", "deop Dev", "tick 3");
    }
}
