// Stand-in for MyWarp's Warp: a named place with its creator, public or private, its invited players and
// groups, a welcome message and a visit count.
package me.taylorkelly.mywarp.data;

import java.util.ArrayList;
import java.util.List;
import net.milkbowl.vault.permission.Permission;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class Warp {
    private final String name;
    private String creator;
    private boolean publicAll;
    private String world;
    private double x, y, z;
    private float yaw, pitch;
    private int visits;
    private String welcomeMessage = "";
    private final List<String> invitedPlayers = new ArrayList<String>();
    private final List<String> invitedGroups = new ArrayList<String>();

    public Warp(String name, String creator, boolean publicAll, Location at) {
        this.name = name;
        this.creator = creator;
        this.publicAll = publicAll;
        setLocation(at);
    }

    public String getName() { return name; }

    public String getCreator() { return creator; }

    public void setCreator(String creator) { this.creator = creator; }

    public boolean isCreator(String player) { return creator.equalsIgnoreCase(player); }

    public boolean isPublicAll() { return publicAll; }

    public void setPublicAll(boolean publicAll) { this.publicAll = publicAll; }

    public String getWorld() { return world; }

    public double getX() { return x; }

    public int getY() { return (int) Math.floor(y); }

    public double getZ() { return z; }

    public int getVisits() { return visits; }

    public void addVisit() { visits++; }

    public String getRawWelcomeMessage() { return welcomeMessage; }

    public void setWelcomeMessage(String welcomeMessage) { this.welcomeMessage = welcomeMessage; }

    public List<String> getAllInvitedPlayers() { return invitedPlayers; }

    public List<String> getAllInvitedGroups() { return invitedGroups; }

    public boolean isInvited(String player) {
        for (String p : invitedPlayers) if (p.equalsIgnoreCase(player)) return true;
        return false;
    }

    /** One of the invited groups is a group of the player (asked of Vault's permission provider). */
    public boolean isGroupInvited(Player player) {
        RegisteredServiceProvider<Permission> reg = Bukkit.getServicesManager().getRegistration(Permission.class);
        if (reg == null) return false;
        for (String g : invitedGroups)
            if (reg.getProvider().playerInGroup(player.getWorld().getName(), player.getName(), g)) return true;
        return false;
    }

    /** He may go there: public, his own, invited (himself or a group of his), or the admin's access-all. */
    public boolean isUsable(Player player) {
        return publicAll || isCreator(player.getName()) || isInvited(player.getName()) || isGroupInvited(player)
                || player.hasPermission("mywarp.admin.accessall");
    }

    /** He may change it: his own, or the admin's modify-all. */
    public boolean isModifiable(Player player) {
        return isCreator(player.getName()) || player.hasPermission("mywarp.admin.modifyall");
    }

    public Location getLocation() {
        return new Location(Bukkit.getWorld(world), x, y, z, yaw, pitch);
    }

    public void setLocation(Location at) {
        world = at.getWorld().getName();
        x = at.getX();
        y = at.getY();
        z = at.getZ();
        yaw = at.getYaw();
        pitch = at.getPitch();
    }
}
