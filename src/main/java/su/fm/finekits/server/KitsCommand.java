/*
 * Handles the /finekits command: "reload" and "status" (case-insensitive) call the matching
 * KitsServer method and send each returned line to the sender as chat text.
 */
package su.fm.finekits.server;

import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.util.ChatComponentText;

final class KitsCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "finekits";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/finekits reload | status";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // With no arguments, sub is empty, so the call ends in the usage error.
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        if ("reload".equals(sub)) {
            for (String line : KitsServer.reload()) sender.func_145747_a(new ChatComponentText(line));
        } else if ("status".equals(sub)) {
            for (String line : KitsServer.status()) sender.func_145747_a(new ChatComponentText(line));
        } else {
            // Any unknown word ends here too, and the sender sees the usage string.
            throw new WrongUsageException(func_71518_a(sender));
        }
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        // Completes only the first argument; later positions get null.
        return args.length == 1 ? func_71530_a(args, new String[] {"reload", "status"}) : null;
    }
}
