/*
 * Supplies the party layer as one MatesAnchor per dimension, drawn by MatesStep, and it shares the
 * claims button. Whether the layer is active comes straight from the client config on every query,
 * not from the layer's own toggle state.
 */
package su.fm.fineclaims.client.nav;

import com.gtnewhorizons.navigator.api.model.SupportedMods;
import com.gtnewhorizons.navigator.api.model.layers.InteractableLayerManager;
import com.gtnewhorizons.navigator.api.model.layers.LayerRenderer;
import com.gtnewhorizons.navigator.api.model.layers.UniversalInteractableRenderer;
import com.gtnewhorizons.navigator.api.model.locations.ILocationProvider;

import java.util.Collection;
import java.util.Collections;

import su.fm.fineclaims.client.ClientConfig;

// The party on the map, as its own layer. Positions are live, so the step reads
// PartyData every frame; this layer only supplies the anchor.
public final class MatesLayer extends InteractableLayerManager {

    public static final MatesLayer INSTANCE = new MatesLayer();

    private MatesAnchor anchor;

    private MatesLayer() {
        super(ClaimsButton.INSTANCE);
    }

    @Override
    public boolean isLayerActive() {
        // Overriding the base state means toggling the button does not switch this layer;
        // NavLayer.mates only forces a refresh.
        return ClientConfig.mates;
    }

    @Override
    protected LayerRenderer addLayerRenderer(InteractableLayerManager manager, SupportedMods mod) {
        UniversalInteractableRenderer renderer = new UniversalInteractableRenderer(manager);
        renderer.withRenderStep(location -> new MatesStep((MatesAnchor) location));
        return renderer;
    }

    @Override
    protected Collection<? extends ILocationProvider> generateVisibleLocations(
            int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, int dimension) {
        // A new anchor is made only when the dimension changes, so the same instance is returned
        // while the player stays in one dimension.
        if (anchor == null || anchor.getDimensionId() != dimension) {
            anchor = new MatesAnchor(dimension);
        }
        // The viewport bounds are ignored: the single anchor is always visible, and MatesStep
        // places each head from live positions itself.
        return Collections.<ILocationProvider>singletonList(anchor);
    }
}
