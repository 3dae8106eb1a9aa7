/*
 * Answers /rw help with a fixed header and hard-coded usage lines; arguments are ignored.
 */
package ru.lorlano.dailyrewards.server.command;

import net.minecraft.command.ICommandSender;
import net.minecraft.util.EnumChatFormatting;

public class HelpCommand extends SubCommand {
    @Override
    public String getSubCommand() {
        return "help";
    }

    @Override
    public String getSubCommandUsage() {
        return Color.VALUE + "/rw help - " + Color.INFO + "Display mod commands.";
    }

    @Override
    public void processCommand(ICommandSender sender, String[] args) {
        printMessageToSender(sender, Color.INFO + "===" + Color.VALUE + "Daily Rewards v.1.42b" + Color.INFO + "===");
        printMessageToSender(sender, "");

        // The section heading uses DARK_GREEN directly rather than a Color constant.
        printMessageToSender(sender, EnumChatFormatting.DARK_GREEN + "Commands:");
        // These strings are written out here rather than read from each SubCommand's
        // getSubCommandUsage. The add, day, give and categories lines must therefore be edited
        // together with those methods to stay in step.
        printMessageToSender(sender, Color.VALUE + "/rw help - " + Color.INFO + "Display mod commands.");
        printMessageToSender(sender, Color.VALUE + "/rw reload - " + Color.INFO + "Reload mod.");
        printMessageToSender(sender, Color.VALUE + "/rw categories - " + Color.INFO + "Display all registered categories in mod.");
        printMessageToSender(sender, Color.VALUE + "/rw inventory [day] [category] [weight] - " + Color.INFO + "Add all items to day.");
        printMessageToSender(sender, Color.VALUE + "/rw add [day] [category] [weight] - " + Color.INFO + "Add hand item to day.");
        printMessageToSender(sender, Color.VALUE + "/rw day [day] - " + Color.INFO + "Display rewards on chosen day.");
        printMessageToSender(sender, Color.VALUE + "/rw luck [player] [get/[set] [value]] - " + Color.INFO + "View or set player luck.");
        printMessageToSender(sender, Color.VALUE + "/rw give [player] [day] - " + Color.INFO + "Give reward to player.");
    }
}
