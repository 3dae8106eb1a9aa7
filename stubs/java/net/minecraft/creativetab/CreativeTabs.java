// Stand-in for Minecraft 1.7.10's CreativeTabs: only the type that getSubItems takes.
package net.minecraft.creativetab;

public abstract class CreativeTabs {
}
