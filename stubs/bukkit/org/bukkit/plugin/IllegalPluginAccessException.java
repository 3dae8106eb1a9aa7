// Stand-in for Bukkit's IllegalPluginAccessException: a plugin used the API in a way it may not.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
