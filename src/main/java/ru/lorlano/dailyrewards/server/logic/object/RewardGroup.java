/*
 * Describes one day's reward as an array of rarity groups. The array grows by copying and can be
 * ordered by each rarity's lower bound. RewardUtilsServer sorts it after reading and before
 * writing.
 */
package ru.lorlano.dailyrewards.server.logic.object;

import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.Comparator;

import ru.lorlano.dailyrewards.server.util.RewardUtilsServer;

public class RewardGroup {
	@Expose
	private RarityGroup[] rarities;

	
	/*
	 * Опять же прсотой класс с нужными для группы полями
	 */
	
	public RewardGroup(RarityGroup... rarities) {
		this.rarities = rarities;
	}

	public RarityGroup[] getRarities() {
		return this.rarities;
	}
	
	//метод возвращает редкости всех групп
	
	public RewardUtilsServer.Rarity[] getAvailableRarities() {
		// The result is parallel to the rarities array, index for index, and keeps duplicates if
		// two groups share a rarity.
		RewardUtilsServer.Rarity[] values = new RewardUtilsServer.Rarity[this.rarities.length];
		for (int i = 0; i < this.rarities.length; i++) {
			values[i] = this.rarities[i].getRarity();
		}
		return values;
	}
	
	
	public void addRarityGroup(RarityGroup rarityGroup) {
		// Replaces the array with a copy one slot longer. Call sortRarityGroups afterwards if
		// order matters.
		RarityGroup[] newRarities = Arrays.copyOf(this.rarities, this.rarities.length + 1);
		newRarities[this.rarities.length] = rarityGroup;
		this.rarities = newRarities;
	}
	
	//сортировка

	public void sortRarityGroups() {
		Arrays.sort(this.rarities, new Comparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				RarityGroup r1 = (RarityGroup) obj1;
				RarityGroup r2 = (RarityGroup) obj2;
				// Orders groups ascending by the enum's current minBound; with default bounds
				// COMMON (0) comes before RARE (70). The bounds can be changed from config, so the
				// order follows the values in effect when this runs.
				return r1.getRarity().getMinBound() < r2.getRarity().getMinBound() ? -1 : 1;
			}
		});
	}
}
