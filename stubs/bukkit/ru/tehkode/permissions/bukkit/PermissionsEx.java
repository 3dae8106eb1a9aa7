// Stand-in for the PermissionsEx plugin: users and groups with nodes and options (plugins/PermissionsEx/
// permissions.yml), its `pex user <name> ...` commands, and its nodes in every player's Bukkit permissions.
package ru.tehkode.permissions.bukkit;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.plugin.java.JavaPlugin;
import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.PermissionUser;
import ru.tehkode.permissions.backends.FileBackend;

public class PermissionsEx extends JavaPlugin implements Listener {
    private static PermissionsEx instance;
    private PermissionManager manager;

    public PermissionsEx() {
        super("PermissionsEx", "1.23.4");
        command("pex", "permissionsex", "permissions");
    }

    public static boolean isAvailable() { return instance != null && instance.isEnabled(); }

    public static PermissionManager getPermissionManager() {
        if (!isAvailable()) throw new IllegalStateException("PermissionsEx is not enabled");
        return instance.manager;
    }

    public static PermissionUser getUser(String name) { return getPermissionManager().getUser(name); }

    public static PermissionUser getUser(Player player) { return getPermissionManager().getUser(player); }

    @Override
    public void onEnable() {
        manager = new PermissionManager(new FileBackend(new File(getDataFolder(), "permissions.yml")));
        try {
            manager.load();
        } catch (IOException e) {
            throw new RuntimeException("PermissionsEx: permissions.yml not read", e);
        }
        instance = this;
        getServer().getPluginManager().registerEvents(this, this);
        for (Player p : getServer().getOnlinePlayers()) inject(p, new PermissiblePEX(p));
    }

    @Override
    public void onDisable() {
        for (Player p : getServer().getOnlinePlayers()) inject(p, new PermissibleBase(p));
        instance = null;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onLogin(PlayerLoginEvent e) {
        inject(e.getPlayer(), new PermissiblePEX(e.getPlayer()));
    }

    /** The player's permission object is replaced through its field "perm", as PermissionsEx's injector does. */
    private void inject(Player player, PermissibleBase permissible) {
        try {
            Field f = player.getClass().getField("perm");
            f.set(player, permissible);
        } catch (ReflectiveOperationException e) {
            getLogger().warning("Permissions of " + player.getName() + " not injected: " + e);
        }
    }

    /** pex user NAME add|remove NODE [WORLD]; pex user NAME group add|remove GROUP [WORLD]; pex user NAME set OPTION VALUE. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the user subcommands below are handled; other PermissionsEx commands, such as pex
        // reload or pex group, return false here.
        if (args.length < 4 || !args[0].equals("user")) return false;
        if (!sender.hasPermission("permissions.manage.users")) {
            sender.sendMessage("\u00a7cYou don't have enough permissions.");
            return true;
        }
        PermissionUser user = manager.getUser(args[1]);
        String world = null;
        switch (args[2]) {
            case "add":
            case "remove":
                world = args.length > 4 ? args[4] : null;
                if (args[2].equals("add")) user.addPermission(args[3], world); else user.removePermission(args[3], world);
                sender.sendMessage("Permission \"" + args[3] + "\" " + (args[2].equals("add") ? "added to " : "removed from ")
                        + user.getName() + "!");
                return true;
            case "group":
                if (args.length < 5) return false;
                // A lifetime given after the world, which PermissionsEx's group add takes, is not
                // read here.
                world = args.length > 5 ? args[5] : null;
                if (args[3].equals("add")) user.addGroup(args[4], world);
                else if (args[3].equals("remove")) user.removeGroup(args[4], world);
                else return false;
                sender.sendMessage("User " + user.getName() + (args[3].equals("add") ? " added to " : " removed from ")
                        + args[4] + "!");
                return true;
            case "set":
                if (args.length < 5) return false;
                // A world given after the value is not read either, so the option is set for every
                // world; PermissionsEx takes one.
                user.setOption(args[3], args[4]);
                sender.sendMessage("Option \"" + args[3] + "\" set!");
                return true;
            default:
                return false;
        }
    }
}
