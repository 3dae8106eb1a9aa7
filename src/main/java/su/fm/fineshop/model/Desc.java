/*
 * Prepares lot descriptions. clean turns input into stored text with &-codes and limits, plain
 * strips codes for search, and lines with formatted turns stored text into display lines with
 * Minecraft § codes.
 */
package su.fm.fineshop.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Описание лота: хранится с &-кодами цвета, по строкам через \n
 */
public final class Desc {

    private Desc() {}

    /** текст для shop.json: не длиннее maxChars знаков и maxLines строк; 0 знаков - без описания */
    public static String clean(String text, int maxChars, int maxLines) {
        // A null text, or a maxChars of zero or less, yields "".
        if (text == null || maxChars <= 0) return "";
        // Line breaks become \n, and the section sign becomes & as in the names, so the stored text
        // carries only &-codes.
        String s = text.replace("\r\n", "\n").replace('\r', '\n').replace('\u00A7', '&');
        List<String> out = new ArrayList<String>();
        // The -1 limit keeps trailing empty pieces, which are removed below, and a maxLines of 0
        // or less keeps no line. Example: "a \r\nb\n\n" splits into "a ", "b", "", "", which trim
        // to "a", "b", "", "" and end as "a\nb".
        for (String line : s.split("\n", -1)) {
            if (out.size() >= maxLines) break;
            // Other control characters are dropped, and trailing spaces of a line go.
            out.add(line.replaceAll("[\\p{Cntrl}]", "").replaceAll("\\s+$", ""));
        }
        // Blank lines at the end carry nothing.
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
        String joined = String.join("\n", out);
        // Lines are limited before characters, so the cut counts the \n separators too.
        return joined.length() > maxChars ? joined.substring(0, maxChars) : joined;
    }

    /** без кодов цвета: для поиска */
    public static String plain(String text) {
        // Matches both § and & codes in either case, e.g. "&AHi" gives "Hi".
        return text == null ? "" : text.replaceAll("(?i)[\u00A7&][0-9a-fk-or]", "");
    }

    /** строки для показа, с кодами цвета; пустые строки остаются */
    public static List<String> lines(String text) {
        List<String> out = new ArrayList<String>();
        if (text == null || text.isEmpty()) return out;
        // Each line is formatted alone, so a code lasts to the end of its line.
        for (String line : text.split("\n", -1)) out.add(formatted(line));
        return out;
    }

    /** &-коды в коды Minecraft (§) */
    public static String formatted(String text) {
        return text == null ? "" : text.replaceAll("(?i)&([0-9a-fk-or])", "\u00A7$1");
    }
}
