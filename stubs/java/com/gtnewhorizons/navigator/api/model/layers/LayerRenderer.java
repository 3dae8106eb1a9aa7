// Stand-in for Navigator's LayerRenderer: the steps of a layer's visible locations, drawn on a map.
package com.gtnewhorizons.navigator.api.model.layers;

import com.gtnewhorizons.navigator.api.model.locations.ILocationProvider;
import com.gtnewhorizons.navigator.api.model.steps.UniversalLocationInteractableStep;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class LayerRenderer {
    private final Map<Long, UniversalLocationInteractableStep<?>> steps = new LinkedHashMap<>();

    protected abstract UniversalLocationInteractableStep<?> step(ILocationProvider location);

    /** Keeps the step of each location still visible (by its toLong), makes the new ones, drops the rest. */
    void refresh(Collection<? extends ILocationProvider> locations) {
        Map<Long, UniversalLocationInteractableStep<?>> old = new LinkedHashMap<>(steps);
        steps.clear();
        for (ILocationProvider l : locations) {
            UniversalLocationInteractableStep<?> s = old.get(l.toLong());
            steps.put(l.toLong(), s != null && s.getLocation() == l ? s : step(l));
        }
    }

    void draw(boolean journeyMap, boolean minimap, double originX, double originY, double blockSize, int mouseX, int mouseY,
            List<String> tooltip) {
        for (UniversalLocationInteractableStep<?> s : steps.values()) {
            ILocationProvider l = s.getLocation();
            double x = originX + l.getBlockX() * blockSize, y = originY + l.getBlockZ() * blockSize;
            s.place(journeyMap, minimap, blockSize, x, y);
            s.preRender(x, y, 1F, blockSize);
            s.draw(s.getX(), s.getY(), 1F, blockSize);
        }
        if (tooltip == null) return;
        for (UniversalLocationInteractableStep<?> s : steps.values()) {
            if (s.isMouseOver(mouseX, mouseY)) s.getTooltip(tooltip);
        }
    }
}
