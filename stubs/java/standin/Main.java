// The host's start: `./host [game folder]` runs the game in the folder and reads console lines from
// standard input, ticking 20 times a second while it waits.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public final class Main {
    private static final String EOF = "\u0000eof";

    public static void main(String[] args) throws Exception {
        Host host = Host.start(new File(".").getAbsoluteFile());
        System.out.println("host: started, mods " + Mods.ids(Host.off(host.settings)));
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            String line = lines.poll();
            while (line != null) {
                if (line.equals(EOF)) line = "quit";
                System.out.print(host.run(line));
                System.out.flush();
                if (line.trim().equals("quit")) System.exit(0);
                line = lines.poll();
            }
            host.tick();
            String errors = host.run("");
            if (!errors.isEmpty()) System.out.print(errors);
            next += 50000000L;
            long left = next - System.nanoTime();
            if (left > 0) Thread.sleep(left / 1000000L);
            else next = System.nanoTime();
        }
    }
}
