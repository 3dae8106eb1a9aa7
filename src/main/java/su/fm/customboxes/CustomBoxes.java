/*
 * Registers the mod's two items and a ten-message network channel in preInit, and loads config,
 * box kinds, limits, journal, history and chests when the server starts. When the server stops,
 * those services are told in turn, with History and Journal closed last. reload() repeats most of
 * that loading at runtime and pushes the new kinds and limit info to every online client. Each
 * server tick first drains queued tasks from serverQueue, which any thread may add to, and then
 * lets Opening, Limits, Chests and History do their periodic work. Logins sync kinds, limits and
 * chests to the joining player, and logouts notify Opening, Chests and History.
 */
package su.fm.customboxes;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.entity.player.EntityPlayerMP;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import su.fm.customboxes.net.ChestsAsk;
import su.fm.customboxes.net.ChestsHistory;
import su.fm.customboxes.net.ChestsInfo;
import su.fm.customboxes.net.LimitsInfo;
import su.fm.customboxes.net.OpenAgain;
import su.fm.customboxes.net.Opened;
import su.fm.customboxes.net.OpenedBatch;
import su.fm.customboxes.net.Refused;
import su.fm.customboxes.net.RouletteOver;
import su.fm.customboxes.net.SyncTypes;
import su.fm.finelib.FineDirs;

@Mod(
        modid = CustomBoxes.MODID,
        name = "CustomBoxes-FM",
        version = "1.9.0"
)
public class CustomBoxes {

    public static final String MODID = "CustomBoxes";
    /**
     * Shared logger; History and Economy log through it too.
     */
    public static final Logger LOG = LogManager.getLogger(MODID);

    /**
     * FML injects ClientProxy on the client and CommonProxy on a dedicated server, and preInit and
     * postInit hand side-specific setup to it.
     */
    @SidedProxy(clientSide = "su.fm.customboxes.client.ClientProxy", serverSide = "su.fm.customboxes.CommonProxy")
    public static CommonProxy proxy;

    public static ItemBox box;
    public static ItemKey key;

    /**
     * Created in preInit and null before then, so any send made earlier would throw.
     */
    public static SimpleNetworkWrapper network;

    public static final Config config = new Config();
    /**
     * A concurrent queue, so any thread can add work here. onServerTick runs at most 64 of these
     * tasks per tick on the server thread.
     */
    public static final Queue<Runnable> serverQueue = new ConcurrentLinkedQueue<>();

    /**
     * Directory that BoxType.load reads box kinds from. It is set in preInit and used on server
     * start and on every reload.
     */
    static File folder;
    /**
     * Its parent directory also holds the limits, journal and history files used in
     * serverStarting.
     */
    private static File configFile;
    // Ответ DailyRewards-FM на последний пересчёт порядка разделов (null — его нет).
    static String lastSections;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        File dir = FineDirs.module("customboxes");
        folder = new File(dir, "CustomBoxes");
        configFile = new File(dir, "CustomBoxes.cfg");
        box = new ItemBox();
        GameRegistry.registerItem(box, "ItemLootBox");
        key = new ItemKey();
        GameRegistry.registerItem(key, "ItemLootKey");
        // Discriminators 0–9 must stay the same on both sides. Side names where each message is
        // handled: CLIENT for the sync and result messages, SERVER for player requests.
        network = NetworkRegistry.INSTANCE.newSimpleChannel("CustomBoxesFM");
        network.registerMessage(SyncTypes.Handler.class, SyncTypes.class, 0, Side.CLIENT);
        network.registerMessage(Opened.Handler.class, Opened.class, 1, Side.CLIENT);
        network.registerMessage(OpenAgain.Handler.class, OpenAgain.class, 2, Side.SERVER);
        network.registerMessage(RouletteOver.Handler.class, RouletteOver.class, 3, Side.SERVER);
        network.registerMessage(Refused.Handler.class, Refused.class, 4, Side.CLIENT);
        network.registerMessage(LimitsInfo.Handler.class, LimitsInfo.class, 5, Side.CLIENT);
        network.registerMessage(ChestsAsk.Handler.class, ChestsAsk.class, 6, Side.SERVER);
        network.registerMessage(ChestsInfo.Handler.class, ChestsInfo.class, 7, Side.CLIENT);
        network.registerMessage(OpenedBatch.Handler.class, OpenedBatch.class, 8, Side.CLIENT);
        network.registerMessage(ChestsHistory.Handler.class, ChestsHistory.class, 9, Side.CLIENT);
        // Puts this object on the FML event bus so onLogin, onLogout and onServerTick receive
        // events.
        FMLCommonHandler.instance().bus().register(this);
        proxy.preInit();
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        proxy.postInit();
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // Config goes first because limitsSummary and History read CustomBoxes.config.
        config.load(configFile);
        LOG.info("Boxes: " + BoxType.load(folder) + " kinds from " + folder);
        Limits.load(new File(configFile.getParentFile(), "CustomBoxes-limits.json"));
        LOG.info(limitsSummary());
        Journal.open(new File(configFile.getParentFile(), "CustomBoxes-journal.log"));
        History.load(new File(configFile.getParentFile(), "CustomBoxes-history.json"));
        Chests.started();
        event.registerServerCommand(new BoxesCommand());
    }

    @Mod.EventHandler
    public void serverStopping(FMLServerStoppingEvent event) {
        Opening.stopping();
        Chests.stopping();
        // History.close writes pending changes on this thread, then waits up to 5 seconds for
        // queued writes.
        History.close();
        Journal.close();
    }

    /**
     * Rereads config and box kinds at runtime and returns the number of kinds that BoxType.load
     * reported.
     */
    public static int reload() {
        config.load(configFile);
        int n = BoxType.load(folder);
        Limits.reloaded();
        LOG.info(limitsSummary());
        // Every online client gets the new kind list, followed by fresh limit info.
        network.sendToAll(new SyncTypes(BoxType.all()));
        Limits.sendInfoToAll();
        History.reloaded();
        Chests.reloaded();
        // Null when DailyRewards-FM is absent, fails, or returns null.
        lastSections = reloadSections();
        return n;
    }

    /** Просит DailyRewards-FM пересчитать порядок разделов, если он есть на сервере.
     *  Без DailyRewards-FM 0.5 — null. */
    static String reloadSections() {
        try {
            // Resolved by reflection so the mod runs without DailyRewards-FM. The null receiver
            // means reload is called as a static method.
            Object line = Class.forName("ru.lorlano.dailyrewards.api.SectionsServer")
                    .getMethod("reload").invoke(null);
            return line == null ? null : line.toString();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            LOG.info("No DailyRewards-FM 0.5 (ru.lorlano.dailyrewards.api.SectionsServer): the order of the sections was not reloaded");
            return null;
        }
    }

    /** Сводка настроек лимитов для лога — при запуске и при каждой перезагрузке. */
    static String limitsSummary() {
        // resetMinutes is minutes after midnight: 270 prints as 04:30 (270/60 = 4, 270%60 = 30). A
        // perDay of 0 or below prints "no total", and a perTypeDefault of 0 or below prints
        // "free".
        if (!config.limitsOn) return "Box limits: off";
        return "Box limits: "
                + (config.perDay > 0 ? config.perDay + " a day" : "no total")
                + ", each kind " + (config.perTypeDefault > 0 ? "" + config.perTypeDefault : "free")
                + (config.perType.isEmpty() ? "" : ", by kind " + config.perType)
                + ", new day at " + String.format("%02d:%02d", config.resetMinutes / 60, config.resetMinutes % 60)
                + " " + config.zone
                + ", bypass " + (config.bypassPermission.isEmpty() ? "-" : config.bypassPermission)
                + (config.opsBypass ? " and ops" : "")
                + (config.pexOptions ? ", ranks by the options " + config.optionPrefix
                + ".perDay|perTypeDefault|perType.<kind> of PermissionsEx" : "");
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only an EntityPlayerMP can be sent packets, so any other player object is ignored.
        if (!(event.player instanceof EntityPlayerMP)) return;
        network.sendTo(new SyncTypes(BoxType.all()), (EntityPlayerMP) event.player);
        Limits.sendInfo((EntityPlayerMP) event.player);
        Chests.login((EntityPlayerMP) event.player);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) return;
        Opening.logout((EntityPlayerMP) event.player);
        Chests.logout((EntityPlayerMP) event.player);
        History.logout((EntityPlayerMP) event.player);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases; filtering to END runs this work once
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Runnable task;
        // The cap of 64 keeps a flooded queue from stalling a tick, and the rest wait for later
        // ticks. The loop also stops as soon as poll returns null on an empty queue.
        for (int i = 0; i < 64 && (task = serverQueue.poll()) != null; i++) task.run();
        Opening.tick();
        Limits.tick();
        Chests.tick();
        History.tick();
    }
}
