package su.fm.finehub.server.admin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.rcon.RConConsoleSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IChatComponent;

/**
 * Runs a console command on the server as the console and returns what it
 * printed as text.
 * <p>
 * No filters, no aliases: every console command passes.
 */
final class Runner {

    /**
     * How many output lines go back at most.
     */
    static final int MAX_LINES = 60;

    private Runner() {
    }

    /**
     * A console sender whose chat messages are kept instead of sent.
     */
    private static final class Capture extends RConConsoleSource {
        final List<String> lines = new ArrayList<String>();

        @Override
        public void func_145747_a(IChatComponent message) {
            lines.add(message.func_150260_c());
        }
    }

    /**
     * Runs the command through the server's command manager with a
     * capturing console sender and returns what it answered, split into
     * lines, with long lines shortened and at most {@link #MAX_LINES} kept.
     * Never empty.
     */
    static List<String> run(String command) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        List<String> lines = new ArrayList<String>();
        if (server == null) {
            lines.add("нет сервера");
            return lines;
        }
        Capture capture = new Capture();
        // Clear the shared console buffer so that only this command's output is collected.
        RConConsoleSource.field_70010_a.func_70007_b();
        // The finally reads and clears the shared buffer even if the command throws; the exception
        // still reaches the caller.
        try {
            server.func_71187_D().func_71556_a(capture, command);
        } finally {
            String bukkit = RConConsoleSource.field_70010_a.func_70008_c();
            RConConsoleSource.field_70010_a.func_70007_b();
            List<String> all = new ArrayList<String>(capture.lines);
            // Text left in the shared buffer comes after the captured messages. It is read once
            // and then cleared again.
            all.add(bukkit);
            collect:
            for (String text : all) {
                // Split on LF or CRLF; blank lines are dropped.
                for (String line : text.split("\r?\n")) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    // On overflow one notice line is added, so up to MAX_LINES + 1 lines come
                    // back.
                    if (lines.size() >= MAX_LINES) {
                        lines.add("... ещё строки - в консоли");
                        break collect;
                    }
                    // Lines over 300 characters are cut to 300 plus "...", 303 in all.
                    lines.add(line.length() > 300 ? Store.cut(line, 300) : line);
                }
            }
        }
        if (lines.isEmpty()) {
            lines.add("(команда ничего не ответила)");
        }
        return lines;
    }
}
