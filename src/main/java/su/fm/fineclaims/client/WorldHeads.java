package su.fm.fineclaims.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderWorldLastEvent;

import org.lwjgl.opengl.GL11;

/**
 * Heads of party mates drawn in the world, with name and distance, at a constant size on screen.
 */
public final class WorldHeads {
    private static final double MAX_DRAW = 48; // farther heads are drawn at this distance along their direction
    /** For the debug file: how many heads were drawn in the last frame, and the last one's coordinates. */
    public static int drawn;
    public static String last = "";

    @SubscribeEvent
    public void onRenderLast(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Reset before any early return, so the count always belongs to this frame.
        drawn = 0;
        if (!ClientConfig.worldHeads || mc.field_71474_y.field_74319_N
                || mc.field_71439_g == null || mc.field_71441_e == null) return;
        if (PartyData.mates().isEmpty()) return;

        float pt = event.partialTicks;
        /* the camera position, interpolated for this frame */
        EntityLivingBase view = mc.field_71451_h == null ? mc.field_71439_g : mc.field_71451_h;
        double cx = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double cy = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt;
        double cz = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;

        ScaledResolution res = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        /* world units per GUI pixel at distance 1, from the field of view */
        double unit = 2 * Math.tan(Math.toRadians(mc.field_71474_y.field_74334_X) / 2)
                / mc.field_71440_d * res.func_78325_e();

        /* mates closer than this are not drawn */
        int from = ClientConfig.worldHeadsFrom;
        boolean set = false;
        for (PartyData.Mate m : PartyData.mates()) {
            if (!m.sameWorld()) continue;
            EntityPlayer player = m.entity();
            /* a loaded player is interpolated; otherwise the position the server sent */
            double x, y, z;
            if (player != null) {
                x = player.field_70142_S + (player.field_70165_t - player.field_70142_S) * pt;
                y = player.field_70137_T + (player.field_70163_u - player.field_70137_T) * pt;
                z = player.field_70136_U + (player.field_70161_v - player.field_70136_U) * pt;
            } else {
                x = m.x(); y = m.y(); z = m.z();
            }
            /* above the head */
            y += 2.3;
            double dx = x - cx, dy = y - cy, dz = z - cz;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // d < 1 also keeps the division by d below from going near zero.
            if (d < from || d < 1) continue;
            // GL state is set only once, and only when at least one head is drawn, so end() always
            // matches begin().
            if (!set) { begin(); set = true; }
            /* fades in over eight metres beyond the near limit */
            float alpha = (float)Math.max(0.15, Math.min(1, 0.15 + (d - from) / 8));
            /* farther than MAX_DRAW the head is moved in along the view ray, scaled to keep its size */
            double k = Math.min(d, MAX_DRAW) / d;
            draw(mc, m, dx * k, dy * k, dz * k, Math.min(d, MAX_DRAW) * unit * ClientConfig.worldHeadsScale, d, alpha);
            drawn++;
            // Overwritten for each head, so only the last mate drawn is kept.
            last = String.format(java.util.Locale.ROOT,
                    "cam %.1f %.1f %.1f head %.1f %.1f %.1f d %.1f %s",
                    cx, cy, cz, x, y, z, d, player != null ? "entity" : "server");
        }
        if (set) end();
    }

    private static void begin() {
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        RenderHelper.func_74518_a();
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_FOG);
        /* seen through walls */
        GL11.glDisable(GL11.GL_CULL_FACE);
        // Depth test off and no depth writes: heads show through walls and do not hide one
        // another.
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_BLEND);
        // Colour is blended by its alpha; the destination alpha is taken from the source as is.
        OpenGlHelper.func_148821_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
    }

    private static void end() {
        GL11.glDepthMask(true);
        GL11.glPopAttrib();
        GL11.glColor4f(1F, 1F, 1F, 1F);
    }

    private static void draw(Minecraft mc, PartyData.Mate m, double x, double y, double z,
                             double s, double dist, float alpha) {
        FontRenderer font = mc.field_71466_p;
        RenderManager rm = RenderManager.field_78727_a;
        GL11.glPushMatrix();
        /* billboard facing the camera, in GUI pixels */
        GL11.glTranslated(x, y, z);
        // Turned by the render manager's view angles, so the quad faces the camera.
        GL11.glRotatef(-rm.field_78735_i, 0, 1, 0);
        GL11.glRotatef(rm.field_78732_j,  1, 0, 0);
        // Negative x and y scales turn GUI drawing, where y grows downward, upright in the world.
        // s turns one GUI pixel into world units.
        GL11.glScaled(-s, -s, s);

        /* frame in the team colour behind the head */
        int size = 16;
        int team = Net.team.color & 0x00FFFFFF;
        // Never below 4, so even a nearly faded head gets a non-zero alpha byte.
        int argb = Math.max(4, (int)(alpha * 255)) << 24;
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        Gui.func_73734_a(-size / 2 - 1, -size - 1, size / 2 + 1, 1,
                argb | (team == 0 ? 0x5AA8FF : team));
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f(1F, 1F, 1F, alpha);
        Heads.draw(m.name, -size / 2f, -size, size);

        /* name and distance below the head */
        String line = m.name + " §7" + PartyHud.distance(dist);
        int w = font.func_78256_a(line);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        // The background gets at most 0x90 alpha and fades with the head.
        Gui.func_73734_a(-w / 2 - 2, 3, w / 2 + 2, 13, (int)(alpha * 0x90) << 24);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        font.func_78276_b(line, -w / 2, 4, argb | 0xFFFFFF);
        /* no health left: marked as dead */
        if (m.health <= 0) {
            String dead = "погиб";
            font.func_78276_b(dead, -font.func_78256_a(dead) / 2, 14, argb | 0xFF8A7A);
        }

        GL11.glPopMatrix();
    }
}
