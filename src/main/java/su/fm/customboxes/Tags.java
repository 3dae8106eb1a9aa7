package su.fm.customboxes;

/** The mod's version. */
public final class Tags {

    /**
     * A compile-time constant, so it is inlined where it is used.
     */
    public static final String VERSION = "1.9.0";

    private Tags() {}
}
