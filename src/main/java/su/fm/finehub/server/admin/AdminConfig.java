/*
 * Loads the settings of the F4 admin tab from a Forge configuration file: the required permission,
 * backup and size limits, regular expressions that flag secrets, folders and reload commands for
 * hubs, kits, boxes and icons, and the lists of editable files and extra reload buttons. refresh()
 * re-reads only when the file's modification time differs from the last one seen, and read()
 * replaces every field in one pass. On first start read() seeds the shipped defaults, then
 * validates each entry, saves the file if anything was added or rewritten, and logs the problems
 * it collected. After a refresh, callers use the secret checks to filter keys and values and
 * inside() to resolve file paths under the server folder.
 */
package su.fm.finehub.server.admin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraftforge.common.config.ConfigCategory;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

import su.fm.finehub.FineHub;
import su.fm.finelib.Layout;

final class AdminConfig
{
    /**
     * One editable file taken from a files.<id> subcategory. The title falls back to the path when
     * blank, and hidden keeps only the trimmed, non-blank entries.
     */
    static final class FileSpec
    {
        final String id, title, path, type, reload;
        final List<String> hidden;

        FileSpec(String id, String title, String path, String type, String reload, List<String> hidden)
        {
            this.id = id;
            this.title = title;
            this.path = path;
            this.type = type;
            this.reload = reload;
            this.hidden = hidden;
        }
    }

    /**
     * One extra reload button from a reloads.<id> subcategory. The title falls back to the
     * command, and requires is the path after layout remapping, possibly empty.
     */
    static final class Reload
    {
        final String id, title, command, requires;

        Reload(String id, String title, String command, String requires)
        {
            this.id = id;
            this.title = title;
            this.command = command;
            this.requires = requires;
        }
    }

    // Shipped file list. First start only, then the real config decides.
    private static final String[][] FILES =
    {
        {"hub", "FineHub: вкладки меню F4", "config/finehub/finehub-server.cfg",
            "forge-cfg", "finehub reload", ""},
        {"kits", "FineKits: наборы в меню", "config/finehub/finekits/finekits.cfg", "forge-cfg", "finekits reload", ""},
        {"boxes", "CustomBoxes: ящики, ключи, ларцы", "config/finehub/customboxes/CustomBoxes.cfg",
            "forge-cfg", "boxes reload", ""},
        {"rewards", "DailyRewards: награда дня и порядок разделов",
            "config/finehub/dailyrewards/config.cfg", "forge-cfg", "rw reload", ""},
        {"cart", "FineCart: корзина", "config/finehub/finecart/finecart.cfg", "forge-cfg", "cart reload", "database"},
        {"teleport", "FineTeleport: телепорт", "config/finehub/fineteleport/fineteleport-server.cfg", "forge-cfg",
            "fineteleport reload", ""},
        {"mail", "FineMail: почта", "config/finehub/finemail/finemail-server.cfg", "forge-cfg", "finemail reload", ""},
        {"notices", "FineNotifications: уведомления", "config/finehub/finenotifications/finenotifications.cfg",
            "forge-cfg", "lpn reload", ""},
        {"money", "MoneySender-FM: деньги и регион в Tab", "config/MoneySender-FM.cfg",
            "forge-cfg", "moneysender reload", ""},
        {"chat", "FineChat: чат", "config/finechat.cfg", "forge-cfg", "finechat reload", ""},
        {"claims", "FineClaims: приваты (плагин)", "plugins/FineClaims/config.yml", "yaml", "fca reload", ""},
        {"shop", "FineShop: магазин", "config/finehub/fineshop/fineshop.cfg", "forge-cfg", "fineshop reload", ""},
        {"profile", "FineProfile: профиль", "config/finehub/fineprofile/fineprofile.cfg",
            "forge-cfg", "fineprofile reload", ""},
        {"cosmetics",
            "FineCosmetics: Кастомизация (цены - в prices.json)",
            "config/finehub/finecosmetics/finecosmetics.cfg",
            "forge-cfg", "finecosmetics reload", ""}
    };

    // Extra reload buttons added on first start.
    private static final String[][] RELOADS = {
        {"chat-emoji", "FineChat: эмодзи", "finechat emoji reload", "config/finechat.cfg"}
    };

    // What counts as a secret by default. Editable in the file; keys are matched
    // in lower_snake_case, categories by their whole path, values as they are.
    static final String DEFAULT_KEYS =
        "(^|[._\\-\\s])(pass|passwd|password|pwd|passphrase|user|username|login|url|uri|jdbc|host|hostname|"
        + "token|secret|key|apikey|api_key|credential|credentials|webhook)$";
    /**
     * Matches a whole dot-separated segment of the lowercased path: "cart.database" matches
     * through ".database" at the end, but "cart.databases" does not, because an "s" follows.
     */
    static final String DEFAULT_CATEGORIES = "(^|\\.)(database|db|mysql|mariadb|sql|jdbc|redis|credentials?|secrets?)(\\.|$)";
    /**
     * (?i) makes the whole expression case-insensitive, so "JDBC:" and "Password=" match too;
     * "://[^/\s]*@" catches a user part before @ in a URL's host section.
     */
    static final String DEFAULT_VALUES = "(?i)(jdbc:|mysql://|://[^/\\s]*@|password=|bot[0-9]+:"
        + "|\\b[0-9]{8,10}:[A-Za-z0-9_\\-]{30,})";

    final File file;

    /**
     * -2 equals neither -1 (missing file) nor any real modification time, so the first refresh()
     * always reads.
     */
    private long loaded = -2;

    String permission = "finehub.admin";
    /**
     * read() keeps this within 1..1000.
     */
    int keepBackups = 30;
    /**
     * read() keeps this within 8..4096.
     */
    int maxFileKb = 256;

    /**
     * Null until the first refresh(), so the secret checks below need a refresh first.
     */
    Pattern secretKeys, secretCategories, secretValues;

    String hubFile = "config/finehub/finehub-server.cfg";
    String hubReload = "finehub reload";
    String kitsConfig = "config/finehub/finekits/finekits.cfg";
    String kitsFolder = "plugins/kits/kits";
    String kitsReload = "finekits reload";
    String boxesFolder = "config/finehub/customboxes/CustomBoxes";
    String boxesReload = "boxes reload";
    String iconsFolder = "config/finehub/icons";

    /**
     * Keyed by the lowercased id and filled in sorted category order. If two categories differ
     * only in case, the one sorted later replaces the earlier one.
     */
    final Map<String, FileSpec> files = new LinkedHashMap<>();

    final List<Reload> reloads = new ArrayList<>();
    /**
     * Cleared at the start of each read and logged as warnings at its end.
     */
    final List<String> problems = new ArrayList<>();

    AdminConfig(File file)
    {
        this.file = file;
    }

    synchronized void refresh()
    {
        long m = file.exists() ? file.lastModified() : -1;
        if (m == loaded)
        {
            return;
        }

        // The time is taken again after read(), because read() may save the file and change its
        // modification time. Keeping the earlier value would cause one extra re-read on the next
        // call.
        read();
        loaded = file.exists() ? file.lastModified() : -1;
    }

    private void read()
    {
        problems.clear();
        // Checked before load and save so that the shipped defaults are seeded only into a file
        // that did not exist. Later, the file alone decides, and deleted entries stay deleted.
        boolean fresh = !file.exists();
        Configuration c = new Configuration(file);
        c.load();

        c.setCategoryComment("general",
            "FineHub: вкладка «Админка» меню F4 - только у игроков с правом permission (PermissionsEx через Bukkit).\n"
            + "Этот файл правится только руками: из игры его не изменить. После правки он перечитывается сам.\n"
            + "Каждая запись из игры: копия файла до неё в config/finehub/admin-backups, строка в "
            + "config/finehub/admin-audit.log.");
        permission = c.getString("permission", "general", "finehub.admin",
            "Право, без которого вкладки нет и любой запрос отклоняется.").trim();
        keepBackups = c.getInt("keepBackups", "general", 30, 1, 1000,
            "Сколько последних копий хранить на каждый файл.");
        maxFileKb = c.getInt("maxFileKb", "general", 256, 8, 4096,
            "Файлы больше этого (КБ) не открываются.");

        // An expression that will not compile is replaced by its default and recorded as a
        // problem, so the three patterns are never null after read().
        secretKeys = pattern(c.getString("secretKeys", "general", DEFAULT_KEYS,
            "Ключи, которые никогда не уходят в игру и не меняются (регулярное выражение по имени ключа в нижнем"
            + " регистре,\ncamelCase разбит на слова через _: dbPassword -> db_password)."),
            DEFAULT_KEYS, "secretKeys");
        secretCategories = pattern(c.getString("secretCategories", "general", DEFAULT_CATEGORIES,
            "Разделы целиком скрыты (регулярное выражение по пути раздела в нижнем регистре, например cart.database)."),
            DEFAULT_CATEGORIES, "secretCategories");
        secretValues = pattern(c.getString("secretValues", "general", DEFAULT_VALUES,
            "Значения, похожие на пароли и адреса баз: такой ключ тоже скрыт."),
            DEFAULT_VALUES, "secretValues");

        c.setCategoryComment("hub", "Раздел «Вкладки хаба»: файл вкладок и команда, которая их перечитывает.");
        // The value is read with its default first and then passed through moved(), which also
        // writes a remapped path back into the file.
        hubFile = moved(c, "hub", "file", c.getString("file", "hub", hubFile,
            "Файл вкладок меню F4.").trim());
        hubReload = c.getString("reload", "hub", hubReload, "Команда после записи.").trim();

        c.setCategoryComment("kits",
            "Раздел «Наборы»: названия, иконки, порядок и скрытие наборов в меню FineKits.\n"
            + "Наборы берутся по именам файлов NBTKits (сами файлы наборов только читаются), правится "
            + "config/finehub/finekits/finekits.cfg.");
        kitsConfig = moved(c, "kits", "config",
            c.getString("config", "kits", kitsConfig, "Файл FineKits.").trim());
        kitsFolder = c.getString("folder", "kits", kitsFolder, "Папка наборов NBTKits (только чтение).").trim();
        kitsReload = c.getString("reload", "kits", kitsReload, "Команда после записи.").trim();

        c.setCategoryComment("boxes",
            "Раздел «Ларцы»: файлы ящиков CustomBoxes (*.json): название, вид, редкость, ключ, скрытие.");
        boxesFolder = moved(c, "boxes", "folder",
            c.getString("folder", "boxes", boxesFolder, "Папка ящиков.").trim());
        boxesReload = c.getString("reload", "boxes", boxesReload, "Команда после записи.").trim();

        c.setCategoryComment("icons",
            "Иконки-файлы (PNG до 30 КБ, до 256x256), из которых выбираются иконки вкладок и наборов.");
        iconsFolder = moved(c, "icons", "folder",
            c.getString("folder", "icons", iconsFolder, "Папка иконок.").trim());

        c.setCategoryComment("files",
            "Раздел «Конфиги»: файлы, которые можно править из игры. Подраздел на файл, имя подраздела - "
            + "его id.\n  path   - путь от папки сервера (только внутри неё);\n  type   - forge-cfg, yaml или json;\n"
            + "  title  - название в списке;\n"
            + "  reload - команда консоли, которая применяет файл (пусто - после рестарта);\n"
            + "  hidden - ключи, которые не показывать: имя, раздел.имя или раздел.* (по строке на ключ).\n"
            + "Файла нет на сервере - он просто не показан. Секреты (secretKeys, secretCategories) скрыты всегда.");
        if (fresh)
        {
            for (String[] f : FILES)
            {
                String cat = "files." + f[0];
                c.get(cat, "title", f[1]);
                c.get(cat, "path", f[2]);
                c.get(cat, "type", f[3]);
                c.get(cat, "reload", f[4]);
                // An empty f[5] becomes an empty array, so hidden is created as a list property.
                // "database" becomes the one-entry list ["database"].
                c.get(cat, "hidden", f[5].isEmpty() ? new String[0] : f[5].split(","));
            }
        }

        files.clear();
        for (ConfigCategory cat : sorted(c.getCategory("files")))
        {
            String id = cat.getName().trim().toLowerCase(Locale.ROOT);
            // Checked after trimming and lowercasing, so "Cart" becomes "cart" and is accepted,
            // while "my file" or a 33-character name is rejected.
            if (!id.matches("[a-z0-9_\\-]{1,32}"))
            {
                problems.add("files." + cat.getName() + ": id - латиница, цифры, _ и -");
                continue;
            }

            // The path is remapped before it is validated and stored.
            String path = moved(c, cat.getQualifiedName(), "path", str(cat, "path"));
            String type = str(cat, "type").toLowerCase(Locale.ROOT);
            // The type must be one of the three exactly after lowercasing: "YAML" passes, "yml" is
            // rejected.
            if (path.isEmpty() || !Arrays.asList("forge-cfg", "yaml", "json").contains(type))
            {
                problems.add("files." + id + ": нужен path и type (forge-cfg, yaml, json)");
                continue;
            }

            List<String> hidden = new ArrayList<>();
            Property h = cat.get("hidden");
            if (h != null)
            {
                // hidden may be a list or a single string; both are handled, and blank lines are
                // dropped.
                for (String s : h.isList() ? h.getStringList() : new String[]{h.getString()})
                {
                    if (!s.trim().isEmpty())
                    {
                        hidden.add(s.trim());
                    }
                }
            }

            String title = str(cat, "title");
            files.put(id, new FileSpec(id, title.isEmpty() ? path : title, path, type,
                str(cat, "reload"), hidden));
        }

        c.setCategoryComment("reloads",
            "Кнопки раздела «Перезагрузка» сверх команд файлов: подраздел на кнопку.\n"
            + "  title - название, command - команда консоли, requires - путь файла: нет файла - нет кнопки "
            + "(пусто - всегда).");
        if (fresh)
        {
            for (String[] r : RELOADS)
            {
                String cat = "reloads." + r[0];
                c.get(cat, "title", r[1]);
                c.get(cat, "command", r[2]);
                c.get(cat, "requires", r[3]);
            }
        }

        reloads.clear();
        for (ConfigCategory cat : sorted(c.getCategory("reloads")))
        {
            String id = cat.getName().trim().toLowerCase(Locale.ROOT);
            String command = str(cat, "command");
            // An empty requires is allowed and stays empty; only the id and command are mandatory.
            if (!id.matches("[a-z0-9_\\-]{1,32}") || command.isEmpty())
            {
                problems.add("reloads." + cat.getName() + ": нужен id (латиница) и command");
                continue;
            }

            String title = str(cat, "title");
            reloads.add(new Reload(id, title.isEmpty() ? command : title, command,
                moved(c, cat.getQualifiedName(), "requires", str(cat, "requires"))));
        }

        // Saving only on change keeps an untouched file from being rewritten on every reload.
        if (c.hasChanged())
        {
            c.save();
        }

        for (String p : problems)
        {
            FineHub.LOG.warn("FineHub admin: " + file.getName() + ": " + p);
        }
        FineHub.LOG.info("FineHub admin: right " + permission + ", " + files.size()
            + " files in the list, " + reloads.size() + " extra reload buttons");
    }

    // Maps an old path to the FineHub 2.0 layout and writes the new value
    // back into the config.
    private String moved(Configuration c, String category, String key, String value)
    {
        // A null or unchanged remap leaves the value as it is. Only non-list properties are
        // written back; for a list property the remapped value is returned but the file keeps the
        // old one.
        String now = Layout.remap(value);
        if (now == null || now.equals(value))
        {
            return value;
        }

        Property p = c.getCategory(category).get(key);
        if (p != null && !p.isList())
        {
            p.set(now);
        }
        FineHub.LOG.info("FineHub admin: " + file.getName() + " " + category + "." + key + ": " + value
            + " -> " + now + " (FineHub 2.0 layout)");
        return now;
    }

    private static List<ConfigCategory> sorted(ConfigCategory root)
    {
        // compareTo is case-sensitive, so uppercase names sort before lowercase ones: "Zeta" comes
        // before "alpha".
        List<ConfigCategory> l = new ArrayList<>(root.getChildren());
        // Alphabetical by name.
        l.sort((a, b) -> a.getName().compareTo(b.getName()));
        return l;
    }

    private static String str(ConfigCategory cat, String key)
    {
        Property p = cat.get(key);
        if (p == null)
        {
            return "";
        }
        // A list property is joined with spaces: ["cart", "reload"] gives "cart reload". A missing
        // key yields "", which callers treat as blank.
        return (p.isList() ? String.join(" ", p.getStringList()) : p.getString()).trim();
    }

    private Pattern pattern(String s, String fallback, String name)
    {
        try
        {
            return Pattern.compile(s);
        }
        catch (PatternSyntaxException e)
        {
            problems.add(name + ": регулярное выражение не читается, взято обычное: " + e.getDescription());
            // The default expressions compile, so this fallback does not throw.
            return Pattern.compile(fallback);
        }
    }

    /** camelCase or lowerCamelCase to lower_snake_case words. */
    static String words(String name)
    {
        // Inserts "_" only between a lowercase letter or digit and an uppercase letter:
        // "dbPassword" gives "db_password", while "APIKey" has no such pair and gives "apikey".
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    boolean secretKey(String name)
    {
        // The key pattern is anchored at the end and needs a start or separator before the word.
        // "db_password" matches, "password_hint" does not (it ends in "hint"), and "monkey" does
        // not (an "n" precedes "key").
        return secretKeys.matcher(words(name)).find();
    }

    boolean secretCategory(String path)
    {
        // The path is lowercased, so the default pattern also matches "Cart.Database".
        return secretCategories.matcher(path.toLowerCase(Locale.ROOT)).find();
    }

    boolean secretValue(String value)
    {
        // Null counts as not secret; the value is matched unchanged, and case is handled by the
        // pattern itself.
        return value != null && secretValues.matcher(value).find();
    }

    /** The file behind a path relative to the server folder, only inside it and never this config itself. */
    File inside(File serverDir, String path)
    {
        try
        {
            // Both paths are canonicalized so that ".." segments and symbolic links are resolved
            // before the prefix test.
            File root = serverDir.getCanonicalFile();
            File f = new File(root, path).getCanonicalFile();
            // The trailing separator means a sibling such as "server2" does not pass for root
            // "server". It also rejects "" or ".", which resolve to the root itself.
            String r = root.getPath() + File.separator;
            // The comparison with this config file is made on canonical paths, so an alias of it
            // is refused as well.
            if (!f.getPath().startsWith(r) || f.equals(file.getCanonicalFile()))
            {
                return null;
            }
            return f;
        }
        catch (IOException e)
        {
            // An I/O failure while resolving a path is treated as outside the folder.
            return null;
        }
    }
}
