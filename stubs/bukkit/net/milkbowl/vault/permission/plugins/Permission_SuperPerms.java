// Stand-in for Vault's permissions service without a permissions plugin: Bukkit's own nodes of online
// players; groups are not supported.
package net.milkbowl.vault.permission.plugins;

import net.milkbowl.vault.permission.Permission;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Permission_SuperPerms extends Permission {
    private final Plugin plugin;

    public Permission_SuperPerms(Plugin plugin) {
        this.plugin = plugin;
    }

    public boolean playerHas(String world, String player, String permission) {
        Player p = Bukkit.getPlayerExact(player);
        return p != null && p.hasPermission(permission);
    }

    public boolean playerAdd(String world, String player, String permission) {
        Player p = Bukkit.getPlayerExact(player);
        if (p == null) return false;
        p.addAttachment(plugin, permission, true);
        return true;
    }

    public boolean playerInGroup(String world, String player, String group) { return playerHas(world, player, "group." + group); }

    public boolean playerAddGroup(String world, String player, String group) { return false; }

    public String getPrimaryGroup(String world, String player) { return null; }

    public String[] getGroups() { return new String[0]; }
}
