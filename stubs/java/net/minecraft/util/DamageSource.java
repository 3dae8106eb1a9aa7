// Stand-in for Minecraft's DamageSource: what hurt an entity, by its name.
package net.minecraft.util;

public class DamageSource {
    /** The void below the world; also what /kill deals. */
    public static final DamageSource field_76380_i = new DamageSource("outOfWorld");

    public final String field_76373_n;

    public DamageSource(String name) {
        this.field_76373_n = name;
    }
}
