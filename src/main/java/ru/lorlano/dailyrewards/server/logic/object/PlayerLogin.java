/*
 * Holds one player's daily-reward progress and is saved to and loaded from JSON through the
 * @Expose fields. The day counter runs in a 1 to 7 cycle through increaseDay. The last-login value
 * is a day of the year that DateUtils compares with today. Luck grows one step at a time up to a
 * configured cap. The history maps a day number to the item given on that day.
 */
package ru.lorlano.dailyrewards.server.logic.object;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.item.ItemStack;

import ru.lorlano.dailyrewards.server.logic.ServerConfig;
import ru.lorlano.dailyrewards.server.util.DateUtils;

public class PlayerLogin {
	@Expose
	private String playerName;
	@Expose
	private int dayIterator;
	@Expose
	private int dayOfLastLogin;
	@Expose
	private Map<Integer, ItemStack> rewardOfDay = new HashMap<Integer, ItemStack>();
	@Expose
	private int luck;
	@Expose
	private boolean autoClaim;
	@Expose
	private ItemStack unclaimed;

	public PlayerLogin(String name) {
		this.playerName = name;
		// Days of the year run from 1 to 366, so -1 makes isPlayerLoginToday and
		// lastLoginIsYesterday both false for a new record.
		this.dayOfLastLogin = -1;
		this.resetProgress();
	}
	
	//Сброс данных на старт
	
	public void resetProgress() {
		this.dayIterator = 1;
		this.luck = 0;
		// Clears through getRewardsHistory, which creates the map if it is null, instead of
		// touching the field directly. The last-login day, autoClaim and unclaimed are left
		// untouched by a reset.
		this.getRewardsHistory().clear();
	}

	//Хранилище имени игрока
	
	public String getPlayerName() {
		return this.playerName;
	}

	//день последнего зачета (прогресс)
	
	public void setDayOfLastLogin(int value) {
		this.dayOfLastLogin = value;
	}

	public int getDayOfLastLogin() {
		return this.dayOfLastLogin;
	}

	public void updateDayOfLastLogin() {
		this.dayOfLastLogin = DateUtils.getCurrentDayOfYear();
	}
	
	//Текущий день (дейтек)
	
	public void setDay(int value) {
		this.dayIterator = value;
	}

	public int getDay() {
		return this.dayIterator;
	}

	public void increaseDay() {
		// Wraps back to 1 after 7, giving 1,2,...,7,1. A value set above 7 through setDay also
		// becomes 1 on the next call.
		if(this.dayIterator >= 7) this.dayIterator = 1;
		else this.dayIterator += 1;
	}
	
	//авто-получение

	public boolean isAutoClaim() {
		return this.autoClaim;
	}

	public void setAutoClaim(boolean value) {
		this.autoClaim = value;
	}
	
	//само предмет в ожидании выдачи

	public ItemStack getUnclaimed() {
		return this.unclaimed;
	}

	public void setUnclaimed(ItemStack item) {
		// Keeps its own copy of the stack, as Waiters.give does, and null clears the waiting item.
		this.unclaimed = item == null ? null : item.func_77946_l();
	}
	
	//шанс

	public void increaseLuck() {
		// Grows only while below ServerConfig.getLuckTop(). With a top of 10, luck 9 becomes 10
		// and then stays at 10. setLuck skips this cap.
		if(this.luck < ServerConfig.getLuckTop()) this.luck += 1;
	}

	public void setLuck(int value) {
		this.luck = value;
	}

	public int getLuck() {
		return this.luck;
	}
	
	//история наград

	public void putRewardOfDay(ItemStack reward) {
			// Keyed by the current dayIterator, so a second reward stored on the same cycle day
			// replaces the first.
			this.getRewardsHistory().put(this.dayIterator, reward);
		}
	
		public void putRewardOfDay(int day, ItemStack reward) {
			this.getRewardsHistory().put(day, reward);
		}
	
		public ItemStack getRewardByDay(int day) {
			return this.getRewardsHistory().get(day);
		}
	
		public Map<Integer, ItemStack> getRewardsHistory() {
			// Creates the map on demand, so callers never get null even when the loaded data had
			// no history.
			if(this.rewardOfDay == null) this.rewardOfDay = new HashMap<Integer, ItemStack>();
			return this.rewardOfDay;
		}

	@Override
	public String toString() {
		// Only name, luck, day and last login are printed; the history, autoClaim and unclaimed
		// item are left out.
		StringBuilder value = new StringBuilder();		
		value.append("Player name: " + this.playerName + ". ");
		value.append("Player luck: " + this.luck + ". ");
		value.append("Player day: " + this.dayIterator + ". ");
		value.append("Last login: " + this.dayOfLastLogin + ".");
		
		return value.toString();
	}
}
