// Stand-in for Vault's Permission: the permissions service (nodes and groups), by world and player name.
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

/**
 * Vault's real class has many more methods; this stub keeps only these few.
 */
public abstract class Permission {
    public abstract boolean playerHas(String world, String player, String permission);

    public abstract boolean playerAdd(String world, String player, String permission);

    public abstract boolean playerInGroup(String world, String player, String group);

    public abstract boolean playerAddGroup(String world, String player, String group);

    public abstract String getPrimaryGroup(String world, String player);

    public abstract String[] getGroups();

    public boolean playerAddGroup(Player player, String group) {
        return playerAddGroup(player.getWorld().getName(), player.getName(), group);
    }

    public String getPrimaryGroup(Player player) {
        return getPrimaryGroup(player.getWorld().getName(), player.getName());
    }
}
