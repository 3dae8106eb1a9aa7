// Stand-in for Bukkit's RegisteredServiceProvider: one provider of a service.
package org.bukkit.plugin;

/**
 * Bukkit's real class also has getService and getPriority, which are absent here.
 */
public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() { return plugin; }

    public T getProvider() { return provider; }

    public int compareTo(RegisteredServiceProvider<?> other) {
        return other.priority.compareTo(priority);
    }
}
