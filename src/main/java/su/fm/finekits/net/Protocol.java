package su.fm.finekits.net;

/**
 * Только константы канала FineKits.
 */
public final class Protocol {

    /** Канал сообщений FineKits. */
    public static final String CHANNEL = "FineKits";

    /**
     * Kept apart from CLIENT_VERSION below; the two are separate numbers and need not match.
     */
    public static final int VERSION = 1;

    /** Каталог наборов. */
    public static final byte LIST = 1;

    /** Просьба забрать набор. */
    public static final byte CLAIM = 2;

    /** Исход claim. */
    public static final byte RESULT = 3;

    /** Картинка одного набора. */
    public static final byte ICON = 4;

    /** Запрос свежего каталога. */
    public static final byte REFRESH = 5;

    /** Версия клиента, с которой сервер считает данные совместимыми. */
    public static final int CLIENT_VERSION = 2;

    /** Потолок размера картинки в байтах. */
    public static final int MAX_ICON_BYTES = 30000;

    /** Причина отказа: нет доступа. */
    public static final int ACCESS = 1;

    /** Причина отказа: такого набора уже нет в каталоге. */
    public static final int GONE = 2;

    /**
     * Holds constants only, so it is never instantiated.
     */
    private Protocol() {}
}
