/*
 * Holds the mod version as a single constant in an uninstantiable holder.
 */
package su.fm.fineteleport;

/** Версия мода. */
public final class Tags {

  public static final String VERSION = "1.3.0";

  private Tags() {}
}
