// Stand-in for Minecraft's ResourceLocation: a "domain:path" name of an asset.
package net.minecraft.util;

public class ResourceLocation {
    private final String domain, path;

    public ResourceLocation(String name) {
        int colon = name.indexOf(':');
        // The domain keeps its case here, unlike Minecraft, which lower-cases it.
        domain = colon < 0 ? "minecraft" : name.substring(0, colon);
        path = colon < 0 ? name : name.substring(colon + 1);
    }

    public ResourceLocation(String domain, String path) {
        this.domain = domain;
        this.path = path;
    }

    public String func_110623_a() { return path; }

    public String func_110624_b() { return domain; }

    public boolean equals(Object o) {
        return o instanceof ResourceLocation && domain.equals(((ResourceLocation) o).domain) && path.equals(((ResourceLocation) o).path);
    }

    public int hashCode() { return 31 * domain.hashCode() + path.hashCode(); }

    public String toString() { return domain + ":" + path; }
}
