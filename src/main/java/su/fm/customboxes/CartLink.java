package su.fm.customboxes;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Сцепка с корзиной FineCart (su.fm.finecart.api.FineCartServer). Всё рефлексией по имени:
 * без FineCart методы просто возвращают {@code false}.
 */
final class CartLink {
    private static Method ready;
    private static Method inRewards;
    private static Method count;
    private static Method take;
    private static Method done;
    private static Method giveBack;
    /**
     * Set once when the class or any method is not found. Every later call then returns false
     * without retrying.
     */
    private static boolean missing;

    private CartLink() {}

    // «нет класса» помним навсегда; класс нашли — методы берутся один раз.
    private static boolean resolve() {
        // This check must come before the take check. take can already be set when the done or
        // giveBack lookup failed afterwards.
        if (missing) {
            return false;
        }
        if (take != null) {
            return true;
        }
        try {
            final Class<?> c = Class.forName("su.fm.finecart.api.FineCartServer");
            ready = c.getMethod("ready");
            inRewards = c.getMethod("boxesInRewards");
            // Signatures must match exactly. Any mismatch is treated the same as a missing
            // FineCart.
            count = c.getMethod("count", String.class, String[].class, String.class, Consumer.class);
            take = c.getMethod("take", String.class, String.class, String.class, String.class, int.class,
                    String.class, BiConsumer.class);
            done = c.getMethod("done", long.class, String.class);
            giveBack = c.getMethod("giveBack", long.class, String.class);
            CustomBoxes.LOG.info("Ларцы: FineCart found, the boxes of the basket open in the rewards window");
            return true;
        } catch (final ReflectiveOperationException | LinkageError e) {
            missing = true;
            CustomBoxes.LOG.info("Ларцы: no FineCart 1.1 (su.fm.finecart.api.FineCartServer), the basket is not counted");
            return false;
        }
    }

    /** Плагин на месте. */
    static boolean present() {
        return resolve();
    }

    /** FineCart на месте и готов принимать запросы. */
    static boolean ready() {
        return resolve() && bool(ready);
    }

    /** Открываются ли коробки корзины в окне наград. */
    static boolean boxesInRewards() {
        return resolve() && bool(inRewards);
    }

    // любой сбой вызова — в лог и false
    private static boolean bool(final Method m, final Object... args) {
        try {
            // Static call with no target. A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(m.invoke(null, args));
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            CustomBoxes.LOG.warn("Ларцы: FineCart " + m.getName() + " failed: " + e);
            return false;
        }
    }

    /**
     * Запросить у FineCart счёт предметов корзины игрока; ответ придёт в {@code then}.
     * {@code false} — FineCart нет, не готов или отказал.
     */
    static boolean count(final String player, final String[] items, final String tagKey,
                         final Consumer<Map<String, Long>> then) {
        // Readiness is asked again on every request, not cached.
        return ready() && bool(count, player, items, tagKey, then);
    }

    /**
     * Забрать из корзины {@code n} предметов; {@code then} получает билет и число.
     * {@code false} — FineCart нет, не готов или отказал.
     */
    static boolean take(final String player, final String item, final String tagKey,
                        final String tagValue, final int n, final BiConsumer<Long, Integer> then) {
        // "CustomBoxes" is passed as the name of the requester.
        return ready() && bool(take, player, item, tagKey, tagValue, n, "CustomBoxes", then);
    }

    /** Отметить билет использованным. */
    static void done(final long ticket, final String why) {
        // 0 — билета нет
        if (ticket != 0 && resolve() && !bool(done, ticket, why)) {
            CustomBoxes.LOG.warn("Ларцы: FineCart did not settle ticket " + ticket + " as used (" + why + ")");
        }
    }

    /** Вернуть забранное по билету в корзину. */
    static void giveBack(final long ticket, final String why) {
        // 0 — билета нет
        if (ticket != 0 && resolve() && !bool(giveBack, ticket, why)) {
            // Logged as an error, since items taken by this ticket may not have returned to the
            // basket.
            CustomBoxes.LOG.error("Ларцы: FineCart did not take back ticket " + ticket + " (" + why + "):"
                    + " see config/finehub/finecart/journal.log");
        }
    }
}
