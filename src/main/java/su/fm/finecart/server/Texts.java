/*
 * Holds every user-facing message as a key-to-template map and serves finished strings from it.
 * The static block fills DEFAULTS in insertion order. Each instance copies those defaults and then
 * the configured entries into its own map, turning '&' colour codes and literal \n escapes into
 * real ones on the way. get returns the stored text or, when the key is missing, the key itself.
 * format and subtype pass the template to String.format and return the raw template if formatting
 * throws. interval breaks a number of seconds into days, hours, minutes and seconds and renders
 * them through the misc.timeinterval template.
 */
package su.fm.finecart.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** All user-facing strings; configured values override the defaults. */
public final class Texts {

    /** Every key the plugin knows, with its Russian default. */
    static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    /**
     * Because DEFAULTS is a LinkedHashMap, keys keep the order they are registered in. Registering
     * a key a second time replaces its value but keeps its first position.
     */
    private static void d(String key, String value) {
        DEFAULTS.put(key, value);
    }

    static {
        // ---- default descriptions for offers of the matching subtype ------
        d("perm-group.default", "§6Группа %s");
        d("perm.default", "§6Привилегия %s");
        // Per-subtype keys are built by subtype as key + "." + param. A parameter without its own
        // key uses the .default entry, whose %s is filled with that parameter.
        d("perm-group.vip", "§6Вип");
        d("perm-group.premium", "§6Премиум");
        d("perm-group.newbie", "§6Защита новичка");
        d("perm.cartr.useradv.load", "§6Возможность загружать вещи в корзину");

        // ---- /cart -------------------------------------------------------
        d("cart.not-a-player", "Только игроки могут выполнять эту команду");
        d("cart.n-items.default", "§a=== У Вас %d вещей в корзине ===");
        // Read through subtype("cart.n-items", count), a count that has its own key, such as 21,
        // gets that fixed text. Any other count, such as 5, falls back to cart.n-items.default,
        // whose %d is filled with 5.
        d("cart.n-items.0", "§4Ваша корзина пуста");
        // Russian plural forms
        d("cart.n-items.1", "§a=== У Вас 1 вещь в корзине ===");
        d("cart.n-items.2", "§a=== У Вас 2 вещи в корзине ===");
        d("cart.n-items.3", "§a=== У Вас 3 вещи в корзине ===");
        d("cart.n-items.4", "§a=== У Вас 4 вещи в корзине ===");
        d("cart.n-items.21", "§a=== У Вас 21 вещь в корзине ===");
        d("cart.n-items.22", "§a=== У Вас 22 вещи в корзине ===");
        d("cart.n-items.23", "§a=== У Вас 23 вещи в корзине ===");
        d("cart.n-items.24", "§a=== У Вас 24 вещи в корзине ===");
        d("cart.item", "§a%d. %s x %d");
        d("cart.region-own", "Регион §9%s");
        d("cart.region-mem", "Членство в регионе §9%s");
        d("cart.money", "§6Монеты");
        d("cart.unknown", "Неизвестный предмет");
        d("cart.error", "§4Произошла ошибка. Обратитесь к администратору.");
        d("cart.no-perms", "§4У Вас нет прав на это");

        // ---- /cart put ----------------------------------------------------
        d("cart-put.put", "Вещь добавлена в корзину (id: %d)");
        d("cart-put.no-item", "§4Возьмите предмет в руку");

        // ---- /cart load ---------------------------------------------------
        d("cart-load.load", "Вещь добавлена в корзину (id: %d)");
        d("cart-load.no-item", "§4Возьмите предмет в руку");

        // ---- /cart get ----------------------------------------------------
        d("cart-get.no-money", "§4Передача денег не поддерживается");
        d("cart-get.already-in-perm-group", "§4У Вас уже есть %s");
        d("cart-get.already-has-perm", "§4У Вас уже есть %s");
        d("cart-get.no-wg-rg", "§4Нет такого региона §9%s");
        d("cart-get.no-such-id", "§4Покупки с таким номером нет");
        d("cart-get.get", "§aВы получили %s x %d");
        d("cart-get.get-rg-owner", "§aВы стали владельцем региона §9%s");
        d("cart-get.get-rg-member", "§aВы стали членом региона §9%s");
        d("cart-get.get-money", "§aВы стали богачем на §6%d монет");
        d("cart-get.get-permgroup", "§aВы получили §6%s§a");
        d("cart-get.get-perm", "§aВы получили §6%s§a");
        d("cart-get.get-nothing", "§4Вы ничего не получили");
        d("cart-get.not-number", "§4%s не является натуральным числом");
        d("cart-get.error", "§4Произошла ошибка. Обратитесь к администратору.");
        d("cart-get.try-later", "Подождите, пока завершится предыдущий запрос");

        // ---- misc ---------------------------------------------------------
        d("misc.world", "мир %s");
        d("misc.duration", "продолжительность: %s");
        // Expects exactly four integer arguments, in the order interval passes them: days, hours,
        // minutes, seconds.
        d("misc.timeinterval", "%dд %dч %dм %dс");
        d("misc.not-a-player", "§4Эту команду могут использовать только игроки");
        d("misc.not-a-number", "§4Введенное значение не является числом");

        // ---- extended help ------------------------------------------------
        d("cart.help",
                "§a/cart §7- список покупок в чате\\n"
                        + "§a/cart gui §7- окно корзины (или F4, вкладка «Корзина»)\\n"
                        + "§a/cart all §7- получить всё\\n"
                        + "§a/cart get <номер> [кол-во] §7- получить одну покупку");
        // The "\\n" in these strings is a backslash followed by n, not a line break. colours turns
        // it into a real newline when an instance is built, and configured values are converted
        // the same way.
        d("cart.help-admin",
                "§e/cart add <ник> <предмет> [кол-во] [NBT] §7- положить в корзину (и офлайн-игроку, и из консоли)\\n"
                        + "§e/cart add <ник> money <сумма> §7| §egroup <группа>[?lifetime=сек] §7| §eperm <право>"
                        + " §7| §ergown/rgmem <регион>\\n"
                        + "§e/cart add <ник> raw <тип> <item> <кол-во> [extra] §7- строка как есть\\n"
                        + "§e/cart put [ник] [кол-во] §7- копия предмета в руке,"
                        + " §e/cart load §7- предмет из руки в свою корзину\\n"
                        + "§e/cart status §7- база и журнал, §e/cart reload §7- перечитать config/finehub/finecart/finecart.cfg");

        // ---- window hints, availability, add/get details -------------------
        d("cart.list-cut", "§7...и ещё %d. Всё сразу - в окне: §f/cart gui§7 или F4");
        d("cart.gui-hint", "§7Окно корзины: §f/cart gui§7 или F4, вкладка «Корзина»");
        d("cart.no-window", "§7Окно корзины есть только в клиенте с модом FineCart, вот список:");
        d("cart.db-down", "§4Корзина сейчас недоступна (нет связи с базой). Попробуйте позже.");
        d("cart.off", "§4Корзина на этом сервере выключена.");
        d("cart.not-configured",
                "§4Корзина не настроена: нет базы в config/finehub/finecart/finecart.cfg.");
        d("cart-get.no-room", "§cНет места в инвентаре: освободите слоты и попробуйте снова");
        d("cart-get.part", "§eНе всё поместилось: выдано %d из %d, остальное ждёт в корзине");
        d("cart-get.changed", "§eКорзина изменилась, список обновлён - попробуйте ещё раз");
        d("cart-get.cannot", "§c%s не выдаётся: %s");
        d("cart-get.bad-item", "предмет не найден на сервере (%s)");
        d("cart-get.bad-nbt", "не разобраны NBT-данные");
        d("cart-get.bad-ench", "неизвестные чары %s");
        d("cart-get.no-wg", "нет WorldGuard");
        d("cart-get.no-perms-plugin", "нет PermissionsEx и Vault");
        d("cart-get.offline", "игрок вышел");
        d("cart-get.money-refused", "экономика отказала");
        d("cart-add.done", "§aДобавлено в корзину §f%s§a: %s x %d §7(номер %d)");
        d("cart-add.row", "§7  type=%s item=%s amount=%d extra=%s");
        d("cart-add.not-for-plugin",
                "§eСтарый плагин ShoppingCartReloaded эту строку не поймёт: %s");
        d("cart-add.bad-item", "§cПредмет не найден: %s (форматы: CustomBoxes_ItemLootBox, "
                + "CustomBoxes:ItemLootBox[:meta], 264[:meta], DIAMOND_SWORD)");
        d("cart-add.bad-nbt", "§cNBT не разобран: %s");
        d("cart-add.bad-amount", "§cКоличество должно быть числом от 1: %s");
        d("cart-add.bad-name", "§cНик: латиница, цифры и _ (до 32 знаков): %s");
        d("cart-add.usage", "§cФормат: /cart add <ник> <предмет|money|group|perm|rgown|rgmem|raw|hand> ...");
        d("cart.reloaded", "§aconfig/finehub/finecart/finecart.cfg перечитан: %s");
        d("money.name", "§6%s");

        // ---- hints pointing to the boxes section ---------------------------
        d("boxes.locked", "§e%s открывается в окне Награды, раздел Ларцы (клавиша N или F4)");
        d("boxes.button", "В Ларцы");
        d("boxes.hint", "открывается в Наградах, раздел Ларцы");

        // ---- daily limit ---------------------------------------------------
        d("limit.none", "§cДневной лимит исчерпан: из корзины можно брать до %s в сутки. "
                + "Снова можно после 00:00 МСК (через %s).");
        d("limit.cut", "§eДневной лимит %s: выдано %s из %s, остальное ждёт в корзине. "
                + "Снова можно после 00:00 МСК (через %s).");
        d("limit.left", "§7Сегодня из корзины можно взять ещё §6%s§7 из %s "
                + "(новые сутки - в 00:00 МСК).");
    }

    /**
     * Holds the effective strings for this instance, with colour codes and line breaks already
     * converted.
     */
    private final Map<String, String> values = new HashMap<>();

    /**
     * Defaults are copied first and configured entries second, so a configured key overrides its
     * default. Configured keys that have no default are added as well. A null configured value is
     * stored as "". The configured map itself must not be null.
     */
    Texts(Map<String, String> configured) {
        for (Map.Entry<String, String> e : DEFAULTS.entrySet()) {
            values.put(e.getKey(), colours(e.getValue()));
        }
        for (Map.Entry<String, String> e : configured.entrySet()) {
            values.put(e.getKey(), colours(e.getValue()));
        }
    }

    /** '&' colour codes and literal "\n" line breaks. */
    static String colours(String s) {
        // Only '&' followed by a valid code character (0-9, a-f, k-o or r, in either case) is
        // replaced. For example, "&aHi" becomes "§aHi", while "&z" stays as it is. Null input
        // yields "".
        return s == null ? "" : s.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1")
                .replace("\\n", "\n");
    }

    public String get(String key) {
        // Returning the key rather than null means a missing entry shows up in chat as its key
        // name and never causes a null string downstream.
        String v = values.get(key);
        return v != null ? v : key;
    }

    public String format(String key, Object... args) {
        // If a template and its arguments do not match, for example %d given a String or too few
        // arguments, String.format throws. In that case the raw template is returned so that a
        // message is still sent.
        try {
            return String.format(get(key), args);
        } catch (RuntimeException e) {
            return get(key);
        }
    }

    /** Per-subtype text: e.g. "perm-group.vip", falling back to ".default". */
    public String subtype(String key, Object param) {
        // The exact key is tried first, then the same key in lower case, so "perm-group.VIP" still
        // finds "perm-group.vip". A null param produces the suffix "null".
        String v = values.get(key + "." + param);
        if (v == null) v = values.get((key + "." + param).toLowerCase(Locale.ROOT));
        // get never returns null, so if .default is also missing, v becomes the key name, e.g.
        // "perm-group.default".
        if (v == null) v = get(key + ".default");
        try {
            // The param is the only argument. Templates with no specifier, such as "§6Вип", ignore
            // it and come back unchanged.
            return String.format(v, param);
        } catch (RuntimeException e) {
            return v;
        }
    }

    String interval(long seconds) {
        // Example: 90061 seconds gives d=1, h=1, m=1, s=1, which renders as "1д 1ч 1м 1с". The
        // minutes come from seconds % 3600 because whole hours have already been counted in h.
        long d = seconds / 86400;
        long h = (seconds % 86400) / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return format("misc.timeinterval", d, h, m, s);
    }
}
