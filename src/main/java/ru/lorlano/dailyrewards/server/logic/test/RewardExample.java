/*
 * Makes sure each configured day from 1 to ServerConfig.getDays() has a reward file in the rewards
 * folder. Any missing file gets a placeholder reward: a single COMMON group holding one named
 * chest. The class builds file paths from RewardUtilsServer.getRewardDir(), so that directory must
 * already be set. RewardUtilsServer does this before creating the instance.
 */
package ru.lorlano.dailyrewards.server.logic.test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

import org.apache.commons.io.FileUtils;

import ru.lorlano.dailyrewards.Constants;
import ru.lorlano.dailyrewards.server.command.SubCommand;
import ru.lorlano.dailyrewards.server.logic.ServerConfig;
import ru.lorlano.dailyrewards.server.logic.object.RandomItem;
import ru.lorlano.dailyrewards.server.logic.object.RarityGroup;
import ru.lorlano.dailyrewards.server.logic.object.RewardGroup;
import ru.lorlano.dailyrewards.server.util.ItemStackUtils;
import ru.lorlano.dailyrewards.server.util.RewardUtilsServer;

public class RewardExample {
	/**
	 * All work happens in the constructor. check() stops early when every file exists, and
	 * otherwise the missing files are written.
	 */
	public RewardExample() {
		/** 
		 * Создание примера наград
		 */
		
		if(!this.check()) this.createExampleFiles();
	}
	
	/*
	 * Заполнение файлов недостающих дней стандартной наградой
	 */
	
	private void createExampleFiles() {
		for (int i = 1; i <= ServerConfig.getDays(); i++) {
			File rewardFile = new File(RewardUtilsServer.getRewardDir(), RewardUtilsServer.getFileName(i));
			// Existing files are kept as they are; only missing days get the example.
			if (rewardFile.exists()) continue;
			RewardGroup reward = this.getExampleReward();
			
			try {
				FileUtils.writeStringToFile(rewardFile, Constants.GSON_REWARDS.toJson(reward));
			} catch (IOException e) {
				// A failed write is only printed and the loop goes on. That day's file stays
				// missing, so a later readRewardFromFile logs a read error and returns null for
				// it.
				e.printStackTrace();
			}
		}
	}
	
	private RewardGroup getExampleReward() {
		ItemStack chest = new ItemStack(Blocks.field_150486_ae);
		List<String> lore = new ArrayList<String>();
		lore.add("This is a example chest!");
		lore.add("Change him to " + SubCommand.Color.VALUE + "configs.");
		// Gives the chest its custom display name and two lore lines through the display NBT tag.
		ItemStackUtils.setStackDisplayNameAndLore(chest, "Example chest", lore);
		
		// The only item in its group, so the group's weight sum is 25 and this item is always the
		// pick for that group.
		RandomItem randomItem = new RandomItem(chest, 25);
		RarityGroup rarity = new RarityGroup(RewardUtilsServer.Rarity.COMMON, randomItem);
		return new RewardGroup(rarity);
	
	}
	
	//проверяем есть ли все файлы

	private boolean check() {
		for (int i = 1; i <= ServerConfig.getDays(); i++) {
			File rewardFile = new File(RewardUtilsServer.getRewardDir(), RewardUtilsServer.getFileName(i));	
			// Returns false at the first missing day, so the folder is scanned in full only when
			// it is complete.
			if(!rewardFile.exists()) return false;
		}
		return true;
	}
}
