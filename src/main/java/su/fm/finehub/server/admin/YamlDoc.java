package su.fm.finehub.server.admin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeId;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Editing of the scalar values of a YAML file without rewriting the whole
 * text.
 * <p>
 * SnakeYAML - the one a Bukkit server ships - reads the document; its nodes
 * tell where each value stands in the text, and only that stretch is
 * replaced, so comments, order and indentation stay as they were. Values it
 * cannot account for safely (lists, block texts, anchors, tags, empty
 * values) are listed read-only. Without SnakeYAML on the server nothing is
 * read.
 */
final class YamlDoc {

    /** One value of the document, by its path of keys. */
    static final class Entry {
        final List<String> path;
        final String value;
        /** B, I, D or S, as the YAML reader takes the value. */
        final char type;
        /** The comment lines above the key. */
        final String comment;
        /** Why the value is read-only; null when it can be edited. */
        final String note;
        /** Offsets of the value in the text: its first character and one past its last. */
        private final int start;
        private final int end;

        Entry(List<String> path, String value, char type, String comment, String note, int start, int end) {
            this.path = path;
            this.value = value;
            this.type = type;
            this.comment = comment;
            this.note = note;
            this.start = start;
            this.end = end;
        }

        /** The path joined by '\u0001', which no key holds. */
        String key() {
            return String.join("\u0001", path);
        }

        boolean editable() {
            return note == null;
        }
    }

    private static Boolean present;

    final String text;
    final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    private YamlDoc(String text) {
        this.text = text;
    }

    /** Whether SnakeYAML is on the class path of the server. */
    static synchronized boolean available() {
        if (present == null) {
            try {
                Class.forName("org.yaml.snakeyaml.Yaml", false, YamlDoc.class.getClassLoader());
                present = true;
            } catch (ClassNotFoundException | LinkageError e) {
                present = false;
            }
        }
        return present;
    }

    /**
     * Reads the values of the document's mappings, nested ones too.
     *
     * @throws IllegalStateException without SnakeYAML
     * @throws RuntimeException when the text is no YAML
     */
    static YamlDoc parse(String text) {
        if (!available()) {
            throw new IllegalStateException("нет SnakeYAML на сервере");
        }
        YamlDoc doc = new YamlDoc(text);
        Snake.read(doc);
        return doc;
    }

    /**
     * The YAML text of a new value of the entry, or null when the value does
     * not fit the entry's type.
     */
    String render(Entry e, String value) {
        return Snake.render(e.type, value);
    }

    /** The text with the entry's value replaced by the rendered one. */
    String set(Entry e, String rendered) {
        return text.substring(0, e.start) + rendered + text.substring(e.end);
    }

    /** The document as plain maps, lists and values. */
    static Object load(String text) {
        return Snake.load(text);
    }

    /**
     * Whether {@code after} is {@code before} with only the value at the path
     * changed, to what the rendered text reads as.
     */
    static boolean onlyChanged(Object before, Object after, List<String> path, String rendered) {
        return same(before, after, path, 0, load(rendered));
    }

    private static boolean same(Object before, Object after, List<String> path, int depth, Object wanted) {
        if (depth == path.size()) {
            return Objects.equals(after, wanted);
        }
        if (!(before instanceof Map) || !(after instanceof Map)) {
            return false;
        }
        Map<?, ?> b = (Map<?, ?>) before;
        Map<?, ?> a = (Map<?, ?>) after;
        if (!b.keySet().equals(a.keySet())) {
            return false;
        }
        for (Object k : b.keySet()) {
            boolean onPath = String.valueOf(k).equals(path.get(depth));
            if (onPath ? !same(b.get(k), a.get(k), path, depth + 1, wanted) : !Objects.equals(b.get(k), a.get(k))) {
                return false;
            }
        }
        return true;
    }

    /** The calls into SnakeYAML, kept apart so that YamlDoc loads without it. */
    private static final class Snake {

        private static final Resolver RESOLVER = new Resolver();

        static Object load(String text) {
            return new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        }

        static void read(YamlDoc doc) {
            LoaderOptions options = new LoaderOptions();
            options.setProcessComments(true);
            Node root = new Yaml(options).compose(new StringReader(doc.text));
            if (root instanceof MappingNode) {
                walk(doc, (MappingNode) root, new ArrayList<String>(),
                        Collections.newSetFromMap(new IdentityHashMap<Node, Boolean>()));
            }
        }

        private static void walk(YamlDoc doc, MappingNode map, List<String> at, Set<Node> seen) {
            for (NodeTuple t : map.getValue()) {
                if (!(t.getKeyNode() instanceof ScalarNode)) {
                    continue;
                }
                String name = ((ScalarNode) t.getKeyNode()).getValue();
                if ("<<".equals(name)) {
                    continue;
                }
                List<String> path = new ArrayList<String>(at);
                path.add(name);
                Node v = t.getValueNode();
                // An alias is the anchored node itself: its marks point at the anchor.
                boolean again = !seen.add(v);
                if (v instanceof MappingNode && !again) {
                    walk(doc, (MappingNode) v, path, seen);
                    continue;
                }
                StringBuilder comment = new StringBuilder();
                if (t.getKeyNode().getBlockComments() != null) {
                    for (CommentLine c : t.getKeyNode().getBlockComments()) {
                        comment.append(comment.length() == 0 ? "" : "\n").append(c.getValue().trim());
                    }
                }
                int start = offset(doc.text, v.getStartMark().getIndex());
                int end = offset(doc.text, v.getEndMark().getIndex());
                String value;
                char type = 'S';
                String note = null;
                if (v instanceof ScalarNode) {
                    ScalarNode s = (ScalarNode) v;
                    value = s.getValue();
                    type = type(s.getTag());
                    String raw = doc.text.substring(start, end);
                    char first = raw.isEmpty() ? 0 : raw.charAt(0);
                    if (raw.isEmpty()) {
                        note = "пустое значение: правится в файле";
                    } else if (again || "!&*".indexOf(first) >= 0) {
                        note = "ссылка или тег: правится в файле";
                    } else if (raw.indexOf('\n') >= 0 || raw.indexOf('\r') >= 0
                            || s.getScalarStyle() == DumperOptions.ScalarStyle.LITERAL
                            || s.getScalarStyle() == DumperOptions.ScalarStyle.FOLDED) {
                        note = "многострочный текст: правится в файле";
                    }
                } else {
                    value = doc.text.substring(start, end).trim();
                    note = v.getNodeId() == NodeId.sequence ? "список: правится в файле"
                            : "ссылка или тег: правится в файле";
                }
                Entry e = new Entry(Collections.unmodifiableList(path), value, type, comment.toString(), note,
                        start, end);
                doc.entries.put(e.key(), e);
            }
        }

        /** A mark's index counts code points; the text is indexed by chars. */
        private static int offset(String text, int codePoints) {
            return text.offsetByCodePoints(0, Math.min(codePoints, text.codePointCount(0, text.length())));
        }

        private static char type(Tag tag) {
            return Tag.BOOL.equals(tag) ? 'B' : Tag.INT.equals(tag) ? 'I' : Tag.FLOAT.equals(tag) ? 'D' : 'S';
        }

        static String render(char type, String value) {
            String v = value.trim();
            switch (type) {
                case 'B':
                    return "true".equals(v) || "false".equals(v) ? v : null;
                case 'I':
                    try {
                        return String.valueOf(Long.parseLong(v));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                case 'D':
                    try {
                        double d = Double.parseDouble(v);
                        if (Double.isNaN(d) || Double.isInfinite(d)) {
                            return null;
                        }
                        return Tag.FLOAT.equals(RESOLVER.resolve(NodeId.scalar, v, true)) ? v : String.valueOf(d);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                default:
                    // The emitter picks plain or quoted, so the text reads back as this string.
                    DumperOptions options = new DumperOptions();
                    options.setWidth(Integer.MAX_VALUE);
                    options.setSplitLines(false);
                    if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.DOUBLE_QUOTED);
                    }
                    String out = new Yaml(new Representer(options), options).dump(value);
                    out = out.endsWith("\n") ? out.substring(0, out.length() - 1) : out;
                    return out.indexOf('\n') >= 0 ? null : out;
            }
        }
    }
}
