// Stand-in for Bukkit's SimplePluginManager: the plugins by name, event dispatch by priority and the
// registered permissions.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public final class SimplePluginManager implements PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new ArrayList<Plugin>();
    private final Map<String, Plugin> lookupNames = new HashMap<String, Plugin>();
    private final Map<String, Permission> permissions = new LinkedHashMap<String, Permission>();

    public SimplePluginManager(Server server) {
        this.server = server;
    }

    /** Host: a constructed plugin joins the list (what loading its jar does). */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.add(plugin);
        lookupNames.put(plugin.getDescription().getName(), plugin);
    }

    public synchronized Plugin getPlugin(String name) {
        return lookupNames.get(name.replace(' ', '_'));
    }

    public synchronized Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) { return isPluginEnabled(getPlugin(name)); }

    public synchronized boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        // Only the enabled flag and onEnable run here; Bukkit also registers the plugin.yml
        // commands and fires PluginEnableEvent.
        try {
            ((org.bukkit.plugin.java.JavaPlugin) plugin).enabled(true);
        } catch (Throwable ex) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), ex);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((org.bukkit.plugin.java.JavaPlugin) plugin).enabled(false);
        } catch (Throwable ex) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        // The plugin's scheduled tasks are not cancelled here, as Bukkit does.
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) disablePlugin(all[i]);
    }

    /** Each listener in priority order; a failing one is logged and the rest still run. */
    public void callEvent(Event event) {
        for (org.bukkit.plugin.RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (Throwable ex) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.getPlugin().getDescription().getFullName(), ex);
            }
        }
    }

    /** Every public or declared method of the listener marked @EventHandler, by the event class it takes. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // A disabled plugin gets IllegalStateException here and in registerEvent, where Bukkit
        // throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        // Only methods declared in the listener's own class are scanned; Bukkit also takes
        // inherited public handlers.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            // A marked method with wrong parameters is skipped silently, where Bukkit logs an
            // invalid EventHandler signature.
            if (eh == null || m.getParameterTypes().length != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            registerEvent(type, listener, eh.priority(), (l, e) -> {
                if (!type.isInstance(e)) return;
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            }, plugin, eh.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        handlers(event).register(new org.bukkit.plugin.RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The HandlerList of the event class, from its (or a superclass's) static getHandlerList(). */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // on to the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException(e.toString());
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase());
    }

    public synchronized void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase();
        if (permissions.containsKey(name)) throw new IllegalArgumentException("The permission " + name + " is already defined!");
        permissions.put(name, perm);
    }

}
