package su.fm.finelib.server;

import java.lang.reflect.Method;

/**
 * Reads a player option from PermissionsEx, called through reflection on the
 * plugin's own user object.
 */
public final class PexOptions {

    private PexOptions() {}

    private static Object plugin;
    private static Method getUser, getOption;
    private static String failed;

    /** What it is stuck on, or an empty string. */
    public static String problem() {
        return failed == null ? "" : failed;
    }

    /**
     * Same rule as for the nodes: the lookup runs once per plugin object and again after a failure
     * or a plugin reload. A successful lookup clears failed.
     */
    private static synchronized boolean bind() {
        Object p = BukkitRef.plugin("PermissionsEx");
        if (p == null) {
            failed = BukkitRef.available() ? "no PermissionsEx" : "no Bukkit";
            plugin = null;
            return false;
        }
        if (p == plugin && getOption != null) return true;
        try {
            Method user = p.getClass().getMethod("getUser", String.class);
            getOption   = user.getReturnType().getMethod("getOption", String.class);
            getUser     = user;
            plugin      = p;
            failed      = null;
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed    = "PermissionsEx without getUser(name).getOption(option): " + e;
            plugin    = null;
            getOption = null;
            return false;
        }
    }

    /**
     * One option, as PEX reports it for the player, or null (PEX is not
     * there, no user, no value, or the call failed).
     */
    public static String get(String player, String option) {
        if (player == null || option == null || option.isEmpty() || !bind()) return null;
        try {
            Object user = getUser.invoke(null, player);
            Object v = user == null ? null : getOption.invoke(user, option);
            // A value that is empty or only spaces is treated like no value and comes back as
            // null.
            String text = v == null ? "" : v.toString().trim();
            return text.isEmpty() ? null : text;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Only the reason is kept; the bound methods stay, so the next call tries again.
            failed = "PermissionsEx failed to answer " + option + ": " + e;
            return null;
        }
    }
}
