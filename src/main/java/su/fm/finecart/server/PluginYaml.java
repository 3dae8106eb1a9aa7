package su.fm.finecart.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the YAML of the plugin's files (names.yml): nested maps of "key: value" lines, flattened
 * into dotted keys, so "items:" with "  '264': Алмаз" below it gives "items.264" = "Алмаз".
 * Comments, blank lines and quotes are handled; lists and other YAML are not.
 */
final class PluginYaml {

    private PluginYaml() {
    }

    static Map<String, String> read(File f) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        // the open maps: their indents and their dotted prefixes, the innermost last
        List<Integer> indents = new ArrayList<>();
        List<String> prefixes = new ArrayList<>();
        for (String raw : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String line = raw.replace("\t", "    ");
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#") || t.equals("---")) continue;
            int indent = line.length() - line.replaceAll("^ +", "").length();
            // a line at or left of an open map's indent closes that map
            while (!indents.isEmpty() && indent <= indents.get(indents.size() - 1)) {
                indents.remove(indents.size() - 1);
                prefixes.remove(prefixes.size() - 1);
            }
            int colon = keyEnd(t);
            if (colon < 0) continue; // not a key line (a list item or a loose word)
            String key = unquote(t.substring(0, colon).trim());
            String value = t.substring(colon + 1).trim();
            String full = (prefixes.isEmpty() ? "" : prefixes.get(prefixes.size() - 1) + ".") + key;
            if (value.isEmpty() || value.startsWith("#")) {
                indents.add(indent);
                prefixes.add(full);
            } else {
                out.put(full, value(value));
            }
        }
        return out;
    }

    /** Offset of the colon that ends the key (outside quotes, followed by a space or the end), or -1. */
    private static int keyEnd(String t) {
        char quote = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ':' && (i + 1 == t.length() || t.charAt(i + 1) == ' ')) {
                return i;
            }
        }
        return -1;
    }

    /** A value: quoted as YAML quotes it, or plain up to a " #" comment. */
    private static String value(String v) {
        if (v.startsWith("\"") || v.startsWith("'")) {
            int end = v.lastIndexOf(v.charAt(0));
            if (end > 0) v = v.substring(0, end + 1);
            return unquote(v);
        }
        int comment = v.indexOf(" #");
        return comment < 0 ? v : v.substring(0, comment).trim();
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            return s.substring(1, s.length() - 1).replace("''", "'");
        }
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\n", "\n")
                    .replace("\\\\", "\\");
        }
        return s;
    }
}
