// Stand-in for Bukkit's EventPriority: the order of the listeners of an event, LOWEST first, MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    /**
     * No LOW or HIGHEST, unlike Bukkit's six priorities.
     */
    LOWEST, NORMAL, HIGH, MONITOR
}
