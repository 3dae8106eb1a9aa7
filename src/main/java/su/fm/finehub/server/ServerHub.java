package su.fm.finehub.server;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import su.fm.finehub.FineHub;
import su.fm.finehub.net.HubNet;
import su.fm.finehub.net.TabSpec;
import su.fm.finehub.server.admin.AdminServer;
import su.fm.finelib.FineDirs;

/**
 * The server core: reads the server settings, sends the list of tabs to players after Hello, and
 * passes the admin requests of the players on to the admin part.
 */
public final class ServerHub {

    /**
     * Stays false until start; until then hello and admin drop every message. Volatile because
     * those two are called from the network thread.
     */
    private static volatile boolean active;
    /**
     * Replaced as a whole by load; readers copy it into a local once, so a reload in between never
     * mixes two settings.
     */
    private static volatile ServerConfig.Snapshot snapshot;
    private static File file;
    private static File iconDir;
    /** Players with an installed FineHub who have already sent Hello. */
    private static final Set<UUID> greeted = ConcurrentHashMap.newKeySet();
    /** Tasks handed over to the main thread from the network thread. */
    private static final Queue<Runnable> mainThread = new ConcurrentLinkedQueue<>();

    private ServerHub() {}

    public static void start(FMLServerStartingEvent event, File hubDir) {
        file = new File(hubDir, "finehub-server.cfg");
        iconDir = new File(hubDir, "icons");
        // A missing icon folder is only logged; start goes on.
        if (!iconDir.isDirectory() && !iconDir.mkdirs()) {
            FineHub.LOG.warn("FineHub: no folder " + iconDir);
        }
        active = true;
        load();
        event.registerServerCommand(new HubCommand());
        // the admin part has its own file (finehub-admin.cfg) and its own permission,
        // so it is started apart and independently of the general switch
        AdminServer.start(FineDirs.config());
        FMLCommonHandler.instance().bus().register(new Events());
    }

    /** Reads the settings (also by command /finehub reload). Returns the problems. */
    static List<String> load() {
        List<String> problems = new ArrayList<>();
        try {
            // On an exception snapshot keeps its previous value, or stays null if nothing was ever
            // read.
            snapshot = ServerConfig.read(file, iconDir, problems);
        } catch (RuntimeException e) {
            problems.add("файл не прочитан: " + e);
            FineHub.LOG.error("FineHub: " + file + " not read, the players keep the last tabs", e);
        }
        ServerConfig.Snapshot s = snapshot;
        if (s != null) {
            // one line on the server console: what will be sent to the players
            StringBuilder ids = new StringBuilder();
            for (TabSpec t : s.tabs) {
                ids.append(ids.length() == 0 ? "" : ", ").append(t.id)
                        .append(Boolean.FALSE.equals(t.enabled) ? " (off)" : "")
                        .append(Boolean.FALSE.equals(t.hudCount) ? " (not in the screen hint)"
                                : Boolean.TRUE.equals(t.hudCount) ? " (in the screen hint)" : "");
            }
            FineHub.LOG.info("FineHub server: tabs " + (s.on ? "sent to players" : "NOT sent (general.enabled=false)")
                    + ": " + ids
                    + (s.icons.isEmpty() ? "" : "; icons " + String.join(", ", s.icons.keySet()))
                    + (s.hideUnlisted ? "; others hidden" : "")
                    + (s.hud ? "" : "; screen hint off"));
        }
        for (String p : problems) {
            FineHub.LOG.warn("FineHub server: " + file.getName() + ": " + p);
        }
        return problems;
    }

    /** A player announced FineHub: he gets the tabs and the admin answer. */
    public static void hello(EntityPlayerMP player, int admin) {
        if (!active) {
            return;
        }
        // Recorded at once on the calling thread, before the queued send runs; the set is
        // concurrent for that reason.
        greeted.add(player.func_110124_au());
        // on the main thread; a player who has left meanwhile gets nothing
        mainThread.add(() -> {
            if (player.field_71135_a != null) {
                send(player);
                AdminServer.hello(player, admin);
            }
        });
    }

    /** Admin requests of a player, handled on the main thread. */
    public static void admin(EntityPlayerMP player, HubNet.AdminUp msg) {
        if (!active) {
            return;
        }
        mainThread.add(() -> {
            if (player.field_71135_a != null) {
                AdminServer.request(player, msg);
            }
        });
    }

    private static void send(EntityPlayerMP player) {
        ServerConfig.Snapshot s = snapshot;
        HubNet.Tabs msg = new HubNet.Tabs();
        // With no settings or general.enabled=false the message still goes out, with on=false and
        // no tabs.
        if (s != null && s.on) {
            // Icons are sent before the tab list.
            for (Map.Entry<String, byte[]> e : s.icons.entrySet()) {
                HubNet.channel.sendTo(new HubNet.Icon(e.getKey(), e.getValue()), player);
            }
            msg.on = true;
            msg.hideUnlisted = s.hideUnlisted;
            msg.tabs.addAll(s.tabs);
        }
        // hud: 1 means on, 2 means off; left unset when no settings were read
        if (s != null) {
            // Example: hud=true gives 1, hud=false gives 2.
            msg.hud = s.hud ? 1 : 2;
        }
        HubNet.channel.sendTo(msg, player);
    }

    /** /finehub reload: spread the tabs to those who are already online. */
    static int resend() {
        int n = 0;
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) {
            return 0;
        }
        // The player list is copied so a change to it while sending cannot break the loop. Only
        // greeted players get the tabs and are counted.
        for (Object o : new ArrayList<>(server.func_71203_ab().field_72404_b)) {
            EntityPlayerMP p = (EntityPlayerMP) o;
            if (greeted.contains(p.func_110124_au())) {
                send(p);
                n++;
            }
        }
        return n;
    }

    static ServerConfig.Snapshot snapshot() {
        return snapshot;
    }

    static int greetedOnline() {
        int n = 0;
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server != null) {
            for (Object o : server.func_71203_ab().field_72404_b) {
                if (greeted.contains(((EntityPlayerMP) o).func_110124_au())) {
                    n++;
                }
            }
        }
        return n;
    }

    public static final class Events {

        @SubscribeEvent
        public void onTick(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Runnable r;
            // At most 64 tasks per tick; the rest wait for later ticks, so a burst of requests is
            // spread out. Running only in END runs the queue once per tick.
            for (int i = 0; i < 64 && (r = mainThread.poll()) != null; i++) {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    // so that one broken task does not stop the whole line
                    FineHub.LOG.warn("FineHub: a task of the main thread failed", e);
                }
            }
            // Runs every END tick, after the queued tasks of that tick.
            AdminServer.tick();
        }

        @SubscribeEvent
        public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            // After logout resend and greetedOnline skip the player; on return he must send Hello
            // again.
            greeted.remove(event.player.func_110124_au());
            AdminServer.left(event.player.func_110124_au());
        }
    }
}
