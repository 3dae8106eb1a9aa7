package su.fm.customboxes.api;

/**
 * The server state of the "Ларцы" section, for other mods. The counterpart of the client
 * side {@link Chests}.
 */
public final class ChestsServer {

    /**
     * The major version of this API.
     */
    public static final int API = 1;

    private ChestsServer() {}

    /**
     * Is the "Ларцы" section turned on on this server. False on any failure.
     */
    public static boolean sectionOn() {
        // Throwable also covers a server class that cannot load, so other mods get false instead
        // of an error.
        try {
            return su.fm.customboxes.Chests.on();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Is the box of this kind in the rewards section right now. False on any failure.
     */
    public static boolean inRewards(String kind) {
        // Any failure, including one from an odd kind, ends as false.
        try {
            return su.fm.customboxes.Chests.inRewards(kind);
        } catch (Throwable e) {
            return false;
        }
    }
}
