/*
 * Shows a kit menu with a scrollable list of kits on the left and a detail card for the selected
 * kit on the right. All kit data and request state come from static fields of KitsClient (kits,
 * listedAt, askedAt, claiming, resultId, bypass). Drawing records geometry (draw scale, hovered
 * row, item grid) that the mouse handlers and hoveredItem read later, so hit tests match the last
 * drawn frame. Mouse positions are mapped from screen space into the panel's scaled space before
 * any test. The action button and Enter both go through claim, which calls KitsClient.claim only
 * for a ready kit while no claim is pending.
 */
package su.fm.finekits.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public final class GuiKits extends GuiScreen {
    /**
     * ROW is the height of one list row, LIST_WIDTH the width of the left list, and SLOT the side
     * of one item cell in the detail grid.
     */
    private static final int ROW = 24, LIST_WIDTH = 132, SLOT = 18;

    private static final int PANEL = 0xf0101418, PANEL_LINE = 0x30ffffff, HEADER = 0xff181e24;
    private static final int ACCENT = 0xff5fd3c8, READY = 0xff7be08a, WAIT = 0xffe8b04a, LOCKED = 0xff8a8f96;
    private static final int TEXT = 0xffe8ecef, DIM = 0xff9aa3ab;

    /**
     * Timings in milliseconds: the open animation, how long loading text shows before the
     * no-answer message, the lifetime of the result toast, and the hover delay before a row
     * tooltip.
     */
    private static final long OPEN_MS = 160, NO_ANSWER_MS = 2500, TOAST_MS = 2600, ROW_TIP_MS = 350;

    /** Значок рюкзака 8x8: '#' - закрашенный пиксель, '.' - пустой. */
    private static final String[] BACKPACK = {"..####..", ".#....#.", "########", "#......#",
            "#.####.#", "#.#..#.#", "#.####.#", "########"};

    private final GuiScreen parent;
    private final long openedAt = System.currentTimeMillis();
    /**
     * Index into KitsClient.kits; chosen clamps it, because the list can shrink when the server
     * answers again.
     */
    private int selected;
    /**
     * scroll is the target offset in pixels, set by the wheel, keys and scrollbar; scrollShown is
     * the eased value that is actually drawn and hit-tested.
     */
    private float scroll, scrollShown;
    /**
     * Per-row hover fade levels from 0 to 1, reallocated whenever the kit count changes.
     */
    private float[] hover = new float[0];
    /**
     * lastFrame gives the frame delta; refreshAt is the earliest time the list may be requested
     * again after a cooldown ends.
     */
    private long lastFrame = System.currentTimeMillis(), refreshAt;
    /**
     * Panel rectangle, computed in the init override and used by every draw and hit test.
     */
    private int x0, y0, w, h;

    public GuiKits() { this(null); }

    public GuiKits(GuiScreen parent) {
        this.parent = parent;
        // The list request starts as soon as the screen is built, before it is first drawn.
        KitsClient.ask();
    }

    @Override public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        // The panel is at most 400 by 236 and keeps an 8px margin on smaller screens; a 320-wide
        // screen gives w=304 and x0=8.
        w = Math.min(400, field_146294_l - 16);
        h = Math.min(236, field_146295_m - 16);
        x0 = (field_146294_l - w) / 2;
        y0 = (field_146295_m - h) / 2;
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
    }

    private List<KitView> kits() {
        return KitsClient.kits;
    }

    private KitView chosen() {
        List<KitView> kits = kits();
        if (kits.isEmpty()) return null;
        // Clamp before reading, so a stale index stays valid: selected 7 with 5 kits becomes 4.
        selected = Math.max(0, Math.min(selected, kits.size() - 1));
        return kits.get(selected);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        final long now = System.currentTimeMillis();
        // The delta is capped at 0.1s so a stall cannot overshoot the easing factors dt*14 and
        // dt*18.
        final float dt = Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // Eased open progress from 0 to 1 over OPEN_MS; at 80ms t=0.5 and ease gives 0.875.
        final float open = ease(Math.min(1f, (now - openedAt) / (float) OPEN_MS));

        // Затемнение экрана.
        func_73733_a(0, 0, field_146294_l, field_146295_m, alpha(0x90000000, open), alpha(0xa0000000, open));

        // Окно чуть увеличивается из центра, одновременно сдвигая курсор в ту же систему координат.
        GL11.glPushMatrix();
        // The panel grows from 96% to full size; drawScale keeps this value for the scissor and
        // for mapping mouse events.
        final float scale = 0.96f + 0.04f * open;
        drawScale = scale;
        GL11.glTranslatef(field_146294_l / 2f, field_146295_m / 2f, 0);
        GL11.glScalef(scale, scale, 1f);
        GL11.glTranslatef(-field_146294_l / 2f, -field_146295_m / 2f, 0);
        // Inverse of the centred scale: on a 400-wide screen at scale 0.96, mouseX 300 maps to
        // (100/0.96)+200, about 304.
        final int mx = (int) ((mouseX - field_146294_l / 2f) / scale + field_146294_l / 2f);
        final int my = (int) ((mouseY - field_146295_m / 2f) / scale + field_146295_m / 2f);

        func_73734_a(x0, y0, x0 + w, y0 + h, alpha(PANEL, open));
        outline(x0, y0, w, h, alpha(PANEL_LINE, open));
        // Шапка с разделительной полоской снизу.
        func_73734_a(x0 + 1, y0 + 1, x0 + w - 1, y0 + 19, alpha(HEADER, open));
        func_73734_a(x0 + 1, y0 + 19, x0 + w - 1, y0 + 20, alpha(PANEL_LINE, open));

        // Content appears once eased progress passes 0.6, which happens at about a quarter of
        // OPEN_MS (about 42ms).
        if (open > 0.6f) drawContent(mx, my, now, dt);

        GL11.glPopMatrix();

        // Подсказка предмета рисуется уже в нормальном масштабе и поверх панели.
        final ItemStack hovered = open > 0.6f ? hoveredItem(mx, my) : null;
        if (hovered != null) func_146285_a(hovered, mouseX, mouseY);
        else if (open > 0.6f) drawRowTip(mx, my, mouseX, mouseY, now);

        // Lighting and depth test are switched off again so the tooltip drawing does not leak
        // state into the next frame.
        RenderHelper.func_74518_a();
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    private void drawContent(int mx, int my, long now, float dt) {
        final FontRenderer fr = field_146289_q;
        final List<KitView> kits = kits();

        // Counts ready kits for the header counter.
        int ready = 0;
        for (KitView kit : kits) if (kit.ready(now)) ready++;

        glyph(BACKPACK, x0 + 7, y0 + 6, ACCENT);
        fr.func_78261_a("Наборы", x0 + 19, y0 + 6, TEXT);

        // The counter stays empty until a listing arrives, and it is right-aligned 22px from the
        // edge to leave room for the close cross.
        String counter = KitsClient.listedAt == 0 ? "" : "доступно " + ready + " из " + kits.size();
        if (KitsClient.bypass) counter = "без откатов, " + counter;
        fr.func_78276_b(counter, x0 + w - 22 - fr.func_78256_a(counter), y0 + 6, DIM);

        drawClose(mx, my);

        // Ответ на выдачу затянулся - снимаем блокировку.
        if (KitsClient.claiming != null && now - KitsClient.claimedAt > 5000)
            KitsClient.claiming = null;

        // listedAt of 0 means no listing has arrived yet.
        if (KitsClient.listedAt == 0) {
            drawWaiting(now);
            return;
        }
        if (kits.isEmpty()) {
            centered("Наборов для вас нет.", y0 + h / 2 - 4, DIM);
            return;
        }

        // Чей-то откат истёк - тихо переспрашиваем сервер, не чаще раза в 5 секунд.
        for (KitView kit : kits)
            if (kit.readyAt > 0 && kit.readyAt <= now && now > refreshAt) {
                // refreshAt is set before ask, and the loop breaks, so several cooldowns that
                // expire together cause one request per 5 seconds.
                refreshAt = now + 5000;
                KitsClient.ask();
                break;
            }

        // The list is drawn before the detail card, and the card records the grid that hoveredItem
        // reads after the matrix pop; debug runs last, so it sees this frame's scroll values.
        drawList(kits, mx, my, now, dt);
        drawDetail(chosen(), mx, my, now);
        drawToast(now);
        debug(kits, now);
    }

    /** Снимок состояния списка в файл, заданный свойством finekits.debug. */
    private static final String DEBUG = System.getProperty("finekits.debug");
    private long debugAt;
    private int lastMouseX, lastMouseY;

    private void debug(List<KitView> kits, long now) {
        // Runs only when the finekits.debug property is set, and at most once per 500ms.
        if (DEBUG == null || now - debugAt < 500) return;
        debugAt = now;

        StringBuilder sb = new StringBuilder()
                .append("listed ").append(KitsClient.listedAt).append('\n');
        int lh = listHeight(), sbh = barHeight();
        float max = maxScroll();
        int lx = x0 + 6, ly = y0 + 24;
        // Thumb position uses the same formula as drawList, so the dump matches what is on screen.
        int by = ly + (max > 0 ? Math.round((lh - sbh) * scrollShown / max) : 0);
        sb.append("scroll ").append(Math.round(scroll)).append(" max ").append(Math.round(max))
                .append(" track ").append(lx + LIST_WIDTH - BAR_HIT).append(' ').append(ly).append(' ').append(BAR_HIT)
                .append(' ').append(lh).append(" thumb ").append(by).append(' ').append(sbh)
                .append(" drag ").append(dragBar).append(" selected ").append(selected)
                .append(" scale ").append(new ScaledResolution(field_146297_k, field_146297_k.field_71443_c,
                        field_146297_k.field_71440_d).func_78325_e()).append('\n');
        for (KitView k : kits)
            sb.append("kit ").append(k.id)
                    .append(" title=").append(k.title.replace(' ', '_'))
                    .append(" iconFile=").append(k.iconFile)
                    .append(" fileIcon=").append(KitsClient.FILE_ICONS.has(k.iconFile))
                    .append(" item=").append(k.icon == null ? "-" : k.icon.func_77977_a())
                    .append(" access=").append(k.access).append('\n');
        // The file is overwritten on each dump; write failures are ignored so the menu keeps
        // working.
        try {
            Files.write(new File(DEBUG).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    private void drawWaiting(long now) {
        // During the first NO_ANSWER_MS after the request, shows loading text with 0 to 3 dots
        // that step every 300ms.
        if (now - KitsClient.askedAt < NO_ANSWER_MS) {
            final String dots = "...".substring(0, (int) ((now / 300) % 4) % 4);
            centered("Загрузка" + dots, y0 + h / 2 - 4, DIM);
            return;
        }
        final int y = y0 + h / 2 - 22;
        centered("Сервер не отвечает на меню наборов:", y, TEXT);
        centered("на нём нет FineKits или NBTKits.", y + 11, DIM);
        centered("Наборы по-прежнему берутся командой /kit <имя>.", y + 26, DIM);
        // This button geometry must stay equal to the click test in the mouse handler, which
        // rebuilds the same bx and by.
        final int bx = x0 + w / 2 - 50, by = y + 42;
        // No mouse position is passed in here, so hover uses the last event position stored by the
        // input handler, in screen coordinates.
        final boolean over = lastMouseX >= bx && lastMouseX < bx + 100 && lastMouseY >= by && lastMouseY < by + 16;
        button(bx, by, 100, 16, "Список: /kits", over ? 0xff2c3a44 : 0xff222c34, TEXT);
    }

    private void drawList(List<KitView> kits, int mx, int my, long now, float dt) {
        final FontRenderer fr = field_146289_q;
        final int lx = x0 + 6, ly = y0 + 24;
        // Same value as listHeight().
        final int lh = h - 30;
        func_73734_a(lx, ly, lx + LIST_WIDTH, ly + lh, 0x40000000);

        final int content = kits.size() * ROW;
        // Scroll range: 12 kits make 288px of content, and with h=236 the list is 206px high, so
        // max is 82.
        final float max = Math.max(0, content - lh);
        // The wheel and keys can push scroll out of range; it is clamped here once per frame.
        scroll = Math.max(0, Math.min(scroll, max));
        // Exponential ease: each frame covers the fraction dt*14 of the remaining gap, capped at
        // 1.
        scrollShown += (scroll - scrollShown) * Math.min(1f, dt * 14f);

        if (hover.length != kits.size()) hover = new float[kits.size()];
        int overRow = -1;

        scissor(lx, ly, LIST_WIDTH, lh);
        for (int i = 0; i < kits.size(); i++) {
            final KitView kit = kits.get(i);
            // Rows are offset by the rounded drawn scroll; rows fully outside are skipped, and the
            // scissor clips rows that are partly visible.
            final int ry = ly + i * ROW - Math.round(scrollShown);
            if (ry + ROW < ly || ry > ly + lh) continue;

            // Row hover is off while dragging. When the list scrolls, the BAR_HIT scrollbar strip is
            // excluded.
            final boolean over = dragBar < 0 && mx >= lx && mx < lx + LIST_WIDTH - (max > 0 ? BAR_HIT : 0)
                    && my >= Math.max(ly, ry) && my < Math.min(ly + lh, ry + ROW);
            if (over) overRow = i;
            // The fade moves toward 1 or 0 by the fraction dt*18 of the remaining distance.
            hover[i] += ((over ? 1f : 0f) - hover[i]) * Math.min(1f, dt * 18f);

            if (i == selected) {
                func_73734_a(lx, ry, lx + LIST_WIDTH, ry + ROW, 0x40ffffff);
                func_73734_a(lx, ry, lx + 2, ry + ROW, ACCENT);
            } else if (hover[i] > 0.01f) {
                func_73734_a(lx, ry, lx + LIST_WIDTH, ry + ROW, alpha(0x20ffffff, hover[i]));
            }

            // A loaded file icon takes precedence over the item icon; locked kits get a dark
            // overlay on either.
            if (KitsClient.FILE_ICONS.has(kit.iconFile)) fileIcon(kit, lx + 5, ry + 4);
            else if (kit.icon != null) item(kit.icon, lx + 5, ry + 4, !kit.access, false);

            // The title is trimmed to the list width minus space for the icon and padding.
            final String title = fr.func_78269_a(kit.title, LIST_WIDTH - 30);
            fr.func_78261_a(title, lx + 25, ry + 3, kit.access ? TEXT : LOCKED);
            fr.func_78276_b(state(kit, now, true), lx + 25, ry + 13, stateColor(kit, now));
        }
        GL11.glDisable(GL11.GL_SCISSOR_TEST);

        // Releases the drag if the button is already up, so a missed release event cannot leave
        // the thumb grabbed.
        if (dragBar >= 0 && !Mouse.isButtonDown(0)) dragBar = -1;
        if (max > 0) {
            final int bh = barHeight();
            // Thumb top moves linearly from ly to ly+lh-bh as scrollShown goes from 0 to max.
            final int by = ly + Math.round((lh - bh) * scrollShown / max);
            final boolean overTrack = dragBar >= 0
                    || (mx >= lx + LIST_WIDTH - BAR_HIT && mx < lx + LIST_WIDTH && my >= ly && my < ly + lh);
            final boolean overThumb = dragBar >= 0 || (overTrack && my >= by && my < by + bh);
            if (overTrack) func_73734_a(lx + LIST_WIDTH - 4, ly, lx + LIST_WIDTH, ly + lh, 0x28ffffff);
            func_73734_a(lx + LIST_WIDTH - (overTrack ? 4 : 2), by, lx + LIST_WIDTH, by + bh,
                    overThumb ? 0xe0ffffff : overTrack ? 0xa0ffffff : 0x80ffffff);
        }

        // The tooltip timer restarts whenever the hovered row changes, so drawRowTip waits
        // ROW_TIP_MS on each new row.
        if (overRow != tipRow) {
            tipRow = overRow;
            tipSince = now;
        }
    }

    /** {@link #drawList}: наведение на строку запоминается вместе со временем. */
    private int tipRow = -1;
    private long tipSince;

    /** Смещение точки захвата внутри ручки ползунка; -1 - ручка не захвачена. */
    private int dragBar = -1;
    /** Ширина зоны попадания по дорожке ползунка. */
    private static final int BAR_HIT = 6;

    /** Масштаб панели на момент последней отрисовки - по нему режется сцисор списка. */
    private float drawScale = 1f;

    /** Последняя отрисованная сетка - по ней ищем предмет под курсором. */
    private int gridX, gridY, gridColumns, gridRows;

    /** Подсказка к строке под курсором. */
    private void drawRowTip(int mx, int my, int mouseX, int mouseY, long now) {
        final List<KitView> kits = kits();
        // No tooltip before a listing, outside the list, or before the hover delay has passed.
        if (KitsClient.listedAt == 0 || tipRow < 0 || tipRow >= kits.size() || now - tipSince < ROW_TIP_MS)
            return;
        final KitView kit = kits.get(tipRow);

        List<String> lines = new ArrayList<String>();
        // Lines start with section-sign colour codes: white for accessible kits and grey for
        // locked ones.
        lines.add((kit.access ? "\u00a7f" : "\u00a77") + kit.title);
        lines.add(colorCode(stateColor(kit, now)) + state(kit, now, false));
        lines.add("\u00a77" + (KitsClient.bypass ? "без отката (kits.bypass)"
                : period(kit.cooldown)) + ", " + kit.items.size() + " предм.");
        // The last hint depends on the row: other rows offer a click, and the selected ready row
        // offers Enter.
        if (tipRow != selected) lines.add("\u00a78клик — подробнее");
        else if (kit.ready(now)) lines.add("\u00a78Enter — получить");
        drawHoveringText(lines, mouseX, mouseY, field_146289_q);
    }

    /**
     * Only READY and WAIT have codes of their own; every other colour, including LOCKED, falls
     * back to grey.
     */
    private static String colorCode(int color) {
        return color == READY ? "\u00a7a"
                : color == WAIT ? "\u00a7e"
                : "\u00a77";
    }

    private void drawDetail(KitView kit, int mx, int my, long now) {
        if (kit == null) return;
        final FontRenderer fr = field_146289_q;
        // The card starts right of the list and stretches to 8px from the panel's right edge.
        final int dx = x0 + LIST_WIDTH + 14, dy = y0 + 26;
        final int dw = x0 + w - 8 - dx;

        GL11.glPushMatrix();
        GL11.glTranslatef(dx, dy, 0);
        // The title is drawn at 1.4x, so its width limit is divided by 1.4 to keep the scaled text
        // inside dw.
        GL11.glScalef(1.4f, 1.4f, 1f);
        fr.func_78261_a(fr.func_78269_a(kit.title, (int) (dw / 1.4f)), 0, 0, kit.access ? TEXT : LOCKED);
        GL11.glPopMatrix();

        fr.func_78276_b("/kit " + kit.id, dx, dy + 14, DIM);

        int y = dy + 28;
        y = info(dx, y, "Откат", KitsClient.bypass ? "нет (kits.bypass)" : period(kit.cooldown));
        y = info(dx, y, "Сейчас", state(kit, now, false));
        // lastTaken is treated as epoch milliseconds; zero or below shows the never-taken text.
        y = info(dx, y, "Получали", kit.lastTaken > 0
                ? new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(kit.lastTaken)) : "ещё ни разу");

        // Описание с переносом по ширине карточки.
        y += 3;
        for (String line : kit.description) {
            for (Object wrapped : fr.func_78271_c(line, dw)) {
                fr.func_78276_b((String) wrapped, dx, y, DIM);
                y += 10;
            }
        }
        y += 3;
        // Shows the number of stacks, plus the total piece count from itemCount when the two
        // differ.
        fr.func_78276_b("Содержимое: " + kit.items.size()
                + (kit.items.size() == kit.itemCount() ? "" : " (" + kit.itemCount() + " шт.)"), dx, y, TEXT);
        y += 11;

        final int columns = Math.max(1, dw / SLOT);
        final int bottom = y0 + h - 30;

        // Grid geometry is kept for hoveredItem, which runs after this frame's matrix is popped.
        this.gridX = dx;
        this.gridY = y;
        this.gridColumns = columns;
        // Rows that fit above the bottom margin: 80px of free height gives 4 rows of 18px.
        this.gridRows = Math.max(0, (bottom - y) / SLOT);

        for (int i = 0; i < kit.items.size(); i++) {
            final int row = i / columns, col = i % columns;
            if (row >= gridRows) break;
            final int sx = dx + col * SLOT, sy = y + row * SLOT;
            final boolean over = mx >= sx && mx < sx + SLOT && my >= sy && my < sy + SLOT;
            func_73734_a(sx, sy, sx + SLOT - 1, sy + SLOT - 1, over ? 0x50ffffff : 0x30000000);
            outline(sx, sy, SLOT - 1, SLOT - 1, 0x20ffffff);
            item(kit.items.get(i), sx, sy, false, true);
        }
        // Items beyond the visible grid are counted: 30 items in 10 columns and 2 rows leave 10
        // hidden.
        final int hidden = kit.items.size() - gridRows * columns;
        if (hidden > 0) fr.func_78276_b("и ещё " + hidden + "...", dx, y + gridRows * SLOT + 1, DIM);

        // Кнопка действия снизу карточки.
        final int bw = 96, bh = 18;
        final int bx = x0 + w - 8 - bw, by = y0 + h - 8 - bh;
        final boolean over = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        // The button shows progress only while the pending claim id is this kit's id.
        final boolean pending = kit.id.equals(KitsClient.claiming);

        // Button states in order of precedence: pending claim, ready, no access, then a countdown.
        if (pending) {
            button(bx, by, bw, bh, "Выдаю" + "...".substring(0, (int) ((now / 250) % 4)), 0xff26323a, DIM);
        } else if (kit.ready(now)) {
            button(bx, by, bw, bh, "Получить", over ? 0xff6fe6da : ACCENT, 0xff0b1416);
        } else if (!kit.access) {
            button(bx, by, bw, bh, "Нет доступа", 0xff20262c, LOCKED);
        } else {
            button(bx, by, bw, bh, clock(kit.secondsLeft(now)), 0xff20262c, WAIT);
        }
    }

    /** Предмет под курсором - или {@code null}, если наводиться на картинку не на чем. */
    private ItemStack hoveredItem(int mx, int my) {
        // Reads the grid recorded by the last drawDetail; before a listing there is nothing to
        // hover.
        final KitView kit = KitsClient.listedAt == 0 ? null : chosen();
        if (kit == null || gridColumns == 0 || mx < gridX || my < gridY) return null;

        // Cell from the offset: mx-gridX of 40 gives column 2 with 18px slots.
        final int col = (mx - gridX) / SLOT;
        final int row = (my - gridY) / SLOT;
        if (col >= gridColumns || row >= gridRows) return null;

        final int i = row * gridColumns + col;
        return i < kit.items.size() ? kit.items.get(i) : null;
    }

    private void drawToast(long now) {
        if (KitsClient.resultId == null || now - KitsClient.resultAt > TOAST_MS) return;

        final float t = (now - KitsClient.resultAt) / (float) TOAST_MS;
        // The fade factor rises over the first 10% (260ms), holds at 1, then falls over the last
        // 20%.
        final float k = t < 0.1f ? t / 0.1f : t > 0.8f ? (1f - t) / 0.2f : 1f;

        String title = KitsClient.resultId;
        // Falls back to the raw id when no kit matches; when several match, the last one wins.
        for (KitView kit : kits())
            if (kit.id.equals(KitsClient.resultId)) title = kit.title;

        final String text = KitsClient.resultOk
                ? "Набор \"" + title + "\" получен"
                : "\"" + title + "\" не выдан - причина в чате";
        final int tw = field_146289_q.func_78256_a(text) + 16;
        final int tx = x0 + (w - tw) / 2;
        // The toast sits just above the panel top and rises by up to 4px with the fade.
        final int ty = y0 - 2 - Math.round(4 * k);

        func_73734_a(tx, ty - 14, tx + tw, ty, alpha(KitsClient.resultOk ? 0xe0204a2c : 0xe04a2020, k));
        if (k > 0.15f)
            field_146289_q.func_78261_a(text, tx + 8, ty - 11, alpha(KitsClient.resultOk ? READY : 0xffff8a7a, k));
    }

    /**
     * Returns the next line's y, so the info rows can be chained.
     */
    private int info(int x, int y, String label, String value) {
        field_146289_q.func_78276_b(label, x, y, DIM);
        field_146289_q.func_78276_b(value, x + 56, y, TEXT);
        return y + 10;
    }

    private void drawClose(int mx, int my) {
        final int cx = x0 + w - 15, cy = y0 + 5;
        final boolean over = mx >= cx - 2 && mx < cx + 10 && my >= cy - 2 && my < cy + 10;
        final int color = over ? 0xffffffff : DIM;
        // Two 8-pixel diagonals form the cross; the 12x12 hover box matches the close test in the
        // mouse handler.
        for (int i = 0; i < 8; i++) {
            func_73734_a(cx + i, cy + i, cx + i + 1, cy + i + 1, color);
            func_73734_a(cx + 7 - i, cy + i, cx + 8 - i, cy + i + 1, color);
        }
    }

    private void button(int x, int y, int w, int h, String text, int fill, int color) {
        func_73734_a(x, y, x + w, y + h, fill);
        // Text is centred horizontally, and vertically with (h-8)/2, taking 8px as the text
        // height.
        field_146289_q.func_78276_b(text, x + (w - field_146289_q.func_78256_a(text)) / 2, y + (h - 8) / 2, color);
    }

    private void centered(String text, int y, int color) {
        field_146289_q.func_78261_a(text, x0 + (w - field_146289_q.func_78256_a(text)) / 2, y, color);
    }

    private void item(ItemStack stack, int x, int y, boolean dim, boolean count) {
        GL11.glPushMatrix();
        RenderHelper.func_74520_c();
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        // field_77023_b is set to 100 for the item draw and reset to 0 afterwards; depth test and
        // lighting are switched on only around this call.
        field_146296_j.field_77023_b = 100f;
        try {
            field_146296_j.func_82406_b(field_146289_q, field_146297_k.func_110434_K(), stack, x + 1, y + 1);
            if (count) field_146296_j.func_77021_b(field_146289_q, field_146297_k.func_110434_K(), stack, x + 1, y + 1);
        } catch (RuntimeException ignored) {
            // Сломанная отрисовка одного предмета не должна ронять меню.
        }
        field_146296_j.field_77023_b = 0f;
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        RenderHelper.func_74518_a();
        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        GL11.glDisable(GL11.GL_LIGHTING);

        // Restores blending with src-alpha / one-minus-src-alpha and a white colour so the panel
        // fills after this are drawn normally.
        GL11.glEnable(GL11.GL_BLEND);
        OpenGlHelper.func_148821_a(770, 771, 1, 0);
        GL11.glDepthMask(true);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        GL11.glPopMatrix();

        if (dim) func_73734_a(x + 1, y + 1, x + 17, y + 17, 0x90101418);
    }

    private void fileIcon(KitView kit, int x, int y) {
        GL11.glDisable(GL11.GL_LIGHTING);
        // Sets the same alpha blend before the file icon is drawn, and resets the colour
        // afterwards.
        OpenGlHelper.func_148821_a(770, 771, 1, 0);
        KitsClient.FILE_ICONS.draw(kit.iconFile, x + 1, y + 1);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        if (!kit.access) func_73734_a(x + 1, y + 1, x + 17, y + 17, 0x90101418);
    }

    /**
     * Draws each row's runs of '#' as one 1-pixel-tall rectangle; c goes up to row.length() so a
     * run touching the end is still closed. For example "..####.." gives one rectangle from x+2 to
     * x+6.
     */
    private static void glyph(String[] rows, int x, int y, int color) {
        for (int r = 0; r < rows.length; r++) {
            final String row = rows[r];
            int run = -1;
            for (int c = 0; c <= row.length(); c++) {
                final boolean on = c < row.length() && row.charAt(c) == '#';
                if (on && run < 0) run = c;
                else if (!on && run >= 0) {
                    func_73734_a(x + run, y + r, x + c, y + r + 1, color);
                    run = -1;
                }
            }
        }
    }

    /**
     * The side edges are shortened by one pixel at each end, so corners are not drawn twice.
     */
    private void outline(int x, int y, int w, int h, int color) {
        func_73734_a(x, y, x + w, y + 1, color);
        func_73734_a(x, y + h - 1, x + w, y + h, color);
        func_73734_a(x, y + 1, x + 1, y + h - 1, color);
        func_73734_a(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Сцисор списка в пикселях окна: панель рисуется с {@link #drawScale}, и обрезка должна лечь
     * на неё же.
     */
    private void scissor(int x, int y, int w, int h) {
        final Minecraft mc = Minecraft.func_71410_x();
        // factor is the GUI scale; panel coordinates go through the same centred drawScale as
        // rendering, then into window pixels.
        final double factor = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d).func_78325_e();
        final double cx = field_146294_l / 2.0, cy = field_146295_m / 2.0, s = drawScale;

        final double left = ((x - cx) * s + cx) * factor;
        final double right = ((x + w - cx) * s + cx) * factor;
        final double top = ((y - cy) * s + cy) * factor;
        final double bottom = ((y + h - cy) * s + cy) * factor;

        final int sx = (int) Math.floor(left);
        // GL scissor y counts from the bottom: with factor 2 and scale 1, a bottom of 200 becomes
        // 400, and on a 720-high display sy is 320.
        final int sy = mc.field_71440_d - (int) Math.ceil(bottom);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(sx, sy, Math.max(0, (int) Math.ceil(right) - sx), Math.max(0, (int) Math.ceil(bottom) - (int) Math.floor(top)));
    }

    /** Длинное состояние - под заголовком карточки, короткое - в строке списка. */
    private String state(KitView kit, long now, boolean shortForm) {
        // Lack of access wins over any cooldown.
        if (!kit.access) return "нет доступа";

        final long left = kit.secondsLeft(now);
        // Zero seconds left means the kit is ready now.
        if (left == 0) return shortForm ? "доступен" : "можно взять";
        return (shortForm ? "через " : "можно через ") + duration(left);
    }

    private int stateColor(KitView kit, long now) {
        return !kit.access ? LOCKED : kit.secondsLeft(now) == 0 ? READY : WAIT;
    }

    // --- Форматирование ----------------------------------------------------

    static String period(long seconds) {
        // Day and week are checked first, so 604800 reads as weekly and not as 7 days; 7200 gives
        // 2 hours and 90 stays in seconds.
        if (seconds <= 0) return "без отката";
        if (seconds == 86400) return "раз в сутки";
        if (seconds == 604800) return "раз в неделю";
        if (seconds % 86400 == 0) return "раз в " + seconds / 86400 + " дн.";
        if (seconds % 3600 == 0) return seconds == 3600 ? "раз в час" : "раз в " + seconds / 3600 + " ч";
        if (seconds % 60 == 0) return "раз в " + seconds / 60 + " мин";
        return "раз в " + seconds + " с";
    }

    static String duration(long s) {
        // Shows only the two largest units: 3725 seconds gives 1 h 2 min, and 90000 gives 1 d 1 h.
        final long d = s / 86400, h = s % 86400 / 3600, m = s % 3600 / 60, sec = s % 60;
        if (d > 0) return d + " д " + h + " ч";
        if (h > 0) return h + " ч " + m + " мин";
        if (m > 0) return m + " мин " + sec + " с";
        return sec + " с";
    }

    static String clock(long s) {
        final long h = s / 3600, m = s % 3600 / 60, sec = s % 60;
        // From 48 hours on only days are shown (180000s is 50h, giving 2 d); otherwise 3725 gives
        // 1:02:05 and 125 gives 2:05.
        if (h >= 48) return "через " + h / 24 + " д";
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
    }

    // --- Анимация и цвета --------------------------------------------------

    private static float ease(float t) {
        // Cubic ease-out: ease(0.5) = 1 - 0.125 = 0.875.
        final float u = 1f - t;
        return 1f - u * u * u;
    }

    /** Подмешивает к ARGB дополнительную прозрачность - для открытия/закрытия. */
    private static int alpha(int argb, float factor) {
        // Scales only the alpha byte: 0x90 (144) at factor 0.5 becomes 72 (0x48); the factor is
        // clamped to 0..1.
        final int alpha = Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, factor)));
        return (alpha << 24) | (argb & 0x00ffffff);
    }

    // --- Курсор и прокрутка: координаты приходят в системе экрана, панель - в своей --

    private int windowX(int mouseX) {
        // Same inverse mapping as in the render method, using the scale of the last drawn frame.
        return (int) ((mouseX - field_146294_l / 2f) / drawScale + field_146294_l / 2f);
    }

    private int windowY(int mouseY) {
        return (int) ((mouseY - field_146295_m / 2f) / drawScale + field_146295_m / 2f);
    }

    private int listHeight() {
        // The list starts 24px below the panel top and ends 6px above its bottom.
        return h - 30;
    }

    private float maxScroll() {
        return Math.max(0, kits().size() * ROW - listHeight());
    }

    private int barHeight() {
        final int lh = listHeight();
        // The thumb is proportional to the visible fraction, at least 12px and at most the track:
        // 206*206/288 gives 147.
        return Math.min(lh, Math.max(12, lh * lh / Math.max(1, kits().size() * ROW)));
    }

    // --- Мышь --------------------------------------------------------------

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        // Coordinates are mapped before any test; only the left button is handled.
        final int mx = windowX(mouseX), my = windowY(mouseY);
        if (button != 0) return;

        final int cx = x0 + w - 15, cy = y0 + 5;
        if (mx >= cx - 2 && mx < cx + 10 && my >= cy - 2 && my < cy + 10) {
            close();
            return;
        }

        // Сервер не ответил списком: единственный живой элемент - кнопка команды /kits.
        if (KitsClient.listedAt == 0) {
            final int y = y0 + h / 2 - 22;
            final int bx = x0 + w / 2 - 50, by = y + 42;
            // The button responds only after NO_ANSWER_MS, the same point at which drawWaiting
            // starts showing it; it then passes "/kits" to func_71165_d on field_71439_g and
            // closes the screen.
            if (System.currentTimeMillis() - KitsClient.askedAt >= NO_ANSWER_MS
                    && mx >= bx && mx < bx + 100 && my >= by && my < by + 16) {
                click();
                field_146297_k.field_71439_g.func_71165_d("/kits");
                close();
            }
            return;
        }

        final List<KitView> kits = kits();
        final int lx = x0 + 6, ly = y0 + 24;
        final int lh = listHeight();

        // Полоска ползунка: захват ручки перетаскивает, выше/ниже ручки - постранично.
        final float max = maxScroll();
        // A click in the BAR_HIT strip is handled as a scrollbar click and never selects a row.
        if (max > 0 && mx >= lx + LIST_WIDTH - BAR_HIT && mx < lx + LIST_WIDTH
                && my >= ly && my < ly + lh) {

            final int bh = barHeight();
            final int by = ly + Math.round((lh - bh) * scrollShown / max);
            // dragBar keeps the grab offset inside the thumb, so the thumb does not jump to the
            // cursor.
            if (my >= by && my < by + bh) dragBar = my - by;
            else {
                // Page step is one row less than the list height, at least one row: lh 206 gives
                // 182.
                final float page = Math.max(ROW, lh - ROW);
                scroll = Math.max(0, Math.min(max, scroll + (my < by ? -page : page)));
            }
            return;
        }

        if (mx >= lx && mx < lx + LIST_WIDTH - (max > 0 ? BAR_HIT : 0) && my >= ly && my < ly + lh) {
            // Uses the drawn scroll, so the click hits the row that is visible: my-ly of 50 with
            // scrollShown 30 gives row 3.
            final int i = (int) ((my - ly + scrollShown) / ROW);
            if (i >= 0 && i < kits.size() && i != selected) {
                selected = i;
                click();
            }
            return;
        }

        // Кнопка действия.
        final int bw = 96, bh = 18;
        final int bx = x0 + w - 8 - bw, by = y0 + h - 8 - bh;
        if (mx >= bx && mx < bx + bw && my >= by && my < by + bh) claim();
    }

    /** Перетаскивание ручки ползунка. */
    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long holdTime) {
        // Moves only while a thumb grab is active; the y coordinate is mapped into panel space
        // first.
        if (dragBar >= 0) dragTo(windowY(mouseY));
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int button) {
        // Releasing the left button ends any thumb drag.
        if (button == 0) dragBar = -1;
    }

    /** Ставит прокрутку по положению захваченной ручки. */
    private void dragTo(int my) {
        final int ly = y0 + 24;
        final int lh = listHeight(), bh = barHeight();
        final float max = maxScroll();
        // Guards against dividing by zero when the thumb fills the whole track.
        if (lh <= bh || max <= 0) return;

        // The thumb top position is mapped to 0..1 over the free track: with lh 206 and bh 147,
        // that is 59px. scrollShown is set too, so dragging has no easing lag.
        final float t = Math.max(0f, Math.min(1f, (my - dragBar - ly) / (float) (lh - bh)));
        scroll = t * max;
        scrollShown = scroll;
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();

        final int wheel = Mouse.getEventDWheel();
        // Each wheel notch scrolls exactly one row whatever its size; drawList clamps the result.
        if (wheel != 0) scroll -= Math.signum(wheel) * ROW;

        // Converts raw display pixels into GUI coordinates and flips y, because the raw origin is
        // at the bottom; drawWaiting reads these values.
        lastMouseX = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        lastMouseY = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
    }

    // --- Клавиатура --------------------------------------------------------

    @Override
    protected void func_73869_a(char c, int key) {
        // Key 1 is Escape; the two key bindings also close the screen.
        if (key == 1 || key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()
                || key == ClientProxy.OPEN.func_151463_i()) {
            close();
            return;
        }

        final List<KitView> kits = kits();
        if (kits.isEmpty()) return;

        // Page size in rows, one less than what fits: 206/24 gives 8, so 7.
        final int page = Math.max(1, listHeight() / ROW - 1);
        int to = -1;
        // The arrow keys wrap: up from row 0 with 5 kits goes to row 4.
        if (key == 208 || key == 200) to = Math.floorMod(selected + (key == 208 ? 1 : -1), kits.size()); // ↓ ↑
        else if (key == 209) to = Math.min(kits.size() - 1, selected + page); // PgDn
        else if (key == 201) to = Math.max(0, selected - page); // PgUp
        else if (key == 199) to = 0; // Home
        else if (key == 207) to = kits.size() - 1; // End
        else if (key == 28 || key == 156) claim(); // Enter

        // Moves the scroll target just enough to bring the newly selected row fully into view.
        if (to >= 0) {
            selected = to;
            final int lh = listHeight();
            final float top = selected * ROW, bottom = top + ROW;
            if (top < scroll) scroll = top;
            else if (bottom > scroll + lh) scroll = bottom - lh;
        }
    }

    private void claim() {
        final KitView kit = chosen();
        // Does nothing when no kit is selected or a claim is still pending.
        if (kit == null || KitsClient.claiming != null) return;

        // A kit that is not ready only plays a bass note and sends nothing.
        if (!kit.ready(System.currentTimeMillis())) {
            field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation("note.bass"), 0.8f));
            return;
        }
        click();
        KitsClient.claim(kit.id);
    }

    private void click() {
        field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation("gui.button.press"), 1f));
    }

    private void close() {
        // Returns to the screen this menu was opened from, which is null for the no-argument
        // constructor.
        field_146297_k.func_147108_a(parent);
    }
}
