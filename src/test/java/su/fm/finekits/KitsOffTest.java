/*
 * Runs without the NBTKits plugin: /kitmenu after 3.3 s must show the window's "no answer" text
 * with the chat command, a click must close it, and /finekits status must print nothing from
 * FineKits.
 */
package su.fm.finekits;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;

/** Without NBTKits the menu is off on the server: the window says so and offers the chat command. */
class KitsOffTest {
    @Test
    void menuWithoutNbtKitsTellsAndSendsCommand() throws Exception {
        Host host = Game.start("player=Dev", "plugins.off=NBTKits");
        // Waits past the three seconds after connecting before the kits list is asked for.
        String s = host.runAll("wait 3.3", "/kitmenu", "wait 2.7", "screen");
        assertTrue(s.contains("Сервер не отвечает на меню наборов:") && s.contains("Список: /kits"), s);
        // The click at 170 145 hits the offered command and leaves no screen open.
        assertTrue(host.runAll("click 170 145", "tick 3", "screen").startsWith("screen: none"));
        host.runAll("chat", "/finekits status", "tick 3");
        assertFalse(host.run("chat").contains("FineKits"));
        host.run("quit");
    }
}
