// Stand-in for Bukkit's Bukkit: the static door to the server.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Unlike Bukkit, whose setServer throws once a server is set, this one may be set again or
     * cleared.
     */
    public static Server getServer() { return server; }

    /** Set by the host when its Bukkit side starts, and cleared (null) when it stops. */
    public static void setServer(Server s) { server = s; }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static Messenger getMessenger() { return server.getMessenger(); }
}
