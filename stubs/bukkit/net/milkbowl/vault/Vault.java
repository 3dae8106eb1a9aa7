// Stand-in for the Vault plugin: registers an economy holding balances (see Balances) and the permissions and
// chat services (over PermissionsEx when it is enabled, else Bukkit's own nodes). Its console command
// `money <player>` tells a balance and `money set <player> <amount>` sets it.
package net.milkbowl.vault;

import java.io.File;
import java.io.IOException;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.chat.plugins.Chat_PermissionsEx;
import net.milkbowl.vault.economy.Balances;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;
import net.milkbowl.vault.permission.plugins.Permission_PermissionsEx;
import net.milkbowl.vault.permission.plugins.Permission_SuperPerms;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike the real Vault, which only bridges to other economy plugins, this stub registers an
 * economy of its own backed by a file and answers a money command of its own.
 */
public class Vault extends JavaPlugin {
    private Balances economy;

    public Vault() {
        super("Vault", "1.4.1");
        command("money");
    }

    @Override
    public void onEnable() {
        try {
            economy = new Balances(new File(getDataFolder(), "balances.yml"));
        } catch (IOException | RuntimeException e) {
            throw new RuntimeException("Vault: balances.yml not read", e);
        }
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        if (getServer().getPluginManager().isPluginEnabled("PermissionsEx")) {
            getServer().getServicesManager().register(Permission.class, new Permission_PermissionsEx(), this, ServicePriority.Highest);
            getServer().getServicesManager().register(Chat.class, new Chat_PermissionsEx(), this, ServicePriority.Highest);
        } else {
            getServer().getServicesManager().register(Permission.class, new Permission_SuperPerms(this), this, ServicePriority.Lowest);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("vault.admin")) {
            sender.sendMessage("\u00a7cYou don't have permission.");
            return true;
        }
        if (args.length == 1) {
            sender.sendMessage(args[0] + ": " + economy.getBalance(args[0]));
            return true;
        }
        if (args.length == 3 && args[0].equals("set")) {
            economy.set(args[1], Double.parseDouble(args[2]));
            sender.sendMessage(args[1] + ": " + economy.getBalance(args[1]));
            return true;
        }
        return false;
    }
}
