// The host's Bukkit Server: the game's server through the Bukkit API, with the plugin manager, services,
// command map and messenger of the Bukkit side.
package standin.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.messaging.StandardMessenger;
import standin.Net;

public final class HostServer implements Server {
    public final MinecraftServer handle;
    private final SimplePluginManager pluginManager = new SimplePluginManager(this);
    private final SimpleServicesManager servicesManager = new SimpleServicesManager();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final HostConsole console;
    private final StandardMessenger messenger;

    HostServer(MinecraftServer handle) {
        this.handle = handle;
        console = new HostConsole(handle);
        // What a client sends on a channel that a plugin listens to reaches the plugin's listeners.
        messenger = new StandardMessenger(channel -> Net.pluginChannels.put(channel,
                (p, data) -> getMessenger().dispatchIncomingMessage(BukkitHost.player(p), channel, data)),
                Net.pluginChannels::remove);
    }

    public Player getPlayerExact(String name) {
        EntityPlayerMP p = handle.func_71203_ab().func_152612_a(name);
        return p == null ? null : BukkitHost.player(p);
    }

    /**
     * Unlike CraftBukkit, whose getOnlinePlayers gives an unmodifiable live view, this gives a new
     * list built from a copy of the player list, so it misses later joins and quits and callers
     * can change it.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> out = new ArrayList<Player>();
        for (Object o : new ArrayList<Object>(handle.func_71203_ab().field_72404_b)) out.add(BukkitHost.player((EntityPlayerMP) o));
        return out;
    }

    public World getWorld(String name) {
        for (World w : getWorlds()) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }

    public List<World> getWorlds() {
        List<World> out = new ArrayList<World>();
        for (WorldServer w : handle.field_71305_c) out.add(BukkitHost.world(w));
        return out;
    }

    public SimplePluginManager getPluginManager() { return pluginManager; }

    public SimpleServicesManager getServicesManager() { return servicesManager; }

    public StandardMessenger getMessenger() { return messenger; }

    public SimpleCommandMap getCommandMap() { return commandMap; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public PluginCommand getPluginCommand(String name) {
        Command c = commandMap.getCommand(name);
        return c instanceof PluginCommand ? (PluginCommand) c : null;
    }

}
