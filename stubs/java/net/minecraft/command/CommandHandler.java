// Stand-in for Minecraft's CommandHandler: the command map and the run of a typed command line, with its
// permission check, Forge's CommandEvent and the usage and error answers.
package net.minecraft.command;

import java.util.HashMap;
import java.util.Map;
import java.util.Arrays;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import org.apache.logging.log4j.LogManager;

public class CommandHandler {
    private final Map<String, ICommand> commands = new HashMap<String, ICommand>();

    public ICommand func_71560_a(ICommand command) {
        commands.put(command.func_71517_b(), command);
        if (command.func_71514_a() != null)
            for (Object alias : command.func_71514_a())
                if (!commands.containsKey(alias)) commands.put((String) alias, command);
        return command;
    }

    public Map func_71555_a() { return commands; }

    /** The command a line names, or null. */
    public ICommand find(String line) {
        String s = line.trim();
        if (s.startsWith("/")) s = s.substring(1);
        return commands.get(s.split(" ", -1)[0]);
    }

    public int func_71556_a(ICommandSender sender, String line) {
        String s = line.trim();
        if (s.startsWith("/")) s = s.substring(1);
        String[] parts = s.split(" ", -1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        ICommand command = commands.get(parts[0]);
        if (command == null) return unknown(sender, parts[0], args);
        if (!command.func_71519_b(sender)) {
            tell(sender, new ChatComponentTranslation("commands.generic.permission"));
            return 0;
        }
        CommandEvent event = new CommandEvent(command, sender, args);
        if (MinecraftForge.EVENT_BUS.post(event)) return 0;
        // Player selectors in the arguments are not expanded here, while Minecraft's runs the
        // command once for each matched player.
        try {
            command.func_71515_b(sender, event.parameters);
            return 1;
        } catch (WrongUsageException e) {
            tell(sender, new ChatComponentTranslation("commands.generic.usage",
                    new ChatComponentTranslation(e.getMessage(), e.func_74844_a())));
        } catch (CommandException e) {
            tell(sender, new ChatComponentTranslation(e.getMessage(), e.func_74844_a()));
        } catch (RuntimeException e) {
            tell(sender, new ChatComponentTranslation("commands.generic.exception"));
            LogManager.getLogger("Minecraft").error("Couldn't process command: '" + s + "'", e);
        }
        return 0;
    }

    /** A line that names no command here. */
    protected int unknown(ICommandSender sender, String name, String[] args) {
        tell(sender, new ChatComponentTranslation("commands.generic.notFound"));
        return 0;
    }

    protected static void tell(ICommandSender sender, IChatComponent message) {
        message.func_150256_b().func_150238_a(EnumChatFormatting.RED);
        sender.func_145747_a(message);
    }
}
