/*
 * Client half of the mod: preInit loads ClientConfig into Toasts.config, registers a Toasts
 * instance on the Forge and FML buses and registers this proxy on the FML bus. Hooks called for
 * server messages queue the real work (toasts, icons, request cards) onto the client thread. A
 * handshake links the flags: connecting marks Hello as due, serverVersion records whether the
 * server is 1.2 or newer, and the end-of-tick handler sends Hello once a player and a connection
 * exist and the server qualifies. Disconnecting resets both flags and clears cards and icons. When
 * the finenotifications.debug property names a file, a chat command for answering requests is
 * added and state is dumped to that file.
 */
package su.fm.finenotifications.client;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.common.MinecraftForge;

import su.fm.finelib.FineDirs;
import su.fm.finelib.client.FileIcons;
import su.fm.finenotifications.CommonProxy;
import su.fm.finenotifications.FineNotifications;
import su.fm.finenotifications.Notice;
import su.fm.finenotifications.RequestMessages;

/**
 * Клиентская половина мода.
 */
public class ClientProxy extends CommonProxy {

	/** Иконки, присланные сервером в виде PNG. */
	static final FileIcons FILE_ICONS = new FileIcons(FineNotifications.LOG,
			"FineNotifications");

	/** Сервер сообщил версию с запросами (1.2 и новее). */
	private static volatile boolean serverRequests;
	/** После входа на сервер ещё нужно отправить Hello. */
	private static volatile boolean helloDue;

	/** Файл для отладочного вывода; {@code null} — отладка выключена. */
	private static final String DEBUG = System.getProperty("finenotifications.debug");
	/**
	 * Time of the last debug write, from Minecraft's millisecond clock; the tick handler rewrites
	 * the file at most about every 250 ms.
	 */
	private static long debugAt;

	@Override
	public void preInit(FMLPreInitializationEvent event) {
		Toasts.config = new ClientConfig(
				new File(FineDirs.module("finenotifications"), "finenotifications-client.cfg"));
		Toasts toasts = new Toasts();
		MinecraftForge.EVENT_BUS.register(toasts);
		// Toasts is registered on both buses, so its handlers for either kind of event are called.
		FMLCommonHandler.instance().bus().register(toasts);
		FMLCommonHandler.instance().bus().register(this);
		if (DEBUG != null) {
			// The debug command exists only while the debug property is set.
			ClientCommandHandler.instance.func_71560_a(new ForgeAnswer());
		}
	}

	/** Отладочная команда: ответить на запрос из чата. */
	private static final class ForgeAnswer extends CommandBase {

		@Override
		public String func_71517_b() {
			return "fnreq-forge";
		}

		@Override
		public String func_71518_a(ICommandSender sender) {
			return "/fnreq-forge <id> <yes|no>";
		}

		@Override
		public boolean func_71519_b(ICommandSender sender) {
			return true;
		}

		@Override
		public void func_71515_b(ICommandSender sender, String[] args) {
			if (args.length == 2) {
				// The answer is sent without checking for a card. The second argument counts as
				// yes only if it starts with a lowercase y, so "yes" answers yes, while "Yes" or
				// "no" answer no.
				FineNotifications.network
						.sendToServer(new RequestMessages.Answer(Integer.parseInt(args[0]), args[1].startsWith("y")));
			}
		}
	}

	/** Показ переносится в поток клиента. */
	@Override
	public void show(Notice notice) {
		Minecraft.func_71410_x().func_152344_a(() -> Toasts.add(notice));
	}

	@Override
	public void iconFile(String path, byte[] png) {
		Minecraft.func_71410_x().func_152344_a(() -> FILE_ICONS.put(path, png));
	}

	@Override
	public void showRequest(RequestMessages.Show message) {
		Minecraft.func_71410_x().func_152344_a(() -> RequestCards.show(message));
	}

	@Override
	public void dismissRequest(int id) {
		Minecraft.func_71410_x().func_152344_a(() -> RequestCards.dismiss(id));
	}

	@Override
	public void serverVersion(String version) {
		// Each report overwrites the flag, so a later report of an older version turns requests
		// off again.
		serverRequests = atLeast(version, 1, 2);
	}

	/** Версия не ниже major.minor; нечитаемая версия — false. */
	static boolean atLeast(String version, int major, int minor) {
		if (version == null) {
			return false;
		}
		// "1.2.3" splits into 1, 2, 3, so a=1 and b=2 and 1.2 passes. "v1.10" splits into "", 1,
		// 10, so the leading empty part is skipped and 1.10 passes. "1" alone gives b=0 and fails
		// the 1.2 check.
		String[] part = version.trim().split("[^0-9]+");
		try {
			int i = part.length > 0 && part[0].isEmpty() ? 1 : 0;
			int a = Integer.parseInt(part[i]);
			int b = part.length > i + 1 ? Integer.parseInt(part[i + 1]) : 0;
			return a > major || (a == major && b >= minor);
		} catch (RuntimeException e) {
			return false;
		}
	}

	@SubscribeEvent
	public void onConnect(FMLNetworkEvent.ClientConnectedToServerEvent event) {
		// This only marks Hello as due; the tick handler sends it once the player and the
		// connection exist.
		helloDue = true;
	}

	@SubscribeEvent
	public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
		helloDue = false;
		// Cleared so that the next server must report its version again before Hello goes out.
		serverRequests = false;
		// Clearing is queued on the client thread, like the other card and icon operations.
		Minecraft.func_71410_x().func_152344_a(() -> {
			RequestCards.clear();
			FILE_ICONS.clear();
		});
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent event) {
		// Work is done once per tick, in the end phase.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.func_71410_x();
		// Hello отправляем, когда уже есть игрок и сетевое соединение
		if (helloDue && mc.field_71439_g != null && mc.func_147114_u() != null) {
			// Hello goes out once serverVersion has reported 1.2 or newer, or at once when the
			// server is integrated; until then it stays due.
			if (serverRequests || mc.func_71356_B()) { // в одиночной игре сервер свой
				helloDue = false;
				FineNotifications.network.sendToServer(new RequestMessages.Hello());
				FineNotifications.LOG.info("FineNotifications: requests on, the server knows them");
			}
		}

		if (DEBUG != null && Minecraft.func_71386_F() - debugAt > 250) {
			debugAt = Minecraft.func_71386_F();
			try {
				String screen = mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getName();
				// Files.write replaces the file each time, so it holds only the latest snapshot.
				Files.write(new File(DEBUG).toPath(), (("screen " + screen + "\n") + RequestCards.debug()
						+ Toasts.debug()).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
				// отладочный вывод не должен мешать игре
			}
		}
	}
}
