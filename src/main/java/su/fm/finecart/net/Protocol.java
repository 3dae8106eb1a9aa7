/*
 * Holds the numbers that both sides of the FineCart channel must agree on: message codes for each
 * direction, record kinds and bit flags. Client and server codes reuse the same values, so a code
 * has meaning only together with its direction.
 */
package su.fm.finecart.net;

/** Числа, которыми сервер и клиент общаются. */
public final class Protocol {
    public static final String CHANNEL = "FineCart";
    public static final int VERSION = 5;

    // от клиента к серверу
    public static final byte C_HELLO = 1;
    public static final byte C_LIST = 2;
    public static final byte C_GET = 3;
    public static final byte C_ALL = 4;
    public static final byte C_BALANCE = 5;

    // от сервера к клиенту
    public static final byte S_COUNT = 1;
    public static final byte S_LIST = 2;
    public static final byte S_RESULT = 3;
    public static final byte S_BALANCE = 4;
    public static final byte S_OPEN = 5;
    public static final byte S_ERROR = 6;

    // виды записей
    public static final byte ITEM = 0;
    public static final byte MONEY = 1;
    public static final byte PERM_GROUP = 2;
    public static final byte PERM = 3;
    public static final byte REGION_OWNER = 4;
    public static final byte REGION_MEMBER = 5;
    public static final byte UNKNOWN = 6;

    // флаги
    public static final int CAN_GET = 1;
    /**
     * CAN_GET, HAS_BALANCE and CUT are separate bits (1, 2, 4), so they can be combined: CAN_GET |
     * CUT = 5.
     */
    public static final int HAS_BALANCE = 2;
    public static final int CUT = 4;
    /**
     * IN_REWARDS has the same value as CAN_GET, so the two cannot be told apart inside one mask.
     */
    public static final int IN_REWARDS = 1;

    private Protocol() {}
}
