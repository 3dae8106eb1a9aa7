/*
 * Groups the reward items of one rarity and keeps the sum of their weights for weighted picks. The
 * sum is not serialized, so it must be rebuilt with recalculateWeightSum after loading, as
 * RewardUtilsServer.readRewardFromFile does.
 */
package ru.lorlano.dailyrewards.server.logic.object;

import com.google.gson.annotations.Expose;

import java.util.Arrays;

import ru.lorlano.dailyrewards.server.util.RewardUtilsServer;

public class RarityGroup {
	@Expose
	private RewardUtilsServer.Rarity rarity;
	@Expose
	private RandomItem[] items;
	private int weightSum;
	
	/*
	 * Класс с нужными полями для группы содержащей предметы одной редкости, все просто
	 */
	
	public RarityGroup(RewardUtilsServer.Rarity rarity, RandomItem... items) {
		this.rarity = rarity;
		this.items = items;
	}
	
	public RewardUtilsServer.Rarity getRarity() {
		return this.rarity;
	}
	
	//пересчет суммы весов предметов
	
	public void recalculateWeightSum() {
		this.weightSum = 0;
		// For items weighted 25 and 75 the sum is 100.
		for (RandomItem item : this.items)
			this.weightSum += item.getWeight();
	}
	
	public int getWeightSum() {
		return this.weightSum;
	}

	public RandomItem[] getItems() {
		return this.items;
	}
	

	/**
	 * The array grows by one copy, but weightSum is not updated here and stays stale until
	 * recalculateWeightSum is called.
	 */
	public void addNewItem(RandomItem item) {
		RandomItem[] newItems = Arrays.copyOf(this.items, this.items.length + 1);
		newItems[this.items.length] = item;
		this.items = newItems;
	}
}
