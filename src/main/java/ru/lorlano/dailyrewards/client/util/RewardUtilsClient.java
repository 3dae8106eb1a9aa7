/*
 * Client copy of the reward rarities, ordered by rising lower bound, each with the colour the
 * window uses for it. setMinBound can replace a bound at run time.
 */
package ru.lorlano.dailyrewards.client.util;

import org.lwjgl.util.Color;

public class RewardUtilsClient {
	
	/**
	 * Редкости на клиенте: те же, что на сервере, в том же порядке, с цветом для окна
	 */
	
	public static enum Rarity {
		COMMON(0, new Color(168, 173, 184)), 
		UNCOMMON(45, new Color(90, 200, 90)), 
		RARE(70, new Color(76, 139, 245)), 
		MYTHICAL(90, new Color(170, 90, 240)), 
		LEGENDARY(100, new Color(255, 176, 48)), 
		EXTREMLY(120, new Color(240, 70, 70)), 
		LUXURY(125, new Color(255, 90, 200));
		
		/**
		 * This field is not final because setMinBound overwrites it. Enum constants are single
		 * instances, so the change holds for every user of that rarity.
		 */
		private int minBound;
		private final Color color;

		private Rarity(int minBound, Color color) {
			this.minBound = minBound;
			this.color = color;
		}

		//граница с сервера
		
		public void setMinBound(int value) {
			this.minBound = value;
		}

		public Color getColor() {
			return this.color;
		}
	}
}
