package su.fm.finehub.server.admin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.config.ConfigCategory;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

/**
 * Applies a set of changes to a Forge .cfg and checks, before anything
 * touches the real file, that Forge will read the result as intended.
 * <p>
 * The new text is parsed twice - once by {@link CfgDoc} and once by Forge's
 * own {@link Configuration} loader. Only if both hold exactly what was
 * intended does the text go through; a mere successful parse is not enough.
 */
final class CfgEdit {

    private CfgEdit() {
    }

    /**
     * One requested change. For a list {@code items} is set, otherwise
     * {@code value} holds the text.
     */
    static final class Change {
        final String cat;
        final String name;
        final char type;
        final String value;
        final List<String> items;

        Change(String cat, String name, char type, String value) {
            this(cat, name, type, value, null);
        }

        Change(String cat, String name, char type, String value, List<String> items) {
            this.cat = cat;
            this.name = name;
            this.type = type;
            this.value = value;
            this.items = items;
        }
    }

    /**
     * Applies the changes and returns the new text, or throws with the
     * reason why nothing was written. Nothing is written here - that is the
     * caller's job.
     *
     * @param allowAdd may add a missing key and a missing category
     */
    static String apply(String text, boolean bom, List<Change> changes, boolean allowAdd, File tmpDir) {
        // held starts as what the file holds now and takes in every change, so the two comparisons
        // at the end also prove that no other key moved.
        CfgDoc doc = CfgDoc.parse(text, bom);
        Map<String, String> held = doc.held();
        String cur = text;
        for (Change c : changes) {
            if (c.items != null) {
                // Each change re-parses the current text: a Prop's position fits only the text it
                // was parsed from, and every earlier change shifts that text.
                CfgDoc ld = CfgDoc.parse(cur, bom);
                CfgDoc.Prop p = ld.prop(c.cat, c.name);
                if (p == null || !p.list) {
                    throw new IllegalArgumentException(c.cat + "." + c.name + ": в файле это не список");
                }
                for (String s : c.items) {
                    // Each item must stand on one line as it is. Line breaks, surrounding spaces,
                    // empty items, and items starting with '>' or ending with '<' are refused,
                    // with the item named in the message.
                    if (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0 || !s.equals(s.trim())
                            || s.isEmpty() || s.startsWith(">") || s.endsWith("<")) {
                        throw new IllegalArgumentException(c.cat + "." + c.name + ": строка списка \"" + s + "\" не подходит");
                    }
                }
                cur = ld.setList(p, c.items);
                // Lists are held as type, colon, then the items joined by '\n'. This is the form
                // forge() builds, so the two maps compare directly.
                held.put(p.key(), p.type + ":" + String.join("\n", c.items));
                continue;
            }
            // A line break would carry the rest of the value onto a line of its own.
            if (c.value.indexOf('\n') >= 0 || c.value.indexOf('\r') >= 0) {
                throw new IllegalArgumentException(c.cat + "." + c.name + ": перенос строки в значении нельзя");
            }
            CfgDoc r = CfgDoc.parse(cur, bom);
            CfgDoc.Prop p = r.prop(c.cat, c.name);
            if (p != null) {
                // A list key cannot take a single value; it changes only through items.
                if (p.list) {
                    throw new IllegalArgumentException(c.cat + "." + c.name + ": список правится только в файле");
                }
                cur = r.set(p, c.value);
                held.put(p.key(), p.type + ":" + c.value);
                continue;
            }
            if (!allowAdd) {
                throw new IllegalArgumentException(c.cat + "." + c.name + ": такого ключа в файле нет");
            }
            // A dotted category path is made one level at a time. For "a.b.c", the levels "a",
            // "a.b" and "a.b.c" are checked in turn, and only missing ones are added, each under
            // its parent.
            String[] parts = c.cat.split("\\.");
            String path = "";
            for (int i = 0; i < parts.length; i++) {
                String next = path.isEmpty() ? parts[i] : path + "." + parts[i];
                // Re-parsed for every level, since addCategory returns new text.
                r = CfgDoc.parse(cur, bom);
                if (r.cat(next) == null) {
                    CfgDoc.Cat parent = path.isEmpty() ? null : r.cat(path);
                    List<String[]> pr = new ArrayList<String[]>();
                    // Only the innermost new category is created with the property already in it.
                    if (i == parts.length - 1) {
                        pr.add(new String[]{String.valueOf(c.type), c.name, c.value});
                    }
                    cur = r.addCategory(parent, parts[i], pr);
                    if (i == parts.length - 1) {
                        held.put(CfgDoc.key(c.cat, c.name), c.type + ":" + c.value);
                    }
                }
                path = next;
            }
            // If the category existed already, nothing above added the property, so it goes into
            // that category here.
            r = CfgDoc.parse(cur, bom);
            if (r.prop(c.cat, c.name) == null) {
                cur = r.add(r.cat(c.cat), c.type, c.name, c.value);
                held.put(CfgDoc.key(c.cat, c.name), c.type + ":" + c.value);
            }
        }
        // First check: CfgDoc reading the result must give exactly held, with no extra key, none
        // missing and no other value.
        CfgDoc after = CfgDoc.parse(cur, bom);
        if (!held.equals(after.held())) {
            throw new IllegalArgumentException("после правки файл читается иначе, чем ожидалось - ничего не записано");
        }
        // Second check: Forge's own reader must agree on the same bytes.
        Map<String, String> forge = forge(cur, bom, tmpDir);
        if (!held.equals(forge)) {
            throw new IllegalArgumentException("Forge читает новый файл иначе - ничего не записано");
        }
        return cur;
    }

    /**
     * Lets Forge's own {@link Configuration} read the given text from a
     * temporary file and returns what it holds, keyed like {@link CfgDoc}.
     * The temporary folder is removed afterwards.
     */
    static Map<String, String> forge(String text, boolean bom, File tmpDir) {
        // Each check gets a fresh folder. If mkdirs fails, for instance because the name already
        // exists, the check is refused rather than sharing a folder.
        File dir = new File(tmpDir, "check-" + System.nanoTime());
        if (!dir.mkdirs()) {
            throw new IllegalArgumentException("нет временной папки " + dir);
        }
        File file = new File(dir, "check.cfg");
        try {
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            // The BOM is put in front just as Store.write does, so Forge reads the bytes the real
            // file would get.
            if (bom) {
                byte[] b = new byte[out.length + 3];
                b[0] = (byte) 0xEF;
                b[1] = (byte) 0xBB;
                b[2] = (byte) 0xBF;
                System.arraycopy(out, 0, b, 3, out.length);
                out = b;
            }
            // Owner-only where POSIX rights are supported.
            Store.create(file, null);
            Files.write(file.toPath(), out);
            Configuration cfg = new Configuration(file);
            // The folder was empty before, so any .errored file here came from this load and is
            // taken as Forge failing to read the text.
            File[] errored = dir.listFiles((f, n) -> n.endsWith(".errored"));
            if (errored != null && errored.length > 0) {
                throw new IllegalArgumentException("Forge не читает новый файл - ничего не записано");
            }
            Map<String, String> held = new LinkedHashMap<String, String>();
            for (String c : cfg.getCategoryNames()) {
                ConfigCategory cat = cfg.getCategory(c);
                for (Map.Entry<String, Property> e : cat.entrySet()) {
                    Property p = e.getValue();
                    // Same key and type:value form as CfgDoc.held(), with lists joined by '\n'.
                    String v = p.isList() ? String.join("\n", p.getStringList()) : p.getString();
                    held.put(CfgDoc.key(cat.getQualifiedName(), e.getKey()), p.getType().getID() + ":" + v);
                }
            }
            return held;
        } catch (IOException e) {
            throw new IllegalArgumentException("временный файл не записан: " + e.getMessage());
        } finally {
            // Runs on success and failure alike; the delete results are not checked.
            File[] all = dir.listFiles();
            if (all != null) {
                for (File f : all) {
                    f.delete();
                }
            }
            dir.delete();
        }
    }
}
