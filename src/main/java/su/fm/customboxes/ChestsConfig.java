/*
 * Reads the rewards, keys, history and rewards_texts categories of a Forge Configuration into
 * public fields that the rest of the mod reads directly. Until load runs, the fields hold their
 * defaults, the price map is empty and text returns blanks. Each load clears and refills both
 * maps, so a reload never keeps entries that were removed from the file. Before the texts are
 * read, stored key texts that still equal an old default are rewritten to the new default. price
 * combines buyKeys, the per-kind overrides and the general key price, and text gives a
 * colour-applied text or a blank.
 */
package su.fm.customboxes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

/**
 * Settings of the "Chests" section in the rewards window: opening, key buying,
 * drop history and the section's texts.
 */
public final class ChestsConfig {

    /** "on" | "off" | "auto" (only while boxes.openInRewards is on in the cart config). */
    public String section = "auto";
    /** Whether boxes (and keys) from the inventory are counted and opened in the section, not only from the cart. */
    public boolean countInventory = true;
    /** Where opening takes boxes and keys first: cart or inventory. Anything but "inventory" reads as cart. */
    public boolean cartFirst = true;
    /** How many boxes "Open x N" opens; 0/1 leaves no second button. */
    public int batch = 5;
    /** Single-box roulette spin duration in ms, as in the box window. */
    public int spinMs = 5200;
    /** Roulette spin duration for a batch, per box, in ms. */
    public int batchSpinMs = 1500;
    /** Whether the roulette in the section plays sounds. */
    public boolean sounds = true;
    /** Permission for use. "" = available to everyone. */
    public String permission = "";

    /** Whether missing keys can be bought with server money. */
    public boolean buyKeys = false;
    /** Buy price of one key. 0 = not sold. */
    public double keyPrice = 100;
    /** Own buy price per box kind: lower-cased name (file name without .json) to price. */
    public final Map<String, Double> keyPriceByType = new HashMap<String, Double>();
    /** Coin image at the price and the balance (MoneyViewer-FM). */
    public String moneyIcon = "moneyviewer:textures/icons/fanick.png";
    /** Currency word forms for 1, 2-4, 5, used when there is no image. */
    public String currency = "Фаник,Фаника,Фаников";

    /** Texts of the section by key, with colours applied. */
    public final Map<String, String> texts = new LinkedHashMap<String, String>();

    /** Key, default text and comment of each text. */
    private static final String[][] TEXTS = {
        {"title", "Ларцы", "Название раздела в окне наград"},
        {"open", "Открыть", "Кнопка: открыть один"},
        {"batch", "Открыть x%n%", "Кнопка: открыть несколько (%n% - сколько, batch)"},
        {"batchShort", "x%n%", "Она же, когда рядом цена ключей"},
        {"close", "Закрыть", "Кнопка закрытия окна"},
        {"empty", "&7Ларцов нет: их выдают за голосование и покупки на сайте.",
         "Пустой список (нет ни одного вида)"},
        {"count", "&7В корзине: &f%cart%&7, в инвентаре: &f%inv%",
         "Сколько ларцов есть (%cart%, %inv%, %total%)"},
        {"countCart", "&7В корзине: &f%cart%", "То же, когда инвентарь не считается"},
        {"keyNone", "&7Требуемых ключей: &f0", "Ларцу не нужен ключ"},
        {"keyHas", "&7Требуемых ключей: &f%need%&7, есть: &f%keys%",
         "Нужен ключ, они есть (%need% - сколько нужно: 1 на ларец, при наведении на "
         + "Открыть x5 - 5; %keys% - сколько есть, %cart%, %inv%)"},
        {"keyMissing", "&cТребуемых ключей: &f%need%&c, есть: &f0",
         "Нужен ключ, а их нет (%need%)"},
        {"listKey", ", нужен ключ",
         "В списке слева после количества, если ларцу нужен ключ"},
        {"noBoxes", "&7Таких ларцов нет. Они приходят за голосование и покупки на сайте.",
         "Подсказка кнопки: ларцов 0"},
        {"notEnough", "&7Для x%n% нужно %n% ларцов, есть %have%",
         "Подсказка кнопки: на пачку не хватает"},
        {"noKeys", "&cНе хватает ключей: нужно %need%, есть %keys%",
         "Подсказка: не хватает ключей, покупка выключена"},
        {"buy", "&7Не хватает ключей: %missing%, докупить за %price%",
         "Подсказка кнопки с ценой: докупить ключи (%missing%, %price%, %each%)"},
        {"noMoney", "&cНе хватает денег на ключи: нужно %price%, на счету %balance%",
         "Подсказка: денег на ключи нет"},
        {"limit", "&cНа сегодня лимит: можно ещё %left%",
         "Подсказка: лимит дня меньше, чем нужно"},
        {"waiting", "&7Открываю...",
         "Строка под рулеткой, пока сервер отвечает"},
        {"skip", "&8Пробел - сразу результат",
         "Строка под рулеткой, пока она крутится"},
        {"got", "&7Получено предметов: &f%items%",
         "Строка после пачки (%items% - сколько предметов)"},
        {"cartDown", "&eКорзина сейчас недоступна: видны только ларцы инвентаря",
         "Корзина (FineCart) не ответила"},
        {"busy", "&eПодождите: предыдущее открытие ещё идёт",
         "Второй запрос, пока идёт первый"},
        {"changed", "&eЛарцы или ключи изменились, проверьте и нажмите ещё раз",
         "Пока шёл запрос, корзина или инвентарь изменились"},
        {"priceChanged", "&eЦена ключа изменилась, проверьте и нажмите ещё раз",
         "Цена в окне устарела"},
        {"off", "&7Ларцы сейчас выключены",
         "Раздел выключен на сервере"},
        {"unknown", "&cТакого ларца нет",
         "Вид ларца неизвестен или скрыт"},
        {"noRight", "&cНет права открывать ларцы здесь",
         "Нет права permission"},
        {"bought", "&aКуплено ключей: %n% за %price%",
         "Чат: ключи куплены"},
        {"selectHint", "&8Выберите ларец слева",
         "Ничего не выбрано"},
        {"historyButton", "История",
         "Кнопка истории дропа в шапке раздела"},
        {"historyTitle", "История дропа",
         "Заголовок панели истории"},
        {"historyMine", "Мои",
         "Вкладка: свои открытия"},
        {"historyAll", "Все",
         "Вкладка: открытия всех игроков"},
        {"historyEmptyMine", "&7Вы ещё ничего не открывали",
         "Своих открытий нет"},
        {"historyEmptyAll", "&7Пока никто ничего не открывал",
         "Открытий нет ни у кого"},
        {"historyOff", "&7История дропа выключена",
         "history.enabled=false"},
        {"agoNow", "только что",
         "Меньше минуты назад"},
        {"agoMin", "%n% мин назад",
         "Минут назад (%n%)"},
        {"agoHour", "%n% ч назад",
         "Часов назад (%n%)"},
        {"agoDay", "%n% дн назад",
         "Дней назад (%n%)"}
    };

    /** Former default key texts; a file still holding one of them gets the new default. */
    private static final String[][] OLD = {
        {"keyNone", "&7Ключ не нужен"},
        {"keyHas", "&7Нужен ключ: есть &f%keys%"},
        {"keyMissing", "&cНужен ключ: нет"},
        {"noKeys", "&cНет ключа (нужно %need%, есть %keys%)"}
    };

    /** Drop history. */
    public boolean historyOn = true;
    /**
     * Number of latest openings of all players kept for the All tab; load reads it with bounds 1
     * to 2000.
     */
    public int historyGlobal = 200;
    /**
     * Number of latest openings kept per player for the Mine tab; load reads it with bounds 1 to
     * 500.
     */
    public int historyPerPlayer = 50;
    /**
     * When false, the All tab is described as showing only the drop and the box, without
     * nicknames.
     */
    public boolean historyNames = true;
    /**
     * Age limit in days for history entries, read with bounds 0 to 3650; 0 is described as no age
     * limit, leaving only the size limits above.
     */
    public int historyKeepDays = 30;

    /**
     * Runs the categories in a fixed order: rewards, keys, history, then texts. The old-text
     * migration has to come before the texts are read, because getString returns the value already
     * stored in the file, not the default.
     */
    void load(Configuration cfg) {
        // Category names are the section keys in the file, so renaming one makes existing settings
        // unreachable and recreates them with defaults.
        String cat = "rewards";
        // The category comment is written into the file for server admins and has no effect on the
        // values read.
        cfg.setCategoryComment(cat,
            "Раздел Ларцы в окне наград (DailyRewards-FM 0.4, клавиша N или F4 -> Награды): все виды ящиков без "
            + "\"hidden\": true,\nдаже если их 0, с количеством из корзины (FineCart 1.1) и инвентаря; выбрал вид - Открыть или Открыть x5, рулетка крутится прямо там.\n"
            + "Тексты: цвета через &, подстановки в описании ключа. После правки: /boxes reload");
        // The value is trimmed and lower-cased, so " On " in the file becomes "on"; callers
        // compare against the lower-case words.
        section = cfg.getString("section", cat, "auto",
            "auto - раздел есть, пока в config/finehub/finecart/finecart.cfg boxes.openInRewards=true (ящики корзины тогда\n"
            + "не берутся предметом); on - всегда (без FineCart - только ящики инвентаря); off - раздела нет.",
            new String[]{"auto", "on", "off"}).trim().toLowerCase(Locale.ROOT);
        countInventory = cfg.getBoolean("countInventory", cat, true,
            "Считать и открывать в разделе и ящики (ключи) из инвентаря, а не только из корзины.");
        // Only "inventory" (any case, after trimming) makes cartFirst false; "cart", an empty
        // value or a typo all mean cart first. The file key is takeFirst, not cartFirst.
        cartFirst = !"inventory".equalsIgnoreCase(cfg.getString("takeFirst", cat, "cart",
            "Откуда открытие берёт ящики и ключи сначала: cart (корзина) или inventory.",
            new String[]{"cart", "inventory"}).trim());
        // The last two numbers are the bounds 0 and 20 given to getInt; values 0 and 1 both mean
        // there is no batch button.
        batch = cfg.getInt("batch", cat, 5, 0, 20,
            "Сколько открывает вторая кнопка (Открыть x5). 0 или 1 - второй кнопки нет.");
        // Bounds 500 to 20000 ms for the single spin and 300 to 10000 ms for each box of a batch.
        spinMs = cfg.getInt("spinMs", cat, 5200, 500, 20000,
            "Сколько крутится рулетка одного ящика, мс (как в окне ящика).");
        batchSpinMs = cfg.getInt("batchSpinMs", cat, 1500, 300, 10000,
            "Пачка крутится по очереди, каждый ящик столько мс, потом итог.");
        sounds = cfg.getBoolean("sounds", cat, true,
            "Звуки рулетки в разделе (щелчки, звук находки).");
        // Trimmed, so a value made only of spaces counts the same as an empty permission.
        permission = cfg.getString("permission", cat, "",
            "Право (PermissionsEx через Bukkit) на открытие в разделе. Пусто - все.").trim();

        String kcat = "keys";
        cfg.setCategoryComment(kcat,
            "Докупка ключей в разделе Ларцы за деньги сервера (Vault: iConomy и т.п.). Когда ключей не хватает, кнопка Открыть\n"
            + "показывает цену недостающих; деньги списываются при открытии, купленные ключи сразу тратятся на него (в инвентарь не попадают).\n"
            + "Если открыть не удалось - деньги возвращаются. Всё - в config/finehub/customboxes/CustomBoxes-journal.log.");
        buyKeys = cfg.getBoolean("buy", kcat, false,
            "Можно докупать ключи.");
        // The bounds 0 and 1e9 are attached to the property, and getDouble falls back to 100.0
        // when the stored text is not a number.
        keyPrice = cfg.get(kcat, "price", 100.0,
            "Цена одного ключа. 0 - ключи не продаются.", 0.0, 1e9).getDouble(100.0);
        String[] perType = cfg.getStringList("pricePerType", kcat, new String[0],
            "Своя цена ключа для вида ящика: строки \"ИмяЯщика=цена\" (имя файла без .json), например VoteBox_Rare=250. "
            + "0 - для этого вида не продаются.");
        // Cleared before refilling so that lines deleted from the file stop applying after a
        // reload.
        keyPriceByType.clear();
        for (String line : perType) {
            // Uses the last '=', so "A=B=3" gives the name "a=b" and the price 3. eq must be above
            // 0: "Foo" (no '=') and "=5" (empty name) both go to the warning branch.
            int eq = line.lastIndexOf('=');
            try {
                if (eq > 0) {
                    // Names are lower-cased to match the lookup in price, so "VoteBox_Rare=250" is
                    // stored as votebox_rare -> 250.0. A negative price becomes 0, which means not
                    // sold for that kind. A repeated name keeps the later line.
                    keyPriceByType.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT),
                        Math.max(0.0, Double.parseDouble(line.substring(eq + 1).trim())));
                } else {
                    CustomBoxes.LOG.warn("keys.pricePerType: \"" + line + "\" is not Name=price, skipped");
                }
            } catch (NumberFormatException e) {
                // Reached for "Box=abc" and also for "Box=", because parsing an empty string
                // throws. The line is skipped and the other lines still load.
                CustomBoxes.LOG.warn("keys.pricePerType: \"" + line + "\" has no number after =, skipped");
            }
        }
        // Trimmed, so a value of only spaces is treated as an empty icon.
        moneyIcon = cfg.getString("moneyIcon", kcat,
            "moneyviewer:textures/icons/fanick.png",
            "Картинка денег у цены и баланса (монета MoneyViewer-FM). Нет у клиента или пусто - цена словами (currency).").trim();
        currency = cfg.getString("currency", kcat, "Фаник,Фаника,Фаников",
            "Формы слова денег для 1, 2-4, 5 - когда картинки нет.").trim();

        String hist = "history";
        cfg.setCategoryComment(hist,
            "История дропа (1.7): кнопка История в разделе Ларцы, вкладки Мои и Все. Пишется каждое открытие (и в Ларцах,\n"
            + "и ящика из инвентаря), когда лут выдан: что выпало, из какого ящика, кто, когда. Хранится в config/finehub/customboxes/CustomBoxes-history.json\n"
            + "(переживает перезапуск, пишется в фоне не чаще раза в 10 с и при остановке). Клиент получает её только по запросу. После правки: /boxes reload");
        historyOn = cfg.getBoolean("enabled", hist, true,
            "История включена (кнопка в разделе Ларцы и запись открытий).");
        historyGlobal = cfg.getInt("all", hist, 200, 1, 2000,
            "Сколько последних открытий всех игроков хранить (вкладка Все).");
        historyPerPlayer = cfg.getInt("perPlayer", hist, 50, 1, 500,
            "Сколько последних открытий каждого игрока хранить (вкладка Мои).");
        historyNames = cfg.getBoolean("showNames", hist, true,
            "Показывать ники во вкладке Все. false - только что выпало и из какого ящика.");
        historyKeepDays = cfg.getInt("keepDays", hist, 30, 0, 3650,
            "Записи старше стольких дней удаляются. 0 - без срока (пока влезают в размеры выше).");

        String textsCat = "rewards_texts";
        cfg.setCategoryComment(textsCat,
            "Тексты раздела Ларцы. Подстановки: %n% %cart% %inv% %total% %keys% %need% %missing% %price% %each% %balance% %left% %have% %items%.\n"
            + "1.7: тексты ключей 1.6 (\"Нужен ключ: нет\" и т.п.) заменяются новыми, только если в файле стоял прежний текст по умолчанию.");
        // Collects the migrated keys so the change is logged once, not once per key.
        List<String> replaced = new ArrayList<String>();
        // For each former default, the stored text is replaced only if the key exists and its text
        // equals that old default exactly. Any admin-edited text, even one differing only in
        // colour codes, is kept.
        for (String[] old : OLD) {
            if (cfg.hasKey(textsCat, old[0])) {
                Property p = cfg.getCategory(textsCat).get(old[0]);
                if (old[1].equals(p.getString())) {
                    // Finds the current default for the same key in TEXTS. Each OLD key has
                    // exactly one TEXTS row, so p.set runs once.
                    for (String[] d : TEXTS) {
                        if (d[0].equals(old[0])) {
                            // Writing into the Property changes the in-memory configuration, and
                            // the getString loop below then reads the new default.
                            p.set(d[1]);
                        }
                    }
                    replaced.add(old[0]);
                }
            }
        }
        if (!replaced.isEmpty()) {
            CustomBoxes.LOG.info("rewards_texts: the old default texts of " + replaced
                + " replaced by the new ones");
        }
        // Cleared and refilled in TEXTS order; the LinkedHashMap keeps that order for iteration.
        texts.clear();
        for (String[] t : TEXTS) {
            // getString adds any missing key with its default and comment. The result is then
            // passed through Config.colours before being stored.
            texts.put(t[0], Config.colours(cfg.getString(t[0], textsCat, t[1], t[2])));
        }
    }

    /** Buy price of one key of this box kind; 0 when keys can't be bought. */
    public double price(BoxType type) {
        // With buying off, the result is 0 whatever prices are set, so callers can use 0 as the
        // single "not sold" signal.
        if (!buyKeys) {
            return 0;
        }
        // Looks up the kind by its lower-cased name, the same form load stores. An override wins
        // even when it is 0: with keyPrice 100 and votebox_rare=0, that kind returns 0 while the
        // others return 100. With votebox_rare=250, VoteBox_Rare returns 250.
        Double own = keyPriceByType.get(type.name.toLowerCase(Locale.ROOT));
        // The max guards against a negative keyPrice; per-kind values are already clamped to 0 or
        // more in load.
        return Math.max(0, own != null ? own : keyPrice);
    }

    /** The text by key, blank instead of a missing one. */
    public String text(String key) {
        // Returns a blank for an unknown key, or before load has filled the map, so callers can
        // show the result without a null check.
        String v = texts.get(key);
        return v == null ? "" : v;
    }
}
