// Stand-in for Minecraft's StatisticsFile: a player's statistics file in the world's stats folder, read when the
// server first asks for it ({"stat.id": value, ...}; an achievement's {"value": n} too).
package net.minecraft.stats;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class StatisticsFile extends StatFileWriter {
    public StatisticsFile(MinecraftServer server, File file) {
        if (!file.isFile()) return;
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                if (v.isJsonObject()) v = v.getAsJsonObject().get("value");
                if (v != null && v.isJsonPrimitive()) values.put(e.getKey(), v.getAsInt());
            }
        } catch (IOException | RuntimeException broken) {
            // as the game: a broken file counts as no statistics
        }
    }
}
