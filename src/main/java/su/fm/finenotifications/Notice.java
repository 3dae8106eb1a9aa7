/*
 * Models one on-screen notification: a kind, a display time clamped to 1–600 seconds, an optional
 * title and icon, and text capped at 512 characters. Kind maps a letter or alias to a letter, an
 * ARGB color and a default title, and falls back to INFO for anything else. Every path ends in the
 * five-argument constructor, which normalizes the fields. parse reads free-form command text,
 * decode reads the compact letter:seconds:text line that encode writes, and only parse and that
 * constructor keep a title or icon.
 */
package su.fm.finenotifications;

import java.util.Locale;

public final class Notice {

    public enum Kind {
        WARNING("W", -1548228, "Объявление", "warning", "announce", "announcement", "внимание", "объявление"),
        INFO("I", -12934936, "Информация", "info", "information", "информация", "инфо"),
        SERVER("B", -7705360, "Сервер", "server", "сервер"),
        SALE("S", -2056160, "Бонусы", "sale", "bonus", "bonuses", "акция", "бонус", "бонусы"),
        SUCCESS("G", -11745430, "Готово", "success", "done", "готово");

        public final String letter;
        public final int color; // ARGB
        public final String title;
        /**
         * Lowercase aliases that of compares exactly, after it has trimmed and lowercased the
         * input.
         */
        private final String[] names;

        Kind(String letter, int color, String title, String... names) {
            this.letter = letter;
            this.color = color;
            this.title = title;
            this.names = names;
        }

        /**
         * Checks the kinds in declaration order, first the letter ignoring case and then each
         * alias. For example " Bonus " becomes "bonus" and gives SALE, and "b" gives SERVER. Null,
         * empty or unknown input yields INFO, so the result is never null.
         */
        public static Kind of(String name) {
            String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
            for (Kind kind : values()) {
                if (kind.letter.equalsIgnoreCase(n)) return kind;
                for (String other : kind.names) if (other.equals(n)) return kind;
            }
            return INFO;
        }
    }

    public static final int MIN_SECONDS = 1;
    public static final int MAX_SECONDS = 600;
    public static final int DEFAULT_SECONDS = 10;
    public static final int MAX_TEXT = 512;
    public static final int MAX_TITLE = 96;

    public final Kind kind;
    public final int seconds;
    /** Заголовок из title=<…> (null = заголовок типа). */
    public final String title;
    /** Иконка из icon=<…> (null = значок типа). */
    public final String icon;
    public final String text;

    public Notice(Kind kind, int seconds, String text) {
        this(kind, seconds, null, null, text);
    }

    public Notice(Kind kind, int seconds, String title, String icon, String text) {
        this.kind = kind;
        // Out-of-range times are clamped, not rejected: 0 becomes 1 and 900 becomes 600.
        this.seconds = Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, seconds));
        // A blank title or icon becomes null, so shownTitle and plain only need a null test. The
        // icon is cut to 128 characters.
        this.title = blankNull(title, MAX_TITLE);
        this.icon = blankNull(icon, 128);
        // Null text becomes empty rather than null. The text is trimmed before the 512-character
        // cut.
        String t = text == null ? "" : text.trim();
        this.text = t.length() > MAX_TEXT ? t.substring(0, MAX_TEXT) : t;
    }

    private static String blankNull(String s, int max) {
        if (s == null || s.trim().isEmpty()) return null;
        s = s.trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    public String shownTitle() {
        return title != null ? title : kind.title;
    }

    /** Уведомление без своего заголовка и иконки. */
    public boolean plain() {
        return title == null && icon == null;
    }

    // Строковая форма без заголовка и иконки.

    /** letter:seconds:text — текст может содержать ':', split ограничен тремя частями. */
    public String encode() {
        // Title and icon are not written, so decode(encode()) gives a plain notice with the same
        // kind, seconds and text.
        return kind.letter + ":" + seconds + ":" + text;
    }

    public static Notice decode(String line) {
        if (line == null) return null;
        // A limit of 3 keeps later colons inside the text: "W:5:a:b" gives WARNING, 5 seconds and
        // text "a:b". An unknown letter becomes INFO through Kind.of, and a non-numeric time
        // returns null.
        String[] parts = line.split(":", 3);
        if (parts.length < 3) return null;
        try {
            return new Notice(Kind.of(parts[0]), Integer.parseInt(parts[1].trim()), parts[2]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Свободная форма «время? метаданные? текст…».

    /**
     * Разбирает остаток команды: необязательное число-время, метаданные title=/icon=/time=
     * (значение с пробелами берётся в кавычки) и текст. Если seconds == null и время
     * не указано, берётся DEFAULT_SECONDS. Возвращает null, если текста нет.
     */
    public static Notice parse(Kind kind, Integer seconds, String rest) {
        String s = rest == null ? "" : rest.trim();
        String title = null, icon = null;
        int i = 0;
        boolean first = true;
        // Consumes leading tokens until one is neither a time nor a known key. For example, 30
        // title="Big news" Hello world sets seconds to 30 and the title to Big news, and leaves
        // the text "Hello world".
        while (i < s.length()) {
            while (i < s.length() && s.charAt(i) == ' ') i++;
            int ws = s.indexOf(' ', i);
            int wordEnd = ws < 0 ? s.length() : ws;
            String word = s.substring(i, wordEnd);
            // первое слово из голых цифр — время, если за ним ещё есть текст
            if (first && seconds == null && word.matches("\\d{1,4}") && wordEnd < s.length()) {
                seconds = Integer.parseInt(word);
                i = wordEnd;
                first = false;
                continue;
            }
            first = false;
            int eq = word.indexOf('=');
            String key = eq > 0 ? word.substring(0, eq).toLowerCase(Locale.ROOT) : "";
            // An '=' at position 0 gives an empty key, so "=x", a word without '=' and any unknown
            // key all end the metadata and start the text.
            if (!(key.equals("title") || key.equals("icon") || key.equals("time"))) break;
            // vs is the index of the value in s, because word starts at i.
            int vs = i + eq + 1;
            String value;
            if (vs < s.length() && s.charAt(vs) == '"') {
                int q = s.indexOf('"', vs + 1);
                // An unclosed quote runs to the end of s and leaves no text, so parse returns
                // null.
                int close = q < 0 ? s.length() : q;
                value = s.substring(vs + 1, close);
                wordEnd = Math.min(s.length(), close + 1); // за закрывающей кавычкой обычно пробел
            } else {
                value = s.substring(vs, wordEnd);
            }
            switch (key) {
                case "title": title = value; break;
                case "icon": icon = value; break;
                default:
                    try {
                        // time= overrides even a seconds argument. Negative or oversized values
                        // are clamped later by the constructor, and values beyond int range fail
                        // here.
                        seconds = Integer.parseInt(value.trim());
                    } catch (NumberFormatException e) {
                        wordEnd = i; // плохое время — как текст, пусть игрок видит всё целиком
                    }
            }
            // Only a bad time leaves wordEnd at i, and stopping here keeps the whole time=… token
            // as part of the text.
            if (wordEnd == i) break;
            i = wordEnd;
        }
        String text = i < s.length() ? s.substring(i).trim() : "";
        if (text.isEmpty()) return null;
        return new Notice(kind, seconds == null ? DEFAULT_SECONDS : seconds, title, icon, text);
    }
}
