/*
 * Handles /rw give by finding the named player among those online, checking the day against
 * 1..ServerConfig.getDays() and passing both to Daily.give. Daily.give delivers any pending
 * reward, rolls the chosen day into the pending slot and sends a NEW_DAY status. It does not
 * change or save the player's stored day, luck or streak.
 */
package ru.lorlano.dailyrewards.server.command;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import ru.lorlano.dailyrewards.server.Daily;
import ru.lorlano.dailyrewards.server.logic.ServerConfig;

public class GiveCommand extends SubCommand {
    @Override
    public String getSubCommand() {
        return "give";
    }

    @Override
    public String getSubCommandUsage() {
        return Color.VALUE + "/rw give [player] [day] - " + Color.INFO + "Give reward to player.";
    }

    @Override
    public void processCommand(ICommandSender sender, String[] args) {
        if (args.length < 2) {
            printMessageToSender(sender, getSubCommandUsage());
        } else {
            // The player is looked up before the day is parsed, so a name that is not found is
            // reported even if the day is also invalid. A null result is reported as the player
            // not being online.
            EntityPlayer player = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(args[0]);
            int day = 0;

            if (player == null) {
                printMessageToSender(sender, Color.ERROR + "Player " + Color.VALUE + args[0] + Color.ERROR + " not play now!");
            } else {
                try {
                    day = Integer.parseInt(args[1]);
                    if (day < 1 || day > ServerConfig.getDays()) {
                        printMessageToSender(sender, Color.VALUE + "[day] " + Color.ERROR + "must be a number from " + Color.VALUE + 1 + Color.ERROR + " to " + Color.VALUE + ServerConfig.getDays() + Color.ERROR + ".");
                        return;
                    }
                } catch (NumberFormatException e) {
                    printMessageToSender(sender, Color.VALUE + "[day] " + Color.ERROR + "must be a number from " + Color.VALUE + 1 + Color.ERROR + " to " + Color.VALUE + ServerConfig.getDays() + Color.ERROR + ".");
                    return;
                }
                giveRewardToPlayer(player, day);
                // This line is printed whenever the day is valid, even when Daily.give returns
                // early because the day has no reward group or no item was rolled.
                printMessageToSender(sender, Color.INFO + "Successfull give reward to " + Color.VALUE + args[0]);
            }
        }
    }

    private void giveRewardToPlayer(EntityPlayer entityPlayer, int day) {
        // A player that is not an EntityPlayerMP is skipped without any message.
        if (entityPlayer instanceof EntityPlayerMP) {
            Daily.give((EntityPlayerMP) entityPlayer, day);
        }
    }
}
