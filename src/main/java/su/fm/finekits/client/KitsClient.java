package su.fm.finekits.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NBTTagCompound;

import su.fm.finekits.FineKits;
import su.fm.finekits.net.Protocol;
import su.fm.finekits.server.KitsServer;
import su.fm.finelib.client.FileIcons;

/**
 * Клиентская сторона обмена с сервером: запрос списка наборов, взятие
 * набора и прием файловых значков.
 * <p>
 * Все идет по одному каналу, а операция — первым байтом пакета.
 */
public final class KitsClient {

	/**
	 * Наибольший размер файла значка, который клиент принимает.
	 */
	static final int MAX_ICON = 30000;

	/**
	 * Файловые значки, полученные с сервера.
	 */
	static final FileIcons FILE_ICONS = new FileIcons(FineKits.LOG, "FineKits");

	static final KitsClient INSTANCE = new KitsClient();

	/** То, что видит меню сейчас. */
	static volatile List<KitView> kits = Collections.emptyList();

	/** Флаг bypass из последнего ответа сервера. */
	static volatile boolean bypass;

	/** Когда пришел список; 0 — еще не приходил. */
	static volatile long listedAt;

	/** Когда список спрашивали в последний раз. */
	static volatile long askedAt;

	/** Набор, за которым уже пошли и ждут ответа. */
	static volatile String claiming;

	static volatile long claimedAt;

	/** Итог последней попытки — и когда он пришел. */
	static volatile String resultId;

	static volatile boolean resultOk;

	static volatile long resultAt;

	/**
	 * Стоит ли FineKits на сервере, к которому сейчас подключен игрок.
	 */
	static volatile boolean serverHasKits;

	/** Момент отложенного запроса списка после входа; 0 — не запланирован. */
	private static long askAt;

	private KitsClient() {
	}

	/**
	 * Зовется с клиентского END-тика: проверяет, не настал ли момент
	 * отложенного запроса.
	 */
	static void tick() {
		// Without a player or network handler it returns with askAt still set, so the check
		// repeats on the next tick.
		if (askAt != 0 && System.currentTimeMillis() >= askAt) {
			Minecraft mc = Minecraft.func_71410_x();
			if (mc.field_71439_g == null || mc.func_147114_u() == null)
				return;
			askAt = 0;
			// Asks only if the server has FineKits, no list has arrived yet, and nothing was asked
			// in the last 2000 ms.
			if (serverHasKits && listedAt == 0
					&& System.currentTimeMillis() - askedAt > 2000L)
				ask();
		}
	}

	@SubscribeEvent
	public void onConnect(FMLNetworkEvent.ClientConnectedToServerEvent event) {
		// The first list request is not sent here; it is scheduled 3000 ms ahead and sent from
		// tick().
		askAt = System.currentTimeMillis() + 3000L;
	}

	/**
	 * Просит список наборов.
	 */
	static void ask() {
		askedAt = System.currentTimeMillis();
		// LIST followed by the client's version as a short.
		send(Unpooled.buffer().writeByte(Protocol.LIST)
				.writeShort(Protocol.CLIENT_VERSION));
	}

	static void claim(String id) {
		// Set before sending, even if send drops the packet. It then stays set until a RESULT
		// answer or clear().
		claiming = id;
		claimedAt = System.currentTimeMillis();
		ByteBuf out = Unpooled.buffer().writeByte(Protocol.CLAIM);
		ByteBufUtils.writeUTF8String(out, id);
		send(out);
	}

	/**
	 * Шлет пакет серверу по каналу модуля, если игрок в мире.
	 */
	private static void send(ByteBuf data) {
		// With no player or no channel the packet is silently dropped.
		if (Minecraft.func_71410_x().field_71439_g == null
				|| KitsServer.channel() == null)
			return;
		KitsServer.channel().sendToServer(new FMLProxyPacket(data, "FineKits"));
	}

	/** По уходу с сервера. */
	static void clear() {
		askAt = 0;
		kits = Collections.emptyList();
		listedAt = 0;
		askedAt = 0;
		FILE_ICONS.clear();
		claiming = null;
		resultId = null;
	}

	/**
	 * Зовется из сетевого потока — разбирает пакет сразу, а состояние меняет
	 * уже в основном потоке клиента.
	 */
	@SubscribeEvent
	public void onPacket(FMLNetworkEvent.ClientCustomPacketEvent event) {
		try {
			ByteBuf data = event.packet.payload();
			byte op = data.readByte();

			if (op == Protocol.LIST) {
				// A version mismatch is only logged; parsing goes on in the same layout.
				int version = data.readShort();
				if (version != Protocol.VERSION)
					FineKits.LOG.warn("FineKits: the server speaks version "
							+ version + ", this client " + Protocol.VERSION);

				final boolean isBypass = data.readBoolean();
				data.readLong(); // время сервера не нужно: срок считается от момента приема
				// Taken before the kits are parsed. Every KitView's readyAt counts from this one
				// moment.
				final long received = System.currentTimeMillis();

				int count = data.readShort();
				final List<KitView> list = new ArrayList<KitView>(count);
				for (int i = 0; i < count; i++) {
					String id = ByteBufUtils.readUTF8String(data);
					String title = ByteBufUtils.readUTF8String(data);
					String description = ByteBufUtils.readUTF8String(data);
					String icon = ByteBufUtils.readUTF8String(data);
					long cooldown = data.readLong();
					long remaining = data.readLong();
					long last = data.readLong();
					// Bit 0 of the flags is access.
					int flags = data.readByte();
					NBTTagCompound items = ByteBufUtils.readTag(data);
					list.add(new KitView(id, title, description, icon, cooldown,
							remaining, last, (flags & 1) != 0, items, received));
				}

				// Parsing stays on the network thread; the fields the menu reads change only on
				// the main thread, all in one task.
				Minecraft.func_71410_x().func_152344_a(new Runnable() {
					@Override
					public void run() {
						bypass = isBypass;
						kits = list;
						listedAt = received;
					}
				});
			} else if (op == Protocol.ICON) {
				String name = ByteBufUtils.readUTF8String(data);
				int n = data.readInt();
				// Empty icons, icons over MAX_ICON, and lengths above the bytes left are dropped
				// without a log.
				if (n <= 0 || n > MAX_ICON || n > data.readableBytes())
					return;
				final byte[] png = new byte[n];
				data.readBytes(png);
				Minecraft.func_71410_x().func_152344_a(new Runnable() {
					@Override
					public void run() {
						FILE_ICONS.put(name, png);
					}
				});
			} else if (op == Protocol.RESULT) {
				String id = ByteBufUtils.readUTF8String(data);
				final boolean ok = data.readBoolean();
				Minecraft.func_71410_x().func_152344_a(new Runnable() {
					@Override
					public void run() {
						claiming = null;
						resultId = id;
						resultOk = ok;
						resultAt = System.currentTimeMillis();
					}
				});
			} else if (op == Protocol.REFRESH) {
				// сервер просит переспросить список — если меню открыто или список уже был
				Minecraft.func_71410_x().func_152344_a(new Runnable() {
					@Override
					public void run() {
						// Re-asks only when the menu is open or a list had already arrived.
						if (KitsMenu.isOpen() || listedAt != 0)
							ask();
					}
				});
			}
		} catch (RuntimeException e) {
			// Short reads and bad data end up here and are logged; the rest of that packet is
			// ignored.
			FineKits.LOG.warn("FineKits: broken answer of the server", e);
		}
	}

	@SubscribeEvent
	public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
		// Reset at once; the rest of the state is cleared on the main thread.
		serverHasKits = false;
		Minecraft.func_71410_x().func_152344_a(new Runnable() {
			@Override
			public void run() {
				clear();
			}
		});
	}
}
