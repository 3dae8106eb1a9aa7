package ru.lorlano.dailyrewards.server.util;

import java.util.Calendar;

import ru.lorlano.dailyrewards.server.logic.object.PlayerLogin;

public class DateUtils {
	
	//выводим календарь на дату

	public static Calendar getCalendar() {
		return Calendar.getInstance();
	}

	//текущая дейтика

	public static int getCurrentDayOfYear() {
		return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}

	//вчера ли он заходил (считаем, с учетом перехода через год)

	public static boolean lastLoginIsYesterday(PlayerLogin playerLogin) {
		Calendar now = Calendar.getInstance();
	    int today = now.get(Calendar.DAY_OF_YEAR);
	    int last = playerLogin.getDayOfLastLogin();
	    // The -1 of a new record never passes this test, because day of year starts at 1.
	    if (today - last == 1)
	      return true;
	    // Year wrap: with today at 1, a last login of 365 counts after a 365-day year, and 366
	    // after a leap year.
	    Calendar lastYear = Calendar.getInstance();
	    lastYear.add(Calendar.YEAR, -1);
	    return 
	      (today == 1 && 
	      last == lastYear.getActualMaximum(Calendar.DAY_OF_YEAR));
	}

	//заходил ли игрок сегодня
	
	public static boolean isPlayerLoginToday(PlayerLogin playerLogin) {
		return getCurrentDayOfYear() == playerLogin.getDayOfLastLogin();
	}

	//миллисекунды до начала следующего дня (не меньше нуля)

	public static long msToNextDay() {
		Calendar now = Calendar.getInstance();
		// Cloned so that now keeps the start time for the subtraction.
		Calendar next = (Calendar)now.clone();
		next.add(6, 1);
		next.set(11, 0);
		next.set(12, 0);
		next.set(13, 0);
		next.set(14, 0);
		// Clamped so callers never get a negative delay.
		return Math.max(0L, next.getTimeInMillis() - now.getTimeInMillis());
	}
}
