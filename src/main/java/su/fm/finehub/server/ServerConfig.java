/*
 * Loads the server's FineHub config file into an immutable Snapshot of the general switches and
 * the tab list that FineHub sends to players. read() loads the file through the Forge
 * Configuration API and writes the category comments. When the file is new it seeds the built-in
 * tabs, then walks every tabs.<id> subcategory and builds a TabSpec from it. The helpers bool,
 * text and icon turn each raw property into a value or into null for "not set". Anything they
 * reject or cut is added to the caller's problems list instead of failing the whole read.
 */
package su.fm.finehub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.config.ConfigCategory;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

import su.fm.finehub.FineHub;
import su.fm.finehub.net.HubNet;
import su.fm.finehub.net.TabSpec;
import su.fm.finelib.Png;

/**
 * Server side config/finehub/finehub.cfg: reads the general settings and the tabs,
 * collecting issues with the values into a list of problems.
 *
 *   general.enabled, general.hideUnlisted, general.hud
 *   tabs.<id>.{enabled, order, title, icon, tooltip, command, opener, navKeys, hudCount, owns, options...}
 *
 * An empty value or -1 means "not set", the player keeps his own setting.
 */
final class ServerConfig {

    /** Validated settings.
     *  `icons` holds PNG of tabs with the {@code file:} icon, name -> bytes,
     *  one map for all tabs, so tabs sharing a file share one entry. */
    static final class Snapshot {
        /**
         * Mirrors general.enabled; the other two booleans mirror general.hideUnlisted and
         * general.hud.
         */
        final boolean on;
        final boolean hideUnlisted;
        final boolean hud;
        final List<TabSpec> tabs;
        final Map<String, byte[]> icons;

        Snapshot(boolean on, boolean hideUnlisted, boolean hud, List<TabSpec> tabs,
                 Map<String, byte[]> icons) {
            this.on = on;
            this.hideUnlisted = hideUnlisted;
            this.hud = hud;
            // Both collections are wrapped in unmodifiable views, so a Snapshot holder cannot add
            // or remove tabs or icons through it.
            this.tabs = Collections.unmodifiableList(tabs);
            this.icons = Collections.unmodifiableMap(icons);
        }
    }

    /** Built-in tabs written into a new file: id, title, icon, order. */
    private static final Object[][] DEFAULTS = {
            {"kits", "Наборы", "minecraft:chest", 10},
            {"claims", "Приваты", "minecraft:filled_map", 20},
            {"rewards", "Награды", "minecraft:cake", 30},
            {"quests", "Квесты", "minecraft:book", 40},
            {"notices", "Объявления", "minecraft:paper", 50},
            {"personalization", "Кастомизация", "minecraft:skull:3", 60},
            {"basket", "Корзина", "minecraft:chest_minecart", 90},
    };

    /**
     * Only static members, so no instance is ever created.
     */
    private ServerConfig() {
    }

    /** Reads the file; a new file is filled with the built-in tabs. The file is saved when anything changed. */
    static Snapshot read(File file, File iconDir, List<String> problems) {
        // Checked before Configuration is built and loaded, because after that the file may exist
        // even on the first run.
        boolean fresh = !file.exists();
        Configuration config = new Configuration(file, "1");
        config.load();

        config.setCategoryComment("general", "FineHub, серверная часть: вкладки меню F4 у игроков с FineHub 1.1+.\n"
                + "Игрок получает эти настройки при входе и после /finehub reload. Без серверной части клиент живёт по своему\n"
                + "config/finehub/finehub.cfg. Игрок может у себя только скрыть вкладку (tabs.<id>.enabled=false в его конфиге)\n"
                + "или вовсе отказаться от настроек сервера (general.useServerTabs=false).");
        // getBoolean writes the default into the file when the key is missing, so a fresh file
        // gains all three general keys.
        boolean on = config.getBoolean("enabled", "general", true,
                "Рассылать вкладки игрокам. false - у игроков их собственные настройки.");
        boolean hideUnlisted = config.getBoolean("hideUnlisted", "general", false,
                "Скрыть вкладки, которых нет в этом файле (например, вкладку, которую добавил какой-то мод у игрока).");
        boolean hud = config.getBoolean("hud", "general", true,
                "Подсказка на экране игрока (FineHub 1.3+): клавиша меню и счётчик в углу, пока в меню что-то ждёт (наборы, награда...).\n"
                        + "false - скрыть у всех; true - показывать (игрок может выключить у себя: config/finehub/finehub.cfg, раздел hud).");

        config.setCategoryComment("tabs",
                "Вкладки: подраздел на каждую, имя подраздела - id вкладки.\n"
                        + "Встроенные id: kits (Наборы), claims (Приваты), rewards (Награды), quests (Квесты BQ), notices (Объявления),\n"
                        + "  personalization (Кастомизация, мод Personalization), basket (Корзина).\n"
                        + "Ключи (пустое значение или -1 - не задано, у игрока остаётся своё):\n"
                        + "  enabled  - показывать вкладку (false - скрыта у всех);\n"
                        + "  order    - приоритет: меньше - выше; встроенные 10, 20, 30, 40, 50, 60, 90;\n"
                        + "  title    - название на вкладке;\n"
                        + "  icon     - иконка: предмет mod:id[:meta] (minecraft:chest, IC2:itemToolWrench:0),\n"
                        + "             texture:<домен>:<путь>.png - картинка из ресурсов клиента (мода или ресурспака),\n"
                        + "             file:<имя>.png - картинка с сервера: config/finehub/icons/<имя>.png (PNG до 30 КБ, до 256x256),\n"
                        + "             она уходит игрокам вместе с настройками;\n"
                        + "  tooltip  - подсказка при наведении;\n"
                        + "  navKeys  - true/false: листают ли W/S вкладки над окнами этой вкладки (false - если окно само занимает W/S);\n"
                        + "  hudCount - true/false: идёт ли счётчик вкладки в подсказку на экране (FineHub 1.3+); не задано - да,\n"
                        + "             кроме корзины (basket). Игрок может переопределить у себя (config/finehub/finehub.cfg, tabs.<id>.hudCount).\n"
                        + "Только у personalization (окно «Кастомизация» FineHub 2.2, мод Personalization), не задано - true:\n"
                        + "  inventoryButton - true/false: кнопка мода в инвентаре игрока (открывает новое окно);\n"
                        + "  legacyWindow    - true/false: старое окно мода доступно (кнопка Legacy в новом окне).\n"
                        + "Своя вкладка сервера - подраздел с новым id и ключом command:\n"
                        + "  command  - команда, которая открывает окно (\"/warp shop\", \"/kitmenu\"): клиентская команда мода,\n"
                        + "             если такой нет - уходит на сервер от имени игрока; окно должно прийти за 4 секунды;\n"
                        + "  opener   - pkg.Class#method клиента: сработает, только если игрок разрешил его у себя (general.serverOpeners);\n"
                        + "  owns     - начала имён классов окон, которые тоже считать окнами вкладки (вложенные окна).\n"
                        + "Пример своей вкладки:\n"
                        + "  tabs {\n"
                        + "      shop {\n"
                        + "          S:title=Магазин\n"
                        + "          S:icon=minecraft:emerald\n"
                        + "          I:order=60\n"
                        + "          S:command=/shop\n"
                        + "      }\n"
                        + "  }");
        // Defaults are seeded only into a brand new file; once an admin deletes a built-in tab
        // subcategory, it stays gone on later reads.
        if (fresh) {
            for (Object[] def : DEFAULTS) {
                String category = "tabs." + def[0];
                // Each get with a default creates the key when absent, which is how the built-in
                // tabs end up in the saved file.
                config.get(category, "enabled", true);
                config.get(category, "order", ((Integer) def[3]).intValue());
                config.get(category, "title", (String) def[1]);
                config.get(category, "icon", (String) def[2]);
                config.get(category, "tooltip", "");
                if ("personalization".equals(def[0])) {
                    config.get(category, "inventoryButton", true);
                    config.get(category, "legacyWindow", true);
                }
                if ("basket".equals(def[0])) {
                    // Only basket is written with hudCount=false; the other built-in tabs leave
                    // hudCount unwritten.
                    config.get(category, "hudCount", false);
                }
            }
        }

        List<TabSpec> tabs = new ArrayList<>();
        // Shared by all tabs and keyed by file name, so two tabs pointing at file:a.png store one
        // entry.
        Map<String, byte[]> icons = new LinkedHashMap<>();
        ConfigCategory root = config.getCategory("tabs");
        List<ConfigCategory> sorted = new ArrayList<>(root.getChildren());
        // Sorting by the raw subcategory name makes the output, and which tabs survive the
        // MAX_TABS cap, independent of the file's category order; the order key plays no part in
        // this.
        sorted.sort((a, b) -> a.getName().compareTo(b.getName()));
        for (ConfigCategory category : sorted) {
            // The id is trimmed and lowercased after sorting, so sorting uses the name as written
            // while validation and the sent id use the normalized form.
            String id = category.getName().trim().toLowerCase();
            if (!TabSpec.validId(id)) {
                problems.add("tabs." + category.getName()
                        + ": id - только латиница в нижнем регистре, цифры, _ и -, до " + TabSpec.MAX_ID);
                // An invalid id is reported and skipped, and it does not count toward the MAX_TABS
                // cap below.
                continue;
            }
            if (tabs.size() >= HubNet.MAX_TABS) {
                problems.add("tabs." + id + ": больше " + HubNet.MAX_TABS + " вкладок, лишние не отправлены");
                // break, not continue: once the cap is reached, this tab and every later one in
                // name order are dropped with a single problem line.
                break;
            }
            TabSpec tab = new TabSpec();
            tab.id = id;
            tab.enabled = bool(category.get("enabled"));
            Property order = category.get("order");
            // An absent, non-integer or negative order (such as the documented -1) leaves
            // tab.order at its TabSpec default, so the player's own order applies.
            if (order != null && order.isIntValue() && order.getInt() >= 0) {
                tab.order = order.getInt();
            }
            // Each text key becomes null when absent or blank and is cut to its TabSpec limit,
            // with a problem, when longer.
            tab.title = text(category, "title", TabSpec.MAX_TITLE, problems, id);
            tab.icon = text(category, "icon", TabSpec.MAX_ICON, problems, id);
            tab.tooltip = text(category, "tooltip", TabSpec.MAX_TIP, problems, id);
            tab.command = text(category, "command", TabSpec.MAX_COMMAND, problems, id);
            tab.opener = text(category, "opener", TabSpec.MAX_OPENER, problems, id);
            tab.navKeys = bool(category.get("navKeys"));
            tab.hudCount = bool(category.get("hudCount"));
            // Only the keys listed in TabSpec.OPTION_KEYS are read as options; a key is put into
            // tab.options only when it has a non-blank value.
            for (String key : TabSpec.OPTION_KEYS) {
                String value = text(category, key, TabSpec.MAX_OPTION, problems, id);
                if (value != null) {
                    tab.options.put(key, value);
                }
            }
            Property owns = category.get("owns");
            if (owns != null) {
                // owns may be a list or a single string; a single value becomes a one-element
                // array so that both shapes go through the same loop.
                for (String ownValue : owns.isList() ? owns.getStringList() : new String[]{owns.getString()}) {
                    ownValue = ownValue.trim();
                    // Blank entries are skipped, entries past MAX_OWNS are dropped and entries
                    // longer than MAX_OWN are dropped, none of them with a problem message.
                    if (!ownValue.isEmpty() && tab.owns.size() < TabSpec.MAX_OWNS
                            && ownValue.length() <= TabSpec.MAX_OWN) {
                        tab.owns.add(ownValue);
                    }
                }
            }
            // tab.icon keeps its "file:" prefix; only the bytes go into icons, keyed by the name
            // after the prefix, so "file: a.png" is keyed as "a.png".
            if (tab.icon != null && tab.icon.startsWith("file:")) {
                String iconName = tab.icon.substring(5).trim();
                byte[] png = icon(iconDir, iconName, problems, id);
                if (png != null) {
                    // A failed load adds a problem but still keeps the tab with its icon string,
                    // just without bytes in the map.
                    icons.put(iconName, png);
                }
            }
            tabs.add(tab);
        }
        // Saving only on change keeps an unchanged file untouched; a fresh file, seeded through
        // config.get, is written here.
        if (config.hasChanged()) {
            config.save();
        }
        return new Snapshot(on, hideUnlisted, hud, tabs, icons);
    }

    /** true/false/null (key is not set). */
    private static Boolean bool(Property property) {
        // Returns a Boolean rather than a boolean so that null can mean "not set".
        if (property == null) {
            return null;
        }
        String value = property.getString().trim().toLowerCase();
        // Matching is case-insensitive after trimming: " TRUE " gives TRUE, while "yes", "1" or an
        // empty value give null, the same as an absent key.
        return "true".equals(value) ? Boolean.TRUE : "false".equals(value) ? Boolean.FALSE : null;
    }

    /** Trimmed value of the key (a list is joined with spaces), or null when absent or empty. Long ones are cut and reported. */
    private static String text(ConfigCategory category, String key, int max, List<String> problems, String id) {
        Property property = category.get(key);
        if (property == null) {
            return null;
        }
        // A list such as {"/warp", "shop"} is joined as "/warp shop" before the trim and the
        // length check.
        String value = property.isList()
                ? String.join(" ", Arrays.asList(property.getStringList()))
                : property.getString();
        value = value.trim();
        // A blank value is folded into null so that callers treat it exactly like an absent key.
        if (value.isEmpty()) {
            return null;
        }
        if (value.length() > max) {
            problems.add("tabs." + id + "." + key + ": длиннее " + max + " символов, обрезано");
            // Cuts to the first max characters: with max 10, a 14-character value keeps its first
            // 10 and adds one problem line.
            value = value.substring(0, max);
        }
        return value;
    }

    /** Reads dir/<name> as a PNG icon. Returns null and a problem if something is wrong. */
    private static byte[] icon(File dir, String name, List<String> problems, String id) {
        // The name must pass Png.plainName before it is joined to dir.
        if (!Png.plainName(name)) {
            problems.add("tabs." + id + ".icon: имя файла " + name
                    + " - латиница, цифры, _ - . и .png на конце");
            return null;
        }
        File file = new File(dir, name);
        // isFile fails both for a missing path and for a directory, and both give the same "no
        // file" problem.
        if (!file.isFile()) {
            problems.add("tabs." + id + ".icon: нет файла " + file.getPath());
            return null;
        }
        // The size on disk is checked before reading, so an oversized file is rejected without
        // loading it into memory.
        if (file.length() > Png.MAX_BYTES) {
            problems.add("tabs." + id + ".icon: " + name + " больше "
                    + Png.MAX_BYTES + " байт");
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads in 4 KB chunks until read returns -1 (end of stream); the buffer grows to the
            // full file size.
            while ((n = in.read(buf)) > 0) {
                buffer.write(buf, 0, n);
            }
            byte[] png = buffer.toByteArray();
            // Png.size returning null is treated as "not a PNG"; otherwise index 0 is printed as
            // the width and index 1 as the height.
            int[] size = Png.size(png);
            if (size == null) {
                problems.add("tabs." + id + ".icon: " + name + " - не PNG");
                return null;
            }
            // Each side is checked on its own, so 300x100 fails on the width alone.
            if (size[0] > Png.MAX_SIDE || size[1] > Png.MAX_SIDE) {
                problems.add("tabs." + id + ".icon: " + name + " " + size[0] + "x" + size[1]
                        + ", можно до 256x256");
                return null;
            }
            return png;
        } catch (IOException e) {
            // A read error is both reported to the caller and logged with the full path, and the
            // tab is kept without icon bytes.
            problems.add("tabs." + id + ".icon: " + name + " не прочитан: " + e.getMessage());
            FineHub.LOG.warn("FineHub: icon " + file + ": " + e);
            return null;
        }
    }
}
