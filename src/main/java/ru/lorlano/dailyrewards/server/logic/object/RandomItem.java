/*
 * Mutable pair of a reward item stack and its integer weight within its rarity group, with plain
 * getters and setters.
 */
package ru.lorlano.dailyrewards.server.logic.object;

import net.minecraft.item.ItemStack;

public class RandomItem {
	private ItemStack itemStack;
	private int weight;
	
	/*
	 * Предмет награды с его весом в группе редкости
	 */
	
	public RandomItem(ItemStack itemStack, int weight) {
		this.itemStack = itemStack;
		this.weight = weight;
	}
	
	public ItemStack getItemStack() {
		return this.itemStack;
	}
	
	public void setItemStack(ItemStack itemStack) {
		this.itemStack = itemStack;
	}
	
	public int getWeight() {
		return this.weight;
	}
	
	public void setWeight(int weight) {
		this.weight = weight;
	}
}
