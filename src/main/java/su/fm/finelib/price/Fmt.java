/*
 * Formats BigDecimal amounts as text, parses amounts typed by users, and picks a word form from a
 * count.
 */
package su.fm.finelib.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Fmt {

    private Fmt() {}

    public static String plain(BigDecimal v) {
        if (v == null) return "0";
        if (v.signum() == 0) return "0";
        return v.stripTrailingZeros().toPlainString();
    }

    public static String nice(BigDecimal v) {
        if (v == null) return "0";
        // The value is cut to two decimals, not rounded, then the sign is put back at the end.
        BigDecimal a = v.abs().setScale(2, RoundingMode.DOWN);
        String s = a.stripTrailingZeros().toPlainString();
        String whole = s;
        String frac = "";
        int dot = s.indexOf('.');
        if (dot >= 0) {
            whole = s.substring(0, dot);
            frac = "," + s.substring(dot + 1);
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            // A space goes before each group of three digits from the right: -1234567.899 becomes
            // "-1 234 567,89".
            if (i > 0 && (whole.length() - i) % 3 == 0) b.append(' ');
            b.append(whole.charAt(i));
        }
        return (v.signum() < 0 ? "-" : "") + b + frac;
    }

    public static String nice(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "?";
        return nice(BigDecimal.valueOf(v));
    }

    public static BigDecimal amount(String s) {
        if (s == null) return null;
        // A comma is read as the decimal point and spaces are dropped, so "1 000,5" parses as
        // 1000.5.
        s = s.trim().replace(',', '.').replace(" ", "");
        // Up to 12 integer digits and at most 2 decimals; a sign, an exponent or a third decimal
        // gives null.
        if (s.isEmpty() || !s.matches("\\d{1,12}(\\.\\d{1,2})?")) return null;
        BigDecimal v = new BigDecimal(s);
        // Zero gives null as well, so any value returned is positive.
        return v.signum() > 0 ? v : null;
    }

    public static String plural(long n, String one, String few, String many) {
        // Using the last two digits: 1 and 21 take one, 2 to 4 and 22 take few, 11 to 14, 0 and 5
        // to 9 take many.
        long m = Math.abs(n) % 100;
        long d = m % 10;
        if (m >= 11 && m <= 14) return many;
        return d == 1 ? one : d >= 2 && d <= 4 ? few : many;
    }
}
