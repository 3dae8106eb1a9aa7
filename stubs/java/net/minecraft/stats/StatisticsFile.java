// Stand-in for Minecraft's StatisticsFile: a player's statistics file in the world's stats folder.
package net.minecraft.stats;

import java.io.File;
import net.minecraft.server.MinecraftServer;

public class StatisticsFile {
    private final File file;

    public StatisticsFile(MinecraftServer server, File file) { this.file = file; }
}
