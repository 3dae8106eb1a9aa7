/*
 * Loads each day's reward from "Day-N.json" in a rewards folder into a static map keyed by day. It
 * also writes rewards back with Gson and defines the rarity tiers and their lower bounds. The
 * constructor sets the folder, then RewardExample fills in missing files, and only then are the
 * files loaded. RewardExample needs the folder set, and loading needs the files in place.
 * reloadRewards repeats the same steps.
 */
package ru.lorlano.dailyrewards.server.util;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

import ru.lorlano.dailyrewards.Constants;
import ru.lorlano.dailyrewards.server.logic.ServerConfig;
import ru.lorlano.dailyrewards.server.logic.object.RarityGroup;
import ru.lorlano.dailyrewards.server.logic.object.RewardGroup;
import ru.lorlano.dailyrewards.server.logic.test.RewardExample;

public class RewardUtilsServer {
	private static File rewardDir;
	/**
	 * A day whose file failed to load maps to null here.
	 */
	private static Map<Integer, RewardGroup> base = new HashMap<Integer, RewardGroup>();
	
	public RewardUtilsServer(File file) {
		rewardDir = new File(file, "rewards");
		new RewardExample();
		init();
	}
	
	/**
	 * Загрузка наград всех дней из файлов в базу
	 */

	private static void init() {
		// Covers days 1 through the configured count; each read also rebuilds weights and sorts
		// groups.
		for (int i = 1; i <= ServerConfig.getDays(); i++)
			base.put(i, readRewardFromFile(i));
	}

	public static File getRewardDir() {
		return rewardDir;
	}

	//награда по дню

	public static RewardGroup getRewardByDay(int day) {
		// Returns null for a day outside the loaded range or one whose file failed.
		return base.get(day);
	}
	
	//на перезагруз всех наград

	private static void clearRewards() {
		base.clear();
	}

	public static void writeRewardToFile(int day, RewardGroup reward) {
		String rewardFileName = getFileName(day);
		File rewardFile = new File(RewardUtilsServer.rewardDir, rewardFileName);
		// Sorts the caller's object in place before saving, so the file lists groups in ascending
		// bound order.
		reward.sortRarityGroups();
		try {
			FileUtils.writeStringToFile(rewardFile, Constants.GSON_REWARDS.toJson(reward));
		} catch (IOException e) {
			LogManager.getLogger().log(Level.ERROR, "Error: \"" + rewardFileName + "\" can't be write in \"rewards\" folder!");
			e.printStackTrace();
		}
	}

	
	public static RewardGroup readRewardFromFile(int day) {
		String rewardFileName = getFileName(day);
		File rewardFile = new File(RewardUtilsServer.rewardDir, rewardFileName);
		RewardGroup reward = null;
		try {
			reward = Constants.GSON_REWARDS.fromJson(FileUtils.readFileToString(rewardFile), RewardGroup.class);
		} catch (JsonSyntaxException e) {
			LogManager.getLogger().log(Level.ERROR, "Error: \"" + rewardFileName + "\" can't be parsed to JSON format!");
			e.printStackTrace();
		} catch (IOException e) {
			LogManager.getLogger().log(Level.ERROR, "Error: \"" + rewardFileName + "\" can't be read in \"rewards\" folder!");
			e.printStackTrace();
		}
		//пересчет весов и сортировка групп прочитанной награды
		if (reward != null) {
			// The weight sums are not stored in JSON and must be rebuilt after every read.
			for (RarityGroup rarity : reward.getRarities()) {
				rarity.recalculateWeightSum();
			}
			reward.sortRarityGroups();
		}
		return reward;
	}

	public static String getFileName(int day) {
		// Day 3 gives "Day-3.json".
		return "Day-" + day + ".json";
	}

	//перезагруз всех наград

	public static void reloadRewards() {
		// Clearing first drops days beyond a lowered day count, which init would not overwrite.
		clearRewards();
		new RewardExample();
		init();
	}
	
	
	/**
	 * Редкости с нижней границей шанса
	 */
	
	public static enum Rarity {
		/**
		 * These default bounds hold until updateRarityMinBound copies values from ServerConfig.
		 */
		COMMON(0), 
		UNCOMMON(45), 
		RARE(70), 
		MYTHICAL(90), 
		LEGENDARY(100), 
		EXTREMLY(120), 
		LUXURY(125);
		
		

		private int minBound;

		private Rarity(int minBound) {
			this.minBound = minBound;
		}

		public int getMinBound() {
			return this.minBound;
		}

		private void setMinBound(int value) {
			this.minBound = value;
		}

		//сразу из конфига
		
		public static void updateRarityMinBound() {
			COMMON.setMinBound(ServerConfig.getCommon());
			UNCOMMON.setMinBound(ServerConfig.getUncommon());
			RARE.setMinBound(ServerConfig.getRare());
			MYTHICAL.setMinBound(ServerConfig.getMythical());
			LEGENDARY.setMinBound(ServerConfig.getLegendary());
			EXTREMLY.setMinBound(ServerConfig.getExtremly());
			LUXURY.setMinBound(ServerConfig.getLuxury());
		}
	}
}
