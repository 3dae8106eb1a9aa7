/*
 * Holds the version string as a constant; the private constructor keeps the class from being
 * instantiated.
 */
package su.fm.fineshop;

public final class Tags {
    /** Project version. */
    public static final String VERSION = "1.2.0";

    private Tags() {
    }
}
