// Stand-in for Navigator's NavigatorApi: the registry of map layers.
package com.gtnewhorizons.navigator.api;

import com.gtnewhorizons.navigator.api.model.layers.LayerManager;

import java.util.ArrayList;
import java.util.List;

public final class NavigatorApi {
    public static final List<LayerManager> layerManagers = new ArrayList<>();

    public static void registerLayerManager(LayerManager manager) {
        layerManagers.add(manager);
    }
}
