package su.fm.finecart.client;

import java.lang.reflect.Method;

import su.fm.finecart.FineCart;

/**
 * The link to the chests section of CustomBoxes.
 *
 * <p>Reflection, not an import: if the mod is missing, the link simply reports itself
 * unavailable.
 */
final class ChestsLink {

    /**
     * Resolved once and cached. Once open is set, available is set as well, because it is assigned
     * first.
     */
    private static Method available, open;
    private static boolean missing;

    private ChestsLink() {
    }

    private static boolean resolve() {
        // A failed lookup is not retried, so the missing-mod line is logged once.
        if (missing) {
            return false;
        }
        if (open != null) {
            return true;
        }
        try {
            // The class is found by name only, so this string must match the other mod's API class
            // exactly.
            Class<?> c = Class.forName("su.fm.customboxes.api.Chests");
            available = c.getMethod("available");
            open = c.getMethod("open", String.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            missing = true;
            FineCart.LOG.info("FineCart: no section Ларцы on this client (CustomBoxes-FM 1.6 su.fm.customboxes.api.Chests): " + e);
            return false;
        }
    }

    /** Whether this client has the section "Ларцы". */
    static boolean available() {
        try {
            // A null or non-Boolean result counts as unavailable, the same as a missing mod.
            return resolve() && Boolean.TRUE.equals(available.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** A single call of {@code Chests.open(kind)}. */
    static boolean open(String kind) {
        try {
            return resolve() && Boolean.TRUE.equals(open.invoke(null, kind));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            /* Reflective invocation wraps a throw into InvocationTargetException — an error inside the opened section ends up here too. */
            FineCart.LOG.warn("FineCart: the section Ларцы did not open: " + e);
            return false;
        }
    }
}
