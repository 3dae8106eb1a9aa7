// Stand-in for Bukkit's Event: something that happened, handed to the listeners of its HandlerList.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }
}
