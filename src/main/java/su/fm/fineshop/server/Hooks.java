package su.fm.fineshop.server;

import java.lang.reflect.Method;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import su.fm.finelib.server.BukkitRef;
import su.fm.finelib.server.Vault;
import su.fm.fineshop.FineShop;

/**
 * Access to server-side components - Bukkit and Vault - through reflection
 * wrappers, so that the mod runs without them: every method then falls back
 * to "unavailable". Resolution is lazy and done once.
 */
final class Hooks {

    /**
     * resolved is set before the lookup, so a failed resolution is not retried.
     */
    private static boolean resolved, bukkit;
    private static Method matchMaterial, materialId;

    private Hooks() {}

    private static synchronized void resolve() {
        if (resolved) return;
        resolved = true;
        if (!BukkitRef.available()) {
            bukkit = false;
            return;
        }
        try {
            Class<?> m = Class.forName("org.bukkit.Material");
            matchMaterial = m.getMethod("matchMaterial", String.class);
            materialId = m.getMethod("getId");
            bukkit = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            bukkit = false;
        }
    }

    /** Whether Bukkit is available and its material lookup resolved. */
    static boolean bukkit() {
        resolve();
        return bukkit;
    }

    // --- rights ---

    private static boolean op(EntityPlayerMP player) {
        return MinecraftServer.func_71276_C().func_71203_ab().func_152596_g(player.func_146103_bH());
    }

    /**
     * The permission node is checked only through Bukkit; without Bukkit
     * only op is granted. An empty node is always granted.
     */
    static boolean has(EntityPlayerMP player, String node) {
        // A null or empty node needs no permission, even for a player who is not op.
        if (node == null || node.isEmpty()) return true;
        // Without Bukkit, a named node can never be granted to a player who is not op.
        if (!bukkit()) return op(player);
        try {
            Object p = BukkitRef.player(player);
            // Op overrides the node check. A player Bukkit does not know is denied.
            return p != null && (BukkitRef.isOp(p) || BukkitRef.hasPermission(p, node));
        } catch (RuntimeException e) {
            FineShop.LOG.warn("FineShop: rights of " + player.func_70005_c_() + " not read: " + e);
            // A failure while reading rights denies access.
            return false;
        }
    }

    // --- plugins ---

    /** The server plugin by name, or null. */
    static Object plugin(String name) {
        return bukkit() ? BukkitRef.plugin(name) : null;
    }

    // --- materials ---

    /** Bukkit material id by name, or -1. */
    static int material(String name) {
        if (!bukkit()) return -1;
        try {
            Object m = matchMaterial.invoke(null, name);
            // A non-Integer result throws ClassCastException, which also yields -1.
            return m == null ? -1 : (Integer) materialId.invoke(m);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    // --- the Vault economy, accounts are addressed by name ---

    private static Object economy() {
        // Looked up on every call, so a provider that appears later is picked up.
        return bukkit() ? Vault.economy() : null;
    }

    static boolean hasEconomy() {
        return economy() != null;
    }

    /** Provider name, or "none". */
    static String economyName() {
        Object e = economy();
        if (e == null) return "none";
        try {
            return String.valueOf(Vault.method(e, "getName").invoke(e));
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return e.getClass().getSimpleName();
        }
    }

    static double balance(String name) {
        Object e = economy();
        // NaN on any failure. Callers must test with Double.isNaN, because NaN fails every
        // comparison.
        if (e == null) return Double.NaN;
        try {
            return Vault.balance(e, name);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            FineShop.LOG.warn("FineShop: balance of " + name + " not read: " + ex);
            return Double.NaN;
        }
    }

    static boolean withdraw(String name, double amount) {
        Object e = economy();
        if (e == null) return false;
        try {
            return Vault.withdraw(e, name, amount);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            FineShop.LOG.warn("FineShop: withdraw of " + amount + " from " + name + " failed: " + ex);
            return false;
        }
    }

    static boolean deposit(String name, double amount) {
        Object e = economy();
        if (e == null) return false;
        try {
            return Vault.deposit(e, name, amount);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            FineShop.LOG.warn("FineShop: deposit of " + amount + " to " + name + " failed: " + ex);
            return false;
        }
    }
}
