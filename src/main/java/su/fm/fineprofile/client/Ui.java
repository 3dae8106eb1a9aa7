/*
 * Extends finelib's drawing helpers with the profile windows' icons, a section icon chosen by the
 * server's byte code, text forms of times and amounts, and the coin picture named by
 * ClientConfig.coin. Times arrive as milliseconds for countdown and as seconds for hours, and both
 * clamp negatives to zero.
 */
package su.fm.fineprofile.client;

import su.fm.finelib.client.PriceDraw;
import su.fm.finelib.price.Fmt;
import su.fm.fineprofile.net.Proto;

/**
 * The drawing helpers of the profile windows: finelib's, plus the icons of the windows and of the
 * sections, the forms of times and amounts, and the coin.
 */
final class Ui extends su.fm.finelib.client.Ui {

    /**
     * Only static members; no instances.
     */
    private Ui() {
    }

    /*
     * The pictures of these icons are not in the tree; each is a blank placeholder of its size, so
     * the icon takes its place and draws nothing.
     */
    /** The person of the profile window, seven by seven. */
    static final String[] PERSON = {".......", ".......", ".......", ".......", ".......", ".......", "......."};
    /** The cup of the tops window, seven by seven. */
    static final String[] CUP = {".......", ".......", ".......", ".......", ".......", ".......", "......."};
    /** The "i" before a board's explanation, five by seven. */
    static final String[] INFO = {".....", ".....", ".....", ".....", ".....", ".....", "....."};
    /** The section icons of the clock, the coin, the flag and the gauge, seven by seven. */
    private static final String[] CLOCK = {".......", ".......", ".......", ".......", ".......", ".......", "......."};
    /**
     * Private like CLOCK: these are reached only through sectionIcon.
     */
    private static final String[] COIN = {".......", ".......", ".......", ".......", ".......", ".......", "......."};
    private static final String[] FLAG = {".......", ".......", ".......", ".......", ".......", ".......", "......."};
    private static final String[] GAUGE = {".......", ".......", ".......", ".......", ".......", ".......", "......."};

    /** The icon of a section by the server's number (Proto.I_*); an unknown number gets the info icon. */
    static String[] sectionIcon(byte icon) {
        // The case labels need Proto.I_* to be compile-time constants that fit a byte.
        switch (icon) {
            case Proto.I_CLOCK: return CLOCK;
            case Proto.I_COIN: return COIN;
            case Proto.I_FLAG: return FLAG;
            case Proto.I_GAUGE: return GAUGE;
            case Proto.I_PERSON: return PERSON;
            default: return INFO;
        }
    }

    /** The time left, ticking: "3 д 04:05:06", under a day "04:05:06"; nothing left is "00:00:00". */
    static String countdown(long ms) {
        // Sub-second remainders drop, so 999 ms gives "00:00:00". Example 273906000 ms: s =
        // 273906, d = 3, hours 76 % 24 = 4, minutes 4565 % 60 = 5, seconds 6.
        long s = Math.max(0L, ms) / 1000L;
        long d = s / 86400L;
        // Hours are taken modulo 24 because whole days are shown separately.
        String clock = two(s / 3600L % 24L) + ":" + two(s / 60L % 60L) + ":" + two(s % 60L);
        return d > 0 ? d + " д " + clock : clock;
    }

    /** Playtime from seconds: 3725 is "1 ч 02 мин", under an hour only the minutes. */
    static String hours(long s) {
        long h = Math.max(0L, s) / 3600L;
        // Minutes are counted within the hour, so 3599 s gives h 0 and "59 мин". Minutes alone are
        // not padded: 300 s gives "5 мин".
        long m = Math.max(0L, s) / 60L % 60L;
        return h > 0 ? Fmt.nice(h) + " ч " + two(m) + " мин" : m + " мин";
    }

    /** An amount with a space every three digits and at most two decimals after a comma: 1234.5 is "1 234,5". */
    static String money(double v) {
        return Fmt.nice(v);
    }

    /** Two digits at least: 5 is "05". */
    static String two(long v) {
        // Only 0 to 9 get the zero; 123 stays "123" and -5 stays "-5".
        return v >= 0 && v < 10 ? "0" + v : String.valueOf(v);
    }

    /** The coin picture of ClientConfig.coin is in the loaded resources; without it amounts carry the word. */
    static boolean hasCoin() {
        return PriceDraw.picture(ClientConfig.coin);
    }

    /** The coin picture in a square of {@code size} at (x, y). */
    static void coin(int x, int y, int size) {
        PriceDraw.coin(ClientConfig.coin, null, x, y, size);
    }
}
