/*
 * Holds the module version as a constant; the class cannot be instantiated.
 */
package su.fm.finecosmetics;

/** Версия модуля. */
public final class Tags {

    public static final String VERSION = "1.1.0";

    private Tags() {
    }
}
