package su.fm.fineprofile.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;

import su.fm.fineprofile.FineProfile;
import su.fm.fineprofile.net.Proto;
import su.fm.fineprofile.server.ProfileServer;

/**
 * the client side of the channel: says hello once per
 * connection, asks for what the screens need and drops
 * everything on disconnect
 */
public final class ProfileClient {

	static final ProfileClient INSTANCE = new ProfileClient();

	static volatile boolean serverHas;
	/** ready, flags and note come from the server's hello */
	static volatile boolean ready;
	static volatile int serverFlags;
	static volatile String serverNote = "";
	/** the hello goes out once per connection */
	static volatile boolean helloSent;

	/** the latest answers of the server, null until one arrives */
	static volatile ProfileState profile;
	static volatile TopsState tops;

	/** when each was last asked for */
	static volatile long profileAskedAt;
	static volatile long topsAskedAt;

	private ProfileClient() {
	}

	static void askProfile() {
		profileAskedAt = System.currentTimeMillis();
		send(Unpooled.buffer().writeByte(Proto.C_PROFILE));
	}

	static void askTops() {
		topsAskedAt = System.currentTimeMillis();
		send(Unpooled.buffer().writeByte(Proto.C_TOPS));
	}

	private static void send(ByteBuf data) {
		Minecraft mc = Minecraft.func_71410_x();
		// Silently dropped without a player, a channel or the mod on the server.
		if (mc.field_71439_g == null || ProfileServer.channel() == null || !serverHas) {
			return;
		}
		ProfileServer.channel().sendToServer(new FMLProxyPacket(data, "FineProfile"));
	}

	/**
	 * serverHas and the ask times survive the reset.
	 */
	static void clear() {
		ready = false;
		helloSent = false;
		profile = null;
		tops = null;
		serverFlags = 0;
		serverNote = "";
	}

	/** sends the hello once a player is in the world, then runs
	 * pending screen opens and the debug dump */
	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent event) {
		// Only the END phase runs, so the work happens once per tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.func_71410_x();
		if (!helloSent && serverHas && mc.field_71439_g != null && mc.field_71441_e != null) {
			helloSent = true;
			// The hello carries the protocol version as a short.
			send(Unpooled.buffer().writeByte(Proto.C_HELLO).writeShort(Proto.VERSION));
		}
		Menu.tick();
		debug(mc);
	}

	/** debug dump file, set by -Dfineprofile.debug */
	static final String DEBUG = System.getProperty("fineprofile.debug");
	private static long debugAt;

	/** the client state for the debug dump */
	static String debugLine() {
		return "client serverHas " + serverHas + " ready " + ready + " flags " + serverFlags + " profile " + (profile != null)
				+ " tops " + (tops != null) + "\n";
	}

	/** writes the state at most twice a second while none of our
	 * screens is open; those write their own dump */
	private static void debug(Minecraft mc) {
		long now = System.currentTimeMillis();
		// Writes at most every 500 ms.
		if (DEBUG == null || mc.field_71462_r instanceof GuiProfile || mc.field_71462_r instanceof GuiTops || now - debugAt < 500) {
			return;
		}
		debugAt = now;
		try {
			Files.write(new File(DEBUG).toPath(), ("screen " + (mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getName()) + "\n" + debugLine())
					.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignored) {
		}
	}

	/** answers are read on the network thread and handed over to
	 * the client thread */
	@SubscribeEvent
	public void onPacket(FMLNetworkEvent.ClientCustomPacketEvent event) {
		try {
			ByteBuf data = event.packet.payload();
			// The first byte is the op. Unknown ops are ignored.
			int op = data.readByte();
			Minecraft mc = Minecraft.func_71410_x();
			switch (op) {
				case Proto.S_HELLO:
					int version = data.readShort();
					int flags = data.readInt();
					String note = Proto.str(data);
					// A version mismatch is only logged, and the hello is still applied.
					if (version != Proto.VERSION) {
						FineProfile.LOG.warn("FineProfile: the server speaks version " + version + ", this client " + Proto.VERSION);
					}
					// The state fields are written on the client thread through the scheduled
					// task, not here on the network thread.
					mc.func_152344_a(() -> {
						ready = (flags & Proto.F_ON) != 0;
						serverFlags = flags;
						serverNote = note;
					});
					break;
				case Proto.S_PROFILE: {
					ProfileState s = ProfileState.read(Proto.unpack(data));
					// Stamped on the network thread at receipt, before the hand-over.
					s.receivedAt = System.currentTimeMillis();
					mc.func_152344_a(() -> profile = s);
					break;
				}
				case Proto.S_TOPS: {
					TopsState s = TopsState.read(Proto.unpack(data));
					s.receivedAt = System.currentTimeMillis();
					mc.func_152344_a(() -> tops = s);
					break;
				}
				case Proto.S_OPEN: {
					// W_TOPS opens the tops. Any other value opens the profile, through Menu on a later
					// tick.
					int w = data.readByte();
					mc.func_152344_a(() -> {
						if (w == Proto.W_TOPS) {
							Menu.openTops(null);
						} else {
							Menu.openProfile(null);
						}
					});
					break;
				}
			}
		} catch (Exception e) {
			/* a broken answer leaves the previous or the empty state */
			FineProfile.LOG.warn("FineProfile: broken answer of the server", e);
		}
	}

	/** forgets everything about the server on disconnect */
	@SubscribeEvent
	public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
		// Scheduled on the client thread, so it runs after answers already queued there.
		Minecraft.func_71410_x().func_152344_a(ProfileClient::clear);
	}
}
