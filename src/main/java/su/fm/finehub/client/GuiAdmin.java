package su.fm.finehub.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import su.fm.finehub.FineHub;
import su.fm.finehub.net.AdminProto;

/**
 * The admin tab of the hub: hub tabs, kits, boxes, config files and reload
 * commands. All controls are drawn here: rectangles, text fields, scroll bars
 * and the list editor.
 */
public class GuiAdmin extends GuiScreen {

    static final int HUB = 0;
    static final int KITS = 1;
    static final int BOXES = 2;
    static final int FILES = 3;
    static final int RELOAD = 4;
    private static final String[] NAMES = {"Вкладки", "Наборы", "Ларцы", "Конфиги", "Перезагрузка"};

    private static final int ROW = 20;
    private static final int M = 4;
    private static final int LABEL = 70;

    private static final String[] HUB_KEYS = {"enabled", "order", "title", "icon", "tooltip", "hudCount",
            "inventoryButton", "legacyWindow"};
    private static final String[] KIT_KEYS = {"hidden", "order", "title", "icon"};
    private static final String[] BOX_KEYS = {"hidden", "itemname", "model", "color", "metalColor", "glint",
            "rarity", "needkey", "priority"};
    private static final String[] MODELS = {"wood", "iron", "gold"};
    private static final String[] MODEL_NAMES = {"Дерево", "Железо", "Золото"};
    private static final String[] RARITIES = {"Common", "Uncommon", "Rare", "Epic"};

    private static int section = HUB;
    private static String hubSel;
    private static String kitSel;
    private static String boxSel;
    private static String fileId;

    private final GuiScreen parent;

    private int x0, y0, w, h;
    private int by, bb;
    private int lx, lw, rx, rw;

    /** One editable row, a tab, a kit or a box. */
    static final class Row {
        final String id;
        boolean absent;
        boolean own;
        String first = "";
        String hash = "";
        String error;
        final Map<String, String> vals = new HashMap<>();
        final Map<String, String> orig = new HashMap<>();

        Row(String id) { this.id = id; }

        String v(String k) { String s = vals.get(k); return s == null ? "" : s; }
        boolean changed(String k) { return !v(k).equals(orig.getOrDefault(k, "")); }
        boolean dirty(String[] keys) {
            for (String k : keys) if (changed(k)) return true;
            return false;
        }
    }

    private final List<Row> hubRows = new ArrayList<>();
    private final List<Row> kitRows = new ArrayList<>();
    private final List<Row> boxRows = new ArrayList<>();
    private String hubHash = "", kitsHash = "";
    private int builtState = -1;
    private int saveReq;
    private int saveSection = -1;

    /** key to new value, only keys that were really touched. */
    private final Map<String, String> fileEdits = new LinkedHashMap<>();
    private int builtFile = -1;
    private String builtFileId;
    private int fileSaveReq;

    private GuiTextField titleField, tipField, iconField;
    private GuiTextField boxName, colorField, metalField, prioField;
    private final Map<String, GuiTextField> entryFields = new LinkedHashMap<>();
    private final List<GuiTextField> fields = new ArrayList<>();
    private final List<GuiTextField> visibleFields = new ArrayList<>();
    private final Map<GuiTextField, int[]> fieldRects = new HashMap<>();
    private Row bound;
    private int boundSection = -1;

    /** A clickable rectangle. */
    private static final class Zone {
        final String name;
        final int x, y, w, h;
        final Runnable action;
        Zone(String name, int x, int y, int w, int h, Runnable action) {
            this.name = name; this.x = x; this.y = y; this.w = w; this.h = h; this.action = action;
        }
    }

    /** Draws a list and returns its full height for the scroll bar. */
    private interface Rows { int draw(int first); }

    private final List<Zone> zones = new ArrayList<>();
    /** Active scissor, or {@link Integer#MIN_VALUE} with none. Zones outside it are dropped. */
    private int clipX0 = Integer.MIN_VALUE, clipY0, clipX1, clipY1;
    private int mouseX, mouseY;
    private final List<String> tooltip = new ArrayList<>();
    /** Scroll per column index. */
    private final Map<Integer, Integer> scroll = new HashMap<>();
    /** The column under the cursor this frame, the wheel goes to it. */
    private int scrollPage = -1;
    private int scrollMax;
    /** Page to x, y, width, height, thumb top, thumb height, max scroll, of the bars drawn this frame. */
    private final Map<Integer, int[]> bars = new HashMap<>();
    private int dragPage = -1;
    private int dragGrab;

    /** Width of the grab strip of a scroll bar. */
    private static final int BAR_HIT = 6;

    // the list editor
    private String listKey;
    private String listTitle, listComment = "";
    private char listType = 'S';
    private final List<String> listItems = new ArrayList<>();
    private final List<GuiTextField> listFields = new ArrayList<>();
    private String listProblem;

    private final Map<String, Icon> icons = new HashMap<>();
    private long openedAt;
    private String lastClick = "";

    public GuiAdmin(GuiScreen parent) {
        this.parent = parent;
    }

    /** Window bounds: x, y, width, height. */
    int[] bounds() {
        return new int[]{x0, y0, w, h};
    }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        layout();
        String[] keep = {text(titleField), text(tipField), text(iconField), text(boxName), text(colorField),
                text(metalField), text(prioField)};
        for (GuiTextField f : fields) f.func_146195_b(false);
        fields.clear();
        int fw = Math.max(40, rw - 12 - LABEL);
        titleField = field(fw, 64, keep[0]);
        tipField = field(fw, 160, keep[1]);
        iconField = field(fw - 48, 96, keep[2]);
        boxName = field(fw, 64, keep[3]);
        colorField = field(60, 7, keep[4]);
        metalField = field(60, 7, keep[5]);
        prioField = field(60, 8, keep[6]);

        if (listKey != null) {
            List<String> items = new ArrayList<>(listItems);
            listItems.clear();
            listFields.clear();
            for (String item : items) addListItem(item);
        }
        for (GuiTextField f : entryFields.values()) f.func_146195_b(false);
        entryFields.clear();
        builtFile = -1;

        if (openedAt == 0) {
            openedAt = System.currentTimeMillis();
            AdminClient.send(AdminProto.STATE, new JsonObject());
            if (section == FILES && fileId != null) askFile(fileId);
        }
    }

    private static String text(GuiTextField f) {
        return f == null ? "" : f.func_146179_b();
    }

    private GuiTextField field(int width, int max, String text) {
        GuiTextField f = new GuiTextField(field_146289_q, 0, 0, Math.max(20, width), 12);
        f.func_146203_f(max);
        f.func_146180_a(text == null ? "" : text);
        fields.add(f);
        return f;
    }

    private void layout() {
        w = Math.min(460, field_146294_l - 16);
        if (w < 340) w = Math.max(300, field_146294_l - 6);
        h = Math.min(310, field_146295_m - 16);
        if (h < 220) h = Math.max(200, field_146295_m - 6);
        x0 = (field_146294_l - w) / 2;
        y0 = (field_146295_m - h) / 2;
        by = y0 + 24;
        bb = y0 + h - 4;
        lx = x0 + M;
        lw = Math.max(130, Math.min(190, w * 2 / 5));
        rx = lx + lw + M;
        rw = x0 + w - M - rx;
    }

    @Override
    public void func_73876_c() {
        for (GuiTextField f : visibleFields) f.func_146178_a();
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        unfocus();
        if (DEBUG != null) new File(DEBUG).delete();
    }

    private void close() {
        field_146297_k.func_147108_a(parent);
        if (parent == null) field_146297_k.func_71381_h();
    }

    private void unfocus() {
        for (GuiTextField f : listFields) f.func_146195_b(false);
        for (GuiTextField f : fields) f.func_146195_b(false);
        for (GuiTextField f : entryFields.values()) f.func_146195_b(false);
    }

    private Icon icon(String spec) {
        if (spec == null || spec.trim().isEmpty()) return null;
        return icons.computeIfAbsent(spec.trim(), Icon::of);
    }

    /**
     * Rebuilds the rows from a new state snapshot. A section with unsaved
     * edits keeps them, unless the snapshot answers our own save of that section.
     */
    private void sync() {
        JsonObject s = AdminClient.state;
        if (s == null || builtState == AdminClient.stateVersion) return;

        boolean mine = saveReq != 0 && AdminClient.stateReq == saveReq;
        builtState = AdminClient.stateVersion;
        icons.clear();
        if (mine && saveSection == HUB || !dirty(hubRows, HUB_KEYS)) buildHub(s);
        if (mine && saveSection == KITS || !dirty(kitRows, KIT_KEYS)) buildKits(s);
        if (mine && saveSection == BOXES || !dirty(boxRows, BOX_KEYS)) buildBoxes(s);
        bound = null;
    }

    private static boolean dirty(List<Row> rows, String[] keys) {
        for (Row r : rows) if (r.dirty(keys)) return true;
        return false;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private void buildHub(JsonObject s) {
        hubRows.clear();
        JsonObject hub = obj(s, "hub");
        hubHash = str(hub, "hash");

        List<String> listed = new ArrayList<>();
        for (JsonElement e : arr(hub, "tabs")) {
            JsonObject t = e.getAsJsonObject();
            Row r = new Row(str(t, "id"));
            for (String k : HUB_KEYS) {
                r.vals.put(k, str(t, k));
                r.orig.put(k, str(t, k));
            }
            r.own = t.has("own") && t.get("own").getAsBoolean();
            hubRows.add(r);
            listed.add(r.id);
        }
        // Known tabs missing from the file get a blank row; saving it adds their block.
        for (String id : Tabs.knownIds()) {
            if (!listed.contains(id) && !"admin".equals(id)) {
                Row r = new Row(id);
                r.absent = true;
                for (String k : HUB_KEYS) {
                    r.orig.put(k, "");
                    r.vals.put(k, "");
                }
                hubRows.add(r);
            }
        }
        sortRows(hubRows, 100);
    }

    private void buildKits(JsonObject s) {
        kitRows.clear();
        JsonObject kits = obj(s, "kits");
        kitsHash = str(kits, "hash");
        int i = 0;
        for (JsonElement e : arr(kits, "kits")) {
            JsonObject k = e.getAsJsonObject();
            Row r = new Row(str(k, "id"));
            for (String key : KIT_KEYS) {
                r.vals.put(key, str(k, key));
                r.orig.put(key, str(k, key));
            }
            r.first = str(k, "first");
            r.absent = k.has("has") && !k.get("has").getAsBoolean();
            r.orig.put("defaultOrder", String.valueOf(i++ * 10));
            kitRows.add(r);
        }
        sortRows(kitRows, 0);
    }

    private void buildBoxes(JsonObject s) {
        boxRows.clear();
        for (JsonElement e : arr(obj(s, "boxes"), "boxes")) {
            JsonObject b = e.getAsJsonObject();
            Row r = new Row(str(b, "name"));
            for (String k : BOX_KEYS) {
                r.vals.put(k, str(b, k));
                r.orig.put(k, str(b, k));
            }
            r.hash = str(b, "hash");
            r.error = b.has("error") ? str(b, "error") : null;
            r.orig.put("fileIndex", String.valueOf(boxRows.size()));
            boxRows.add(r);
        }
        sortBoxes(boxRows);
    }

    /** The priority of a box, 0 when it is not a number. */
    private static int priority(Row r) {
        try {
            return Integer.parseInt(r.v("priority").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void sortBoxes(List<Row> rows) {
        rows.sort((a, b) -> {
            int c = Integer.compare(priority(b), priority(a));
            return c != 0 ? c : Integer.compare(
                    Integer.parseInt(a.orig.getOrDefault("fileIndex", "0")),
                    Integer.parseInt(b.orig.getOrDefault("fileIndex", "0")));
        });
    }

    /** Moves a box one place by swapping its priority with the neighbour's. */
    private void moveBox(Row r, int d) {
        List<Row> rows = boxRows;
        int i = rows.indexOf(r), j = i + d;
        if (i < 0 || j < 0 || j >= rows.size()) return;
        Row o = rows.get(j);
        int a = priority(r), b = priority(o);
        if (a != b) {
            r.vals.put("priority", String.valueOf(b));
            o.vals.put("priority", String.valueOf(a));
        } else {
            // Equal priorities: renumber the whole list in steps of ten, then swap.
            int n = rows.size();
            for (int k = 0; k < n; k++) rows.get(k).vals.put("priority", String.valueOf((n - k) * 10));
            r.vals.put("priority", String.valueOf((n - j) * 10));
            o.vals.put("priority", String.valueOf((n - i) * 10));
        }
        sortBoxes(rows);
        if (bound == r && prioField != null) prioField.func_146180_a(r.v("priority"));
    }

    private static int order(Row r, int def) {
        try {
            return Integer.parseInt(r.v("order").trim());
        } catch (NumberFormatException e) {
            String d = r.orig.get("defaultOrder");
            return d != null ? Integer.parseInt(d) : def;
        }
    }

    /** Sorts by order, absent rows last among equals, then by id. */
    private static void sortRows(List<Row> rows, int def) {
        rows.sort((a, b) -> {
            int c = Integer.compare(order(a, def), order(b, def));
            if (c == 0 && a.absent != b.absent) return a.absent ? 1 : -1;
            return c != 0 ? c : a.id.compareTo(b.id);
        });
    }

    /** Moves a row by d places; equal orders renumber the whole list first. */
    private void move(List<Row> rows, Row r, int d, int def) {
        int i = rows.indexOf(r), j = i + d;
        if (i < 0 || j < 0 || j >= rows.size()) return;
        Row o = rows.get(j);
        int a = order(r, def), b = order(o, def);
        if (a != b) {
            r.vals.put("order", String.valueOf(b));
            o.vals.put("order", String.valueOf(a));
        } else {
            for (int k = 0; k < rows.size(); k++) rows.get(k).vals.put("order", String.valueOf((k + 1) * 10));
            r.vals.put("order", String.valueOf((j + 1) * 10));
            o.vals.put("order", String.valueOf((i + 1) * 10));
        }
        sortRows(rows, def);
    }

    private static Row find(List<Row> rows, String id) {
        if (id != null) for (Row r : rows) if (r.id.equals(id)) return r;
        return rows.isEmpty() ? null : rows.get(0);
    }

    private void bind(Row r) {
        if (r == bound && boundSection == section) return;
        unfocus();
        bound = r;
        boundSection = section;
        if (r == null) return;
        if (section == HUB) {
            titleField.func_146180_a(r.v("title"));
            tipField.func_146180_a(r.v("tooltip"));
            iconField.func_146180_a(r.v("icon"));
        } else if (section == KITS) {
            titleField.func_146180_a(r.v("title"));
            iconField.func_146180_a(r.v("icon"));
        } else if (section == BOXES) {
            boxName.func_146180_a(r.v("itemname"));
            colorField.func_146180_a(r.v("color"));
            metalField.func_146180_a(r.v("metalColor"));
            prioField.func_146180_a(r.v("priority"));
        }
        for (GuiTextField f : fields) f.func_146196_d();
    }

    /** Copies a field's text into the list item, file edit or bound row it belongs to. */
    private void typed(GuiTextField f) {
        int li = listFields.indexOf(f);
        if (li >= 0) {
            listItems.set(li, f.func_146179_b());
            return;
        }
        for (Map.Entry<String, GuiTextField> e : entryFields.entrySet()) {
            if (e.getValue() == f) {
                fileEdits.put(e.getKey(), f.func_146179_b());
                return;
            }
        }
        Row r = bound;
        if (r == null) return;
        if (f == titleField) r.vals.put("title", f.func_146179_b());
        else if (f == tipField) r.vals.put("tooltip", f.func_146179_b());
        else if (f == iconField) r.vals.put("icon", f.func_146179_b().trim());
        else if (f == boxName) r.vals.put("itemname", f.func_146179_b());
        else if (f == colorField) r.vals.put("color", f.func_146179_b().trim());
        else if (f == metalField) r.vals.put("metalColor", f.func_146179_b().trim());
        else if (f == prioField) {
            r.vals.put("priority", f.func_146179_b().trim());
            if (f.func_146179_b().trim().matches("-?[0-9]{1,7}")) sortBoxes(boxRows);
        }
    }

    /** Registers a click zone clipped to the active scroll mask, see clip(). */
    private void zone(String name, int x, int y, int w, int h, Runnable action) {
        if (clipX0 != Integer.MIN_VALUE) {
            int ax = Math.max(x, clipX0), ay = Math.max(y, clipY0);
            int bx = Math.min(x + w, clipX1), byy = Math.min(y + h, clipY1);
            if (bx <= ax || byy <= ay) return;
            x = ax;
            y = ay;
            w = bx - ax;
            h = byy - ay;
        }
        zones.add(new Zone(name, x, y, w, h, action));
    }

    /** A rectangle under the cursor with the mask on, so a button scrolled out of the panel does not light up. */
    private boolean hover(int x, int y, int w, int h) {
        if (!AdminUi.in(mouseX, mouseY, x, y, w, h)) return false;
        return clipX0 == Integer.MIN_VALUE
                || AdminUi.in(mouseX, mouseY, clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0);
    }

    /**
     * A button. color is the colour of the bottom line,
     * {@code 0xFFFF8A7A} for an action that destroys something.
     */
    private void button(String name, int x, int y, int w, int h, String text, boolean enabled, Runnable action,
                        int color) {
        boolean hov = enabled && hover(x, y, w, h);
        int base = color == 0xFFFF8A7A ? 0xFF3F2626 : 0xFF26323F;
        int lit = color == 0xFFFF8A7A ? 0xFF8A3A3A : 0xFF3A5F8A;
        AdminUi.rect(x, y, x + w, y + h, !enabled ? 0xFF1C1C22 : hov ? lit : base);
        AdminUi.rect(x, y + h - 1, x + w, y + h, enabled ? color : 0xFF2A2A33);
        String t = AdminUi.trim(field_146289_q, text, w - 4);
        int tw = field_146289_q.func_78256_a(t);
        field_146289_q.func_78261_a(t, x + (w - tw) / 2, y + (h - 8) / 2, enabled ? 0xFFFFFFFF : 0xFF60606A);
        if (enabled) zone(name, x, y, w, h, action);
    }

    /** One choice of a value, the chosen one is lit. */
    private void segment(String name, int x, int y, int w, String text, boolean on, Runnable action) {
        boolean hov = !on && hover(x, y, w, 13);
        AdminUi.rect(x, y, x + w, y + 13, on ? 0xFF26323F : hov ? 0xFF1F2630 : 0xFF18181E);
        if (on) AdminUi.rect(x, y + 12, x + w, y + 13, 0xFF5AA8FF);
        String t = AdminUi.trim(field_146289_q, text, w - 4);
        int tw = field_146289_q.func_78256_a(t);
        field_146289_q.func_78276_b(t, x + (w - tw) / 2, y + 3, on ? 0xFFFFFFFF : 0xFF8A8A96);
        if (!on) zone(name, x, y, w, 13, action);
    }

    private void checkbox(String name, int x, int y, boolean on, boolean changed, Runnable action) {
        boolean hov = hover(x - 1, y - 1, 12, 12);
        AdminUi.rect(x, y, x + 10, y + 10, hov ? 0xFF2A3A4C : 0xFF1C1C24);
        AdminUi.frame(x, y, x + 10, y + 10, changed ? 0xFFFFC83D : on ? 0xFF5AA8FF : 0xFF44444F);
        if (on) AdminUi.icon(AdminUi.TICK, x + 2, y + 2, 0xFF7FE0A0);
        zone(name, x - 1, y - 1, 12, 12, action);
    }

    /** An on/off switch that shows its state in words too. */
    private void toggle(String name, int x, int y, boolean on, boolean changed, String yes, String no, Runnable action) {
        String t = on ? yes : no;
        int tw = Math.max(field_146289_q.func_78256_a(yes), field_146289_q.func_78256_a(no)) + 20;
        boolean hov = hover(x, y, tw, 12);
        AdminUi.rect(x, y, x + tw, y + 12, hov ? 0xFF2A3A4C : 0xFF1C1C24);
        AdminUi.frame(x, y, x + tw, y + 12, changed ? 0xFFFFC83D : 0xFF34343F);
        AdminUi.rect(x + 2, y + 2, x + 10, y + 10, on ? 0xFF7FE0A0 : 0xFF4A4A55);
        field_146289_q.func_78276_b(t, x + 14, y + 2, on ? 0xFFFFFFFF : 0xFF8A8A96);
        zone(name, x, y, tw, 12, action);
    }

    private void chip(String name, int x, int y, String[] glyph, int color, Runnable action) {
        boolean hov = hover(x, y, 9, 7);
        AdminUi.icon(glyph, x + 2, y + 2, hov ? 0xFFFFFFFF : color);
        zone(name, x, y, 9, 7, action);
    }

    /** A text field, hint text when empty, a mark when changed. */
    private void textField(String name, GuiTextField f, int x, int y, boolean changed, String hint) {
        f.field_146209_f = x;
        f.field_146210_g = y;
        f.func_146194_f();
        if (changed) AdminUi.rect(x - 2, y, x - 1, y + 12, 0xFFFFC83D);
        if (f.func_146179_b().isEmpty() && !f.func_146206_l() && hint != null) {
            field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, hint, f.func_146200_o() - 6), x + 4, y + 2,
                    0xFF60606A);
        }
        visibleFields.add(f);
        int n = zones.size();
        zone("field:" + name, x, y, f.func_146200_o(), 12, () -> { });
        if (zones.size() > n) {
            Zone z = zones.get(n);
            fieldRects.put(f, new int[]{z.x, z.y, z.w, z.h});
        }
    }

    private void label(String text, int x, int y) {
        field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, text, LABEL - 4), x, y + 2, 0xFF8A8A96);
    }

    /** The mask for a scroll column, in scaled screen coordinates. */
    private void clip(int x, int y, int w, int h) {
        clipX0 = x;
        clipY0 = y;
        clipX1 = x + w;
        clipY1 = y + h;
        int f = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c,
                field_146297_k.field_71440_d).func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x * f, field_146297_k.field_71440_d - (y + h) * f, Math.max(0, w * f), Math.max(0, h * f));
    }

    private void unclip() {
        clipX0 = Integer.MIN_VALUE;
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * A scroll column with its own bar on the right. The rows are drawn
     * inside the mask, starting at the scrolled top.
     */
    private void scrolled(int page, int x, int y, int w, int h, Rows rows) {
        if (h <= 0) return;
        int s = scroll.getOrDefault(page, 0);
        clip(x, y, w, h);
        int full = rows.draw(y - s);
        unclip();

        int max = Math.max(0, full - h);
        if (s > max) scroll.put(page, max);
        if (AdminUi.in(mouseX, mouseY, x, y, w, h)) {
            scrollPage = page;
            scrollMax = max;
        }
        if (max <= 0) return;
        int thumbH = Math.min(h, Math.max(12, h * h / Math.max(1, full)));
        int thumbY = y + (h - thumbH) * Math.min(s, max) / max;
        // The bar widens under the cursor and stays wide while it is dragged.
        boolean dragging = dragPage == page;
        boolean overTrack = dragging
                || dragPage < 0 && AdminUi.in(mouseX, mouseY, x + w - BAR_HIT, y, BAR_HIT, h);
        boolean overThumb = dragging
                || overTrack && mouseY >= thumbY && mouseY < thumbY + thumbH;
        if (overTrack) AdminUi.rect(x + w - (BAR_HIT - 2), y, x + w, y + h, 0x24FFFFFF);
        AdminUi.rect(x + w - (overTrack ? BAR_HIT - 2 : 2), thumbY, x + w, thumbY + thumbH,
                overThumb ? 0xE0FFFFFF : overTrack ? 0xA8FFFFFF : 0x80FFFFFF);
        bars.put(page, new int[]{x + w - BAR_HIT, y, BAR_HIT, h, thumbY, thumbH, max});
    }

    /**
     * A click by the scroll bar. The whole strip works: on the thumb we grab
     * and drag it, a click on the track jumps by about the height of the column.
     */
    private boolean barPress(int mx, int my) {
        for (Map.Entry<Integer, int[]> e : bars.entrySet()) {
            int[] b = e.getValue();
            if (!AdminUi.in(mx, my, b[0], b[1], b[2], b[3])) continue;
            int page = e.getKey();
            if (my >= b[4] && my < b[4] + b[5]) {
                dragPage = page;
                dragGrab = my - b[4];
            } else {
                int step = Math.max(20, b[3] - 20);
                int s = scroll.getOrDefault(page, 0) + (my < b[4] ? -step : step);
                scroll.put(page, Math.max(0, Math.min(b[6], s)));
            }
            return true;
        }
        return false;
    }

    /** While dragging we keep tracking the thumb, the range of its travel is the track minus the thumb. */
    private void barDrag(int my) {
        int[] b = bars.get(dragPage);
        if (b == null || b[3] <= b[5]) return;
        float t = Math.max(0F, Math.min(1F, (float) (my - dragGrab - b[1]) / (float) (b[3] - b[5])));
        scroll.put(dragPage, Math.round(t * b[6]));
    }

    /** Word-wrapped text with line breaks; returns the y below it. A positive limit stops the lines before it. */
    private int wrap(String text, int x, int y, int width, int color, int limit) {
        for (String part : text.split("\n", -1)) {
            if (part.isEmpty()) { y += 10; continue; }
            for (Object line : field_146289_q.func_78271_c(part, width)) {
                if (limit > 0 && y + 9 > limit) return y;
                field_146289_q.func_78276_b((String) line, x, y, color);
                y += 10;
            }
        }
        return y;
    }

    private void drawIcon(Icon i, int x, int y, float scale) {
        if (i == null) return;
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0);
        GL11.glScalef(scale, scale, 1F);
        Draw.begin();
        i.draw(0, 0);
        Draw.begin();
        GL11.glPopMatrix();
    }

    // Frame

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        mouseX = mx;
        mouseY = my;
        zones.clear();
        visibleFields.clear();
        fieldRects.clear();
        tooltip.clear();
        scrollPage = -1;
        if (dragPage >= 0 && !Mouse.isButtonDown(0)) dragPage = -1;
        if (dragPage < 0) bars.clear();
        layout();
        sync();

        AdminUi.rect(0, 0, field_146294_l, field_146295_m, 0x90000000);
        AdminUi.rect(x0, y0, x0 + w, y0 + h, 0xF0141419);
        AdminUi.frame(x0, y0, x0 + w, y0 + h, 0xFF26262E);
        AdminUi.rect(x0, y0, x0 + w, y0 + 1, 0xFF34343F);

        drawHeader();
        if (!AdminClient.admin) {
            wrap("Нет доступа: вкладка - только у администраторов сервера.", x0 + M * 2 + 2, by + M * 2, w - M * 5,
                    0xFF8A8A96, 0);
        } else if (AdminClient.state == null) {
            String t = System.currentTimeMillis() - openedAt > 6000
                    ? "Сервер не ответил. Откройте вкладку ещё раз."
                    : "Спрашиваем сервер...";
            wrap(t, x0 + M * 2 + 2, by + M * 2, w - M * 5, 0xFF8A8A96, 0);
        } else {
            AdminUi.rect(rx, by, rx + rw, bb, 0xFF18181F);
            AdminUi.frame(rx, by, rx + rw, bb, 0xFF24242C);
            switch (section) {
                case HUB -> {
                    drawRows(hubRows, HUB_KEYS, "hub", 100);
                    drawHubForm();
                }
                case KITS -> {
                    drawRows(kitRows, KIT_KEYS, "kit", 0);
                    drawKitForm();
                }
                case BOXES -> {
                    drawRows(boxRows, BOX_KEYS, "box", 0);
                    drawBoxForm();
                }
                case FILES -> drawFiles();
                default -> drawReloads();
            }
        }
        if (!tooltip.isEmpty()) {
            drawHoveringText(tooltip, mx, my, field_146289_q);
            GL11.glDisable(GL11.GL_LIGHTING);
        }
        debug();
    }

    private void drawHeader() {
        AdminUi.icon(AdminUi.GEAR, x0 + M + 3, y0 + M + 2, 0xFF5AA8FF);
        field_146289_q.func_78261_a("Админка", x0 + 18, y0 + M + 2, 0xFFFFFFFF);

        int tx = x0 + 18 + field_146289_q.func_78256_a("Админка") + 10;
        if (AdminClient.admin && AdminClient.state != null) {
            for (int i = 0; i < NAMES.length; i++) {
                // The sections share the width left of the help and close buttons.
                int tw = Math.min(field_146289_q.func_78256_a(NAMES[i]) + 12,
                        Math.max(30, (x0 + w - M * 3 - 22 - tx) / (NAMES.length - i) - 2));
                int index = i;
                segment("section:" + i, tx, y0 + M, tw, NAMES[i], section == i, () -> {
                    unfocus();
                    section = index;
                    bound = null;
                    if (index == FILES && fileId != null) askFile(fileId);
                });
                tx += tw + 2;
            }
        }

        // A help mark: hovering it shows the help of the current section.
        int hx = x0 + w - 28;
        boolean hov = hover(hx, y0 + M + 1, 11, 11);
        AdminUi.rect(hx, y0 + M + 1, hx + 11, y0 + M + 12, hov ? 0xFF3A5F8A : 0xFF26323F);
        AdminUi.frame(hx, y0 + M + 1, hx + 11, y0 + M + 12, hov ? 0xFFFFFFFF : 0xFF5AA8FF);
        field_146289_q.func_78276_b("?", hx + 3, y0 + M + 3, 0xFFFFFFFF);
        zone("help", hx, y0 + M + 1, 11, 11, () -> { });
        if (hov) for (String line : HELP[section]) {
            tooltip.addAll(field_146289_q.func_78271_c(line, 260));
        }

        boolean hovX = hover(x0 + w - 14, y0 + 5, 10, 10);
        AdminUi.icon(AdminUi.CROSS, x0 + w - 12, y0 + 7, hovX ? 0xFFFFFFFF : 0xFF8A8A96);
        zone("close", x0 + w - 14, y0 + 5, 10, 10, this::close);
        AdminUi.rect(x0 + 1, y0 + 20, x0 + w - 1, y0 + 21, 0xFF22222A);
    }

    private static final String[][] HELP = {
            {"§lВкладки хаба §7(config/finehub/finehub-server.cfg)",
                    "Галочка - показывать вкладку всем, стрелки - порядок.",
                    "Справа - название, подсказка, иконка: предмет §emod:id[:meta]§f, §efile:имя.png§f из папки иконок сервера или пусто (иконка мода).",
                    "§eВ счётчике§f - идёт ли число вкладки в подсказку на экране (клавиша меню и счётчик в углу); корзина по умолчанию - нет.",
                    "§eСохранить§f - запись в файл (копия старого в config/finehub/admin-backups) и /finehub reload: у игроков сразу.",
                    "§7Серые строки - вкладки модов, которых нет в файле: правка допишет их блок.",
            },
            {"§lНаборы §7(меню FineKits, config/finehub/finekits/finekits.cfg)",
                    "Галочка - показывать набор в меню, стрелки - порядок.",
                    "Название и иконка - только для нашего меню: файлы NBTKits не меняются, /kit работает как прежде.",
                    "Иконка: предмет, file:имя.png из папки иконок или пусто - первый предмет набора.",
            },
            {"§lЛарцы §7(config/finehub/customboxes/CustomBoxes/*.json)",
                    "Галочка - показывать ящик в разделе Ларцы наград (hidden).",
                    "Список - в порядке Ларцов: §eприоритет§f больше - выше, равные - по имени файла. Стрелки или поле Приоритет меняют его.",
                    "Название, модель сундука, цвет корпуса и металла (#RRGGBB, пусто - как нарисовано), блеск, ключ, редкость.",
                    "Правится только этот ключ в файле, остальное (предметы, шансы) не трогается. После записи - boxes reload.",
            },
            {"§lКонфиги",
                    "Файлы из списка config/finehub/finehub-admin.cfg (он правится только руками).",
                    "Клик по файлу - его ключи; наведите на имя ключа - описание. Изменённые - жёлтые.",
                    "Пароли, адреса баз, токены и разделы database не показываются и не меняются.",
                    "§eСохранить и перезагрузить§f - запись и команда перезагрузки этого мода.",
            },
            {"§lПерезагрузка",
                    "Кнопка - команда перезагрузки мода от консоли. Справа - что она ответила.",
                    "Всё, что сделано здесь, пишется в config/finehub/admin-audit.log.",
            },
    };

    private String lastCommandId;
    private int reloadReq;

    private Row selected() {
        switch (section) {
            case HUB: return find(hubRows, hubSel);
            case KITS: return find(kitRows, kitSel);
            case BOXES: return find(boxRows, boxSel);
            default: return null;
        }
    }

    private void select(Row r) {
        if (section == HUB) hubSel = r.id;
        else if (section == KITS) kitSel = r.id;
        else if (section == BOXES) boxSel = r.id;
    }

    /** The icon of a row; without its own icon a tab shows the icon of its mod, a kit its first item. */
    private String rowIconSpec(Row r) {
        if (section == BOXES) return "box:" + r.id;
        String i = r.v("icon");
        if (!i.isEmpty() && icon(i) != null) return i;
        if (section == KITS) return r.first;
        Tab t = Tabs.known(r.id);
        return t == null ? null : "tab:" + r.id;
    }

    private void drawRowIcon(Row r, int x, int y, float scale) {
        String spec = rowIconSpec(r);
        if (spec != null && spec.startsWith("tab:")) {
            // Tab icons come from the tab itself, not from the icon cache.
            Tab t = Tabs.known(r.id);
            drawIcon(t == null ? null : t.icon(), x, y, scale);
        } else drawIcon(icon(spec), x, y, scale);
    }

    // List

    private void drawRows(List<Row> rows, String[] keys, String kind, int def) {
        String error = str(obj(AdminClient.state, section == HUB ? "hub" : section == KITS ? "kits" : "boxes"), "error");
        Row sel = selected();
        bind(sel);

        // The footer takes one line, and the scroll column ends above it.
        int listBottom = bb - ROW + 6;
        if (rows.isEmpty()) {
            wrap(error.isEmpty() ? "Пусто." : error, lx + 4, by + 4, lw - 8, 0xFF8A8A96, 0);
        }
        scrolled(10 + section, lx, by, lw, listBottom - by, top -> {
            int y = top;
            for (int i = 0; i < rows.size(); i++) {
                Row r = rows.get(i);
                drawRow(r, i, rows, keys, kind, def, y, r == sel);
                y += ROW;
            }
            return y - top;
        });
        AdminUi.rect(lx, listBottom + 1, lx + lw, listBottom + 2, 0xFF22222A);
        int changed = 0;
        for (Row r : rows) if (r.dirty(keys)) changed++;
        String foot = rows.size() + (section == HUB ? " вкладок" : section == KITS ? " наборов" : " ящиков")
                + (changed > 0 ? ", изменено " + changed : "");
        field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, foot, lw - 4), lx + 2, listBottom + 4,
                changed > 0 ? 0xFFFFC83D : 0xFF60606A);
    }

    private void drawRow(Row r, int index, List<Row> rows, String[] keys, String kind, int def, int y,
                         boolean sel) {
        boolean hov = hover(lx, y, lw - 3, ROW);
        if (sel) AdminUi.rect(lx, y, lx + lw - 3, y + ROW, 0x603A8DDE);
        else if (hov) AdminUi.rect(lx, y, lx + lw - 3, y + ROW, 0x20FFFFFF);
        if (r.dirty(keys)) AdminUi.rect(lx, y + 2, lx + 2, y + ROW - 2, 0xFFFFC83D);

        String onKey = section == HUB ? "enabled" : "hidden";
        boolean on = section == HUB ? !"false".equals(r.v("enabled")) : !"true".equals(r.v("hidden"));
        zone(kind + ":" + r.id, lx, y, lw - 3, ROW, () -> {
            unfocus();
            select(r);
        });

        checkbox(kind + "-on:" + r.id, lx + M, y + 5, on, r.changed(onKey), () -> {
            r.vals.put(onKey, section == HUB ? String.valueOf(!on) : String.valueOf(on));
            select(r);
        });
        drawRowIcon(r, lx + M + 13, y + 2, 1F);

        String title = section == BOXES ? r.v("itemname") : r.v("title");
        if (title.isEmpty()) title = r.id;
        int tw = lw - 36 - 18;
        field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, title, tw), lx + M + 32, y + 2,
                r.absent ? 0xFF60606A : on ? 0xFFD8D8DE : 0xFF8A8A96);
        String sub;
        if (section == BOXES) {
            sub = r.id + ", #" + priority(r)
                    + (r.v("rarity").isEmpty() ? "" : ", " + r.v("rarity"))
                    + (r.error != null ? ", ошибка" : "");
        } else {
            boolean counts = section != HUB
                    || (r.v("hudCount").isEmpty() ? Tab.defaultHudCount(r.id) : "true".equals(r.v("hudCount")));
            sub = r.id + ", #" + order(r, def)
                    + (r.absent ? ", нет в файле" : "")
                    + (r.own ? ", своя" : "")
                    + (counts ? "" : ", не в счётчике");
        }
        field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, sub, tw), lx + M + 32, y + 11, 0xFF60606A);

        if (hov || sel) if (r.error == null) {
            if (index > 0) chip(kind + "-up:" + r.id, lx + lw - 16, y + 2, AdminUi.UP, 0xFF8A8A96, () -> {
                select(r);
                if (section == BOXES) moveBox(r, -1);
                else move(rows, r, -1, def);
            });
            if (index < rows.size() - 1) chip(kind + "-down:" + r.id, lx + lw - 16, y + 11, AdminUi.DOWN, 0xFF8A8A96,
                    () -> {
                select(r);
                if (section == BOXES) moveBox(r, 1);
                else move(rows, r, 1, def);
            });
        }
        if (hov && r.error != null) tooltip.add("§c" + r.error);
    }

    // Forms

    /** Title with icon, returns the y of the form's body. */
    private int formHead(Row r, String sub) {
        int x = rx + M + 2;
        int y = by + M + 2;
        AdminUi.rect(x, y, x + 36, y + 36, 0xFF1C1C24);
        drawRowIcon(r, x + 2, y + 2, 2F);
        String title = section == BOXES ? r.v("itemname") : r.v("title");
        field_146289_q.func_78261_a(AdminUi.trim(field_146289_q, title.isEmpty() ? r.id : title, rw - 56),
                x + 42, y + 6, 0xFFFFFFFF);
        field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, sub, rw - 56), x + 42, y + 18, 0xFF8A8A96);
        return y + 42;
    }

    private void drawHubForm() {
        Row r = selected();
        if (r == null) return;
        int x = rx + M + 2, fx = x + LABEL;
        int y = formHead(r, "id: " + r.id + ", порядок " + order(r, 100)
                + (r.absent ? " (нет в файле)" : ""));

        label("Показывать", x, y);
        boolean on = !"false".equals(r.v("enabled"));
        toggle("hub-enabled", fx, y, on, r.changed("enabled"), "у всех", "скрыта",
                () -> r.vals.put("enabled", String.valueOf(!on)));
        y += ROW - 4;

        label("В счётчике", x, y);
        boolean counts = r.v("hudCount").isEmpty() ? Tab.defaultHudCount(r.id) : "true".equals(r.v("hudCount"));
        toggle("hub-hudcount", fx, y, counts, r.changed("hudCount"), "считается", "не считается",
                () -> r.vals.put("hudCount", String.valueOf(!counts)));
        int tgw = Math.max(field_146289_q.func_78256_a("считается"),
                field_146289_q.func_78256_a("не считается")) + 12 * 2;
        if (hover(fx, y, tgw - M, 12)) {
            tooltip.add("Идёт ли счётчик этой вкладки в подсказку на экране");
            tooltip.add("§7(клавиша меню и число в углу, FineHub 1.3+).");
            tooltip.add("§7Не задано - да, кроме корзины. Игрок может переопределить у себя.");
        }
        if (r.v("hudCount").isEmpty()) {
            field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, "по умолчанию", rw - 12 - LABEL - tgw),
                    fx + tgw, y + 2, 0xFF60606A);
        }
        y += ROW - 4;

        if ("personalization".equals(r.id)) {
            // Extra switches and the cosmetics editor of the personalization tab.
            y = optionToggle(r, "inventoryButton", "Иконка в инв.", "показана", "скрыта", x, fx, y,
                    "Кнопка мода Personalization в инвентаре игрока.",
                    "§7Показана - открывает новое окно «Кастомизация».");
            y = optionToggle(r, "legacyWindow", "Legacy-окно", "доступно", "закрыто", x, fx, y,
                    "Старое окно мода (кнопка Legacy в новом окне).",
                    "§7Закрыто - старое окно не открывается вовсе.");
            String mt = "Модели: цены, слои, скрытие...";
            int mw = field_146289_q.func_78256_a(mt) + 12;
            button("hub-cosmetics-admin", fx, y, mw, 13, mt, true, () -> {
                try {
                    Class.forName("su.fm.finecosmetics.client.CosmeticsMenu").getMethod("openAdmin").invoke(null);
                } catch (ReflectiveOperationException | LinkageError e) {
                    FineHub.LOG.warn("FineHub: the editor of the models of FineCosmetics did not open: " + e);
                }
            }, 0xFF5AA8FF);
            if (hover(fx, y, mw, 13)) {
                tooltip.add("Окно «Кастомизация» в режиме правки: название, описание, цены,");
                tooltip.add("§7способ выдачи и право, скрытие, слой скина и срез, плащ.");
            }
            y += ROW - 4;
        }

        label("Название", x, y);
        textField("title", titleField, fx, y, r.changed("title"), "своё у мода");
        y += ROW - 4;

        label("Подсказка", x, y);
        textField("tooltip", tipField, fx, y, r.changed("tooltip"), "без подсказки");
        y += ROW - 4;

        y = iconPicker(r, x, fx, y, "иконка мода");

        drawSaveBar(dirty(hubRows, HUB_KEYS), "Сохранить и применить", this::saveHub,
                () -> buildHub(AdminClient.state));
    }

    /**
     * One personalization switch of the hub row: a label, a toggle, a tooltip
     * and a note when the key is unset. Returns the y of the next line.
     */
    private int optionToggle(Row r, String key, String name, String on, String off, int x, int fx, int y,
                             String tip1, String tip2) {
        label(name, x, y);
        boolean v = !"false".equals(r.v(key));
        toggle("hub-" + key.toLowerCase(Locale.ROOT), fx, y, v, r.changed(key), on, off,
                () -> r.vals.put(key, String.valueOf(!v)));
        int tgw = Math.max(field_146289_q.func_78256_a(on),
                field_146289_q.func_78256_a(off)) + 12 * 2;
        if (hover(fx, y, tgw - M, 12)) {
            tooltip.add(tip1);
            tooltip.add(tip2);
            tooltip.add("§7finehub-server.cfg: tabs.personalization." + key);
        }
        if (r.v(key).isEmpty()) {
            field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, "по умолчанию",
                    rw - 12 - LABEL - tgw), fx + tgw, y + 2, 0xFF60606A);
        }
        return y + ROW - 4;
    }

    private void drawKitForm() {
        Row r = selected();
        if (r == null) return;
        int x = rx + M + 2, fx = x + LABEL;
        int y = formHead(r, "/kit " + r.id + ", порядок " + order(r, 0));

        label("В меню", x, y);
        boolean on = !"true".equals(r.v("hidden"));
        toggle("kit-shown", fx, y, on, r.changed("hidden"), "показан", "скрыт",
                () -> r.vals.put("hidden", String.valueOf(on)));
        y += ROW - 4;

        label("Название", x, y);
        textField("title", titleField, fx, y, r.changed("title"), r.id);
        y += ROW - 4;

        y = iconPicker(r, x, fx, y, "первый предмет набора");

        drawSaveBar(dirty(kitRows, KIT_KEYS), "Сохранить и применить", this::saveKits,
                () -> buildKits(AdminClient.state));
    }

    /**
     * The choice of an icon: the field, a button that takes the held item, and
     * the grid of the server's icon files; a click on a file fills in
     * {@code file:имя.png}. Returns the y below the grid.
     */
    private int iconPicker(Row r, int x, int fx, int y, String hint) {
        label("Иконка", x, y);
        textField("icon", iconField, fx, y, r.changed("icon"), hint);
        int bw = 14 + 28;
        button("held", fx + iconField.func_146200_o() + 6, y, bw, 12, "В руке",
                field_146297_k.field_71439_g != null && field_146297_k.field_71439_g.func_70694_bm() != null,
                () -> {
                    ItemStack s = field_146297_k.field_71439_g.func_70694_bm();
                    Object name = s == null ? null : Item.field_150901_e.func_148750_c(s.func_77973_b());
                    if (name != null) {
                        iconField.func_146180_a(name + (s.func_77960_j() != 0 ? ":" + s.func_77960_j() : ""));
                        typed(iconField);
                    }
                }, 0xFF5AA8FF);
        if (hover(fx + iconField.func_146200_o() + 6, y, bw, 12)) {
            tooltip.add("Иконка - предмет, который сейчас в руке");
        }
        y += ROW - 6;
        String spec = r.v("icon");
        if (!spec.isEmpty() && icon(spec) == null) {
            field_146289_q.func_78276_b(AdminUi.trim(field_146289_q,
                    "Нет такого предмета или файла", rw - 12 - LABEL), fx, y, 0xFFFF8A7A);
        } else {
            field_146289_q.func_78276_b(AdminUi.trim(field_146289_q,
                    "mod:id[:meta] или file:имя.png", rw - 12 - LABEL), fx, y, 0xFF60606A);
        }
        y += 12;

        JsonArray names = arr(AdminClient.state, "icons");
        field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, "Файлы иконок (" + str(AdminClient.state,
                "iconsFolder") + "):", rw - 12), x, y, 0xFF8A8A96);
        y += 11;
        if (names.size() == 0) {
            field_146289_q.func_78276_b("нет", x, y, 0xFF60606A);
            return y + 12;
        }
        int cx = x;
        int per = Math.max(1, (rw - 12) / 20);
        int n = 0;
        for (JsonElement e : names) {
            String name = e.getAsString();
            String s = "file:" + name;
            boolean cur = s.equals(spec);
            boolean hov = hover(cx, y, 18, 18);
            AdminUi.rect(cx, y, cx + 18, y + 18, cur ? 0xFF2F5F96 : hov ? 0xFF2A3A4C : 0xFF1C1C24);
            if (cur) AdminUi.frame(cx, y, cx + 18, y + 18, 0xFF5AA8FF);
            drawIcon(icon(s), cx + 1, y + 1, 1F);
            zone("iconfile:" + name, cx, y, 18, 18, () -> {
                iconField.func_146180_a(s);
                typed(iconField);
            });
            if (hov) tooltip.add(name);
            cx += 20;
            if (++n % per == 0) {
                cx = x;
                y += 20;
            }
        }
        return y + (n % per == 0 ? 0 : 20);
    }

    private void drawBoxForm() {
        Row r = selected();
        if (r == null) return;
        int x = rx + M + 2, fx = x + LABEL;
        int y = formHead(r, "файл: " + r.id + ".json");
        if (r.error != null) {
            wrap(r.error, x, y, rw - 12, 0xFFFF8A7A, 0);
            return;
        }

        label("В Ларцах", x, y);
        boolean on = !"true".equals(r.v("hidden"));
        toggle("box-shown", fx, y, on, r.changed("hidden"), "показан", "скрыт",
                () -> r.vals.put("hidden", String.valueOf(on)));
        y += ROW - 4;

        label("Название", x, y);
        textField("itemname", boxName, fx, y, r.changed("itemname"), "Box");
        y += ROW - 4;

        label("Модель", x, y);
        int sx = fx;
        for (int i = 0; i < MODELS.length; i++) {
            String m = MODELS[i];
            int sw = field_146289_q.func_78256_a(MODEL_NAMES[i]) + 10;
            String cur = r.v("model").isEmpty() ? "wood" : r.v("model");
            segment("model:" + m, sx, y - 1, sw, MODEL_NAMES[i], cur.equals(m), () -> r.vals.put("model", m));
            sx += sw + 2;
        }
        if (r.changed("model")) AdminUi.rect(fx - 2, y, fx - 1, y + 12, 0xFFFFC83D);
        y += ROW - 4;

        y = colorRow(r, "color", "Корпус", colorField, x, fx, y);
        y = colorRow(r, "metalColor", "Металл", metalField, x, fx, y);

        label("Блеск", x, y);
        boolean glint = "true".equals(r.v("glint"));
        toggle("box-glint", fx, y, glint, r.changed("glint"), "есть", "нет",
                () -> r.vals.put("glint", String.valueOf(!glint)));
        y += ROW - 4;

        label("Ключ", x, y);
        boolean key = "true".equals(r.v("needkey"));
        toggle("box-needkey", fx, y, key, r.changed("needkey"), "нужен", "не нужен",
                () -> r.vals.put("needkey", String.valueOf(!key)));
        y += ROW - 4;

        label("Редкость", x, y);
        sx = fx;
        for (String rar : RARITIES) {
            int sw = field_146289_q.func_78256_a(rar) + 8;
            String cur = r.v("rarity").isEmpty() ? "Common" : r.v("rarity");
            segment("rarity:" + rar, sx, y - 1, sw, rar, cur.equalsIgnoreCase(rar), () -> r.vals.put("rarity", rar));
            sx += sw + 2;
        }
        if (r.changed("rarity")) AdminUi.rect(fx - 2, y, fx - 1, y + 12, 0xFFFFC83D);
        y += ROW - 4;

        // Priority: the bigger, the higher in the boxes list.
        label("Приоритет", x, y);
        textField("priority", prioField, fx, y, r.changed("priority"), "0");
        String pv = r.v("priority").trim();
        if (!pv.isEmpty() && !pv.matches("-?[0-9]{1,7}")) {
            field_146289_q.func_78276_b("целое число", fx + prioField.func_146200_o() + 6, y + 2, 0xFFFF8A7A);
        } else {
            field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, "больше - выше в Ларцах",
                    rw - 18 - LABEL - prioField.func_146200_o()),
                    fx + prioField.func_146200_o() + 6, y + 2, 0xFF60606A);
        }
        y += ROW - 4;

        wrap("Предметы и шансы ящика здесь не меняются. Порядок слева - как в Ларцах "
                + "(стрелки меняют приоритет). После сохранения - boxes reload.",
                x, y, rw - 12, 0xFF60606A, bb - 34);

        drawSaveBar(dirty(boxRows, BOX_KEYS), "Сохранить и применить", this::saveBoxes,
                () -> buildBoxes(AdminClient.state));
    }

    private int colorRow(Row r, String key, String name, GuiTextField f, int x, int fx, int y) {
        label(name, x, y);
        textField(key, f, fx, y, r.changed(key), "как нарисовано");
        String v = r.v(key);
        int sx = fx + f.func_146200_o() + M;
        if (v.matches("#[0-9A-Fa-f]{6}")) {
            int c = 0xff000000 | Integer.parseInt(v.substring(1), 16);
            AdminUi.rect(sx, y, sx + 12, y + 12, c);
            AdminUi.frame(sx, y, sx + 12, y + 12, 0xFF44444F);
        } else if (!v.isEmpty()) {
            field_146289_q.func_78276_b("#RRGGBB?", sx, y + 2, 0xFFFF8A7A);
        }
        if (!v.isEmpty()) {
            boolean hov = hover(sx + 16, y + 1, 9, 9);
            AdminUi.icon(AdminUi.CROSS, sx + 18, y + 3, hov ? 0xFFFFFFFF : 0xFF8A8A96);
            zone("clear:" + key, sx + 16, y + 1, 9, 9, () -> {
                f.func_146180_a("");
                typed(f);
                r.vals.put(key, "");
            });
            if (hov) tooltip.add("Убрать цвет: как нарисовано");
        }
        return y + ROW - 4;
    }

    /** Save and undo buttons at the bottom of a form, with the last server answer above them. */
    private void drawSaveBar(boolean dirty, String saveText, Runnable save, Runnable undo) {
        int y = bb - ROW + 3;
        boolean waiting = saveReq != 0 && AdminClient.waiting(saveReq);
        drawResult(y - 2);
        int uw = field_146289_q.func_78256_a("Отменить") + 12;
        button("undo", rx + rw - 6 - uw, y, uw, 14, "Отменить", dirty && !waiting, () -> {
            unfocus();
            undo.run();
            bound = null;
        }, 0xFFFF8A7A);
        String label = waiting ? "Сохраняем..." : saveText;
        int sw = Math.max(field_146289_q.func_78256_a(saveText), field_146289_q.func_78256_a("Сохраняем...")) + 14;
        button("save", rx + rw - 6 - uw - M - sw, y, sw, 14, label, dirty && !waiting, () -> {
            unfocus();
            save.run();
        }, 0xFF7FE0A0);
    }

    /** The last server answer, shown for 12 seconds above the given bottom. */
    private void drawResult(int bottom) {
        AdminClient.Result res = AdminClient.result;
        if (res == null || System.currentTimeMillis() - res.at > 12000) return;
        List<String> text = new ArrayList<>();
        text.addAll(field_146289_q.func_78271_c(res.message, rw - M * 5));
        for (int i = 0; i < res.lines.size() && i < 3; i++) {
            text.addAll(field_146289_q.func_78271_c("§7" + res.lines.get(i), rw - M * 5));
        }
        int mh = Math.min(text.size(), 7) * 10 + M * 2 - 2;
        int y = bottom - mh;
        int color = res.ok ? 0xFF7FE0A0 : 0xFFFF8A7A;
        AdminUi.rect(rx + M, y, rx + rw - M, y + mh, 0xF0101016);
        AdminUi.rect(rx + M, y, rx + M + 2, y + mh, color);
        int ty = y + M - 1;
        for (int i = 0; i < text.size() && i < 7; i++) {
            field_146289_q.func_78276_b(text.get(i), rx + M + 6, ty, i == 0 ? color : 0xFF8A8A96);
            ty += 10;
        }
    }

    // Applying

    /** The row's id and its changed keys, or all keys when all is set. */
    private JsonObject changes(Row r, String[] keys, boolean all) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        for (String k : keys) {
            if (all || r.changed(k)) o.addProperty(k, r.v(k));
        }
        return o;
    }

    private void saveHub() {
        JsonArray tabs = new JsonArray();
        for (Row r : hubRows) {
            if (!r.dirty(HUB_KEYS)) continue;
            if (r.absent) {
                // A row missing from the file is sent in full, with defaults filled in.
                Tab t = Tabs.known(r.id);
                if (r.v("title").isEmpty() && t != null) r.vals.put("title", t.title());
                if (r.v("enabled").isEmpty()) r.vals.put("enabled", "true");
                if (r.v("order").isEmpty()) r.vals.put("order", String.valueOf(t != null ? t.order() : 100));
            }
            tabs.add(changes(r, HUB_KEYS, r.absent));
        }
        JsonObject o = new JsonObject();
        o.addProperty("hash", hubHash);
        o.add("tabs", tabs);
        saveReq = AdminClient.send(AdminProto.SAVE_HUB, o);
        saveSection = HUB;
    }

    private void saveKits() {
        JsonArray kits = new JsonArray();
        for (Row r : kitRows) {
            if (r.dirty(KIT_KEYS)) kits.add(changes(r, KIT_KEYS, false));
        }
        JsonObject o = new JsonObject();
        o.addProperty("hash", kitsHash);
        o.add("kits", kits);
        saveReq = AdminClient.send(AdminProto.SAVE_KITS, o);
        saveSection = KITS;
    }

    private void saveBoxes() {
        JsonArray boxes = new JsonArray();
        for (Row r : boxRows) {
            if (!r.dirty(BOX_KEYS)) continue;
            JsonObject b = new JsonObject();
            b.addProperty("name", r.id);
            b.addProperty("hash", r.hash);
            JsonObject set = new JsonObject();
            for (String k : BOX_KEYS) {
                if (!r.changed(k)) continue;
                // An emptied colour is sent as null.
                if (r.v(k).isEmpty() && k.endsWith("olor")) set.add(k, JsonNull.INSTANCE);
                // An emptied priority is sent as 0.
                else if (k.equals("priority") && r.v(k).trim().isEmpty()) set.addProperty(k, "0");
                else set.addProperty(k, r.v(k));
            }
            b.add("set", set);
            boxes.add(b);
        }
        JsonObject o = new JsonObject();
        o.add("boxes", boxes);
        saveReq = AdminClient.send(AdminProto.SAVE_BOXES, o);
        saveSection = BOXES;
    }

    // Files

    private void askFile(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        AdminClient.send(AdminProto.FILE, o);
    }

    private JsonObject file() {
        return fileId == null ? null : AdminClient.files.get(fileId);
    }

    /** Rebuilds the text fields when a new version of the chosen file arrives. */
    private void syncFile() {
        JsonObject f = file();
        Integer v = fileId == null ? null : AdminClient.fileVersion.get(fileId);
        if (f == null || v == null || v == builtFile && fileId.equals(builtFileId)) return;
        boolean mine = fileSaveReq != 0
                && fileSaveReq == AdminClient.fileReq.getOrDefault(fileId, -1);
        // Unsaved edits survive a refresh of the same file, unless it answers our own save.
        if (!fileId.equals(builtFileId) || mine || fileEdits.isEmpty()) fileEdits.clear();
        builtFile = v;
        builtFileId = fileId;
        closeList();
        for (GuiTextField t : entryFields.values()) t.func_146195_b(false);
        entryFields.clear();

        int fw = Math.max(30, rw - 12 - nameWidth() - M);
        for (JsonElement e : arr(f, "entries")) {
            JsonObject en = e.getAsJsonObject();
            // Read-only keys, booleans and lists have their own controls and no text field.
            if (en.has("ro") || "B".equals(str(en, "type")) || en.has("list")) continue;
            GuiTextField t = new GuiTextField(field_146289_q, 0, 0, fw, 12);
            t.func_146203_f(4000);
            String k = str(en, "k");
            t.func_146180_a(fileEdits.getOrDefault(k, str(en, "value")));
            t.func_146196_d();
            entryFields.put(k, t);
        }
    }

    private boolean fileDirty() {
        JsonObject f = file();
        if (f == null) return false;
        for (JsonElement e : arr(f, "entries")) {
            JsonObject en = e.getAsJsonObject();
            String k = str(en, "k");
            if (fileEdits.containsKey(k) && !fileEdits.get(k).equals(str(en, "value"))) return true;
        }
        return false;
    }

    private void drawFiles() {
        JsonArray list = arr(AdminClient.state, "files");
        // The footer takes one line, and the scroll column ends above it.
        int listBottom = bb - ROW + 6;
        scrolled(20, lx, by, lw, listBottom - by, top -> {
            int y = top;
            for (JsonElement e : list) {
                JsonObject o = e.getAsJsonObject();
                String id = str(o, "id");
                boolean sel = id.equals(fileId);
                boolean hov = hover(lx, y, lw - 3, ROW);
                if (sel) AdminUi.rect(lx, y, lx + lw - 3, y + ROW, 0x603A8DDE);
                else if (hov) AdminUi.rect(lx, y, lx + lw - 3, y + ROW, 0x20FFFFFF);
                field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, str(o, "title"), lw - 10), lx + 4, y + 2,
                        0xFFD8D8DE);
                field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, str(o, "path"), lw - 10), lx + 4, y + 11,
                        0xFF60606A);
                zone("file:" + id, lx, y, lw - 3, ROW, () -> {
                    unfocus();
                    fileId = id;
                    fileEdits.clear();
                    builtFileId = null;
                    closeList();
                    scroll.put(21, 0);
                    askFile(id);
                });
                y += ROW;
            }
            return y - top;
        });
        AdminUi.rect(lx, listBottom + 1, lx + lw, listBottom + 2, 0xFF22222A);
        field_146289_q.func_78276_b(list.size() + " файлов", lx + 2, listBottom + 4, 0xFF60606A);

        syncFile();
        JsonObject f = file();
        int x = rx + M + 2, iw = rw - M * 3;
        if (fileId == null) {
            wrap("Выберите файл слева.", x, by + M * 2, iw, 0xFF8A8A96, 0);
            return;
        }
        if (f == null) {
            wrap("Спрашиваем сервер...", x, by + M * 2, iw, 0xFF8A8A96, 0);
            return;
        }
        int y = by + M + 1;
        field_146289_q.func_78261_a(AdminUi.trim(field_146289_q, str(f, "title"), iw), x, y, 0xFFFFFFFF);
        y += 11;
        String reload = str(f, "reload");
        field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, str(f, "path") + ", "
                + (reload.isEmpty() ? "применится после рестарта" : "/" + reload), iw), x, y, 0xFF8A8A96);
        y += 11;

        if (f.has("error")) {
            wrap(str(f, "error"), x, y + 4, iw, 0xFFFF8A7A, 0);
            return;
        }
        int hidden = f.has("hidden") ? f.get("hidden").getAsInt() : 0;
        if (hidden > 0) {
            field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, "Скрыто ключей: " + hidden
                    + " (пароли, адреса, токены)", iw), x, y, 0xFFFFC83D);
            y += 11;
        }
        AdminUi.rect(x, y, x + iw, y + 1, 0xFF2C2C36);
        y += M - 1;

        if (listKey != null) {
            drawListEditor(x, y, iw);
            return;
        }

        // The entries scroll above the buttons.
        JsonObject cats = obj(f, "cats");
        int bottom = bb - ROW;
        int nameW = nameWidth();
        scrolled(21, rx + M - 2, y, rw - M * 2 + 4, bottom - y, top -> {
            int yy = top;
            String cat = null;
            for (JsonElement e : arr(f, "entries")) {
                JsonObject en = e.getAsJsonObject();
                String c = str(en, "cat");
                if (!c.equals(cat)) {
                    cat = c;
                    if (!c.isEmpty()) {
                        yy += 2;
                        field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, c, iw), x, yy, 0xFF5AA8FF);
                        if (cats != null && cats.has(c) && hover(x, yy, field_146289_q.func_78256_a(c), 9)) {
                            tooltip.addAll(field_146289_q.func_78271_c(str(cats, c), 260));
                        }
                        yy += 11;
                    }
                }
                drawEntry(en, x, yy, iw, nameW);
                yy += ROW - 6;
            }
            return yy - top + 2;
        });

        int buttonsY = bb - ROW + 3;
        drawResult(buttonsY - 2);
        boolean dirty = fileDirty();
        boolean waiting = fileSaveReq != 0 && AdminClient.waiting(fileSaveReq);
        int uw = field_146289_q.func_78256_a("Отменить") + 12;
        button("undo", rx + rw - 6 - uw, buttonsY, uw, 14, "Отменить", dirty && !waiting, () -> {
            unfocus();
            fileEdits.clear();
            builtFile = -1;
        }, 0xFFFF8A7A);
        int bx = rx + rw - 6 - uw - M;
        if (!reload.isEmpty()) {
            int reloadW = field_146289_q.func_78256_a("Сохранить и перезагрузить") + 12;
            bx -= reloadW;
            button("save-reload", bx, buttonsY, reloadW, 14, waiting ? "Сохраняем..." : "Сохранить и перезагрузить",
                    dirty && !waiting, () -> saveFile(true), 0xFF7FE0A0);
            bx -= M;
        }
        int sw = field_146289_q.func_78256_a("Сохранить") + 12;
        button("save", bx - sw, buttonsY, sw, 14, "Сохранить", dirty && !waiting, () -> saveFile(false), 0xFF5AA8FF);
    }

    /** One line of the file, the value next to it, a yellow colour marks a change. */
    private void drawEntry(JsonObject en, int x, int y, int iw, int nameW) {
        String k = str(en, "k");
        String name = str(en, "name");
        String type = str(en, "type");
        String value = str(en, "value");
        String now = fileEdits.getOrDefault(k, value);
        boolean changed = !now.equals(value);
        boolean ro = en.has("ro");

        field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, name, nameW - 4), x, y + 2,
                changed ? 0xFFFFC83D : ro ? 0xFF8A8A96 : 0xFFD8D8DE);
        if (hover(x, y, nameW, 13)) {
            tooltip.add("§f" + name + " §8(" + typeName(type) + ")");
            String comment = str(en, "comment");
            if (!comment.isEmpty()) {
                for (String l : comment.split("\n")) {
                    tooltip.addAll(field_146289_q.func_78271_c("§7" + l, 260));
                }
            }
            if (en.has("min")) tooltip.add("§8от " + num(en.get("min").getAsDouble()) + " до "
                    + num(en.get("max").getAsDouble()));
            if (en.has("def")) tooltip.add("§8по умолчанию: " + str(en, "def"));
            if (en.has("note")) tooltip.add("§6" + str(en, "note"));
            if (changed) tooltip.add("§eбыло: " + value);
        }

        int vx = x + nameW;
        int vw = iw - nameW;
        if (ro) {
            String shown = value.replace('\n', ' ');
            field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, shown.isEmpty() ? "(пусто)" : shown, vw - 2),
                    vx, y + 2, 0xFF60606A);
            if (hover(vx, y, vw, 13)) {
                for (String l : value.split("\n")) {
                    tooltip.addAll(field_146289_q.func_78271_c(l, 260));
                }
                tooltip.add("§6" + (en.has("note") ? str(en, "note") : "только чтение"));
            }
            return;
        }
        if (en.has("list")) {
            // The items in one line and a button on the right edge that opens the list editor.
            int bw = field_146289_q.func_78256_a("Изменить") + 10;
            String shown = now.isEmpty() ? "(пусто)" : now.replace("\n", ", ");
            int n = now.isEmpty() ? 0 : now.split("\n", -1).length;
            field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, shown, vw - bw - 6), vx, y + 2,
                    changed ? 0xFFFFC83D : 0xFFD8D8DE);
            if (hover(vx, y, vw - bw - M, 13)) {
                tooltip.add("§7Список, строк: " + n);
                for (String l : now.split("\n", -1)) {
                    tooltip.add(l.isEmpty() ? "§8(пусто)" : l);
                }
            }
            if (y + 12 <= clipY0 || y >= clipY1) return;
            button("list:" + k.replace('\u0001', '.'), vx + vw - bw - 2, y, bw, 12, "Изменить", true,
                    () -> openList(en, now), 0xFF5AA8FF);
            return;
        }
        if ("B".equals(type)) {
            boolean on = "true".equalsIgnoreCase(now) || "yes".equalsIgnoreCase(now) || "on".equalsIgnoreCase(now);
            toggle("entry:" + k.replace('\u0001', '.'), vx, y, on, changed, "true", "false",
                    () -> fileEdits.put(k, on ? "false" : "true"));
            return;
        }
        GuiTextField f = entryFields.get(k);
        if (f == null) return;
        // Only fields inside the scroll mask are drawn and clickable.
        if (y + 12 <= clipY0 || y >= clipY1) return;
        textField("entry:" + k.replace('\u0001', '.'), f, vx, y, changed, null);
    }

    // List editor

    private void openList(JsonObject en, String value) {
        unfocus();
        closeList();
        listKey = str(en, "k");
        listTitle = (str(en, "cat").isEmpty() ? "" : str(en, "cat") + ".") + str(en, "name");
        listComment = str(en, "comment");
        String t = str(en, "type");
        listType = t.isEmpty() ? 'S' : t.charAt(0);
        if (!value.isEmpty()) for (String item : value.split("\n", -1)) {
            addListItem(item);
        }
        listProblem = null;
        scroll.put(22, 0);
    }

    private void closeList() {
        for (GuiTextField f : listFields) f.func_146195_b(false);
        listKey = null;
        listItems.clear();
        listFields.clear();
        listProblem = null;
    }

    private GuiTextField addListItem(String text) {
        GuiTextField f = new GuiTextField(field_146289_q, 0, 0, Math.max(40, listFieldWidth()), 12);
        f.func_146203_f(4000);
        f.func_146180_a(text);
        f.func_146196_d();
        listItems.add(text);
        listFields.add(f);
        return f;
    }

    private int listFieldWidth() {
        // Room left for the line number, the arrows and the cross.
        return rw - 12 - 44 - 12;
    }

    private void swapList(int i, int j) {
        if (i < 0 || j < 0 || i >= listItems.size() || j >= listItems.size()) return;
        Collections.swap(listItems, i, j);
        Collections.swap(listFields, i, j);
    }

    private String listItemProblem(String item) {
        String t = item.trim();
        if (t.isEmpty()) return "пустая строка";
        if (t.startsWith(">")) return "не может начинаться с >";
        if (t.endsWith("<")) return "не может кончаться на <";
        return switch (listType) {
            case 'B' -> t.equals("true") || t.equals("false") ? null : "только true или false";
            case 'I' -> t.matches("-?[0-9]{1,10}") ? null : "нужно целое число";
            case 'D' -> {
                try {
                    Double.parseDouble(t);
                    yield null;
                }
                catch (NumberFormatException e) { yield "нужно число"; }
            }
            default -> null;
        };
    }

    private void applyList() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < listItems.size(); i++) {
            String p = listItemProblem(listItems.get(i));
            if (p != null) {
                listProblem = "Строка " + (i + 1) + ": " + p;
                return;
            }
            out.add(listItems.get(i).trim());
        }
        fileEdits.put(listKey, String.join("\n", out));
        closeList();
    }

    private void drawListEditor(int x, int y, int iw) {
        field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, listTitle + "  §8список, "
                + typeName(String.valueOf(listType)), iw), x, y, 0xFF5AA8FF);
        if (!listComment.isEmpty() && hover(x, y, iw, 9)) {
            for (String l : listComment.split("\n")) {
                tooltip.addAll(field_146289_q.func_78271_c("§7" + l, 260));
            }
        }
        y += 11;

        // The footer holds a hint line and the buttons, and the scroll column ends above it.
        int bottom = bb - ROW - 14;
        int fw = Math.max(40, listFieldWidth()) + M * 3;
        scrolled(22, rx + M - 2, y, rw - M * 2 + 4, bottom - y, top -> {
            int yy = top;
            for (int i = 0; i < listFields.size(); i++) {
                GuiTextField f = listFields.get(i);
                int index = i;
                field_146289_q.func_78276_b(String.valueOf(i + 1), x, yy + 2, 0xFF60606A);
                if (yy + 12 > clipY0 && yy < clipY1) {
                    textField("listitem:" + i, f, x + M * 3, yy, false, null);
                    // The lit strip means the string will not pass the check.
                    if (listItemProblem(listItems.get(i)) != null) {
                        AdminUi.rect(x + M * 2 + 2, yy, x + M * 2 + 3, yy + 12, 0xFFFF8A7A);
                    }
                }
                int cx = x + fw + M - 1;
                if (i > 0) chip("listup:" + i, cx, yy + 3, AdminUi.UP, 0xFF8A8A96,
                        () -> swapList(index, index - 1));
                if (i < listFields.size() - 1) chip("listdown:" + i, cx + 11, yy + 3, AdminUi.DOWN, 0xFF8A8A96,
                        () -> swapList(index, index + 1));
                boolean hx = hover(cx + 23, yy + 2, 9, 9);
                AdminUi.icon(AdminUi.CROSS, cx + 25, yy + 4, hx ? 0xFFFF8A7A : 0xFF8A8A96);
                zone("listdel:" + i, cx + 23, yy + 2, 9, 9, () -> {
                    listFields.get(index).func_146195_b(false);
                    listItems.remove(index);
                    listFields.remove(index);
                });
                yy += ROW - 5;
            }
            if (listFields.isEmpty()) {
                field_146289_q.func_78276_b("Список пуст.", x, yy + 2, 0xFF60606A);
                yy += ROW - 6;
            }
            int aw = field_146289_q.func_78256_a("+ Строка") + 12;
            button("listadd", x, yy + 1, aw, 12, "+ Строка", listFields.size() < 200, () -> {
                unfocus();
                GuiTextField f = addListItem("");
                f.func_146195_b(true);
                scroll.put(22, (1 << 30) - 1);
            }, 0xFF5AA8FF);
            return yy - top + ROW - 4;
        });

        int buttonsY = bb - ROW + 3;
        if (listProblem != null) {
            field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, listProblem, iw),
                    x, buttonsY - 13, 0xFFFF8A7A);
        } else {
            field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, "По строке на значение. Готово - в окно, потом Сохранить.", iw),
                    x, buttonsY - 13, 0xFF60606A);
        }
        int cw = field_146289_q.func_78256_a("Отмена") + 12;
        button("listcancel", rx + rw - 6 - cw, buttonsY, cw, 14, "Отмена", true, () -> {
            unfocus();
            closeList();
        }, 0xFFFF8A7A);
        int dw = field_146289_q.func_78256_a("Готово") + 14;
        button("listdone", rx + rw - 6 - cw - M - dw, buttonsY, dw, 14, "Готово", true, () -> {
            unfocus();
            applyList();
        }, 0xFF7FE0A0);
    }

    private int nameWidth() {
        return Math.max(60, (rw - M * 3) / 2 - M / 2);
    }

    private static String typeName(String t) {
        return switch (t) {
            case "B" -> "да/нет";
            case "I" -> "целое";
            case "D" -> "число";
            default -> "текст";
        };
    }

    private static String num(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }

    private void saveFile(boolean reload) {
        JsonObject f = file();
        if (f == null) return;
        JsonArray changes = new JsonArray();
        for (JsonElement e : arr(f, "entries")) {
            JsonObject en = e.getAsJsonObject();
            String k = str(en, "k");
            if (fileEdits.containsKey(k) && !fileEdits.get(k).equals(str(en, "value"))) {
                JsonObject c = new JsonObject();
                c.addProperty("k", k);
                c.addProperty("v", fileEdits.get(k));
                changes.add(c);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", fileId);
        o.addProperty("hash", str(f, "hash"));
        o.add("changes", changes);
        o.addProperty("reload", reload);
        unfocus();
        fileSaveReq = AdminClient.send(AdminProto.SAVE_FILE, o);
    }

    // Reload

    private void drawReloads() {
        JsonArray list = arr(AdminClient.state, "reloads");
        // The footer takes one line, and the scroll column ends above it.
        int listBottom = bb - ROW + 6;
        scrolled(30, lx, by, lw, listBottom - by, top -> {
            int y = top;
            for (JsonElement e : list) {
                JsonObject o = e.getAsJsonObject();
                String id = str(o, "id");
                boolean hov = hover(lx, y, lw - 3, ROW);
                boolean last = id.equals(lastCommandId);
                AdminUi.rect(lx, y, lx + lw - 3, y + ROW, last ? 0x603A8DDE : hov ? 0x30FFFFFF : 0x10FFFFFF);
                AdminUi.icon(AdminUi.RELOAD, lx + 4, y + 6, hov ? 0xFFFFFFFF : 0xFF5AA8FF);
                field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, str(o, "title"), lw - 20), lx + 15, y + 2,
                        0xFFD8D8DE);
                field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, "/" + str(o, "command"), lw - 20),
                        lx + 15, y + 11, 0xFF60606A);
                zone("reload:" + id, lx, y, lw - 3, ROW, () -> {
                    if (reloadReq != 0 && AdminClient.waiting(reloadReq)) return;
                    JsonObject r = new JsonObject();
                    r.addProperty("id", id);
                    lastCommandId = id;
                    reloadReq = AdminClient.send(AdminProto.RELOAD, r);
                });
                y += ROW + 2;
            }
            return y - top;
        });
        AdminUi.rect(lx, listBottom + 1, lx + lw, listBottom + 2, 0xFF22222A);
        field_146289_q.func_78276_b("Клик - выполнить", lx + 2, listBottom + 4, 0xFF60606A);

        int x = rx + M + 2, iw = rw - M * 3;
        AdminClient.Result res = AdminClient.result;
        if (reloadReq != 0 && AdminClient.waiting(reloadReq)) {
            wrap("Выполняется...", x, by + M * 2, iw, 0xFF8A8A96, 0);
        } else if (res == null || res.req != reloadReq || reloadReq == 0) {
            wrap("Нажмите кнопку слева: команда выполнится от консоли, её ответ появится здесь.",
                    x, by + M * 2, iw, 0xFF8A8A96, 0);
        } else {
            // The command's answer scrolls in the right panel.
            scrolled(31, rx + M - 2, by + M, rw - M * 2 + 4, bb - by - M * 2, top -> {
                int y = top;
                if (res.command != null) {
                    field_146289_q.func_78276_b(AdminUi.trim(field_146289_q, "> /" + res.command, iw), x, y, 0xFF5AA8FF);
                    y += 12;
                } else {
                    y = wrap(res.message, x, y, iw, res.ok ? 0xFF7FE0A0 : 0xFFFF8A7A, 0) + 2;
                }
                for (String l : res.lines) y = wrap(l, x, y, iw - 4, 0xFFD8D8DE, 0);
                return y - top + M;
            });
        }
    }

    // Input

    private List<GuiTextField> focusable() {
        return visibleFields;
    }

    @Override
    protected void func_73869_a(char c, int key) {
        for (GuiTextField f : focusable()) {
            if (f.func_146206_l()) {
                if (key == Keyboard.KEY_ESCAPE || key == Keyboard.KEY_RETURN
                        || key == Keyboard.KEY_NUMPADENTER) {
                    f.func_146195_b(false);
                    return;
                }
                if (key == Keyboard.KEY_TAB) {
                    List<GuiTextField> l = focusable();
                    int i = l.indexOf(f);
                    f.func_146195_b(false);
                    l.get((i + (func_146272_n() ? l.size() - 1 : 1)) % l.size()).func_146195_b(true);
                    return;
                }
                f.func_146201_a(c, key);
                typed(f);
                return;
            }
        }
        if (key == Keyboard.KEY_NONE) return;
        if (key == Keyboard.KEY_ESCAPE) {
            if (listKey != null) closeList();
            else close();
            return;
        }
        if (key == Keyboard.KEY_S && func_146271_m()) {
            if (section == HUB && dirty(hubRows, HUB_KEYS)) saveHub();
            else if (section == KITS && dirty(kitRows, KIT_KEYS)) saveKits();
            else if (section == BOXES && dirty(boxRows, BOX_KEYS)) saveBoxes();
            else if (section == FILES && fileDirty()) saveFile(false);
            return;
        }
        if (key == Keyboard.KEY_UP || key == Keyboard.KEY_DOWN) {
            List<Row> rows = section == HUB ? hubRows : section == KITS ? kitRows : section == BOXES ? boxRows : null;
            Row r = selected();
            if (rows != null && r != null) {
                int i = rows.indexOf(r) + (key == Keyboard.KEY_UP ? -1 : 1);
                if (i >= 0 && i < rows.size()) select(rows.get(i));
            }
        }
    }

    @Override
    protected void func_73864_a(int x, int y, int button) {
        // The scroll bar takes the click before the fields and zones.
        if (button == 0 && barPress(x, y)) {
            unfocus();
            lastClick = x + " " + y + " " + button + " scrollbar";
            return;
        }
        List<GuiTextField> all = new ArrayList<>(fields);
        all.addAll(entryFields.values());
        all.addAll(listFields);
        for (GuiTextField f : all) {
            int[] r = fieldRects.get(f);
            if (r != null && AdminUi.in(x, y, r[0], r[1], r[2], r[3])) f.func_146192_a(x, y, button);
            else f.func_146195_b(false);
        }
        // The last drawn zones are on top.
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (AdminUi.in(x, y, z.x, z.y, z.w, z.h)) {
                lastClick = x + " " + y + " " + button + " " + z.name;
                if (button == 0) z.action.run();
                return;
            }
        }
        lastClick = x + " " + y + " " + button + " none";
    }

    @Override
    protected void func_146273_a(int x, int y, int button, long held) {
        if (dragPage >= 0) barDrag(y);
    }

    @Override
    protected void func_146286_b(int x, int y, int which) {
        if (which == 0) dragPage = -1;
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0 || scrollPage < 0) return;
        int s = scroll.getOrDefault(scrollPage, 0) + (wheel > 0 ? -24 : 24);
        scroll.put(scrollPage, Math.max(0, Math.min(scrollMax, s)));
    }

    // Diagnostics

    /** Path of the debug dump, from the finehub.admindebug property; no dump when it is unset. */
    private static final String DEBUG = System.getProperty("finehub.admindebug");
    private long debugAt;

    /** Writes the state of the window to the debug file, at most four times a second: fields, zones and their centres. */
    private void debug() {
        if (DEBUG == null) return;
        long now = System.currentTimeMillis();
        if (now - debugAt < 250) return;
        debugAt = now;

        StringBuilder sb = new StringBuilder();
        sb.append("window ").append(x0).append(' ').append(y0).append(' ').append(w).append(' ').append(h)
                .append(" scale ").append(new ScaledResolution(field_146297_k,
                        field_146297_k.field_71443_c, field_146297_k.field_71440_d).func_78325_e()).append('\n');
        sb.append("admin ").append(AdminClient.admin).append(" state ").append(AdminClient.stateVersion)
                .append(" section ").append(section).append(" file ").append(fileId)
                .append(" waiting ").append(AdminClient.waiting()).append('\n');
        sb.append("click ").append(lastClick).append('\n');
        for (Map.Entry<Integer, int[]> e : bars.entrySet()) {
            int[] b = e.getValue();
            sb.append("bar ").append(e.getKey()).append(' ').append(b[0]).append(' ').append(b[1]).append(' ')
                    .append(b[2]).append(' ').append(b[3]).append(" thumb ").append(b[4]).append(' ').append(b[5])
                    .append(" max ").append(b[6]).append(" scroll ")
                    .append(scroll.getOrDefault(e.getKey(), 0)).append(dragPage == e.getKey() ? " dragging" : "").append('\n');
        }
        AdminClient.Result res = AdminClient.result;
        if (res != null) {
            sb.append("result ").append(res.req).append(' ').append(res.ok ? "ok " : "no ")
                    .append(res.message.replace('\n', '|')).append(" || ")
                    .append(String.join(" | ", res.lines).replace('\n', ' ')).append('\n');
        }
        for (Row r : hubRows) {
            sb.append("hub ").append(r.id).append(" enabled=").append(r.v("enabled")).append(" hudCount=")
                    .append(r.v("hudCount")).append(" inventoryButton=").append(r.v("inventoryButton"))
                    .append(" legacyWindow=").append(r.v("legacyWindow"))
                    .append(" order=").append(r.v("order")).append(" title=").append(r.v("title").replace(' ', '_'))
                    .append(" icon=").append(r.v("icon")).append(r.absent ? " absent" : "").append('\n');
        }
        for (Row r : kitRows) sb.append("kit ").append(r.id).append(" hidden=").append(r.v("hidden"))
                .append(" order=").append(r.v("order")).append(" title=").append(r.v("title").replace(' ', '_'))
                .append(" icon=").append(r.v("icon")).append('\n');
        for (Row r : boxRows) sb.append("box ").append(r.id).append(" hidden=").append(r.v("hidden"))
                .append(" model=").append(r.v("model")).append(" glint=").append(r.v("glint"))
                .append(" rarity=").append(r.v("rarity"))
                .append(" color=").append(r.v("color"))
                .append(" metal=").append(r.v("metalColor"))
                .append(" priority=").append(r.v("priority"))
                .append(" name=").append(r.v("itemname").replace(' ', '_')).append('\n');
        JsonObject f = file();
        if (f != null) {
            sb.append("filedata ").append(fileId).append(" hash ").append(str(f, "hash"))
                    .append(" entries ").append(arr(f, "entries").size())
                    .append(" hidden ").append(str(f, "hidden"))
                    .append(" error ").append(str(f, "error").replace(' ', '_')).append('\n');
        }
        if (listKey != null) {
            sb.append("list ").append(listKey.replace('\u0001', '.'))
                    .append(" items ").append(String.join("|", listItems))
                    .append(" problem ").append(listProblem == null ? "-" : listProblem.replace(' ', '_')).append('\n');
        }
        for (Map.Entry<String, String> e : fileEdits.entrySet()) {
            sb.append("edit ").append(e.getKey().replace('\u0001', '.')).append(" = ").append(e.getValue()).append('\n');
        }
        for (GuiTextField t : visibleFields) {
            sb.append("field ").append(t.field_146209_f).append(' ').append(t.field_146210_g)
                    .append(" focused=").append(t.func_146206_l()).append(" text=").append(t.func_146179_b().replace(' ', '_')).append('\n');
        }
        for (Zone z : zones) {
            sb.append("zone ").append(z.name.replace(' ', '_')).append(' ').append(z.x + z.w / 2)
                    .append(' ').append(z.y + z.h / 2).append('\n');
        }
        try {
            Files.write(new File(DEBUG).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
