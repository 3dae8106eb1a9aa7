// Stand-in for Bukkit's OfflinePlayer: a player known by name and id, online or not.
package org.bukkit;

import java.util.UUID;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    String getName();

    UUID getUniqueId();

    /** When the player first joined, in ms; 0 when unknown. */
    long getFirstPlayed();
}
