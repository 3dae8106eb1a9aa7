// Stand-in for Navigator's LayerManager: a map layer, its button, the visible locations and their renderer.
package com.gtnewhorizons.navigator.api.model.layers;

import com.gtnewhorizons.navigator.api.model.SupportedMods;
import com.gtnewhorizons.navigator.api.model.buttons.ButtonManager;
import com.gtnewhorizons.navigator.api.model.locations.ILocationProvider;

import java.util.Collection;
import java.util.List;

public abstract class LayerManager {
    /** The map being drawn: JourneyMap while its full map is open, NONE for the minimap. */
    private static SupportedMods openGui = SupportedMods.NONE;

    public final ButtonManager buttonManager;
    private boolean layerActive;

    public LayerManager(ButtonManager buttonManager) {
        this.buttonManager = buttonManager;
    }

    public boolean isLayerActive() {
        return layerActive;
    }

    public void activateLayer() {
        layerActive = true;
        buttonManager.activate();
    }

    public void onLayerToggled(boolean toEnable) {
        layerActive = toEnable;
    }

    /** The locations are made anew at each draw, so there is nothing to mark. */
    public void forceRefresh() {
    }

    public SupportedMods getOpenModGui() {
        return openGui;
    }

    /** Called before the locations are made, with the viewport in chunks. */
    public void onUpdatePre(int minX, int maxX, int minZ, int maxZ) {
    }

    protected abstract Collection<? extends ILocationProvider> generateVisibleLocations(int minBlockX, int minBlockZ,
            int maxBlockX, int maxBlockZ, int dimension);

    protected abstract LayerRenderer renderer(SupportedMods mod);

    /**
     * Host (the map's draw): the viewport in blocks is updated, then the layer's steps are drawn with
     * the map centred on block (cx, cz) at screen (sx, sy), blockSize pixels a block; the tooltip of the
     * step under the mouse goes into tooltip.
     */
    public void draw(SupportedMods mod, boolean minimap, double cx, double cz, int sx, int sy, int w, int h,
            double blockSize, int mouseX, int mouseY, int dimension, List<String> tooltip) {
        openGui = minimap ? SupportedMods.NONE : mod;
        try {
            int minBX = (int) Math.floor(cx - (w / 2.0) / blockSize), maxBX = (int) Math.floor(cx + (w / 2.0) / blockSize);
            int minBZ = (int) Math.floor(cz - (h / 2.0) / blockSize), maxBZ = (int) Math.floor(cz + (h / 2.0) / blockSize);
            onUpdatePre(minBX >> 4, maxBX >> 4, minBZ >> 4, maxBZ >> 4);
            LayerRenderer r = renderer(mod);
            r.refresh(generateVisibleLocations(minBX, minBZ, maxBX, maxBZ, dimension));
            r.draw(mod == SupportedMods.JourneyMap, minimap, sx + w / 2.0 - cx * blockSize, sy + h / 2.0 - cz * blockSize, blockSize,
                    mouseX, mouseY, mouseX >= sx && mouseX < sx + w && mouseY >= sy && mouseY < sy + h ? tooltip : null);
        } finally {
            openGui = SupportedMods.NONE;
        }
    }
}
