// Stand-in for MyHome's Home: a player's home, its place, public or not, its invited players and welcome.
package me.taylorkelly.myhome.data;

import java.util.ArrayList;
import org.bukkit.Bukkit;
import org.bukkit.Location;

public class Home {
    public String name;
    public String world;
    public double x, y, z;
    public float yaw, pitch;
    /** 1 when anyone may come, 0 when only the invited may. */
    public int publicAll;
    /** The invited players. */
    public ArrayList<String> permissions = new ArrayList<String>();
    public String welcomeMessage = "";

    public Home(String owner, Location at) {
        name = owner;
        setLocation(at);
    }

    public void setLocation(Location at) {
        world = at.getWorld().getName();
        x = at.getX();
        y = at.getY();
        z = at.getZ();
        yaw = at.getYaw();
        pitch = at.getPitch();
    }

    public Location getLocation() {
        return new Location(Bukkit.getWorld(world), x, y, z, yaw, pitch);
    }

    /** He may come: it is public, his own, or he is invited. */
    public boolean playerCanWarp(String player) {
        return publicAll == 1 || name.equalsIgnoreCase(player) || permissions.contains(player);
    }
}
