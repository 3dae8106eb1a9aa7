/*
 * Draws and drives a client-side cart screen over a parent screen, listing the groups held in
 * CartClient's static state and letting the player take all of a group, one item, a typed money
 * amount, or everything at once. The constructor sends the list request. Each frame, drawScreen
 * re-asks the balance or the list on timers, eases the window in, and once the animation passes
 * 0.6 shows one of four states: error, waiting, empty, or the list with bottom buttons and a
 * result toast. Mouse and key handlers convert screen coordinates back into the unscaled window
 * space the layout uses, then route to takeAll, takeOne, takeTyped or takeEverything. Those
 * methods check permission and pending state before calling CartClient.get or CartClient.all.
 * selected indexes CartClient.groups and is clamped in chosen() because the list can change
 * between frames.
 */
package su.fm.finecart.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import su.fm.finecart.client.CartClient.GroupView;
import su.fm.finecart.net.Protocol;
import su.fm.finecart.server.CartServer;
import su.fm.finelib.client.ScrollBar;

/**
 * Layout fields x0, y0, w and h are set in the init method and read by every draw and hit-test
 * helper, so drawing and clicking agree only while both go through the same rectangle helpers.
 */
public final class GuiCart extends GuiScreen {
    /**
     * Height of one list row in pixels; also the scroll step for the wheel and the divisor that
     * turns a click offset into a row index.
     */
    private static final int ROW = 22;
    /**
     * ARGB colours; the top byte is the alpha that alpha() scales during the opening animation.
     */
    private static final int PANEL = 0xf0101418;
    private static final int PANEL_LINE = 0x30ffffff;
    private static final int HEADER = 0xff181e24;
    private static final int ACCENT = 0xff5fd3c8;
    private static final int GOLD = 0xffe8c35a;
    private static final int GOOD = 0xff7be08a;
    private static final int BAD = 0xffff8a7a;
    private static final int TEXT = 0xffe8ecef;
    private static final int DIM = 0xff9aa3ab;
    private static final int LOCKED = 0xff8a8f96;
    /**
     * Times in milliseconds: OPEN_MS is the open animation, NO_ANSWER_MS how long the loading text
     * shows before the no-answer message, TOAST_MS the toast lifetime, PENDING_MAX_MS the age at
     * which a pending request stops blocking, and DEBOUNCE_MS the lockout after a result.
     */
    private static final long OPEN_MS = 160;
    private static final long NO_ANSWER_MS = 2500;
    private static final long TOAST_MS = 4500;
    private static final long PENDING_MAX_MS = 8000;
    private static final long DEBOUNCE_MS = 400;

    /**
     * Screen restored by close().
     */
    private final GuiScreen parent;
    private final long openedAt = System.currentTimeMillis();
    /**
     * Index into CartClient.groups; chosen() clamps it into range, while clicks and arrow keys set
     * it directly.
     */
    private int selected;
    private final ScrollBar bar = new ScrollBar(ROW);
    /**
     * Scroll offset actually drawn, in pixels; it chases bar.value, the target offset, for smooth
     * scrolling.
     */
    private float scrollShown;
    /**
     * Per-row hover fade from 0 to 1; it is reallocated whenever the group count changes, which
     * resets every fade.
     */
    private float[] hover = new float[0];
    private long lastFrame = System.currentTimeMillis();
    /**
     * Time of the last balance-refresh check; it starts at 0, so the first frame with a list
     * already counts as due.
     */
    private long balanceAt;

    /**
     * Window rectangle in unscaled GUI coordinates, computed by the init method.
     */
    private int x0;
    private int y0;
    private int w;
    private int h;
    /**
     * Current open-animation scale, kept so windowX, windowY and scissor can apply or undo the
     * same transform outside drawScreen.
     */
    private float drawScale = 1f;
    /**
     * Raw mouse position from the last mouse event, converted to GUI coordinates; only the waiting
     * screen's button hover reads it.
     */
    private int lastMouseX;
    private int lastMouseY;
    /**
     * Row under the cursor as of the last list draw, -1 for none; tipSince records when that row
     * last changed.
     */
    private int tipRow = -1;
    private long tipSince;
    /**
     * Money amount input; it is recreated on every init call but keeps its text.
     */
    private GuiTextField amountField;

    /**
     * Sends the list request on construction; until CartClient.listedAt becomes nonzero the screen
     * shows the waiting state.
     */
    public GuiCart(GuiScreen parent) {
        this.parent = parent;
        CartClient.ask();
    }

    /**
     * Returns a new array {x, y, width, height} of the window in unscaled GUI coordinates.
     */
    public int[] bounds() {
        return new int[] { x0, y0, w, h };
    }

    /**
     * Returning false keeps the game running behind this screen in single player.
     */
    @Override
    public boolean func_73868_f() {
        return false;
    }

    /**
     * Runs on open and on every resize: the window is at most 380x250 with an 8-pixel margin per
     * side and is centred. For example, a 427x240 GUI gives w=380, h=224, x0=23, y0=8.
     */
    @Override
    public void func_73866_w_() {
        // Key repeat lets held Backspace or digits repeat in the amount field; it is switched off
        // again when the screen closes.
        Keyboard.enableRepeatEvents(true);
        w = Math.min(380, field_146294_l - 16);
        h = Math.min(250, field_146295_m - 16);
        x0 = (field_146294_l - w) / 2;
        y0 = (field_146295_m - h) / 2;
        // Введённый текст переживает пересоздание поля (например, при ресайзе).
        String kept = "";
        if (amountField != null) {
            kept = amountField.func_146179_b();
            amountField.func_146195_b(false);
        }
        // The field width comes from moneyButtons(), which reads the w and x0 values set just
        // above, so this must stay after the layout lines; its position is placed at 0,0 here and
        // set each frame in drawBottom.
        amountField = new GuiTextField(field_146289_q, 0, 0, moneyButtons()[2][2], 12);
        // At most 10 characters, which is the digit count of the largest int.
        amountField.func_146203_f(10);
        amountField.func_146180_a(kept);
    }

    /**
     * Undoes the init state: key repeat off, any scrollbar drag ended, the field unfocused.
     */
    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        bar.stop();
        if (amountField != null) amountField.func_146195_b(false);
    }

    @Override
    public void func_73876_c() {
        // Advances the field's cursor blink once per tick.
        if (amountField != null) amountField.func_146178_a();
    }

    /**
     * True when a money group outside the rewards is selected and the field exists, which is when
     * the amount field and the money buttons replace the normal bottom buttons. Checking listedAt
     * first avoids calling chosen() before any list has arrived.
     */
    private boolean moneyChosen() {
        GroupView g = CartClient.listedAt == 0 ? null : chosen();
        return g != null && g.kind == Protocol.MONEY && !g.inRewards && amountField != null;
    }

    /**
     * Parses the field text into the amount to request, clamped to 0..moneyCap(g) and to int
     * range; empty or unparsable text gives 0. Example: text 500 with a cap of 300 gives 300.
     */
    private int typedAmount(GroupView g) {
        String t = amountField == null ? "" : amountField.func_146179_b();
        if (t.isEmpty()) return 0;
        try {
            long v = Long.parseLong(t);
            // Поле не даёт ввести больше доступного, но кап страхует от переполнения int.
            return (int) Math.max(0, Math.min(Math.min(v, g == null ? v : moneyCap(g)), Integer.MAX_VALUE));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Сколько можно взять сейчас: вся сумма, а при лимите - не больше остатка.
    static long moneyCap(GroupView g) {
        long cap = g.total;
        // A limit of 0 or less means no daily limit, and moneyLeft is then ignored. Example: total
        // 1200, limit 1000, 250 left gives a cap of 250.
        if (CartClient.moneyLimit > 0) {
            cap = Math.min(cap, CartClient.moneyLeft);
        }
        // Clamped so a negative remaining amount never yields a negative cap.
        return Math.max(0, cap);
    }

    // Лимит есть, и сегодня он исчерпан.
    static boolean limitReached(GroupView g) {
        // False for null and for non-money groups, so callers can pass any group.
        return g != null && g.kind == Protocol.MONEY && CartClient.moneyLimit > 0 && CartClient.moneyLeft <= 0;
    }

    // Сколько осталось до сброса лимита, с округлением вверх до минуты.
    static String untilReset() {
        // A reset time already in the past counts as zero.
        long ms = Math.max(0, CartClient.limitResetAt - System.currentTimeMillis());
        // Rounds up to whole minutes: 61 000 ms gives 2 minutes, and 0 ms gives 0, which is shown
        // as the "less than a minute" text. 125 minutes splits into 2 hours and 5 minutes.
        long minutes = (ms + 59_999) / 60_000;
        long h = minutes / 60;
        long m = minutes % 60;
        if (h > 0) {
            return m > 0 ? (h + " ч " + m + " мин") : h + " ч";
        }
        return m > 0 ? (m + " мин") : "меньше минуты";
    }

    /**
     * Normalises the field after each keystroke: it keeps digits only, drops leading zeros, and
     * for a money group lowers any value above moneyCap to the cap, or to empty text when the cap
     * is 0. Example: "0a1500" with a cap of 1000 becomes "1000".
     */
    private void cleanAmount() {
        String t = amountField.func_146179_b();
        StringBuilder b = new StringBuilder();
        for (char ch : t.toCharArray()) {
            if (ch < '0' || ch > '9') continue;
            if (b.length() == 0 && ch == '0') continue; // ведущего нуля не бывает
            b.append(ch);
        }
        String out = b.toString();
        GroupView g = chosen();
        if (!out.isEmpty() && g != null && g.kind == Protocol.MONEY) {
            long cap = moneyCap(g);
            try {
                if (Long.parseLong(out) > cap) out = cap > 0 ? Long.toString(cap) : "";
            } catch (NumberFormatException e) {
                out = cap > 0 ? Long.toString(cap) : "";
            }
        }
        // Text is written back only when it changed, and the cursor is clamped to the new length
        // so removed characters cannot leave it past the end.
        if (!out.equals(t)) {
            int cursor = amountField.func_146198_h();
            amountField.func_146180_a(out);
            amountField.func_146190_e(Math.min(cursor, out.length()));
        }
    }

    /**
     * The shared list owned by CartClient; this screen reads it but never adds or removes entries.
     */
    private static List<GroupView> groups() {
        return CartClient.groups;
    }

    /**
     * Returns the selected group, or null for an empty list. selected is clamped and written back
     * first, so a shorter list after a refresh cannot index out of range.
     */
    private GroupView chosen() {
        List<GroupView> g = groups();
        if (g.isEmpty()) return null;
        selected = Math.max(0, Math.min(selected, g.size() - 1));
        return g.get(selected);
    }

    /**
     * True while a request is outstanding or within DEBOUNCE_MS after the last result. A
     * pendingSince older than PENDING_MAX_MS is cleared here, so a request with no answer stops
     * blocking after 8 seconds.
     */
    private static boolean pending() {
        long now = System.currentTimeMillis();
        if (CartClient.pendingSince > 0 && now - CartClient.pendingSince > PENDING_MAX_MS) {
            CartClient.pendingSince = 0;
        }
        return CartClient.pendingSince > 0 || now - CartClient.resultAt < DEBOUNCE_MS;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        long now = System.currentTimeMillis();
        // dt is capped at 0.1 s, so a long stall counts as one short step in the scroll and hover
        // easing.
        float dt = Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // Баланс переспрашиваем не чаще раза в 5 сек и только если список пришёл больше 4 сек назад.
        if (now - balanceAt > 5000 && CartClient.listedAt > 0) {
            // balanceAt moves on even when no request is sent, so the 4-second condition is tried
            // again only 5 seconds later.
            balanceAt = now;
            if (now - CartClient.listedAt > 4000) CartClient.askBalance();
        }
        // Лимит сбросился, пока окно открыто: через 2 сек после сброса переспрашиваем список.
        if (CartClient.moneyLimit > 0 && CartClient.limitResetAt > 0
                && now > CartClient.limitResetAt + 2000 && CartClient.askedAt < CartClient.limitResetAt + 2000
                && CartClient.listedAt > 0) {
            CartClient.ask();
        }
        // open eases from 0 to 1 over OPEN_MS; ease() is a cubic ease-out, so at half the time it
        // is already 0.875.
        float open = ease(Math.min(1f, (now - openedAt) / (float) OPEN_MS));

        // Затемнение фона на весь экран.
        func_73733_a(0, 0, field_146294_l, field_146295_m, alpha(0x90000000, open), alpha(0xa0000000, open));

        GL11.glPushMatrix();
        // The window grows from 96% to full size; the translate, scale, translate sequence keeps
        // the screen centre fixed.
        float scale = 0.96f + 0.04f * open;
        drawScale = scale;
        GL11.glTranslatef(field_146294_l / 2f, field_146295_m / 2f, 0);
        GL11.glScalef(scale, scale, 1);
        GL11.glTranslatef(-field_146294_l / 2f, -field_146295_m / 2f, 0);

        // Ховер считаем в том же масштабе, что и картинку.
        int mx = windowX(mouseX);
        int my = windowY(mouseY);
        func_73734_a(x0, y0, x0 + w, y0 + h, alpha(PANEL, open));
        outline(x0, y0, w, h, alpha(PANEL_LINE, open));
        func_73734_a(x0 + 1, y0 + 1, x0 + w - 1, y0 + 19, alpha(HEADER, open));
        func_73734_a(x0 + 1, y0 + 19, x0 + w - 1, y0 + 20, alpha(PANEL_LINE, open));

        // Content appears once open passes 0.6, which the ease-out reaches after about a quarter
        // of OPEN_MS (roughly 42 ms).
        if (open > 0.6f) drawContent(mx, my, now, dt);

        GL11.glPopMatrix();
        // Тултип рисуем уже без масштаба окна.
        if (open > 0.6f) drawTip(mx, my, mouseX, mouseY, now);
        // Resets item lighting and depth testing so state left by item or tooltip rendering does
        // not carry into later drawing.
        RenderHelper.func_74518_a();
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    /**
     * Draws the header first, then exactly one body state, checked in order: a fresh error,
     * waiting for the list, an empty list, or the list with buttons. Each early state hides the
     * scrollbar so it cannot be used while no list is drawn.
     */
    private void drawContent(int mx, int my, long now, float dt) {
        FontRenderer font = field_146289_q;
        // Значок корзины из пиксельного рисунка.
        glyph(CART, x0 + 7, y0 + 6, ACCENT);
        String title = "Корзина";
        font.func_78261_a(title, x0 + 21, y0 + 6, TEXT);
        int bx = x0 + 21 + font.func_78256_a(title) + 4;
        if (CartClient.hasBalance && CartClient.listedAt > 0) drawBalance(bx, y0 + 6);
        // Header counter: 3 groups over 5 rows gives "3 вещи, строк 5". The row count is added
        // only when it differs, and the counter is empty before a list arrives or when rows is 0.
        String counter = CartClient.listedAt == 0 ? "" : CartClient.rows == 0 ? ""
                : count(CartClient.groupsTotal)
                + (CartClient.rows != CartClient.groupsTotal ? ", строк " + CartClient.rows : "");
        // Right-aligned 22 pixels in from the window edge, leaving room for the close cross.
        font.func_78276_b(counter, x0 + w - 22 - font.func_78256_a(counter), y0 + 6, DIM);
        drawClose(mx, my);

        // Ошибку показываем, если списка ещё нет или она пришла после него.
        if (CartClient.error != null && (CartClient.listedAt == 0 || CartClient.errorAt > CartClient.listedAt)) {
            bar.hide();
            centered("Корзина недоступна", y0 + h / 2 - 14, TEXT);
            // Only the first wrapped line of the error is shown under the title.
            List<String> lines = split(CartClient.error, w - 30);
            if (!lines.isEmpty()) centered(lines.get(0), y0 + h / 2, BAD);
            return;
        }

        if (CartClient.listedAt == 0) {
            bar.hide();
            drawWaiting(now);
            return;
        }

        List<GroupView> groups = groups();
        if (groups.isEmpty()) {
            bar.hide();
            centered("Корзина пуста", y0 + h / 2 - 12, TEXT);
            centered("Покупки на сайте и награды за голосование появятся здесь.", y0 + h / 2 + 2, DIM);
            drawToast(now);
            return;
        }
        drawList(groups, mx, my, dt);
        drawBottom(mx, my, now);
        drawToast(now);
    }

    private void drawWaiting(long now) {
        // Загрузку показываем 2,5 сек, а при serverHas - до 10 сек.
        if (now - CartClient.askedAt < NO_ANSWER_MS
                || CartClient.serverHas && now - CartClient.askedAt < 10000) {
            // The dot count cycles through 0 to 3 every 300 ms.
            String dots = "...".substring(0, (int) ((now / 300) % 4));
            centered("Загрузка" + dots, y0 + h / 2 - 4, DIM);
            return;
        }
        int y = y0 + h / 2 - 22;
        centered("Сервер не отвечает на окно корзины:", y, TEXT);
        centered("на нём нет FineCart или база недоступна.", y + 11, DIM);
        centered("Команда /cart работает как раньше.", y + 26, DIM);
        // This button rectangle must match the one the mouse handler tests in the waiting state.
        int bx = x0 + w / 2 - 50;
        int by = y + 42;
        // Hover here uses lastMouseX/Y, the raw mouse-event position, rather than the scaled
        // window coordinates.
        boolean over = lastMouseX >= bx && lastMouseX < bx + 100
                && lastMouseY >= by && lastMouseY < by + 16;
        button(bx, by, 100, 16, "Список: /cart", over ? 0xff2c3a44 : 0xff222c34, TEXT);
    }

    // Кэш: есть ли картинка по такому пути в ресурсах.
    private static final Map<String, Boolean> PICTURES = new HashMap<String, Boolean>();

    /**
     * Probes the resource manager once per spec; a missing file or an invalid path is stored as
     * false, so later frames skip the lookup.
     */
    private boolean picture(String spec) {
        if (spec == null || spec.trim().isEmpty()) return false;
        Boolean known = PICTURES.get(spec);
        if (known == null) {
            try {
                field_146297_k.func_110442_L().func_110536_a(new ResourceLocation(spec.trim()));
                known = true;
            } catch (IOException | RuntimeException e) {
                known = false; // файла нет или путь с опечаткой
            }
            PICTURES.put(spec, known);
        }
        return known;
    }

    // Баланс по шаблону: {amount}, {currency}, {icon} - картинка, {dot} - точка.
    private void drawBalance(int x, int y) {
        FontRenderer font = field_146289_q;
        boolean icon = picture(CartClient.balanceIcon);
        // Без картинки - свой шаблон; если шаблона нет, запасной.
        String fmt = icon ? CartClient.balanceFormat : CartClient.balanceFormatNoIcon;
        // Fallback template used when the configured one is null.
        if (fmt == null) fmt = "{dot} §6{amount} {currency}";
        double v = CartClient.balance;
        fmt = fmt.replace("{amount}", balanceAmount(v)).replace("{currency}", currencyWord(v)).trim();
        int size = CartClient.balanceIconSize;
        // Walks the template left to right: it draws the text before the nearest {icon} or {dot},
        // then that token, then continues after it. Example: "{dot} 120" draws a dot, advances 4
        // pixels, then draws " 120".
        for (int i = 0; i <= fmt.length();) {
            int a = fmt.indexOf("{icon}", i);
            int b = fmt.indexOf("{dot}", i);
            int next = a < 0 ? b : b < 0 ? a : Math.min(a, b);
            String text = next < 0 ? fmt.substring(i) : fmt.substring(i, next);
            if (!text.isEmpty()) {
                font.func_78261_a(text, x, y, DIM);
                x += font.func_78256_a(text);
            }
            if (next < 0) break;
            if (next == a) {
                if (icon) {
                    // The picture is centred vertically on the 8-pixel text line, at y+4.
                    coin(CartClient.balanceIcon.trim(), x, y + 4 - size / 2, size);
                    x += size;
                }
                // 6 and 5 are the lengths of "{icon}" and "{dot}". Without a picture, {icon} is
                // skipped and draws nothing.
                i = next + 6;
            } else {
                dot(x, y, DIM);
                x += 4;
                i = next + 5;
            }
        }
    }

    // Рисунок по строкам: '#' - закрашенный пиксель.
    private static void glyph(String[] rows, int x, int y, int color) {
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            int run = -1;
            // Consecutive '#' cells merge into one rectangle per run. c goes one past the row end,
            // so a run that reaches the last column is still drawn.
            for (int c = 0; c <= row.length(); c++) {
                boolean on = c < row.length() && row.charAt(c) == '#';
                if (on && run < 0) {
                    run = c;
                } else if (!on && run >= 0) {
                    func_73734_a(x + run, y + r, x + c, y + r + 1, color);
                    run = -1;
                }
            }
        }
    }

    /**
     * A 10x8 mask that glyph() draws as the header icon.
     */
    static final String[] CART = {
            "##........", ".#########", ".#########", "..#######.",
            "..#######.", "..#.......", "..########", "...#....#.",
    };

    // Точка-кружок из двух прямоугольников.
    private static void dot(int x, int y, int color) {
        // A 2x4 column and a 4x2 bar overlap into a 4x4 rounded dot spanning y+2 to y+6.
        func_73734_a(x + 1, y + 2, x + 3, y + 6, color);
        func_73734_a(x, y + 3, x + 4, y + 5, color);
    }

    // Сумма с CartClient.decimals знаками после запятой, лишние знаки отбрасываются.
    static String balanceAmount(double value) {
        double v = Math.abs(value);
        int d = CartClient.decimals;
        // Any decimals value other than 0 or 1 is treated as 2.
        long scale = d == 0 ? 1 : d == 1 ? 10 : 100;
        // Поправка на погрешность double: без неё 24,99 могло бы стать 24,98.
        long total = (long) Math.floor(v * scale + 1e-7);
        long whole = total / scale;
        String w = CartClient.groupThousands ? group(whole) : Long.toString(whole);
        // Example with 2 decimals: 1234.5 gives total 123450, whole 1234 and fraction ",50", so "1
        // 234,50" with thousand grouping on.
        String frac = d == 0 ? "" : "," + String.format(d == 1 ? "%01d" : "%02d", total % scale);
        return (value < 0 ? "-" : "") + w + frac;
    }

    // Квадратная картинка из ресурсов с прозрачностью.
    private void coin(String spec, int x, int y, int size) {
        field_146297_k.func_110434_K().func_110577_a(new ResourceLocation(spec));
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        // Standard alpha blending so the picture's transparent pixels show the panel behind.
        OpenGlHelper.func_148821_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
        GL11.glColor4f(1, 1, 1, 1);
        Tessellator t = Tessellator.field_78398_a;
        t.func_78382_b();
        // Quad corners carry UVs from 0 to 1, so the whole texture is stretched onto a
        // size-by-size square.
        t.func_78374_a(x, y + size, 0, 0, 1);
        t.func_78374_a(x + size, y + size, 0, 1, 1);
        t.func_78374_a(x + size, y, 0, 1, 0);
        t.func_78374_a(x, y, 0, 0, 0);
        t.func_78381_a();
    }

    /**
     * The list area is inset 6 pixels from the window sides and starts below the header; drawList
     * and the click handler both rely on these helpers to agree.
     */
    private int listX() {
        return x0 + 6;
    }

    private int listY() {
        return y0 + 24;
    }

    private int listW() {
        return w - 12;
    }

    private int listH() {
        // Window height minus 24 header pixels and 30 for the button row.
        return h - 24 - 30;
    }

    /**
     * Draws the visible rows clipped to the list area, eases scrolling and hover, and records
     * which row the cursor is over for the tooltip.
     */
    private void drawList(List<GroupView> groups, int mx, int my, float dt) {
        FontRenderer font = field_146289_q;
        int lx = listX();
        int ly = listY();
        int lw = listW();
        int lh = listH();
        func_73734_a(lx, ly, lx + lw, ly + lh, 0x40000000);

        int content = groups.size() * ROW;
        // How far the content overflows the list; 10 groups with a list height of 196 give content
        // 220 and max 24. It is only used to move the amounts left.
        float max = Math.max(0, content - lh);
        bar.layout(lx + lw, ly, lh, content, my);
        // While dragging, the drawn offset follows the thumb exactly; otherwise each frame closes
        // dt*14 of the gap, about 23% at 60 frames per second.
        if (bar.dragging()) {
            scrollShown = bar.value;
        } else {
            scrollShown += (bar.value - scrollShown) * Math.min(1f, dt * 14f);
        }
        // Пока ползунок зажат, ряды не подсвечиваются.
        boolean free = !bar.held();
        if (hover.length != groups.size()) hover = new float[groups.size()];

        int overRow = -1;
        scissor(lx, ly, lw, lh);
        for (int i = 0; i < groups.size(); i++) {
            GroupView g = groups.get(i);
            // Row top in screen pixels. Rows wholly outside the list are skipped; partly visible
            // ones are cut by the scissor.
            int ry = ly + i * ROW - Math.round(scrollShown);
            if (ry + ROW < ly || ry > ly + lh) continue;
            // The hit area stops at bar.rowsRight(), so the scrollbar strip does not highlight
            // rows, and it is limited to the visible part of the row.
            boolean over = free && mx >= lx && mx < bar.rowsRight() && my >= Math.max(ly, ry) && my < Math.min(ly + lh, ry + ROW);
            if (over) overRow = i;
            hover[i] += ((over ? 1f : 0f) - hover[i]) * Math.min(1f, dt * 18f);

            if (i == selected) {
                func_73734_a(lx, ry, lx + lw, ry + ROW, 0x40ffffff);
                func_73734_a(lx, ry, lx + 2, ry + ROW, ACCENT);
            } else if (hover[i] > 0.01f) {
                func_73734_a(lx, ry, lx + lw, ry + ROW, alpha(0x20ffffff, hover[i]));
            }

            boolean ok = g.givable();
            // Money rows use the configured picture when it exists, centred in the 16-pixel icon
            // slot; otherwise the group's item icon is drawn, greyed when the group is not
            // givable.
            if (g.kind == Protocol.MONEY && picture(CartClient.rowIcon)) {
                int size = CartClient.rowIconSize;
                coin(CartClient.rowIcon.trim(), lx + 4 + 1 + (16 - size) / 2, ry + 2 + 1 + (16 - size) / 2, size);
            } else if (g.icon != null) {
                item(g.icon, lx + 4, ry + 2, !ok);
            }

            String amount = amountText(g);
            int aw = font.func_78256_a(amount);
            // Ширина текста без значка слева и суммы справа.
            int textW = lw - 30 - aw - 12;
            font.func_78261_a(font.func_78269_a(name(g), textW), lx + 24, ry + 2, ok ? TEXT : LOCKED);
            // Second-line priority: the problem when not givable, then the rewards hint, then the
            // normal summary.
            String sub = !ok ? "не выдаётся: " + g.problem
                    : g.inRewards ? CartClient.boxHint
                    : subLine(g);
            font.func_78276_b(font.func_78269_a(sub, textW), lx + 24, ry + 12, !ok ? BAD
                    : g.inRewards || limitReached(g) ? GOLD : DIM);

            // The amount moves 4 pixels further left when the list overflows, leaving room for the
            // scrollbar.
            int right = lx + lw - 8 - aw - (max > 0 ? 4 : 0);
            font.func_78261_a(amount, right, ry + 7, g.kind == Protocol.MONEY ? GOLD : ok ? TEXT : LOCKED);
        }
        // Clipping ends before the scrollbar is drawn at the list's right edge, which the scissor
        // rectangle would otherwise cut off.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        bar.draw(mx, my, scrollShown);
        // Запоминаем, когда курсор перешёл на другой ряд.
        if (overRow != tipRow) {
            tipRow = overRow;
            tipSince = System.currentTimeMillis();
        }
    }

    private static String name(GroupView g) {
        // У предметов название берём из самого стака, если не вышло - присланное.
        if (g.kind == Protocol.ITEM && g.icon != null) {
            try {
                return g.icon.func_82833_r();
            } catch (RuntimeException ignored) {
            }
        }
        return g.title;
    }

    /**
     * Joins the detail, the money limit or "to balance" text, and the purchase count or id with
     * commas. Example: empty detail, no limit, one row with id 42 gives "на баланс, номер 42". An
     * exhausted limit replaces the whole line.
     */
    private static String subLine(GroupView g) {
        List<String> parts = new ArrayList<String>();
        if (!g.detail.isEmpty()) parts.add(g.detail);
        if (g.kind == Protocol.MONEY && CartClient.moneyLimit > 0) {
            if (CartClient.moneyLeft <= 0) {
                return "лимит на сегодня исчерпан, снова через " + untilReset();
            }
            parts.add("на сегодня осталось " + group(CartClient.moneyLeft)
                    + " из " + group(CartClient.moneyLimit));
        } else if (g.kind == Protocol.MONEY) {
            parts.add("на баланс");
        }
        if (g.rows > 1) parts.add("покупок: " + g.rows);
        else parts.add("номер " + g.firstId);
        return String.join(", ", parts);
    }

    /**
     * Money shows "+" with the currency word; items show "x" and the grouped count, e.g. "x1 500".
     */
    private static String amountText(GroupView g) {
        if (g.kind == Protocol.MONEY) return "+" + money(g.total);
        return "x" + group(g.total);
    }

    private int buttonsY() {
        // Puts the 16-pixel button row 8 pixels above the window bottom.
        return y0 + h - 8 - 16;
    }

    // Кнопки внизу: "взять все", "взять 1" справа и "забрать всё" слева.
    private int[][] buttons() {
        int by = buttonsY();
        int allW = 92;
        int oneW = 64;
        int everyW = 96;
        int ax = x0 + w - 8 - allW;
        int ox = ax - 6 - oneW;
        int ex = x0 + 8;
        // Each entry is {x, y, width, height}. Index 0 is take all, 1 is take one, 2 is take
        // everything, and callers rely on these positions.
        return new int[][] { { ax, by, allW, 16 }, { ox, by, oneW, 16 }, { ex, by, everyW, 16 } };
    }

    /**
     * Picks one button set for the selected group. Rewards get one button that opens the chests
     * window; money gets the amount field with "get" and "all" buttons; other groups get "take
     * all", plus "take 1" for items with more than one. The "everything" button is drawn in every
     * case.
     */
    private void drawBottom(int mx, int my, long now) {
        GroupView g = chosen();
        int[][] b = buttons();
        boolean busy = pending();
        // Buttons are greyed on the same conditions that make refuse() block: no permission, or a
        // request pending or in its debounce.
        boolean can = CartClient.canGet && !busy;
        String dots = "...".substring(0, (int) ((now / 250) % 4));

        if (g != null && g.inRewards) {
            // Награды открываются в окне ларцов.
            button(b[0], CartClient.boxButton, ChestsLink.available(), over(b[0], mx, my));
        } else if (g != null && g.kind == Protocol.MONEY) {
            boolean ok = g.givable() && can && !limitReached(g);
            int[][] m = moneyButtons();
            int n = typedAmount(g);
            // The label carries the typed amount, e.g. "Получить 1 500"; while busy it shows
            // animated dots instead.
            String get = busy ? "Выдаю" + dots : n > 0 ? "Получить " + group(n) : "Получить";
            button(m[0], get, ok && n > 0, over(m[0], mx, my));
            button(m[1], "Всё", ok, over(m[1], mx, my));
            // The field is moved every frame because init only places it at 0,0.
            amountField.field_146209_f = m[2][0];
            amountField.field_146210_g = m[2][1];
            amountField.func_146194_f();
            // Подсказка в пустом поле без фокуса.
            if (amountField.func_146179_b().isEmpty() && !amountField.func_146206_l()) {
                String hint = CartClient.moneyLimit <= 0 ? "сумма"
                        : limitReached(g) ? "лимит" : "до " + group(moneyCap(g));
                // Обрезаем по ширине поля: подсказка с лимитом влезает не всегда.
                String shown = field_146289_q.func_78269_a(hint, m[2][2] - 6);
                field_146289_q.func_78276_b(shown, m[2][0] + 4, m[2][1] + 2, 0xff60666e);
            }
        } else if (g != null) {
            boolean ok = g.givable() && can;
            String all = g.total > 1 ? "Взять все: " + group(g.total) : "Взять";
            if (busy) all = "Выдаю" + dots;
            button(b[0], all, ok, over(b[0], mx, my));
            if (g.kind == Protocol.ITEM && g.total > 1) {
                button(b[1], "Взять 1", ok, over(b[1], mx, my));
            }
        }

        boolean anyOk = false;
        // "Everything" is enabled when at least one group can be taken and is not blocked by the
        // daily limit.
        for (GroupView x : groups()) anyOk |= x.takeable() && !limitReached(x);
        button(b[2], "Забрать всё", anyOk && can, over(b[2], mx, my));

        // Пояснение рядом с "Забрать всё" рисуем только без поля ввода суммы.
        if (!moneyChosen() || !CartClient.cut && CartClient.canGet) {
            String t;
            if (!CartClient.canGet) {
                t = "нет права брать из корзины";
                field_146289_q.func_78276_b(t, b[2][0] + b[2][2] + 8, b[2][1] + 4, LOCKED);
            } else if (CartClient.cut) {
                t = "показаны первые " + groups().size();
                field_146289_q.func_78276_b(t, b[2][0] + b[2][2] + 8, b[2][1] + 4, DIM);
            }
        }
    }

    // Кнопки для денег: "Получить", "Всё" и поле суммы перед ними.
    private int[][] moneyButtons() {
        int by = buttonsY();
        int getW = 92;
        int allW = 40;
        int gx = x0 + w - 8 - getW;
        int ax = gx - 6 - allW;
        // Поле не заходит на кнопку "Забрать всё" слева.
        int left = x0 + 8 + 96 + 8;
        // The field fills the gap left of "All", clamped to 36..70 pixels. With x0=0 and w=380:
        // gx=280, ax=234, left=112, a gap of 116 is clamped to 70, and fx=158. Its y is 2 pixels
        // lower, so the 12-pixel field is centred in the 16-pixel row.
        int fw = Math.max(36, Math.min(70, ax - 6 - left));
        int fx = ax - 6 - fw;
        return new int[][] { { gx, by, getW, 16 }, { ax, by, allW, 16 }, { fx, by + 2, fw, 12 } };
    }

    private static boolean over(int[] r, int mx, int my) {
        // Half-open test: the right and bottom edges are outside.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    private void button(int[] r, String text, boolean enabled, boolean over) {
        // Disabled buttons are dark with grey text; enabled ones use the accent colour, lighter
        // under the cursor.
        int fill = !enabled ? 0xff20262c : over ? 0xff6fe6da : ACCENT;
        int color = !enabled ? LOCKED : 0xff0b1416;
        button(r[0], r[1], r[2], r[3], text, fill, color);
    }

    private void drawToast(long now) {
        if (CartClient.resultLines.isEmpty() || now - CartClient.resultAt > TOAST_MS) return;
        float t = (now - CartClient.resultAt) / (float) TOAST_MS;
        // Alpha fades in over the first 5% of TOAST_MS (225 ms) and out over the last 15% (675
        // ms).
        float a = t < 0.05f ? t / 0.05f : t > 0.85f ? (1f - t) / 0.15f : 1f;
        // Больше трёх строк не показываем, об остальных - одной строкой.
        List<String> lines = new ArrayList<String>(CartClient.resultLines);
        // With 5 result lines, the first 2 are kept and the third line reports 3 more.
        if (lines.size() > 3) {
            int more = lines.size() - 2;
            lines = new ArrayList<String>(lines.subList(0, 2));
            lines.add("§7...и ещё " + more + " (в чате)");
        }
        int tw = 0;
        for (String l : lines) tw = Math.max(tw, field_146289_q.func_78256_a(l));
        tw = Math.min(tw + 16, field_146294_l - 8);
        int th = 6 + lines.size() * 10;
        int tx = x0 + (w - tw) / 2;
        // Над окном, а если места нет - под ним.
        int ty = y0 - 4 - th - Math.round(3 * a);
        if (ty < 2) ty = y0 + h + 4;
        func_73734_a(tx, ty, tx + tw, ty + th, alpha(CartClient.resultOk ? 0xe0204a2c : 0xe04a2020, a));
        // Text is skipped while the toast is nearly transparent.
        if (a > 0.15f) {
            for (int i = 0; i < lines.size(); i++) {
                field_146289_q.func_78261_a(field_146289_q.func_78269_a(lines.get(i), tw - 12), tx + 8, ty + 4 + i * 10, alpha(CartClient.resultOk ? GOOD : BAD, a));
            }
        }
    }

    /**
     * Builds tooltip lines for tipRow. Item stacks supply their own tooltip lines, falling back to
     * the name if that throws. Then come the total, limit, detail and purchase id, and a hint for
     * the next action that depends on whether the hovered row is selected.
     */
    private void drawTip(int mx, int my, int mouseX, int mouseY, long now) {
        List<GroupView> groups = groups();
        if (CartClient.listedAt == 0 || tipRow < 0 || tipRow >= groups.size()) return;
        GroupView g = groups.get(tipRow);
        List<String> lines = new ArrayList<String>();
        if (g.kind == Protocol.ITEM && g.icon != null) {
            try {
                for (Object o : g.icon.func_82840_a(field_146297_k.field_71439_g, field_146297_k.field_71474_y.field_82882_x)) {
                    // The stack's tooltip returns an untyped list, so each entry is cast to
                    // String.
                    lines.add((String) o);
                }
            } catch (RuntimeException ex) {
                lines.add(name(g));
            }
        } else {
            lines.add("§f" + g.title);
        }
        if (g.kind == Protocol.MONEY) lines.add("§6" + money(g.total) + " §7на баланс");
        else lines.add("§7Всего: §f" + group(g.total));
        if (g.kind == Protocol.MONEY && CartClient.moneyLimit > 0) {
            lines.add("§7Лимит в сутки: §f" + group(CartClient.moneyLimit)
                    + "§7, сегодня осталось: " + (CartClient.moneyLeft > 0 ? "§6" : "§c")
                    + group(CartClient.moneyLeft));
            lines.add("§8Новые сутки в 00:00 МСК, через " + untilReset());
        }
        if (!g.detail.isEmpty()) lines.add("§7" + g.detail);
        lines.add("§8" + (g.rows > 1 ? "покупок: " + g.rows + ", первая " + g.firstId : "номер " + g.firstId) + " (/cart get <номер>)");
        if (!g.givable()) {
            lines.add("§cНе выдаётся: " + g.problem);
            if (!g.raw.isEmpty()) lines.add("§8" + g.raw);
        } else if (g.inRewards) {
            lines.add("§e" + capital(CartClient.boxHint));
            lines.add("§8" + (tipRow != selected ? "клик - выбрать, " : "") + "Enter - " + CartClient.boxButton);
        } else if (tipRow != selected) {
            lines.add("§8клик - выбрать, Shift+клик - взять все");
        } else {
            lines.add("§8Enter - взять все" + (g.kind == Protocol.ITEM && g.total > 1 ? ", ПКМ - взять 1" : ""));
        }
        // Money rows with an existing picture use the custom tooltip; everything else uses the
        // standard hovering text.
        if (g.kind == Protocol.MONEY && picture(CartClient.rowIcon)) {
            tipWithPicture(lines, CartClient.rowIcon.trim(), CartClient.rowIconSize, mouseX, mouseY);
        } else {
            drawHoveringText(lines, mouseX, mouseY, field_146289_q);
        }
    }

    // Тултип в ванильном стиле, но с картинкой перед первой строкой.
    private void tipWithPicture(List<String> lines, String spec, int size, int x, int y) {
        FontRenderer font = field_146289_q;
        RenderHelper.func_74518_a();
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        // The first line is as tall as the taller of the 8-pixel text and the picture.
        int first = Math.max(8, size);
        int w = font.func_78256_a(lines.get(0)) + size + 3;
        for (int i = 1; i < lines.size(); i++) w = Math.max(w, font.func_78256_a(lines.get(i)));
        int h = first + (lines.size() > 1 ? 2 + (lines.size() - 1) * 10 : 0);
        int tx = x + 12;
        int ty = y - 12;
        // The tooltip flips left of the cursor when it would pass the right screen edge, and moves
        // up to stay above the bottom.
        if (tx + w > field_146294_l) tx -= 28 + w;
        if (ty + h + 6 > field_146295_m) ty = field_146295_m - h - 6;

        // Raising zLevel to 300 puts the background above items drawn in the list; it is reset to
        // 0 right after.
        field_73735_i = 300;
        int bg = 0xf0100010;
        int line = 0x505000ff;
        // line2 halves each colour channel of line and keeps its alpha, giving the darker lower
        // end of the border gradient.
        int line2 = (line & 0xfefefe) >> 1 | (line & 0xff000000);
        func_73733_a(tx - 3, ty - 4, tx + w + 3, ty - 3, bg, bg);
        func_73733_a(tx - 3, ty + h + 3, tx + w + 3, ty + h + 4, bg, bg);
        func_73733_a(tx - 3, ty - 3, tx + w + 3, ty + h + 3, bg, bg);
        func_73733_a(tx - 4, ty - 3, tx - 3, ty + h + 3, bg, bg);
        func_73733_a(tx + w + 3, ty - 3, tx + w + 4, ty + h + 3, bg, bg);
        func_73733_a(tx - 3, ty - 2, tx - 2, ty + h + 2, line, line2);
        func_73733_a(tx + w + 2, ty - 2, tx + w + 3, ty + h + 2, line, line2);
        func_73733_a(tx - 3, ty - 3, tx + w + 3, ty - 2, line, line);
        func_73733_a(tx - 3, ty + h + 2, tx + w + 3, ty + h + 3, line2, line2);
        field_73735_i = 0;

        coin(spec, tx, ty + (first - size) / 2, size);
        font.func_78261_a(lines.get(0), tx + size + 3, ty + (first - 8) / 2, 0xffffffff);
        int ly = ty + first + 2;
        for (int i = 1; i < lines.size(); i++, ly += 10) {
            font.func_78261_a(lines.get(i), tx, ly, 0xffffffff);
        }
    }

    /**
     * An 8x8 cross drawn pixel by pixel along both diagonals. Its hover box, 2 pixels larger on
     * each side, matches the close test in the mouse handler.
     */
    private void drawClose(int mx, int my) {
        int cx = x0 + w - 15;
        int cy = y0 + 5;
        boolean over = mx >= cx - 2 && mx < cx + 10 && my >= cy - 2 && my < cy + 10;
        int color = over ? 0xffffffff : DIM;
        for (int i = 0; i < 8; i++) {
            func_73734_a(cx + i, cy + i, cx + i + 1, cy + i + 1, color);
            func_73734_a(cx + 7 - i, cy + i, cx + 8 - i, cy + i + 1, color);
        }
    }

    private void button(int x, int y, int w, int h, String text, int fill, int color) {
        func_73734_a(x, y, x + w, y + h, fill);
        // Text is cut to the button width minus 4 pixels, then centred both ways.
        String t = field_146289_q.func_78269_a(text, w - 4);
        field_146289_q.func_78276_b(t, x + (w - field_146289_q.func_78256_a(t)) / 2, y + (h - 8) / 2, color);
    }

    private void centered(String text, int y, int color) {
        field_146289_q.func_78261_a(text, x0 + (w - field_146289_q.func_78256_a(text)) / 2, y, color);
    }

    /**
     * Copies the font's wrapped lines into a typed list.
     */
    private List<String> split(String text, int width) {
        List<String> out = new ArrayList<String>();
        @SuppressWarnings("unchecked") List<String> lines = field_146289_q.func_78271_c(text, width);
        for (String line : lines) out.add(line);
        return out;
    }

    /**
     * Renders the stack with GUI item lighting and the depth test on, then restores blending,
     * lighting and colour. Render errors are caught so one bad stack does not stop the frame, and
     * dim adds a dark overlay.
     */
    private void item(ItemStack stack, int x, int y, boolean dim) {
        GL11.glPushMatrix();
        RenderHelper.func_74520_c();
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        field_146296_j.field_77023_b = 100;
        try {
            field_146296_j.func_82406_b(field_146289_q, field_146297_k.func_110434_K(), stack, x + 1, y + 1);
        } catch (RuntimeException ignored) {
        }
        field_146296_j.field_77023_b = 0;
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        RenderHelper.func_74518_a();
        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glEnable(GL11.GL_BLEND);
        OpenGlHelper.func_148821_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
        GL11.glDepthMask(true);
        GL11.glColor4f(1, 1, 1, 1);
        GL11.glPopMatrix();
        if (dim) func_73734_a(x + 1, y + 1, x + 17, y + 17, 0x90101418);
    }

    private void outline(int x, int y, int w, int h, int color) {
        func_73734_a(x, y, x + w, y + 1, color);
        func_73734_a(x, y + h - 1, x + w, y + h, color);
        func_73734_a(x, y + 1, x + 1, y + h - 1, color);
        func_73734_a(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    // Трафарет в экранных пикселях учитывает масштаб GUI и текущее увеличение окна.
    private void scissor(int x, int y, int w, int h) {
        Minecraft mc = Minecraft.func_71410_x();
        double factor = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d).func_78325_e();
        double cx = field_146294_l / 2.0;
        double cy = field_146295_m / 2.0;
        double s = drawScale;
        // Applies the same centre scaling as drawScreen, then multiplies by the GUI scale factor
        // to get framebuffer pixels.
        double left = ((x - cx) * s + cx) * factor;
        double right = ((x + w - cx) * s + cx) * factor;
        double top = ((y - cy) * s + cy) * factor;
        double bottom = ((y + h - cy) * s + cy) * factor;
        int sx = (int) Math.floor(left);
        // OpenGL counts scissor y from the bottom, so the bottom edge is flipped against the
        // display height. Example: factor 2, scale 1, list from y 24 to 220 on a 480-pixel-high
        // display gives bottom 440 and sy 40.
        int sy = mc.field_71440_d - (int) Math.ceil(bottom);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(sx, sy, Math.max(0, (int) Math.ceil(right) - sx), Math.max(0, (int) Math.ceil(bottom) - (int) Math.floor(top)));
    }

    // Сумма со словом валюты; копейки пишутся, только если они есть.
    static String money(double v) {
        // With no configured currency word, only the number is returned.
        String w = currencyWord(v);
        return w.isEmpty() ? amount(v) : amount(v) + " " + w;
    }

    static String amount(double v) {
        long whole = (long) Math.floor(Math.abs(v));
        // Rounds to cents and carries a rounded 100 into the whole part: 2.999 gives whole 2 and
        // cents 100, then "3". Zero cents are left out: 5.0 gives "5" and 5.5 gives "5,50".
        long cents = Math.round((Math.abs(v) - whole) * 100);
        if (cents == 100) {
            whole++;
            cents = 0;
        }
        return (v < 0 ? "-" : "") + group(whole) + (cents > 0 ? String.format(",%02d", cents) : "");
    }

    static String currencyWord(double v) {
        String[] c = CartClient.currency;
        // currency holds the word forms in the order form() returns them; a shorter array falls
        // back to its last entry, and an empty first form means no word at all.
        if (c == null || c.length == 0 || c[0].isEmpty()) return "";
        long whole = (long) Math.floor(Math.abs(v));
        boolean cents = (Math.round((Math.abs(v) - whole) * 100) % 100) != 0;
        // С копейками - вторая форма слова, иначе форма по числу целых
        return cents ? c[Math.min(1, c.length - 1)] : c[Math.min(form(whole), c.length - 1)];
    }

    // Разряды через пробел.
    static String group(long n) {
        String s = Long.toString(n);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A space goes before every digit that starts a group of three counted from the right:
            // 1234567 gives "1 234 567".
            if (i > 0 && (s.length() - i) % 3 == 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    // Русские формы: 1 товар, 2 товара, 5 товаров
    static int form(long n) {
        long a = n % 100;
        long b = n % 10;
        // 11 to 14 take the third form even though they end in 1 to 4; 21 gives 0, 23 gives 1, 112
        // gives 2.
        if (a >= 11 && a <= 14) return 2;
        if (b == 1) return 0;
        return b >= 2 && b <= 4 ? 1 : 2;
    }

    private static String count(int n) {
        String[] w = { "вещь", "вещи", "вещей" };
        // Example: 3 gives "3 вещи".
        return n + " " + w[form(n)];
    }

    private static float ease(float t) {
        float u = 1f - t;
        // Cubic ease-out: fast at first, slowing to 1 at t=1.
        return 1f - u * u * u;
    }

    private static int alpha(int argb, float factor) {
        // Only the alpha byte is scaled, with factor clamped to 0..1. Example: 0x90000000 at 0.5
        // gives alpha 0x48 and the same RGB.
        int a = Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, factor)));
        return (a << 24) | (argb & 0xffffff);
    }

    private int windowX(int mouseX) {
        // Inverse of the draw scale around the screen centre, so mouse hit tests use the same
        // coordinates as the layout.
        return (int) ((mouseX - field_146294_l / 2f) / drawScale + field_146294_l / 2f);
    }

    private int windowY(int mouseY) {
        return (int) ((mouseY - field_146295_m / 2f) / drawScale + field_146295_m / 2f);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        int mx = windowX(mouseX);
        int my = windowY(mouseY);
        if (amountField != null && amountField.func_146206_l() && !(moneyChosen() && over(moneyButtons()[2], mx, my))) {
            amountField.func_146195_b(false);
        }
        int cx = x0 + w - 15;
        int cy = y0 + 5;
        if (button == 0 && mx >= cx - 2 && mx < cx + 10 && my >= cy - 2 && my < cy + 10) {
            close();
            return;
        }

        if (CartClient.listedAt == 0) {
            // same rectangle as in drawWaiting
            int y = y0 + h / 2 - 22;
            int bx = x0 + w / 2 - 50;
            int by = y + 42;
            // Clicks earlier than NO_ANSWER_MS after the request are ignored.
            if (button == 0 && System.currentTimeMillis() - CartClient.askedAt >= NO_ANSWER_MS
                    && mx >= bx && mx < bx + 100 && my >= by && my < by + 16) {
                click();
                // Sends the server's cart command as a chat message, then returns to the parent
                // screen.
                field_146297_k.field_71439_g.func_71165_d("/" + CartServer.command());
                close();
            }
            return;
        }
        List<GroupView> groups = groups();
        if (groups.isEmpty()) return;

        int lx = listX();
        int ly = listY();
        int lw = listW();
        int lh = listH();

        // The scrollbar gets the press first; when it takes it, no row is selected.
        if (bar.press(mx, my, button)) return;

        if (mx >= lx && mx < lx + lw && my >= ly && my < ly + lh) {
            // The row index comes from the click offset plus the drawn scroll: offset 50 with
            // scroll 30 gives 80/22, row 3.
            int i = (int) ((my - ly + scrollShown) / ROW);
            if (i >= 0 && i < groups.size()) {
                if (i != selected) {
                    selected = i;
                    click();
                }
                // Shift with a left click takes all of the clicked row, and a right click takes
                // one. The selection changes first, so both act on the row that was clicked.
                if (button == 0 && func_146272_n()) takeAll();
                else if (button == 1) takeOne();
            }
            return;
        }

        if (button != 0) return;
        if (moneyChosen()) {
            int[][] m = moneyButtons();
            // The click is passed to the field so it can take focus and place the cursor.
            amountField.func_146192_a(mx, my, button);
            if (over(m[0], mx, my)) {
                takeTyped();
                return;
            }
            if (over(m[1], mx, my)) {
                takeAll();
                return;
            }
            if (over(m[2], mx, my)) return;
        }
        int[][] b = buttons();
        // With money selected, the regular button rectangles overlap the money controls, so clicks
        // there that missed the money buttons are dropped.
        if (moneyChosen() && (over(b[0], mx, my) || over(b[1], mx, my))) return;
        if (over(b[0], mx, my)) takeAll();
        else if (over(b[1], mx, my)) {
            GroupView g = chosen();
            if (g != null && g.kind == Protocol.ITEM && g.total > 1) takeOne();
        } else if (over(b[2], mx, my)) takeEverything();
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int which) {
        super.func_146286_b(mouseX, mouseY, which);
        // Releasing the left button ends any scrollbar drag.
        if (which == 0) bar.stop();
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            // signum makes each wheel event scroll exactly one row, however large its delta.
            bar.value -= Math.signum(wheel) * ROW;
        }
        // Converts raw display pixels to GUI coordinates; y is flipped because the mouse API
        // counts from the bottom.
        lastMouseX = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        lastMouseY = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
    }

    @Override
    protected void func_73869_a(char c, int key) {
        // A focused field takes keys first: Escape only unfocuses, Enter requests the typed
        // amount, and other keys edit the text and then run cleanAmount. If the selection is no
        // longer money, focus is dropped and the key is handled normally.
        if (amountField != null && amountField.func_146206_l()) {
            if (moneyChosen()) {
                if (key == Keyboard.KEY_ESCAPE) {
                    amountField.func_146195_b(false);
                    return;
                }
                if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
                    takeTyped();
                    return;
                }
                amountField.func_146201_a(c, key);
                cleanAmount();
                return;
            }
            amountField.func_146195_b(false);
        }
        // Closes on Escape, on the inventory key, or on the key bound to ClientProxy.OPEN;
        // KEY_NONE is excluded so an unbound key never matches.
        if (key == Keyboard.KEY_ESCAPE || key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i() || (key != Keyboard.KEY_NONE && key == ClientProxy.OPEN.func_151463_i())) {
            close();
            return;
        }
        List<GroupView> groups = groups();
        if (groups.isEmpty()) return;
        // A page is the visible row count minus one, at least 1: a list height of 196 holds 8
        // rows, so a page is 7.
        int page = Math.max(1, listH() / ROW - 1);
        int to = -1;
        // floorMod wraps around, so Up on the first row selects the last one.
        if (key == Keyboard.KEY_DOWN || key == Keyboard.KEY_UP) to = Math.floorMod(selected + (key == Keyboard.KEY_DOWN ? 1 : -1), groups.size());
        else if (key == Keyboard.KEY_NEXT) to = Math.min(groups.size() - 1, selected + page);
        else if (key == Keyboard.KEY_PRIOR) to = Math.max(0, selected - page);
        else if (key == Keyboard.KEY_HOME) to = 0;
        else if (key == Keyboard.KEY_END) to = groups.size() - 1;
        else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) takeAll();
        // The scroll target moves only as far as needed to show the selected row fully.
        if (to >= 0) {
            selected = to;
            int lh = listH();
            float top = selected * ROW;
            float bottom = top + ROW;
            if (top < bar.value) bar.value = top;
            else if (bottom > bar.value + lh) bar.value = bottom - lh;
        }
    }

    /**
     * Returns true and plays a low note when the player lacks permission or a request is pending;
     * callers then do nothing.
     */
    private boolean refuse() {
        if (CartClient.canGet && !pending()) return false;
        // нельзя брать или ещё ждём ответ - глухой звук
        field_146297_k.func_147118_V().func_147682_a(
                PositionedSoundRecord.func_147674_a(new ResourceLocation("note.bass"), 0.8f));
        return true;
    }

    /**
     * Rewards rows open the chests window instead. Otherwise a givable group that refuse() lets
     * through and that is not limit-blocked is requested with Integer.MAX_VALUE as the amount.
     */
    private void takeAll() {
        GroupView g = chosen();
        if (g != null && g.inRewards) {
            openChests(g);
            return;
        }
        if (g != null && g.givable() && !refuse()) {
            if (limitReached(g)) {
                field_146297_k.func_147118_V().func_147682_a(
                        PositionedSoundRecord.func_147674_a(new ResourceLocation("note.bass"), 0.8f));
                return;
            }
            click();
            // Clears and unfocuses the money field so an earlier typed amount does not remain
            // after taking everything.
            if (g.kind == Protocol.MONEY && amountField != null) {
                amountField.func_146180_a("");
                amountField.func_146195_b(false);
            }
            CartClient.get(selected, Integer.MAX_VALUE);
        }
    }

    /**
     * A zero or empty amount plays the low note. refuse() is then not called, so in either failure
     * case the note plays exactly once.
     */
    private void takeTyped() {
        GroupView g = chosen();
        if (g == null || !g.takeable() || g.kind != Protocol.MONEY) return;
        int n = typedAmount(g);
        if (n <= 0 || refuse()) {
            if (n <= 0) {
                field_146297_k.func_147118_V().func_147682_a(
                        PositionedSoundRecord.func_147674_a(new ResourceLocation("note.bass"), 0.8f));
            }
            return;
        }
        click();
        amountField.func_146180_a("");
        amountField.func_146195_b(false);
        CartClient.get(selected, n);
    }

    /**
     * Items only; a click's selection change happens before this, so it acts on the current row.
     */
    private void takeOne() {
        GroupView g = chosen();
        if (g != null && g.takeable() && g.kind == Protocol.ITEM && !refuse()) {
            click();
            CartClient.get(selected, 1);
        }
    }

    /**
     * Uses the same enablement rule as the "everything" button before asking CartClient for all
     * groups.
     */
    private void takeEverything() {
        boolean any = false;
        for (GroupView g : groups()) any |= g.takeable() && !limitReached(g);
        if (any && !refuse()) {
            click();
            CartClient.all();
        }
    }

    // Открывает окно ларцов; если не вышло - показывает сообщение об ошибке.
    private void openChests(GroupView g) {
        click();
        if (!ChestsLink.open(g.boxKind())) {
            // Failure goes through the same result fields the toast reads, so it shows as a red
            // toast for TOAST_MS. Setting resultAt also makes pending() report busy for
            // DEBOUNCE_MS.
            CartClient.resultOk = false;
            CartClient.resultLines = Collections.singletonList(
                    "§cОкно Ларцов не открылось: нужны CustomBoxes-FM 1.6 и DailyRewards-FM 0.4");
            CartClient.resultAt = System.currentTimeMillis();
        }
    }

    private static String capital(String s) {
        // Null or empty input gives an empty string.
        return s == null || s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private void click() {
        // Plays the standard button-press sound.
        field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation("gui.button.press"), 1f));
    }

    private void close() {
        // Returns to the screen that opened this one.
        field_146297_k.func_147108_a(parent);
    }
}
