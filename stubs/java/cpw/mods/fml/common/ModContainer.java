// Stand-in for FML's ModContainer: one loaded mod, its id, name, version and instance.
package cpw.mods.fml.common;

/**
 * A class here, whereas FML's ModContainer is an interface.
 */
public class ModContainer {
    private final String modId, name, version;
    private final Object mod;

    public ModContainer(String modId, String name, String version, Object mod) {
        this.modId = modId; this.name = name; this.version = version; this.mod = mod;
    }

    public String getModId() { return modId; }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public Object getMod() { return mod; }
}
