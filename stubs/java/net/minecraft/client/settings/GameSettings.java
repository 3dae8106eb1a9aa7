// Stand-in for Minecraft's GameSettings: the options the code reads, the key bindings, options.txt.
package net.minecraft.client.settings;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import org.lwjgl.input.Keyboard;

public class GameSettings {
    public KeyBinding field_151445_Q = new KeyBinding("key.inventory", Keyboard.KEY_E, "key.categories.inventory");
    public KeyBinding[] field_74324_K = {field_151445_Q};
    public boolean field_74319_N, field_74330_P, field_74358_q = true, field_74359_p = true, field_82882_x;
    public float field_74334_X = 70.0F;
    public int field_74335_Z;
    private final File file;

    public GameSettings(File gameDir) { file = new File(gameDir, "options.txt"); }

    public void func_74303_b() {
        try (PrintWriter w = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            w.println("fov:" + (field_74334_X - 70.0F) / 40.0F);
            w.println("guiScale:" + field_74335_Z);
            w.println("chatLinks:" + field_74359_p);
            w.println("chatLinksPrompt:" + field_74358_q);
            w.println("advancedItemTooltips:" + field_82882_x);
            for (KeyBinding k : field_74324_K) w.println("key_" + k.func_151464_g() + ":" + k.func_151463_i());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
