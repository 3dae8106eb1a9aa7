// Stand-in for Bukkit's World: a dimension of the server, by name.
package org.bukkit;

public interface World {
    String getName();

    Location getSpawnLocation();
}
