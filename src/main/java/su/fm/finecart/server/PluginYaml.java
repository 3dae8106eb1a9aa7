/*
 * Loads a UTF-8 YAML file with SnakeYAML and flattens its nested maps into one map of dotted keys
 * to string values. read opens the file, hands the loaded tree to flatten and returns the entries
 * in document order. A YAML error is turned into an IOException.
 */
package su.fm.finecart.server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads the YAML of the plugin's files (names.yml) with the server's SnakeYAML: nested maps
 * flattened into dotted keys, so "items:" with "  '264': Алмаз" below it gives "items.264" = "Алмаз".
 */
final class PluginYaml {

    private PluginYaml() {
    }

    static Map<String, String> read(File f) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            // An empty file loads as null, which flatten skips, so the map comes back empty.
            flatten("", new Yaml().load(r), out);
        } catch (YAMLException e) {
            throw new IOException(e.getMessage(), e);
        }
        return out;
    }

    private static void flatten(String prefix, Object node, Map<String, String> out) {
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                // Keys that are not strings, such as an unquoted number, are turned into text, so
                // they read the same as quoted ones.
                flatten(prefix.isEmpty() ? String.valueOf(e.getKey()) : prefix + "." + e.getKey(), e.getValue(), out);
            }
        } else if (node != null && !prefix.isEmpty()) {
            // Lists and other non-map values become their toString text. A null value leaves
            // nothing, and so does a top-level scalar, whose prefix is still empty.
            out.put(prefix, String.valueOf(node));
        }
    }
}
