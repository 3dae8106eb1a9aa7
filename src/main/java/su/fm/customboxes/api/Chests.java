package su.fm.customboxes.api;

import su.fm.customboxes.client.ChestsClient;

/**
 * Client side of the "Ларцы" section in the DailyRewards-FM rewards window, for other mods.
 * <p>
 * DailyRewards-FM is <i>not a dependency</i>: all the work with it goes through reflection.
 * Both methods can be called <i>without any checks</i>: on any failure they
 * simply return false.
 */
public final class Chests {

    /**
     * The major version of this API. Not to be confused with the API of DailyRewards-FM
     * itself: they have nothing to do with each other.
     */
    public static final int API = 1;

    private Chests() {}

    /**
     * Is the "Ларцы" section there right now: it was registered in the rewards window
     * and the server of the addon has turned it on.
     */
    public static boolean available() {
        // Throwable, not Exception: a class that fails to load throws an Error, and the promise to
        // callers is false on any failure, never an exception.
        try {
            return ChestsClient.available();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Open the rewards window on the "Ларцы" section. You do not need to check
     * {@link #available()} beforehand.
     *
     * @return false, when no window was opened on this call.
     */
    public static boolean open(String kind) {
        // No check of available() is needed here, because ChestsClient.open itself returns false
        // when the section was never registered.
        try {
            return ChestsClient.open(kind);
        } catch (Throwable e) {
            return false;
        }
    }
}
