/*
 * Implements reload, which re-reads the config and reloads the reward data. It then sends sections
 * to all players, and logs and reports a summary of the sections.
 */
package ru.lorlano.dailyrewards.server.command;

import static ru.lorlano.dailyrewards.server.command.SubCommand.Color.INFO;
import static ru.lorlano.dailyrewards.server.command.SubCommand.Color.VALUE;

import net.minecraft.command.ICommandSender;

import org.apache.logging.log4j.LogManager;

import ru.lorlano.dailyrewards.api.SectionsServer;
import ru.lorlano.dailyrewards.server.logic.ServerConfig;
import ru.lorlano.dailyrewards.server.util.RewardUtilsServer;

public class ReloadCommand extends SubCommand {

    @Override
    public String getSubCommand() {
        return "reload";
    }

    @Override
    public void processCommand(ICommandSender sender, String[] args) {
        // The steps run in order: config, then rewards, then sending sections to all players.
        ServerConfig.reloadConfigFile(ServerConfig.getConfiguration());
        RewardUtilsServer.reloadRewards();
        SectionsServer.sendAll();
        // The description is computed once and used in both the server log entry and the sender's
        // message, so the two always show the same text.
        String sections = SectionsServer.describe();
        LogManager.getLogger("DailyRewards").info("DailyRewards: reloaded, " + sections);
        printMessageToSender(sender, VALUE + "\"Daily Rewards FM\"" + INFO + " has been reloaded! " + sections);
    }

    @Override
    public String getSubCommandUsage() {
        return VALUE + "/rw reload - " + INFO + "Reload mod.";
    }

}
