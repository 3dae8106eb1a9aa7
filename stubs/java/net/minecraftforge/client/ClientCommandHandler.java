// Stand-in for Forge's ClientCommandHandler: commands run on the client when typed in chat.
package net.minecraftforge.client;

import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandSender;

public class ClientCommandHandler extends CommandHandler {
    public static final ClientCommandHandler instance = new ClientCommandHandler();

    /** As Forge's: a line that names no client command returns 0 without a word, for the caller to send on. */
    protected int unknown(ICommandSender sender, String name, String[] args) {
        return 0;
    }
}
