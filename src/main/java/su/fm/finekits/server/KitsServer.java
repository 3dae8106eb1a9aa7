/*
 * Runs the server side of a kit menu over the "FineKits" channel. LIST and CLAIM packets are read
 * on the network side and queued in tasks, and at most 32 queued tasks run at the end of each
 * server tick. A LIST is answered with icon packets, sent only to clients that reported version 2
 * or higher, and then one packet with the kit list. A CLAIM runs the NBTKits /kit command as the
 * player, judges success by whether the stored last-taken time changed, and answers with a RESULT
 * and a fresh list. All state is static; a null store means the menu is off, and every handler
 * checks that first.
 */
package su.fm.finekits.server;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.FMLEventChannel;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

import su.fm.finekits.FineKits;
import su.fm.finekits.net.Protocol;
import su.fm.finelib.IconFolder;
import su.fm.finelib.Png;
import su.fm.finelib.server.BukkitRef;

/**
 * Сервер: принимает запросы меню и собирает ему данные.
 *
 * <p>Выдаёт набор не сам: зовёт команду {@code /kit} NBTKits от имени
 * игрока, приславшего запрос.
 */
public final class KitsServer {

    /** Канал связи мода. */
    private static FMLEventChannel channel;

    /**
     * Запросы из сетевого потока; разбираются в конце серверного тика,
     * не больше 32 за тик.
     */
    private static final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Последнее принятое получение набора -- сервер не принимает частых. */
    private static final Map<EntityPlayerMP, Long> lastClaim = new WeakHashMap<>();
    /**
     * Игроки с клиентом версии 2 и выше; для каждого -- хэши уже
     * отправленных картинок.
     */
    private static final Map<UUID, Map<String, Integer>> modern = new ConcurrentHashMap<>();

    /** Папка с PNG-иконками наборов. */
    private static final IconFolder icons = new IconFolder(FineKits.LOG, "FineKits",
            ", the first item is shown");

    /**
     * The single subscriber object: open and start register it on the channel, the FML bus and the
     * Forge bus, because the handlers are instance methods.
     */
    private static final KitsServer INSTANCE = new KitsServer();

    /**
     * Null until start finds NBTKits and Bukkit, and set back to null by stop; active() and every
     * handler use it as the on/off switch.
     */
    private static KitStore store;
    private static KitsConfig config;

    /**
     * Counts only the end-of-tick events seen while store is non-null, because the increment sits
     * after the store check; JoinNotice.tick runs on every 20th of them.
     */
    private static int ticks;
    /**
     * Kept across repeated start calls so INSTANCE is registered on MinecraftForge.EVENT_BUS once
     * and onCommand never fires twice for one command.
     */
    private static boolean commandsHeard;
    /** Пока меню само выполняет /kit, onCommand его пропускает. */
    private static boolean claimRunning;

    private KitsServer() {
    }

    public static FMLEventChannel channel() {
        return channel;
    }

    static KitStore store() {
        return store;
    }

    static KitsConfig config() {
        return config;
    }

    /**
     * Открывает канал и подписывается на события FML.
     */
    public static void open() {
        // The channel name must match the one given to every FMLProxyPacket sent below.
        channel = NetworkRegistry.INSTANCE.newEventDrivenChannel("FineKits");
        channel.register(INSTANCE);
        FMLCommonHandler.instance().bus().register(INSTANCE);
    }

    /**
     * Включает меню, если есть NBTKits и Bukkit; иначе меню выключено.
     */
    public static void start(java.io.File configFile) {
        // If either is missing, store stays null, so active() is false and every handler returns
        // early.
        if (!Loader.isModLoaded("nbtkits") || !BukkitRef.available()) {
            store = null;
            FineKits.LOG.info("FineKits: no NBTKits or no Bukkit here, the menu of kits is off");
            return;
        }

        // The path is relative to the server's working directory.
        store = new KitStore(new java.io.File("plugins/kits"));
        config = new KitsConfig(configFile);
        // Refreshed before iconFolder() is read, so the icon folder comes from the current config.
        config.refresh();
        icons.folder(config.iconFolder());

        if (!commandsHeard) {
            commandsHeard = true;
            MinecraftForge.EVENT_BUS.register(INSTANCE);
        }

        FineKits.LOG.info("FineKits: menu of kits on, " + store.kits().size() + " kits in "
                + "plugins/kits/kits, icon files from " + config.iconFolder());
    }

    public static void registerCommand(FMLServerStartingEvent event) {
        event.registerServerCommand(new KitsCommand());
    }

    public static boolean active() {
        return store != null;
    }

    /**
     * Перечитывает конфиг и просит открытые меню современных клиентов
     * обновиться.
     */
    static List<String> reload() {
        // Returns chat lines for the caller; when the menu is off it returns only the one-line
        // notice.
        List<String> out = new ArrayList<>();
        if (store == null) {
            out.add("FineKits: меню наборов выключено (нет NBTKits или Bukkit)");
            return out;
        }
        config.reload();
        icons.folder(config.iconFolder());

        int n = 0;
        // Iterates a copy of the online player list and sends REFRESH only to players in modern,
        // since older clients registered no version.
        for (Object o : new ArrayList<Object>(
                MinecraftServer.func_71276_C().func_71203_ab().field_72404_b)) {
            EntityPlayerMP p = (EntityPlayerMP) o;
            if (modern.containsKey(p.func_110124_au())) {
                io.netty.buffer.ByteBuf buf = Unpooled.buffer();
                buf.writeByte(Protocol.REFRESH);
                channel.sendTo(new FMLProxyPacket(buf, "FineKits"), p);
                n++;
            }
        }
        // n counts the modern players who were sent the one-byte REFRESH packet.
        out.add("FineKits: config/finehub/finekits/finekits.cfg перечитан, "
                + "наборов " + store.kits().size()
                + ", открытые меню обновятся у " + n + " игроков");
        FineKits.LOG.info("FineKits: config reloaded, refresh sent to " + n + " players");
        return out;
    }

    /**
     * Список наборов с их видом из конфига.
     */
    static List<String> status() {
        List<String> out = new ArrayList<>();
        if (store == null) {
            out.add("FineKits: меню наборов выключено (нет NBTKits или Bukkit)");
            return out;
        }
        config.refresh();
        // The second argument is the kit's position times ten, so the third kit from the store
        // passes 20; shown() computes the same numbers.
        int order = 0;
        for (KitStore.Kit kit : store.kits()) {
            KitsConfig.Look look = config.look(kit.id, order++ * 10);
            out.add(kit.id + ": " + look.title + ", #" + look.order
                    + (look.hidden ? ", скрыт" : "")
                    + (look.icon.isEmpty() ? "" : ", " + look.icon));
        }
        return out;
    }

    /**
     * Clears store, modern, tasks and JoinNotice; config, lastClaim and the event subscriptions
     * stay, and the handlers return early once store is null.
     */
    public static void stop() {
        store = null;
        modern.clear();
        tasks.clear();
        JoinNotice.clear();
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Joins are passed to JoinNotice only while the menu is on.
        if (store != null && event.player instanceof EntityPlayerMP) {
            JoinNotice.joined((EntityPlayerMP) event.player);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Runs even when the menu is off, so JoinNotice and modern drop the player in every case.
        JoinNotice.left(event.player.func_70005_c_());
        // After logout the player must send LIST again to count as modern, and the icons are then
        // sent again.
        modern.remove(event.player.func_110124_au());
    }

    @SubscribeEvent
    public void onPacket(FMLNetworkEvent.ServerCustomPacketEvent event) {
        // The player is read before the store check because the catch block logs the player's
        // name.
        EntityPlayerMP player = ((NetHandlerPlayServer) event.handler).field_147369_b;
        if (store == null) {
            return;
        }
        try {
            ByteBuf data = event.packet.payload();
            // The first byte is the opcode; opcodes other than LIST and CLAIM are read and
            // ignored.
            byte op = data.readByte();
            if (op == Protocol.LIST) {
                // The version short is optional: a payload of just the opcode, or with only one
                // more byte, counts as version 1, and [LIST, 0, 2] gives version 2.
                int version = data.readableBytes() >= 2 ? data.readShort() : 1;
                if (version >= 2) {
                    // putIfAbsent keeps an existing map of sent icon hashes, so repeating LIST
                    // does not resend icons that have not changed.
                    modern.putIfAbsent(player.func_110124_au(), new ConcurrentHashMap<String, Integer>());
                }
                // Work is deferred to the end-of-tick loop and run on the server side; the lambda
                // captures the player, who may be gone by then.
                tasks.add(() -> sendList(player));
            } else if (op == Protocol.CLAIM) {
                String id = ByteBufUtils.readUTF8String(data);
                tasks.add(() -> claim(player, id));
            }
        } catch (RuntimeException broken) {
            FineKits.LOG.warn("FineKits: broken packet from " + player.func_70005_c_());
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase passes, so each tick is handled once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (store != null && ++ticks % 20 == 0) {
            JoinNotice.tick();
        }
        Runnable task;
        // Tasks beyond 32 stay queued for later ticks; a task that throws is logged and the loop
        // moves on.
        for (int i = 0; i < 32 && (task = tasks.poll()) != null; i++) {
            try {
                task.run();
            } catch (RuntimeException e) {
                FineKits.LOG.warn("FineKits: a request failed", e);
            }
        }
    }

    /**
     * Игрок сам ввёл /kit: просим его меню обновиться.
     */
    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        // claimRunning skips the /kit that claim itself dispatches, since claim already sends a
        // fresh list after it.
        if (store == null || claimRunning || !(event.sender instanceof EntityPlayerMP)
                || event.command == null) {
            return;
        }
        String name = event.command.func_71517_b();
        // Matches both the plain and the namespaced command name, ignoring case.
        if (!"kit".equalsIgnoreCase(name) && !"nbtkits:kit".equalsIgnoreCase(name)) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) event.sender;
        if (!modern.containsKey(player.func_110124_au())) {
            return;
        }
        // The refresh is queued like other requests, and online is checked when it runs because
        // the player may have left.
        tasks.add(() -> {
            if (online(player)) {
                io.netty.buffer.ByteBuf buf = Unpooled.buffer();
                buf.writeByte(Protocol.REFRESH);
                channel.sendTo(new FMLProxyPacket(buf, "FineKits"), player);
            }
        });
    }

    static boolean online(EntityPlayerMP player) {
        // Online means the player still has a connection handler and is in the server's player
        // list.
        return player.field_71135_a != null
                && MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.contains(player);
    }

    // --- Список -------------------------------------------------------

    /** Набор в списке: и как выглядит, и открыт ли вообще. */
    static final class Shown {
        final KitStore.Kit kit;
        final KitsConfig.Look look;
        /**
         * False only for kits shown locked, which happens when config.showLocked is set.
         */
        final boolean access;

        Shown(KitStore.Kit kit, KitsConfig.Look look, boolean access) {
            this.kit = kit;
            this.look = look;
            this.access = access;
        }
    }

    /**
     * Наборы для меню в порядке из конфига; скрытые не попадают,
     * закрытые -- только если включён showLocked.
     */
    static List<Shown> shown(EntityPlayerMP player) {
        List<Shown> shown = new ArrayList<>();
        int order = 0;
        for (KitStore.Kit kit : store.kits()) {
            KitsConfig.Look look = config.look(kit.id, order++ * 10);
            if (look.hidden) {
                continue;
            }
            // The per-kit permission node is "kits.kit." followed by the kit id, checked through
            // Bukkit.
            boolean access = BukkitRef.has(player, "kits.kit." + kit.id,
                    FineKits.LOG, "Rights of %s not read: %s");
            if (access || config.showLocked) {
                shown.add(new Shown(kit, look, access));
            }
        }
        // Sorts by configured order, then by id: two kits both at order 10 with ids "a" and "b"
        // come out "a", "b".
        shown.sort(Comparator.<Shown>comparingInt(s -> s.look.order)
                .thenComparing(s -> s.kit.id));
        return shown;
    }

    /**
     * Отправляет игроку список наборов с кулдаунами.
     */
    private static void sendList(EntityPlayerMP player) {
        // A queued request can run after the player disconnected or the menu was stopped.
        if (store == null || !online(player)) {
            return; // отключился ещё до обработки
        }
        // With kits.bypass, every remaining cooldown in the packet is written as 0.
        boolean bypass = BukkitRef.has(player, "kits.bypass",
                FineKits.LOG, "Rights of %s not read: %s");
        long now = System.currentTimeMillis();

        List<Shown> shown = shown(player);
        // Icons go out before the list packet on the same channel, so they are sent first.
        sendIcons(player, shown);

        ByteBuf out = Unpooled.buffer();
        // Layout: opcode, version, bypass flag, server time, kit count, then per kit four strings,
        // cooldown, remaining, last-taken time, access byte and an item tag.
        out.writeByte(Protocol.LIST);
        out.writeShort(Protocol.VERSION);
        out.writeBoolean(bypass);
        out.writeLong(now);
        out.writeShort(shown.size());
        for (Shown s : shown) {
            long last = store.lastTaken(s.kit.id, player.func_70005_c_());
            ByteBufUtils.writeUTF8String(out, s.kit.id);
            ByteBufUtils.writeUTF8String(out, s.look.title);
            ByteBufUtils.writeUTF8String(out, s.look.description);
            ByteBufUtils.writeUTF8String(out, s.look.icon);
            out.writeLong(s.kit.cooldown);
            // The remaining time comes from KitStore.remaining with the last-taken time and now.
            out.writeLong(bypass ? 0 : KitStore.remaining(s.kit, last, now));
            out.writeLong(last);
            out.writeByte(s.access ? 1 : 0);
            NBTTagCompound items = new NBTTagCompound();
            // The kit's items are wrapped under the key "items" in a new compound, because
            // writeTag writes a compound.
            items.func_74782_a("items", s.kit.items.func_74737_b());
            ByteBufUtils.writeTag(out, items);
        }
        channel.sendTo(new FMLProxyPacket(out, "FineKits"), player);
    }

    /**
     * Отправляет картинки, которых у клиента ещё нет или которые
     * изменились; учёт по хэшу содержимого.
     */
    private static void sendIcons(EntityPlayerMP player, List<Shown> shown) {
        // Players who never reported version 2 have no entry and get no icons.
        Map<String, Integer> sent = modern.get(player.func_110124_au());
        if (sent == null) {
            return;
        }
        // The folder is set from config again before each lookup, so a changed iconFolder takes
        // effect here.
        icons.folder(config.iconFolder());
        for (Shown s : shown) {
            String name = Png.fileName(s.look.icon);
            byte[] png = icons.get(name);
            // Kits whose icon file is not found are skipped without a packet.
            if (png == null) {
                continue; // нет файла
            }
            int hash = Arrays.hashCode(png);
            Integer was = sent.get(name);
            // Identical bytes give an identical hash, so an unchanged file is skipped; an edited
            // file normally hashes differently and is sent again.
            if (was != null && was == hash) {
                continue; // клиент уже получил эту картинку
            }
            // The hash is recorded before sending, so later lists compare against it.
            sent.put(name, hash);

            ByteBuf out = Unpooled.buffer();
            out.writeByte(Protocol.ICON);
            ByteBufUtils.writeUTF8String(out, name);
            // The length is written first so the reader knows how many PNG bytes follow the name.
            out.writeInt(png.length);
            out.writeBytes(png);
            channel.sendTo(new FMLProxyPacket(out, "FineKits"), player);
        }
    }

    // --- Получение ----------------------------------------------------

    private static void claim(EntityPlayerMP player, String id) {
        if (store == null || !online(player)) {
            return;
        }
        long now = System.currentTimeMillis();
        // lastClaim has weak keys, so entries go away with the player objects.
        Long last = lastClaim.get(player);
        boolean ok = false;
        // A claim passes only if the gap has elapsed, the id matches KitStore.ID and the kit
        // exists; with claimGapMs 1000, claims at 0 and 600 ms leave the second refused, while one
        // at 1200 ms passes.
        if ((last == null || now - last >= config.claimGapMs)
                && KitStore.ID.matcher(id).matches() && store.kit(id) != null) {
            // The time is stored before the command runs, so a refused or failed command still
            // counts toward the gap.
            lastClaim.put(player, now);
            // Success is judged by a change in NBTKits' stored last-taken time, not by the
            // command's return value.
            long before = store.lastTaken(id, player.func_70005_c_());
            String name = Commands.kitCommand();
            int ran = 0;
            if (name == null) {
                FineKits.LOG.warn("FineKits: the /kit of NBTKits is not among the commands of the server"
                        + ", kit " + id + " not given");
            } else {
                // Set so onCommand ignores this dispatch; the finally block clears it even if the
                // command throws.
                claimRunning = true;
                try {
                    // The command is run with the player as sender, using the name that
                    // Commands.kitCommand returned.
                    ran = MinecraftServer.func_71276_C().func_71187_D()
                            .func_71556_a(player, "/" + name + " " + id);
                } finally {
                    claimRunning = false;
                }
            }
            ok = store.lastTaken(id, player.func_70005_c_()) != before;
            FineKits.LOG.info("FineKits: " + player.func_70005_c_() + " asked for kit " + id + " from the "
                    + "menu, " + (ok ? "given" : "refused")
                    + (name == null ? "" : " (/" + name + ", ran " + ran + ")"));
        }

        // A RESULT with the id is sent for every claim that gets this far, refused ones included,
        // and a fresh list with the new cooldown follows.
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Protocol.RESULT);
        ByteBufUtils.writeUTF8String(out, id);
        out.writeBoolean(ok);
        channel.sendTo(new FMLProxyPacket(out, "FineKits"), player);

        // Сразу шлём свежий список со свежим кулдауном
        sendList(player);
    }
}
