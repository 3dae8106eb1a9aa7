// Stand-in for Minecraft's StatFileWriter: the statistics the client keeps for its player.
package net.minecraft.stats;

public class StatFileWriter {
}
