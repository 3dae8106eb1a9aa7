package su.fm.finenotifications;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.command.ICommandSender;
import net.minecraft.command.PlayerNotFoundException;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * {@code /lpn ask} — sends a player a request card with "yes" and "no" buttons;
 * when the player clicks one, the server runs the command linked to it.
 * <p>
 * {@code as} says who runs the linked command: {@code sender} (the one who ran
 * {@code /lpn ask} — by default; from the console it runs as the console),
 * {@code player} (the asked player) or {@code console} (the server console, only
 * allowed when asked from the console).
 */
final class AskCommand {

    /** The text field of the chat packet, found once by its type. */
    private static Field chatText;

    private AskCommand() {
    }

    static String usage() {
        return "/lpn ask <игрок> [title=..] [icon=mod:id:meta] [time=сек]"
                + " [as=sender|player|console] [labels=\"Да|Нет\"] [yes=\"команда\"] [no=\"команда\"] <текст>";
    }

    static void run(ICommandSender sender, String[] args) {
        // args[0] is the subcommand and args[1] the player, so at least one more word is needed
        // for the text.
        if (args.length < 3) throw new WrongUsageException(usage());
        EntityPlayerMP target = RequestServer.online(args[1]);
        if (target == null) throw new PlayerNotFoundException();

        Map<String, String> options = new HashMap<>();
        // The words are joined again so that a quoted value may span several words.
        String text = parse(String.join(" ", Arrays.copyOfRange(args, 2, args.length)), options);
        if (text.isEmpty()) throw new WrongUsageException("Нет текста. " + usage());

        // Any sender that is not a player counts as the console, including command blocks.
        boolean console = !(sender instanceof EntityPlayerMP);
        String as = options.getOrDefault("as", "sender").toLowerCase(Locale.ROOT);
        if (!as.equals("sender") && !as.equals("player") && !as.equals("console")) {
            throw new WrongUsageException("as= — sender, player или console. " + usage());
        }
        if (as.equals("console") && !console) {
            throw new WrongUsageException("as=console — только из консоли.");
        }

        int seconds = 0;
        // When both are given, time= wins over timeout=.
        String time = options.containsKey("time") ? options.get("time") : options.get("timeout");
        if (time != null) {
            try {
                seconds = Integer.parseInt(time.trim());
            } catch (NumberFormatException e) {
                throw new WrongUsageException("time= — число секунд.");
            }
        }

        Map<String, String> card = new LinkedHashMap<>();
        if (options.containsKey("icon")) card.put("icon", options.get("icon"));
        String labels = options.get("labels");
        if (labels != null) {
            // With a limit of 2, everything after the first bar is the "no" label: "Да|Нет" gives
            // yes "Да" and no "Нет". An empty half is left out of the card.
            String[] two = labels.split("\\|", 2);
            if (!two[0].trim().isEmpty()) card.put("yes", two[0].trim());
            if (two.length > 1 && !two[1].trim().isEmpty()) card.put("no", two[1].trim());
        }
        // Tag: who asked.
        card.put("tag", "lpn ask by " + sender.func_70005_c_());

        String who = target.func_70005_c_();
        // This is null from the console, which makes as=sender run the command as the console.
        UUID senderId = sender instanceof EntityPlayerMP ? ((EntityPlayerMP) sender).func_110124_au() : null;
        Runnable yes = action(options.get("yes"), as, who, target.func_110124_au(), senderId);
        Runnable no = action(options.get("no"), as, who, target.func_110124_au(), senderId);

        // This is checked before ask() so that nothing is queued for a client that cannot answer.
        if (!RequestServer.supports(target)) {
            // The client cannot show requests — send nothing and tell the sender.
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW + who
                    + " не видит запросов: у него нет FineNotifications 1.2 (или новее) на клиенте. Ничего не отправлено."));
            return;
        }
        int id = RequestServer.ask(target, options.get("title"), text, seconds, yes, no, null, card);

        // An id of 0 means the request was refused because too many are already pending.
        if (id == 0) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW
                    + "Запрос не отправлен: у " + who + " уже ждёт слишком много запросов."));
        } else {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN
                    + "Запрос #" + id + " отправлен игроку " + who + "."));
        }
    }

    /**
     * Reads leading {@code key=value} options (a value may be in quotes), the
     * first token that is not an option starts the text.
     */
    static String parse(String rest, Map<String, String> options) {
        // Keys match case-insensitively, and a repeated key keeps its last value. For example,
        // title="Hi there" yes=/spawn Go gives title "Hi there", yes "/spawn" and text "Go".
        String s = rest == null ? "" : rest.trim();
        int pos = 0;
        while (pos < s.length()) {
            while (pos < s.length() && s.charAt(pos) == ' ') pos++;
            int end = s.indexOf(' ', pos);
            if (end < 0) end = s.length();
            String word = s.substring(pos, end);
            int eq = word.indexOf('=');
            // With eq > 0, a word that starts with '=' or has no '=' begins the text.
            String key = eq > 0 ? word.substring(0, eq).toLowerCase(Locale.ROOT) : "";
            if (!key.matches("title|icon|time|timeout|as|labels|yes|no")) break;

            int valueAt = pos + eq + 1;
            String value;
            if (valueAt < s.length() && s.charAt(valueAt) == '"') {
                int close = s.indexOf('"', valueAt + 1);
                // An unclosed quote takes the value to the end of the line.
                if (close < 0) close = s.length();
                value = s.substring(valueAt + 1, close);
                end = Math.min(s.length(), close + 1);
            } else {
                value = s.substring(valueAt, end);
            }
            options.put(key, value);
            pos = end;
        }
        // The result is empty when every word was an option.
        return pos < s.length() ? s.substring(pos).trim() : "";
    }

    /**
     * Returns null when there is no command. {player} is replaced with the asked player's name
     * when the card is built, not when it is clicked.
     */
    private static Runnable action(String command, String as, String target, UUID targetId, UUID senderId) {
        if (command == null || command.trim().isEmpty()) return null;
        String line = command.trim().replace("{player}", target);
        return () -> {
            MinecraftServer server = MinecraftServer.func_71276_C();
            // The console takes the line without a leading slash, while a chat line needs one to
            // be read as a command.
            if (as.equals("console") || (as.equals("sender") && senderId == null)) {
                server.func_71187_D().func_71556_a(server,
                        line.startsWith("/") ? line.substring(1) : line);
                return;
            }
            // The linked command runs as if the player typed it; the player must be online.
            UUID who = as.equals("player") ? targetId : senderId;
            EntityPlayerMP found = null;
            for (Object entry : server.func_71203_ab().field_72404_b) {
                if (((EntityPlayerMP) entry).func_110124_au().equals(who)) {
                    found = (EntityPlayerMP) entry;
                }
            }
            if (found == null) {
                FineNotifications.LOG.info("FineNotifications: not run, the player is offline: " + line);
                return;
            }
            asTyped(found, line.startsWith("/") ? line : "/" + line);
        };
    }

    /**
     * Runs the line as if the player typed it in chat: a chat packet is built and
     * handed to the player's network handler. The text is set on the packet's
     * field directly; if that fails, the packet's constructor is used instead.
     */
    static void asTyped(EntityPlayerMP player, String line) {
        C01PacketChatMessage packet = new C01PacketChatMessage();
        try {
            // The field is found once and cached. If several non-static String fields exist, the
            // last one found is used.
            if (chatText == null) {
                for (Field field : C01PacketChatMessage.class.getDeclaredFields()) {
                    if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        chatText = field;
                    }
                }
            }
            chatText.set(packet, line);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The constructor is used when the field cannot be found or set. A null chatText
            // throws NullPointerException, which is caught here.
            packet = new C01PacketChatMessage(line);
        }
        // The line goes through the player's own chat handling, so the command runs with that
        // player's permissions.
        player.field_71135_a.func_147354_a(packet);
    }
}
