package su.fm.fineteleport.server;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finelib.server.BukkitRef;
import su.fm.finelib.server.Refl;
import su.fm.fineteleport.FineTeleport;

/**
 * Every contact of the server code with the Bukkit API goes through this class, by reflection. Without
 * Bukkit the class reports itself missing.
 */
final class Bk {
    /**
     * bukkit and missing together record the lookup state: both unset means not yet tried, bukkit
     * set means found, and missing set means absent for good.
     */
    private static Class<?> bukkit;
    private static Class<?> playerType;
    private static Class<?> senderType;
    private static boolean missing;

    private Bk() {
    }

    /** Whether the Bukkit API is here at all. */
    static boolean available() {
        resolve();
        return !missing;
    }

    private static void resolve() {
        // The lookup runs at most once per outcome, and a failure is never retried.
        if (bukkit != null || missing) return;
        if (!BukkitRef.available()) {
            missing = true;
            return;
        }
        try {
            bukkit = BukkitRef.bukkitClass();
            playerType = Class.forName("org.bukkit.entity.Player");
            senderType = Class.forName("org.bukkit.command.CommandSender");
        } catch (ClassNotFoundException | LinkageError e) {
            missing = true;
        }
    }

    /**
     * Null when the Bukkit API is missing.
     */
    static Class<?> playerType() {
        resolve();
        return playerType;
    }

    static Class<?> senderType() {
        resolve();
        return senderType;
    }

    /** The Bukkit player of this player, found by name. */
    static Object player(EntityPlayerMP player) {
        return player(player.func_70005_c_());
    }

    static Object player(String name) {
        return BukkitRef.player(name);
    }

    static boolean has(Object bukkitPlayer, String node) {
        // An empty node counts as granted even without a player. A null node is denied, and so is
        // a null player with a real node.
        if ((bukkitPlayer == null) || (node == null) || node.isEmpty()) return node != null && node.isEmpty();
        return BukkitRef.hasPermission(bukkitPlayer, node);
    }

    /* ---- the plugins ---- */

    static Object pluginManager() {
        return BukkitRef.pluginManager();
    }

    static Object plugin(String name) {
        return BukkitRef.plugin(name);
    }

    /** The plugin's command object itself, not a command line. */
    static Object command(Object plugin, String name) {
        Object c = null;
        try {
            // Failures of getCommand are ignored so that the command map lookup still runs.
            c = Refl.call(plugin, "getCommand", name);
        } catch (RuntimeException ignored) {
        }
        if (c != null) return c;
        /* getCommand gave nothing: look it up in the server's command map, checking that it belongs to the plugin. */
        Object server = Refl.callStatic(bukkit, "getServer");
        Object map = Refl.call(server, "getCommandMap");
        Object all = Refl.call(map, "getCommands");
        // Only objects whose class name ends with PluginCommand, whose name matches ignoring case,
        // and whose plugin is the very same object are accepted.
        if (all instanceof Collection)
            for (Object cmd : (Collection<?>) all)
                if ((cmd != null) && cmd.getClass().getName().endsWith("PluginCommand")
                        && name.equalsIgnoreCase(Refl.string(Refl.call(cmd, "getName")))
                        && Refl.call(cmd, "getPlugin") == plugin)
                    return cmd;
        return null;
    }

    /* ---- to execute a command on behalf of a player ---- */

    /** Runs the command object directly for the sender. */
    static boolean execute(Object command, Object sender, String label, String[] args) {
        return Refl.bool(Refl.call(command, "execute", sender, label, args));
    }

    /** Fires PlayerCommandPreprocessEvent for the line; true if a plugin cancelled it. */
    static boolean preprocessCancelled(Object bukkitPlayer, String line) {
        try {
            // The constructor is looked up once and kept. playerType must already be resolved,
            // since this method does not call resolve.
            if (preprocess == null) {
                Class<?> ev = Class.forName("org.bukkit.event.player.PlayerCommandPreprocessEvent",
                        true, playerType.getClassLoader());
                preprocess = ev.getConstructor(playerType, String.class);
            }
            Object event = preprocess.newInstance(bukkitPlayer, line);
            Refl.call(pluginManager(), "callEvent", event);
            return Refl.bool(Refl.call(event, "isCancelled"));
        } catch (ReflectiveOperationException | LinkageError e) {
            // Only reflection failures are wrapped. A RuntimeException from a handler of the event
            // passes through as is.
            throw new Refl.Failed("PlayerCommandPreprocessEvent", e);
        }
    }

    private static Constructor<?> preprocess;

    /**
     * Registers a handler of one event class through a proxy Listener and a proxy EventExecutor.
     * Returns the listener, for unlisten.
     */
    static Object listen(String eventClass, Object plugin, String priority,
                         boolean ignoreCancelled, Consumer<Object> handler) {
        resolve();
        // Classes come from the player type's loader so that they match the server's Bukkit and
        // the registerEvent signature.
        ClassLoader loader = playerType.getClassLoader();
        try {
            Class<?> event = Class.forName(eventClass, true, loader);
            Class<?> listenerType = Class.forName("org.bukkit.event.Listener", true, loader);
            Class<?> executorType = Class.forName("org.bukkit.plugin.EventExecutor", true, loader);
            Class<?> priorityType = Class.forName("org.bukkit.event.EventPriority", true, loader);
            Class<?> pluginType = Class.forName("org.bukkit.plugin.Plugin", true, loader);

            Object listener = Proxy.newProxyInstance(loader, new Class[]{listenerType},
                    (self, method, args) -> basic(self, method, args, "FineTeleport listener"));
            Object executor = Proxy.newProxyInstance(loader, new Class[]{executorType}, (self, method, args) -> {
                // Only execute with a listener and an event is handled. Events of other classes
                // are skipped, and null serves as the void result.
                if (method.getName().equals("execute") && args != null && args.length == 2) {
                    if (event.isInstance(args[1])) try {
                        handler.accept(args[1]);
                    } catch (RuntimeException | LinkageError e) {
                        /* A failing handler is logged, not passed on to Bukkit. */
                        FineTeleport.LOG.warn("FineTeleport: "
                                + event.getSimpleName() + " not handled: " + e);
                    }
                    return null;
                }
                return basic(self, method, args, "FineTeleport executor");
            });

            // priority must be the exact name of an EventPriority constant, case included.
            Object prio = null;
            for (Object c : priorityType.getEnumConstants())
                if (c.toString().equals(priority)) prio = c;

            Object pm = pluginManager();
            Method reg = pm.getClass().getMethod("registerEvent",
                    Class.class, listenerType, priorityType, executorType, pluginType, boolean.class);
            reg.invoke(pm, event, listener, prio, executor, plugin, ignoreCancelled);
            // This listener object is the handle unlisten needs.
            return listener;
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new Refl.Failed("listener of " + eventClass, e);
        }
    }

    /** The Object methods of the proxies. */
    private static Object basic(Object self, Method method, Object[] args, String name) {
        switch (method.getName()) {
            case "equals":
                // Equality and hash go by identity, so each proxy is a distinct key in Bukkit's
                // handler lists.
                return args != null && args.length == 1 && self == args[0];
            case "hashCode":
                return System.identityHashCode(self);
            case "toString":
                return name;
            default:
                // Null is only acceptable for methods returning an object or void. A primitive
                // return type would make the proxy throw a NullPointerException.
                return null;
        }
    }

    /** Unregisters all handlers of the listener. */
    static void unlisten(Object listener) {
        // This does nothing when Bukkit is missing, and any failure is ignored.
        if ((listener == null) || missing) return;
        try {
            ClassLoader loader = playerType.getClassLoader();
            Class<?> listenerType = Class.forName("org.bukkit.event.Listener", true, loader);
            Class.forName("org.bukkit.event.HandlerList", true, loader)
                    .getMethod("unregisterAll", listenerType).invoke(null, listener);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /** World name and coordinates of the player; null on failure. */
    static Object[] where(Object bukkitPlayer) {
        try {
            Object loc = Refl.call(bukkitPlayer, "getLocation");
            // These are exact double coordinates, not block coordinates. Any failure gives null.
            return new Object[] {
                    Refl.string(Refl.call(Refl.call(loc, "getWorld"), "getName")),
                    Refl.dbl(Refl.call(loc, "getX")),
                    Refl.dbl(Refl.call(loc, "getY")),
                    Refl.dbl(Refl.call(loc, "getZ"))
            };
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whether the viewer can see the other player; true if that can't be asked. */
    static boolean canSee(Object viewer, Object other) {
        try {
            return Refl.bool(Refl.call(viewer, "canSee", other));
        } catch (RuntimeException e) {
            // If the question can't be asked, the other player is treated as visible.
            return true;
        }
    }

    static boolean conversing(Object bukkitPlayer) {
        return Refl.bool(Refl.call(bukkitPlayer, "isConversing"));
    }

    /** Passes the input to the player's open conversation. */
    static void conversationInput(Object bukkitPlayer, String input) {
        Refl.call(bukkitPlayer, "acceptConversationInput", input);
    }

    /** Names of the groups from Vault's permission provider; empty if there is none. */
    static List<String> groups() {
        List<String> out = new ArrayList<>();
        Object vault = plugin("Vault");
        if (vault == null) return out;
        try {
            // Permission is Vault's own class, so it has to be loaded through Vault's loader.
            Class<?> perm = Class.forName("net.milkbowl.vault.permission.Permission",
                    true, vault.getClass().getClassLoader());
            Object services = Refl.callStatic(bukkit, "getServicesManager");
            Object reg = Refl.call(services, "getRegistration", perm);
            // No registered permission provider gives an empty list.
            if (reg == null) return out;
            Object provider = Refl.call(reg, "getProvider");
            Object groups = Refl.call(provider, "getGroups");
            // Anything other than a String[] leaves the list empty.
            if (groups instanceof String[])
                for (String g : (String[]) groups) out.add(g);
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
        }
        return out;
    }
}
