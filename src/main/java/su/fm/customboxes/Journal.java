/*
 * Appends one timestamped single-line record per write to the file set by open, and creates the
 * writer lazily on the first write. Every method is synchronized over the shared static file and
 * writer. open closes any writer still held, so the next write reopens against the new file and
 * runs the size check again.
 */
package su.fm.customboxes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Текстовый журнал событий: строка на запись — время, тип, текст. */
final class Journal {

    private static File file;
    private static Writer out;

    private Journal() {}

    static synchronized void open(File f) {
        close();
        file = f;
    }

    static synchronized void write(String type, String text) {
        // Writes made before open are dropped silently.
        if (file == null) return;
        try {
            if (out == null) {
                // файл не должен расти бесконечно — ротация при открытии грубая
                if (file.length() > 8 * 1024 * 1024) {
                    File old = new File(file.getParentFile(), "CustomBoxes-journal.old.log");
                    old.delete();
                    file.renameTo(old);
                }
                out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            }
            out.write(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                    .format(new Date()) + " " + type + " " + text.replace('\n', ' ') + "\n");
            out.flush();
        } catch (IOException e) {
            CustomBoxes.LOG.warn("Ларцы: journal not written: " + e);
        }
    }

    static synchronized void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }
}
