package su.fm.finecart.server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import su.fm.finecart.FineCart;
import su.fm.finelib.server.BukkitRef;
import su.fm.finelib.server.Vault;

/**
 * Reflective access to Bukkit, Vault, PermissionsEx and WorldGuard.
 * <p>
 * None of them exist on a plain Forge server, so every call goes through
 * reflection and falls back quietly when they are missing. Whether Bukkit
 * is there is taken from {@link BukkitRef}.
 */
final class Hooks {
    private Hooks() {
    }


    // Material

    /** Bukkit lookup state, resolved once. */
    private static boolean resolved;
    private static boolean bukkit;
    /** Reflected methods of {@code org.bukkit.Material}. */
    private static Method matchMaterial;
    private static Method getMaterialById;
    private static Method materialId;
    private static Method materialValues;

    /**
     * Resolved at most once. The flag is set before the lookup, so a failed lookup is not retried
     * and bukkit stays false.
     */
    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        // a hybrid server has the Bukkit API, a plain Forge server has not
        if (!BukkitRef.available()) {
            bukkit = false;
            return;
        }
        try {
            Class<?> m = Class.forName("org.bukkit.Material");
            matchMaterial = m.getMethod("matchMaterial", String.class);
            getMaterialById = m.getMethod("getMaterial", int.class);
            materialId = m.getMethod("getId");
            materialValues = m.getMethod("values");
            bukkit = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            bukkit = false;
        }
    }

    static boolean bukkit() {
        resolve();
        return bukkit;
    }

    /** The {@code org.bukkit.entity.Player} of the player, or {@code null} without Bukkit. */
    static Object player(EntityPlayerMP player) {
        return bukkit() ? BukkitRef.player(player) : null;
    }

    /**
     * Does the player hold the node.
     * <p>
     * Without Bukkit, user rights are granted to everyone and other rights
     * need vanilla op.
     *
     * @param userRight true when the node is one meant for ordinary players.
     */
    static boolean has(EntityPlayerMP player, String node, boolean userRight) {
        // A null or empty node requires nothing, so it is always granted.
        if (node == null || node.isEmpty()) {
            return true;
        }
        if (!bukkit()) {
            // Without Bukkit, user rights are open to all and other rights need the vanilla op
            // list.
            return userRight
                    || MinecraftServer.func_71276_C().func_71203_ab().func_152596_g(player.func_146103_bH());
        }
        try {
            Object p = BukkitRef.player(player);
            // Op status passes any node. If no Bukkit player is found, the right is denied.
            return p != null && (BukkitRef.isOp(p) || BukkitRef.hasPermission(p, node));
        } catch (RuntimeException e) {
            FineCart.LOG.warn("FineCart: rights of "
                    + player.func_70005_c_() + " not read: " + e);
            // Rights that cannot be read are denied.
            return false;
        }
    }


    // the stock

    /** An enabled Bukkit plugin by name, or {@code null}. */
    static Object plugin(String name) {
        return bukkit() ? BukkitRef.plugin(name) : null;
    }

    /**
     * A class of an enabled plugin, loaded through the plugin's own classloader.
     */
    static Class<?> pluginClass(String plugin, String cls) throws ReflectiveOperationException {
        Object p = plugin(plugin);
        if (p == null) {
            // Callers catch ReflectiveOperationException, so a disabled plugin is handled like any
            // other reflective failure.
            throw new ClassNotFoundException(plugin + " is not enabled");
        }
        return Class.forName(cls, true, p.getClass().getClassLoader());
    }

    /**
     * Numeric id of the Bukkit {@code Material} matching the name,
     * or {@code -1} if there is none.
     */
    static int matchMaterial(String name) {
        if (!bukkit()) {
            return -1;
        }
        try {
            Object m = matchMaterial.invoke(null, name);
            // getId returns an int, which reflection boxes as Integer before it is unboxed here.
            return m == null ? -1 : (Integer) materialId.invoke(m);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    /** Bukkit {@code Material} name of a numeric id, or {@code null}. */
    static String materialName(int id) {
        if (!bukkit()) {
            return null;
        }
        try {
            Object m = getMaterialById.invoke(null, id);
            // Material is an enum, so its name() is the constant's name.
            return m == null ? null : ((Enum<?>) m).name();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Names of all Bukkit materials, empty without Bukkit.
     */
    static List<String> materialNames() {
        if (!bukkit()) {
            return Collections.emptyList();
        }
        try {
            Object[] all = (Object[]) materialValues.invoke(null);
            List<String> out = new ArrayList<String>(all.length);
            for (Object o : all) {
                out.add(((Enum<?>) o).name());
            }
            return out;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Collections.emptyList();
        }
    }


    // the economy

    private static Object economy() {
        return bukkit() ? Vault.economy() : null;
    }

    static boolean hasEconomy() {
        return economy() != null;
    }

    /** Balance, or NaN without an economy or when it cannot be read. */
    static double balance(String name) {
        Object e = economy();
        if (e == null) {
            // Callers must test the result with Double.isNaN, because NaN never compares equal to
            // itself.
            return Double.NaN;
        }
        try {
            return Vault.balance(e, name);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            FineCart.LOG.warn("FineCart: balance of "
                    + name + " not read: " + ex);
            return Double.NaN;
        }
    }

    /**
     * Deposit.
     *
     * @return 1 if credited,
     * 0 if the economy refused it or the call failed,
     * -1 if there is no economy.
     */
    static int deposit(String name, double amount) {
        Object e = economy();
        if (e == null) {
            return -1;
        }
        try {
            return Vault.deposit(e, name, amount) ? 1 : 0;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            FineCart.LOG.warn("FineCart: deposit of " + amount
                    + " to " + name + " failed: " + ex);
            // A failed call returns 0, the same as a refusal, so the caller cannot tell the two
            // apart.
            return 0;
        }
    }

    /** {@code {singular, plural}}, or {@code null} without an economy. */
    static String[] currencyNames() {
        Object e = economy();
        if (e == null) {
            return null;
        }
        try {
            return new String[]{
                    (String) Vault.method(e, "currencyNameSingular").invoke(e),
                    (String) Vault.method(e, "currencyNamePlural").invoke(e)};
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }


    // rights

    /** Is PermissionsEx present - then the rights are granted through it. */
    static boolean pex() {
        // Every rights method below prefers PermissionsEx when it is enabled, and uses Vault's
        // permission service otherwise.
        return plugin("PermissionsEx") != null;
    }

    private static Object pexUser(Object bukkitPlayer) throws ReflectiveOperationException {
        Class<?> pex = pluginClass("PermissionsEx",
                "ru.tehkode.permissions.bukkit.PermissionsEx");
        Object manager = pex.getMethod("getPermissionManager").invoke(null);
        return manager.getClass().getMethod("getUser",
                Class.forName("org.bukkit.entity.Player")).invoke(manager, bukkitPlayer);
    }

    static boolean inGroup(EntityPlayerMP player, String group, String world)
            throws ReflectiveOperationException {
        Object p = player(player);
        if (p == null) {
            // Throwing here makes the Entry callers report a missing permissions plugin instead of
            // treating the player as lacking the group.
            throw new ReflectiveOperationException("no Bukkit player");
        }
        if (pex()) {
            Object user = pexUser(p);
            String[] names = (String[]) user.getClass()
                    .getMethod("getGroupsNames", String.class).invoke(user, world);
            for (String n : names) {
                if (n.equals(group)) {
                    return true;
                }
            }
            return false;
        }
        // anything else goes through the permission API of Vault
        Object perms = vaultPermission();
        // Vault's playerInGroup takes its arguments as world, player name, group, in that order.
        return (Boolean) Vault.method(perms, "playerInGroup",
                String.class, String.class, String.class)
                .invoke(perms, world, player.func_70005_c_(), group);
    }

    static void addGroup(EntityPlayerMP player, String group, String world, Long lifetime)
            throws ReflectiveOperationException {
        Object p = player(player);
        if (p == null) {
            throw new ReflectiveOperationException("no Bukkit player");
        }
        if (pex()) {
            Object user = pexUser(p);
            if (lifetime != null) {
                user.getClass().getMethod("addGroup", String.class, String.class, long.class)
                        .invoke(user, group, world, lifetime.longValue());
            } else {
                user.getClass().getMethod("addGroup", String.class, String.class)
                        .invoke(user, group, world);
            }
            return;
        }
        // On the Vault path the group is added without world or lifetime.
        Object perms = vaultPermission();
        Vault.method(perms, "playerAddGroup",
                Class.forName("org.bukkit.entity.Player"), String.class)
                .invoke(perms, p, group);
    }

    static boolean hasNode(EntityPlayerMP player, String node, String world)
            throws ReflectiveOperationException {
        Object p = player(player);
        if (p == null) {
            throw new ReflectiveOperationException("no Bukkit player");
        }
        if (pex()) {
            Object user = pexUser(p);
            return (Boolean) user.getClass().getMethod("has", String.class, String.class)
                    .invoke(user, node, world);
        }
        Object perms = vaultPermission();
        return (Boolean) Vault.method(perms, "playerHas",
                String.class, String.class, String.class)
                .invoke(perms, world, player.func_70005_c_(), node);
    }

    static void addNode(EntityPlayerMP player, String node, String world, Long lifetime)
            throws ReflectiveOperationException {
        Object p = player(player);
        if (p == null) {
            throw new ReflectiveOperationException("no Bukkit player");
        }
        if (pex()) {
            Object user = pexUser(p);
            if (lifetime != null) {
                // PermissionsEx takes the timed lifetime as an int, so the Long is passed through
                // intValue().
                user.getClass().getMethod("addTimedPermission", String.class, String.class, int.class)
                        .invoke(user, node, world, lifetime.intValue());
            } else {
                user.getClass().getMethod("addPermission", String.class, String.class)
                        .invoke(user, node, world);
            }
            return;
        }
        // On the Vault path the node is added with its world but without a lifetime.
        Object perms = vaultPermission();
        Vault.method(perms, "playerAdd",
                String.class, String.class, String.class)
                .invoke(perms, world, player.func_70005_c_(), node);
    }

    private static Object vaultPermission() throws ReflectiveOperationException {
        Class<?> c = pluginClass("Vault", "net.milkbowl.vault.permission.Permission");
        Object sm = Class.forName("org.bukkit.Bukkit").getMethod("getServicesManager").invoke(null);
        Object reg = sm.getClass().getMethod("getRegistration", Class.class).invoke(sm, c);
        // getRegistration gives null when no plugin has registered a Permission provider.
        if (reg == null) {
            throw new ReflectiveOperationException("no permission service of Vault");
        }
        return reg.getClass().getMethod("getProvider").invoke(reg);
    }


    // the region

    /** The WorldGuard region of that name in the player's world, or {@code null}. */
    static Object region(EntityPlayerMP player, String name) throws ReflectiveOperationException {
        Object p = player(player);
        if (p == null) {
            throw new ReflectiveOperationException("no Bukkit player");
        }
        Object wg = plugin("WorldGuard");
        if (wg == null) {
            throw new ReflectiveOperationException("no WorldGuard");
        }
        Object world = p.getClass().getMethod("getWorld").invoke(p);
        Object manager = wg.getClass().getMethod("getRegionManager",
                Class.forName("org.bukkit.World")).invoke(wg, world);
        // A world without a region manager is reported as a missing region, not as an error.
        if (manager == null) {
            return null;
        }
        return manager.getClass().getMethod("getRegion", String.class).invoke(manager, name);
    }

    static boolean regionHas(Object region, String player, boolean owner)
            throws ReflectiveOperationException {
        // Owners are checked first, so an owner also counts as a member; only member rows go on to
        // the members list.
        Object owners = region.getClass().getMethod("getOwners").invoke(region);
        if ((Boolean) owners.getClass().getMethod("contains", String.class).invoke(owners, player)) {
            return true;
        }
        if (owner) {
            return false;
        }
        Object members = region.getClass().getMethod("getMembers").invoke(region);
        return (Boolean) members.getClass().getMethod("contains", String.class).invoke(members, player);
    }

    /** Adds the player to the owners or the members of the region. */
    static void regionAdd(Object region, String player, boolean owner)
            throws ReflectiveOperationException {
        // Owner rows add the player to the owners and member rows to the members; the two lists
        // are separate.
        Object domain = region.getClass().getMethod(owner ? "getOwners" : "getMembers")
                .invoke(region);
        domain.getClass().getMethod("addPlayer", String.class).invoke(domain, player);
    }
}
