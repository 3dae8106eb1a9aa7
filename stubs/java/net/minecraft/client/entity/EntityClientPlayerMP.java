// Stand-in for Minecraft's EntityClientPlayerMP: the host's player on the client; chat lines it sends
// travel to the server.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.stats.StatFileWriter;
import net.minecraft.util.IChatComponent;
import standin.Net;

public class EntityClientPlayerMP extends AbstractClientPlayer {
    private final StatFileWriter stats = new StatFileWriter();

    public EntityClientPlayerMP(Minecraft mc, WorldClient world, GameProfile profile) { super(world, profile); }

    public void func_71165_d(String message) { Net.chatToServer(message); }

    public void func_145747_a(IChatComponent message) { Minecraft.func_71410_x().field_71456_v.print(message); }

    public boolean func_70003_b(int level, String command) { return level <= 0; }

    public StatFileWriter func_146107_m() { return stats; }
}
