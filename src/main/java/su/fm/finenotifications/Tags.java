package su.fm.finenotifications;

/** The mod version. */
public final class Tags {

   /**
    * This is a constant, so its value is inlined wherever it is read.
    */
   public static final String VERSION = "1.3.0";

   private Tags() {}
}
