// Stand-in for Navigator's ILocationProvider: a point of a layer on the map.
package com.gtnewhorizons.navigator.api.model.locations;

public interface ILocationProvider {
    int getDimensionId();

    double getBlockX();

    double getBlockZ();

    long toLong();
}
