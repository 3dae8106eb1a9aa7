package ru.lorlano.dailyrewards.server.logic.luck;

import java.util.Random;

import net.minecraft.item.ItemStack;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.lorlano.dailyrewards.server.logic.object.PlayerLogin;
import ru.lorlano.dailyrewards.server.logic.object.RandomItem;
import ru.lorlano.dailyrewards.server.logic.object.RarityGroup;
import ru.lorlano.dailyrewards.server.logic.object.RewardGroup;
import ru.lorlano.dailyrewards.server.util.RewardUtilsServer;

public class Luck {

    private RewardGroup rewardGroup;
    private PlayerLogin playerLogin;

    public Luck(PlayerLogin player, RewardGroup reward) {
        this.playerLogin = player;
        rewardGroup = reward;
    }

    public int getPlayerLuck() {
        Random random = new Random();
        // The roll is 0..100 inclusive, and player luck is added on top: 80 + 30 = 110.
        int value = random.nextInt(101); /* random for luck - 101 value */
        return value + playerLogin.getLuck();
    }

    public RarityGroup getRarityGroup(int luck) {
        RewardUtilsServer.Rarity rarity = getRarityByInt(rewardGroup.getAvailableRarities(), luck);

        RarityGroup rarityGroup = null;
        for (RarityGroup rGroup : rewardGroup.getRarities()) {
            if (rGroup.getRarity() == rarity)
                rarityGroup = rGroup;
        }

        // Logs, then still returns null when no group has the rarity, so callers must handle null.
        if (rarityGroup == null) {
            Logger logger = LogManager.getLogger(this.getClass());
            logger.log(Level.ERROR, "Rarity Group not founded! Rarity from player luck: "+rarity.name()+".");
        }

        return rarityGroup;
    }

    public ItemStack getRewardItemStack(RarityGroup rarityGroup) {
        RandomItem items[] = rarityGroup.getItems();
        Random random = new Random();
        // The weight sum is the items' weight total. Weights 3 and 1 give a sum of 4; values 0-2
        // pick the first item and 3 picks the second. A group without weight (no items) picks
        // nothing and gives null.
        int value = rarityGroup.getWeightSum() > 0 ? random.nextInt(rarityGroup.getWeightSum()) : 0; /* weight sum - sum weight of default rarity group. */
        int localSum = 0;

        ItemStack itemStack = null;
        for (int i = 0; i < items.length; i++) {
            if (value >= localSum && (value <= localSum + items[i].getWeight() - 1)) {
                itemStack = items[i].getItemStack();
                break;
            }
            localSum += items[i].getWeight();
        }

        if (itemStack == null) {
            Logger logger = LogManager.getLogger();
            logger.log(Level.ERROR, "Reward ItemStack is null! Random value: "+value+". localSum: "+localSum+".");
        }

        return itemStack;
    }

    /**
     * Returns the last rarity whose min bound is not above random. With the default bounds, 110
     * gives extremly (108). A roll below the first bound gives the first rarity. Needs a non-empty
     * array.
     */
    private RewardUtilsServer.Rarity getRarityByInt(RewardUtilsServer.Rarity rarities[], int random) {
        for (int i = 0; i < rarities.length; i++) {
            if (random < rarities[i].getMinBound())
                return rarities[Math.max(i-1, 0)];
        }
        return rarities[rarities.length-1];
    }
}
