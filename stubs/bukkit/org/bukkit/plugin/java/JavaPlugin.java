// Stand-in for Bukkit's JavaPlugin: the base of the plugin stand-ins. Where a real plugin's plugin.yml gives
// its name, version and commands, a stand-in passes them to this constructor and to command(...).
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final Logger logger;
    private boolean isEnabled;
    private File dataFolder;

    protected JavaPlugin(String name, String version) {
        description = new PluginDescriptionFile(name, version);
        // A plain named logger, where Bukkit's PluginLogger prefixes each record with the plugin's
        // name.
        logger = Logger.getLogger(name);
    }

    /** plugin.yml's commands section: a command of this plugin with its aliases. */
    protected final void command(String name, String... aliases) {
        description.command(name, aliases);
    }

    public final String getName() { return description.getName(); }

    public final PluginDescriptionFile getDescription() { return description; }

    public final Server getServer() { return Bukkit.getServer(); }

    public final Logger getLogger() { return logger; }

    /** plugins/&lt;Name&gt; of the game folder. */
    public final File getDataFolder() { return dataFolder; }

    /** Host: where the game folder's plugins/ is. */
    public final void init(File pluginsFolder) {
        dataFolder = new File(pluginsFolder, description.getName());
    }

    public final boolean isEnabled() { return isEnabled; }

    /** Host: the plugin manager enables or disables it (onEnable, onDisable). */
    public final void enabled(boolean enabled) {
        if (isEnabled == enabled) return;
        isEnabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase();
        PluginCommand command = getServer().getPluginCommand(alias);
        if (command == null || command.getPlugin() != this)
            command = getServer().getPluginCommand(description.getName().toLowerCase() + ":" + alias);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String toString() { return description.getFullName(); }
}
