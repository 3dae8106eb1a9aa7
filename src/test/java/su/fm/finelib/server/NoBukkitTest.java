/*
 * Starts a host with bukkit=false and checks that every finelib path into Bukkit, Vault and
 * PermissionsEx answers "absent" (false, null or a "no Bukkit" message) instead of throwing. The
 * op command runs first, so the has check fails for lack of Bukkit, not for lack of rights.
 */
package su.fm.finelib.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.server.MinecraftServer;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;

/** With bukkit=false the Bukkit classes are absent, and finelib's Bukkit paths answer "absent". */
class NoBukkitTest {
    @Test
    void everyBukkitPathAnswersAbsent() throws Exception {
        Host host = Game.start("player=Dev", "bukkit=false", "mods.off=*");
        try {
            host.run("op Dev");
            assertFalse(BukkitRef.available());
            assertNull(BukkitRef.player("Dev"));
            assertNull(BukkitRef.plugin("Vault"));
            assertFalse(BukkitRef.has(MinecraftServer.func_71276_C().func_71203_ab().func_152612_a("Dev"), "x.y",
                    LogManager.getLogger("Test"), "%s %s"));
            // With no Bukkit, register answers FALSE, the same value it gives for a node already
            // registered.
            assertEquals(Boolean.FALSE, BukkitRef.register("x.y", "node"));
            assertNull(Vault.economy());
            // PexNodes reports a missing Bukkit as a message string, while PexOptions just answers
            // null.
            assertEquals("no Bukkit", PexNodes.add("Dev", "x.y"));
            assertNull(PexOptions.get("Dev", "limit"));
        } finally {
            host.run("quit");
        }
    }
}
