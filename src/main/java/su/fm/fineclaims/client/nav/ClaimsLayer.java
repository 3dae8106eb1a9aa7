package su.fm.fineclaims.client.nav;

import com.gtnewhorizons.navigator.api.model.SupportedMods;
import com.gtnewhorizons.navigator.api.model.layers.InteractableLayerManager;
import com.gtnewhorizons.navigator.api.model.layers.LayerRenderer;
import com.gtnewhorizons.navigator.api.model.layers.UniversalInteractableRenderer;
import com.gtnewhorizons.navigator.api.model.locations.ILocationProvider;

import java.util.Collection;
import java.util.Collections;

import net.minecraft.client.Minecraft;
import net.minecraft.util.MathHelper;

import su.fm.fineclaims.client.Area;
import su.fm.fineclaims.client.ClientConfig;

/**
 * Publishes the viewport in chunks for ClaimsStep, and asks Area for the chunks the map needs.
 */
public final class ClaimsLayer extends InteractableLayerManager {

    public static final ClaimsLayer INSTANCE = new ClaimsLayer();

    // Viewport in chunks, read by the step to skip cells off screen.
    int viewX0, viewZ0, viewX1, viewZ1;

    private ClaimsAnchor anchor;

    private ClaimsLayer() {
        super(ClaimsButton.INSTANCE);
    }

    @Override
    protected LayerRenderer addLayerRenderer(InteractableLayerManager manager, SupportedMods mod) {
        UniversalInteractableRenderer renderer = new UniversalInteractableRenderer(manager);
        renderer.withRenderStep(location -> new ClaimsStep((ClaimsAnchor) location));
        return renderer;
    }

    /**
     * The arithmetic shift floors, so block -1 lands in chunk -1, not 0.
     */
    @Override
    protected Collection<? extends ILocationProvider> generateVisibleLocations(
            int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, int dimension) {
        // The viewport arrives in blocks; convert to chunks once, here.
        viewX0 = minBlockX >> 4;
        viewZ0 = minBlockZ >> 4;
        viewX1 = maxBlockX >> 4;
        viewZ1 = maxBlockZ >> 4;

        // The anchor is replaced only on a dimension change. Otherwise the same anchor, and so the
        // same step, is reused every frame.
        if (anchor == null || anchor.getDimensionId() != dimension) {
            anchor = new ClaimsAnchor(dimension);
        }
        // Always visible, so the step keeps being drawn even with nothing loaded.
        return Collections.singletonList(anchor);
    }

    @Override
    public void onUpdatePre(int minX, int maxX, int minZ, int maxZ) {
        Minecraft mc = Minecraft.func_71410_x();
        // Without a local player there is no position to centre on, so nothing is requested.
        if (mc.field_71439_g == null) return;

        // Minimap (no map GUI open): limit the request to a square around the player.
        if (getOpenModGui() == SupportedMods.NONE) {
            int cx = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) >> 4;
            int cz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) >> 4;
            // Radius in chunks: at most a 41 x 41 chunk square centred on the player's chunk.
            int r = 20;
            minX = Math.max(minX, cx - r);
            maxX = Math.min(maxX, cx + r);
            minZ = Math.max(minZ, cz - r);
            maxZ = Math.min(maxZ, cz + r);
            // The viewport lies wholly outside the square, so Area.want never gets an inverted
            // range.
            if (minX > maxX || minZ > maxZ) return;
        }
        Area.want(minX, minZ, maxX, maxZ);
    }

    @Override
    public void onLayerToggled(boolean toEnable) {
        super.onLayerToggled(toEnable);
        // Save the setting only when it actually changes.
        if (ClientConfig.mapLayer != toEnable) ClientConfig.setMapLayer(toEnable);

        // Mark the claim set dirty so it is redrawn once the layer is back on.
        if (toEnable) Area.dirty();
    }
}
