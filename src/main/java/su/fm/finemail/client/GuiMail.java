/*
 * Draws and drives a two-column mail window: a sorted list of inbox or sent letters on the left,
 * and on the right either the selected letter or a compose form with nickname suggestions. Every
 * frame it rebuilds the click zones, the visible text fields, the tooltip and the row keys, and
 * mouse clicks are matched against the zones from the last frame, later-drawn zones first. Data
 * comes from the MailClient.state snapshot, used only when its version equals Proto.VERSION, and
 * the tick and the constructor re-ask the server and apply selection requests as snapshots arrive.
 * Static fields carry the last box, the per-box selection and the compose draft from one opening
 * of the window to the next. Sends carry a random nonce so that only the matching server result
 * clears the form.
 */
package su.fm.finemail.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import su.fm.finelib.client.Faces;
import su.fm.finelib.client.ScrollBars;
import su.fm.finelib.client.TextArea;
import su.fm.finemail.net.Proto;

/**
 * A per-frame immediate-mode screen: nothing drawn is kept as an object, and the click targets,
 * hovers and tooltips all come from what the latest frame drew.
 */
public class GuiMail extends GuiScreen {

    /**
     * ROW_H is the list row height in pixels, M is the margin used throughout the layout, HINTS
     * caps how many nickname suggestions show at once, and LABEL_W is the column reserved for the
     * "Кому:"/"Тема:" labels to the left of the fields.
     */
    private static final int ROW_H = 22, M = 4, HINTS = 6, LABEL_W = 34;
    /**
     * Source of the send nonces; send() turns a zero draw into 1 because 0 means that nothing is
     * in flight.
     */
    private static final Random RANDOM = new Random();

    /** Где остановились в прошлый раз. */
    private static byte lastBox = 0;
    /**
     * Selection memory per box, so switching tabs or reopening the window brings back the letter
     * last chosen in that box.
     */
    private static int lastInbox, lastSent;
    /** Черновик между открытиями окна. */
    private static boolean draftOpen;
    /**
     * Draft text kept between windows; func_146281_b writes these, and the constructor and
     * func_73866_w_ read them back.
     */
    private static String draftTo = "", draftSubject = "", draftText = "", draftTitle = "";

    private final GuiScreen parent;
    /**
     * Box currently shown, compared against Proto.INBOX and Proto.SENT; tab index i is cast
     * straight to this value.
     */
    private byte box;
    /** 0 - ничего не выбрано. */
    private int selected;
    /** Новое письмо открыто поверх списка. */
    private boolean compose;
    /**
     * Box and selection to return to when compose is left by the cross, by Cancel, by Escape or by
     * a successful send; startCompose saves them only when entering compose from the list.
     */
    private byte backBox;
    private int backSelected;
    private String composeTitle = "";

    /** Письмо, которое нужно выбрать, когда придёт снэпшот. */
    private int wanted = -1;
    /**
     * Time of the showLetter request; applyWanted ignores snapshots received before it for up to 5
     * s.
     */
    private long wantedAt;

    /**
     * Geometry from layout(): x0/y0/w/h is the window, lx/lw the list column, rx/rw the right
     * pane, by the top of the content below the header (y0 + 24) and bb its bottom (y0 + h - M).
     */
    private int x0, y0, w, h, lx, lw, rx, rw, by, bb;

    /** Зона клика. */
    private static final class Zone {
        final String name;
        final int x, y, w, h;
        /**
         * Runs only on a left click; buttons 1 and 2 still stop the search for a lower zone.
         */
        final Runnable action;
        Zone(String name, int x, int y, int w, int h, Runnable action) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }
    }

    /**
     * Draws the scrolled content with its top at the given y and returns the total content height,
     * which scrolled() uses to work out the scroll limit.
     */
    private interface Rows {
        int draw(int y);
    }

    /**
     * Filled in draw order during each frame; the mouse handler searches it from the end, so
     * whatever was drawn last wins an overlap.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Active clip rectangle; clipX0 == Integer.MIN_VALUE means there is no clip. zone() trims
     * zones to it, and hover() needs the mouse inside it.
     */
    private int clipX0 = Integer.MIN_VALUE, clipY0, clipX1, clipY1;
    private int mouseX, mouseY;
    private final List<String> tooltip = new ArrayList<>();

    /** id прокрутки -> px. 1 - список писем, 2 - текст письма. */
    private final Map<Integer, Integer> scroll = new HashMap<>();
    /**
     * Scroll page under the mouse in the last frame (-1 for none) and its limit, used by the wheel
     * handler between frames.
     */
    private int scrollPage = -1, scrollMax;
    /**
     * The scrollbars read and write the same map, so a dragged thumb and a wheel step change the
     * same offset.
     */
    private final ScrollBars bars = new ScrollBars(scroll);
    /**
     * Y of the last mouse press, passed to bars.press when a scrollbar zone is clicked.
     */
    private int pressY;

    /**
     * areaHolder is a 1x1 field placed at -1000,-1000, off the drawn area, and is given to
     * TextArea at construction.
     */
    private GuiTextField toField, subjectField, areaHolder;
    private TextArea area;
    /**
     * Only the fields drawn this frame get ticked and get mouse clicks, so a hidden subject or
     * recipient field cannot take focus.
     */
    private final List<GuiTextField> visibleFields = new ArrayList<>();

    /**
     * Current suggestion list, the highlighted index within it, and a flag that hides the list
     * until the user types or refocuses the recipient field.
     */
    private List<String> hints = new ArrayList<>();
    private int hintIndex;
    private boolean hintsClosed;

    /**
     * Key of the action waiting for its confirming second click, and the time it was armed; see
     * confirmed().
     */
    private String confirm;
    private long confirmAt;
    /**
     * Zero until the first func_73866_w_; it marks the single initial server request and starts
     * the 5 s "no answer" timeout in drawWaiting.
     */
    private long openedAt;
    /** nonce отправки, 0 - ничего не отправляется. */
    private long sending;

    /** Письма, отмеченные прочитанными в этом окне. */
    private final Set<Integer> readHere = new HashSet<>();

    /** id строк в порядке списка. */
    private final List<String> rowKeys = new ArrayList<>();

    /**
     * Restores the last box, that box's selection and the compose flag and title, and takes the
     * current view as the return point for compose.
     */
    public GuiMail(GuiScreen parent) {
        this.parent = parent;
        box = lastBox;
        selected = box == Proto.SENT ? lastSent : lastInbox;
        compose = draftOpen;
        composeTitle = draftTitle;
        backBox = box;
        backSelected = selected;
    }

    /** Выбрать письмо во входящих, даже если его ещё нет в снэпшоте. */
    void showLetter(int id) {
        // A negative id is treated as 0, which means "no particular letter": applyWanted then
        // falls back to the first unread letter.
        wanted = Math.max(0, id);
        wantedAt = System.currentTimeMillis();
        box = Proto.INBOX;
        compose = false;
        draftOpen = false;
        unfocus();
        // Tries at once, in case the current snapshot already holds the letter; otherwise the tick
        // keeps calling applyWanted.
        applyWanted();
    }

    private void applyWanted() {
        State s = MailClient.state;
        // Does nothing while no request is pending or the snapshot is missing or of another
        // version, leaving wanted set for a later tick.
        if (wanted < 0 || s == null || s.version != Proto.VERSION) return;
        List<State.Item> items = sorted(s.inbox);
        // With wanted == 0 there is no id to look up, so pick stays null and only the unread
        // fallback can choose.
        State.Item pick = wanted > 0 ? s.find(Proto.INBOX, wanted) : null;
        /* Ждём свежий снэпшот, а не тот, что лежал до ответа. */
        boolean fresh = s.receivedAt >= wantedAt || System.currentTimeMillis() - wantedAt > 5000;
        // Not found in a stale snapshot: wait. For example, a request at time T with a snapshot
        // received at T - 100 keeps waiting until a newer snapshot or until T + 5000 ms.
        if (pick == null && !fresh) return;
        /* Не нашли - первое непрочитанное. */
        if (pick == null)
            for (State.Item it : items)
                if (!isRead(it)) { pick = it; break; }
        // If nothing is found even in a fresh snapshot and no letter is unread, the selection is
        // left unchanged but the request is still dropped.
        if (pick != null) {
            selected = pick.id;
            // The index in the sorted inbox equals the row index in the list, because drawList
            // shows the inbox in the same sorted order.
            scrollToRow(items.indexOf(pick));
        }
        wanted = -1;
    }

    /**
     * Called when the screen is created and again when it is re-created; it rebuilds the fields
     * while keeping their text and focus.
     */
    @Override
    public void func_73866_w_() {
        // Key repeat stays on while the window is open and is turned off again in func_146281_b.
        Keyboard.enableRepeatEvents(true);
        // Layout runs first because the field widths are taken from rw.
        layout();
        /* При пересоздании экрана берём текст из старых полей. */
        String to = toField == null ? draftTo : toField.func_146179_b();
        String subject = subjectField == null ? draftSubject : subjectField.func_146179_b();
        boolean toFocus = toField != null && toField.func_146206_l();
        boolean subjectFocus = subjectField != null && subjectField.func_146206_l();
        // The old fields lose focus before they are replaced, and the new fields take over the
        // focus flags recorded above.
        if (toField != null) {
            toField.func_146195_b(false);
            subjectField.func_146195_b(false);
        }

        // Recipient up to 16 characters and subject up to 200 for now; limits() then overrides the
        // subject maximum from the snapshot.
        toField = field(rw - 12 - LABEL_W, 16, to);
        subjectField = field(rw - 12 - LABEL_W, 200, subject);
        toField.func_146195_b(toFocus);
        subjectField.func_146195_b(subjectFocus);

        // The text area is made once per screen instance and survives re-creation, so only the
        // first creation loads draftText into it.
        if (area == null) {
            /* Скрытое поле для TextArea. */
            areaHolder = new GuiTextField(field_146289_q, -1000, -1000, 1, 1);
            area = new TextArea(field_146289_q, areaHolder);
            area.setText(draftText);
            area.hint = "Текст письма. Enter - новая строка, Ctrl+Enter - отправить.";
        }
        limits();

        // The first creation only: stamp the opening time and ask the server once, passing compose
        // as the flag that the tick otherwise sets only when composing with nicknames older than
        // 30 s.
        if (openedAt == 0) {
            openedAt = System.currentTimeMillis();
            MailClient.ask(compose);
        }
    }

    private GuiTextField field(int width, int max, String text) {
        // Width is floored at 20 and height fixed at 12; the position is assigned every frame by
        // textField().
        GuiTextField f = new GuiTextField(field_146289_q, 0, 0, Math.max(20, width), 12);
        f.func_146203_f(max);
        f.func_146180_a(text == null ? "" : text);
        return f;
    }

    /** Лимиты берём из снэпшота, не хардкодим. */
    private void limits() {
        State s = MailClient.state;
        // Without a usable snapshot or a positive textMax the previous limits stay. linesMax and
        // subjectMax are floored at 1, so a subjectMax of 0 hides the subject row in drawCompose
        // while the field keeps a maximum of 1.
        if (s == null || s.version != Proto.VERSION || s.textMax <= 0) return;
        area.maxLength = s.textMax;
        area.maxLines = Math.max(1, s.linesMax);
        subjectField.func_146203_f(Math.max(1, s.subjectMax));
    }

    private void layout() {
        // Width is capped by the config and leaves a 24 px margin; if that leaves under 300, the
        // margin shrinks to 6 but the width stays at least 220. For example, a 280-wide screen
        // gives min(max, 256) = 256, under 300, so max(220, 274) = 274.
        w = Math.min(ClientConfig.maxWidth, field_146294_l - 24);
        if (w < 300) w = Math.max(220, field_146294_l - 6);
        // Height follows the same rule with 200 and 160: a 190-high screen gives 166, under 200,
        // so max(160, 184) = 184.
        h = Math.min(ClientConfig.maxHeight, field_146295_m - 24);
        if (h < 200) h = Math.max(160, field_146295_m - 6);
        x0 = (field_146294_l - w) / 2;
        y0 = (field_146295_m - h) / 2;
        by = y0 + 24;
        bb = y0 + h - M;
        lx = x0 + M;
        // The list takes 2/5 of the window, clamped to 140..220: w = 500 gives 200 and w = 300
        // gives 140; the right pane gets the rest minus the margins.
        lw = Math.max(140, Math.min(220, w * 2 / 5));
        rx = lx + lw + M;
        rw = (x0 + w - M) - rx;
    }

    /** Положение и размер окна. */
    int[] bounds() {
        // Returns a new array on each call.
        return new int[] { x0, y0, w, h };
    }

    @Override
    public void func_73876_c() {
        /* Переспрашиваем сервер раз в 5 с. */
        long now = System.currentTimeMillis();
        // Re-asks the server at most once per 5 s; the flag is set only while composing with a
        // nickname list older than 30 s.
        if (now - MailClient.askedAt > 5_000)
            MailClient.ask(compose && now - MailClient.namesAt > 30_000);
        // Ticks only the fields drawn in the last frame.
        for (GuiTextField f : visibleFields) f.func_146178_a();
        // Limits and pending selection requests are retried on every tick, so they take effect as
        // soon as a matching snapshot arrives.
        limits();
        applyWanted();
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /** Сохраняем выбор и черновик. */
    @Override
    public void func_146281_b() {
        // Undoes the key repeat turned on in func_73866_w_.
        Keyboard.enableRepeatEvents(false);
        // The current selection is saved under the current box, so the next window restores the
        // same box and the same letter.
        lastBox = box;
        if (box == Proto.SENT) lastSent = selected;
        else lastInbox = selected;
        draftOpen = compose;
        draftTitle = composeTitle;
        // Fields that were never created give empty drafts.
        draftTo = toField == null ? "" : toField.func_146179_b();
        draftSubject = subjectField == null ? "" : subjectField.func_146179_b();
        draftText = area == null ? "" : area.text();
        unfocus();
        // The debug dump file is removed when the window closes, so it only exists while the
        // window is open.
        if (DEBUG != null) new File(DEBUG).delete();
    }

    private void close() {
        // Hands the screen back to the parent; with no parent the extra call below follows.
        field_146297_k.func_147108_a(parent);
        if (parent == null) field_146297_k.func_71381_h();
    }

    private void unfocus() {
        if (toField != null) toField.func_146195_b(false);
        if (subjectField != null) subjectField.func_146195_b(false);
        if (area != null) area.setFocused(false);
    }

    /** Ответ сервера на отправку. */
    void result(byte op, boolean ok, long nonce) {
        // Ignores results for other operations and for stale sends: a reply for nonce 5 while
        // sending is 9 changes nothing.
        if (op != Proto.C_SEND || nonce != sending) return;
        // Any matching result, success or failure, re-enables the Send button; after a failure the
        // draft stays in the fields.
        sending = 0;
        // On success the form is emptied and the view returns to the box and letter that were
        // shown before compose.
        if (ok) {
            toField.func_146180_a("");
            subjectField.func_146180_a("");
            area.setText("");
            compose = false;
            composeTitle = "";
            unfocus();
            box = backBox;
            selected = backSelected;
        }
    }

    /* Ui отрисовка - зоны кликов и прокрутка */

    private void zone(String name, int x, int y, int w, int h, Runnable action) {
        // Under a clip the zone is cut to the clip and dropped if nothing is left. For example,
        // with a clip spanning y 30..130, a row at y 120 with height 22 becomes y 120, height 10.
        if (clipX0 != Integer.MIN_VALUE) {
            int nx = Math.max(x, clipX0), ny = Math.max(y, clipY0);
            int nx2 = Math.min(x + w, clipX1), ny2 = Math.min(y + h, clipY1);
            if (nx2 <= nx || ny2 <= ny) return;
            x = nx;
            y = ny;
            w = nx2 - nx;
            h = ny2 - ny;
        }
        zones.add(new Zone(name, x, y, w, h, action));
    }

    private boolean hover(int x, int y, int w, int h) {
        // No hover while the scrollbars report busy, and none outside the clip, so rows scrolled
        // out of view do not light up.
        if (bars.busy() || !Ui.in(mouseX, mouseY, x, y, w, h)) return false;
        return clipX0 == Integer.MIN_VALUE
            || Ui.in(mouseX, mouseY, clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0);
    }

    private void button(String name, int x, int y, int w, int h, String text,
                        boolean enabled, Runnable action, int color) {
        boolean hov = enabled && hover(x, y, w, h);
        // The 0xFFFF8A7A accent picks the second base/hover pair of fills; every other accent uses
        // the first.
        int base = color == 0xFFFF8A7A ? 0xFF3F2626 : 0xFF26323F;
        int lit = color == 0xFFFF8A7A ? 0xFF8A3A3A : 0xFF3A5F8A;
        int fill = !enabled ? 0xFF1C1C22 : hov ? lit : base;
        Ui.rect(x, y, x + w, y + h, fill);
        Ui.rect(x, y + h - 1, x + w, y + h, enabled ? color : 0xFF2A2A33);
        String t = Ui.trim(field_146289_q, text, w - 4);
        int tx = x + (w - field_146289_q.func_78256_a(t)) / 2;
        field_146289_q.func_78261_a(t, tx, y + (h - 8) / 2, enabled ? 0xFFFFFFFF : 0xFF60606A);
        // Disabled buttons add no zone, so a click on them falls through to whatever zone lies
        // beneath.
        if (enabled) zone(name, x, y, w, h, action);
    }

    private void segment(String name, int x, int y, int w, String text,
                         boolean on, Runnable action) {
        // The active segment neither reacts to hover nor adds a zone, so clicking the tab already
        // shown does nothing.
        boolean hov = !on && hover(x, y, w, 13);
        Ui.rect(x, y, x + w, y + 13, on ? 0xFF26323F : hov ? 0xFF1F2630 : 0xFF18181E);
        if (on) Ui.rect(x, y + 12, x + w, y + 13, 0xFF5AA8FF);
        String t = Ui.trim(field_146289_q, text, w - 4);
        int tx = x + (w - field_146289_q.func_78256_a(t)) / 2;
        // Text is centred by its trimmed width; it is trimmed to w - 4.
        field_146289_q.func_78276_b(t, tx, y + 3, on ? 0xFFFFFFFF : 0xFF8A8A96);
        if (!on) zone(name, x, y, w, 13, action);
    }

    private void textField(String name, GuiTextField f, int x, int y, String hint) {
        // The field is moved to this frame's position before drawing, because the layout can
        // change from frame to frame.
        f.field_146209_f = x;
        f.field_146210_g = y;
        f.func_146194_f();
        /* GuiTextField с пустой строкой не показывает свой hint - рисуем сами. */
        if (f.func_146179_b().isEmpty() && !f.func_146206_l() && hint != null)
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, hint, f.func_146200_o() - 6),
                x + 4, y + 2, 0xFF60606A);
        // Registering the field here is what lets it get ticks and clicks.
        visibleFields.add(f);
        // An empty zone over the field takes the click, so it does not reach zones drawn earlier
        // underneath; the field itself is clicked through visibleFields.
        zone("field:" + name, x, y, f.func_146200_o(), 12, () -> {});
    }

    /**
     * Keeps the clip for zone() and hover() in GUI units and sets the GL scissor in physical
     * pixels, with y counted from the bottom of the display. For example, with scale 2, a display
     * 480 high, y = 30 and h = 100, the scissor starts at 480 - 260 = 220 with height 200.
     */
    private void clip(int x, int y, int w, int h) {
        clipX0 = x;
        clipY0 = y;
        clipX1 = x + w;
        clipY1 = y + h;
        ScaledResolution res = new ScaledResolution(field_146297_k,
            field_146297_k.field_71443_c, field_146297_k.field_71440_d);
        int scale = res.func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x * scale, field_146297_k.field_71440_d - (y + h) * scale,
            Math.max(0, w * scale), Math.max(0, h * scale));
    }

    private void unclip() {
        // Clearing clipX0 turns off both zone trimming and the clip check in hover().
        clipX0 = Integer.MIN_VALUE;
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /* Действия */

    /** Опасное действие - только вторым кликом (ClientConfig.confirm). */
    private boolean confirmed(String key) {
        // With confirmation turned off in the config every action runs at once; otherwise the same
        // key clicked again within 4 s runs it and disarms it.
        if (!ClientConfig.confirm) return true;
        long now = System.currentTimeMillis();
        if (key.equals(confirm) && now - confirmAt < 4_000) {
            confirm = null;
            return true;
        }
        // A first click, a click on another key, or a second click after 4 s only arms the key:
        // clicks at T and T + 3 s run the action, while clicks at T and T + 5 s arm it twice.
        confirm = key;
        confirmAt = now;
        return false;
    }

    /** Кнопка в режиме "точно?". */
    private boolean asking(String key) {
        // Same test as confirmed() without changing anything, so labels can switch to their "are
        // you sure" wording while the key is armed.
        return key.equals(confirm) && System.currentTimeMillis() - confirmAt < 4_000;
    }

    /* Ui прокрутка и шрифт */

    private void scrolled(int page, int x, int y, int w, int h, Rows rows) {
        // A zero or negative height (a very small window) draws nothing and keeps the stored
        // offset.
        if (h <= 0) return;
        int s = scroll.getOrDefault(page, 0);
        clip(x, y, w, h);
        // Rows are drawn shifted up by the offset inside the clip; the returned height sets the
        // limit.
        int full = rows.draw(y - s);
        unclip();
        int max = Math.max(0, full - h);
        // When the content shrinks, for example after a deletion, the stored offset is clamped for
        // later frames, while this frame's scrollbar already uses min(s, max).
        if (s > max) scroll.put(page, max);
        // Only the page under the mouse takes the wheel, and its limit is remembered for the wheel
        // handler.
        if (Ui.in(mouseX, mouseY, x, y, w, h)) {
            scrollPage = page;
            scrollMax = max;
        }
        // The scrollbar area becomes a zone only when bars.draw returns true, and a press there
        // starts bars.press with the recorded press Y.
        if (bars.draw(page, x, y, w, h, full, Math.min(s, max), mouseX, mouseY)) {
            int[] z = ScrollBars.zone(x, y, w, h);
            zone("scroll:" + page, z[0], z[1], z[2], z[3], () -> bars.press(page, pressY));
        }
    }

    /** Текст с переносами; возвращает y под последней строкой. */
    private int wrap(String text, int x, int y, int width, int color, int limit) {
        // The -1 limit keeps trailing empty parts, so "a\n\nb" draws three lines and advances 30
        // px, and a trailing newline adds a blank line.
        for (String part : text.split("\n", -1)) {
            if (part.isEmpty()) { y += 10; continue; }
            for (Object o : field_146289_q.func_78271_c(part, width)) {
                // With a positive limit, drawing stops before a line whose 9 px would pass the
                // limit; the returned y then marks where drawing stopped.
                if (limit > 0 && y + 9 > limit) return y;
                field_146289_q.func_78276_b((String) o, x, y, color);
                y += 10;
            }
        }
        return y;
    }

    /* Данные выборки */

    private boolean isRead(State.Item it) {
        // A letter counts as read if the snapshot says so or if this window marked it, so the list
        // updates before the server's next snapshot.
        return it.read() || it.box == Proto.INBOX && readHere.contains(it.id);
    }

    /** Новые первыми, при равном времени - больший id. */
    private static List<State.Item> sorted(List<State.Item> list) {
        // Works on a copy, newest first; for equal times the larger id comes first, so letters
        // with ids 3 and 7 at the same time show as 7, 3.
        List<State.Item> out = new ArrayList<>(list);
        out.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Integer.compare(b.id, a.id));
        return out;
    }

    /** Видимые пользователю письма - тот же порядок, что в списке. */
    private List<State.Item> shown(State s) {
        return sorted(box == Proto.SENT ? s.sent : s.inbox);
    }

    /**
     * Counts unread letters in the inbox including local marks, so the tab count drops as soon as
     * a letter is opened.
     */
    private int unreadNow(State s) {
        int n = 0;
        for (State.Item it : s.inbox) if (!isRead(it)) n++;
        return n;
    }

    private void select(State.Item it) {
        if (it == null) {
            selected = 0;
            return;
        }
        // Choosing another letter drops any armed confirmation and resets the body scroll, so
        // "Точно удалить?" never carries over to a different letter.
        if (selected != it.id) {
            confirm = null;
            scroll.put(2, 0);
        }
        selected = it.id;
        // The first open of an unread inbox letter marks it locally, tells the server and lowers
        // the shared unread counter, which is never taken below 0.
        if (it.box == Proto.INBOX && !isRead(it)) {
            readHere.add(it.id);
            MailClient.markRead(it.id, true);
            MailClient.unread = Math.max(0, MailClient.unread - 1);
        }
    }

    /** Прокручивает список так, чтобы строка была видна. */
    private void scrollToRow(int index) {
        // Scrolls the least amount that makes the row fully visible. For example, row 10 has its
        // top at 220; with a visible height of 200 and offset 0 the offset becomes 220 + 22 - 200
        // = 42, and a row above the offset is moved to the top.
        if (index < 0) return;
        int s = scroll.getOrDefault(1, 0);
        int top = index * ROW_H;
        // The visible height is taken as bb - 16 - by and floored at one row.
        int visible = Math.max(ROW_H, (bb - 16) - by);
        if (top < s) scroll.put(1, top);
        else if (top + ROW_H > s + visible) scroll.put(1, top + ROW_H - visible);
    }

    /* Время */

    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm", Locale.ROOT);
    /**
     * All formats use Locale.ROOT with the default time zone; the seconds variants are chosen by
     * ClientConfig.showSeconds.
     */
    private static final SimpleDateFormat TIME_S = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
    private static final SimpleDateFormat DAY = new SimpleDateFormat("dd.MM", Locale.ROOT);
    private static final SimpleDateFormat DAY_Y = new SimpleDateFormat("dd.MM.yy", Locale.ROOT);
    private static final SimpleDateFormat FULL = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.ROOT);
    private static final SimpleDateFormat FULL_S = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss", Locale.ROOT);

    /** Сегодняшнее - временем, вчерашнее - "вчера", остальное - датой. */
    static String shortTime(long epochMillis) {
        // Zero or negative times print as an empty string.
        if (epochMillis <= 0) return "";
        Calendar now = Calendar.getInstance();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(epochMillis);
        Date d = new Date(epochMillis);
        // The same calendar day gives the time of day; the next check compares against the day
        // before today.
        if (now.get(Calendar.YEAR) == at.get(Calendar.YEAR)
            && now.get(Calendar.DAY_OF_YEAR) == at.get(Calendar.DAY_OF_YEAR))
            return (ClientConfig.showSeconds ? TIME_S : TIME).format(d);
        now.add(Calendar.DAY_OF_YEAR, -1);
        if (now.get(Calendar.YEAR) == at.get(Calendar.YEAR)
            && now.get(Calendar.DAY_OF_YEAR) == at.get(Calendar.DAY_OF_YEAR))
            return "вчера";
        // Otherwise a date, with the year only when the letter's year differs from the year of the
        // day before today.
        return (now.get(Calendar.YEAR) == at.get(Calendar.YEAR) ? DAY : DAY_Y).format(d);
    }

    static String fullTime(long epochMillis) {
        // Same empty result for times at or below zero as shortTime.
        return epochMillis <= 0 ? "" : (ClientConfig.showSeconds ? FULL_S : FULL).format(new Date(epochMillis));
    }

    /* Ui Отрисовка */

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        // Per frame: record the mouse, feed the scrollbars, clear every per-frame collection and
        // recompute the layout, since the screen size may have changed since the last frame.
        mouseX = mx;
        mouseY = my;
        bars.frame(my, Mouse.isButtonDown(0));
        zones.clear();
        visibleFields.clear();
        tooltip.clear();
        rowKeys.clear();
        // Reset each frame so the wheel acts only on a page the mouse is over in this frame.
        scrollPage = -1;
        layout();
        Ui.rect(0, 0, field_146294_l, field_146295_m, 0x90000000);
        Ui.rect(x0, y0, x0 + w, y0 + h, 0xF0141419);
        Ui.frame(x0, y0, x0 + w, y0 + h, 0xFF26262E);
        Ui.rect(x0, y0, x0 + w, y0 + 1, 0xFF34343F);

        State s = MailClient.state;
        // A snapshot of another version is treated like no snapshot for drawing, but it is still
        // passed to drawWaiting so the message can name the version mismatch.
        boolean ready = s != null && s.version == Proto.VERSION;
        drawHeader(ready ? s : null);

        if (!ready) {
            drawWaiting(s);
        } else if (!s.on() || !s.may(Proto.F_READ)) {
            wrap(s.note.isEmpty() ? "Почта недоступна." : s.note, x0 + 10, by + 8,
                w - 20, 0xFF8A8A96, 0);
        } else {
            drawList(s);
            Ui.rect(rx, by, rx + rw, bb, 0xFF18181F);
            Ui.frame(rx, by, rx + rw, bb, 0xFF24242C);
            if (compose) drawCompose(s);
            else drawLetter(s);
            // Drawn after the pane so the server message covers the buttons area.
            drawMessage();
        }

        // The tooltip is drawn last so it lies over everything; lighting is turned off after it.
        if (!tooltip.isEmpty()) {
            drawHoveringText(tooltip, mx, my, field_146289_q);
            GL11.glDisable(GL11.GL_LIGHTING);
        }

        debug(s);
    }

    private void drawHeader(State s) {
        Ui.icon(Ui.ENVELOPE, x0 + 7, y0 + 7, 0xFF5AA8FF);
        field_146289_q.func_78261_a("Почта", x0 + 20, y0 + 6, 0xFFFFFFFF);
        int tx = x0 + 20 + field_146289_q.func_78256_a("Почта") + 10;
        if (s != null && s.on() && s.may(Proto.F_READ)) {
            int n = unreadNow(s);
            // The inbox tab shows the live unread count from unreadNow, including letters marked
            // read in this window.
            String[] names = { "Входящие" + (n > 0 ? " (" + n + ")" : ""), "Отправленные" };
            for (int i = 0; i < names.length; i++) {
                int tw = field_146289_q.func_78256_a(names[i]) + 14;
                byte b = (byte) i;
                // The tab counts as active only outside compose, so while composing both tabs are
                // clickable and leave compose for that box.
                segment("box:" + i, tx, y0 + 4, tw, names[i], box == b && !compose, () -> {
                    // Saves the current box's selection before switching and restores the other
                    // box's, keeping one memory per box.
                    if (box == Proto.SENT) lastSent = selected;
                    else lastInbox = selected;
                    box = b;
                    selected = b == Proto.SENT ? lastSent : lastInbox;
                    compose = false;
                    confirm = null;
                    unfocus();
                });
                tx += tw + 2;
            }
            if (s.may(Proto.F_SEND)) {
                int bw = field_146289_q.func_78256_a("Написать") + 22;
                /* Не заезжаем на кнопки справки и закрытия. */
                int bx = Math.min(tx + 6, x0 + w - 32 - bw);
                boolean on = compose, hov = hover(bx, y0 + 4, bw, 13);
                Ui.rect(bx, y0 + 4, bx + bw, y0 + 17, on ? 0xFF26323F : hov ? 0xFF3A5F8A : 0xFF26323F);
                Ui.rect(bx, y0 + 16, bx + bw, y0 + 17, 0xFF7FE0A0);
                Ui.icon(Ui.PEN, bx + 4, y0 + 7, on ? 0xFF7FE0A0 : 0xFFFFFFFF);
                field_146289_q.func_78261_a("Написать", bx + 15, y0 + 7, 0xFFFFFFFF);
                // Called with an empty recipient, startCompose keeps any existing draft: it clears
                // nothing and sets the recipient only if it is empty.
                zone("compose", bx, y0 + 4, bw, 13, () -> startCompose("", "", ""));
            }
        }

        /* Справка: подсказка при наведении. */
        int hx = x0 + w - M - 24;
        // The help button opens nothing; hovering it fills the tooltip, and its empty zone only
        // stops clicks from passing through.
        boolean hov = hover(hx, y0 + 5, 11, 11);
        Ui.rect(hx, y0 + 5, hx + 11, y0 + 16, hov ? 0xFF3A5F8A : 0xFF26323F);
        Ui.frame(hx, y0 + 5, hx + 11, y0 + 16, hov ? 0xFFFFFFFF : 0xFF5AA8FF);
        field_146289_q.func_78276_b("?", hx + 3, y0 + 7, 0xFFFFFFFF);
        zone("help", hx, y0 + 5, 11, 11, () -> {});
        // Each help line is wrapped to 260 px before it goes into the tooltip.
        if (hov) for (String line : help(s))
            tooltip.addAll(field_146289_q.func_78271_c(line, 260));
        boolean hovX = hover(x0 + w - M - 10, y0 + 5, 10, 10);
        Ui.icon(Ui.CROSS, x0 + w - M - 8, y0 + 7, hovX ? 0xFFFFFFFF : 0xFF8A8A96);
        // The close button returns to the parent screen.
        zone("close", x0 + w - M - 10, y0 + 5, 10, 10, this::close);
        Ui.rect(x0 + 1, y0 + 20, x0 + w - 1, y0 + 21, 0xFF22222A);
    }

    /* Подсказка к интерфейсу. */
    private static List<String> help(State s) {
        // The Essentials line is added only when the snapshot carries the F_ESSENTIALS flag; with
        // no snapshot it is left out.
        List<String> out = new ArrayList<>();
        out.add("§lПочта");
        out.add("Письма игрокам - и тем, кого сейчас нет в игре: письмо ждёт в ящике, "
            + "пока его не прочтут.");
        out.add("§eКлик§f по письму - прочитать (оно станет прочитанным). §6Жёлтая полоска§f - новое письмо.");
        out.add("§eНаписать§f - новое письмо: кому (подсказки ников: §aв сети§f и бывшие на сервере), "
            + "тема, текст. §eEnter§f в тексте - новая строка, §eCtrl+Enter§f - отправить.");
        out.add("§eОтветить§f - письмо тому, кто прислал. §eУдалить§f - по второму клику.");
        out.add("О новом письме скажет карточка (§eY§f - открыть почту), число новых - на вкладке.");
        if (s != null && s.may(Proto.F_ESSENTIALS))
            out.add("§7Это та же почта, что /mail Essentials: /mail send, /mail read и /mail clear видят те же письма.");
        return out;
    }

    private void drawWaiting(State s) {
        String text;
        // A snapshot here means its version is not Proto.VERSION.
        if (s != null) text = "На сервере другая версия FineMail: обновите клиент через лаунчер.";
        else if (!MailClient.serverHas) text = "На этом сервере нет FineMail.";
        else if (System.currentTimeMillis() - openedAt > 5_000)
            text = "Сервер не ответил. Попробуйте открыть окно ещё раз.";
        else text = "Спрашиваем сервер...";
        // The cases are checked in order: a snapshot of another version, a server without the mod,
        // no answer 5 s after opening, and otherwise waiting.
        wrap(text, x0 + 10, by + 8, w - 20, 0xFF8A8A96, 0);
    }

    /** Список: свой клип, своя прокрутка, нижняя строка с итогом и массовым удалением. */
    private void drawList(State s) {
        // Shows the current box in the same order that step, deleteSelected and applyWanted use
        // for indexes.
        List<State.Item> items = shown(s);
        boolean inbox = box == Proto.INBOX;
        // The bottom 15 px are kept for the count and the mass-delete button.
        int listBottom = bb - 15;

        // A selection whose letter has vanished from the snapshot (deleted here or elsewhere) is
        // cleared, which sends the right pane back to its placeholder.
        if (selected != 0 && s.find(box, selected) == null) selected = 0;
        for (State.Item it : items) rowKeys.add(String.valueOf(it.id));

        if (items.isEmpty())
            field_146289_q.func_78276_b(inbox ? "Писем нет." : "Отправленных писем нет.",
                lx + 6, by + 6, 0xFF8A8A96);

        // Scroll page 1: every row is ROW_H high, so the content height is the number of items
        // times 22.
        scrolled(1, lx, by, lw, listBottom - by, top -> {
            int y = top;
            for (State.Item it : items) {
                row(it, y);
                y += ROW_H;
            }
            return y - top;
        });
        Ui.rect(lx, listBottom + 1, lx + lw, listBottom + 2, 0xFF22222A);

        // Read letters are counted in the inbox only; the delete button below shows only in the
        // inbox.
        int read = 0;
        for (State.Item it : s.inbox) if (isRead(it)) read++;
        // The inbox shows "N из" the server's inbox maximum; the sent box shows only its copy
        // count.
        String count = inbox ? items.size() + " из " + s.inboxMax : items.size() + " копий";
        field_146289_q.func_78276_b(count, lx + 2, listBottom + 4, 0xFF60606A);
        if (inbox && read > 0) {
            String label = asking("delread") ? "Удалить " + read + "?" : "Удалить прочитанные";
            // The button is narrowed to fit beside the count text, 8 px away from it.
            int bw = Math.min(lw - field_146289_q.func_78256_a(count) - 8,
                field_146289_q.func_78256_a(label) + 8);
            button("delread", lx + lw - bw, listBottom + 2, bw, 11, label,
                !MailClient.busy(), () -> {
                    if (confirmed("delread")) MailClient.deleteRead();
                }, 0xFFFF8A7A);
        }
    }

    private void row(State.Item it, int y) {
        // No row looks selected while composing, although the selection itself is kept.
        boolean sel = it.id == selected && !compose;
        // Hover and zone leave out the 3 px at the right edge of the column.
        boolean hov = hover(lx, y, lw - 3, ROW_H);
        boolean unread = it.box == Proto.INBOX && !isRead(it);
        if (sel) Ui.rect(lx, y, lx + lw - 3, y + ROW_H, 0x603A8DDE);
        else if (hov) Ui.rect(lx, y, lx + lw - 3, y + ROW_H, 0x20FFFFFF);
        /* Жёлтая полоска слева: непрочитанное. */
        if (unread) Ui.rect(lx, y + 2, lx + 2, y + ROW_H - 2, 0xFFFFD24D);
        Ui.rect(lx + M, y + ROW_H - 1, lx + lw - 6, y + ROW_H, 0x18FFFFFF);

        // The face size comes from the config, capped at 18 so it fits the 22 px row.
        int fs = Math.min(ClientConfig.faceSize, 18);
        int fy = y + (ROW_H - fs) / 2;
        if (it.server()) {
            Ui.rect(lx + 5, fy, lx + 5 + fs, fy + fs, 0xFF26323F);
            Ui.icon(Ui.GEAR, lx + 5 + (fs - 7) / 2, fy + (fs - 7) / 2, 0xFF5AA8FF);
        } else {
            Faces.draw(it.who, lx + 5, fy, fs);
        }

        int tx = lx + 5 + fs + 4;
        String when = shortTime(it.time);
        int ww = field_146289_q.func_78256_a(when);
        String who = it.server() ? "Сервер" : it.box == Proto.SENT ? "кому: " + it.who : it.who;
        // The name is trimmed to the space between the face and the time column, so long names
        // never cover the time.
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, who, lx + lw - 3 - 5 - ww - 4 - tx),
            tx, y + 2, unread ? 0xFFFFFFFF : sel ? 0xFFFFFFFF : 0xFFD8D8DE);
        field_146289_q.func_78276_b(when, lx + lw - 6 - ww, y + 2, unread ? 0xFFFFD24D : 0xFF60606A);
        String preview = it.preview();
        field_146289_q.func_78276_b(
            Ui.trim(field_146289_q, preview.isEmpty() ? "(без текста)" : preview, lx + lw - 3 - 5 - tx),
            tx, y + 12, unread ? 0xFFD8D8DE : 0xFF8A8A96);

        // Clicking a row while composing leaves compose in the current box, without returning to
        // backBox, and then selects the row.
        zone("row:" + it.id, lx, y, lw - 3, ROW_H, () -> {
            if (compose) {
                compose = false;
                unfocus();
            }
            select(it);
        });
        // The hover tooltip shows the full date, since the row only has the short form.
        if (hov) tooltip.add("§f" + (it.server() ? "Сервер" : it.who) + " §7" + fullTime(it.time));
    }

    /** Письмо: шапка, тема, тело с прокруткой, кнопки под ним. */
    private void drawLetter(State s) {
        // An id not found in the current box gives the placeholder, just as no selection does.
        State.Item it = selected == 0 ? null : s.find(box, selected);
        int x = rx + M + 2;
        int iw = rw - (M + 2) * 2;

        // The placeholder depends on whether the box is empty; the "Написать" hint appears only
        // with send permission.
        if (it == null) {
            List<State.Item> items = shown(s);
            String t = items.isEmpty()
                ? box == Proto.INBOX
                    ? "Писем пока нет. Когда кто-нибудь напишет вам, письмо появится здесь, "
                        + "даже если вас не было в игре."
                    : "Здесь будут копии писем, которые вы отправите."
                : "Выберите письмо слева.";
            int y = wrap(t, x, by + 8, iw, 0xFF8A8A96, 0);
            if (s.may(Proto.F_SEND))
                wrap("Новое письмо - кнопка \"Написать\" вверху.", x, y + 6, iw, 0xFF60606A, 0);
            return;
        }

        /* Открытое письмо отмечаем прочитанным, как при выборе в списке. */
        if (it.box == Proto.INBOX && !isRead(it)) select(it);

        // Header: a 24 px face or server icon, then the name and the full time.
        int y = by + M + 2;
        int fs = 24;
        if (it.server()) {
            Ui.rect(x, y, x + fs, y + fs, 0xFF26323F);
            Ui.icon(Ui.GEAR, x + (fs - 7) / 2, y + (fs - 7) / 2, 0xFF5AA8FF);
        } else {
            Faces.draw(it.who, x, y, fs);
        }
        int tx = x + fs + 6;
        String title = it.server() ? "Сервер" : it.box == Proto.SENT ? "Кому: " + it.who : it.who;
        field_146289_q.func_78261_a(Ui.trim(field_146289_q, title, rx + rw - M - 2 - tx), tx, y + 3, 0xFFFFFFFF);
        field_146289_q.func_78276_b(fullTime(it.time), tx, y + 14, 0xFF8A8A96);
        y += fs + 6;

        // The subject takes as many wrapped lines as it needs, and the body begins below it.
        String subject = it.subject().trim();
        if (!subject.isEmpty()) {
            y = wrap(subject, x, y, iw, 0xFFFFD24D, 0) + 2;
        }
        Ui.rect(x, y, x + iw, y + 1, 0xFF2C2C36);
        y += 4;

        // The buttons sit 17 px above the content bottom; the body fills what is left above them,
        // less a 4 px gap.
        int buttonsY = bb - 17;
        int bodyH = buttonsY - 4 - y;
        String body = it.body();
        // Scroll page 2 is the letter body; its height is the wrapped text plus 2 px, and an empty
        // body shows a grey placeholder.
        scrolled(2, x, y, iw, bodyH, top ->
            (wrap(body.isEmpty() ? "(без текста)" : body, x, top, iw - 4,
                body.isEmpty() ? 0xFF60606A : 0xFFD8D8DE, 0)) - top + 2);

        /* Действия. */
        int bx = x;
        boolean busy = MailClient.busy();
        // Inbox letters get reply and mark-unread; reply is offered only for letters from players,
        // and only with send permission.
        if (it.box == Proto.INBOX) {
            if (!it.server() && s.may(Proto.F_SEND)) {
                int bw = field_146289_q.func_78256_a("Ответить") + 16;
                button("reply", bx, buttonsY, bw, 14, "Ответить", true,
                    () -> reply(it), 0xFF5AA8FF);
                bx += bw + M;
            }
            int uw = field_146289_q.func_78256_a("Не прочитано") + 12;
            // Marking unread also clears the selection, because drawLetter marks an open unread
            // letter read again on the next frame.
            button("unread", bx, buttonsY, uw, 14, "Не прочитано", !busy,
                () -> {
                    readHere.remove(it.id);
                    MailClient.markRead(it.id, false);
                    MailClient.unread++;
                    selected = 0;
                }, 0xFF5AA8FF);
            bx += uw + M;
        } else if (s.may(Proto.F_SEND)) {
            int bw = field_146289_q.func_78256_a("Написать ещё") + 12;
            button("again", bx, buttonsY, bw, 14, "Написать ещё", true,
                () -> startCompose(it.who, "", ""), 0xFF5AA8FF);
            bx += bw + M;
        }
        // The key holds both box and id, so an armed delete belongs to one letter only; the Delete
        // key uses the same key, so the button label follows it.
        String key = "delete:" + it.box + ":" + it.id;
        String label = asking(key) ? "Точно удалить?" : "Удалить";
        // The width is always that of the longer label, so the button does not move when it
        // changes to the confirm text.
        int dw = field_146289_q.func_78256_a("Точно удалить?") + 12;
        button("delete", rx + rw - M - 2 - dw, buttonsY, dw, 14, label,
            !busy, () -> {
                if (confirmed(key)) deleteSelected(it);
            }, 0xFFFF8A7A);
    }

    /** Сначала выбираем соседнюю строку, потом удаляем. */
    private void deleteSelected(State.Item it) {
        // Picks the row below the deleted one, else the row above, else nothing: with rows A, B,
        // C, deleting C selects B. The selection is set before the request, so the next snapshot
        // finds a valid letter.
        State s = MailClient.state;
        if (s != null) {
            List<State.Item> items = shown(s);
            int i = items.indexOf(it);
            State.Item next = i + 1 < items.size() ? items.get(i + 1) : i > 0 ? items.get(i - 1) : null;
            selected = next == null ? 0 : next.id;
        }
        MailClient.delete(it.box, it.id);
    }

    private void reply(State.Item it) {
        /* Без темы берём начало текста. */
        String subject = it.subject().trim();
        // With no subject the preview text is used, and "Re: " is added unless the text already
        // starts with "re:" in any case.
        if (subject.isEmpty()) subject = it.preview();
        if (!subject.isEmpty() && !subject.toLowerCase(Locale.ROOT).startsWith("re:"))
            subject = "Re: " + subject;
        // Capped at 60 characters: a 75-character subject becomes its first 57 characters plus
        // "...".
        if (subject.length() > 60) subject = subject.substring(0, 57) + "...";
        // The title names the recipient; startCompose keeps an existing draft when it is for the
        // same person.
        startCompose(it.who, subject, "Ответ игроку " + it.who);
    }

    /** Новое письмо поверх списка. Черновик тому же адресату не затирается. */
    private void startCompose(String to, String subject, String title) {
        // The return point is saved only when entering compose, so replying from within compose
        // keeps the original view to return to.
        if (!compose) {
            backBox = box;
            backSelected = selected;
        }
        // Fields are touched only when entering compose or when a recipient is given; the
        // "Написать" button while composing changes nothing.
        boolean fresh = !compose || !to.isEmpty();
        compose = true;
        confirm = null;
        composeTitle = title;
        if (fresh) {
            // A different recipient (compared without case or surrounding spaces) empties the text
            // and subject; the same recipient keeps the draft.
            if (!to.isEmpty() && !to.equalsIgnoreCase(toField.func_146179_b().trim())) {
                area.setText("");
                subjectField.func_146180_a("");
            }
            // The recipient is set when given, or when the field is empty.
            if (!to.isEmpty() || toField.func_146179_b().isEmpty()) toField.func_146180_a(to);
            if (!subject.isEmpty()) subjectField.func_146180_a(subject);
        }
        unfocus();
        // Focus goes to the recipient if it is empty, otherwise to the text.
        if (toField.func_146179_b().isEmpty()) toField.func_146195_b(true);
        else area.setFocused(true);
        // Suggestions are allowed to show again and the nickname list is refreshed when it is
        // older than 30 s.
        hintsClosed = false;
        if (System.currentTimeMillis() - MailClient.namesAt > 30_000)
            MailClient.ask(true);
    }

    private void drawCompose(State s) {
        int x = rx + M + 2;
        int iw = rw - (M + 2) * 2;
        int y = by + 5;

        String title = composeTitle.isEmpty() ? "Новое письмо" : composeTitle;
        field_146289_q.func_78261_a(Ui.trim(field_146289_q, title, iw - 12), x, y, 0xFFFFFFFF);
        // The cross leaves compose but keeps the fields, so the draft survives.
        boolean hovX = hover(rx + rw - 14, y - 1, 10, 10);
        Ui.icon(Ui.CROSS, rx + rw - 12, y + 1, hovX ? 0xFFFFFFFF : 0xFF8A8A96);
        zone("compose-close", rx + rw - 14, y - 1, 10, 10, this::leaveCompose);
        y += 14;

        field_146289_q.func_78276_b("Кому:", x, y + 2, 0xFF8A8A96);
        textField("to", toField, x + LABEL_W, y, "ник игрока");
        int toY = y;
        y += 16;
        // The subject row exists only when the server allows subjects; otherwise the text area
        // moves up 16 px.
        if (s.subjectMax > 0) {
            field_146289_q.func_78276_b("Тема:", x, y + 2, 0xFF8A8A96);
            textField("subject", subjectField, x + LABEL_W, y, "не обязательно");
            y += 16;
        }

        int buttonsY = bb - 17;
        area.x = x;
        area.y = y;
        area.w = iw;
        // The text area fills the space down to the buttons but is never lower than 24 px.
        area.h = Math.max(24, buttonsY - 4 - y);
        area.draw(mouseX, mouseY);
        // Covers the text area so clicks there do not fall through to zones beneath.
        zone("field:text", area.x, area.y, area.w, area.h, () -> {});

        /* Счётчик - по лимитам из снэпшота. */
        int len = area.text().length();
        // Length against the snapshot limit, with lines shown only once there are two or more; the
        // counter turns to the accent colour at the limit.
        String counter = len + "/" + area.maxLength
            + (area.lineCount() > 1 ? ", строк " + area.lineCount() + "/" + area.maxLines : "");
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, counter, iw / 2 - 4), x, buttonsY + 3,
            len >= area.maxLength ? 0xFFFF8A7A : 0xFF60606A);

        int wait = s.waitNow();
        boolean muted = s.may(Proto.F_MUTED);
        // A letter counts as empty only when both text and subject are blank, so a letter with
        // only a subject can be sent.
        boolean empty = area.text().trim().isEmpty() && subjectField.func_146179_b().trim().isEmpty();
        // Sending needs no mute, no waiting time, no send in flight, a non-blank recipient and a
        // non-empty letter.
        boolean can = !muted && wait == 0 && sending == 0
            && !toField.func_146179_b().trim().isEmpty() && !empty;
        // The label shows the first reason that applies: muted, sending, waiting time in seconds,
        // otherwise "Отправить".
        String label = muted ? "Вы заглушены" : sending != 0 ? "Отправляем..."
            : wait > 0 ? "Через " + wait + " с" : "Отправить";
        // At least as wide as "Отправляем...", so the button keeps its size when the label
        // changes.
        int sw = Math.max(field_146289_q.func_78256_a("Отправляем...") + 12,
            field_146289_q.func_78256_a(label) + 12);
        int cw = field_146289_q.func_78256_a("Отмена") + 12;

        /* Отмена сбрасывает черновик - по второму клику, если текст не пустой. */
        boolean draft = !area.text().trim().isEmpty();
        // A non-blank text needs the confirming click before the draft is thrown away; with a
        // blank text one click closes. Either way the fields are emptied and compose is left.
        button("cancel", rx + rw - M - 2 - cw, buttonsY, cw, 14,
            asking("cancel") ? "Точно?" : "Отмена", true, () -> {
                if (!draft || confirmed("cancel")) {
                    toField.func_146180_a("");
                    subjectField.func_146180_a("");
                    area.setText("");
                    leaveCompose();
                }
            }, 0xFFFF8A7A);
        if (hover(rx + rw - M - 2 - cw, buttonsY, cw, 14)) {
            tooltip.add(draft ? "Выбросить черновик (второй клик)" : "Закрыть без письма");
            tooltip.add("§7Крестик вверху - закрыть, черновик останется.");
        }
        // Send sits 4 px left of Cancel and is disabled whenever the conditions above are not all
        // met.
        button("send", rx + rw - M - 2 - cw - 4 - sw, buttonsY, sw, 14, label, can, this::send,
            0xFF7FE0A0);
        if (hover(rx + rw - M - 2 - cw - 4 - sw, buttonsY, sw, 14)) {
            if (muted) tooltip.add("Essentials заглушил вас: письма писать нельзя.");
            else if (wait > 0) tooltip.add("Между письмами - пауза " + s.gapSeconds + " с.");
            else tooltip.add("Отправить (Ctrl+Enter)");
        }

        // Suggestions are drawn last, right under the recipient field, so they cover the subject
        // and text area and their zones come last.
        drawHints(x + LABEL_W, toY + 12, iw - LABEL_W);
    }

    /**
     * The fields are left as they are, so leaving compose this way keeps the draft for the next
     * startCompose.
     */
    private void leaveCompose() {
        compose = false;
        composeTitle = "";
        unfocus();
        box = backBox;
        selected = backSelected;
    }

    private void send() {
        State s = MailClient.state;
        // Ignored without a snapshot, during a send in flight, or while MailClient reports busy.
        if (s == null || sending != 0 || MailClient.busy()) return;
        String to = toField.func_146179_b().trim();
        // A blank recipient sends nothing and puts the focus on the recipient field.
        if (to.isEmpty()) {
            toField.func_146195_b(true);
            return;
        }
        sending = RANDOM.nextLong();
        if (sending == 0) sending = 1;
        // The subject is trimmed but the body is sent as typed; sending stays non-zero until
        // result() sees this nonce.
        MailClient.sendLetter(sending, to, subjectField.func_146179_b().trim(), area.text());
    }

    /* Подсказки ников */

    private void updateHints() {
        // The typed prefix is compared in lower case; nothing is suggested while the field is
        // unfocused or the list has been closed.
        String prefix = toField.func_146179_b().trim().toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if (!toField.func_146206_l() || hintsClosed) {
            hints = out;
            return;
        }
        List<String> on = MailClient.online;
        List<String> known = MailClient.known;
        /* Сначала совпадения по началу ника, потом по подстроке; "в сети" раньше остальных. */
        for (int pass = 0; pass < 2 && out.size() < 40; pass++)
            for (List<String> list : Arrays.asList(on, known))
                for (String n : list) {
                    String l = n.toLowerCase(Locale.ROOT);
                    // Pass 0 takes names starting with the prefix (with an empty prefix, every
                    // name); pass 1 takes names that only contain it. Online names come before
                    // known ones in each pass, a name in both lists appears once, and the list
                    // stops at 40.
                    boolean match = pass == 0 ? l.startsWith(prefix)
                        : !l.startsWith(prefix) && !prefix.isEmpty() && l.contains(prefix);
                    if (match && !out.contains(n)) out.add(n);
                    if (out.size() >= 40) break;
                }
        // With nothing typed only online players are offered, so known offline names show up only
        // once typing starts.
        if (prefix.isEmpty()) out.retainAll(on);
        /* Уже набранное полностью подсказками не мучаем. */
        if (out.size() == 1 && out.get(0).equalsIgnoreCase(prefix)) out.clear();
        // The highlight goes back to the top whenever the list changes.
        if (!out.equals(hints)) hintIndex = 0;
        hints = out;
    }

    private void drawHints(int x, int y, int width) {
        updateHints();
        if (hints.isEmpty()) return;
        // At most HINTS rows; the index is clamped, since the list may have shrunk since the last
        // key press.
        int n = Math.min(HINTS, hints.size());
        hintIndex = Math.max(0, Math.min(hintIndex, hints.size() - 1));
        // The window scrolls so the highlight is its last row. For example, with 10 names, HINTS 6
        // and highlight 8, first = min(3, 4) = 3, showing names 3 to 8.
        int first = Math.max(0, Math.min(hintIndex - n + 1, hints.size() - n));

        /* Поверх остального. */
        GL11.glPushMatrix();
        // Moving forward in depth draws the list over the text area and other widgets.
        GL11.glTranslatef(0, 0, 200);
        int hh = n * 11 + 2;
        Ui.rect(x, y, x + width, y + hh, 0xFF101016);
        Ui.frame(x, y, x + width, y + hh, 0xFF44444F);
        List<String> on = MailClient.online;
        for (int i = 0; i < n; i++) {
            String name = hints.get(first + i);
            int ry = y + 1 + i * 11;
            boolean cur = first + i == hintIndex;
            boolean hov = Ui.in(mouseX, mouseY, x, ry, width, 11);
            if (cur || hov)
                Ui.rect(x + 1, ry, x + width - 1, ry + 11, cur ? 0xFF2F5F96 : 0x30FFFFFF);
            Faces.draw(name, x + 3, ry + 1, 9);
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, name, width - 60), x + 15, ry + 2, 0xFFFFFFFF);
            // Names from the online list get an "в сети" label on the right.
            if (on.contains(name)) {
                String t = "в сети";
                field_146289_q.func_78276_b(t, x + width - 4 - field_146289_q.func_78256_a(t),
                    ry + 2, 0xFF7FE0A0);
            }
            // The absolute index is captured, so a click picks the right name even when the window
            // is scrolled.
            int index = first + i;
            zone("hint:" + name, x, ry, width, 11, () -> pickHint(index));
        }
        // Shows how many more names are hidden below the window.
        if (hints.size() > n)
            field_146289_q.func_78276_b("+" + (hints.size() - n), x + width - 24, y + hh - 9, 0xFF60606A);
        GL11.glPopMatrix();
    }

    private void pickHint(int index) {
        // An index outside the current list does nothing.
        if (index < 0 || index >= hints.size()) return;
        toField.func_146180_a(hints.get(index));
        toField.func_146202_e();
        // After a pick the list closes and focus moves to the subject if it is empty and subjects
        // are allowed, otherwise to the text.
        hintsClosed = true;
        toField.func_146195_b(false);
        if (subjectField.func_146179_b().isEmpty() && MailClient.state != null && MailClient.state.subjectMax > 0)
            subjectField.func_146195_b(true);
        else area.setFocused(true);
    }

    /* Сообщение сервера над кнопками. */

    private void drawMessage() {
        long age = System.currentTimeMillis() - MailClient.messageAt;
        // Server messages show for 7 s after MailClient.messageAt and then disappear without any
        // clearing.
        if (MailClient.message.isEmpty() || age > 7_000) return;
        List<?> lines = field_146289_q.func_78271_c(MailClient.message, rw - 16);
        int mh = lines.size() * 10 + 6;
        // Placed just above the buttons row, growing upward with the number of wrapped lines.
        int y = bb - 19 - mh - 2;
        // The colour shows whether the server reported success.
        int color = MailClient.messageOk ? 0xFF7FE0A0 : 0xFFFF8A7A;
        Ui.rect(rx + M, y, rx + rw - M, y + mh, 0xF0101016);
        Ui.rect(rx + M, y, rx + M + 2, y + mh, color);
        int ty = y + 3;
        for (Object o : lines) {
            field_146289_q.func_78276_b((String) o, rx + M + 6, ty, color);
            ty += 10;
        }
    }

    /* Клавиатура */

    @Override
    protected void func_73869_a(char c, int key) {
        // Keys go to the focused input first: the text area, then the recipient, then the subject;
        // only unfocused keys reach the window shortcuts below.
        if (compose && area.focused()) {
            // The text area's return value decides: 2 means send, any other non-zero value means
            // the key was used, and 0 lets Escape and Tab through.
            int r = area.keyTyped(c, key);
            if (r == 2) { send(); return; }
            if (r != 0) return;
            if (key == Keyboard.KEY_ESCAPE) { area.setFocused(false); return; }
            if (key == Keyboard.KEY_TAB) {
                area.setFocused(false);
                toField.func_146195_b(true);
                hintsClosed = false;
                return;
            }
            return;
        }
        if (compose && toField.func_146206_l()) {
            // The list is refreshed first so Escape, the arrows and Enter act on what is shown
            // now.
            updateHints();
            if (key == Keyboard.KEY_ESCAPE) {
                // The first Escape hides the suggestions; the second one unfocuses the field.
                if (!hints.isEmpty()) hintsClosed = true;
                else toField.func_146195_b(false);
                return;
            }
            // The arrows move the highlight within the list and stop at both ends.
            if ((key == Keyboard.KEY_DOWN || key == Keyboard.KEY_UP) && !hints.isEmpty()) {
                hintIndex = Math.max(0, Math.min(hints.size() - 1,
                    hintIndex + (key == Keyboard.KEY_DOWN ? 1 : -1)));
                return;
            }
            // Enter or Tab picks the highlighted name; with no suggestions they move on to the
            // subject or the text, as pickHint does.
            if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER || key == Keyboard.KEY_TAB) {
                if (!hints.isEmpty()) pickHint(hintIndex);
                else {
                    toField.func_146195_b(false);
                    if (readyState() != null && readyState().subjectMax > 0) subjectField.func_146195_b(true);
                    else area.setFocused(true);
                }
                return;
            }
            // Any other key edits the recipient and lets the suggestions show again.
            toField.func_146201_a(c, key);
            hintsClosed = false;
            return;
        }
        if (compose && subjectField.func_146206_l()) {
            if (key == Keyboard.KEY_ESCAPE) { subjectField.func_146195_b(false); return; }
            // Enter or Tab in the subject moves to the text, and with Ctrl held it sends.
            if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER || key == Keyboard.KEY_TAB) {
                /* Ctrl+Enter в теме - отправить. */
                if (func_146271_m()) { send(); return; }
                subjectField.func_146195_b(false);
                area.setFocused(true);
                return;
            }
            subjectField.func_146201_a(c, key);
            return;
        }

        // Key-less events, such as typed characters without a key code, are ignored once no field
        // is focused.
        if (key == Keyboard.KEY_NONE) return;
        // Escape first leaves compose and closes the window only from the list view.
        if (key == Keyboard.KEY_ESCAPE) {
            if (compose) leaveCompose();
            else close();
            return;
        }
        if (compose && (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) && func_146271_m()) {
            send();
            return;
        }
        if (!compose && (key == Keyboard.KEY_UP || key == Keyboard.KEY_DOWN)) {
            step(key == Keyboard.KEY_UP ? -1 : 1);
            return;
        }
        // Delete in the list uses the same confirm key as the delete button, so it needs two
        // presses within 4 s and the button shows the confirm label in between.
        if (!compose && key == Keyboard.KEY_DELETE && selected != 0 && readyState() != null) {
            State.Item it = readyState().find(box, selected);
            if (it != null && confirmed("delete:" + it.box + ":" + it.id)) deleteSelected(it);
            return;
        }
        // Ctrl+N starts a new letter when sending is allowed.
        if (key == Keyboard.KEY_N && func_146271_m() && readyState() != null && readyState().may(Proto.F_SEND)) {
            startCompose("", "", "");
            return;
        }

        /* Клавиша инвентаря или открытия почты закрывает окно. */
        if (key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()
            || ClientProxy.OPEN.func_151463_i() != Keyboard.KEY_NONE
                && key == ClientProxy.OPEN.func_151463_i()) {
            // The inventory key, or the mail key when one is bound, closes the window; the
            // KEY_NONE check stops an unbound mail key from matching.
            close();
        }
    }

    /**
     * Null for a missing snapshot or one of another version, the same test the drawing code uses.
     */
    private static State readyState() {
        State s = MailClient.state;
        return s == null || s.version != Proto.VERSION ? null : s;
    }

    /** Стрелки: выбор письма в списке. */
    private void step(int d) {
        // Moves the selection by d within the sorted list and scrolls it into view.
        State s = readyState();
        if (s == null) return;
        List<State.Item> items = shown(s);
        if (items.isEmpty()) return;
        int i = -1;
        for (int k = 0; k < items.size(); k++) if (items.get(k).id == selected) i = k;
        // With no current selection the first row is chosen whatever the direction; otherwise the
        // index is clamped, so Up on row 0 stays on row 0.
        int next = Math.max(0, Math.min(items.size() - 1, i < 0 ? 0 : i + d));
        select(items.get(next));
        scrollToRow(next);
    }

    /**
     * Describes the last click for the debug dump only.
     */
    private String lastClickInfo = "";

    /* Мышь и колёсико */

    @Override
    protected void func_73864_a(int x, int y, int button) {
        // Suggestion zones are checked before the fields and the text area get the click, so
        // picking a name cannot first move focus into the area beneath the list.
        pressY = y;
        /* Подсказки рисуются поверх остального - их зоны и в приоритете. */
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (z.name.startsWith("hint:") && Ui.in(x, y, z.x, z.y, z.w, z.h)) {
                lastClickInfo = x + " " + y + " " + button + " " + z.name;
                if (button == 0) z.action.run();
                return;
            }
        }
        // Every visible field gets the click, which sets or clears its focus; a click in the text
        // area takes focus from both fields.
        for (GuiTextField f : visibleFields) f.func_146192_a(x, y, button);
        if (compose) {
            if (area.mouseClicked(x, y, button)) {
                toField.func_146195_b(false);
                subjectField.func_146195_b(false);
            }
            // Clicking back into the recipient lets the suggestions show again.
            if (toField.func_146206_l()) hintsClosed = false;
        }

        /* Последнее нарисованное сверху - ему и клик. */
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (Ui.in(x, y, z.x, z.y, z.w, z.h)) {
                lastClickInfo = x + " " + y + " " + button + " " + z.name + " " + z.x + " " + z.y + " " + z.w + " " + z.h;
                // Only the left button runs an action, but the topmost zone under the cursor takes
                // the click whatever the button.
                if (button == 0) z.action.run();
                return;
            }
        }
        lastClickInfo = x + " " + y + " " + button + " none";
    }

    @Override
    protected void func_146273_a(int x, int y, int button, long time) {
        // A scrollbar drag takes the motion first; otherwise, while composing, it extends the text
        // area selection.
        if (button == 0 && bars.drag(y)) return;
        if (compose && button == 0) area.drag(x, y);
    }

    @Override
    protected void func_146286_b(int x, int y, int which) {
        super.func_146286_b(x, y, which);
        // The left button release ends both a scrollbar drag and a text selection drag.
        if (which == 0) bars.release();
        if (which == 0 && area != null) area.release();
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) return;
        /* Колесо в тексте - не прокрутка окна. */
        if (compose && area.inside(mouseX, mouseY)) {
            area.scrollBy(wheel > 0 ? -3 : 3);
            return;
        }
        // Otherwise it scrolls the page under the mouse from the last frame by 24 px, one list
        // row, clamped to 0..scrollMax.
        if (scrollPage < 0) return;
        int s = scroll.getOrDefault(scrollPage, 0) + (wheel > 0 ? -24 : 24);
        scroll.put(scrollPage, Math.max(0, Math.min(scrollMax, s)));
    }

    /* Отладочный дамп состояния окна в файл. */

    private static final String DEBUG = MailClient.DEBUG;
    private long debugAt;

    private void debug(State s) {
        if (DEBUG == null) return;
        long now = System.currentTimeMillis();
        // Written at most every 250 ms to keep file writes out of most frames.
        if (now - debugAt < 250) return;
        debugAt = now;

        StringBuilder sb = new StringBuilder();
        sb.append("window ").append(x0).append(' ').append(y0).append(' ').append(w).append(' ')
            .append(h).append(" scale ")
            .append(new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d).func_78325_e())
            .append(" gui ").append(field_146294_l).append('x').append(field_146295_m).append('\n');
        sb.append("view box ").append(box).append(" selected ").append(selected)
            .append(" compose ").append(compose).append(" title ").append(composeTitle.replace(' ', '_'))
            .append(" sending ").append(sending).append(" faces ").append(Faces.source()).append('\n');
        sb.append("click ").append(lastClickInfo).append(" confirm ").append(confirm).append('\n');
        sb.append("message ").append(MailClient.messageOk ? "ok " : "no ")
            .append(MailClient.message.replace('\n', '|')).append('\n');
        sb.append(MailClient.debugLine());
        // The snapshot part is written only for a snapshot of the matching version; newlines in
        // texts become '|' so each record stays on one line.
        if (s != null && s.version == Proto.VERSION) {
            sb.append("state flags ").append(s.flags).append(" me ").append(s.me)
                .append(" wait ").append(s.waitNow()).append(" limits ").append(s.subjectMax)
                .append(' ').append(s.textMax).append(' ').append(s.linesMax).append(' ')
                .append(s.inboxMax).append(" note ").append(s.note.replace(' ', '_')).append('\n');
            for (State.Item it : s.inbox)
                sb.append("in ").append(it.id).append(' ').append(it.who).append(' ')
                    .append(it.flags).append(' ').append(it.time).append(' ')
                    .append(it.text.replace('\n', '|')).append('\n');
            for (State.Item it : s.sent)
                sb.append("sent ").append(it.id).append(' ').append(it.who).append(' ')
                    .append(it.flags).append(' ').append(it.time).append(' ')
                    .append(it.text.replace('\n', '|')).append('\n');
        }
        // The focus is reported as the first focused input found, checked in the order recipient,
        // subject, text.
        sb.append("fields to=").append(toField.func_146179_b())
            .append("|subject=").append(subjectField.func_146179_b())
            .append("|focus=").append(toField.func_146206_l() ? "to"
                : subjectField.func_146206_l() ? "subject" : area.focused() ? "text" : "-")
            .append("|holder=").append(areaHolder.func_146206_l()).append('\n');
        sb.append("text ").append(area.text().replace('\n', '|')).append('\n');
        sb.append("hints ").append(String.join(",", hints)).append('\n');
        bars.debug(sb);
        area.debug(sb);

        /* Центр зоны, а не её угол. */
        for (Zone z : zones)
            sb.append("zone ").append(z.name.replace(' ', '_')).append(' ')
                .append(z.x + z.w / 2).append(' ').append(z.y + z.h / 2).append('\n');

        // The whole file is replaced on each write, and write errors are ignored so the dump
        // cannot disturb the window.
        try {
            Files.write(new File(DEBUG).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }
}
