/*
 * One host started with keysInWorld=false in the client config and chatLinksPrompt:false in
 * options.txt, with only three mods loaded. The first test finds that Y goes to the game, which
 * opens FineClaims' map, and that the card stays unanswered. It then closes the map, so the second
 * test starts in the world. The second test opens chat and clicks a link, which must open at once.
 */
package su.fm.finenotifications.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.Sys;
import standin.Game;
import standin.Host;

/** With requests.keysInWorld=false the answer keys in the world are the game's; with chatLinksPrompt:false a link opens at once. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OptionsOffTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        java.io.File dir = Game.folder();
        Game.write("config/finehub/finenotifications/finenotifications-client.cfg", "requests {\n    B:keysInWorld=false\n}\n");
        Game.write("options.txt", "chatLinksPrompt:false\n");
        // FineClaims is kept among the mods because its map is what Y opens here.
        host = Game.start(dir, "player=Dev", "bukkit=false", Game.only("finehub", "finenotifications", "fineclaims"));
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    @Test
    @Order(1)
    void yLeftToTheGameAndTheCardStays() {
        String out = host.runAll("op Dev", "join Bob", "tick 3", "/lpn ask Dev yes=\"say world yes\" Stays", "tick 3", "wait 1",
                "press Y", "tick 3", "wait 0.3", "screen", "hud", "chat Bob");
        // Y opens FineClaims' map, and the card waits for a click
        assertTrue(out.contains("screen: su.fm.fineclaims.client.GuiClaims") && out.contains(" Stays"), out);
        // "world yes" must not appear, because the request was never answered.
        assertFalse(out.contains("world yes") || out.contains("error:"), out);
        host.runAll("press ESCAPE", "tick 2");
    }

    @Test
    @Order(2)
    void aLinkInANoticeOpensWithNoConfirmScreen() {
        String url = "https://example.org/page";
        String screen = host.runAll("/lpn send I 3 Visit " + url + " now", "tick 3", "press T", "tick 1", "wait 0.3", "screen");
        // Uses ToastsAndRequestsTest's clickOn to click just inside the drawn link.
        screen = host.runAll(ToastsAndRequestsTest.clickOn(screen, url), "tick 2", "screen");
        assertTrue(screen.startsWith("screen: net.minecraft.client.gui.GuiChat"), screen);
        // The chat screen stays, and Sys.opened holds exactly the url, with no confirm screen in
        // between.
        assertEquals(Collections.singletonList(url), Sys.opened);
    }
}
