/*
 * Handles /rw add for an in-game player. It checks the category, day and weight arguments, then
 * puts the stack the usage text calls the hand item into that day's reward group under the chosen
 * category, creating the group or category when it is absent. The changed group is then written
 * out for that day and the reward set is reloaded.
 */
package ru.lorlano.dailyrewards.server.command;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;

import ru.lorlano.dailyrewards.server.logic.ServerConfig;
import ru.lorlano.dailyrewards.server.logic.object.RandomItem;
import ru.lorlano.dailyrewards.server.logic.object.RarityGroup;
import ru.lorlano.dailyrewards.server.logic.object.RewardGroup;
import ru.lorlano.dailyrewards.server.util.ItemStackUtils;
import ru.lorlano.dailyrewards.server.util.RewardUtilsServer;

public class AddCommand extends SubCommand {
    @Override
    public String getSubCommand() {
        return "add";
    }

    @Override
    public String getSubCommandUsage() {
        return Color.VALUE + "/rw add [day] [category] [weight] - " + Color.INFO + "Add hand item to day.";
    }

    @Override
    public void processCommand(ICommandSender sender, String[] args) {
        // The item comes from the sender's hand, so any non-player sender is refused before any
        // argument is read.
        if (!(sender instanceof EntityPlayer)) {
            printMessageToSender(sender, Color.ERROR + "This command may be run only by player.");
        } else if (args.length < 3) {
            printMessageToSender(sender, getSubCommandUsage());
        } else {
            int day, weight;
            try {
                // The category is checked first, so a bad category is reported even when the day
                // and weight are also wrong. valueOf throws IllegalArgumentException for any
                // upper-cased name that is not a Rarity constant; "common", for example, passes as
                // COMMON.
                RewardUtilsServer.Rarity.valueOf(args[1].toUpperCase());
            } catch (IllegalArgumentException e) {
                printMessageToSender(sender, Color.ERROR + "Category " + Color.VALUE + args[1] + Color.ERROR + " is not registered!");
                return;
            }
            try {
                day = Integer.parseInt(args[0]);

                // The day must lie in 1..ServerConfig.getDays(). Out-of-range and non-numeric
                // input get the same message, from this check or from the catch below.
                if (day < 1 || day > ServerConfig.getDays()) {
                    printMessageToSender(sender, Color.VALUE + "[day] " + Color.ERROR + "must be a number from " + Color.VALUE + 1 + Color.ERROR + " to " + Color.VALUE + ServerConfig.getDays() + Color.ERROR + ".");
                    return;
                }
            } catch (NumberFormatException e) {
                printMessageToSender(sender, Color.VALUE + "[day] " + Color.ERROR + "must be a number from " + Color.VALUE + 1 + Color.ERROR + " to " + Color.VALUE + ServerConfig.getDays() + Color.ERROR + ".");
                return;
            }

            try {
                // The weight is only checked to parse as an int; its value goes to RandomItem
                // unchanged.
                weight = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                printMessageToSender(sender, Color.VALUE + "[weight] " + Color.ERROR + "must be a number.");
                return;
            }

            EntityPlayer player = (EntityPlayer) sender;
            RewardUtilsServer.Rarity rarity = RewardUtilsServer.Rarity.valueOf(args[1].toUpperCase());
            ItemStack itemStack = player.func_70694_bm();
            RewardGroup rewardGroup = RewardUtilsServer.getRewardByDay(day);
            // A day whose file holds no group yet gets an empty one to add to.
            if (rewardGroup == null) rewardGroup = new RewardGroup();
            RarityGroup rarityGroup = null;
            // There is no break, so if several groups share the rarity, the last one is chosen.
            for (RarityGroup rGroup : rewardGroup.getRarities()) {
                if (rGroup.getRarity() == rarity) {
                    rarityGroup = rGroup;
                }
            }

            if (rarityGroup == null) {
                rarityGroup = new RarityGroup(rarity);
                rewardGroup.addRarityGroup(rarityGroup);
            }

            printMessageToSender(sender, Color.INFO + "New item to day #" + Color.VALUE + day + Color.INFO + " to " + Color.VALUE + rarity.name() + Color.INFO + ":");

            // With an empty hand nothing is added. The group, possibly with a new empty category,
            // is still saved, and the success line is still printed.
            if (itemStack != null) {
                RandomItem item = new RandomItem(itemStack, weight);
                IChatComponent prefix = new ChatComponentText("   ");
                IChatComponent body = ItemStackUtils.getHoverAndItem(item.getItemStack());
                IChatComponent suffix = new ChatComponentText(Color.INFO + "Weight: " + Color.VALUE + item.getWeight());
                sender.func_145747_a(prefix.func_150257_a(body).func_150257_a(suffix));
                rarityGroup.addNewItem(item);
            }

            // Example: /rw add 3 common 10 saves day 3's group with the held stack added to its
            // COMMON category at weight 10. The reload comes after this write.
            RewardUtilsServer.writeRewardToFile(day, rewardGroup);
            RewardUtilsServer.reloadRewards();

            printMessageToSender(sender, Color.INFO + "Successful added new items!");
        }
    }
}
