// Stand-in for Bukkit's Cancellable: an event a listener may cancel.
package org.bukkit.event;

public interface Cancellable {
    /**
     * No setCancelled here, unlike Bukkit's interface.
     */
    boolean isCancelled();
}
