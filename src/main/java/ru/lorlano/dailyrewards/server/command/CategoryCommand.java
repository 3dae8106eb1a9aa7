/*
 * Answers /rw categories by listing every Rarity constant with its minimal luck bound, one
 * indented line each under a header and a blank line; arguments are ignored.
 */
package ru.lorlano.dailyrewards.server.command;

import net.minecraft.command.ICommandSender;

import ru.lorlano.dailyrewards.server.util.RewardUtilsServer;

public class CategoryCommand extends SubCommand {
    @Override
    public String getSubCommand() {
        return "categories";
    }

    @Override
    public void processCommand(ICommandSender sender, String[] args) {
        printMessageToSender(sender, Color.INFO + "Available category of items:");
        printMessageToSender(sender, "");

        // values() yields the constants in declaration order, so the list follows the enum's
        // order.
        for (RewardUtilsServer.Rarity r : RewardUtilsServer.Rarity.values()) {
            printMessageToSender(sender, "   " + Color.VALUE + r.name() + Color.INFO + ". Minimal luck: " + Color.VALUE + r.getMinBound());
        }
    }

    @Override
    public String getSubCommandUsage() {
        return Color.VALUE + "/rw categories - " + Color.INFO + "Display all registered categories in mod.";
    }
}
