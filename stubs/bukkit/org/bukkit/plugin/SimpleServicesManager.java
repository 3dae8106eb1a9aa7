// Stand-in for Bukkit's SimpleServicesManager: providers per service, highest priority first.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<Class<?>, List<RegisteredServiceProvider<?>>>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> l = providers.computeIfAbsent(service, k -> new ArrayList<RegisteredServiceProvider<?>>());
            l.add(new RegisteredServiceProvider<T>(provider, priority, plugin));
            // Neither this nor unregisterAll fires a service event, where Bukkit fires
            // ServiceRegisterEvent and ServiceUnregisterEvent.
            Collections.sort(l);
        }
    }

    public void unregisterAll(Plugin plugin) {
        synchronized (providers) {
            for (List<RegisteredServiceProvider<?>> l : providers.values()) l.removeIf(r -> r.getPlugin() == plugin);
            providers.values().removeIf(List::isEmpty);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> l = providers.get(service);
            return l == null || l.isEmpty() ? null : (RegisteredServiceProvider<T>) l.get(0);
        }
    }

}
