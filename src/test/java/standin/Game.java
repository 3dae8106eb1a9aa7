// Test helper: starts the host in a fresh game folder, the working folder of this test JVM.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import cpw.mods.fml.common.ModContainer;
import cpw.mods.fml.relauncher.Side;

public final class Game {
    private Game() {
    }

    /** The working folder (target/game-N, set by the build), emptied. */
    public static File folder() throws IOException {
        File dir = new File(".").getAbsoluteFile().getParentFile();
        if (!dir.getName().matches("game(-\\d+)?")) throw new IllegalStateException("not a game folder: " + dir);
        try (Stream<java.nio.file.Path> all = Files.walk(dir.toPath())) {
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir.toPath())).forEach(p -> p.toFile().delete());
        }
        return dir;
    }

    /** Writes a file of the game folder, making its folders. */
    public static File write(String path, String content) throws IOException {
        File f = new File(new File(".").getAbsoluteFile().getParentFile(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The host.properties line that leaves on only the mods named, so that the others' tabs, buttons and toasts keep out. */
    public static String only(String... ids) {
        List<String> off = Mods.ids(new ArrayList<String>());
        off.removeAll(Arrays.asList(ids));
        return "mods.off=" + String.join(",", off);
    }

    /** Starts the host in the emptied folder; each line is a host.properties line. */
    public static Host start(String... settings) throws Exception {
        return start(folder(), settings);
    }

    /** Starts the host in the folder as it is (prepared by the test), with these host.properties lines. */
    public static Host start(File dir, String... settings) throws Exception {
        if (settings.length > 0) write("host.properties", String.join("\n", settings) + "\n");
        return Host.start(dir);
    }

    /** The host's player joins again, and the server's mod list reaches the mods only after the first tick with a player. */
    public static void joinWithTheModListLate(Host host) throws Exception {
        host.disconnect();
        host.runAll("tick 1");
        host.login();
        host.mods.networkCheck(Collections.<String, String>emptyMap(), Side.SERVER);
        host.runAll("tick 1");
        Map<String, String> mods = new HashMap<String, String>();
        for (ModContainer m : host.mods.loaded()) mods.put(m.getModId(), m.getVersion());
        host.mods.networkCheck(mods, Side.SERVER);
    }
}
