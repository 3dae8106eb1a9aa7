package su.fm.customboxes;

/** Подстановка %left% %used% %limit% %time% %type% в формулировку лимита. */
public final class LimitText {

    private LimitText() {}

    public static String fill(String format, int left, int used, int limit, String period, long msToReset) {
        // A negative left shows as 0; used and limit are printed as given.
        if (format == null || format.isEmpty()) return "";
        String s = format.replace("%left%", String.valueOf(Math.max(0, left)))
                .replace("%used%", String.valueOf(used))
                .replace("%limit%", String.valueOf(limit))
                .replace("%time%", time(msToReset));
        // после подстановки %type% возвращает последний цвет до плейсхолдера, чтобы не потух
        for (int i; period != null && (i = s.indexOf("%type%")) >= 0; ) {
            String colours = lastColour(s.substring(0, i));
            // 6 is the length of "%type%". The codes re-added after period restore the formatting
            // that was active before it.
            s = s.substring(0, i) + period + colours + s.substring(i + 6);
        }
        return s;
    }

    /** Коды форматирования (§ + символ) с конца текста назад до последнего кода цвета или §r включительно. */
    static String lastColour(String text) {
        String colour = "";
        // Starts at length-2 because a code needs a following char. "§a§lX" gives "§a§l".
        for (int i = text.length() - 2; i >= 0; i--)
            if (text.charAt(i) == '\u00a7') {
                char c = Character.toLowerCase(text.charAt(i + 1));
                if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || c == 'r') return text.substring(i, i + 2) + colour;
                colour = text.substring(i, i + 2) + colour;
            }
        return colour;
    }

    /** 2 ч 5 мин / 14 мин / 45 с. */
    public static String time(long ms) {
        // Rounds up to whole seconds, so 1 ms shows "1 с". 3 723 000 ms gives "1 ч 2 мин" (seconds
        // dropped). Negative values show "0 с".
        long s = Math.max(0, (ms + 999) / 1000);
        long h = s / 3600, m = s / 60 % 60;
        if (h > 0) return h + " ч " + m + " мин";
        if (m > 0) return m + " мин";
        return s + " с";
    }
}
