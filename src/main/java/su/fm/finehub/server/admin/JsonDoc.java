package su.fm.finehub.server.admin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Editing of one JSON object without rewriting the whole text.
 * <p>
 * The original text is carried over byte for byte; only the value of the
 * key that changed is replaced, so everything else - indentation, line
 * endings, key order - stays the way it was.
 * <p>
 * Gson does the strict read of the document and renders the values. Finding
 * the top-level keys is a small scan; a document it cannot account for is
 * refused. This is the same approach as {@link CfgDoc} for .cfg.
 */
final class JsonDoc {

    /**
     * Offsets into text: keyAt is the key's opening quote, valueAt the value's first character,
     * valueEnd one past its last. In "a": 12, the valueAt is at '1' and valueEnd is at the comma.
     */
    static final class Pair {
        final String key;
        final int keyAt;
        final int valueAt;
        final int valueEnd;

        Pair(String key, int keyAt, int valueAt, int valueEnd) {
            this.key = key;
            this.keyAt = keyAt;
            this.valueAt = valueAt;
            this.valueEnd = valueEnd;
        }
    }

    final String text;
    final JsonObject object;
    final Map<String, Pair> pairs = new LinkedHashMap<String, Pair>();
    /**
     * Index of the top-level closing brace, set by scan; -1 until found.
     */
    private int close = -1;

    private JsonDoc(String text, JsonObject object) {
        this.text = text;
        this.object = object;
    }

    /**
     * {@code null} if the text is not one strict JSON object or the scan
     * fails.
     */
    static JsonDoc parse(String text) {
        // The scan only runs on text Gson has already accepted and relies on that: it checks no
        // colons, commas or text after the object.
        JsonObject obj = strict(text);
        if (obj == null) {
            return null;
        }
        JsonDoc doc = new JsonDoc(text, obj);
        return doc.scan() ? doc : null;
    }

    /**
     * Strict read by Gson itself: the whole text must be exactly one JSON
     * object, otherwise {@code null}.
     */
    static JsonObject strict(String text) {
        try {
            JsonReader r = new JsonReader(new StringReader(text));
            r.setLenient(false);
            JsonElement e = TypeAdapters.JSON_ELEMENT.read(r);
            if (r.peek() != JsonToken.END_DOCUMENT || e == null || !e.isJsonObject()) {
                return null;
            }
            return e.getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Finds the top-level keys and the end of the object. {@code false}
     * means the map found so far is not to be trusted: the caller must not
     * write through this.
     */
    private boolean scan() {
        int depth = 0;
        // depth counts braces and brackets together. wantKey is true only right after the
        // top-level '{' or a top-level comma.
        boolean wantKey = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                // Strings are stepped over whole, so brackets and commas inside them never count.
                int end = stringEnd(i);
                if (end < 0) {
                    return false;
                }
                if (depth == 1 && wantKey) {
                    String key;
                    try {
                        // Gson decodes the key from its quoted form, so escapes give the same name
                        // Gson used. The strict read has already accepted this text.
                        JsonReader k = new JsonReader(new StringReader(text.substring(i, end + 1)));
                        k.setLenient(true);
                        key = k.nextString();
                    } catch (IOException e) {
                        return false;
                    }
                    int p = end + 1;
                    while (p < text.length() && Character.isWhitespace(text.charAt(p))) {
                        p++;
                    }
                    // Steps over the colon that the strict read guaranteed.
                    p++;
                    while (p < text.length() && Character.isWhitespace(text.charAt(p))) {
                        p++;
                    }
                    int vend = valueEnd(p);
                    if (vend < 0) {
                        return false;
                    }
                    // A repeated key keeps only its last position.
                    pairs.put(key, new Pair(key, i, p, vend));
                    wantKey = false;
                    // The loop's i++ then lands on vend. The value's inside is skipped, so its
                    // nested brackets never change depth here.
                    i = vend - 1;
                    continue;
                }
                i = end;
                continue;
            }
            if (c == '{' || c == '[') {
                depth++;
                wantKey = c == '{' && depth == 1;
            } else if (c == '}' || c == ']') {
                depth--;
                // The first bracket that brings depth back to 0 closes the object; the scan stops
                // there.
                if (depth == 0) {
                    close = i;
                    break;
                }
            } else if (c == ',' && depth == 1) {
                wantKey = true;
            }
        }
        return close >= 0;
    }

    /**
     * Index of the closing quote of the string at {@code start}, or -1.
     */
    private int stringEnd(int start) {
        for (int i = start + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                // A backslash takes the next character with it, so an escaped quote does not end
                // the string.
                i++;
            } else if (c == '"') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position right after the value starting at {@code start}, or -1.
     * Scalars end at the next comma, closing bracket or whitespace.
     */
    private int valueEnd(int start) {
        if (start >= text.length()) {
            return -1;
        }
        char c = text.charAt(start);
        if (c == '"') {
            int end = stringEnd(start);
            return end < 0 ? -1 : end + 1;
        }
        if (c == '{' || c == '[') {
            // depth starts at 0 and counts the opening bracket itself on the first step.
            int depth = 0;
            for (int i = start; i < text.length(); i++) {
                char x = text.charAt(i);
                if (x == '"') {
                    int end = stringEnd(i);
                    if (end < 0) {
                        return -1;
                    }
                    i = end;
                } else if (x == '{' || x == '[') {
                    depth++;
                } else if (x == '}' || x == ']') {
                    depth--;
                    if (depth == 0) {
                        return i + 1;
                    }
                }
            }
            return -1;
        }
        int i = start;
        // Scalars (numbers, true, false, null) run to the next delimiter.
        while (i < text.length() && ",}] \t\r\n".indexOf(text.charAt(i)) < 0) {
            i++;
        }
        return i;
    }

    /**
     * Text with the {@code key} value replaced by {@code value} (rendered
     * as JSON). Other keys and their formatting are untouched.
     */
    String set(String key, JsonElement value) {
        // key must be one found by scan; any other gives a NullPointerException.
        Pair p = pairs.get(key);
        return text.substring(0, p.valueAt) + value.toString() + text.substring(p.valueEnd);
    }

    /**
     * Text with one more key added: on its own line before {@code items} if
     * the file has that key on a line of its own, otherwise at the end of
     * the object.
     */
    String add(String key, JsonElement value) {
        // New line breaks follow the file: CRLF if it has any, otherwise LF.
        String nl = text.contains("\r\n") ? "\r\n" : "\n";
        // The key goes through JsonPrimitive, so Gson renders its quotes and escapes.
        String pair = new JsonPrimitive(key) + ": " + value;
        Pair items = pairs.get("items");
        if (items != null) {
            // Used only when "items" starts its own line. The new pair goes on a line before it
            // with the same indent, plus a comma since items still follows.
            int lineStart = text.lastIndexOf('\n', items.keyAt) + 1;
            String lead = text.substring(lineStart, items.keyAt);
            if (lead.trim().isEmpty() && text.indexOf('\n') >= 0) {
                return text.substring(0, lineStart) + lead + pair + "," + nl + text.substring(lineStart);
            }
        }
        String indent = "  ";
        if (!pairs.isEmpty()) {
            Pair first = pairs.values().iterator().next();
            int lineStart = text.lastIndexOf('\n', first.keyAt) + 1;
            String lead = text.substring(lineStart, first.keyAt);
            if (lead.trim().isEmpty()) {
                indent = lead;
            }
        }
        // last is the last non-blank character before the closing brace; '{' there means the
        // object is empty and needs no comma. In one-line {"a": 1}, adding "b" gives {"a": 1, "b":
        // 2}.
        int last = close - 1;
        while (last >= 0 && Character.isWhitespace(text.charAt(last))) {
            last--;
        }
        boolean empty = text.charAt(last) == '{';
        boolean lines = text.indexOf('\n') >= 0;
        String ins = (empty ? "" : ",") + (lines ? nl + indent : " ") + pair
                + (empty && lines ? nl : "");
        return text.substring(0, last + 1) + ins + text.substring(last + 1);
    }

    /**
     * Text with the {@code key} pair removed. Takes the line whole if the
     * key stood alone on it - otherwise carves just the pair out, with its
     * comma.
     */
    String remove(String key) {
        // key must be one found by scan.
        Pair p = pairs.get(key);
        int after = p.valueEnd;
        int a = after;
        while (a < text.length() && (text.charAt(a) == ' ' || text.charAt(a) == '\t')) {
            a++;
        }
        // The comma goes with the pair only if nothing but spaces and tabs stands between it and
        // the value.
        boolean commaAfter = a < text.length() && text.charAt(a) == ',';
        int from = p.keyAt;
        int to = commaAfter ? a + 1 : after;
        if (!commaAfter) {
            int b = p.keyAt - 1;
            while (b >= 0 && Character.isWhitespace(text.charAt(b))) {
                b--;
            }
            // With no comma after it, the pair is the last one, so the comma before it goes
            // instead. For example, {\n  "a": 1,\n  "b": 2\n} without "b" becomes {\n  "a": 1\n}.
            if (b >= 0 && text.charAt(b) == ',') {
                from = b;
                return text.substring(0, from) + text.substring(to);
            }
        }
        int lineStart = text.lastIndexOf('\n', p.keyAt) + 1;
        int lineEnd = text.indexOf('\n', to);
        // A pair standing alone on its line, comma included, takes the whole line with its line
        // break.
        if (text.substring(lineStart, p.keyAt).trim().isEmpty()
                && lineEnd >= 0 && text.substring(to, lineEnd).trim().isEmpty()) {
            return text.substring(0, lineStart) + text.substring(lineEnd + 1);
        }
        return text.substring(0, from) + text.substring(to);
    }

    /**
     * The safety check: {@code after} equals {@code before} except where
     * {@code changed} gave it - {@code null} there means a key must be
     * gone. A save that touches anything more is refused.
     */
    static boolean onlyChanged(JsonObject before, JsonObject after, Map<String, JsonElement> changed) {
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, JsonElement> e : before.entrySet()) {
            keys.add(e.getKey());
            if (changed.containsKey(e.getKey())) {
                continue;
            }
            // Gson's equals compares whole values, nested content included.
            if (!after.has(e.getKey()) || !after.get(e.getKey()).equals(e.getValue())) {
                return false;
            }
        }
        // Every change must appear in after as given; a null entry must be absent.
        for (Map.Entry<String, JsonElement> e : changed.entrySet()) {
            if (e.getValue() == null) {
                if (after.has(e.getKey())) {
                    return false;
                }
            } else if (!after.has(e.getKey()) || !after.get(e.getKey()).equals(e.getValue())) {
                return false;
            }
        }
        // after may hold no key that neither before had nor changed names.
        for (Map.Entry<String, JsonElement> e : after.entrySet()) {
            if (!keys.contains(e.getKey()) && !changed.containsKey(e.getKey())) {
                return false;
            }
        }
        return true;
    }
}
