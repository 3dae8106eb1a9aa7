// Stand-in for Minecraft's NetHandlerPlayServer: a player's connection on the server; chat lines and
// commands typed by the player arrive here.
package net.minecraft.network;

import java.util.function.BiPredicate;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;
import standin.Net;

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

    /** setPlayerLocation: moves the player on the server and, like the game's position packet, on his client. */
    public void func_147364_a(final double x, final double y, final double z, final float yaw, final float pitch) {
        EntityPlayerMP p = field_147369_b;
        p.field_70165_t = p.field_70169_q = p.field_70142_S = x;
        p.field_70163_u = p.field_70167_r = p.field_70137_T = y;
        p.field_70161_v = p.field_70166_s = p.field_70136_U = z;
        p.field_70177_z = yaw;
        p.field_70125_A = pitch;
        if (p != Net.linked) return;
        final Minecraft mc = Minecraft.func_71410_x();
        mc.func_152344_a(() -> {
            if (mc.field_71439_g == null) return;
            mc.field_71439_g.field_70165_t = x;
            mc.field_71439_g.field_70163_u = y;
            mc.field_71439_g.field_70161_v = z;
            mc.field_71439_g.field_70177_z = yaw;
            mc.field_71439_g.field_70125_A = pitch;
        });
    }

    public void func_147354_a(C01PacketChatMessage packet) {
        // Only the ends are trimmed. The game's handler also collapses inner runs of spaces, kicks
        // for illegal characters and counts chat spam.
        String line = packet.func_149439_c().trim();
        if (line.startsWith("/")) {
            if (preprocess != null && preprocess.test(field_147369_b, line)) return;
            field_147367_d.func_71187_D().func_71556_a(field_147369_b, line);
            return;
        }
        ChatComponentTranslation said = new ChatComponentTranslation("chat.type.text", field_147369_b.func_70005_c_(), line);
        // The line goes to the online players only. The game broadcasts through the player list,
        // which also logs the line to the server console.
        for (Object p : field_147367_d.func_71203_ab().field_72404_b) ((EntityPlayerMP) p).func_145747_a(said);
    }
}
