package su.fm.customboxes.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

import su.fm.customboxes.BoxType;
import su.fm.customboxes.Tier;

/**
 * One horizontally scrolling strip of items: a row of cells scrolls under a fixed centre marker
 * and settles on the configured item, with fades at both ends and a click per crossed cell.
 */
final class Reel {

    /**
     * WIN must stay below CELLS. CELL is the pixel pitch of one cell, including its 2 px gap.
     */
    static final int CELLS = 52;
    static final int WIN = 44;
    static final int CELL = 38;

    private static final int CELL_BG = 0x1D2331;
    private static final int MARKER = 0xFFC040;

    final List<ItemStack> stacks = new ArrayList<>();
    final List<Tier> tiers = new ArrayList<>();
    Tier winTier = Tier.COMMON;

    /**
     * start and stopAt are strip positions in pixels that sit under the centre marker at progress
     * 0 and at progress 1.
     */
    private final float start;
    private float stopAt;
    long startedAt = -1L;
    long spinMs = 5200L;
    boolean finished;
    boolean hasWin;
    boolean sounds = true;

    private int lastCell = -1;
    private long lastClick;
    private final Random random = new Random();

    Reel(float start) {
        this.start = start;
    }

    void fill(BoxType type, ItemStack win, Tier winTier) {
        stacks.clear();
        tiers.clear();
        this.winTier = winTier;
        hasWin = win != null;
        for (int i = 0; i < CELLS; i++) {
            if (i == WIN && win != null) {
                stacks.add(win);
                tiers.add(winTier);
            } else if (type != null && !type.entries.isEmpty()) {
                BoxType.Entry e = type.pick(random);
                // The stack is copied so that setting its count does not alter the entry's own
                // stack.
                ItemStack s = e.stack == null ? null : e.stack.func_77946_l();
                // The count is uniform in [min, max]. For example, min 2 and max 5 call
                // nextInt(4), giving 2..5. If max <= min, the count is min.
                if (s != null) s.field_77994_a = e.min + (e.max > e.min ? random.nextInt(e.max - e.min + 1) : 0);
                stacks.add(s);
                tiers.add(Tier.of(type.chance(e)));
            } else {
                stacks.add(null);
                tiers.add(Tier.COMMON);
            }
        }
        // stop around the centre of the win cell, with some random slack on either side
        stopAt = WIN * CELL + CELL / 2f + (random.nextFloat() - 0.5f) * CELL * 0.7f;
        lastCell = -1;
        finished = false;
        startedAt = -1L;
    }

    /**
     * Starts spinning at {@code now}. Until called the reel shows its start position.
     *
     * @param spinMs spin duration in milliseconds
     */
    void start(long now, long spinMs) {
        this.startedAt = now;
        // Clamped to at least 1 ms so progress() never divides by zero.
        this.spinMs = Math.max(1, spinMs);
        finished = false;
        lastCell = -1;
    }

    boolean spinning() {
        return startedAt >= 0 && !finished;
    }

    boolean due(long now) {
        return spinning() && now - startedAt >= spinMs;
    }

    float progress(long now) {
        if (finished) return 1f;
        if (startedAt < 0) return 0f;
        return Math.min(1f, (now - startedAt) / (float) spinMs);
    }

    /** Quintic ease-out: fast, then a long deceleration. */
    static float ease(float t) {
        // For example, ease(0.5) = 1 - 1/32 ≈ 0.97, so most of the distance is covered in the
        // first half of the spin.
        float u = 1f - t;
        return 1f - u * u * u * u * u;
    }

    void draw(int x, int y, int window, long now, int panel) {
        Minecraft mc = Minecraft.func_71410_x();

        float p = progress(now);
        // offset is the strip position at the window's left edge. Subtracting window/2 puts the
        // start and stop positions under the centre marker.
        float offset = start + ease(p) * (stopAt - start) - window / 2f;

        Draw.rect(x, y, x + window, y + CELL, Draw.argb(0x0C0F16, 1f));
        Draw.scissor(x, y, window, CELL);
        // Only cells overlapping the window are drawn, clamped to valid indices.
        int first = Math.max(0, (int) Math.floor(offset / CELL));
        int last = Math.min(CELLS - 1, (int) Math.ceil((offset + window) / CELL));
        for (int i = first; i <= last && i < stacks.size(); i++) {
            // snap cells to whole pixels so the scroll stays crisp
            int cx = Math.round(x + i * CELL - offset);
            // Each cell is drawn 36 px wide at cx + 1, leaving a 1 px gap on each side.
            drawCell(i, cx + 1, y, now);
        }
        Draw.noScissor();

        // fades at both ends
        GL11.glPushMatrix();
        // Lifts the fades and marker in z so they draw over the items rendered inside the cells.
        GL11.glTranslatef(0f, 0f, 200f);
        int fadeW = Math.min(48, window / 5);
        Draw.horizontalFade(x, y, fadeW, CELL, Draw.argb(panel, 1f), Draw.argb(panel, 0f));
        Draw.horizontalFade(x + window - fadeW, y, fadeW, CELL, Draw.argb(panel, 0f), Draw.argb(panel, 1f));

        // the fixed centre marker
        int mx = x + window / 2;
        Draw.rect(mx - 1, y - 3, mx + 1, y + CELL + 3, Draw.argb(MARKER, 1f));
        Draw.rect(mx - 3, y - 4, mx + 3, y - 2, Draw.argb(MARKER, 1f));
        Draw.rect(mx - 3, y + CELL + 2, mx + 3, y + CELL + 4, Draw.argb(MARKER, 1f));
        GL11.glPopMatrix();

        // one click per crossed cell, the pitch rising as the reel slows down
        int under = (int) Math.floor((offset + window / 2f) / CELL);
        // The first cell seen after fill or start is only recorded, without a click. Further
        // clicks are limited to one per 25 ms.
        if (under != lastCell && spinning()) {
            if (lastCell >= 0 && now - lastClick > 25 && sounds) {
                // Pitch rises from 0.9 at the start to 1.4 at the end.
                float pitch = 0.9f + 0.5f * progress(now);
                mc.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(
                        new ResourceLocation("customboxes:click"), pitch));
                lastClick = now;
            }
            lastCell = under;
        }
    }

    private void drawCell(int i, int x, int y, long now) {
        int w = CELL - 2;
        Tier tier = tiers.get(i);
        Draw.rect(x, y, x + w, y + CELL, Draw.argb(CELL_BG, 1f));
        Draw.gradient(x, y, x + w, y + CELL, Draw.argb(tier.color, 0.04f), Draw.argb(tier.color, 0.28f));
        Draw.rect(x, y + CELL - 3, x + w, y + CELL, Draw.argb(tier.color, 1f));
        if (finished && hasWin && i == WIN) {
            // Alpha swings between 0.1 and 1.0, with a period of about 2π * 160 ≈ 1005 ms.
            float pulse = 0.55f + 0.45f * (float) Math.sin(now / 160.0);
            Draw.outline(x, y, w, CELL, Draw.argb(tier.color, pulse));
            Draw.outline(x + 1, y + 1, w - 2, CELL - 2, Draw.argb(tier.color, pulse * 0.5f));
        }
        ItemStack stack = stacks.get(i);
        // The 16 px item scaled by 1.5 is 24 px wide; (36 - 24) / 2 = 6 centres it horizontally.
        if (stack != null) Draw.item(stack, x + (w - 24) / 2, y + 4, 1.5f, true);
    }

    /** Plays a win sound; legendary and epic wins share their own sound. */
    static void winSound(Tier t) {
        String sound = t == Tier.LEGENDARY || t == Tier.EPIC ? "wow" : t == Tier.RARE ? "coin2" : "coin1";
        Minecraft.func_71410_x().func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(
                new ResourceLocation("customboxes:" + sound), 1f));
    }
}
