// Stand-in for MyHome's HomePermissions: what a player may do, by his permission nodes.
package me.taylorkelly.myhome.permissions;

import org.bukkit.entity.Player;

public final class HomePermissions {
    private HomePermissions() {
    }

    public static boolean home(Player p) { return p.hasPermission("myhome.home.basic.home"); }

    public static boolean set(Player p) { return p.hasPermission("myhome.home.basic.set"); }

    public static boolean delete(Player p) { return p.hasPermission("myhome.home.basic.delete"); }

    public static boolean list(Player p) { return p.hasPermission("myhome.home.basic.list"); }

    public static boolean homeOthers(Player p) { return p.hasPermission("myhome.home.soc.others"); }

    public static boolean invite(Player p) { return p.hasPermission("myhome.home.soc.invite"); }

    public static boolean uninvite(Player p) { return p.hasPermission("myhome.home.soc.uninvite"); }

    public static boolean canPublic(Player p) { return p.hasPermission("myhome.home.soc.public"); }

    public static boolean canPrivate(Player p) { return p.hasPermission("myhome.home.soc.private"); }

    public static boolean adminAnyHome(Player p) { return p.hasPermission("myhome.admin.home.any"); }

    public static boolean adminDeleteHome(Player p) { return p.hasPermission("myhome.admin.home.delete"); }

    public static boolean adminListHome(Player p) { return p.hasPermission("myhome.admin.home.list"); }

    public static boolean bedBypass(Player p) { return p.hasPermission("myhome.bypass.bedsethome"); }
}
