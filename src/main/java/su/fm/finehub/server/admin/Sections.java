/*
 * Builds the admin window's state JSON for three config sections (tabs in a config file, kit
 * entries backed by .kit files, and box JSON files), plus icons, listed files and reload buttons.
 * It also turns an incoming save back into checked file writes. Every read records a content hash
 * that the window sends back, and a save with changes re-reads the file and refuses to write when
 * that hash differs. Hub and kit saves become CfgEdit changes written through writeCfg. Box saves
 * edit the JSON text key by key and write every file only after all boxes have passed their
 * checks. After a successful save, the section's reload command, if set, runs through run, which
 * also audits it.
 */
package su.fm.finehub.server.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

import su.fm.finehub.FineHub;
import su.fm.finehub.net.HubNet;
import su.fm.finehub.net.TabSpec;
import su.fm.finelib.Png;

/**
 * The three known config sections: what they look like as {@code state} data,
 * and how an incoming {@code save} turns back into validated file writes.
 */
final class Sections {

    /**
     * Cap on the icon names listed and sent; accepted files past the first 64 in name order are
     * ignored.
     */
    private static final int MAX_ICONS = 64;
    /**
     * Returned, and audited as STALE, when the hash of the file as read now differs from the hash
     * the window got with the state, so an edit made elsewhere in between is not overwritten.
     */
    private static final String STALE = "Файл изменился на диске после того, как окно его получило" +
            " (правили руками или из другого окна). Ничего не записано," +
            " в окне - то, что в файле сейчас: проверьте и сохраните ещё раз.";

    /**
     * Only static members; never instantiated.
     */
    private Sections() {}

    /**
     * Resolves a configured relative path through the admin config against the server directory;
     * every caller treats a null result the same as a missing file.
     */
    private static File file(String path) {
        return AdminServer.config().inside(AdminServer.serverDir(), path);
    }

    // --- state ------------------------------------------------------------

    static JsonObject state() {
        AdminConfig c = AdminServer.config();
        JsonObject o = new JsonObject();
        o.addProperty("permission", c.permission);
        o.add("hub", hub(c));
        o.add("kits", kits(c));
        o.add("boxes", boxes(c));
        // Names come from iconNames, the same list sendIcons walks, so the names in the state
        // match the icons that are sent.
        JsonArray icons = new JsonArray();
        for (String n : iconNames()) icons.add(new JsonPrimitive(n));
        o.add("icons", icons);
        o.addProperty("iconsFolder", c.iconsFolder);

        JsonArray files = new JsonArray();
        // Entries keep the config map's iteration order; size is the file's current length in
        // bytes.
        for (AdminConfig.FileSpec s : c.files.values()) {
            File f = file(s.path);
            if (f == null || !f.isFile()) continue;     // missing files are not listed
            JsonObject j = new JsonObject();
            j.addProperty("id", s.id);
            j.addProperty("title", s.title);
            j.addProperty("path", s.path);
            j.addProperty("type", s.type);
            j.addProperty("reload", s.reload);
            j.addProperty("size", f.length());
            files.add(j);
        }
        o.add("files", files);

        // Buttons come from reloadButtons in its order, and each String[] there is {id, title,
        // command}.
        JsonArray reloads = new JsonArray();
        for (String[] r : reloadButtons().values()) {
            JsonObject j = new JsonObject();
            j.addProperty("id", r[0]);
            j.addProperty("title", r[1]);
            j.addProperty("command", r[2]);
            reloads.add(j);
        }
        o.add("reloads", reloads);
        return o;
    }

    // FineHub tabs

    static final String[] HUB_KEYS =
            {"enabled", "order", "title", "icon", "tooltip", "hudCount", "inventoryButton", "legacyWindow"};

    /**
     * Lists each category whose parent is exactly the tabs category, so deeper sub-categories are
     * not tabs. Each HUB_KEYS property becomes a trimmed string, and an absent or list property
     * becomes an empty string. The tabs array is attached before reading, so a read or parse
     * failure still returns an empty tab list plus the error text.
     */
    private static JsonObject hub(AdminConfig c) {
        JsonObject o = new JsonObject();
        o.addProperty("path", c.hubFile);
        o.addProperty("reload", c.hubReload);
        File f = file(c.hubFile);
        JsonArray tabs = new JsonArray();
        o.add("tabs", tabs);
        try {
            Store.Text t = Store.read(f, c.maxFileKb);
            o.addProperty("hash", t.hash);
            CfgDoc d = CfgDoc.parse(t.text, t.bom);
            for (CfgDoc.Cat cat : d.cats.values()) {
                if (cat.parent == null || !"tabs".equals(cat.parent.path)) continue;
                JsonObject j = new JsonObject();
                j.addProperty("id", cat.name);
                for (String k : HUB_KEYS) {
                    CfgDoc.Prop p = d.prop(cat.path, k);
                    j.addProperty(k, p == null || p.list ? "" : p.value.trim());
                }
                CfgDoc.Prop cmd = d.prop(cat.path, "command");
                // own is true only for a non-list command property with non-blank text; a blank
                // command counts as none.
                j.addProperty("own", cmd != null && !cmd.list && !cmd.value.trim().isEmpty());
                tabs.add(j);
            }
        } catch (IOException | RuntimeException e) {
            // the error is shown instead of the tabs
            o.addProperty("error", c.hubFile + ": " + e.getMessage());
        }
        return o;
    }

    // FineKits kits

    static final String[] KIT_KEYS = {"title", "icon", "order", "hidden"};

    /** Kit ids: lower-cased names of the *.kit files in the kits folder that match [a-z0-9]{1,10}. */
    private static List<String> kitIds(AdminConfig c) {
        // Two files that differ only in case, such as Starter.kit and starter.kit, give one id.
        // Names longer than ten characters, like abcdefghijk.kit, or with other characters are
        // skipped.
        File dir = file(c.kitsFolder);
        List<String> ids = new ArrayList<>();
        File[] all = dir == null ? null : dir.listFiles();
        if (all == null) return ids;
        // Sorting keeps the id order, and so the kit order in the state, the same between calls.
        Arrays.sort(all);
        for (File f : all) {
            String n = f.getName();
            if (!f.isFile() || !n.endsWith(".kit")) continue;
            String id = n.substring(0, n.length() - 4).toLowerCase(Locale.ROOT);
            if (id.matches("[a-z0-9]{1,10}") && !ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    /**
     * Kits are driven by the .kit files, not by the config. With no ids, it returns an error
     * before reading the config. Each id then gets the config's kit.<id> values, empty when
     * absent. A failed read or parse also returns early, leaving the kit list empty beside the
     * error.
     */
    private static JsonObject kits(AdminConfig c) {
        JsonObject o = new JsonObject();
        o.addProperty("path", c.kitsConfig);
        o.addProperty("folder", c.kitsFolder);
        o.addProperty("reload", c.kitsReload);
        JsonArray kits = new JsonArray();
        o.add("kits", kits);
        List<String> ids = kitIds(c);
        File f = file(c.kitsConfig);
        if (ids.isEmpty()) {
            o.addProperty("error", "нет наборов в " + c.kitsFolder);
            return o;
        }
        CfgDoc d = null;
        try {
            Store.Text t = Store.read(f, c.maxFileKb);
            o.addProperty("hash", t.hash);
            d = CfgDoc.parse(t.text, t.bom);
        } catch (IOException | RuntimeException e) {
            o.addProperty("error", c.kitsConfig + ": " + e.getMessage() + " (нужен FineKits на сервере)");
            return o;
        }
        File dir = file(c.kitsFolder);
        for (String id : ids) {
            JsonObject j = new JsonObject();
            j.addProperty("id", id);
            String cat = "kit." + id;
            j.addProperty("has", d.cat(cat) != null);   // whether the config has a block for this kit
            for (String k : KIT_KEYS) {
                CfgDoc.Prop p = d.prop(cat, k);
                j.addProperty(k, p == null || p.list ? "" : p.value.trim());
            }
            // The .kit file is looked up again from the lower-cased id, and firstItem resolves the
            // name case-insensitively.
            j.addProperty("first", firstItem(new File(dir, id + ".kit")));
            kits.add(j);
        }
        return o;
    }

    /**
     * The registry name and damage of the first readable item in a .kit, as
     * {@code name:damage}; empty when the kit cannot be read.
     */
    private static String firstItem(File kit) {
        // ids are lower-cased, so the file is looked up case-insensitively
        if (!kit.isFile()) {
            // When several names match ignoring case, the last one in listing order is used; if
            // none matches, opening the original path fails and the result is empty.
            File[] all = kit.getParentFile().listFiles();
            if (all != null) for (File x : all) if (x.getName().equalsIgnoreCase(kit.getName())) kit = x;
        }
        // Any IO or runtime failure while opening or reading ends in the empty string rather than
        // an error.
        try (InputStream in = new FileInputStream(kit)) {
            NBTTagCompound nbt = CompressedStreamTools.func_74796_a(in);
            NBTTagList list = nbt.func_150295_c("kit", 10);
            for (int i = 0; i < list.func_74745_c(); i++) {
                ItemStack s = ItemStack.func_77949_a(list.func_150305_b(i));
                // Entries that give no stack or no item are skipped, so the preview is the first
                // entry that resolves to a named item.
                if (s == null || s.func_77973_b() == null) continue;
                Object name = Item.field_150901_e.func_148750_c(s.func_77973_b());
                if (name != null) return name + ":" + s.func_77960_j();
            }
        } catch (IOException | RuntimeException e) {
            // an unreadable kit is shown without a preview
        }
        return "";
    }

    // CustomBoxes boxes

    static final String[] BOX_KEYS = {"itemname", "model", "color", "metalColor", "glint", "hidden", "rarity",
            "needkey", "priority"};
    /**
     * Both bounds fit in an int, so Integer.parseInt after the range check in saveBoxes cannot
     * overflow.
     */
    static final int PRIORITY_MIN = -1_000_000;
    static final int PRIORITY_MAX = 1_000_000;

    /**
     * Lists the *.json files of the boxes folder in sorted order; the box name used everywhere is
     * the file name without .json.
     */
    private static List<File> boxFiles(AdminConfig c) {
        File dir = file(c.boxesFolder);
        List<File> out = new ArrayList<>();
        File[] all = dir == null ? null : dir.listFiles();
        if (all == null) return out;
        Arrays.sort(all);
        for (File f : all) {
            if (f.isFile() && f.getName().endsWith(".json")) out.add(f);
        }
        return out;
    }

    /**
     * Each box file is read on its own, so one unreadable or non-plain file gives that box an
     * error entry while the others still list normally. A missing folder, or one without json
     * files, gives an empty list plus an error.
     */
    private static JsonObject boxes(AdminConfig c) {
        JsonObject o = new JsonObject();
        o.addProperty("folder", c.boxesFolder);
        o.addProperty("reload", c.boxesReload);
        JsonArray boxes = new JsonArray();
        o.add("boxes", boxes);
        List<File> files = boxFiles(c);
        if (files.isEmpty()) o.addProperty("error", "нет ящиков в " + c.boxesFolder + " (нужен CustomBoxes)");
        for (File f : files) {
            JsonObject j = new JsonObject();
            String name = f.getName().substring(0, f.getName().length() - ".json".length());
            j.addProperty("name", name);
            try {
                Store.Text t = Store.read(f, c.maxFileKb);
                j.addProperty("hash", t.hash);
                JsonDoc d = JsonDoc.parse(t.text);
                if (d == null) {
                    // a file JsonDoc cannot parse is listed but cannot be saved from here
                    j.addProperty("error", "не простой JSON (комментарии, ошибка) - правится только руками");
                } else {
                    // Color keys are shown as #RRGGBB via color, with the raw JSON also sent under
                    // the key plus Raw. Other primitives go as their string, objects and arrays as
                    // JSON text, and an absent key as an empty string.
                    for (String k : BOX_KEYS) {
                        JsonElement e = d.object.get(k);
                        j.addProperty(k, e == null ? "" : k.toLowerCase(Locale.ROOT).endsWith("color")
                                ? color(e) : e.isJsonPrimitive() ? e.getAsString() : e.toString());
                        if (e != null && k.toLowerCase(Locale.ROOT).endsWith("color")) {
                            // the raw value as well
                            j.addProperty(k + "Raw", e.toString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                j.addProperty("error", e.getMessage());
            }
            boxes.add(j);
        }
        return o;
    }

    /**
     * A box color as {@code #RRGGBB} when it is an array of at least three
     * numbers; anything else is returned as its text.
     */
    static String color(JsonElement e) {
        // Only the first three entries of an array are used; arrays shorter than three, strings
        // and other values fall through to their text.
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            if (a.size() >= 3) {
                int[] rgb = new int[3];
                for (int i = 0; i < 3; i++) {
                    // Worked example: [0.5, 1, 200] gives 0.5*255 = 127.5 -> 127, the literal 1
                    // stays 1 and 200 stays 200, so #7F01C8. A literal 1.0 would become 255, and
                    // values below 0 or above 255 clamp to 0 or 255.
                    double v = a.get(i).getAsDouble();
                    // a fraction in (0, 1] is scaled to 0..255; a bare whole
                    // number is taken as already 0..255
                    rgb[i] = (int) Math.max(0, Math.min(255,
                            v <= 1.0 && v > 0 && !a.get(i).getAsString().matches("[0-9]+") ? v * 255.0 : v));
                }
                return String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
            }
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    // icons

    /**
     * Names of the icon files that Png accepts as plain names, at most 30000
     * bytes each and at most {@link #MAX_ICONS} of them.
     */
    static List<String> iconNames() {
        // Sorted listing means the first MAX_ICONS accepted files in name order win; the limit is
        // checked after the filters, so rejected files use up no places.
        File dir = file(AdminServer.config().iconsFolder);
        List<String> out = new ArrayList<>();
        File[] all = dir == null ? null : dir.listFiles();
        if (all == null) return out;
        Arrays.sort(all);
        for (File f : all) {
            String n = f.getName();
            if (!f.isFile() || !Png.plainName(n)) continue;
            // checked here, so the state list and the sender agree
            if (f.length() > Png.MAX_BYTES) continue;
            if (out.size() >= MAX_ICONS) break;
            out.add(n);
        }
        return out;
    }

    /**
     * Sends the icon files to the admin over the icon channel, as read from
     * disk. Files that Png does not accept are skipped; unreadable ones are logged.
     */
    static void sendIcons(EntityPlayerMP player) {
        // Each name is read from disk again when sending, so a file changed since iconNames ran is
        // checked once more with Png.fits and skipped if it no longer fits; an IO failure skips
        // only that icon.
        File dir = file(AdminServer.config().iconsFolder);
        for (String n : iconNames()) {
            try {
                byte[] png = Files.readAllBytes(new File(dir, n).toPath());
                if (Png.fits(png)) {
                    HubNet.channel.sendTo(new HubNet.Icon(n, png), player);
                }
            } catch (IOException e) {
                FineHub.LOG.warn("FineHub admin: icon " + n + " not read: " + e);
            }
        }
    }

    // reload buttons --------------------------------------------------------

    /**
     * id -> {id, title, command}: the section buttons, then the file buttons,
     * then the configured ones. A command already taken by an earlier button is
     * not offered again.
     */
    static Map<String, String[]> reloadButtons() {
        // Rebuilt on every call rather than stored, so state and reload both work from what the
        // config and disk give at that moment.
        AdminConfig c = AdminServer.config();
        Map<String, String[]> m = new LinkedHashMap<>();
        Set<String> commands = new LinkedHashSet<>();
        // Section buttons are added first, so they win any command clash: if a file spec uses the
        // same reload command as the hub section, only sec:hub appears.
        add(m, commands, "sec:hub", "FineHub: вкладки меню", c.hubReload, file(c.hubFile));
        add(m, commands, "sec:kits", "FineKits: меню наборов", c.kitsReload, file(c.kitsConfig));
        add(m, commands, "sec:boxes", "CustomBoxes: ящики", c.boxesReload, file(c.boxesFolder));
        for (AdminConfig.FileSpec s : c.files.values()) {
            add(m, commands, "file:" + s.id, s.title, s.reload, file(s.path));
        }
        // Configured buttons with an empty requires path are checked against the server directory
        // itself rather than a file.
        for (AdminConfig.Reload r : c.reloads) {
            add(m, commands, "btn:" + r.id, r.title, r.command,
                    r.requires.isEmpty() ? AdminServer.serverDir() : file(r.requires));
        }
        return m;
    }

    /**
     * A reload button is offered only while its command is set, is not the
     * same command as another button's, and the file it needs exists.
     */
    private static void add(Map<String, String[]> m, Set<String> commands,
                            String id, String title, String command, File needs) {
        // Commands are compared and stored trimmed, so 'x reload ' and 'x reload' count as one
        // command.
        if (command == null || command.trim().isEmpty()) return;
        // A null resolved path hides the button just as a missing file does.
        if (needs == null || !needs.exists()) return;
        if (!commands.add(command.trim())) return;   // the same command is offered once
        m.put(id, new String[]{id, title, command.trim()});
    }

    /**
     * The command is looked up on the server by button id and is never taken from the client; an
     * id that is no longer offered, for example after the config or a needed file changed, is
     * refused.
     */
    static AdminServer.Outcome reload(String player, String id) {
        String[] r = reloadButtons().get(id);
        if (r == null) {
            return new AdminServer.Outcome(false, "Нет такой кнопки (файл настроек админки изменился?)");
        }
        return run(player, r[2]);
    }

    /**
     * The outcome is ok whatever the command printed; every output line is returned to the caller,
     * and the command text is set on the outcome.
     */
    static AdminServer.Outcome run(String player, String command) {
        List<String> lines = Runner.run(command);
        // only the first line of the output goes to the audit
        AdminServer.store().audit(player, "command",
                command + " -> " + Store.cut(lines.isEmpty() ? "" : lines.get(0), 160));
        FineHub.LOG.info("FineHub admin: " + player + " ran /" + command);
        AdminServer.Outcome out = new AdminServer.Outcome(true, "Выполнено: /" + command);
        out.lines.addAll(lines);
        out.command = command;
        return out;
    }

    // save ------------------------------------------------------------------

    /**
     * Checks a value of type B (boolean), I (integer), D (number) or any other
     * (text up to {@code maxLen}); null when it is fine. A line break is refused
     * in every type.
     */
    static String checkValue(String what, char t, String v, double min, double max, int maxLen) {
        if (v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
            return what + ": перенос строки нельзя";
        }
        switch (t) {
            // B is exact and untrimmed: 'True' or ' true' are refused.
            case 'B':
                return v.equals("true") || v.equals("false") ? null : what + ": только true или false";
            case 'I':
                try {
                    long n = Long.parseLong(v.trim());
                    return n < min || n > max ? what + ": число от " + (long) min + " до " + (long) max : null;
                } catch (NumberFormatException e) {
                    return what + ": нужно целое число";
                }
            // D also refuses NaN, which would pass both comparisons; Infinity is caught by the
            // range check.
            case 'D':
                try {
                    double d = Double.parseDouble(v.trim());
                    return Double.isNaN(d) || d < min || d > max
                            ? what + ": число от " + min + " до " + max : null;
                } catch (NumberFormatException e) {
                    return what + ": нужно число";
                }
            // Any other type is text checked only for length, with maxLen counted in Java chars.
            default:
                return v.length() > maxLen ? what + ": длиннее " + maxLen + " знаков" : null;
        }
    }

    /**
     * Validates every sent tab before anything is written: the first bad id or value returns a
     * failed outcome, and no change reaches the file. Only keys present in a tab object are
     * changed. Example: {id:"shop", order:" 7"} gives the change tabs.shop / order / I / "7".
     */
    static AdminServer.Outcome saveHub(String player, JsonObject in) {
        AdminConfig c = AdminServer.config();
        File f = file(c.hubFile);
        // The file must already exist; a save never creates it.
        if (f == null || !f.isFile()) return new AdminServer.Outcome(false, "Нет файла " + c.hubFile);

        List<CfgEdit.Change> changes = new ArrayList<>();
        JsonArray tabs = in.has("tabs") && in.get("tabs").isJsonArray()
                ? in.getAsJsonArray("tabs") : new JsonArray();
        for (JsonElement e : tabs) {
            if (!e.isJsonObject()) continue;
            JsonObject t = e.getAsJsonObject();
            String id = AdminServer.str(t, "id");
            if (!TabSpec.validId(id)) {
                return new AdminServer.Outcome(false, "Вкладка \"" + id
                        + "\": id - латиница в нижнем регистре, цифры, _ и -");
            }
            for (String k : HUB_KEYS) {
                if (!t.has(k)) continue;    // absent = leave that property as is
                String v = AdminServer.str(t, k);
                // The three flags may be blank to mean leave unset, while enabled is always
                // checked as a boolean.
                boolean flag = k.equals("hudCount") || k.equals("inventoryButton") || k.equals("legacyWindow");
                if (flag && v.trim().isEmpty()) continue;   // an empty flag is not written
                char type = k.equals("enabled") || flag ? 'B' : k.equals("order") ? 'I' : 'S';
                String bad = checkValue(id + "." + k, type, v, 0, 100000,
                        k.equals("title") ? TabSpec.MAX_TITLE : k.equals("icon") ? TabSpec.MAX_ICON : TabSpec.MAX_TIP);
                if (bad != null) return new AdminServer.Outcome(false, bad);
                // Text values keep their spaces; boolean and integer values are stored trimmed.
                changes.add(new CfgEdit.Change("tabs." + id, k, type, type == 'S' ? v : v.trim()));
            }
        }
        // The hash is the one the window got with the state. The reload runs only when writeCfg
        // reports ok, which includes the no-change case.
        AdminServer.Outcome out = writeCfg(player, f, c, AdminServer.str(in, "hash"), changes, true);
        if (out.ok && !c.hubReload.isEmpty()) {
            AdminServer.Outcome r = run(player, c.hubReload);
            out.lines.addAll(r.lines);
            out.command = r.command;
        }
        return out;
    }

    /**
     * Same flow as saveHub but for kit.<id> blocks. Only ids that currently have a .kit file are
     * accepted, order is limited to -1000..1000, icon text to 96 characters and other text to 64.
     */
    static AdminServer.Outcome saveKits(String player, JsonObject in) {
        AdminConfig c = AdminServer.config();
        File f = file(c.kitsConfig);
        if (f == null || !f.isFile()) {
            return new AdminServer.Outcome(false, "Нет файла " + c.kitsConfig + " (нужен FineKits на сервере)");
        }
        List<String> ids = kitIds(c);
        List<CfgEdit.Change> changes = new ArrayList<>();
        JsonArray kits = in.has("kits") && in.get("kits").isJsonArray()
                ? in.getAsJsonArray("kits") : new JsonArray();
        for (JsonElement e : kits) {
            if (!e.isJsonObject()) continue;
            JsonObject kit = e.getAsJsonObject();
            String id = AdminServer.str(kit, "id");
            // only kits with a .kit file can be set
            if (!ids.contains(id)) return new AdminServer.Outcome(false, "Набора \"" + id + "\" нет в " + c.kitsFolder);
            for (String k : KIT_KEYS) {
                if (!kit.has(k)) continue;
                String v = AdminServer.str(kit, k);
                // hidden is a boolean, order an integer, title and icon text; blank values are not
                // skipped here, so an empty order is refused as not an integer.
                char type = k.equals("hidden") ? 'B' : k.equals("order") ? 'I' : 'S';
                String bad = checkValue(id + "." + k, type, v, -1000, 1000,
                        k.equals("icon") ? 96 : 64);
                if (bad != null) return new AdminServer.Outcome(false, bad);
                changes.add(new CfgEdit.Change("kit." + id, k, type, type == 'S' ? v : v.trim()));
            }
        }
        AdminServer.Outcome out = writeCfg(player, f, c, AdminServer.str(in, "hash"), changes, true);
        if (out.ok && !c.kitsReload.isEmpty()) {
            AdminServer.Outcome r = run(player, c.kitsReload);
            out.lines.addAll(r.lines);
            out.command = r.command;
        }
        return out;
    }

    /**
     * Applies {@code changes} to the config file {@code f} if its hash still
     * matches, writes it with backups and audits each changed value.
     * {@code allowAdd} is passed on to {@link CfgEdit#apply}.
     */
    static AdminServer.Outcome writeCfg(String player, File f, AdminConfig c, String hash,
                                        List<CfgEdit.Change> changes, boolean allowAdd) {
        // An empty change list returns before reading the file, so no hash check or write happens.
        if (changes.isEmpty()) return new AdminServer.Outcome(true, "Изменений нет");
        Store store = AdminServer.store();
        try {
            Store.Text t = Store.read(f, c.maxFileKb);
            if (!t.hash.equals(hash)) {
                store.audit(player, store.rel(f), "STALE: not written, the file changed on disk");
                return new AdminServer.Outcome(false, STALE);
            }
            // The document before the edit is parsed only to audit old values.
            CfgDoc before = CfgDoc.parse(t.text, t.bom);
            String text = CfgEdit.apply(t.text, t.bom, changes, allowAdd, store.tmpDir);
            // Changes that leave the text identical report no changes and write nothing.
            if (text.equals(t.text)) return new AdminServer.Outcome(true, "Изменений нет");
            store.write(f, t, text, c.keepBackups);
            int n = 0;
            for (CfgEdit.Change ch : changes) {
                // Each change is audited only when its value differs from what was there, and a
                // property that did not exist is audited with the not-there marker. Example: three
                // changes, one of which keeps its value, give n = 2.
                CfgDoc.Prop p = before.prop(ch.cat, ch.name);
                String old = p == null ? "(не было)" : p.value;
                if (p != null && old.equals(ch.value)) continue;
                n++;
                store.audit(player, store.rel(f),
                        ch.cat + "." + ch.name + " : " + Store.cut(old, 200) + " -> " + Store.cut(ch.value, 200));
            }
            FineHub.LOG.info("FineHub admin: " + player + " wrote " + store.rel(f) + " (" + n + " values)");
            return new AdminServer.Outcome(true, "Записано в " + store.rel(f) + ": изменений " + n);
        } catch (IOException | IllegalArgumentException e) {
            return new AdminServer.Outcome(false, "Не записано: " + e.getMessage());
        }
    }

    /**
     * Works in two passes. First, each requested box's set map is validated and applied to its
     * text in memory. Then all prepared files are written and audited, and the reload runs once.
     * An unknown box name, a key outside BOX_KEYS, a bad value, a stale hash or text JsonDoc will
     * not edit each stops the save before any file is written.
     */
    static AdminServer.Outcome saveBoxes(String player, JsonObject in) {
        AdminConfig c = AdminServer.config();
        Store store = AdminServer.store();
        Map<String, File> byName = new LinkedHashMap<>();
        for (File f : boxFiles(c)) {
            byName.put(f.getName().substring(0, f.getName().length() - ".json".length()), f);
        }
        // collect everything first, write last: a bad edit to the fourth box
        // must not have left the first three saved and the fifth untried
        List<Object[]> writes = new ArrayList<>();   // {file, Text, newText, before, changes}
        JsonArray boxes = in.has("boxes") && in.get("boxes").isJsonArray()
                ? in.getAsJsonArray("boxes") : new JsonArray();
        for (JsonElement e : boxes) {
            if (!e.isJsonObject()) continue;
            JsonObject b = e.getAsJsonObject();
            String name = AdminServer.str(b, "name");
            File f = byName.get(name);
            if (f == null) return new AdminServer.Outcome(false, "Нет ящика " + name + " в " + c.boxesFolder);

            // Only keys inside set are changed; a box without set, or with an empty one, is
            // skipped without reading its file or checking its hash.
            JsonObject set = b.has("set") && b.get("set").isJsonObject() ? b.getAsJsonObject("set") : new JsonObject();
            Map<String, JsonElement> changes = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> s : set.entrySet()) {
                String k = s.getKey();
                if (!Arrays.asList(BOX_KEYS).contains(k)) {
                    return new AdminServer.Outcome(false, name + "." + k + ": этот ключ здесь не меняется");
                }
                // A JSON null means the value was cleared; only the color keys accept that, as a
                // removal.
                String v = s.getValue().isJsonNull() ? null : s.getValue().getAsString();
                JsonElement val;
                String bad = null;
                if (k.endsWith("olor")) {          // color / metalColor
                    if (v == null || v.trim().isEmpty()) val = null;   // remove the line
                    else if (v.trim().matches("#[0-9A-Fa-f]{6}")) {
                        // A valid color is stored upper-cased, e.g. #a1b2c3 becomes #A1B2C3.
                        val = new JsonPrimitive(v.trim().toUpperCase(Locale.ROOT));
                    } else {
                        bad = name + "." + k + ": цвет вида #RRGGBB или пусто (как нарисовано)";
                        val = null;
                    }
                } else if (v == null) {
                    bad = name + "." + k + ": значение нужно";
                    val = null;
                } else if (k.equals("glint") || k.equals("hidden") || k.equals("needkey")) {
                    // maxLen is unused for booleans, so 0 is passed; the value must be exactly
                    // true or false.
                    bad = checkValue(name + "." + k, 'B', v, 0, 0, 0);
                    val = new JsonPrimitive(Boolean.parseBoolean(v));
                } else if (k.equals("priority")) {
                    // The trimmed text is both checked and parsed, so " 5 " is stored as the
                    // number 5.
                    bad = checkValue(name + ".priority (приоритет)", 'I', v.trim(),
                            PRIORITY_MIN, PRIORITY_MAX, 0);
                    val = bad == null ? new JsonPrimitive(Integer.parseInt(v.trim())) : null;
                } else if (k.equals("model")) {
                    // model and rarity must match a list entry exactly, case included.
                    bad = MODELS.contains(v) ? null : name + ".model: wood, iron или gold";
                    val = new JsonPrimitive(v);
                } else if (k.equals("rarity")) {
                    bad = RARITIES.contains(v) ? null : name + ".rarity: " + RARITIES;
                    val = new JsonPrimitive(v);
                } else {
                    // The only remaining key is itemname: blank text is refused, otherwise up to
                    // 64 characters are allowed, stored untrimmed.
                    bad = v.trim().isEmpty() ? name + ".itemname: пустое название"
                            : checkValue(name + "." + k, 'S', v, 0, 0, 64);
                    val = new JsonPrimitive(v);
                }
                if (bad != null) return new AdminServer.Outcome(false, bad);
                changes.put(k, val);
            }
            if (changes.isEmpty()) continue;

            try {
                Store.Text t = Store.read(f, c.maxFileKb);
                // Each box carries its own hash, and it is checked only for boxes that have
                // changes.
                if (!t.hash.equals(AdminServer.str(b, "hash"))) {
                    store.audit(player, store.rel(f), "STALE: not written, the file changed on disk");
                    return new AdminServer.Outcome(false, name + ": " + STALE);
                }
                JsonDoc d = JsonDoc.parse(t.text);
                if (d == null) {
                    return new AdminServer.Outcome(false, name
                            + ": не простой JSON - правится только руками");
                }
                JsonObject before = d.object;
                String text = t.text;
                for (Map.Entry<String, JsonElement> ch : changes.entrySet()) {
                    JsonDoc cur = JsonDoc.parse(text);   // re-parse after each edit
                    if (cur == null) {
                        return new AdminServer.Outcome(false, name
                                + ": правка ломает JSON - ничего не записано");
                    }
                    boolean has = cur.pairs.containsKey(ch.getKey());
                    // A null value removes the key, an existing key is replaced, and a new key is
                    // added.
                    if (ch.getValue() == null) {
                        if (has) text = cur.remove(ch.getKey());
                        // removing what isn't there is a no-op, not an error
                    } else if (has) {
                        text = cur.set(ch.getKey(), ch.getValue());
                    } else {
                        text = cur.add(ch.getKey(), ch.getValue());
                    }
                }
                // The edited text must parse strictly and, per JsonDoc.onlyChanged, differ from
                // the original object only as the change map allows; otherwise this box fails and
                // nothing is written.
                JsonObject after = JsonDoc.strict(text);
                if (after == null || !JsonDoc.onlyChanged(before, after, changes)) {
                    return new AdminServer.Outcome(false, name + ": после правки файл читается иначе -" +
                            " ничего не записано");
                }
                // A box whose edits reproduce the same text is not queued.
                if (!text.equals(t.text)) writes.add(new Object[]{f, t, text, before, changes});
            } catch (IOException ex) {
                return new AdminServer.Outcome(false, name + ": " + ex.getMessage());
            }
        }
        // With nothing queued, the outcome is ok and no reload runs.
        if (writes.isEmpty()) return new AdminServer.Outcome(true, "Изменений нет");

        // Every file prepared: only now does anything hit disk. A write that
        // still fails names the file.
        int n = 0;
        // Writes go in request order. If one fails, earlier files stay written and the message
        // says how many, e.g. a failure on the third file reports two written.
        for (Object[] w : writes) {
            File f = (File) w[0];
            try {
                store.write(f, (Store.Text) w[1], (String) w[2], c.keepBackups);
            } catch (IOException e) {
                return new AdminServer.Outcome(false, f.getName() + " не записан: " + e.getMessage()
                        + (n > 0 ? " (до него записано " + n + ")" : ""));
            }
            JsonObject before = (JsonObject) w[3];
            @SuppressWarnings("unchecked")
            Map<String, JsonElement> changes = (Map<String, JsonElement>) w[4];
            // Every key in a written box's change map is audited, with removals shown by the
            // removed marker.
            for (Map.Entry<String, JsonElement> ch : changes.entrySet()) {
                JsonElement old = before.get(ch.getKey());
                store.audit(player, store.rel(f), ch.getKey() + " : "
                        + (old == null ? "(не было)" : Store.cut(old.toString(), 200))
                        + " -> " + (ch.getValue() == null ? "(убран)" : Store.cut(ch.getValue().toString(), 200)));
            }
            n++;
        }
        FineHub.LOG.info("FineHub admin: " + player + " wrote " + n + " box file(s)");
        AdminServer.Outcome out = new AdminServer.Outcome(true, "Записано ящиков: " + n);
        if (!c.boxesReload.isEmpty()) {
            // one reload after all files are written
            AdminServer.Outcome r = run(player, c.boxesReload);
            out.lines.addAll(r.lines);
            out.command = r.command;
        }
        return out;
    }

    /**
     * Exact model names that saveBoxes accepts; matching is case-sensitive.
     */
    static final List<String> MODELS = Arrays.asList("wood", "iron", "gold");
    /** Rarities a box may be set to. */
    static final List<String> RARITIES = Arrays.asList("Common", "Uncommon", "Rare", "Epic");
}
