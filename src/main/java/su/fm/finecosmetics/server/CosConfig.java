/*
 * Reads the window's server settings from a Forge configuration file into one fresh object. Each
 * getter reads its key, and a missing key is added with its default and comment, so the file is
 * saved afterwards only when such keys were added. Donate settings come from keys in this same
 * file, from a second shop configuration file, or are left absent, depending on the source key.
 * The loaded object then builds permission nodes for models from the pattern and formats money
 * amounts with the right plural form of the currency.
 */
package su.fm.finecosmetics.server;

import java.io.File;
import java.math.BigDecimal;
import java.util.Locale;

import net.minecraftforge.common.config.Configuration;

import su.fm.finecosmetics.FineCosmetics;
import su.fm.finelib.price.Fmt;
import su.fm.finelib.server.DonateConfig;

/** The server settings of the window: switches, rights, money and donate. */
final class CosConfig {

    boolean enabled;
    boolean longList;
    String  adminNode;
    /**
     * Switch read by node(): while false, no model gets a node from the pattern.
     */
    boolean nodes;
    boolean registerNodes;
    String  nodePattern;
    /**
     * After load this holds exactly one of pex, mod or auto.
     */
    String  grantDefault;
    int     syncSeconds;
    int     buyGapMs;
    int     buysPerMinute;

    /**
     * After load this always has three entries, the forms used for 1, 2 and 5.
     */
    String[] currency;
    String   moneyIcon;
    String   moneyItem;

    String      donateSource;
    /**
     * Stays null when the source is off or unrecognised, or when the shop file is missing.
     */
    DonateConfig site;

    String what;

    /**
     * Always returns a new object, so a reload gives fresh values rather than changing an existing
     * instance.
     */
    static CosConfig load(File file, File shopFile) {
        CosConfig c = new CosConfig();
        Configuration cfg = new Configuration(file);
        cfg.load();

        String g = "general";
        cfg.setCategoryComment(g, "FineCosmetics: окно «Кастомизация» (вкладка FineHub) для мода Personalization.\n"
                + "Цены моделей - в config/finehub/finecosmetics/prices.json (фаники, предметы, Файны; И/ИЛИ как в FineShop).\n"
                + "Модель без цены в prices.json продаётся, как в самом моде (Price из его файла, фаники Vault).\n"
                + "Иконка мода в инвентаре и старое окно (Legacy) - в finehub-server.cfg: tabs.personalization.inventoryButton / legacyWindow\n"
                + "(или в админке FineHub, вкладка «Вкладки» -> Кастомизация). /finecosmetics reload перечитывает этот файл и prices.json.");
        c.enabled  = cfg.getBoolean("enabled",  g, true,
                "Продажа по ценам prices.json (false: окно показывает только цены мода).");
        c.longList = cfg.getBoolean("longList", g, true,
                "Список моделей Personalization длиннее 64 КБ: игрокам с FineCosmetics 1.1+ (FineHub 2.3+) он идёт длинной формой и без описаний\n"
                + "(описания - нашим каналом), остальным - как в моде. false - всем как в моде (больше 65535 байт - не дойдёт ни до кого).");
        c.adminNode = cfg.getString("adminNode", g, "finecosmetics.admin",
                "Право на /finecosmetics для игрока (консоль и операторы - всегда).");
        // The last two numbers are the bounds Forge applies to the stored value, here 0 to 10000
        // ms.
        c.buyGapMs    = cfg.getInt("buyGapMs",    g, 500, 0, 10000,
                "Самая короткая пауза между покупками игрока, мс.");
        c.buysPerMinute = cfg.getInt("buysPerMinute", g, 20, 1, 1000,
                "Больше всего покупок игрока за минуту.");
        c.what = cfg.getString("journalWhat", g, "{name} (косметика)",
                "Что пишется о покупке в журнале кабинета сайта ({what} у donate_log); {name} - имя модели, {id} - её ID.");

        String r = "rights";
        cfg.setCategoryComment(r, "Права PEX на модели. У модели Personalization есть поле Permission (её json): у кого это право - модель его,\n"
                + "даже если в данных мода её нет (после вайпа config/Personalization/players). Если Permission пуст, FineCosmetics даёт модели\n"
                + "право по nodePattern (в памяти мода, файлы мода не меняются); в prices.json у модели можно указать своё \"node\".\n"
                + "Право пропало - модель больше не его: снимается с игрока (проверка раз в syncSeconds и при входе).\n"
                + "Способ выдачи при покупке по цене prices.json (\"grant\" у модели, иначе grantDefault):\n"
                + "  pex  - игроку добавляется право модели в PermissionsEx (навсегда, переживает вайп);\n"
                + "  mod  - как в моде: id в Bought его файла (стирается вайпом);\n"
                + "  auto - pex, если в выбранном варианте цены есть Файны (донат), иначе mod.\n"
                + "Покупка по цене самого мода (модели нет в prices.json) - всегда как в моде.");
        c.nodes         = cfg.getBoolean("nodes", r, true,
                "Модели без своего Permission получают право по nodePattern.");
        c.nodePattern   = cfg.getString("nodePattern", r, "finecosmetics.model.{id}",
                "Право модели: {id} - её ID (строчными, всё кроме a-z 0-9 _ - заменено на _), {type} - раздел: hat, face, back, pet.");
        // The value is trimmed and lowercased before it is checked, so " PEX " becomes "pex".
        c.grantDefault  = cfg.getString("grantDefault", r, "auto", "pex | mod | auto")
                .trim().toLowerCase(Locale.ROOT);
        // Any other value, for example "none" or an empty string, falls back to auto rather than
        // failing.
        if (!c.grantDefault.matches("pex|mod|auto")) c.grantDefault = "auto";
        c.registerNodes = cfg.getBoolean("registerNodes", r, true,
                "Зарегистрировать права моделей в Bukkit как default false: без этого оператор сервера считается владельцем всех моделей.");
        c.syncSeconds   = cfg.getInt("syncSeconds", r, 30, 5, 3600,
                "Как часто проверять права игроков в сети (снять модель, у которой пропало право).");

        String m = "money";
        cfg.setCategoryComment(m, "Фаники: экономика Vault (iConomy на Тесте #2).");
        String cur = cfg.getString("currency", m, "Фаник,Фаника,Фаников", "Names of the currency for 1, 2 and 5.");
        // A comma list with fewer than three parts is padded with the first form: "a,b" gives a,
        // b, a, and a single "a" gives a, a, a.
        String[] parts = cur.split(",");
        c.currency = new String[] { parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim(),
                                    parts.length > 2 ? parts[2].trim() : parts[0].trim() };
        c.moneyIcon = cfg.getString("icon", m, "moneyviewer:textures/icons/fanick.png",
                "The picture of the coin (from MoneyViewer-FM; a client without it shows the item below).");
        c.moneyItem = cfg.getString("item", m, "minecraft:gold_nugget", "The item drawn for money when the client has no coin picture.");

        String d = "donate";
        cfg.setCategoryComment(d, "Файны (донат-валюта: баланс игрока на сайте, общий с сайтом и боевым сервером).\n"
                + "source = fineshop - настройки базы и журнала кабинета (lk_logs) берутся из config/finehub/fineshop/fineshop.cfg\n"
                + "  (категории donate и donate_log; Файны здесь работают, когда они включены там);\n"
                + "source = own - свои ключи в этом файле (появятся здесь после перезапуска или /finecosmetics reload);\n"
                + "source = off - цены в Файнах не оплачиваются.\n"
                + "Каждое списание и возврат пишутся в config/finehub/finecosmetics/donate.log и строкой в журнал кабинета.");
        // Only own and fineshop are checked below, so any other value, including a mistyped one,
        // acts like off and leaves site null.
        c.donateSource = cfg.getString("source", d, "fineshop", "fineshop | own | off").trim().toLowerCase(Locale.ROOT);
        if (c.donateSource.equals("own")) {
            // In own mode the donate keys are read from this same file, and any that are missing
            // get written into it by the save below.
            c.site = DonateConfig.read(cfg, "config/finehub/finecosmetics", "FineCosmetics");
        } else if (c.donateSource.equals("fineshop")) {
            if (shopFile.isFile()) {
                Configuration shop = new Configuration(shopFile);
                shop.load();
                c.site = DonateConfig.read(shop, "config/finehub/fineshop", "FineShop");
                // The log source label is changed only while it still equals the shop's own name,
                // so a value set by hand in the shop file is kept.
                if ("FineShop".equals(c.site.logMeta.get("source")))
                    c.site.logMeta.put("source", "FineCosmetics");
            } else FineCosmetics.LOG.warn("FineCosmetics: donate.source=fineshop, but there is no " + shopFile + ": Файны off");
        }

        // Saves only when keys were added or changed, so a complete file is not rewritten on every
        // reload.
        if (cfg.hasChanged()) cfg.save();
        return c;
    }

    /** The permission node of a model, or null while it is disabled. */
    String node(String id, String type) {
        // Returns null when nodes are off or the pattern is null or blank, so callers must handle
        // a model that has no node.
        if (!nodes || nodePattern == null || nodePattern.trim().isEmpty()) return null;
        // Only the id and type are cleaned; the pattern keeps its own case and characters. For
        // example, the pattern finecosmetics.model.{id} with id "Red Hat!" gives
        // finecosmetics.model.red_hat_.
        return nodePattern.trim()
                .replace("{id}", clean(id))
                .replace("{type}", clean(type));
    }

    static String clean(String s) {
        // Null gives an empty string. Lowercasing happens first, so upper-case ASCII letters
        // survive, and every character outside a-z, 0-9, _ and - becomes _.
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

    /**
     * Fails when site is null, which happens when the source is off or unrecognised, or when the
     * shop file is missing.
     */
    boolean donateReady() { return site != null && site.ready(); }

    /** An amount with the currency name, e.g. "20 Фаников"; fractional amounts take the form for 2. */
    String money(BigDecimal v) {
        // The plural is chosen from n. For 20, the scale is 0, so n = 20 and the form for 5 is
        // used. For 2.50, stripping zeros gives 2.5 with scale 1, so n = 2. For 20.00, stripping
        // gives 2E+1 with scale -1, so n = 20.
        long n = v.stripTrailingZeros().scale() > 0 ? 2 : v.longValue();
        return Fmt.nice(v) + " " + Fmt.plural(n, currency[0], currency[1], currency[2]);
    }
}
