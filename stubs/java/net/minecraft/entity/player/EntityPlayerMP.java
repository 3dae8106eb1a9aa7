// Stand-in for Minecraft's EntityPlayerMP: a player on the server; chat goes to its client (the host's
// player) or, for the players the console adds, into the list the console's `chat NAME` prints.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.StatisticsFile;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;
import standin.Net;

public class EntityPlayerMP extends EntityPlayer {
    public final MinecraftServer field_71133_b;
    public NetHandlerPlayServer field_71135_a;
    /** Host: chat lines of a player without a client, for the console. */
    public final List<String> heard = new ArrayList<String>();

    public EntityPlayerMP(MinecraftServer server, WorldServer world, GameProfile profile) {
        super(world, profile);
        field_71133_b = server;
    }

    public void func_145747_a(IChatComponent message) { Net.chat(this, message); }

    public boolean func_70003_b(int level, String command) {
        if ("tell".equals(command) || "help".equals(command) || "me".equals(command)) return true;
        // Ops pass any level up to 4 here; Minecraft's compares the level with the server's op
        // permission level.
        return field_71133_b.func_71203_ab().func_152596_g(func_146103_bH()) && level <= 4;
    }

    public StatisticsFile func_147099_x() { return field_71133_b.func_71203_ab().func_152602_a(this); }
}
