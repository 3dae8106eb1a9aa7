package su.fm.customboxes.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import su.fm.customboxes.LimitText;
import su.fm.customboxes.net.LimitsInfo;

/** The remaining attempts for the open screen, from {@link su.fm.customboxes.net.LimitsInfo}.
 * The numbers come from the server, the client does not count them itself. */
public final class ClientLimits {

    /** Attempts left per box type. */
    private static final Map<String, Integer> LEFT = new HashMap<String, Integer>();

    private static String tooltip = "";

    /** The client time (ms) at which the limits reset. */
    private static long resetAt;

    private ClientLimits() {}

    static void set(LimitsInfo info) {
        LEFT.clear();
        // names and lefts are parallel lists matched by index; lefts must be at least as long as
        // names. Earlier entries are replaced, not merged.
        for (int i = 0; i < info.names.size(); i++) LEFT.put(info.names.get(i), info.lefts.get(i));
        tooltip = info.tooltip;
        // The server sends a duration, so it is pinned to the client clock here, and clock skew
        // between the machines does not matter.
        resetAt = Minecraft.func_71386_F() + info.msToReset;
    }

    /**
     * resetAt is left as is, which is harmless: with no entries line returns null.
     */
    static void clear() {
        LEFT.clear();
        tooltip = "";
    }

    /** The row with the remaining attempts, or null, if there is no limit for this type. */
    public static String line(String type, String itemname) {
        Integer left = LEFT.get(type);
        // A missing or negative count, or an empty tooltip, means no row.
        if (left == null || left < 0 || tooltip.isEmpty()) return null;
        // The time left becomes negative once resetAt has passed.
        return LimitText.fill(tooltip, left, 0, 0, itemname,
                resetAt - Minecraft.func_71386_F());
    }
}
