package su.fm.fineclaims.client;

import cpw.mods.fml.common.Loader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.MathHelper;

/**
 * Client-side screen of the team and its claims.
 */
public class GuiClaims extends GuiScreen {
    /** With fineveins: team vein sharing can be switched in settings */
    private static final boolean FINEVEINS = Loader.isModLoaded("fineveins");

    private final Set<Long> selected = new LinkedHashSet<>();

    private final List<Zone> zones = new ArrayList<>();
    private final List<String> tooltip = new ArrayList<>();

    /** Edit boxes of the settings drawer */
    private GuiTextField renameField;
    private GuiTextField tagField;

    /** Edit boxes visible in the current frame */
    private final List<GuiTextField> visibleFields = new ArrayList<>();

    /** Staff info panel: the chunk it is for */
    private int staffCx, staffCz;
    private boolean staffAsked;

    /** Blocking confirm dialog */
    private String askTitle, askText, askOk;
    private Runnable askAction;

    private void drawSettings(int x, int top, int w, int bottom) {
        TeamData t = Net.team;
        int ty = top;
        boolean canRename = t.may(64);
        // The tag also requires a positive tagMax and v3.
        boolean canTag = t.may(128) && t.tagMax > 0 && t.v3;
        boolean canColor = t.may(256);
        boolean canOpts = t.may(512);
        boolean canDisband = t.may(4096);
        // Solo teams, and members holding none of these rights, get only the notice.
        if (t.solo || (!canRename && !canTag && !canColor && !canOpts && !canDisband)) {
            field_146289_q.func_78276_b("Настройки меняет глава или офицер.",
                x + 6, ty, 0xFF8A8A96);
            return;
        }
        // rename, tag and team settings share one scrolled list
        int listBottom = canDisband ? bottom - 18 : bottom;
        scrolled(4, x + 2, ty, w - 4, listBottom - ty, y0 -> {
            int yy = y0;
            if (canRename) {
                field_146289_q.func_78276_b("Название:", x + 6, yy, 0xFF8A8A96);
                yy += 10;
                textField("rename", renameField, x + 7, yy);
                chip("rename", x + w - 46, yy + 1, 40, "OK", 0xFF7FE0A0, this::renameSubmit);
                yy += 15;
                if (t.eco.v6 && price(t.eco.renamePrice).signum() > 0) {
                    field_146289_q.func_78276_b("§8Новое название - "
                        + coins(t.eco, t.eco.renamePrice),
                        x + 6, yy, 0xFF60606A);
                    yy += 10;
                }
                yy += 2;
            }
            if (canTag) {
                field_146289_q.func_78276_b("Тег (до " + t.tagMax + "): "
                        + (t.tag.isEmpty() ? "§8нет" : "§f[" + Emojis.text(field_146289_q, t.tag) + "§f]"),
                    x + 6, yy, 0xFF8A8A96);
                yy += 10;
                textField("tag", tagField, x + 7, yy);
                chip("tag", x + 72, yy + 1, 30, "OK", 0xFF7FE0A0,
                    () -> tagSubmit(tagField.func_146179_b().trim()));
                if (!t.tag.isEmpty()) {
                    chip("tag-clear", x + 106, yy + 1, 40, "снять", 0xFFFF8A7A,
                        () -> {
                            // Clearing empties the edit box as well, and sends "-" as the tag.
                            tagField.func_146180_a("");
                            Net.teamAction(17, "-");
                        });
                }
                yy += 14;
                if (t.eco.v6 && t.eco.emoji()) {
                    chip("tag-emoji", x + 6, yy, 90, "Выбрать смайл", 0xFFFFC83D,
                        () -> openDrawer(8));
                    yy += 13;
                }
                if (t.eco.v6 && !t.eco.tagUnlocked()
                        && price(t.eco.tagPrice).signum() > 0) {
                    for (Object line : field_146289_q.func_78271_c(
                            "§eТег открывается один раз за "
                                + coins(t.eco, t.eco.tagPrice)
                                + " (до вайпа), потом меняется бесплатно.", w - 14)) {
                        field_146289_q.func_78276_b((String) line, x + 6, yy, 0xFFFFC83D);
                        yy += 9;
                    }
                }
                for (Object line : field_146289_q.func_78271_c(
                        "§8" + (t.tagChars.isEmpty() ? "" : "Можно " + t.tagChars + ". ")
                            + "Виден после ника в списке игроков (Tab).",
                    w - 14)) {
                    field_146289_q.func_78276_b((String) line, x + 6, yy, 0xFF60606A);
                    yy += 9;
                }
                yy += 3;
            }
            if (canColor) {
                field_146289_q.func_78276_b("Цвет на карте:", x + 6, yy, 0xFF8A8A96);
                yy += 10;
                for (int i = 0; i < Ui.COLORS.length; i++) {
                    // Eight swatches per row, 19 px apart, with rows 13 px apart.
                    int sx = x + 6 + (i % 8) * 19, sy = yy + (i / 8) * 13;
                    int c = Ui.COLORS[i];
                    // Only the RGB bits are compared, so the alpha of t.color does not matter.
                    boolean on = (t.color & 0xFFFFFF) == c;
                    boolean hov = hover(sx, sy, 16, 10);
                    Ui.rect(sx, sy, sx + 16, sy + 10, 0xFF000000 | c);
                    if (on || hov) {
                        Ui.frame(sx - 1, sy - 1, sx + 17, sy + 11, on ? 0xFFFFFFFF : 0x80FFFFFF);
                    }
                    // A per-iteration copy lets the click lambda capture the index.
                    int index = i;
                    zone("color:" + i, sx, sy, 16, 10,
                        () -> Net.teamAction(10, String.valueOf(index)));
                }
                // This leaves room for two swatch rows of 13 px.
                yy += 30;
            }
            if (canOpts) {
                field_146289_q.func_78276_b("Участникам можно:", x + 6, yy, 0xFF8A8A96);
                yy += 11;
                // Each toggle sends the opposite of the current value. "claim=0" goes out while
                // claiming is allowed.
                checkbox("opt-claim", x + 8, yy, w - 14, "занимать чанки",
                    t.membersClaim(), true, () -> Net.teamAction(13,
                        "claim=" + (t.membersClaim() ? 0 : 1)));
                yy += 12;
                checkbox("opt-unclaim", x + 8, yy, w - 14, "освобождать чанки",
                    t.membersUnclaim(), true, () -> Net.teamAction(13,
                        "unclaim=" + (t.membersUnclaim() ? 0 : 1)));
                yy += 12;
                checkbox("opt-flags", x + 8, yy, w - 14, "менять флаги",
                    t.membersFlags(), true, () -> Net.teamAction(13,
                        "flags=" + (t.membersFlags() ? 0 : 1)));
                yy += 12;
                if (t.v3) {
                    checkbox("opt-fakes", x + 8, yy, w - 14, "менять механизмы",
                        t.membersFakes(), true, () -> Net.teamAction(13,
                            "fakes=" + (t.membersFakes() ? 0 : 1)));
                    yy += 12;
                }
                if (FINEVEINS && !t.solo) {
                    yy += 4;
                    field_146289_q.func_78276_b("Команда:", x + 6, yy, 0xFF8A8A96);
                    yy += 11;
                    checkbox("opt-veins", x + 8, yy, w - 14, "делиться жилами",
                        t.shareVeins(), true, () -> Net.teamAction(13,
                            "veins=" + (t.shareVeins() ? 0 : 1)));
                    yy += 12;
                }
                yy += 4;
            }
            // Role 3 is told how to appoint officers; every other role is told only the leader
            // can.
            String note = t.myRole == 3
                ? "§7Офицера назначает глава значком у участника во вкладке «Команда»; там же передаётся главенство."
                : "§7Распускает команду и назначает офицеров только глава.";
            for (Object line : field_146289_q.func_78271_c(note, w - 14)) {
                field_146289_q.func_78276_b((String) line, x + 6, yy, 0xFF60606A);
                yy += 9;
            }
            // The returned content height, plus 2 px padding, sets the scroll range.
            return yy - y0 + 2;
        });
        if (canDisband) {
            int by = bottom - 16;
            button("disband", x + 6, by, w - 12, 13,
                asking("disband")
                    ? "Точно распустить? Ещё раз"
                    : "Распустить команду", true, () -> {
                    // The label switches while asking("disband") holds. Disbanding runs only when
                    // confirmed("disband") is true.
                    if (confirmed("disband")) {
                        Net.teamAction(8, "");
                        closeDrawer();
                    }
                });
            if (hover(x + 6, by, w - 12, 13)) {
                tooltip.addAll(field_146289_q.func_78271_c(
                    "§7Чанки команды перейдут вам; если их больше вашего лимита, "
                        + "приват заблокируется до освобождения.", 200));
            }
        }
    }

    private void askStaff() {
        // Use the first selected chunk in insertion order, else the player's chunk. Floor before
        // >> 4 keeps negatives right: x = -1.5 floors to -2, and -2 >> 4 is -1.
        long[] pos = !selected.isEmpty()
            ? new long[]{ux(selected.iterator().next()),
            uz(selected.iterator().next())}
            : new long[]{MathHelper.func_76128_c(field_146297_k.field_71439_g.field_70165_t) >> 4,
            MathHelper.func_76128_c(field_146297_k.field_71439_g.field_70161_v) >> 4};
        staffCx = (int) pos[0];
        staffCz = (int) pos[1];
        staffAsked = true;
        // Drop the previous answer so the panel shows "..." until the new one arrives.
        Net.staffInfo.clear();
        Net.requestStaffInfo(staffCx, staffCz);
    }

    private void drawStaffInfo(int x, int top, int w, int bottom) {
        int ty = top;
        chip("staff-refresh", x + 6, ty, 60, "Обновить", 0xFF5AA8FF, this::askStaff);
        chip("staff-tp", x + 70, ty, 30, "ТП", 0xFF7FE0A0,
            () -> field_146297_k.field_71439_g.func_71165_d(
                "/fca tpc " + Net.data.world + " " + staffCx + " " + staffCz));
        ty += 14;
        if (Net.staffInfo.isEmpty()) {
            // Before any request the line stays blank. After one, "..." marks the wait.
            field_146289_q.func_78276_b(staffAsked ? "..." : "", x + 6, ty, 0xFF8A8A96);
            return;
        }
        // info lines scroll on their own
        List<String> lines = new ArrayList<>(Net.staffInfo);
        scrolled(5, x + 2, ty, w - 4, bottom - ty, y0 -> {
            int yy = y0;
            for (String l : lines) {
                for (Object part : field_146289_q.func_78271_c(l, w - 10)) {
                    field_146289_q.func_78276_b((String) part, x + 4, yy, 0xFFD8D8DE);
                    yy += 9;
                }
                yy++;
            }
            return yy - y0;
        });
    }

    private void ask(String title, String text, String ok, Runnable action) {
        askTitle = title;
        askText = text;
        askOk = ok;
        askAction = action;
        unfocus();
    }

    private void drawAsk() {
        // The dialog rebuilds click zones, edit boxes and tooltip itself, so nothing behind it
        // stays clickable.
        zones.clear();
        visibleFields.clear();
        tooltip.clear();
        Ui.rect(0, 0, field_146294_l, field_146295_m, 0xA0000000);
        // Cap the width at 250, and keep a 10 px margin on each side on narrow screens.
        int w = Math.min(250, field_146294_l - 20);
        List<?> lines = field_146289_q.func_78271_c(askText, w - 16);
        // Height is 20 for the title, 10 per wrapped line, and 24 for the buttons. Three lines
        // give 74.
        int h = 20 + lines.size() * 10 + 24;
        int x = (field_146294_l - w) / 2, y = (field_146295_m - h) / 2;
        zone("ask", 0, 0, field_146294_l, field_146295_m, () -> {
        }); // swallows clicks outside
        Ui.rect(x, y, x + w, y + h, 0xF81A1A21);
        Ui.frame(x, y, x + w, y + h, 0xFF5AA8FF);
        field_146289_q.func_78261_a(askTitle, x + 8, y + 6, 0xFFFFFFFF);
        int ty = y + 19;
        for (Object line : lines) {
            field_146289_q.func_78261_a((String) line, x + 8, ty, 0xFFD8D8DE);
            ty += 10;
        }
        // Two buttons with 8 px outer margins and a 6 px gap between them: 8 + bw + 6 + bw + 8 =
        // w.
        int bw = (w - 22) / 2;
        button("ask-ok", x + 8, y + h - 19, bw, 13, askOk, true, () -> {
            // Clear the pending action before running it, so an action that opens another dialog
            // keeps its new askAction.
            Runnable action = askAction;
            askAction = null;
            if (action != null) {
                action.run();
            }
        });
        button("ask-cancel", x + w - 8 - bw, y + h - 19, bw, 13, "Отмена", true,
            () -> askAction = null);
    }

    private static BigDecimal price(String text) {
        try {
            // A null, empty or unparsable price counts as zero, so every price check treats it as
            // free.
            return new BigDecimal(text == null || text.isEmpty() ? "0" : text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Money as "12 500,5": space every three digits, comma before the fraction (truncated to
     * two places).
     */
    static String nice(BigDecimal v) {
        // Keep two places truncated toward zero, not rounded, then drop trailing zeros.
        // toPlainString avoids exponent form: 12500.509 becomes "12500.5" and 100.00 becomes
        // "100", never "1E+2".
        String s = v.abs().setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
        String whole = s, frac = "";
        int dot = s.indexOf('.');
        if (dot >= 0) {
            whole = s.substring(0, dot);
            frac = "," + s.substring(dot + 1);
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            // Put a space before a digit when the digits left are a multiple of three. With
            // "12500" that happens at i=2, giving "12 500".
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                b.append(' ');
            }
            b.append(whole.charAt(i));
        }
        // The sign comes from v, since the digits above were built from its absolute value.
        return (v.signum() < 0 ? "-" : "") + b + frac;
    }

    /** Russian plural: 1 монета / 2 монеты / 5 монет; 21 монета / 22 монеты / 25 монет */
    static String plural(long n, String one, String few, String many) {
        // m is the last two digits and d the last one. 11 to 14 always take the many form, so 112
        // gives "монет" even though d is 2.
        long m = Math.abs(n) % 100, d = m % 10;
        if (m >= 11 && m <= 14) {
            return many;
        }
        return d == 1 ? one : d >= 2 && d <= 4 ? few : many;
    }

    static String chunks(long n) {
        return n + " " + plural(n, "чанк", "чанка", "чанков");
    }

    private static String coins(TeamData.Eco e, String amount) {
        BigDecimal v = price(amount);
        // A fractional amount takes the form used for 2, as in "2,5 монеты". A whole amount uses
        // its own count, and 100.00 strips to scale -2, giving 100 and "монет".
        long n = v.stripTrailingZeros().scale() > 0 ? 2 : v.longValue();
        return nice(v) + " " + plural(n, e.coinNames[0], e.coinNames[1], e.coinNames[2]);
    }

    private static String date(long t) {
        // The pattern uses Locale.ROOT and the JVM default time zone; a new formatter is made per
        // call.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(t));
    }

    private void renameSubmit() {
        TeamData t = Net.team;
        String n = renameField.func_146179_b().trim();
        // Without v6 the plain rename action is used and no price is involved.
        if (!t.eco.v6) {
            Net.teamAction(9, n);
            return;
        }
        String p = t.eco.renamePrice;
        // The dialog only appears for a positive price with a new, non-empty name. Otherwise the
        // paid action goes out directly with the same price string.
        if (price(p).signum() > 0 && !n.isEmpty() && !n.equals(t.name)) {
            ask("Новое название",
                "Вы уверены, что хотите переименовать команду в «" + n + "» за "
                    + coins(t.eco, p) + "?",
                "Переименовать", () -> Net.teamActionPaid(18, p, n));
        } else {
            Net.teamActionPaid(18, p, n);
        }
    }

}
