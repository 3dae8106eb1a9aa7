// Stand-in for Minecraft's NetHandlerPlayServer: a player's connection on the server; chat lines and
// commands typed by the player arrive here.
package net.minecraft.network;

import java.util.function.BiPredicate;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;

public class NetHandlerPlayServer {
    /** Host: the Bukkit side's PlayerCommandPreprocessEvent; true when a plugin cancelled the command. */
    public static BiPredicate<EntityPlayerMP, String> preprocess;
    public final MinecraftServer field_147367_d;
    public EntityPlayerMP field_147369_b;

    public NetHandlerPlayServer(MinecraftServer server, EntityPlayerMP player) {
        field_147367_d = server;
        field_147369_b = player;
        player.field_71135_a = this;
    }

    public void func_147354_a(C01PacketChatMessage packet) {
        String line = packet.func_149439_c().trim();
        if (line.startsWith("/")) {
            if (preprocess != null && preprocess.test(field_147369_b, line)) return;
            field_147367_d.func_71187_D().func_71556_a(field_147369_b, line);
            return;
        }
        ChatComponentTranslation said = new ChatComponentTranslation("chat.type.text", field_147369_b.func_70005_c_(), line);
        for (Object p : field_147367_d.func_71203_ab().field_72404_b) ((EntityPlayerMP) p).func_145747_a(said);
    }
}
