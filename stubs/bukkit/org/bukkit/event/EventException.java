// Stand-in for Bukkit's EventException: a listener failed.
package org.bukkit.event;

public class EventException extends Exception {
    private static final long serialVersionUID = 1L;

    public EventException(Throwable cause) {
        super(cause);
    }
}
