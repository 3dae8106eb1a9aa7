package su.fm.customboxes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import su.fm.finelib.SafeFiles;

/**
 * Writes the keys that Custom Boxes knows about, but that a box
 * file does not mention, into the file itself.
 *
 * <p>The text is changed in one place and everything around it stays
 * byte for byte: the keys the owner wrote, their order and the indentation.
 * Keys are added only when the changed text still reads as the same JSON
 * with the new pairs more: if it does not, the file is left untouched.
 */
final class BoxFiles {

    private BoxFiles() {}

    /**
     * Keys Custom Boxes knows about and their default values.
     */
    private static Map<String, JsonElement> defaults(JsonObject box) {
        Map<String, JsonElement> d = new LinkedHashMap<String, JsonElement>();
        d.put("itemname", new JsonPrimitive("Box"));
        d.put("model", new JsonPrimitive("wood"));
        d.put("glint", new JsonPrimitive(false));
        d.put("hidden", new JsonPrimitive(false));
        d.put("priority", new JsonPrimitive(0));
        d.put("rarity", new JsonPrimitive("Common"));
        d.put("needkey", new JsonPrimitive(false));
        d.put("random", new JsonPrimitive(true));
        d.put("chatnotification", new JsonPrimitive(true));
        // invSlotsMax takes the file's own invSlotsMin, or 36 when it has none. BoxType.parse uses
        // the same fallbacks, so writing these defaults leaves the loaded box as it was.
        JsonElement min = box.has("invSlotsMin") ? box.get("invSlotsMin") : new JsonPrimitive(36);
        d.put("invSlotsMin", min);
        d.put("invSlotsMax", min);
        d.put("opensound", new JsonPrimitive("random.levelup"));
        d.put("needkeysound", new JsonPrimitive("random.fizz"));
        return d;
    }

    /** @return the keys that were added, or an empty list */
    static List<String> fill(File file) {
        List<String> added = new ArrayList<String>();
        String name = file.getName();
        try {
            /* A UTF-8 byte order mark is skipped on reading and written back. */
            byte[] raw = Files.readAllBytes(file.toPath());
            // A UTF-8 byte order mark is EF BB BF. It is cut off before the text is read and added
            // back on writing, so the file keeps it.
            boolean bom = raw.length >= 3
                    && (raw[0] & 0xFF) == 0xEF && (raw[1] & 0xFF) == 0xBB && (raw[2] & 0xFF) == 0xBF;
            String text = new String(raw, bom ? 3 : 0, raw.length - (bom ? 3 : 0), StandardCharsets.UTF_8);

            // Only strict JSON is touched. The text scan in insert does not know about comments or
            // single quotes.
            JsonObject before = strict(text);
            if (before == null) {
                CustomBoxes.LOG.warn("Box " + name + ": not plain JSON (comments, single quotes or an error), " +
                        "its keys are not written");
                return added;
            }
            // This keeps the order of defaults(), so the keys land in the file in that order.
            Map<String, JsonElement> missing = new LinkedHashMap<String, JsonElement>();
            for (Map.Entry<String, JsonElement> e : defaults(before).entrySet()) {
                if (!before.has(e.getKey())) {
                    missing.put(e.getKey(), e.getValue());
                }
            }
            // When nothing is missing, the file is not rewritten at all.
            if (missing.isEmpty()) {
                return added;
            }

            String out = insert(text, missing);
            JsonObject after = out == null ? null : strict(out);
            // The result must parse, keep every old key with an equal value, and hold each new
            // pair. Otherwise the original stays as it was.
            if (after == null || !keeps(before, after) || !after.entrySet().containsAll(entries(missing))) {
                CustomBoxes.LOG.warn("Box " + name + ": the missing keys could not be put in without changing the " +
                        "file, nothing written");
                return added;
            }

            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            if (bom) {
                byte[] b = new byte[bytes.length + 3];
                b[0] = (byte) 0xEF;
                b[1] = (byte) 0xBB;
                b[2] = (byte) 0xBF;
                System.arraycopy(bytes, 0, b, 3, bytes.length);
                bytes = b;
            }
            // The text is written beside the file first and then moved over it. A failed write
            // leaves the box file untouched.
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), bytes);
            SafeFiles.moveOver(tmp, file);
            // The list is filled only after the move, so the caller never reports keys that did
            // not reach the file.
            added.addAll(missing.keySet());
        } catch (IOException | RuntimeException e) {
            // Any failure is logged and gives the empty list, and the loading of the boxes goes
            // on.
            CustomBoxes.LOG.warn("Box " + name + ": keys not written: " + e);
        }
        return added;
    }

    private static List<Map.Entry<String, JsonElement>> entries(Map<String, JsonElement> m) {
        return new ArrayList<Map.Entry<String, JsonElement>>(m.entrySet());
    }

    /** Has the changed text ended up logically unchanged - every key kept, same value. */
    private static boolean keeps(JsonObject before, JsonObject after) {
        for (Map.Entry<String, JsonElement> e : before.entrySet()) {
            // A key that the insertion dropped or whose value it changed fails the check.
            if (!after.has(e.getKey()) || !after.get(e.getKey()).equals(e.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strict JSON, nothing after the closing brace. Comments, single quotes
     * or anything that is not a JSON object give null.
     */
    private static JsonObject strict(String text) {
        try {
            JsonReader r = new JsonReader(new StringReader(text));
            r.setLenient(false);
            JsonElement e = TypeAdapters.JSON_ELEMENT.read(r);
            // Anything after the object, such as a second value, makes the text not strict.
            if (r.peek() != JsonToken.END_DOCUMENT || !e.isJsonObject()) {
                return null;
            }
            return e.getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The text with the keys inserted, or null if the file could not
     * be worked out.
     */
    static String insert(String text, Map<String, JsonElement> keys) {
        // Line ends follow the file: CRLF if it has any, else LF.
        String nl = text.contains("\r\n") ? "\r\n" : "\n";
        int depth = 0;
        int itemsAt = -1;
        int firstKeyAt = -1;
        int close = -1;
        // This is true where the next string at depth 1 is a key, which is right after the opening
        // brace or after a comma.
        boolean expectKey = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                int end = stringEnd(text, i);
                if (end < 0) {
                    return null;
                }
                if (depth == 1 && expectKey) {
                    if (firstKeyAt < 0) {
                        firstKeyAt = i;
                    }
                    if (itemsAt < 0 && text.substring(i + 1, end).equals("items")) {
                        itemsAt = i;
                    }
                }
                expectKey = false;
                // The scan jumps past the string, so braces, brackets and commas inside it are not
                // counted.
                i = end;
                continue;
            }
            if (c == '{' || c == '[') {
                depth++;
                expectKey = c == '{' && depth == 1;
            }
            else if (c == '}' || c == ']') {
                depth--;
                if (depth == 0) {
                    close = i;
                    // This is the brace that closes the top-level object, and the scan stops
                    // there.
                    break;
                }
            }
            else if (c == ',' && depth == 1) {
                expectKey = true;
            }
        }
        if (close < 0) {
            return null;
        }

        String indent = "  ";
        boolean lines = text.indexOf('\n') >= 0;
        if (firstKeyAt >= 0) {
            int ls = text.lastIndexOf('\n', firstKeyAt) + 1;
            String lead = text.substring(ls, firstKeyAt);
            // The new keys take the indentation of the first key when only whitespace comes before
            // it on its line, else two spaces.
            if (lead.trim().isEmpty()) {
                indent = lead;
            }
        }
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, JsonElement> e : keys.entrySet()) {
            // The key goes through JsonPrimitive so it comes out quoted and escaped, and the value
            // prints as compact JSON, e.g. "glint": false.
            pairs.add(new JsonPrimitive(e.getKey()) + ": " + e.getValue());
        }

        // When "items" starts its own line, the keys go above it, each with its comma, so the item
        // list stays last. For example, '  "items": [' becomes '  "glint": false,' on one line and
        // '  "items": [' on the next.
        if (itemsAt >= 0 && lines) {
            int ls = text.lastIndexOf('\n', itemsAt) + 1;
            if (text.substring(ls, itemsAt).trim().isEmpty()) {
                String lead = text.substring(ls, itemsAt);
                StringBuilder b = new StringBuilder();
                for (String p : pairs) {
                    b.append(lead).append(p).append(',').append(nl);
                }
                return text.substring(0, ls) + b + text.substring(ls);
            }
        }

        /* At the end of the object: the comma goes after the last line's
         * content, the keys below it. */
        int last = close - 1;
        // Example: {, "a": 1, } on three lines becomes {, "a": 1,, "glint": false, } on four, with
        // the indentation of "a".
        while (last >= 0 && Character.isWhitespace(text.charAt(last))) {
            last--;
        }
        // An empty object gets no comma before its first key.
        boolean empty = last >= 0 && text.charAt(last) == '{';
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pairs.size(); i++) {
            if (i > 0 || !empty) {
                b.append(',');
            }
            b.append(lines ? nl + indent : " ").append(pairs.get(i));
        }
        if (empty && lines) {
            b.append(nl);
        }
        return text.substring(0, last + 1) + b + text.substring(last + 1);
    }

    /** The closing quote of the string opened at start, or -1. Escaped characters are skipped. */
    private static int stringEnd(String text, int start) {
        for (int i = start + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            // The backslash and the character after it are skipped together, so an escaped quote
            // does not end the string.
            if (c == '\\') {
                i++;
            }
            else if (c == '"') {
                return i;
            }
        }
        return -1;
    }
}
