// Stand-in for Forge 1.7.10's Configuration: reads and writes Forge's .cfg format (typed entries, lists, comments, nested categories).
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Forge's constructor catches any Throwable from the first load and logs through FMLLog; this stub
 * catches only RuntimeException and prints to standard error.
 */
public class Configuration {
    public static final String CATEGORY_GENERAL = "general";

    private final File file;
    private final String version;
    /** Every category by its dotted name, children too. */
    private final Map<String, ConfigCategory> categories = new TreeMap<String, ConfigCategory>();
    private boolean changed;

    public Configuration(File file) {
        this(file, null);
    }

    /**
     * Loads the file at once. A file that cannot be parsed is renamed to name_time.errored and an
     * empty configuration is used instead.
     */
    public Configuration(File file, String version) {
        this.file = file;
        this.version = version;
        try {
            load();
        } catch (RuntimeException e) {
            File bad = new File(file.getAbsolutePath() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".errored");
            System.err.println("Configuration file " + file + " is not readable, renamed to " + bad.getName() + " and defaults used: " + e.getMessage());
            file.renameTo(bad);
            load();
        }
    }

    /**
     * Reads the file again; a missing file is created empty. A file that cannot be read leaves the
     * configuration empty; one that cannot be parsed throws.
     */
    public void load() {
        categories.clear();
        changed = false;
        String text;
        try {
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            if (!file.exists()) file.createNewFile();
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Configuration file " + file + " not read: " + e);
            return;
        }
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        parse(text.split("\r?\n", -1));
    }

    private void parse(String[] lines) {
        ConfigCategory cur = null;
        Property.Type type = Property.Type.STRING;
        List<String> items = null;
        String listName = null;
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            int start = -1, end = -1;
            boolean quoted = false, skip = false, first = true;
            for (int i = 0; i < line.length() && !skip; i++) {
                char c = line.charAt(i);
                if (Character.isLetterOrDigit(c) || "._-".indexOf(c) >= 0 || quoted && c != '"') {
                    if (start < 0) start = i;
                    end = i;
                    first = false;
                    continue;
                }
                if (Character.isWhitespace(c)) continue;
                if (items != null) {
                    // Inside a list only a leading '>' (the end) and a trailing '<' mean anything.
                    if (c == '<' && i + 1 == line.length()) throw bad(n, "a list item ends with <");
                    if (c == '>' && first) {
                        cur.putRead(new Property(listName, items.toArray(new String[0]), type));
                        items = null;
                        type = Property.Type.STRING;
                    }
                    first = false;
                    continue;
                }
                switch (c) {
                    case '#':
                        skip = true;
                        break;
                    case '~':
                        // The version line is skipped and its value is dropped, so nothing here
                        // reports the version the file was saved with; Forge's parser keeps it and
                        // returns it from getLoadedConfigVersion.
                        skip = line.startsWith("~CONFIG_VERSION");
                        break;
                    case '"':
                        if (quoted) quoted = false;
                        if (!quoted && start == -1) quoted = true;
                        break;
                    case ':':
                        if (start < 0) throw bad(n, "a type without a name");
                        type = Property.Type.of(line.charAt(start));
                        start = end = -1;
                        break;
                    case '=':
                        if (start < 0) throw bad(n, "a value without a name");
                        if (cur == null) throw bad(n, "a value outside of any category");
                        String name = line.substring(start, end + 1);
                        cur.putRead(new Property(name, line.substring(i + 1), type));
                        skip = true;
                        break;
                    case '<':
                        if (i + 1 != line.length()) throw bad(n, "a list must start at the end of its line");
                        if (start < 0) throw bad(n, "a list without a name");
                        if (cur == null) throw bad(n, "a list outside of any category");
                        listName = line.substring(start, end + 1);
                        items = new ArrayList<String>();
                        skip = true;
                        break;
                    case '>':
                        throw bad(n, "> without a list");
                    case '{':
                        if (start < 0) throw bad(n, "a category without a name");
                        String cat = line.substring(start, end + 1);
                        String path = cur == null ? cat : cur.getQualifiedName() + "." + cat;
                        ConfigCategory known = categories.get(path);
                        if (known == null) categories.put(path, known = new ConfigCategory(cat, cur));
                        cur = known;
                        break;
                    case '}':
                        if (cur == null) throw bad(n, "} closes no category");
                        cur = cur.parent;
                        break;
                    default:
                        throw bad(n, "unexpected character '" + c + "'");
                }
                first = false;
            }
            if (quoted) throw bad(n, "an unclosed quote");
            if (items != null && !skip) items.add(line.trim());
        }
        if (items != null) throw new RuntimeException("the list " + listName + " is not closed");
    }

    private RuntimeException bad(int line, String why) {
        return new RuntimeException(file.getName() + " line " + (line + 1) + ": " + why);
    }

    /** Writes the whole file, defaults and comments included. */
    public void save() {
        StringBuilder out = new StringBuilder("# Configuration file\n\n");
        if (version != null) out.append("~CONFIG_VERSION: ").append(version).append("\n\n");
        try {
            for (ConfigCategory c : categories.values()) {
                if (c.parent != null) continue;
                c.write(out, 0);
                out.append('\n');
            }
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("Configuration file " + file + " not saved: " + e);
            return;
        }
        changed = false;
        for (ConfigCategory c : categories.values()) c.resetChangedState();
    }

    /** True when a category, an entry or a value was added, removed or changed since load or save. */
    public boolean hasChanged() {
        if (changed) return true;
        for (ConfigCategory c : categories.values()) if (c.hasChanged()) return true;
        return false;
    }

    /** The category of that dotted name, made (with its parents) when missing. */
    public ConfigCategory getCategory(String name) {
        ConfigCategory c = categories.get(name);
        if (c != null) return c;
        int dot = name.lastIndexOf('.');
        ConfigCategory parent = dot < 0 ? null : getCategory(name.substring(0, dot));
        c = new ConfigCategory(dot < 0 ? name : name.substring(dot + 1), parent);
        categories.put(name, c);
        changed = true;
        return c;
    }

    /** The dotted names of all categories, children too. */
    public Set<String> getCategoryNames() { return new LinkedHashSet<String>(categories.keySet()); }

    public boolean hasCategory(String name) { return categories.containsKey(name); }

    public boolean hasKey(String category, String key) {
        ConfigCategory c = categories.get(category);
        return c != null && c.containsKey(key);
    }

    public void setCategoryComment(String category, String comment) { getCategory(category).comment = comment; }

    public void setCategoryLanguageKey(String category, String key) { getCategory(category).langKey = key; }

    // get: the entry, added with its default when missing; its comment becomes the one given (none if none).

    private Property get(String category, String key, String def, String comment, Property.Type type) {
        ConfigCategory c = getCategory(category);
        Property p = c.get(key);
        if (p == null && def == null) return null;
        if (p == null) {
            p = new Property(key, def, type);
            c.put(key, p);
        }
        p.setDefault(def);
        p.comment = comment;
        return p;
    }

    public Property get(String category, String key, String def) { return get(category, key, def, null); }

    public Property get(String category, String key, String def, String comment) {
        return get(category, key, def, comment, Property.Type.STRING);
    }

    public Property get(String category, String key, String[] defs) { return get(category, key, defs, null); }

    public Property get(String category, String key, String[] defs, String comment) {
        ConfigCategory c = getCategory(category);
        Property p = c.get(key);
        if (p == null) {
            p = new Property(key, defs, Property.Type.STRING);
            c.put(key, p);
        }
        p.comment = comment;
        return p;
    }

    public Property get(String category, String key, int def) {
        return get(category, key, def, null);
    }

    /** An int entry; a value that is not an int is reset to the default. */
    private Property get(String category, String key, int def, String comment) {
        Property p = get(category, key, Integer.toString(def), comment, Property.Type.INTEGER);
        if (!p.isIntValue()) p.set(def);
        return p;
    }

    public Property get(String category, String key, boolean def) { return get(category, key, def, null); }

    /** A boolean entry; a value other than true/false is reset to the default. */
    private Property get(String category, String key, boolean def, String comment) {
        Property p = get(category, key, Boolean.toString(def), comment, Property.Type.BOOLEAN);
        if (!p.isBooleanValue()) p.set(def);
        return p;
    }

    public Property get(String category, String key, double def) {
        return get(category, key, def, null, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /** A double entry; a value that is not a number is reset to the default. */
    public Property get(String category, String key, double def, String comment, double min, double max) {
        // The min and max arguments are ignored in this stub and the value is not checked against
        // them; Forge stores them on the property as its bounds.
        Property p = get(category, key, Double.toString(def), comment, Property.Type.DOUBLE);
        if (!p.isDoubleValue()) p.set(def);
        return p;
    }

    private static String text(String comment) { return comment == null ? "" : comment; }

    public boolean getBoolean(String name, String category, boolean def, String comment) {
        return getBoolean(name, category, def, comment, name);
    }

    public boolean getBoolean(String name, String category, boolean def, String comment, String langKey) {
        Property p = get(category, name, def);
        p.setLanguageKey(langKey);
        p.comment = text(comment) + " [default: " + def + "]";
        return p.getBoolean(def);
    }

    public int getInt(String name, String category, int def, int min, int max, String comment) {
        return getInt(name, category, def, min, max, comment, name);
    }

    /** The value kept within min..max (the file keeps what it holds); not an int gives the default. */
    public int getInt(String name, String category, int def, int min, int max, String comment, String langKey) {
        Property p = get(category, name, def, null);
        p.setLanguageKey(langKey);
        p.comment = text(comment) + " [range: " + min + " ~ " + max + ", default: " + def + "]";
        return Math.max(min, Math.min(max, p.getInt(def)));
    }

    /** Stored as a string entry; the value is kept within min..max, and not a number gives the default. */
    public float getFloat(String name, String category, float def, float min, float max, String comment, String langKey) {
        Property p = get(category, name, Float.toString(def), null);
        p.setLanguageKey(langKey);
        p.comment = text(comment) + " [range: " + min + " ~ " + max + ", default: " + def + "]";
        try {
            return Math.max(min, Math.min(max, Float.parseFloat(p.getString())));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getString(String name, String category, String def, String comment) {
        return getString(name, category, def, comment, name, null);
    }

    public String getString(String name, String category, String def, String comment, String langKey) {
        return getString(name, category, def, comment, langKey, null);
    }

    /** The value as the file holds it; the valid values are only a hint for the config screen. */
    public String getString(String name, String category, String def, String comment, String[] validValues) {
        return getString(name, category, def, comment, name, validValues);
    }

    public String getString(String name, String category, String def, String comment, String[] validValues, String langKey) {
        return getString(name, category, def, comment, langKey, validValues);
    }

    private String getString(String name, String category, String def, String comment, String langKey, String[] validValues) {
        Property p = get(category, name, def, null);
        p.validValues = validValues;
        p.setLanguageKey(langKey);
        p.comment = text(comment) + " [default: " + def + "]";
        return p.getString();
    }

    public String[] getStringList(String name, String category, String[] defs, String comment) {
        return getStringList(name, category, defs, comment, null, name);
    }

    public String[] getStringList(String name, String category, String[] defs, String comment, String[] validValues, String langKey) {
        Property p = get(category, name, defs, null);
        p.validValues = validValues;
        p.setLanguageKey(langKey);
        p.comment = text(comment) + " [default: " + Arrays.toString(defs) + "]";
        return p.getStringList();
    }

    static String pad(int depth) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < depth; i++) b.append("    ");
        return b.toString();
    }

    /** A name in double quotes when it holds anything but letters, digits and ._- */
    static String quote(String name) {
        for (char c : name.toCharArray()) if (!Character.isLetterOrDigit(c) && "._-".indexOf(c) < 0) return "\"" + name + "\"";
        return name;
    }

    static void comment(Appendable out, String pad, String comment) throws IOException {
        for (String l : comment.split("\r?\n")) out.append(pad).append("# ").append(l).append('\n');
    }
}
