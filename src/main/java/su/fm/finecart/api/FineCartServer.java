package su.fm.finecart.api;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import su.fm.finecart.server.ApiTakes;

/**
 * Server-side entry points into the cart for other mods. Every call answers {@code false}
 * when the cart is not available or fails.
 */
public final class FineCartServer {

    /** API level. */
    public static final int API = 1;

    private FineCartServer() {
    }

    /** Whether the cart is ready to answer calls. */
    public static boolean ready() {
        // Throwable is caught, so even a linkage error from the server side reaches the calling
        // mod as false and never as an exception.
        try {
            return ApiTakes.ready();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether boxes are handed out in the rewards section. */
    public static boolean boxesInRewards() {
        try {
            return ApiTakes.boxesInRewards();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Counts the given items the player has in the cart; the result goes to {@code then}. */
    public static boolean count(String player, String[] items, String tagKey, Consumer<Map<String, Long>> then) {
        try {
            // A false return comes from either failure or the cart not being available; the caller
            // cannot tell which.
            return ApiTakes.count(player, items, tagKey, then);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Takes up to {@code n} of an item from the player's cart. {@code then} gets the ticket and
     * the count actually taken.
     */
    public static boolean take(String player, String item, String tagKey, String tagValue, int n, String who, BiConsumer<Long, Integer> then) {
        // Fewer than n may be taken; then receives the count actually taken along with the ticket.
        try {
            return ApiTakes.take(player, item, tagKey, tagValue, n, who, then);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Settles a ticket from {@code take} for good. */
    public static boolean done(long ticket, String why) {
        // Each ticket from take should end in exactly one call, either this or giveBack.
        try {
            return ApiTakes.done(ticket, why);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Returns the items of a ticket from {@code take} to the cart. */
    public static boolean giveBack(long ticket, String why) {
        try {
            return ApiTakes.giveBack(ticket, why);
        } catch (Throwable t) {
            return false;
        }
    }
}
