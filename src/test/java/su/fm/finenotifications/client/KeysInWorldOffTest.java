package su.fm.finenotifications.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;

/** With requests.keysInWorld=false, the answer keys in the world are the game's. */
class KeysInWorldOffTest {
    static Host host;

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    @Test
    void yLeftToTheGameAndTheCardStays() throws Exception {
        java.io.File dir = Game.folder();
        Game.write("config/finehub/finenotifications/finenotifications-client.cfg", "requests {\n    B:keysInWorld=false\n}\n");
        host = Game.start(dir, "player=Dev", "bukkit=false", Game.only("finehub", "finenotifications", "fineclaims"));
        String out = host.runAll("op Dev", "join Bob", "tick 3", "/lpn ask Dev yes=\"say world yes\" Stays", "tick 3", "wait 1",
                "press Y", "tick 3", "wait 0.3", "screen", "hud", "chat Bob");
        // Y opens FineClaims' map, and the card waits for a click
        assertTrue(out.contains("screen: su.fm.fineclaims.client.GuiClaims") && out.contains(" Stays"), out);
        assertFalse(out.contains("world yes") || out.contains("error:"), out);
    }
}
