/*
 * With Bukkit on (no bukkit=false), Dev, an operator, is given a negated say permission. His /say
 * still reaches Bob's chat, but no toast is relayed; once the negation is removed, the next /say
 * is relayed. finally quits the host even when an assertion fails.
 */
package su.fm.finenotifications;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;

/** With Bukkit, the relay of /say asks Bukkit's permissions, which win over the command's own check. */
class SayRelayBukkitTest {
    @Test
    void bukkitPermissionDecidesTheRelay() throws Exception {
        Host host = Game.start("player=Dev");
        try {
            String out = host.runAll("join Bob", "op Dev", "console pex user Dev add -minecraft.command.say",
                    "/say Quokka", "tick 3", "wait 0.3", "hud");
            // The hud must not show Quokka even though the say itself went through.
            assertFalse(out.contains("Quokka") || out.contains("error:"), out);
            assertTrue(host.run("chat Bob").contains("[Dev] Quokka"));
            out = host.runAll("console pex user Dev remove -minecraft.command.say", "/say Now relayed", "tick 3",
                    "wait 0.3", "hud");
            assertTrue(out.contains("Объявление") && out.contains("relayed"), out);
        } finally {
            host.run("quit");
        }
    }
}
