package su.fm.finenotifications;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
import cpw.mods.fml.common.network.NetworkCheckHandler;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import java.io.File;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import su.fm.finelib.FineDirs;

/**
 * Mod entry point. Registers the packet channel and the server command; the client
 * shows the notices through the proxy.
 */
@Mod(modid = FineNotifications.MODID, name = "FineNotifications", version = "1.3.0")
public class FineNotifications {

    public static final String MODID = "finenotifications";
    /** The packet channel name. */
    public static final String CHANNEL = "lp_notifications";
    public static final Logger LOG = LogManager.getLogger("FineNotifications");

    /**
     * Debug mode: the icon chosen for each notice and recipient goes into the log.
     * Turned on by running the server with the {@code -Dfinenotifications.debug} flag;
     * off by default.
     */
    static final String DEBUG = System.getProperty("finenotifications.debug");

    @SidedProxy(clientSide = "su.fm.finenotifications.client.ClientProxy",
            serverSide = "su.fm.finenotifications.CommonProxy")
    public static CommonProxy proxy;

    public static SimpleNetworkWrapper network;

    /** Server settings. */
    static ServerConfig config;

    /** Ticks the automatic announcements. {@code null} outside a running server. */
    private static Announcer announcer;

    /** Relays /say as notices. {@code null} outside a running server. */
    private static SayRelay sayRelay;

    /**
     * Accepts any remote side; when the remote is a server, its version of this mod
     * is passed to the proxy.
     */
    @NetworkCheckHandler
    public boolean checkRemote(Map<String, String> mods, Side remote) {
        // A null map is skipped; the version may be null when the server lacks this mod.
        if (remote == Side.SERVER && mods != null && proxy != null) {
            proxy.serverVersion(mods.get(MODID));
        }
        // This always returns true so that clients without the mod, or with another version, can
        // join. Features are then limited per player by protocol.
        return true;
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        network = NetworkRegistry.INSTANCE.newSimpleChannel(CHANNEL);
        // Both sides must use the same discriminators 0 to 7. Changing or reusing one breaks
        // clients built against the old numbering.
        network.registerMessage(NotificationMessage.Handler.class, NotificationMessage.class, 0, Side.CLIENT);
        network.registerMessage(PluginMessage.Handler.class, PluginMessage.class, 1, Side.CLIENT);
        network.registerMessage(FullMessage.Handler.class, FullMessage.class, 2, Side.CLIENT);
        network.registerMessage(RequestMessages.Show.Handler.class, RequestMessages.Show.class, 3, Side.CLIENT);
        network.registerMessage(RequestMessages.Dismiss.Handler.class, RequestMessages.Dismiss.class, 4, Side.CLIENT);
        network.registerMessage(RequestMessages.Hello.Handler.class, RequestMessages.Hello.class, 5, Side.SERVER);
        network.registerMessage(RequestMessages.Answer.Handler.class, RequestMessages.Answer.class, 6, Side.SERVER);
        network.registerMessage(IconMessage.Handler.class, IconMessage.class, 7, Side.CLIENT);
        FMLCommonHandler.instance().bus()
                .register(RequestServer.INSTANCE);

        // The config is created once here but loaded on every server start, so each world start
        // rereads the settings.
        config = new ServerConfig(new File(FineDirs.module(MODID), "finenotifications.cfg"));

        proxy.preInit(event);
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        config.load();
        // State is reset on both start and stop so that per-player records do not carry over
        // between worlds in one game session.
        RequestServer.reset();
        IconFiles.reset();
        event.registerServerCommand(new NotificationsCommand());

        // A fresh Announcer starts its tick count at zero. It is unregistered on stop so that
        // ticking never doubles.
        announcer = new Announcer();
        FMLCommonHandler.instance().bus().register(announcer);
        sayRelay = new SayRelay();
        MinecraftForge.EVENT_BUS.register(sayRelay);
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        RequestServer.reset();
        IconFiles.reset();
        if (announcer != null) {
            FMLCommonHandler.instance().bus().unregister(announcer);
            announcer = null;
        }
        if (sayRelay != null) {
            MinecraftForge.EVENT_BUS.unregister(sayRelay);
            sayRelay = null;
        }
    }

    /**
     * Sends a notice to everyone. A plain notice goes in a {@link NotificationMessage},
     * any other in a {@link FullMessage}.
     */
    public static void sendToAll(Notice notice) {
        // A list of alternatives or a file: icon can resolve differently for each client, so it is
        // resolved per recipient.
        if (notice.icon != null && (notice.icon.contains("|") || notice.icon.trim().startsWith("file:"))) {
            // A list of alternatives or a file can resolve differently for every client,
            // so the icon is resolved per recipient.
            for (Object entry : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
                sendTo((EntityPlayerMP) entry, notice);
            }
            return;
        }
        // A plain notice goes as its compact encoded string. Anything else is sent field by field.
        network.sendToAll(notice.plain()
                ? new NotificationMessage(notice.encode())
                : new FullMessage(notice));
    }

    /**
     * Sends a notice to one player with its icon already resolved for them (see
     * {@link IconFiles#resolve}).
     */
    public static void sendTo(EntityPlayerMP player, Notice notice) {
        Notice n = notice;
        if (notice.icon != null) {
            String icon = IconFiles.resolve(player, notice.icon);
            // A new Notice is built only when resolution changed the icon. The icon may become
            // null when no alternative fits.
            if (!notice.icon.equals(icon)) {
                n = new Notice(notice.kind, notice.seconds, notice.title, icon, notice.text);
            }
            if (DEBUG != null) {
                LOG.info("FineNotifications debug: notice to " + player.func_70005_c_()
                        + " (client protocol " + RequestServer.protocol(player) + "): icon "
                        + notice.icon + " -> " + icon);
            }
        }
        network.sendTo(n.plain() ? new NotificationMessage(n.encode()) : new FullMessage(n), player);
    }
}
