// Stand-in for Bukkit's HandlerList: the listeners of one event class, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> allLists = new ArrayList<HandlerList>();
    private final List<RegisteredListener> handlers = new ArrayList<RegisteredListener>();

    public HandlerList() {
        synchronized (allLists) {
            allLists.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        int i = handlers.size();
        while (i > 0 && handlers.get(i - 1).getPriority().compareTo(listener.getPriority()) > 0) i--;
        // A listener already in the list is added again, where Bukkit throws
        // IllegalStateException.
        handlers.add(i, listener);
    }

    public synchronized void unregister(Listener listener) {
        handlers.removeIf(r -> r.getListener() == listener);
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(r -> r.getPlugin() == plugin);
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Listener listener) {
        synchronized (allLists) {
            for (HandlerList h : allLists) h.unregister(listener);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (allLists) {
            for (HandlerList h : allLists) h.unregister(plugin);
        }
    }
}
