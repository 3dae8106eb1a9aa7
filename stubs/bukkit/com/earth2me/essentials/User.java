// Stand-in for Essentials' User: a player as Essentials knows him, by name, online or not; his open teleport
// request, whether he takes requests, and the place /back leads to; his mail lines, mute and ignored users; AFK.
package com.earth2me.essentials;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
    /**
     * Mail, like the rest of this user's state, is held only in memory and lost on restart;
     * Essentials saves user data to files under userdata.
     */
    private List<String> mails = new ArrayList<String>();
    private boolean muted;
    private boolean afk;
    private final Set<String> ignored = new HashSet<String>();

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

    /** His mail, lines "sender: text"; the list itself, which setMails replaces. */
    public List<String> getMails() { return mails; }

    public void setMails(List<String> lines) { mails = lines == null ? new ArrayList<String>() : lines; }

    /** A new mail line; he is told of his mail when online. */
    public void addMail(String line) {
        mails.add(line);
        Player p = getBase();
        if (p != null) p.sendMessage(Essentials.tl("youHaveNewMail", mails.size()));
    }

    public boolean isMuted() { return muted; }

    /** He is away (/afk); the flag stays until he types /afk again. */
    public boolean isAfk() { return afk; }

    public void setAfk(boolean set) { afk = set; }

    public void setMuted(boolean set) { muted = set; }

    public boolean isIgnoredPlayer(User user) { return ignored.contains(user.getName().toLowerCase()); }

    public void setIgnoredPlayer(User user, boolean set) {
        if (set) ignored.add(user.getName().toLowerCase()); else ignored.remove(user.getName().toLowerCase());
    }
}
