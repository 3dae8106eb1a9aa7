package su.fm.fineprofile.net;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;

import su.fm.finelib.net.Wire;

/**
 * Plugin-channel payload format.
 *
 * <p>The codec helpers live in {@link Wire}; this class fixes the channel name, the packet ids and
 * the flag and value constants. There is no per-packet schema. Each handler reads fields in the
 * order its packet was written, which is why a change on one side has to land on the other.</p>
 */
public final class Proto extends Wire {

    /** The registered channel name. */
    public static final String CHANNEL = "FineProfile";

    /**
     * Both readers stop after the version field when it differs from this, so a layout change must
     * raise it on both sides together.
     */
    public static final int VERSION = 1;

    // ---- client → server -----------------------------------------------------------------------

    public static final byte C_HELLO = 1;
    /**
     * Client and server ids overlap in value. The direction of the packet is what tells them
     * apart.
     */
    public static final byte C_PROFILE = 2;
    public static final byte C_TOPS = 3;

    // ---- server → client -----------------------------------------------------------------------

    public static final byte S_HELLO = 1;
    public static final byte S_PROFILE = 2;
    public static final byte S_TOPS = 3;
    public static final byte S_OPEN = 4;

    /** Which screen an open packet names. */
    public static final byte W_PROFILE = 0;
    /**
     * Carried by S_OPEN to name the screen to show.
     */
    public static final byte W_TOPS = 1;

    // ---- flags carried in the profile packet ---------------------------------------------------

    public static final int F_ON = 1;
    /** Database features are configured. */
    public static final int F_DB_SET = 2;
    /** The database is reachable right now. */
    public static final int F_DB_OK = 4;
    /**
     * Flags are single bits that can be combined. For example, 1 | 16 means on with leaderboards
     * enabled.
     */
    public static final int F_STALE = 8;
    /** The leaderboards feature is switched on. */
    public static final int F_TOPS = 16;

    // ---- rank sub-block states -----------------------------------------------------------------

    public static final byte R_NONE = 0;
    /**
     * These values are stored in ProfileState.rankState.
     */
    public static final byte R_ACTIVE = 1;
    public static final byte R_EXPIRED = 2;
    public static final byte R_FOREVER = 3;
    public static final byte R_GROUP = 4;
    public static final byte R_UNKNOWN = 5;

    // ---- row kinds -----------------------------------------------------------------------------

    public static final byte K_TEXT = 0;
    /**
     * These values are stored in ProfileState.Row.kind.
     */
    public static final byte K_DURATION = 1;
    public static final byte K_DURATION_LIVE = 2;
    public static final byte K_COIN = 3;
    public static final byte K_BAR = 4;
    public static final byte K_COUNTDOWN = 5;
    public static final byte K_NOTE = 6;

    // ---- icons ---------------------------------------------------------------------------------

    public static final byte I_CLOCK = 0;
    /**
     * These values are stored in ProfileState.Section.icon.
     */
    public static final byte I_COIN = 1;
    public static final byte I_FLAG = 2;
    public static final byte I_GAUGE = 3;
    public static final byte I_PERSON = 4;
    public static final byte I_INFO = 5;

    // ---- leaderboard value units ---------------------------------------------------------------

    public static final byte U_MONEY = 0;
    /**
     * These values are stored in TopsState.Board.unit.
     */
    public static final byte U_SECONDS = 1;

    /**
     * Constants and static helpers only, so the class is never instantiated.
     */
    private Proto() {
    }

    /** Decompress a packet with the read cap suited to this plugin. */
    public static ByteBuf unpack(ByteBuf in) throws DataFormatException {
        // The cap is 4 * 1024 * 1024 = 4,194,304 bytes.
        return unpack(in, 4 * 1024 * 1024);
    }
}
