package su.fm.customboxes;

import java.lang.reflect.Method;

/** Мостик к экономике Vault через отражение — мод работает и без Vault и Bukkit. */
final class Economy {

    private Economy() {}

    /** Провайдер экономики Vault или null, если Vault нет, он выключен или банкира нет. */
    private static Object provider() {
        // Every failure returns null, so callers treat a missing Bukkit, a missing Vault or a
        // broken Vault alike as "no economy".
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object pm = bukkit.getMethod("getPluginManager").invoke(null);
            Object vault = Class.forName("org.bukkit.plugin.PluginManager")
                    .getMethod("getPlugin", String.class).invoke(pm, "Vault");
            if (vault == null) return null;
            if (!(Boolean) Class.forName("org.bukkit.plugin.Plugin")
                    .getMethod("isEnabled").invoke(vault)) return null;
            // Интерфейс экономики грузится лоадером самого Vault.
            Class<?> econ = Class.forName("net.milkbowl.vault.economy.Economy", true,
                    vault.getClass().getClassLoader());
            Object sm = bukkit.getMethod("getServicesManager").invoke(null);
            Object reg = sm.getClass().getMethod("getRegistration", Class.class).invoke(sm, econ);
            return reg == null ? null : reg.getClass().getMethod("getProvider").invoke(reg);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * The provider is looked up anew on every call, so Vault being enabled or disabled later is
     * noticed.
     */
    static boolean present() { return provider() != null; }

    /** Баланс игрока, или NaN, когда счёт не читается (нет экономики, сбой банкира). */
    static double balance(String name) {
        Object e = provider();
        if (e == null) return Double.NaN;
        try {
            // Callers must test with Double.isNaN, because every comparison with NaN is false.
            return ((Number) method(e, "getBalance", String.class).invoke(e, name)).doubleValue();
        } catch (ReflectiveOperationException | RuntimeException ex) {
            CustomBoxes.LOG.warn("Ларцы: balance of " + name + " not read: " + ex);
            return Double.NaN;
        }
    }

    /** Пробует списать; true — транзакция прошла успешно. */
    static boolean withdraw(String name, double amount) {
        return transaction("withdrawPlayer", name, amount);
    }

    /** Пробует зачислить; true — транзакция прошла успешно. */
    static boolean deposit(String name, double amount) {
        return transaction("depositPlayer", name, amount);
    }

    private static boolean transaction(String what, String name, double amount) {
        Object e = provider();
        if (e == null) return false;
        try {
            Object r = method(e, what, String.class, double.class).invoke(e, name, amount);
            // A failed transaction gives false; the reason is not logged.
            return (Boolean) r.getClass().getMethod("transactionSuccess").invoke(r);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            CustomBoxes.LOG.warn("Ларцы: " + what + " " + amount + " of " + name + " failed: " + ex);
            return false;
        }
    }

    /** Ищет метод сначала в интерфейсах класса и его предков, иначе берёт метод самого класса. */
    private static Method method(Object target, String name, Class<?>... types) throws NoSuchMethodException {
        // Interface methods are tried first: a public method reached through a non-public provider
        // class would throw IllegalAccessException on invoke.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Class<?> iface : c.getInterfaces()) {
                try { return iface.getMethod(name, types); }
                catch (NoSuchMethodException ignored) { /* пробуем следующий */ }
            }
        Method m = target.getClass().getMethod(name, types);
        m.setAccessible(true);
        return m;
    }
}
