// Stand-in for Minecraft's DamageSource: what hurt an entity (its name is not kept: nothing reads it).
package net.minecraft.util;

public class DamageSource {
    /** The void below the world; also what /kill deals. */
    public static final DamageSource field_76380_i = new DamageSource("outOfWorld");

    public DamageSource(String name) {
    }
}
