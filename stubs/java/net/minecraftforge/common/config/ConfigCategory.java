// Stand-in for Forge 1.7.10's ConfigCategory: a named map of Properties with child categories, as the file nests them.
package net.minecraftforge.common.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ConfigCategory implements Map<String, Property> {
    private final String name;
    final ConfigCategory parent;
    private final List<ConfigCategory> children = new ArrayList<ConfigCategory>();
    private final Map<String, Property> props = new TreeMap<String, Property>();
    String comment;
    String langKey;
    private boolean changed;

    ConfigCategory(String name, ConfigCategory parent) {
        this.name = name;
        this.parent = parent;
        if (parent != null) parent.children.add(this);
    }

    public String getName() { return name; }

    /** The dotted path from the top category. */
    public String getQualifiedName() { return parent == null ? name : parent.getQualifiedName() + "." + name; }

    public List<ConfigCategory> getChildren() { return new ArrayList<ConfigCategory>(children); }

    boolean hasChanged() {
        if (changed) return true;
        for (Property p : props.values()) if (p.hasChanged()) return true;
        return false;
    }

    void resetChangedState() {
        changed = false;
        for (Property p : props.values()) p.resetChangedState();
    }

    /** Writes the category in Forge's format: a comment box, "name {", the entries, the children, "}". */
    void write(Appendable out, int depth) throws IOException {
        String pad = Configuration.pad(depth), in = Configuration.pad(depth + 1);
        String line = "####################################################################################################";
        out.append(pad).append(line).append('\n');
        out.append(pad).append("# ").append(name).append('\n');
        if (comment != null && !comment.isEmpty()) {
            out.append(pad).append("#").append(line.substring(2).replace('#', '-')).append("#\n");
            Configuration.comment(out, pad, comment);
        }
        out.append(pad).append(line).append("\n\n");
        out.append(pad).append(Configuration.quote(name)).append(" {\n");
        boolean first = true;
        for (Property p : props.values()) {
            boolean commented = p.comment != null && !p.comment.isEmpty();
            if (commented && !first) out.append('\n');
            first = false;
            if (commented) Configuration.comment(out, in, p.comment);
            out.append(in).append(p.getType().getID()).append(':').append(Configuration.quote(p.getName()));
            if (!p.isList()) {
                out.append('=').append(p.getString()).append('\n');
                continue;
            }
            out.append(" <\n");
            for (String v : p.getStringList()) out.append(in).append("    ").append(v).append('\n');
            out.append(in).append(" >\n");
        }
        for (ConfigCategory c : children) {
            if (!first) out.append('\n');
            first = false;
            c.write(out, depth + 1);
        }
        out.append(pad).append("}\n");
    }

    public int size() { return props.size(); }

    public boolean isEmpty() { return props.isEmpty(); }

    public boolean containsKey(Object key) { return props.containsKey(key); }

    public boolean containsValue(Object value) { return props.containsValue(value); }

    public Property get(Object key) { return props.get(key); }

    public Property put(String key, Property value) {
        changed = true;
        return props.put(key, value);
    }

    /** An entry read from the file: not a change. */
    void putRead(Property p) {
        props.put(p.getName(), p);
    }

    /** Takes out the entry; the file is then rewritten on the next save. */
    public Property remove(Object key) {
        Property p = props.remove(key);
        // Forge's remove marks the category changed even when the key was absent; here only an
        // actual removal does.
        if (p != null) changed = true;
        return p;
    }

    public void putAll(Map<? extends String, ? extends Property> m) {
        for (Map.Entry<? extends String, ? extends Property> e : m.entrySet()) put(e.getKey(), e.getValue());
    }

    public void clear() {
        changed = true;
        props.clear();
    }

    /** keySet, values and entrySet are copies, so the category may change while they are walked. */
    public Set<String> keySet() { return new LinkedHashSet<String>(props.keySet()); }

    /**
     * Forge's keySet, values and entrySet return its map's live views, so removing through them
     * changes the category; these copies do not write through.
     */
    public Collection<Property> values() { return new ArrayList<Property>(props.values()); }

    public Set<Map.Entry<String, Property>> entrySet() { return new LinkedHashSet<Map.Entry<String, Property>>(props.entrySet()); }
}
