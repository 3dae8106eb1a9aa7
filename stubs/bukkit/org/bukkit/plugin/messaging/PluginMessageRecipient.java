// Stand-in for Bukkit's PluginMessageRecipient: whom a plugin can send channel messages to (a player).
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's interface also declares getListeningPluginChannels; only sending is declared here.
 */
public interface PluginMessageRecipient {
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
