/*
 * Holds one claim's flags as received: type codes for each entry, group names, and per-entry
 * value, inherited value and value list.
 */
package su.fm.fineclaims.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Флаги одной земли, как их прислал сервер.
 */
public final class FlagData {

    /**
     * Type codes stored in Entry.type.
     */
    public static final byte STATE = 0;
    public static final byte BOOLEAN = 1;
    public static final byte STRING = 2;
    public static final byte INTEGER = 3;
    public static final byte DOUBLE = 4;
    public static final byte ENUM = 5;
    public static final byte SET_ENUM = 6;
    public static final byte SET_STRING = 7;
    public static final byte LOCATION = 8;
    public static final byte OTHER = 9;

    /** Имена групп игроков для флагов с группой */
    public static final String[] GROUPS = {"", "all", "members", "owners", "non_members", "non_owners", "none"};

    public static final class Entry {
        public String name;
        public byte type;
        public boolean editable;
        public boolean mixed;
        public boolean hasGroup;
        /**
         * Empty by default, the same as GROUPS[0].
         */
        public String group = "";
        public String defaultGroup = "";
        public String value;
        public String inherited;
        public final List<String> values = new ArrayList<>();
    }

    public int scope;
    public int chunks;
    public boolean canEdit;
    public final List<Entry> entries = new ArrayList<>();

    /** Когда пришло */
    public long receivedAt;
}
