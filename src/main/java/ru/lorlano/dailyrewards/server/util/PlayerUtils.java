/*
 * Saves and loads each player's PlayerLogin as "<name>.json" in a players folder, using Gson. The
 * folder is a static field set by the constructor, so an instance must be created before the
 * static methods are used. Waiters.deliver relies on these methods to clear a player's unclaimed
 * item.
 */
package ru.lorlano.dailyrewards.server.util;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

import ru.lorlano.dailyrewards.Constants;
import ru.lorlano.dailyrewards.server.logic.object.PlayerLogin;

/*
 * Для работы с файлами игроков (сохранение рейдинг)
 */

public class PlayerUtils {
	/**
	 * Static and shared by all callers; null until the constructor runs.
	 */
	private static File playersDir;

	public PlayerUtils(File file) {
		// Each construction replaces the folder for every caller.
		playersDir = new File(file, "players");
	}
	
	public static void writeToFile(PlayerLogin player) {
		String playerName = player.getPlayerName();
		File playerFile = getPlayerFile(playerName);
		try {
			FileUtils.writeStringToFile(playerFile, Constants.GSON_PlAYERS.toJson(player));
		} catch (IOException e) {
			// A failed write is only printed; the caller is not told and the old file, if any,
			// stays.
			e.printStackTrace();
		}
	}
	
	public static PlayerLogin readFromFile(String playerName) {
		File playerFile = getPlayerFile(playerName);
		PlayerLogin player = null;
		try {
			// Returns null when the file can't be read or parsed, so callers must check for null.
			// A JSON syntax error is printed without the log line used for read errors.
			player = Constants.GSON_PlAYERS.fromJson(FileUtils.readFileToString(playerFile), PlayerLogin.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			LogManager.getLogger(PlayerUtils.class).log(Level.ERROR, "Error: \"" + playerName + ".json\" can't be read in \"players\" folder!");
			e.printStackTrace();
		}
		return player;
	}
	
	
	//существует ли файл игрока
	
	public static boolean playerFileIsExists(String playerName) {
		return getPlayerFile(playerName).exists();
	}
	
	/*
	 * Файл игрока в папке игроков
	 */
	
	public static File getPlayerFile(String playerName) {
		// The name is used as given, so file lookup follows the file system's case rules. Waiters,
		// by contrast, lowercases its keys.
		return new File(getPlayersDir(), playerName + ".json");
	}
	
	public static File getPlayersDir() {
		return PlayerUtils.playersDir;
	}
}
