/*
 * Implements the luck subcommand, which reads or overwrites the luck number stored in a named
 * player's saved login record. It works from the saved file, not from an online player. The record
 * is read once, then either printed for get or, for set, updated and written back.
 */
package ru.lorlano.dailyrewards.server.command;

import static ru.lorlano.dailyrewards.server.command.SubCommand.Color.ERROR;
import static ru.lorlano.dailyrewards.server.command.SubCommand.Color.INFO;
import static ru.lorlano.dailyrewards.server.command.SubCommand.Color.VALUE;

import net.minecraft.command.ICommandSender;

import ru.lorlano.dailyrewards.server.logic.object.PlayerLogin;
import ru.lorlano.dailyrewards.server.util.PlayerUtils;

public class LuckCommand extends SubCommand {

    @Override
    public String getSubCommand() {
        return "luck";
    }

    @Override
    public String getSubCommandUsage() {
        return VALUE + "/rw luck [player] [get/[set] [value]] - " + INFO + "View or set player luck.";
    }

    @Override
    public void processCommand(ICommandSender sender, String[] args) {
        if (args.length < 2) {
            printMessageToSender(sender, getSubCommandUsage());
            return;
        }
        // Stops with an error when no saved file exists for that name, since there is no record to
        // read.
        if (!PlayerUtils.playerFileIsExists(args[0])) {
            printMessageToSender(sender, ERROR + "Player " + VALUE + args[0] + ERROR + " never play here!");
            return;
        }
        PlayerLogin playerLogin = PlayerUtils.readFromFile(args[0]);
        // The action word is matched case-insensitively. Any word other than get or set falls
        // through both branches and prints nothing.
        if (args[1].equalsIgnoreCase("get")) {
            int luck = playerLogin.getLuck();
            printMessageToSender(sender, VALUE + args[0] + INFO + "'s luck: " + VALUE + luck);
        } else if (args[1].equalsIgnoreCase("set")) {
            // Set needs a third argument holding the new value; without it, the usage line is
            // printed.
            if (args.length < 3) {
                printMessageToSender(sender, getSubCommandUsage());
                return;
            }
            int luck = 0;
            try {
                luck = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                printMessageToSender(sender, VALUE + "[value] " + ERROR + "must be a number.");
                return;
            }
            // Any integer is stored and written to the file immediately.
            playerLogin.setLuck(luck);
            PlayerUtils.writeToFile(playerLogin);
            printMessageToSender(sender, INFO + "Now " + VALUE + args[0] + INFO + "'s luck: " + VALUE + luck);
        }
    }

}
