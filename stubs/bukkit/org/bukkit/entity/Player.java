// Stand-in for Bukkit's Player: an online player (on this host, a server player of the game itself).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.conversations.Conversable;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Player extends CommandSender, OfflinePlayer, PluginMessageRecipient, Conversable {
    World getWorld();

    Location getLocation();

    boolean teleport(Location location);

    boolean canSee(Player player);

    void setCompassTarget(Location location);
}
