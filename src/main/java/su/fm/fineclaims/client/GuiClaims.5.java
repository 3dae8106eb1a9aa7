package su.fm.fineclaims.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

public class GuiClaims extends GuiScreen {

    private int panelY;
    private int panelH;
    // Tooltips add here during a draw, rendered last so they float above everything.
    private final List<String> tooltip = new ArrayList<>();
    private GuiTextField nameField;
    private int teamMax;
    private boolean flagChunks;

    /**
     * Draws the team tab from Net.team: pending invites first, then either the solo create-team
     * form or the team header, member list and action buttons. Bottom buttons are laid out upward
     * from bottom in 15 px rows.
     */
    private void drawTeamTab(int x, int top, int w) {
        TeamData t = Net.team;
        int ty = top;
        int bottom = panelY + panelH - 6;

        // Incoming invites first; expired ones are skipped.
        long now = System.currentTimeMillis();
        for (TeamData.Invite inv : t.incoming) {
            // until is compared against System.currentTimeMillis(), so it is a wall-clock time in
            // milliseconds.
            if (inv.until < now) continue;
            Ui.rect(x + 4, ty - 2, x + w - 4, ty + 30, 0x403A8DDE);
            // Only the first wrapped line is drawn, so a long invite text is cut to one line.
            List<?> lines = field_146289_q.func_78271_c(
                    inv.inviter + " зовёт в «" + inv.name + "»", w - 14);
            field_146289_q.func_78276_b((String) lines.get(0), x + 7, ty, 0xFFFFFFFF);
            // Remaining time as m:ss, e.g. 125000 ms left gives 125 s and shows "2:05".
            long left = (inv.until - now) / 1000;
            field_146289_q.func_78276_b(String.format(java.util.Locale.ROOT,
                    "\u00A77%d:%02d", left / 60, left % 60), x + w - 30, ty + 10, 0xFF8A8A96);
            // Copied to a local so each button's lambda keeps the key of its own invite.
            String key = inv.key;
            chip("accept:" + key, x + 7, ty + 17, 52, "Принять", 0xFF7FE0A0,
                    () -> Net.teamAction(3, key));
            chip("decline:" + key, x + 62, ty + 17, 58, "Отклонить", 0xFFFF8A7A,
                    () -> Net.teamAction(4, key));
            // Each invite card takes 35 px; its background spans ty-2 to ty+30.
            ty += 35;
        }

        // No team state received yet.
        if (t.receivedAt == 0) {
            field_146289_q.func_78276_b("...", x + 6, ty, 0xFF8A8A96);
            return;
        }
        boolean eco = t.eco.v6;
        if (t.solo) {
            // A solo player gets one button per row at the bottom.
            int buttonsY = bottom - (eco ? 30 : 15);
            field_146289_q.func_78276_b("Вы не в команде.", x + 6, ty, 0xFFD8D8DE);
            ty += 11;
            for (Object line : field_146289_q.func_78271_c(
                    "\u00A77Команда делит один приват: глава и офицеры управляют, участники строят. "
                            + "Лимиты - по высшему рангу в команде.", w - 12)) {
                field_146289_q.func_78276_b((String) line, x + 6, ty, 0xFF8A8A96);
                ty += 9;
            }
            ty += 4;
            field_146289_q.func_78276_b("Название:", x + 6, ty, 0xFF8A8A96);
            ty += 10;
            textField("name", nameField, x + 7, ty);
            ty += 16;
            String name = nameField.func_146179_b().trim();
            // Enabled only for a trimmed name of at least 3 chars; the click reads the field again
            // instead of reusing name.
            button("create", x + 6, ty, w - 12, 13, "Создать команду", name.length() >= 3,
                    () -> {
                        Net.teamAction(1, nameField.func_146179_b().trim());
                        nameField.func_146180_a("");
                    });
            ty += 18;
            message(x, ty, w, buttonsY - 2);
            if (eco) {
                drawerButton("eco", x + 6, buttonsY, w - 12,
                        "Лимит: " + t.usedChunks + " / " + t.maxChunks, 7, true,
                        () -> openDrawer(7));
                buttonsY += 15;
            }
            drawerButton("fakes", x + 6, buttonsY, w - 12, "Механизмы", 3, true,
                    () -> openDrawer(3));
            return;
        }
        // Settings shares a row with Mechanisms when any one of these permission bits is held.
        boolean settings = t.may(64) || t.may(128) || t.may(256)
                || t.may(512) || t.may(4096);
        boolean invite = t.may(1);
        int rowsOfButtons = (invite ? 3 : 2) + (eco ? 1 : 0);
        // E.g. invite and eco give 4 rows, so buttons start 58 px above bottom.
        int buttonsY = bottom - rowsOfButtons * 15 + 2;
        Ui.rect(x + 6, ty + 1, x + 12, ty + 7, 0xFF000000 | t.color);
        // Tag and voice share this row with the name. Every width gets measured
        // first, then only the name is trimmed so the row fits.
        String tagShow = t.tag.isEmpty() ? "" : " §7[" + Emojis.text(field_146289_q, t.tag) + "§7]";
        int hw = field_146289_q.func_78256_a("HUD") + 8;
        boolean voice = Voice.present() && t.members.size() >= 2;
        int vw = voice ? field_146289_q.func_78256_a("Голос") + 8 : 0;
        int tagW = field_146289_q.func_78256_a(tagShow);
        // The name gets what is left after the chips and tag, but never less than 20 px. E.g.
        // w=200, hw=30, vw=40, tagW=30 leaves 200-24-30-43-30 = 73 px.
        field_146289_q.func_78261_a(
                Ui.trim(field_146289_q, t.name, Math.max(20, w - 24 - hw - (voice ? vw + 3 : 0) - tagW)) + tagShow,
                x + 16, ty, 0xFFFFFFFF);
        // Opens the party HUD screen.
        chip("party-hud", x + w - 6 - hw, ty - 1, hw, "HUD", 0xFF5AA8FF,
                () -> field_146297_k.func_147108_a(new GuiPartyHud(this)));
        if (voice) {
            // Voice chip: a click rejoins the team voice group when outside it.
            boolean in = Voice.inTeamGroup();
            // Sits left of the HUD chip with a 3 px gap.
            int vx = x + w - 6 - hw - 3 - vw;
            chip("voice", vx, ty - 1, vw, "Голос",
                    in ? 0xFF7FE0A0 : 0xFFFFC83D, () -> {
                        // Re-checked at click time, since the group may have changed since the
                        // frame was drawn.
                        if (!Voice.inTeamGroup()) Net.voiceRejoin();
                    });
            // Long tooltips are word-wrapped so they stay on screen.
            if (hover(vx, ty - 1, vw, 10)) {
                tooltip.addAll(field_146289_q.func_78271_c(in
                        ? "§aВы в голосовой группе команды§7 (Plasmo Voice). Кто в ней говорит - у того белая рамка вокруг лица на панели команды."
                        : "§eВы не в голосовой группе команды§7 - например, перешли в другую группу. §fЩелчок§7 - вернуться в группу команды.",
                        220));
                // Extra line when auto-rejoin is switched off.
                if (!ClientConfig.voiceAuto) {
                    tooltip.addAll(field_146289_q.func_78271_c(
                            "§7Автовозврат в группу команды выключен (окно §fHUD§7): сервер вас сам не переносит.",
                            220));
                }
            }
        }
        if (hover(x + w - 6 - hw, ty - 1, hw, 10)) {
            tooltip.addAll(field_146289_q.func_78271_c(
                    "§fКоманда на экране§7: панель с лицами, здоровьем и расстоянием до участников, их головы на карте и в мире. "
                            + "Здесь же место панели на экране.",
                    220));
        }
        ty += 11;
        field_146289_q.func_78276_b("Состав: " + t.members.size() + " / " + t.sizeLimit
                + "§7, вы " + roleName(t.myRole), x + 6, ty, 0xFF8A8A96);
        ty += 11;
        if (t.locked) {
            field_146289_q.func_78276_b("§cСверх лимита привата", x + 6, ty, 0xFFFF8A7A);
            ty += 10;
        }
        // The member list scrolls inside the space left above the pending line
        // and the buttons.
        int listBottom = buttonsY - 4 - (t.invited.isEmpty() ? 0 : 11) - 12;
        int rowH = 12;
        // At least one row is shown even when less space than that is left.
        int rows = Math.max(1, (listBottom - ty) / rowH);
        int listTop = ty;
        // Scroll range is the overflow height, e.g. 10 members in 6 rows gives 48; 0 when all fit.
        teamMax = Math.max(0, (t.members.size() - rows) * rowH);
        scrolled(900, x, listTop - 1, w - 2, rows * rowH + 1, y0 -> {
            int yy = y0 + 1;
            for (TeamData.Member m : t.members) {
                // Only rows inside the visible window are drawn.
                if (yy + rowH > listTop - 1 && yy < listTop + rows * rowH) {
                    memberRow(t, m, x, yy, w, rowH);
                }
                yy += rowH;
            }
            // The callback returns the full content height, hidden rows included.
            return yy - y0;
        });
        ty += rows * rowH + 2;
        if (!t.invited.isEmpty()) {
            field_146289_q.func_78276_b(Ui.trim(field_146289_q,
                    "§7Ждут ответа: " + String.join(", ", t.invited), w - 12), x + 6, ty, 0xFF8A8A96);
            ty += 11;
        }
        message(x, ty, w, buttonsY - 2);
        int by = buttonsY;

        if (eco) {
            drawerButton("eco", x + 6, by, w - 12,
                    "Лимит: " + t.usedChunks + " / " + t.maxChunks, 7, true,
                    () -> openDrawer(7));
            by += 15;
        }
        if (invite) {
            // Pending invites count as taken seats.
            boolean full = t.members.size() + t.invited.size() >= t.sizeLimit;
            drawerButton("invite", x + 6, by, w - 12,
                    "Пригласить" + (full ? " (мест нет)" : ""), 2, true,
                    () -> openDrawer(2));
            by += 15;
        }
        // Two buttons with a 2 px gap: the second starts at x+8+half.
        int half = (w - 14) / 2;
        if (settings) {
            drawerButton("fakes", x + 6, by, half, "Механизмы", 3, true,
                    () -> openDrawer(3));

            drawerButton("settings", x + 8 + half, by, half, "Настройки", 4, true,
                    () -> openDrawer(4));
        } else drawerButton("fakes", x + 6, by, w - 12, "Механизмы", 3, true,
                () -> openDrawer(3));

        by += 15;
        // The owner gets a full-width flags button; everyone else gets Leave,
        // next to Flags when they may edit flags.
        if (t.myRole == 3) {
            drawerButton("flags2", x + 6, by, w - 12, "Флаги привата", 1, true,
                    () -> { flagChunks = false; openDrawer(1); });
        } else {
            // Leave takes the full width unless a Flags button shares the row, and it is
            // right-aligned in both cases.
            int lw = t.may(16) ? half : w - 12;
            if (t.may(16)) {
                drawerButton("flags2", x + 6, by, half, "Флаги", 1, true,
                        () -> { flagChunks = false; openDrawer(1); });
            }
            button("leave", x + 6 + (w - 12 - lw), by, lw, 13,
                    asking("leave") ? "Точно уйти?" : "Покинуть", true, () -> {
                        // The label switches while asking("leave") holds; the action runs only
                        // when confirmed("leave") returns true.
                        if (confirmed("leave")) Net.teamAction(6, "");
                    });
        }
    }

    /**
     * Draws one member row; management chips and tooltips appear only while the row is hovered.
     */
    private void memberRow(TeamData t, TeamData.Member m, int x, int ry, int w, int rowH) {
            boolean hov = hover(x + 4, ry - 1, w - 8, rowH);
            if (hov) Ui.rect(x + 4, ry - 1, x + w - 4, ry + rowH - 1, 0x30FFFFFF);
            Heads.draw(m.name, x + 6, ry, 9.0F);
            // Online dot next to the face
            Ui.rect(x + 16, ry + 6, x + 19, ry + 9, m.online ? 0xFF4CE07F : 0xFF505058);
            int nx = x + 21;
            if (m.role == 3) { Ui.icon(Ui.CROWN, nx, ry + 2, 0xFFFFC83D); nx += 9; }
            else if (m.role == 2) { Ui.icon(Ui.OFFICER_ICON, nx + 1, ry + 1, 0xFF7FC8FF); nx += 9; }
            String me = field_146297_k.field_71439_g.func_70005_c_();
            // Own row is matched case-insensitively and never gets management chips.
            boolean self = m.name.equalsIgnoreCase(me);
            // Management chips show on hover only.
            boolean kick = !self && m.role != 3 && t.may(2)
                    && (t.myRole == 3 || m.role == 1);
            boolean officer = !self && m.role != 3 && t.may(1024)
                    && t.officers && t.v3;
            boolean transfer = !self && m.role != 3 && t.may(2048);
            // Chips take 16 px each, and the name gives up that width only while hovered.
            int chips = (kick ? 16 : 0) + (officer ? 16 : 0) + (transfer ? 16 : 0);
            String text = "§f" + m.name + " §7(" + m.tier + ")";
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, text, x + w - 6 - nx - (hov ? chips : 0)),
                    nx, ry + 1, 0xFFD8D8DE);
            String n = m.name;
            if (!hov) return;
            // Chips go right to left, 16 px apart, in the order kick, officer, transfer.
            int cx = x + w - 20;
            // Tooltip for the chip under the cursor, otherwise the member summary.
            String tip = null;

            if (kick) {
                chipIcon("kick:" + n, cx, ry, 14, Ui.CROSS, 0xFFFF8A7A, () -> {
                    if (confirmed("kick:" + n)) Net.teamAction(5, n);
                });
                if (hover(cx, ry, 14, 10)) tip = asking("kick:" + n) ? "§cЕщё раз - исключить " + n
                        : "Исключить из команды";
                cx -= 16;
            }
            if (officer) {
                boolean is = m.role == 2;
                chipIcon((is ? "demote:" : "promote:") + n, cx, ry, 14, Ui.OFFICER_ICON,
                        is ? 0xFF8A8A96 : 0xFF7FC8FF, () -> {
                            // Promote and demote use different chip ids but share one "officer:"
                            // confirm key.
                            if (confirmed("officer:" + n)) Net.teamAction(is ? 16 : 15, n);
                        });
                if (hover(cx, ry, 14, 10)) tip = asking("officer:" + n)
                        ? "§bЕщё раз - " + (is ? "снять с офицеров " : "назначить офицером ") + n
                        : is ? "Снять с офицеров"
                        : "Назначить офицером: принимает и исключает участников, "
                          + "занимает и освобождает чанки, флаги, название, тег, цвет";
                cx -= 16;
            }
            if (transfer) {
                chipIcon("transfer:" + n, cx, ry, 14, Ui.CROWN, 0xFFFFC83D, () -> {
                    if (confirmed("transfer:" + n)) Net.teamAction(7, n);
                });
                if (hover(cx, ry, 14, 10)) tip = asking("transfer:" + n)
                        ? "§eЕщё раз - сделать " + n + " главой"
                        : "Передать главенство";
            }
            // The chip areas don't overlap, so at most one chip tooltip is set.
            if (tip != null) tooltip.addAll(field_146289_q.func_78271_c(tip, 220));
            else tooltip.add("§f" + m.name + " §7(" + m.tier + "), " + roleName(m.role)
                    + (m.online ? ", в сети" : ""));
    }

}
