package su.fm.finemail;

/** Version of the mod. */
public final class Tags {
    /**
     * A compile-time constant, so other classes inline its value.
     */
    public static final String VERSION = "1.0.1";

    private Tags() {}
}
