// The stand-in host: one process holding the client and a dedicated server. It starts every @Mod of the
// build in FML's order, logs its player in, and takes the console's lines (see README), ticking both sides.
package standin;

import com.mojang.authlib.GameProfile;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLInterModComms;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartedEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.relauncher.Side;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.ClientCommandHandler;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class Host {
    public static Host current;
    public final File dir;
    public final Properties settings = new Properties();
    public final Minecraft mc;
    public MinecraftServer server;
    public final Mods mods = new Mods();
    /** Errors thrown by a tick's work, reported by the next console line. */
    public final List<Throwable> errors = new ArrayList<Throwable>();
    private final String playerName;
    /** The button that the console's drag holds, -1 when none. */
    private int dragButton = -1;
    private int lastX, lastY;

    private Host(File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        File props = new File(dir, "host.properties");
        if (props.isFile()) try (InputStream in = new FileInputStream(props)) {
            settings.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        playerName = settings.getProperty("player", "Player");
        mc = new Minecraft(dir, playerName);
    }

    /** The mod ids that host.properties switches off (mods.off=a,b; mods.off=* for all). */
    public static Set<String> off(Properties settings) {
        Set<String> off = new HashSet<String>();
        for (String s : settings.getProperty("mods.off", "").split(",")) if (!s.trim().isEmpty()) off.add(s.trim());
        if (off.contains("*")) for (Mods.Found f : Mods.scan()) off.add(f.modid());
        return off;
    }

    /** Starts the game in the folder: the mods, the server, then the player's login. */
    public static Host start(File dir) throws Exception {
        if (current != null) throw new IllegalStateException("a host is already running in this process");
        Host h = new Host(dir);
        current = h;
        h.boot();
        return h;
    }

    private void boot() throws Exception {
        Mixins.warnIfInactive();
        List<ModContainer> loaded = mods.construct(off(settings));
        Loader.instance().setup(dir, loaded);
        new File(dir, "config").mkdirs();
        mods.fire(new FMLPreInitializationEvent());
        mods.fire(new FMLInitializationEvent());
        for (ModContainer m : loaded) mods.fire(m, new FMLInterModComms.IMCEvent(FMLInterModComms.drain(m.getModId())));
        mods.fire(new FMLPostInitializationEvent());
        mc.field_71474_y.func_74300_a(); // options.txt read again after the mods, for their key bindings (as FML does)
        server = new MinecraftServer(dir);
        bukkit();
        // Only the starting and started events are fired here, whereas FML fires
        // FMLServerAboutToStartEvent before them.
        onServer(() -> {
            mods.fire(new FMLServerStartingEvent(server));
            mods.fire(new FMLServerStartedEvent());
            return null;
        });
        serverTick(); // a real server has ticked before anyone joins
        login();
    }

    /**
     * The Bukkit side (target/finemods-bukkit.jar, built from stubs/bukkit) joins the class path and starts
     * with the server, unless host.properties says bukkit=false; until then its classes are absent.
     */
    private void bukkit() throws Exception {
        if (!Boolean.parseBoolean(settings.getProperty("bukkit", "true"))) return;
        File classes = new File(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = new File(classes.getParentFile(), "finemods-bukkit.jar");
        if (Agent.inst == null || !jar.isFile()) {
            System.err.println("host: no Bukkit side (needs the agent and " + jar + ")");
            return;
        }
        Agent.inst.appendToSystemClassLoaderSearch(new java.util.jar.JarFile(jar));
        onServer(() -> Class.forName("standin.bukkit.BukkitHost").getMethod("start", Host.class).invoke(null, this));
    }

    private static <T> T on(Side side, Callable<T> work) throws Exception {
        Side old = FMLCommonHandler.instance().setEffectiveSide(side);
        try {
            return work.call();
        } finally {
            FMLCommonHandler.instance().setEffectiveSide(old);
        }
    }

    private static <T> T onServer(Callable<T> work) throws Exception { return on(Side.SERVER, work); }

    /** A player's profile, with the offline-mode id that a server without sign-in gives. */
    public static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private EntityPlayerMP join(String name) throws Exception {
        // The player goes straight into the player list and the world, with no saved player data
        // read and no joined-the-game chat message, both of which the game's login does.
        return onServer(() -> {
            if (server.func_71203_ab().func_152612_a(name) != null) return null;
            WorldServer world = server.func_71218_a(0);
            EntityPlayerMP p = new EntityPlayerMP(server, world, profile(name));
            new NetHandlerPlayServer(server, p);
            server.func_71203_ab().field_72404_b.add(p);
            world.func_72838_d(p);
            if (name.equals(playerName)) Net.linked = p;
            net.minecraftforge.common.UsernameCache.setUsername(p.func_110124_au(), name);
            FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerLoggedInEvent(p));
            return p;
        });
    }

    private void leave(EntityPlayerMP p) throws Exception {
        // Nothing is saved and no left-the-game message is sent, unlike the game's logout.
        onServer(() -> {
            FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerLoggedOutEvent(p));
            server.func_71203_ab().field_72404_b.remove(p);
            p.field_70170_p.field_73010_i.remove(p);
            p.field_70128_L = true;
            if (Net.linked == p) Net.linked = null;
            return null;
        });
    }

    /** The host's player connects: mod lists checked, then logged in on both sides. */
    public void login() throws Exception {
        if (mc.net != null || server == null) return;
        Map<String, String> serverMods = new HashMap<String, String>();
        for (ModContainer m : mods.loaded()) serverMods.put(m.getModId(), m.getVersion());
        mods.networkCheck(serverMods, Side.SERVER);
        mc.net = new NetHandlerPlayClient();
        FMLCommonHandler.instance().bus().post(new FMLNetworkEvent.ClientConnectedToServerEvent());
        EntityPlayerMP p = join(playerName);
        mc.field_71441_e = new WorldClient(0);
        mc.field_71439_g = new EntityClientPlayerMP(mc, mc.field_71441_e, profile(playerName));
        mc.field_71441_e.func_72838_d(mc.field_71439_g);
        mc.field_71451_h = mc.field_71439_g;
        if (p != null) {
            mc.field_71439_g.field_70165_t = p.field_70165_t;
            mc.field_71439_g.field_70163_u = p.field_70163_u;
            mc.field_71439_g.field_70161_v = p.field_70161_v;
        }
        mc.func_147108_a(null);
    }

    /** The host's player leaves the server (the game's "Disconnect"). */
    public void disconnect() {
        if (mc.net == null) return;
        try {
            EntityPlayerMP p = Net.linked;
            Net.clear();
            if (p != null) leave(p);
            mc.net = null;
            FMLCommonHandler.instance().bus().post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent());
            mc.field_71441_e = null;
            mc.field_71439_g = null;
            mc.field_71451_h = null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** One client tick and one server tick, each with what arrived for it. */
    public void tick() {
        Side old = FMLCommonHandler.instance().setEffectiveSide(Side.CLIENT);
        try {
            Net.deliver(Side.CLIENT);
            mc.func_71407_l();
            mc.render();
        } catch (Throwable t) {
            errors.add(t);
        }
        FMLCommonHandler.instance().setEffectiveSide(old);
        serverTick();
    }

    /** One server tick with what arrived for it. */
    private void serverTick() {
        if (server == null) return;
        Side old = FMLCommonHandler.instance().setEffectiveSide(Side.SERVER);
        try {
            Net.deliver(Side.SERVER);
            // Start and end are posted back to back with no world or player update between them,
            // whereas a real server ticks its worlds and players between the two.
            FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            syncInventory();
        } catch (Throwable t) {
            errors.add(t);
        }
        FMLCommonHandler.instance().setEffectiveSide(old);
    }

    /** The server's copy of the host player's inventory goes to the client, as the game's slot packets do. */
    private void syncInventory() {
        EntityPlayerMP p = Net.linked;
        EntityClientPlayerMP c = mc.field_71439_g;
        if (p == null || c == null) return;
        ItemStack[] main = copy(p.field_71071_by.field_70462_a), armor = copy(p.field_71071_by.field_70460_b);
        int held = p.field_71071_by.field_70461_c;
        // The whole main and armour inventory and the held slot are copied to the client on every
        // server tick, whereas the game sends slot packets only for the slots that changed.
        mc.func_152344_a(() -> {
            if (mc.field_71439_g != c) return;
            System.arraycopy(main, 0, c.field_71071_by.field_70462_a, 0, main.length);
            System.arraycopy(armor, 0, c.field_71071_by.field_70460_b, 0, armor.length);
            c.field_71071_by.field_70461_c = held;
        });
    }

    private static ItemStack[] copy(ItemStack[] a) {
        ItemStack[] out = new ItemStack[a.length];
        for (int i = 0; i < a.length; i++) out[i] = a[i] == null ? null : a[i].func_77946_l();
        return out;
    }

    /** Stops the server: stopping, then the players leave, then stopped. */
    public void quit() {
        try {
            // As FML: the server's stopping event comes while the players are still online.
            if (server != null) onServer(() -> {
                mods.fire(new FMLServerStoppingEvent());
                return null;
            });
            disconnect();
            if (server != null) {
                for (Object o : new ArrayList<Object>(server.func_71203_ab().field_72404_b)) leave((EntityPlayerMP) o);
                if (Boolean.parseBoolean(settings.getProperty("bukkit", "true"))) onServer(() -> {
                    try {
                        return Class.forName("standin.bukkit.BukkitHost").getMethod("stop").invoke(null);
                    } catch (ClassNotFoundException absent) {
                        return null;
                    }
                });
                onServer(() -> {
                    mods.fire(new FMLServerStoppedEvent());
                    return null;
                });
                server = null;
                MinecraftServer.stopped();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            current = null;
        }
    }

    /** Runs one console line; returns what it prints. */
    public String run(String line) {
        StringBuilder out = new StringBuilder();
        try {
            exec(line.trim(), out);
        } catch (Throwable t) {
            StringWriter w = new StringWriter();
            t.printStackTrace(new PrintWriter(w));
            out.append("error: ").append(t).append('\n');
            System.err.print(w);
        }
        for (Throwable t : errors) {
            StringWriter w = new StringWriter();
            t.printStackTrace(new PrintWriter(w));
            out.append("tick error: ").append(t).append('\n');
            System.err.print(w);
        }
        errors.clear();
        return out.toString();
    }

    private EntityPlayerMP player(String name) {
        EntityPlayerMP p = server == null ? null : server.func_71203_ab().func_152612_a(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private void exec(String line, StringBuilder out) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split(" +");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim();
        if (line.startsWith("/")) {
            typed(line, out);
            return;
        }
        switch (w[0]) {
            case "console": {
                int before = server.consoleOut.size();
                onServer(() -> server.func_71187_D().func_71556_a(server, rest));
                for (String s : server.consoleOut.subList(before, server.consoleOut.size())) out.append(s).append('\n');
                break;
            }
            case "join":
                if (join(w[1]) == null) out.append(w[1]).append(" is already online\n");
                break;
            case "leave":
                if (w[1].equalsIgnoreCase(playerName)) disconnect(); else leave(player(w[1]));
                break;
            case "as": {
                EntityPlayerMP p = player(w[1]);
                String cmd = rest.substring(rest.indexOf(' ') + 1).trim();
                onServer(() -> {
                    p.field_71135_a.func_147354_a(new C01PacketChatMessage(cmd));
                    return null;
                });
                break;
            }
            case "op":
            case "deop":
                server.func_71203_ab().setOp(w[1], w[0].equals("op"));
                break;
            case "give": {
                EntityPlayerMP p = player(w[1]);
                Item item = Item.field_150901_e.func_82594_a(w[2]);
                if (item == null) throw new IllegalArgumentException("no item " + w[2]);
                ItemStack stack = new ItemStack(item, w.length > 3 ? Integer.parseInt(w[3]) : 1, w.length > 4 ? Integer.parseInt(w[4]) : 0);
                onServer(() -> {
                    if (!p.field_71071_by.func_70441_a(stack) && stack.field_77994_a > 0) p.func_71019_a(stack, false);
                    return null;
                });
                break;
            }
            case "hold": {
                EntityPlayerMP p = player(w[1]);
                p.field_71071_by.field_70461_c = Integer.parseInt(w[2]);
                break;
            }
            case "use":
                use(w.length > 1 ? w[1] : playerName);
                break;
            case "key":
                key(rest);
                break;
            case "click": {
                int[] r = raw(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                int b = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                Mouse.push(b, true, r[0], r[1], 0);
                Mouse.push(b, false, r[0], r[1], 0);
                break;
            }
            case "drag": {
                int[] r = raw(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                if (dragButton < 0) {
                    dragButton = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                    Mouse.push(dragButton, true, r[0], r[1], 0);
                } else Mouse.push(-1, false, r[0], r[1], 0);
                break;
            }
            case "release": {
                int[] r = raw(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                Mouse.push(Math.max(dragButton, 0), false, r[0], r[1], 0);
                dragButton = -1;
                break;
            }
            case "wheel":
                Mouse.push(-1, false, raw(lastX, lastY)[0], raw(lastX, lastY)[1], Integer.parseInt(w[1]) * 120);
                break;
            case "type":
                for (char c : rest.toCharArray()) {
                    int code = codeOf(c);
                    Keyboard.push(code, c, true);
                    Keyboard.push(code, c, false);
                }
                break;
            case "press":
                press(w[1]);
                break;
            case "down":
                // held from this line on, for the lines until "up", as a key is down before the game reads its event
                Keyboard.hold(code(w[1]), true);
                Keyboard.push(code(w[1]), charOf(w[1].toUpperCase()), true);
                break;
            case "up":
                Keyboard.push(code(w[1]), charOf(w[1].toUpperCase()), false);
                break;
            case "screen":
                out.append("screen: ").append(mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getName()).append('\n');
                for (String s : Frame.screen) out.append(s).append('\n');
                break;
            case "hud":
                for (String s : Frame.hud) out.append(s).append('\n');
                break;
            case "chat": {
                List<String> lines;
                if (w.length > 1 && !w[1].equalsIgnoreCase(playerName)) lines = player(w[1]).heard;
                else lines = mc.field_71456_v.chat;
                synchronized (lines) {
                    for (String s : lines) out.append(s).append('\n');
                    lines.clear();
                }
                break;
            }
            case "tick": {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                break;
            }
            case "wait": {
                long end = System.nanoTime() + (long) (Double.parseDouble(w[1]) * 1e9);
                while (System.nanoTime() < end) {
                    long next = System.nanoTime() + 50000000L;
                    tick();
                    long left = next - System.nanoTime();
                    if (left > 0) Thread.sleep(left / 1000000L, (int) (left % 1000000L));
                }
                break;
            }
            case "quit":
                quit();
                break;
            default:
                out.append("unknown console line: ").append(line).append('\n');
        }
    }

    /** A line typed in chat: a client command if one matches, else sent to the server. */
    private void typed(String line, StringBuilder out) throws Exception {
        if (mc.field_71439_g == null) {
            out.append("not connected\n");
            return;
        }
        if (ClientCommandHandler.instance.find(line) != null) {
            on(Side.CLIENT, () -> ClientCommandHandler.instance.func_71556_a(mc.field_71439_g, line));
            return;
        }
        mc.field_71439_g.func_71165_d(line);
    }

    /** The player right-clicks with the held item: on the client, then on the server. */
    private void use(String name) throws Exception {
        EntityPlayerMP p = player(name);
        if (p == Net.linked && mc.field_71439_g != null) {
            EntityClientPlayerMP c = mc.field_71439_g;
            ItemStack held = c.func_70694_bm();
            if (held != null) on(Side.CLIENT, () -> {
                rightClick(c, held);
                return null;
            });
        }
        onServer(() -> {
            ItemStack held = p.func_70694_bm();
            if (held != null) rightClick(p, held);
            return null;
        });
    }

    /** As the game uses the held item: the slot takes the returned stack only when it is another one or was changed. */
    private static void rightClick(net.minecraft.entity.player.EntityPlayer who, ItemStack held) {
        int size = held.field_77994_a, damage = held.func_77960_j();
        ItemStack r = held.func_77973_b().func_77659_a(held, who.field_70170_p, who);
        if (r == held && r.field_77994_a == size && r.func_77960_j() == damage) return;
        who.field_71071_by.field_70462_a[who.field_71071_by.field_70461_c] = r == null || r.field_77994_a <= 0 ? null : r;
    }

    /** Scaled GUI coordinates to LWJGL's raw ones (y from the bottom). */
    private int[] raw(int x, int y) {
        lastX = x;
        lastY = y;
        ScaledResolution r = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        int s = r.func_78325_e();
        return new int[]{x * s, mc.field_71440_d - (y + 1) * s};
    }

    private void key(String what) {
        for (KeyBinding k : KeyBinding.ALL) {
            if (!k.func_151464_g().equals(what)) continue;
            int code = k.func_151463_i();
            if (code < 0) {
                int[] r = raw(lastX, lastY);
                Mouse.push(code + 100, true, r[0], r[1], 0);
                Mouse.push(code + 100, false, r[0], r[1], 0);
            } else {
                Keyboard.push(code, charOf(Keyboard.getKeyName(code)), true);
                Keyboard.push(code, charOf(Keyboard.getKeyName(code)), false);
            }
            return;
        }
        press(what);
    }

    /** A key by its LWJGL name; "LCONTROL+TAB" holds the first keys around the last. */
    private void press(String chord) {
        String[] keys = chord.split("\\+");
        int[] codes = new int[keys.length];
        for (int i = 0; i < keys.length; i++) codes[i] = code(keys[i]);
        for (int i = 0; i < codes.length; i++) Keyboard.push(codes[i], charOf(keys[i].toUpperCase()), true);
        for (int i = codes.length - 1; i >= 0; i--) Keyboard.push(codes[i], charOf(keys[i].toUpperCase()), false);
    }

    private static int code(String keyName) {
        int code = Keyboard.getKeyIndex(keyName.toUpperCase());
        if (code == Keyboard.KEY_NONE) throw new IllegalArgumentException("no key " + keyName);
        return code;
    }

    private static char charOf(String keyName) {
        if (keyName == null) return 0;
        if (keyName.length() == 1) return Character.toLowerCase(keyName.charAt(0));
        if (keyName.equals("SPACE")) return ' ';
        if (keyName.equals("RETURN")) return '\r';
        if (keyName.equals("BACK")) return '\b';
        return 0;
    }

    private static int codeOf(char c) {
        if (c == ' ') return Keyboard.KEY_SPACE;
        return Keyboard.getKeyIndex(String.valueOf(Character.toUpperCase(c)));
    }

    /** Every console line in a list, one after another. */
    public String runAll(String... lines) {
        StringBuilder b = new StringBuilder();
        for (String l : Arrays.asList(lines)) b.append(run(l));
        return b.toString();
    }
}
