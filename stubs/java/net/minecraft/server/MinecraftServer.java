// Stand-in for Minecraft's MinecraftServer (a dedicated server): its worlds, players, commands, and the
// server tick that the host runs. As a command sender it is the console.
package net.minecraft.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;
import org.apache.logging.log4j.LogManager;

public class MinecraftServer implements ICommandSender {
    private static MinecraftServer instance;
    public final WorldServer[] field_71305_c;
    private final ServerConfigurationManager players;
    private final ServerCommandManager commands = new ServerCommandManager();
    /** Host: what the console was told, for the console's output. */
    public final List<String> consoleOut = new ArrayList<String>();

    public MinecraftServer(File gameDir) {
        instance = this;
        File world = new File(gameDir, "world");
        world.mkdirs();
        field_71305_c = new WorldServer[]{new WorldServer(world, 0), new WorldServer(new File(world, "DIM-1"), -1),
                new WorldServer(new File(world, "DIM1"), 1)};
        players = new ServerConfigurationManager(this, new File(gameDir, "ops.txt"));
    }

    public static MinecraftServer func_71276_C() { return instance; }

    /** Host: the server is gone. */
    public static void stopped() { instance = null; }

    public ServerConfigurationManager func_71203_ab() { return players; }

    public ServerCommandManager func_71187_D() { return commands; }

    /**
     * Fixed at true, as the game's dedicated server returns; its integrated server returns false
     * instead.
     */
    public boolean func_71262_S() { return true; }

    public WorldServer func_71218_a(int dimension) {
        for (WorldServer w : field_71305_c) if (w.field_73011_w.field_76574_g == dimension) return w;
        return field_71305_c[0];
    }

    public String[] func_71213_z() {
        List<String> names = new ArrayList<String>();
        for (Object p : players.field_72404_b) names.add(((EntityPlayerMP) p).func_70005_c_());
        return names.toArray(new String[0]);
    }

    public String func_70005_c_() { return "Server"; }

    public void func_145747_a(IChatComponent message) {
        String line = message.func_150260_c();
        LogManager.getLogger("Minecraft").info(line);
        synchronized (consoleOut) {
            consoleOut.add(line);
        }
    }

    public boolean func_70003_b(int level, String command) { return true; }
}
