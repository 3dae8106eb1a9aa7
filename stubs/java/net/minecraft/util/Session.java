// Stand-in for Minecraft's Session: the logged-in player's name.
package net.minecraft.util;

public class Session {
    private final String name;

    public Session(String name) { this.name = name; }

    public String func_111285_a() { return name; }
}
