// Stand-in for Bukkit's ServicePriority: which provider of a service wins.
package org.bukkit.plugin;

public enum ServicePriority {
    /**
     * Lacks Low and High, unlike Bukkit.
     */
    Lowest, Normal, Highest
}
