/*
 * Client screen for the daily reward panel. It shows a row of day cards, a horizontal reel of
 * possible rewards, and buttons to spin, toggle autopickup and close. Optional section tabs can
 * take over the panel body. Data arrives through status(StatusMessage), which builds the reel only
 * until a spin begins. From there, tick, key and click handlers move the screen from ready to
 * spinning to finished, and finishing or closing mid-spin sends one claim through ClientDaily.
 * Each drawn frame records the hit boxes (tabs, toggle, buttons) that the click handler reads
 * back, so clicks match what was last drawn.
 */
package ru.lorlano.dailyrewards.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;

import ru.lorlano.dailyrewards.api.RewardsSections;
import ru.lorlano.dailyrewards.client.ClientDaily;
import ru.lorlano.dailyrewards.client.key.KeyBindings;
import ru.lorlano.dailyrewards.client.util.RewardUtilsClient;
import ru.lorlano.dailyrewards.network.StatusMessage;

/**
 * Daily reward window: a track of days plus a spinning reel of possible rewards.
 * Space or Enter spins the reel, or skips straight to the result while it spins.
 */
public class GuiDaily extends GuiScreen {
    /**
     * The winner sits at index 44, so a spin from the resting cell 5 passes 39 cells before it
     * lands.
     */
    private static final int CELLS = 52;   // reel cells
    private static final int WIN = 44;     // winning cell index
    private static final int REST = 5;     // cell under the marker before the spin
    private static final int CELL = 38;    // reel cell width
    /**
     * Panel height without section extras; the daily content is pushed down by half of any extra
     * height, see lift in rendering.
     */
    private static final int BASE_H = 184;

    /** Window height, including the extra height requested by sections. */
    public static int panelHeight() {
        return BASE_H + RewardsSections.extraHeight();
    }
    /**
     * The spin lasts 5.2 seconds, and the fade-in and slide-in after opening take 220 ms.
     */
    private static final long SPIN_MS = 5200;
    private static final long FADE_MS = 220;
    /**
     * Colors are plain 0xRRGGBB values; argb adds the alpha byte at draw time.
     */
    private static final int PANEL = 0x141821;
    private static final int BORDER = 0x2C3444;
    private static final int ACCENT = 0xFFB030;
    private static final int DONE = 0x5AC85A;
    private static final int MARKER = 0xFFC040;
    private static final int BUTTON_H = 16;

    /**
     * Latest server status, or null until one arrives; the daily view reads everything from it.
     */
    private StatusMessage status;
    /** Start spinning by itself shortly after opening. */
    private final boolean autoSpin;

    /**
     * reel and colors are parallel lists of CELLS entries, cleared and filled together in
     * status(); a reel entry is null on cells with nothing to show.
     */
    private final List<ItemStack> reel = new ArrayList<ItemStack>();
    private final List<Integer> colors = new ArrayList<Integer>();
    private final Random random = new Random();
    /**
     * The roll at index 0, which status() always places on the winning cell; rewardColor is that
     * cell's tint.
     */
    private ItemStack reward;
    private int rewardColor = 0xA8ADB8;
    /**
     * Reel position in pixels that ends up under the marker when the spin is over.
     */
    private float stopAt;
    private final long openedAt;
    /**
     * -1 until the spin starts; with finished it gives three states: ready (-1), spinning (set,
     * not finished) and finished.
     */
    private long startedAt = -1;
    private boolean finished;
    /**
     * Guards ClientDaily.claim so the claim goes out at most once per screen, whether the spin
     * ends or the screen closes mid-spin.
     */
    private boolean claimed;
    /**
     * Cell last seen under the marker; -1 means no frame yet, so the first frame records it
     * without a click.
     */
    private int lastCell = -1;
    private long lastClick;
    private long lastAsk;         // throttle for status re-requests
    /**
     * Hit boxes written while drawing and read by the click handler, so they always hold what the
     * last frame drew.
     */
    private int getX, getW, closeX, closeW, buttonsY, toggleX0, toggleX1, toggleY0, toggleY1;
    /** Active section (tab); null shows the daily reward itself. */
    private RewardsSections.Section section;
    /** Id of the last opened section. */
    public static String lastSection = "daily";
    /**
     * One {left, right, index} entry per drawn tab; index points into tabSections, the tab list of
     * that same frame.
     */
    private final java.util.List<int[]> tabHits = new java.util.ArrayList<int[]>();
    private java.util.List<RewardsSections.Section> tabSections = new java.util.ArrayList<RewardsSections.Section>();

    public GuiDaily(boolean autoSpin) {
        // Opens on the daily view with no section argument.
        this(autoSpin, "daily", null);
    }

    public GuiDaily(boolean autoSpin, String sectionId, String arg) {
        this.autoSpin = autoSpin;
        // Anchors the fade-in, the slide-in and the 700 ms auto-spin delay.
        this.openedAt = Minecraft.func_71386_F();
        status(ClientDaily.last); // instant render from the cache (may be null)
        // With autoSpin the requested section is ignored so the daily reel can spin; a missing or
        // invisible section also falls back to the daily view.
        RewardsSections.Section s = autoSpin || sectionId == null ? null : RewardsSections.get(sectionId);
        if (s != null && s.visible()) {
            this.section = s;
            lastSection = s.id;
            s.open(arg);
        }
    }

    /** Switches the active tab (null = daily); teardown first: stop the reel, close the old section. */
    private void switchTo(RewardsSections.Section s) {
        // Reselecting the active tab does nothing: no sound, no close and reopen.
        if (s == section) return;
        // Leaving a section closes it before the next one opens; leaving the daily view mid-spin
        // ends the spin at once, which also sends the claim.
        if (section != null) section.close();
        else if (spinning()) finish();
        section = s;
        lastSection = s == null ? "daily" : s.id;
        if (s != null) s.open(null);
        this.field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation("gui.button.press"), 1.0F));
    }

    /** Lays out the nav bar; returns the x where the action title continues. */
    private int drawTabs(int x, int y, java.util.List<RewardsSections.Section> tabs,
                         int mouseX, int mouseY, float fade) {
        // Rebuilt from scratch each frame so tabs that are no longer listed can't be clicked.
        this.tabHits.clear();
        this.tabSections = tabs;
        for (int i = 0; i < tabs.size(); i++) {
            RewardsSections.Section s = tabs.get(i);
            // A null entry stands for the daily reward tab.
            String label = s == null ? "Награда дня" : s.title();
            int w = this.field_146289_q.func_78256_a(label);
            boolean active = s == this.section;
            // Hover box pads the label by 3 px on each side and spans 4 px above to 12 px below
            // its top; the click handler tests the same vertical band.
            boolean over = mouseX >= x - 3 && mouseX < x + w + 3 && mouseY >= y - 4 && mouseY < y + 12;
            int ac = s == null ? ACCENT : s.accent;
            this.field_146289_q.func_78261_a(label, x, y, argb(active ? ac : (over ? 0xFFFFFF : 0x8A93A6), fade));
            if (active) Gui.func_73734_a(x, y + 10, x + w, y + 11, argb(ac, fade));
            this.tabHits.add(new int[]{x - 3, x + w + 3, i});
            // Tabs sit 12 px apart; the returned x includes the gap after the last tab.
            x += w + 12;
        }
        return x;
    }

    // Pixel-art gift icon, one tint, 8px tall.
    static final String[] GIFT = {
            "..##.##..",
            ".#..#..#.",
            "#########",
            "####.####",
            ".###.###.",
            ".###.###.",
            ".###.###.",
            ".#######."};

    /** Rows of '#' -> solid runs, one fill per run. */
    static void glyph(String[] rows, int x, int y, int color) {
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            int run = -1;
            // The loop runs one step past the row end, where on is false, so a run touching the
            // last column is still flushed. For example, "..##.##.." gives fills over columns 2-3
            // and 5-6.
            for (int c = 0; c <= row.length(); c++) {
                boolean on = c < row.length() && row.charAt(c) == '#';
                if (on && run < 0) {
                    run = c;
                } else if (!on && run >= 0) {
                    Gui.func_73734_a(x + run, y + r, x + c, y + r + 1, color);
                    run = -1;
                }
            }
        }
    }

    /** Feeds fresh data; the reel is only rebuilt before the spin starts, so the animation never restarts. */
    public void status(StatusMessage m) {
        // Stored even after the spin starts, so the countdown and history keep updating while the
        // reel stays fixed.
        this.status = m;
        if (m != null && startedAt < 0) {
            reel.clear();
            colors.clear();
            reward = null;
            int n = m.rolls.size();
            // Today's recorded reward, used only when there are no rolls.
            ItemStack today = m.history.get(m.day);
            for (int i = 0; i < CELLS; i++) {
                if (n == 0) {
                    // Nothing to roll: only today's recorded reward sits on the winning cell.
                    reel.add(i == WIN ? today : null);
                    colors.add(0x3A4152);
                    continue;
                }
                // Index 0 always lands on the winning cell, and every other cell draws uniformly
                // from 1..n-1. With n = 4 the fillers are rolls 1, 2 or 3; with a single roll
                // every cell shows it.
                int pick = i == WIN ? 0 : (n > 1 ? 1 + random.nextInt(n - 1) : 0);
                reel.add(m.rolls.get(pick));
                // A roll without a matching rarity entry gets the grey fallback through
                // color(null).
                colors.add(color(pick < m.rarities.size() ? m.rarities.get(pick) : null));
            }
            // reward stays null when there are no rolls, so the finished state shows no fresh
            // result.
            if (n > 0) {
                reward = m.rolls.get(0);
                rewardColor = colors.get(WIN);
            }
            // Stop on the middle of the winning cell, with a little jitter inside it.
            stopAt = (WIN * CELL + CELL / 2f) + (random.nextFloat() - 0.5F) * CELL * 0.7F;
        }
    }

    /**
     * Maps a rarity name to 0xRRGGBB. A null or unknown name makes valueOf throw; that is caught
     * here and falls back to the same grey as COMMON.
     */
    private static int color(String rarityName) {
        RewardUtilsClient.Rarity r;
        try {
            r = RewardUtilsClient.Rarity.valueOf(rarityName);
        } catch (RuntimeException e) {
            return 0xA8ADB8;
        }
        if (r == RewardUtilsClient.Rarity.COMMON) {
            return 0xA8ADB8;
        }
        Color c = r.getColor();
        // Masks each channel of the rarity Color to one byte and packs them as 0xRRGGBB.
        return ((c.getRed() & 0xFF) << 16) | ((c.getGreen() & 0xFF) << 8) | (c.getBlue() & 0xFF);
    }

    private boolean waiting() {
        // True when a status is present and lists at least one roll, meaning there is something to
        // spin for.
        return status != null && !status.rolls.isEmpty();
    }

    private boolean spinning() {
        return startedAt >= 0 && !finished;
    }

    private boolean ready() {
        // Something to roll and the spin has not started yet.
        return waiting() && startedAt < 0;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /**
     * Fraction of the spin done, clamped to 0..1. Before the start it is 0 when there is something
     * to roll, keeping the reel at rest, and 1 otherwise, so an empty reel is drawn at its stop
     * point.
     */
    private float progress(long now) {
        if (finished) return 1F;
        if (startedAt < 0) return waiting() ? 0F : 1F;
        return Math.max(0F, Math.min(1F, (now - startedAt) / (float) SPIN_MS));
    }

    private static float ease(float t) {
        // 1 - (1 - t)^5: at t = 0.5 this gives 0.96875, so the reel covers about 97% of its
        // distance in the first half of the spin.
        float u = 1F - t;
        return 1F - u * u * u * u * u; // fast launch, long soft landing
    }

    private void start() {
        // Only leaves the ready state; calls during or after a spin are ignored.
        if (ready()) {
            startedAt = Minecraft.func_71386_F();
        }
    }

    @Override
    public void func_73876_c() {
        long now = Minecraft.func_71386_F();
        // The open section is ticked; the daily logic below still runs so a finished spin and the
        // countdown stay current.
        if (section != null) section.tick();
        // Auto spin only on the daily view, and only 700 ms after opening.
        if (section == null && autoSpin && ready() && now - openedAt > 700) {
            start(); // auto spin: start right after the slide-in settles
        }
        // Ends the spin by time even when no key or click arrives; finish() is idempotent, so the
        // handlers can call it too.
        if (spinning() && now - startedAt >= SPIN_MS) {
            finish();
        }
        // Countdown over with nothing to roll: ask the server again, throttled.
        if (status != null && !waiting() && left(now) <= 0 && now - lastAsk > 3000) {
            lastAsk = now;
            ClientDaily.request();
        }
    }

    /** Countdown anchored to the client's receive time, not the server snapshot age. */
    private long left(long now) {
        // Without a status it returns a positive value, so tick never re-requests before the first
        // message. For example, msToNext 60000 received 15000 ms ago leaves 45000.
        return status == null ? 1 : status.msToNext - (now - ClientDaily.receivedAt);
    }

    private void finish() {
        // finished is set first, so the claim and the level-up sound happen once.
        if (!finished) {
            finished = true;
            claim();
            this.field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation("random.levelup"), 1.0F));
        }
    }

    private void claim() {
        if (!claimed) {
            claimed = true;
            ClientDaily.claim();
        }
    }

    @Override
    public void func_146281_b() {
        if (spinning()) {
            claim(); // closed mid-spin: never lose the reward
        }
        // A section open at close time gets its teardown too.
        if (section != null) section.close();
    }

    /** Forwards mouse wheel events to the active section. */
    @Override
    public void func_146274_d() {
        super.func_146274_d();
        // The raw wheel delta; zero means this event carried no scrolling.
        int d = org.lwjgl.input.Mouse.getEventDWheel();
        if (d != 0 && section != null) {
            // Converts raw mouse pixels to GUI coordinates; y is flipped because the raw event y
            // counts up from the window bottom.
            int mx = org.lwjgl.input.Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
            int my = this.field_146295_m - org.lwjgl.input.Mouse.getEventY() * this.field_146295_m / this.field_146297_k.field_71440_d - 1;
            // The section receives {delta, x, y} in GUI coordinates.
            section.wheel(new int[]{d, mx, my});
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partial) {
        long now = Minecraft.func_71386_F();
        // Ramps from 0 to 1 over FADE_MS after opening and drives overlay alpha, panel alpha and
        // the slide-in.
        float fade = Math.min(1F, (now - openedAt) / (float) FADE_MS);

        // Muted overlay behind the window (kept light - the world stays visible)
        func_73733_a(0, 0, field_146294_l, field_146295_m, argb(0x05070C, 0.55F * fade), argb(0x05070C, 0.75F * fade));

        // Nine cells (342 px) when the screen allows; on narrow screens window = width - 48, so
        // the panel ends 12 px from each edge.
        int window = Math.min(CELL * 9, field_146294_l - 48);
        int panelW = window + 24;
        int trackH = CELL + 14;
        int panelH = panelHeight();
        // Half the extra section height, which centers the daily content in a taller panel.
        int lift = (panelH - BASE_H) / 2;
        int px = (field_146294_l - panelW) / 2;
        // The panel starts 12 px lower and eases up as fade reaches 1; the click handler assumes
        // the settled position.
        int py = (field_146295_m - panelH) / 2 - 8 + Math.round((1F - ease(fade)) * 12);

        Gui.func_73734_a(px, py, px + panelW, py + panelH, argb(PANEL, 0.96F * fade));
        outline(px, py, panelW, panelH, argb(BORDER, fade));
        java.util.List<RewardsSections.Section> tabs = RewardsSections.tabs();
        // A section can vanish from the tab list while open; it is closed and the view falls back
        // to daily.
        if (section != null && !tabs.contains(section)) { // section no longer listed
            section.close();
            section = null;
        }
        // Top strip in the active tab's accent.
        Gui.func_73734_a(px, py, px + panelW, py + 2,
                argb(section == null ? ACCENT : section.accent, fade));
        glyph(GIFT, px + 10, py + 9, argb(ACCENT, fade));
        int headerX;
        if (tabs.size() <= 1) {
            // One tab: the nav bar is noise, the title names the whole panel.
            this.tabHits.clear();
            this.field_146289_q.func_78261_a("Ежедневная награда", px + 24, py + 9, argb(ACCENT, fade));
            headerX = px + 24 + this.field_146289_q.func_78256_a("Ежедневная награда") + 8;
        } else {
            headerX = drawTabs(px + 24, py + 9, tabs, mouseX, mouseY, fade);
        }
        if (section != null) {
            this.toggleX0 = this.toggleX1 = this.toggleY0 = this.toggleY1 = 0; // no hidden daily controls underneath
            // The section gets {content x, y, width, height, mouseX, mouseY, header x, header y,
            // right edge}. It returns what the mouse is over: an ItemStack for an item tooltip, or
            // a List of lines.
            Object over = section.draw(new int[]{px + 12, py + 26, panelW - 24, panelH - 26 - 10,
                    mouseX, mouseY, headerX, py + 9, px + panelW - 12});
            if (over instanceof ItemStack) {
                func_146285_a((ItemStack) over, mouseX, mouseY);
            } else if (over instanceof java.util.List && !((java.util.List<?>) over).isEmpty()) {
                func_146283_a((java.util.List) over, mouseX, mouseY); // section-wide tooltip
            }
            // A section replaces the whole daily view, so the daily drawing and hit boxes below
            // are skipped.
            return;
        }
        java.util.List<String> hover = null;
        if (status != null) {
            // The shown total is never less than the current day.
            String dayText = "День " + status.day + " из " + Math.max(status.day, status.totalDays);
            int dayX = px + panelW - 12 - this.field_146289_q.func_78256_a(dayText);
            this.field_146289_q.func_78261_a(dayText, dayX, py + 9, argb(0xC8CDD8, fade));
            // Autopickup switch: right-aligned, left of the day counter.
            if (drawToggle(dayX - 14, py + 8, mouseX, mouseY, fade)) {
                // The toggle tooltip wins over item tooltips drawn further down.
                hover = Arrays.asList(
                        "\u00a7fАвтополучение " + (status.auto ? "\u00a7aвключено" : "\u00a77выключено"),
                        "\u00a77Окно откроется само при входе",
                        "\u00a77и заберёт награду без кнопки.");
            }
        }

        // Vertical stack: day track, 10 px gap, reel, 10 px gap, info line; the buttons are pinned
        // to the panel bottom instead.
        ItemStack hoveredItem = drawTrack(px + 12, py + 24 + lift, panelW - 24, trackH, now, mouseX, mouseY);

        int ry = py + 24 + lift + trackH + 10;
        drawReel(now, px + 12, ry, window);

        ItemStack chip = drawBottom(px, ry + CELL + 10, panelW, py + panelH, now, mouseX, mouseY, fade);
        // An item in the info chip overrides a hovered track item.
        if (chip != null) { hoveredItem = chip; }

        if (hover != null) {
            func_146283_a(hover, mouseX, mouseY);
        } else if (hoveredItem != null) {
            func_146285_a(hoveredItem, mouseX, mouseY);
        }
    }

    /**
     * Lays out right to left from right: a 16 px pill, a 4 px gap, then the label. It stores the
     * whole span as the toggle hit box and returns whether the mouse is over it.
     */
    private boolean drawToggle(int right, int y, int mouseX, int mouseY, float fade) {
        boolean on = status.auto;
        int pillW = 16;
        int pillH = 8;
        String label = "Авто";
        int labelW = this.field_146289_q.func_78256_a(label);
        this.toggleX1 = right;
        this.toggleX0 = right - pillW - 4 - labelW;
        this.toggleY0 = y - 1;
        this.toggleY1 = y + 10;
        boolean over = mouseX >= this.toggleX0 && mouseX < this.toggleX1 && mouseY >= this.toggleY0 && mouseY < this.toggleY1;
        this.field_146289_q.func_78261_a(label, this.toggleX0, y + 1, argb(over ? 0xFFFFFF : 0x8A93A6, fade));
        int x = right - pillW;
        int py = y + 1;
        Gui.func_73734_a(x, py, x + pillW, py + pillH, argb(on ? DONE : 0x3A4152, fade));
        outline(x, py, pillW, pillH, argb(over ? 0xFFFFFF : (on ? DONE : 0x5A6274), fade));
        // The knob sits at the right end when on and at the left end when off.
        int knob = on ? x + pillW - pillH + 1 : x + 1;
        Gui.func_73734_a(knob, py + 1, knob + pillH - 2, py + pillH - 1, argb(0xE8EBF0, fade));
        return over;
    }

    private ItemStack drawTrack(int x, int y, int w, int h, long now, int mouseX, int mouseY) {
        if (status == null) {
            return null;
        }
        int day = status.day;
        // At least one card, and never fewer cards than the current day.
        int days = Math.max(day, Math.max(1, status.totalDays));
        int gap = 4;
        // All days are drawn; cells shrink below the cap when there are many.
        int cell = Math.min(CELL + 6, (w - gap * (days - 1)) / days);
        // Centers the row; with 7 cards of 44 px plus gaps using 332 px, 5 px go to the left.
        int left = x + (w - (cell * days + gap * (days - 1))) / 2;
        ItemStack hovered = null;
        for (int d = 1; d <= days; d++) {
            int cx = left + (d - 1) * (cell + gap);
            boolean past = d < day;
            boolean today = d == day;
            // Today counts as received once the spin finished, or when there is nothing left to
            // roll.
            boolean got = today && (finished || !waiting());

            // Same card style as the reel
            int accent = past || got ? DONE : (today ? ACCENT : 0x3A4152);
            Gui.func_73734_a(cx, y, cx + cell, y + h, argb(0x1D2331, 1F));
            func_73733_a(cx, y, cx + cell, y + h, argb(accent, 0.03F), argb(accent, (past || today) ? 0.22F : 0.06F));
            Gui.func_73734_a(cx, y + h - 2, cx + cell, y + h, argb(accent, (past || today) ? 1F : 0.5F));
            if (today) {
                // Today's outline pulses while a spin is pending and holds steady once finished or
                // when there is nothing to roll.
                float pulse = waiting() && !finished ? 0.55F + 0.45F * (float) Math.sin(now / 200.0) : 1F;
                outline(cx, y, cell, h, argb(got ? DONE : ACCENT, pulse));
            }
            // Caption: the real day number, visible on every cell. Too small to fit -> number without the prefix.
            String label = "День " + d;
            if (this.field_146289_q.func_78256_a(label) > cell - 2) {
                label = String.valueOf(d);
            }
            func_73732_a(this.field_146289_q, label, cx + cell / 2, y + 4,
                    past ? 0xFF9FE0A8 : (today ? 0xFFFFD27A : 0xFF6A7386));

            // Contents: recorded reward of a past day / today once claimed / the landed result
            ItemStack shown = past || got ? status.history.get(d) : null; // history: recorded daily rewards
            if (today && finished && reward != null) shown = reward;       // the fresh roll takes precedence
            if (shown != null) {
                int ix = cx + (cell - 16) / 2;
                drawItem(shown, ix, y + 18, 1F);
                // Hover is tested over the 16x16 item square only, not the whole card.
                if (mouseX >= ix && mouseX < ix + 16 && mouseY >= y + 18 && mouseY < y + 18 + 16) {
                    hovered = shown;
                }
            } else if (today) {
                func_73732_a(this.field_146289_q, "?", cx + cell / 2, y + 22, 0xFFFFD27A);
            }
        }
        return hovered;
    }

    private void drawReel(long now, int x, int y, int window) {
        // Slide from the middle of the start cell to the stop point
        float start = REST * CELL + CELL / 2f;
        // Reel x at the window's left edge; half the window is subtracted so the interpolated
        // point sits under the center marker. At progress 0 with a 342 px window this is 209 - 171
        // = 38, which puts cell 5 under the marker.
        float offset = start + ease(progress(now)) * (stopAt - start) - window / 2f;

        Gui.func_73734_a(x, y, x + window, y + CELL, argb(0x0C0F16, 1F));

        ScaledResolution sr = new ScaledResolution(this.field_146297_k, this.field_146297_k.field_71443_c, this.field_146297_k.field_71440_d);
        int scale = sr.func_78325_e();
        GL11.glEnable(3089);
        // glScissor takes physical pixels from the bottom-left, so GUI coordinates are multiplied
        // by the scale factor and y is flipped against the display height.
        GL11.glScissor(x * scale, this.field_146297_k.field_71440_d - (y + CELL) * scale, window * scale, CELL * scale);

        // Only cells overlapping the window are drawn; offset 38 with window 342 gives cells 1
        // through 10.
        int first = Math.max(0, (int) Math.floor(offset / CELL));
        int last = Math.min(CELLS - 1, (int) Math.ceil((offset + window) / CELL));
        boolean lit = finished || !waiting();
        for (int i = first; i <= last && i < reel.size(); i++) {
            // Cards are inset 1 px and narrowed by 2, leaving a 2 px gap between neighbours.
            int cx = Math.round(x + i * CELL - offset) + 1;
            int w = CELL - 2;
            int c = colors.get(i);
            // Card: footprint first, fill, then a colored bottom strip
            Gui.func_73734_a(cx, y, cx + w, y + CELL, argb(0x1D2331, 1F));
            func_73733_a(cx, y, cx + w, y + CELL, argb(c, 0.04F), argb(c, 0.28F));
            Gui.func_73734_a(cx, y + CELL - 3, cx + w, y + CELL, argb(c, 1F));
            // Winner outline: pulsing rarity color once it lands, steady green when there is nothing to roll.
            if (lit && i == WIN && reel.get(i) != null) {
                float pulse = finished ? 0.55F + 0.45F * (float) Math.sin(now / 160.0) : 0.8F;
                outline(cx, y, w, CELL, argb(finished ? c : DONE, pulse));
            }
            ItemStack s = reel.get(i);
            if (s != null) {
                // Items are drawn at 1.5x, 24 px wide, centered in the card.
                drawItem(s, cx + (w - 24) / 2, y + 4, 1.5F);
            }
        }
        // Clipping ends here so the edge fades and marker caps can extend past the reel rectangle.
        GL11.glDisable(3089);

        GL11.glPushMatrix();
        GL11.glTranslatef(0.0F, 0.0F, 200.0F); // above the items, below the tooltip
        // Edge fades with the exact window color - the reel slides in cleanly instead of vanishing
        int fadeW = Math.min(48, window / 5);
        horizontalFade(x, y, fadeW, CELL, argb(PANEL, 1F), argb(PANEL, 0F));
        horizontalFade(x + window - fadeW, y, fadeW, CELL, argb(PANEL, 0F), argb(PANEL, 1F));

        // Center marker (gold line with caps): what it hits is what you get
        int mx = x + window / 2;
        Gui.func_73734_a(mx - 1, y - 3, mx + 1, y + CELL + 3, argb(MARKER, 1F));
        Gui.func_73734_a(mx - 3, y - 4, mx + 3, y - 2, argb(MARKER, 1F));
        Gui.func_73734_a(mx - 3, y + CELL + 2, mx + 3, y + CELL + 4, argb(MARKER, 1F));
        GL11.glPopMatrix();

        // Click each time a new cell passes the marker, pitch rising as the spin slows
        int under = (int) Math.floor((offset + window / 2f) / CELL);
        // Clicks only while spinning, and not for the first recorded cell. The 25 ms gap limits
        // clicks when several cells pass quickly, and pitch rises from 0.9 at the start to 1.5 at
        // the end.
        if (under != lastCell && spinning()) {
            if (lastCell >= 0 && now - lastClick > 25) {
                float pitch = 0.9F + 0.6F * progress(now);
                this.field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation("random.click"), pitch));
                lastClick = now;
            }
            lastCell = under;
        }
    }

    private ItemStack drawBottom(int px, int y, int panelW, int bottom, long now, int mouseX, int mouseY, float fade) {
        ItemStack hovered = null;
        // Buttons sit 10 px above the panel bottom whatever the panel height.
        buttonsY = bottom - 10 - BUTTON_H;
        closeW = 70;
        getW = 150;
        int gap = 6;
        // Centre the button pair under the panel, not the whole screen.
        getX = px + (panelW - getW - gap - closeW) / 2;
        closeX = getX + getW + gap;

        // Info line: what the day brought/brings — the item itself, not a word about it
        if (status == null) {
            func_73732_a(this.field_146289_q, "Загрузка...", field_146294_l / 2, y + 4, argb(0x8A93A6, fade));
        } else if (spinning()) {
            func_73732_a(this.field_146289_q, "Пробел — сразу результат", field_146294_l / 2, y + 4, argb(0x6A7386, fade));
        } else {
            String label = null;
            int c = 0xA8ADB8;
            ItemStack shown = null; // item shown next to the label
            // Priority: the fresh result after a finished spin, then today's recorded reward when
            // nothing is left to roll, then a note while the spin is ready.
            if (finished && reward != null) {
                shown = reward; label = "Получено:"; c = rewardColor;
            } else if (!waiting() && status.history.get(status.day) != null) {
                shown = status.history.get(status.day); label = "Сегодня:"; c = DONE;
            } else if (ready()) {
                label = "Награда дня ждёт";
            }
            if (label != null) {
                int lx = px + 12;
                this.field_146289_q.func_78261_a(label, lx, y + 5, 0xFFC8CDD8);
                if (shown != null) {
                    int x = lx + this.field_146289_q.func_78256_a(label) + 6;
                    // Stacks above one get an " xN" suffix.
                    String name = shown.func_82833_r() + (shown.field_77994_a > 1 ? " x" + shown.field_77994_a : "");
                    // Chip width: 16 px icon, 4 px gap, the text, 6 px padding.
                    int w = 16 + 4 + this.field_146289_q.func_78256_a(name) + 6;
                    Gui.func_73734_a(x, y, x + w, y + 18, argb(c, 0.14F));
                    Gui.func_73734_a(x, y + 17, x + w, y + 18, argb(c, 0.9F));
                    drawItem(shown, x + 1, y + 1, 1F);
                    this.field_146289_q.func_78261_a(name, x + 20, y + 5, argb(c, 1F));
                    if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 18) {
                        hovered = shown;
                    }
                }
            }
        }

        String getText;
        boolean getOn;
        // The button is enabled only when ready. While spinning it shows disabled; without a
        // status it shows a placeholder; otherwise it shows the countdown, or a notice once the
        // countdown has run out.
        if (ready()) {
            getText = "Получить";
            getOn = true;
        } else if (spinning()) {
            getText = "Получить";
            getOn = false;
        } else if (status == null) {
            getText = "...";
            getOn = false;
        } else {
            long left = left(now);
            getText = left <= 0 ? "Награда вот-вот будет" : "Следующая через " + clock(left);
            getOn = false;
        }
        button(getX, buttonsY, getW, getText, getOn, mouseX, mouseY, ACCENT);
        button(closeX, buttonsY, closeW, "Закрыть", true, mouseX, mouseY, 0x8A93A6);
        return hovered;
    }

    private static String clock(long ms) {
        // Rounds up to whole seconds, so 0:00 never shows while time remains: 61001 ms becomes 62
        // s, "1:02", and 3661000 ms becomes "1:01:01".
        long s = (ms + 999) / 1000;
        long h = s / 3600;
        long m = s / 60 % 60;
        long sec = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
    }

    private void button(int x, int y, int w, String text, boolean enabled, int mouseX, int mouseY, int accent) {
        // Disabled buttons never show the hover state.
        boolean over = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + BUTTON_H;
        Gui.func_73734_a(x, y, x + w, y + BUTTON_H, argb(over ? 0x2A3348 : 0x1D2331, 1F));
        outline(x, y, w, BUTTON_H, argb(enabled ? accent : 0x3A4152, over ? 1F : 0.7F));
        func_73732_a(this.field_146289_q, text, x + w / 2, y + 4, enabled ? (over ? 0xFFFFFFFF : 0xFFD8DCE6) : 0xFF8A93A6);
    }

    private void drawItem(ItemStack stack, int x, int y, float scale) {
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0.0F);
        GL11.glScalef(scale, scale, 1.0F);
        // The stack is drawn at 0,0 after translate and scale, so scale applies around the given
        // top-left corner.
        GL11.glEnable(32826); // GL_RESCALE_NORMAL
        RenderHelper.func_74520_c();
        float z = this.field_146296_j.field_77023_b;
        // Sets this renderer field to 100 for the two draw calls and restores the previous value
        // afterwards.
        this.field_146296_j.field_77023_b = 100.0F;
        this.field_146296_j.func_82406_b(this.field_146289_q, this.field_146297_k.func_110434_K(), stack, 0, 0);
        this.field_146296_j.func_77021_b(this.field_146289_q, this.field_146297_k.func_110434_K(), stack, 0, 0);
        this.field_146296_j.field_77023_b = z;
        RenderHelper.func_74518_a();
        GL11.glDisable(32826);
        GL11.glDisable(2896);
        GL11.glPopMatrix();
    }

    /**
     * Fills a rectangle whose left edge has one ARGB color and right edge another, with smooth
     * shading blending between them.
     */
    private void horizontalFade(int x, int y, int w, int h, int left, int right) {
        GL11.glDisable(3553);
        GL11.glEnable(3042);
        GL11.glBlendFunc(770, 771);
        GL11.glShadeModel(7425);
        Tessellator t = Tessellator.field_78398_a;
        t.func_78382_b();
        // Color state carries to following vertices: bottom-left gets left, bottom-right and
        // top-right get right, top-left gets left again.
        t.func_78370_a((left >> 16) & 0xFF, (left >> 8) & 0xFF, left & 0xFF, left >>> 24);
        t.func_78377_a(x, y + h, this.field_73735_i);
        t.func_78370_a((right >> 16) & 0xFF, (right >> 8) & 0xFF, right & 0xFF, right >>> 24);
        t.func_78377_a(x + w, y + h, this.field_73735_i);
        t.func_78377_a(x + w, y, this.field_73735_i);
        t.func_78370_a((left >> 16) & 0xFF, (left >> 8) & 0xFF, left & 0xFF, left >>> 24);
        t.func_78377_a(x, y, this.field_73735_i);
        t.func_78381_a();
        GL11.glShadeModel(7424);
        GL11.glEnable(3553);
    }

    private static void outline(int x, int y, int w, int h, int color) {
        // The side bars run only between the top and bottom rows, so translucent corners are not
        // painted twice and darkened.
        Gui.func_73734_a(x, y, x + w, y + 1, color);
        Gui.func_73734_a(x, y + h - 1, x + w, y + h, color);
        Gui.func_73734_a(x, y + 1, x + 1, y + h - 1, color);
        Gui.func_73734_a(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    private static int argb(int rgb, float alpha) {
        // Alpha is clamped to 0..255 and put in the top byte; 0.55 gives round(140.25) = 140.
        return (Math.max(0, Math.min(255, Math.round(alpha * 255F))) << 24) | (rgb & 0xFFFFFF);
    }

    @Override
    protected void func_73869_a(char c, int key) {
        // With a section open, the start key closes the screen; any other key goes to the section,
        // and if the section does not handle it the default handling runs.
        if (section != null) {
            // A zero key code never matches, so it can't close the screen by accident.
            if (key == KeyBindings.getStartKey().func_151463_i() && key != 0) {
                this.field_146297_k.func_147108_a(null);
            } else if (!section.key(new int[]{c, key})) {
                super.func_73869_a(c, key); // ESC closes
            }
            return;
        }
        // Space or Enter skips to the result mid-spin or starts a ready spin; in any other state
        // they do nothing.
        if (key == Keyboard.KEY_SPACE || key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
            if (spinning()) {
                finish();
            } else if (ready()) {
                start();
            }
        } else if (key == KeyBindings.getStartKey().func_151463_i() && key != 0) {
            this.field_146297_k.func_147108_a(null);
        } else {
            super.func_73869_a(c, key);
        }
    }

    @Override
    protected void func_73864_a(int x, int y, int button) {
        if (button == 0 && !this.tabHits.isEmpty()) {
            // Recomputes the panel position without the slide-in offset, so tab hits line up once
            // the fade has settled; the py + 5..py + 21 band matches the hover band in drawTabs.
            int px = (field_146294_l - (Math.min(CELL * 9, field_146294_l - 48) + 24)) / 2;
            int py = (field_146295_m - panelHeight()) / 2 - 8;
            if (y >= py + 5 && y < py + 21) {
                for (int[] t : this.tabHits) {
                    if (x >= t[0] && x < t[1]) {
                        // An index outside tabSections selects the daily view.
                        switchTo(t[2] >= 0 && t[2] < this.tabSections.size()
                                ? this.tabSections.get(t[2]) : null);
                        return;
                    }
                }
            }
        }
        // Sections receive clicks of every button; only the daily controls below are limited to
        // the left button.
        if (section != null) {
            section.click(new int[]{x, y, button});
            return;
        }
        if (button != 0) {
            return;
        }
        // Any left click during a spin skips straight to the result.
        if (spinning()) {
            finish();
            return;
        }
        // When the toggle isn't drawn its box is zero-sized, so this test cannot match.
        if (status != null && x >= toggleX0 && x < toggleX1 && y >= toggleY0 && y < toggleY1) {
            ClientDaily.setAuto(!status.auto); // echoes back from the server, no optimistic guess
            this.field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation("gui.button.press"), 1.0F));
            return;
        }
        // The get button reacts only in the ready state; the close button works in every state.
        if (ready() && x >= getX && x < getX + getW && y >= buttonsY && y < buttonsY + BUTTON_H) {
            start();
        } else if (x >= closeX && x < closeX + closeW && y >= buttonsY && y < buttonsY + BUTTON_H) {
            this.field_146297_k.func_147108_a(null);
        }
    }
}
