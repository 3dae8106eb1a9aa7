/*
 * Draws the claims layer for its anchor from the chunk map in Area each frame. draw keeps only
 * cells inside the viewport that ClaimsLayer stored in generateVisibleLocations. It fills them and
 * strokes their owner borders in one quad batch, then draws SERVER hatching in a separate line
 * batch. isMouseOver turns the mouse position into a chunk and stores it, and getTooltip then asks
 * Area to describe that chunk, so it relies on isMouseOver having run first. The counts from the
 * last draw feed the debug file, written only when the fineclaims.debug property is set.
 */
package su.fm.fineclaims.client.nav;

import com.gtnewhorizons.navigator.api.model.steps.UniversalLocationInteractableStep;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.Tessellator;

import org.lwjgl.opengl.GL11;

import su.fm.fineclaims.client.Area;
import su.fm.fineclaims.client.ClaimData;

// Draws one anchor covering the viewport. Works by cell (16 blocks): each claimed
// chunk is filled, and its borders are drawn where the owner changes.
final class ClaimsStep extends UniversalLocationInteractableStep<ClaimsAnchor> {

    /**
     * Base path for debug files; null unless the system property is set, and then debug never
     * runs.
     */
    private static final String DEBUG = System.getProperty("fineclaims.debug");

    /**
     * Border alpha for land that is not the player's own; own borders use 255.
     */
    private static final int EDGE_ALPHA = 220;

    /**
     * Chunk under the mouse as found by the last isMouseOver, read by getTooltip.
     */
    private int hoverX, hoverZ;
    private boolean hovering;

    /**
     * Time of the last debug write, used to throttle writes.
     */
    private long debugAt;
    private int drawnCells, drawnEdges;

    ClaimsStep(ClaimsAnchor anchor) {
        super(anchor);
    }

    // blockSize is the number of pixels in one block, so a chunk is 16 of them.
    @Override
    public void preRender(double x, double y, float drawScale, double zoom) {
        // On JourneyMap the drawing is offset by minus half a block in pixels; other maps get no
        // offset.
        setOffset(isJourneyMap ? -blockSize / 2.0 : 0);
    }

    /**
     * Chunk width on screen: 16 times blockSize on JourneyMap, else 16; for example, blockSize 2
     * gives 32.
     */
    private double chunkSize() {
        return 16 * (isJourneyMap ? blockSize : 1.0);
    }

    @Override
    public void draw(double x, double y, float drawScale, double zoom) {
        Map<Long, Area.Owner> cells = Area.cells();
        ClaimsLayer layer = ClaimsLayer.INSTANCE;
        double cs = chunkSize();
        // An eighth of a chunk, clamped to 1..2.5 px; cs 32 gives 4, clamped to 2.5, and cs 8
        // gives 1.
        double edge = Math.max(1, Math.min(2.5, cs / 8));

        // One chunk of slack on each side of the viewport.
        int vx0 = layer.viewX0 - 1, vz0 = layer.viewZ0 - 1;
        int vx1 = layer.viewX1 + 1, vz1 = layer.viewZ1 + 1;

        GL11.glDisable(GL11.GL_TEXTURE_2D);
        Tessellator t = Tessellator.field_78398_a;
        // Every fill and edge below goes into this single batch, which is ended after the loop.
        t.func_78382_b();   // GL_QUADS

        int n = 0, e = 0;
        // The hatch pass needs GL_LINES, so it runs after the quad batch ends.
        boolean hatch = false;

        for (Map.Entry<Long, Area.Owner> entry : cells.entrySet()) {
            long c = entry.getKey();
            int cx = Area.unpackX(c), cz = Area.unpackZ(c);
            // Cells outside the widened viewport are skipped, so off-screen claims cost only this
            // check.
            if (cx < vx0 || cx > vx1 || cz < vz0 || cz > vz1) continue;

            Area.Owner o = entry.getValue();
            // Screen corner of the cell: chunk coordinate times chunk size, added to the anchor's
            // screen position.
            double sx = x + cx * cs;
            double sy = y + cz * cs;
            boolean mine = o.mine();

            // Own land is filled strongest, then OTHER and SERVER, then everything else.
            int fillAlpha = mine ? 110
                    : o.kind == ClaimData.OTHER ? 80
                    : o.kind == ClaimData.SERVER ? 70 : 55;
            quad(t, sx, sy, cs, cs, o.color, fillAlpha);
            n++;
            if (o.kind == ClaimData.SERVER) hatch = true;

            // Own borders are blended 45% toward white.
            int lineColor = mine ? mix(o.color, 0xFFFFFF, .45f) : o.color;
            // Own edges are 1.6x, OTHER and SERVER are 1x, and others are 0.6x but never under 1 px.
            double th = mine ? edge * 1.6
                    : o.kind == ClaimData.OTHER || o.kind == ClaimData.SERVER
                    ? edge : Math.max(1, edge * .6);
            int lineAlpha = mine ? 255 : EDGE_ALPHA;

            // Only edges against a different owner get a line, so the interior of a
            // claim is never stroked.
            if (differs(o, cx, cz - 1)) { quad(t, sx, sy, cs, th, lineColor, lineAlpha); e++; }
            if (differs(o, cx, cz + 1)) { quad(t, sx, sy + cs - th, cs, th, lineColor, lineAlpha); e++; }
            if (differs(o, cx - 1, cz)) { quad(t, sx, sy, th, cs, lineColor, lineAlpha); e++; }
            if (differs(o, cx + 1, cz)) { quad(t, sx + cs - th, sy, th, cs, lineColor, lineAlpha); e++; }
        }
        // The quad batch must end before the GL_LINES batch can start.
        t.func_78381_a();

        // Runs only if a SERVER cell was filled this frame and chunks are at least 6 px wide.
        if (hatch && cs >= 6) {
            GL11.glLineWidth(1);
            t.func_78371_b(GL11.GL_LINES);
            for (Map.Entry<Long, Area.Owner> entry : cells.entrySet()) {
                Area.Owner o = entry.getValue();
                if (o.kind != ClaimData.SERVER) continue;
                int cx = Area.unpackX(entry.getKey()), cz = Area.unpackZ(entry.getKey());
                if (cx < vx0 || cx > vx1 || cz < vz0 || cz > vz1) continue;
                double sx = x + cx * cs, sy = y + cz * cs;
                // Hatch colour is the owner colour at alpha 170.
                t.func_78370_a((o.color >> 16) & 255, (o.color >> 8) & 255, o.color & 255, 170);
                // f steps through cs/4, cs/2, 3cs/4 and cs. Each step joins the left edge to the
                // top edge at depth f. Below 4 it also joins the bottom edge to the right edge,
                // giving seven parallel diagonals. k = 4 is the bottom-left to top-right corner
                // line.
                for (int k = 1; k <= 4; k++) {
                    double f = cs * k / 4;
                    // Diagonal hatch lines across the cell.
                    t.func_78377_a(sx, sy + f, 0);
                    t.func_78377_a(sx + f, sy, 0);
                    if (k < 4) {
                        t.func_78377_a(sx + f, sy + cs, 0);
                        t.func_78377_a(sx + cs, sy + f, 0);
                    }
                }
            }
            t.func_78381_a();
        }

        // Restores texturing turned off before the batches.
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        // Kept for the debug line.
        drawnCells = n;
        drawnEdges = e;

        if (DEBUG != null) debug(x, y, cs);
    }

    /**
     * True when the neighbour chunk is unclaimed or differs in kind or id, so claims bordering
     * wilderness always get a line on that side.
     */
    private static boolean differs(Area.Owner o, int cx, int cz) {
        Area.Owner n = Area.at(cx, cz);
        return n == null || n.kind != o.kind || !n.id.equals(o.id);
    }

    /**
     * The colour is set once before the four vertices, so it applies to the whole quad; bits above
     * the low 24 of rgb are dropped.
     */
    private static void quad(Tessellator t, double x, double y, double w, double h, int rgb, int alpha) {
        t.func_78370_a((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha);
        // Vertices starting bottom-left.
        t.func_78377_a(x, y + h, 0);
        t.func_78377_a(x + w, y + h, 0);
        t.func_78377_a(x + w, y, 0);
        t.func_78377_a(x, y, 0);
    }

    /**
     * Blends each channel linearly: f = 0 gives a, and f = 1 gives b. Black mixed with white at
     * .45 gives 255 × .45 = 114.75, truncated to 114 per channel.
     */
    private static int mix(int a, int b, float f) {
        int r = (int) (((a >> 16) & 255) * (1 - f) + ((b >> 16) & 255) * f);
        int g = (int) (((a >> 8) & 255) * (1 - f) + ((b >> 8) & 255) * f);
        int bl = (int) ((a & 255) * (1 - f) + (b & 255) * f);
        return r << 16 | g << 8 | bl;
    }

    @Override
    public boolean isMouseOver(int mouseX, int mouseY) {
        // Floor division keeps negative offsets in negative chunks; an offset of -5 with cs 16
        // gives chunk -1, not 0.
        double cs = chunkSize();
        int cx = (int) Math.floor((mouseX - getX()) / cs);
        int cz = (int) Math.floor((mouseY - getY()) / cs);
        // Reports hover only over a claimed chunk, so unclaimed land shows no tooltip.
        hovering = Area.at(cx, cz) != null;
        hoverX = cx;
        hoverZ = cz;
        return hovering;
    }

    @Override
    public void getTooltip(List<String> list) {
        // Uses the chunk stored by the last isMouseOver.
        if (hovering) Area.describe(hoverX, hoverZ, list);
    }

    /**
     * The action key does nothing on this layer.
     */
    @Override
    public void onActionKeyPressed() {
    }

    private void debug(double x, double y, double cs) {
        long now = System.currentTimeMillis();
        // Writes at most once every 400 ms per step.
        if (now - debugAt < 400) return;
        debugAt = now;
        String line = "nav " + (isMinimap() ? "minimap" : "full")
                + " x=" + Math.round(x * 100) / 100.0 + " y=" + Math.round(y * 100) / 100.0
                + " cs=" + Math.round(cs * 1000) / 1000.0
                + " cells=" + drawnCells + " edges=" + drawnEdges
                + " view=" + ClaimsLayer.INSTANCE.viewX0 + "," + ClaimsLayer.INSTANCE.viewZ0
                + ".." + ClaimsLayer.INSTANCE.viewX1 + "," + ClaimsLayer.INSTANCE.viewZ1
                + " hover=" + (hovering ? hoverX + "," + hoverZ : "-")
                + " active=" + ClaimsLayer.INSTANCE.isLayerActive() + "\n";
        try {
            // Each write replaces the file, so it holds only the latest line, with separate files
            // for the minimap and the full map; write failures are ignored.
            Files.write(new File(DEBUG + (isMinimap() ? ".navmini" : ".navfull")).toPath(),
                    line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
