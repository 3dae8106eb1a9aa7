package su.fm.fineclaims.client;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

public class GuiClaims extends GuiScreen {

    private final List<long[]> mineSelected = new ArrayList<>();

    private int mouseX, mouseY;
    private final List<String> tooltip = new ArrayList<>();

    private GuiTextField valueField;            // редактор значения флага
    private GuiTextField setFilterField;        // поиск в наборах флагов

    // флаги
    private boolean flagChunks;               // false — «весь приват», true — выделенные чанки
    private String editing;                   // имя флага с открытым редактором значения
    private String expanded;                  // имя флага с развёрнутой строкой «описание/группа»
    private long flagsAsked;

    private void drawFlags(int x, int top, int w, int bottom) {
        FlagData f = Net.flags;
        int ty = top;

        boolean hasChunks = !mineSelected.isEmpty();

        // сегментированный переключатель цели
        int half = (w - 14) / 2;
        segment("scope-team", x + 6, ty, half, "Весь приват", !flagChunks, () -> {
            flagChunks = false;
            // Switching scope changes the target, so an open value editor is closed and the flags
            // are requested again.
            editing = null;
            askFlags();
        });
        if (hasChunks) {
            segment("scope-chunks", x + 8 + half, ty, half, "Чанки (" + mineSelected.size() + ")", flagChunks, () -> {
                flagChunks = true;
                editing = null;
                askFlags();
            });
        } else {
            // Without selected chunks the second half is drawn greyed and gets no zone, so it
            // cannot be clicked.
            Ui.rect(x + 8 + half, ty, x + 8 + half + half, ty + 12, -15198178);
            field_146289_q.func_78276_b("Чанки", x + 8 + half + (half - field_146289_q.func_78256_a("Чанки")) / 2, ty + 2, -10461078);
            if (hover(x + 8 + half, ty, half, 12)) {
                tooltip.add("Выделите на карте свои чанки, чтобы задать флаги только им");
            }
        }
        ty += 15;

        String note = flagChunks
                ? "§7Флаги выделенных чанков переопределяют приват. Серым - значение привата."
                : "§7Флаги действуют во всём привате" + (Net.data.party() ? " команды." : ".");
        for (Object line : field_146289_q.func_78271_c(note, w - 12)) {
            field_146289_q.func_78276_b((String) line, x + 6, ty, MUTED);
            ty += 9;
        }
        ty += 2;

        // до свежего ответа сервера показываем загрузчик и время от времени переспрашиваем
        if (f.receivedAt == 0 || f.receivedAt < flagsAsked) {
            field_146289_q.func_78276_b("...", x + 6, ty, MUTED);
            if (System.currentTimeMillis() - flagsAsked > 3000) {
                askFlags();
            }
            return;
        }
        if (f.entries.isEmpty()) {
            String why = !Net.data.canFlags() && !Net.data.bypass()
                    ? "Флаги меняет глава команды (он может разрешить это участникам в настройках)."
                    : "Нет флагов, на которые у вас есть право (права на флаги WorldGuard - по рангу).";
            for (Object line : field_146289_q.func_78271_c(why, w - 12)) {
                field_146289_q.func_78276_b((String) line, x + 6, ty, MUTED);
                ty += 10;
            }
            return;
        }

        // сначала доступные редактору
        List<FlagData.Entry> entries = new ArrayList<>(f.entries);
        // List.sort is stable, so editable flags move to the top and keep the server's order
        // within each group.
        entries.sort((a, b) -> Boolean.compare(b.editable, a.editable));

        // The callback returns the total height of all rows, measured from y0.
        scrolled(1, x + 2, ty, w - 4, bottom - ty, y0 -> {
            int yy = y0;
            for (FlagData.Entry e : entries) {
                yy = flagRow(e, f, x + 4, yy, w - 10);
            }
            return yy - y0;
        });
    }

    private void segment(String name, int x, int y, int w, String text, boolean on, Runnable action) {
        boolean hov = hover(x, y, w, 12);
        Ui.rect(x, y, x + w, y + 12, on ? -13809045 : hov ? -14273985 : -14935006);
        if (on) {
            Ui.rect(x, y + 11, x + w, y + 12, -10835713);
        }
        String t = Ui.trim(field_146289_q, text, w - 4);
        field_146289_q.func_78276_b(t, x + (w - field_146289_q.func_78256_a(t)) / 2, y + 2,
                on ? -1 : MUTED);
        zone(name, x, y, w, 12, action);
    }

    private static final int GREEN = -8396640;
    private static final int RED = -30086;
    private static final int MUTED = -7697770;

    private List<long[]> flagTarget() {
        // A copy is taken, so the target captured by the row callbacks does not follow later
        // changes to the selection. In the whole-claim scope the target is an empty list.
        return flagChunks ? new ArrayList<>(mineSelected) : new ArrayList<>();
    }

    /**
     * Одна строка флага.
     *
     * @return y следующей строки
     */
    private int flagRow(FlagData.Entry e, FlagData f, int x, int y, int w) {
        boolean editable = e.editable;
        int rowH = 12;
        boolean hov = hover(x, y, w, rowH);

        if (hov || e.name.equals(expanded)) {
            Ui.rect(x, y, x + w, y + rowH, 0x20FFFFFF);
        }

        // унаследовано — значение привата, когда в чанке флаг не задан
        String shown = e.value != null ? e.value : null;
        // An inherited value is shown only in the chunk scope (scope 1), and only when the chunk
        // sets no value of its own.
        boolean inherited = shown == null && e.inherited != null && f.scope == 1;

        // название + состояние
        int controlW = e.type != 0 && e.type != 1 ? 62 : 54;
        String label = flagLabel(e.name);
        int labelColor = !editable ? -10461078 : e.value != null ? -1 : -2565922;
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, label, w - controlW - 6),
                x + 2, y + 2, labelColor);

        // по названию — раскрывает описание и группу; наведение показывает подсказку
        String name = e.name;
        zone("flag:" + name, x, y, w - controlW - 2, rowH,
                () -> {
                    // Opening the details row closes any value editor, and clicking the same name
                    // again collapses it.
                    expanded = name.equals(expanded) ? null : name;
                    editing = null;
                });
        // The tooltip appears only over the label area, not over the controls to its right.
        if (hov && Ui.in(mouseX, mouseY, x, y, w - controlW - 2, rowH)) {
            tooltip.add("§f" + label + " §8(" + e.name + ")");
            String desc = flagDescription(e.name);
            if (desc != null) {
                tooltip.addAll(field_146289_q.func_78271_c("§7" + desc, 220));
            }
            if (!editable) {
                tooltip.add("§cНет права менять");
            }
        }

        int cx = x + w - controlW;
        List<long[]> target = flagTarget();

        switch (e.type) {
            case 0:
            case 1: {
                // три кнопки: значения нет / да / нет
                String yes = e.type == 0 ? "allow" : "true";
                String no = e.type == 0 ? "deny" : "false";
                // A mixed value becomes "?", which matches none of the three buttons, so none of
                // them is lit.
                String cur = e.mixed ? "?" : shown;

                tri("f0:" + name, cx, y + 1, 16, "-", cur == null, inherited ? -10461078 : MUTED, editable,
                        () -> Net.setFlag(target, name, 0, ""));
                tri("f1:" + name, cx + 18, y + 1, 18, "да", yes.equals(cur), GREEN, editable,
                        () -> Net.setFlag(target, name, 1, yes));
                tri("f2:" + name, cx + 38, y + 1, 16, "нет", no.equals(cur), RED, editable,
                        () -> Net.setFlag(target, name, 1, no));
                if (inherited && hover(cx, y + 1, 16, 10)) {
                    tooltip.add("§7Не задан в чанке: действует значение привата «"
                            + (yes.equals(e.inherited) ? "да" : no.equals(e.inherited) ? "нет" : e.inherited) + "»");
                }

                // подсветка пункта с унаследованным значением
                if (inherited) {
                    // The underline goes under the "да" or "нет" button that matches the inherited
                    // value. Any other inherited value gives -1 and draws nothing.
                    int ix = yes.equals(e.inherited) ? cx + 18 : no.equals(e.inherited) ? cx + 38 : -1;
                    if (ix >= 0) {
                        Ui.rect(ix, y + 10, ix + (ix == cx + 18 ? 18 : 16), y + 11, -9408384);
                    }
                }
                break;
            }
            case 5: {
                String text = e.mixed ? "разные" : shown != null ? shown : inherited ? "§8" + e.inherited : "-";
                valueBox("fv:" + name, cx, y + 1, controlW, text, editable, () -> {
                    // Each click moves to the next allowed value. First an exact upper-case match
                    // is tried, then a case-insensitive scan, where the last match wins. With no
                    // value, or no match, i stays -1, so the first value is chosen.
                    int i = shown == null ? -1 : e.values.indexOf(shown.toUpperCase(Locale.ROOT));
                    if (i < 0) {
                        for (int j = 0; j < e.values.size(); j++) {
                            if (e.values.get(j).equalsIgnoreCase(shown == null ? "" : shown)) {
                                i = j;
                            }
                        }
                    }
                    // After the last value the flag is cleared. For values [A, B] with current B,
                    // i + 1 = 2 is not below 2, so action 0 is sent.
                    if (i + 1 >= e.values.size()) {
                        Net.setFlag(target, name, 0, "");
                    } else {
                        Net.setFlag(target, name, 1, e.values.get(i + 1).toLowerCase(Locale.ROOT));
                    }
                });
                break;
            }
            case 8: {
                // The chips always register their zones, so the editable check happens at click
                // time.
                chip("fhere:" + name, cx, y + 1, 34, "здесь", -10835713, () -> {
                    if (editable) {
                        Net.setFlag(target, name, 1, "here");
                    }
                });
                chipIcon("fclr:" + name, cx + 36, y + 1, 14, Ui.CROSS, RED, () -> {
                    if (editable) {
                        Net.setFlag(target, name, 0, "");
                    }
                });
                if (hover(cx, y + 1, 50, 10)) {
                    tooltip.add(shown == null ? "§7Не задано" : "§f" + shown);
                }
                break;
            }
            case 9: {
                // только показ значения
                field_146289_q.func_78276_b(Ui.trim(field_146289_q, shown == null ? "-" : shown, controlW),
                        cx, y + 2, -10461078);
                break;
            }
            default: {
                String text = e.mixed ? "разные" : shown != null ? shown : inherited ? "§8" + e.inherited : "-";
                valueBox("fv:" + name, cx, y + 1, controlW, text, editable, () -> {
                    editing = name.equals(editing) ? null : name;
                    expanded = null;
                    if (editing != null) {
                        // Newlines are shown as the two characters \n so the whole value fits on
                        // one line. Type 6 uses the filter field instead, so this field is not
                        // focused for it.
                        valueField.func_146180_a(shown == null ? "" : shown.replace("\n", "\\n"));
                        valueField.func_146195_b(e.type != 6);
                        setFilterField.func_146180_a("");
                    }
                });
                if (hover(cx, y + 1, controlW, 10) && shown != null) {
                    tooltip.addAll(field_146289_q.func_78271_c("§f" + shown, 220));
                }
                break;
            }
        }

        y += rowH;

        // The editor opens only for editable flags, even when editing names this row.
        if (name.equals(editing) && editable) {
            y = editor(e, x, y, w, target);
        }
        if (name.equals(expanded)) {
            y = details(e, f, x, y, w, target);
        }
        return y;
    }

    /** Кнопка одного состояния флага: выбранная — на цветной заливке, остальные — бледный текст. */
    private void tri(String zoneName, int x, int y, int w, String text, boolean on, int color, boolean enabled, Runnable action) {
        // A disabled button gets no hover colour and no zone, so it cannot be clicked.
        boolean hov = enabled && hover(x, y, w, 10);
        Ui.rect(x, y, x + w, y + 10, on ? Ui.alpha(color, 0.55F) : hov ? 0x40FFFFFF : 0x30000000);
        if (on) {
            Ui.frame(x, y, x + w, y + 10, color);
        }
        int tw = field_146289_q.func_78256_a(text);
        field_146289_q.func_78276_b(text, x + (w - tw) / 2, y + 1, on ? -1 : enabled ? MUTED : -10461078);
        if (enabled) {
            zone(zoneName, x, y, w, 10, action);
        }
    }

    private void valueBox(String zoneName, int x, int y, int w, String text, boolean enabled, Runnable action) {
        boolean hov = enabled && hover(x, y, w, 10);
        Ui.rect(x, y, x + w, y + 10, hov ? -14011326 : -15329765);
        Ui.frame(x, y, x + w, y + 10, enabled ? -12961208 : -14277074);
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, text, w - 4), x + 2, y + 1,
                enabled ? -2565922 : -10461078);
        if (enabled) {
            zone(zoneName, x, y, w, 10, action);
        }
    }

    private int editor(FlagData.Entry e, int x, int y, int w, List<long[]> target) {
        String name = e.name;
        if (e.type == 6) {
            // переключаемый набор значений
            Set<String> chosen = new HashSet<>();
            if (e.value != null) {
                for (String s : e.value.split(",")) {
                    chosen.add(s.trim().toUpperCase(Locale.ROOT));
                }
            }

            textField("setfilter", setFilterField, x + 4, y + 1);
            y += 15;

            String filter = setFilterField.func_146179_b().trim().toUpperCase(Locale.ROOT);
            int shown = 0;
            for (String v : e.values) {
                // The filter is upper-cased and matched as a substring of each value as stored. At
                // most 60 matches are listed, and the rest are skipped.
                if (!filter.isEmpty() && !v.contains(filter) || shown >= 60) {
                    continue;
                }
                shown++;
                boolean on = chosen.contains(v.toUpperCase(Locale.ROOT));
                checkbox("set:" + name + ":" + v, x + 6, y, w - 8, v.toLowerCase(Locale.ROOT), on, true, () -> {
                    // Each click works on a fresh copy, so chosen stays unchanged during this
                    // frame. The insertion order of the copy sets the order of the joined list.
                    Set<String> next = new LinkedHashSet<>(chosen);
                    if (!next.remove(v.toUpperCase(Locale.ROOT))) {
                        next.add(v.toUpperCase(Locale.ROOT));
                    }
                    // Removing the last item clears the flag instead of sending an empty list.
                    if (next.isEmpty()) {
                        Net.setFlag(target, name, 0, "");
                    } else {
                        // The chosen values are sent as one lower-case, comma-separated string,
                        // for example "a,b".
                        Net.setFlag(target, name, 1, String.join(",", next).toLowerCase(Locale.ROOT));
                    }
                });
                y += 10;
            }
            return y + 3;
        }

        textField("value", valueField, x + 4, y + 1);
        y += 15;

        String hint = e.type == 3 ? "целое число"
                : e.type == 4 ? "число"
                : e.type == 7 ? "через запятую"
                : "текст, цвета через &, перенос \\n";
        field_146289_q.func_78276_b("§8" + hint, x + 4, y + 1, -10461078);
        chip("fok:" + name, x + w - 50, y, 24, "OK", GREEN, () -> submitValue(e, target));
        chip("fdel:" + name, x + w - 24, y, 22, "сброс", RED, () -> {
            Net.setFlag(target, name, 0, "");
            editing = null;
        });
        return y + 13;
    }

    private void submitValue(FlagData.Entry e, List<long[]> target) {
        String v = valueField.func_146179_b();
        // Input that is only whitespace clears the flag. Any other input is sent as typed, without
        // trimming.
        if (v.trim().isEmpty()) {
            Net.setFlag(target, e.name, 0, "");
        } else {
            Net.setFlag(target, e.name, 1, v);
        }
        editing = null;
        // Focus is dropped, so keystrokes no longer go to the closed editor.
        valueField.func_146195_b(false);
    }

    private int details(FlagData.Entry e, FlagData f, int x, int y, int w, List<long[]> target) {
        Ui.rect(x, y, x + w, y + 1, 0x30FFFFFF);
        y += 3;

        String desc = flagDescription(e.name);
        for (Object line : field_146289_q.func_78271_c("§7" + (desc == null ? "Флаг WorldGuard " + e.name : desc), w - 6)) {
            field_146289_q.func_78276_b((String) line, x + 3, y, MUTED);
            y += 9;
        }
        if (f.scope == 1) {
            field_146289_q.func_78276_b("§8В привате: " + (e.inherited == null ? "не задан" : e.inherited), x + 3, y, -10461078);
            y += 10;
        }
        if (e.hasGroup && e.editable) {
            String g = e.group.isEmpty() ? "по умолчанию (" + groupName(e.defaultGroup) + ")" : groupName(e.group);
            field_146289_q.func_78276_b("§7Кому:", x + 3, y + 1, MUTED);
            valueBox("group:" + e.name, x + 34, y, w - 38, g, true, () -> {
                // An empty (default) group is not in GROUPS, so indexOf returns -1 and (−1 + 1) %
                // n picks the first group. After the last group the cycle wraps back to the first.
                int i = Arrays.asList(FlagData.GROUPS).indexOf(e.group);
                String next = FlagData.GROUPS[(i + 1) % FlagData.GROUPS.length];
                // Action 2 is used only for the group, while 1 sets a value and 0 with "" resets
                // one.
                Net.setFlag(target, e.name, 2, next);
            });
            if (hover(x + 34, y, w - 38, 10)) {
                tooltip.add("§7На кого действует значение флага (как -g в /rg flag)");
            }
            y += 12;
        }
        return y + 2;
    }

    private static String groupName(String g) {
        switch (g) {
            case "all":
                return "всем";
            case "members":
                return "участникам";
            case "owners":
                return "главе";
            case "non_members":
                return "не участникам";
            case "non_owners":
                return "всем, кроме главы";
            case "none":
                return "никому";
            default:
                return g;
        }
    }

}
