/*
 * Wires the shop into the client on top of the common proxy: preInit reads the client cfg, init
 * keeps the common setup and then hooks ShopClient to the shop channel and the FML bus, adds the
 * open key, /shopmenu and, when ShopClient.DEBUG is set, /fsbench, and postInit offers a FineHub
 * tab if the cfg allows it. The key and the commands end in ShopMenu.open or ShopClient calls.
 * serverHasMod stores the server's flag in ShopClient.serverHas, which the tab's visibility check
 * reads on every call.
 */
package su.fm.fineshop.client;

import com.google.gson.JsonObject;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.InputEvent;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraftforge.client.ClientCommandHandler;

import su.fm.finelib.FineDirs;
import su.fm.fineshop.CommonProxy;
import su.fm.fineshop.FineShop;
import su.fm.fineshop.server.ShopServer;

public final class ClientProxy extends CommonProxy {

    static final KeyBinding OPEN =
            new KeyBinding("key.fineshop.open", 0, "key.categories.fineshop");

    @Override
    public void preInit(FMLPreInitializationEvent event) {
        super.preInit(event);
        // Runs in preInit so the cfg values are set before postInit checks hubTab and builds the
        // tab from them.
        ClientConfig.load(new File(FineDirs.module("fineshop"), "fineshop-client.cfg"));
    }

    @Override
    public void init(FMLInitializationEvent event) {
        super.init(event);
        // ShopClient.INSTANCE goes both on the shop channel and on the FML event bus; this proxy
        // goes on the bus too so that onKey receives key events.
        ShopServer.channel().register(ShopClient.INSTANCE);
        FMLCommonHandler.instance().bus().register(ShopClient.INSTANCE);
        FMLCommonHandler.instance().bus().register(this);
        ClientRegistry.registerKeyBinding(OPEN);
        ClientCommandHandler.instance.func_71560_a(new MenuCommand());
        if (ShopClient.DEBUG != null) {
            ClientCommandHandler.instance.func_71560_a(new BenchCommand());
        }
    }

    @Override
    public void postInit(FMLPostInitializationEvent event) {
        if (ClientConfig.hubTab) {
            registerHubTab();
        }
    }

    @Override
    public void serverHasMod(boolean has) {
        ShopClient.serverHas = has;
    }

    /** FineHubApi by reflection: without it the key is still there and the command is still there. */
    private static void registerHubTab() {
        // Lambdas need a functional interface as target type, so each one is cast before going
        // into the Object-valued map.
        Map<String, Object> tab = new HashMap<String, Object>();
        tab.put("id", "shop");
        tab.put("title", ClientConfig.hubTitle);
        tab.put("icon", ClientConfig.hubIcon);
        tab.put("order", Integer.valueOf(ClientConfig.hubOrder));
        tab.put("tooltip", "Товары за фаники, ресурсы и донат");
        // Each call of the supplier builds a new GuiShop.
        tab.put("screen", (Supplier<GuiScreen>) () -> new GuiShop(null));
        tab.put("owns", GuiShop.class);
        // Gives null for any screen that is not a GuiShop.
        tab.put("bounds", (Function<Object, int[]>) s ->
                s instanceof GuiShop ? ((GuiShop) s).bounds() : null);
        tab.put("navKeys", Boolean.TRUE);
        // Reads ShopClient.serverHas at each call, so the tab follows later serverHasMod calls.
        tab.put("visible", (BooleanSupplier) () -> ShopClient.serverHas);
        try {
            // Calls the static register(Map) with a null receiver; a result other than
            // Boolean.TRUE is logged as refused.
            Object ok = Class.forName("su.fm.finehub.api.FineHubApi")
                    .getMethod("register", Map.class).invoke(null, tab);
            FineShop.LOG.info("FineShop: tab shop in FineHub " + (Boolean.TRUE.equals(ok) ? "registered" : "refused"));
        } catch (ReflectiveOperationException | LinkageError e) {
            // No FineHub installed, not an error: the window still opens by /shopmenu or the key.
            FineShop.LOG.info("FineShop: no FineHub, no tab (the window opens by /shopmenu or its key)");
        }
    }

    @SubscribeEvent
    public void onKey(InputEvent.KeyInputEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71462_r != null || mc.field_71439_g == null) return;
        if (OPEN.func_151463_i() != 0 && OPEN.func_151468_f()) {
            // Same call as /shopmenu, so the key and the command open the same menu.
            ShopMenu.open();
        }
    }

    private static final class MenuCommand extends CommandBase {

        @Override
        public String func_71517_b() {
            return "shopmenu";
        }

        @Override
        public List<String> func_71514_a() {
            // Both aliases, Cyrillic and Latin spelling, run the same command as /shopmenu.
            return Arrays.asList("магазин", "magazin");
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return "/shopmenu";
        }

        @Override
        public boolean func_71519_b(ICommandSender sender) {
            return true;
        }

        @Override
        public int func_82362_a() {
            return 0;
        }

        @Override
        public void func_71515_b(ICommandSender sender, String[] args) {
            ShopMenu.open();
        }
    }

    /** Registered only when {@code ShopClient.DEBUG} is set. */
    private static final class BenchCommand extends CommandBase {

        @Override
        public String func_71517_b() {
            return "fsbench";
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return "/fsbench admin <op> [key=value...]"
                    + " | hist [key=value...]"
                    + " | buy|buy2 <lot> <ver> <alt> <units>";
        }

        @Override
        public boolean func_71519_b(ICommandSender sender) {
            return true;
        }

        @Override
        public int func_82362_a() {
            return 0;
        }

        @Override
        public void func_71515_b(ICommandSender sender, String[] args) {
            // admin needs its op word in args[1]; hist may come with no pairs at all.
            if ((args.length >= 2 && args[0].equals("admin"))
                    || (args.length >= 1 && args[0].equals("hist"))) {
                boolean hist = args[0].equals("hist");
                JsonObject o = new JsonObject();
                // Pairs start after the op for admin and right after hist otherwise.
                for (int i = hist ? 1 : 2; i < args.length; i++) {
                    int eq = args[i].indexOf('=');
                    // Skips tokens without '=' and ones starting with it, since the key would be
                    // empty.
                    if (eq <= 0) continue;
                    String k = args[i].substring(0, eq);
                    String v = args[i].substring(eq + 1);
                    // At most nine digits keep parseInt within int range: n=42 becomes the number
                    // 42, n=1234567890 stays the string.
                    if (v.matches("-?\\d{1,9}")) {
                        o.addProperty(k, Integer.parseInt(v));
                    } else if (v.equals("true") || v.equals("false")) {
                        o.addProperty(k, Boolean.parseBoolean(v));
                    } else {
                        o.addProperty(k, v);
                    }
                }
                if (hist) {
                    ShopClient.askHistory(o);
                } else {
                    ShopClient.admin(args[1], o);
                }
                return;
            }
            // Any other op, or a count other than five, ends silently.
            if (args.length != 5 || !(args[0].equals("buy") || args[0].equals("buy2"))) return;
            // A non-numeric argument makes parseInt throw NumberFormatException out of this
            // method.
            int lot = Integer.parseInt(args[1]);
            int ver = Integer.parseInt(args[2]);
            int alt = Integer.parseInt(args[3]);
            int units = Integer.parseInt(args[4]);
            // buy2 sends through buyTwice, buy through buy, with the same four numbers.
            if (args[0].equals("buy2")) {
                ShopClient.buyTwice(lot, ver, alt, units);
            } else {
                ShopClient.buy(lot, ver, alt, units);
            }
        }
    }
}
