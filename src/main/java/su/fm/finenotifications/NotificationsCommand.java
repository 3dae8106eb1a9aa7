/*
 * Implements a permission-level-2 server command. Its subcommands broadcast a notice or send it to
 * one player, delegate yes/no requests to AskCommand, show sample notices to the sender, and
 * reload the config. send and to both go through notice(), which takes the kind from one argument
 * and lets Notice.parse read time, metadata and text from the rest. Errors surface as
 * WrongUsageException, most of them with the full usage string. The suggestion method offers
 * subcommands, online player names, kind letters and metadata keys depending on the argument
 * position.
 */
package su.fm.finenotifications;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.PlayerNotFoundException;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

public final class NotificationsCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "lpn";
    }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("notify");
    }

    @Override
    public int func_82362_a() {
        return 2; // требуемый уровень прав
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/lpn send <тип> [сек] [title=..] [icon=mod:id:meta|file:x.png] <текст> | /lpn to <игрок> <тип> [сек] [title=..] [icon=..] <текст> | /lpn ask <игрок> [title=..] [time=..] [yes=\"команда\"] [no=\"команда\"] <текст> | /lpn test | /lpn reload";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length == 0) throw new WrongUsageException(func_71518_a(sender));
        // Lowercases with the default locale, unlike Notice, which uses Locale.ROOT.
        switch (args[0].toLowerCase()) {
            case "reload":
                FineNotifications.config.load();
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN
                        + "FineNotifications: конфиг перечитан, объявлений "
                        + FineNotifications.config.announcements.size()));
                return;
            case "send":
                if (args.length < 3) throw new WrongUsageException(func_71518_a(sender));
                FineNotifications.sendToAll(notice(sender, args, 1));
                return;
            case "to": {
                // Needs a player, a kind and at least one more word. A null target is reported as
                // PlayerNotFoundException.
                if (args.length < 4) throw new WrongUsageException(func_71518_a(sender));
                EntityPlayerMP target = func_82359_c(sender, args[1]);
                if (target == null) throw new PlayerNotFoundException();
                FineNotifications.sendTo(target, notice(sender, args, 2));
                return;
            }
            case "ask":
                AskCommand.run(sender, args);
                return;
            case "test":
                // The sender, resolved by func_71521_c, gets five samples, one for each kind, with
                // the SALE one carrying an item icon. The \\n in the source is a literal backslash
                // and n, which noticeUsage describes as a line break.
                EntityPlayerMP self = func_71521_c(sender);
                FineNotifications.sendTo(self, new Notice(Notice.Kind.SERVER, 12,
                        "Добро пожаловать на &bBrightCraft&r! Так выглядят уведомления сервера.\\nСайт: https://brightcraft.example"));
                FineNotifications.sendTo(self, new Notice(Notice.Kind.INFO, 10,
                        "Информация: длинный текст переносится по словам, а наведение курсора при открытом чате держит уведомление."));
                FineNotifications.sendTo(self, new Notice(Notice.Kind.SALE, 9, null, "minecraft:diamond:0",
                        "&6Скидка 30%&r на донат-кейсы до воскресенья"));
                FineNotifications.sendTo(self, new Notice(Notice.Kind.WARNING, 8,
                        "Рестарт сервера через &c5 минут"));
                FineNotifications.sendTo(self, new Notice(Notice.Kind.SUCCESS, 7, "Награда получена"));
                return;
            default:
                throw new WrongUsageException(func_71518_a(sender));
        }
    }

    /**
     * from is the index of the kind argument: 1 for send and 2 for to. An unknown kind becomes
     * INFO and is still not used as text. The remaining arguments are rejoined with single spaces,
     * which lets a quoted title that was split into arguments be read whole by parse. For example,
     * to <player> W 30 hello gives WARNING and the rest "30 hello".
     */
    private static Notice notice(ICommandSender sender, String[] args, int from) {
        Notice.Kind kind = Notice.Kind.of(args[from]);
        // время, метаданные и текст разбирает Notice.parse
        Notice notice = Notice.parse(kind, null, String.join(" ", Arrays.copyOfRange(args, from + 1, args.length)));
        if (notice == null) throw new WrongUsageException("Нет текста. " + noticeUsage());
        // An unrecognized icon only produces a warning to the sender. The notice is still returned
        // and sent.
        if (notice.icon != null && !IconFiles.known(notice.icon))
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW
                    + "Нет предмета или файла " + notice.icon + ": у игрока будет значок типа. Формат icon=mod:id:meta (icon=minecraft:diamond:0) или icon=file:имя.png из папки иконок, несколько через |"));
        return notice;
    }

    private static String noticeUsage() {
        return "/lpn to <игрок> <тип> [сек] [title=Заголовок | title=\"С пробелами\"] [icon=mod:id:meta] <текст>, \\n — перенос строки";
    }

    @Override
    public List<String> func_71516_a(ICommandSender sender, String[] args) {
        // The first argument is completed from the subcommands.
        if (args.length == 1) return func_71530_a(args, new String[]{"send", "to", "ask", "test", "reload"});
        // The second argument of to and ask is completed from the online player names.
        if (args.length == 2 && (args[0].equalsIgnoreCase("to") || args[0].equalsIgnoreCase("ask"))) return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        // These letters match Kind's letters, one for each kind.
        if ((args.length == 2 && args[0].equalsIgnoreCase("send")) || (args.length == 3 && args[0].equalsIgnoreCase("to")))
            return func_71530_a(args, new String[]{"W", "I", "B", "S", "G"});
        // ask offers its own extra keys from the third argument on.
        if (args.length >= 3 && args[0].equalsIgnoreCase("ask"))
            return func_71530_a(args, new String[]{"title=", "icon=", "time=", "as=player", "as=console", "labels=", "yes=", "no="});
        if ((args.length >= 3 && args[0].equalsIgnoreCase("send")) || (args.length >= 4 && args[0].equalsIgnoreCase("to")))
            return func_71530_a(args, new String[]{"title=", "icon=", "time="});
        // Null when none of the positions above apply.
        return null;
    }
}
