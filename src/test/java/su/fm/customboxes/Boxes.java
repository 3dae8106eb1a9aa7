/*
 * Test helpers shared by the box tests: they read files the server writes under DIR, look up a
 * logged-in player by name and add up what that player's inventory holds, and click texts on the
 * host's current screen by parsing its "screen" dump. click keeps no state of its own; each call
 * asks the host for a fresh dump, so it only sees what the last ticks drew.
 */
package su.fm.customboxes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import standin.Host;

/** Helpers of the customboxes tests. */
final class Boxes {
    static final String DIR = "config/finehub/customboxes/";

    private Boxes() {
    }


    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    static EntityPlayerMP player(String name) {
        return MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(name);
    }

    /** How many of the item (boxes of the kind, when kind is set) the player has. */
    static int count(String name, Object item, String kind) {
        int n = 0;
        // Sums stack sizes, not stacks: stacks of 16 and 4 Vote boxes count 20. Empty slots are
        // null and are skipped, and a null kind skips the box-type check.
        for (ItemStack s : player(name).field_71071_by.field_70462_a)
            if (s != null && s.func_77973_b() == item && (kind == null || BoxType.of(s) == BoxType.get(kind))) n += s.field_77994_a;
        return n;
    }

    /** Clicks the middle of the first text of the current screen that reads so (the last one when last is set). */
    static String click(Host host, String text, boolean last) {
        String at = null;
        for (String line : host.run("screen").split("\n")) {
            // A dump line splits as x, y, a third field and the text; the limit of 4 keeps spaces
            // inside the text, so "Открыть x2" stays one field.
            String[] w = line.split(" ", 4);
            if (w.length == 4 && w[3].equals(text) && (at == null || last))
                at = (Integer.parseInt(w[0]) + text.length() * 3) + " " + (Integer.parseInt(w[1]) + 3);
        }
        if (at == null) throw new AssertionError("no \"" + text + "\" on the screen:\n" + host.run("screen"));
        return host.run("click " + at);
    }

    static String click(Host host, String text) {
        return click(host, text, false);
    }

    static Object item(String id) {
        return net.minecraft.item.Item.field_150901_e.func_82594_a(id);
    }
}
