/*
 * Answers /rw day by printing the reward group for one day: a heading for each category, whose
 * hover text shows that category's summed weight, followed by its items indented with their
 * weights. The day is checked against 1..ServerConfig.getDays(), missing arguments print the usage
 * line, and arguments after the first are ignored.
 */
package ru.lorlano.dailyrewards.server.command;

import net.minecraft.command.ICommandSender;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

import ru.lorlano.dailyrewards.server.logic.ServerConfig;
import ru.lorlano.dailyrewards.server.logic.object.RandomItem;
import ru.lorlano.dailyrewards.server.logic.object.RarityGroup;
import ru.lorlano.dailyrewards.server.logic.object.RewardGroup;
import ru.lorlano.dailyrewards.server.util.ItemStackUtils;
import ru.lorlano.dailyrewards.server.util.RewardUtilsServer;

public class DayCommand extends SubCommand {
    @Override
    public String getSubCommand() {
        return "day";
    }

    @Override
    public String getSubCommandUsage() {
        return Color.VALUE + "/rw day [day] - " + Color.INFO + "Display rewards on chosen day.";
    }

    @Override
    public void processCommand(ICommandSender sender, String[] args) {
        if (args.length != 0) {
            int day;
            try {
                day = Integer.parseInt(args[0]);

                // With getDays() returning 7, "/rw day 8" fails this check and "/rw day x" fails
                // in the catch; both get the same message.
                if (day < 1 || day > ServerConfig.getDays()) {
                    printMessageToSender(sender, Color.VALUE + "[day] " + Color.ERROR + "must be a number from " + Color.VALUE + 1 + Color.ERROR + " to " + Color.VALUE + ServerConfig.getDays() + Color.ERROR + ".");
                    return;
                }
            } catch (NumberFormatException e) {
                printMessageToSender(sender, Color.VALUE + "[day] " + Color.ERROR + "must be a number from " + Color.VALUE + 1 + Color.ERROR + " to " + Color.VALUE + ServerConfig.getDays() + Color.ERROR + ".");
                return;
            }

            RewardGroup reward = RewardUtilsServer.getRewardByDay(day);
            // A day whose file holds no group yet shows as empty.
            if (reward == null) reward = new RewardGroup();

            printMessageToSender(sender, Color.INFO + "Reward on day #" + Color.VALUE + day);
            printMessageToSender(sender, "");

            // A day with no categories prints only the header and the blank line.
            for (RarityGroup rarity : reward.getRarities()) {
                IChatComponent message = new ChatComponentText(EnumChatFormatting.GREEN + rarity.getRarity().name() + ":");
                // The summed weight appears only on hover, not in the chat line itself.
                message.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ChatComponentText(Color.INFO + "Summary weight: " + Color.VALUE + rarity.getWeightSum())));
                sender.func_145747_a(message);
                // Items are listed in the order getItems returns them, each as three spaces, the
                // item component from ItemStackUtils and its weight.
                for (RandomItem item : rarity.getItems()) {
                    IChatComponent prefix = new ChatComponentText("   ");
                    IChatComponent body = ItemStackUtils.getHoverAndItem(item.getItemStack());
                    IChatComponent suffix = new ChatComponentText(Color.INFO + "Weight: " + Color.VALUE + item.getWeight());
                    sender.func_145747_a(prefix.func_150257_a(body).func_150257_a(suffix));
                }
            }
        } else {
            // With no arguments, the usage line is shown instead of a default day.
            printMessageToSender(sender, getSubCommandUsage());
        }
    }
}
