// Stand-in for WorldGuard's ProtectedRegion: a named region with its owners and members (no bounds: nothing here
// asks where a region lies).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.domains.DefaultDomain;

public class ProtectedRegion {
    private final String id;
    private final DefaultDomain owners = new DefaultDomain();
    private final DefaultDomain members = new DefaultDomain();

    /**
     * Any id is taken here; WorldGuard rejects ids with characters outside its allowed set.
     */
    public ProtectedRegion(String id) {
        this.id = id.toLowerCase();
    }

    public String getId() { return id; }

    public DefaultDomain getOwners() { return owners; }

    public DefaultDomain getMembers() { return members; }
}
