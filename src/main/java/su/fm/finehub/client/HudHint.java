/*
 * Keeps an on-screen hint made of a capsule, a key cap showing the bound key, an optional label
 * and a count badge. A client tick handler recounts the waiting items on every tenth END tick and
 * stores them in the static total and anything. The overlay handler reads those values, decides
 * whether to show the hint, restarts the fade when the hint reappears, and draws it. It also
 * publishes the drawn bounds in rect, and the time and result of the last overlay in overlayAt and
 * drawnLast, which drawn() reads. The key glyph and the badge text are cached and rebuilt only
 * when their inputs change.
 */
package su.fm.finehub.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.settings.GameSettings;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

import org.lwjgl.opengl.GL11;

/**
 * Draws the "Key + badge" hint on screen.
 *
 * A dark capsule, a lighter key cap carrying the bound key glyph, and an
 * optional label after it. The cap reads {@link ClientHub#KEY} for real, so
 * rebinding the key in Controls rebinds what the hint shows.
 *
 * The number is the total "waiting" count over the tabs that opt in
 * ({@link Tab#hudCounts()}), anchored to the configured screen corner
 * (hudCorner).
 */
public final class HudHint {

    private static final int BG       = 0x8C0C0F13;
    private static final int CAP      = 0xF0262D36;
    private static final int CAP_EDGE = 0xFF4F5B69;
    private static final int CAP_LOW  = 0xFF12161B;
    private static final int TEXT     = 0xFFE8ECEF;
    private static final int KEY_TEXT = 0xFFFFFFFF;
    private static final int BADGE    = 0xFFE5483E;
    private static final int BADGE_TEXT = 0xFFFFFFFF;

    /** One full pulse cycle. */
    private static final long PULSE_MS = 1600L;
    /** Fade-in when the hint appears. */
    private static final long FADE_MS = 250L;

    /**
     * When anything is true, total is at least 1, because every counted tab adds at least 1.
     */
    private static int total;
    private static boolean anything;
    private static int ticks;

    /** The key the cap glyph was built for, cached with the glyph. */
    private static int keyCode = Integer.MIN_VALUE;
    private static boolean keyEsc;
    private static String keyText = "";

    /** Glyph shown when the menu opens with Escape. */
    static final String ESC = "Esc";

    /** String of the badge number, cached so it is not rebuilt every frame. */
    private static int countFor = -1;
    private static String countText = "";

    /** System time the hint became visible (fade-in), and whether it was visible. */
    private static long shownSince;
    private static boolean wasShown;

    /** State from the last overlay event: {@link #drawn()} is answered from here. */
    static boolean drawnLast;

    HudHint() {}

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // The short-circuit means ticks only advances on END phases, so the recount runs on every
        // tenth END tick.
        if (event.phase != TickEvent.Phase.END || ++ticks % 10 != 0) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Clearing these values keeps an old count from showing again when the hint is turned back
        // on before the next recount.
        if (mc.field_71439_g == null || !Config.hudEnabled || ServerTabs.hudOff()) {
            total = 0;
            anything = false;
            return;
        }
        count();
    }

    /** Sums the waiting count over the tabs that opted in. */
    private static void count() {
        int sum = 0;
        boolean any = false;
        for (Tab t : Tabs.visible()) {
            // The admin tab is never counted, whatever hudCounts says, and a null badge means the
            // tab has nothing waiting.
            if ("admin".equals(t.id) || !t.hudCounts()) continue;
            String b = t.badge();
            if (b == null) continue;
            any = true;
            // an empty or non-numeric badge still counts as one waiting item
            int n = 1;
            if (!b.isEmpty()) {
                // A badge of "3" adds 3. A badge of "0" or "-2" adds 1 because of the max, and
                // "new" adds 1 through the catch.
                try { n = Math.max(1, Integer.parseInt(b.trim())); }
                catch (NumberFormatException e) { n = 1; }
            }
            sum += n;
        }
        total = sum;
        anything = any;
    }

    /** Debug summary of what the hint would be showing right now. */
    static String state() {
        // Returns "-" when nothing is waiting, otherwise the total, for example "3 dot" when
        // hudDotOnly is set.
        return !anything ? "-" : (total + (Config.hudDotOnly ? " dot" : ""));
    }

    // ---------------------------------------------------------------- render

    /** {@code {x, y, w, h}} of the last drawn capsule, in screen pixels. */
    static final int[] rect = new int[4];
    /**
     * This is stamped by every ALL-type overlay event, even when the hint is hidden.
     */
    private static long overlayAt;

    /**
     * Whether the hint was drawn by a recent overlay event. Time-limited so a
     * stale "true" does not linger once overlays stop being rendered.
     */
    static boolean drawn() {
        // If overlay events stop at time t, this turns false from t+300 ms even though drawnLast
        // is still true.
        return drawnLast && Minecraft.func_71386_F() - overlayAt < 300;
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        // Other element types return before any state is changed.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL) return;
        Minecraft mc = Minecraft.func_71410_x();

        // With no bound key (code 0) the hint is shown only when the menu opens with Escape, since
        // the cap would otherwise have no key to show.
        boolean show = anything && Config.hudEnabled && !ServerTabs.hudOff()
                && mc.field_71439_g != null
                && mc.field_71462_r == null                     // no GUI of any kind
                && !mc.field_71474_y.field_74319_N // HUD not hidden
                && !mc.field_71474_y.field_74330_P // debug screen closed
                && (Config.escMenu || ClientHub.KEY.func_151463_i() != 0);

        long now = Minecraft.func_71386_F();
        overlayAt = now;
        // shownSince is reset only on a change from hidden to shown, so the fade plays again each
        // time the hint comes back, for example after a GUI closes.
        if (show && !wasShown) shownSince = now;
        wasShown = show;
        drawnLast = show;
        if (!show) return;

        // Any failure inside draw is dropped, and the finally block sets the GL colour back to
        // opaque white whether or not draw finished.
        try {
            draw(mc, event.resolution.func_78326_a(), event.resolution.func_78328_b(), now);
        } catch (RuntimeException e) {
            // never let a drawing slip break the overlays of the other mods
        } finally {
            GL11.glColor4f(1f, 1f, 1f, 1f);
        }
    }

    private static void draw(Minecraft mc, int sw, int sh, long now) {
        FontRenderer font = mc.field_71466_p;

        String key = keyLabel();

        // With hudDotOnly the value is forced to 0, which empties countText and leaves a 5 px dot.
        // Counts above 9 are shown as "9+".
        int shown = Config.hudDotOnly ? 0 : total;
        if (shown != countFor) {
            countFor = shown;
            countText = shown <= 0 ? "" : shown > 9 ? "9+" : String.valueOf(shown);
        }
        String label = Config.hudLabel;

        // ---- geometry, in unscaled px; the badge hangs over the capsule's corner
        int kw = font.func_78256_a(key);
        int lw = label.isEmpty() ? 0 : font.func_78256_a(label);
        int capW = kw + 7;
        int capH = 11;
        int pad = 2;

        // For example, with kw 11, capW is 18. With a label 30 px wide, w = 2+18+4+30+3 = 57.
        // Without a label, w = 2+18+2 = 22, and h is 11+4 = 15.
        int w = pad + capW + (lw > 0 ? 4 + lw + 3 : pad);
        int h = capH + pad * 2;

        // A one-digit count 5 px wide gives max(9, 9) = 9 by 9. An empty countText gives a 5 by 5
        // dot.
        int bw = countText.isEmpty() ? 5 : Math.max(9, font.func_78256_a(countText) + 4);
        int bh = countText.isEmpty() ? 5 : 9;
        // the badge's own top-right corner sits on the capsule's, poking out
        int bx = w - bw / 2 - 1;
        int by = -(bh / 2);
        int overX = (bx + bw) - w;
        int overY = -by;

        float scale = Config.hudScale;

        // anchor on the configured corner, measured in drawn pixels
        String corner = Config.hudCorner;
        boolean right = corner.endsWith("right"), bottom = corner.startsWith("bottom");
        // A right anchor subtracts the full width including the overhang, so the badge ends hudX
        // from the edge. For example, sw 480, hudX 4, width 26 and scale 2 give ax 424. A top
        // anchor is pushed down by overY so the badge top sits at hudY. Any corner string not
        // ending in "right" is treated as left.
        float ax = right ? sw - Config.hudX - (w + overX) * scale : Config.hudX;
        float ay = bottom ? sh - Config.hudY - h * scale : Config.hudY + overY * scale;

        // fade in after appearing
        float fade = Math.min(1f, (now - shownSince) / (float) FADE_MS);

        // the drawn bounds including the badge, in screen pixels
        rect[0] = Math.round(ax);
        rect[1] = Math.round(ay + by * scale);
        rect[2] = Math.round((w + overX) * scale);
        rect[3] = Math.round((h - by) * scale);

        // From here on, drawing uses capsule-local units, with the origin at ax, ay and everything
        // multiplied by scale. That is why the geometry above is worked out unscaled.
        GL11.glPushMatrix();
        GL11.glTranslatef(ax, ay, 0);
        GL11.glScalef(scale, scale, 1f);
        GL11.glEnable(GL11.GL_BLEND);

        // ---- capsule: 1px rounded frame
        rect(1, 0, w - 2, h, Draw.alpha(BG, fade));
        rect(0, 1, 1, h - 2, Draw.alpha(BG, fade));
        rect(w - 1, 1, 1, h - 2, Draw.alpha(BG, fade));

        // ---- key cap: a rounded plate with an edge and a darker bottom line
        int cx = pad, cy = pad;
        rect(cx + 1, cy, capW - 2, capH, Draw.alpha(CAP_EDGE, fade));
        rect(cx, cy + 1, capW, capH - 2, Draw.alpha(CAP_EDGE, fade));
        rect(cx + 1, cy + 1, capW - 2, capH - 3, Draw.alpha(CAP, fade));
        rect(cx + 1, cy + capH - 2, capW - 2, 1, Draw.alpha(CAP_LOW, fade));
        GL11.glEnable(GL11.GL_BLEND);

        // Because capW is always kw+7, the glyph sits (7)/2 = 3 px in from the cap's left edge.
        font.func_78276_b(key, cx + (capW - kw) / 2, cy + 2, Draw.textAlpha(KEY_TEXT, fade));
        if (lw > 0) {
            font.func_78261_a(label, cx + capW + 4, cy + 2, Draw.textAlpha(TEXT, fade));
        }

        // ---- badge pulse: an expanding, fading ring in the badge colour
        if (Config.hudPulse) {
            // In each 1600 ms cycle the ring grows from 1 to 4 px and fades over the first 960 ms,
            // then nothing is drawn for 640 ms. At phase 0.3, p is 0.5, grow is 3 and alpha is 55
            // at full fade. Rings with alpha of 4 or less are skipped.
            float phase = (now % PULSE_MS) / (float) PULSE_MS;
            if (phase < 0.6f) {
                float p = phase / 0.6f;                 // 0 -> 1 over the beat
                int grow = Math.round(1f + p * 3f);
                int a = Math.round(110f * (1f - p) * fade);
                if (a > 4) roundRect(bx - grow, by - grow, bw + grow * 2, bh + grow * 2, (a << 24) | (BADGE & 0xFFFFFF));
            }
        }

        // the badge scales about its own centre, not the screen's
        float bump = Config.hudPulse
                ? 1f + 0.07f * (float) Math.max(0, Math.sin((now % PULSE_MS) / (double) PULSE_MS * Math.PI * 2))
                : 1f;
        GL11.glPushMatrix();
        // Translating to the badge centre, scaling and translating back makes the bump grow around
        // the badge's middle instead of around the capsule origin.
        GL11.glTranslatef(bx + bw / 2f, by + bh / 2f, 0f);
        GL11.glScalef(bump, bump, 1f);
        GL11.glTranslatef(-(bx + bw / 2f), -(by + bh / 2f), 0f);

        roundRect(bx, by, bw, bh, Draw.alpha(BADGE, fade));
        if (!countText.isEmpty()) {
            GL11.glEnable(GL11.GL_BLEND);
            font.func_78276_b(countText, bx + (bw - font.func_78256_a(countText)) / 2 + 1, by + 1,
                    Draw.textAlpha(BADGE_TEXT, fade));
        }
        GL11.glPopMatrix();

        // This pops the outer matrix pushed before the capsule, so the two pushes and two pops
        // must stay paired.
        GL11.glPopMatrix();
    }

    // ---------------------------------------------------------------- keycap

    /** The bound key (or "Esc"), as a short glyph, rebuilt only when it changes. */
    static String keyLabel() {
        int code = ClientHub.KEY.func_151463_i(); // re-read: the player may rebind at any time
        boolean esc = Config.escMenu;
        // The glyph is rebuilt when either the key code or the Escape setting changes, since both
        // affect what the cap shows.
        if (code != keyCode || esc != keyEsc) {
            keyCode = code;
            keyEsc = esc;
            String k;
            if (esc) {
                k = ESC;
            } else {
                try {
                    k = GameSettings.func_74298_c(code);
                } catch (RuntimeException e) {
                    k = "F4"; // a keymap hiccup must not take the overlay with it
                }
            }
            // long key names overflow the cap: clip them
            keyText = k == null || k.trim().isEmpty() ? "?" : (k.length() > 10 ? k.substring(0, 10) : k);
        }
        return keyText;
    }

    // ----------------------------------------------------------------- atoms

    private static void rect(int x, int y, int w, int h, int argb) {
        // Zero-size fills and fills whose top colour byte is zero are skipped, so fully faded
        // pieces issue no draw call.
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        Gui.func_73734_a(x, y, x + w, y + h, argb);
    }

    /** 1px-corner rounded rectangle: the corner pixels are left out. */
    private static void roundRect(int x, int y, int w, int h, int argb) {
        // The corners are left out. For example, a 9 by 9 badge becomes a 7 by 9 middle plus two 1
        // by 7 sides.
        rect(x + 1, y, w - 2, h, argb);
        rect(x, y + 1, 1, h - 2, argb);
        rect(x + w - 1, y + 1, 1, h - 2, argb);
    }
}
