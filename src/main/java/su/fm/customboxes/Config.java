/*
 * Reads the mod's Forge configuration file into public fields that start at the same defaults
 * `load` falls back to, so a `Config` is usable before `load` runs. `load` reads the general
 * settings and writes the key's look straight into static `BoxType` fields. It then parses the
 * limits section (per-type map, reset minute, time zone, option prefix) and converts the texts'
 * `&` colour codes. Next it hands the same `Configuration` to `chests`, and saves once at the end
 * only if some key was added or changed.
 */
package su.fm.customboxes;

import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.io.File;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.common.config.Configuration;

/**
 * Mod settings, read from one Forge config file: general, limits and the chests part.
 */
public final class Config
{

    /* general */

    /** Rarity tier from which a find is announced in chat - only for boxes with chatnotification. */
    public Tier broadcastTier = Tier.RARE;

    /** Soonest time, ms, between two opens by one player. */
    public int rateMs = 400;

    /** Loot is handed out once the player's roulette stops; if the client never answers, the server hands it out after this many ms. */
    public int deliverMs = 15000;

    /** Fill missing optional keys of box files. */
    public boolean writeMissingKeys = true;

    /* limits */

    /** Are limits working at all. */
    public boolean limitsOn = true;

    /** Boxes per day overall. 0 - no overall limit. */
    public int perDay = 20;

    /** Per type per day when a type is not in perType. 0 - no limit per type by default. */
    public int perTypeDefault = 0;

    /** Per type limits (name without .json -> count), from perType strings. */
    public final Map<String, Integer> perType =
        new HashMap<String, Integer>();

    /** Time of the day, in minutes from midnight, when the day changes over. */
    public int resetMinutes = 0;

    /** Time zone the day change-over is measured in. */
    public ZoneId zone = ZoneId.of("Europe/Moscow");

    /** Permission whose owners open boxes without limits. */
    public String bypassPermission = "customboxes.limit.bypass";

    /** Server operators open without limits as well. */
    public boolean opsBypass = false;

    /** Rank-based limits as PermissionsEx options. */
    public boolean pexOptions = true;

    /** Prefix of PermissionsEx options: prefix.perDay, prefix.perType.<Box>, prefix.perTypeDefault. */
    public String optionPrefix = "customboxes.limit";

    /* limit texts */

    public String textTotal = "";
    /**
     * Like `textTotal`, these hold texts already passed through `colours` by `load`, with
     * placeholders such as `%left%` left untouched; they stay empty until `load` runs.
     */
    public String textType = "";
    public String textWindow = "";
    public String textWindowNone = "";
    public String textWindowTypeNone = "";
    public String textButton = "";
    public String textTooltip = "";

    /* chests */

    public final ChestsConfig chests = new ChestsConfig();

    /**
     * Package-private, so instances come from this package and are filled by calling `load`.
     */
    Config()
    {
    }

    /**
     * Can run again on reload: every field is reassigned and `perType` is cleared, so settings
     * removed from the file do not linger.
     */
    void load(File file)
    {
        Configuration c = new Configuration(file);
        // Reads the existing file; each `get*` call below adds its key with the default when
        // missing, which marks the configuration changed so the save at the end writes the new
        // keys.
        c.load();

        String tier = c.getString("broadcastTier", Configuration.CATEGORY_GENERAL, "RARE", "Объявлять в чат находки этой редкости и выше: "
            + "LEGENDARY (до 1%), EPIC (до 5%), RARE (до 15%),\n"
            + "UNCOMMON (до 35%), COMMON (всё, как в 1.2). Только для ящиков с chatnotification.");

        try
        {
            // Trimming and upper-casing let `" epic "` select `EPIC`; any name that is not a
            // `Tier` constant throws and falls back to `RARE`.
            this.broadcastTier = Tier.valueOf(tier.trim().toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            this.broadcastTier = Tier.RARE;
        }

        // The last two numbers are the allowed range Forge applies to this setting, here 0 to 5000
        // ms.
        this.rateMs = c.getInt("openEveryMs", Configuration.CATEGORY_GENERAL, 400, 0, 5000,
            "Не чаще одного открытия за столько миллисекунд на игрока.");

        this.deliverMs = c.getInt("deliverAfterMs", Configuration.CATEGORY_GENERAL, 15000, 3000, 120000, "Лут выдаётся, когда рулетка у игрока остановилась (или пропущена, или окно закрыто). Если клиент так и не\n"
            + "ответил (окно не дошло), сервер выдаёт сам через столько миллисекунд после открытия.");

        String key = c
            .getString("keyMetalColor", Configuration.CATEGORY_GENERAL, "", "Цвет стали ключа: #rrggbb или имя (RED). "
                + "Пусто - как нарисован. Деревянная ручка не красится.").trim();

        // Reset the static key look before parsing, so a reload with an empty or bad colour leaves
        // the key as painted instead of keeping the previous tint.
        BoxType.keyMetalTinted = false;
        BoxType.keyMetalColor = 0xFFFFFF;

        if (!key.isEmpty())
        {
            try
            {
                // The text is handed to the project's Gson as a JSON string to become a `Color`;
                // the mask keeps only the 24 RGB bits, so `0xFFFF0000` becomes `0xFF0000`.
                BoxType.keyMetalColor =
                    Json.GSON.fromJson(new JsonPrimitive(key), Color.class).getRGB() & 0xFFFFFF;

                // Set only after the colour parsed, so a failure leaves the key untinted.
                BoxType.keyMetalTinted = true;
            }
            catch (RuntimeException e)
            {
                // Catching `RuntimeException` covers any parse failure, including a null result
                // reaching `getRGB`; the key then stays as painted.
                CustomBoxes.LOG.warn("keyMetalColor: \"" + key + "\" is not a colour, the key stays as painted");
            }
        }

        // Written directly into a static `BoxType` field like the colour above, not kept on this
        // object.
        BoxType.keyGlint = c.getBoolean("keyGlint", Configuration.CATEGORY_GENERAL, false,
            "Ключ переливается, как зачарованный предмет.");

        this.writeMissingKeys = c
            .getBoolean("writeMissingKeys", Configuration.CATEGORY_GENERAL, true,
                "При старте сервера и /boxes reload дописывать в "
                + "файлы ящиков config/finehub/customboxes/CustomBoxes/*.json недостающие\n"
                + "необязательные ключи со значениями по умолчанию (model, glint, hidden, rarity, needkey, random, chatnotification,\n"
                + "invSlotsMin/Max, opensound, needkeysound, itemname): "
                + "строки вставляются перед \"items\", остальное в файле не меняется.\n"
                + "color и metalColor не дописываются (без них сундук как нарисован). "
                + "Файлы с ошибкой JSON не трогаются.");

        /* limits */

        String L = "limits";

        c.setCategoryComment(L, "Сколько ящиков игрок может открыть за день. Когда лимит исчерпан, ящик (и ключ) не тратится, игрок видит\n"
            + "сообщение в чате; в окне ящика и в подсказке видно, сколько осталось сегодня. Счётчики - в config/finehub/customboxes/CustomBoxes-limits.json,\n"
            + "переживают перезапуск сервера. Тексты: цвета через & или §, подстановки %left% (осталось), %used% (открыто),\n"
            + "%limit% (лимит), %type% (название ящика), %time% (через сколько новый день).");

        this.limitsOn = c.getBoolean("enabled", L, true, "Лимиты включены.");

        this.perDay = c.getInt("perDay", L, 20, 0, 100000,
            "Сколько ящиков (любых, всего) можно открыть за день. 0 - без общего лимита.");

        this.perTypeDefault = c.getInt("perTypeDefault", L, 0, 0, 100000,
            "Сколько ящиков каждого вида можно открыть за день, если вид не указан в perType. 0 - без лимита по виду.");

        String[] list = c.getStringList("perType", L, new String[0], "Лимит по виду: строки \"ИмяЯщика=N\" (имя файла ящика без .json, регистр не важен), например VoteBox=5.\n"
            + "N = 0 - без лимита для этого вида (даже если perTypeDefault задан).");

        // Emptied before refilling so a reload drops lines deleted from the file.
        this.perType.clear();

        for (String line : list)
        {
            // The last `=` splits name from number, so `"A=B=3"` gives name `"a=b"` and count 3.
            int eq = line.lastIndexOf('=');

            // `-1` means no `=` at all, and `0` means an empty name such as `"=5"`; both are
            // skipped.
            if (eq <= 0)
            {
                CustomBoxes.LOG.warn("limits.perType: \"" + line + "\" is not Name=N, skipped");
            }
            else
            {
                try
                {
                    // Names are lower-cased with `Locale.ROOT` so `"VoteBox"` and `"votebox"` hit
                    // the same entry, and `Math.max` turns `-3` into 0. A duplicate name keeps the
                    // later line's count. `"Vote="` fails to parse and is skipped.
                    this.perType.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), Math.max(0,
                        Integer.parseInt(line.substring(eq + 1).trim())));
                }
                catch (NumberFormatException e)
                {
                    CustomBoxes.LOG.warn("limits.perType: \"" + line + "\" has no number after =, skipped");
                }
            }
        }

        String reset = c.getString("resetTime", L, "00:00",
            "Во сколько начинается новый день (ЧЧ:ММ) в часовом поясе timeZone.");

        // Turns the `HH:mm` text into minutes after midnight; see `minutes`.
        this.resetMinutes = minutes(reset);

        String zone = c.getString("timeZone", L, "Europe/Moscow",
            "Часовой пояс времени сброса (Europe/Moscow, UTC, Asia/Yekaterinburg...).");

        try
        {
            // `ZoneId.of` throws a `DateTimeException` for a malformed or unknown ID, which leads
            // to the fallback below.
            this.zone = ZoneId.of(zone.trim());
        }
        catch (DateTimeException e)
        {
            CustomBoxes.LOG.warn("limits.timeZone: no zone \"" + zone + "\", Europe/Moscow it is");
            this.zone = ZoneId.of("Europe/Moscow");
        }

        this.bypassPermission = c.getString("bypassPermission", L, "customboxes.limit.bypass",
            "Право (PermissionsEx через Bukkit), с которым "
            + "лимиты не действуют. Пусто - ни у кого.\nРегистрируется со значением по умолчанию false: операторы его сами не получают.")
            .trim();

        this.opsBypass = c.getBoolean("opsBypass", L, false, "Операторы сервера открывают без лимитов.");

        this.pexOptions = c.getBoolean("pexOptions", L, true, "1.9: лимиты по рангам - опции PermissionsEx группы или игрока (не права), главнее чисел выше:\n"
            + "  <optionPrefix>.perDay = N               - всего ящиков за день (0 - без общего лимита);\n"
            + "  <optionPrefix>.perType.<ИмяЯщика> = N   - этого вида (имя файла без .json; 0 - без лимита для вида);\n"
            + "  <optionPrefix>.perTypeDefault = N       - каждого вида, для которого нет ни опции, ни строки в perType.\n"
            + "Пример: /pex group VIP set customboxes.limit.perDay 40. Лимит вида: опция вида > perType > опция perTypeDefault >\n"
            + "perTypeDefault. Опция наследуется от групп, как в PEX. Не число или меньше 0 - не действует (строка в логе).\n"
            + "false - опции не читаются, у всех числа этого раздела.");

        // Trimmed, so a blank value becomes empty and is replaced next.
        this.optionPrefix = c.getString("optionPrefix", L, "customboxes.limit", "Начало имён опций PermissionsEx для pexOptions.").trim();

        // Without this, an empty prefix would give option names like `".perDay"`.
        if (this.optionPrefix.isEmpty())
        {
            this.optionPrefix = "customboxes.limit";
        }

        // Only `&` codes are converted here; `%used%`, `%limit%` and `%time%` are kept as written.
        this.textTotal = colours(c.getString("textTotal", L, "&cНа сегодня хватит: открыто ящиков %used% из %limit%. Новый день через %time%.", "Чат: исчерпан общий лимит."));
        this.textType = colours(c.getString("textType", L, "&c%type%&c: на сегодня всё, открыто %used% из %limit%. Новый день через %time%.", "Чат: исчерпан лимит этого вида."));
        this.textWindow = colours(c.getString("textWindow", L, "&7Сегодня можно открыть ещё: &f%left%", "Строка в окне ящика после открытия."));
        this.textWindowNone = colours(c.getString("textWindowNone", L, "&cНа сегодня ящики всё. Новый день через %time%.", "Строка в окне ящика, когда больше открыть нельзя."));
        this.textWindowTypeNone = colours(c.getString("textWindowTypeNone", L,
            "&cТаких ящиков сегодня больше нельзя. Новый день через %time%.", "Строка в окне ящика, когда исчерпан лимит этого вида (другие ещё можно)."));
        this.textButton = colours(c.getString("textButton", L, "Лимит на сегодня", "Надпись на кнопке \"Открыть ещё\", когда лимит исчерпан."));
        this.textTooltip = colours(c.getString("textTooltip", L, "&7Сегодня можно открыть ещё: &f%left%",
            "Строка в подсказке ящика. Пусто - не показывать."));

        // `chests` reads its keys from the same `Configuration` before the single save below, so
        // its newly added defaults are written too.
        this.chests.load(c);

        // The file is rewritten only when a key was added or changed, so an untouched file is left
        // as is.
        if (c.hasChanged())
        {
            c.save();
        }

    }

    /** Time in minutes from midnight: "03:30" is 210, "3" is 180. Bad value - midnight. */
    private static int minutes(String text)
    {
        try
        {
            // Traces: `"03:30"` gives h=3, m=30, result 210; `"3"` has one part, so m=0 and the
            // result is 180; `"3:30:15"` ignores the third part and gives 210. An empty text makes
            // `parseInt("")` throw, landing in the warning.
            String[] parts = text.trim().split(":");
            int h = Integer.parseInt(parts[0].trim());
            int m = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;

            // Out-of-range values such as `"24:00"` or `"7:75"` skip the return and fall through
            // to the warning and midnight.
            if (h >= 0 && h < 24 && m >= 0 && m < 60)
            {
                return h * 60 + m;
            }
        }
        catch (RuntimeException e)
        {
            // Falls through to the warning below
        }

        CustomBoxes.LOG.warn("limits.resetTime: \"" + text + "\" is not HH:mm, 00:00 it is");

        return 0;
    }

    /** & colour codes into section-sign ones. */
    static String colours(String text)
    {
        // Each `&` followed by one code character (0-9, a-f, k-o, r, either case) becomes `§` plus
        // that character, so `"&cHi"` becomes `"§cHi"`. `"&x"` stays unchanged, and `"&&c"`
        // becomes `"&§c"`. Null yields an empty string.
        return text == null ? "" : text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }

}
