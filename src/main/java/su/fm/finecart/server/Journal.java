package su.fm.finecart.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import su.fm.finecart.FineCart;

/** An append-only text log of cart operations: one line per event,
 *  "<time> <EVENT> <op> <payload>". TAKE opens an op, TAKEN marks it, and MISS, GIVEN, BACK
 *  or DONE close it. */
final class Journal {

  private final File file;
  private Writer out;
  private long seq;
  /** The op id prefix: this run's start time in base 36. */
  private final String run = Long.toString(System.currentTimeMillis(), 36);

  Journal(File file) {
    this.file = file;
  }

  /** op -> TAKE data for the ops with no closing event. */
  synchronized Map<String, JsonObject> unfinished() {
    Map<String, JsonObject> open = new LinkedHashMap<String, JsonObject>();
    if (!file.isFile()) return open;
    try {
      for (String line :
          new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
        String[] parts = line.split(" ", 4);
        // Lines with fewer than four fields are skipped.
        if (parts.length < 4) continue;
        String what = parts[1];
        String op = parts[2];
        if (what.equals("TAKE")) {
          // an unparsable payload is skipped
          try {
            open.put(op, new JsonParser().parse(parts[3]).getAsJsonObject());
          } catch (RuntimeException bad) {
          }
        } else if (what.equals("TAKEN") && open.containsKey(op)) {
          open.get(op).addProperty("taken", true);
        } else if (what.equals("MISS")
            || what.equals("GIVEN")
            || what.equals("BACK")
            || what.equals("DONE")) {
          open.remove(op);
        }
      }
    } catch (IOException e) {
      // A read failure returns the ops gathered up to that point.
      FineCart.LOG.warn("FineCart: " + file + " not read: " + e);
    }
    return open;
  }

  /** The TAKE payload, from which {@link #row} rebuilds the taken row. */
  static JsonObject take(String player, int n, Row r) {
    JsonObject d = new JsonObject();
    d.addProperty("player", player);
    d.addProperty("n", n);
    d.addProperty("id", r.id);
    d.addProperty("type", r.type);
    d.addProperty("item", r.item);
    d.addProperty("owner", r.player);
    d.addProperty("amount", r.amount);
    d.addProperty("extra", r.extra);
    return d;
  }

  static Row row(JsonObject d) {
    Row r = new Row();
    r.id = d.get("id").getAsLong();
    r.type = str(d, "type");
    r.item = str(d, "item");
    r.player = str(d, "owner");
    r.extra = str(d, "extra");
    // The amount is the taken count n, not the row's stored amount.
    r.amount = d.get("n").getAsInt();
    return r;
  }

  private static String str(JsonObject d, String key) {
    // A missing key and JSON null both give null.
    return d.has(key) && !d.get(key).isJsonNull() ? d.get(key).getAsString() : null;
  }

  synchronized void write(String what, String op, JsonObject data) {
    write(what, op, data.toString());
  }

  /** A fresh, process-unique operation id: "<start-time>-<seq>". */
  synchronized String op() {
    // Unique within this run; a later run starts with a different time prefix.
    return run + "-" + (++seq);
  }

  synchronized void write(String what, String op, String text) {
    try {
      if (out == null) {
        file.getParentFile().mkdirs();
        // Past 8 MiB the log moves to journal.old.log, replacing the previous one; open ops are
        // carried into the new log.
        Map<String, JsonObject> carry = null;
        if (file.length() > 8 * 1048576L) {
          carry = unfinished();
          File old = new File(file.getParentFile(), "journal.old.log");
          old.delete();
          file.renameTo(old);
        }
        out =
            new OutputStreamWriter(
                new FileOutputStream(file, true),
                StandardCharsets.UTF_8);
        if (carry != null) {
          for (Map.Entry<String, JsonObject> e : carry.entrySet()) {
            write("TAKE", e.getKey(), e.getValue());
          }
        }
      }
      // Newlines in the payload are flattened so that one event stays one line, as unfinished
      // expects.
      out.write(
          new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date())
              + " "
              + what
              + " "
              + op
              + " "
              + text.replace('\n', ' ')
              + "\n");
      // Flushed each event so a crash leaves it on disk for unfinished.
      out.flush();
    } catch (IOException e) {
      FineCart.LOG.warn("FineCart: journal not written: " + e);
    }
  }

  synchronized void close() {
    if (out != null) {
      try {
        out.close();
      } catch (IOException e) {
      }
      // Cleared so the next write reopens the file and checks its size again.
      out = null;
    }
  }
}
