/*
 * Adds the client side to the common proxy: at init it runs the shared setup, then registers the
 * packet listener, event subscribers, the open key and a client-side menu command. The key and the
 * command only queue the menu, and the END phase of each client tick opens it and runs any delayed
 * list request.
 */
package su.fm.finekits.client;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.InputEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraftforge.client.ClientCommandHandler;

import org.lwjgl.input.Keyboard;

import su.fm.finekits.CommonProxy;
import su.fm.finekits.server.KitsServer;

/**
 * Клиентская часть модуля: клавиша, команда меню и сетевой обработчик.
 */
public final class ClientProxy extends CommonProxy {

	/**
	 * Клавиша открывает меню.
	 */
	static final KeyBinding OPEN = new KeyBinding("key.finekits.open", Keyboard.KEY_K, "key.categories.finekits");

	@Override
	public void serverMods(boolean hasKits) {
		// KitsClient.tick sends the delayed list request only while this flag is true.
		KitsClient.serverHasKits = hasKits;
	}

	@Override
	public void init(FMLInitializationEvent event) {
		// The shared setup runs first, before KitsServer.channel() is used below.
		super.init(event);
		KitsServer.channel().register(KitsClient.INSTANCE);
		FMLCommonHandler.instance().bus().register(KitsClient.INSTANCE);
		// Lets onKey and onTick below receive input and tick events.
		FMLCommonHandler.instance().bus().register(this);
		ClientRegistry.registerKeyBinding(OPEN);
		ClientCommandHandler.instance.func_71560_a(new MenuCommand());
	}

	@SubscribeEvent
	public void onKey(InputEvent.KeyInputEvent event) {
		Minecraft mc = Minecraft.func_71410_x();
		// Only with no screen open and a player in the world, so pressing the key in chat or
		// another GUI does nothing.
		if (mc.field_71462_r == null && mc.field_71439_g != null && OPEN.func_151468_f())
			KitsMenu.open();
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent event) {
		// Tick events come in two phases; acting only on END runs the queued work once per tick.
		if (event.phase != TickEvent.Phase.END)
			return;
		KitsMenu.tick();
		KitsClient.tick();
	}

	/**
	 * /kitmenu — открывает меню FineKits.
	 */
	private static final class MenuCommand extends CommandBase {

		@Override
		public String func_71517_b() {
			return "kitmenu";
		}

		@Override
		public List func_71514_a() {
			return Arrays.asList("наборы", "kitsmenu");
		}

		@Override
		public String func_71518_a(ICommandSender sender) {
			return "/kitmenu";
		}

		@Override
		public boolean func_71519_b(ICommandSender sender) {
			// Any sender may run it, so there is no permission check.
			return true;
		}

		@Override
		public int func_82362_a() {
			return 0;
		}

		@Override
		public void func_71515_b(ICommandSender sender, String[] args) {
			KitsMenu.open();
		}
	}
}
