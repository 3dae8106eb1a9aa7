/*
 * Holds the module's version string; the class has no instances.
 */
package su.fm.finekits;

public final class Tags {
	public static final String VERSION = "1.3.0";

	private Tags() {
	}
}
