// Stand-in for Minecraft's /say (CommandBroadcast): "[Name] text" to every player and the console.
package net.minecraft.command.server;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

public class CommandBroadcast extends CommandBase {
    public String func_71517_b() { return "say"; }

    public int func_82362_a() { return 1; }

    public String func_71518_a(ICommandSender sender) { return "commands.say.usage"; }

    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length == 0 || args[0].isEmpty()) throw new WrongUsageException("commands.say.usage");
        // Joins the words as typed; Minecraft's expands player selectors and sends them in the
        // chat.type.announcement translation.
        String line = "[" + sender.func_70005_c_() + "] " + String.join(" ", args);
        MinecraftServer server = MinecraftServer.func_71276_C();
        for (Object p : server.func_71203_ab().field_72404_b) ((EntityPlayerMP) p).func_145747_a(new ChatComponentText(line));
        server.func_145747_a(new ChatComponentText(line));
    }
}
