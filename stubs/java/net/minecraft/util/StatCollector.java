// Stand-in for Minecraft's StatCollector: translation from the en_US.lang files of the loaded mods.
package net.minecraft.util;

import cpw.mods.fml.common.Loader;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class StatCollector {
    private static Map<String, String> table;

    private static synchronized Map<String, String> table() {
        if (table != null) return table;
        Map<String, String> t = new HashMap<String, String>();
        load(t, "minecraft");
        for (String mod : Loader.instance().getIndexedModList().keySet()) load(t, mod.toLowerCase());
        if (!Loader.instance().getIndexedModList().isEmpty()) table = t;
        return t;
    }

    private static void load(Map<String, String> t, String domain) {
        InputStream in = StatCollector.class.getResourceAsStream("/assets/" + domain + "/lang/en_US.lang");
        if (in == null) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq <= 0) continue;
                // Values are kept as written, unlike Minecraft's translator, which rewrites
                // numeric specifiers such as %d to %s, so here a %d given a string argument ends
                // in the format-error text.
                t.put(line.substring(0, eq), line.substring(eq + 1));
            }
        } catch (IOException ignored) {
        }
    }

    public static String func_74838_a(String key) {
        String v = table().get(key);
        return v == null ? key : v;
    }

    public static String func_74837_a(String key, Object... args) {
        try {
            return String.format(func_74838_a(key), args);
        } catch (IllegalFormatException e) {
            return "Format error: " + func_74838_a(key);
        }
    }

    public static boolean func_94522_b(String key) { return table().containsKey(key); }
}
