// Stand-in for Essentials' User: a player as Essentials knows him, by name, online or not; his open teleport
// request, whether he takes requests, and the place /back leads to.
package com.earth2me.essentials;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class User {
    private final String name;
    private String teleportRequester;
    private long teleportRequestTime;
    private boolean teleportRequestHere;
    private boolean teleportEnabled = true;
    private Location lastLocation;

    User(String name) {
        this.name = name;
    }

    /** The online player, null while he is offline. */
    public Player getBase() { return Bukkit.getPlayerExact(name); }

    public String getName() { return name; }

    /** The name shown for him (no nicknames here). */
    public String getDisplayName() { return name; }

    /** He holds the node (an offline user holds none). */
    public boolean isAuthorized(String node) {
        Player p = getBase();
        return p != null && p.hasPermission(node);
    }

    /** The name of who asked to teleport (to him, or him to them), null for no request. */
    public String getTeleportRequest() { return teleportRequester; }

    public long getTeleportRequestTime() { return teleportRequestTime; }

    public boolean isTpRequestHere() { return teleportRequestHere; }

    /** A new request from that user (null clears it). */
    public void requestTeleport(User from, boolean here) {
        teleportRequester = from == null ? null : from.getName();
        teleportRequestTime = from == null ? 0 : System.currentTimeMillis();
        teleportRequestHere = from != null && here;
    }

    public boolean isTeleportEnabled() { return teleportEnabled; }

    public void setTeleportEnabled(boolean on) { teleportEnabled = on; }

    public Location getLastLocation() { return lastLocation; }

    public void setLastLocation(Location at) { lastLocation = at; }
}
