package su.fm.fineteleport.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import su.fm.finelib.client.Faces;

/**
 * Teleport screen. Draws the player list, the incoming-request band, the
 * player detail panel and the request summary, with their clicks and tooltips.
 */
public class GuiTeleport extends GuiScreen {

    /** Left column x and width. */
    private int lx, lw;
    /** Right column x and width. */
    private int dx, dw;
    /** Columns top y and height. */
    private int by, bh;

    /** Tooltip lines collected while drawing. */
    private final List<String> tooltip = new ArrayList<String>();

    /** Player search box. */
    private GuiTextField searchField;
    private int playerFilter;
    private String playerSelected;

    /** Scroll offsets per scrolled page. */
    private final Map<Integer, Integer> scroll = new HashMap<Integer, Integer>();
    /** Names of the rows of the left list, in draw order. */
    private final List<String> rowKeys = new ArrayList<String>();

    /** Window top-left corner and width. */
    private int x0, y0, w;

    private void drawPlayers(final State s) {
        if (!s.playersOn()) {
            wrap(s.poff.isEmpty() ? "Запросов на телепорт на этом сервере нет." : s.poff,
                x0 + 10, y0 + 32, w - 20, -7697770, 0);
            drawBottom(s);
            return;
        }
        // A selected name that is gone from the state is dropped, so the row highlight clears and
        // the right column falls back to the summary.
        if (playerSelected != null && s.player(playerSelected) == null) {
            playerSelected = null;
        }

        textField("search", searchField, lx, by, "поиск по нику");
        // The counts cover all players for each filter, and one player may count under both.
        int[] counts = new int[2];
        for (State.Player pl : s.players) {
            for (int f = 0; f < 2; f++) if (playerPasses(pl, f)) counts[f]++;
        }
        int fx = lx;
        int fy = by + 16;
        String[] names = {"Все", "Запросы"};
        for (int f = 0; f < 2; f++) {
            String label = names[f] + " " + counts[f];
            int fw = field_146289_q.func_78256_a(label) + 8;
            final int index = f;
            segment("pfilter:" + f, fx, fy, fw, label, playerFilter == f, true, () -> {
                playerFilter = index;
                // Switching filter resets the list scroll, so a shorter list is not left scrolled
                // past its end.
                scroll.put(104, 0);
            });
            fx += fw + 2;
        }

        int ly = by + 33;

        if (!s.inFrom.isEmpty()) {
            // The requester name is captured at draw time, so a chip click acts on the name shown
            // in this frame.
            final String from = s.inFrom;
            String yes = "Принять";
            String no = "Отклонить";
            int yw = field_146289_q.func_78256_a(yes) + 8;
            int nw = field_146289_q.func_78256_a(no) + 8;
            // This reserves the width of the shown chips, each with a 3 px gap, so the wrapped
            // text stays left of them. It is 0 when neither chip is shown.
            int chips = (s.p(4) ? yw + 3 : 0) + (s.p(8) ? nw + 3 : 0);

            List<?> lines = field_146289_q.func_78271_c(
                incomingText(s) + secs(s, s.inLeft), lw - 8 - chips);
            // The band shows at most three text lines at 10 px each plus 4 px, and is never under
            // 16 px. One line gives max(16, 14) = 16; three or more give 34.
            int bandH = Math.max(16, Math.min(3, lines.size()) * 10 + 4);
            Ui.rect(lx, ly, lx + lw, ly + bandH, 1345766344);
            Ui.rect(lx, ly, lx + 2, ly + bandH, -13188152);
            // This centres the shown lines in the band. For two lines, bandH is 24, so ty = ly +
            // (24 - 20) / 2 + 1 = ly + 3.
            int ty = ly + (bandH - Math.min(3, lines.size()) * 10) / 2 + 1;
            for (int i = 0; i < lines.size() && i < 3; i++) {
                field_146289_q.func_78276_b((String) lines.get(i), lx + 5, ty + i * 10, 0xFFFFFFFF);
            }

            // The chips are right-aligned, starting where the reserved chip width begins.
            int cx = lx + lw - 3 - chips;
            int cy = ly + (bandH - 10) / 2;
            if (s.p(4)) {
                chip("in-accept", cx, cy, yw, yes, -8396640, () ->
                    TpClient.act((byte) 42, from, "", 0));
                cx += yw + 3;
            }
            if (s.p(8)) {
                chip("in-deny", cx, cy, nw, no, -30086, () ->
                    TpClient.act((byte) 43, from, "", 0));
            }
            ly += bandH + 3;
        }

        List<State.Player> list = shownPlayers(s);
        // Row names are rebuilt every draw in the same order as the drawn list.
        rowKeys.clear();
        for (State.Player pl : list) rowKeys.add(pl.name);

        // The list takes the rest of the column below the search, filters and optional band.
        int listH = by + bh - ly;
        Ui.rect(lx, ly, lx + lw, ly + listH, 0x30000000);
        if (list.isEmpty()) {
            // The empty text is picked in order: no players at all, then an active search, then
            // the request filter, then a generic text.
            String empty = s.players.isEmpty() ? "В сети больше никого."
                : !searchField.func_146179_b().trim().isEmpty() ? "Ничего не найдено."
                : playerFilter == 1 ? "Запросов нет." : "Пусто.";
            field_146289_q.func_78276_b(empty, lx + 6, ly + 5, -7697770);
        } else {
            final int top = ly;
            scrolled(104, lx, ly, lw, listH, y -> {
                int yy = y;
                for (State.Player row : list) {
                    // Only rows overlapping the visible area are drawn, but every row still
                    // advances yy. The returned height therefore covers the whole list at 12 px
                    // per row.
                    if (yy + 12 >= top && yy < top + listH) playerRow(s, row, yy);
                    yy += 12;
                }
                return yy - y;
            });
        }

        drawPlayerDetails(s);
        drawBottom(s);
    }

    /** A row of the player list. */
    private void playerRow(State s, State.Player pl, int y) {
        boolean sel = pl.name.equals(playerSelected);
        boolean hov = hover(lx, y, lw - 3, 12);
        if (sel) Ui.rect(lx, y, lx + lw - 3, y + 12, 1614450142);
        else if (hov) Ui.rect(lx, y, lx + lw - 3, y + 12, 0x20FFFFFF);

        final String name = pl.name;
        zone("prow:" + name, lx, y, lw - 3, 12, () ->
            clickRow(name, () -> { }));
        Faces.draw(name, lx + 3, y + 2);

        String tag;
        int color;
        // The first matching state decides the tag, so a player in several states shows only one
        // tag.
        if (pl.is(2)) {
            tag = s.inHere ? "зовёт к себе" : "просится к вам";
            color = -8394516;
        } else if (pl.is(4)) {
            tag = "ждём ответа" + secs(s, pl.left);
            color = -14275;
        } else if (!pl.is(1)) {
            tag = "не принимает";
            color = -10461078;
        } else if (s.autoFrom(name)) {
            tag = "авто";
            color = -9453702;
        } else {
            tag = "";
            color = -7697770;
        }
        // The tag gets at most half the width. The name gets what is left after the tag and 24 px.
        tag = Ui.trim(field_146289_q, tag, lw / 2);
        int tw = field_146289_q.func_78256_a(tag);
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, name, lw - 24 - tw), lx + 14, y + 2,
            sel ? 0xFFFFFFFF : -2565922);
        field_146289_q.func_78276_b(tag, lx + lw - 6 - tw, y + 2, color);

        if (hov) {
            tooltip.add("\u00A7f" + name);
            if (pl.is(2)) {
                tooltip.add("\u00A7b" + incomingText(s) + secs(s, s.inLeft));
            }
            if (pl.is(4)) {
                tooltip.add("\u00A7e" + (pl.is(8)
                    ? "вы позвали его к себе" : "вы попросились к нему")
                    + ", ждём ответа" + secs(s, pl.left));
            }
            if (!pl.is(1)) {
                tooltip.add("\u00A77не принимает запросы на телепорт");
            }
            if (s.mate(name)) tooltip.add("\u00A77тиммейт");
            if (s.autoFrom(name)) {
                tooltip.add("\u00A7aего запросы к вам принимаются автоматически"
                    + (s.autoListed(name) ? "" : " \u00A77(тиммейт)"));
            }
        }
    }

    private void drawPlayerDetails(final State s) {
        Ui.rect(dx, by, dx + dw, by + bh, -266724831);
        Ui.frame(dx, by, dx + dw, by + bh, -14277074);
        // The message area sits at the bottom of the column, and the scrolled area ends 2 px above
        // it.
        int msgTop = by + bh - messageHeight(dw - 10);
        int innerH = msgTop - by - 2;
        final State.Player pl = playerSelected == null ? null : s.player(playerSelected);
        if (pl == null) {
            // Summary and details share scroll key 105, so the offset carries over when the
            // selection changes.
            scrolled(105, dx + 1, by + 1, dw - 2, innerH,
                y -> requestsSummary(s, y) - y);
        } else {
            scrolled(105, dx + 1, by + 1, dw - 2, innerH,
                y -> playerDetails(s, pl, y) - y);
        }
        message(dx + 5, msgTop, dw - 10);
    }

    /** Right column summary shown while no player is selected. */
    private int requestsSummary(final State s, int y) {
        int x = dx + 6;
        int iw = dw - 12;
        int half = (iw - 3) / 2;
        boolean busy = TpClient.busy();

        y += 5;
        field_146289_q.func_78261_a("Запросы на телепорт", x, y, 0xFFFFFFFF);
        y += 13;

        boolean ask = s.p(1) || s.p(2);
        String hint = ask
            ? "\u00A77Выберите игрока слева: попроситься к нему или позвать к себе. Он ответит в чате"
                + ((s.pflags & 2) != 0 ? " или карточкой (Y - да, N - нет)." : ".")
            : "\u00A77Вам можно только отвечать на запросы: просить телепорт нельзя (нет права essentials.tpa).";
        y = wrap(hint, x, y, iw, -7697770, 0);
        // The duration line appears only for a positive value.
        if (s.cancelSeconds > 0) {
            y = wrap("\u00A77Запрос действует " + s.cancelSeconds + " с.", x, y + 2, iw, -7697770, 0);
        }
        y += 5;
        field_146289_q.func_78276_b("Запросы ко мне:", x, y, -7697770);
        y += 11;
        if (s.p(16)) {
            // Both toggle segments are disabled while a request is in progress.
            segment("ptoggle-on", x, y, half, "Принимаю", s.accepting, !busy, () ->
                TpClient.act((byte) 44, "", "", 1));
            segment("ptoggle-off", x + half + 3, y, iw - half - 3, "Не принимаю", !s.accepting, !busy, () ->
                TpClient.act((byte) 44, "", "", 0));
            if (hover(x, y, iw, 13)) tooltip.add("Не принимать: никто не сможет позвать вас или попроситься к вам (/tptoggle)");
            y += 16;
        } else {
            field_146289_q.func_78276_b(s.accepting ? "\u00A7aпринимаю" : "\u00A7cне принимаю", x, y, -2565922);
            y += 12;
        }

        y = autoSummary(s, x, y, iw);

        List<State.Player> mine = new ArrayList<State.Player>();
        for (State.Player pl : s.players) if (pl.is(4)) mine.add(pl);
        if (!mine.isEmpty()) {
            y += 3;
            field_146289_q.func_78276_b("Ждём ответа:", x, y, -7697770);
            y += 11;
            for (State.Player pl : mine) {
                String line = pl.name + (pl.is(8) ? " \u00A77(к вам)" : " \u00A77(вы к нему)") + secs(s, pl.left);
                field_146289_q.func_78276_b(Ui.trim(field_146289_q, line, iw), x + 2, y, -2565922);
                y += 10;
            }
        }

        if (s.p(32)) {
            y += 5;
            final String key = "tpaall";
            button("ptpaall", x, y, iw, 13,
                asking(key) ? "Точно позвать всех?" : "Позвать всех к себе",
                !busy, () -> { if (confirmed(key)) TpClient.act((byte) 45, "", "", 0); },
                asking(key) ? -14275 : -10835713);
            if (hover(x, y, iw, 13)) tooltip.add("/tpaall: всем в сети придёт запрос прийти к вам");
            y += 16;
        }
        // This returns the y after bottom padding, and callers subtract their start y to get the
        // content height.
        return y + 4;
    }
}
