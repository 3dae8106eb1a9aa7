// Stand-in for the WorldGuard plugin: a region manager per world, kept in memory, and the /region commands
// that make and show regions (define <id> [owners...], info <id>; -w <world> picks the world, else the
// player's own or "world"). define takes no selection: a region here has no bounds.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
    /**
     * Regions are held in memory only and lost on restart; WorldGuard saves each world's regions
     * to a file.
     */
    private final Map<String, RegionManager> managers = new HashMap<String, RegionManager>();

    public WorldGuardPlugin() {
        super("WorldGuard", "5.9");
        command("region", "regions", "rg");
    }

    public RegionManager getRegionManager(World world) {
        return manager(world.getName());
    }

    private RegionManager manager(String world) {
        synchronized (managers) {
            return managers.computeIfAbsent(world, w -> new RegionManager());
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        List<String> words = new ArrayList<String>();
        String world = sender instanceof Player ? ((Player) sender).getWorld().getName() : "world";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-w") && i + 1 < args.length) world = args[++i];
            else words.add(args[i]);
        }
        if (words.size() < 2) {
            sender.sendMessage("§c/" + label + " define|info <id> ...");
            return true;
        }
        RegionManager m = manager(world);
        ProtectedRegion r = m.getRegion(words.get(1));
        String sub = words.get(0).toLowerCase();
        if (sub.equals("define")) {
            if (r != null) {
                sender.sendMessage("§cThat region is already defined.");
                return true;
            }
            r = new ProtectedRegion(words.get(1));
            for (String p : words.subList(2, words.size())) r.getOwners().addPlayer(p);
            m.addRegion(r);
            sender.sendMessage("§eA new region has been made named '" + r.getId() + "'.");
            return true;
        }
        if (r == null) {
            sender.sendMessage("§cCould not find a region by that ID.");
            return true;
        }
        if (sub.equals("info")) {
            sender.sendMessage("§9Region: §e" + r.getId() + "§9, world: §e" + world);
            sender.sendMessage("§9Owners: " + (r.getOwners().getPlayers().isEmpty() ? "§c(no owners)" : "§e" + r.getOwners().toPlayersString()));
            sender.sendMessage("§9Members: " + (r.getMembers().getPlayers().isEmpty() ? "§c(no members)" : "§e" + r.getMembers().toPlayersString()));
        } else {
            sender.sendMessage("§c/" + label + " define|info <id> ...");
        }
        return true;
    }
}
