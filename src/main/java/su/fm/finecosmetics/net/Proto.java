package su.fm.finecosmetics.net;

import su.fm.finelib.net.Wire;

/**
 * Message ids and flags of the FineCosmetics channel.
 */
public final class Proto extends Wire {

    public static final String CHANNEL = "FineCosmetics";
    /** Protocol version. */
    public static final int VERSION = 1;

    // client -> server
    public static final byte C_HELLO  = 1;
    public static final byte C_OPEN   = 2;
    public static final byte C_CLOSE  = 3;
    public static final byte C_WALLET = 4;
    public static final byte C_BUY    = 5;
    public static final byte C_CAPE   = 6;
    public static final byte C_ADMIN  = 7;

    /** Flag in S_HELLO: the model list is sent in its long form. */
    public static final int FLAG_LONG_LIST = 1;

    // server -> client
    public static final byte S_HELLO  = 1;
    /**
     * Server ids reuse the client numbers (S_HELLO and C_HELLO are both 1), so an id only has
     * meaning together with the direction it travels.
     */
    public static final byte S_STATE  = 2;
    public static final byte S_WALLET = 3;
    public static final byte S_RESULT = 4;
    public static final byte S_LOOKS  = 5;
    public static final byte S_ADMIN  = 6;
    public static final byte S_DESCS  = 7;

    /**
     * Holds only constants, so it is never instantiated.
     */
    private Proto() {}
}
