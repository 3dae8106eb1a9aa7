/*
 * Handles the admin chat command "finehub". "reload" rereads the settings through ServerHub.load,
 * resends the tabs to greeted players who are online, and reports the tab count, the number of
 * players reached and each problem. "status" prints whether sending is on, how many greeted
 * players are online, and one line per tab. Any other argument throws the usage exception.
 */
package su.fm.finehub.server;

import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

import su.fm.finehub.net.TabSpec;

/** Admin command /finehub reload | status. */
final class HubCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "finehub";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/finehub reload | status";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // With no arguments, sub is "", which matches neither branch, so the usage exception is
        // thrown.
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        if ("reload".equals(sub)) {
            // Load runs before resend so players get the new snapshot. If reading throws, the
            // previous snapshot stays in place and is resent unchanged.
            List<String> problems = ServerHub.load();
            int n = ServerHub.resend();
            // The snapshot is null only if no read has ever succeeded; the tab count then shows 0.
            ServerConfig.Snapshot s = ServerHub.snapshot();
            say(sender, EnumChatFormatting.GREEN + "FineHub: вкладки перечитаны ("
                    + (s == null ? 0 : s.tabs.size()) + "), отправлены игрокам: " + n
                    + (s != null && !s.on ? EnumChatFormatting.YELLOW
                    + " (рассылка выключена: general.enabled=false)" : ""));
            for (String p : problems) {
                say(sender, EnumChatFormatting.YELLOW + p);
            }
        } else if ("status".equals(sub)) {
            ServerConfig.Snapshot s = ServerHub.snapshot();
            if (s == null) {
                say(sender, "FineHub: настройки не прочитаны");
                return;
            }
            say(sender, "FineHub: рассылка " + (s.on ? "включена" : "выключена")
                    + ", игроков с FineHub онлайн: " + ServerHub.greetedOnline()
                    + (s.hideUnlisted ? ", прочие вкладки скрыты" : ""));
            for (TabSpec t : s.tabs) {
                // Unset flags count as on, since only an explicit FALSE adds the marker. For
                // example, id "shop", enabled false, order 3 and title "Shop" print as "shop
                // (выкл) #3 Shop".
                say(sender, EnumChatFormatting.GRAY + t.id + EnumChatFormatting.RESET
                        + (Boolean.FALSE.equals(t.enabled) ? " (выкл)" : "")
                        + (t.order != null ? " #" + t.order : "")
                        + (t.title != null ? " " + t.title : "")
                        + (t.icon != null ? EnumChatFormatting.DARK_GRAY + " " + t.icon : "")
                        + (t.command != null ? EnumChatFormatting.DARK_GRAY + " " + t.command : ""));
            }
        } else {
            throw new WrongUsageException(func_71518_a(sender));
        }
    }

    @Override
    public List<String> func_71516_a(ICommandSender sender, String[] args) {
        // Completions are offered only for the first argument.
        return args.length == 1 ? func_71530_a(args, new String[]{"reload", "status"}) : null;
    }

    private static void say(ICommandSender sender, String text) {
        sender.func_145747_a(new ChatComponentText(text));
    }
}
