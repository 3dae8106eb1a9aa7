/*
 * Holds the player-facing message strings: a static table of defaults, copied into each instance
 * and overridden by values from a UTF-8 properties file. load() takes each default key's value
 * from the file when present and appends every key the file lacks, with its default, to the same
 * file. get() looks values up and fills {name} slots from name/value pairs, and letters() picks
 * one of three word forms for a number.
 */
package su.fm.finemail.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import su.fm.finemail.FineMail;

/**
 * The texts of FineMail: defaults in code, overridden by a properties file; keys the
 * file does not carry are appended to it on load with their default values.
 */
final class Texts {

    /**
     * Insertion order fixes the order in which missing keys are appended to the file.
     */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();
    private static void d(String key, String value) { DEFAULTS.put(key, value); }

    static {
        // The outcome of a sending or of clearing (ok) and the reasons to refuse (fail).
        d("ok.sent", "Письмо отправлено: {target}.");
        d("ok.deleted", "Письмо удалено.");
        d("ok.deleted_read", "Удалено прочитанных писем: {n}.");
        d("ok.deleted_sent", "Копия письма удалена.");
        d("fail.off", "Почта на этом сервере выключена.");
        d("fail.starting", "Почта ещё запускается: попробуйте через несколько секунд.");
        d("fail.no_read", "Почта вам недоступна (нет права {node}).");
        d("fail.no_send", "Писать письма вам нельзя (нет права {node}).");
        d("fail.muted", "Вы заглушены: писать письма нельзя.");
        d("fail.bad_player", "Ник: латиница, цифры и _ (до 16 символов).");
        d("fail.unknown_player", "Игрока {target} никогда не было на сервере.");
        d("fail.self", "Самому себе письмо не отправить.");
        d("fail.empty", "Пустое письмо не отправить.");
        d("fail.too_long", "Слишком длинное письмо: не больше {max} символов.");
        d("fail.too_many_lines", "Слишком много строк: не больше {max}.");
        d("fail.subject_long", "Тема: не больше {max} символов.");
        d("fail.box_full", "Ящик игрока {target} полон ({max} писем): письмо не поместится.");
        d("fail.wait", "Следующее письмо можно отправить через {seconds} с.");
        d("fail.hour", "Не больше {max} писем в час. Следующее - через {minutes} мин.");
        d("fail.too_fast", "Не так быстро.");
        d("fail.gone", "Этого письма уже нет.");
        d("fail.error", "Ошибка на сервере, подробности в логе.");
        // The card of a new letter (FineNotifications 1.2+).
        d("card.title", "Почта");
        d("card.new", "Новое письмо от {player}");
        d("card.new_server", "Новое письмо от сервера");
        d("card.more", "Новых писем: {n}, последнее от {player}");
        d("card.join", "У вас {n} {letters}");                          // the on-join greeting ({n} and {letters})
        d("card.open", "Открыть");
        d("card.later", "Позже");
        // The same without the cards: a chat line with {open} - the link chat.open that opens the window.
        d("chat.new", "&6[Почта] &fНовое письмо от &e{player}&f. {open}");
        d("chat.join", "&6[Почта] &fУ вас &e{n}&f {letters}. {open}");
        d("chat.open", "&a[Открыть]");
        // Words that pluralize the "n {letters}".
        d("word.letters1", "непрочитанное письмо");
        d("word.letters2", "непрочитанных письма");
        d("word.letters5", "непрочитанных писем");
    }

    /**
     * Starts as a copy of the defaults, so a key the file does not set keeps its default.
     */
    private final Map<String, String> values = new LinkedHashMap<>(DEFAULTS);

    String get(String key) {
        String v = values.get(key);
        // An unknown key comes back as the key itself instead of null, so the message still shows
        // something.
        return v == null ? key : v;
    }

    /** The value with the named slots replaced: {@code name} -> argument. */
    String get(String key, String... pairs) {
        String v = get(key);
        // Arguments alternate slot name and value; a trailing unpaired name is ignored and a null
        // value becomes an empty string, e.g. get("fail.wait", "seconds", "5") replaces {seconds}
        // with 5.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            v = v.replace("{" + pairs[i] + "}", pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return v;
    }

    /** The word form for {@code n}: "непрочитанное письмо" / "непрочитанных писем" / ... */
    String letters(int n) {
        // Picks by the last two digits: 1, 21, 101 take letters1; 2-4, 22-24 take letters2; 0,
        // 5-20 and 25-30 take letters5, e.g. n = 112 gives a = 12, b = 2, which falls in 12-14, so
        // letters5.
        int a = Math.abs(n) % 100;
        int b = a % 10;
        if (b == 1 && a != 11) return get("word.letters1");
        if (b >= 2 && b <= 4 && (a < 12 || a > 14)) return get("word.letters2");
        return get("word.letters5");
    }

    static Texts load(File file) {
        Texts t = new Texts();
        Properties p = new Properties();
        // Without a file the properties stay empty, so every default counts as missing and is
        // written out below.
        if (file.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                FineMail.LOG.warn("FineMail: " + file + " not read, default texts: " + e);
            }
        }
        StringBuilder missing = new StringBuilder();
        // Only keys present in DEFAULTS are taken from the file; any other key in it is ignored.
        for (Map.Entry<String, String> e : DEFAULTS.entrySet()) {
            String v = p.getProperty(e.getKey());
            if (v != null) {
                t.values.put(e.getKey(), v);
                continue;
            }
            // Each missing key becomes one "key = value" line, escaped so that Properties.load
            // reads the same strings back.
            missing.append(escape(e.getKey(), true)).append(" = ").append(escape(e.getValue(), false)).append('\n');
        }
        if (missing.length() > 0) {
            file.getParentFile().mkdirs();
            // Checked before the append-mode stream opens, since opening creates the file; a new
            // file gets the explanatory header, an existing one a separator comment before the
            // added keys.
            boolean fresh = !file.isFile();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                if (fresh) {
                    w.write("# FineMail: texts of the server (UTF-8). /finemail reload reads this file again.\n"
                            + "# ok.* - a done action ({target} - the player, {n} - a number); fail.* - refusals ({max}, {seconds}, {minutes}, {node});\n"
                            + "# card.* - the card of FineNotifications 1.2+ ({player} - the sender, {n} - letters, {letters} - word.letters* for n);\n"
                            + "# chat.* - the chat line for players without the cards (& colours, {open} - the link chat.open that opens the window).\n");
                } else {
                    w.write("\n# added by FineMail 1.0.1\n");
                }
                w.write(missing.toString());
            } catch (IOException e) {
                FineMail.LOG.warn("FineMail: " + file + " not written: " + e);
            }
        }
        return t;
    }

    // Escapes backslashes, line breaks and, in keys, '=', ':' and spaces, so that Properties reads the text back.
    private static String escape(String s, boolean key) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash is escaped everywhere; '=', ':' and space only in keys, where Properties
            // would otherwise end the key, e.g. key "a b" is written as a\ b.
            if (c == '\\' || key && (c == '=' || c == ':' || c == ' ')) b.append('\\');
            // A line break becomes backslash-n so the entry stays on one line, which Properties
            // turns back into a newline.
            if (c == '\n') b.append("\\n");
            else b.append(c);
        }
        return b.toString();
    }
}
