package su.fm.finelib.server;

import java.lang.reflect.Method;

/**
 * Vault — мост к Vault-совместимым экономическим плагинам через отражение.
 *
 * <p>Провайдер {@code net.milkbowl.vault.economy.Economy} берётся из ServicesManager. Если Vault нет или
 * экономика не зарегистрирована, {@link #economy()} возвращает {@code null}.
 */
public final class Vault {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Vault() {}

    /**
     * Провайдер {@code net.milkbowl.vault.economy.Economy} из ServicesManager, или {@code null}, если Vault нет,
     * экономика не зарегистрирована или отражение не удалось.
     */
    public static Object economy() {
        Object vault = BukkitRef.plugin("Vault");
        if (vault == null) {
            return null;
        }
        try {
            // The class is loaded through Vault's own class loader so that it is the same Class
            // object Vault registered; the registration lookup below is keyed on it.
            Class<?> econ = Class.forName("net.milkbowl.vault.economy.Economy", true, vault.getClass().getClassLoader());
            Object sm = BukkitRef.bukkitClass().getMethod("getServicesManager").invoke(null);
            Object reg = sm.getClass().getMethod("getRegistration", Class.class).invoke(sm, econ);
            if (reg == null) {
                return null;
            }
            return reg.getClass().getMethod("getProvider").invoke(reg);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Метод по имени и типам аргументов: сначала ищется в интерфейсах класса {@code target} и его предков,
     * иначе берётся публичный метод самого класса (с {@code setAccessible(true)}).
     */
    public static Method method(Object target, String name, Class<?>... types) throws NoSuchMethodException {
        // Interfaces are tried first so the Method comes from a public interface; invoking a
        // public method through a non-public implementation class can fail with
        // IllegalAccessException.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> iface : c.getInterfaces()) {
                try {
                    return iface.getMethod(name, types);
                } catch (NoSuchMethodException ignored) {
                    // на следующем интерфейсе / классе
                }
            }
        }
        // Throws NoSuchMethodException when neither the interfaces nor the class have it.
        Method m = target.getClass().getMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    /**
     * Баланс {@code name} через {@code Economy.getBalance(String)}.
     *
     * @throws ReflectiveOperationException API изменился или ошибка Vault
     */
    public static double balance(Object economy, String name) throws ReflectiveOperationException {
        return (Double) method(economy, "getBalance", String.class).invoke(economy, name);
    }

    /**
     * Зачислить {@code amount} игроку {@code name}; {@code true}, если транзакция прошла.
     *
     * @throws ReflectiveOperationException API изменился или ошибка Vault
     */
    public static boolean deposit(Object economy, String name, double amount) throws ReflectiveOperationException {
        Object r = method(economy, "depositPlayer", String.class, double.class).invoke(economy, name, amount);
        // transactionSuccess is looked up on the runtime class of the response, so no Vault type
        // is needed at compile time.
        return (Boolean) r.getClass().getMethod("transactionSuccess").invoke(r);
    }

    /**
     * Списать {@code amount} у игрока {@code name}; {@code true}, если транзакция прошла.
     *
     * @throws ReflectiveOperationException API изменился или ошибка Vault
     */
    public static boolean withdraw(Object economy, String name, double amount) throws ReflectiveOperationException {
        Object r = method(economy, "withdrawPlayer", String.class, double.class).invoke(economy, name, amount);
        return (Boolean) r.getClass().getMethod("transactionSuccess").invoke(r);
    }
}
