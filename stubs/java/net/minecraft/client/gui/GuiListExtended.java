// Stand-in for Minecraft's GuiListExtended: a list of entries on a screen; only the types are looked at.
package net.minecraft.client.gui;

public abstract class GuiListExtended {
    public interface IGuiListEntry {
    }
}
