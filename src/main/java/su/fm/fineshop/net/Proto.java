/*
 * Constants for the network channel: its name, the protocol version and one-byte packet codes.
 * Client and server codes are numbered separately, so the same number means different packets in
 * each direction; for example, 1 is both C_HELLO and S_HELLO.
 */
package su.fm.fineshop.net;

import su.fm.finelib.net.Wire;

/**
 * Протокол FineShop: канал, версия и коды пакетов.
 */
public final class Proto extends Wire {
    public static final String CHANNEL = "FineShop";
    public static final int VERSION = 1;

    // клиент -> сервер
    public static final byte C_HELLO = 1;
    public static final byte C_OPEN = 2;
    public static final byte C_CLOSE = 3;
    public static final byte C_WALLET = 4;
    public static final byte C_BUY = 5;
    public static final byte C_ADMIN = 6;
    public static final byte C_HISTORY = 7;

    // сервер -> клиент
    public static final byte S_HELLO = 1;
    public static final byte S_STATE = 2;
    public static final byte S_WALLET = 3;
    public static final byte S_RESULT = 4;
    public static final byte S_OPEN = 5;
    public static final byte S_HISTORY = 6;

    private Proto() {}
}
