package su.fm.fineteleport.client;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

public class GuiTeleport extends GuiScreen {

    // Home list filter index: 0 all, 2 favourites, 3 invites.
    private int homeFilter;

    private int playerFilter;

	// layout positions and sizes
	private int x0, y0, w, lx, lw, dx, dw, by, bh;

    // tooltip lines collected while drawing
    private final List<String> tooltip = new ArrayList<>();

    private GuiTextField searchField;

    private final Map<Integer, Integer> scroll = new HashMap<>();
    private final List<String> rowKeys = new ArrayList<>();

    private String homeSelected;
	
	// ---- drawing ----------------------------------------------------------------------------------

    private void drawHomes(State s) {
        if (!s.homesOn()) {
            wrap(s.hoff.isEmpty() ? "Домов на этом сервере нет." : s.hoff,
                    x0 + 10, y0 + 32, w - 20, 0xFF8A8A96, 0);
            drawBottom(s);
            return;
        }
        // selection might point at a home that is gone now - fall back to "mine"
        if (homeSelected == null) {
            // Normalised to "" so later code can call isEmpty() and equals() without null checks.
            homeSelected = "";
        }
        // An empty string means the player's own home, so a vanished owner falls back to it rather
        // than drawing an empty details panel.
        if (!homeSelected.isEmpty() && s.homeOf(homeSelected) == null) {
            homeSelected = "";
        }

        textField("search", searchField, lx, by, "поиск по нику");

        // -- filter segments: 0 all, 2 favourites, 3 invites
        int[] hcount = new int[4];
        for (State.HomeRef r : s.homes) {
            // A home is counted once for every filter it passes, so the segment totals can add up
            // to more than the list size.
            for (int f = 0; f < 4; f++) {
                if (homePasses(r, f)) {
                    hcount[f]++;
                }
            }
        }
        // The blank at index 1 keeps the labels indexed by filter number, matching hcount and
        // homeFilter.
        String[] hpart = {"Все", "", "Избранные", "Приглашения"};
        int fx = lx;
        int fy = by + 16;
        for (int f : new int[]{0, 2, 3}) {
            String text = hpart[f] + " " + hcount[f];
            int fw2 = field_146289_q.func_78256_a(text) + 8;
            int ff = f;
            segment("hfilter:" + f, fx, fy, fw2, text, homeFilter == f, true, () -> {
                homeFilter = ff;
                // Changing the filter resets the list's scroll (id 102) to the top, since the old
                // offset may lie past the end of the shorter list.
                scroll.put(102, 0);
            });
            fx += fw2 + 2;
        }

        // -- "my home", pinned above the scrolled rows
        int ry = by + 33;
        boolean mSel = homeSelected.isEmpty();
        boolean mHov = hover(lx, ry, lw, 16);
        Ui.rect(lx, ry, lx + lw, ry + 16,
                mSel ? 0x603A8DDE : mHov ? 0x30FFFFFF : 0x20FFFFFF);
        Ui.icon(Ui.HOUSE, lx + 4, ry + 5, s.home != null ? 0xFF7FE0A0 : 0xFF60606A);
        String mine = s.home != null
                ? "Мой дом §7" + s.home.world + ": " + s.home.x + " " + s.home.y + " " + s.home.z
                : "Мой дом §7- не установлен";
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, mine, lw - 20), lx + 15, ry + 4, 0xFFFFFFFF);
        zone("home:mine", lx, ry, lw, 16, () -> clickRow("",
                () -> {
                    // The teleport runs only if a home is set and flag 1 is present.
                    if (s.home != null && s.h(1)) {
                        TpClient.act((byte) 20, "", "", 0);
                    }
                }));

        // -- list header
        ry += 19;
        // The foreign list is drawn only if at least one of flags 8, 16 or 2048 is set; otherwise
        // a no-permission notice replaces it.
        boolean home8login = s.h(8) || s.h(16) || s.h(2048);
        field_146289_q.func_78276_b(s.h(2048)
                        ? "Дома игроков §8(все: вы персонал)" : "Дома, куда вам можно",
                lx + 1, ry, 0xFF8A8A96);
        ry += 10;

        List<State.HomeRef> shown = shownHomes(s);

        // row keys in display order: "" for my home, then the owners
        rowKeys.clear();
        // Index 0 is always the pinned own-home row, so owners start at index 1 in the same order
        // as the drawn rows.
        rowKeys.add("");                 // my home
        for (State.HomeRef r : shown) {
            rowKeys.add(r.owner);
        }

        // -- scrolled home list
        int lh = by + bh - ry;
        Ui.rect(lx, ry, lx + lw, ry + lh, 0x30000000);
        if (!home8login) {
            field_146289_q.func_78276_b("Нет права смотреть чужие дома.", lx + 6, ry + 5, 0xFF8A8A96);
        } else if (shown.isEmpty()) {
            field_146289_q.func_78276_b(s.homes.isEmpty() ? "Вас пока никуда не приглашали." : "Ничего не найдено.",
                    lx + 6, ry + 5, 0xFF8A8A96);
        } else {
            final int clip = ry;
            scrolled(102, lx, ry, lw, lh, (cy) -> {
                int yy = cy;
                for (State.HomeRef r : shown) {
                    // Only rows overlapping the visible band are drawn, but yy still advances for
                    // every row so the returned height covers the whole list.
                    if (yy + 12 >= clip && yy < clip + lh) {
                        homeRow(s, r, yy);
                    }
                    yy += 12;
                }
                // Returns the content height, 12 per home; for example, 5 homes give 60.
                return yy - cy;
            });
        }

	drawHomeDetails(s);
	drawBottom(s);
    }

    private void homeRow(State s, State.HomeRef r, int ry) {
        boolean sel = r.owner.equals(homeSelected);
        boolean hov = hover(lx, ry, lw - 3, 12);
        if (sel) {
            Ui.rect(lx, ry, lx + lw - 3, ry + 12, 0x603A8DDE);
        } else if (hov) {
            Ui.rect(lx, ry, lx + lw - 3, ry + 12, 0x20FFFFFF);
        }
        String owner = r.owner;
        zone("hrow:" + owner, lx + 12, ry, lw - 15, 12, () -> clickRow(owner,
                () -> {
                    // Rights are read from the current TpClient.state at click time, not from the
                    // state captured when the row was drawn.
                    State cur = TpClient.state;
                    if (cur != null && (cur.h(16) || cur.h(512)))
                        TpClient.act((byte) 20, owner, "", 0);
                }));
        boolean star = r.is(4);
        boolean shov = hover(lx + 1, ry, 11, 12);
        Ui.icon(Ui.STAR, lx + 3, ry + 2, star ? 0xFFFFD24D : shov ? 0xFFC0C0C8 : 0xFF3C3C46);
        // The favourite toggle sends 1 to add and 0 to remove; the key is the owner prefixed with
        // "h:".
        zone("hstar:" + owner, lx + 1, ry, 11, 12, () -> TpClient.act((byte) 13,
                                "h:" + owner, "", star ? 0 : 1));
        String tag = r.is(8) ? "§8скрытый"
                : r.is(2)  ? "§bприглашение"
                : "§aпубличный";
        int tw = field_146289_q.func_78256_a(tag);
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, owner, lw - 24 - tw),
                lx + 14, ry + 2, sel ? 0xFFFFFFFF : 0xFFD8D8DE);
        field_146289_q.func_78276_b(tag, lx + lw - 6 - tw, ry + 2, 0xFF8A8A96);
        // Hovering the star shows its own tooltip instead of the row's.
        if (hov && !shov) {
            tooltip.add("§fДом игрока " + owner);
            if (r.is(16)) {
                tooltip.add("§7" + r.world + ": " + r.x + ", " + r.y + ", " + r.z
                        + coordsTail(r.world, r.is(32), r.x, r.z));
            }
            tooltip.add("§8двойной клик - телепорт");
        } else if (shov) {
            tooltip.add(star ? "Убрать из избранного" : "В избранное");
        }
    }

    // ---- home details panel ----------------------------------------------------------------------

    private void drawHomeDetails(State s) {
        Ui.rect(dx, by, dx + dw, by + bh, 0xF01A1A21);
        Ui.frame(dx, by, dx + dw, by + bh, 0xFF26262E);

	// message zone at the bottom of the panel
        int importantAtY   = by + bh - messageHeight(dw - 10);
        int detailsTop     = by + 1;
        int detailsHeight  = importantAtY - by - 2;

        // Both branches share scroll id 103, so the offset carries over when switching between own
        // and foreign homes.
        if (homeSelected.isEmpty()) {
            scrolled(103, dx + 1, detailsTop, dw - 2, detailsHeight,
                    (cy) -> ownHome(s, cy) - cy);
        } else {
            State.HomeRef ref = s.homeOf(homeSelected);
            if (ref != null) {
                scrolled(103, dx + 1, detailsTop, dw - 2, detailsHeight,
                        (cy) -> otherHome(s, ref, cy) - cy);
            }
        }

        message(dx + 5, importantAtY, dw - 10);
    }

    private int ownHome(State s, int ry) {
        int ix = dx + 6;
        int iw = dw - 12;
        // With iw = 100 this gives hw = 48, leaving 100 - 48 - 3 = 49 for the right-hand item
        // after a 3 px gap.
        int hw = (iw - 3) / 2;                 // half width: public/private and move/delete sit 2-up
        ry += 5;
        field_146289_q.func_78261_a("Мой дом", ix, ry, 0xFFFFFFFF);
        ry += 13;
        boolean locked = TpClient.busy();
        State.Home home = s.home;
        if (home == null) {
            ry = wrap("§7Дом не установлен. Встаньте, где хотите жить, и нажмите кнопку.",
                    ix, ry, iw, 0xFF8A8A96, 0);
            ry += 3;
            // With flag 16384 no set button is offered, and canProt below is false for the same
            // reason.
            if (s.h(16384)) {
                ry = wrap("§6На этом сервере дом ставится только кроватью.", ix, ry, iw, 0xFF8A8A96, 0);
            } else if (s.h(2)) {
                button("hset", ix, ry, iw, 15, "Установить дом здесь", !locked,
                        () -> TpClient.act((byte) 21, "", "", 0));
                ry += 18;
            } else {
                ry = wrap("§8Нет права ставить дом.", ix, ry, iw, 0xFF60606A, 0);
            }
            return ry + 4;
        }

        field_146289_q.func_78276_b(home.pub ? "§aобщедоступный" : "§bприватный", ix, ry, 0xFFD8D8DE);
        ry += 11;
        field_146289_q.func_78276_b(
                Ui.trim(field_146289_q, "§7" + home.world + ": §f" + home.x + " " + home.y + " " + home.z, iw),
                ix, ry, 0xFFD8D8DE);
        ry += 10;
        // A negative distance means it could not be computed, so the line is omitted.
        double hd = distance(home.world, home.world.equals(s.world), home.x, home.z);
        if (hd >= 0) {
            field_146289_q.func_78276_b("§7до него §f" + Math.round(hd) + " м", ix, ry, 0xFFD8D8DE);
            ry += 10;
        }
        field_146289_q.func_78276_b("§7приглашены: §f" + home.invited.size(), ix, ry, 0xFFD8D8DE);
        ry += 14;

        if (s.h(1)) {
            button("hgo", ix, ry, iw, 15, "Домой", !locked,
                    () -> TpClient.act((byte) 20, "", "", 0));
            ry += 18;
        }
        if (s.h(4096)) {
            button("hpoint", ix, ry, iw, 13, "Компас на дом", !locked,
                    () -> TpClient.act((byte) 26, "", "", 0));
            ry += 16;
        }

        boolean canPub  = s.h(128);
        boolean canPriv = s.h(256);
        if (canPub || canPriv) {
            // Action 23 carries 1 for public and 0 for private; each side is enabled by its own
            // permission flag.
            segment("hset-public", ix, ry, hw, "Публичный", home.pub, canPub && !locked,
                    () -> TpClient.act((byte) 23, "", "", 1));
            segment("hset-private", ix + hw + 3, ry, iw - hw - 3, "Приватный", !home.pub,
                    canPriv && !locked, () -> TpClient.act((byte) 23, "", "", 0));
            ry += 16;
        }

        if (s.h(32) || s.h(64)) {
            drawerButton("haccess", ix, ry, iw,
                    "Доступ" + (home.invited.isEmpty() ? "" : " (" + home.invited.size() + ")"),
                    6, () -> openDrawer(6));
            ry += 16;
        }

        // move and delete share one row
        boolean canProt = s.h(2) && !s.h(16384);
        boolean canDel  = s.h(4);
        if (canProt || canDel) {
            // If only one of move or delete is allowed, it takes the full width.
            int rw = canProt && canDel ? hw : iw;
            int sx = ix;
            if (canProt) {
                button("hmove", sx, ry, rw, 13, asking("hmove") ? "Точно сюда?" : "Перенести",
                        !locked, () -> {
                    // The action runs only when confirmed(...) returns true; while asking(...)
                    // holds, the label becomes a question.
                    if (confirmed("hmove")) {
                        TpClient.act((byte) 21, "", "", 0);
                    }
                }, asking("hmove") ? 0xFFFFC83D : 0xFF5AA8FF);
                sx += rw + 3;
            }
            // This hit area matches the move button's rectangle, which always starts at ix.
            if (canProt && hover(ix, ry, rw, 13)) {
                tooltip.add("Дом встанет туда, где вы стоите сейчас");
            }
            if (canDel) {
                // Delete takes whatever width remains after the move button, or all of iw when
                // move is absent.
                button("hdelete", sx, ry, iw - (sx - ix), 13, asking("hdelete") ? "Точно?"
                        : "Удалить", !locked, () -> {
                    if (confirmed("hdelete")) {
                        TpClient.act((byte) 22, "", "", 0);
                    }
                }, 0xFFFF8A7A);
            }
            ry += 16;
        }

        if (!home.welcome.isEmpty()) {
            ry = wrap("§7Гостей встречает: §f" + home.welcome, ix, ry + 2, iw, 0xFFD8D8DE, 0);
        }
        return ry + 4;
    }

    private int otherHome(State s, State.HomeRef ref, int ry) {
        int ix = dx + 6;
        int iw = dw - 12;
        ry += 5;
        String owner = ref.owner;
        field_146289_q.func_78261_a(Ui.trim(field_146289_q, "Дом игрока " + owner, iw - 12), ix, ry, 0xFFFFFFFF);
        // favourite star in the panel's top-right corner
        boolean star = ref.is(4);
        // Positioned from by, not ry, so the star stays in the panel corner and does not scroll
        // with the details.
        boolean shov = hover(dx + dw - 15, by + 4, 11, 11);
        Ui.icon(Ui.STAR, dx + dw - 13, by + 6, star ? 0xFFFFD24D : shov ? 0xFFC0C0C8 : 0xFF4A4A55);
        zone("hdstar", dx + dw - 15, by + 4, 11, 11, () -> TpClient.act((byte) 13,
                        "h:" + owner, "", star ? 0 : 1));
        ry += 13;
        field_146289_q.func_78276_b(
                ref.is(8) ? "§8скрытый (вы персонал)"
                        : ref.is(2) ? "§bвас пригласили"
                        : "§aобщедоступный",
                ix, ry, 0xFFD8D8DE);
        ry += 11;
        if (ref.is(16)) {
            field_146289_q.func_78276_b(
                    Ui.trim(field_146289_q, "§7" + ref.world + ": §f" + ref.x + " " + ref.y + " " + ref.z, iw),
                    ix, ry, 0xFFD8D8DE);
            ry += 10;
        }
        ry += 4;
        boolean locked = TpClient.busy();
        // Hidden homes need flag 512; other homes accept either 16 or 512.
        boolean may = ref.is(8) ? s.h(512)
                : s.h(16) || s.h(512);
        if (may) {
            button("hgo-other", ix, ry, iw, 15, "Телепорт", !locked,
                    () -> TpClient.act((byte) 20, owner, "", 0));
            ry += 18;
        } else {
            ry = wrap("§8Нет права ходить в чужие дома.", ix, ry, iw, 0xFF60606A, 0);
        }
        if (s.h(1024)) {
            // The confirmation key includes the owner, so a pending confirmation does not carry
            // over to another player's home.
            String key = "hclear:" + owner;
            button("hclear", ix, ry, iw, 13,
                    asking(key) ? "Точно удалить дом?" : "Удалить дом (персонал)", !locked, () -> {
                        if (confirmed(key)) {
                            TpClient.act((byte) 27, owner, "", 0);
                        }
                    }, 0xFFFF8A7A);
            ry += 16;
        }
        return ry + 4;
    }

    // ---- players page ----------------------------------------------------------------------------

    private boolean playerPasses(State.Player p, int f) {
        // Filter 0 lets everyone through; every other filter value applies the same flag test.
        return f == 0 || p.is(6);
    }

    private List<State.Player> shownPlayers(State s) {
        // Locale.ROOT keeps the case folding independent of the system locale, so matching does
        // not vary between machines.
        String q = searchField.func_146179_b().trim().toLowerCase(Locale.ROOT);
        List<State.Player> out = new ArrayList<>();
        for (State.Player p : s.players) {
            if (playerPasses(p, playerFilter) && (q.isEmpty() || p.name.toLowerCase(Locale.ROOT).contains(q))) {
                out.add(p);
            }
        }
        // entries with flag 2 first, then flag 4, then the rest; by name within each group
        out.sort(Comparator.comparingInt((State.Player p) ->
                p.is(2) ? 0 : p.is(4) ? 1 : 2)
                        .thenComparing(p -> p.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    // ---- request tray ------------------------------------------------------------------------------

    private static String secs(State s, int currentMs) {
        // A negative currentMs means no countdown; the caller gets an empty suffix.
        if (currentMs < 0) {
            return "";
        }
        // count down from the time the state was received
        long left = Math.max(0, currentMs - (System.currentTimeMillis() - s.receivedAt));
        // Rounds up to whole seconds so the count shows 1 s until it actually hits zero; 1500 ms
        // left shows "2 с", 1 ms shows "1 с", 0 shows "0 с".
        return " (" + ((left + 999) / 1000) + " с)";
    }

    private static String incomingText(State s) {
        return s.inFrom + (s.inHere ? " хочет притянуть вас к себе" : " хочет переместиться к вам");
    }

}
