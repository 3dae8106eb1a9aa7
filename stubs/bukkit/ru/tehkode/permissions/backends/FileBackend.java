// Stand-in for PermissionsEx's FileBackend: users and groups kept in plugins/PermissionsEx/permissions.yml,
// read and written with SnakeYAML as PermissionsEx does (sections as maps, lists and values as strings).
package ru.tehkode.permissions.backends;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public final class FileBackend {
    private final File file;

    public FileBackend(File file) {
        this.file = file;
    }

    /** The file as nested maps (sections), lists (of strings) and strings; empty when there is no file. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> load() throws IOException {
        if (!file.isFile()) return new LinkedHashMap<String, Object>();
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(r);
            return root instanceof Map ? (Map<String, Object>) plain(root) : new LinkedHashMap<String, Object>();
        } catch (YAMLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** An empty key is an empty section; values and list items are strings. */
    private static Object plain(Object v) {
        if (v == null) return new LinkedHashMap<String, Object>();
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<String> l = new ArrayList<String>();
            for (Object o : (List<?>) v) l.add(String.valueOf(o));
            return l;
        }
        return String.valueOf(v);
    }

    public void save(Map<String, Object> root) throws IOException {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), new Yaml(o).dump(root).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
