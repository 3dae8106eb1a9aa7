package su.fm.fineclaims.client;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

import su.fm.finelib.client.ScrollBars;

public class GuiClaims extends GuiScreen {

    /**
     * Static, so the zoom survives reopening the screen. The wheel keeps it in 4..16 in steps of
     * 2.
     */
    private static int radius = 12;

    private int tab;
    private int drawer = 0;
    private boolean drawerOpen;

    private int viewCx, viewCz;

    private int panelX, panelY, panelH;

    private final Set<Long> selected = new LinkedHashSet<>();
    private boolean dragging, dragMoved, dragCtrl;
    private int dragX0, dragZ0, dragX1, dragZ1;
    private final List<long[]> mineSelected = new ArrayList<>();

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

    private final List<Zone> zones = new ArrayList<>();
    private int mouseX, mouseY;
    private final List<String> tooltip = new ArrayList<>();

    private GuiTextField nameField, fakeField, renameField, valueField, tagField, penField, emojiField;
    private final List<GuiTextField> visibleFields = new ArrayList<>();
    private final Map<Integer, Integer> scroll = new HashMap<>();
    private int scrollMax, scrollPage = -1;
    private final ScrollBars bars = new ScrollBars(scroll);

    private int pressY;

    private int teamMax;
    private boolean flagChunks;
    private String editing;
    private boolean fakesChunks;
    private long fakesAsked;
    private Runnable askAction;
    private String emojiQuery;

    private int emojiGen = -1;
    private final List<Object[]> emojiRows = new ArrayList<>();

    private static final String DEBUG = System.getProperty("fineclaims.debug");
    private long debugAt;

    private StringBuilder debugHeads;

    private void drawEmoji(int x, int top, int w, int bottom) {
        TeamData t = Net.team;
        int y = top;
        chip("emoji-back", x + 6, y, 50, "Назад", 0xFF5AA8FF, () -> openDrawer(4));
        if (!t.tag.isEmpty()) field_146289_q.func_78276_b("§7Сейчас: §f[" + Emojis.text(field_146289_q, t.tag) + "§f]", x + 62, y + 1, 0xFFD8D8DE);
        y += 14;
        if (!Emojis.active()) {
            note(x, y, w, "§7Смайлы недоступны: нет мода Finemoji или сервер не прислал смайлы.", 0xFF8A8A96);
            return;
        }
        if (!t.eco.emoji()) {
            note(x, y, w, "§7Смайл в тег ставит глава команды с правом на это (статус).", 0xFF8A8A96);
            return;
        }
        textField("emoji-search", emojiField, x + 7, y);
        if (emojiField.func_146179_b().isEmpty() && !emojiField.func_146206_l()) field_146289_q.func_78276_b("§8поиск: имя или слово", x + 10, y + 2, 0xFF60606A);
        y += 15;
        if (t.eco.v6 && !t.eco.tagUnlocked() && price(t.eco.tagPrice).signum() > 0) y = note(x, y, w, "§eТег открывается один раз за " + coins(t.eco, t.eco.tagPrice) + ".", 0xFFFFC83D);

        String q = emojiField.func_146179_b().trim().toLowerCase(Locale.ROOT);
        List<Emojis.Entry> all = Emojis.all();
        // The row cache is keyed only on the query and the emoji count, so a width change alone
        // keeps the old column split.
        if (!q.equals(emojiQuery) || emojiGen != all.size()) {
            emojiQuery = q;
            emojiGen = all.size();
            emojiRows.clear();
            // Cells step 18 px. For example, w = 200 gives (200 - 14) / 18 = 10 columns, and never
            // fewer than 1.
            int cols = Math.max(1, (w - 14) / 18);
            List<Emojis.Entry> chosen = new ArrayList<>();
            if (q.isEmpty()) {
                Map<String, Emojis.Entry> byName = new HashMap<>();
                for (Emojis.Entry e : all) byName.put(e.name, e);
                // Recent names no longer in the list are skipped, and at most two rows of them are
                // shown.
                for (String r : Emojis.recent()) if (byName.containsKey(r) && chosen.size() < cols * 2) chosen.add(byName.get(r));
                rows(emojiRows, "Недавние", chosen, cols);
                // Headings are emitted whenever the category changes, so this expects all()
                // grouped by category. A category that appears twice gets two headings. The first
                // call has a null heading and adds nothing.
                String cat = null;
                chosen = new ArrayList<>();
                for (Emojis.Entry e : all) {
                    if (!e.category.equals(cat)) {
                        rows(emojiRows, cat, chosen, cols);
                        chosen = new ArrayList<>();
                        cat = e.category;
                    }
                    chosen.add(e);
                }
                rows(emojiRows, cat, chosen, cols);
            } else {
                for (Emojis.Entry e : all) if (e.words.contains(q)) chosen.add(e);
                rows(emojiRows, chosen.isEmpty() ? "Ничего не нашлось" : "Найдено: " + chosen.size(), chosen, cols);
            }
        }
        int listTop = y;
        scrolled(8, x + 2, listTop, w - 4, bottom - 24 - listTop, y0 -> {
            int yy = y0;
            for (Object[] row : emojiRows) {
                // Heading rows are 11 px and emoji rows 18 px. Off-screen rows are not drawn but
                // still add to the returned content height.
                int rh = row[0] instanceof String ? 11 : 18;
                if (yy + rh > listTop && yy < bottom - 24) {
                    if (row[0] instanceof String) {
                        field_146289_q.func_78276_b("§7" + row[0], x + 6, yy + 1, 0xFF8A8A96);
                    } else {
                        int cx = x + 6;
                        for (Object o : row) {
                            Emojis.Entry entry = (Emojis.Entry) o;
                            boolean hov = hover(cx, yy, 17, 17);
                            boolean on = (":" + entry.name + ":").equals(t.tag);
                            if (hov || on) Ui.rect(cx, yy, cx + 17, yy + 17, on ? 0x605AA8FF : 0x40FFFFFF);
                            Emojis.draw(entry.def, cx + 1, yy + 1, 15);
                            zone("emoji:" + entry.name, cx, yy, 17, 17, () -> tagSubmit(":" + entry.name + ":"));
                            if (hov) {
                                tooltip.add("§f:" + entry.name + ":");
                                // Assumes words starts with the name. That prefix is cut off so
                                // the tooltip lists only the extra words.
                                String words = entry.words.length() > entry.name.length() ? entry.words.substring(entry.name.length()).trim() : "";
                                if (!words.isEmpty()) tooltip.addAll(field_146289_q.func_78271_c("§7" + words, 200));
                                tooltip.add("§8" + entry.category);
                            }
                            cx += 18;
                        }
                    }
                }
                yy += rh;
            }
            return yy - y0;
        });
        message(x, bottom - 22, w, bottom);
    }

    private static void rows(List<Object[]> out, String heading, List<Emojis.Entry> list, int cols) {
        // && binds tighter than ||, so this skips a null heading, or an empty list unless the
        // heading starts with "Ничего", which keeps the not-found notice.
        if (heading == null || list.isEmpty() && !heading.startsWith("Ничего")) return;
        out.add(new Object[]{heading});
        // Slices the list into rows of cols entries, with the last row shorter. For example, 23
        // entries at 10 columns give rows of 10, 10 and 3.
        for (int i = 0; i < list.size(); i += cols) out.add(list.subList(i, Math.min(list.size(), i + cols)).toArray());
    }

    @Override
    protected void func_73869_a(char c, int key) {
        // While a prompt is pending, every key is swallowed, and Escape (LWJGL key 1) dismisses
        // it.
        if (askAction != null) {
            if (key == 1) askAction = null;
            return;
        }
        // A focused field takes every key. Escape unfocuses it instead of closing the screen, and
        // Enter (28 or numpad 156) submits it.
        for (GuiTextField f : visibleFields) {
            if (f.func_146206_l()) {
                if (key == 1) {
                    f.func_146195_b(false);
                    return;
                }
                if (key == 28 || key == 156) {
                    enter(f);
                    return;
                }
                f.func_146201_a(c, key);
                return;
            }
        }
        if (key == 1) {
            if (drawerOpen) closeDrawer();
            else close();
            return;
        }
        if (key == ClientSide.KEY.func_151463_i() || key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()) close();
    }

    private void enter(GuiTextField f) {
        if (f == nameField) {
            // Names shorter than 3 characters after trimming are not sent and stay in the field.
            if (nameField.func_146179_b().trim().length() >= 3) {
                Net.teamAction(1, nameField.func_146179_b().trim());
                nameField.func_146180_a("");
            }
        } else if (f == fakeField) {
            if (!fakeField.func_146179_b().trim().isEmpty()) {
                if (fakesChunks) {
                    // A copy of the list is sent, so later selection changes do not alter it.
                    Net.chunkFakes(1, fakeField.func_146179_b().trim(), new ArrayList<>(mineSelected));
                    fakesAsked = System.currentTimeMillis();
                } else Net.teamAction(11, fakeField.func_146179_b().trim());
                fakeField.func_146180_a("");
            }
        } else if (f == renameField) {
            renameSubmit();
        } else if (f == tagField) {
            // An empty tag is sent as "-".
            if (tagField.func_146179_b().trim().isEmpty()) Net.teamAction(17, "-");
            else tagSubmit(tagField.func_146179_b().trim());
        } else if (f == penField) {
            sendPen();
        } else if (f == valueField && editing != null) {
            for (FlagData.Entry e : Net.flags.entries) {
                if (e.name.equals(editing)) {
                    submitValue(e, flagTarget());
                    break;
                }
            }
        }
        // The field loses focus after Enter even when nothing was sent.
        f.func_146195_b(false);
    }

    @Override
    protected void func_73864_a(int x, int y, int button) {
        pressY = y;
        for (GuiTextField f : visibleFields) f.func_146192_a(x, y, button);
        // Zones added later lie on top, so they are tested first. The first hit consumes the click
        // even for non-left buttons, which then run nothing.
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (Ui.in(x, y, z.x, z.y, z.w, z.h)) {
                if (button == 0) z.action.run();
                return;
            }
        }
        // A pending prompt blocks the map, but zones above still receive clicks.
        if (askAction != null) return;
        if (inMap(x, y)) {
            int cx = chunkAtX(x), cz = chunkAtZ(y);
            if (button == 0) {
                dragging = true;
                dragMoved = false;
                // Ctrl is read at press time, not at release.
                dragCtrl = func_146271_m();
                dragX1 = dragX0 = cx;
                dragZ1 = dragZ0 = cz;
            } else if (button == 1) {
                selected.clear();
                editing = null;
            }
        }
    }

    @Override
    protected void func_146273_a(int x, int y, int button, long time) {
        if (button == 0 && bars.drag(y)) return;
        if (dragging && button == 0) {
            // The drag end is clamped to the visible window of viewCx ± radius and viewCz ±
            // radius.
            int nx = Math.max(viewCx - radius, Math.min(viewCx + radius, chunkAtX(x)));
            int nz = Math.max(viewCz - radius, Math.min(viewCz + radius, chunkAtZ(y)));
            // Once set, this stays true even if the pointer returns to the start chunk.
            if (nx != dragX0 || nz != dragZ0) dragMoved = true;
            dragX1 = nx;
            dragZ1 = nz;
        }
    }

    @Override
    protected void func_146286_b(int x, int y, int which) {
        super.func_146286_b(x, y, which);
        if (which == 0) bars.release();
        if (which == 0 && dragging) {
            dragging = false;
            long c = pack(dragX0, dragZ0);
            // A click without movement: Ctrl toggles the chunk, clicking the only selected chunk
            // clears it, and anything else replaces the selection.
            if (!dragMoved) {
                if (dragCtrl) {
                    if (!selected.remove(c)) selected.add(c);
                } else if (selected.size() == 1 && selected.contains(c)) selected.clear();
                else {
                    selected.clear();
                    selected.add(c);
                }
            } else {
                // A drag replaces the selection, or adds to it when Ctrl was held.
                if (!dragCtrl) selected.clear();
                selected.addAll(dragRect());
            }
            editing = null;
            // Open drawers refresh their data after every selection change. Chunk mode for flags
            // turns off when mineSelected ends up empty.
            if (drawerOpen && drawer == 1 && flagChunks) {
                sortSelection();
                if (mineSelected.isEmpty()) flagChunks = false;
                askFlags();
            }
            if (drawerOpen && drawer == 5) askStaff();
            if (drawerOpen && drawer == 3 && Net.team.v3) {
                sortSelection();
                fakesChunks = !mineSelected.isEmpty();
                askChunkFakes();
            }
        }
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0 || askAction != null) return;
        if (inMap(mouseX, mouseY)) {
            // A wheel-up event zooms in. For example, 12 becomes 10, and at 4 the value stays put,
            // so nothing is rebuilt.
            int next = Math.max(4, Math.min(16, radius + (wheel > 0 ? -2 : 2)));
            if (next != radius) {
                radius = next;
                layout();
                buildTerrain();
                request();
            }
            return;
        }
        // The team list keeps its own scroll under key 900, moves 12 px per notch, and is bounded
        // by teamMax.
        if (tab == 1 && Ui.in(mouseX, mouseY, panelX, panelY, 150, panelH) && !(drawerOpen && overDrawer(mouseX, mouseY))) {
            int s = scroll.getOrDefault(900, 0) + (wheel > 0 ? -12 : 12);
            scroll.put(900, Math.max(0, Math.min(teamMax, s)));
            return;
        }
        if (scrollPage >= 0 && drawerOpen) {
            // Drawer pages scroll 24 px per notch within 0..scrollMax.
            int s = scroll.getOrDefault(scrollPage, 0) + (wheel > 0 ? -24 : 24);
            scroll.put(scrollPage, Math.max(0, Math.min(scrollMax, s)));
        }
    }

    // Runs one command from the debug command file, then deletes the file.
    private void debugCommands() {
        File file = new File(DEBUG + ".cmd");
        if (!file.isFile()) return;
        try {
            String[] cmd = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().split("\\s+");
            // The file is deleted before the command runs, so a failing command is not retried on
            // the next call.
            file.delete();
            if (cmd[0].equals("eco")) {
                Net.ecoBuy(cmd[1].equals("donate"), Integer.parseInt(cmd[2]), cmd[3]);
                return;
            }
            if (cmd[0].equals("paid")) {
                Net.teamActionPaid(cmd[1].equals("rename") ? 18 : 19, cmd[2], String.join(" ", Arrays.copyOfRange(cmd, 3, cmd.length)));
                return;
            }
            if (cmd[0].equals("scale")) field_146297_k.field_71474_y.field_74335_Z = Integer.parseInt(cmd[1]);
            else if (cmd[0].equals("size")) {
                int w = Integer.parseInt(cmd[1]), h = Integer.parseInt(cmd[2]);
                Display.setDisplayMode(new DisplayMode(w, h));
                Method resize = null;
                // Tries both method names and uses the first that exists. If neither exists, only
                // the display mode changes.
                for (String name : new String[]{"func_71370_a", "resize"}) {
                    try {
                        resize = Minecraft.class.getDeclaredMethod(name, int.class, int.class);
                        break;
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (resize != null) {
                    resize.setAccessible(true);
                    resize.invoke(field_146297_k, w, h);
                }
            }
            // Rebuilds the screen at the current scaled size. This runs for every command except
            // eco and paid, including unknown ones.
            ScaledResolution sr = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d);
            func_146280_a(field_146297_k, sr.func_78326_a(), sr.func_78328_b());
        } catch (Exception e) {
            file.delete();
        }
    }

}
