/*
 * Reads the server-side profile and tops settings from a Forge Configuration file into one Config
 * object. The static load builds a fresh instance and walks the categories in a fixed order. It
 * fills the list, set and map fields by parsing "id=value" entries, and it writes the file back
 * only when reading changed it. The field initializers are defaults that load overwrites from the
 * file, except the zone, which is overwritten only when the configured name parses. duration turns
 * threshold texts into milliseconds and quote turns table or column names into backquoted
 * identifiers. The tops part needs sortLabels filled before the board list is built, because both
 * the accepted sort ids and the board titles come from it.
 */
package su.fm.fineprofile.server;

import java.io.File;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.config.Configuration;

import su.fm.fineprofile.FineProfile;

/**
 *  все настройки серверной части: табы "Профиль" и "Топы".
 *  /fineprofile reload перечитывает их
 */
final class Config {

    /* общее */
    boolean enabled = true;
    /**
     * Kept when timeZone in the file does not parse, because load assigns zone only after
     * ZoneId.of succeeds.
     */
    ZoneId zone = ZoneId.of("Europe/Moscow");
    String zoneLabel = "МСК";
    String cabinetUrl = "https://site.example/cabinet/statuses/";
    String cabinetLabel = "site.example/cabinet";
    /**
     * load bounds this to 10..60000 ms.
     */
    int slowQueryMs = 500;
    /* разделы профиля по порядку */
    final List<String> sections = new ArrayList<>();

    /* база сайта */
    String url = "";
    String user = "";
    String password = "";
    /**
     * The initializer is empty, but load supplies a non-empty default, so a freshly written file
     * gets the encoding parameters.
     */
    String urlParameters = "";
    int connectTimeout = 5;
    int queryTimeout = 5;
    int retrySeconds = 15;

    /* онлайн: кросс-серверное время, пишет OnlineTimePlus */
    String onlineTable = "online_time";
    String onlineName = "name";
    String onlineColumn = "server_2";
    String totalColumn = "total_time";
    boolean addPending = true;
    String pendingPlugin = "OnlineTimePlus";

    /* пользователи: деньги, ранг, дата регистрации */
    String usersTable = "dle_users";
    String usersName = "name";
    String moneyColumn = "money";
    String rankColumn = "server_1";
    String regColumn = "reg_date";
    String donateTitle = "Деньги ЛК";
    String donateFormat = "{amount} F";
    /**
     * A LinkedHashMap keeps the status ids in the order the names list gives them. A repeated id
     * replaces the name but keeps its first position.
     */
    final Map<Integer, String> rankNames = new LinkedHashMap<>();
    final Map<Integer, String> rankColors = new HashMap<>();
    /**
     * Filled from foreverIds. Entries that are not integers are dropped silently.
     */
    final Set<Integer> foreverIds = new HashSet<>();
    int foreverDays = 1825;
    int barDays = 30;
    /* фолбэк - группа пермишенов */
    boolean showGroup = true;
    /**
     * Keys are stored lower-cased, so a lookup must lower-case the group name first.
     */
    final Map<String, String> groupNames = new HashMap<>();
    final Set<String> plainGroups = new HashSet<>();
    final Set<String> noPrefix = new HashSet<>();

    /* напоминания об окончании ранга */
    boolean reminders = true;
    /**
     * Thresholds in milliseconds, sorted largest first by load; for example "1d","3d" become
     * [259200000, 86400000].
     */
    final List<Long> thresholds = new ArrayList<>();
    int cardSeconds = 30;
    String cardIcon = "minecraft:clock";
    int joinDelaySeconds = 8;
    boolean chatFallback = true;
    boolean remindEveryJoin = false;

    /* кэш */
    int ttlSeconds = 60;
    int keepOfflineMinutes = 10;

    /* топы */
    boolean tops = true;
    int topsMinutes = 10;
    int topsSize = 10;
    int topsFirstSeconds = 30;
    /**
     * Nicks stored trimmed and lower-cased, so a check must lower-case the nick to match any case.
     */
    final Set<String> exclude = new HashSet<>();
    final List<String> boards = new ArrayList<>();
    /**
     * Holds "money", "total" and "online" plus every sort id; a sort title set while building
     * boards can replace an earlier one.
     */
    final Map<String, String> boardTitles = new HashMap<>();
    /* доска -> родительская страница (сортировки сидят под "Онлайн") */
    final Map<String, String> boardGroup = new HashMap<>();
    /* подписи сортировок (они же строки профиля) */
    final Map<String, String> sortLabels = new HashMap<>();
    /**
     * Also stored as the title of the "online" board, unless "online" later becomes a grouped sort
     * and takes its sort label instead.
     */
    String onlinePage = "Онлайн";
    String moneyPlugin = "iConomy";
    String moneyTitle = "Фаники";
    String moneyWord = "фаников";

    /* подсчёт времени игры по периодам и время в игре со статистики */
    boolean periods = true;
    int countSeconds = 60;
    int saveSeconds = 60;
    boolean skipAfk = false;
    String afkPlugin = "Essentials";
    final List<String> periodRows = new ArrayList<>();
    boolean wipe = true;
    String statsDir = "";

    /* подпись сортировки/строки с заглавной буквы */
    String rowLabel(String id) {
        // An id without a label falls back to the id itself, so "foo" gives "Foo".
        String l = sortLabels.getOrDefault(id, id);
        // Only the first char is upper-cased: "7 дней" stays as is because a digit has no upper
        // case, and an empty label is returned unchanged rather than failing on substring.
        return l.isEmpty() ? l : l.substring(0, 1).toUpperCase(Locale.ROOT) + l.substring(1);
    }

    boolean configured() {
        // A null, empty or all-blank url counts as not configured, which switches the site-backed
        // parts off.
        return url != null && !url.trim().isEmpty();
    }

    /**
     * Each call builds a new Config and never mutates an existing one, so a reload can swap the
     * whole object at once.
     */
    static Config load(File file) {
        Config c = new Config();
        Configuration cfg = new Configuration(file);
        // Must run before any get call, otherwise every getter would see an empty configuration
        // and write defaults.
        cfg.load();

        String g = "general";
        cfg.setCategoryComment(g, "FineProfile, server part: the tabs \"Профиль\" and \"Топы\". /fineprofile reload reads this file again.");
        c.enabled = cfg.getBoolean("enabled", g, true, "false: the server answers the windows with \"Профиль выключен\".");
        String zone = cfg.getString("timeZone", g, "Europe/Moscow", "Time zone of the dates in the profile (end of the rank and so on).");
        try {
            // ZoneId.of throws a DateTimeException, a RuntimeException, for unknown or malformed
            // ids such as "Mars/Base"; the catch keeps the field default.
            c.zone = ZoneId.of(zone.trim());
        } catch (RuntimeException e) {
            FineProfile.LOG.warn("FineProfile: bad timeZone " + zone + ", Europe/Moscow is used");
        }
        c.zoneLabel = cfg.getString("zoneLabel", g, "МСК", "Written after the times (empty - nothing).");
        c.cabinetUrl = cfg.getString("cabinetUrl", g, "https://site.example/cabinet/statuses/",
                "Page of the personal cabinet where ranks are bought and extended: the button \"Продлить\" and the reminders (empty - no link).");
        c.cabinetLabel = cfg.getString("cabinetLabel", g, "site.example/cabinet", "How the link is named in the texts.");
        // The two numbers after the default are the bounds Forge applies to the read value.
        c.slowQueryMs = cfg.getInt("slowQueryMs", g, 500, 10, 60000,
                "A query of the site slower than this goes to the log as a warning.");
        String[] sec = cfg.getStringList("sections", g, new String[]{"online", "money", "team", "limits"},
                "Sections of the profile on the right, in this order: online, money, team, limits. Leave one out to hide it.\n"
                        + "The rank (left card) is always shown; rank.enabled=false hides only its site part.");
        for (String s : sec) {
            // Blank entries are skipped, and the rest are trimmed and lower-cased, so " Money " is
            // stored as "money".
            if (s != null && !s.trim().isEmpty()) {
                c.sections.add(s.trim().toLowerCase(Locale.ROOT));
            }
        }

        String d = "database";
        cfg.setCategoryComment(d,
                "The MySQL database of the site (only SELECTs: by the indexed nick for a profile, one query per board for the tops).\n"
                        + "Empty url = the site parts are off: no rank, no online time, no money of the cabinet, no time boards (the log says so).\n"
                        + "After filling it: /fineprofile reload.");
        c.url = cfg.getString("url", d, "", "jdbc:mysql://host:3306/base");
        c.user = cfg.getString("user", d, "", "User of the database (read rights are enough).");
        c.password = cfg.getString("password", d, "", "Password of the database.");
        // The config text says this is appended only when the url has none; here the value is
        // stored as read.
        c.urlParameters = cfg.getString("urlParameters", d, "useUnicode=true&characterEncoding=UTF-8&useSSL=false",
                "Added to the url when it has none of them.");
        c.connectTimeout = cfg.getInt("connectTimeout", d, 5, 1, 60, "Seconds to connect.");
        c.queryTimeout = cfg.getInt("queryTimeout", d, 5, 1, 60, "Seconds a query may take.");
        c.retrySeconds = cfg.getInt("retrySeconds", d, 15, 1, 600,
                "After a failure the database is not asked again for this many seconds"
                        + " (players get the cached data or \"сайт недоступен\").");

        String o = "online";
        cfg.setCategoryComment(o, "Online time: the table OnlineTimePlus writes (online_time of the site). On Test #2 the column of this server is server_2.");
        c.onlineTable = cfg.getString("table", o, "online_time", "Table.");
        c.onlineName = cfg.getString("nameColumn", o, "name", "Column of the nick (its primary key).");
        c.onlineColumn = cfg.getString("serverColumn", o, "server_2", "Seconds online on this server (the column-time of OnlineTimePlus).");
        c.totalColumn = cfg.getString("totalColumn", o, "total_time", "Seconds online on all servers (empty - no total).");
        c.addPending = cfg.getBoolean("addPending", o, true,
                "Add the time OnlineTimePlus has counted but not yet written (it writes every 5 minutes; read from its memory, no query).");
        c.pendingPlugin = cfg.getString("pendingPlugin", o, "OnlineTimePlus", "Name of that plugin.");

        String u = "users";
        cfg.setCategoryComment(u, "Users of the site (dle_users): the money of the cabinet and the rank, read by the nick (unique index).");
        c.usersTable = cfg.getString("table", u, "dle_users", "Table.");
        c.usersName = cfg.getString("nameColumn", u, "name", "Column of the nick.");
        c.moneyColumn = cfg.getString("moneyColumn", u, "money", "Money of the personal cabinet (empty - not shown).");
        c.rankColumn = cfg.getString("rankColumn", u, "server_1",
                "Rank of the cabinet for this server: server_<index of the server in the cabinet>, 0 HardTech, 1 TechnoMagic, 2 MagicRPG,\n"
                        + "3 SkyAges, 4 Divine Journey, 5 Fandustry. Format \"status/end_prefixColour/prefix/nickColour/textColour_unbans\" (empty - no rank).");
        c.regColumn = cfg.getString("regDateColumn", u, "reg_date", "Registration on the site, unix seconds (empty - not shown).");
        c.donateTitle = cfg.getString("moneyTitle", u, "Деньги ЛК", "Name of the money of the cabinet in the profile.");
        c.donateFormat = cfg.getString("moneyFormat", u, "{amount} F", "How it is written ({amount}).");

        String r = "rank";
        cfg.setCategoryComment(r, "Ranks of the personal cabinet. The cron of the cabinet takes an ended rank away at the next full hour.");
        String[] names = cfg.getStringList("names", r, new String[]{"1=VIP", "2=Premium", "3=Grand", "4=Sponsor", "5=Sponsor навсегда"},
                "Status id of the cabinet = name.");
        for (String n : names) {
            // eq > 0 needs a non-empty key before the first '=', so "VIP" (no '=') and "=VIP" are
            // both skipped. Text after the first '=' may itself contain '='.
            int eq = n.indexOf('=');
            if (eq > 0) {
                try {
                    // A key that is not an integer, such as "x=VIP", throws NumberFormatException
                    // and the entry is skipped silently.
                    c.rankNames.put(Integer.parseInt(n.substring(0, eq).trim()), n.substring(eq + 1).trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        String[] colors = cfg.getStringList("colors", r, new String[]{"1=&9", "2=&a", "3=&d", "4=&6", "5=&6"},
                "Status id = colour of its name in the window (& code).");
        for (String n : colors) {
            int eq = n.indexOf('=');
            if (eq > 0) {
                try {
                    // Parsed like the names; an id without a colour gets no entry here, regardless
                    // of rankNames.
                    c.rankColors.put(Integer.parseInt(n.substring(0, eq).trim()), n.substring(eq + 1).trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        for (String n : cfg.getStringList("foreverIds", r, new String[]{"5"}, "Status ids that never end (shown \"навсегда\").")) {
            try {
                // Each entry must be a bare integer after trimming; "5" is kept and "five" is
                // dropped silently.
                c.foreverIds.add(Integer.parseInt(n.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        c.foreverDays = cfg.getInt("foreverDays", r, 1825, 1, 100000,
                "A rank that ends later than this many days from now is shown \"навсегда\".");
        c.barDays = cfg.getInt("barDays", r, 30, 0, 3650,
                "The bar under the countdown is full at this many days left (0 - no bar). The cabinet sells 30 days.");
        c.showGroup = cfg.getBoolean("showGroup", r, true,
                "Without a rank of the cabinet show the group of the permissions plugin (Vault), e.g. the staff, without a countdown.");
        for (String n : cfg.getStringList("groupNames", r,
                new String[]{"default=Игрок", "User=Игрок", "NewModer=Мл. модератор", "Moder=Модератор", "GLModer=Гл. модератор", "Admin=Администратор"},
                "Group = how it is named.")) {
            int eq = n.indexOf('=');
            if (eq > 0) {
                // Only the group key is lower-cased; the display text after '=' keeps its case.
                c.groupNames.put(n.substring(0, eq).trim().toLowerCase(Locale.ROOT), n.substring(eq + 1).trim());
            }
        }
        for (String n : cfg.getStringList("plainGroups", r, new String[]{"default", "User", "Users", "Join"}, "Groups that mean \"no rank\".")) {
            // Group names are lower-cased so they can match groupNames keys and any spelling of
            // the group.
            c.plainGroups.add(n.trim().toLowerCase(Locale.ROOT));
        }
        for (String n : cfg.getStringList("noPrefix", r, new String[]{"Player", "0"},
                "Prefix texts of the cabinet that mean \"no prefix of his own\".")) {
            // Prefix texts are compared lower-cased, so "player" and "PLAYER" both mean no own
            // prefix.
            c.noPrefix.add(n.trim().toLowerCase(Locale.ROOT));
        }

        String m = "reminders";
        cfg.setCategoryComment(m,
                "A card (FineNotifications 1.2+, else a line in the chat) before the rank ends: once for each threshold\n"
                        + "(at the join or when it is crossed in the game), kept in config/finehub/fineprofile/reminders.txt over restarts.");
        c.reminders = cfg.getBoolean("enabled", m, true, "Reminders on.");
        for (String t : cfg.getStringList("thresholds", m, new String[]{"3d", "1d"},
                "Left time that brings a reminder: 3d, 12h, 30m.")) {
            // duration returns 0 for text it cannot parse and a negative value for a negative
            // number; both are dropped by the check below.
            long ms = duration(t);
            if (ms > 0) {
                c.thresholds.add(ms);
            }
        }
        // Sorted descending so the largest remaining time comes first. Duplicates are not removed:
        // "1d","24h" yield two equal entries.
        c.thresholds.sort((first, second) -> Long.compare(second, first));
        c.cardSeconds = cfg.getInt("cardSeconds", m, 30, 5, 300, "How long the card stays.");
        c.cardIcon = cfg.getString("cardIcon", m, "minecraft:clock", "Icon of the card: mod:id[:meta].");
        c.joinDelaySeconds = cfg.getInt("joinDelaySeconds", m, 8, 0, 120, "At the join the reminder comes this many seconds later.");
        c.chatFallback = cfg.getBoolean("chatFallback", m, true, "Players without the cards get a line in the chat with links.");
        c.remindEveryJoin = cfg.getBoolean("everyJoin", m, false,
                "Also at every join while the rank is within the last threshold (not only once per threshold).");

        String k = "cache";
        cfg.setCategoryComment(k, "The data of the site of a player is read at his join and again when he opens the profile after this time.");
        c.ttlSeconds = cfg.getInt("ttlSeconds", k, 60, 5, 3600, "Seconds the data of a player stays fresh.");
        c.keepOfflineMinutes = cfg.getInt("keepOfflineMinutes", k, 10, 1, 1440, "The data of a player who left is dropped after this.");

        String t = "tops";
        cfg.setCategoryComment(t,
                "Boards: computed every intervalMinutes off the main thread (one query per board), players get the cached ones.");
        c.tops = cfg.getBoolean("enabled", t, true, "The tab \"Топы\".");
        c.topsMinutes = cfg.getInt("intervalMinutes", t, 10, 1, 1440, "Minutes between recomputations.");
        c.topsSize = cfg.getInt("size", t, 10, 3, 100, "Places on a board.");
        c.topsFirstSeconds = cfg.getInt("firstDelaySeconds", t, 30, 5, 600, "The first computation this many seconds after the start.");
        for (String n : cfg.getStringList("exclude", t, new String[0], "Nicks never on a board (staff, test accounts), any case.")) {
            if (n != null && !n.trim().isEmpty()) {
                c.exclude.add(n.trim().toLowerCase(Locale.ROOT));
            }
        }
        String[] pages = cfg.getStringList("boards", t, new String[]{"money", "online", "total"},
                "Pages of the tops in this order: money (iConomy), online (the page \"Онлайн\" with its sorts, see onlineSorts), total (all servers,\n"
                        + "the site). day, week, month, wipe may also stand as pages of their own.");
        String[] sorts = cfg.getStringList("onlineSorts", t, new String[]{"day", "week", "month", "wipe", "all"},
                "Sorts of the page \"Онлайн\" (switches under the header), the first one opens first: day (24 h), week (7 days), month (30 days) -\n"
                        + "counted by FineProfile (section periods); wipe - time in the game in this world (its statistics); all - all the time on this\n"
                        + "server (the site, online_time). Empty - the page \"Онлайн\" is the time of the site only, as in 1.0.0.");
        c.sortLabels.put("day", cfg.getString("sortDay", t, "24 часа", "Label of the sort of the last 24 hours (also the row of the profile)."));
        c.sortLabels.put("week", cfg.getString("sortWeek", t, "7 дней", "Label of the sort of the last 7 days."));
        c.sortLabels.put("month", cfg.getString("sortMonth", t, "1 месяц", "Label of the sort of the last 30 days."));
        c.sortLabels.put("wipe", cfg.getString("sortWipe", t, "за вайп", "Label of the sort of the time in the game in this world."));
        // The sort named "all" in the file is stored under the id "online", which is also the
        // board id of the site's online time.
        c.sortLabels.put("online", cfg.getString("sortAll", t, "всё время", "Label of the sort of all the time on this server (the site)."));
        c.onlinePage = cfg.getString("titleOnline", t, "Онлайн", "Name of the page of the online time of this server.");
        c.boardTitles.put("money", cfg.getString("titleMoney", t, "Фаники", "Name of the money board."));
        c.boardTitles.put("total", cfg.getString("titleTotal", t, "Общий онлайн", "Name of the board of all servers."));
        c.boardTitles.put("online", c.onlinePage);
        // These four sorts can also be listed as pages of their own, so each gets a title even
        // when it is not grouped.
        for (String id : new String[]{"day", "week", "month", "wipe"}) {
            c.boardTitles.put(id, c.sortLabels.get(id));
        }
        List<String> sortIds = new ArrayList<>();
        for (String n : sorts) {
            // A null entry becomes "", and "" has no label, so it is rejected below.
            String id = n == null ? "" : n.trim().toLowerCase(Locale.ROOT);
            // Maps the configured name "all" to the internal id, so "all" and "online" in
            // onlineSorts count as the same sort.
            id = id.equals("all") ? "online" : id;
            // Only ids with a label survive, and repeats are dropped: {"Week","all","week","foo"}
            // gives ["week","online"].
            if (c.sortLabels.containsKey(id) && !sortIds.contains(id)) {
                sortIds.add(id);
            }
        }
        // With the defaults, pages {money, online, total} and sorts {day, week, month, wipe, all}
        // give boards [money, day, week, month, wipe, online, total], where the five middle ids
        // are grouped under "online".
        for (String n : pages) {
            String id = n == null ? "" : n.trim().toLowerCase(Locale.ROOT);
            if (id.isEmpty()) {
                continue;
            }
            /* на месте "online" в списке страниц встают все сортировки, сгруппированные под "Онлайн". */
            if (id.equals("online") && !sortIds.isEmpty()) {
                for (String sid : sortIds) {
                    // A sort already listed as its own page earlier keeps that place and stays
                    // ungrouped; only sorts not yet present are grouped.
                    if (!c.boards.contains(sid)) {
                        c.boards.add(sid);
                        c.boardGroup.put(sid, "online");
                        c.boardTitles.put(sid, c.sortLabels.get(sid));
                    }
                }
            } else if (!c.boards.contains(id)) {
                // Unknown page ids are accepted here as they are; this loop only removes blanks
                // and repeats.
                c.boards.add(id);
            }
        }
        c.moneyPlugin = cfg.getString("moneyPlugin", t, "iConomy", "The economy plugin of the money board (iConomy 6).");

        String p = "periods";
        cfg.setCategoryComment(p,
                "Online time of THIS server over the last 24 h, 7 days and 30 days, counted by FineProfile itself (the site has\n"
                        + "only one total per server). Hourly buckets for 48 h and daily ones for 35 days per player, kept in\n"
                        + "config/finehub/fineprofile/online/periods.dat (written off the main thread; a crash loses at most countSeconds/saveSeconds).\n"
                        + "The history starts when this version first runs: until a window is full the profile and the boards say since when.\n"
                        + "\"wipe\" is the time in the game of this world (vanilla statistic stat.playOneMinute, <world>/stats/<uuid>.json).");
        c.periods = cfg.getBoolean("enabled", p, true, "Count the periods (day, week, month).");
        c.countSeconds = cfg.getInt("countSeconds", p, 60, 1, 600,
                "The time of the players online is added every this many seconds (and at a logout).");
        c.saveSeconds = cfg.getInt("saveSeconds", p, 60, 5, 3600,
                "The file is written every this many seconds (off the main thread) and at the stop.");
        c.skipAfk = cfg.getBoolean("skipAfk", p, false, "Do not count the time of players the AFK plugin marks AFK (checked at every count).");
        c.afkPlugin = cfg.getString("afkPlugin", p, "Essentials", "The AFK plugin (Essentials: User.isAfk()).");
        for (String n : cfg.getStringList("profileRows", p, new String[]{"day", "week", "month", "wipe"},
                "Rows of the section \"Онлайн\" of the profile, in this order, before the time of the site: day, week, month, wipe.")) {
            if (n != null && !n.trim().isEmpty()) {
                // Rows are trimmed and lower-cased but not checked against known ids.
                c.periodRows.add(n.trim().toLowerCase(Locale.ROOT));
            }
        }
        c.wipe = cfg.getBoolean("wipe", p, true, "The time in the game of this world (row and board \"wipe\").");
        c.statsDir = cfg.getString("statsDir", p, "",
                "Directory of the statistics files (empty - the one the game uses: <save of the overworld>/stats).");

        String e = "money";
        cfg.setCategoryComment(e, "The balance (Vault).");
        c.moneyTitle = cfg.getString("title", e, "Фаники", "Label of the balance.");
        c.moneyWord = cfg.getString("word", e, "фаников", "Word after the amount when the client has no coin picture.");

        // Forge marks the configuration changed when a get call created a missing entry, so the
        // first run writes out all defaults and comments, and later unchanged reads leave the file
        // alone.
        if (cfg.hasChanged()) {
            cfg.save();
        }
        return c;
    }

    /**
     * "3d", "12h", "30m" -> миллисекунды; без суффикса - секунды; не понял - 0
     */
    static long duration(String s) {
        if (s == null) {
            return 0;
        }
        // Lower-casing happens before the suffix check, so "3D" works like "3d", and so do the
        // Cyrillic capitals.
        s = s.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            return 0;
        }
        // Seconds are the unit whenever the last char is not one of the known suffixes.
        long unit = 1000;
        char last = s.charAt(s.length() - 1);
        if (last == 'd' || last == 'д') {
            unit = 86400_000L;
        } else if (last == 'h' || last == 'ч') {
            unit = 3600_000L;
        } else if (last == 'm' || last == 'м') {
            unit = 60_000L;
        } else if (last == 's' || last == 'с') {
            unit = 1000;
        }
        // A non-digit last char is always cut off, known or not, so "5x" gives 5 s. "d" alone
        // leaves an empty number, which fails to parse and yields 0.
        String num = Character.isDigit(last) ? s : s.substring(0, s.length() - 1);
        try {
            // Fractions and a decimal comma are allowed: "1,5h" becomes 1.5 × 3600000 = 5400000
            // ms. The cast truncates toward zero, so "0.0001s" yields 0.
            return (long) (Double.parseDouble(num.trim().replace(',', '.')) * unit);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * имя таблицы/колонки для запроса: только голое имя (можно схема.таблица), в обратных кавычках
     */
    static String quote(String name) {
        // Accepts one name or one schema.table pair of ASCII letters, digits and underscores.
        // Anything else, such as "my-table", "a.b.c" or null, throws instead of reaching SQL text.
        if (name == null || !name.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)?")) {
            throw new IllegalArgumentException("bad name in config/finehub/fineprofile/fineprofile.cfg: " + name);
        }
        // The pattern admits no backtick, so wrapping is enough: "db.users" becomes `db`.`users`.
        return "`" + name.replace(".", "`.`") + "`";
    }
}
