// Stand-in for FML's Loader: the list of mods the host loaded and the config folder.
package cpw.mods.fml.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Loader {
    private static final Loader INSTANCE = new Loader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<String, ModContainer>();
    private File configDir = new File("config");

    public static Loader instance() { return INSTANCE; }

    public static boolean isModLoaded(String modid) { return INSTANCE.mods.containsKey(modid); }

    public Map<String, ModContainer> getIndexedModList() { return Collections.unmodifiableMap(mods); }

    /**
     * Returns a fresh modifiable copy here, whereas FML returns an immutable list.
     */
    public List<ModContainer> getModList() { return new ArrayList<ModContainer>(mods.values()); }

    public File getConfigDir() { return configDir; }

    /** Host: a mod that comes with the Bukkit side (a plugin stand-in that the mods know by a mod id). */
    public void add(ModContainer mod) { mods.put(mod.getModId(), mod); }

    /** Host: the mods and the game folder of this run. */
    public void setup(File gameDir, List<ModContainer> loaded) {
        configDir = new File(gameDir, "config");
        mods.clear();
        for (ModContainer m : loaded) mods.put(m.getModId(), m);
    }
}
