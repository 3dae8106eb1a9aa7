// Stand-in for WorldGuard's RegionManager: the regions of one world, by id (ids are not case sensitive).
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<String, ProtectedRegion>();

    public ProtectedRegion getRegion(String id) {
        return regions.get(id.toLowerCase());
    }

    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }
}
