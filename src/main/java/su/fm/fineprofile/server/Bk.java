/*
 * Reaches Bukkit, Vault and an Essentials-style plugin through reflection, so this mod has no
 * compile-time dependency on them. The Vault economy, chat and permission providers are kept in
 * static fields and are looked up again at most once a minute by services(), which the
 * Vault-backed methods call first. Failures are turned into neutral results such as NaN, an empty
 * string, null, 0 or false, so callers never see a reflection exception.
 */
package su.fm.fineprofile.server;

import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finelib.server.BukkitRef;
import su.fm.finelib.server.Refl;

/**
 * Bukkit and its plugins, reached by reflection.
 */
final class Bk {

    /**
     * Matches a section sign or ampersand followed by one colour or format code, in either case.
     */
    private static final Pattern COLOR = Pattern.compile("(?i)[\u00a7&][0-9a-fk-or]");

    private static Object economy;
    private static Object chat;
    private static Object permission;
    /**
     * The time of the last provider lookup. Setting it to zero makes the next services() call look
     * the providers up again.
     */
    private static long servicesAt;

    private Bk() {
    }

    static boolean available() {
        return BukkitRef.available();
    }

    static Object player(EntityPlayerMP p) {
        return BukkitRef.player(p);
    }

    static Object player(String name) {
        return BukkitRef.player(name);
    }

    static Object plugin(String name) {
        // Null or blank names return null without a lookup, and other names are trimmed first.
        return name == null || name.trim().isEmpty() ? null : BukkitRef.plugin(name.trim());
    }

    static String version(Object plugin) {
        try {
            return Refl.string(Refl.call(Refl.call(plugin, "getDescription"), "getVersion"));
        } catch (RuntimeException e) {
            // Returns a placeholder when the plugin has no readable description or version.
            return "?";
        }
    }

    // ---- Vault: use it when it is there, carry nothing if it is not ----------------------------

    private static void services() {
        long now = System.currentTimeMillis();
        // Keeps the cache for 60 seconds, but only if at least one provider was found. If none
        // were found, every call looks them up again. For example, a lookup at 0 ms that found an
        // economy is reused at 59999 ms and is redone at 60000 ms.
        if (now - servicesAt < 60000L && (economy != null || chat != null || permission != null)) {
            return;
        }
        servicesAt = now;
        Object vault = plugin("Vault");
        if (vault == null) {
            economy = null;
            chat = null;
            permission = null;
            return;
        }
        // Loads the Vault API types through Vault's own class loader, because they come from that
        // plugin.
        ClassLoader cl = vault.getClass().getClassLoader();
        economy = provider("net.milkbowl.vault.economy.Economy", cl);
        chat = provider("net.milkbowl.vault.chat.Chat", cl);
        permission = provider("net.milkbowl.vault.permission.Permission", cl);
    }

    private static Object provider(String type, ClassLoader cl) {
        try {
            Class<?> c = Class.forName(type, true, cl);
            Object sm = Refl.callStatic(BukkitRef.bukkitClass(), "getServicesManager");
            Object reg = Refl.call(sm, "getRegistration", c);
            // Returns null when no plugin has registered a provider for the type.
            return reg == null ? null : Refl.call(reg, "getProvider");
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    static double balance(String name) {
        services();
        if (economy == null) {
            return Double.NaN;
        }
        try {
            return Refl.dbl(Refl.call(economy, "getBalance", name));
        } catch (RuntimeException e) {
            // A failed call clears the timestamp, so the next access resolves the providers again
            // instead of reusing a provider that may have gone.
            servicesAt = 0;
            return Double.NaN;
        }
    }

    static String economyName() {
        services();
        try {
            return economy == null ? "" : Refl.string(Refl.call(economy, "getName"));
        } catch (RuntimeException e) {
            return "";
        }
    }

    static String prefix(Object bukkitPlayer) {
        services();
        if (chat == null || bukkitPlayer == null) {
            return null;
        }
        try {
            Object p = Refl.call(chat, "getPlayerPrefix", bukkitPlayer);
            return p == null ? null : String.valueOf(p);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String group(Object bukkitPlayer) {
        services();
        if (permission == null || bukkitPlayer == null) {
            return null;
        }
        try {
            Object g = Refl.call(permission, "getPrimaryGroup", bukkitPlayer);
            return g == null ? null : String.valueOf(g);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static long firstPlayed(Object bukkitPlayer) {
        if (bukkitPlayer == null) {
            return 0;
        }
        try {
            Object v = Refl.call(bukkitPlayer, "getFirstPlayed");
            // Values that are not numbers are read as 0, the same result as having no player.
            return v instanceof Number ? ((Number) v).longValue() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static boolean has(Object bukkitPlayer, String node) {
        if (bukkitPlayer == null || node == null || node.isEmpty()) {
            return false;
        }
        try {
            return BukkitRef.hasPermission(bukkitPlayer, node);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- AFK state from an Essentials-style plugin named by the caller -------------------------

    static boolean afk(String plugin, Object bukkitPlayer) {
        if (bukkitPlayer == null) {
            return false;
        }
        Object ess = plugin(plugin);
        if (ess == null) {
            return false;
        }
        try {
            Object user = Refl.call(ess, "getUser", bukkitPlayer);
            // Returns false when the plugin has no user for this player.
            return user != null && Refl.bool(Refl.call(user, "isAfk"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    static String strip(String s) {
        // Removes every colour code, so "§aHi&r" becomes "Hi". A null input gives an empty string.
        return s == null ? "" : COLOR.matcher(s).replaceAll("");
    }
}
