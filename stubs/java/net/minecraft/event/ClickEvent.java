// Stand-in for Minecraft's ClickEvent: what clicking a chat text does.
package net.minecraft.event;

public class ClickEvent {
    public enum Action { OPEN_URL, RUN_COMMAND }

    private final String value;

    public ClickEvent(Action action, String value) {
        // The action is not kept here, unlike Minecraft's.
        this.value = value;
    }

    public String func_150668_b() { return value; }
}
