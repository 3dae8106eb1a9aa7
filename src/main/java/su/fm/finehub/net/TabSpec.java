/*
 * Holds one tab's settings and encodes them in a fixed field order shared by write and read, which
 * HubNet.Tabs calls for each tab. A nullable Boolean goes out as a signed byte of -1, 0 or 1, and
 * an absent string as empty text. order is sent as a presence flag followed by an int that is
 * always written. read trims strings to their caps and filters owns entries while still consuming
 * every field, so the next spec starts at the right byte. hudCount and options travel in later
 * sections of the Tabs message.
 */
package su.fm.finehub.net;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One tab definition on the wire. Nullable fields mean "absent".
 */
public final class TabSpec {

    // Length and count caps.
    public static final int MAX_ID = 24;
    /**
     * Title, icon, tooltip, command and opener are trimmed to these lengths on read, not on write.
     */
    public static final int MAX_TITLE = 40;
    public static final int MAX_TIP = 160;
    public static final int MAX_ICON = 96;
    public static final int MAX_COMMAND = 120;
    public static final int MAX_OPENER = 160;
    /**
     * MAX_OWNS limits owns entries in both directions; MAX_OWN is a per-entry length, and a longer
     * entry is dropped on read rather than cut.
     */
    public static final int MAX_OWNS = 8;
    public static final int MAX_OWN = 96;

    public String id;
    public Boolean enabled;
    public Integer order;
    public String title;
    public String icon;
    public String tooltip;
    public String command;
    public String opener;
    public final List<String> owns = new ArrayList<>();
    public Boolean navKeys;
    /** Sent in {@link HubNet.Tabs}, not by write/read. */
    public Boolean hudCount;
    /** Per-tab UI options (keys from {@link #OPTION_KEYS}); sent in {@link HubNet.Tabs}, not by write/read. */
    public final Map<String, String> options = new LinkedHashMap<>();

    /** The allow-list — anything else on the wire is dropped. */
    public static final List<String> OPTION_KEYS =
            Arrays.asList("inventoryButton", "legacyWindow");
    public static final int MAX_OPTION = 64;

    /**
     * Accepts 1 to 24 characters made of lowercase letters, digits, underscore and hyphen:
     * "my-tab_2" passes, "My Tab" fails.
     */
    public static boolean validId(String id) {
        return id != null && !id.isEmpty() && id.length() <= MAX_ID && id.matches("[a-z0-9_\\-]+");
    }

    void write(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, id);
        buf.writeByte(tri(enabled));
        buf.writeBoolean(order != null);
        // The int is written even when absent so read can consume a fixed width; it reads back as
        // null because the flag is false.
        buf.writeInt(order == null ? 0 : order);
        str(buf, title);
        str(buf, icon);
        str(buf, tooltip);
        str(buf, command);
        str(buf, opener);
        // Only the first eight entries are sent, and the count byte matches the loop.
        buf.writeByte(Math.min(owns.size(), MAX_OWNS));
        for (int i = 0; i < owns.size() && i < MAX_OWNS; i++) {
            ByteBufUtils.writeUTF8String(buf, owns.get(i));
        }
        buf.writeByte(tri(navKeys));
    }

    static TabSpec read(ByteBuf buf) {
        TabSpec t = new TabSpec();
        t.id = ByteBufUtils.readUTF8String(buf);
        t.enabled = tri(buf.readByte());
        boolean hasOrder = buf.readBoolean();
        int order = buf.readInt();
        t.order = hasOrder ? order : null;
        t.title = cut(ByteBufUtils.readUTF8String(buf), MAX_TITLE);
        t.icon = cut(ByteBufUtils.readUTF8String(buf), MAX_ICON);
        t.tooltip = cut(ByteBufUtils.readUTF8String(buf), MAX_TIP);
        t.command = cut(ByteBufUtils.readUTF8String(buf), MAX_COMMAND);
        t.opener = cut(ByteBufUtils.readUTF8String(buf), MAX_OPENER);
        int n = buf.readByte();
        for (int i = 0; i < n; i++) {
            String o = ByteBufUtils.readUTF8String(buf); // always drained, kept or not
            // The slot index counts every drained entry, so an empty entry among the first eight
            // still uses up one of the eight slots.
            if (i < MAX_OWNS && !o.isEmpty() && o.length() <= MAX_OWN) {
                t.owns.add(o);
            }
        }
        t.navKeys = tri(buf.readByte());
        return t;
    }

    private static void str(ByteBuf buf, String s) {
        ByteBufUtils.writeUTF8String(buf, s == null ? "" : s);
    }

    /** null or empty string on the wire = absent. */
    private static String cut(String s, int max) {
        // An absent field is written as an empty string, so after a round trip absent and empty
        // are the same; a 50-character title comes back as its first 40.
        if (s == null || s.isEmpty()) {
            return null;
        }
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * null maps to -1, false to 0 and true to 1; the reader maps any negative value to null and
     * any positive value to true.
     */
    private static int tri(Boolean b) {
        return b == null ? -1 : (b ? 1 : 0);
    }

    private static Boolean tri(int v) {
        return v < 0 ? null : v > 0;
    }

    @Override
    public String toString() {
        return id;
    }
}
