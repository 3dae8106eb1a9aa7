/*
 * Minecraft client screen for a shop. It draws either three panels (tabs, the lots of the chosen
 * tab, and a detail or admin editor for the chosen lot) or a purchase-history view, rebuilding
 * everything each frame from the snapshot returned by s(). Every draw pass refills the clickable
 * zones, the drawn text fields and the scroll bars, and the mouse and key handlers act on what the
 * last pass recorded, so input always resolves against the previous frame's layout. In admin mode
 * the right panel edits a local draft (eName, eAlts, dirty, editVer) that save() turns into JSON
 * for ShopClient.admin. Static last* fields carry view choices from one instance to the next, and
 * stateChanged, historyCame and result are the package-level entry points that re-sync selection
 * when outside data changes.
 */
package su.fm.fineshop.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import su.fm.finelib.client.TextArea;
import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Fmt;
import su.fm.finelib.price.Match;
import su.fm.fineshop.model.Codec;
import su.fm.fineshop.model.Desc;
import su.fm.fineshop.model.Lot;
import su.fm.fineshop.model.Tab;
import su.fm.fineshop.net.Proto;

/**
 * Holds the whole view state. The draw pass and the input handlers share the zones, drawn, fields
 * and bars lists, so a handler must only run after at least one draw has filled them.
 */
public class GuiShop extends GuiScreen {

    /**
     * Height of one row in the tab column; each tab row advances y by this amount.
     */
    private static final int TAB_H = 18;
    /**
     * Height of one lot row and one history row. The keyboard handler also uses it to turn a list
     * index into a scroll offset (index * ROW_H), so it must match what lotRow draws.
     */
    private static final int ROW_H = 22;
    /**
     * Gap between the three columns and between a panel edge and its content.
     */
    private static final int M = 4;

    /**
     * View choices that outlive the screen: the constructor copies them into the instance and
     * func_146281_b writes them back, so reopening the shop restores the tab, lot, quantity button
     * and mode. lastUnits starts at 1 so a first opening selects the x1 quantity.
     */
    private static int lastTab, lastLot, lastUnits = 1;
    private static boolean lastAdmin;
    private static boolean lastHist, lastHistAll;
    /**
     * Starts true to match the instance default of histRefused, so a first opening shows refusals.
     */
    private static boolean lastRefused = true;

    /**
     * Starts at 3, the index of the last entry of PERIODS, so a first opening asks for history
     * without a time bound.
     */
    private static int lastPeriod = 3;

    /**
     * Screen that close() returns to; may be null.
     */
    private final GuiScreen parent;
    /**
     * tabId and lotId of 0 mean nothing is selected, which stateChanged sets when the visible
     * lists are empty. alt indexes l.price of the chosen lot and units is the value of the chosen
     * quantity button.
     */
    private int tabId, lotId, alt, units = 1;
    private boolean adminMode;
    /**
     * Choose which admin panel replaces the lot detail; the draw pass checks adding before
     * tabEdit, so adding wins when both are set.
     */
    private boolean tabEdit, adding;

    /**
     * Window rectangle recomputed by layout() on init and at the start of every draw.
     */
    private int x0, y0, w, h;
    private int tx, tw;          // вкладки
    private int lx, lw;          // список товаров
    private int rx, rw;          // панель товара / вкладки
    private int by, bb;          // верх / низ трёх панелей

    /** Кликабельная область, собирается заново каждый кадр. */
    private static final class Zone {
        /**
         * Rectangle already trimmed to the active clip, plus the action run on a left click. name
         * is matched by prefix in func_73864_a and written to the debug file.
         */
        final String name; final int x, y, w, h; final Runnable action;

        Zone(String name, int x, int y, int w, int h, Runnable action) {
            this.name = name; this.x = x; this.y = y; this.w = w; this.h = h; this.action = action;
        }
    }

    /**
     * Cleared at the start of each draw and refilled in paint order; func_73864_a searches it from
     * the end so the zone painted last wins an overlap.
     */
    private final List<Zone> zones = new ArrayList<Zone>();
    /** Зоны отдают только видимую часть: кадр прокрутки иначе взял бы клик у границы. */
    private int clipX0 = Integer.MIN_VALUE, clipY0, clipX1, clipY1;
    /**
     * Mouse position of the current draw; hover tests and the wheel handler read these rather than
     * the live cursor.
     */
    private int mouseX, mouseY;
    /**
     * Tooltip lines gathered while drawing and shown once at the end of the frame, after
     * everything else, so they sit on top.
     */
    private final List<String> tooltip = new ArrayList<String>();
    /**
     * When set, the item's own tooltip lines come first and the gathered tooltip lines follow.
     */
    private ItemStack tooltipStack;

    /** Прокрутка каждого списка своя. */
    private final Map<Integer, Integer> scroll = new HashMap<Integer, Integer>();
    /**
     * Scroll page under the mouse in the last frame and its largest offset; the wheel handler
     * scrolls only this page and clamps to scrollMax. -1 means the mouse is over no scrolled area.
     */
    private int scrollPage = -1, scrollMax;

    /** Полосы прокрутки. */
    private static final int BAR_W = 5;
    /**
     * Smallest thumb height, so long content still leaves a thumb that can be grabbed; barClicked
     * also uses it to size a page jump.
     */
    private static final int MIN_THUMB = 12;

    /**
     * Geometry of one scroll bar as drawn, kept for hit-testing clicks and drags. frame records
     * the draw pass that made it, so a bar of a page that stopped being drawn is ignored rather
     * than clicked.
     */
    private static final class Bar {
        final int page, x, y, w, h, thumbY, thumbH, max, frame;

        Bar(int page, int x, int y, int w, int h, int thumbY, int thumbH, int max, int frame) {
            this.page = page; this.x = x; this.y = y; this.w = w; this.h = h;
            this.thumbY = thumbY; this.thumbH = thumbH; this.max = max; this.frame = frame;
        }
    }

    /**
     * Bars by page id; scrolled() replaces the entry each frame and removes it when the content
     * fits.
     */
    private final Map<Integer, Bar> bars = new HashMap<Integer, Bar>();
    /**
     * Draw pass counter, incremented at the start of each draw and stamped into every Bar.
     */
    private int frame;
    /** Страница, чью полосу таскают, и захват: не за центр бегунка, а за то место, куда взяли. */
    private int dragPage = -1, dragGrab;

    /**
     * GuiTextFields placed this frame; rebuilt on each draw.
     */
    private final List<GuiTextField> fields = new ArrayList<GuiTextField>();
    /**
     * Field wrappers drawn this frame, in paint order. Tab focus cycles through this order, and a
     * focused field missing from it loses focus at the end of the draw.
     */
    private final List<Field> drawn = new ArrayList<Field>();

    // поля
    private final Field qty = new Field("qty", 6, "");

    // счётчик для уникальных имён полей компонентов цены
    private static int seq;

    /** Правка компонента цены. */
    private static final class EComp {
        final String type;
        final Field amount, id, count;  // money/donate - amount, item - id и count
        /**
         * Tag kept for nbtMode 1; filled from a price component or from the held item.
         */
        NBTTagCompound nbt;
        int nbtMode;                    // 0 без, 1 равно, 2 любое

        /**
         * Each instance takes a fresh n, so field names such as c7amount never repeat. That
         * matters because a click on a text field is dispatched by matching field names in
         * func_73864_a; two fields with one name would both take focus.
         */
        EComp(String type, String amount, String id, String count) {
            int n = ++seq;

            this.type = type;
            this.amount = new Field("c" + n + "amount", 14, amount);
            this.id = new Field("c" + n + "id", 120, id);
            this.count = new Field("c" + n + "count", 6, count);
        }
    }

    // правка открытого товара (admin)
    private int editLot, editVer;

    /**
     * True once the draft differs from what was loaded; it blocks automatic reloads and enables
     * the save and reset buttons.
     */
    private boolean dirty;
    private final Field eName = new Field("name", 48, "");
    private final Field eCount = new Field("count", 6, "");
    private final Field eMax = new Field("max", 6, "");
    private final Field eDaily = new Field("daily", 7, "");
    private boolean eHidden;
    /**
     * Draft price: a list of alternatives, each a list of components; per the help text any one
     * alternative pays, and all parts within it are charged together.
     */
    private final List<List<EComp>> eAlts = new ArrayList<List<EComp>>();

    // правка открытой вкладки
    private int editTab;
    private final Field tName = new Field("tabname", 48, "");
    private final Field tIcon = new Field("tabicon", 120, "");
    private boolean tHidden;

    // добавление по id
    private final Field addId = new Field("addid", 120, "");
    private final Field addCount = new Field("addcount", 6, "1");

    // описание: многострочный TextArea вместо GuiTextField
    private GuiTextField descHolder;
    private TextArea eDesc;
    /**
     * True while the description page of the lot editor is shown instead of the price page.
     */
    private boolean eDescTab;

    /** Показан ли сейчас редактор описания: его границы известны только после отрисовки. */
    private boolean descShown;
    /** Из последней раскладки описания, в отладку. */
    private String descInfo = "";

    // история покупок
    private boolean histMode, histAll;
    /** Показывать ли отказы тоже. */
    private boolean histRefused = true;
    /** 0 сегодня, 1 неделя, 2 месяц, 3 всё. */
    private int histPeriod = 3;
    /** Текущая страница истории. */
    private int histPage;

    private final Field hPlayer = new Field("hplayer", 16, "");
    private final Field hItem = new Field("hitem", 64, "");
    private final Field hFrom = new Field("hfrom", 10, "");
    private final Field hTo = new Field("hto", 10, "");

    /** Когда поле истории изменили: запрос уходит с задержкой, пока печатают. */
    private long histDirtyAt;

    /**
     * Key of an action waiting for its second click; confirmAt is when the first click came.
     */
    private String confirm;   // id, который ждёт повторного клика
    private long confirmAt;
    /**
     * openedAt stays 0 until the first init, which marks first-time setup; walletAskAt is when the
     * wallet was last requested.
     */
    private long openedAt, walletAskAt;

    /**
     * Restores the view choices saved by the last closed instance; parent is where close() goes
     * back to.
     */
    public GuiShop(GuiScreen parent) {
        this.parent = parent;
        tabId = lastTab;
        lotId = lastLot;
        units = lastUnits;
        adminMode = lastAdmin;
        histMode = lastHist;
        histAll = lastHistAll;
        histRefused = lastRefused;
        histPeriod = lastPeriod;
    }

    /**
     * Window rectangle as {x, y, width, height} for package code.
     */
    int[] bounds() {return new int[]{x0, y0, w, h};}

    @Override
    public void func_73866_w_() {
        // Held keys repeat in text fields; func_146281_b turns this off again.
        Keyboard.enableRepeatEvents(true);
        layout();

        if (eDesc == null) {
            // A 1 by 1 field placed at -1000, -1000 so it never shows or takes a click itself.
            descHolder = new GuiTextField(field_146289_q, -1000, -1000, 1, 1);
            eDesc = new TextArea(field_146289_q, descHolder, TextArea.Look.SHOP);
            eDesc.hint = "Описание товара: что это, зачем, как пользоваться."
                + " Enter - новая строка, Ctrl+Enter - сохранить.";
        }

        // First opening only: reports the screen as opened, starts the wallet polling timer and,
        // if the window opens already in history mode, requests the first history page.
        if (openedAt == 0) {
            openedAt = System.currentTimeMillis();
            ShopClient.opened();
            walletAskAt = openedAt;
            if (histMode) askHistory(true);   // окно открылось сразу в истории
        }

        // Re-validates tab and lot ids restored from the static fields against the current
        // snapshot.
        stateChanged();
    }

    /**
     * Derives the window and column rectangles from the scaled screen size. Example with a
     * 427-wide screen and maxWidth above 411: w = 411, x0 = 8, tw = max(80, min(110, 82)) = 82, lw
     * = max(130, min(180, 143)) = 143, so tx = 12, lx = 98, rx = 245 and rw = 8 + 411 - 4 - 245 =
     * 170. Below 340 wide the window switches to nearly the full screen width, at least 300.
     */
    private void layout() {
        w = Math.min(ClientConfig.maxWidth, field_146294_l - 16);
        if (w < 340) w = Math.max(300, field_146294_l - 4);
        h = Math.min(ClientConfig.maxHeight, field_146295_m - 16);
        if (h < 200) h = Math.max(170, field_146295_m - 4);
        x0 = (field_146294_l - w) / 2;
        y0 = (field_146295_m - h) / 2;

        by = y0 + 24;
        // Shared top and bottom of the three panels, below the 24-pixel header.
        bb = y0 + h - 4;

        tx = x0 + M;
        tw = Math.max(80, Math.min(110, w / 5));
        lx = tx + tw + M;
        // Lot column takes 7/20 of the window width, kept within 130 to 180.
        lw = Math.max(130, Math.min(180, w * 7 / 20));
        rx = lx + lw + M;
        // Detail panel gets whatever width remains on the right.
        rw = x0 + w - M - rx;
    }

    @Override
    public void func_73876_c() {
        long now = System.currentTimeMillis();

        if (now - walletAskAt > 5000) {
            walletAskAt = now;
            ShopClient.askWallet();
        }

        for (Field f : drawn) if (f.tf != null) f.tf.func_146178_a();

        // Example: an edit at time t stores t; the first tick after t + 600 calls
        // askHistory(true), which sets histDirtyAt back to 0 so it fires once.
        if (histMode && histDirtyAt > 0 && now - histDirtyAt > 600) askHistory(true);
    }

    @Override
    public boolean func_73868_f() {return false;}

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);

        lastTab = tabId;
        lastLot = lotId;
        lastUnits = units;
        lastAdmin = adminMode;
        lastHist = histMode;
        lastHistAll = histAll;
        lastRefused = histRefused;
        lastPeriod = histPeriod;

        unfocus();
        ShopClient.closed();

        if (ShopClient.DEBUG != null) new File(ShopClient.DEBUG).delete();
    }

    /**
     * Returns to the parent screen; with no parent it also makes the field_71381_h call on
     * field_146297_k.
     */
    private void close() {
        field_146297_k.func_147108_a(parent);
        if (parent == null) field_146297_k.func_71381_h();
    }

    /**
     * Clears focus on every field, drawn or not, and on the description editor.
     */
    private void unfocus() {
        for (Field f : allFields()) f.focus(false);
        if (eDesc != null) eDesc.setFocused(false);
    }

    /**
     * Every text field the screen owns, including ones not drawn this frame and the three fields
     * of each draft price component.
     */
    private List<Field> allFields() {
        List<Field> all = new ArrayList<Field>();

        all.add(qty);
        all.add(eName);
        all.add(eCount);
        all.add(eMax);
        all.add(eDaily);
        all.add(tName);
        all.add(tIcon);
        all.add(addId);
        all.add(addCount);
        all.add(hPlayer);
        all.add(hItem);
        all.add(hFrom);
        all.add(hTo);

        for (List<EComp> a : eAlts) {
            for (EComp c : a) {
                all.add(c.amount);
                all.add(c.id);
                all.add(c.count);
            }
        }

        return all;
    }

    /** Снимок состояния, только нашей версии протокола. */
    private static State s() {
        State s = ShopClient.state;
        return s != null && s.version == Proto.VERSION ? s : null;
    }

    /** Админ и включил панель. */
    private boolean admin() {
        State s = s();
        return adminMode && s != null && s.admin;
    }

    /** Видимые вкладки: админу и скрытые, игроку нет. */
    private List<Tab> tabs(State s) {
        List<Tab> out = new ArrayList<Tab>();
        // Admins see hidden tabs too.
        for (Tab t : s.tabs) if (admin() || !t.hidden) out.add(t);
        return out;
    }

    /** Товары вкладки: скрытые, сломанные и без цены игроку не показываются. */
    private List<Lot> lots(Tab t) {
        List<Lot> out = new ArrayList<Lot>();
        if (t == null) return out;
        for (Lot l : t.lots) {
            // Reads as admin() or (not hidden and bad empty and price present), so an admin sees
            // every lot, and a player sees only lots with no error text and at least one price
            // alternative.
            if (admin() || !l.hidden && l.bad.isEmpty() && !l.price.isEmpty()) out.add(l);
        }
        return out;
    }

    /**
     * Keeps the selection valid after any change: an unknown or invisible tab falls back to the
     * first visible tab, then the lot likewise to the first visible lot of that tab, and alt
     * resets when the lot has fewer alternatives. Returns early without a snapshot, keeping ids
     * unchanged for later.
     */
    void stateChanged() {
        State s = s();
        if (s == null) return;

        List<Tab> ts = tabs(s);
        Tab t = s.tab(tabId);
        if (t == null || !ts.contains(t)) {
            t = ts.isEmpty() ? null : ts.get(0);
            tabId = t == null ? 0 : t.id;
        }

        List<Lot> ls = lots(t);
        Lot l = s.lot(lotId);
        if (l == null || !ls.contains(l)) {
            l = ls.isEmpty() ? null : ls.get(0);
            lotId = l == null ? 0 : l.id;
        }

        // Example: alt 2 on a lot with two alternatives becomes 0.
        if (l != null && alt >= l.price.size()) alt = 0;
        if (admin()) {
            // Reloads the draft when another lot is selected, or when the lot's version changed
            // and the draft has no unsaved edits. A dirty draft of a changed lot is kept, and
            // drawEditor then shows the warning banner.
            if (l != null && (editLot != l.id || l.ver != editVer && !dirty)) loadEditor(l);
            // The tab editor has no dirty flag, so it reloads only when another tab is selected.
            if (t != null && editTab != t.id) loadTabEditor(t);
        }
    }

    // отрисовка -------------------------------------------------------------------------------

    /** Кликабельная зона, обрезанная по прокрутке. Имя уходит в отладку. */
    private void zone(String name, int x, int y, int w, int h, Runnable action) {
        // Inside a clip, the zone keeps only the part visible through it. Example with a clip from
        // y 40 to 140: a row at y 130 of height 22 becomes y 130 height 10, and a row at y 150
        // adds no zone at all.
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

    /**
     * Hover needs the mouse inside both the rectangle and the active clip, so rows scrolled out of
     * view do not light up.
     */
    private boolean hover(int x, int y, int w, int h) {
        if (!Ui.in(mouseX, mouseY, x, y, w, h)) return false;
        // за краем прокрутки кнопка нарисована не до конца, и право на нажатие она тоже не имеет
        return clipX0 == Integer.MIN_VALUE
            || Ui.in(mouseX, mouseY, clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0);
    }

    /**
     * The accent color picks the background pair by exact match with one of two accent values; any
     * other color uses the third pair. A disabled button adds no zone, so a click on it reaches
     * whatever zone was painted below it.
     */
    private void button(String name, int x, int y, int w, int h, String text, boolean enabled, Runnable action, int color) {
        // A disabled button never shows the hover shade.
        boolean hov = enabled && hover(x, y, w, h);
        int base = color == 0xFFFF8A7A ? 0xFF3F2626 // красная
            : color == 0xFF7FE0A0 ? 0xFF263F2E      // зелёная
            : 0xFF26323F;                           // обычная
        int lit = color == 0xFFFF8A7A ? 0xFF8A3A3A
            : color == 0xFF7FE0A0 ? 0xFF3A8A55
            : 0xFF3A5F8A;

        Ui.rect(x, y, x + w, y + h, !enabled ? 0xFF1C1C22 : hov ? lit : base);
        // Bottom line of the button in its accent color, grey when disabled.
        Ui.rect(x, y + h - 1, x + w, y + h, enabled ? color : 0xFF2A2A33);

        // Text is trimmed to the width minus 4 and centred.
        String t = Ui.trim(field_146289_q, text, w - 4);
        int tw = field_146289_q.func_78256_a(t);

        field_146289_q.func_78261_a(t, x + (w - tw) / 2, y + (h - 8) / 2, enabled ? 0xFFFFFFFF : 0xFF60606A);
        if (enabled) zone(name, x, y, w, h, action);
    }

    /** Квадратная кнопка со значком. */
    private void iconButton(String name, int x, int y, String[] glyph, boolean enabled, Runnable action, int color, String tip) {
        // Fixed 11 by 11 square; the glyph is centred using its own width and row count.
        int s = 11;
        boolean hov = enabled && hover(x, y, s, s);

        Ui.rect(x, y, x + s, y + s, !enabled ? 0xFF1C1C22 : hov ? 0xFF3A5F8A : 0xFF26323F);

        int gw = Ui.iconW(glyph), gh = glyph.length;
        Ui.icon(glyph, x + (s - gw + 1) / 2, y + (s - gh + 1) / 2, enabled ? hov ? 0xFFFFFFFF : color : 0xFF60606A);

        // The tooltip test below is not gated by enabled, so a disabled icon button still explains
        // itself on hover.
        if (enabled) zone(name, x, y, s, s, action);
        if (hover(x, y, s, s) && tip != null) tooltip.add(tip);
    }

    /** Переключаемая кнопка-вкладка в один ряд. */
    private void segment(String name, int x, int y, int w, String text, boolean on, Runnable action) {
        boolean hov = !on && hover(x, y, w, 13);

        Ui.rect(x, y, x + w, y + 13, on ? 0xFF26323F : hov ? 0xFF1F2630 : 0xFF18181E);
        if (on) Ui.rect(x, y + 12, x + w, y + 13, 0xFF5AA8FF);

        String t = Ui.trim(field_146289_q, text, w - 4);
        int tw = field_146289_q.func_78256_a(t);

        field_146289_q.func_78276_b(t, x + (w - tw) / 2, y + 3, on ? 0xFFFFFFFF : 0xFF8A8A96);
        zone(name, x, y, w, 13, action);
    }

    /**
     * Places the field's GuiTextField at x, y, draws it, paints the hint while it is empty and
     * unfocused, and records it in drawn and fields. Its zone is named field: plus the field name,
     * which func_73864_a treats specially to pass the click to the field.
     */
    private GuiTextField field(Field f, int x, int y, int fw, String hint) {
        GuiTextField tf = f.get(field_146289_q, fw);

        tf.field_146209_f = x;
        tf.field_146210_g = y;
        tf.func_146194_f();

        // подсказка в пустом поле без фокуса
        if (tf.func_146179_b().isEmpty() && !tf.func_146206_l() && hint != null) {
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, hint, tf.func_146200_o() - 6), x + 4, y + 2, 0xFF60606A);
        }

        f.x = x;
        f.y = y;
        // Stored width is at least 16 so the zone stays clickable even for tiny layouts.
        f.w = Math.max(16, fw);

        drawn.add(f);
        fields.add(tf);

        zone("field:" + f.name, x, y, f.w, 12, () -> {
            unfocus();
            f.focus(true);
        });

        return tf;
    }

    /** Ножницы задаются в пикселях экрана, а координаты здесь в масштабе GUI. */
    private void clip(int x, int y, int w, int h) {
        clipX0 = x;
        clipY0 = y;
        clipX1 = x + w;
        clipY1 = y + h;

        int f = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d).func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x * f, field_146297_k.field_71440_d - (y + h) * f, Math.max(0, w * f), Math.max(0, h * f));
    }

    /**
     * Ends both the zone clip and the GL scissor; every clip() is paired with one unclip() inside
     * scrolled().
     */
    private void unclip() {
        clipX0 = Integer.MIN_VALUE;

        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * draw gets the top y after subtracting the scroll offset and returns the full content height.
     */
    private interface Rows {
        int draw(int top);
    }

    /** Второй клик по тому же действию в течение 4 секунд подтверждает его. */
    private boolean confirmed(String key) {
        if (!ClientConfig.confirm) return true;

        long now = System.currentTimeMillis();

        if (key.equals(confirm) && now - confirmAt < 4000) {
            confirm = null;
            return true;
        }

        confirm = key;
        confirmAt = now;
        return false;
    }

    /**
     * Read-only check used to relabel a button while its confirmation is pending.
     */
    private boolean asking(String key) {
        return key.equals(confirm) && System.currentTimeMillis() - confirmAt < 4000;
    }

    /**
     * Кусок высотой h со своей прокруткой и полосой.
     * rows рисует строки от переданного верха и возвращает их полную высоту.
     */
    private void scrolled(int page, int x, int y, int w, int h, Rows rows) {
        // A non-positive height draws nothing and leaves any old bar entry in place.
        if (h <= 0) return;
        int sc = scroll.getOrDefault(page, 0);

        clip(x, y, w, h);

        int full = rows.draw(y - sc);

        unclip();

        int max = Math.max(0, full - h);
        if (sc > max) scroll.put(page, max);
        // The last scrolled area containing the mouse in this frame becomes the wheel target.
        if (Ui.in(mouseX, mouseY, x, y, w, h)) {
            scrollPage = page;
            scrollMax = max;
        }

        if (max > 0) {
            sc = Math.min(sc, max);

            // Thumb height is proportional to the visible share of the content, at least MIN_THUMB
            // and at most h.
            int th = Math.min(h, Math.max(MIN_THUMB, h * h / Math.max(1, full)));
            int ty = y + (h - th) * sc / max;
            boolean drag = dragPage == page;
            // The track shows while this bar is dragged, or on hover over the bar strip when
            // nothing is being dragged.
            boolean hov = drag || dragPage < 0 && Ui.in(mouseX, mouseY, x + w - BAR_W, y, BAR_W, h);

            // дорожку показываем только при наведении
            if (hov) Ui.rect(x + w - (BAR_W - 1), y, x + w, y + h, 0x18FFFFFF);

            Ui.rect(x + w - (hov ? 3 : 2), ty, x + w, ty + th, drag ? 0xFFFFFFFF : hov ? 0xD0FFFFFF : 0x80FFFFFF);

            // Bar geometry is recorded only when there is something to scroll; barClicked uses it
            // next frame.
            bars.put(page, new Bar(page, x + w - BAR_W, y, BAR_W, h, ty, th, max, frame));
        } else bars.remove(page);
    }

    /** Тянем бегунок. */
    private void dragTo(int my) {
        Bar b = bars.get(dragPage);

        // The bar vanished (content now fits or the page is no longer drawn), so the drag ends.
        if (b == null) {
            dragPage = -1;
            return;
        }

        int room = b.h - b.thumbH;

        // No room means the thumb fills the bar; also keeps the division below from dividing by
        // zero.
        if (room <= 0) return;

        int top = Math.max(b.y, Math.min(b.y + room, my - dragGrab));

        scroll.put(dragPage, Math.round((float) (top - b.y) * b.max / room));
    }

    /** Клик по полосе: по бегунку - захват, по дорожке - на страницу. */
    private boolean barClicked(int mx, int my) {
        for (Bar b : bars.values()) {
            if (b.frame != frame || !Ui.in(mx, my, b.x, b.y, b.w, b.h)) continue;

            if (my >= b.thumbY && my < b.thumbY + b.thumbH) {
                dragPage = b.page;
                dragGrab = my - b.thumbY;
            } else {
                int step = Math.max(10, b.h - MIN_THUMB);
                int sc = scroll.getOrDefault(b.page, 0) + (my < b.thumbY ? -step : step);

                scroll.put(b.page, Math.max(0, Math.min(b.max, sc)));
            }

            // Records the click for the debug snapshot.
            lastClickInfo = mx + " " + my + " 0 bar:" + b.page + (dragPage == b.page ? " grab " + dragGrab : " page");
            return true;
        }

        return false;
    }

    /**
     * Draws text split to the width with 10 pixels per line and returns the y below the last line,
     * which callers use as the next y or to compute a height.
     */
    private int wrap(String text, int x, int y, int width, int color) {
        for (Object o : field_146289_q.func_78271_c(text, width)) {
            field_146289_q.func_78276_b((String) o, x, y, color);
            y += 10;
        }
        return y;
    }

    // предметы --------------------------------------------------------------------------------

    // кэш значков по spec
    private static final Map<String, ItemStack> ICONS = new HashMap<String, ItemStack>();

    /** Значок предмета по "id[:урон]". */
    static ItemStack stackOf(String spec) {
        if (spec == null || spec.isEmpty()) return null;
        if (ICONS.containsKey(spec)) return ICONS.get(spec);

        String id = spec;
        int meta = 0;
        int c = spec.lastIndexOf(':');

        if (c > 0 && spec.substring(c + 1).matches("\\d{1,5}")) {
            id = spec.substring(0, c);
            meta = Integer.parseInt(spec.substring(c + 1));
        }

        Item it = Match.item(id);
        ItemStack s = it == null ? null : new ItemStack(it, 1, meta);

        ICONS.put(spec, s);
        return s;
    }

    /** Предмет и количество поверх значка. */
    private void item(ItemStack stack, int x, int y, String count) {
        if (stack == null) {
            // нет такого предмета - рисуем заглушку
            Ui.rect(x + 2, y + 2, x + 14, y + 14, 0xFF3F2626);
            field_146289_q.func_78276_b("?", x + 6, y + 4, 0xFFFF8A7A);
            return;
        }

        GL11.glPushMatrix();
        RenderHelper.func_74520_c();
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        GL11.glEnable(GL11.GL_DEPTH_TEST);

        // Raised to 100 for this draw and set back to 0 below.
        field_146296_j.field_77023_b = 100.0f;

        try {
            field_146296_j.func_82406_b(field_146289_q, field_146297_k.func_110434_K(), stack, x, y);

            if (count != null) {
                field_146296_j.func_94148_a(field_146289_q, field_146297_k.func_110434_K(), stack, x, y, count);
            }
        } catch (RuntimeException ignored) {}

        field_146296_j.field_77023_b = 0.0f;

        restoreGl();
        GL11.glPopMatrix();
    }

    /** Значок в половину размера для цены в строку. */
    private void smallItem(ItemStack stack, int x, int y) {
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0);
        GL11.glScalef(0.5f, 0.5f, 1);

        item(stack, 0, 0, null);

        GL11.glPopMatrix();
    }

    /** Рендер предмета меняет состояние GL, возвращаем его для остального интерфейса. */
    private void restoreGl() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        RenderHelper.func_74518_a();
        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glEnable(GL11.GL_BLEND);
        OpenGlHelper.func_148821_a(770, 771, 1, 0);
        GL11.glDepthMask(true);
        GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /** Есть ли такая картинка в ресурсах, с кэшем. */
    private static final Map<String, Boolean> PICTURES = new HashMap<String, Boolean>();

    private boolean picture(String spec) {
        if (spec == null || spec.trim().isEmpty()) return false;

        Boolean known = PICTURES.get(spec);
        if (known == null) {
            try {
                field_146297_k.func_110442_L().func_110536_a(new ResourceLocation(spec.trim()));
                known = true;
            } catch (IOException | RuntimeException e) {
                known = false;
            }
            PICTURES.put(spec, known);
        }
        return known;
    }

    /** Монета в денежной цене: картинка из moneyIcon, без неё значок из moneyItem. */
    private void coin(int x, int y, int size) {
        State s = s();

        if (s != null && picture(s.moneyIcon)) {
            field_146297_k.func_110434_K().func_110577_a(new ResourceLocation(s.moneyIcon.trim()));

            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            OpenGlHelper.func_148821_a(770, 771, 1, 0);
            GL11.glColor4f(1, 1, 1, 1);

            Tessellator t = Tessellator.field_78398_a;

            // Four corners with texture coordinates running 0 to 1, bottom-left first.
            t.func_78382_b();
            t.func_78374_a(x, y + size, 0, 0, 1);
            t.func_78374_a(x + size, y + size, 0, 1, 1);
            t.func_78374_a(x + size, y, 0, 1, 0);
            t.func_78374_a(x, y, 0, 0, 0);
            t.func_78381_a();

            return;
        }

        ItemStack it = stackOf(s == null ? "minecraft:gold_nugget" : s.moneyItem);

        if (size >= 16) {
            item(it, x, y, null);
        } else {
            GL11.glPushMatrix();
            GL11.glTranslatef(x, y, 0);
            GL11.glScalef(size / 16f, size / 16f, 1);

            item(it, 0, 0, null);

            GL11.glPopMatrix();
        }
    }

    /** Название товара: своё или имя предмета. */
    private static String lotName(Lot l) {
        if (!l.name.isEmpty()) return l.name.replace('&', '\u00a7');

        ItemStack s = Lot.goods(l);
        if (s == null) return l.item.isEmpty() ? l.bukkit : l.item;

        try {
            return s.func_82833_r();
        } catch (RuntimeException e) {
            return l.item;
        }
    }

    /** Подставляет имена предметов вместо {i:id} в тексте. */
    static String render(String text) {
        if (text == null || text.indexOf("{i:") < 0) return text;

        StringBuilder b = new StringBuilder();
        int at = 0;

        while (true) {
            int i = text.indexOf("{i:", at);
            int e = i < 0 ? -1 : text.indexOf('}', i);

            if (i < 0 || e < 0) break;

            b.append(text, at, i);

            String spec = text.substring(i + 3, e);
            ItemStack st = stackOf(spec);

            String name = spec;
            if (st != null) {
                try {
                    name = st.func_82833_r();
                } catch (RuntimeException ignored) {}
            }

            b.append(name);
            at = e + 1;
        }

        b.append(text.substring(at));
        return b.toString();
    }

    // рисование -------------------------------------------------------------------------------

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        mouseX = mx;
        mouseY = my;

        zones.clear();
        fields.clear();
        drawn.clear();
        tooltip.clear();
        tooltipStack = null;
        scrollPage = -1;
        frame++;
        descShown = false;
        descInfo = "";

        // кнопку отпустили где-то вне окна - перестаём тянуть
        if (dragPage >= 0) {
            if (Mouse.isButtonDown(0)) dragTo(my);
            else dragPage = -1;
        }

        layout();

        // затемнение на весь экран и панель по центру
        Ui.rect(0, 0, field_146294_l, field_146295_m, 0x90000000);

        Ui.rect(x0, y0, x0 + w, y0 + h, 0xF0141419);
        Ui.frame(x0, y0, x0 + w, y0 + h, 0xFF26262E);
        Ui.rect(x0, y0, x0 + w, y0 + 1, 0xFF34343F);

        State s = s();
        // History mode is left when the snapshot does not offer history.
        if (s != null && !s.hist) histMode = false;

        drawHeader(s);

        if (s == null) drawWaiting();
        else if (!s.on) wrap(s.note.isEmpty() ? "Магазин закрыт." : s.note, x0 + 10, by + 8, w - 20, 0xFF8A8A96);
        else if (histMode) drawHistory(s);
        else {
            Tab t = s.tab(tabId);

            drawTabs(s);
            drawLots(s, t);

            Ui.rect(rx, by, rx + rw, bb, 0xFF18181F);
            Ui.frame(rx, by, rx + rw, bb, 0xFF24242C);

            Lot l = s.lot(lotId);

            // Right panel priority: the add panel, then the tab editor, then the lot editor only
            // when the lot belongs to the shown tab, then the detail only when the lot is visible
            // in it, else a hint text.
            if (admin() && adding && t != null) drawAdd(s, t);
            else if (admin() && tabEdit && t != null) drawTabEditor(s, t);
            else if (admin() && l != null && s.tabOf(l.id) == t) drawEditor(s, l);
            else if (l != null && lots(t).contains(l)) drawDetail(s, l);
            else drawEmpty(s, t);

            drawMessage();
        }

        // поле, которое в этом кадре не нарисовали, теряет фокус
        for (Field f : allFields()) if (f.focused() && !drawn.contains(f)) f.focus(false);

        // Same rule for the description editor, which is visible only when drawDescEditor ran this
        // frame.
        if (eDesc != null && eDesc.focused() && !descShown) eDesc.setFocused(false);

        // пока тянут ползунок, подсказки не показываем
        if (dragPage >= 0 || eDesc != null && eDesc.barDragging()) {
            tooltip.clear();
            tooltipStack = null;
        }

        // Item tooltip lines first, the first one prefixed with the formatting from the stack's
        // func_77953_t(), the rest grey; the gathered lines follow. If the item's tooltip throws,
        // its item object's text stands in.
        if (tooltipStack != null) {
            List<String> lines = new ArrayList<String>();
            try {
                List<?> raw = tooltipStack.func_82840_a(field_146297_k.field_71439_g, field_146297_k.field_71474_y.field_82882_x);

                for (int i = 0; i < raw.size(); i++) {
                    lines.add((i == 0 ? tooltipStack.func_77953_t().field_77937_e.toString() : "\u00a77") + raw.get(i));
                }
            } catch (RuntimeException e) {
                lines.add(String.valueOf(tooltipStack.func_77973_b())); // сломанный мод не должен ронять магазин
            }

            lines.addAll(tooltip);
            drawHoveringText(lines, mx, my, field_146289_q);
            restoreGl();
        } else if (!tooltip.isEmpty()) {
            drawHoveringText(tooltip, mx, my, field_146289_q);
            restoreGl();
        }

        // Last, so the snapshot sees this frame's zones, fields, bars and tooltip.
        debug(s);
    }

    // шапка: кошелёк, история, админ, справка ------------------------------------------------

    private void drawHeader(State s) {
        Ui.icon(Ui.BAG, x0 + 7, y0 + 6, 0xFF5AA8FF);
        field_146289_q.func_78261_a("Магазин", x0 + 20, y0 + 6, 0xFFFFFFFF);

        int x = x0 + 20 + field_146289_q.func_78256_a("Магазин") + 10;

        if (s != null && s.on) {
            BigDecimal m = ShopClient.money;

            coin(x, y0 + 5, 10);

            // A balance not yet known shows as a question mark.
            String mt = m == null ? "?" : Fmt.nice(m);
            field_146289_q.func_78261_a(mt, x + 12, y0 + 6, 0xFFFFD24D);

            if (hover(x, y0 + 4, 14 + field_146289_q.func_78256_a(mt), 12)) {
                tooltip.add("Ваши " + s.currency[2].toLowerCase(Locale.ROOT) + ": " + mt);
            }
            x += 12 + field_146289_q.func_78256_a(mt) + 10;

            if (s.donateOn) {
                BigDecimal d = ShopClient.donate;
                String dt = d == null ? "?" : Fmt.nice(d);

                Ui.icon(Ui.GEM, x, y0 + 7, 0xFFC58BFF);
                dt = dt + " " + s.donateCurrency;
                field_146289_q.func_78261_a(dt, x + 10, y0 + 6, 0xFFC58BFF);

                if (hover(x, y0 + 4, 12 + field_146289_q.func_78256_a(dt), 12)) {
                    tooltip.add(s.donateLabel + "-валюта (баланс на сайте): " + dt);
                    if (!ShopClient.donateUp) tooltip.add("\u00a7cСайт сейчас не отвечает.");
                }
                x += 10 + field_146289_q.func_78256_a(dt) + 10;
            }
        }

        int right = x0 + w - 32;

        if (s != null && s.on && s.hist) {
            int hw = field_146289_q.func_78256_a("История") + 10;
            // The history segment moves left by the admin segment width plus 19 when the admin
            // panel is on, room for the reload icon at ax - 15, or plus 4 when it is off. Example:
            // an admin label 30 pixels wide gives aw 54, so history sits 73 pixels further left
            // with the panel on.
            int hx = right - hw - (s.admin ? field_146289_q.func_78256_a("Админ") + 24 + (adminMode ? 19 : 4) : 0);
            segment("hist", hx, y0 + 4, hw, "История", histMode, this::toggleHistory);
            if (hover(hx, y0 + 4, hw, 13)) {
                tooltip.add(histMode
                    ? "Вернуться к товарам"
                    : s.admin ? "История покупок: ваши и (право админа) всех игроков"
                    : "История ваших покупок");
            }
        }

        if (s != null && s.admin) {
            int aw = field_146289_q.func_78256_a("Админ") + 24;
            int ax = right - aw;
            boolean on = adminMode;

            // Switching the admin panel closes both admin sub-panels, cancels a pending
            // confirmation and re-syncs so the editors load for the current selection.
            segment("admin", ax, y0 + 4, aw, "Админ", on, () -> {
                adminMode = !adminMode;
                adding = false;
                tabEdit = false;
                confirm = null;
                unfocus();
                stateChanged();
            });

            Ui.icon(Ui.GEAR, ax + 3, y0 + 7, on ? 0xFF5AA8FF : 0xFF60606A);
            if (hover(ax, y0 + 4, aw, 13)) {
                tooltip.add(on ? "Выключить панель админа (вид игрока)" : "Панель админа: добавить, править, скрыть, удалить, переставить");
            }

            if (on) iconButton("reload", ax - 15, y0 + 5, Ui.RELOAD, !ShopClient.busy(),
                () -> ShopClient.admin("reload", new JsonObject()),
                0xFF5AA8FF, "Перечитать config/finehub/fineshop/shop.json и fineshop.cfg");
        }

        // справка
        int hx = x0 + w - 28;
        boolean hov = hover(hx, y0 + 5, 11, 11);
        Ui.rect(hx, y0 + 5, hx + 11, y0 + 16, hov ? 0xFF3A5F8A : 0xFF26323F);
        Ui.frame(hx, y0 + 5, hx + 11, y0 + 16, hov ? 0xFFFFFFFF : 0xFF5AA8FF);
        field_146289_q.func_78276_b("?", hx + 3, y0 + 7, 0xFFFFFFFF);
        // The help zone has an empty action: a click on it still reaches func_73864_a, which
        // unfocuses fields, and does not fall through to anything painted earlier.
        zone("help", hx, y0 + 5, 11, 11, () -> {});

        // Each help paragraph is wrapped to 260 pixels before it joins the tooltip.
        if (hov) for (String line : help(s)) tooltip.addAll(
            field_146289_q.func_78271_c(line, 260));

        boolean hovX = hover(x0 + w - 14, y0 + 5, 10, 10);
        Ui.icon(Ui.CROSS, x0 + w - 12, y0 + 7, hovX ? 0xFFFFFFFF : 0xFF8A8A96);
        zone("close", x0 + w - 14, y0 + 5, 10, 10, this::close);

        Ui.rect(x0 + 1, y0 + 20, x0 + w - 1, y0 + 21, 0xFF22222A);
    }

    /** Справка по окну, админу - своя часть. */
    private List<String> help(State s) {
        List<String> out = new ArrayList<String>();

        out.add("\u00a7lМагазин");
        out.add("Слева - вкладки, в середине - товары, справа - выбранный товар.");
        out.add("\u00a7eЦена\u00a7f - чем платить. Если вариантов несколько, выберите один:"
            + " всё, что в нём, списывается вместе. \u00a7aЗелёное\u00a7f - у вас хватает,"
            + " \u00a7cкрасное\u00a7f - не хватает.");
        out.add("\u00a7eСколько\u00a7f - кнопки или своё число; итог считается сразу."
            + " Товар падает только в инвентарь: если места нет, покупка не пройдёт"
            + " и ничего не спишется.");

        if (s != null && !s.donateOn) out.add("\u00a77" + s.donateLabel + ": " + s.donateOff + ".");

        if (s != null && s.admin) {
            out.add("\u00a76Админ\u00a7f: + слева внизу - вкладка, \"Товар\" - из руки или по id;"
                + " стрелки - порядок; глаз - скрыть; справа - правка цены"
                + " (варианты ИЛИ, в каждом части И: фаники, предметы, донат)."
                + " Изменения сразу видят все.");
        }

        return out;
    }

    /**
     * A raw snapshot that s() rejected means a version mismatch; otherwise the text depends on
     * whether the shop is known to exist and whether 5 s passed since opening.
     */
    private void drawWaiting() {
        State raw = ShopClient.state;
        String text;

        // снимок пришёл, но другой версии
        if (raw != null) text = "На сервере другая версия FineShop: обновите клиент через лаунчер.";
        else if (!ShopClient.serverHas) text = "На этом сервере нет магазина FineShop.";
        else if (System.currentTimeMillis() - openedAt > 5000) text = "Сервер не ответил. Попробуйте открыть окно ещё раз.";
        else text = "Спрашиваем сервер...";

        wrap(text, x0 + 10, by + 8, w - 20, 0xFF8A8A96);
    }

    /**
     * Hint for an empty right panel; admins get a hint pointing at the add controls.
     */
    private void drawEmpty(State s, Tab t) {
        String text;

        if (t == null) {
            text = admin() ? "Вкладок нет. Создайте первую: + внизу слева." : "В магазине пока ничего нет.";
        } else {
            text = admin() ? "Во вкладке нет товаров. Добавьте: кнопка \"Товар\" внизу списка." : "В этой вкладке пока ничего нет.";
        }

        wrap(text, rx + M + 2, by + 8, rw - (M + 2) * 2, 0xFF8A8A96);
    }

    // левая колонка: вкладки -----------------------------------------------------------------

    private void drawTabs(State s) {
        List<Tab> ts = tabs(s);
        int bottom = admin() ? bb - 14 : bb;

        scrolled(1, tx, by, tw, bottom - by, top -> {
            int y1 = top;

            for (Tab t1 : ts) {
                boolean sel = t1.id == tabId;
                // Rows do not highlight while a thumb is dragged.
                boolean hov = dragPage < 0 && hover(tx, y1, tw - 3, TAB_H);

                if (sel) {
                    Ui.rect(tx, y1, tx + tw - 3, y1 + TAB_H, 0x603A8DDE);
                    Ui.rect(tx, y1 + 2, tx + 2, y1 + TAB_H - 2, 0xFF5AA8FF);
                } else if (hov) Ui.rect(tx, y1, tx + tw - 3, y1 + TAB_H, 0x20FFFFFF);

                item(stackOf(t1.icon), tx + 3, y1 + 1, null);

                // Names get 9 pixels less when the hidden eye icon is drawn.
                int nameW = tw - 26 - (t1.hidden ? 9 : 0);
                field_146289_q.func_78276_b(Ui.trim(field_146289_q, t1.name, nameW),
                    tx + 22, y1 + 5, t1.hidden ? 0xFF60606A : sel ? 0xFFFFFFFF : 0xFFD8D8DE);

                if (t1.hidden) Ui.icon(Ui.EYE_OFF, tx + tw - 13, y1 + 6, 0xFF60606A);

                zone("tab:" + t1.id, tx, y1, tw - 3, TAB_H, () -> selectTab(t1));
                // The full name shows as a tooltip only when it was trimmed or the tab is hidden.
                if (hov && (field_146289_q.func_78256_a(t1.name) > nameW || t1.hidden)) {
                    tooltip.add(t1.name);
                    if (t1.hidden) tooltip.add("\u00a77Скрыта от игроков");
                }

                y1 += TAB_H;
            }

            // Content height, which scrolled uses to size the bar.
            return y1 - top;
        });

        if (admin()) {
            int y = bb - 12;
            Tab t = s.tab(tabId);
            int i = ts.indexOf(t);

            // tabEdit turns on right away so the editor opens for the new tab once result has
            // re-synced the selection.
            iconButton("tab-add", tx, y, Ui.PLUS, !ShopClient.busy(), () -> {
                JsonObject a = new JsonObject();

                a.addProperty("name", "Новая вкладка");
                a.addProperty("after", tabId);
                ShopClient.admin("tab.add", a);
                tabEdit = true;
            }, 0xFF7FE0A0, "Новая вкладка");
            // i is -1 when the selected tab is not in the visible list, which disables both
            // arrows.
            iconButton("tab-up", tx + 13, y, Ui.UP, t != null && i > 0 && !ShopClient.busy(),
                () -> moveTab(-1), 0xFF5AA8FF, "Вкладку выше");
            iconButton("tab-down", tx + 26, y, Ui.DOWN, t != null && i >= 0 && i < ts.size() - 1 && !ShopClient.busy(),
                () -> moveTab(1), 0xFF5AA8FF, "Вкладку ниже");
            iconButton("tab-edit", tx + 39, y, Ui.PEN, t != null,
                () -> {
                    tabEdit = !tabEdit;
                    adding = false;
                    if (t != null) loadTabEditor(t);
                    unfocus();
                }, tabEdit ? 0xFF7FE0A0 : 0xFF5AA8FF, "Название, значок, скрыть, удалить");
        }
    }

    /**
     * Does nothing when the tab is already selected. Otherwise resets the lot list scroll, selects
     * the first visible lot, resets alt and the pending confirmation, closes the add panel and,
     * for admins, reloads both editors.
     */
    private void selectTab(Tab t) {
        if (tabId != t.id) {
            tabId = t.id;
            scroll.put(2, 0);
            List<Lot> ls = lots(t);
            lotId = ls.isEmpty() ? 0 : ls.get(0).id;
            alt = 0;
            confirm = null;
            adding = false;
            unfocus();

            if (admin()) {
                loadTabEditor(t);
                Lot l = s() == null ? null : s().lot(lotId);
                if (l != null) loadEditor(l);
            }
        }
    }

    /**
     * Asks ShopClient.admin to move the selected tab by dir, -1 up or 1 down.
     */
    private void moveTab(int dir) {
        JsonObject a = new JsonObject();

        a.addProperty("tab", tabId);
        a.addProperty("dir", dir);
        ShopClient.admin("tab.move", a);
    }

    // центральная колонка: список товаров ------------------------------------------------------

    private void drawLots(State s, Tab t) {
        List<Lot> ls = lots(t);
        int bottom = admin() ? bb - 14 : bb;

        // Drawn outside the scrolled area, under it.
        if (t != null && ls.isEmpty()) {
            field_146289_q.func_78276_b("Пусто.", lx + 6, by + 6, 0xFF8A8A96);
        }

        scrolled(2, lx, by, lw, bottom - by, top -> {
            int y1 = top;

            for (Lot l1 : ls) {
                lotRow(s, l1, y1);
                y1 += ROW_H;
            }

            return y1 - top;
        });
        Ui.rect(lx - 2, by, lx - 1, bb, 0xFF22222A);

        if (admin() && t != null) {
            int y = bb - 12;
            Lot l = s.lot(lotId);
            int i = ls.indexOf(l);
            int bw = field_146289_q.func_78256_a("Товар") + 16;
            boolean hovAdd = hover(lx, y, bw, 11);

            Ui.rect(lx, y, lx + bw, y + 11, hovAdd ? 0xFF3A8A55 : 0xFF263F2E);
            Ui.icon(Ui.PLUS, lx + 3, y + 3, 0xFFFFFFFF);
            field_146289_q.func_78276_b("Товар", lx + 11, y + 2, 0xFFFFFFFF);

            // The add button is drawn by hand, icon plus text, and toggles the add panel while
            // closing the tab editor.
            zone("lot-add", lx, y, bw, 11, () -> {
                adding = !adding;
                tabEdit = false;
                unfocus();
            });
            if (hovAdd) tooltip.add("Новый товар: из руки или по id");

            int bx = lx + bw + 3;

            iconButton("lot-up", bx, y, Ui.UP, l != null && i > 0 && !ShopClient.busy(),
                () -> moveLot(-1), 0xFF5AA8FF, "Товар выше");
            iconButton("lot-down", bx + 13, y, Ui.DOWN, l != null && i >= 0 && i < ls.size() - 1 && !ShopClient.busy(),
                () -> moveLot(1), 0xFF5AA8FF, "Товар ниже");

            // The hide button flips the selected lot's hidden flag directly, with no draft
            // involved.
            if (l != null) iconButton("lot-hide", bx + 26, y, l.hidden ? Ui.EYE_OFF : Ui.EYE,
                !ShopClient.busy(), () -> {
                JsonObject a = new JsonObject();

                a.addProperty("lot", l.id);
                a.addProperty("hidden", !l.hidden);
                ShopClient.admin("lot.hide", a);
            }, l.hidden ? 0xFFFFC83D : 0xFF7FE0A0,
                l.hidden ? "Скрыт от игроков - показать" : "Виден игрокам - скрыть");

            String count = ls.size() + " шт.";
            field_146289_q.func_78276_b(count, lx + lw - M - field_146289_q.func_78256_a(count), y + 2, 0xFF60606A);
        }
    }

    /**
     * Asks ShopClient.admin to move the selected lot by dir within its tab.
     */
    private void moveLot(int dir) {
        JsonObject a = new JsonObject();

        a.addProperty("lot", lotId);
        a.addProperty("dir", dir);
        ShopClient.admin("lot.move", a);
    }

    /**
     * One row of the lot list: icon with count, name, first price alternative, and on hover a
     * tooltip with the start of the description. A lot is dimmed when hidden or when bad holds an
     * error; an error colors the name red first, before the dim and selected colors.
     */
    private void lotRow(State s, Lot l, int y) {
        boolean sel = l.id == lotId;
        boolean hov = dragPage < 0 && hover(lx, y, lw - 3, ROW_H);
        boolean off = l.hidden || !l.bad.isEmpty();

        if (sel) Ui.rect(lx, y, lx + lw - 3, y + ROW_H, 0x603A8DDE);
        else if (hov) Ui.rect(lx, y, lx + lw - 3, y + ROW_H, 0x20FFFFFF);

        Ui.rect(lx + 4, y + ROW_H - 1, lx + lw - M - 2, y + ROW_H, 0x18FFFFFF);

        ItemStack st = Lot.goods(l);
        // The count overlay appears only for lots sold more than one at a time.
        item(st, lx + 3, y + 3, l.count > 1 ? String.valueOf(l.count) : null);

        // скрытые и сломанные затемняем
        if (off) Ui.rect(lx + 3, y + 3, lx + 19, y + 19, 0x90101418);

        int nx = lx + 22;
        // Name width shrinks by 10 when a dim marker may need space.
        int nw = lw - 28 - (off ? 10 : 0);
        String name = lotName(l);

        field_146289_q.func_78276_b(Ui.trim(field_146289_q, name, nw), nx, y + 2,
            !l.bad.isEmpty() ? 0xFFFF8A7A : off ? 0xFF60606A : sel ? 0xFFFFFFFF : 0xFFD8D8DE);
        if (l.hidden) Ui.icon(Ui.EYE_OFF, lx + lw - M - 10, y + 3, 0xFF60606A);

        priceLine(s, l, nx, y + 12, lx + lw - M - 2);

        zone("lot:" + l.id, lx, y, lw - 3, ROW_H, () -> selectLot(l));

        if (hov) {
            tooltipStack = st;
            if (!l.name.isEmpty()) tooltip.add("\u00a77Товар: " + name);
            if (l.count > 1) tooltip.add("\u00a77По " + l.count + " шт. за раз");
            if (!l.bad.isEmpty()) tooltip.add("\u00a7c" + l.bad);
            if (l.hidden) tooltip.add("\u00a77Скрыт от игроков");

            // At most 10 description lines in the list tooltip.
            descTooltip(l.desc, 10);
        }
    }

    /** Хвост подсказки: начало описания товара. */
    private void descTooltip(String desc, int most) {
        if (desc == null || desc.isEmpty()) return;

        List<String> out = descWrapped(desc, 220);

        tooltip.add("");
        for (int i = 0; i < out.size() && i < most; i++) tooltip.add("\u00a77" + out.get(i));
        if (out.size() > most) tooltip.add("\u00a78... дальше - справа, в окне товара");
    }

    /** Описание, разбитое по строкам и по ширине. */
    private List<String> descWrapped(String desc, int width) {
        List<String> out = new ArrayList<String>();

        for (String line : Desc.lines(desc)) {
            if (line.isEmpty()) {
                out.add("");
                continue;
            }

            for (Object o : field_146289_q.func_78271_c(line, width)) {
                out.add((String) o);
            }
        }

        return out;
    }

    /**
     * Closing the admin sub-panels happens even when the same lot is clicked again. The draft
     * reloads unless it is a dirty draft of this very lot.
     */
    private void selectLot(Lot l) {
        if (lotId != l.id) {
            lotId = l.id;
            alt = 0;
            confirm = null;
            unfocus();
        }

        adding = false;
        tabEdit = false;

        // несохранённый черновик того же товара не затираем
        if (admin() && (editLot != l.id || !dirty)) loadEditor(l);
    }

    /**
     * Shows only the first price alternative, one part after another, stopping once x comes within
     * 10 pixels of right; more alternatives are summed up as a count when it fits.
     */
    private void priceLine(State s, Lot l, int x, int y, int right) {
        if (l.price.isEmpty()) {
            field_146289_q.func_78276_b("нет цены", x, y, 0xFF60606A);
            return;
        }

        // в списке показываем первый вариант, остальные видно в окне товара
        List<Comp> a = l.price.get(0);

        for (int i = 0; i < a.size() && x < right - 10; i++) {
            Comp c = a.get(i);

            if (i > 0) {
                field_146289_q.func_78276_b("+", x, y, 0xFF60606A);
                x += 7;
            }

            int color;
            String t;

            if (c.money()) {
                coin(x, y, 8);
                x += 9;
                t = Fmt.nice(c.amount);
                color = 0xFFFFD24D;
            } else if (c.donate()) {
                Ui.icon(Ui.GEM, x, y + 1, s.donateOn ? 0xFFC58BFF : 0xFF60606A);
                x += 8;
                t = Fmt.nice(c.amount) + " " + s.donateCurrency;
                color = s.donateOn ? 0xFFC58BFF : 0xFF60606A;
            } else {
                smallItem(Match.show(c), x, y);
                x += 9;
                t = "x" + c.count;
                color = 0xFFD8D8DE;
            }

            field_146289_q.func_78276_b(t, x, y, color);
            x += field_146289_q.func_78256_a(t) + 3;
        }

        if (l.price.size() > 1) {
            String more = "или ещё " + (l.price.size() - 1);

            if (x + field_146289_q.func_78256_a(more) < right) {
                field_146289_q.func_78276_b(more, x + 2, y, 0xFF60606A);
            }
        }
    }

    // правая колонка: выбранный товар --------------------------------------------------------

    /** Сколько единиц можно купить за раз с учётом дневной квоты. */
    private int maxUnits(State s, Lot l) {
        int m = Math.min(l.max, s.maxUnits);
        if (l.dailyLeft >= 0) m = Math.min(m, l.dailyLeft);

        // 0 - больше нельзя
        return Math.max(0, m);
    }

    /**
     * Typed digits win over the quantity buttons; non-digits are dropped first, so 1a2 reads as
     * 12. The result is clamped to 1 through max(1, maxUnits). Example: max 5 and typed 12 give 5.
     * With maxUnits 0 it still returns 1; the buy button is disabled separately.
     */
    private int unitsNow(State s, Lot l) {
        int max = maxUnits(s, l);
        String t = qty.text().replaceAll("\\D", "");
        // Nine digits always fit in an int.
        if (t.length() > 9) t = t.substring(0, 9); // чтобы Integer не лопнул

        if (!t.isEmpty()) {
            // введённое зажимаем в пределы
            try {
                return Math.max(1, Math.min(Integer.parseInt(t), Math.max(1, max)));
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        // поле пустое - берём выбранную кнопку
        return Math.max(1, Math.min(units, Math.max(1, max)));
    }

    /** Сколько подходящих предметов в инвентаре. */
    private long have(Comp c) {
        return field_146297_k.field_71439_g == null ? 0 : Match.count(c, field_146297_k.field_71439_g.field_71071_by.field_70462_a);
    }

    /** 1 - хватает, 0 - нет, -1 - ещё неизвестно. */
    private int enough(State s, Comp c, int n) {
        if (c.money()) {
            BigDecimal m = ShopClient.money;
            return m == null ? -1 : m.compareTo(c.amount.multiply(BigDecimal.valueOf(n))) >= 0 ? 1 : 0;
        }

        if (c.donate()) {
            if (!s.donateOn) return 0; // донат выключен, списывать не с чего
            BigDecimal d = ShopClient.donate;
            return d == null ? -1 : d.compareTo(c.amount.multiply(BigDecimal.valueOf(n))) >= 0 ? 1 : 0;
        }

        // The product is taken as long so count times n cannot overflow.
        return have(c) >= (long) c.count * n ? 1 : 0;
    }

    /** Компонент цены; возвращает x для следующего. */
    private int chip(State s, Comp c, int n, int x, int y) {
        int ok = enough(s, c, n);
        int color = ok == 1 ? 0xFF7FE0A0 : ok == 0 ? 0xFFFF8A7A : 0xFFD8D8DE;
        int x1 = x;
        String t;

        if (c.money()) {
            coin(x, y + 3, 11);
            x += 13;
            t = Fmt.nice(c.amount.multiply(BigDecimal.valueOf(n)));
        } else if (c.donate()) {
            Ui.icon(Ui.GEM, x + 1, y + 5, s.donateOn ? 0xFFC58BFF : 0xFF60606A);
            x += 10;
            t = Fmt.nice(c.amount.multiply(BigDecimal.valueOf(n))) + " " + s.donateCurrency;
            if (!s.donateOn) color = 0xFF60606A;
        } else {
            ItemStack st = Match.show(c);
            item(st, x, y + 1, null);
            x += 17;
            t = "x" + (long) c.count * n;
        }

        field_146289_q.func_78276_b(t, x, y + 5, color);
        x += field_146289_q.func_78256_a(t);

        if (hover(x1, y, x - x1, ROW_H - 4)) {
            if (c.money()) {
                BigDecimal need = c.amount.multiply(BigDecimal.valueOf(n));
                tooltip.add("\u00a76" + Fmt.nice(need) + " " + s.currencyWord(need));
                tooltip.add("\u00a77У вас: " + (ShopClient.money == null ? "?" : Fmt.nice(ShopClient.money)));
            } else if (c.donate()) {
                tooltip.add("\u00a7d" + s.donateLabel + "-валюта: " + t);
                tooltip.add(s.donateOn
                    ? "\u00a77На сайте у вас: " + (ShopClient.donate == null ? "?" : Fmt.nice(ShopClient.donate) + " " + s.donateCurrency)
                    : "\u00a7c" + s.donateLabel + ": " + s.donateOff);
            } else {
                tooltipStack = Match.show(c);
                if (!c.ore.isEmpty()) tooltip.add("\u00a7eЛюбой предмет из словаря руд: " + c.ore);
                if (c.anyNbt) tooltip.add("\u00a77С любыми NBT (чары, имя)");
                else if (c.nbt != null) tooltip.add("\u00a77Именно такой (с теми же NBT)");

                tooltip.add("\u00a77Нужно " + (long) c.count * n + ", у вас " + have(c));
            }
        }

        return x + 6;
    }

    /**
     * Lays the detail panel out top to bottom: icon at double size, name in at most two lines,
     * unit and daily-limit lines, an optional scrolled description (page 5), the scrolled price
     * alternatives (page 3), the quantity row fixed at buyY - 32, and the buy button fixed at bb -
     * 20.
     */
    private void drawDetail(State s, Lot l) {
        int x = rx + M + 2;
        int iw = rw - (M + 2) * 2;
        int y = by + 6;

        // сам предмет крупно
        ItemStack st = Lot.goods(l);
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0);
        GL11.glScalef(2, 2, 1);

        item(st, 0, 0, null);
        GL11.glPopMatrix();

        if (hover(x, y, 32, 32)) tooltipStack = st;

        int nx = x + 38;
        String name = lotName(l);

        // длинное название переносим, не больше двух строк
        List<?> nameLines = field_146289_q.func_78271_c(name, iw - 38);
        int ny = y + 1;
        for (int i = 0; i < Math.min(2, nameLines.size()); i++) {
            field_146289_q.func_78261_a((String) nameLines.get(i), nx, ny, 0xFFFFFFFF);
            ny += 10;
        }

        String unit = l.count > 1 ? "По " + l.count + " шт. за раз" : "Поштучно";
        field_146289_q.func_78276_b(unit, nx, ny + 1, 0xFF8A8A96);

        if (l.dailyLeft >= 0) {
            field_146289_q.func_78276_b("Сегодня можно ещё: " + l.dailyLeft, nx, ny + 11, l.dailyLeft > 0 ? 0xFFFFC83D : 0xFFFF8A7A);
        }

        y += 38;

        // Units are computed once for the whole panel so every chip and the total agree.
        int n = unitsNow(s, l);

        int buyY = bb - 20;
        int qtyY = buyY - 32;

        if (!l.desc.isEmpty()) {
            List<String> dl = descWrapped(l.desc, iw - 6);
            // Budget for the description height: it takes the larger of half the free space and
            // the space the price rows leave, but never more than its full height. Example: free
            // space 120, full height 200 and two alternatives needing 21 + 8 + 21 = 50 give
            // min(200, max(60, 70)) = 70.
            int full = dl.size() * 10 + 2;
            // место до количества без заголовка цены и отступов
            int avail = qtyY - 4 - y - 11 - 4;

            // высота, которую займут варианты цены
            int altsNeed = 0;
            for (int i = 0; i < l.price.size(); i++) {
                // Each alternative row needs 21 pixels, plus 8 for the separator line after every
                // row but the last.
                altsNeed += 21 + (l.price.size() > 1 && i < l.price.size() - 1 ? 8 : 0);
            }

            int dh = Math.min(full, Math.max(Math.min(full, avail / 2), avail - altsNeed));

            // хотя бы строку описания показать
            dh = Math.max(Math.min(full, 12), dh);

            scrolled(5, rx + 1, y - 2, rw - 2, dh + 2, top -> {
                int yy = top + 2;

                for (String line : dl) {
                    field_146289_q.func_78276_b(line, x, yy, 0xFFD8D8DE);
                    yy += 10;
                }

                return yy - top;
            });

            descInfo = "desc lot " + l.id + " lines " + dl.size() + " full " + full + " shown " + dh;
            y += dh + 2;

            Ui.rect(x, y, x + iw, y + 1, 0xFF26262E);
            y += 4;
        }

        field_146289_q.func_78276_b(l.price.size() > 1 ? "Цена - выберите, чем платить:" : "Цена:", x, y, 0xFF8A8A96);
        y += 11;

        // Price alternatives get what is left down to the quantity row; scrolled draws nothing if
        // that is not positive.
        int altsH = qtyY - 4 - y;
        int yAlts = y;

        scrolled(3, rx + 1, yAlts, rw - 2, altsH, top -> {
            int yy = top;
            for (int i = 0; i < l.price.size(); i++) {
                List<Comp> a = l.price.get(i);
                boolean sel = i == alt;
                boolean multi = l.price.size() > 1;
                int rowH = ROW_H - 2;

                // подсветку вариантов рисуем только когда есть что выбирать
                if (sel && multi) Ui.rect(rx + 3, yy, rx + rw - 4, yy + rowH, 0x403A8DDE);

                int cx = x;

                if (multi) {
                    Ui.icon(sel ? Ui.RADIO_ON : Ui.RADIO_OFF, cx, yy + 7, sel ? 0xFF5AA8FF : 0xFF8A8A96);
                    cx += 9;
                }

                boolean off = false;

                for (int k = 0; k < a.size(); k++) {
                    if (k > 0) {
                        field_146289_q.func_78276_b("+", cx - 3, yy + 6, 0xFF60606A);
                        cx += 6;
                    }

                    cx = chip(s, a.get(k), n, cx, yy + 1);
                    off |= a.get(k).donate() && !s.donateOn;
                }

                // донат выключен - пишем почему
                if (off) field_146289_q.func_78276_b(Ui.trim(field_146289_q, "(" + s.donateOff + ")",
                    rx + rw - M - 2 - cx), cx, yy + 6, 0xFF60606A);

                int index = i;
                // Alternatives become clickable only when there is a choice; index is copied
                // because the lambda needs a fixed value.
                if (multi) zone("alt:" + i, rx + 3, yy, rw - 7, rowH, () -> alt = index);

                yy += rowH + 1;

                // варианты - ИЛИ, а не сумма
                if (multi && i < l.price.size() - 1) {
                    field_146289_q.func_78276_b("или", x + 9, yy - 1, 0xFF60606A);
                    yy += 8;
                }
            }

            return yy - top;
        });

        int max = maxUnits(s, l);

        field_146289_q.func_78276_b("Сколько:", x, qtyY + 3, 0xFF8A8A96);

        // кнопки-множители, не больше максимума
        int qx = x + field_146289_q.func_78256_a("Сколько:") + 4;
        // A typed quantity turns all quantity buttons off.
        boolean typed = !qty.text().trim().isEmpty();

        // Buttons for quantities above the current max are skipped, and the row stops before
        // crossing rx + rw - 50 so the number field keeps room. Picking a button clears the typed
        // quantity so the button takes effect.
        for (int q : s.quantities) {
            if (q > max) continue;

            String label = "x" + q;
            int sw = field_146289_q.func_78256_a(label) + 8;

            if (qx + sw > rx + rw - 50) break;

            segment("qty:" + q, qx, qtyY, sw, label, !typed && units == q, () -> {
                units = q;
                qty.set("");
                qty.focus(false);
            });

            qx += sw + 2;
        }

        // The number field is 30 to 48 pixels wide, whatever fits after the buttons.
        field(qty, qx + 2, qtyY, Math.max(30, Math.min(48, rx + rw - M - 2 - qx - 2)), "число");

        String most = "до " + max;
        field_146289_q.func_78276_b(most, x, qtyY + 16, 0xFF60606A);

        // Items received: lot count times units, as long. Example: count 16 and 4 units give 64.
        long goods = (long) l.count * n;
        String gets = "Получите: " + goods + " шт.";

        field_146289_q.func_78276_b(gets, rx + rw - M - 2 - field_146289_q.func_78256_a(gets), qtyY + 16, 0xFFD8D8DE);

        boolean donateBlocked = false;
        boolean lacking = false;

        // Guards against an alt index beyond the alternatives.
        if (alt < l.price.size()) {
            for (Comp c : l.price.get(alt)) {
                if (c.donate() && !s.donateOn) donateBlocked = true;
                if (enough(s, c, n) == 0) lacking = true;
            }
        }

        boolean busy = ShopClient.busy();
        // Missing items or money do not disable buying; they only turn the button yellow and add a
        // tooltip line.
        boolean can = s.may && max > 0 && !l.price.isEmpty() && !donateBlocked && !busy;

        String label = busy ? "Покупаем..."
            : !s.may ? "Нет права покупать"
            : max <= 0 ? "Сегодня больше нельзя"
            : donateBlocked ? "Донат недоступен"
            : "Купить x" + goods;

        // At click time the snapshot is read again and the units recomputed, rather than reusing
        // the values of this frame.
        button("buy", x, buyY, iw, 16, label, can, () -> {
            State fresh = s();
            if (fresh != null) ShopClient.buy(l.id, l.ver, alt, unitsNow(fresh, l));
        }, lacking ? 0xFFFFC83D : 0xFF7FE0A0);

        if (hover(x, buyY, iw, 16)) {
            if (lacking) tooltip.add("\u00a7cЧего-то не хватает (красное в цене) - сервер откажет.");
            if (donateBlocked) tooltip.add(s.donateLabel + ": " + s.donateOff + ". Выберите другой вариант цены.");
            tooltip.add("\u00a77Enter - купить");
        }
    }

    // история покупок -------------------------------------------------------------------------

    private static final String[] PERIODS = {"Сегодня", "7 дней", "30 дней", "Всё"};

    /**
     * Shared formatters; when() is the only user and is synchronized.
     */
    private static final SimpleDateFormat WHEN = new SimpleDateFormat("dd.MM HH:mm", Locale.ROOT);
    private static final SimpleDateFormat WHEN_FULL = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT);

    /** Дата ДД.ММ, год по желанию: две или четыре цифры. */
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})[./-](\\d{1,2})(?:[./-](\\d{2}|\\d{4}))?");

    /**
     * Entering history requests its first page right away; leaving closes the admin sub-panels and
     * cancels confirmation either way.
     */
    private void toggleHistory() {
        histMode = !histMode;
        adding = false;
        tabEdit = false;
        confirm = null;
        unfocus();

        if (histMode) askHistory(true);
    }

    /** Запрос страницы истории на сервер; first - с первой страницы. */
    private void askHistory(boolean first) {
        histDirtyAt = 0;
        if (first) {
            histPage = 0;
            scroll.put(6, 0);
        }

        JsonObject q = new JsonObject();

        q.addProperty("who", histAll ? "all" : "me");
        // Player filter is sent only when viewing all players.
        if (histAll) q.addProperty("player", hPlayer.text().trim());
        q.addProperty("item", hItem.text().trim());
        long[] r = histRange();
        q.addProperty("from", r[0]);
        q.addProperty("to", r[1]);
        q.addProperty("refused", histRefused);
        q.addProperty("page", histPage);

        ShopClient.askHistory(q);
    }

    /** Ответ пришёл: берём страницу, которую отдал сервер. */
    void historyCame() {
        JsonObject h = ShopClient.history;
        if (h != null && Codec.bool(h, "ok", false)) histPage = Codec.num(h, "page", 0);
    }

    /** Границы выборки: начало первых суток и начало суток после последнего, 0 - без границы. */
    private long[] histRange() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long from = 0, to = 0;

        if (histPeriod < 3) {
            c.add(Calendar.DAY_OF_MONTH, histPeriod == 0 ? 0 : histPeriod == 1 ? -6 : -29);
            from = c.getTimeInMillis();
        }

        Long f = dayStart(hFrom.text());
        Long t = dayStart(hTo.text());

        if (f != null) from = f;
        if (t != null) {
            // "по 25.06" включает весь этот день
            Calendar e = Calendar.getInstance();

            e.setTimeInMillis(t);
            e.add(Calendar.DAY_OF_MONTH, 1);
            to = e.getTimeInMillis();
        }

        return new long[]{from, to};
    }

    /** 25.06 или 25.06.24 - начало суток. Без года берётся текущий, а если получается будущее - прошлый. */
    static Long dayStart(String text) {
        Matcher m = DATE.matcher(text == null ? "" : text.trim());

        if (!m.matches()) return null;

        int d = Integer.parseInt(m.group(1));
        int mo = Integer.parseInt(m.group(2));

        Calendar now = Calendar.getInstance();
        int y = m.group(3) == null ? now.get(Calendar.YEAR)
            : m.group(3).length() == 2 ? 2000 + Integer.parseInt(m.group(3))
            : Integer.parseInt(m.group(3));

        try {
            Calendar c = Calendar.getInstance();
            // иначе остались бы текущие часы и минуты
            c.clear();
            c.setLenient(false);   // 31.02 не превратится в начало марта
            c.set(y, mo - 1, d);

            long v = c.getTimeInMillis();
            // Only a date typed without a year is moved back.
            if (m.group(3) == null && v > now.getTimeInMillis()) {
                c.set(y - 1, mo - 1, d);
                v = c.getTimeInMillis();
            }

            return v;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // SimpleDateFormat не потокобезопасен
    private static synchronized String when(SimpleDateFormat f, long t) {
        return t <= 0 ? "?" : f.format(new Date(t));
    }

    /** Галочка с подписью. */
    private void checkbox(String name, int x, int y, String text, boolean on, Runnable flip) {
        int cw = 12 + field_146289_q.func_78256_a(text);
        boolean hov = hover(x, y - 2, cw, 13);

        Ui.rect(x, y, x + 9, y + 9, hov ? 0xFF2C3440 : 0xFF1E1E26);
        Ui.frame(x, y, x + 9, y + 9, on ? 0xFF5AA8FF : 0xFF34343F);
        if (on) Ui.icon(Ui.CHECK, x + 1, y + 2, 0xFF7FE0A0);

        field_146289_q.func_78276_b(text, x + 12, y + 1, on ? 0xFFD8D8DE : 0xFF8A8A96);
        zone(name, x, y - 2, cw, 13, flip);
    }

    /** Поле даты с красной рамкой, если дату не разобрать; пустое - без границы. */
    private void dateField(Field f, int x, int y, int fw, String hint) {
        field(f, x, y, fw, hint);

        if (!f.text().trim().isEmpty() && dayStart(f.text()) == null) {
            Ui.frame(x - 1, y - 1, x + fw + 1, y + 13, 0xFFFF8A7A);
            if (hover(x, y, fw, 12)) tooltip.add("\u00a7cДата: ДД.ММ или ДД.ММ.ГГГГ");
        }
    }

    /** Поля фильтров истории. */
    private boolean histField(Field f) {
        return f == hPlayer || f == hItem || f == hFrom || f == hTo;
    }

    /**
     * Full-width history view in rows: scope segments or title with refresh and back buttons,
     * period segments with the refusals checkbox, date, player and item filters, the scrolled list
     * (page 6), and the pager at bb - 12.
     */
    private void drawHistory(State s) {
        int x = tx;
        int right = x0 + w - M;
        int y = by;

        if (s.admin) {
            int w1 = field_146289_q.func_78256_a("Мои покупки") + 12;
            int w2 = field_146289_q.func_78256_a("Все игроки") + 12;

            // Each scope segment requests data only when it actually changes the scope.
            segment("hist-me", x, y, w1, "Мои покупки", !histAll, () -> {
                if (histAll) {
                    histAll = false;
                    unfocus();
                    askHistory(true);
                }
            });
            segment("hist-all", x + w1 + 2, y, w2, "Все игроки", histAll, () -> {
                if (!histAll) {
                    histAll = true;
                    unfocus();
                    askHistory(true);
                }
            });
        } else {
            Ui.icon(Ui.CLOCK, x, y + 3, 0xFF5AA8FF);
            field_146289_q.func_78261_a("Мои покупки", x + 10, y + 3, 0xFFFFFFFF);
        }

        // Refresh keeps the current page.
        iconButton("hist-refresh", right - 11, y + 1, Ui.RELOAD, true, () -> askHistory(false),
            0xFF5AA8FF, "Обновить");

        String back = "К товарам";
        int bw = field_146289_q.func_78256_a(back) + 10;

        button("hist-back", right - 15 - bw, y, bw, 13, back, true, this::toggleHistory, 0xFF5AA8FF);

        y += ROW_H - 5;

        label("Период:", x, y);
        int px = x + field_146289_q.func_78256_a("Период:") + 4;

        // A parsed date overrides the period, so no period segment shows as active.
        boolean custom = dayStart(hFrom.text()) != null || dayStart(hTo.text()) != null;

        for (int i = 0; i < PERIODS.length; i++) {
            int sw = field_146289_q.func_78256_a(PERIODS[i]) + 10;
            int index = i;

            // Choosing a period clears both date fields so the period applies.
            segment("hp:" + i, px, y, sw, PERIODS[i], !custom && histPeriod == i, () -> {
                histPeriod = index;
                hFrom.set("");
                hTo.set("");
                unfocus();
                askHistory(true);
            });

            px += sw + 2;
        }

        String rt = "Отказы";
        int cw = 12 + field_146289_q.func_78256_a(rt);

        checkbox("hist-refused", right - cw, y + 2, rt, histRefused, () -> {
            histRefused = !histRefused;
            askHistory(true);
        });
        if (hover(right - cw, y, cw, 13)) {
            tooltip.add(histRefused
                ? "Показаны и отказы (ничего не списано) - скрыть их"
                : "Отказы скрыты - показать");
        }

        y += ROW_H - 5;

        label("с", x, y);
        int fx = x + field_146289_q.func_78256_a("с") + 3;
        dateField(hFrom, fx, y, 52, "дд.мм");

        fx += 56;
        label("по", fx, y);
        fx += field_146289_q.func_78256_a("по") + 3;
        dateField(hTo, fx, y, 52, "дд.мм");

        fx += 60;

        if (histAll) {
            label("Игрок:", fx, y);
            fx += field_146289_q.func_78256_a("Игрок:") + 3;
            field(hPlayer, fx, y, 70, "ник");
            fx += 78;
        }

        label("Товар:", fx, y);
        fx += field_146289_q.func_78256_a("Товар:") + 3;

        String tt = "этот";
        int tbw = field_146289_q.func_78256_a(tt) + 10;

        field(hItem, fx, y, Math.max(40, right - tbw - 4 - fx), "id, название или #N");

        Lot sel = s.lot(lotId);

        // Restricts the item filter to the lot chosen in the shop view, written as # plus its id.
        button("hist-this", right - tbw, y, tbw, 12, tt, sel != null, () -> {
            hItem.set("#" + sel.id);
            unfocus();
            askHistory(true);
        }, 0xFF5AA8FF);
        if (hover(right - tbw, y, tbw, 12)) {
            tooltip.add(sel == null
                ? "Выберите товар в магазине"
                : "Только товар, выбранный в магазине: " + lotName(sel));
        }

        y += ROW_H - 5;

        // The list ends 16 pixels above the bottom, leaving the pager row.
        int listBottom = bb - 16;
        Ui.rect(x, y, right, listBottom, 0xFF18181F);
        Ui.frame(x, y, right, listBottom, 0xFF24242C);

        int lx0 = x + 1;
        int lw0 = right - x - 2;

        scrolled(6, lx0, y + 1, lw0, listBottom - y - 2, top -> drawHistRows(s, lx0, lw0, top));

        drawHistPages(x, right, bb - 12);
    }

    /**
     * Returns the content height for scrolled: a wait or timeout note when there is no reply, the
     * wrapped error text for a failed reply, an empty-result note, or one ROW_H row per record.
     */
    private int drawHistRows(State s, int x, int w, int top) {
        JsonObject h = ShopClient.history;

        if (h == null) {
            field_146289_q.func_78276_b(ShopClient.historyWaiting()
                ? "Загружаем..."
                : "Сервер не ответил - нажмите \"Обновить\".", x + 6, top + 6, 0xFF8A8A96);
            return 20;
        }

        if (!Codec.bool(h, "ok", false)) return wrap(Codec.str(h, "text", ""), x + 6, top + 6, w - 12, 0xFFFF8A7A) - top + 4;

        JsonArray rows = h.has("rows") ? h.getAsJsonArray("rows") : new JsonArray();

        if (rows.size() == 0) {
            // Period 3 and empty text filters count as unfiltered; the refusals checkbox does not
            // count.
            boolean filtered = histPeriod < 3 || !hItem.text().trim().isEmpty() || !hPlayer.text().trim().isEmpty()
                || !hFrom.text().trim().isEmpty() || !hTo.text().trim().isEmpty();

            field_146289_q.func_78276_b(filtered ? "Ничего не найдено." : "Покупок пока нет.", x + 6, top + 6, 0xFF8A8A96);
            return 20;
        }

        // The player column follows the scope stated in the reply, not the current toggle, so it
        // matches the rows received.
        boolean all = "all".equals(Codec.str(h, "who", "me"));
        int y = top;
        int i = 0;

        for (JsonElement e : rows) {
            histRow(s, e.getAsJsonObject(), all, x, y, w);
            // Row zones have empty actions so a click on a row unfocuses fields and reaches
            // nothing painted beneath.
            zone("hrow:" + i++, x, y, w - 6, ROW_H, () -> {});
            y += ROW_H;
        }

        return y - top;
    }

    /** Чем заплачено в записи истории. */
    private static List<Comp> pay(JsonObject r) {
        List<Comp> out = new ArrayList<Comp>();
        JsonElement p = r.get("pay");

        if (p != null && p.isJsonArray()) {
            for (JsonElement e : p.getAsJsonArray()) {
                if (e.isJsonObject()) out.add(Codec.comp(e.getAsJsonObject()));
            }
        }

        return out;
    }

    /** Название в записи истории: сохранённое, имя предмета или id. */
    private static String histName(JsonObject r, ItemStack icon) {
        String n = Codec.str(r, "n", "");
        if (!n.isEmpty()) return n.replace('&', '\u00a7');

        if ("refund".equals(Codec.str(r, "s", ""))) return "Донат-валюта";

        if (icon != null) {
            try {
                return icon.func_82833_r();
            } catch (RuntimeException ignored) {}
        }

        String id = Codec.str(r, "i", "");
        return id.isEmpty() ? "?" : id;
    }

    /**
     * One record row. Reads status s, item id i, damage m, goods count g, time t and player p;
     * refunds show a gem instead of the item.
     */
    private void histRow(State s, JsonObject r, boolean all, int x, int y, int w) {
        String st = Codec.str(r, "s", "ok");
        boolean hov = dragPage < 0 && hover(x, y, w - 4, ROW_H);

        if (hov) Ui.rect(x, y, x + w - 4, y + ROW_H, 0x20FFFFFF);
        Ui.rect(x + 4, y + ROW_H - 1, x + w - 6, y + ROW_H, 0x18FFFFFF);

        String id = Codec.str(r, "i", "");
        int meta = Codec.num(r, "m", 0);
        long g = Codec.lnum(r, "g", 0);
        // Damage is appended only when above 0, the form stackOf parses.
        ItemStack icon = id.isEmpty() ? null : stackOf(id + (meta > 0 ? ":" + meta : ""));

        if ("refund".equals(st)) Ui.icon(Ui.GEM, x + 7, y + 8, 0xFFC58BFF);
        else item(icon, x + 3, y + 3, g > 1 ? String.valueOf(g) : null);

        String name = histName(r, icon);
        String label;
        int color;

        switch (st) {
            case "ok":
                label = "Куплено";
                color = 0xFF7FE0A0;
                break;
            case "refused":
                label = "Отказ";
                color = 0xFFFF8A7A;
                break;
            case "rollback":
                label = "Откат";
                color = 0xFFFFC83D;
                break;
            case "refund":
                label = "Возврат";
                color = 0xFFC58BFF;
                break;
            // Unknown statuses are shown as they are, in grey.
            default:
                label = st;
                color = 0xFF8A8A96;
        }

        int lw2 = field_146289_q.func_78256_a(label);

        field_146289_q.func_78276_b(label, x + w - 8 - lw2, y + 2, color);

        // The name gets the width left after the 22-pixel icon column and the status label.
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, name + (g > 1 ? " x" + g : ""), w - 34 - lw2),
            x + 22, y + 2, "ok".equals(st) ? 0xFFD8D8DE : 0xFF8A8A96);

        String t = when(WHEN, Codec.lnum(r, "t", 0));
        int lx2 = x + 22;

        field_146289_q.func_78276_b(t, lx2, y + 12, 0xFF60606A);
        lx2 += field_146289_q.func_78256_a(t) + 6;

        if (all) {
            String p = Ui.trim(field_146289_q, Codec.str(r, "p", "?"), 70);

            field_146289_q.func_78276_b(p, lx2, y + 12, 0xFF5AA8FF);
            lx2 += field_146289_q.func_78256_a(p) + 6;
        }

        List<Comp> pay = pay(r);

        // серым - если ничего в итоге не списано
        payLine(s, pay, lx2, y + 12, x + w - 8, !"ok".equals(st) && !"refund".equals(st));

        if (hov) histTooltip(s, r, name, pay, st, all);
    }

    /** Оплата строкой; dim - серым. */
    private void payLine(State s, List<Comp> a, int x, int y, int right, boolean dim) {
        for (int i = 0; i < a.size() && x < right - 10; i++) {
            Comp c = a.get(i);

            if (i > 0) {
                field_146289_q.func_78276_b("+", x, y, 0xFF60606A);
                x += 7;
            }

            int color;
            String t;

            if (c.money()) {
                coin(x, y, 8);
                x += 9;
                t = Fmt.nice(c.amount);
                color = 0xFFFFD24D;
            } else if (c.donate()) {
                Ui.icon(Ui.GEM, x, y + 1, 0xFFC58BFF);
                x += 8;
                t = Fmt.nice(c.amount) + " " + s.donateCurrency;
                color = 0xFFC58BFF;
            } else {
                smallItem(Match.show(c), x, y);
                x += 9;
                t = "x" + c.count;
                color = 0xFFD8D8DE;
            }

            field_146289_q.func_78276_b(t, x, y, dim ? 0xFF60606A : color);
            x += field_146289_q.func_78256_a(t) + 3;
        }
    }

    /** То же в одну строку для подсказки. */
    private String payText(State s, List<Comp> pay) {
        List<String> parts = new ArrayList<String>();

        for (Comp c : pay) {
            if (c.money()) {
                parts.add(Fmt.nice(c.amount) + " " + s.currencyWord(c.amount));
            } else if (c.donate()) {
                parts.add(Fmt.nice(c.amount) + " " + s.donateCurrency);
            } else {
                ItemStack st = Match.show(c);
                String n = !c.ore.isEmpty() ? c.ore : c.id;

                if (st != null) try {
                    n = st.func_82833_r();
                } catch (RuntimeException ignored) {}

                parts.add(n + " x" + c.count);
            }
        }

        return String.join(" + ", parts);
    }

    /** Длинную строку подсказки переносим по ширине. */
    private void tip(String text) {
        for (Object o : field_146289_q.func_78271_c(text, 260)) tooltip.add((String) o);
    }

    /**
     * Tooltip for a record: name and count, full time, player, tab and lot, units and alternative,
     * then status-specific lines. why goes through render so item tokens show as names; rf and ml
     * report refund outcomes and src and op add origin details.
     */
    private void histTooltip(State s, JsonObject r, String name, List<Comp> pay, String st, boolean all) {
        long g = Codec.lnum(r, "g", 0);

        tooltip.add("\u00a7f" + name + (g > 1 ? " x" + g : ""));
        tooltip.add("\u00a77" + when(WHEN_FULL, Codec.lnum(r, "t", 0)));

        String p = Codec.str(r, "p", "");

        if (all && !p.isEmpty()) tooltip.add("\u00a77Игрок: \u00a7b" + p);

        String tn = Codec.str(r, "tn", "");
        int lot = Codec.num(r, "lot", 0);

        if (lot > 0) tooltip.add("\u00a77" + (tn.isEmpty() ? "" : "Вкладка \"" + tn + "\", ") + "товар #" + lot
            + (r.has("nb") ? " (с NBT)" : ""));

        int u = Codec.num(r, "u", 0);
        int c = Codec.num(r, "c", 1);
        int a = Codec.num(r, "a", -1);

        // Example: u 3, c 16 and a 0 give a line ending with по 16 шт., вариант цены 1, since the
        // alternative is shown 1-based.
        if (u > 0) tooltip.add("\u00a77" + u + " " + Fmt.plural(u, "единица", "единицы", "единиц")
            + (c > 1 ? " по " + c + " шт." : "")
            + (a >= 0 ? ", вариант цены " + (a + 1) : ""));

        String paid = payText(s, pay);
        String why = render(Codec.str(r, "why", ""));

        switch (st) {
            case "ok":
                tooltip.add("\u00a7aКуплено.");
                if (!paid.isEmpty()) tip("\u00a77Оплачено: \u00a7f" + paid);
                break;
            case "refused":
                tip("\u00a7cОтказ: " + why);
                tip("\u00a77Ничего не списано" + (paid.isEmpty() ? "." : " (цена была: " + paid + ")."));
                break;
            case "rollback":
                tip("\u00a7eОткат: " + why);
                tip("\u00a77Товар не выдан, оплата возвращена" + (paid.isEmpty() ? "." : ": " + paid + "."));

                if ("ok".equals(Codec.str(r, "rf", ""))) tooltip.add("\u00a7dДонат-валюта возвращена.");
                else if ("fail".equals(Codec.str(r, "rf", ""))) tip("\u00a7cДонат-валюту вернуть не удалось - администрация видит это в журнале.");

                if (r.has("ml")) tip("\u00a7cФаники вернуть не удалось - администрация видит это в журнале.");
                break;
            case "refund":
                tip("\u00a7dВозврат доната" + (r.has("by") ? " (сделал " + Codec.str(r, "by", "") + ")" : "")
                    + (paid.isEmpty() ? "" : ": " + paid) + ("fail".equals(Codec.str(r, "rf", "")) ? " \u00a7c- не удался" : "."));
                break;
            default:
                if (!why.isEmpty()) tip("\u00a77" + why);
        }

        if ("log".equals(Codec.str(r, "src", ""))) tooltip.add("\u00a78Из журнала purchases.log (до версии 1.1.0)");

        String op = Codec.str(r, "op", "");
        if (!op.isEmpty()) tooltip.add("\u00a78Операция " + op);
    }

    /**
     * Pager: page, page count and total come from an ok reply, otherwise from local state. The
     * arrows are disabled while a request is pending; a click sets histPage, scrolls the list to
     * the top and requests that page without resetting it.
     */
    private void drawHistPages(int x, int right, int y) {
        JsonObject h = ShopClient.history;
        boolean ok = h != null && Codec.bool(h, "ok", false);
        int page = ok ? Codec.num(h, "page", 0) : histPage;
        int pages = ok ? Codec.num(h, "pages", 1) : 1;
        int total = ok ? Codec.num(h, "total", 0) : 0;
        boolean wait = ShopClient.historyWaiting();

        iconButton("hist-prev", x, y, Ui.LEFT, ok && page > 0 && !wait, () -> {
            histPage = page - 1;
            scroll.put(6, 0);
            askHistory(false);
        }, 0xFF5AA8FF, "Предыдущая страница");
        iconButton("hist-next", x + 13, y, Ui.RIGHT, ok && page + 1 < pages && !wait, () -> {
            histPage = page + 1;
            scroll.put(6, 0);
            askHistory(false);
        }, 0xFF5AA8FF, "Следующая страница");

        String t = ok ? "Стр. " + (page + 1) + " из " + pages + " - всего " + total + " " + Fmt.plural(total, "запись", "записи", "записей") : "";

        if (wait) t += (t.isEmpty() ? "" : ", ") + "загрузка...";
        field_146289_q.func_78276_b(t, x + 30, y + 2, 0xFF8A8A96);

        String hint = "Наведите на строку - подробности";
        int hw = field_146289_q.func_78256_a(hint);

        // The hover hint shows only when it fits after the page text.
        if (x + 30 + field_146289_q.func_78256_a(t) + 12 + hw < right) {
            field_146289_q.func_78276_b(hint, right - hw, y + 2, 0xFF60606A);
        }
    }

    /**
     * Shows the last message for 7 s from messageAt, wrapped to the panel width and stacked just
     * above the buy button area, green or red by messageOk.
     */
    private void drawMessage() {
        long age = System.currentTimeMillis() - ShopClient.messageAt;

        // сообщение видно 7 секунд
        if (ShopClient.message.isEmpty() || age > 7000) return;

        String text = render(ShopClient.message);
        List<?> lines = field_146289_q.func_78271_c(text, rw - 16);
        int mh = lines.size() * 10 + 6;
        int y = bb - 24 - mh;
        int color = ShopClient.messageOk ? 0xFF7FE0A0 : 0xFFFF8A7A;

        // поверх значков предметов
        GL11.glPushMatrix();
        // Moves the message forward along z so it draws over item icons.
        GL11.glTranslatef(0, 0, 250);

        Ui.rect(rx + 4, y, rx + rw - 4, y + mh, 0xF0101016);
        Ui.rect(rx + 4, y, rx + 6, y + mh, color);

        int ty = y + 3;
        for (Object o : lines) {
            field_146289_q.func_78276_b((String) o, rx + 10, ty, color);
            ty += 10;
        }

        GL11.glPopMatrix();
    }

    // правка товара (admin) ------------------------------------------------------------------

    private void loadEditor(Lot l) {
        unfocus();
        editLot = l.id;
        editVer = l.ver;
        dirty = false;

        eName.set(l.name);
        eCount.set(String.valueOf(l.count));
        eMax.set(String.valueOf(l.max));
        eDaily.set(String.valueOf(l.daily));
        eHidden = l.hidden;

        if (eDesc != null) eDesc.setText(l.desc);

        eAlts.clear();

        for (List<Comp> a : l.price) {
            List<EComp> ea = new ArrayList<EComp>();

            for (Comp c : a) ea.add(ecomp(c));

            eAlts.add(ea);
        }
    }

    /**
     * Turns a price part into editor text that parseItem reads back. Items become ore: plus the
     * ore name, or the id with :* for a negative damage, with :damage above 0, or bare for 0. The
     * NBT mode is 2 for any tags, 1 for exact tags and 0 for none.
     */
    private static EComp ecomp(Comp c) {
        if (c.item()) {
            String id = !c.ore.isEmpty() ? "ore:" + c.ore
                : c.id + (c.meta < 0 ? ":*" : c.meta > 0 ? ":" + c.meta : "");
            EComp e = new EComp("item", "", id, String.valueOf(c.count));

            // The stored tag is the result of func_74737_b on the part's tag.
            e.nbt = c.nbt == null ? null : (NBTTagCompound) c.nbt.func_74737_b();
            e.nbtMode = c.anyNbt ? 2 : c.nbt != null ? 1 : 0;
            return e;
        }

        // Money and donate parts keep only the amount as plain text.
        return new EComp(c.type, Fmt.plain(c.amount), "", "1");
    }

    /**
     * Fills the tab editor fields from the tab and records its id.
     */
    private void loadTabEditor(Tab t) {
        editTab = t.id;
        tName.set(t.name);
        tIcon.set(t.icon);
        tHidden = t.hidden;
    }

    /**
     * Grey label shifted 2 pixels down to line up with the text inside a field.
     */
    private void label(String text, int x, int y) {
        field_146289_q.func_78276_b(text, x, y + 2, 0xFF8A8A96);
    }

    /**
     * Eye toggle: value true shows the first text with the crossed eye, false the second text.
     */
    private void toggle(String name, int x, int y, int w, String on, String off, boolean value, Runnable flip) {
        boolean hov = hover(x, y, w, 12);

        Ui.rect(x, y, x + w, y + 12, hov ? 0xFF2C3440 : 0xFF1E1E26);
        Ui.icon(value ? Ui.EYE_OFF : Ui.EYE, x + 3, y + 3, value ? 0xFFFFC83D : 0xFF7FE0A0);
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, value ? on : off, w - 14), x + 12, y + 2, value ? 0xFFFFC83D : 0xFF7FE0A0);

        zone(name, x, y, w, 12, flip);
    }

    /**
     * Lot editor: reloads the draft when another lot is shown. Layout: header with item, id line
     * and hand button, then name, count, max, daily and hidden fields, then a price or description
     * page, then save, reset and delete at bb - 18.
     */
    private void drawEditor(State s, Lot l) {
        if (editLot != l.id) loadEditor(l);

        int x = rx + M + 2;
        int iw = rw - (M + 2) * 2;
        int y = by + 5;

        ItemStack st = Lot.goods(l);
        item(st, x, y, l.count > 1 ? String.valueOf(l.count) : null);
        if (hover(x, y, 16, 16)) tooltipStack = st;

        // Shows id, damage and an NBT marker, or the error text for a broken lot.
        String what = l.bad.isEmpty() ? l.item + (l.meta > 0 ? ":" + l.meta : "") + (l.nbt != null ? " +NBT" : "") : l.bad;
        int hw = field_146289_q.func_78256_a("Из руки") + 10;

        field_146289_q.func_78276_b(Ui.trim(field_146289_q, lotName(l), iw - 22 - hw), x + 20, y, l.bad.isEmpty() ? 0xFFFFFFFF : 0xFFFF8A7A);
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, what, iw - 22 - hw), x + 20, y + 9,
            l.bad.isEmpty() ? 0xFF60606A : 0xFFFF8A7A);

        button("item-hand", x + iw - hw, y + 2, hw, 12, "Из руки", !ShopClient.busy(), () -> {
            JsonObject a = new JsonObject();
            a.addProperty("lot", l.id);
            ShopClient.admin("lot.itemhand", a);
        }, 0xFF5AA8FF);
        if (hover(x + iw - hw, y + 2, hw, 12)) tooltip.add("Заменить предмет товара тем, что в руке (с NBT и количеством)");

        y += 20;
        label("Название:", x, y);
        int lw0 = field_146289_q.func_78256_a("Название:") + 4;
        field(eName, x + lw0, y, iw - lw0, "как у предмета");
        y += ROW_H - 7;

        int fw = 34;

        label("Шт. за раз:", x, y);
        int ax = x + field_146289_q.func_78256_a("Шт. за раз:") + 4;
        field(eCount, ax, y, fw, null);

        int bx = ax + fw + 8;
        label("Макс.:", bx, y);
        field(eMax, bx + field_146289_q.func_78256_a("Макс.:") + 4, y, fw, null);
        if (hover(bx, y, 70, 12)) tooltip.add("Больше всего единиц за одну покупку");
        y += ROW_H - 7;

        label("В день:", x, y);
        int dx = x + field_146289_q.func_78256_a("В день:") + 4;
        field(eDaily, dx, y, fw, null);
        if (hover(x, y, dx + fw - x, 12)) tooltip.add("Лимит единиц на игрока в день, 0 - без лимита");

        int tgx = dx + fw + 8;
        // The hidden toggle marks the draft dirty itself; text fields do so in the key handler.
        toggle("hidden", tgx, y, x + iw - tgx, "скрыт", "виден игрокам", eHidden, () -> {
            eHidden = !eHidden;
            dirty = true;
        });
        y += ROW_H - 6;

        // низ колонки занят кнопками
        int bottomY = bb - 18;

        // With descMax 0 there is no description page and the price page is forced.
        if (s.descMax > 0 && eDesc != null) {
            int pw = field_146289_q.func_78256_a("Цена") + 12;
            // An empty text counts as 0 lines, so the tab label has no count.
            int lines = eDesc.text().isEmpty() ? 0 : eDesc.lineCount();
            String dt = "Описание" + (lines > 0 ? " (" + lines + ")" : "");
            int dw = field_146289_q.func_78256_a(dt) + 12;

            segment("etab-price", x, y - 1, pw, "Цена", !eDescTab, () -> {
                eDescTab = false;
                unfocus();
            });
            segment("etab-desc", x + pw + 2, y - 1, dw, dt, eDescTab, () -> {
                eDescTab = true;
                unfocus();
                eDesc.setFocused(true);
            });

            String hint = eDescTab ? "&-коды цвета, Enter - строка" : "варианты - ИЛИ, части - И";

            field_146289_q.func_78276_b(Ui.trim(field_146289_q, hint, iw - pw - dw - 8), x + pw + dw + 8, y + 2, 0xFF60606A);
            y += ROW_H - 7;
        } else {
            eDescTab = false;
            field_146289_q.func_78276_b("Цена: варианты через ИЛИ, части - И", x, y, 0xFF8A8A96);
            y += 11;
        }

        if (eDescTab) {
            drawDescEditor(s, x, iw, y, bottomY - 3);
        } else scrolled(4, rx + 1, y, rw - 2, bottomY - 3 - y, top -> drawAlts(s, x, iw, top));

        boolean busy = ShopClient.busy();
        // Three buttons share the width. Example: iw 158 gives 50 for save and reset and 158 - 100
        // - 8 = 50 for delete.
        int third = (iw - 8) / 3;

        button("save", x, bottomY, third, 14,
            dirty ? "Сохранить" : "Сохранено", dirty && !busy, () -> save(l), 0xFF7FE0A0);
        button("reset", x + third + 4, bottomY, third, 14, "Сбросить",
            dirty && !busy, () -> loadEditor(l), 0xFF5AA8FF);

        String dk = "delete-lot:" + l.id;

        // удаление - с подтверждением вторым кликом
        button("delete", x + 2 * third + 8, bottomY, iw - 2 * third - 8, 14,
            asking(dk) ? "Точно?" : "Удалить", !busy, () -> {
            if (confirmed(dk)) {
                JsonObject a = new JsonObject();
                a.addProperty("lot", l.id);
                ShopClient.admin("lot.delete", a);
            }
        }, 0xFFFF8A7A);

        // Shown when the lot's version moved past the one the dirty draft was loaded from.
        if (l.ver != editVer && dirty) {
            Ui.rect(x, bottomY - 12, x + iw, bottomY - 2, 0xC0302010);
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, "Товар изменён на сервере: \"Сбросить\" покажет новое", iw - 4),
                x + 2, bottomY - 11, 0xFFFFC83D);
        }
    }

    /** Редактор описания, счётчик и справка по &-кодам. */
    private void drawDescEditor(State s, int x, int iw, int y, int bottom) {
        eDesc.maxLength = s.descMax;
        eDesc.maxLines = s.descLines;

        // снизу место под счётчик и строку кодов
        int areaBottom = bottom - 22;

        eDesc.x = x;
        eDesc.y = y;
        eDesc.w = iw;
        eDesc.h = Math.max(24, areaBottom - y);

        eDesc.draw(mouseX, mouseY);
        descShown = true;

        int len = eDesc.text().length();
        int lines = eDesc.lineCount();
        String counter = len + "/" + s.descMax + " знаков, строк " + lines + "/" + s.descLines;

        int cy = y + eDesc.h + 3;

        field_146289_q.func_78276_b(Ui.trim(field_146289_q, counter, iw - 16), x, cy,
            len < s.descMax && lines < s.descLines ? 0xFF60606A : 0xFFFFC83D);

        // предпросмотр: как описание увидят игроки
        boolean hov = hover(x + iw - 11, cy - 2, 11, 11);
        // The preview icon has an empty action and no tip; its tooltip is built from hov, computed
        // above.
        iconButton("desc-preview", x + iw - 11, cy - 2, Ui.EYE, true, () -> {}, 0xFF5AA8FF, null);

        if (hov) {
            tooltip.add("\u00a7fТак увидят игроки:");
            if (eDesc.text().trim().isEmpty()) tooltip.add("\u00a78(описания нет)");
            else for (String line : descWrapped(eDesc.text(), 220)) tooltip.add("\u00a77" + line);
        }

        String codes = Desc.formatted("&7Коды &x: &aa &cc &ee &66 &bb &dd &99 &ff &7&ll&r &7&oo&r &7r");

        field_146289_q.func_78276_b(Ui.trim(field_146289_q, codes, iw), x, cy + 10, 0xFF60606A);
        if (hover(x, cy + 9, iw, 10)) {
            tooltip.add("\u00a7fКоды в тексте описания:");
            tooltip.add("\u00a77&a \u00a7aзелёный\u00a77, &c \u00a7cкрасный\u00a77, &e \u00a7eжёлтый\u00a77, &6 \u00a76золотой");
            tooltip.add("\u00a77&b \u00a7bголубой\u00a77, &d \u00a7dрозовый\u00a77, &9 \u00a79синий\u00a77, &f \u00a7fбелый\u00a77, &7 серый");
            tooltip.add("\u00a77&l \u00a7lжирный\u00a7r\u00a77, &o \u00a7oкурсив\u00a7r\u00a77, &n \u00a7nподчёркнутый\u00a7r\u00a77, &r - как было");
            tooltip.add("\u00a78Код действует до конца строки, новая строка - снова обычный текст.");
        }
    }

    /**
     * Draws the price page and returns its height for scrolled page 4. Each alternative gets a
     * header with a remove button, one row per part by type, add buttons (up to 8 parts) and a
     * separator; an add-alternative button follows while there are fewer than 8. Remove lambdas
     * capture indices, which stay right because zones are rebuilt every frame.
     */
    private int drawAlts(State s, int x, int iw, int top) {
        int y = top + 1;

        for (int i = 0; i < eAlts.size(); i++) {
            List<EComp> a = eAlts.get(i);
            int ai = i;

            field_146289_q.func_78276_b("Вариант " + (i + 1), x, y + 2, 0xFF5AA8FF);

            iconButton("alt-del:" + i, x + iw - 11, y, Ui.CROSS, true, () -> {
                eAlts.remove(ai);
                unfocus();
                dirty = true;
            }, 0xFFFF8A7A, "Убрать вариант " + (i + 1));
            y += ROW_H - 9;

            for (int k = 0; k < a.size(); k++) {
                EComp c = a.get(k);
                int ki = k;

                if (c.type.equals("money")) {
                    coin(x, y + 3, 11);
                    field(c.amount, x + 18, y + 2, 60, "сумма");
                    field_146289_q.func_78276_b(s.currency[2], x + 82, y + 4, 0xFFFFD24D);
                } else if (c.type.equals("donate")) {
                    Ui.icon(Ui.GEM, x + 2, y + 6, s.donateOn ? 0xFFC58BFF : 0xFF60606A);
                    field(c.amount, x + 18, y + 2, 60, "сумма");
                    field_146289_q.func_78276_b(s.donateCurrency + (s.donateOn ? "" : " (выключен)"),
                        x + 82, y + 4, s.donateOn ? 0xFFC58BFF : 0xFF60606A);
                } else {
                    // значок того, что сейчас написано в поле
                    Comp probe = parseItem(c);
                    ItemStack show = probe == null ? null : Match.show(probe);

                    item(show, x, y + 1, null);
                    if (hover(x, y + 1, 16, 16) && show != null) tooltipStack = show;

                    // Right end of the id and count fields, leaving from the right: remove 11, gap
                    // 2, NBT switch 18, gap 2, hand 11, gap 2.
                    int right = x + iw - 11 - 2 - 18 - 2 - 11 - 2;
                    int cw = 28;
                    int idw = right - cw - 10 - (x + 18);

                    field(c.id, x + 18, y + 2, idw, "modid:имя[:meta] или ore:имя");
                    field_146289_q.func_78276_b("x", x + 18 + idw + 3, y + 4, 0xFF8A8A96);
                    field(c.count, x + 18 + idw + 10, y + 2, cw, null);

                    iconButton("hand:" + i + ":" + k, right + 2, y + 2, Ui.HAND, true,
                        () -> fromHand(c), 0xFF5AA8FF, "Взять предмет из руки (id, meta, NBT, количество)");

                    // режим NBT: - без, * любые, = ровно такие
                    String nb = c.nbtMode == 2 ? "*" : c.nbtMode == 1 ? "=" : "-";
                    int nx = right + 15;
                    boolean hovN = hover(nx, y + 2, 18, 11);

                    Ui.rect(nx, y + 2, nx + 18, y + 13, hovN ? 0xFF3A5F8A : 0xFF26323F);
                    field_146289_q.func_78276_b(nb, nx + 7, y + 4, c.nbtMode == 0 ? 0xFF8A8A96 : 0xFFFFC83D);

                    zone("nbt:" + i + ":" + k, nx, y + 2, 18, 11, () -> {
                        // Cycles 0 to 2, then 2 to 1 only when a tag was captured, otherwise back
                        // to 0, and 1 to 0.
                        c.nbtMode = c.nbtMode == 0 ? 2 : c.nbtMode == 2 && c.nbt != null ? 1 : 0;
                        dirty = true;
                    });

                    if (hovN) {
                        tooltip.add("NBT предмета цены:");
                        tooltip.add((c.nbtMode == 0 ? "\u00a7a" : "\u00a77") + "- только без NBT (обычные предметы)");
                        tooltip.add((c.nbtMode == 2 ? "\u00a7a" : "\u00a77") + "* с любыми NBT (чары, имя)");
                        tooltip.add((c.nbtMode == 1 ? "\u00a7a" : "\u00a77") + "= ровно такие NBT"
                            + (c.nbt == null ? " (возьмите предмет из руки)" : ""));
                    }
                }

                iconButton("comp-del:" + i + ":" + k, x + iw - 11, y + 2, Ui.CROSS, true, () -> {
                    a.remove(ki);
                    unfocus();
                    dirty = true;
                }, 0xFFFF8A7A, "Убрать");
                y += ROW_H - 5;
            }

            int bx = x;

            for (String[] ad : new String[][]{{"money", "+ фаники"}, {"item", "+ предмет"}, {"donate", "+ донат"}}) {
                int bw = field_146289_q.func_78256_a(ad[1]) + 8;
                boolean hov = hover(bx, y, bw, 11);

                Ui.rect(bx, y, bx + bw, y + 11, hov ? 0xFF2C3A48 : 0xFF1E222A);
                field_146289_q.func_78276_b(ad[1], bx + 4, y + 2, hov ? 0xFFFFFFFF : 0xFF8A8A96);

                String type = ad[0];
                zone("add-" + type + ":" + i, bx, y, bw, 11, () -> {
                    // A click is ignored once the alternative has 8 parts.
                    if (a.size() >= 8) return;

                    a.add(new EComp(type, "", "", "1"));
                    dirty = true;
                });

                bx += bw + 3;
            }

            y += ROW_H - 7;
            Ui.rect(x, y - 2, x + iw, y - 1, 0xFF26262E);
        }

        // не больше 8 вариантов
        if (eAlts.size() < 8) {
            String t = eAlts.isEmpty() ? "+ цена" : "+ ещё вариант (ИЛИ)";
            int bw = field_146289_q.func_78256_a(t) + 10;
            boolean hov = hover(x, y + 1, bw, 12);

            Ui.rect(x, y + 1, x + bw, y + 13, hov ? 0xFF3A8A55 : 0xFF263F2E);
            field_146289_q.func_78276_b(t, x + 5, y + 3, 0xFFFFFFFF);

            zone("alt-add", x, y + 1, bw, 12, () -> {
                List<EComp> na = new ArrayList<EComp>();
                na.add(new EComp("money", "", "", "1"));
                eAlts.add(na);
                dirty = true;
            });

            y += ROW_H - 6;
        }

        return y - top + 2;
    }

    /**
     * Fills an item part from the held stack: id with damage when above 0, count of at least 1,
     * and the held tag with exact-NBT mode when the tag is non-empty; otherwise no tag and mode 0.
     */
    private void fromHand(EComp c) {
        ItemStack held = field_146297_k.field_71439_g == null ? null : field_146297_k.field_71439_g.func_70694_bm();

        if (held == null || held.func_77973_b() == null) {
            localMessage("Возьмите предмет в руку.");
            return;
        }

        c.id.set(Match.idOf(held.func_77973_b()) + (held.func_77960_j() > 0 ? ":" + held.func_77960_j() : ""));
        c.count.set(String.valueOf(Math.max(1, held.field_77994_a)));

        boolean tags = held.field_77990_d != null && !held.field_77990_d.func_82582_d();

        c.nbt = tags ? (NBTTagCompound) held.field_77990_d.func_74737_b() : null;
        c.nbtMode = tags ? 1 : 0;

        dirty = true;
    }

    /**
     * Reads the editor text of an item part. Examples: ore:name sets only the ore name; id:* sets
     * damage -1; minecraft:dye:4 gives damage 4. A single colon followed by digits is not split,
     * because an earlier colon must exist, so the whole text stays the id. The count keeps the
     * digits, at most the first 9, defaulting to 1 when empty. Returns null for an empty id.
     */
    private static Comp parseItem(EComp e) {
        String t = e.id.text().trim();
        if (t.isEmpty()) return null;

        Comp c = new Comp();
        c.type = "item";

        if (t.regionMatches(true, 0, "ore:", 0, 4)) c.ore = t.substring(4).trim();
        else if (t.endsWith(":*")) {
            c.id = t.substring(0, t.length() - 2);
            c.meta = -1;
        } else {
            // последняя часть - урон, только если перед ней ещё есть двоеточие
            int i = t.lastIndexOf(':');

            if (i > 0 && t.substring(i + 1).matches("\\d{1,5}") && t.indexOf(':') < i) {
                c.id = t.substring(0, i);
                c.meta = Integer.parseInt(t.substring(i + 1));
            } else {
                c.id = t;
                c.meta = 0;
            }
        }

        String n = e.count.text().replaceAll("\\D", "");

        c.count = n.isEmpty() ? 1 : (int) Math.min(Integer.MAX_VALUE, Long.parseLong(n.length() > 9 ? n.substring(0, 9) : n));
        c.anyNbt = e.nbtMode == 2;
        c.nbt = e.nbtMode == 1 ? e.nbt : null;

        return c;
    }

    /** Сообщение об ошибке без участия сервера. */
    private void localMessage(String text) {
        ShopClient.message = text;
        ShopClient.messageOk = false;
        ShopClient.messageAt = System.currentTimeMillis();
    }

    /** Целое из поля или null. */
    private static Integer number(Field f) {
        String t = f.text().trim();
        if (!t.matches("\\d{1,9}")) return null;

        return Integer.parseInt(t);
    }

    /**
     * Validates count, max and daily, the first error stopping the save with a message and the
     * draft untouched, then builds the data JSON. The price becomes an array of alternatives, each
     * an array of parts; an item with an empty id or an amount that Fmt.amount rejects stops the
     * save too. editVer goes with it so the receiver can compare versions.
     */
    private void save(Lot l) {
        Integer count = number(eCount);
        Integer max = number(eMax);
        // An empty daily field means 0, the no-limit value.
        Integer daily = eDaily.text().trim().isEmpty() ? (Integer) 0 : number(eDaily);

        if (count == null || count < 1) {
            localMessage("Шт. за раз - целое число от 1.");
            return;
        }

        if (max == null || max < 1) {
            localMessage("Макс. за покупку - целое число от 1.");
            return;
        }

        if (daily == null) {
            localMessage("В день - целое число (0 - без лимита).");
            return;
        }

        JsonObject d = new JsonObject();

        d.addProperty("count", count);
        d.addProperty("max", max);
        d.addProperty("daily", daily);
        d.addProperty("name", eName.text().trim());

        // описание отправляем, только если сервер его поддерживает
        State st = s();
        // The description is sent only when the snapshot allows descriptions.
        if (st != null && st.descMax > 0 && eDesc != null) d.addProperty("desc", eDesc.text());

        d.addProperty("hidden", eHidden);

        JsonArray price = new JsonArray();

        for (int i = 0; i < eAlts.size(); i++) {
            JsonArray a = new JsonArray();

            for (EComp e : eAlts.get(i)) {
                if (e.type.equals("item")) {
                    Comp c = parseItem(e);

                    if (c == null) {
                        localMessage("Вариант " + (i + 1) + ": у предмета пустой id.");
                        return;
                    }

                    a.add(Codec.comp(c, false));
                    continue;
                }

                BigDecimal v = Fmt.amount(e.amount.text());

                if (v == null) {
                    localMessage("Вариант " + (i + 1) + ": сумма - положительное число, до 2 знаков после запятой.");
                    return;
                }

                Comp c = new Comp();
                c.type = e.type;
                c.amount = v;

                a.add(Codec.comp(c, false));
            }

            // пустой вариант цены отбрасываем
            if (a.size() > 0) price.add(a);
        }

        d.add("price", price);

        JsonObject args = new JsonObject();

        args.addProperty("lot", l.id);
        args.addProperty("ver", editVer);
        args.add("data", d);

        ShopClient.admin("lot.save", args);
    }

    // редактор вкладки (admin) ---------------------------------------------------------------

    private void drawTabEditor(State s, Tab t) {
        int x = rx + M + 2;
        int iw = rw - (M + 2) * 2;
        int y = by + 6;

        if (editTab != t.id) loadTabEditor(t);

        field_146289_q.func_78261_a("Вкладка", x, y, 0xFFFFFFFF);
        iconButton("tab-close", x + iw - 11, y - 1, Ui.CROSS, true, () -> {
            tabEdit = false;
            unfocus();
        }, 0xFF8A8A96, "Закрыть правку вкладки");
        y += ROW_H - 8;

        int lw0 = field_146289_q.func_78256_a("Название:") + 4;

        label("Название:", x, y);
        field(tName, x + lw0, y, iw - lw0, null);
        y += ROW_H - 6;

        label("Значок:", x, y);
        int hw = field_146289_q.func_78256_a("Из руки") + 10;
        field(tIcon, x + lw0, y, iw - lw0 - hw - 22, "modid:имя[:meta]");
        // Preview follows the icon text as it is typed.
        item(stackOf(tIcon.text().trim()), x + iw - hw - 19, y - 2, null);

        button("tab-icon-hand", x + iw - hw, y, hw, 12, "Из руки", true, () -> {
            ItemStack held = field_146297_k.field_71439_g == null ? null : field_146297_k.field_71439_g.func_70694_bm();

            if (held == null || held.func_77973_b() == null) {
                localMessage("Возьмите предмет в руку.");
                return;
            }

            tIcon.set(Match.idOf(held.func_77973_b()) + (held.func_77960_j() > 0 ? ":" + held.func_77960_j() : ""));
        }, 0xFF5AA8FF);

        y += ROW_H - 6;
        toggle("tab-hidden", x, y, iw, "скрыта от игроков", "видна игрокам", tHidden, () -> tHidden = !tHidden);

        y += ROW_H - 4;
        button("tab-save", x, y, iw, 14, "Сохранить вкладку", !ShopClient.busy(), () -> {
            JsonObject a = new JsonObject();

            a.addProperty("tab", t.id);
            a.addProperty("name", tName.text().trim());
            a.addProperty("icon", tIcon.text().trim());
            a.addProperty("hidden", tHidden);
            ShopClient.admin("tab.edit", a);
        }, 0xFF7FE0A0);

        y += ROW_H;
        y = wrap("Товаров во вкладке: " + t.lots.size() + ". Порядок вкладок - стрелки под списком слева.",
            x, y, iw, 0xFF60606A);

        // While confirming, the delete label states how many lots go with the tab.
        String dk = "delete-tab:" + t.id;

        button("tab-delete", x, bb - 18, iw, 14, asking(dk)
            ? "Удалить вкладку и " + t.lots.size() + " товаров?"
            : "Удалить вкладку", !ShopClient.busy(), () -> {
            if (confirmed(dk)) {
                JsonObject a = new JsonObject();
                a.addProperty("tab", t.id);
                ShopClient.admin("tab.delete", a);
            }
        }, 0xFFFF8A7A);
    }

    // добавление товара (admin) --------------------------------------------------------------

    private void drawAdd(State s, Tab t) {
        int x = rx + M + 2;
        int iw = rw - (M + 2) * 2;
        int y = by + 6;

        field_146289_q.func_78261_a(Ui.trim(field_146289_q, "Новый товар: " + t.name, iw - 14), x, y, 0xFFFFFFFF);
        iconButton("add-close", x + iw - 11, y - 1, Ui.CROSS, true, () -> {
            adding = false;
            unfocus();
        }, 0xFF8A8A96, "Закрыть");
        y += ROW_H - 8;

        // два пути: из руки или по id
        ItemStack held = field_146297_k.field_71439_g == null ? null : field_146297_k.field_71439_g.func_70694_bm();

        item(held, x, y, held != null && held.field_77994_a > 1 ? String.valueOf(held.field_77994_a) : null);
        if (held != null && hover(x, y, 16, 16)) tooltipStack = held;

        String heldName = null;
        // If the display name throws, the registry name of the item is used.
        if (held != null) try {
            heldName = held.func_82833_r();
        } catch (RuntimeException e) {
            heldName = Item.field_150901_e.func_148750_c(held.func_77973_b());
        }

        button("add-hand", x + 20, y + 1, iw - 20, 14,
            held == null ? "В руке ничего нет" : "Из руки: " + heldName,
            held != null && !ShopClient.busy(), () -> {
            JsonObject a = new JsonObject();
            a.addProperty("tab", t.id);
            ShopClient.admin("lot.hand", a);
        }, 0xFF7FE0A0);
        y += ROW_H;

        field_146289_q.func_78276_b("или по id:", x, y, 0xFF8A8A96);
        y += 11;

        int cw = 30;
        field(addId, x, y, iw - cw - 26, "minecraft:iron_ingot");
        field_146289_q.func_78276_b("шт.", x + iw - cw - 22, y + 2, 0xFF8A8A96);
        field(addCount, x + iw - cw, y, cw, null);
        y += ROW_H - 6;

        // Disabled while the id field is blank or a request is pending.
        button("add-id", x, y, iw, 14, "Добавить по id", !addId.text().trim().isEmpty() && !ShopClient.busy(),
            this::addById, 0xFF7FE0A0);

        y += ROW_H - 2;
        wrap("Id: minecraft:dye:4, IRON_INGOT (имя Bukkit), THAUMCRAFT_ITEMRESOURCE:1, 264."
            + " Из руки - вместе с NBT (чары, имя) и количеством."
            + " Новый товар скрыт, пока вы не зададите цену и не откроете его.",
            x, y, iw, 0xFF60606A);
    }

    /**
     * Sends the id text and count for the current tab; a count that number() cannot read is sent
     * as 1.
     */
    private void addById() {
        State s = s();
        if (s == null) return;

        JsonObject a = new JsonObject();

        a.addProperty("tab", tabId);
        a.addProperty("spec", addId.text().trim());

        Integer n = number(addCount);
        a.addProperty("count", n == null ? 1 : n);

        ShopClient.admin("lot.id", a);
    }

    /** Ответ сервера на действие: звук и переход к затронутой вкладке и товару. */
    void result(String op, boolean ok, int tab, int lot) {
        if (op.equals("buy")) {
            playSound(ok ? "random.orb" : "note.bass", ok ? 1f : 0.8f);
            return;
        }

        if (!ok) {
            playSound("note.bass", 0.8f);
            return;
        }

        if (tab != 0) tabId = tab;
        if (lot != 0) lotId = lot;

        switch (op) {
            case "lot.save":
                dirty = false;
                break;
            case "lot.hand":
            case "lot.id":
                adding = false;
                addId.set("");
                addCount.set("1");

                // редактор перезагрузится со свежего снимка
                editLot = 0;
                break;
            case "tab.add":
                tabEdit = true;
                editTab = 0;
                break;
            case "tab.delete":
                tabEdit = false;
                break;
            case "tab.edit":
                editTab = 0;
                break;
            case "lot.delete":
                editLot = 0;
                break;
        }

        stateChanged();
    }

    /**
     * Sound errors are swallowed.
     */
    private void playSound(String name, float pitch) {
        try {
            field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation(name), pitch));
        } catch (RuntimeException ignored) {}
    }

    // ввод -----------------------------------------------------------------------------------

    private Field focusedField() {
        for (Field f : drawn) if (f.focused()) return f;
        return null;
    }

    /** Поля редактора товара: их правка помечает черновик несохранённым. */
    private boolean editorField(Field f) {
        return f != qty && f != tName && f != tIcon && f != addId && f != addCount && !histField(f);
    }

    @Override
    protected void func_73869_a(char c, int key) {
        if (eDesc != null && eDesc.focused() && descShown) {
            String before = eDesc.text();
            // Per the code below, 2 means Ctrl+Enter save, another non-zero value means the editor
            // used the key, and 0 means unused.
            int r = eDesc.keyTyped(c, key);

            if (!before.equals(eDesc.text())) dirty = true;

            // Ctrl+Enter - сохранить
            if (r == 2) {
                State s = s();
                Lot l = s == null ? null : s.lot(lotId);
                if (l != null && !ShopClient.busy()) save(l);

                return;
            }
            if (r != 0) return;

            // Escape and Tab only leave the editor; the key is not passed on.
            if (key == Keyboard.KEY_ESCAPE || key == Keyboard.KEY_TAB) eDesc.setFocused(false);
            return;
        }

        Field f = focusedField();

        if (f != null) {
            if (key == Keyboard.KEY_ESCAPE) {
                f.focus(false);
                return;
            }

            // Enter unfocuses the field and then, depending on which field it was, refreshes
            // history, buys, adds by id or saves the draft.
            if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
                f.focus(false);

                State s = s();
                Lot l = s == null ? null : s.lot(lotId);

                if (histField(f)) askHistory(true);
                else if (f == qty && l != null && !ShopClient.busy()) ShopClient.buy(l.id, l.ver, alt, unitsNow(s, l));
                else if (f == addId || f == addCount) addById();
                else if (editorField(f) && func_146271_m() && l != null) save(l);

                return;
            }

            // Tab moves focus to the next field in paint order and wraps. Example: with 3 drawn
            // fields the third passes focus to the first.
            if (key == Keyboard.KEY_TAB) {
                int i = drawn.indexOf(f);
                f.focus(false);

                if (!drawn.isEmpty()) drawn.get((i + 1) % drawn.size()).focus(true);
                return;
            }

            String before = f.text();

            // A with func_146271_m() true calls func_146202_e and then func_146199_i(0) on the
            // field instead of typing.
            if (key == Keyboard.KEY_A && func_146271_m()) {
                f.tf.func_146202_e();
                f.tf.func_146199_i(0);
                return;
            }

            f.tf.func_146201_a(c, key);

            // History fields restart the debounce; draft fields mark the draft dirty; only a real
            // text change counts.
            if (histField(f)) {
                if (!before.equals(f.text())) histDirtyAt = System.currentTimeMillis();
            } else if (editorField(f) && !before.equals(f.text())) dirty = true;

            return;
        }

        // Key code 0 carries no key to act on.
        if (key == 0) return;

        // Escape leaves history first, then closes an admin sub-panel, and only then closes the
        // screen.
        if (key == Keyboard.KEY_ESCAPE) {
            if (histMode) {
                toggleHistory();
                return;
            }

            if (adding || tabEdit) {
                adding = false;
                tabEdit = false;
                return;
            }

            close();
            return;
        }

        State s = s();

        if (s == null) {
            // Without a snapshot only the key bound in field_151445_Q closes the screen.
            if (key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()) close();

            return;
        }

        Lot l = s.lot(lotId);

        // в истории стрелки прокручивают список
        if (histMode) {
            if (key == Keyboard.KEY_UP || key == Keyboard.KEY_DOWN) {
                // Up and down scroll the history one row; the offset is clamped only at 0 here,
                // and scrolled clamps the upper end next frame.
                scroll.put(6, Math.max(0, scroll.getOrDefault(6, 0) + (key == Keyboard.KEY_UP ? -22 : 22)));
                return;
            }

            if (key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i() || ClientProxy.OPEN.func_151463_i() != 0
                && key == ClientProxy.OPEN.func_151463_i()) close();

            return;
        }

        // Enter buys the selected lot, but not in admin mode or while a request is pending.
        if ((key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) && l != null && !admin() && !ShopClient.busy()) {
            ShopClient.buy(l.id, l.ver, alt, unitsNow(s, l));
            return;
        }

        // Moves the selection in the visible list and scrolls it into view. Example: at index 0 Up
        // stays at 0, and a selection missing from the list (index -1) goes to 0 on Down. With vis
        // 110 and next 6 the row spans 132 to 154, so the offset becomes 154 - 110 = 44 if it was
        // lower.
        if (key == Keyboard.KEY_UP || key == Keyboard.KEY_DOWN) {
            List<Lot> ls = lots(s.tab(tabId));
            int i = ls.indexOf(l);
            int next = Math.max(0, Math.min(ls.size() - 1, i + (key == Keyboard.KEY_UP ? -1 : 1)));

            if (!ls.isEmpty()) {
                selectLot(ls.get(next));

                // прокручиваем список, чтобы выбранный товар был виден
                int top = next * ROW_H;
                int sc = scroll.getOrDefault(2, 0);
                int vis = Math.max(ROW_H, bb - (admin() ? 14 : 0) - by);

                if (top < sc) scroll.put(2, top);
                else if (top + ROW_H > sc + vis) scroll.put(2, top + ROW_H - vis);
            }

            return;
        }

        // The bound key and the shop's own open key both close; the open key counts only when it
        // is bound to a non-zero code.
        if (key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i() || ClientProxy.OPEN.func_151463_i() != 0
            && key == ClientProxy.OPEN.func_151463_i()) close();
    }

    /**
     * Last click, written only for the debug snapshot.
     */
    private String lastClickInfo = "";
    /**
     * Time of the last debug write, for the 250 ms throttle.
     */
    private long debugAt;

    @Override
    protected void func_73864_a(int x, int y, int button) {
        if (button == 0 && barClicked(x, y)) return;

        if (descShown && eDesc != null && eDesc.inside(x, y)) {
            // Plain fields lose focus when the description editor is clicked.
            for (Field f : allFields()) f.focus(false);

            eDesc.mouseClicked(x, y, button);
            lastClickInfo = x + " " + y + " " + button + " desc";

            return;
        }

        // поздние зоны нарисованы поверх - ищем с конца
        Zone hit = null;
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);

            if (Ui.in(x, y, z.x, z.y, z.w, z.h)) {
                hit = z;
                break;
            }
        }

        lastClickInfo = x + " " + y + " " + button + " " + (hit == null ? "none"
            : hit.name + " " + hit.x + " " + hit.y + " " + hit.w + " " + hit.h);

        if (hit != null && hit.name.startsWith("field:")) {
            String name = hit.name.substring(6);

            // клик отдаём самому полю, чтобы курсор встал на место
            for (Field f : allFields()) {
                if (f.name.equals(name) && f.tf != null) {
                    unfocus();
                    f.tf.func_146192_a(x, y, button);
                    f.focus(true);
                }
            }

            return;
        }

        // Clicks outside any field also drop focus, even when they hit no zone.
        unfocus();

        if (hit != null && button == 0) hit.action.run();
    }

    @Override
    protected void func_146273_a(int x, int y, int button, long time) {
        if (dragPage >= 0) {
            dragTo(y);
            return;
        }

        if (button == 0 && descShown && eDesc != null) eDesc.drag(x, y);
    }

    @Override
    protected void func_146286_b(int x, int y, int which) {
        super.func_146286_b(x, y, which);
        if (which == 0) {
            dragPage = -1;
            if (eDesc != null) eDesc.release();
        }
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();

        int wheel = Mouse.getEventDWheel();

        if (wheel == 0) return;

        // колесо над описанием листает описание
        if (descShown && eDesc != null && eDesc.inside(mouseX, mouseY)) {
            eDesc.scrollBy(wheel > 0 ? -3 : 3);
            return;
        }

        if (scrollPage < 0) return;

        int sc = scroll.getOrDefault(scrollPage, 0) + (wheel > 0 ? -24 : 24);

        scroll.put(scrollPage, Math.max(0, Math.min(scrollMax, sc)));
    }

    // отладка -----------------------------------------------------------------------------------

    /** Снимок окна в файл ShopClient.DEBUG, не чаще раза в 250 мс. */
    private void debug(State s) {
        if (ShopClient.DEBUG == null) return;

        long now = System.currentTimeMillis();
        if (now - debugAt < 250) return;
        debugAt = now;

        StringBuilder sb = new StringBuilder();

        sb.append("window ").append(x0).append(' ').append(y0).append(' ').append(w).append(' ').append(h)
            .append(" scale ").append(new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d).func_78325_e())
            .append(" gui ").append(field_146294_l).append('x').append(field_146295_m).append('\n');

        sb.append("view tab ").append(tabId).append(" lot ").append(lotId)
            .append(" alt ").append(alt).append(" units ").append(units)
            .append(" qty ").append(qty.text())
            .append(" admin ").append(adminMode).append(" adding ").append(adding)
            .append(" tabEdit ").append(tabEdit)
            .append(" dirty ").append(dirty).append(" editLot ").append(editLot).append(" editVer ").append(editVer)
            .append('\n');

        sb.append("click ").append(lastClickInfo).append(" confirm ").append(confirm).append('\n');

        sb.append("hist mode ").append(histMode).append(" all ").append(histAll)
            .append(" period ").append(histPeriod).append(" refused ").append(histRefused)
            .append(" page ").append(histPage).append(" waiting ").append(ShopClient.historyWaiting())
            .append('\n');

        for (Bar b : bars.values()) {
            // Only bars from the current frame are written.
            if (b.frame == frame) sb.append("bar ").append(b.page)
                .append(' ').append(b.x).append(' ').append(b.y).append(' ').append(b.w).append(' ').append(b.h)
                .append(' ').append(b.thumbY).append(' ').append(b.thumbH)
                .append(' ').append(b.max).append(' ').append(scroll.getOrDefault(b.page, 0)).append('\n');
        }

        sb.append("drag ").append(dragPage).append(' ').append(dragGrab).append('\n');

        // Formatting codes are stripped from tooltip lines.
        for (String t : tooltip) sb.append("tip ").append(t.replaceAll("\u00a7.", "").replace(' ', '_')).append('\n');

        if (!descInfo.isEmpty()) sb.append(descInfo).append('\n');
        if (eDesc != null) sb.append("edesc tab ").append(eDescTab).append(" shown ").append(descShown)
            .append(" focus ").append(eDesc.focused()).append(" holder ").append(descHolder.func_146206_l())
            .append(" area ").append(eDesc.x).append(' ').append(eDesc.y).append(' ').append(eDesc.w).append(' ').append(eDesc.h)
            .append(" abar ").append(eDesc.barInfo())
            .append(" text ").append(eDesc.text().replace(' ', '_').replace('\n', '|'))
            .append('\n');

        sb.append("message ").append(ShopClient.messageOk ? "ok " : "no ")
            .append(render(ShopClient.message).replace('\n', '|'))
            .append('\n');

        sb.append(ShopClient.debugLine());

        if (s != null) {
            sb.append("state rev ").append(s.rev).append(" admin ").append(s.admin)
                .append(" on ").append(s.on).append(" donateOn ").append(s.donateOn)
                .append(" moneyHas ").append(s.moneyHas)
                .append('\n');

            for (Tab t : s.tabs) {
                sb.append("tab ").append(t.id).append(' ').append(t.hidden ? "hidden " : "shown ")
                    .append(t.icon).append(' ').append(t.name.replace(' ', '_')).append(" lots ").append(t.lots.size()).append('\n');

                for (Lot l : t.lots) {
                    sb.append(" lot ").append(l.id).append(" v").append(l.ver).append(' ')
                        .append(l.hidden ? "hidden " : "shown ").append(l.item).append(':').append(l.meta)
                        .append(l.nbt != null ? "+nbt" : "").append(" x").append(l.count)
                        .append(" max ").append(l.max).append(" daily ").append(l.daily).append('/').append(l.dailyLeft)
                        .append(" name ").append(lotName(l).replace(' ', '_'))
                        .append(" bad ").append(l.bad.replace(' ', '_'))
                        .append(" icon ").append(Lot.goods(l) != null)
                        .append(" price");

                    for (List<Comp> a : l.price) {
                        sb.append(" [");
                        for (Comp c : a) sb.append(c.describe(1).replace(' ', '_')).append(';');
                        sb.append(']');
                    }

                    sb.append(" desc ").append(l.desc.isEmpty() ? "-" : l.desc.replace(' ', '_').replace('\n', '|'));

                    sb.append('\n');
                }
            }
        }

        sb.append(ShopClient.invLine());

        for (Field f : drawn) {
            // Each field is written with its centre point.
            sb.append("field ").append(f.name).append(' ').append(f.focused() ? "focus " : "- ")
                .append(f.x + f.w / 2).append(' ').append(f.y + 6).append(' ').append(f.text().replace(' ', '_')).append('\n');
        }

        for (List<EComp> a : eAlts) {
            sb.append("ealt");
            for (EComp c : a) sb.append(' ').append(c.type).append('=')
                .append(c.type.equals("item") ? c.id.text() + "x" + c.count.text() + "/nbt" + c.nbtMode
                    : c.amount.text());
            sb.append('\n');
        }

        for (Zone z : zones) {
            sb.append("zone ").append(z.name.replace(' ', '_')).append(' ').append(z.x + z.w / 2).append(' ').append(z.y + z.h / 2).append('\n');
        }

        try {
            // A failed write is ignored and the next one tries again.
            Files.write(new File(ShopClient.DEBUG).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

}
