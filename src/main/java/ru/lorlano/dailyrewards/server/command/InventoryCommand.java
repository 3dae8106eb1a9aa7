/*
 * Implements the inventory subcommand, which adds every non-empty stack in the player's item array
 * to one rarity category of one day's reward group, all with the same weight. The arguments are
 * checked in the order category, day, weight. Any failure prints an error and stops the command.
 * The day's group is then loaded or created, and the matching rarity group is found or added. Each
 * item is echoed to the sender and added to that rarity group, and the whole group is written to
 * file before rewards are reloaded.
 */
package ru.lorlano.dailyrewards.server.command;

import static ru.lorlano.dailyrewards.server.command.SubCommand.Color.ERROR;
import static ru.lorlano.dailyrewards.server.command.SubCommand.Color.INFO;
import static ru.lorlano.dailyrewards.server.command.SubCommand.Color.VALUE;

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

public class InventoryCommand extends SubCommand {

    @Override
    public String getSubCommand() {
        return "inventory";
    }

    @Override
    public void processCommand(ICommandSender sender, String[] args) {
        // Only a player can run this, because the items come from the sender's own inventory array
        // and the sender is later cast to a player.
        if (!(sender instanceof EntityPlayer)) {
            printMessageToSender(sender, ERROR + "This command may be run only by player.");
            return;
        }
        // Expected arguments are day, category and weight, at indexes 0, 1 and 2; with fewer than
        // three, only the usage line is printed.
        if (args.length < 3) {
            printMessageToSender(sender, getSubCommandUsage());
            return;
        }
        int day = 0, weight = 0;
        // Only checks that the category name is a known rarity
        try {
            // The argument is uppercased first, so the category name matches the enum constant
            // regardless of the case typed.
            RewardUtilsServer.Rarity.valueOf(args[1].toUpperCase());
        } catch (IllegalArgumentException e) {
            printMessageToSender(sender, ERROR + "Category " + VALUE + args[1] + ERROR + " is not registered!");
            return;
        }
        try {
            day = Integer.parseInt(args[0]);
            // The day must lie in 1 to getDays() inclusive. For example, if getDays() returns 7,
            // then 0 and 8 are rejected but 7 is accepted.
            if (day < 1 || day > ServerConfig.getDays()) {
                printMessageToSender(sender, VALUE + "[day] " + ERROR + "must be a number from " + VALUE + "1" + ERROR + " to " + VALUE + ServerConfig.getDays() + ERROR + ".");
                return;
            }
        } catch (NumberFormatException e) {
            printMessageToSender(sender, VALUE + "[day] " + ERROR + "must be a number from " + VALUE + "1" + ERROR + " to " + VALUE + ServerConfig.getDays() + ERROR + ".");
            return;
        }
        try {
            // Any integer is accepted for the weight, including zero and negative values.
            weight = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            printMessageToSender(sender, VALUE + "[weight] " + ERROR + "must be a number.");
            return;
        }
        EntityPlayer player = (EntityPlayer) sender;
        RewardUtilsServer.Rarity rarity = RewardUtilsServer.Rarity.valueOf(args[1].toUpperCase());
        ItemStack[] itemStacks = player.field_71071_by.field_70462_a;
        RewardGroup rewardGroup = RewardUtilsServer.getRewardByDay(day);
        // A day whose file holds no group yet gets an empty one to add to.
        if (rewardGroup == null) rewardGroup = new RewardGroup();
        RarityGroup rarityGroup = null;
        // The loop does not stop at the first match, so if several groups share the rarity, the
        // last one is used.
        for (RarityGroup rGroup : rewardGroup.getRarities()) {
            if (rGroup.getRarity() == rarity) {
                rarityGroup = rGroup;
            }
        }
        // The new rarity group is attached to the reward group before items are added, so the
        // added items are part of what gets written.
        if (rarityGroup == null) {
            rarityGroup = new RarityGroup(rarity);
            rewardGroup.addRarityGroup(rarityGroup);
        }
        printMessageToSender(sender, INFO + "New items to day #" + VALUE + day + INFO + " to " + VALUE + rarity.name() + INFO + ":");
        for (ItemStack itemStack : itemStacks) {
            // Empty slots are skipped. Every remaining stack becomes its own entry with the same
            // weight, and duplicates of earlier entries are added again.
            if (itemStack != null) {
                RandomItem item = new RandomItem(itemStack, weight);
                IChatComponent prefix = new ChatComponentText("   ");
                IChatComponent body = ItemStackUtils.getHoverAndItem(item.getItemStack());
                IChatComponent suffix = new ChatComponentText(INFO + "Weight: " + VALUE + item.getWeight());
                sender.func_145747_a(prefix.func_150257_a(body).func_150257_a(suffix));
                rarityGroup.addNewItem(item);
            }
        }
        // The file is written before the reload, so the reload picks up the newly added items.
        RewardUtilsServer.writeRewardToFile(day, rewardGroup);
        RewardUtilsServer.reloadRewards();
        printMessageToSender(sender, INFO + "Successful added new items!");
    }

    @Override
    public String getSubCommandUsage() {
        return VALUE + "/rw inventory [day] [category] [weight] - " + INFO + "Add all items to day.";
    }

}
