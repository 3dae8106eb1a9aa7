package ru.lorlano.dailyrewards.server.logic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.config.Configuration;

import ru.lorlano.dailyrewards.server.util.RewardUtilsServer;

public class ServerConfig {

    /**
     * Static and shared: each ServerConfig construction replaces it, and all getters read
     * whichever file was loaded last.
     */
    private static Configuration config;

    /* variables */
    private static int rewardsDays;
    private static int luckTop;

    /* commonMinBoundRarity */
    private static int common;
    /* uncommonMinBoundRarity */
    private static int uncommon;
    /* rareMinBoundRarity */
    private static int rare;
    /* mythicalMinBoundRarity */
    private static int mythical;
    /* legendaryMinBoundRarity */
    private static int legendary;
    /* extremlyMinBoundRarity */
    private static int extremly;
    /* luxuryMinBoundRarity */
    private static int luxury;

    /* порядок разделов в шапке Награды */
    private static String[] sectionOrder = { "chests", "daily" };
    /* раздел, на котором открывается окно: first | last | id */
    private static String openOn = "first";
    /* если награда дня ждёт игрока - открывать окно сразу на ней */
    private static boolean dailyWhenWaiting = true;

    /**
     * The instance holds no state of its own; building one just loads the file into the static
     * fields.
     */
    public ServerConfig(File file) {
        this.config = new Configuration(file);
        this.reloadConfigFile(config);
    }

    public static Configuration getConfiguration() {
        return config;
    }

    public static void reloadConfigFile(Configuration config) {
        // Re-reads the file from disk, so edits made since the last load take effect on the values
        // below.
        config.load();
        // Forge clamps values outside min..max, so the day count is at least 1 and luck top stays
        // within 0..100.
        rewardsDays = config.getInt("rewardsCount", "general", 7, 1, Integer.MAX_VALUE, "Set count of day on your server with reward before reload.");
        luckTop = config.getInt("luckTop", "general", 30, 0, 100, "Set heap of luck for player.");

        // Luck picks a rarity by scanning these bounds in order and taking the last one not above
        // the roll, so they should rise from common to luxury, as the defaults 0, 45, 70, 90, 100,
        // 108, 115 do.
        common = config.getInt("commonMinBoundRarity", "groupRarity", 0, 0, Integer.MAX_VALUE, null);
        uncommon = config.getInt("uncommonMinBoundRarity", "groupRarity", 45, 0, Integer.MAX_VALUE, null);
        rare = config.getInt("rareMinBoundRarity", "groupRarity", 70, 0, Integer.MAX_VALUE, null);
        mythical = config.getInt("mythicalMinBoundRarity", "groupRarity", 90, 0, Integer.MAX_VALUE, null);
        legendary = config.getInt("legendaryMinBoundRarity", "groupRarity", 100, 0, Integer.MAX_VALUE, null);
        extremly = config.getInt("extremlyMinBoundRarity", "groupRarity", 108, 0, Integer.MAX_VALUE, null);
        luxury = config.getInt("luxuryMinBoundRarity", "groupRarity", 115, 0, Integer.MAX_VALUE, null);

        // Runs only after all seven bounds are assigned, so Rarity sees this load's values.
        RewardUtilsServer.Rarity.updateRarityMinBound();

        String c = "sections";
        config.setCategoryComment(c, "FM 0.5: разделы окна Награды (клавиша N, F4 -> Награды) - порядок в шапке и раздел, на котором окно открывается.\nid разделов: daily - Награда дня, chests - Ларцы (CustomBoxes-FM). После правки: /rw reload (или /boxes reload) - игроки онлайн\nполучают новый порядок сразу, открытое окно меняется на лету.");

        /* порядок вкладок в шапке - слева направо по строке на id; пустые и повторные id
           отбрасываются. Разделов, которых нет в списке, это не прячет: они идут после, в своём порядке. */
        String[] rawOrder = config.getStringList("order", c, new String[]{ "chests", "daily" },
                "Порядок разделов в шапке слева направо (по строке на id). Разделов, которых нет в списке, это не прячет: они идут после, в своём порядке.");
        // Trims, drops blanks and keeps the first of any repeat, so {" daily", "", "daily",
        // "chests"} becomes {"daily", "chests"}. An all-blank list yields an empty order.
        List<String> clean = new ArrayList<>();
        for (String id : rawOrder) {
            String s = id == null ? "" : id.trim();
            if (!s.isEmpty() && !clean.contains(s)) {
                clean.add(s);
            }
        }
        sectionOrder = clean.toArray(new String[0]);

        /* раздел, на котором открывается окно Наград. first - первый в шапке (из тех, что открыты
           игроку); last - тот, что игрок смотрел последним; либо id раздела (daily, chests). Раздела
           нет (отключён) - берётся первый. */
        openOn = config.getString("openOn", c, "first",
                "На каком разделе открывается окно: first - первый в шапке (из тех, что сейчас видны), last - тот, что игрок смотрел последним,\nили id раздела (daily, chests). Раздела нет (выключен) - первый.").trim();
        /* если есть что забрать на Награде дня - открывать окно сразу на ней, что бы ни было в openOn */
        dailyWhenWaiting = config.getBoolean("dailyWhenWaiting", c, true,
                "Если награда дня ждёт игрока - окно открывается на Награде дня, что бы ни было в openOn (чтобы её не пропустить).");

        // Writes back keys missing from the file, with their defaults and comments.
        config.save();
    }

    /* rarities */
    public static int getCommon() {
        return common;
    }

    public static int getUncommon() {
        return uncommon;
    }

    public static int getRare() {
        return rare;
    }

    public static int getMythical() {
        return mythical;
    }

    public static int getLegendary() {
        return legendary;
    }

    public static int getExtremly() {
        return extremly;
    }

    public static int getLuxury() {
        return luxury;
    }

    /* variables */
    public static int getDays() {
        return rewardsDays;
    }

    /* разделы окна Наград */
    public static String[] getSectionOrder() {
        // Returns a copy so callers cannot reorder the shared array.
        return sectionOrder.clone();
    }

    public static String getOpenOn() {
        return openOn;
    }

    public static boolean isDailyWhenWaiting() {
        return dailyWhenWaiting;
    }

    public static int getLuckTop() {
        return luckTop;
    }

}
