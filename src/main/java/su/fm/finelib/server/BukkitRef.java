package su.fm.finelib.server;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import net.minecraft.entity.player.EntityPlayerMP;

import org.apache.logging.log4j.Logger;

/**
 * Reflective access to the Bukkit API of a hybrid server: player lookup, permission
 * and op checks, plugin lookup and permission registration. The Bukkit classes are
 * resolved only by Class.forName, so the mod also runs where Bukkit is absent.
 */
public final class BukkitRef
{
    private BukkitRef()
    {
    }

    /**
     * Resolution runs at most once per class load; the flags below are read only after resolve().
     */
    private static boolean resolved;
    private static boolean there;
    private static Class<?> bukkit;
    private static Method getPlayerExact;
    private static Method hasPermission;
    private static Method isOp;
    private static Method getPluginManager;
    private static Method getPlugin;
    private static Method isEnabled;

    private static synchronized void resolve()
    {
        if (resolved)
        {
            return;
        }
        // Set before the lookups, so a missing Bukkit is tried only once and every later call
        // answers from `there`.
        resolved = true;
        try
        {
            Class<?> b = Class.forName("org.bukkit.Bukkit");
            getPlayerExact = b.getMethod("getPlayerExact", String.class);
            getPluginManager = b.getMethod("getPluginManager");
            Class<?> pm = Class.forName("org.bukkit.plugin.PluginManager");
            getPlugin = pm.getMethod("getPlugin", String.class);
            isEnabled = Class.forName("org.bukkit.plugin.Plugin").getMethod("isEnabled");
            hasPermission = Class.forName("org.bukkit.permissions.Permissible")
                    .getMethod("hasPermission", String.class);
            isOp = Class.forName("org.bukkit.permissions.ServerOperator").getMethod("isOp");
            // Assigned only after every lookup succeeded, so a partial resolution leaves `there`
            // false and bukkitClass() null.
            bukkit = b;
            there = true;
        }
        catch (ReflectiveOperationException | LinkageError ignored)
        {
            there = false;
        }
    }

    /** True when the Bukkit classes resolve. */
    public static boolean available()
    {
        resolve();
        return there;
    }

    /** The Bukkit class itself, or null when Bukkit is absent. */
    public static Class<?> bukkitClass()
    {
        resolve();
        return bukkit;
    }

    /** The Bukkit player by name, or null (Bukkit absent, player offline, or any failure). */
    public static Object player(String name)
    {
        if (!available())
        {
            return null;
        }
        try
        {
            // Static Bukkit method, hence the null receiver; an offline player comes back as null.
            return getPlayerExact.invoke(null, name);
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            return null;
        }
    }

    /** The Bukkit player of an online player, or null. */
    public static Object player(EntityPlayerMP player)
    {
        return player(player.func_70005_c_());
    }

    /** Permission of a Bukkit player; a reflective failure is rethrown as Refl.Failed. */
    public static boolean hasPermission(Object bukkitPlayer, String node)
    {
        try
        {
            // Only reflective failures are wrapped; a RuntimeException from the call, such as a
            // receiver of the wrong type, passes through.
            return (Boolean) hasPermission.invoke(bukkitPlayer, node);
        }
        catch (ReflectiveOperationException e)
        {
            throw new Refl.Failed("hasPermission " + node, e);
        }
    }

    public static boolean isOp(Object bukkitPlayer)
    {
        try
        {
            return (Boolean) isOp.invoke(bukkitPlayer);
        }
        catch (ReflectiveOperationException e)
        {
            throw new Refl.Failed("isOp", e);
        }
    }

    /**
     * Permission check of a player by name; a failure is logged with the mod's own
     * line format.
     *
     * @param log        the mod's log
     * @param failFormat for String.format(failFormat, playerName, exception)
     * @return the permission; false when Bukkit is absent, the player is not found,
     *         or on any failure
     */
    public static boolean has(EntityPlayerMP player, String node, Logger log, String failFormat)
    {
        if (!available())
        {
            return false;
        }
        try
        {
            Object p = getPlayerExact.invoke(null, player.func_70005_c_());
            // A player Bukkit does not know answers false without a permission call.
            return p != null && (Boolean) hasPermission.invoke(p, node);
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            // failFormat receives two arguments in this order: the player name, then the
            // exception.
            log.warn(String.format(failFormat, player.func_70005_c_(), e));
            return false;
        }
    }

    /** The PluginManager object, or null when Bukkit is absent. */
    public static Object pluginManager()
    {
        if (!available())
        {
            return null;
        }
        try
        {
            return getPluginManager.invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new Refl.Failed("getPluginManager", e);
        }
    }

    /** An ENABLED plugin by name, or null. */
    public static Object plugin(String name)
    {
        Object p = loaded(name);
        try
        {
            // Reads as (p != null && enabled) ? p : null, so a loaded but disabled plugin answers
            // null.
            return p != null && (Boolean) isEnabled.invoke(p) ? p : null;
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            return null;
        }
    }

    /** The plugin by name - enabled or not - or null. */
    public static Object loaded(String name)
    {
        if (!available() || name == null)
        {
            return null;
        }
        try
        {
            Object pm = getPluginManager.invoke(null);
            return pm == null ? null : getPlugin.invoke(pm, name);
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            return null;
        }
    }

    /**
     * Register a permission node (default FALSE) on the plugin manager and make every
     * online player recalculate its permissions.
     *
     * @return TRUE on a fresh registration; FALSE when Bukkit is absent or the node
     *         already exists; null when there is no plugin manager
     */
    public static Boolean register(String node, String description) throws ReflectiveOperationException
    {
        // FALSE (Bukkit absent) and null (no plugin manager) are distinct answers for the caller.
        if (!available())
        {
            return Boolean.FALSE;
        }
        Object manager = getPluginManager.invoke(null);
        if (manager == null)
        {
            return null;
        }
        // Resolved on every call rather than in resolve(); a missing class surfaces as the
        // declared ReflectiveOperationException.
        Class<?> permission = Class.forName("org.bukkit.permissions.Permission");
        Class<?> def = Class.forName("org.bukkit.permissions.PermissionDefault");
        Class<?> pm = Class.forName("org.bukkit.plugin.PluginManager");
        // An existing node is never replaced, and its default is left as it is.
        if (pm.getMethod("getPermission", String.class).invoke(manager, node) != null)
        {
            return Boolean.FALSE;
        }
        Constructor<?> make = permission.getConstructor(
                String.class, String.class, def);
        // PermissionDefault is an enum, so its FALSE constant is read as a static field.
        Object perm = make.newInstance(node, description, def.getField("FALSE").get(null));
        pm.getMethod("addPermission", permission).invoke(manager, perm);
        // getOnlinePlayers returns a collection or an array depending on the Bukkit version
        Object online = bukkit.getMethod("getOnlinePlayers").invoke(null);
        // A result of neither shape recalculates nobody, but the registration still answers TRUE.
        Iterable<?> players = online instanceof Iterable
                ? (Iterable<?>) online
                : online instanceof Object[]
                        ? Arrays.asList((Object[]) online)
                        : Collections.<Object>emptyList();
        Method recalc = Class.forName("org.bukkit.permissions.Permissible")
                .getMethod("recalculatePermissions");
        for (Object p : players)
        {
            // Recalculation makes each online player's effective permissions include the node just
            // added.
            recalc.invoke(p);
        }
        return Boolean.TRUE;
    }
}
