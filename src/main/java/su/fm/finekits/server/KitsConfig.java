/*
 * Reads a Forge configuration file that controls how NBTKits kits look in the menu and how the
 * after-login notice is sent, keeping the values in fields. The file is re-read only when its
 * modification time changes. reloadIfChanged loads the file, fills the general and notice fields,
 * adds defaults for missing keys, and then calls save to record the timestamp. look(id,
 * defaultOrder) triggers the same check, then reads the kit.<id> section, creating it if needed,
 * and returns an immutable Look. The plain fields hold their defaults until refresh, reload or
 * look has run at least once.
 */
package su.fm.finekits.server;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.common.config.Configuration;

import su.fm.finelib.FineDirs;

/**
 * Раскладка меню NBTKits: заголовок, описание, иконка, место каждого набора. <b>Состав наборов</b>
 * живёт не здесь, а в {@code plugins/kits} — отсюда лишь то, как набор <b>показан</b>. Раздел
 * нового набора появляется сам, когда набор впервые попал в меню.
 */
final class KitsConfig {

    /**
     * Snapshot of one kit's display settings, built by look; its fields are final, so it does not
     * follow later edits to the file.
     */
    static final class Look {
        final String title;
        final String description;
        final String icon;
        final int order;
        final boolean hidden;

        Look(String title, String description, String icon, int order, boolean hidden) {
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.order = order;
            this.hidden = hidden;
        }
    }

    private static final String GENERAL = "general";
    private static final String NOTICE = "notice";
    /**
     * Built-in menu titles for known kit ids; any other id falls back to capitalize(id).
     */
    private static final Map<String, String> TITLES = new HashMap<String, String>();

    static {
        TITLES.put("starter", "Стартовый");
        TITLES.put("vip", "VIP");
        TITLES.put("vipplus", "VIP+");
        TITLES.put("premium", "Premium");
        TITLES.put("premplus", "Premium+");
        TITLES.put("grand", "Grand");
        TITLES.put("grandplus", "Grand+");
    }

    private final File file;
    private Configuration config;
    /**
     * Modification time of the file as of the last save; reloadIfChanged compares it with the
     * current time on disk.
     */
    private long loaded = -1;

    /**
     * Starting values that match the defaults later passed to config, so the class behaves the
     * same before the first load.
     */
    boolean showLocked = true;
    int claimGapMs = 1000;

    boolean noticeOn = true;
    int noticeDelaySeconds = 30;
    int noticeRepeatMinutes = 10;
    String noticeType = "S";
    String noticeTitle = "Бонусы";
    /** Иконка карточки: предмет вида {@code modid:name:meta} либо {@code file:имя.png} с папки иконок. */
    String noticeIcon = "";
    /** Иконка-файлы (png) — той же папкой, что и у FineHub, по умолчанию {@code finehub/icons}. */
    String iconDir = "finehub/icons";
    String noticeText = "";
    int noticeMaxKits = 6;
    boolean noticeChat = true;

    KitsConfig(File file) {
        this.file = file;
    }

    /** Перечитать файл, если его поменяли руками. */
    private void reloadIfChanged() {
        // Skips work only if a Configuration already exists and the disk timestamp is unchanged; a
        // null config (first call or after reload()) always forces a full read.
        if (config != null && file.lastModified() == loaded) {
            return;
        }

        // A fresh Configuration is built on each re-read, so values removed or edited on disk are
        // not kept from the previous instance.
        config = new Configuration(file);
        config.load();

        config.setCategoryComment(GENERAL,
                "Меню наборов NBTKits (мод FineKits). Наборы сами по себе в plugins/kits, здесь только то, как они показаны.\n"
                        + "Раздел kit.<id> на каждый набор появляется сам, когда набор впервые попал в меню.");
        showLocked = config.getBoolean("showLocked", GENERAL, true,
                "Показывать наборы без права (kits.kit.<id>) серыми, с пометкой «нет доступа». false — скрывать.");
        // Limited to the range 200–60000 ms, with 1000 used when the key is missing.
        claimGapMs = config.getInt("claimGapMs", GENERAL, 1000, 200, 60000,
                "Не чаще одного получения через меню за столько миллисекунд на игрока.");
        // файлы иконок — той же папкой, что и у FineHub
        iconDir = config.getString("iconDir", GENERAL, "finehub/icons",
                "Папка иконок-файлов (от папки config): иконка набора file:имя.png берётся оттуда (PNG до 30 КБ, до 256x256)\n"
                        + "и уходит игрокам с FineKits 1.2+. Та же папка, что у вкладок FineHub.").trim();

        config.setCategoryComment(NOTICE,
                "Уведомление после входа, если у игрока есть наборы, которые можно забрать (право есть, откат прошёл).\n"
                        + "Идёт командой консоли /lpn to <ник> <тип> title=... icon=... <текст> мода FineNotifications 1.1.0+.");
        noticeOn = config.getBoolean("enabled", NOTICE, true, "Слать уведомление после входа.");
        noticeDelaySeconds = config.getInt("delaySeconds", NOTICE, 30, 1, 3600,
                "Через сколько секунд после входа.");
        noticeRepeatMinutes = config.getInt("repeatMinutes", NOTICE, 10, 0, 10080,
                "Не чаще раза за столько минут одному игроку (перезаходы). 0 — при каждом входе.");
        noticeType = config.getString("type", NOTICE, "S",
                "Тип уведомления FineNotifications: S — «Бонусы» (в 1.0 — «Акция»), I, W, B, G.").trim();
        // Double quotes are removed and the result trimmed, so the title carries no quote
        // characters into the title=... argument of the notice command.
        noticeTitle = config.getString("title", NOTICE, "Бонусы",
                "Заголовок карточки. Пусто — заголовок типа.").replace("\"", "").trim();
        noticeIcon = config.getString("icon", NOTICE, "",
                "Иконка: modid:name:meta или file:имя.png из папки иконок (картинку покажет FineNotifications 1.3+, со старым —\n"
                        + "первый предмет набора), можно несколько через |. Пусто — иконка первого из наборов, как в меню;\n"
                        + "none — без своей иконки (иконка типа).").trim();
        // The Java literal "\\n" stores a backslash followed by n in the file, not a real newline,
        // which matches the \n escape described in the key's comment.
        noticeText = config.getString("text", NOTICE,
                "Можно забрать наборы:\\n{kits}\\n&7Меню наборов: клавиша K или /kitmenu",
                "Текст. {kits} — наборы по строке на каждый, {count} — сколько их; \\n — перенос строки, цвета через &.");
        noticeMaxKits = config.getInt("maxKits", NOTICE, 6, 1, 50,
                "Сколько наборов перечислить, остальные — «и ещё N».");
        noticeChat = config.getBoolean("chatFallback", NOTICE, true,
                "Если FineNotifications нет или он старше 1.1.0 — написать то же в чат. false — молчать.");

        // Writes the file when defaults were added and updates the stored timestamp in every case,
        // so the next call does not re-read needlessly.
        save();
    }

    void refresh() {
        reloadIfChanged();
    }

    /** Перечитать файл принудительно. */
    void reload() {
        // Clearing config defeats the timestamp shortcut, so the file is read even if it is
        // unchanged.
        config = null;
        reloadIfChanged();
    }

    /** Папка иконок-файлов (та же общая, что у FineHub). */
    File iconFolder() {
        // iconDir is resolved against FineDirs.config(), so the default "finehub/icons" points to
        // a subfolder of that directory.
        return new File(FineDirs.config(), iconDir);
    }

    private void save() {
        if (config.hasChanged()) {
            config.save();
        }
        // The timestamp is taken after writing, so this class's own save is not mistaken for a
        // manual edit.
        loaded = file.lastModified();
    }

    /**
     * Раскладка набора по id. Раздел для нового набора создаётся сам при первом появлении в меню.
     */
    Look look(String id, int defaultOrder) {
        reloadIfChanged();

        String category = "kit." + id;
        // Checked before the getters run, because the getters themselves create the section and
        // its keys.
        boolean fresh = !config.hasCategory(category);

        // Known ids use the TITLES table, for example "vipplus" gives "VIP+"; an unknown id
        // "ultra" gives "Ultra".
        String title = config.getString("title", category, TITLES.getOrDefault(id, capitalize(id)),
                "Название в меню.");
        String[] lines = config.getStringList("description", category, new String[0],
                "Строки описания (можно §-цвета).");
        String icon = config.getString("icon", category, "",
                "Иконка: предмет вида minecraft:diamond или modid:name:meta, или file:имя.png из папки iconDir. Пусто — первый предмет набора.");
        int order = config.getInt("order", category, defaultOrder, -1000, 1000,
                "Место в списке, меньше — выше.");
        boolean hidden = config.getBoolean("hidden", category, false,
                "Не показывать в меню вовсе (/kit работает как прежде).");

        // The file is saved only when the section is new, so the generated kit.<id> block appears
        // on disk for editing.
        if (fresh) {
            save();
        }
        // Description lines are joined with newlines; an empty list gives "". The icon is trimmed,
        // so a blank value becomes "".
        return new Look(title, String.join("\n", lines), icon.trim(), order, hidden);
    }

    private static String capitalize(String id) {
        // An empty id is returned as is, because substring(0, 1) would fail on it. Locale.ROOT
        // keeps the uppercasing of the first letter the same on every server locale.
        return id.isEmpty() ? id : id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1);
    }
}
