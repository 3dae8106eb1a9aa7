package su.fm.fineteleport.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import org.lwjgl.opengl.GL11;

import su.fm.finelib.client.Faces;

public class GuiTeleport extends GuiScreen {

    /**
     * Что сейчас открыто в выезжающей панели: 0 - закрыта, 1..6 - секция, 7 - автопринятие.
     */
    private int drawerShown = 0;
    /**
     * 0 - панель скрыта, 1 - полностью выехала.
     */
    private float anim;
    /**
     * Имя варпа, который показывает панель.
     */
    private String drawerWarp;

    /**
     * Кликабельная область: имя, прямоугольник и действие.
     */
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

    private final List<Zone> zones = new ArrayList<Zone>();
    private int mouseX, mouseY;
    private final List<String> tooltip = new ArrayList<String>();

    private GuiTextField autoField;
    private int x0, y0;
    private int w;

    private int dx, dw;
    private int by, bh;

    private int playerDetails(State s, State.Player pl, int y) {
        int x = dx + 6, iw = dw - 12;
        // The two buttons share the row with a 3 px gap; the second takes iw - half - 3, so with
        // iw = 161 they get 79 and 79 and still fill the row.
        int half = (iw - 3) / 2;
        String name = pl.name;
        y += 5;
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0);
        // The face is drawn at double size at (x, y), which is why the name starts 21 px to the
        // right.
        GL11.glScalef(2.0F, 2.0F, 1.0F);
        Faces.draw(name, 0, 0);
        GL11.glPopMatrix();
        field_146289_q.func_78261_a(Ui.trim(field_146289_q, name, iw - 22), x + 21, y + 4, 0xFFFFFFFF);
        y += 21;

        if (pl.is(2))
            y = wrap("§b" + (s.inHere ? "Зовёт вас к себе" : "Просится к вам") + secs(s, s.inLeft),
                    x, y, iw, 0xFFD8D8DE, 0);
        if (pl.is(4))
            y = wrap("§e" + (pl.is(8)
                    ? "Вы позвали его к себе" : "Вы попросились к нему") + ", ждём ответа" + secs(s, pl.left),
                    x, y, iw, 0xFFD8D8DE, 0);

        boolean accepts = pl.is(1);
        if (!accepts)
            y = wrap("§cНе принимает запросы на телепорт.", x, y, iw, 0xFFD8D8DE, 0);
        y += 5;
        boolean busy = TpClient.busy();

        if (pl.is(2) && (s.p(4) || s.p(8))) {
            boolean both = s.p(4) && s.p(8);
            int bx = x;
            if (s.p(4)) {
                button("paccept", bx, y, both ? half : iw, 15, "Принять", !busy,
                        () -> TpClient.act((byte) 42, name, "", 0), 0xFF7FE0A0);
                bx += half + 3;
            }
            if (s.p(8))
                button("pdeny", both ? bx : x, y, both ? iw - half - 3 : iw, 15, "Отклонить", !busy,
                        () -> TpClient.act((byte) 43, name, "", 0), 0xFFFF8A7A);
            y += 18;
        }

        if (s.a(1) && s.p(4)) {
            // Read once at draw time, so the click sends "del" or "add" according to what was
            // shown.
            boolean listed = s.autoListed(name);
            checkbox("pauto", x, y, iw, "Автопринятие", listed, !busy,
                    () -> TpClient.act((byte) 46, listed ? "del" : "add", name, 0));
            if (hover(x, y, iw, 10)) {
                tooltip.add("Принимать его запросы сами:");
                tooltip.add("его просьбы переместиться к вам принимаются без вопроса");
                if (s.a(8))
                    tooltip.add("§eи приглашения к нему тоже (включено в «Автопринятии»)");
            }
            y += 12;

            // The teammate note shows only when the player is not already listed by name and
            // teammate auto-accept is available and on.
            if (!listed && s.mate(name) && s.a(4) && s.a(2))
                y = wrap("§aТиммейт: принимается автоматически.", x, y, iw, 0xFFD8D8DE, 0);
            y += 3;
        }

        if (s.p(1))
            button("ptpa", x, y, iw, 15, "Попроситься к игроку", !busy && accepts,
                    () -> TpClient.act((byte) 40, name, "", 0));
        // The hover check uses y before it is advanced below, so the tooltip matches the button
        // just placed.
        if (s.p(1) && hover(x, y, iw, 15))
            tooltip.add("/tpa " + name + ": вы переместитесь к нему, если он согласится");
        if (s.p(1))
            y += 18;

        if (s.p(2))
            button("ptpahere", x, y, iw, 15, "Позвать к себе", !busy && accepts,
                    () -> TpClient.act((byte) 41, name, "", 0));
        if (s.p(2) && hover(x, y, iw, 15))
            tooltip.add("/tpahere " + name + ": он переместится к вам, если согласится");
        if (s.p(2))
            y += 18;

        // With neither permission the player can only answer requests, so an explanation replaces
        // the buttons.
        if (!s.p(1) && !s.p(2))
            y = wrap("§8Просить телепорт вам нельзя (нет права essentials.tpa): можно только отвечать на запросы.",
                    x, y, iw, 0xFF60606A, 0);
        return y + 4;
    }

    /**
     * Строка про автопринятие в общем списке игроков.
     */
    private int autoSummary(State s, int x, int y, int iw) {
        // When auto-accept is off or not permitted, nothing is drawn and y comes back unchanged.
        if (s.a(1) && s.p(4)) {
            y += 3;
            field_146289_q.func_78276_b("Автопринятие:", x, y, 0xFF8A8A96);
            y += 11;
            List<String> parts = new ArrayList<String>();
            if (s.a(4) && s.a(2)) parts.add("тиммейты");
            if (!s.autoNames.isEmpty()) parts.add(players(s.autoNames.size()));
            String what = parts.isEmpty() ? "§8ни от кого"
                    : "§a" + String.join(", ", parts)
                      + (s.a(8) ? "§7, и «к себе»" : "");

            y = wrap(what, x + 2, y, iw - 2, 0xFFD8D8DE, 0);
            y += 2;
            button("pauto-open", x, y, iw, 13, "Настроить автопринятие", true,
                    () -> openDrawer(7));
            if (hover(x, y, iw, 13))
                tooltip.add("Чьи запросы на телепорт принимать без вопроса");
            return y + 16;
        }
        return y;
    }

    private int addW() {
        // Button width is the label width plus 10 px of padding.
        return field_146289_q.func_78256_a("Добавить") + 10;
    }

    /**
     * Picks the Russian plural form by the last two digits: 1, 21 and 101 give "игрок"; 2 to 4 and
     * 22 to 24 give "игрока"; 11 to 14, 5 to 9 and 0 give "игроков".
     */
    private static String players(int n) {
        int m10 = n % 10, m100 = n % 100;
        String word = m10 == 1 && m100 != 11 ? "игрок"
                : m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14) ? "игрока" : "игроков";
        return n + " " + word;
    }

    /**
     * Панель автопринятия: от кого и как, и список игроков «в сети».
     */
    private void drawAuto(State s, int x, int top, int dwid, int bottom) {
        int ix = x + 7, iw = dwid - 14, y = top;
        if (!s.a(1)) {
            wrap("§7Автопринятия на этом сервере нет.", ix, y, iw, 0xFF8A8A96, 0);
            return;
        }
        boolean busy = TpClient.busy();
        y = wrap("§7Запросы этих игроков принимаются сами, без вопроса. Вам придёт строка в чат.",
                ix, y, iw, 0xFF8A8A96, 0) + 3;
        if (s.a(2)) {
            boolean on = s.a(4);
            checkbox("auto-mates", ix, y, iw, "От всех тиммейтов", on, !busy,
                    () -> TpClient.act((byte) 46, "mates", "", on ? 0 : 1));
            if (hover(ix, y, iw, 10))
                tooltip.add("Все участники вашей команды FineClaims");
            y += 13;
        } else {
            y = wrap("§8Команд FineClaims на сервере нет: только список ниже.",
                     ix, y, iw, 0xFF60606A, 0) + 3;
        }
        if (s.a(16)) {
            boolean on = s.a(8);
            checkbox("auto-here", ix, y, iw, "И приглашения «к себе»", on, !busy,
                    () -> TpClient.act((byte) 46, "here", "", on ? 0 : 1));
            if (hover(ix, y, iw, 10))
                tooltip.addAll(field_146289_q.func_78271_c(
                        "Без галочки сами принимаются только просьбы переместиться к вам (/tpa)."
                                + " С ней - и приглашения к ним (/tpahere): §eвас перенесёт к ним без вопроса§f.", 200));
            y += 13;
        }
        y += 2;

        textField("auto", autoField, ix, y, "ник игрока");
        String typed = autoField.func_146179_b().trim();
        // Once the list reaches autoMax, the Add button is disabled and the per-player Add chips
        // are hidden.
        boolean full = s.autoNames.size() >= s.autoMax;
        int aw = addW();
        button("auto-add", ix + iw - aw, y, aw, 12, "Добавить",
                !typed.isEmpty() && !busy && !full, () -> {
                    // The field is read again at click time and cleared after sending.
                    TpClient.act((byte) 46, "add", autoField.func_146179_b().trim(), 0);
                    autoField.func_146180_a("");
                });
        y += 16;

        // Locale.ROOT keeps case folding the same in every system locale.
        String q = typed.toLowerCase(Locale.ROOT);
        final List<String> online = new ArrayList<String>();
        // Players already on the list are left out; an empty query shows everyone online.
        for (String p : s.online)
            if (!s.autoListed(p) && (q.isEmpty() || p.toLowerCase(Locale.ROOT).contains(q)))
                online.add(p);

        // The callback returns the content height, from y0 to the last row plus 2 px.
        scrolled(204, x + 2, y, dwid - 4, bottom - y, y0 -> {
            int yy = y0;
            field_146289_q.func_78276_b("Принимать от (" + s.autoNames.size() + "/" + s.autoMax + "):",
                    ix, yy, 0xFF8A8A96);
            yy += 11;
            if (s.autoNames.isEmpty()) {
                field_146289_q.func_78276_b("§8никого", ix, yy, 0xFF60606A);
                yy += 11;
            }
            for (String p : s.autoNames) {
                // A name counts as online if it is in the online list or has a player entry.
                boolean in = s.online.contains(p) || s.player(p) != null;
                field_146289_q.func_78276_b(Ui.trim(field_146289_q, p, iw - 20),
                        ix + 2, yy + 1, in ? 0xFFD8D8DE : 0xFF8A8A96);
                chipIcon("auto-del:" + p, ix + iw - 14, yy, 14, Ui.CROSS, 0xFFFF8A7A,
                        () -> TpClient.act((byte) 46, "del", p, 0));
                if (hover(ix, yy, iw - 16, 10))
                    tooltip.add("§f" + p + (in ? " §7- в сети" : " §7- не в сети"));
                yy += 12;
            }
            yy += 3;
            field_146289_q.func_78276_b("В сети:", ix, yy, 0xFF8A8A96);
            yy += 11;
            if (online.isEmpty()) {
                field_146289_q.func_78276_b("§8никого", ix, yy, 0xFF60606A);
                yy += 11;
            }
            for (String p : online) {
                // The name is trimmed to leave room for the Add chip at the right edge.
                field_146289_q.func_78276_b(Ui.trim(field_146289_q,
                                p + (s.mate(p) ? " §7(тиммейт)" : ""), iw - aw - 6),
                        ix + 2, yy + 1, 0xFFD8D8DE);
                if (!full)
                    chip("auto-add:" + p, ix + iw - aw, yy, aw, "Добавить", 0xFF7FE0A0,
                            () -> TpClient.act((byte) 46, "add", p, 0));
                yy += 12;
            }
            return yy - y0 + 2;
        });
    }

    private void drawDrawer(State s) {
        final int base = x0 + w - 172 - 2;
        // Slides the panel in from the right: at anim 0 it sits 178 px right of its resting place,
        // past the panel width and 6 px of margin; at anim 1 it sits at base.
        int x = base + Math.round((1F - anim) * (172 + 6));
        int y = by - 2, hh = bh + 4, dwid = 172;
        // Tooltips collected from controls under the panel are dropped while the mouse is over it;
        // the panel's own controls add theirs after this.
        if (Ui.in(mouseX, mouseY, x, y, dwid, hh)) tooltip.clear();

        Ui.rect(x, y, x + dwid, y + hh, 0xFF1C1C24);
        Ui.frame(x, y, x + dwid, y + hh, 0xFF34343F);
        Ui.rect(x, y, x + dwid, y + 1, 0xFF5AA8FF);

        // Section 6 and any other value fall through to the home access title.
        String title = drawerShown == 1 ? "Новый варп"
                : drawerShown == 2 ? "Приветствие"
                : drawerShown == 3 ? "Доступ к варпу"
                : drawerShown == 4 ? "Передать варп"
                : drawerShown == 5 ? "Отправить игрока"
                : drawerShown == 7 ? "Автопринятие" : "Доступ к дому";

        field_146289_q.func_78261_a(title, x + 6, y + 5, 0xFFFFFFFF);

        boolean hovX = hover(x + dwid - 13, y + 3, 10, 10);
        Ui.icon(Ui.CROSS, x + dwid - 11, y + 5, hovX ? 0xFFFFFFFF : 0xFF8A8A96);
        zone("drawer-close", x + dwid - 13, y + 3, 10, 10, this::closeDrawer);

        int top = y + 18, bottom = y + hh - 4;
        State.Warp warp = drawerWarp == null ? null : s.warp(drawerWarp);
        switch (drawerShown) {
            case 1:
                drawCreate(s, x, top, dwid, bottom);
                break;
            case 2:
                if (warp != null) drawWelcome(s, warp, x, top, dwid, bottom);
                break;
            case 3:
                if (warp != null) drawAccess(s, warp, x, top, dwid, bottom);
                break;
            case 4:
                if (warp != null) drawGive(s, warp, x, top, dwid, bottom);
                break;
            case 5:
                if (warp != null) drawSend(s, warp, x, top, dwid, bottom);
                break;
            case 6:
                drawHomeAccess(s, x, top, dwid, bottom);
                break;
            case 7:
                drawAuto(s, x, top, dwid, bottom);
                break;
            default:
                break;
        }

        // Sections 2 to 5 need a warp; if it has been removed since the panel opened, this notice
        // replaces the content.
        if ((drawerShown == 2 || drawerShown == 3 || drawerShown == 4
             || drawerShown == 5) && warp == null)
            field_146289_q.func_78276_b("Варпа уже нет.", x + 6, top, 0xFF8A8A96);

        // Пустая зона панели ставится первой и перехватывает клики, зоны под панелью убираются.
        zone("drawer", x, y, dwid, hh, () -> {});
        Zone back = zones.remove(zones.size() - 1);
        zones.add(0, back);

        removeZonesUnder(x, y, dwid, hh, back);
    }
}
