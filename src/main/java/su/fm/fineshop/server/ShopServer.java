/*
 * Runs the shop on the server side. onPacket only decodes each client request and queues it as a
 * task, and the end phase of each server tick runs at most 64 queued tasks, so purchases, admin
 * edits and history queries all touch the static sessions and shop from the tick. start must run
 * before anything is handled, and the first tick after it reads shop.json. A purchase passes
 * refuse, then Purchase.check, then an optional asynchronous donate charge, and then finish, which
 * either settles it or rolls it back and writes a history record. Admin edits are applied to a
 * copy of the shop, and commit swaps that copy in only after the file write has succeeded.
 */
package su.fm.fineshop.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLEventChannel;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Fmt;
import su.fm.finelib.price.Match;
import su.fm.finelib.server.SiteDonate;
import su.fm.fineshop.FineShop;
import su.fm.fineshop.model.Codec;
import su.fm.fineshop.model.Lot;
import su.fm.fineshop.model.Shop;
import su.fm.fineshop.model.Tab;
import su.fm.fineshop.net.Proto;

/** The server side: packets in and out, purchases, the admin commands.
 *  Decisions are made in {@link Purchase} and {@link Admin}; this class
 *  talks to the network and keeps files. */
public final class ShopServer {
	private static final ShopServer INSTANCE = new ShopServer();
	/**
	 * Set by open. send and channel() use it, so open has to run before any packet is sent.
	 */
	private static FMLEventChannel channel;

	/**
	 * Per-player state for rate limits, the open window and replayed results. onLogin creates it,
	 * session() creates it lazily when it is missing, and logout and stop drop it.
	 */
	private static final class Session {
		final String name;
		boolean hello;                          // the client sent its hello
		boolean open;                           // its window is open, push updates
		/**
		 * Time of the last C_OPEN. push refreshes a window only if it was opened less than six
		 * hours after this.
		 */
		long openAt;
		/**
		 * Time of the last purchase that passed every check. refuse compares it with cfg.buyGapMs.
		 */
		long lastBuy;
		boolean busy;                           // a donate charge is in flight
		/**
		 * When busy was set. refuse ignores busy once 30 seconds have passed since then, so a
		 * charge whose callback never arrives does not block the player for good.
		 */
		long busyAt;
		/**
		 * Times of accepted purchases, oldest first. refuse drops entries older than 60 seconds
		 * before comparing the count with cfg.buysPerMinute.
		 */
		final Deque<Long> buys = new ArrayDeque<>();
		/**
		 * Time of the last admin packet that got past the 150 ms gap.
		 */
		long lastAdmin;
		/**
		 * When a donate balance refresh was last requested. wallet asks again only after
		 * cfg.cacheSeconds, unless it is called with fresh set.
		 */
		long walletAt;
		long lastHistory;                       // history paging is rate limited too
		/**
		 * Outcome per nonce: "1" or "0" for success, then the message text. Insertion order is
		 * kept, and the eldest entry is removed when a 33rd one is put, so only the last 32
		 * outcomes can be replayed.
		 */
		final Map<Long, String[]> nonces = new LinkedHashMap<Long, String[]>() {
			protected boolean removeEldestEntry(Map.Entry<Long, String[]> e) { return size() > 32; }
		};

		Session(EntityPlayerMP p) { name = p.func_70005_c_(); }
	}

	/**
	 * A plain HashMap keyed by the player's UUID. Queued tasks, login and logout events and stop
	 * use it, while onPacket itself only queues work.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * Hand-off between onPacket, the callbacks that go through later, and the tick that runs the
	 * tasks. A concurrent queue lets work be added from any thread.
	 */
	private static final Queue<Runnable> TASKS = new ConcurrentLinkedQueue<>();
	/**
	 * Counter appended by newOp, so two ops made in the same millisecond still differ.
	 */
	private static final AtomicLong OPS = new AtomicLong();

	private static File configDir;
	private static File dir;
	/**
	 * Set by start and cleared by stop. While it is false, packets, ticks and login events are
	 * ignored.
	 */
	private static boolean started;
	private static boolean loaded;                  // shop.json was read without a fault
	/**
	 * Ticks counted since start. Tick 1 loads the shop, and ticks where ticks % 1200 == 2 run
	 * history.daily.
	 */
	private static int ticks;

	private static ShopConfig cfg;
	private static Store store;
	/**
	 * Starts empty so that state has something to walk before shop.json is read. loadShop and
	 * commit replace it with a whole new Shop.
	 */
	private static Shop shop = new Shop();
	/**
	 * Null while donate is not configured, or after stop. refuse and finish check for null before
	 * a donate charge or refund.
	 */
	private static Donate donate;
	/**
	 * Made once and kept across reloads, unlike store and donate, which loadConfig makes anew each
	 * time.
	 */
	private static Daily daily;
	private static History history;

	private ShopServer() {}

	public static FMLEventChannel channel() { return channel; }

	/**
	 * Must be called before start. It creates the "FineShop" channel and registers the single
	 * instance for packets and for tick, login and logout events.
	 */
	public static void open() {
		channel = NetworkRegistry.INSTANCE.newEventDrivenChannel("FineShop");
		channel.register(INSTANCE);
		FMLCommonHandler.instance().bus().register(INSTANCE);
	}

	/**
	 * Lets asynchronous callbacks, such as history queries, hand their reply back to the tick
	 * loop, where sessions and the shop are used.
	 */
	static void later(Runnable r) { TASKS.add(r); }

	// -- Lifecycle ---------------------------------------------------------

	public static void start(FMLServerStartingEvent event, File configDirectory) {
		// Both fields are set to the same directory. configDir is used for fineshop.cfg, and dir
		// for the logs, history, store and daily data.
		configDir = configDirectory;
		dir = configDir;
		Logs.init(dir);
		if (history != null) history.shutdown();    // left from an earlier start
		history = new History(dir);
		started = true;
		// loaded is cleared so that state reports the shop as loading, and admin edits are refused
		// until the first tick has read shop.json.
		loaded = false;
		ticks = 0;
		event.registerServerCommand(new AdminCommand());
		// Only the config is read here. The shop is read by onTick on tick 1.
		loadConfig();
	}

	/**
	 * Shared with reload. Each call makes a new Store. A running Donate gets up to 2 seconds to
	 * shut down, and a new one is made and checked only when cfg.donateReady().
	 */
	private static void loadConfig() {
		cfg = ShopConfig.load(new File(configDir, "fineshop.cfg"));
		store = new Store(dir);
		// The history limits follow the config on every reload. start creates history before the
		// first call, so it is set here.
		if (history != null) history.limits(cfg.historyDays, cfg.historyMB);
		if (daily == null) daily = new Daily(dir);
		if (donate != null) { donate.shutdown(2000); donate = null; }
		if (cfg.donateReady()) {
			donate = new Donate(cfg);
			donate.check();
		}
		// donate.logState is read only in the branch where cfg.donateReady() is true, which is
		// exactly when donate was just created above.
		FineShop.LOG.info("FineShop 1.2.0: " + (cfg.enabled ? "on" : "OFF") + ", admin right " + cfg.adminNode
				+ ", money " + Hooks.economyName()
				+ ", donate " + (cfg.donateReady() ? "ON (table " + cfg.table + ", column " + cfg.moneyColumn
				+ "; journal of the cabinet " + donate.logState + ")" : cfg.donate ? "on but no database url: OFF" : "off"));
	}

	/** Reads shop.json, or makes it when there is none. A file that can not be
	 *  read leaves the shop as it was. Lots with an unknown item are marked and
	 *  hidden from players. Returns a one-line report. */
	private static String loadShop() {
		Resolver.reset();
		try {
			// No file yet: a fresh shop, filled by QsImport when cfg.autoImport is set, is
			// validated and written to disk before it becomes the live shop.
			if (!store.exists()) {
				Shop s = new Shop();
				String note = "no shop.json yet";
				if (cfg.autoImport) {
					List<String> unresolved = new ArrayList<>();
					note = QsImport.run(s, cfg.importTab, cfg.importIcon, unresolved);
					Logs.audit("server import " + note);
				}
				validate(s);
				store.write(s, cfg.backups);
				shop = s;
				loaded = true;
				return "made config/finehub/fineshop/shop.json: " + note;
			}
			// store.read may throw. In that case the catch leaves both shop and loaded as they
			// were.
			Shop s = store.read();
			// Lots known only by their Bukkit name get the item id once it resolves.
			int resolved = 0;
			// bukkit is cleared after a lot is resolved, so the lot is not resolved again on the
			// next load.
			for (Tab t : s.tabs) for (Lot l : t.lots) if (l.item.isEmpty() && !l.bukkit.isEmpty()) {
				String id = Resolver.bukkit(l.bukkit);
				if (id != null) {
					l.item = id;
					l.bukkit = "";
					resolved++;
					FineShop.LOG.info("FineShop: lot " + l.id + " (" + l.src + ") is now " + id + ":" + l.meta
							+ " (it stays hidden until an admin shows it)");
				}
			}
			validate(s);
			shop = s;
			loaded = true;
			// rev is bumped and the file rewritten only when a name was resolved, so the new item
			// ids are stored. If this write throws, the catch is reached after shop and loaded
			// have already been set.
			if (resolved > 0) { s.rev++; store.write(s, cfg.backups); }
			int bad = 0;
			for (Tab t : s.tabs) for (Lot l : t.lots) if (!l.bad.isEmpty()) {
				bad++;
				FineShop.LOG.warn("FineShop: lot " + l.id + " in " + t.name + " can not be sold: " + l.bad);
			}
			// Example report: "shop.json read: 3 tabs, 40 lots, 2 with unknown items (hidden from
			// players)".
			return "shop.json read: " + s.tabs.size() + " tabs, " + s.lots() + " lots"
					+ (bad > 0 ? ", " + bad + " with unknown items (hidden from players)" : "");
		} catch (IOException | RuntimeException e) {
			// The wording depends on loaded, which is true only if an earlier read in this start
			// succeeded.
			FineShop.LOG.error("FineShop: shop.json NOT read, the shop " + (loaded ? "stays as it was" : "is empty")
					+ ": " + e);
			return "shop.json NOT read: " + e.getMessage();
		}
	}

	/** Marks every lot whose item is missing on this server: the reason goes
	 *  into l.bad, which stays empty for a lot that is fine. */
	private static void validate(Shop s) {
		// Runs after every load, import, copy and edit, so l.bad always matches the items of this
		// server. An empty item gets one reason, which adds the Bukkit name and meta when there is
		// one.
		for (Tab t : s.tabs) for (Lot l : t.lots) {
			if (l.item.isEmpty()) {
				l.bad = "нет такого предмета на сервере" + (l.bukkit.isEmpty() ? "" : " (" + l.bukkit + ":" + l.meta + ")");
				continue;
			}
			// Match.item returning null is taken to mean the item id does not exist on this
			// server.
			if (Match.item(l.item) == null) {
				l.bad = "нет предмета " + l.item + " на сервере";
				continue;
			}
			// Clearing matters because validate runs again on reloads and copies, where a lot that
			// was bad before may now be fine.
			l.bad = "";
		}
	}

	/**
	 * Does nothing if start never ran. Donate gets up to 5 seconds to shut down, then history is
	 * shut down, and only after that are the queued tasks run.
	 */
	public static void stop() {
		if (!started) return;
		if (donate != null) {
			donate.shutdown(5000);
			donate = null;
		}
		if (history != null) history.shutdown();
		// Run whatever is still queued so no request is dropped.
		Runnable task;
		while ((task = TASKS.poll()) != null) {
			try { task.run(); }
			catch (RuntimeException e) { FineShop.LOG.warn("FineShop: a task at the stop failed", e); }
		}
		started = false;
		// Sessions are cleared so that a later start begins without old nonces or rate limits.
		SESSIONS.clear();
	}

	// -- Packets ------------------------------------------------------------

	private static boolean online(EntityPlayerMP p) {
		// The player needs a connection handler and must still be in the server's player list.
		// Tasks check this because they run at least a tick after their packet arrived.
		return p != null && p.field_71135_a != null && MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.contains(p);
	}

	private static Session session(EntityPlayerMP p) {
		// Creates a session when none exists, for example for a player who logged in while the
		// shop was not started.
		return SESSIONS.computeIfAbsent(p.func_110124_au(), k -> new Session(p));
	}

	/**
	 * Reads cfg, so it only works after start has loaded the config.
	 */
	static boolean isAdmin(EntityPlayerMP p) { return Hooks.has(p, cfg.adminNode); }

	@SubscribeEvent
	public void onPacket(FMLNetworkEvent.ServerCustomPacketEvent event) {
		if (!started) return;
		EntityPlayerMP player = ((NetHandlerPlayServer) event.handler).field_147369_b;
		try {
			ByteBuf data = event.packet.payload();
			switch (data.readByte()) {
				case Proto.C_HELLO: {
					// The version short is read only if two bytes remain, so a hello without a
					// version gives 0.
					int version = data.readableBytes() >= 2 ? data.readShort() : 0;
					TASKS.add(() -> hello(player, version));
					break;
				}
				// Marks the window as open, stamps openAt for push, and answers with the full
				// state.
				case Proto.C_OPEN:    TASKS.add(() -> { Session s = session(player); s.open = true; s.openAt = System.currentTimeMillis(); state(player); }); break;
				case Proto.C_CLOSE:   TASKS.add(() -> session(player).open = false); break;
				// fresh is false, so the donate balance is fetched again only if the cached one is
				// older than cacheSeconds.
				case Proto.C_WALLET:  TASKS.add(() -> wallet(player, false)); break;
				case Proto.C_BUY: {
					// Layout: long nonce, int lot id, int lot version, int index of the price
					// alternative, int units, read in that order.
					long nonce = data.readLong();
					int lot = data.readInt();
					int ver = data.readInt();
					int alt = data.readInt();
					int units = data.readInt();
					TASKS.add(() -> buy(player, nonce, lot, ver, alt, units));
					break;
				}
				// Layout: long nonce, then the op name as a string, then the JSON arguments as
				// text.
				case Proto.C_ADMIN: {
					long nonce = data.readLong();
					String what = Proto.str(data);
					String json = Proto.text(data);
					TASKS.add(() -> admin(player, nonce, what, json));
					break;
				}
				case Proto.C_HISTORY: {
					// seq is echoed back in the reply so the client can match each page to its
					// request.
					long seq = data.readLong();
					String json = Proto.text(data);
					TASKS.add(() -> historyRequest(player, seq, json));
					break;
				}
			}
		} catch (RuntimeException e) {
			// A payload that is too short, or has bad strings, throws during reading. Such a
			// packet is only logged and no task is queued.
			FineShop.LOG.warn("FineShop: broken packet from " + player.func_70005_c_());
		}
	}

	private static void send(EntityPlayerMP p, ByteBuf out) {
		// A player who is no longer online silently gets nothing.
		if (online(p)) channel.sendTo(new FMLProxyPacket(out, "FineShop"), p);
	}

	private static void hello(EntityPlayerMP p, int version) {
		Session s = session(p);
		s.hello = true;
		ByteBuf out = Unpooled.buffer();
		out.writeByte(Proto.S_HELLO);
		// The server answers with its own Proto.VERSION whatever version the client sent.
		out.writeShort(Proto.VERSION);
		// Tells the client whether the shop is switched on at all.
		out.writeBoolean(cfg.enabled);
		send(p, out);
	}

	/** The whole shop for this player: tabs, lots, config, wallet. Hidden tabs
	 *  and lots are only for an admin. */
	private static void state(EntityPlayerMP p) {
		// Builds one JSON snapshot. Admins also get hidden tabs and lots, plus unresolved or
		// unpriced lots with their bad reason, and other players get only lots they could buy.
		if (!online(p)) return;
		boolean admin = isAdmin(p);
		String name = p.func_70005_c_();
		JsonObject o = new JsonObject();
		o.addProperty("v", Proto.VERSION);
		o.addProperty("rev", shop.rev);
		o.addProperty("admin", admin);
		// "on" needs both enabled and loaded. The note shows the closed text first, then the
		// loading text, and is empty otherwise.
		o.addProperty("on", cfg.enabled && loaded);
		o.addProperty("note", !cfg.enabled ? "Магазин закрыт." : !loaded ? "Магазин ещё загружается." : "");
		// An empty useNode lets every player buy.
		o.addProperty("may", cfg.useNode.isEmpty() || Hooks.has(p, cfg.useNode));
		JsonArray q = new JsonArray();
		for (int n : cfg.quantities) q.add(new JsonPrimitive(n));
		o.add("quantities", q);
		o.addProperty("maxUnits", cfg.maxUnits);
		o.addProperty("descMax", cfg.descMax);
		o.addProperty("descLines", cfg.descLines);
		o.addProperty("hist", cfg.history && history != null);
		o.addProperty("histPage", cfg.historyPage);

		JsonObject money = new JsonObject();
		money.addProperty("has", Hooks.hasEconomy());
		JsonArray cur = new JsonArray();
		for (String c : cfg.currency) cur.add(new JsonPrimitive(c));
		money.add("currency", cur);
		money.addProperty("icon", cfg.moneyIcon);
		money.addProperty("item", cfg.moneyItem);
		o.add("money", money);

		JsonObject d = new JsonObject();
		d.addProperty("on", cfg.donateReady());
		d.addProperty("label", cfg.donateLabel);
		d.addProperty("currency", cfg.donateCurrency);
		d.addProperty("off", cfg.donateOff);
		o.add("donate", d);

		JsonArray tabs = new JsonArray();
		for (Tab t : shop.tabs) {
			if (t.hidden && !admin) continue;
			JsonObject to = Codec.tabHead(t);
			JsonArray lots = new JsonArray();
			for (Lot l : t.lots) {
				if (!admin && (l.hidden || !l.resolved() || l.price.isEmpty())) continue;
				JsonObject lo = Codec.lot(l, false);
				if (!l.bad.isEmpty()) lo.addProperty("bad", l.bad);
				// dailyLeft is worked out per player, so two players can see different numbers for
				// the same lot.
				if (l.daily > 0) lo.addProperty("dailyLeft", daily.left(l.id, l.daily, name));
				lots.add(lo);
			}
			to.add("lots", lots);
			tabs.add(to);
		}
		o.add("tabs", tabs);
		o.add("wallet", walletJson(p));

		// The whole snapshot goes out as a single packed text packet of type S_STATE.
		send(p, Proto.packed(Proto.S_STATE, o.toString()));
	}

	/** Wallet with both currencies. The game balance is read directly, the
	 *  donate one is taken from the cache of {@link Donate}. */
	private static JsonObject walletJson(EntityPlayerMP p) {
		String name = p.func_70005_c_();
		JsonObject w = new JsonObject();
		// A NaN balance leaves "money" out of the wallet.
		double bal = Hooks.balance(name);
		if (!Double.isNaN(bal)) w.add("money", new JsonPrimitive(BigDecimal.valueOf(bal)));
		if (donate != null) {
			// The cache can still be empty, in which case "donate" is left out but donateUp is
			// still sent.
			BigDecimal d = donate.cached(name);
			if (d != null) w.add("donate", new JsonPrimitive(d));
			w.addProperty("donateUp", donate.up);
		}
		return w;
	}

	/**
	 * Sends the cached wallet at once. If donate exists and fresh is set, or walletAt is older
	 * than cacheSeconds, it asks Donate.balance, whose callback sends the wallet again. For
	 * example, with cacheSeconds 30, a second request within 30 seconds gets only the cached
	 * wallet.
	 */
	private static void wallet(EntityPlayerMP p, boolean fresh) {
		if (!online(p)) return;
		sendWallet(p);
		Session s = session(p);
		long now = System.currentTimeMillis();
		if (donate != null && (fresh || now - s.walletAt > cfg.cacheSeconds * 1000L)) {
			s.walletAt = now;
			donate.balance(p.func_70005_c_(), fresh, v -> sendWallet(p));
		}
	}

	private static void sendWallet(EntityPlayerMP p) {
		if (!online(p)) return;
		send(p, Proto.packed(Proto.S_WALLET, walletJson(p).toString()));
	}

	/**
	 * The client matches the result by nonce. Buy results always carry tab 0, and admin results
	 * carry the tab and lot that Admin.apply reports.
	 */
	private static void result(EntityPlayerMP p, long nonce, boolean ok, String text, String op, int tab, int lot) {
		ByteBuf out = Unpooled.buffer();
		out.writeByte(Proto.S_RESULT);
		out.writeLong(nonce);
		out.writeBoolean(ok);
		Proto.str(out, text);
		Proto.str(out, op);
		out.writeInt(tab);
		out.writeInt(lot);
		send(p, out);
	}

	/**
	 * Base-36 milliseconds, a dash and the counter. For example, millisecond 1000 is "rs" in base
	 * 36, so the fifth op would be "rs-5".
	 */
	private static String newOp() { return Long.toString(System.currentTimeMillis(), 36) + '-' + OPS.incrementAndGet(); }

	// -- A purchase ---------------------------------------------------------

	private static void buy(EntityPlayerMP p, long nonce, int lotId, int ver, int alt, int units) {
		// Steps: replay a remembered nonce, run refuse, run Purchase.check, record the rate
		// limits, then either charge donate and finish in its callback or finish right away.
		if (!online(p)) return;
		Session s = session(p);

		// The Retry button repeats the purchase: the same nonce must not charge.
		String[] before = nonce == 0 ? null : s.nonces.get(nonce);
		if (before != null) { result(p, nonce, "1".equals(before[0]), before[1], "buy", 0, lotId); return; }

		// The cheap checks first; the full Purchase.check runs only when they pass.
		String refused = refuse(p, s, lotId, ver, alt, units);
		if (refused != null) {
			remember(s, nonce, false, refused);
			result(p, nonce, false, refused, "buy", 0, lotId);
			Lot rl = shop.lot(lotId);
			// A refusal goes to the history only when the lot exists and the text is not in
			// NOT_KEPT.
			if (rl != null && !NOT_KEPT.contains(refused)) {
				keep(rec("refused", "", p.func_70005_c_(), rl, alt, units, refused));
			}
			// These two prefixes are refuse's texts for a changed lot version and for a lot that
			// is gone.
			if (refused.startsWith("Товар изменился") || refused.startsWith("Этого товара")) {
				state(p);     // the client shows the real shop right away
			}
			return;
		}

		Lot lot = shop.lot(lotId);
		// Purchase.check may refuse for reasons that refuse does not test.
		Purchase pu = new Purchase(p, lot, ver, alt, units, nonce);
		String why = pu.check(cfg);
		if (why != null) {
			remember(s, nonce, false, why);
			result(p, nonce, false, why, "buy", 0, lotId);
			keep(rec("refused", "", pu.name, lot, alt, units, why));
			return;
		}
		long now = System.currentTimeMillis();
		// lastBuy and buys change only after every check has passed, so refused attempts do not
		// count against the rate limits.
		s.lastBuy = now;
		s.buys.addLast(now);
		// The op id is made before the charge, so the donate log, the purchase log and the history
		// all share it.
		pu.op = newOp();

		// With a donate part, busy blocks further purchases until the charge callback arrives, and
		// finish runs from that callback.
		if (pu.donate.signum() > 0) {
			s.busy = true;
			s.busyAt = now;
			// refuse has already refused donate price parts while donate is null, so it is set
			// here. The local copy keeps the reference the charge was made with.
			Donate d = donate;
			d.charge(pu.op, pu.name, pu.donate, pu.cabinetWhat(), (code, bal) -> {
				// busy is cleared whatever the outcome of the charge.
				s.busy = false;
				// Code 1 means charged. -2 is no account on the site, 0 is not enough balance, -3
				// is a balance stored oddly, and any other code is reported as unavailable with
				// nothing taken.
				if (code != 1) {
					String t;
					switch (code) {
						case -2: t = "На сайте нет аккаунта " + pu.name + ": донат-валюту взять неоткуда."; break;
						case 0:   t = "Не хватает " + cfg.donateLabel.toLowerCase(Locale.ROOT) + "-валюты: нужно "
								+ Fmt.nice(pu.donate) + " " + cfg.donateCurrency + ", на сайте " + Fmt.nice(bal) + " " + cfg.donateCurrency + "."; break;
						case -3:  t = "Баланс на сайте записан странно - обратитесь к администрации."; break;
						default:                t = "Баланс на сайте сейчас недоступен, попробуйте позже. Ничего не списано."; break;
					}
					remember(s, nonce, false, t);
					result(p, nonce, false, t, "buy", 0, lotId);
					sendWallet(p);
					keep(rec("refused", pu.op, pu.name, pu.lot, pu.alt, pu.units, t));
					return;
				}
				finish(p, s, pu);
			});
			return;
		}
		// Without a donate part, finish runs at once, inside this same task.
		finish(p, s, pu);
	}

	/** Refusals that are not written to the history: the closed shop, the rate
	 *  limits and a lot that is gone. */
	private static final Set<String> NOT_KEPT = new HashSet<>(Arrays.asList(
			"Магазин сейчас закрыт.",
			"Подождите, предыдущая покупка ещё идёт.",
			"Не так быстро.",
			"Слишком много покупок за минуту, подождите немного.",
			"Этого товара больше нет. Окно обновлено."));

	/** The cheap checks: the shop state, the rate limits, that the lot is here
	 *  and this price exists, the quantity bounds, the daily limit and the parts
	 *  of the price. Returns the refusal, null lets the purchase through. */
	private static String refuse(EntityPlayerMP p, Session s, int lotId, int ver, int alt, int units) {
		// The checks run in order and the first failure wins. The shop state and the use right
		// come before the rate limits.
		if (!cfg.enabled || !loaded) return "Магазин сейчас закрыт.";
		if (!cfg.useNode.isEmpty() && !Hooks.has(p, cfg.useNode)) return "У вас нет права покупать в магазине.";
		long now = System.currentTimeMillis();

		// One donate charge at a time; after 30 seconds it no longer blocks.
		if (s.busy && now - s.busyAt < 30_000L) return "Подождите, предыдущая покупка ещё идёт.";
		// For example, with buyGapMs 500, a purchase 300 ms after the last accepted one is
		// refused.
		if (now - s.lastBuy < cfg.buyGapMs) return "Не так быстро.";
		while (!s.buys.isEmpty() && now - s.buys.peekFirst() > 60_000L) s.buys.pollFirst();
		// For example, with buysPerMinute 10 and ten accepted purchases inside the last 60
		// seconds, the eleventh is refused.
		if (s.buys.size() >= cfg.buysPerMinute) return "Слишком много покупок за минуту, подождите немного.";

		Lot l = shop.lot(lotId);
		// The tab is looked up only when the lot exists. An admin passes the hidden checks.
		Tab t = l == null ? null : shop.tabOf(lotId);
		boolean admin = isAdmin(p);
		if (l == null || !admin && (l.hidden || t.hidden)) return "Этого товара больше нет. Окно обновлено.";
		// A different version means the client bought from an older copy of the lot.
		if (l.ver != ver) return "Товар изменился (цена или количество). Окно обновлено - проверьте и купите снова.";
		if (!l.resolved()) return "Этот товар сейчас не продаётся: " + l.bad + ".";
		// alt indexes l.price, the list of alternative prices, so it must be between 0 and size-1.
		if (alt < 0 || alt >= l.price.size()) return "У товара нет такой цены.";
		// For example, a lot with max 64 and cfg.maxUnits 16 allows 1 to 16 units.
		int most = Math.min(l.max, cfg.maxUnits);
		if (units < 1 || units > most) return "Можно купить от 1 до " + most + " за раз.";

		if (l.daily > 0) {
			// For example, with a limit of 5 and 3 already bought today, left is 2, and asking for
			// 3 is refused with "only 2 more".
			int left = daily.left(l.id, l.daily, p.func_70005_c_());
			if (units > left) return left == 0
					? "Сегодня этот товар больше купить нельзя (лимит " + l.daily + " в день)."
					: "Сегодня можно купить ещё только " + left + ".";
		}

		// Every part of this price must be payable here: donate must be on and
		// an item part without an ore name must exist on the server.
		for (Comp want : l.price.get(alt)) {
			// A donate part cannot be paid while donate is off.
			if (want.donate() && donate == null)
				return cfg.donateLabel + ": " + cfg.donateOff + " - выберите другой вариант цены.";
			// Parts that carry an ore name are not checked against the item registry here.
			if (want.item() && want.ore.isEmpty() && Match.item(want.id) == null)
				return "Предмета цены нет на сервере (" + want.id + "): выберите другой вариант.";
		}
		return null;
	}

	/**
	 * A nonce of 0 is never stored.
	 */
	private static void remember(Session s, long nonce, boolean ok, String text) {
		if (nonce != 0) s.nonces.put(nonce, new String[] { ok ? "1" : "0", text });
	}

	/** Everything is paid for: give the items and write the log. If that fails,
	 *  a donate charge is given back over the cabinet and the rollback is
	 *  logged. */
	private static void finish(EntityPlayerMP p, Session s, Purchase pu) {
		// The lot is looked up again because the donate callback can arrive after an admin edit
		// has changed or removed it.
		Lot now = shop.lot(pu.lot.id);
		String fail;
		if (!online(p)) fail = "Игрок вышел до выдачи товара.";
		else if (now == null || now.ver != pu.ver) fail = "Товар изменился, пока шла оплата. Окно обновлено.";
		else if (BENCH && failNext && pu.donate.signum() > 0) {
			failNext = false;
			fail = "Стенд: сбой после списания доната (проверка возврата).";
		} else fail = pu.settle(cfg);

		if (fail == null) {
			// The daily counter grows only after a successful settle.
			if (pu.lot.daily > 0) daily.add(pu.lot.id, pu.name, pu.units);
			// The op is the same one the donate charge was made with.
			if (pu.donate.signum() > 0) Logs.donate("DONE op=" + pu.op + " player=" + pu.name + " " + pu.describe());
			Logs.purchase("BUY op=" + pu.op + " player=" + pu.name + " " + pu.describe());
			keep(rec("ok", pu.op, pu.name, pu.lot, pu.alt, pu.units, ""));
			String text = pu.doneText(cfg);
			remember(s, pu.nonce, true, text);
			result(p, pu.nonce, true, text, "buy", 0, pu.lot.id);
			sendWallet(p);
			if (pu.lot.daily > 0) state(p);   // the window shows what is left of the daily limit
			return;
		}

		// From here on the purchase failed after payment was taken or attempted.
		Logs.purchase("FAILED op=" + pu.op + " player=" + pu.name + " " + pu.describe() + " why=" + fail);
		// A donate charge is refunded through donate if it still exists. The refund callback
		// writes the rollback record and tells the player, and it returns early.
		if (pu.donate.signum() > 0) {
			String why = fail;
			Donate d = donate;
			if (d != null) {
				// Spaces in the reason become underscores, so the reason stays one token.
				d.refund(pu.op, pu.name, pu.donate, pu.cabinetWhat(), why.replace(' ', '_'), ok -> {
					JsonObject rollback = rec("rollback", pu.op, pu.name, pu.lot, pu.alt, pu.units, why);
					rollback.addProperty("rf", ok ? "ok" : "fail");
					moneyFlag(rollback, pu);
					keep(rollback);
					if (online(p)) {
						String t = why + (ok ? " Донат-валюта возвращена."
								: " Донат-валюту вернуть не удалось - администрация видит это в журнале.");
						result(p, pu.nonce, false, t, "buy", 0, pu.lot.id);
						sendWallet(p);
					}
				});
				return;
			}
			// donate was switched off between the charge and finish, so nothing is refunded
			// automatically. The log entries point to the manual donate commands.
			Logs.donate("REFUND-FAILED op=" + pu.op + " player=" + pu.name + " amount=" + Fmt.plain(pu.donate)
					+ " why=donate_turned_off");
			FineShop.LOG.error("FineShop: donate of " + pu.name + " (op " + pu.op
					+ ") NOT refunded: donate turned off meanwhile; /fineshop donate pending");
		}
		// Reached by purchases without a donate part and by the donate-off case. rf "fail" marks a
		// donate charge that was not returned.
		JsonObject r = rec("rollback", pu.op, pu.name, pu.lot, pu.alt, pu.units, fail);
		if (pu.donate.signum() > 0) r.addProperty("rf", "fail");
		moneyFlag(r, pu);
		keep(r);
		if (online(p)) {
			remember(s, pu.nonce, false, fail);
			result(p, pu.nonce, false, fail, "buy", 0, pu.lot.id);
		}
	}

	private static void moneyFlag(JsonObject r, Purchase pu) {
		// ml is added when Purchase reports that money was lost.
		if (pu.moneyLost()) r.addProperty("ml", true);
	}

	/** One history line. */
	private static JsonObject rec(String status, String op, String player, Lot l, int alt, int units, String why) {
		// Short keys: op, p player, s status, tab and tn, lot, lv version, i item, m meta, c
		// count, nb NBT flag, n name, u units, g total given, a alternative, pay, why. With a null
		// lot, only op, player, status and why are written.
		JsonObject o = new JsonObject();
		if (op != null && !op.isEmpty()) o.addProperty("op", op);
		o.addProperty("p", player);
		o.addProperty("s", status);
		if (l != null) {
			Tab t = shop.tabOf(l.id);
			if (t != null) {
				o.addProperty("tab", t.id);
				o.addProperty("tn", t.name);
			}
			o.addProperty("lot", l.id);
			o.addProperty("lv", l.ver);
			o.addProperty("i", l.item);
			o.addProperty("m", l.meta);
			o.addProperty("c", l.count);
			if (l.nbt != null) o.addProperty("nb", true);
			if (!l.name.isEmpty()) o.addProperty("n", l.name);
			o.addProperty("u", units);
			// g is computed in long. For example, count 16 times 5 units gives 80.
			o.addProperty("g", (long) l.count * units);
			o.addProperty("a", alt);
			if (alt >= 0 && alt < l.price.size()) {
				JsonArray pay = new JsonArray();
				for (Comp c : l.price.get(alt)) {
					// The part is copied so the lot's own price is never scaled.
					Comp all = c.copy();
					boolean exact = all.nbt != null;
					all.nbt = null;
					// An item count is multiplied in long and capped at Integer.MAX_VALUE. Other
					// parts multiply their amount by units exactly as a BigDecimal.
					if (all.item()) all.count = (int) Math.min(Integer.MAX_VALUE, (long) c.count * units);
					else all.amount = c.amount.multiply(BigDecimal.valueOf(units));
					JsonObject co = Codec.comp(all, false);
					// The NBT itself is not logged, only that the price part had one.
					if (exact) co.addProperty("nb", true);
					pay.add(co);
				}
				o.add("pay", pay);
			}
		}
		if (why != null && !why.isEmpty()) o.addProperty("why", why);
		return o;
	}

	private static void keep(JsonObject o) {
		// Nothing is written when history is off. Refusals are written only when historyRefusals
		// is set.
		if (history == null || !cfg.history) return;
		if ("refused".equals(Codec.str(o, "s", "")) && !cfg.historyRefusals) return;
		history.add(o);
	}

	/** A page request from the Purchases tab. Your own history is everyone's;
	 *  another player's or all of them is an admin affair and checked here
	 *  again - the client does not decide its own rights. */
	private static void historyRequest(EntityPlayerMP p, long seq, String json) {
		// JSON that does not parse, or is not an object, counts as an empty request, which means
		// page 0 of the player's own history.
		if (!online(p)) return;
		String name = p.func_70005_c_();
		JsonObject a;
		try {
			JsonElement e = new JsonParser().parse(json);
			a = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) { a = new JsonObject(); }
		if (!cfg.history || history == null) {
			historyError(p, seq, "История покупок на сервере выключена.");
			return;
		}
		// "all", or a player name other than your own compared without case, needs the admin
		// right.
		boolean all = "all".equals(Codec.str(a, "who", "me"));
		String other = Codec.str(a, "player", "").trim();
		boolean others = all || !other.isEmpty() && !other.equalsIgnoreCase(name);
		if (others && !isAdmin(p)) {
			String what = (all ? "all" : "player " + other);
			FineShop.LOG.warn("FineShop: history request (" + what + ") from " + name + " REFUSED: no right " + cfg.adminNode);
			Logs.audit(name + " REFUSED history " + what + " (no right " + cfg.adminNode + ")");
			historyError(p, seq, "Нет права " + cfg.adminNode + ": видна только своя история покупок.");
			return;
		}
		Session s = session(p);
		long now = System.currentTimeMillis();
		if (now - s.lastHistory < 250) {   // at most four pages a second
			historyError(p, seq, "Не так быстро.");
			return;
		}
		s.lastHistory = now;
		History.Query q = new History.Query();
		// With "all", the player text becomes playerPart. Otherwise player is set, defaulting to
		// your own name. Both are lowercased.
		if (all) q.playerPart = other.toLowerCase(Locale.ROOT);
		else q.player = (other.isEmpty() ? name : other).toLowerCase(Locale.ROOT);
		q.item = Codec.str(a, "item", "").trim().toLowerCase(Locale.ROOT);
		// Negative from and to become 0, and page is clamped to 0..1,000,000. The page size comes
		// from the config, never from the client.
		q.from = Math.max(0, Codec.lnum(a, "from", 0));
		q.to = Math.max(0, Codec.lnum(a, "to", 0));
		q.refused = Codec.bool(a, "refused", true);
		q.page = Math.max(0, Math.min(1_000_000, Codec.num(a, "page", 0)));
		q.size = cfg.historyPage;
		// The query answers through a callback that is passed to later, so the reply is built on
		// the tick and online is checked again.
		history.query(q, page -> later(() -> {
			if (!online(p)) return;
			JsonObject o = new JsonObject();
			o.addProperty("seq", seq);
			o.addProperty("ok", true);
			o.addProperty("who", all ? "all" : "me");
			o.addProperty("total", page.total);
			o.addProperty("page", page.page);
			o.addProperty("pages", page.pages);
			o.addProperty("size", page.size);
			JsonArray rows = new JsonArray();
			for (JsonObject r : page.rows) rows.add(r);
			o.add("rows", rows);
			send(p, Proto.packed(Proto.S_HISTORY, o.toString()));
		}));
	}

	/**
	 * Carries the same seq with ok set to false, so the client can drop the pending page.
	 */
	private static void historyError(EntityPlayerMP p, long seq, String text) {
		JsonObject o = new JsonObject();
		o.addProperty("seq", seq);
		o.addProperty("ok", false);
		o.addProperty("text", text);
		send(p, Proto.packed(Proto.S_HISTORY, o.toString()));
	}

	/** One log line for /fineshop history. */
	private static String historyLine(JsonObject r) {
		// Format: day.month and time, player, status, #lot, item:meta, x total given, the pay
		// parts in brackets, " - " and the reason, and the refund state when rf is present.
		StringBuilder b = new StringBuilder(new SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT)
				.format(new Date(Codec.lnum(r, "t", 0))));
		b.append(' ').append(Codec.str(r, "p", "?")).append(' ').append(Codec.str(r, "s", "?"))
				.append(" #").append(Codec.num(r, "lot", 0)).append(' ').append(Codec.str(r, "i", "?"))
				.append(':').append(Codec.num(r, "m", 0)).append(" x").append(Codec.lnum(r, "g", 0));
		JsonElement pay = r.get("pay");
		if (pay != null && pay.isJsonArray()) {
			List<String> parts = new ArrayList<>();
			for (JsonElement e : pay.getAsJsonArray()) {
				if (e.isJsonObject()) parts.add(Codec.comp(e.getAsJsonObject()).describe(1));
			}
			b.append(" [").append(String.join(" + ", parts)).append(']');
		}
		String why = Codec.str(r, "why", "");
		if (!why.isEmpty()) b.append(" - ").append(why);
		if (r.has("rf")) b.append(" refund ").append(Codec.str(r, "rf", ""));
		return b.toString();
	}

	// -- The admin --------------------------------------------------------------

	private static void admin(EntityPlayerMP p, long nonce, String op, String json) {
		// Order: the admin right, replay by nonce, the 150 ms gap, reload, the loaded check,
		// import, and finally a JSON edit.
		if (!online(p)) return;
		Session s = session(p);
		// The right is checked before the replay, so a player without it never sees a remembered
		// result.
		if (!isAdmin(p)) {
			FineShop.LOG.warn("FineShop: admin packet " + op + " from " + p.func_70005_c_() + " REFUSED: no right " + cfg.adminNode);
			Logs.audit(p.func_70005_c_() + " REFUSED " + op + " (no right " + cfg.adminNode + ")");
			result(p, nonce, false, "Нет права " + cfg.adminNode + ".", op, 0, 0);
			return;
		}
		String[] before = nonce == 0 ? null : s.nonces.get(nonce);
		if (before != null) { result(p, nonce, "1".equals(before[0]), before[1], op, 0, 0); return; }
		long now = System.currentTimeMillis();
		if (now - s.lastAdmin < 150) {
			// Not remembered: the client may retry with the same nonce.
			result(p, nonce, false, "Не так быстро.", op, 0, 0);
			return;
		}
		s.lastAdmin = now;

		// Reload is allowed even while shop.json is not loaded, since it is the way to load it.
		if (op.equals("reload")) {
			String r = reload();
			Logs.audit(p.func_70005_c_() + " reload: " + r);
			remember(s, nonce, true, r);
			result(p, nonce, true, "Перечитано: " + r, op, 0, 0);
			return;
		}
		if (!loaded) {
			// Until shop.json is read, nothing but a reload is allowed.
			result(p, nonce, false, "Магазин ещё не загружен (shop.json не прочитан) - правки запрещены.", op, 0, 0);
			return;
		}
		// The import runs on a copy, which becomes live only through commit. A failed import is
		// not remembered, so it can be retried with the same nonce.
		if (op.equals("import")) {
			List<String> unresolved = new ArrayList<>();
			try {
				Shop copy = copyOf(shop);
				String line = QsImport.run(copy, cfg.importTab, cfg.importIcon, unresolved);
				validate(copy);
				commit(copy, p.func_70005_c_() + " import " + line);
				remember(s, nonce, true, line);
				result(p, nonce, true, line, op, 0, 0);
			} catch (IOException e) {
				result(p, nonce, false, "Импорт не удался: " + e.getMessage(), op, 0, 0);
			}
			return;
		}

		JsonObject args;
		try {
			JsonElement e = new JsonParser().parse(json);
			args = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			result(p, nonce, false, "Испорченная правка.", op, 0, 0);
			return;
		}
		// A failed edit must leave the shop as it was and write nothing at all
		// - the copy is thrown away.
		Shop copy = copyOf(shop);
		// Admin.apply reports ok, changed, the text, before and after for the audit line, and the
		// tab and lot for the result.
		Admin.Result r = Admin.apply(copy, p, op, args, cfg);
		// A failed or no-op edit skips validate and the write, but its result is still remembered.
		if (r.ok && r.changed) {
			validate(copy);
			try {
				commit(copy, p.func_70005_c_() + " " + op + " " + args
						+ (r.before.isEmpty() ? "" : " BEFORE " + r.before)
						+ (r.after.isEmpty() ? "" : " AFTER " + r.after));
			} catch (IOException e) {
				result(p, nonce, false, "Не записано в shop.json: " + e.getMessage() + ". Ничего не изменено.", op, 0, 0);
				return;
			}
		}
		remember(s, nonce, r.ok, r.text);
		result(p, nonce, r.ok, r.text, op, r.tab, r.lot);
	}

	private static Shop copyOf(Shop s) {
		// A round trip through Codec gives a Shop that shares nothing with the live one. validate
		// then fills in bad on the copy.
		Shop c = Codec.shop(Codec.shop(s));
		validate(c);
		return c;
	}

	private static void commit(Shop next, String audit) throws IOException {
		// The new rev is the live rev plus one. The file is written before the swap, so if the
		// write throws, the live shop stays unchanged and nothing is audited or pushed.
		next.rev = shop.rev + 1;
		store.write(next, cfg.backups);
		shop = next;
		Logs.audit(audit);
		push();
	}

	/** Sends fresh data to every window opened in the last six hours. */
	private static void push() {
		// Only sessions whose window is open get the new state. Windows opened more than six hours
		// ago are skipped.
		for (EntityPlayerMP p : players()) {
			Session s = SESSIONS.get(p.func_110124_au());
			if (s != null && s.open && System.currentTimeMillis() - s.openAt < 6 * 60 * 60_000L) state(p);
		}
	}

	private static List<EntityPlayerMP> players() {
		// A copy, so that sending to players does not iterate the server's own list.
		return new ArrayList<>(MinecraftServer.func_71276_C().func_71203_ab().field_72404_b);
	}

	/**
	 * Config first, so that loadShop uses the new store and settings, and then open windows are
	 * refreshed.
	 */
	private static String reload() {
		loadConfig();
		String r = loadShop();
		push();
		return r;
	}

	// -- Ticks: the first-tick load and the queued tasks ------------------------------

	private static Map<String, String> pending() {
		// Maps each op id to the donate.log line of a charge that was never settled. The donate
		// subcommands read player, amount and what from these lines.
		return SiteDonate.pending(Logs.file("donate.log"), FineShop.LOG, "FineShop");
	}

	@SubscribeEvent
	public void onTick(TickEvent.ServerTickEvent event) {
		// Only the END phase counts, so each server tick is counted once.
		if (event.phase != TickEvent.Phase.END || !started) return;
		ticks++;
		// Tick 1 reads shop.json, feeds purchases.log into the history with lookups for lots and
		// tabs, and warns about unsettled donate charges.
		if (ticks == 1) {
			FineShop.LOG.info("FineShop: " + loadShop());
			if (history != null) history.importLog(Logs.file("purchases.log"), shop::lot, id -> {
				Tab t = shop.tabOf(id);
				return t == null ? null : new String[] { String.valueOf(t.id), t.name };
			});
			Map<String, String> pend = pending();
			if (!pend.isEmpty()) {
				FineShop.LOG.warn("FineShop: " + pend.size() + " donate charges were never settled (server stopped mid purchase?): /fineshop donate pending");
				for (String line : pend.values()) FineShop.LOG.warn("FineShop:   " + line);
			}
		}
		if (history != null && ticks % 1200 == 2) history.daily();   // once a minute
		Runnable task;
		// At most 64 tasks run per tick, and the rest wait for the next tick. A failing task is
		// logged and does not stop the others.
		for (int i = 0; i < 64 && (task = TASKS.poll()) != null; i++) {
			try { task.run(); }
			catch (RuntimeException e) { FineShop.LOG.warn("FineShop: a request failed", e); }
		}
	}

	@SubscribeEvent
	public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// A login always gets a fresh session, which replaces any old one.
		if (started && event.player instanceof EntityPlayerMP) SESSIONS.put(event.player.func_110124_au(), new Session((EntityPlayerMP) event.player));
	}

	@SubscribeEvent
	public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (started) SESSIONS.remove(event.player.func_110124_au());
	}

	// -- /fineshop -----------------------------------------------------------------

	// -- The test stand: a forced fault after a donate charge, to check the refund ------

	/** Set by -Dfineshop.bench; turns on /fineshop bench. */
	private static final boolean BENCH = System.getProperty("fineshop.bench") != null;
	/**
	 * Set by /fineshop bench and used up by the next donate purchase in finish.
	 */
	private static boolean failNext;

	/**
	 * /fineshop for the console and for players with the admin node. It shares reload, import,
	 * commit and the history with the packet side.
	 */
	private static final class AdminCommand extends CommandBase {
		public String func_71517_b() { return "fineshop"; }
		public String func_71518_a(ICommandSender sender) {
			return "/fineshop reload|import|status|open [ник]|history [ник] [N]|donate pending|donate refund <op>|donate forget <op>";
		}
		public int func_82362_a() { return 2; }
		/**
		 * Non-players always pass. Players need the admin node.
		 */
		public boolean func_71519_b(ICommandSender sender) { return !(sender instanceof EntityPlayerMP) || isAdmin((EntityPlayerMP) sender); }

		private static void say(ICommandSender s, String text) { s.func_145747_a(new ChatComponentText(text)); }

		/**
		 * The right is checked again for players. No arguments means status, and an unknown
		 * subcommand also falls through to status.
		 */
		public void func_71515_b(ICommandSender sender, String[] args) {
			if (sender instanceof EntityPlayerMP && !isAdmin((EntityPlayerMP) sender)) {
				say(sender, "Нет права " + cfg.adminNode + ".");
				return;
			}
			String who = sender.func_70005_c_();
			String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
			switch (sub) {
				case "reload": {
					String r = reload();
					Logs.audit(who + " reload: " + r);
					say(sender, "FineShop: " + r);
					return;
				}
				case "import":
					// Import is refused until shop.json has been read, just as on the packet side.
					if (!loaded) { say(sender, "FineShop: shop.json не прочитан - импорт запрещён."); return; }
					try {
						Shop copy = copyOf(shop);
						String line = QsImport.run(copy, cfg.importTab, cfg.importIcon, new ArrayList<>());
						validate(copy);
						commit(copy, who + " import " + line);
						say(sender, "FineShop: " + line);
					} catch (IOException e) { say(sender, "FineShop: импорт не удался: " + e.getMessage()); }
					return;
				case "open": {
					// Tells the client of the target to open its window.
					EntityPlayerMP target = args.length > 1
							? MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(args[1])
							: sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null;
					if (target == null) {
						say(sender, "FineShop: нет такого игрока в сети.");
						return;
					}
					ByteBuf out = Unpooled.buffer();
					out.writeByte(Proto.S_OPEN);
					send(target, out);
					return;
				}
				case "history": {
					// The last n records, of one player or of everyone.
					if (history == null || !cfg.history) { say(sender, "FineShop: история выключена (history.enabled=false)."); return; }
					// The second argument is a player unless it is all digits, and n is the last
					// argument of 1 to 3 digits, 10 by default. For example, "history foo 25"
					// shows 25 records of foo, and "history 1000" shows all players with n still
					// 10.
					String player = args.length > 1 && !args[1].matches("\\d+") ? args[1] : "";
					int n = 10;
					for (int i = 1; i < args.length; i++) if (args[i].matches("\\d{1,3}")) n = Integer.parseInt(args[i]);
					// The rows come back through a callback and are printed on the tick via later.
					history.last(player, n, rows -> later(() -> {
						say(sender, "FineShop: история" + (player.isEmpty() ? "" : " " + player) + ", последние " + rows.size() + ":");
						for (JsonObject r : rows) say(sender, " " + historyLine(r));
					}));
					return;
				}
				case "bench": {
					// Only with -Dfineshop.bench; otherwise it shows the usage.
					if (!BENCH) { say(sender, func_71518_a(sender)); return; }
					failNext = true;
					say(sender, "FineShop bench: the next donate purchase fails after its charge");
					return;
				}
				case "donate": {
					// A missing second argument means pending.
					String what = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "pending";
					Map<String, String> pend = pending();
					if (what.equals("pending")) {
						say(sender, "FineShop: незавершённых операций доната: " + pend.size());
						for (Map.Entry<String, String> e : pend.entrySet()) say(sender, " " + e.getValue());
						return;
					}
					// refund and forget both need an op that is still listed as pending.
					if (args.length < 3 || !pend.containsKey(args[2])) {
						say(sender, "FineShop: нет такой незавершённой операции (/fineshop donate pending).");
						return;
					}
					String op = args[2];
					String line = pend.get(op);
					if (what.equals("forget")) {
						// forget only writes a FORGET line to donate.log and refunds nothing.
						Logs.donate("FORGET op=" + op + " by=" + who);
						say(sender, "FineShop: операция " + op + " забыта.");
						return;
					}
					if (what.equals("refund")) {
						// The pending line carries the player and the amount.
						Matcher m = Pattern.compile(" player=(\\S+) amount=(\\S+)").matcher(line);
						if (donate == null || !m.find()) {
							say(sender, "FineShop: донат выключен или в строке нет игрока/суммы.");
							return;
						}
						String player = m.group(1);
						BigDecimal amount = new BigDecimal(m.group(2));
						Matcher wm = Pattern.compile(" what=(\\S+)").matcher(line);
						// what= has its underscores turned back into spaces. Without it, the text
						// "FineShop <op>" is used.
						String bought = wm.find() ? wm.group(1).replace('_', ' ') : "FineShop " + op;
						donate.refund(op, player, amount, bought, "manual_by_" + who, ok -> {
							say(sender, "FineShop: возврат " + Fmt.plain(amount) + " игроку " + player
									+ (ok ? " сделан." : " НЕ удался (см. donate.log)."));
							// A record with no lot holds only op, player, status and why. The
							// donate amount is then added by hand as a pay part.
							JsonObject refund = rec("refund", op, player, null, -1, 0,
									"Возврат доната вручную (операция " + op + ")");
							JsonArray pay = new JsonArray();
							JsonObject c = new JsonObject();
							c.addProperty("type", "donate");
							c.add("amount", new JsonPrimitive(amount));
							pay.add(c);
							refund.add("pay", pay);
							refund.addProperty("rf", ok ? "ok" : "fail");
							refund.addProperty("by", who);
							keep(refund);
						});
						return;
					}
					say(sender, func_71518_a(sender));
					return;
				}
				default: {
					// Counts sessions whose client sent hello and sessions whose window is open.
					int clients = 0;
					int open = 0;
					for (Session s : SESSIONS.values()) {
						clients += s.hello ? 1 : 0;
						open += s.open ? 1 : 0;
					}
					say(sender, "FineShop 1.2.0: " + (cfg.enabled ? "on" : "off") + ", " + shop.tabs.size() + " tabs, "
							+ shop.lots() + " lots, rev " + shop.rev + ", money " + Hooks.economyName()
							+ ", donate " + (donate == null ? "off" : donate.up ? "on" : "on, database DOWN: " + donate.lastError)
							+ ", players with FineShop " + clients + " (window open " + open + "), unsettled donate ops "
							+ ShopServer.pending().size());
				}
			}
		}

		public List<String> func_71516_a(ICommandSender sender, String[] args) {
			// Completes the first word and the donate subcommands. "bench" is not offered.
			if (args.length == 1) return func_71530_a(args, new String[] { "reload", "import", "status", "open", "history", "donate" });
			if (args.length == 2 && args[0].equalsIgnoreCase("donate")) return func_71530_a(args, new String[] { "pending", "refund", "forget" });
			return null;
		}
	}
}
