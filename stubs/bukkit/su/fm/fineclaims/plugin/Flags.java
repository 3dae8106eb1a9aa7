// Stand-in for the WorldGuard flags that the FineClaims plugin offers on claims: their types, allowed values and
// default groups, and the check of a value before it is set.
package su.fm.fineclaims.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class Flags {
    /** Type codes of the client's FlagData. */
    static final int STATE = 0, BOOLEAN = 1, STRING = 2, INTEGER = 3, ENUM = 5, SET_ENUM = 6, LOCATION = 8;

    static final class Flag {
        final String name;
        final int type;
        /** Default group ("" for a flag without one). */
        final String group;
        final boolean staffOnly;
        final List<String> values;

        Flag(String name, int type, String group, boolean staffOnly, String... values) {
            this.name = name;
            this.type = type;
            this.group = group;
            this.staffOnly = staffOnly;
            this.values = Arrays.asList(values);
        }
    }

    static final List<Flag> ALL = Arrays.asList(
            new Flag("pvp", STATE, "", false),
            new Flag("use", STATE, "non_members", false),
            new Flag("chest-access", STATE, "non_members", false),
            new Flag("mob-spawning", STATE, "", false),
            new Flag("tnt", STATE, "", false),
            new Flag("notify-enter", BOOLEAN, "", false),
            new Flag("greeting", STRING, "all", false),
            new Flag("heal-amount", INTEGER, "", false),
            new Flag("game-mode", ENUM, "", true, "SURVIVAL", "CREATIVE", "ADVENTURE"),
            new Flag("deny-spawn", SET_ENUM, "", false, "CREEPER", "ENDERMAN", "SKELETON", "SPIDER", "ZOMBIE"),
            new Flag("teleport", LOCATION, "members", false));

    private Flags() {
    }

    static Flag get(String name) {
        for (Flag f : ALL) if (f.name.equals(name)) return f;
        return null;
    }

    /** The value as stored, or null when the flag does not take it. */
    static String check(Flag f, String value, String here) {
        String v = value.trim();
        switch (f.type) {
            case STATE:
                return v.equals("allow") || v.equals("deny") ? v : null;
            case BOOLEAN:
                return v.equals("true") || v.equals("false") ? v : null;
            case INTEGER:
                try {
                    return String.valueOf(Integer.parseInt(v));
                } catch (NumberFormatException e) {
                    return null;
                }
            case ENUM:
                return f.values.contains(v.toUpperCase(Locale.ROOT)) ? v.toUpperCase(Locale.ROOT) : null;
            case SET_ENUM: {
                StringBuilder b = new StringBuilder();
                for (String s : v.split(",")) {
                    String u = s.trim().toUpperCase(Locale.ROOT);
                    if (!f.values.contains(u)) return null;
                    b.append(b.length() == 0 ? "" : ",").append(u);
                }
                return b.toString();
            }
            case LOCATION:
                return v.equals("here") ? here : null;
            default:
                return value.replace("\\n", "\n");
        }
    }
}
