// Stand-in for Minecraft's GameSettings: the options the code reads, the key bindings, options.txt.
package net.minecraft.client.settings;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import org.lwjgl.input.Keyboard;

public class GameSettings {
    public KeyBinding field_151445_Q = new KeyBinding("key.inventory", Keyboard.KEY_E, "key.categories.inventory");
    public KeyBinding field_74310_D = new KeyBinding("key.chat", Keyboard.KEY_T, "key.categories.multiplayer");
    public KeyBinding[] field_74324_K = {field_151445_Q, field_74310_D};
    public boolean field_74319_N, field_74330_P, field_74358_q = true, field_74359_p = true, field_82882_x;
    public float field_74334_X = 70.0F;
    public int field_74335_Z;
    private final File file;

    public GameSettings(File gameDir) {
        file = new File(gameDir, "options.txt");
        func_74300_a();
    }

    /** getKeyDisplayString: the key's name, or "Button N" for a mouse button (negative code). */
    public static String func_74298_c(int key) { return key < 0 ? "Button " + (key + 101) : Keyboard.getKeyName(key); }

    /** loadOptions: the options that options.txt holds (those func_74303_b writes) and its key bindings (key_<description>:<code>). */
    public void func_74300_a() {
        if (!file.isFile()) return;
        try {
            for (String line : java.nio.file.Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] kv = line.split(":", 2);
                if (kv.length < 2) continue;
                String v = kv[1].trim();
                if (kv[0].equals("fov")) field_74334_X = 70.0F + Float.parseFloat(v) * 40.0F;
                if (kv[0].equals("guiScale")) field_74335_Z = Integer.parseInt(v);
                if (kv[0].equals("chatLinks")) field_74359_p = v.equals("true");
                if (kv[0].equals("chatLinksPrompt")) field_74358_q = v.equals("true");
                if (kv[0].equals("advancedItemTooltips")) field_82882_x = v.equals("true");
                for (KeyBinding k : field_74324_K)
                    if (kv[0].equals("key_" + k.func_151464_g())) k.func_151462_b(Integer.parseInt(v));
            }
        } catch (IOException | NumberFormatException e) {
            // A bad line ends the whole load here, while Minecraft's skips only that line.
            System.err.println("Skipping bad option in " + file + ": " + e);
        }
    }

    public void func_74303_b() {
        try (PrintWriter w = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            w.println("fov:" + (field_74334_X - 70.0F) / 40.0F);
            w.println("guiScale:" + field_74335_Z);
            w.println("chatLinks:" + field_74359_p);
            w.println("chatLinksPrompt:" + field_74358_q);
            w.println("advancedItemTooltips:" + field_82882_x);
            for (KeyBinding k : field_74324_K) w.println("key_" + k.func_151464_g() + ":" + k.func_151463_i());
        } catch (IOException e) {
            // A failed save throws here, while Minecraft's logs it and goes on.
            throw new RuntimeException(e);
        }
    }
}
