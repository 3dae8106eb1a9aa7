/*
 * Holds the version string that the mod annotation reports.
 */
package su.fm.fineclaims;

public final class Tags {

    public static final String VERSION = "0.7.0";

    private Tags() {}
}
