// Stand-in for Minecraft's ClickEvent: what clicking a chat text does.
package net.minecraft.event;

public class ClickEvent {
    public enum Action { OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public String func_150668_b() { return value; }
}
