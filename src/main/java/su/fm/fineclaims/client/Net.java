/*
 * Client end of a custom plugin-message channel, holding the state the server sends back. open()
 * registers the channel and its Handler. Each outgoing request writes an op byte and then its
 * fields through a Writer lambda into a byte buffer, and the buffer is sent only when the channel
 * is open and a local player exists. Incoming payloads are copied on the network thread, and
 * read() is then scheduled on the client main thread. read() dispatches on the first unsigned byte
 * and updates the shared static objects in place, stamping each with its receive time. Newer
 * packet fields are detected by bytes remaining after the older layout.
 */
package su.fm.fineclaims.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.FMLEventChannel;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;

//client side of the FineClaims channel and the data it receives
public final class Net {
	static final String CHANNEL = "FineClaims";
	/**
	 * Sent as a short in the hello packet.
	 */
	static final int VERSION = 7;

	private static FMLEventChannel channel;

	/**
	 * The three shared objects below are mutated in place by read() on the main thread and are
	 * never replaced.
	 */
	public static final ClaimData data = new ClaimData();
	public static final TeamData team = new TeamData();
	public static final FlagData flags = new FlagData();

	public static final List<String> staffInfo = new ArrayList<>();
	/**
	 * Milliseconds from System.currentTimeMillis when the last op 17 arrived.
	 */
	public static long staffInfoAt;

	//feedback of the last server action (op 2)
	public static String message = "";
	public static boolean messageOk = true;
	public static long messageAt;

	//team action codes sent with teamAction
	public static final int CREATE = 1;
	public static final int INVITE = 2;
	public static final int ACCEPT = 3;
	public static final int DECLINE = 4;
	public static final int KICK = 5;
	public static final int LEAVE = 6;
	public static final int TRANSFER = 7;
	public static final int DISBAND = 8;
	public static final int RENAME = 9;
	public static final int COLOR = 10;
	public static final int FAKE_ADD = 11;
	public static final int FAKE_REMOVE = 12;
	public static final int OPTION = 13;
	public static final int UNINVITE = 14;
	public static final int PROMOTE = 15;
	public static final int DEMOTE = 16;
	public static final int TAG = 17;
	public static final int RENAME_PAID = 18;
	public static final int TAG_PAID = 19;

	/**
	 * Any value of the property, even an empty one, turns on stack traces for failed packet reads.
	 */
	private static final String DEBUG = System.getProperty("fineclaims.debug");

	private Net() {
	}

	/**
	 * Must run before any request is sent; until then channel is null and send() silently drops
	 * everything.
	 */
	static void open() {
		channel = NetworkRegistry.INSTANCE.newEventDrivenChannel(CHANNEL);
		channel.register(new Handler());
	}

	/**
	 * Op 10 layout: version short, key string, then the voice-auto flag from the client config.
	 */
	public static void hello(String key) {
		send(out -> {
			out.writeByte(10);
			out.writeShort(VERSION);
			out.writeUTF(key);
			out.writeBoolean(ClientConfig.voiceAuto);
		});
	}

	/**
	 * The reply comes back as op 11 and is handled by readMap.
	 */
	public static void requestMap(int radius) {
		send(out -> {
			out.writeByte(11);
			out.writeInt(radius);
		});
	}

	/**
	 * Op 21 carries a sub-code: 1 to rejoin, 2 to set auto mode with a boolean.
	 */
	public static void voiceRejoin() {
		send(out -> {
			out.writeByte(21);
			out.writeByte(1);
		});
	}

	public static void voiceAuto(boolean on) {
		send(out -> {
			out.writeByte(21);
			out.writeByte(2);
			out.writeBoolean(on);
		});
	}

	public static void requestTeam() {
		send(out -> out.writeByte(12));
	}

	public static void requestOnline() {
		send(out -> out.writeByte(16));
	}

	/**
	 * A null arg is sent as an empty string; an arg longer than writeUTF's 65535-byte limit throws
	 * inside send(), so nothing is sent.
	 */
	public static void teamAction(int action, String arg) {
		send(out -> {
			out.writeByte(13);
			out.writeByte(action);
			out.writeUTF(arg == null ? "" : arg);
		});
	}

	public static void teamActionPaid(int action, String price, String value) {
		//price and value are sent as one argument, separated by \n
		teamAction(action, (price == null || price.isEmpty() ? "0" : price) + "\n" + (value == null ? "" : value));
	}

	public static void ecoBalance() {
		send(out -> {
			out.writeByte(22);
			out.writeByte(1);
		});
	}

	public static void ecoBuy(boolean donate, int chunks, String price) {
		send(out -> {
			out.writeByte(22);
			// Sub-code 2 for a donate purchase, 3 otherwise; sub-code 1 is the balance query and 4
			// the donate switch.
			out.writeByte(donate ? 2 : 3);
			out.writeInt(chunks);
			out.writeUTF(price);
		});
	}

	public static void ecoDonateSwitch(boolean on) {
		send(out -> {
			out.writeByte(22);
			out.writeByte(4);
			out.writeByte(on ? 1 : 0);
		});
	}

	//sends the chunk list with op 2 when taking, 3 otherwise
	public static void claim(Collection<long[]> chunks, boolean take) {
		// An empty selection sends no packet at all, unlike requestFlags and setFlag.
		if (chunks.isEmpty()) {
			return;
		}
		send(out -> {
			out.writeByte(take ? 2 : 3);
			writeChunks(out, chunks);
		});
	}

	public static void requestFlags(Collection<long[]> chunks) {
		send(out -> {
			out.writeByte(14);
			// The leading byte is 0 for an empty selection, but a zero count is still written
			// after it.
			out.writeByte(chunks.isEmpty() ? 0 : 1);
			writeChunks(out, chunks);
		});
	}

	public static void setFlag(Collection<long[]> chunks, String flag, int op, String value) {
		send(out -> {
			out.writeByte(15);
			out.writeByte(chunks.isEmpty() ? 0 : 1);
			writeChunks(out, chunks);
			out.writeUTF(flag);
			out.writeByte(op);
			out.writeUTF(value == null ? "" : value);
		});
	}

	public static void chunkFakes(int op, String name, Collection<long[]> chunks) {
		send(out -> {
			out.writeByte(18);
			out.writeByte(op);
			out.writeUTF(name == null ? "" : name);
			writeChunks(out, chunks);
		});
	}

	public static void serverMode(boolean on) {
		send(out -> {
			out.writeByte(19);
			out.writeByte(1);
			out.writeByte(on ? 1 : 0);
		});
	}

	public static void serverPen(String name, int color) {
		send(out -> {
			out.writeByte(19);
			out.writeByte(2);
			out.writeUTF(name == null ? "" : name);
			out.writeInt(color);
		});
	}

	public static void serverName(Collection<long[]> chunks) {
		send(out -> {
			out.writeByte(19);
			out.writeByte(3);
			writeChunks(out, chunks);
		});
	}

	public static void square(int r, boolean apply) {
		send(out -> {
			out.writeByte(19);
			// Sub-code 5 when applying, 4 otherwise; both carry the radius.
			out.writeByte(apply ? 5 : 4);
			out.writeInt(r);
		});
	}

	//area request; the reply arrives as op 20
	public static void requestArea(int seq, int x0, int z0, int x1, int z1) {
		send(out -> {
			out.writeByte(20);
			out.writeInt(seq);
			out.writeInt(x0);
			out.writeInt(z0);
			out.writeInt(x1);
			out.writeInt(z1);
		});
	}

	//staff info lines for one chunk; the reply arrives as op 17
	public static void requestStaffInfo(int cx, int cz) {
		send(out -> {
			out.writeByte(17);
			out.writeInt(cx);
			out.writeInt(cz);
		});
	}

	/**
	 * Writes at most 256 chunks as int pairs, narrowing each long; with 300 chunks the count is
	 * 256, and the last 44 in iteration order are skipped while the loop still runs over them.
	 */
	private static void writeChunks(DataOutputStream out, Collection<long[]> chunks) throws IOException {
		int n = Math.min(256, chunks.size());
		out.writeShort(n);
		int i = 0;
		for (long[] c : chunks) {
			if (i++ < n) {
				out.writeInt((int)c[0]);
				out.writeInt((int)c[1]);
			}
		}
	}

	private static void send(Writer writer) {
		// Drops the request when no channel is registered or no local player exists.
		if (channel == null || Minecraft.func_71410_x().field_71439_g == null) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writer.write(new DataOutputStream(bytes));
			channel.sendToServer(new FMLProxyPacket(Unpooled.wrappedBuffer(bytes.toByteArray()), CHANNEL));
		} catch (IOException ignored) {
		}
	}

	private interface Writer {
		void write(DataOutputStream out) throws IOException;
	}

	public static final class Handler {
		@SubscribeEvent
		public void onPacket(FMLNetworkEvent.ClientCustomPacketEvent event) {
			byte[] bytes = new byte[event.packet.payload().readableBytes()];
			// Copies the readable bytes without moving the reader index, so the scheduled task
			// works on its own array rather than on the packet buffer.
			event.packet.payload().getBytes(event.packet.payload().readerIndex(), bytes);
			Minecraft.func_71410_x().func_152344_a(() -> read(bytes));
		}
	}

	/**
	 * The string is always present on the wire; the leading flag decides only whether it is
	 * returned or replaced by null.
	 */
	private static String opt(DataInputStream in) throws IOException {
		boolean has = in.readByte() != 0;
		String s = in.readUTF();
		return has ? s : null;
	}

	private static void read(byte[] bytes) {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			// Unknown ops fall through to default and are ignored.
			int op = in.readUnsignedByte();
			switch (op) {
				case 1:
					readMapV1(in);
					break;
				case 2:
					messageOk = in.readByte() != 0;
					message = in.readUTF();
					messageAt = System.currentTimeMillis();
					// Marks the area view for refresh after each server reply.
					Area.dirty();
					break;
				case 11:
					readMap(in);
					// The new snapshot is stored in data first, then merged into Area.
					Area.mergeMap(data);
					break;
				case 12:
					readTeam(in);
					break;
				case 13: {
					TeamData t = Net.team;
					// The online list is replaced, not merged.
					t.online.clear();
					int n = in.readUnsignedShort();
					for (int i = 0; i < n; i++) {
						TeamData.Online o = new TeamData.Online();
						o.name = in.readUTF();
						o.team = in.readUTF();
						o.invitable = in.readByte() != 0;
						t.online.add(o);
					}
					t.onlineAt = System.currentTimeMillis();
					break;
				}
				case 14:
					readFlags(in);
					break;
				case 15:
					// Java evaluates the arguments left to right, which matches the wire order of
					// string, int and unsigned byte.
					EnterHud.show(in.readUTF(), in.readInt(), in.readUnsignedByte());
					break;
				case 16: {
					//server asks to open the claims menu at the given tab
					int tab = in.readUnsignedByte();
					Minecraft mc = Minecraft.func_71410_x();
					// Opens the menu only when no other screen is showing and a player exists.
					if (mc.field_71462_r == null && mc.field_71439_g != null) {
						mc.func_147108_a(new GuiClaims(null, tab));
					}
					break;
				}
				case 17: {
					//staff info lines for the chunk the server looked up
					staffInfo.clear();
					int n = in.readUnsignedShort();
					for (int i = 0; i < n; i++) {
						staffInfo.add(in.readUTF());
					}
					staffInfoAt = System.currentTimeMillis();
					break;
				}
				case 18: {
					//fake-chunk-limit usage
					TeamData.ChunkFakes f = team.chunkFakes;
					f.chunks = in.readUnsignedShort();
					f.names.clear();
					f.counts.clear();
					int n = in.readUnsignedShort();
					for (int i = 0; i < n; i++) {
						f.names.add(in.readUTF());
						f.counts.add(in.readUnsignedShort());
					}
					f.receivedAt = System.currentTimeMillis();
					break;
				}
				case 20:
					Area.readAnswer(in);
					break;
				case 21:
					Area.readSettings(in);
					break;
				case 22:
					PartyData.read(in);
					break;
				case 24: {
					TeamData.Eco e = team.eco;
					boolean hasCoins = in.readByte() != 0;
					// The coin string is read even when the flag is 0, which keeps the stream
					// aligned for the next fields.
					String coins = in.readUTF();
					if (hasCoins) {
						e.coins = coins;
					} else {
						e.coins = "";
					}
					e.donateState = in.readUnsignedByte();
					e.donate = in.readUTF();
					e.balanceAt = System.currentTimeMillis();
					break;
				}
				default:
					break;
			}
		} catch (IOException | RuntimeException e) {
			if (DEBUG != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads a full map snapshot into the shared data object, in place. Fields that are absent from
	 * an older packet keep their previous values, except limitWarning and the tiles.
	 */
	private static void readMap(DataInputStream in) throws IOException {
		ClaimData d = data;
		d.world = in.readUTF();
		d.cx0 = in.readInt();
		d.cz0 = in.readInt();
		d.r = in.readUnsignedByte();
		d.usedChunks = in.readInt();
		d.maxChunks = in.readInt();
		d.usedAreas = in.readInt();
		d.maxAreas = in.readInt();
		d.legacyChunks = in.readInt();
		d.flags = in.readInt();
		d.teamKey = in.readUTF();
		d.teamLabel = in.readUTF();
		d.tier = in.readUTF();
		int labels = in.readUnsignedShort();
		d.labels.clear();
		for (int i = 0; i < labels; i++) {
			ClaimData.Label l = new ClaimData.Label();
			l.key = in.readUTF();
			l.text = in.readUTF();
			l.leader = in.readUTF();
			l.color = in.readInt();
			l.locked = in.readByte() != 0;
			d.labels.add(l);
		}
		// Each of the side()*side() cells carries a kind byte and an owner short.
		int n = d.side() * d.side();
		byte[] kinds = new byte[n];
		short[] owners = new short[n];
		for (int i = 0; i < n; i++) {
			kinds[i] = in.readByte();
			owners[i] = in.readShort();
		}
		// The arrays are assigned only after they are completely read, so readers never see a
		// partly filled grid.
		d.kinds = kinds;
		d.ownerOf = owners;
		int mates = in.readUnsignedShort();
		d.mates.clear();
		for (int i = 0; i < mates; i++) {
			ClaimData.Mate m = new ClaimData.Mate();
			m.name = in.readUTF();
			m.x = in.readInt();
			m.z = in.readInt();
			m.yaw = in.readShort();
			d.mates.add(m);
		}
		//optional tail; read only if the packet carries more bytes
		if (in.available() > 0) {
			// The tail repeats one tag per label, in the same order as the label list read above.
			for (int i = 0; i < labels; i++) {
				d.labels.get(i).tag = in.readUTF();
			}
			d.limitWarning = in.readUTF();
			d.squareMax = in.readUnsignedByte();
			d.penName = in.readUTF();
			d.penColor = in.readInt();
		} else {
			d.limitWarning = "";
		}
		// Tiles are reset on every snapshot, so a packet without the tile block clears any
		// previous heightmap.
		d.oldTiles.clear();
		d.tiles = null;
		//optional heightmap tiles, flagged by a leading byte
		if (in.available() > 0 && in.readByte() != 0) {
			d.tileLimit = in.readInt();
			d.tileWarn = in.readUnsignedByte();
			d.tileDanger = in.readUnsignedByte();
			short[] t = new short[n];
			for (int i = 0; i < n; i++) {
				t[i] = in.readShort();
			}
			int old = in.readUnsignedShort();
			for (int i = 0; i < old; i++) {
				int index = in.readUnsignedShort();
				// oldTiles maps a cell index to a pair of shorts; the two readShort calls run left
				// to right in wire order.
				d.oldTiles.put(index, new int[]{in.readShort(), in.readShort()});
			}
			d.tiles = t;
		}
		d.receivedAt = System.currentTimeMillis();
	}

	//older map snapshot without team info, tags, mates or tiles
	private static void readMapV1(DataInputStream in) throws IOException {
		ClaimData d = data;
		d.world = in.readUTF();
		d.cx0 = in.readInt();
		d.cz0 = in.readInt();
		d.r = in.readUnsignedByte();
		d.usedChunks = in.readInt();
		d.maxChunks = in.readInt();
		d.usedAreas = in.readInt();
		d.maxAreas = in.readInt();
		int f = in.readUnsignedByte();
		//the two low bits map directly, the rest get fixed defaults
		d.flags = ((f & 1) != 0 ? 1 : 0)
				| ((f & 2) != 0 ? 2 : 0)
				| 0x10 | 0x20 | 0x100;
		int labels = in.readUnsignedShort();
		d.labels.clear();
		for (int i = 0; i < labels; i++) {
			ClaimData.Label l = new ClaimData.Label();
			l.text = in.readUTF();
			// The old format sends only the label text, so the key and leader copy it and the
			// color is fixed.
			l.key = l.text;
			l.leader = l.text;
			l.color = 0xD9534F;
			d.labels.add(l);
		}
		int n = d.side() * d.side();
		byte[] kinds = new byte[n];
		short[] owners = new short[n];
		for (int i = 0; i < n; i++) {
			kinds[i] = in.readByte();
			owners[i] = in.readShort();
		}
		d.kinds = kinds;
		d.ownerOf = owners;
		d.mates.clear();
		d.receivedAt = System.currentTimeMillis();
	}

	private static void readTeam(DataInputStream in) throws IOException {
		TeamData t = Net.team;
		t.key = in.readUTF();
		t.solo = in.readByte() != 0;
		t.name = in.readUTF();
		t.color = in.readInt();
		t.leader = in.readUTF();
		// Only the value 2 means leader.
		t.isLeader = in.readUnsignedByte() == 2;
		t.options = in.readUnsignedByte();
		t.sizeLimit = in.readInt();
		t.tier = in.readUTF();
		t.usedChunks = in.readInt();
		t.maxChunks = in.readInt();
		t.usedAreas = in.readInt();
		t.maxAreas = in.readInt();
		t.locked = in.readByte() != 0;
		t.members.clear();
		int n = in.readUnsignedShort();
		for (int i = 0; i < n; i++) {
			TeamData.Member m = new TeamData.Member();
			m.name = in.readUTF();
			m.online = in.readByte() != 0;
			m.tier = in.readUTF();
			m.leader = in.readByte() != 0;
			t.members.add(m);
		}
		t.fakes.clear();
		n = in.readUnsignedShort();
		for (int i = 0; i < n; i++) {
			t.fakes.add(in.readUTF());
		}
		t.invited.clear();
		n = in.readUnsignedShort();
		for (int i = 0; i < n; i++) {
			t.invited.add(in.readUTF());
		}
		t.incoming.clear();
		n = in.readUnsignedShort();
		long now = System.currentTimeMillis();
		for (int i = 0; i < n; i++) {
			TeamData.Invite inv = new TeamData.Invite();
			inv.key = in.readUTF();
			inv.name = in.readUTF();
			inv.inviter = in.readUTF();
			// Seconds from the server become an absolute time; 30 gives now + 30000, and the 1000L
			// keeps the product in long range.
			inv.until = now + in.readInt() * 1000L;
			t.incoming.add(inv);
		}
		t.known.clear();
		n = in.readUnsignedShort();
		for (int i = 0; i < n; i++) {
			TeamData.Fake f = new TeamData.Fake();
			f.name = in.readUTF();
			f.description = in.readUTF();
			t.known.add(f);
		}
		//optional tail; without it the leader is assumed to hold all rights
		if (in.available() > 0) {
			// v3 records that the extended fields were received.
			t.v3 = true;
			t.tag = in.readUTF();
			t.myRole = in.readUnsignedByte();
			t.rights = in.readInt();
			for (TeamData.Member m : t.members) {
				m.role = in.readUnsignedByte();
			}
			t.tagMax = in.readUnsignedByte();
			t.tagChars = in.readUTF();
			t.chunksWithFakes = in.readInt();
			t.officers = in.readByte() != 0;
			//economy block, present only if bytes remain
			t.eco.v6 = in.available() > 0;
			if (t.eco.v6) {
				readEco(in, t.eco);
			}
		} else {
			t.eco.v6 = false;
			t.v3 = false;
			t.tag = "";
			t.rights = -1;
			// without the tail, rights is -1, so may() falls back to isLeader; roles are LEADER for the leader and
			// MEMBER for others, or NONE when solo.
			t.myRole = t.solo ? TeamData.NONE : t.isLeader ? TeamData.LEADER : TeamData.MEMBER;
			for (TeamData.Member m : t.members) {
				m.role = m.leader ? TeamData.LEADER : TeamData.MEMBER;
			}
		}
		t.receivedAt = now;
	}

	private static void readEco(DataInputStream in, TeamData.Eco e) throws IOException {
		e.bits = in.readUnsignedByte();
		e.donatePrice = in.readUTF();
		e.donateMin = in.readInt();
		e.donateMax = in.readInt();
		e.donateDays = in.readInt();
		e.donatePerArea = in.readInt();
		e.currency = in.readUTF();
		e.coinChunks = in.readInt();
		e.coinPrice = in.readUTF();
		e.coinDays = in.readInt();
		e.coinMax = in.readInt();
		e.coinPerArea = in.readInt();
		e.tagPrice = in.readUTF();
		e.renamePrice = in.readUTF();
		// Coin names are replaced only when exactly three comma-separated parts arrive; otherwise
		// the previous names stay.
		String[] names = in.readUTF().split(",");
		if (names.length == 3) {
			e.coinNames = names;
		}
		e.baseChunks = in.readInt();
		e.baseAreas = in.readInt();
		e.donateChunks = in.readInt();
		e.donateAreas = in.readInt();
		e.coinBonus = in.readInt();
		e.coinAreas = in.readInt();
		e.owner = in.readUTF();
		e.buys.clear();
		int n = in.readUnsignedShort();
		for (int i = 0; i < n; i++) {
			TeamData.Eco.Buy b = new TeamData.Eco.Buy();
			// A zero byte marks a donate purchase.
			b.donate = in.readByte() == 0;
			b.chunks = in.readInt();
			b.at = in.readLong();
			b.until = in.readLong();
			b.price = in.readUTF();
			e.buys.add(b);
		}
		// Idle counters close the economy block, with no optional tail after them.
		e.idleDonate = in.readInt();
		e.idleCoins = in.readInt();
	}

	private static void readFlags(DataInputStream in) throws IOException {
		// Entries are parsed into a fresh object and copied over at the end, so a read failure
		// leaves Net.flags as it was.
		FlagData f = new FlagData();
		f.scope = in.readUnsignedByte();
		f.chunks = in.readUnsignedShort();
		f.canEdit = in.readByte() != 0;
		int n = in.readUnsignedShort();
		for (int i = 0; i < n; i++) {
			FlagData.Entry e = new FlagData.Entry();
			e.name = in.readUTF();
			e.type = in.readByte();
			e.editable = in.readByte() != 0;
			e.value = opt(in);
			e.mixed = in.readByte() != 0;
			e.inherited = opt(in);
			e.hasGroup = in.readByte() != 0;
			// The two group strings are on the wire only when hasGroup is set.
			if (e.hasGroup) {
				e.group = in.readUTF();
				e.defaultGroup = in.readUTF();
			}
			int v = in.readUnsignedShort();
			for (int j = 0; j < v; j++) {
				e.values.add(in.readUTF());
			}
			f.entries.add(e);
		}
		// The target's entry list is cleared and refilled rather than replaced, so anyone holding
		// that list sees the new entries.
		FlagData target = Net.flags;
		target.scope = f.scope;
		target.chunks = f.chunks;
		target.canEdit = f.canEdit;
		target.entries.clear();
		target.entries.addAll(f.entries);
		target.receivedAt = System.currentTimeMillis();
	}
}
