// Stand-in for the MyWarp plugin: warps kept in memory, its /warp command and subcommands, settings from
// plugins/MyWarp/config.yml (limits and the cooldown applied; the warmup and the prices only reported), answers
// from its English message texts.
package me.taylorkelly.mywarp;

import me.taylorkelly.mywarp.commands.CommandsManager;
import me.taylorkelly.mywarp.data.WarpManager;
import me.taylorkelly.mywarp.localization.LocalizationManager;
import me.taylorkelly.mywarp.permissions.PermissionsManager;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class MyWarp extends JavaPlugin {
    private WarpSettings warpSettings;
    private final LocalizationManager localizationManager = new LocalizationManager();
    private final WarpManager warpManager = new WarpManager();
    private PermissionsManager permissionsManager;
    private CommandsManager commandsManager;

    public MyWarp() {
        super("MyWarp", "2.6.5");
        command("warp", "mywarp", "mw");
    }

    @Override
    public void onEnable() {
        warpSettings = new WarpSettings(getDataFolder());
        permissionsManager = new PermissionsManager(warpSettings);
        commandsManager = new CommandsManager(this);
    }

    public WarpSettings getWarpSettings() { return warpSettings; }

    public LocalizationManager getLocalizationManager() { return localizationManager; }

    public WarpManager getWarpManager() { return warpManager; }

    public PermissionsManager getPermissionsManager() { return permissionsManager; }

    public CommandsManager getCommandsManager() { return commandsManager; }

    /** A text of its language file in its default locale, filled with the values. */
    public String tr(String key, Object... args) {
        return localizationManager.getString(key, warpSettings.localizationDefLocale, args);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        commandsManager.execute(sender, args);
        return true;
    }
}
