package su.fm.fineclaims.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;

import su.fm.finelib.client.ScrollBars;

public class GuiClaims extends GuiScreen {

    /** drawer page: 0 closed, otherwise the open page 1..8 */
    private int drawerShown = 0;

    /** panel top and height, and the drawer's left edge */
    private int panelY, panelH, drawerX;

    /** chunks selected on the map */
    private final List<long[]> mineSelected = new ArrayList<>();
    private long lastMap;

    // =============================================================== hover zones

    /** hit rectangle registered during rendering */
    private static final class Zone {
        final String name;
        final int x, y, w, h;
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

    /** a scrolled page hands back its full height, told where to start drawing rows */
    private interface Rows {
        int draw(int scrollY);
    }

    private final List<Zone> zones = new ArrayList<>();
    private int mouseX, mouseY;

    /** tooltip of the hovered control */
    private final List<String> tooltip = new ArrayList<>();

    private GuiTextField penField;
    private GuiTextField radiusField;

    // ======================================================================= scrolls

    /** scroll offsets, per page */
    private final Map<Integer, Integer> scroll = new HashMap<>();

    /** what the drawing pass reported the hovered page can scroll: its range and the page */
    private int scrollMax;
    private int scrollPage = -1;

    private final ScrollBars bars = new ScrollBars(scroll);

    /** mouse y of the last press, handed to the scroll bar */
    private int pressY;

    /** whether the flag request covers the selected chunks */
    private boolean flagChunks;
    private long flagsAsked;

    /** pen colour for new server chunks; -1 for none */
    private int penColor = -1;

    private int squareAsked = -1;
    private long squareAskedAt;

    private void drawStaffTab(int x, int top, int w) {
        ClaimData d = Net.data;
        int ty = top;
        for (Object line : field_146289_q.func_78271_c(
                EnumChatFormatting.GRAY + "Инструменты персонала. Выделите чанк на карте (ЛКМ) и откройте "
                        + "«Кто владеет». Команды - /fca help.", w - 12)) {
            field_146289_q.func_78276_b((String) line, x + 6, ty, 0xFF8A8A96);
            ty += 9;
        }
        ty += 4;
        drawerButton("staffinfo", x + 6, ty, w - 12, "Кто владеет", 5, true, () -> openDrawer(5));
        ty += 16;
        button("bypass", x + 6, ty, w - 12, 13,
                d.bypass() ? "Обход правил: ВКЛ" : "Обход правил: выкл", true, () -> {
                    field_146297_k.field_71439_g.func_71165_d("/fca bypass");
                    // Every command from this screen that can change the map zeroes lastMap.
                    lastMap = 0L;
                });
        ty += 16;
        // The server-claim row appears only with mayServer(), and only then moves later rows down.
        if (d.mayServer()) {
            drawerButton("server", x + 6, ty, w - 12,
                    d.serverMode() ? "Серверный приват: ВКЛ"
                            : "Серверный приват", 6, true, () -> openDrawer(6));
            ty += 16;
        }
        TeamData.Eco e = Net.team.eco;
        if (e.v6 && e.staff()) {
            // Shown as on only when configured and not switched off by staff; without
            // configuration the button is disabled.
            boolean on = e.configured() && !e.staffOff();
            button("eco-donate", x + 6, ty, w - 12, 13,
                    on ? "Покупки за Файны: ВКЛ" : "Покупки за Файны: выкл",
                    e.configured(), () -> {
                        // Switching off is immediate; switching on first asks for confirmation.
                        if (on) Net.ecoDonateSwitch(false);
                        else ask("Покупки за Файны", "Включить покупку чанков за Файны (баланс сайта)? "
                                        + "Каждое списание и возврат пишутся в журнал.", "Включить",
                                () -> Net.ecoDonateSwitch(true));
                    });
            if (hover(x + 6, ty, w - 12, 13)) {
                tooltip.addAll(field_146289_q.func_78271_c(e.configured()
                        ? EnumChatFormatting.GRAY + "Чанки за Файны в окне привата: включить или выключить для всех."
                        : EnumChatFormatting.GRAY + "Выключено в config.yml сервера (economy.donate-chunks.enabled) "
                                + "или нет адреса базы сайта.", 220));
            }
            ty += 16;
        }
        // acting for another team outside server mode: back to your own map
        if (d.acting() && !d.serverMode()) {
            button("actoff", x + 6, ty, w - 12, 13, "Вернуть карту себе", true, () -> {
                field_146297_k.field_71439_g.func_71165_d("/fca act off");
                lastMap = 0L;
            });
            ty += 16;
        }
        for (Object line : field_146289_q.func_78271_c(EnumChatFormatting.GRAY
                + "Обход: без лимитов и блокировки, на карте можно освобождать чужие чанки. "
                + "Защиту WorldGuard он не снимает.", w - 12)) {
            field_146289_q.func_78276_b((String) line, x + 6, ty, 0xFF60606A);
            ty += 9;
        }
        message(x, ty + 4, w, panelY + panelH - 6);
    }

    /**
     * Server-claim drawer: the mode switch, the name and colour for new chunks, naming the
     * selection and the square claim around the player.
     */
    private void drawServer(int x, int top, int w, int bottom) {
        ClaimData d = Net.data;
        if (!d.mayServer()) {
            field_146289_q.func_78276_b("Нет права.", x + 6, top, 0xFF8A8A96);
            return;
        }
        int ty = top;
        checkbox("server-mode", x + 6, ty, w - 12,
                "Режим серверного привата", d.serverMode(), true,
                () -> { Net.serverMode(!d.serverMode()); lastMap = 0L; });
        ty += 12;
        for (Object line : field_146289_q.func_78271_c(EnumChatFormatting.GRAY
                + "Карта занимает, освобождает и меняет флаги для сервера, без лимитов. "
                + "Новые чанки получают название и цвет ниже.", w - 12)) {
            field_146289_q.func_78276_b((String) line, x + 6, ty, 0xFF60606A);
            ty += 9;
        }

        ty += 3;
        field_146289_q.func_78276_b("Название участка:", x + 6, ty, 0xFF8A8A96);
        ty += 10;
        textField("pen", penField, x + 7, ty);
        // The placeholder shows only while the field is empty and not focused.
        if (penField.func_146179_b().isEmpty() && !penField.func_146206_l()) {
            field_146289_q.func_78276_b(EnumChatFormatting.DARK_GRAY + "например Спавн",
                    x + 10, ty + 2, 0xFF60606A);
        }
        chip("pen-ok", x + w - 46, ty + 1, 40, "OK", 0xFF7FE0A0, this::sendPen);
        ty += 16;

        for (int i = 0; i < Ui.COLORS.length; i++) {
            // Eight swatches per row, 20 px apart, rows 13 px apart; i = 9 lands at x + 26, ty +
            // 13.
            int sx = x + 6 + (i % 8) * 20;
            int sy = ty + (i / 8) * 13;
            int c = Ui.COLORS[i];
            // penColor >= 0 must stay: -1 masked with 0xFFFFFF gives 0xFFFFFF, so without it "no
            // colour" would show as picked on a white swatch, if the palette has one.
            boolean on = (penColor & 0xFFFFFF) == c && penColor >= 0;
            Ui.rect(sx, sy, sx + 17, sy + 10, 0xFF000000 | c);
            if (on || hover(sx, sy, 17, 10)) {
                Ui.frame(sx - 1, sy - 1, sx + 18, sy + 11, on ? 0xFFFFFFFF : 0x80FFFFFF);
            }
            // A click sets the colour and sends it at once, together with the current name.
            zone("pen-color:" + i, sx, sy, 17, 10, () -> { penColor = c; sendPen(); });
        }
        // Leaves room for two swatch rows, that is up to 16 colours.
        ty += 28;

        // Naming needs server mode and at least one selected chunk.
        boolean named = d.serverMode() && !mineSelected.isEmpty();
        button("server-name", x + 6, ty, w - 12, 13,
                "Назвать выделенные" + (mineSelected.isEmpty() ? "" : " (" + mineSelected.size() + ")"),
                named, () -> { sendPen(); Net.serverName(new ArrayList<>(mineSelected)); });
        if (!named && hover(x + 6, ty, w - 12, 13)) {
            tooltip.add(EnumChatFormatting.GRAY + "Включите режим и выделите чанки сервера");
        }
        ty += 18;

        int max = d.squareMax;
        field_146289_q.func_78276_b(
                "Квадрат вокруг вас, радиус 0-" + max + ":", x + 6, ty, 0xFF8A8A96);
        ty += 10;
        textField("radius", radiusField, x + 7, ty);
        int r = radiusValue();

        // two steps: the first press only counts the square, a second press with the same
        // radius within 30 seconds claims it
        boolean ask = r >= 0 && r == squareAsked && System.currentTimeMillis() - squareAskedAt < 30_000L;
        // Chunks in the square: with r = 2 the side is 5, so 25 chunks; an invalid radius gives 0.
        int n = r < 0 ? 0 : (2 * r + 1) * (2 * r + 1);
        // An invalid or out-of-range radius shows a plain label, and the button is disabled
        // because it needs 0 <= r <= max.
        String text = r < 0 || r > max ? "Квадрат"
                : ask ? "Занять " + n + " чанков"
                : "Посчитать (" + (2 * r + 1) + "x" + (2 * r + 1) + ")";
        button(ask ? "square-do" : "square", x + 40, ty, w - 46, 13, text, r >= 0 && r <= max, () -> {
            int rr = radiusValue();
            sendPen();
            // Re-read from the field at click time, and the window is checked again, so the radius
            // typed just before the click is the one claimed.
            if (rr == squareAsked && System.currentTimeMillis() - squareAskedAt < 30_000L) {
                Net.square(rr, true);
                // Disarmed after claiming, so the next press only counts again.
                squareAsked = -1;
            } else {
                Net.square(rr, false);
                // Arms the second step for this radius; typing another radius disarms it.
                squareAsked = rr;
                squareAskedAt = System.currentTimeMillis();
            }
        });
        ty += 16;
        for (Object line : field_146289_q.func_78271_c(EnumChatFormatting.DARK_GRAY
                + "Для сервера в его режиме или для команды из /fca act. "
                + "Откат - /fca rollback <номер> из ответа.", w - 12)) {
            field_146289_q.func_78276_b((String) line, x + 6, ty, 0xFF60606A);
            ty += 9;
        }
        message(x, ty + 2, w, bottom);
    }

    private int radiusValue() {
        try {
            // A negative entry such as "-3" parses and is treated like text that is not a number:
            // every caller rejects r < 0.
            return Integer.parseInt(radiusField.func_146179_b().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void sendPen() {
        // The name is trimmed; penColor -1 is sent when no colour is chosen.
        Net.serverPen(penField.func_146179_b().trim(), penColor);
        lastMap = 0L;
    }

    // ================================================================= drawer

    private void drawDrawer() {
        int x = drawerX;
        int y = panelY;
        int w = 172;
        int h = panelH;
        Ui.rect(x, y, x + w, y + h, 0xF01A1A21);
        Ui.rect(x, y, x + w, y + 1, 0xFF34343F);
        Ui.frame(x, y, x + w, y + h, 0xFF26262E);
        // Page 5 and any page number not listed here get the owner title.
        String title = drawerShown == 1 ? "Флаги" : drawerShown == 2 ? "Пригласить"
                : drawerShown == 3 ? "Механизмы" : drawerShown == 4 ? "Настройки команды"
                : drawerShown == 6 ? "Серверный приват"
                : drawerShown == 7 ? "Лимит привата" : drawerShown == 8 ? "Смайл в тег"
                : "Кто владеет";
        field_146289_q.func_78261_a(title, x + 6, y + 5, 0xFFFFFFFF);
        boolean hovX = hover(x + w - 13, y + 3, 10, 10);
        Ui.icon(Ui.CROSS, x + w - 11, y + 5, hovX ? 0xFFFFFFFF : 0xFF8A8A96);
        zone("drawer-close", x + w - 13, y + 3, 10, 10, this::closeDrawer);

        int top = y + 18;
        // No default case: outside 1..8 only the frame, title and close cross are drawn.
        switch (drawerShown) {
            case 1:
                drawFlags(x, top, w, y + h - 4);
                break;
            case 2:
                drawInvite(x, top, w, y + h - 4);
                break;
            case 3:
                drawFakes(x, top, w, y + h - 4);
                break;
            case 4:
                drawSettings(x, top, w, y + h - 4);
                break;
            case 5:
                drawStaffInfo(x, top, w, y + h - 4);
                break;
            case 6:
                drawServer(x, top, w, y + h - 4);
                break;
            case 7:
                drawEco(x, top, w, y + h - 4);
                break;
            case 8:
                drawEmoji(x, top, w, y + h - 4);
                break;
        }
        // No action: this zone only covers the drawer's area.
        zone("drawer", x, y, w, h, () -> {});
        // move the drawer's catch-all zone to the front of the list
        Zone back = zones.remove(zones.size() - 1);
        zones.add(0, back);
    }

    // =============================================================== panels

    /** Draws and clips rows that can outgrow the panel, with the standard bar. */
    private void scrolled(int page, int x, int y, int w, int h, Rows rows) {
        int s = scroll.getOrDefault(page, 0);
        clip(x, y, w, h);
        int full = rows.draw(y - s);
        unclip();
        // Content shorter than the area gives 0; full 300 with h 200 gives 100.
        int max = Math.max(0, full - h);
        // Stores the clamped offset when the content has shrunk below the saved scroll.
        if (s > max) scroll.put(page, max);
        // Page 900 never becomes the wheel target; the last area drawn under the mouse does.
        if (page != 900 && Ui.in(mouseX, mouseY, x, y, w, h)) {
            scrollPage = page;
            scrollMax = max;
        }
        // The bar gets a press zone only when bars.draw returns true; the press uses the y of the
        // last mouse press.
        if (bars.draw(page, x, y, w, h, full, Math.min(s, max), mouseX, mouseY)) {
            int[] z = ScrollBars.zone(x, y, w, h);
            zone("scroll:" + page, z[0], z[1], z[2], z[3], () -> bars.press(page, pressY));
        }
    }

    // ============================================================= helpers

    private void askFlags() {
        flagsAsked = System.currentTimeMillis();
        // Cleared before the request goes out, so the timestamp of the old flag data does not
        // carry over to this request.
        Net.flags.receivedAt = 0;
        // with flagChunks set, only the selected chunks are asked for
        Net.requestFlags(flagChunks ? new ArrayList<>(mineSelected) : new ArrayList<>());
    }

    /** translated flag name; the raw name is the fallback for a flag without a translation */
    private static String flagLabel(String name) {
        String key = "fineclaims.flag." + name;
        String s = StatCollector.func_74838_a(key);
        // An untranslated key comes back unchanged, and this comparison detects that.
        return s.equals(key) ? name : s;
    }

    /** translated flag description, or null when the flag has none */
    private static String flagDescription(String name) {
        String key = "fineclaims.flag." + name + ".desc";
        String s = StatCollector.func_74838_a(key);
        return s.equals(key) ? null : s;
    }
}
