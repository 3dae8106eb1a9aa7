/*
 * Holds the constants that server and client exchange over one named channel: packet types, action
 * codes, feature bits, rights masks and per-entry flags. Action codes are single bytes grouped by
 * number range: warps 1 to 13, homes 20 to 27, player requests 40 to 46, and back at 50. Each mask
 * constant is a distinct power of two, so several are OR-ed into one int and tested with AND. For
 * example, the auto-accept block writes AU_ON together with whichever of AU_TEAMS, AU_MATES,
 * AU_HERE and AU_HERE_ALLOWED apply as a single int. The encoders called through Proto, such as
 * varint and strs, are not declared here and so come from Wire.
 */
package su.fm.fineteleport.net;

import su.fm.finelib.net.Wire;

/** Wire constants shared by server and client.
 *  Keep {@link #CHANNEL} and the values stable, or the two sides no longer understand each other. */
public final class Proto extends Wire {
    /**
     * The private constructor means the class only holds constants and is never instantiated.
     */
    private Proto() { }

    public static final String CHANNEL = "FineTP";
    /** Protocol version. */
    public static final int VERSION = 1;

    // Packet type
    public static final byte STATE = 1;
    /**
     * Packet type codes reuse numbers from the action codes (STATE and W_GO are both 1), so a
     * byte's meaning depends on where it sits in the packet.
     */
    public static final byte ACTION = 2;
    public static final byte RESULT = 3;

    // Warp actions
    public static final byte W_GO = 1;
    public static final byte W_CREATE = 2;
    public static final byte W_DELETE = 3;
    public static final byte W_PUBLIC = 4;
    public static final byte W_WELCOME = 5;
    public static final byte W_INVITE = 6;
    public static final byte W_UNINVITE = 7;
    public static final byte W_UPDATE = 8;
    public static final byte W_GIVE = 9;
    public static final byte W_ACCEPT = 10;
    public static final byte W_POINT = 11;
    public static final byte W_SEND = 12;
    public static final byte FAVORITE = 13;

    // Home actions
    public static final byte H_GO = 20;
    public static final byte H_SET = 21;
    public static final byte H_DELETE = 22;
    public static final byte H_PUBLIC = 23;
    public static final byte H_INVITE = 24;
    public static final byte H_UNINVITE = 25;
    public static final byte H_POINT = 26;
    public static final byte H_CLEAR = 27;

    /**
     * EXTRA, at 30, falls in the gap between the home range (20 to 27) and the player request
     * range (40 to 46).
     */
    public static final byte EXTRA = 30;
    // Player request actions
    public static final byte P_TPA = 40;
    public static final byte P_TPAHERE = 41;
    public static final byte P_ACCEPT = 42;
    public static final byte P_DENY = 43;
    public static final byte P_TOGGLE = 44;
    public static final byte P_TPAALL = 45;
    public static final byte P_AUTO = 46;
    /**
     * B_BACK stands alone at 50, so it cannot be mistaken for any player request code.
     */
    public static final byte B_BACK = 50;

    /**
     * These are bits 1, 2 and 4, so they combine; for example, 1|2|4 = 7 sets all three.
     */
    public static final int A_ON = 1;
    public static final int A_DIRECT = 2;
    public static final int A_FORCE = 4;

    // Feature bits
    public static final int S_WARPS = 1;
    /**
     * The feature bits fit in the low byte: S_HOME_ECONOMY is 1 << 7 = 128, so all eight set
     * together give 255.
     */
    public static final int S_HOMES = 1 << 1;
    public static final int S_WARP_LIST = 1 << 2;
    public static final int S_LIMITS = 1 << 3;
    public static final int S_TIMERS = 1 << 4;
    public static final int S_ECONOMY = 1 << 5;
    public static final int S_HOME_TIMERS = 1 << 6;
    public static final int S_HOME_ECONOMY = 1 << 7;

    // Warp rights bitmask
    public static final int W_R_WARP = 1;
    /**
     * Warp rights use bits 0 to 22, with W_R_ASSETS = 1 << 22 = 4194304. A new right takes bit 23
     * or higher, and must stay below 1 << 31, which is the int's sign bit.
     */
    public static final int W_R_LIST = 1 << 1;
    public static final int W_R_COMPASS = 1 << 2;
    public static final int W_R_CREATE_PRIVATE = 1 << 3;
    public static final int W_R_CREATE_PUBLIC = 1 << 4;
    public static final int W_R_DELETE = 1 << 5;
    public static final int W_R_UPDATE = 1 << 6;
    public static final int W_R_WELCOME = 1 << 7;
    public static final int W_R_GIVE = 1 << 8;
    public static final int W_R_GIVE_DIRECT = 1 << 9;
    public static final int W_R_GIVE_FORCE = 1 << 10;
    public static final int W_R_ACCEPT = 1 << 11;
    public static final int W_R_INVITE = 1 << 12;
    public static final int W_R_INVITE_GROUP = 1 << 13;
    public static final int W_R_UNINVITE = 1 << 14;
    public static final int W_R_UNINVITE_GROUP = 1 << 15;
    public static final int W_R_PRIVATE = 1 << 16;
    public static final int W_R_PUBLIC = 1 << 17;
    public static final int W_R_ACCESS_ALL = 1 << 18;
    public static final int W_R_MODIFY_ALL = 1 << 19;
    public static final int W_R_WARP_OTHERS = 1 << 20;
    public static final int W_R_INFO = 1 << 21;
    public static final int W_R_ASSETS = 1 << 22;

    // Per-warp flags
    public static final int WF_PUBLIC = 1;
    /**
     * Per-warp flags use bits 0 to 6, so a warp with every flag set reads 127.
     */
    public static final int WF_MINE = 1 << 1;
    public static final int WF_INVITED = 1 << 2;
    public static final int WF_GROUP = 1 << 3;
    public static final int WF_MODIFY = 1 << 4;
    public static final int WF_FAVORITE = 1 << 5;
    public static final int WF_SAME_WORLD = 1 << 6;

    // Home rights bitmask
    public static final int H_R_HOME = 1;
    /**
     * Home rights use bits 0 to 14; H_R_BED_ONLY = 1 << 14 = 16384 is the highest.
     */
    public static final int H_R_SET = 1 << 1;
    public static final int H_R_DELETE = 1 << 2;
    public static final int H_R_LIST = 1 << 3;
    public static final int H_R_OTHERS = 1 << 4;
    public static final int H_R_INVITE = 1 << 5;
    public static final int H_R_UNINVITE = 1 << 6;
    public static final int H_R_PUBLIC = 1 << 7;
    public static final int H_R_PRIVATE = 1 << 8;
    public static final int H_R_ANY = 1 << 9;
    public static final int H_R_CLEAR = 1 << 10;
    public static final int H_R_LIST_ALL = 1 << 11;
    public static final int H_R_COMPASS = 1 << 12;
    public static final int H_R_SET_ALLOWED = 1 << 13;
    public static final int H_R_BED_ONLY = 1 << 14;

    // Per-home flags
    public static final int HF_PUBLIC = 1;
    /**
     * Home flags have their own numbering: HF_INVITED is 1 << 1, while WF_INVITED is 1 << 2. A
     * home's flags must therefore be tested with the HF_ constants, never the WF_ ones.
     */
    public static final int HF_INVITED = 1 << 1;
    public static final int HF_FAVORITE = 1 << 2;
    public static final int HF_ADMIN = 1 << 3;
    public static final int HF_COORDS = 1 << 4;
    public static final int HF_SAME_WORLD = 1 << 5;

    // Player request feature bits
    public static final int S_P_ON = 1;
    /**
     * Only two bits are used here, so the combined value ranges from 0 to 3.
     */
    public static final int S_P_CARDS = 1 << 1;

    // Player rights bitmask
    public static final int P_R_TPA = 1;
    /**
     * Player rights use bits 0 to 5; granting all six gives 63.
     */
    public static final int P_R_TPAHERE = 1 << 1;
    public static final int P_R_ACCEPT = 1 << 2;
    public static final int P_R_DENY = 1 << 3;
    public static final int P_R_TOGGLE = 1 << 4;
    public static final int P_R_TPAALL = 1 << 5;

    // Per-player request flags
    public static final int PF_ACCEPTS = 1;
    /**
     * PF_OUT and PF_OUT_HERE are separate bits, so both can be set at once;
     * PF_IN|PF_OUT|PF_OUT_HERE = 14.
     */
    public static final int PF_IN = 1 << 1;
    public static final int PF_OUT = 1 << 2;
    public static final int PF_OUT_HERE = 1 << 3;

    // Back state bitmask
    public static final int B_ON = 1;
    /**
     * These are back state bits 0 to 4; for example, B_ON|B_HAS = 3.
     */
    public static final int B_HAS = 1 << 1;
    public static final int B_DEATH = 1 << 2;
    public static final int B_RIGHT = 1 << 3;
    public static final int B_ONDEATH = 1 << 4;

    // Auto-accept flags
    /** auto-accept is on */
    public static final int AU_ON = 1;
    /** teams integration found - the mates route is live */
    public static final int AU_TEAMS = 1 << 1;
    /** auto-accept your team mates' /tpa */
    public static final int AU_MATES = 1 << 2;
    /** auto-accept /tpahere */
    public static final int AU_HERE = 1 << 3;
    /** /tpahere auto-accept allowed on the server */
    public static final int AU_HERE_ALLOWED = 1 << 4;
}
