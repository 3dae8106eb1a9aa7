// Stand-in for Navigator's InteractableLayerManager: a layer whose steps take the mouse, with one renderer per map.
package com.gtnewhorizons.navigator.api.model.layers;

import com.gtnewhorizons.navigator.api.model.SupportedMods;
import com.gtnewhorizons.navigator.api.model.buttons.ButtonManager;

import java.util.EnumMap;
import java.util.Map;

public abstract class InteractableLayerManager extends LayerManager {
    private final Map<SupportedMods, LayerRenderer> renderers = new EnumMap<>(SupportedMods.class);

    public InteractableLayerManager(ButtonManager buttonManager) {
        super(buttonManager);
    }

    protected abstract LayerRenderer addLayerRenderer(InteractableLayerManager manager, SupportedMods mod);

    @Override
    protected LayerRenderer renderer(SupportedMods mod) {
        return renderers.computeIfAbsent(mod, m -> addLayerRenderer(this, m));
    }
}
