/*
 * Checks BukkitRef's permission and op answers, and PermissionsEx nodes and options through
 * PexNodes and PexOptions, in one host with players Dev and Bob. Each step builds on the last: Dev
 * is made op, a node is registered, PermissionsEx grants it, and only then do the checks flip. The
 * player handles come from BukkitRef.player and are reused after the op change.
 */
package su.fm.finelib.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;

/** BukkitRef's permission and op checks, PermissionsEx's nodes and options through PexNodes and PexOptions. */
class PermissionsTest {
    @Test
    void nodesDefaultsOpsAndOptions() throws Exception {
        Host host = Game.start("player=Dev", "mods.off=*");
        try {
            host.run("join Bob");
            // These handles are fetched once and still reflect later op and permission changes.
            Object dev = BukkitRef.player("Dev"), bob = BukkitRef.player("Bob");
            assertTrue(BukkitRef.available() && dev != null && BukkitRef.plugin("PermissionsEx") != null);
            assertNull(BukkitRef.player("Nobody"));

            // an unregistered node is the ops'
            assertFalse(BukkitRef.isOp(dev) || BukkitRef.hasPermission(dev, "finehub.admin"));
            host.run("op Dev");
            // Becoming op alone grants the never-registered finehub.admin node.
            assertTrue(BukkitRef.isOp(dev) && BukkitRef.hasPermission(dev, "finehub.admin"));

            // a node registered with default false: refused even to an op, until PermissionsEx grants it
            assertEquals(Boolean.TRUE, BukkitRef.register("kits.kit.start", "the start kit"));
            // Registering the same node again answers FALSE and keeps the first registration.
            assertEquals(Boolean.FALSE, BukkitRef.register("kits.kit.start", "again"));
            assertFalse(BukkitRef.hasPermission(dev, "kits.kit.start"));
            host.run("console pex user Dev add kits.kit.start");
            EntityPlayerMP mp = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a("Dev");
            // has takes the EntityPlayerMP rather than the Bukkit handle and finds the node
            // granted through the console pex command.
            assertTrue(BukkitRef.has(mp, "kits.kit.start", LogManager.getLogger("Test"), "%s %s"));
            assertFalse(BukkitRef.hasPermission(bob, "kits.kit.start"));

            // PexNodes: added, then removed
            assertNull(PexNodes.add("Bob", "kits.kit.vip"));
            assertTrue(BukkitRef.hasPermission(bob, "kits.kit.vip"));
            // Both add and remove answer null on success, and the change shows at once in
            // hasPermission.
            assertNull(PexNodes.remove("Bob", "kits.kit.vip"));
            assertFalse(BukkitRef.hasPermission(bob, "kits.kit.vip"));

            // PexOptions: an option of the user
            host.run("console pex user Bob set boxes.limit 3");
            assertEquals("3", PexOptions.get("Bob", "boxes.limit"));
            // Options are per user: Bob's boxes.limit of 3 is not seen for Dev.
            assertNull(PexOptions.get("Dev", "boxes.limit"));
            // A tick after all this must print nothing on the host.
            assertTrue(host.run("tick").isEmpty());
        } finally {
            host.run("quit");
        }
    }
}
