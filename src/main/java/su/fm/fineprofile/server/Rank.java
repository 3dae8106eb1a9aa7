package su.fm.fineprofile.server;

/**
 * A parsed rank field: "status/end_prefixColor/prefix/nickColor/textColor_unbans".
 */
final class Rank {
    /** Color codes by index */
    private static final char[] COLORS = {'f', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e'};

    /** Rank status */
    int status;
    /** When the rank ends (0 = no end) */
    long end;
    /** Number of unbans */
    int unbans;

    /** Prefix color, prefix text, nick color and text color */
    int prefixColor;
    String prefix = "";
    int nickColor;
    int textColor;

    /** The status was not a number */
    boolean broken;

    /** Parse one field; a broken field gives defaults and throws no exception */
    static Rank parse(String s) {
        Rank r = new Rank();
        if (s == null || s.trim().isEmpty()) {
            return r;
        }
        // parts[0] is "status/end"; with three or more parts the last one is the unbans.
        String[] parts = s.trim().split("_");
        String[] status = parts[0].split("/");
        // A status that is not a number, or is negative, marks the rank broken with status 0.
        r.status = toInt(status.length > 0 ? status[0] : "", -1);
        r.end = status.length > 1 ? toLong(status[1]) : 0;
        if (r.status < 0) {
            r.broken = true;
            r.status = 0;
        }
        if (parts.length > 1) {
            // The middle is split by "/": the first is the prefix color, the last two the nick color and the text color,
            // and between them the prefix text (it may itself contain "/", then it is joined back)
            int first = s.indexOf('_');
            int last = s.lastIndexOf('_');
            // Taking the text between the first and the last "_" keeps a "_" in the prefix.
            // Example: "3/0_1/[A_B]/2/7_5" gives prefix "[A_B]", colors 1, 2 and 7, and 5 unbans.
            String mid = parts.length > 2 && last > first ? s.substring(first + 1, last) : parts[1];
            // Limit -1 keeps empty trailing pieces, so an empty color still counts as a piece.
            String[] p = mid.split("/", -1);
            // With fewer than 4 pieces the colors and the prefix keep their defaults.
            if (p.length >= 4) {
                r.prefixColor = toInt(p[0], 0);
                r.nickColor = toInt(p[p.length - 2], 0);
                r.textColor = toInt(p[p.length - 1], 0);
                StringBuilder text = new StringBuilder(p[1]);
                for (int i = 2; i < p.length - 2; i++) {
                    text.append('/').append(p[i]);
                }
                r.prefix = text.toString();
            }
            if (parts.length > 2) {
                r.unbans = toInt(parts[parts.length - 1], 0);
            }
        }
        return r;
    }

    /** Color code for the index, 'f' if out of range */
    static char color(int index) {
        return index >= 0 && index < COLORS.length ? COLORS[index] : 'f';
    }

    private static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
