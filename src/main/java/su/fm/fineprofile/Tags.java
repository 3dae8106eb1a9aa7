/*
 * Holds the mod's version string as a constant, in a class that cannot be instantiated.
 */
package su.fm.fineprofile;

public final class Tags {

    public static final String VERSION = "1.1.0";

    private Tags() {
    }
}
