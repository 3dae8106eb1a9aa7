// Stand-in for Minecraft's ServerCommandManager: the server's commands; a line no Forge command takes goes
// to the Bukkit side's commands when the host runs one.
package net.minecraft.command;

import net.minecraft.command.server.CommandBroadcast;
import net.minecraft.command.server.CommandTeleport;

public class ServerCommandManager extends CommandHandler {
    /** Host: the Bukkit side's command map, tried after Forge's commands. */
    public interface Fallback {
        boolean run(ICommandSender sender, String name, String[] args);
    }

    public static Fallback fallback;

    /** The vanilla commands that the mods' jobs use. */
    public ServerCommandManager() {
        // Only these three are registered here; Minecraft's constructor registers its whole set of
        // vanilla commands.
        func_71560_a(new CommandBroadcast());
        func_71560_a(new CommandKill());
        func_71560_a(new CommandTeleport());
    }

    protected int unknown(ICommandSender sender, String name, String[] args) {
        if (fallback != null && fallback.run(sender, name, args)) return 1;
        return super.unknown(sender, name, args);
    }
}
