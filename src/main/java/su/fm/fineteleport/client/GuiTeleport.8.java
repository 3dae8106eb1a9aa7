package su.fm.fineteleport.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

public class GuiTeleport extends GuiScreen {

    private int y0;

    /**
     * Clickable rectangle: x, y is the top-left corner and w, h the size. The name identifies it
     * and action is the Runnable tied to that area.
     */
    private static final class Zone {
        final String name;
        final int x;
        final int y;
        final int w;
        final int h;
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
     * Insertion order matters: removeZonesUnder treats every zone added before the first
     * "drawer-close" entry as background that may be cut away.
     */
    private final List<Zone> zones = new ArrayList<Zone>();
    private final List<String> tooltip = new ArrayList<String>();

    private GuiTextField nameField;
    private GuiTextField createWelcomeField;
    private GuiTextField welcomeField;
    private GuiTextField accessField;
    private GuiTextField giveField;
    private GuiTextField homeAccessField;
    private GuiTextField autoField;

    private final List<GuiTextField> visibleFields = new ArrayList<GuiTextField>();

    private boolean createPublic = true;
    private boolean giveDirect;
    private boolean giveForce;

    /**
     * Cuts background zones out of the rectangle (x, y, w, h). When no "drawer-close" zone exists
     * it returns at once, so visible fields are left alone too.
     */
    private void removeZonesUnder(int x, int y, int w, int h, Zone column) {
        int first = -1;
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).name.equals("drawer-close")) {
                first = i;
                break;
            }
        }
        if (first < 0) {
            return;
        }
        List<Zone> clean = new ArrayList<Zone>();
        for (int i = 0; i < zones.size(); i++) {
            Zone z = zones.get(i);
            // Only zones added before the first "drawer-close" count as background. The column
            // zone is always kept whole, and everything from "drawer-close" onward is left
            // untouched.
            boolean background = i < first && z != column;
            boolean overlap = background && z.x + z.w > x && z.x < x + w && z.y + z.h > y && z.y < y + h;
            if (!overlap) {
                clean.add(z);
                continue;
            }
            // A zone reaching in from the left keeps only its strip left of x, at full height:
            // x=10, w=100 against x=60 leaves w=50. Any part right of x + w is dropped with the
            // rest.
            if (z.x < x) {
                clean.add(new Zone(z.name, z.x, z.y, x - z.x, z.h, z.action));
            }
        }
        zones.clear();
        zones.addAll(clean);

        // Other fields lying under the covered area are no longer treated as visible
        visibleFields.removeIf(f -> f.field_146209_f + f.func_146200_o() > x
                && f.field_146209_f < x + w
                && f.field_146210_g + 12 > y
                && f.field_146210_g < y + h
                && f != nameField
                && f != createWelcomeField
                && f != welcomeField
                && f != accessField
                && f != giveField
                && f != homeAccessField
                && f != autoField);
    }

    private void drawCreate(State state, int x, int top, int dwid, int bottom) {
        int ix = x + 7;
        int iw = dwid - 14;
        int y = top;
        boolean canP = state.w(16);
        boolean canV = state.w(8);
        // Limits count only when wflags has bit 8. A negative maximum means no cap, so totalMax=-1
        // never fills.
        boolean limits = (state.wflags & 8) != 0;
        boolean totalFull = limits && state.totalMax >= 0 && state.total >= state.totalMax;
        boolean pubFull = limits && state.pubMax >= 0 && state.pub >= state.pubMax;
        boolean privFull = limits && state.privMax >= 0 && state.priv >= state.privMax;
        // If the selected kind is forbidden or full, switch to the other kind, but only when that
        // one is allowed and has room. Otherwise the choice stays and the create button ends up
        // disabled.
        if (createPublic && (!canP || pubFull) && canV && !privFull) {
            createPublic = false;
        } else if (!createPublic && (!canV || privFull) && canP && !pubFull) {
            createPublic = true;
        }

        field_146289_q.func_78276_b("Имя:", ix, y, -7697770);
        y += 10;
        textField("name", nameField, ix, y, "до " + state.nameMax + " символов");
        y += 16;

        // Two segments with a 3-pixel gap. The second takes the remainder so odd widths fill
        // exactly: iw=100 gives 48 + 3 + 49.
        int half = (iw - 3) / 2;
        segment("kind-public", ix, y, half, "Публичный", createPublic, canP, () -> createPublic = true);
        segment("kind-private", ix + half + 3, y, iw - half - 3, "Приватный", !createPublic, canV, () -> createPublic = false);
        y += 16;

        y = wrap(createPublic
                ? "§7Виден всем в списке, прийти может любой."
                : "§7Только для вас, приглашённых и персонала.", ix, y, iw, -7697770, 0);
        y += 3;
        if (state.w(128)) {
            field_146289_q.func_78276_b("Приветствие (необязательно):", ix, y, -7697770);
            y += 10;
            textField("cwelcome", createWelcomeField, ix, y, "%player%, добро пожаловать!");
            y += 16;
        }
        y = limits(state, ix, y + 1, iw);

        y += 2;
        y = wrap("§7Варп встанет там, где вы стоите.", ix, y, iw, -7697770, 0);
        y += 4;

        String name = nameField.func_146179_b().trim();
        // Full means either the total cap or the cap of the selected kind. The button then shows
        // the limit text instead of hiding.
        boolean full = totalFull || (createPublic ? pubFull : privFull);
        boolean ok = !name.isEmpty() && validName(name) && !full && !TpClient.busy() && (createPublic ? canP : canV);
        // With too little room the button moves up to bottom - 15 and may overlap the text above
        // it.
        if (y + 15 > bottom) {
            y = bottom - 15;
        }
        button("create", ix, y, iw, 15, full ? "Лимит исчерпан" : "Создать здесь", ok, this::create);
        if (!name.isEmpty() && !validName(name) && hover(ix, y, iw, 15)) {
            tooltip.add("§cИмя не должно начинаться с «-», «'» или «"
                    + "\"" + "»");
        }
    }

    /**
     * A name is rejected when any whitespace-separated word starts with '-', '\'' or '"', so "my
     * -x" fails. A blank name passes, so callers check emptiness themselves.
     */
    private static boolean validName(String name) {
        for (String word : name.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            char c = word.charAt(0);
            if (c == '-' || c == '\'' || c == '"') {
                return false;
            }
        }
        return true;
    }

    private void create() {
        // The field is read again at click time, so validation repeats here. Runs of whitespace
        // collapse to single spaces before sending.
        String name = nameField.func_146179_b().trim().replaceAll("\\s+", " ");
        if (name.isEmpty() || !validName(name)) {
            return;
        }
        // The last argument is 1 for a public warp and 0 for a private one.
        TpClient.act((byte) 2,
                name,
                createWelcomeField.func_146179_b().trim(),
                createPublic ? 1 : 0);
    }

    private void drawWelcome(State state, State.Warp warp, int x, int top, int dwid, int bottom) {
        int ix = x + 7;
        int iw = dwid - 14;
        int y = top;
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, "§7Варп §f" + warp.name, iw),
                ix,
                y,
                -2565922);
        y += 12;

        y = wrap("§7Сейчас: §f"
                        + (warp.welcome.isEmpty() ? "§8нет" : warp.welcome),
                ix,
                y,
                iw,
                -2565922,
                0);
        y += 4;
        textField("welcome", welcomeField, ix, y, "текст приветствия");
        y += 16;
        y = wrap("§8%player% - ник гостя, %creator% - ваш, %warp% - имя, %visits% - посещения, %world%, %loc% - место.",
                ix,
                y,
                iw,
                -10461078,
                0);
        y += 4;

        int half = (iw - 3) / 2;
        String name = warp.name;
        String text = welcomeField.func_146179_b().trim();
        boolean busy = TpClient.busy();
        // Save refuses empty text and the words #cancel and #none in any case. Removing the
        // greeting goes through the other button, which sends an empty string with the same action
        // 5.
        button("welcome-save",
                ix,
                y,
                half,
                15,
                "Сохранить",
                !busy && !text.isEmpty() && !text.equalsIgnoreCase("#cancel") && !text.equalsIgnoreCase("#none"),
                () -> TpClient.act((byte) 5,
                        name,
                        welcomeField.func_146179_b().trim(),
                        0));
        button("welcome-off",
                ix + half + 3,
                y,
                iw - half - 3,
                15,
                "Убрать",
                !busy && !warp.welcome.isEmpty(),
                () -> TpClient.act((byte) 5, name, "", 0),
                -30086);
    }

    private void drawAccess(State state, State.Warp warp, int x, int top, int dwid, int bottom) {
        int ix = x + 7;
        int iw = dwid - 14;
        int y = top;
        String name = warp.name;
        boolean canInv = state.w(4096);
        boolean canUninv = state.w(16384);
        boolean canGInv = state.w(8192);
        boolean canGUninv = state.w(32768);

        field_146289_q.func_78276_b(
                Ui.trim(field_146289_q,
                        "§7Варп §f" + name
                                + (warp.is(1) ? " §a(публичный)" : ""),
                        iw),
                ix,
                y,
                -2565922);
        y += 11;

        if (warp.is(1)) {
            y = wrap("§8Публичный варп открыт всем; приглашения нужны, если сделать его приватным.",
                    ix,
                    y,
                    iw,
                    -10461078,
                    0);
            y += 2;
        }

        // The input row appears only with a player or group invite permission. The candidate
        // filter below still reads the field either way.
        if (canInv || canGInv) {
            textField("access", accessField, ix, y, canGInv ? "ник или g:группа" : "ник игрока");
            final String target = accessField.func_146179_b().trim();
            button("access-invite",
                    ix + iw - 46,
                    y,
                    46,
                    12,
                    "Позвать",
                    !target.isEmpty() && !TpClient.busy(),
                    () -> invite(name));
            y += 16;
        }

        // Candidates not yet invited, filtered by the text typed in the access field
        final List<String> online = new ArrayList<String>();
        final String q = accessField.func_146179_b().trim().toLowerCase(Locale.ROOT);
        for (String p : state.online) {
            // Already invited players and the owner are never offered.
            if (warp.players.contains(p) || p.equals(warp.owner)) {
                continue;
            }
            if (!q.isEmpty() && !p.toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            online.add(p);
        }
        final List<String> groups = new ArrayList<String>();
        for (String g : state.groups) {
            if (warp.groups.contains(g)) {
                continue;
            }
            // For groups a leading "g:" in the query is ignored, so "g:adm" matches "admins". The
            // player list uses the query as typed.
            if (!q.isEmpty() && !g.toLowerCase(Locale.ROOT).contains(q.startsWith("g:") ? q.substring(2) : q)) {
                continue;
            }
            groups.add(g);
        }

        // The callback draws from start and returns the content height, here with 2 pixels of
        // padding. The first argument identifies the scroll area: 200 here, with 201 and 202 in
        // the other drawers.
        scrolled(200, x + 2, y, dwid - 4, bottom - y, start -> {
            int dy = start;
            field_146289_q.func_78276_b(
                    "Приглашены (" + (warp.players.size() + warp.groups.size()) + "):",
                    ix,
                    dy,
                    -7697770);
            dy += 11;
            if (warp.players.isEmpty() && warp.groups.isEmpty()) {
                field_146289_q.func_78276_b("§8никого", ix, dy, -10461078);
                dy += 11;
            }
            for (String player : warp.players) {
                field_146289_q.func_78276_b(
                        Ui.trim(field_146289_q, player, iw - 20),
                        ix + 2,
                        dy + 1,
                        -2565922);
                if (canUninv) {
                    chipIcon("uninvite:" + player, ix + iw - 14, dy, 14, Ui.CROSS, -30086,
                            () -> TpClient.act((byte) 7, name, player, 0));
                }
                dy += 12;
            }
            for (String group : warp.groups) {
                field_146289_q.func_78276_b(
                        Ui.trim(field_146289_q, "§6группа §f" + group, iw - 20),
                        ix + 2,
                        dy + 1,
                        -2565922);
                if (canGUninv) {
                    // Groups use a "g:" prefix in the same invite (6) and uninvite (7) actions as
                    // players.
                    chipIcon("uninvite:g:" + group, ix + iw - 14, dy, 14, Ui.CROSS, -30086,
                            () -> TpClient.act((byte) 7, name, "g:" + group, 0));
                }
                dy += 12;
            }

            if (canInv) {
                dy += 3;
                field_146289_q.func_78276_b("В сети:", ix, dy, -7697770);
                dy += 11;
                if (online.isEmpty()) {
                    field_146289_q.func_78276_b("§8никого", ix, dy, -10461078);
                    dy += 11;
                }
                for (String player : online) {
                    field_146289_q.func_78276_b(Ui.trim(field_146289_q, player, iw - 56), ix + 2, dy + 1, -2565922);
                    chip("invite:" + player, ix + iw - 50, dy, 50, "Позвать", -8396640,
                            () -> TpClient.act((byte) 6, name, player, 0));
                    dy += 12;
                }
            }

            if (canGInv && !groups.isEmpty()) {
                dy += 3;
                field_146289_q.func_78276_b("Группы:", ix, dy, -7697770);
                dy += 11;
                for (String group : groups) {
                    field_146289_q.func_78276_b(Ui.trim(field_146289_q, group, iw - 56), ix + 2, dy + 1, -11638);
                    chip("invite:g:" + group, ix + iw - 50, dy, 50, "Позвать", -8396640,
                            () -> TpClient.act((byte) 6, name, "g:" + group, 0));
                    dy += 12;
                }
            }
            return dy - start + 2;
        });
    }

    /**
     * Reads the field at click time and clears it only after something was sent. Blank input does
     * nothing.
     */
    private void invite(String warp) {
        String target = accessField.func_146179_b().trim();
        if (!target.isEmpty()) {
            TpClient.act((byte) 6, warp, target, 0);
            accessField.func_146180_a("");
        }
    }

    private void drawGive(State state, State.Warp warp, int x, int top, int dwid, int bottom) {
        int ix = x + 7;
        int iw = dwid - 14;
        int y = top;
        String name = warp.name;
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, "§7Варп §f" + name, iw), ix, y, -2565922);
        y += 11;

        y = wrap("§7Новый владелец получит варп в свой лимит. "
                        + (state.w(512)
                                ? "Сразу - без его согласия."
                                : "Он должен принять (30 с)."),
                ix,
                y,
                iw,
                -7697770,
                0);
        y += 3;

        textField("give", giveField, ix, y, "ник игрока");
        y += 16;

        if (state.w(512)) {
            checkbox("give-direct", ix, y, iw, "Сразу, без согласия (-d)", giveDirect, true, () -> giveDirect = !giveDirect);
            y += 12;
        }
        if (state.w(1024)) {
            checkbox("give-force", ix, y, iw, "Не смотреть на его лимит (-f)", giveForce, true, () -> giveForce = !giveForce);
            y += 12;
        }

        final String target = giveField.func_146179_b().trim();
        // The key ties the two-step confirmation to this warp and this exact target text.
        final String key = "give:" + name + ":" + target;
        button("give-do",
                ix,
                y,
                iw,
                15,
                asking(key) ? "Точно отдать " + target + "?" : "Передать",
                !target.isEmpty() && !TpClient.busy(),
                () -> {
                    if (confirmed(key)) {
                        // Option bits are 2 for direct and 4 for force, so both checked sends 6.
                        TpClient.act((byte) 9, name, target,
                                (giveDirect ? 2 : 0) | (giveForce ? 4 : 0));
                    }
                },
                asking(key) ? -14275 : -10835713);
        y += 19;

        final String q = target.toLowerCase(Locale.ROOT);
        final List<String> online = new ArrayList<String>();
        for (String player : state.online) {
            // An empty query lists everyone online, the owner included. The row equal to the
            // target stays highlighted.
            if (q.isEmpty() || player.toLowerCase(Locale.ROOT).contains(q)) {
                online.add(player);
            }
        }
        field_146289_q.func_78276_b("В сети:", ix, y, -7697770);
        y += 11;
        scrolled(201, x + 2, y, dwid - 4, bottom - y, start -> {
            int dy = start;
            if (online.isEmpty()) {
                field_146289_q.func_78276_b("§8никого", ix, dy, -10461078);
                // An empty list still reports one 11-pixel row of height.
                return 11;
            }
            for (String player : online) {
                boolean hover = hover(ix, dy, iw, 12);
                if (hover || player.equals(target)) {
                    Ui.rect(ix - 1, dy, ix + iw, dy + 12, player.equals(target) ? 1614450142 : 553648127);
                }
                field_146289_q.func_78276_b(player, ix + 2, dy + 2, -2565922);
                // Clicking a row copies the name into the field, which also changes the
                // confirmation key.
                zone("give-pick:" + player, ix, dy, iw, 12, () -> giveField.func_146180_a(player));
                dy += 12;
            }
            return dy - start;
        });
    }

    private void drawSend(State state, State.Warp warp, int x, int top, int dwid, int bottom) {
        int ix = x + 7;
        int iw = dwid - 14;
        int y = top;
        String name = warp.name;
        field_146289_q.func_78276_b(
                Ui.trim(field_146289_q, "§7На варп §f" + name, iw),
                ix,
                y,
                -2565922);
        y += 11;
        y = wrap("§8Персонал: /warp player. Игрок окажется на варпе сразу.",
                ix,
                y,
                iw,
                -10461078,
                0);
        y += 3;

        scrolled(202, x + 2, y, dwid - 4, bottom - y, start -> {
            int dy = start;
            if (state.online.isEmpty()) {
                field_146289_q.func_78276_b("§8никого в сети", ix, dy, -10461078);
                return 11;
            }
            for (String player : state.online) {
                // Names are trimmed to iw - 66 to leave room for the 62-pixel chip at the right
                // edge.
                field_146289_q.func_78276_b(
                        Ui.trim(field_146289_q, player, iw - 66),
                        ix + 2,
                        dy + 1,
                        -2565922);
                chip("send:" + player, ix + iw - 62, dy, 62, "Отправить", -10835713,
                        () -> TpClient.act((byte) 12, name, player, 0));
                dy += 12;
            }
            return dy - start;
        });
    }

}
