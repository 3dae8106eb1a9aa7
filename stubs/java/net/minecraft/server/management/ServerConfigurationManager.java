// Stand-in for Minecraft's ServerConfigurationManager: the online players, the ops list (ops.txt, one name a
// line) and the players' statistics files.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.StatisticsFile;

public class ServerConfigurationManager {
    public final List field_72404_b = new ArrayList();
    private final MinecraftServer server;
    private final File opsFile;
    private final Set<String> ops = new LinkedHashSet<String>();
    private final Map<String, StatisticsFile> stats = new HashMap<String, StatisticsFile>();

    public ServerConfigurationManager(MinecraftServer server, File opsFile) {
        this.server = server;
        this.opsFile = opsFile;
        try {
            if (opsFile.isFile())
                for (String l : Files.readAllLines(opsFile.toPath(), StandardCharsets.UTF_8))
                    if (!l.trim().isEmpty()) ops.add(l.trim().toLowerCase());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public EntityPlayerMP func_152612_a(String name) {
        for (Object o : field_72404_b)
            if (((EntityPlayerMP) o).func_70005_c_().equalsIgnoreCase(name)) return (EntityPlayerMP) o;
        return null;
    }

    /**
     * Ops are matched by lower-cased name from a plain text file. The game keeps its ops in
     * ops.json and matches them by profile.
     */
    public boolean func_152596_g(GameProfile profile) { return ops.contains(profile.getName().toLowerCase()); }

    /** sendChatMsg: the line to every online player. */
    public void func_148539_a(net.minecraft.util.IChatComponent message) {
        // The message reaches the players only. The game's sendChatMsg also logs the line to the
        // server console.
        for (Object o : new ArrayList<Object>(field_72404_b)) ((EntityPlayerMP) o).func_145747_a(message);
    }

    /** Host: `op NAME` and `deop NAME`. */
    public void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase()); else ops.remove(name.toLowerCase());
        try {
            Files.write(opsFile.toPath(), ops, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public StatisticsFile func_152602_a(EntityPlayer player) {
        String id = player.func_110124_au().toString();
        return stats.computeIfAbsent(id, k -> new StatisticsFile(server, new File(
                server.field_71305_c[0].func_72860_G().func_75765_b(), "stats/" + id + ".json")));
    }
}
