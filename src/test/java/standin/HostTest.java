/*
 * Checks the bare host with every mod off: it ticks, shows no screen, answers an unknown console
 * line with an error, and clears Host.current on quit.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HostTest {
    @Test
    void startsTicksAnswersAndQuits() throws Exception {
        Host host = Game.start("mods.off=*");
        assertEquals("", host.run("tick 5"));
        assertTrue(host.run("screen").startsWith("screen: none"));
        host.run("chat");
        assertTrue(host.run("frobnicate 1").startsWith("unknown console line"));
        assertEquals("", host.run("tick"));
        host.run("quit");
        assertEquals(null, Host.current);
    }
}
