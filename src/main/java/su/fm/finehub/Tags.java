package su.fm.finehub;

// Build identity values.
public class Tags {

    public static final String VERSION = "2.5.0";

    private Tags() {
    }
}
