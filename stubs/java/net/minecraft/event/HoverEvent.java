// Stand-in for Minecraft's HoverEvent: made for chat texts; nothing here hovers, so it keeps nothing.
package net.minecraft.event;

import net.minecraft.util.IChatComponent;

public class HoverEvent {
    public enum Action { SHOW_TEXT, SHOW_ITEM }

    public HoverEvent(Action action, IChatComponent value) {
    }
}
