package su.fm.finemail.net;

import su.fm.finelib.net.Wire;

/**
 * The wire layout, one for both sides: channel, packet ids and flags.
 */
public final class Proto extends Wire {

    /**
     * Must be the same string on client and server.
     */
    public static final String CHANNEL = "FineMail";

    /** The protocol version both sides must agree on. */
    public static final int VERSION = 1;

    // client -> server

    public static final byte C_HELLO = 1;
    /** Request the state, the client opens the box. */
    public static final byte C_STATE = 2;
    /** Reading one letter. */
    public static final byte C_READ = 3;
    public static final byte C_SEND = 4;
    public static final byte C_DELETE = 5;
    public static final byte C_DELETE_READ = 6;

    // server -> client

    public static final byte S_HELLO = 1;
    /**
     * Ids are per direction: 2 is C_STATE from the client and S_STATE from the server.
     */
    public static final byte S_STATE = 2;
    /** Unread count for the settings-menu badge. */
    public static final byte S_COUNT = 3;
    /** What happened to a send. */
    public static final byte S_RESULT = 4;
    /** The server tells the client to open the box. */
    public static final byte S_OPEN = 5;

    /** Box of a letter: the inbox. */
    public static final byte INBOX = 0;
    /** The sent box. */
    public static final byte SENT = 1;

    // hello flags

    public static final int H_ON = 1;
    /**
     * Hello flags are bits and combine, e.g. H_ON | H_HIDE is 3.
     */
    public static final int H_HIDE = 2;

    // state flags

    /** The mail is on at all. */
    public static final int F_ON = 1;
    /**
     * Each state flag is its own bit, tested with State.may; F_ON is bit 0.
     */
    public static final int F_READ = 1 << 1;
    public static final int F_SEND = 1 << 2;
    public static final int F_ESSENTIALS = 1 << 3;
    public static final int F_CARDS = 1 << 4;
    public static final int F_MUTED = 1 << 5;

    // letter flags

    public static final int L_READ = 1;
    /**
     * These travel as one unsigned byte, so at most 8 letter flags fit.
     */
    public static final int L_SUBJECT = 1 << 1;
    /** From the server and not from a player. */
    public static final int L_SERVER = 1 << 2;

    private Proto() {
    }
}
