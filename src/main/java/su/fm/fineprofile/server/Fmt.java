/*
 * Static helpers turning epoch millis, durations and money values into short Russian-labelled
 * profile text, and turning &-color codes into § codes. The date and time helpers share fixed
 * ROOT-locale patterns and take the zone from the caller. amount() holds the cents logic that
 * siteAmount() reuses, and group() adds the thousands spaces for amount() and hours().
 */
package su.fm.fineprofile.server;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Text formatting for the profile: dates and times, money, in-game colors. */
final class Fmt {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
    private static final DateTimeFormatter DAY_MONTH = DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT);

    private Fmt() {}

    /** Coarse remaining time: days and hours on long distances. */
    static String left(long ms) {
        // Negative input becomes 0 and time is cut to whole minutes. 90,061,000 ms is 1501 min: 1
        // day, 1 hour, 1 minute, printed "1 д 1 ч", because minutes are dropped once days show.
        long m = Math.max(0L, ms) / 60_000L;
        long d = m / 1440;
        long h = (m / 60) % 24;
        long min = m % 60;
        if (d > 0) return d + " д" + (h > 0 ? " " + h + " ч" : "");
        if (h > 0) return h + " ч" + (min > 0 ? " " + min + " мин" : "");
        return min > 0 ? min + " мин" : "меньше минуты";
    }

    static String dateTime(long ms, ZoneId zone, String label) {
        // A null or empty label adds nothing, not even the space.
        return DATE_TIME.format(Instant.ofEpochMilli(ms).atZone(zone)) + (label == null || label.isEmpty() ? "" : " " + label);
    }

    static String date(long ms, ZoneId zone) {
        return DATE.format(Instant.ofEpochMilli(ms).atZone(zone));
    }

    /** Short day-month form. */
    static String dayMonth(long ms, ZoneId zone) {
        return DAY_MONTH.format(Instant.ofEpochMilli(ms).atZone(zone));
    }

    /** Playtime in hours and minutes. */
    static String hours(long seconds) {
        long h = Math.max(0, seconds) / 3600;
        long m = Math.max(0, seconds) / 60 % 60;
        // 3725 s gives "1 ч 02 мин"; minutes are zero-padded only when hours are shown.
        return h > 0 ? group(h) + " ч " + (m < 10 ? "0" : "") + m + " мин" : m + " мин";
    }

    static String time(long ms, ZoneId zone) {
        return TIME.format(Instant.ofEpochMilli(ms).atZone(zone));
    }

    static String amount(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "?";
        boolean neg = v < 0;
        v = Math.abs(v);
        // integer cents, truncated; the small epsilon kills the floating-point fuzz
        long cents = (long) Math.floor(v * 100.0 + 1e-7);
        long whole = cents / 100;
        long frac = cents % 100;
        String w = group(whole);
        // Trailing zero dropped: 50 cents gives ",5", 5 cents ",05", none no fraction, so 1234.5
        // prints "1 234,5".
        String f = frac == 0 ? "" : (frac % 10 == 0 ? "," + (frac / 10) : "," + (frac < 10 ? "0" : "") + frac);
        return (neg ? "-" : "") + w + f;
    }

    static String siteAmount(String s) {
        if (s == null || s.trim().isEmpty()) return "0";
        try {
            double v = Double.parseDouble(s.trim().replace(',', '.'));
            // A comma works as the decimal point; the value is rounded to cents before amount()
            // truncates, and text that does not parse comes back trimmed.
            return amount(Math.round(v * 100.0) / 100.0);
        } catch (NumberFormatException e) {
            return s.trim();
        }
    }

    /** A space every three digits. */
    static String group(long n) {
        String s = Long.toString(n);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A space goes before each digit with a multiple of three digits left, so 1234567
            // becomes "1 234 567".
            if (i > 0 && (s.length() - i) % 3 == 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /** &-codes turned into section-sign color codes. */
    static String color(String s) {
        // Only 0-9, a-f, k-o and r, in either case, are converted; any other &-pair stays as
        // written.
        return s == null ? "" : s.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }
}
