package su.fm.finehub.server.admin;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finehub.FineHub;
import su.fm.finelib.server.BukkitRef;

/**
 * The Bukkit right of the Админка tab, checked through BukkitRef.
 */
final class AdminRights {

    /** the node last registered; a changed node is registered anew */
    private static String registered;

    private AdminRights() {}

    static boolean available() {
        return BukkitRef.available();
    }

    /** Whether the player has the right. Registers the node first if it has changed. */
    static boolean has(EntityPlayerMP player, String node) {
        // Without Bukkit, or with a null or empty node, nobody has the right.
        if (!BukkitRef.available() || node == null || node.isEmpty()) {
            return false;
        }
        // The node is registered only when it differs from the last one, so a changed permission
        // in the settings causes exactly one new registration.
        if (!node.equals(registered)) {
            register(node);
        }
        return BukkitRef.has(player, node, FineHub.LOG, "FineHub admin: rights of %s not read: %s");
    }

    /**
     * Registers the node with Bukkit, with the default false.
     */
    static void register(String node) {
        // Set before the call so a throwing register is not retried on every check; only a null
        // result clears it.
        registered = node;
        try {
            Boolean now = BukkitRef.register(node, "FineHub: вкладка «Админка» меню F4");
            if (now == null) {
                registered = null;    // tried again on the next check
            } else if (now) {
                FineHub.LOG.info("FineHub admin: the right " + node + " registered with the default false");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // missing plugin or changed API: only a warning
            FineHub.LOG.warn("FineHub admin: the right " + node + " not registered: " + e);
        }
    }
}
