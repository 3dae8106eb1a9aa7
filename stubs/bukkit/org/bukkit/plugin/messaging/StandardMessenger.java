// Stand-in for Bukkit's StandardMessenger: who listens on which channel, who may send on which; the
// channels' traffic is the host's (see standin.bukkit.BukkitHost).
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StandardMessenger implements Messenger {
    private final Map<String, List<Object[]>> incoming = new HashMap<String, List<Object[]>>();
    private final Map<Plugin, Set<String>> outgoing = new HashMap<Plugin, Set<String>>();
    private final Consumer<String> opened, closed;

    /** The two callbacks tell the host when a channel gets its first listener and when it loses its last. */
    public StandardMessenger(Consumer<String> opened, Consumer<String> closed) {
        this.opened = opened;
        this.closed = closed;
    }

    /**
     * Takes any arguments, unlike Bukkit's, which throws on a null plugin or on an invalid or
     * reserved channel.
     */
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, k -> new HashSet<String>()).add(channel);
    }

    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    /**
     * Here only a repeated plugin-and-listener pair is refused; Bukkit also checks for nulls and
     * checks the channel.
     */
    public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        List<Object[]> l = incoming.computeIfAbsent(channel, k -> new ArrayList<Object[]>());
        for (Object[] r : l)
            if (r[0] == plugin && r[1] == listener) throw new IllegalArgumentException("This registration already exists");
        l.add(new Object[]{plugin, listener});
        if (l.size() == 1) opened.accept(channel);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        for (String channel : new ArrayList<String>(incoming.keySet())) remove(plugin, channel);
    }

    private synchronized void remove(Plugin plugin, String channel) {
        List<Object[]> l = incoming.get(channel);
        if (l == null) return;
        l.removeIf(r -> r[0] == plugin);
        if (l.isEmpty()) {
            incoming.remove(channel);
            closed.accept(channel);
        }
    }

    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<String> s = outgoing.get(plugin);
        return s != null && s.contains(channel);
    }

    /**
     * A null source or message is not refused here, unlike Bukkit's.
     */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        List<Object[]> l;
        synchronized (this) {
            l = incoming.containsKey(channel) ? new ArrayList<Object[]>(incoming.get(channel)) : new ArrayList<Object[]>();
        }
        for (Object[] r : l) {
            if (!((Plugin) r[0]).isEnabled()) continue;
            try {
                ((PluginMessageListener) r[1]).onPluginMessageReceived(channel, source, message);
            } catch (Throwable t) {
                java.util.logging.Logger.getLogger("Minecraft").log(java.util.logging.Level.WARNING,
                        "Could not pass incoming plugin message to " + r[0], t);
            }
        }
    }
}
