package su.fm.customboxes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import su.fm.customboxes.net.LimitsInfo;
import su.fm.finelib.SafeFiles;
import su.fm.finelib.server.BukkitRef;
import su.fm.finelib.server.PexOptions;

/**
 *Дневные лимиты открытий ящиков ({@code limits.*} в конфиге). Счёт ведётся на игрока
 *за день сервера, граница дня сдвинута на {@code resetMinutes}; хранится в отдельном файле.
 *<p>
 *PEX-опции игрока в сети (при включённых {@code pexOptions}) переопределяют лимиты
 *конфига; кривое значение опции пишется в лог один раз и не используется.
 */
public final class Limits {

    /** Файл счёта: {day, players: {uuid: {name, total, types: {вид: n}}}}. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * One player's count for the current day. Through opened, total always equals the sum of
     * types.
     */
    static final class Count {
        String name;                                    //для админских команд, UUID читается плохо
        int total;
        final Map<String, Integer> types = new LinkedHashMap<String, Integer>();
    }

    /**
     * Holds the current day only. Insertion order decides the order in names() and in the file.
     */
    private static final Map<UUID, Count> COUNTS = new LinkedHashMap<UUID, Count>();
    private static File file;
    /**
     * "" until load, so the first rollDay always sets the day.
     */
    private static String day = "";
    /** время последней проверки смены дня в {@link #tick} (не чаще раза в 5 с). */
    private static long lastDayCheck;
    /** регистрация права обхода уже выполнялась (сбрасывается в load и reloaded). */
    private static boolean rightRegistered;
    /** кривые "ключ=значение", уже попавшие в лог, чтобы не сыпать их в лог при каждом
     *  чтении опции, а один раз. */
    private static final Set<String> BAD_OPTIONS = new HashSet<String>();

    private Limits() {}

    private static Config cfg() {
        return CustomBoxes.config;
    }

    /** сегодняшняя дата по сдвинутому на resetMinutes времени: до границы это вчерашний день. */
    private static LocalDate date() {
        // Shifting "now" back by resetMinutes moves the day boundary. With resetMinutes=180, 02:30
        // on the 10th still counts as the 9th, and 03:00 starts the 10th.
        return ZonedDateTime.now(cfg().zone).minusMinutes(cfg().resetMinutes).toLocalDate();
    }

    static String today() {
        return date().toString();
    }

    /** мс до следующего ресета. */
    public static long msToReset() {
        // The next boundary is the day after date() at resetMinutes past midnight. LocalTime.of
        // only accepts resetMinutes from 0 to 1439.
        ZonedDateTime next = date().plusDays(1)
                .atTime(LocalTime.of(cfg().resetMinutes / 60, cfg().resetMinutes % 60))
                .atZone(cfg().zone);
        // Just past the boundary, before rollDay has run, the difference can be negative. It is
        // clamped to 0.
        return Math.max(0, next.toInstant().toEpochMilli() - System.currentTimeMillis());
    }

    /** true — день сменился и счёт обнулён. */
    private static boolean rollDay() {
        String now = today();
        // Any caller may trigger the rollover. The counts are dropped and the file is rewritten
        // even when it was already empty.
        if (now.equals(day)) return false;
        boolean had = !COUNTS.isEmpty();
        day = now;
        COUNTS.clear();
        if (had) CustomBoxes.LOG.info("Box limits: a new day " + day + ", the counts of the old one dropped");
        save();
        return true;
    }

    /**
     * Config-only limit, used for players not online.
     */
    static int typeLimit(BoxType type) {
        Integer own = cfg().perType.get(type.name.toLowerCase(Locale.ROOT));
        return own != null ? own : cfg().perTypeDefault;
    }

    /**
     *PEX-опция игрока {@code optionPrefix.name}. null — опции нет либо её значение
     *не число 0 и больше.
     */
    static Integer option(EntityPlayerMP player, String name) {
        if (!cfg().pexOptions || player == null) return null;
        String key = cfg().optionPrefix + "." + name;
        // Options are looked up by the player's name.
        String v = PexOptions.get(player.func_70005_c_(), key);
        if (v == null) return null;
        try {
            int n = Integer.parseInt(v);
            if (n >= 0) return n;
        } catch (NumberFormatException ignored) {}
        // The key includes the value, so a bad option is logged once per distinct value. Negative
        // numbers are treated as bad here too.
        if (BAD_OPTIONS.add(key + "=" + v))
            CustomBoxes.LOG.warn("Box limits: the option " + key + " of " + player.func_70005_c_()
                    + " is \"" + v + "\", not a number 0 or more: not used");
        return null;
    }

    /** лимит дня игрока: PEX-опция "perDay" либо {@code limits.perDay}; 0 — лимита нет. */
    static int perDay(EntityPlayerMP player) {
        Integer o = option(player, "perDay");
        return o != null ? o : cfg().perDay;
    }

    /** лимит вида игрока: PEX-опция "perType.Вид", затем "perType.вид" (в нижнем регистре),
     *  затем {@code perType.вид} конфига, затем PEX-"perTypeDefault", затем
     *  {@code perTypeDefault}. 0 — вид без лимита. */
    static int typeLimit(EntityPlayerMP player, BoxType type) {
        Integer o = option(player, "perType." + type.name);
        // The lower-case name is only tried when it differs, so the same option is never read
        // twice.
        if (o == null && !type.name.equals(type.name.toLowerCase(Locale.ROOT)))
            o = option(player, "perType." + type.name.toLowerCase(Locale.ROOT));
        if (o != null) return o;
        // Config perType keys are lower case, but counts (used, opened) are keyed by type.name
        // exactly as written.
        Integer own = cfg().perType.get(type.name.toLowerCase(Locale.ROOT));
        if (own != null) return own;
        o = option(player, "perTypeDefault");
        return o != null ? o : cfg().perTypeDefault;
    }

    /** лимиты включены и хоть один может действовать (задан в конфиге или возможен через PEX-опции). */
    private static boolean active() {
        // pexOptions alone makes limits active, because an option can set a limit even when the
        // config sets none.
        return cfg().limitsOn && (cfg().pexOptions || cfg().perDay > 0 || cfg().perTypeDefault > 0
                || cfg().perType.values().stream().anyMatch(n -> n > 0));
    }

    /** оператор (при {@code opsBypass}) либо игрок с правом {@link Config#bypassPermission}
     *  лимитов не имеет. */
    static boolean bypass(EntityPlayerMP player) {
        if (cfg().opsBypass && MinecraftServer.func_71276_C()
                .func_71203_ab().func_152596_g(player.func_146103_bH())) return true;
        return !cfg().bypassPermission.isEmpty()
                && BukkitRef.has(player, cfg().bypassPermission, CustomBoxes.LOG,
                        "Rights of %s not read: %s");
    }

    private static Count count(EntityPlayerMP player) {
        // The day rolls over before reading, so yesterday's count is never used.
        rollDay();
        return COUNTS.get(player.func_110124_au());
    }

    private static int used(Count c, BoxType type) {
        if (c == null) return 0;
        Integer n = c.types.get(type.name);
        return n == null ? 0 : n;
    }

    /**
     *Осталось открыть по лимитам (меньшее из дневного и вида), -1 — без лимита
     *(в том числе для обходящих лимит).
     */
    public static int left(EntityPlayerMP player, BoxType type) {
        if (!active() || bypass(player)) return -1;
        Count c = count(player);
        int left = -1;
        int perDay = perDay(player);
        // With perDay 10 and 7 opened, 3 are left. The clamp keeps this at 0 if the limit is
        // lowered below what has already been opened.
        if (perDay > 0) left = Math.max(0, perDay - (c == null ? 0 : c.total));
        int typeLimit = typeLimit(player, type);
        if (typeLimit > 0) {
            int t = Math.max(0, typeLimit - used(c, type));
            // -1 means no limit, so min applies only when both limits are set. With 3 left for the
            // day and type limit 5 with 1 used, the result is 3.
            left = left < 0 ? t : Math.min(left, t);
        }
        return left;
    }

    /** текст отказа, если открывать нельзя, иначе null. Из какого лимита отказ — из того текст. */
    public static String refusal(EntityPlayerMP player, BoxType type) {
        if (!active() || bypass(player)) return null;
        Count c = count(player);
        int total = c == null ? 0 : c.total;
        int perDay = perDay(player);
        // The daily limit is checked first, so its text wins when both limits are used up.
        if (perDay > 0 && total >= perDay)
            return LimitText.fill(cfg().textTotal, 0, total, perDay, type.itemname, msToReset());
        int typeLimit = typeLimit(player, type);
        int used = used(c, type);
        if (typeLimit > 0 && used >= typeLimit)
            return LimitText.fill(cfg().textType, 0, used, typeLimit, type.itemname, msToReset());
        return null;
    }

    /** одному и тому же игроку подряд отказ в чат шлём не чаще раза в 3 с. */
    private static long lastMessage;
    private static UUID lastMessageTo;

    /**
     * Returns true and records this player and time. A false result changes nothing.
     */
    static boolean mayTell(EntityPlayerMP player) {
        long now = System.currentTimeMillis();
        // There is only one shared slot. A message to another player in between lets the first
        // player be told again at once.
        if (player.func_110124_au().equals(lastMessageTo) && now - lastMessage < 3000) return false;
        lastMessageTo = player.func_110124_au();
        lastMessage = now;
        return true;
    }

    /** засчитать игроку открытие ящика (при включённых лимитах). */
    public static void opened(EntityPlayerMP player, BoxType type) {
        // Players who bypass are still counted. Only a disabled limits switch skips counting.
        if (!cfg().limitsOn) return;
        rollDay();
        Count c = COUNTS.computeIfAbsent(player.func_110124_au(), u -> new Count());
        // The name is refreshed on every opening, so a renamed player is found by the new name.
        c.name = player.func_70005_c_();
        c.total++;
        c.types.merge(type.name, 1, Integer::sum);
        // The file is written on every opening.
        save();
    }

    /**
     *Строка для окна ящика: остаток, либо текст исчерпанного лимита (дневного или вида).
     *Пустая строка — лимита нет.
     */
    public static String windowLine(EntityPlayerMP player, BoxType type, int left) {
        // left comes from left(). At 0 the text must say which limit ran out.
        if (left < 0) return "";
        if (left > 0) return LimitText.fill(cfg().textWindow, left, 0, 0, type.itemname, msToReset());
        Count c = count(player);
        int perDay = perDay(player);
        // If the daily limit is not used up, then left 0 means the type limit is.
        boolean totalOut = perDay > 0 && (c == null ? 0 : c.total) >= perDay;
        return LimitText.fill(
                totalOut ? cfg().textWindowNone : cfg().textWindowTypeNone,
                0, 0, 0, type.itemname, msToReset());
    }

    /** шлёт игроку остатки по всем видам ящиков и время до ресета. */
    public static void sendInfo(EntityPlayerMP player) {
        List<String> names = new ArrayList<String>();
        List<Integer> lefts = new ArrayList<Integer>();
        for (BoxType t : BoxType.all()) {
            names.add(t.name);
            lefts.add(left(player, t));
        }
        // names and lefts are parallel lists in the order of BoxType.all().
        CustomBoxes.network.sendTo(new LimitsInfo(cfg().textTooltip, msToReset(), names, lefts), player);
    }

    static void sendInfoToAll() {
        for (Object o : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b)
            sendInfo((EntityPlayerMP) o);
    }

    /**
     *Регистрирует право обхода лимита в реестре прав.
     *@return true — право зарегистрировано.
     */
    private static boolean registerRight(String node) {
        try {
            return Boolean.TRUE.equals(BukkitRef.register(node,
                    "CustomBoxes: открывать ящики без дневного лимита"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            CustomBoxes.LOG.warn("Box limits: the right " + node + " not registered: " + e);
            return false;
        }
    }

    /**
     *Один раз после загрузки регистрирует право обхода; не чаще раза в 5 с проверяет
     *смену дня и при ней рассылает остатки всем игрокам.
     */
    public static void tick() {
        if (!rightRegistered) {
            // The flag is set before registering, so a failed registration is not retried each
            // tick until load or reloaded.
            rightRegistered = true;
            if (!cfg().bypassPermission.isEmpty() && registerRight(cfg().bypassPermission))
                CustomBoxes.LOG.info("Box limits: the right " + cfg().bypassPermission
                        + " registered with the default false");
        }
        long now = System.currentTimeMillis();
        // The day change is checked at most every 5 s.
        if (now - lastDayCheck < 5000) return;
        lastDayCheck = now;
        // After a rollover, every online player gets fresh remainders.
        if (rollDay()) sendInfoToAll();
    }

    /** описание счёта игрока за сегодня; игрока не в сети ищем по нику. */
    static String describe(String name, EntityPlayerMP online) {
        rollDay();
        // An online player is found by UUID first. The name search keeps the last case-insensitive
        // match.
        Count c = online != null ? COUNTS.get(online.func_110124_au()) : null;
        if (c == null) {
            for (Count k : COUNTS.values())
                if (k.name != null && k.name.equalsIgnoreCase(name)) c = k;
        }
        StringBuilder s = new StringBuilder();
        // An offline player gets the config limit, since PEX options are read only for players
        // online.
        int perDay = online != null ? perDay(online) : cfg().perDay;
        s.append(name).append(" сегодня (").append(day).append("): открыто ").append(c == null ? 0 : c.total);
        if (perDay > 0) s.append(" из ").append(perDay);
        if (c != null && !c.types.isEmpty()) {
            s.append("; по видам:");
            for (Map.Entry<String, Integer> e : c.types.entrySet()) {
                BoxType t = BoxType.get(e.getKey());
                //вида могло уже не быть в конфиге — тогда без лимита
                int limit = t == null ? 0 : online != null ? typeLimit(online, t) : typeLimit(t);
                s.append(' ').append(e.getKey()).append(' ').append(e.getValue())
                        .append(limit > 0 ? " из " + limit : "").append(',');
            }
            // This drops the trailing comma.
            s.setLength(s.length() - 1);
        }
        s.append(". Новый день через ").append(LimitText.time(msToReset()));
        //PEX-опции читаются только у игрока в сети
        if (online != null && cfg().limitsOn && cfg().pexOptions) {
            List<String> opts = new ArrayList<String>();
            Integer o = option(online, "perDay");
            if (o != null) opts.add("perDay=" + o);
            o = option(online, "perTypeDefault");
            if (o != null) opts.add("perTypeDefault=" + o);
            for (BoxType t : BoxType.all()) {
                o = option(online, "perType." + t.name);
                if (o != null) opts.add("perType." + t.name + "=" + o);
            }
            s.append(". Опции PEX: ").append(opts.isEmpty() ? "нет" : String.join(", ", opts));
        } else if (online == null && cfg().limitsOn && cfg().pexOptions) {
            s.append(". Не в сети: лимиты по конфигу (опции PEX видны, когда он в сети)");
        }
        if (!cfg().limitsOn) s.append(". Лимиты выключены (limits.enabled)");
        else if (online != null && bypass(online))
            s.append(". Без лимита (право ").append(cfg().bypassPermission.isEmpty()
                    ? "оператора" : cfg().bypassPermission).append(')');
        return s.toString();
    }

    /** сброс счёта игрока за сегодня; true — счёт был и удалён. */
    static boolean reset(String name, EntityPlayerMP online) {
        rollDay();
        // The name fallback removes every count whose name matches regardless of case.
        boolean removed = online != null && COUNTS.remove(online.func_110124_au()) != null;
        if (!removed) removed = COUNTS.values()
                .removeIf(k -> k.name != null && k.name.equalsIgnoreCase(name));
        if (removed) save();
        //игроку в сети сразу новые остатки
        if (online != null) sendInfo(online);
        return removed;
    }

    /** ники игроков, у которых есть счёт. */
    static List<String> names() {
        List<String> out = new ArrayList<String>();
        for (Count c : COUNTS.values()) if (c.name != null) out.add(c.name);
        return out;
    }

    /** после перечитки конфига: право обхода зарегистрировать заново и проверить смену дня. */
    static void reloaded() {
        rightRegistered = false;
        rollDay();
    }

    static void load(File f) {
        file = f;
        COUNTS.clear();
        // day is set before reading, so a file from another day is replaced rather than loaded.
        day = today();
        rightRegistered = false;
        // With no file, counting starts empty and the file appears on the first save.
        if (!f.isFile()) return;
        try {
            JsonObject root = new JsonParser()
                    .parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A missing "day" gives "", which never matches today.
            String fileDay = root.has("day") ? root.get("day").getAsString() : "";
            if (!fileDay.equals(day)) {
                //счёт другого дня не нужен: файл сразу перезаписывается пустым счётом сегодняшнего
                CustomBoxes.LOG.info("Box limits: the counts of " + fileDay + " are of another day, today is " + day);
                save();
                return;
            }
            // A missing "players" makes entrySet throw. The file is then handled as unreadable.
            JsonObject players = root.getAsJsonObject("players");
            for (Map.Entry<String, JsonElement> e : players.entrySet()) {
                JsonObject p = e.getValue().getAsJsonObject();
                Count c = new Count();
                c.name = p.has("name") ? p.get("name").getAsString() : null;
                c.total = p.has("total") ? p.get("total").getAsInt() : 0;
                if (p.has("types"))
                    for (Map.Entry<String, JsonElement> t : p.getAsJsonObject("types").entrySet())
                        c.types.put(t.getKey(), t.getValue().getAsInt());
                // A malformed UUID key throws IllegalArgumentException, and the whole file is
                // treated as unreadable.
                COUNTS.put(UUID.fromString(e.getKey()), c);
            }
            CustomBoxes.LOG.info("Box limits: counts of " + COUNTS.size() + " players for " + day + " from " + f.getName());
        } catch (IOException | RuntimeException e) {
            //нечитаемый файл убираем в сторону, счёт с нуля
            File bad = new File(f.getPath() + ".bad");
            CustomBoxes.LOG.warn("Box limits: " + f + " not read (" + e + "), kept as " + bad.getName()
                    + ", counting from zero");
            f.renameTo(bad);
            // Counts from a partly read file are discarded.
            COUNTS.clear();
        }
    }

    private static void save() {
        // Nothing is written before load has set the file.
        if (file == null) return;
        JsonObject root = new JsonObject();
        root.addProperty("day", day);
        JsonObject players = new JsonObject();
        for (Map.Entry<UUID, Count> e : COUNTS.entrySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("name", e.getValue().name);
            p.addProperty("total", e.getValue().total);
            JsonObject types = new JsonObject();
            for (Map.Entry<String, Integer> t : e.getValue().types.entrySet()) types.addProperty(t.getKey(), t.getValue());
            p.add("types", types);
            players.add(e.getKey().toString(), p);
        }
        root.add("players", players);
        // Writing to .tmp and moving it over means a failed write leaves the previous file in
        // place.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            Files.write(tmp.toPath(), GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
            SafeFiles.moveOver(tmp, file);
        } catch (IOException e) {
            CustomBoxes.LOG.warn("Box limits: " + file + " not written: " + e);
        }
    }
}
