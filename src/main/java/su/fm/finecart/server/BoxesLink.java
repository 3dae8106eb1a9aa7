package su.fm.finecart.server;

import java.lang.reflect.Method;

import su.fm.finecart.FineCart;

/**
 * Мост к CustomBoxes-FM через рефлексию: без этого мода коробки остаются обычными предметами.
 */
final class BoxesLink {
    private static Method inRewards;
    /** класс или метод не найден: больше не ищем */
    private static boolean missing;
    /** одна строка в лог, не пачка на каждый вызов */
    private static boolean warned;

    private BoxesLink() {}

    /**
     * Открывается ли коробка этого вида в наградах; false, если мода нет или он не ответил.
     */
    static boolean inRewards(String kind) {
        if (missing) return false;
        try {
            // The method is looked up once and reused.
            if (inRewards == null)
                inRewards = Class.forName("su.fm.customboxes.api.ChestsServer")
                        .getMethod("inRewards", String.class);
            // A null or non-Boolean answer counts as false.
            return Boolean.TRUE.equals(inRewards.invoke(null, kind));
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            missing = true;
            FineCart.LOG.info("FineCart: no CustomBoxes-FM 1.6 (su.fm.customboxes.api.ChestsServer): boxes stay items");
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!warned) {
                warned = true;
                FineCart.LOG.warn("FineCart: CustomBoxes did not answer whether " + kind + " opens in the rewards: " + e);
            }
            return false;
        }
    }
}
