// Stand-in for Bukkit's ChannelNotRegisteredException: a plugin sent on a channel it did not register.
package org.bukkit.plugin.messaging;

/**
 * Bukkit's class also has a no-argument constructor; only the one taking the channel is here.
 */
public class ChannelNotRegisteredException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ChannelNotRegisteredException(String channel) {
        super("Attempted to send a plugin message through the unregistered channel `" + channel + "'.");
    }
}
