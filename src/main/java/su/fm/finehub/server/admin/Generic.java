package su.fm.finehub.server.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import su.fm.finehub.FineHub;

/**
 * Shows and saves the settings of the files listed in the admin config:
 * Forge .cfg, YAML and flat JSON, with hidden patterns, secret checks,
 * size limits and range checks.
 *
 * YAML entries that cannot be edited safely are shown read-only.
 */
final class Generic {

    private Generic() {
    }

    /** One setting of a file, as shown in the editor. */
    static final class Entry {
        String k;
        String cat;
        String name;
        String value = "";
        String comment = "";
        char type = 'S';
        boolean ro;
        boolean list;
        String note = "";
        double[] range;
        String def;
    }

    private static AdminConfig.FileSpec spec(String id) {
        return AdminServer.config().files.get(id);
    }

    private static boolean hiddenByList(AdminConfig.FileSpec s, String cat, String name) {
        for (String h : s.hidden) {
            if (h.equalsIgnoreCase(name)) return true;
            if (h.equalsIgnoreCase(cat + "." + name)) return true;
            if (h.equalsIgnoreCase(cat)) return true;
            if (h.endsWith(".*") && (cat + ".").toLowerCase(java.util.Locale.ROOT)
                    .startsWith(h.substring(0, h.length() - 1).toLowerCase(java.util.Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    static boolean secret(AdminConfig c, AdminConfig.FileSpec s, String cat, String name, String value) {
        return c.secretCategory(cat) || c.secretKey(name) || c.secretValue(value) || hiddenByList(s, cat, name);
    }

    /**
     * List the entries of a file, minus the hidden ones.
     * {@code hidden[0]} receives the count, for the status line.
     */
    static List<Entry> entries(AdminConfig.FileSpec s, Store.Text t, int[] hidden) {
        AdminConfig c = AdminServer.config();
        List<Entry> out = new ArrayList<Entry>();
        switch (s.type) {
            case "forge-cfg": {
                CfgDoc d = CfgDoc.parse(t.text, t.bom);
                for (CfgDoc.Prop p : d.props.values()) {
                    String v = p.list ? String.join("\n", p.items) : p.value;
                    if (secret(c, s, p.cat.path, p.name, v)) {
                        hidden[0]++;
                        continue;
                    }
                    Entry e = new Entry();
                    e.k = p.key();
                    e.cat = p.cat.path;
                    e.name = p.name;
                    e.type = p.type;
                    e.value = v;
                    e.comment = p.comment;
                    e.list = p.list;
                    // Lists of these types are edited only in the file itself.
                    e.ro = p.list && "CM".indexOf(p.type) >= 0;
                    e.note = e.ro ? "список: правится в файле" : "";
                    e.range = p.range();
                    e.def = p.defaultValue();
                    out.add(e);
                }
                break;
            }
            case "yaml": {
                YamlDoc d = YamlDoc.parse(t.text);
                boolean yaml = YamlDoc.available();
                for (YamlDoc.Entry y : d.entries.values()) {
                    String cat = String.join(".", y.path.subList(0, y.path.size() - 1));
                    String name = y.path.get(y.path.size() - 1);
                    if (secret(c, s, cat, name, y.value)) {
                        hidden[0]++;
                        continue;
                    }
                    Entry e = new Entry();
                    e.k = y.key();
                    e.cat = cat;
                    e.name = name;
                    e.type = y.type;
                    e.value = y.value;
                    e.comment = y.comment;
                    e.ro = !y.editable() || !yaml;
                    e.note = y.note != null ? y.note : (!yaml ? "нет SnakeYAML на сервере" : "");
                    out.add(e);
                }
                break;
            }
            case "json": {
                JsonDoc d = JsonDoc.parse(t.text);
                if (d == null) {
                    throw new IllegalArgumentException("не простой JSON - правится только руками");
                }
                for (Map.Entry<String, com.google.gson.JsonElement> j : d.object.entrySet()) {
                    com.google.gson.JsonElement v = j.getValue();
                    String text = v.isJsonPrimitive() ? v.getAsString() : v.toString();
                    if (secret(c, s, "", j.getKey(), text)) {
                        hidden[0]++;
                        continue;
                    }
                    Entry e = new Entry();
                    e.k = j.getKey();
                    e.cat = "";
                    e.name = j.getKey();
                    e.value = text.length() > 400 ? text.substring(0, 400) + "..." : text;
                    if (text.length() > 400) {
                        e.ro = true;
                        e.note = "длинное значение: правится в файле";
                    }
                    if (v.isJsonPrimitive()) {
                        com.google.gson.JsonPrimitive p = v.getAsJsonPrimitive();
                        e.type = p.isBoolean() ? 'B'
                                : p.isNumber() ? (text.matches("-?[0-9]+") ? 'I' : 'D')
                                : 'S';
                    } else {
                        e.ro = true;
                        e.note = v.isJsonArray() ? "список: правится в файле" : "объект: правится в файле";
                    }
                    out.add(e);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("тип " + s.type + " не поддерживается");
        }
        return out;
    }

    static JsonObject describe(String id) {
        AdminConfig c = AdminServer.config();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        AdminConfig.FileSpec s = spec(id);
        if (s == null) {
            o.addProperty("error", "Нет такого файла в списке админки");
            return o;
        }
        o.addProperty("title", s.title);
        o.addProperty("path", s.path);
        o.addProperty("type", s.type);
        o.addProperty("reload", s.reload);
        File f = c.inside(AdminServer.serverDir(), s.path);
        if (f == null) {
            o.addProperty("error", s.path + ": путь вне папки сервера - не открывается");
            return o;
        }
        try {
            Store.Text t = Store.read(f, c.maxFileKb);
            o.addProperty("hash", t.hash);
            int[] hidden = new int[]{0};
            JsonArray a = new JsonArray();
            for (Entry e : entries(s, t, hidden)) {
                JsonObject j = new JsonObject();
                j.addProperty("k", e.k);
                j.addProperty("cat", e.cat);
                j.addProperty("name", e.name);
                j.addProperty("type", String.valueOf(e.type));
                j.addProperty("value", e.value);
                if (!e.comment.isEmpty()) {
                    j.addProperty("comment", e.comment.length() > 1200
                            ? e.comment.substring(0, 1200) + "..." : e.comment);
                }
                if (e.ro) j.addProperty("ro", true);
                if (e.list) j.addProperty("list", true);
                if (!e.note.isEmpty()) j.addProperty("note", e.note);
                if (e.range != null) {
                    j.addProperty("min", e.range[0]);
                    j.addProperty("max", e.range[1]);
                }
                if (e.def != null) j.addProperty("def", e.def);
                a.add(j);
            }
            o.add("entries", a);
            o.addProperty("hidden", hidden[0]);
            if ("forge-cfg".equals(s.type)) {
                CfgDoc d = CfgDoc.parse(t.text, t.bom);
                JsonObject cats = new JsonObject();
                for (Map.Entry<String, String> cc : d.catComments.entrySet()) {
                    if (!cc.getValue().isEmpty() && !c.secretCategory(cc.getKey())) {
                        cats.addProperty(cc.getKey(), cc.getValue().length() > 1200
                                ? cc.getValue().substring(0, 1200) + "..." : cc.getValue());
                    }
                }
                o.add("cats", cats);
            }
        } catch (IOException | RuntimeException e) {
            o.addProperty("error", s.path + ": " + e.getMessage());
        }
        return o;
    }

    /**
     * Apply a batch of {k,v} changes to a file. Returns a {@link
     * AdminServer.Outcome}: on any problem nothing is written, and the
     * message says what is wrong, in Russian and for a human.
     */
    static AdminServer.Outcome save(String player, JsonObject in) {
        AdminConfig c = AdminServer.config();
        Store store = AdminServer.store();
        String id = AdminServer.str(in, "id");
        AdminConfig.FileSpec s = spec(id);
        if (s == null) return new AdminServer.Outcome(false, "Нет такого файла в списке админки");
        File f = c.inside(AdminServer.serverDir(), s.path);
        if (f == null || !f.isFile()) {
            return new AdminServer.Outcome(false, "Нет файла " + s.path);
        }
        JsonArray changes = in.has("changes") && in.get("changes").isJsonArray()
                ? in.getAsJsonArray("changes") : new JsonArray();
        if (changes.size() == 0) return new AdminServer.Outcome(true, "Изменений нет");

        try {
            Store.Text t = Store.read(f, c.maxFileKb);
            if (!t.hash.equals(AdminServer.str(in, "hash"))) {
                store.audit(player, store.rel(f), "STALE: not written, the file changed on disk");
                return new AdminServer.Outcome(false, "Файл изменился на диске после того, "
                        + "как окно его получило (правили руками или из другого окна). "
                        + "Ничего не записано, в окне - то, что в файле сейчас: проверьте и сохраните ещё раз.");
            }

            int[] hidden = new int[]{0};
            Map<String, Entry> visible = new LinkedHashMap<String, Entry>();
            for (Entry e : entries(s, t, hidden)) visible.put(e.k, e);

            // Validate every change before writing anything.
            Map<String, String> wanted = new LinkedHashMap<String, String>();
            for (JsonElement el : changes) {
                if (!el.isJsonObject()) continue;
                String k = AdminServer.str(el.getAsJsonObject(), "k");
                String v = AdminServer.str(el.getAsJsonObject(), "v");
                Entry e = visible.get(k);
                if (e == null) return new AdminServer.Outcome(false, "Этот ключ нельзя менять отсюда");
                if (e.ro) {
                    return new AdminServer.Outcome(false, e.cat + "." + e.name + ": "
                            + (e.note.isEmpty() ? "только чтение" : e.note));
                }
                if (e.list) {
                    String[] items = v.isEmpty() ? new String[0] : v.split("\n", -1);
                    if (items.length > 500) {
                        return new AdminServer.Outcome(false, e.cat + "." + e.name + ": больше 500 строк");
                    }
                    StringBuilder clean = new StringBuilder();
                    for (int i = 0; i < items.length; i++) {
                        String item = items[i].replace("\r", "").trim();
                        String what = e.cat + "." + e.name + ", строка " + (i + 1);
                        if (item.isEmpty() || item.startsWith(">") || item.endsWith("<")) {
                            return new AdminServer.Outcome(false, what
                                    + ": пустая, начинается с > или кончается на < - так в списке Forge нельзя");
                        }
                        double lo = e.type == 'I' ? Integer.MIN_VALUE : -Double.MAX_VALUE;
                        double hi = e.type == 'I' ? Integer.MAX_VALUE : Double.MAX_VALUE;
                        String bad = Sections.checkValue(what, e.type, item, lo, hi, 4000);
                        if (bad != null) return new AdminServer.Outcome(false, bad);
                        clean.append(i == 0 ? "" : "\n").append(item);
                    }
                    if (c.secretValue(clean.toString())) {
                        return new AdminServer.Outcome(false, e.name + ": такое значение похоже на "
                                + "пароль или адрес базы - пишется только руками");
                    }
                    wanted.put(k, clean.toString());
                    continue;
                }
                double min = e.range != null ? e.range[0]
                        : e.type == 'I' ? Integer.MIN_VALUE : -Double.MAX_VALUE;
                double max = e.range != null ? e.range[1]
                        : e.type == 'I' ? Integer.MAX_VALUE : Double.MAX_VALUE;
                String bad = Sections.checkValue((e.cat.isEmpty() ? "" : e.cat + ".") + e.name, e.type,
                        e.type == 'B' ? v.trim().toLowerCase(java.util.Locale.ROOT) : v,
                        min, max, 4000);
                if (bad != null) return new AdminServer.Outcome(false, bad);
                if (c.secretValue(v)) {
                    return new AdminServer.Outcome(false, e.name + ": такое значение похоже на "
                            + "пароль или адрес базы - пишется только руками");
                }
                wanted.put(k, e.type == 'B' ? v.trim().toLowerCase(java.util.Locale.ROOT)
                        : e.type == 'S' ? v : v.trim());
            }

            String text;
            switch (s.type) {
                case "forge-cfg": {
                    CfgDoc d = CfgDoc.parse(t.text, t.bom);
                    List<CfgEdit.Change> list = new ArrayList<CfgEdit.Change>();
                    for (Map.Entry<String, String> w : wanted.entrySet()) {
                        Entry e = visible.get(w.getKey());
                        CfgDoc.Prop p = d.prop(e.cat, e.name);
                        if (e.list) {
                            List<String> items = new ArrayList<String>();
                            if (!w.getValue().isEmpty()) {
                                java.util.Collections.addAll(items, w.getValue().split("\n", -1));
                            }
                            list.add(new CfgEdit.Change(e.cat, e.name, p.type, null, items));
                        } else {
                            list.add(new CfgEdit.Change(e.cat, e.name, p.type, w.getValue()));
                        }
                    }
                    text = CfgEdit.apply(t.text, t.bom, list, false, store.tmpDir);
                    break;
                }
                case "yaml": {
                    if (!YamlDoc.available()) {
                        return new AdminServer.Outcome(false,
                                "Нет SnakeYAML на сервере: YAML только читается");
                    }
                    text = t.text;
                    for (Map.Entry<String, String> w : wanted.entrySet()) {
                        YamlDoc d = YamlDoc.parse(text);
                        YamlDoc.Entry y = d.entries.get(w.getKey());
                        if (y == null || !y.editable()) {
                            return new AdminServer.Outcome(false, "Ключ "
                                    + w.getKey().replace('\u0001', '.') + " пропал из файла");
                        }
                        String rendered = d.render(y, w.getValue());
                        if (rendered == null) {
                            return new AdminServer.Outcome(false, String.join(".", y.path)
                                    + ": значение не подходит к типу");
                        }
                        String next = d.set(y, rendered);
                        // Read both back: only that key may have changed.
                        Object before = YamlDoc.load(text);
                        Object after = YamlDoc.load(next);
                        if (!YamlDoc.onlyChanged(before, after, y.path, rendered)) {
                            return new AdminServer.Outcome(false, String.join(".", y.path)
                                    + ": после правки YAML читается иначе - ничего не записано");
                        }
                        text = next;
                    }
                    break;
                }
                case "json": {
                    text = t.text;
                    Map<String, com.google.gson.JsonElement> all = new LinkedHashMap<String, com.google.gson.JsonElement>();
                    JsonObject before = JsonDoc.strict(t.text);
                    for (Map.Entry<String, String> w : wanted.entrySet()) {
                        Entry e = visible.get(w.getKey());
                        com.google.gson.JsonElement val = e.type == 'B'
                                ? new com.google.gson.JsonPrimitive(Boolean.parseBoolean(w.getValue()))
                                : e.type == 'I'
                                ? new com.google.gson.JsonPrimitive(Long.parseLong(w.getValue()))
                                : e.type == 'D'
                                ? new com.google.gson.JsonPrimitive(Double.parseDouble(w.getValue()))
                                : new com.google.gson.JsonPrimitive(w.getValue());
                        JsonDoc d = JsonDoc.parse(text);
                        if (d == null || !d.pairs.containsKey(e.name)) {
                            return new AdminServer.Outcome(false,
                                    e.name + ": ключ пропал из файла");
                        }
                        text = d.set(e.name, val);
                        all.put(e.name, val);
                    }
                    JsonObject after = JsonDoc.strict(text);
                    if (after == null || !JsonDoc.onlyChanged(before, after, all)) {
                        return new AdminServer.Outcome(false,
                                "после правки JSON читается иначе - ничего не записано");
                    }
                    break;
                }
                default:
                    return new AdminServer.Outcome(false, "тип " + s.type + " не поддерживается");
            }
            if (text.equals(t.text)) return new AdminServer.Outcome(true, "Изменений нет");

            store.write(f, t, text, c.keepBackups);

            for (Map.Entry<String, String> w : wanted.entrySet()) {
                Entry e = visible.get(w.getKey());
                if (!e.value.equals(w.getValue())) {
                    store.audit(player, store.rel(f), (e.cat.isEmpty() ? "" : e.cat + ".") + e.name
                            + " : " + Store.cut(e.value.replace("\n", " | "), 200)
                            + " -> " + Store.cut(w.getValue().replace("\n", " | "), 200));
                }
            }
            FineHub.LOG.info("FineHub admin: " + player + " wrote " + store.rel(f) + " (" + wanted.size() + " values)");
            AdminServer.Outcome out = new AdminServer.Outcome(true,
                    "Записано в " + s.path + ": изменений " + wanted.size());
            boolean reload = in.has("reload") && in.get("reload").isJsonPrimitive()
                    && in.get("reload").getAsBoolean();
            if (reload && !s.reload.isEmpty()) {
                AdminServer.Outcome r = Sections.run(player, s.reload);
                out.lines.addAll(r.lines);
                out.command = r.command;
            } else if (reload) {
                out.lines.add("У этого файла нет команды перезагрузки: изменения - после рестарта сервера.");
            }
            return out;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            return new AdminServer.Outcome(false, "Не записано: " + e.getMessage());
        }
    }

}
