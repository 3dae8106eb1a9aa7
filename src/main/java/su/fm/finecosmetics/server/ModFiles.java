/*
 * Changes the Name and Description of a Personalization model's JSON file by editing the text, so
 * the rest of the file keeps its own layout and keys. find looks one folder level under the models
 * folder, parses each .json leniently and matches it on its ID. write finds the file and
 * substitutes both fields through replace, with values escaped by quote. Only when the text
 * actually changed does it copy the old file into the backups folder under a timestamped name and
 * put the new text in place through a temporary file. Failures come back as a message string, not
 * as an exception.
 */
package su.fm.finecosmetics.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.fm.finelib.FineDirs;
import su.fm.finelib.SafeFiles;

/**
 * Запись имени и описания модели в её файл Personalization.
 *
 * <p>Меняем поля по одному, остальное в файле оставляем нетронутым.
 */
final class ModFiles {

    /**
     * Group 1 holds the key, the colon and the spacing around it, and group 2 holds the string
     * body. Backslash escapes are allowed inside the body, so an escaped quote does not end the
     * match. Only a string value matches, and only the first match in the text is used.
     */
    private static final Pattern NAME = Pattern
            .compile("(\"Name\"\\s*:\\s*)\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern DESC = Pattern
            .compile("(\"Description\"\\s*:\\s*)\"((?:[^\"\\\\]|\\\\.)*)\"");

    private ModFiles() {}

    /** Папка моделей Personalization. */
    static File folder() {
        return new File(new File(FineDirs.config(), "Personalization"), "models");
    }

    /** Файл модели по её ID: ищется среди {@code .json} во вложенных папках. */
    static File find(String id) {
        // listFiles gives null when the folder is missing or cannot be listed, and that is
        // reported as no file found.
        File[] types = folder().listFiles();
        if (types == null) {
            return null;
        }
        for (File t : types) {
            // Only files that sit directly inside each subfolder are checked: loose files at the
            // top and anything nested deeper are skipped.
            File[] files = t.isDirectory() ? t.listFiles() : null;
            if (files == null) {
                continue;
            }
            for (File f : files) {
                if (!f.getName().endsWith(".json")) {
                    continue;
                }
                try {
                    JsonReader r = new JsonReader(new StringReader(new String(
                            Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                    // Lenient mode lets hand-edited files with comments or unquoted names still be
                    // parsed.
                    r.setLenient(true);
                    JsonElement e = new JsonParser().parse(r);
                    // An ID that is not a plain value makes getAsString throw, and the catch below
                    // skips that file. The first matching file in listing order wins.
                    if (e.isJsonObject() && e.getAsJsonObject().has("ID")
                            && id.equals(e.getAsJsonObject().get("ID").getAsString())) {
                        return f;
                    }
                } catch (IOException | RuntimeException ignored) {
                    // нечитаемый файл пропускаем
                }
            }
        }
        return null;
    }

    /** Экранирование строки для JSON: {@code \r} выбрасывается, прочие управляющие — пробел. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '"': b.append("\\\""); break;
                case '\n': b.append("\\n"); break;
                // A CRLF line break ends up as the single escape \n.
                case '\r': break;
                case '\t': b.append("\\t"); break;
                // Other control characters become a space. Everything from space upward, including
                // non-ASCII, is written as is, so the file stays readable UTF-8.
                default: b.append(c < ' ' ? ' ' : c);
            }
        }
        return b.toString();
    }

    /**
     * Записать имя и описание модели, сохранив прежний файл в {@code backups}. Поле, которого в
     * файле нет, вставляется перед последней закрывающей скобкой.
     *
     * @return текст ошибки или {@code null}, когда записано
     */
    static String write(String id, String name, String desc, File backups) {
        File f = find(id);
        if (f == null) {
            return "Файл модели " + id + " не найден в " + folder().getPath();
        }
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            String next = replace(text, NAME, "Name", quote(name));
            next = replace(next, DESC, "Description", quote(desc));
            // Equal text means nothing is backed up or written, and this still counts as success.
            if (next.equals(text)) {
                return null;
            }
            backups.mkdirs();
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
            // The backup name joins the folder and file names, e.g. hats/crown.json becomes
            // hats_crown.json plus a dot and the yyyyMMdd-HHmmss stamp. Files.copy does not
            // overwrite, so a second write of the same file within one second throws here and is
            // reported as not written.
            Files.copy(f.toPath(), new File(backups, f.getParentFile().getName() + "_" + f.getName()
                    + "." + stamp).toPath());
            // The new text is written in full to a sibling .tmp file first, and only then moved
            // over the model file.
            File tmp = new File(f.getPath() + ".tmp");
            Files.write(tmp.toPath(), next.getBytes(StandardCharsets.UTF_8));
            SafeFiles.moveOver(tmp, f);
            return null;
        } catch (IOException | RuntimeException e) {
            return "Файл " + f.getName() + " не записан: " + e.getMessage();
        }
    }

    private static String replace(String text, Pattern p, String key, String quoted) {
        Matcher m = p.matcher(text);
        if (m.find()) {
            // The text is joined around the match by hand rather than through Matcher replacement,
            // so $ and backslashes in the escaped value need no extra escaping. The original
            // spacing around the colon stays.
            return text.substring(0, m.start()) + m.group(1) + "\"" + quoted + "\""
                    + text.substring(m.end());
        }
        // A missing key is appended as the last member. For example, {"ID": "a"} with Name x
        // becomes {"ID": "a", then a new line with four spaces and "Name": "x", then a new line
        // and }. Text with no closing brace is returned unchanged.
        int end = text.lastIndexOf('}');
        if (end < 0) {
            return text;
        }
        String before = text.substring(0, end).replaceAll("\\s+$", "");
        return before + ",\n    \"" + key + "\": \"" + quoted + "\"\n" + text.substring(end);
    }
}
