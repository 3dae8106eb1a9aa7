package su.fm.finecosmetics.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Renders the local player as an orbitable model inside a scissored viewport.
 *
 * All animation is integrated from wall-clock dt: yaw, pitch and zoom ease toward their targets.
 * {@link #frame frame()} asks the next draw to fit a vertical span of the model into the viewport,
 * {@link #reset reset()} sends the orbit back to a front or back view at the default zoom.
 */
final class Preview {

    // Aim heights in model units for each focus index.
    private static final float[] FOCUS = {1.65f, 1.5f, 1.15f, 1.45f};

    /**
     * Aim height used when no valid focus index is set; a focus aim blends in from this as zoom
     * rises.
     */
    private static final float BODY = 0.95f;

    // orbit frame (degrees); the t* fields are where the input is driving the frame toward
    float yaw, pitch = -8f, zoom = 1f, panX, panY;
    float tYaw, tPitch = -8f, tZoom = 1f;
    boolean autoRotate, walk, noArmor;
    int focus = -1;
    /**
     * A NaN frameAim means no framed aim is held, so the draw falls back to the focus blend.
     */
    private float frameLo = Float.NaN, frameHi, frameR;
    private boolean frameDue;
    private float frameAim = Float.NaN;
    /**
     * Zero until the first step, which then integrates with dt 0 instead of a huge gap.
     */
    private long last;
    private float walkTime;

    // Targets the front (or back) view along the shortest turn from the current yaw.
    void reset(boolean back) {
        tYaw = back ? 180f : 0f;
        while (tYaw - yaw > 180f) tYaw -= 360f;
        while (tYaw - yaw < -180f) tYaw += 360f;
        tPitch = -8f;
        tZoom = 1f;
        panX = 0f;
        panY = 0f;
        frameAim = Float.NaN;
    }

    /**
     * Drags move the frame directly and pin the targets to it, so the spring doesn't pull back
     * afterwards.
     */
    void turn(float dx, float dy) {
        yaw += dx;
        pitch = clampPitch(pitch + dy);
        tYaw = yaw;
        tPitch = pitch;
    }

    /** Asks for the span {@code yLo..yHi} to be framed with {@code radius} clear on both sides; both
     *  bounds negative cancels the ask. Consumed by the next draw, which knows the viewport size. */
    void frame(float yLo, float yHi, float radius) {
        // Only both bounds negative cancels; a single negative bound is still framed as given.
        if (yLo < 0 && yHi < 0) {
            frameAim = Float.NaN;
            frameDue = false;
            return;
        }
        frameLo = yLo;
        frameHi = yHi;
        frameR = radius;
        frameDue = true;
    }

    void zoomBy(int steps) {
        // Each step multiplies by 1.15, e.g. 2 steps from 1.0 give 1.3225; the result is kept
        // within 0.35..4.
        tZoom = Math.max(0.35f, Math.min(4f, tZoom * (float) Math.pow(1.15, steps)));
    }

    private static float wrap(float a) {
        // Java's % keeps the sign, so the fixups bring any angle into [-180, 180): 540 becomes
        // 180, then -180.
        a %= 360f;
        if (a >= 180f) a -= 360f;
        else if (a < -180f) a += 360f;
        return a;
    }

    private static float clampPitch(float p) {
        return Math.max(-60f, Math.min(60f, p));
    }

    private void step() {
        long now = System.currentTimeMillis();
        // A stall longer than 100 ms would lurch the spring to catch up without this cap.
        float dt = last == 0 ? 0f : Math.min(0.1f, (now - last) / 1000f);
        last = now;
        // 40 degrees per second of wall-clock time.
        if (autoRotate) tYaw += 40f * dt;
        // All three relax on the same time constant, so the model closes on the frame as one body.
        float k = 1f - (float) Math.pow(0.0005, dt);
        yaw += (tYaw - yaw) * k;
        pitch += (tPitch - pitch) * k;
        zoom += (tZoom - zoom) * k;
        // Snap once close enough, wrapping the angle so it stays small.
        if (Math.abs(tYaw - yaw) < 0.05f) yaw = tYaw = wrap(tYaw);
        if (walk) walkTime += dt * 12f;
    }

    /** Draws the player model framed in the {@code w x h} area at ({@code x},{@code y}); the pose,
     *  inventory and GL state are restored before returning. */
    void draw(Minecraft mc, int x, int y, int w, int h) {
        step();
        EntityClientPlayerMP player = mc.field_71439_g;
        if (player == null) return;
        // At zoom 1, one model unit spans h / 2.7 pixels, so a 2.7-unit-tall model fills the
        // height.
        float base = h / 2.7f;
        if (frameDue) {
            frameDue = false;
            // Fit the requested span into 80% of the viewport on both axes.
            float zh = h * 0.8f / ((frameHi - frameLo) * base);
            float zw = w * 0.8f / (2f * frameR * base);
            // The framing cap of 1.2 is tighter than the 4 allowed by zoomBy.
            tZoom = Math.max(0.35f, Math.min(1.2f, Math.min(zh, zw)));
            frameAim = (frameLo + frameHi) / 2f;
            panX = 0f;
            panY = 0f;
        }
        float scale = base * zoom;
        float aim = focus >= 0 && focus < FOCUS.length ? FOCUS[focus] : BODY;
        // The focus aim fades in between zoom 1 and 2.2; at zoom 1.6 the aim sits halfway from
        // BODY.
        float t = Math.max(0f, Math.min(1f, (zoom - 1f) / 1.2f));
        float at = !Float.isNaN(frameAim) ? frameAim : BODY + (aim - BODY) * t;
        // Shifting down by at * scale puts the aim height at the viewport centre.
        float cx = x + w / 2f + panX, cy = y + h / 2f + panY + at * scale;

        // glScissor takes framebuffer pixels with a bottom-left origin, so GUI coordinates are
        // scaled and y is flipped.
        int guiScale = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d).func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x * guiScale, mc.field_71440_d - (y + h) * guiScale,
                Math.max(0, w * guiScale), Math.max(0, h * guiScale));

        // The live player entity is posed for this render, so every field touched below is saved
        // first and restored in finally.
        float yawOffset = player.field_70761_aq, prevYawOffset = player.field_70760_ar;
        float rYaw = player.field_70177_z, prevRYaw = player.field_70126_B;
        float rPitch = player.field_70125_A, prevRPitch = player.field_70127_C;
        float head = player.field_70759_as, prevHead = player.field_70758_at;
        float swing = player.field_70754_ba, swingAmount = player.field_70721_aZ;
        float prevSwingAmount = player.field_70722_aY;
        float viewY = RenderManager.field_78727_a.field_78735_i;

        InventoryPlayer inv = player.field_71071_by;
        ItemStack[] armor = inv.field_70460_b;
        int hand = inv.field_70461_c;
        ItemStack held = hand >= 0 && hand < inv.field_70462_a.length ? inv.field_70462_a[hand] : null;

        GL11.glColor4f(1, 1, 1, 1);
        GL11.glEnable(GL11.GL_COLOR_MATERIAL);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glPushMatrix();
        try {
            // Place the model in the viewport, light it from a fixed angle, then orbit around the aim height.
            GL11.glTranslatef(cx, cy, 100f);
            // With the 180-degree roll the net scale is (s, -s, s): model up points up on a screen
            // whose y grows downward.
            GL11.glScalef(-scale, scale, scale);
            GL11.glRotatef(180f, 0f, 0f, 1f);
            // Lighting is set while turned 135 degrees and then unturned, so the light stays fixed
            // to the viewport as the model orbits.
            GL11.glRotatef(135f, 0f, 1f, 0f);
            RenderHelper.func_74519_b();
            GL11.glRotatef(-135f, 0f, 1f, 0f);
            // Translate, rotate, translate back: the orbit pivots around the aim height, not the
            // feet.
            GL11.glTranslatef(0f, at, 0f);
            GL11.glRotatef(pitch, 1f, 0f, 0f);
            GL11.glRotatef(yaw, 0f, 1f, 0f);
            GL11.glTranslatef(0f, -at, 0f);

            // Face the model straight ahead; the real rotations are restored in finally.
            player.field_70761_aq = player.field_70760_ar = 0f;
            player.field_70177_z = player.field_70126_B = 0f;
            player.field_70125_A = player.field_70127_C = 0f;
            player.field_70759_as = player.field_70758_at = 0f;

            if (walk) {
                player.field_70754_ba = walkTime;
                player.field_70721_aZ = player.field_70722_aY = 0.7f;
            } else {
                // Standing pose: no limb swing.
                player.field_70721_aZ = player.field_70722_aY = 0f;
            }
            if (noArmor) {
                // A same-length empty array stands in for the armor; the original array is put
                // back in finally.
                inv.field_70460_b = new ItemStack[armor.length];
                if (held != null) {
                    inv.field_70462_a[hand] = null;
                }
            }

            // Compensate for the entity's yOffset so the model stands at the origin.
            GL11.glTranslatef(0f, player.field_70129_M, 0f);
            RenderManager.field_78727_a.field_78735_i = 180f;

            // Drawn at the origin with partial tick 1, so the current rotation fields are used.
            RenderManager.field_78727_a.func_147940_a(player, 0D, 0D, 0D, 0f, 1f);
        } catch (RuntimeException e) {
            // A failed render is abandoned; the pose and matrix are restored in finally.
            return;
        } finally {
            inv.field_70460_b = armor;
            // Put the held item back unless the slot was filled in the meantime.
            if (held != null && hand >= 0 && hand < inv.field_70462_a.length && inv.field_70462_a[hand] == null) {
                inv.field_70462_a[hand] = held;
            }

            player.field_70761_aq = yawOffset;
            player.field_70760_ar = prevYawOffset;
            player.field_70177_z = rYaw;
            player.field_70126_B = prevRYaw;
            player.field_70125_A = rPitch;
            player.field_70127_C = prevRPitch;
            player.field_70759_as = head;
            player.field_70758_at = prevHead;
            player.field_70754_ba = swing;
            player.field_70721_aZ = swingAmount;
            player.field_70722_aY = prevSwingAmount;
            RenderManager.field_78727_a.field_78735_i = viewY;

            GL11.glPopMatrix();
            // Reset the GL state the entity render leaves behind before later GUI drawing.
            RenderHelper.func_74518_a();
            GL11.glDisable(GL12.GL_RESCALE_NORMAL);
            OpenGlHelper.func_77473_a(OpenGlHelper.field_77476_b);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            OpenGlHelper.func_77473_a(OpenGlHelper.field_77478_a);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glColor4f(1, 1, 1, 1);
        }
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator; an unset aim prints as NaN.
     */
    String debug() {
        return String.format(Locale.ROOT,
                "preview yaw %.1f pitch %.1f zoom %.2f pan %.0f %.0f target %.1f %.1f %.2f auto %s walk %s noArmor %s focus %d aim %.2f",
                yaw, pitch, zoom, panX, panY, tYaw, tPitch, tZoom, autoRotate, walk, noArmor, focus, frameAim);
    }
}
