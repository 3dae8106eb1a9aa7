/*
 * Holds the mod's version string; the private constructor blocks instances.
 */
package su.fm.finecart;

public final class Tags {
    public static final String VERSION = "1.3.0";

    private Tags() {
    }
}
