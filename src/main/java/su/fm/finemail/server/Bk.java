package su.fm.finemail.server;

import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finelib.server.BukkitRef;
import su.fm.finelib.server.Refl;

/**
 * The single layer over the Bukkit API, reached through reflection.
 *
 * <p>The plumbing (player/plugin lookup, the reflective permission check) is
 * {@link BukkitRef} in FineLib; this class keeps the defaults around it.</p>
 *
 * <p>{@link #has} answers "allowed" without Bukkit or without a node, so a
 * server with no permissions behaves like one where nobody was denied
 * anything.</p>
 */
final class Bk {

    /**
     * The section sign and one code character in either case: 0 to 9, a to f, k to o, or r.
     */
    private static final Pattern COLOR = Pattern.compile("(?i)§[0-9a-fk-or]");

    private Bk() {
    }

    /** A Bukkit server is running. */
    static boolean available() {
        return BukkitRef.available();
    }

    /** The entity as a Bukkit {@code Player}, {@code null} out of reach. */
    static Object player(EntityPlayerMP player) {
        return BukkitRef.player(player);
    }

    static Object player(String name) {
        return BukkitRef.player(name);
    }

    /**
     * Whether the player has the permission. With no node or no Bukkit the
     * answer is yes; an unknown Bukkit player or a failing check is no.
     */
    static boolean has(EntityPlayerMP p, String node) {
        // A blank node counts as no node; the node is also trimmed before the check.
        if (node == null || node.trim().isEmpty() || !available()) {
            return true;
        }
        Object bp = player(p);
        // Bukkit runs but the entity has no Bukkit player: denied.
        if (bp == null) {
            return false;
        }
        try {
            return BukkitRef.hasPermission(bp, node.trim());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A plugin by name, {@code null} with no Bukkit or no such plugin. */
    static Object plugin(String name) {
        return BukkitRef.plugin(name);
    }

    /** A plugin is loaded under that name. */
    static boolean pluginExists(String name) {
        return BukkitRef.loaded(name) != null;
    }

    /**
     * Whether the viewer sees the player; yes when either is not a Bukkit
     * player or the check fails.
     */
    static boolean canSee(EntityPlayerMP viewer, EntityPlayerMP other) {
        Object viewerPlayer = player(viewer);
        Object otherPlayer = player(other);
        // Unlike has, a missing player or an error means yes: seeing is the default.
        if (viewerPlayer == null || otherPlayer == null) {
            return true;
        }
        try {
            return Refl.bool(Refl.call(viewerPlayer, "canSee", otherPlayer));
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Drop color codes. */
    static String strip(String s) {
        // Null gives "", so callers can trim the result; "§aHi§r" gives "Hi".
        return s == null ? "" : COLOR.matcher(s).replaceAll("");
    }
}
