package su.fm.fineteleport.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

public class GuiTeleport extends GuiScreen {
    /**
     * Static, so the chosen order is kept across instances of this screen and survives closing and
     * reopening it.
     */
    private static int sort = -1;
    private int section;
    private int filter;
    /** the name of the warp whose panel is open. */
    private String selected;
    /** the name of the home whose panel is open. */
    private String homeSelected;
    private String playerSelected;
    private int x0;
    private int y0;
    private int w;
    private int lx;
    private int lw;
    private int by;
    private int bh;
    private final List<String> tooltip = new ArrayList<>();
    private GuiTextField searchField;
    /**
     * Scroll offsets keyed by list id. Key 100 is the warp list, and it is reset to 0 whenever
     * sort or filter changes so the reordered list starts at the top.
     */
    private final Map<Integer, Integer> scroll = new HashMap<>();
    private String confirm;
    private String lastClick;
    private long lastClickAt;
    /**
     * Names of the warps in the order shown, rebuilt on every draw of the warp list.
     */
    private final List<String> rowKeys = new ArrayList<>();

    private void drawWarps(State s) {
        if (!s.warpsOn()) {
            wrap(s.woff.isEmpty()
                    ? "\u0412\u0430\u0440\u043f\u043e\u0432 \u043d\u0430 \u044d\u0442\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u043d\u0435\u0442."
                    : s.woff, x0 + 10, y0 + 32, this.w - 20, -7697770, 0);
            drawBottom(s);
            return;
        }
        // Drops a selection whose warp is no longer in the state, so the details panel never looks
        // up a missing warp.
        if (selected != null && s.warp(selected) == null) {
            selected = null;
        }
        textField("search", searchField, lx, by,
                "\u043f\u043e\u0438\u0441\u043a \u043f\u043e \u0438\u043c\u0435\u043d\u0438 \u0438 \u0432\u043b\u0430\u0434\u0435\u043b\u044c\u0446\u0443");
        // the sort button cycles: by name, by visits, by distance
        String[] sorts = {"\u0410-\u042f", "\u041f\u043e\u043f\u0443\u043b.", "\u0420\u044f\u0434\u043e\u043c"};
        int sw = 54;
        boolean hovS = hover(lx + lw - sw, by, sw, 12);
        Ui.rect(lx + lw - sw, by, lx + lw, by + 12, hovS ? -12951670 : -14273985);
        String st = sorts[sort];
        field_146289_q.func_78276_b(st, lx + lw - sw + (sw - field_146289_q.func_78256_a(st)) / 2, by + 2, -1);
        zone("sort", lx + lw - sw, by, sw, 12, () -> {
            // Steps 0 to 1 to 2 and back to 0, matching the three entries in sorts.
            sort = (sort + 1) % 3;
            scroll.put(100, 0);
        });
        if (hovS) {
            tooltip.add("\u041f\u043e\u0440\u044f\u0434\u043e\u043a: \u043f\u043e \u0438\u043c\u0435\u043d\u0438, \u043f\u043e \u043f\u043e\u0441\u0435\u0449\u0435\u043d\u0438\u044f\u043c, \u043f\u043e \u0440\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u044e");
            tooltip.add("\u00a77\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u044b\u0435 \u0432\u0441\u0435\u0433\u0434\u0430 \u0441\u0432\u0435\u0440\u0445\u0443.");
        }
        // Each filter is tested on its own, so one warp can be counted under several filters.
        int[] counts = new int[4];
        for (State.Warp w : s.warps) {
            for (int f = 0; f < 4; f++) {
                if (passes(w, f)) {
                    counts[f]++;
                }
            }
        }
        String[] names = {"\u0412\u0441\u0435", "\u041c\u043e\u0438",
                "\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u044b\u0435",
                "\u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f"};
        int fx = lx;
        int fy = by + 16;
        for (int f = 0; f < 4; f++) {
            String label = names[f] + " " + counts[f];
            int fw = field_146289_q.func_78256_a(label) + 8;
            if (fx + fw > lx + lw) {
                // not enough width: the name is cut to four letters
                label = names[f].substring(0, Math.min(4, names[f].length())) + " " + counts[f];
                fw = field_146289_q.func_78256_a(label) + 8;
            }
            // A copy of f, because the lambda needs a value that does not change.
            int index = f;
            segment("filter:" + f, fx, fy, fw, label, filter == f, true, () -> {
                filter = index;
                scroll.put(100, 0);
            });
            fx += fw + 2;
        }
        // 33 leaves room for the 12-high search row at by and the filter segments drawn at by +
        // 16.
        int ly = by + 33;
        ly = drawRecents(s, ly);
        // the invitation to a warp, with a button to accept it
        if (!s.offerWarp.isEmpty()) {
            Ui.rect(lx, ly, lx + lw, ly + 24, 1077579230);
            wrap(s.offerFrom
                    + " \u043f\u0440\u0435\u0434\u043b\u0430\u0433\u0430\u0435\u0442 \u0432\u0430\u043c \u0432\u0430\u0440\u043f \u00ab"
                    + s.offerWarp + "\u00bb", lx + 4, ly + 2, lw - 70, -1, ly + 22);
            if (s.w(2048)) {
                chip("accept", lx + lw - 62, ly + 7, 58, "\u041f\u0440\u0438\u043d\u044f\u0442\u044c", -8396640,
                        () -> TpClient.act((byte) 10, "", "", 0));
            }
            // The 24-high offer box plus a 3-pixel gap.
            ly += 27;
        }
        if (!s.w(2) && !s.w(262144)) {
            field_146289_q.func_78276_b(Ui.trim(field_146289_q,
                    "\u0411\u0435\u0437 \u043f\u0440\u0430\u0432\u0430 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a - \u0442\u043e\u043b\u044c\u043a\u043e \u0432\u0430\u0448\u0438.",
                    lw), lx, ly, -10461078);
            ly += 11;
        }
        List<State.Warp> list = shownWarps(s);
        rowKeys.clear();
        for (State.Warp w : list) {
            rowKeys.add(w.name);
        }
        // The list takes all the height left down to the bottom edge by + bh.
        int listH = by + bh - ly;
        Ui.rect(lx, ly, lx + lw, ly + listH, 805306368);
        if (list.isEmpty()) {
            String empty = s.warps.isEmpty()
                    ? "\u0412\u0430\u0440\u043f\u043e\u0432 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442."
                    : !searchField.func_146179_b().trim().isEmpty()
                    ? "\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e."
                    : filter == 1 ? "\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0432\u0430\u0440\u043f\u043e\u0432."
                    : filter == 2
                    ? "\u041e\u0442\u043c\u0435\u0442\u044c\u0442\u0435 \u0432\u0430\u0440\u043f\u044b \u0437\u0432\u0451\u0437\u0434\u043e\u0447\u043a\u043e\u0439."
                    : filter == 3
                    ? "\u0412\u0430\u0441 \u043d\u0438\u043a\u0443\u0434\u0430 \u043d\u0435 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0430\u043b\u0438."
                    : "\u041f\u0443\u0441\u0442\u043e.";
            field_146289_q.func_78276_b(empty, lx + 6, ly + 5, -7697770);
        } else {
            int top = ly;
            // The callback gets the scrolled top y and returns the content height, 12 per row; for
            // example, 10 warps give 120.
            scrolled(100, lx, ly, lw, listH, y -> {
                int yy = y;
                for (State.Warp warp : list) {
                    // only the rows that are in sight are drawn
                    if (yy + 12 >= top && yy < top + listH) {
                        warpRow(s, warp, yy);
                    }
                    yy += 12;
                }
                return yy - y;
            });
        }
        drawWarpDetails(s);
        drawBottom(s);
    }

    private void drawBack(State s, int left, int right) {
        String label = "\u041d\u0430\u0437\u0430\u0434";
        int full = 14 + field_146289_q.func_78256_a(label) + 5;
        // too narrow for the label: only the arrow is shown
        boolean compact = right - left < full;
        // 13 is the arrow-only width; full adds the label width plus padding.
        int bw = compact ? 13 : full;
        int bh = 13;
        int bx = right - bw;
        int byy = y0 + 4;
        // Not even the arrow fits, so nothing is drawn and no click zone is registered.
        if (bx < left) {
            return;
        }
        boolean may = s.b(8);
        boolean has = s.b(2);
        boolean death = s.b(4);
        boolean busy = TpClient.busy();
        boolean usable = may && has;
        boolean hov = hover(bx, byy, bw, bh);
        Ui.rect(bx, byy, bx + bw, byy + bh, !usable ? -14935006 : hov && !busy ? -12951670 : -14273985);
        Ui.rect(bx, byy + bh - 1, bx + bw, byy + bh, !usable ? -14013901 : death ? -30086 : -10835713);
        int color = usable ? -1 : -10461078;
        Ui.icon(Ui.LEFT, bx + 5, byy + 4, color);
        if (!compact) {
            field_146289_q.func_78276_b(label, bx + 12, byy + 3, color);
        }
        if (usable && !busy) {
            zone("back", bx, byy, bw, bh, () -> TpClient.act((byte) 50, "", "", 0));
        } else {
            // While the button can't be used, its area keeps a zone whose action does nothing.
            zone("back:off", bx, byy, bw, bh, () -> {});
        }
        // A negative value means the distance is unknown, and the caption then shows the world
        // name instead of metres.
        double d = has ? distance(s.bWorld, s.bWorld.equals(s.world), s.bx, s.bz) : -1.0;
        // to the left of the button: where the return leads
        if (usable) {
            String cap = (death ? "\u0433\u0438\u0431\u0435\u043b\u044c, " : "")
                    + (d >= 0.0 ? Math.round(d) + " \u043c" : s.bWorld);
            int cw = field_146289_q.func_78256_a(cap);
            // The caption is drawn only if it fits between left and the button, with a 4-pixel
            // gap.
            if (bx - 4 - cw >= left) {
                field_146289_q.func_78276_b(cap, bx - 4 - cw, byy + 3, death ? -25457 : -7697770);
            }
        }
        if (hov) {
            List<String> tip = new ArrayList<>();
            tip.add("\u00a7f\u041d\u0430\u0437\u0430\u0434 \u00a77- /back");
            if (has) {
                String where = "\u00a7f" + s.bWorld + ": " + s.bx + " " + s.by + " " + s.bz + (d >= 0.0
                        ? " \u00a78(" + Math.round(d) + " \u043c)"
                        : s.bWorld.equals(s.world) ? ""
                        : " \u00a78(\u0434\u0440\u0443\u0433\u043e\u0439 \u043c\u0438\u0440)");
                tip.add((death ? "\u00a7c\u043c\u0435\u0441\u0442\u043e \u0433\u0438\u0431\u0435\u043b\u0438\u00a77: "
                        : "\u00a77\u0442\u0443\u0434\u0430, \u043e\u0442\u043a\u0443\u0434\u0430 \u0432\u0430\u0441 \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u0430\u043b\u0438: ")
                        + where);
            } else {
                tip.add("\u00a77\u041d\u0435\u043a\u0443\u0434\u0430 \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0442\u044c\u0441\u044f: \u043c\u0435\u0441\u0442\u043e \u0437\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u0435\u0442\u0441\u044f, \u043a\u043e\u0433\u0434\u0430 \u0432\u0430\u0441 \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442\u0438\u0440\u0443\u044e\u0442"
                        + (s.b(16)
                        ? " \u0438\u043b\u0438 \u043a\u043e\u0433\u0434\u0430 \u0432\u044b \u0433\u0438\u0431\u043d\u0435\u0442\u0435."
                        : "."));
            }
            if (!may) {
                tip.add("\u00a7c" + (s.bNoRight.isEmpty()
                        ? "\u041d\u0435\u0442 \u043f\u0440\u0430\u0432\u0430 \u043d\u0430 /back." : s.bNoRight));
            } else {
                if (!s.bNote.isEmpty()) {
                    tip.add("\u00a76" + s.bNote);
                }
                if (!s.b(16)) {
                    tip.add("\u00a78\u041c\u0435\u0441\u0442\u043e \u0433\u0438\u0431\u0435\u043b\u0438 \u043d\u0435 \u0437\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u0435\u0442\u0441\u044f (\u043d\u0435\u0442 \u043f\u0440\u0430\u0432\u0430 essentials.back.ondeath).");
                }
            }
            for (String line : tip) {
                // Each tooltip line is wrapped to a width of 240.
                tooltip.addAll(field_146289_q.func_78271_c(line, 240));
            }
        }
    }

    /** how long ago, in words. */
    private static String ago(int seconds) {
        // Integer division rounds down: 119 seconds gives 1 minute and 7199 seconds gives 1 hour.
        if (seconds < 60) {
            return "\u0442\u043e\u043b\u044c\u043a\u043e \u0447\u0442\u043e";
        }
        if (seconds < 3600) {
            return seconds / 60 + " \u043c\u0438\u043d \u043d\u0430\u0437\u0430\u0434";
        }
        if (seconds < 86400) {
            return seconds / 3600 + " \u0447 \u043d\u0430\u0437\u0430\u0434";
        }
        return seconds / 86400 + " \u0434\u043d. \u043d\u0430\u0437\u0430\u0434";
    }

    /** recently visited warps, as framed tags above the list; returns the y below them. */
    private int drawRecents(State s, int ly) {
        // Shown only when s.w(1) holds, there are recents, and the search box is blank. Otherwise
        // ly comes back unchanged.
        if (s.w(1) && !s.recents.isEmpty() && searchField.func_146179_b().trim().isEmpty()) {
            List<State.Warp> warps = new ArrayList<>();
            List<Integer> ages = new ArrayList<>();
            for (State.Recent r : s.recents) {
                State.Warp w = s.warp(r.name);
                // Recents whose warp is no longer in the state are skipped, and their ages are
                // skipped with them.
                if (w != null) {
                    warps.add(w);
                    ages.add(r.age);
                }
            }
            if (warps.isEmpty()) {
                return ly;
            }
            String label = "\u041d\u0435\u0434\u0430\u0432\u043d\u0438\u0435";
            int x0r = lx + field_146289_q.func_78256_a(label) + 6;
            field_146289_q.func_78276_b(label, lx + 1, ly + 1, -7697770);
            int cx = x0r;
            int cy = ly;
            int rows = 1;
            // the ages were counted when the state arrived
            int elapsed = (int) ((System.currentTimeMillis() - s.receivedAt) / 1000L);
            for (int i = 0; i < warps.size(); i++) {
                State.Warp w = warps.get(i);
                boolean pub = w.is(1);
                String t = Ui.trim(field_146289_q, w.name, 84);
                // Text width plus 8 padding, plus 7 for the lock icon on a non-public warp.
                int cw = field_146289_q.func_78256_a(t) + 8 + (pub ? 0 : 7);
                if (cx + cw > lx + lw) {
                    // not enough width: a second line, if there is room
                    if (rows == 2 || cx == x0r) {
                        break;
                    }
                    rows++;
                    cx = x0r;
                    cy += 12;
                }
                int color = pub ? -8396640 : -6305537;
                boolean hov = hover(cx, cy, cw, 10);
                // On hover the fill is the tag colour with its alpha replaced by 0x60.
                Ui.rect(cx, cy, cx + cw, cy + 10, hov ? 0x60000000 | color & 0xffffff : 1073741824);
                Ui.frame(cx, cy, cx + cw, cy + 10, color);
                field_146289_q.func_78276_b(t, cx + 4, cy + 1, hov ? -1 : color);
                if (!pub) {
                    Ui.icon(Ui.LOCK, cx + 4 + field_146289_q.func_78256_a(t) + 2, cy + 2, hov ? -1 : color);
                }
                String name = w.name;
                zone("recent:" + name, cx, cy, cw, 10, () -> {
                    // Clicks are ignored while a request is in progress.
                    if (!TpClient.busy()) {
                        selected = name;
                        confirm = null;
                        TpClient.act((byte) 1, name, "", 0);
                    }
                });
                if (hov) {
                    tooltip.add("\u00a7f" + name);
                    tooltip.add("\u00a77" + (pub ? "\u00a7a\u043f\u0443\u0431\u043b\u0438\u0447\u043d\u044b\u0439"
                            : "\u00a7b\u043f\u0440\u0438\u0432\u0430\u0442\u043d\u044b\u0439")
                            + "\u00a77, \u0432\u043b\u0430\u0434\u0435\u043b\u0435\u0446 "
                            + (w.is(2) ? "\u0432\u044b" : w.owner));
                    tooltip.add("\u00a77" + w.world + ": " + w.x + ", " + w.y + ", " + w.z
                            + coordsTail(w.world, w.is(64), w.x, w.z));
                    tooltip.add("\u00a77\u0431\u044b\u043b\u0438 \u0442\u0430\u043c "
                            + ago(ages.get(i) + elapsed));
                    tooltip.add("\u00a78\u043a\u043b\u0438\u043a - \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442");
                }
                cx += cw + 3;
            }
            // Each line of tags is 12 high, plus a 2-pixel gap below.
            return ly + rows * 12 + 2;
        }
        return ly;
    }

    private void warpRow(State s, State.Warp w, int y) {
        boolean sel = w.name.equals(selected);
        boolean hov = hover(lx, y, lw - 3, 12);
        if (sel) {
            Ui.rect(lx, y, lx + lw - 3, y + 12, 1614450142);
        } else if (hov) {
            Ui.rect(lx, y, lx + lw - 3, y + 12, 553648127);
        }
        String name = w.name;
        // The row zone starts at lx + 12, so the star area to its left keeps its own zone.
        zone("row:" + name, lx + 12, y, lw - 15, 12, () -> clickRow(name, () -> go(name)));
        boolean star = w.is(32);
        boolean hovStar = hover(lx + 1, y, 11, 12);
        Ui.icon(Ui.STAR, lx + 3, y + 2, star ? -11699 : hovStar ? -4144952 : -12829626);
        // Sends 1 to add the star and 0 to remove it; the key carries the "w:" prefix.
        zone("star:" + name, lx + 1, y, 11, 12, () -> TpClient.act((byte) 13, "w:" + name, "", star ? 0 : 1));
        boolean pub = w.is(1);
        // the column to the right is in line with the sort
        String right;
        // The right-hand column changes with the sort: distance, visit count, or owner.
        if (sort == 2) {
            double d = distance(w.world, w.is(64), w.x, w.z);
            right = d < 0.0 ? w.world : Math.round(d) + " \u043c";
        } else if (sort == 1) {
            right = String.valueOf(w.visits);
        } else {
            right = w.is(2) ? "\u0432\u044b" : w.owner;
        }
        right = Ui.trim(field_146289_q, right, 64);
        int rw = field_146289_q.func_78256_a(right);
        // Space left for the name. For example, lw 200, right column 30 wide, private warp: 200 -
        // 18 - 30 - 8 - 8 = 136.
        int nameW = lw - 18 - rw - 8 - (pub ? 0 : 8);
        String shown = Ui.trim(field_146289_q, name, nameW);
        field_146289_q.func_78276_b(shown, lx + 14, y + 2, pub ? sel ? -1 : -2565922 : -6305537);
        if (!pub) {
            Ui.icon(Ui.LOCK, lx + 14 + field_146289_q.func_78256_a(shown) + 3, y + 3, -6305537);
        }
        field_146289_q.func_78276_b(right, lx + lw - 6 - rw, y + 2, w.is(2) ? -8396640 : -7697770);
        // The row tooltip is suppressed while the star is hovered, which shows its own tooltip
        // instead.
        if (hov && !hovStar) {
            tooltip.add("\u00a7f" + name);
            tooltip.add("\u00a77" + (pub ? "\u00a7a\u043f\u0443\u0431\u043b\u0438\u0447\u043d\u044b\u0439"
                    : "\u00a7b\u043f\u0440\u0438\u0432\u0430\u0442\u043d\u044b\u0439")
                    + "\u00a77, \u0432\u043b\u0430\u0434\u0435\u043b\u0435\u0446 "
                    + (w.is(2) ? "\u0432\u044b" : w.owner));
            tooltip.add("\u00a77" + w.world + ": " + w.x + ", " + w.y + ", " + w.z
                    + coordsTail(w.world, w.is(64), w.x, w.z));
            tooltip.add("\u00a77\u043f\u043e\u0441\u0435\u0449\u0435\u043d\u0438\u0439: " + w.visits);
            if (w.is(4) || w.is(8)) {
                tooltip.add("\u00a7b\u0432\u0430\u0441 \u043f\u0440\u0438\u0433\u043b\u0430\u0441\u0438\u043b\u0438"
                        + (w.is(8) && !w.is(4) ? " (\u0433\u0440\u0443\u043f\u043f\u043e\u0439)" : ""));
            }
            tooltip.add("\u00a78\u0434\u0432\u043e\u0439\u043d\u043e\u0439 \u043a\u043b\u0438\u043a - \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442");
        } else if (hovStar) {
            tooltip.add(star
                    ? "\u0423\u0431\u0440\u0430\u0442\u044c \u0438\u0437 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0433\u043e"
                    : "\u0412 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435");
        }
    }

    /** the distance in brackets, or nothing when it is unknown. */
    private String coordsTail(String world, boolean same, int x, int z) {
        double d = distance(world, same, x, z);
        return d < 0.0 ? "" : " \u00a78(" + Math.round(d) + " \u043c)";
    }

    /** a click on a row selects it; a second click on the same row within 400 ms runs the action. */
    private void clickRow(String key, Runnable onDouble) {
        long now = System.currentTimeMillis();
        boolean twice = key.equals(lastClick) && now - lastClickAt < 400L;
        lastClick = key;
        lastClickAt = now;
        // The key goes to the selection of the current section: 0 is warps, 2 is players, any
        // other value is homes. Picking a different key clears a pending confirm.
        if (section == 0) {
            if (!key.equals(selected)) {
                confirm = null;
            }
            selected = key;
        } else if (section == 2) {
            if (!key.equals(playerSelected)) {
                confirm = null;
            }
            playerSelected = key;
        } else {
            if (!key.equals(homeSelected)) {
                confirm = null;
            }
            homeSelected = key;
        }
        if (twice) {
            // Cleared so a third quick click starts a new pair. Clicks at 0, 300 and 600 ms give
            // one double click, not two.
            lastClick = null;
            onDouble.run();
        }
    }

    private void go(String name) {
        // Reads the state current at click time, not the one drawn, and does nothing if it is null
        // or s.w(1) is false.
        State s = TpClient.state;
        if (s != null && s.w(1)) {
            TpClient.act((byte) 1, name, "", 0);
        }
    }
}
