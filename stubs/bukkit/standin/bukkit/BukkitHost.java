// The host's Bukkit side: started with the server when host.properties has Bukkit on (bukkit=true, the
// default), stopped when the host quits. It loads and enables the plugin stand-ins of PLUGINS (but not
// those named in host.properties plugins.off=Name,Name), makes the game's players Bukkit players, fires
// PlayerCommandPreprocessEvent before a typed command and runs the plugins' commands after Forge's.
package standin.bukkit;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Host;

public final class BukkitHost {
    /**
     * The plugin stand-ins, in load and enable order: one class (a JavaPlugin) a line. Add yours here.
     */
    static final String[] PLUGINS = {
            "ru.tehkode.permissions.bukkit.PermissionsEx",
            "net.milkbowl.vault.Vault",
            "com.sk89q.worldguard.bukkit.WorldGuardPlugin",
            "su.fm.fineclaims.plugin.FineClaimsPlugin",
            "com.gamerforea.nbtkits.NBTKits",
            "me.taylorkelly.mywarp.MyWarp",
            "com.earth2me.essentials.Essentials",
            "me.taylorkelly.myhome.MyHome",
            "com.iCo6.iConomy",
    };

    private static final Logger LOG = LogManager.getLogger("Bukkit");
    private static HostServer server;
    private static final Map<EntityPlayerMP, HostPlayer> players = new WeakHashMap<EntityPlayerMP, HostPlayer>();
    private static final Map<WorldServer, HostWorld> worlds = new WeakHashMap<WorldServer, HostWorld>();
    private static final Map<UUID, Long> firstSeen = new HashMap<UUID, Long>();
    private static final BukkitHost events = new BukkitHost();

    private BukkitHost() {
    }

    /** The plugin names of host.properties plugins.off. */
    private static Set<String> off(Host host) {
        Set<String> off = new HashSet<String>();
        for (String s : host.settings.getProperty("plugins.off", "").split(","))
            if (!s.trim().isEmpty()) off.add(s.trim());
        return off;
    }

    public static void start(Host host) {
        server = new HostServer(host.server);
        Bukkit.setServer(server);
        Set<String> off = off(host);
        File folder = new File(host.dir, "plugins");
        List<JavaPlugin> loaded = new ArrayList<JavaPlugin>();
        for (String type : PLUGINS) {
            JavaPlugin p;
            try {
                p = (JavaPlugin) Class.forName(type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                LOG.error("Could not load plugin " + type, e);
                continue;
            }
            if (off.contains(p.getName())) continue;
            p.init(folder);
            server.getPluginManager().addPlugin(p);
            loaded.add(p);
            LOG.info("Loading " + p.getDescription().getFullName());
            try {
                p.onLoad();
            } catch (Throwable t) {
                LOG.error("Error initializing " + p.getDescription().getFullName(), t);
            }
        }
        for (JavaPlugin p : loaded) {
            for (Map.Entry<String, Map<String, Object>> c : p.getDescription().getCommands().entrySet()) {
                PluginCommand command = new PluginCommand(c.getKey(), p);
                @SuppressWarnings("unchecked") List<String> aliases = (List<String>) c.getValue().get("aliases");
                command.setAliases(aliases);
                server.getCommandMap().register(p.getName().toLowerCase(), command);
            }
            LOG.info("Enabling " + p.getDescription().getFullName());
            server.getPluginManager().enablePlugin(p);
        }
        NetHandlerPlayServer.preprocess = BukkitHost::preprocess;
        ServerCommandManager.fallback = BukkitHost::command;
        FMLCommonHandler.instance().bus().register(events);
        MinecraftForge.EVENT_BUS.register(events);
    }

    /** The plugins are disabled (last enabled first) and the hooks taken back. */
    public static void stop() {
        if (server == null) return;
        FMLCommonHandler.instance().bus().unregister(events);
        MinecraftForge.EVENT_BUS.unregister(events);
        server.getPluginManager().disablePlugins();
        NetHandlerPlayServer.preprocess = null;
        ServerCommandManager.fallback = null;
        players.clear();
        worlds.clear();
        Bukkit.setServer(null);
        server = null;
    }

    /** The Bukkit player of a server player; made when first asked for, with its PlayerLoginEvent. */
    public static HostPlayer player(EntityPlayerMP p) {
        HostPlayer made;
        synchronized (players) {
            HostPlayer known = players.get(p);
            if (known != null) return known;
            Long first = firstSeen.computeIfAbsent(p.func_110124_au(), k -> System.currentTimeMillis());
            made = new HostPlayer(p, first);
            players.put(p, made);
        }
        // The event's result is not read, so a plugin that disallows the login does not keep the
        // player out, unlike CraftBukkit, which kicks him. The event also fires when the player is
        // first asked for, not when he connects.
        if (server != null) server.getPluginManager().callEvent(new PlayerLoginEvent(made));
        return made;
    }

    public static HostWorld world(WorldServer w) {
        synchronized (worlds) {
            return worlds.computeIfAbsent(w, HostWorld::new);
        }
    }

    /** A Forge command sender as Bukkit's: a player, the console, or null for others. */
    public static CommandSender sender(ICommandSender s) {
        if (s instanceof EntityPlayerMP) return player((EntityPlayerMP) s);
        if (s instanceof MinecraftServer) return server.getConsoleSender();
        return null;
    }

    /** PlayerCommandPreprocessEvent: true when a plugin cancelled the line. */
    private static boolean preprocess(EntityPlayerMP p, String line) {
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(player(p), line);
        server.getPluginManager().callEvent(e);
        // Only the cancel flag goes back, so a line a listener set with setMessage is not run;
        // CraftBukkit dispatches the changed message.
        return e.isCancelled();
    }

    /** A command that no Forge command took: the plugins' command map. */
    private static boolean command(ICommandSender s, String name, String[] args) {
        CommandSender sender = sender(s);
        if (sender == null) return false;
        String line = args.length == 0 ? name : name + " " + String.join(" ", args);
        try {
            return server.getCommandMap().dispatch(sender, line);
        } catch (CommandException e) {
            LOG.error("Unhandled exception executing '" + line + "'", e);
            ChatComponentText t = new ChatComponentText("An internal error occurred while attempting to perform this command");
            t.func_150256_b().func_150238_a(EnumChatFormatting.RED);
            s.func_145747_a(t);
            return true;
        }
    }

    @SubscribeEvent
    public void joined(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.player instanceof EntityPlayerMP)) return;
        HostPlayer p = player((EntityPlayerMP) e.player);
        // A join message a listener sets is not read back, unlike CraftBukkit, which broadcasts
        // it.
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
    }

    /** A server player's death (Forge's event) is Bukkit's PlayerDeathEvent too, as on a hybrid server. */
    @SubscribeEvent
    public void died(LivingDeathEvent e) {
        // Changes that listeners make to the event are not read back, unlike CraftBukkit, which
        // applies its drops and death message.
        if (e.entityLiving instanceof EntityPlayerMP)
            server.getPluginManager().callEvent(new PlayerDeathEvent(player((EntityPlayerMP) e.entityLiving)));
    }

    /** A player who leaves is forgotten: his Bukkit player is made anew when he comes back. */
    @SubscribeEvent
    public void left(PlayerEvent.PlayerLoggedOutEvent e) {
        synchronized (players) {
            // No PlayerQuitEvent is fired when a player leaves, unlike CraftBukkit.
            players.remove(e.player);
        }
    }

}
