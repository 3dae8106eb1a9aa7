package su.fm.finekits.server;

import cpw.mods.fml.common.registry.GameData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.IChatComponent;

import su.fm.finekits.FineKits;
import su.fm.finelib.Png;

/**
 * Напоминание после входа: спустя {@code noticeDelaySeconds} проверяет, какие наборы игрок
 * может забрать, и шлёт уведомление через /lpn FineNotifications, а без него — в чат.
 * Повторно одного игрока не зовём раньше, чем через {@code noticeRepeatMinutes}.
 */
final class JoinNotice {

    /** Ник → мс, когда пора проверить. */
    private static final Map<String, Long> due = new HashMap<>();

    /** Ник → мс, когда напоминали в прошлый раз. */
    private static final Map<String, Long> sent = new HashMap<>();

    private JoinNotice() {}

    /** Откладывает проверку вошедшего игрока на noticeDelaySeconds. */
    static void joined(EntityPlayerMP player) {
        KitsConfig config = KitsServer.config();
        // The config is refreshed before noticeOn and the delay are read, so a join sees the
        // current values.
        config.refresh();
        if (!config.noticeOn) return;
        // Multiplying by 1000L works in long, so a large delay in seconds cannot overflow int.
        // Joining again replaces the pending time.
        due.put(key(player.func_70005_c_()), System.currentTimeMillis() + config.noticeDelaySeconds * 1000L);
    }

    /** Вышел — отложенная проверка больше не нужна. */
    static void left(String name) {
        // Only the pending check is dropped; sent stays, so the repeat window still holds after a
        // relog.
        due.remove(key(name));
    }

    /** Сбрасывает все отложенные проверки. */
    static void clear() {
        // The repeat history in sent is left as it is.
        due.clear();
    }

    /** Каждый такт: проверяет тех, чей срок подошёл. */
    static void tick() {
        if (due.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = due.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getValue() > now) continue;
            // The entry is removed before checking, so each join gives at most one check. A player
            // who is offline or fails is not retried every tick.
            it.remove();
            EntityPlayerMP player = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(entry.getKey());
            if (player == null || !KitsServer.online(player)) continue;
            /* Ошибка одного напоминания не должна мешать остальным. */
            try { check(player, now); } catch (RuntimeException e) {
                FineKits.LOG.warn("FineKits: the notice for " + player.func_70005_c_() + " failed", e);
            }
        }
    }

    private static void check(EntityPlayerMP player, long now) {
        KitStore store = KitsServer.store();
        KitsConfig config = KitsServer.config();
        if (store == null || !config.noticeOn) return;
        String name = player.func_70005_c_();

        Long last = sent.get(key(name));
        // A noticeRepeatMinutes of 0 or less turns the limit off. Example: 30 minutes is 1,800,000
        // ms.
        if (last != null && config.noticeRepeatMinutes > 0 && now - last < config.noticeRepeatMinutes * 60000L) return;

        /* Доступные игроку наборы, чей кулдаун уже прошёл. */
        List<KitsServer.Shown> ready = new ArrayList<>();
        for (KitsServer.Shown s : KitsServer.shown(player)) {
            if (!s.access) continue;
            // A kit never taken has lastTaken 0, so its remaining time is 0 and it counts as
            // ready.
            if (KitStore.remaining(s.kit, store.lastTaken(s.kit.id, name), now) == 0L)
                ready.add(s);
        }
        if (ready.isEmpty()) return;

        // Stamped before sending, so a /lpn that does not run, or a notice skipped because chat is
        // off, still starts the repeat window.
        sent.put(key(name), now);
        // For /lpn the separator is a literal backslash-n written into the command text.
        String text = text(config, ready, "\\n");
        if (Commands.notificationsReady()) {
            /* Заголовок с пробелами берём в кавычки, иначе команда разберёт его как несколько слов. */
            StringBuilder line = new StringBuilder("lpn to ").append(name)
                    .append(' ').append(config.noticeType.isEmpty() ? "S" : config.noticeType);
            if (!config.noticeTitle.isEmpty())
                line.append(" title=").append(config.noticeTitle.contains(" ")
                        ? '"' + config.noticeTitle + '"' : config.noticeTitle);
            String icon = icon(config.noticeIcon, ready.get(0));
            if (!icon.isEmpty()) line.append(" icon=").append(icon);
            line.append(' ').append(text);
            int ran = Commands.console(line.toString());
            FineKits.LOG.info("FineKits: notice to " + name + ": " + ready.size()
                    + " kit(s) to take" + (ran == 0 ? ", /lpn did not run" : ""));
        } else if (config.noticeChat) {
            player.func_145747_a(chat(config.noticeTitle, text(config, ready, "&f, ")));
            FineKits.LOG.info("FineKits: notice to " + name
                    + " in the chat (no FineNotifications 1.1.0): " + ready.size() + " kit(s) to take");
        }
    }

    /**
     * Текст по шаблону noticeText: {kits} — не больше noticeMaxKits названий и хвост «и ещё N»,
     * {count} — число наборов. Разделитель свой для /lpn и для чата.
     */
    private static String text(KitsConfig config, List<KitsServer.Shown> ready, String between) {
        StringBuilder list = new StringBuilder();
        // Example: 5 kits ready with noticeMaxKits 3 gives three titles followed by "и ещё 2".
        int shown = Math.min(ready.size(), config.noticeMaxKits);
        for (int i = 0; i < shown; i++)
            list.append(i == 0 ? "" : between).append("&a").append(oneLine(ready.get(i).look.title));
        if (ready.size() > shown)
            list.append(between).append("&7и ещё ").append(ready.size() - shown);
        // Every {kits} and {count} in the template is replaced.
        return config.noticeText.replace("{kits}", list).replace("{count}", String.valueOf(ready.size()));
    }

    /**
     * Иконка для /lpn: варианты через |. По умолчанию — иконка первого набора, иначе noticeIcon;
     * "none" — без иконки. file: берутся только с FineNotifications 1.3 и при допустимом имени,
     * id без меты дополняются ":0", предмет набора добавляется запасным вариантом.
     * Старые версии получают лишь первый вариант.
     */
    private static String icon(String set, KitsServer.Shown first) {
        if ("none".equalsIgnoreCase(set)) return "";
        String item = firstItem(first);
        // An empty noticeIcon means the first ready kit's own icon is used.
        String icon = set.isEmpty() ? first.look.icon : set;
        boolean files = Commands.notificationsAtLeast(1, 3);
        List<String> out = new ArrayList<>();
        for (String alt : icon.split("\\|")) {
            String a = alt.trim();
            if (a.isEmpty() || a.contains(" ")) continue; // с пробелом аргумент команды разорвётся
            if (a.startsWith("file:")) {
                if (files && Png.fileName(a) != null) out.add(a);
                continue;
            }
            // Zero or one colon means there is no meta. "minecraft:stone" becomes
            // "minecraft:stone:0" and "stone" becomes "stone:0"; "minecraft:wool:14" stays as it
            // is.
            out.add(a.indexOf(':') == a.lastIndexOf(':') ? a + ":0" : a);
        }
        // The kit's item is added only when the list is empty or ends with a file: option, so the
        // last option is an item id whenever one is known.
        if (!item.isEmpty() && !out.contains(item)
                && (out.isEmpty() || out.get(out.size() - 1).startsWith("file:")))
            out.add(item);
        // Before 1.3 only one option is sent. An empty list gives "", so no icon= is added.
        if (!files && out.size() > 1) return out.get(0);
        return String.join("|", out);
    }

    /** Первый предмет набора в виде id:мета; пусто, если его нет или id не годится. */
    private static String firstItem(KitsServer.Shown kit) {
        if (kit.kit.items.func_74745_c() == 0) return "";
        NBTTagCompound tag = kit.kit.items.func_150305_b(0);
        ItemStack stack = ItemStack.func_77949_a(tag);
        if (stack == null || stack.func_77973_b() == null) return "";
        String id = GameData.getItemRegistry().func_148750_c(stack.func_77973_b());
        // An id containing a space would split the /lpn argument, so it is dropped.
        return id == null || id.contains(" ") ? "" : id + ":" + stack.func_77960_j();
    }

    /** То же напоминание в чат; клик открывает /kitmenu. */
    private static IChatComponent chat(String title, String text) {
        /* Переводы строк превращаем в разделители, & — в коды цвета. */
        String body = text.replace(":\\n", ": ").replace("\\n", ". ").replace('&', '\u00a7');
        IChatComponent line = new ChatComponentText("\u00a76"
                + (title.isEmpty() ? "Наборы" : title) + ": \u00a7r" + body);
        line.func_150255_a(new ChatStyle()
                .func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/kitmenu"))
                .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ChatComponentText("Открыть меню наборов"))));
        return line;
    }

    /** Название набора одной строкой. */
    private static String oneLine(String text) {
        // Both the literal backslash-n form and a real newline are flattened.
        return text.replace("\\n", " ").replace('\n', ' ');
    }

    /** Ключ по нику без учёта регистра. */
    private static String key(String name) {
        // Locale.ROOT keeps the key independent of the server locale, for example Turkish dotless
        // i.
        return name.toLowerCase(Locale.ROOT);
    }
}
