package su.fm.fineclaims.client.nav;

import com.gtnewhorizons.navigator.api.NavigatorApi;

import su.fm.fineclaims.client.ClientConfig;

// One wiring point for the optional map layers.
public final class NavLayer {

    private NavLayer() {
    }

    public static void init() {
        NavigatorApi.registerLayerManager(ClaimsLayer.INSTANCE);
        // Registered first, then activated only if the saved setting has the layer on.
        if (ClientConfig.mapLayer) ClaimsLayer.INSTANCE.activateLayer();

        // The party layer is active whenever the config says so.
        NavigatorApi.registerLayerManager(MatesLayer.INSTANCE);

        // Button toggles reach only the claims layer; forceRefresh makes the change show at once.
        ClaimsButton.INSTANCE.setLayerNotify(on -> {
            ClaimsLayer.INSTANCE.onLayerToggled(on);
            ClaimsLayer.INSTANCE.forceRefresh();
        });
    }

    // Called when the party display is toggled; refreshes the party layer.
    public static void mates(boolean on) {
        // Refresh only. Whether the layer shows is read from ClientConfig.mates by
        // MatesLayer.isLayerActive.
        MatesLayer.INSTANCE.forceRefresh();
    }

    public static boolean active() {
        return ClaimsLayer.INSTANCE.isLayerActive();
    }
}
