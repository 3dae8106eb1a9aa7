// Stand-in for PermissionsEx's FileBackend: users and groups kept in plugins/PermissionsEx/permissions.yml,
// in the block layout of PermissionsEx's file (maps by indentation, "- item" lists, "key: value" scalars).
package ru.tehkode.permissions.backends;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FileBackend {
    private final File file;

    public FileBackend(File file) {
        this.file = file;
    }

    /** The file as nested maps (sections), lists (of strings) and strings; empty when there is no file. */
    public Map<String, Object> load() throws IOException {
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        if (!file.isFile()) return root;
        List<Object[]> stack = new ArrayList<Object[]>();
        stack.add(new Object[]{-1, root});
        Map<String, Object> parent = null;
        String lastKey = null;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String t = raw.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            int indent = raw.indexOf(t.charAt(0));
            if (t.startsWith("- ") || t.equals("-")) {
                @SuppressWarnings("unchecked") List<String> l = (List<String>) parent.get(lastKey);
                l.add(scalar(t.substring(1).trim()));
                continue;
            }
            while ((Integer) stack.get(stack.size() - 1)[0] >= indent) stack.remove(stack.size() - 1);
            @SuppressWarnings("unchecked") Map<String, Object> into = (Map<String, Object>) stack.get(stack.size() - 1)[1];
            int colon = t.indexOf(':');
            String key = scalar(t.substring(0, colon).trim());
            String value = t.substring(colon + 1).trim();
            if (value.isEmpty()) {
                // a section, or a list when the next lines are "- item"
                Map<String, Object> section = new LinkedHashMap<String, Object>();
                stack.add(new Object[]{indent, section});
                parent = into;
                lastKey = key;
                into.put(key, new Section(section));
            } else if (value.equals("[]")) {
                into.put(key, new ArrayList<String>());
            } else {
                into.put(key, scalar(value));
            }
        }
        return unwrap(root);
    }

    /** An empty-valued key: a section unless list items follow (then it becomes the list). */
    private static final class Section extends ArrayList<String> {
        private static final long serialVersionUID = 1L;
        final Map<String, Object> map;

        Section(Map<String, Object> map) {
            this.map = map;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> unwrap(Map<String, Object> m) {
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (e.getValue() instanceof Section) {
                Section s = (Section) e.getValue();
                e.setValue(!s.isEmpty() ? new ArrayList<String>(s) : unwrap(s.map));
            }
        }
        return m;
    }

    private static String scalar(String v) {
        if (v.length() >= 2 && (v.startsWith("'") && v.endsWith("'"))) return v.substring(1, v.length() - 1).replace("''", "'");
        if (v.length() >= 2 && (v.startsWith("\"") && v.endsWith("\""))) return v.substring(1, v.length() - 1).replace("\\\"", "\"");
        return v;
    }

    public void save(Map<String, Object> root) throws IOException {
        StringBuilder b = new StringBuilder();
        write(b, root, "");
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder b, Map<String, Object> m, String indent) {
        for (Map.Entry<String, Object> e : m.entrySet()) {
            b.append(indent).append(quote(e.getKey())).append(':');
            Object v = e.getValue();
            if (v instanceof Map) {
                b.append('\n');
                write(b, (Map<String, Object>) v, indent + "  ");
            } else if (v instanceof List) {
                List<String> l = (List<String>) v;
                b.append(l.isEmpty() ? " []\n" : "\n");
                for (String s : l) b.append(indent).append("- ").append(quote(s)).append('\n');
            } else {
                b.append(' ').append(quote(String.valueOf(v))).append('\n');
            }
        }
    }

    private static String quote(String s) {
        return s.matches("[A-Za-z0-9_.*\\-]+") && !s.startsWith("-") ? s : "'" + s.replace("'", "''") + "'";
    }
}
