/*
 * Adds client-only setup to the common proxy: preInit loads the client config, init wires the
 * packet, tick and key listeners, the open key and the /tpmenu command, and postInit may offer a
 * FineHub tab. Both the key and the command only queue the window in TeleportMenu, and onTick
 * opens it at the end of a client tick.
 */
package su.fm.fineteleport.client;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.InputEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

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
import su.fm.fineteleport.CommonProxy;
import su.fm.fineteleport.FineTeleport;
import su.fm.fineteleport.server.TpServer;

/** Что FineTeleport делает только на физическом клиенте. */
public final class ClientProxy extends CommonProxy {

  /** Открыть окно. По умолчанию не назначена — игрок назначает сам. */
  static final KeyBinding OPEN =
      new KeyBinding("key.fineteleport.open", 0, "key.categories.fineteleport");

  @Override
  public void preInit(FMLPreInitializationEvent event) {
    super.preInit(event);
    // Loaded here, before postInit, which reads hubTab and the other hub fields.
    ClientConfig.load(new File(FineDirs.module("fineteleport"), "fineteleport.cfg"));
  }

  @Override
  public void init(FMLInitializationEvent event) {
    // super.init calls TpServer.open, which runs before TpServer.channel is used on the next line.
    super.init(event);
    TpServer.channel().register(TpClient.INSTANCE);
    FMLCommonHandler.instance().bus().register(TpClient.INSTANCE); // отключение от сервера
    FMLCommonHandler.instance().bus().register(this);              // клавиша, тик
    // Key code 0 leaves the binding unassigned, and onKey ignores it until the player sets a key.
    ClientRegistry.registerKeyBinding(OPEN);
    // This is a client-side command, so /tpmenu and its aliases are handled locally and are not
    // sent to the server.
    ClientCommandHandler.instance.func_71560_a(new MenuCommand());
  }

  @Override
  public void postInit(FMLPostInitializationEvent event) {
    if (ClientConfig.hubTab) registerHubTab();
  }

  @Override
  public void serverHasMod(boolean has) {
    // TpClient.send and the hub tab's visible supplier both read this flag, so outgoing requests
    // and the tab depend on it.
    TpClient.serverHas = has;
  }

  /** Вкладка в FineHub — через рефлексию: без FineHub мод работает и так. */
  private static void registerHubTab() {
    Map<String, Object> tab = new HashMap<>();
    tab.put("id", "teleport");
    tab.put("title", ClientConfig.hubTitle);
    tab.put("icon", ClientConfig.hubIcon);
    tab.put("order", ClientConfig.hubOrder);
    tab.put("tooltip", "Варпы, дома и запросы к игрокам");
    // Каждый показ — свежий экран
    Supplier<GuiScreen> factory = () -> new GuiTeleport(null);
    tab.put("screen", factory);
    tab.put("owns", GuiTeleport.class);
    // Gives the window's bounds for a GuiTeleport and null for any other screen.
    tab.put("bounds", (Function<Object, int[]>) s -> s instanceof GuiTeleport ? ((GuiTeleport) s).bounds() : null);
    // Reads serverHas on every call, so the tab's visibility tracks the current connection.
    tab.put("visible", (BooleanSupplier) () -> TpClient.serverHas);
    tab.put("navKeys", true);
    try {
      Class<?> api = Class.forName("su.fm.finehub.api.FineHubApi");
      // register is static, hence the null target; only a Boolean.TRUE result logs registered, and
      // any other result logs refused.
      Object ok = api.getMethod("register", Map.class).invoke(null, tab);
      FineTeleport.LOG.info("FineTeleport: tab teleport in FineHub " + (Boolean.TRUE.equals(ok) ? "registered" : "refused"));
    } catch (ReflectiveOperationException | LinkageError e) {
      FineTeleport.LOG.info("FineTeleport: no FineHub, no tab (the window opens by /tpmenu or its key)");
    }
  }

  @SubscribeEvent
  public void onKey(InputEvent.KeyInputEvent event) {
    // The press check consumes one queued press, so each press requests the window once.
    Minecraft mc = Minecraft.func_71410_x();
    // Только в мире без открытого экрана и если клавиша назначена.
    if (mc.field_71462_r == null
        && mc.field_71439_g != null
        && OPEN.func_151463_i() != 0
        && OPEN.func_151468_f()) {
      TeleportMenu.open();
    }
  }

  @SubscribeEvent
  public void onTick(TickEvent.ClientTickEvent event) {
    // The client tick event fires in both the START and END phases; checking for END makes the
    // queued open run once per tick.
    if (event.phase == TickEvent.Phase.END) TeleportMenu.tick();
  }

  /** Команда {@code /tpmenu}: окно открывается и без клавиши. */
  private static final class MenuCommand extends CommandBase {
    @Override public String func_71517_b() { return "tpmenu"; }
    @Override public List<String> func_71514_a() { return Arrays.asList("телепорт", "варпы", "warpmenu"); }
    @Override public String func_71518_a(ICommandSender sender) { return "/tpmenu"; }
    @Override public boolean func_71519_b(ICommandSender sender) { return true; }
    @Override public int func_82362_a() { return 0; }
    @Override public void func_71515_b(ICommandSender sender, String[] args) {
      // Only queues the window through TeleportMenu, like the key does.
      TeleportMenu.open();
    }
  }
}
