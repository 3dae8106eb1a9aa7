/*
 * Adds or removes a player's permission node through PermissionsEx, reached by reflection on the
 * plugin object that BukkitRef finds. bind looks up the plugin and its getUser, addPermission,
 * removePermission and save methods, and keeps them in static fields. change calls bind first,
 * then fetches the user and calls the chosen method and save. Each outcome comes back as a reason
 * string, with null meaning success.
 */
package su.fm.finelib.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Grants and takes a permission node by PermissionsEx, called through
 * reflection on the plugin's own user object.
 */
public final class PexNodes {

    private PexNodes() {}

    private static Object plugin;
    private static Method getUser, add, remove, save;

    private static synchronized String bind() {
        Object p = BukkitRef.plugin("PermissionsEx");
        if (p == null) {
            plugin = null;
            return BukkitRef.available() ? "no PermissionsEx" : "no Bukkit";
        }
        // The cached methods are reused only while the same plugin instance is loaded; a failed
        // lookup clears add, so the next call looks them up again.
        if (p == plugin && add != null) return null;
        try {
            Method user = p.getClass().getMethod("getUser", String.class);
            Class<?> u  = user.getReturnType();
            add         = u.getMethod("addPermission", String.class);
            remove      = u.getMethod("removePermission", String.class);
            save        = u.getMethod("save");
            getUser     = user;
            // plugin is set only after every lookup has succeeded, so a partial lookup never
            // passes the check above.
            plugin      = p;
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            plugin = null;
            add    = null;
            return "PermissionsEx without getUser(name).addPermission/removePermission/save: " + e;
        }
    }

    /** null on success, else the reason. */
    public static String add(String player, String node) {
        return change(player, node, true);
    }

    /** null on success, else the reason. */
    public static String remove(String player, String node) {
        return change(player, node, false);
    }

    private static String change(String player, String node, boolean give) {
        // A null player or a null or empty node is refused before PermissionsEx is looked up at
        // all.
        if (player == null || node == null || node.isEmpty()) return "no player or right";
        String why = bind();
        if (why != null) return why;
        try {
            // getUser is invoked with no target object, that is, as a static method.
            Object user = getUser.invoke(null, player);
            if (user == null) return "PermissionsEx has no user " + player;
            (give ? add : remove).invoke(user, node);
            try {
                // A save failure is swallowed and success is still returned, because the node was
                // already changed in memory.
                save.invoke(user);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // the node is already changed; a failed save is ignored
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Reflection wraps the plugin's own exception, so the cause is reported instead of the
            // wrapper.
            Throwable c = e instanceof InvocationTargetException && e.getCause() != null
                    ? e.getCause() : e;
            return "PermissionsEx failed: " + c;
        }
    }
}
