// Stand-in for Bukkit's Plugin: a server plugin.
package org.bukkit.plugin;

import java.io.File;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;

/**
 * Bukkit's real Plugin declares many more methods.
 */
public interface Plugin extends CommandExecutor {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Server getServer();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();
}
