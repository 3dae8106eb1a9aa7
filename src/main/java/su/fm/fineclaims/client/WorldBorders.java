package su.fm.fineclaims.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.MathHelper;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;

import org.lwjgl.opengl.GL11;

/**
 * Claim borders drawn as walls on chunk edges in the owners' colours, around the player:
 * always when switched on in the settings, or for a while when looked at from the panel.
 */
public final class WorldBorders {

    /** Looking from the panel lasts until lookUntil; the tab and parent screen are kept to return to them. */
    private static long lookUntil;
    /**
     * Tab and parent are kept only for back().
     */
    private static int lookTab;
    private static GuiScreen lookParent;
    /** when set, the state and the drawn cells are written to a file with this name plus ".world" */
    private static final String DEBUG = System.getProperty("fineclaims.debug");
    /** how many border sides were drawn in the last frame */
    public static int drawnEdges;

    /** shows the borders for a while, then returns to tab {@code tab} of the panel */
    public static void look(GuiScreen parent, int tab) {
        // The long 1000L keeps the product in long arithmetic.
        lookUntil = System.currentTimeMillis() + ClientConfig.lookSeconds * 1000L;
        lookTab = tab;
        lookParent = parent;
    }

    public static boolean looking() {
        // A lookUntil of 0 means no look is running, whatever the clock says.
        return lookUntil != 0 && System.currentTimeMillis() < lookUntil;
    }

    /** stops looking without opening any screen */
    public static void endLook() {
        lookUntil = 0;
        lookParent = null;
    }

    /** the panel on the tab that was looked from */
    public static GuiScreen back() {
        // The panel is built before endLook(), which clears lookParent.
        GuiScreen s = new GuiClaims(lookParent, lookTab);
        endLook();
        return s;
    }

    /** borders are drawn when switched on in the settings or while looking */
    public static boolean active() {
        return ClientConfig.bordersAlways || looking();
    }

    /** ends an expired look and asks for the claims of the chunks around the player */
    static void tick() {
        // An expired look ends here without opening a screen; only Esc and back() return to the
        // panel.
        if (lookUntil != 0 && System.currentTimeMillis() >= lookUntil) endLook();
        Minecraft mc = Minecraft.func_71410_x();
        if (!active() || mc.field_71439_g == null) return;
        /* one chunk beyond the drawn radius, so the outer sides know their neighbours */
        int radius = ClientConfig.bordersRadius + 1;
        // Floor, then an arithmetic shift, gives the chunk also for negative coordinates: x = -1.5
        // floors to -2, and -2 >> 4 is chunk -1.
        int cx = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) >> 4;
        int cz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) >> 4;
        Area.want(cx - radius, cz - radius, cx + radius, cz + radius);
    }

    @SubscribeEvent
    public void onGuiOpen(GuiOpenEvent event) {
        // Esc while looking opens the panel on the tab looked from instead of the pause menu.
        if (event.gui instanceof GuiIngameMenu && looking()) event.gui = back();
    }

    @SubscribeEvent
    public void onRenderWorld(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // drawnEdges is reset on every early return, so the debug file never shows a stale count.
        if (!active() || mc.field_71441_e == null || mc.field_71451_h == null || Area.size() == 0) {
            drawnEdges = 0; return;
        }
        EntityLivingBase view = mc.field_71451_h;
        float pt = event.partialTicks;
        // Interpolated between the last and current tick by partialTicks, so the walls do not
        // jitter between ticks.
        double px = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double py = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt;
        double pz = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;

        int pcx = MathHelper.func_76128_c(px) >> 4;
        int pcz = MathHelper.func_76128_c(pz) >> 4;
        int r = ClientConfig.bordersRadius;
        /* walls from three blocks below the feet, nine blocks high */
        double y0 = Math.floor(view.field_70163_u) - 3;
        double y1 = y0 + 9;

        GL11.glPushMatrix();
        // Everything changed below is restored by the matching pop in finally, even if drawing
        // throws.
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_CURRENT_BIT
                | GL11.GL_LINE_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        try {
            // After this shift, vertices are given in world coordinates.
            GL11.glTranslated(-px, -py, -pz);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            // Walls are seen from both sides.
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Translucent walls write no depth, so they do not hide one another; depth testing
            // stays on, so blocks still hide them.
            GL11.glDepthMask(false);
            GL11.glLineWidth(2F);

            /* Two passes: translucent wall quads first, then a line grid on them.
             * Colour is set per vertex through the Tessellator. */
            int edges = 0;
            Tessellator t = Tessellator.field_78398_a;
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0) t.func_78382_b();
                else t.func_78371_b(GL11.GL_LINES);
                for (int cz = pcz - r; cz <= pcz + r; cz++)
                    for (int cx = pcx - r; cx <= pcx + r; cx++) {
                        Area.Owner o = Area.at(cx, cz);
                        if (o == null) continue;
                        /* chunks farther from the player fade, down to 0.35 */
                        double dist = Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz));
                        // With radius 4: distance 0 gives 1, distance 2 gives 1 - 2/5 = 0.6,
                        // distance 4 gives 0.2, raised to 0.35.
                        float fade = (float)Math.max(0.35, 1 - dist / (r + 1));

                        /* own claims a bit lighter */
                        int color = o.mine() ? mix(o.color, 0xFFFFFF, 0.25f) : o.color;
                        float rr = (color >> 16 & 255) / 255f;
                        float gg = (color >>  8 & 255) / 255f;
                        float bb = (color       & 255) / 255f;

                        double x0 = cx << 4, z0 = cz << 4;
                        // Where two owners meet, each draws its own side; the inset keeps the two
                        // walls 0.08 apart instead of in one plane.
                        double near = 0.04;   /* walls slightly inside the chunk */
                        double[][] sides = {
                            {x0, z0 + near,  x0 + 16, z0 + near},        /* north */
                            {x0, z0 + 16 - near, x0 + 16, z0 + 16 - near}, /* south */
                            {x0 + near, z0,  x0 + near, z0 + 16},       /* west */
                            {x0 + 16 - near, z0, x0 + 16 - near, z0 + 16} /* east */
                        };
                        /* a side is drawn only where the neighbour is not the same owner */
                        int[][] next = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
                        for (int s = 0; s < 4; s++) {
                            Area.Owner n = Area.at(cx + next[s][0], cz + next[s][1]);
                            // A side is skipped only when the neighbour matches both in id and in
                            // kind.
                            if (n != null && n.id.equals(o.id) && n.kind == o.kind) continue;
                            double[] sd = sides[s];
                            if (pass == 0) {
                                t.func_78369_a(rr, gg, bb,
                                        (o.mine() ? 0.16f : 0.11f) * fade);
                                t.func_78377_a(sd[0], y0, sd[1]);
                                t.func_78377_a(sd[2], y0, sd[3]);
                                t.func_78377_a(sd[2], y1, sd[3]);
                                t.func_78377_a(sd[0], y1, sd[1]);
                                edges++;
                            } else {
                                t.func_78369_a(rr, gg, bb,
                                        0.9f * fade);
                                /* horizontal lines every three blocks */
                                for (double y = y0; y <= y1 + 0.01; y += 3) {
                                    t.func_78377_a(sd[0], y, sd[1]);
                                    t.func_78377_a(sd[2], y, sd[3]);
                                }
                                /* five vertical lines along the side */
                                for (int k = 0; k <= 4; k++) {
                                    // At k/4 of the side: 0, 4, 8, 12 and 16 blocks along it.
                                    double lineX = sd[0] + (sd[2] - sd[0]) * k / 4;
                                    double lineZ = sd[1] + (sd[3] - sd[1]) * k / 4;
                                    t.func_78377_a(lineX, y0, lineZ);
                                    t.func_78377_a(lineX, y1, lineZ);
                                }
                            }
                        }
                    }
                // One draw call per pass, after every chunk in the square was added.
                t.func_78381_a();
            }
            drawnEdges = edges;
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
            // The colour is set again after the pop, so later drawing starts from opaque white.
            GL11.glColor4f(1F, 1F, 1F, 1F);
        }
    }

    /**
     * Mixes each channel in a straight line and drops alpha. mix(0x000000, 0xFFFFFF, 0.25f) is
     * 0x3F3F3F, since 255 * 0.25 = 63.75 truncates to 63.
     */
    private static int mix(int a, int b, float f) {
        int r = (int)((a >> 16 & 255) * (1 - f) + (b >> 16 & 255) * f);
        int g = (int)((a >>  8 & 255) * (1 - f) + (b >>  8 & 255) * f);
        int bl = (int)((a & 255) * (1 - f) + (b & 255) * f);
        return r << 16 | g << 8 | bl;
    }

    /** while looking, a line at the top tells how to go back and how long is left */
    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        if (event.type != RenderGameOverlayEvent.ElementType.ALL || !looking()) return;
        Minecraft mc = Minecraft.func_71410_x();
        /* nothing over another open screen */
        if (mc.field_71462_r != null) return;
        FontRenderer font = mc.field_71466_p;
        // Seconds left, rounded up: 1500 ms shows 2 s, 1 ms shows 1 s.
        int left = (int)Math.max(0, (lookUntil - System.currentTimeMillis() + 999) / 1000);
        String title = "Границы приватов в мире";
        String hint = "§7" + ClientSide.keyName() + " или Esc - назад к карте, ещё " + left + " с";
        int w = event.resolution.func_78326_a();
        int tw = Math.max(font.func_78256_a(title), font.func_78256_a(hint));
        int x = (w - tw) / 2, y = 26;
        GL11.glEnable(GL11.GL_BLEND);
        Gui.func_73734_a(x - 8, y - 4, x + tw + 8, y + 22, 0x900E0E12);
        Gui.func_73734_a(x - 8, y + 21, x + tw + 8, y + 22, 0xFF5AA8FF);
        font.func_78261_a(title, (w - font.func_78256_a(title)) / 2, y, 0xFFFFFFFF);
        font.func_78261_a(hint, (w - font.func_78256_a(hint)) / 2, y + 10, 0xFFFFFFFF);
        GL11.glColor4f(1F, 1F, 1F, 1F);
        if (DEBUG != null) debug(mc);
    }

    private static long debugAt;
    /** Writes the state to the debug file, at most twice a second. */
    static void debug(Minecraft mc) {
        long now = System.currentTimeMillis();
        if (DEBUG == null || now - debugAt < 500) return;
        debugAt = now;
        StringBuilder sb = new StringBuilder();
        sb.append("borders active=").append(active()).append(" looking=").append(looking())
                .append(" always=").append(ClientConfig.bordersAlways)
                .append(" edges=").append(drawnEdges)
                .append(" radius=").append(ClientConfig.bordersRadius)
                .append(" screen=").append(mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getSimpleName())
                .append('\n').append(Area.debugLine()).append('\n');
        int n = 0;
        for (java.util.Map.Entry<Long, Area.Owner> e : Area.cells().entrySet()) {
            // Stops after 4001 cells.
            if (n++ > 4000) break;   /* keep the file bounded */
            sb.append("c ").append(Area.unpackX(e.getKey())).append(' ').append(Area.unpackZ(e.getKey()))
                    .append(' ').append(e.getValue().kind).append(' ').append(e.getValue().id).append('\n');
        }
        /* on a JourneyMap fullscreen map, the position of our button: the button list is private,
         * so it is read by its deobfuscated name, then by its obfuscated one */
        if (mc.field_71462_r != null
                && mc.field_71462_r.getClass().getName().startsWith("journeymap.client.ui.fullscreen")) {
            // Names are tried in order; the loop stops at the first field that reads.
            for (String name : new String[]{"buttonList", "field_146292_n"}) {
                try {
                    java.lang.reflect.Field f = GuiScreen.class.getDeclaredField(name);
                    f.setAccessible(true);
                    for (Object o : (java.util.List<?>)f.get(mc.field_71462_r)) {
                        GuiButton b = (GuiButton)o;
                        if (b.field_146126_j != null && (b.field_146126_j.contains("FineClaims")
                                || b.field_146126_j.equals("Приваты"))) {
                            sb.append("navbutton ").append(b.field_146128_h + b.field_146120_f / 2).append(' ')
                                    .append(b.field_146129_i + b.field_146121_g / 2).append(' ')
                                    .append(b.field_146125_m).append('\n');
                        }
                    }
                    // Reached only when the field was read without an exception.
                    break;
                } catch (ReflectiveOperationException | RuntimeException ignored) { }
            }
        }
        try {
            // The file is overwritten each time; a failed write is dropped, not retried.
            java.nio.file.Files.write(new java.io.File(DEBUG + ".world").toPath(),
                    sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException ignored) { }
    }
}
