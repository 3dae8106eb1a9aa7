package su.fm.finecart.server;

/**
 * One item row. The grouping key excludes {@code id}, so rows for the
 * same item merge regardless of their ids.
 */
final class Row {

    long id;
    String type;
    String item;
    String player;
    int amount;
    String extra;
    String server;

    Row copy() {
        Row r = new Row();
        r.id = id;
        r.type = type;
        r.item = item;
        r.player = player;
        r.amount = amount;
        r.extra = extra;
        r.server = server;
        return r;
    }

    /** Items merge on (type, item, extra); ids/amounts stay per-row. */
    String key() {
        // The \0 separator keeps type "a" with item "bc" apart from "ab" with "c". Null and empty
        // values share a key, and type is not trimmed.
        return (type == null ? "" : type) + '\0'
                + (item == null ? "" : item.trim()) + '\0'
                + (extra == null ? "" : extra.trim());
    }

    String describe() {
        return "id=" + id + " type=" + type + " item=" + item
                + " amount=" + amount + " extra=" + oneLine(extra);
    }

    static String oneLine(String s) {
        // Escapes line breaks so a multi-line extra prints on one line.
        return s == null ? "NULL" : s.replace("\r", "\\r").replace("\n", "\\n");
    }
}
