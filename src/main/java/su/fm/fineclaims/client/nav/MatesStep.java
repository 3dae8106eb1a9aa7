package su.fm.fineclaims.client.nav;

import com.gtnewhorizons.navigator.api.model.steps.UniversalLocationInteractableStep;
import com.gtnewhorizons.navigator.api.util.DrawUtils;

import cpw.mods.fml.common.FMLLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumChatFormatting;

import org.lwjgl.opengl.GL11;

import su.fm.fineclaims.client.ClientConfig;
import su.fm.fineclaims.client.Heads;
import su.fm.fineclaims.client.Net;
import su.fm.fineclaims.client.PartyData;
import su.fm.fineclaims.client.PartyHud;

// Draws every party member on the map. Nothing is stored: both the list and the
// coordinates are taken fresh each frame.
final class MatesStep extends UniversalLocationInteractableStep<MatesAnchor> {

    private static final String DEBUG = System.getProperty("fineclaims.debug");

    // A draw failure is logged only once.
    private static boolean failed;

    private long debugAt;

    private PartyData.Mate hover;
    // Screen position and size of each mate as drawn this frame: {x, y, size}.
    // Used by the hover test and the debug output.
    private final Map<PartyData.Mate, double[]> drawn = new IdentityHashMap<>();

    MatesStep(MatesAnchor anchor) {
        super(anchor);
    }

    @Override
    public void preRender(double x, double y, float drawScale, double zoom) {
        setOffset(isJourneyMap ? -blockSize / 2.0 : 0);
    }

    @Override
    public void draw(double x, double y, float drawScale, double zoom) {
        // Cleared before drawing, so hover can only hit mates placed this frame.
        drawn.clear();
        try {
        // blockSize is pixels per block on JourneyMap; the head size is fixed in
        // screen pixels and scaled by the config.
        double bs = isJourneyMap ? blockSize : 1;
        // Head size in pixels: 9 on the minimap or 14 on the full map, times the scale. For
        // example, scale 1.5 gives 21 on the full map.
        double s = (isMinimap() ? 9 : 14) * ClientConfig.mapHeadsScale;
        // Alpha bits are stripped. A zero result counts as no team colour and is replaced below by
        // a fixed blue.
        int team = Net.team.color & 0xFFFFFF;
        for (PartyData.Mate m : PartyData.mates()) {
            // Mates in another world never enter drawn, so they cannot be hovered either.
            if (!m.sameWorld()) continue;
            double wx = m.x(), wz = m.z();
            // Prefer the live entity position when the player is loaded.
            EntityPlayer e = m.entity();
            if (e != null) {
                wx = e.field_70165_t;
                wz = e.field_70161_v;
            }
            // Anchor point plus world position times pixels per block. For example, x 100, wx 32.5
            // and bs 4 give 230.
            double px = x + wx * bs, py = y + wz * bs;
            drawn.put(m, new double[]{px, py, s});

            // Frame in the team colour behind the head.
            DrawUtils.drawRect(px - s / 2 - 1, py - s / 2 - 1, s + 2, s + 2,
                    team == 0 ? 0x5AA8FF : team, 255);
            // Drawn after the frame so it sits on top. The frame extends 1 px beyond the head on
            // each side.
            Heads.draw(m.name, (float) (px - s / 2), (float) (py - s / 2), (float) s);

            // Names only on the full map; there is no room on the minimap.
            if (!isMinimap())
                DrawUtils.drawLabel(m.name, px, py + s / 2 + 3,
                        m.health <= 0 ? 0xFF8A7A : 0xFFFFFF, 0, true, fontScale);
        }
        // Reset the GL colour so a tint left by the drawing does not carry into later map
        // rendering.
        GL11.glColor4f(1, 1, 1, 1);
        if (DEBUG != null) debug();
        } catch (RuntimeException ex) {
            // Logged and dropped, never allowed to carry the map with it.
            if (failed) return;
            // Later failures return silently. Either way, the rest of this frame's mates are not
            // drawn.
            failed = true;
            FMLLog.warning("[FineClaims] drawing the party on the map failed "
                    + "(logged once): %s", ex);
        }
    }

    private void debug() {
        long now = System.currentTimeMillis();
        // At most one write per 400 ms. The file is overwritten, so it shows the latest frame
        // only, or "none".
        if (now - debugAt < 400) return;
        debugAt = now;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<PartyData.Mate, double[]> en : drawn.entrySet())
            sb.append("mate ").append(en.getKey().name).append(' ')
              .append(Math.round(en.getValue()[0])).append(' ')
              .append(Math.round(en.getValue()[1])).append(' ')
              .append(en.getValue()[2]).append('\n');
        try {
            Files.write(new File(DEBUG + (isMinimap() ? ".matesmini" : ".matesfull")).toPath(),
                    (sb.length() == 0 ? "none\n" : sb.toString())
                            .getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    // A square around each head where the draw actually put it.
    @Override
    public boolean isMouseOver(int mouseX, int mouseY) {
        // The hit box is the drawn square plus 1 px, matching the frame. With overlapping heads,
        // whichever comes last in the map's iteration order wins.
        hover = null;
        for (Map.Entry<PartyData.Mate, double[]> en : drawn.entrySet()) {
            double[] p = en.getValue();
            if (Math.abs(mouseX - p[0]) <= p[2] / 2 + 1 && Math.abs(mouseY - p[1]) <= p[2] / 2 + 1)
                hover = en.getKey();
        }
        return hover != null;
    }

    @Override
    public void getTooltip(List<String> list) {
        PartyData.Mate m = hover;
        // Null when the last isMouseOver found no head.
        if (m == null) return;
        list.add(EnumChatFormatting.WHITE + m.name);
        list.add(EnumChatFormatting.GRAY + "Здоровье: "
                + (m.health <= 0
                ? EnumChatFormatting.RED + "погиб"
                : (int) Math.ceil(m.health) + " / " + (int) Math.ceil(m.maxHealth)));
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            // Horizontal distance from the local player, in blocks.
            double dx = m.x() - mc.field_71439_g.field_70165_t;
            double dz = m.z() - mc.field_71439_g.field_70161_v;
            list.add(EnumChatFormatting.GRAY + "Расстояние: " + PartyHud.distance(Math.sqrt(dx * dx + dz * dz)));
        }
        // Coordinates are floored, so -0.5 shows as -1.
        list.add(EnumChatFormatting.DARK_GRAY + "X " + (int) Math.floor(m.x())
                + ", Y " + (int) Math.floor(m.y()) + ", Z " + (int) Math.floor(m.z()));
    }

    @Override
    public void onActionKeyPressed() {
    }
}
