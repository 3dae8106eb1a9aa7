// Stand-in for Navigator's UniversalInteractableRenderer: a renderer that makes one step per location.
package com.gtnewhorizons.navigator.api.model.layers;

import com.gtnewhorizons.navigator.api.model.locations.ILocationProvider;
import com.gtnewhorizons.navigator.api.model.steps.UniversalLocationInteractableStep;

import java.util.function.Function;

public class UniversalInteractableRenderer extends LayerRenderer {
    private Function<ILocationProvider, UniversalLocationInteractableStep<?>> stepMaker;

    public UniversalInteractableRenderer(InteractableLayerManager manager) {
    }

    public UniversalInteractableRenderer withRenderStep(
            Function<ILocationProvider, UniversalLocationInteractableStep<?>> stepMaker) {
        this.stepMaker = stepMaker;
        return this;
    }

    @Override
    protected UniversalLocationInteractableStep<?> step(ILocationProvider location) {
        return stepMaker.apply(location);
    }
}
