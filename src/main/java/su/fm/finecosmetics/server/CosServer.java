/*
 * Sells Personalization models on a Forge server for money, items and site donate currency. Client
 * packets are decoded in onPacket on the network thread and queued in TASKS; onTick runs up to 64
 * of them per tick on the server thread, so the static maps and sessions are only handled there. A
 * purchase runs buy, then refuse, then Payment.check, then an optional site charge through
 * SiteDonate, then finish, which settles payment and grants the model either through Pers.grant or
 * through a permission node. reload (first tick or on request) loads cfg, and most handlers do
 * nothing while cfg is null. A periodic syncRights reconciles node grants with rights-given.json,
 * while capes.json and the looks JSON are broadcast to clients.
 */
package su.fm.finecosmetics.server;

import com.google.gson.GsonBuilder;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

import su.fm.finecosmetics.FineCosmetics;
import su.fm.finecosmetics.net.Proto;
import su.fm.finelib.FineDirs;
import su.fm.finelib.SafeFiles;
import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Fmt;
import su.fm.finelib.price.Match;
import su.fm.finelib.price.PriceJson;
import su.fm.finelib.server.BukkitRef;
import su.fm.finelib.server.Payment;
import su.fm.finelib.server.PexNodes;
import su.fm.finelib.server.SiteDonate;
import su.fm.finelib.server.Vault;

/** FineCosmetics - the server part. Sells Personalization models for money, items and donate currency:
  * the model is given by the mod itself or by a permission node. */
public final class CosServer
{
  /**
   * The only instance, registered in open with the channel and the FML bus; its instance methods
   * onPacket, onTick, onLogin and onLogout are the event handlers, and everything else is static.
   */
  private static final CosServer INSTANCE = new CosServer();
  /**
   * Set once by open; send goes through it, so nothing can be sent before open has run.
   */
  private static FMLEventChannel channel;
  /**
   * Hand-off from the network thread to the server thread: onPacket adds, onTick polls up to 64
   * per tick, and stop runs whatever is left. later() also feeds it, and reload passes
   * CosServer::later to SiteDonate. A concurrent queue is needed because producer and consumer run
   * on different threads.
   */
  private static final Queue<Runnable> TASKS = new ConcurrentLinkedQueue<Runnable>();
  /**
   * Suffix of the operation id built in buy; with the base-36 milliseconds in front it keeps two
   * purchases made in the same millisecond apart, e.g. "lq8x3k2a-7" and "lq8x3k2a-8".
   */
  private static final AtomicLong OPS = new AtomicLong();

  /**
   * Per-player state keyed by UUID: onLogin creates it fresh, session() creates it lazily, and
   * onLogout removes it.
   */
  private static final class Session { // while a player sits on the server
    /**
     * hello: the client sent C_HELLO, so broadcastLooks includes it. open: the window is open, so
     * reloads and syncs resend state. busy: a site charge is in flight. longList: the client set
     * FLAG_LONG_LIST.
     */
    boolean hello, open, busy, longList;
    /**
     * lastBuy and buys feed the buyGapMs and buysPerMinute limits in refuse; busyAt lets refuse
     * ignore a stuck busy flag after 30 s; walletAt throttles site balance requests in wallet.
     */
    long lastBuy, busyAt, walletAt;
    /**
     * Timestamps of the checked purchases, oldest first; refuse drops the ones older than 60 s
     * before counting.
     */
    final Deque<Long> buys = new ArrayDeque<Long>();
    // nonce -> [ok, text]: a resent purchase answers with the same result, it is not paid twice
    final java.util.Map<Long, String[]> nonces =
      new LinkedHashMap<Long, String[]>() {
        private static final long serialVersionUID = 1L;
        // The map keeps insertion order, so once a 33rd nonce is stored the oldest one is dropped;
        // a purchase resent after 32 newer ones is handled as a new request.
        protected boolean removeEldestEntry(java.util.Map.Entry<Long, String[]> e) { return size() > 32; }
      };
  }

  /**
   * Keyed by func_110124_au(); read and written only from tick tasks and FML player events.
   */
  private static final Map<UUID, Session> SESSIONS = new HashMap<UUID, Session>();
  /**
   * Set by start; every memory file, the logs and the backups folder live under it.
   */
  private static File dir; // config/finehub/finecosmetics/
  /**
   * True between start and stop; onPacket, onTick and the login/logout handlers do nothing outside
   * that window.
   */
  private static boolean started;
  /**
   * Counts END-phase server ticks since start: tick 1 triggers reload, DELAYED targets are
   * compared against it, and the rights sync runs on multiples of syncSeconds*20.
   */
  private static int ticks; // since the start

  /**
   * Null until the first reload on tick 1; hello, state, wallet, cape, looks and admin return
   * early while it is null.
   */
  private static CosConfig cfg;
  private static Prices prices = Prices.empty();
  /** a message about prices.json for the window; "" - prices.json usable */
  private static String pricesNote = "";
  /**
   * Null unless cfg.donateReady(); reload shuts the old instance down before making a new one, and
   * finish keeps its own reference for a refund.
   */
  private static SiteDonate donate;

  /** model id \u2192 permission node of every model that has one: the mod's own Permission or ours.
    * {@link #ourRights} - only the nodes from prices.json or the config template. */
  private static Map<String, String> rights = new HashMap<String, String>();
  /**
   * The subset of rights whose node comes from nodeFor rather than the mod's own Permission; only
   * these go to Pers.syncRights and Bukkit registration.
   */
  private static Map<String, String> ourRights = new HashMap<String, String>();
  /** lowercase nick \u2192 ids of the models given to him by rights. Only these are taken back. */
  private static final Map<String, Set<String>> GIVEN = new HashMap<String, Set<String>>();
  /**
   * Set when syncPlayer sees GIVEN change; saveGiven writes only while it is set and clears it
   * after a successful write, so a failed write is retried on the next call.
   */
  private static boolean givenDirty;

  /** lowercase nicks of the players who hide their cape; sent to every client */
  private static final Set<String> CAPES = new TreeSet<String>();

  /**
   * Entries are [Integer tick, Runnable]; onTick removes and runs those whose tick has been
   * reached. Only onLogin adds here, 40 ticks ahead.
   */
  private static final List<Object[]> DELAYED = new ArrayList<Object[]>(); // [tickTarget, Runnable] - delayed
  // the owned models of each player at his last sync
  private static final Map<UUID, Set<String>> LAST_OWNED = new HashMap<UUID, Set<String>>();

  /**
   * Adapts the Vault economy, reached by reflection, to Payment.Wallet. Each call looks up
   * economy() again, so an economy that appears or vanishes is noticed at once. balance gives NaN
   * when there is no economy or the read fails (walletJson then leaves "money" out); withdraw and
   * deposit return false instead of throwing.
   */
  private static final Payment.Wallet WALLET = new Payment.Wallet() {
    public boolean has() { return economy() != null; }
    public double balance(String nick) {
      final Object e = economy();
      if (e == null) return Double.NaN;
      try { return Vault.balance(e, nick); }
      catch (final ReflectiveOperationException | RuntimeException ex) {
        FineCosmetics.LOG.warn("FineCosmetics: balance of " + nick + " not read: " + ex);
        return Double.NaN;
      }
    }
    public boolean withdraw(String nick, double sum) {
      final Object e = economy();
      try { return e != null && Vault.withdraw(e, nick, sum); }
      catch (final ReflectiveOperationException | RuntimeException ex) {
        FineCosmetics.LOG.warn("FineCosmetics: withdraw of " + sum + " from " + nick + " failed: " + ex);
        return false;
      }
    }
    public boolean deposit(String nick, double sum) {
      final Object e = economy();
      try { return e != null && Vault.deposit(e, nick, sum); }
      catch (final ReflectiveOperationException | RuntimeException ex) {
        FineCosmetics.LOG.warn("FineCosmetics: deposit of " + sum + " to " + nick + " failed: " + ex);
        return false;
      }
    }
  };

  /**
   * Fixed refusal texts returned by refuse; buy only inspects the price-changed prefix, so these
   * can be reworded freely.
   */
  private static final String CLOSED = "\u041f\u0440\u043e\u0434\u0430\u0436\u0430 \u0441\u0435\u0439\u0447\u0430\u0441 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430.";
  private static final String BUSY =
      "\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435, \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0430\u044f \u043f\u043e\u043a\u0443\u043f\u043a\u0430 \u0435\u0449\u0451 \u0438\u0434\u0451\u0442.";
  private static final String FAST = "\u041d\u0435 \u0442\u0430\u043a \u0431\u044b\u0441\u0442\u0440\u043e.";
  private static final String MANY =
      "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u043f\u043e\u043a\u0443\u043f\u043e\u043a "
    + "\u0437\u0430 \u043c\u0438\u043d\u0443\u0442\u0443, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 "
    + "\u043d\u0435\u043c\u043d\u043e\u0433\u043e.";

  /** the largest list of models allowed while general.longList is off (65535 - 512) */
  private static final int LIST_SAFE = 0xFDFF;

  // ---- rights ----

  /** what a purchase gives: the model, granted by the mod itself (node == null) or by the permission node */
  private static Payment.Goods model(final EntityPlayerMP p, final String id,
                                     final String node) {
    // The goods handed to Payment: fits returns null for any plan, so a model never fails for lack
    // of inventory room. give returns null on success or a text that cancels the settlement.
    return new Payment.Goods() {
      public String fits(ItemStack[] plan) { return null; } // a model does not take up room
      public String give(final ItemStack[] real) {
        if (node == null) return Pers.grant(p, id);
        // we give the node: the mod gives the model by it
        final String why = PexNodes.add(p.func_70005_c_(), node);
        if (why != null) {
          FineCosmetics.LOG.error("FineCosmetics: right " + node + " NOT given to "
            + p.func_70005_c_() + ": " + why);
          return "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u0434\u0430\u0442\u044c "
            + "\u043f\u0440\u0430\u0432\u043e \u043d\u0430 \u043c\u043e\u0434\u0435\u043b\u044c "
            + "(PermissionsEx): \u043f\u043e\u043a\u0443\u043f\u043a\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430.";
        }
        syncPlayer(p); // the mod sees the new right at once
        // owns may be null when the mod does not answer; Boolean.TRUE.equals treats that like
        // false, so the node is removed again and the purchase fails.
        if (!Boolean.TRUE.equals(Pers.owns(p, id))) {
          // the right did not make the model his: it is taken back, the purchase is cancelled
          PexNodes.remove(p.func_70005_c_(), node);
          syncPlayer(p);
          FineCosmetics.LOG.error("FineCosmetics: right " + node + " given to " + p.func_70005_c_()
            + " but the model is still not his: taken back");
          return "\u041f\u0440\u0430\u0432\u043e \u043d\u0430 \u043c\u043e\u0434\u0435\u043b\u044c "
            + "\u043d\u0435 \u0441\u0440\u0430\u0431\u043e\u0442\u0430\u043b\u043e: \u043f\u043e\u043a\u0443\u043f\u043a\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430.";
        }
        Pers.sendOwned(p); // the client sees the new model without waiting for the sync
        return null;
      }
    };
  }

  /** the node of a model: from prices.json, otherwise from the config template; null or "" - none. */
  private static String nodeFor(final String id, final String type) {
    // A non-empty node on the prices.json entry wins; an empty one falls through to the config
    // template.
    final Prices.Entry e = prices.models.get(id);
    if (e != null && !e.node.isEmpty()) return e.node;
    // cfg.node may give null or ""; callers treat both as no node.
    return cfg.node(id, type);
  }

  /** collects the node of every model into {@link #rights}; register - also registers our nodes in Bukkit. */
  private static void applyRights(boolean register) {
    // Per model, the mod's own node wins and goes only into rights; otherwise a nodeFor node goes
    // into both maps. Example: model a with own node x.a lands in rights only; model b with no own
    // node and template node cos.b lands in rights and ours.
    final Map<String, String> own = Pers.ownRights(); // the mod's own Permission
    final Map<String, String> all = new LinkedHashMap<String, String>();
    final Map<String, String> ours = new LinkedHashMap<String, String>();
    for (final Pers.Model m : Pers.models()) {
      final String ownNode = own.get(m.id);
      if (ownNode != null) { all.put(m.id, ownNode); continue; }
      final String n = nodeFor(m.id, m.type);
      if (n != null && !n.isEmpty()) { all.put(m.id, n); ours.put(m.id, n); }
    }
    // Both maps are replaced whole, so a model that lost its node drops out of both.
    rights = all;
    ourRights = ours;
    // the models hidden or off sale here are blocked from the mod's own sale
    final Set<String> blocked = new HashSet<String>();
    // Built from every prices.json entry, including ids Personalization does not know.
    for (final Prices.Entry e : prices.models.values())
      if (e.hidden || !e.sale) blocked.add(e.id);
    Pers.blockModSale(blocked);
    // Registration happens only when the caller asks for it (reload and admin save) and the config
    // allows it; the periodic sync passes false.
    if (!register || !cfg.registerNodes) return;
    // registered with default false: operators do not own the models by being operators
    int n = 0;
    // The TreeSet sorts the nodes and removes duplicates, so a node shared by two models is
    // registered once. The first reflective failure ends the loop and later nodes stay
    // unregistered until the next call; n counts only registrations that returned TRUE.
    for (final String node : new TreeSet<String>(ours.values())) try {
      if (Boolean.TRUE.equals(BukkitRef.register(node,
                "FineCosmetics: a model of Personalization is owned")))
        n++;
    } catch (final ReflectiveOperationException | RuntimeException e) {
      FineCosmetics.LOG.warn("FineCosmetics: right " + node + " not registered: " + e);
      break;
    }
    if (n > 0) FineCosmetics.LOG.info("FineCosmetics: " + n
      + " rights of models registered (default false: operators do not own them by being operators)");
  }

  /** rights-given.json: the memory of {@link #GIVEN}. */
  private static File givenFile() { return new File(dir, "rights-given.json"); }

  /**
   * Expects {key: [ids]}; a missing file means nothing has been given by rights yet.
   */
  private static void loadGiven() {
    // Cleared first, so a failed read leaves only the marker below, with no stale entries.
    GIVEN.clear();
    final File f = givenFile();
    if (!f.isFile()) return;
    try {
      final JsonElement root = new JsonParser()
        .parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
      for (final Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
        final Set<String> ids = new TreeSet<String>();
        for (final JsonElement x : e.getValue().getAsJsonArray()) ids.add(x.getAsString());
        GIVEN.put(e.getKey(), ids);
      }
    } catch (final IOException | RuntimeException e) {
      FineCosmetics.LOG.error("FineCosmetics: rights-given.json not read (" + e
        + "): models given by rights are kept, none taken back until it is fixed");
      // the marker keeps the file unwritten and nothing taken back
      GIVEN.put("\0broken", new TreeSet<String>());
    }
  }

  /**
   * Entries are written sorted by key through the TreeMap, and empty sets are skipped, so a player
   * whose every right was taken back drops out of the file. The real file is replaced only after
   * the whole text has reached the .tmp file.
   */
  private static void saveGiven() {
    if (!givenDirty || GIVEN.containsKey("\0broken")) return;
    final JsonObject o = new JsonObject();
    for (final Map.Entry<String, Set<String>> e :
         new TreeMap<String, Set<String>>(GIVEN).entrySet()) {
      if (e.getValue().isEmpty()) continue;
      final JsonArray a = new JsonArray();
      for (final String id : e.getValue()) a.add(new JsonPrimitive(id));
      o.add(e.getKey(), a);
    }
    try {
      final File tmp = new File(dir, "rights-given.json.tmp");
      Files.write(tmp.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(o)
        .getBytes(StandardCharsets.UTF_8));
      SafeFiles.moveOver(tmp, givenFile());
      givenDirty = false;
    } catch (final IOException e) {
      FineCosmetics.LOG.warn("FineCosmetics: rights-given.json not written: " + e);
    }
  }

  /** syncs the player's models with his rights: gives and takes back by our nodes ({@link Pers#syncRights}),
    * takes off the models he does not own any more and refreshes his client. */
  private static void syncPlayer(final EntityPlayerMP p) {
    // Does nothing while Personalization is unusable or the player is no longer connected, which
    // also covers delayed and callback calls that arrive after logout.
    if (Pers.problem() != null || !online(p)) return;
    // bp is null without Bukkit; the permission test below then answers false for every node.
    final Object bp = BukkitRef.available() ? BukkitRef.player(p) : null;
    final String key = p.func_70005_c_().toLowerCase(Locale.ROOT);
    // A new player gets an empty set here; saveGiven skips empty sets.
    Set<String> given = GIVEN.computeIfAbsent(key, k -> new TreeSet<String>());
    final Set<String> before = new TreeSet<String>(given);
    final boolean broken = GIVEN.containsKey("\0broken");
    // Pers.syncRights gets our node map, the set to update and a permission test, and reports
    // whether it changed anything. With a broken file it gets a copy, so GIVEN is untouched. A
    // permission check that throws counts as holding the node while the file is broken and as
    // lacking it otherwise.
    final boolean changed = Pers.syncRights(p, ourRights,
      // with a broken file the memory is not changed
      broken ? new TreeSet<String>(given) : given,
      node -> {
        try { return bp != null && BukkitRef.hasPermission(bp, node); }
        catch (final RuntimeException e) { return broken; }
      });
    // the memory changed: log it and save it
    if (!before.equals(given)) {
      givenDirty = true;
      for (String id : given) if (!before.contains(id))
        Logs.purchase("RIGHT-ON player=" + p.func_70005_c_() + " model=" + id
          + " right=" + ourRights.get(id));
      for (String id : before) if (!given.contains(id))
        Logs.purchase("RIGHT-OFF player=" + p.func_70005_c_() + " model=" + id
          + " right=" + ourRights.get(id));
      saveGiven();
    }
    // the models he wears but does not own any more are taken off
    final Set<String> owned = Pers.owned(p);
    final List<String> off = Pers.takeOffNotOwned(p, owned);
    for (String id : off) {
      final Pers.Model m = Pers.model(id);
      FineCosmetics.LOG.info("FineCosmetics: " + p.func_70005_c_() + " does not own " + id
        + " any more (right " + rights.get(id) + "): taken off");
      Logs.purchase("TAKEN-OFF player=" + p.func_70005_c_() + " model=" + id
        + " right=" + rights.get(id));
      p.func_145747_a(new ChatComponentText("\u00a7e\u041c\u043e\u0434\u0435\u043b\u044c \u00ab"
        + (m == null ? id : m.name) + "\u00bb \u0441\u043d\u044f\u0442\u0430: "
        + "\u043f\u0440\u0430\u0432\u0430 \u043d\u0430 \u043d\u0435\u0451 "
        + "\u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442."));
    }
    // The previous owned set is swapped in; after a login prev is null (onLogin cleared it), so
    // only changed can trigger a resend on that first sync.
    final Set<String> prev = LAST_OWNED.put(p.func_110124_au(), owned);
    // && binds tighter than ||: the owned list is sent when syncRights changed something or the
    // owned set differs from the last known one.
    if (changed || prev != null && !prev.equals(owned)) {
      Pers.sendOwned(p);
      // an open window is refreshed
      final Session s = SESSIONS.get(p.func_110124_au());
      if (s != null && s.open) state(p);
    }
  }

  /** whether this price alternative gives the model by the node. "auto": only when it takes donate currency. */
  private static boolean byRight(final Prices.Entry e, final List<Comp> alt) {
    // A non-empty per-entry grant overrides cfg.grantDefault. "auto" means by node only if some
    // component is donate currency; "pex" means by node; any other value means by the mod. Example
    // under auto: [money 100] gives false, [money 100, donate 5] gives true. Callers still need a
    // node in rights to actually use one.
    final String g = e.grant.isEmpty() ? cfg.grantDefault : e.grant;
    if (g.equals("auto")) {
      boolean donate = false; for (final Comp c : alt) donate |= c.donate();
      return donate;
    }
    return g.equals("pex");
  }

  /** the periodic check of the rights of all players */
  private static void syncRights() {
    // Skipped entirely while Personalization is unusable.
    if (Pers.problem() != null) return;
    // Rebuilds the node maps without Bukkit registration.
    applyRights(false); // the nodes may have changed
    for (final EntityPlayerMP p : players()) syncPlayer(p);
  }

  /**
   * Only INSTANCE is ever created.
   */
  private CosServer() {}

  /** the Vault economy, null without Bukkit */
  private static Object economy() { return BukkitRef.available() ? Vault.economy() : null; }

  /** at mod loading: the channel and the events */
  public static void open() {
    // The channel name must match the one used for every FMLProxyPacket in send.
    channel = NetworkRegistry.INSTANCE.newEventDrivenChannel("FineCosmetics");
    channel.register(INSTANCE);
    FMLCommonHandler.instance().bus().register(INSTANCE);
  }

  /**
   * Null until open has run.
   */
  public static FMLEventChannel channel() { return channel; }

  /** runs r on the server thread at a coming tick */
  static void later(Runnable r) { TASKS.add(r); }

  /** at the start of the server: the memory files and the command */
  public static void start(final FMLServerStartingEvent event, final File folder) {
    // dir must be set before Logs.init and the two loads. cfg is not read here; it waits for tick
    // 1.
    dir = folder;
    Logs.init(dir);
    loadGiven();
    loadCapes();
    started = true;
    // Reset so that tick 1 of this server run performs reload again.
    ticks = 0;
    event.registerServerCommand(new AdminCommand());
  }

  /** reads the config and prices.json again and refreshes the open windows; returns the status line */
  private static String reload() {
    // cfg comes first because everything after it reads it; the second file is an extra config
    // source passed to CosConfig.load.
    cfg = CosConfig.load(new File(dir, "finecosmetics.cfg"),
                         FineDirs.file("fineshop", "fineshop.cfg"));
    // The old SiteDonate is shut down before a replacement is made, so at most one is live.
    if (donate != null) { donate.shutdown(2000); donate = null; }
    if (cfg.donateReady()) {
      donate = new SiteDonate(cfg.site, "FineCosmetics", FineCosmetics.LOG,
        Logs::donate, CosServer::later,
        "config/finehub/finecosmetics/donate.log, /finecosmetics donate pending");
      donate.check();
    }
    // loadPrices keeps the old table on a read error, so the warnings below then describe the old
    // prices.
    String note = loadPrices();
    for (final String u : prices.unknownItems())
      FineCosmetics.LOG.warn("FineCosmetics: prices.json: unknown item " + u
        + " (such an alternative can not be paid)");
    for (final String id : prices.models.keySet())
      if (Pers.model(id) == null)
        FineCosmetics.LOG.warn("FineCosmetics: prices.json: no model " + id
          + " in Personalization (its price is not shown)");
    final String pers = Pers.problem();
    // While Personalization is unusable the node maps keep their last build, and the counts in the
    // line come from it.
    if (pers == null) applyRights(true); // also registers the nodes
    // ourRights is a subset of rights and each model falls into exactly one kind, so the
    // difference is the mod's own count: 10 rights with 7 ours shows 3 of the mod's own
    // Permission.
    note += ", rights of " + rights.size() + " models ("
      + (rights.size() - ourRights.size()) + " the mod's own Permission, "
      + ourRights.size() + " ours: "
      + (cfg.nodes ? cfg.nodePattern : "only prices.json node")
      + "), grant " + cfg.grantDefault + ", " + givenCount() + " given by rights";
    // donate.logState is read only when donateReady, the same condition under which donate was
    // just created above.
    final String line = "FineCosmetics 1.1.0: " + (cfg.enabled ? "on" : "OFF")
      + ", " + note + ", Personalization "
      + (pers == null ? Pers.models().size() + " models" : "NOT usable: " + pers)
      + ", money " + economyName() + ", \u0424\u0430\u0439\u043d\u044b "
      + (cfg.donateReady()
         ? "ON (" + cfg.donateSource + ", journal of the cabinet "
           + donate.logState + ")"
         : "off (" + cfg.donateSource + ")");
    FineCosmetics.LOG.info(line);
    // Open windows get the new prices right away.
    for (final EntityPlayerMP p : players()) {
      final Session s = SESSIONS.get(p.func_110124_au());
      if (s != null && s.open) state(p);
    }
    // hidden, layer, cut and cape flags may have changed with prices.json.
    broadcastLooks();
    return line;
  }

  /**
   * Total ids across all players; the broken marker's empty set adds 0.
   */
  private static int givenCount() {
    int n = 0; for (final Set<String> ids : GIVEN.values()) n += ids.size();
    return n;
  }

  /** reads prices.json; on an error the old prices stay and pricesNote says why. */
  private static String loadPrices() {
    // Problems reported by Prices.load are logged whether or not the load succeeds.
    final List<String> problems = new ArrayList<String>();
    String note;
    try {
      prices = Prices.load(new File(dir, "prices.json"), problems);
      note = prices.models.size() + " models in prices.json";
      // Cleared on success; state shows pricesNote as the window note while the sale is enabled.
      pricesNote = "";
    } catch (final IOException e) {
      note = "prices.json NOT read (" + e.getMessage() + "), the old prices stay ("
        + prices.models.size() + ")";
      pricesNote =
        "prices.json \u043d\u0435 \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d: "
        + e.getMessage();
    }
    for (final String p : problems)
      FineCosmetics.LOG.warn("FineCosmetics: prices.json: " + p);
    return note;
  }

  /**
   * "none" without an economy; otherwise the economy's getName through reflection, falling back to
   * its class's simple name.
   */
  private static String economyName() {
    final Object e = economy();
    if (e == null) return "none";
    try { return String.valueOf(Vault.method(e, "getName").invoke(e)); }
    catch (final ReflectiveOperationException | RuntimeException ex) {
      return e.getClass().getSimpleName();
    }
  }

  /** at the server stop: runs the queued tasks and saves the memory of the rights */
  public static void stop() {
    // Does nothing if start never ran.
    if (!started) return;
    if (donate != null) { donate.shutdown(5000); donate = null; }
    // Queued requests are run rather than dropped; each failure is logged and the loop goes on.
    for (Runnable r; (r = TASKS.poll()) != null;) try { r.run(); }
    catch (final RuntimeException e) {
      FineCosmetics.LOG.warn("FineCosmetics: a task at the stop failed", e);
    }
    // Flushes any unsaved GIVEN change before the sessions are cleared.
    saveGiven();
    started = false;
    SESSIONS.clear();
  }

  /** the player is still connected and in the player list of the server */
  private static boolean online(final EntityPlayerMP p) {
    // Needs both a connection handler and a place in the server's player list; a player captured
    // by a delayed task or callback fails this once he has left, so nothing is sent to him.
    return p != null && p.field_71135_a != null
        && MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.contains(p);
  }

  /**
   * A copy, so the loops over it are unaffected if the server's list changes meanwhile.
   */
  private static List<EntityPlayerMP> players() {
    return new ArrayList<EntityPlayerMP>(
      MinecraftServer.func_71276_C().func_71203_ab().field_72404_b);
  }

  /**
   * Creates a session when none exists, e.g. for a packet queued before onLogin ran.
   */
  private static Session session(final EntityPlayerMP p) {
    return SESSIONS.computeIfAbsent(p.func_110124_au(), k -> new Session());
  }

  /** an operator of the server, or has the admin node */
  private static boolean isAdmin(final EntityPlayerMP p) {
    // Server operators pass first; otherwise a Bukkit op or the admin node. Before the first
    // reload the default node name is used.
    if (MinecraftServer.func_71276_C().func_71203_ab().func_152596_g(p.func_146103_bH()))
      return true;
    final Object bp = BukkitRef.available() ? BukkitRef.player(p) : null;
    return bp != null && (BukkitRef.isOp(bp)
      || BukkitRef.hasPermission(bp, cfg == null ? "finecosmetics.admin" : cfg.adminNode));
  }

  // ---- packets: read on the network thread, handled on the server thread ----

  @SubscribeEvent
  public void onPacket(final FMLNetworkEvent.ServerCustomPacketEvent event) {
    // Only decodes here; all handling is queued for the server thread. Fields must be read in the
    // order the client writes them. Any RuntimeException, such as too few bytes, logs the packet
    // as broken, and nothing is queued for it.
    if (!started) return;
    final EntityPlayerMP player = ((NetHandlerPlayServer) event.handler).field_147369_b;
    try {
      final ByteBuf data = event.packet.payload();
      switch (data.readByte()) {
        case Proto.C_HELLO: {
          // Trailing fields are optional: version needs 2 readable bytes and flags 4; if they are
          // missing the value is 0, so such a client never gets the long list.
          final int version = data.readableBytes() >= 2 ? data.readShort() : 0;
          final int flags = data.readableBytes() >= 4 ? data.readInt() : 0; // older clients send no flags
          TASKS.add(() -> hello(player, version, flags)); break;
        }
        case Proto.C_OPEN:
          // Opening marks the session, sends the window state and forces a fresh site balance
          // request.
          TASKS.add(() -> { session(player).open = true; state(player); wallet(player, true); });
          break;
        case Proto.C_CLOSE: {
          TASKS.add(() -> session(player).open = false); break;
        }
        case Proto.C_WALLET: {
          TASKS.add(() -> wallet(player, false)); break;
        }
        case Proto.C_BUY:
          // C_BUY layout: long nonce, string model id, int price version, int alternative index.
          final long nonce = data.readLong();
          final String id = Proto.str(data);
          final int ver = data.readInt();
          final int alt = data.readInt();
          TASKS.add(() -> buy(player, nonce, id, ver, alt));
          break;
        case Proto.C_CAPE: {
          final boolean hide = data.readBoolean();
          TASKS.add(() -> cape(player, hide)); break;
        }
        case Proto.C_ADMIN:
          // C_ADMIN layout: long nonce, string operation, text carrying the JSON request.
          final long n = data.readLong();
          final String what = Proto.str(data);
          final String json = Proto.text(data);
          TASKS.add(() -> admin(player, n, what, json)); break;
        default: break; // от устаревшего клиента или чужого мода - молчим
      }
    } catch (final RuntimeException e) {
      FineCosmetics.LOG.warn("FineCosmetics: broken packet from " + player.func_70005_c_());
    }
  }

  private static void send(final EntityPlayerMP p, final ByteBuf out) {
    // Silently dropped for a player who is no longer online.
    if (online(p)) channel.sendTo(new FMLProxyPacket(out, "FineCosmetics"), p);
  }

  /** the config allows the long form of the list of models */
  static boolean longListOn() { return cfg != null && cfg.longList; }

  /** the config allows the long form and the player's client takes it */
  static boolean longList(final EntityPlayerMP p) {
    // False for a null player or one without a session.
    final Session s = p == null ? null : SESSIONS.get(p.func_110124_au());
    return cfg != null && cfg.longList && s != null && s.longList;
  }

  /** sends the player the descriptions of the models */
  static void descriptions(final EntityPlayerMP p) {
    // Sends every id-to-description pair from Pers as one JSON object.
    final JsonObject o = new JsonObject();
    for (final Map.Entry<String, String> e : Pers.descriptions().entrySet())
      o.addProperty(e.getKey(), e.getValue());
    send(p, Proto.packed(Proto.S_DESCS, o.toString()));
  }

  /** the client announced itself: its flags are remembered, it gets the answer and the looks. */
  private static void hello(final EntityPlayerMP p, final int version, final int flags) {
    // A hello before the first reload gets no answer and no session change; the client has to say
    // hello again.
    if (cfg == null) return; // before the first reload
    final Session ses = session(p);
    ses.hello = true;
    // The long list is sent only when the flag turns on for this session, the config allows it,
    // and the list exceeds Pers.LIST_MAX; a repeated hello with the flag set does not resend it.
    final boolean wasLong = ses.longList;
    // A later hello without FLAG_LONG_LIST turns the long list off again.
    ses.longList = (flags & Proto.FLAG_LONG_LIST) != 0; // the client takes the long form of the list
    if (ses.longList && !wasLong && cfg.longList) {
      // a list too big for the mod's short form is sent to him in the long one
      final int bytes = Pers.listBytes(null, null, null);
      if (bytes > Pers.LIST_MAX) {
        FineCosmetics.LOG.info("FineCosmetics: the list of models (" + bytes
          + " bytes) to " + p.func_70005_c_() + " in the long form");
        Pers.sendModelList(p);
      }
    }
    // Field order must match what the client reads: byte S_HELLO, short VERSION, boolean sale on.
    final ByteBuf out = Unpooled.buffer();
    // The answer is S_HELLO, the version as a short and whether the sale is on.
    out.writeByte(Proto.S_HELLO);
    out.writeShort(Proto.VERSION);
    out.writeBoolean(on());
    send(p, out);
    // The looks follow right away so the client can draw hidden models and capes correctly.
    looks(p);
  }

  // ---- looks: how models and capes are drawn for everyone ----

  /** model id \u2192 {hidden, layer, cut, cape} for the models that have any of them,
    * plus the players who hide their cape. */
  private static JsonObject looksJson() {
    // Example output: {"models":{"x":{"hidden":true,"cape":true}},"capes":["someone"]}.
    final JsonObject o = new JsonObject();
    final JsonObject m = new JsonObject();
    for (final Prices.Entry e : prices.models.values()) {
      // Entries with none of the four looks are skipped, which keeps the JSON small.
      if (!e.hidden && e.layer.isEmpty() && e.cut == null && !e.hideCape) continue;
      final JsonObject j = new JsonObject();
      if (e.hidden) j.addProperty("hidden", true);
      if (!e.layer.isEmpty()) j.addProperty("layer", e.layer);
      if (e.cut != null) j.add("cut", new JsonPrimitive(e.cut));
      if (e.hideCape) j.addProperty("cape", true);
      m.add(e.id, j);
    }
    o.add("models", m);
    final JsonArray c = new JsonArray();
    // CAPES is a TreeSet, so names go out sorted.
    for (final String n : CAPES) c.add(new JsonPrimitive(n));
    o.add("capes", c);
    return o;
  }

  /** sends the looks to one player */
  private static void looks(final EntityPlayerMP p) {
    // Skipped before the first reload or after disconnect.
    if (online(p) && cfg != null)
      send(p, Proto.packed(Proto.S_LOOKS, looksJson().toString()));
  }

  /** sends the looks to every client that said hello */
  private static void broadcastLooks() {
    // Serialized once and sent only to online players whose session saw a hello.
    final String json = looksJson().toString();
    for (final EntityPlayerMP p : players()) {
      final Session s = SESSIONS.get(p.func_110124_au());
      if (s != null && s.hello) send(p, Proto.packed(Proto.S_LOOKS, json));
    }
  }

  /**
   * Shares dir with the other memory files, so it is valid only after start.
   */
  private static File capesFile() { return new File(dir, "capes.json"); }

  /**
   * Names are lowercased on load to match cape(). A read error leaves the set empty (it was
   * cleared first) and the file stays as it is until the next cape change rewrites it.
   */
  private static void loadCapes() {
    CAPES.clear();
    final File f = capesFile();
    if (!f.isFile()) return;
    try {
      for (final JsonElement e : new JsonParser()
             .parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
             .getAsJsonArray())
        CAPES.add(e.getAsString().toLowerCase(Locale.ROOT));
    } catch (final IOException | RuntimeException e) {
      FineCosmetics.LOG.warn("FineCosmetics: capes.json not read: " + e);
    }
  }

  /** the player hides or shows his cape: capes.json is rewritten and everyone gets the looks. */
  private static void cape(final EntityPlayerMP p, final boolean hide) {
    // The lowercase key matches what loadCapes stores.
    if (!online(p) || cfg == null) return;
    final String n = p.func_70005_c_().toLowerCase(Locale.ROOT);
    // add and remove return false when the name is already in that state; then nothing is written
    // or broadcast.
    if (!(hide ? CAPES.add(n) : CAPES.remove(n))) return; // nothing changed
    final JsonArray a = new JsonArray();
    for (final String c : CAPES) a.add(new JsonPrimitive(c));
    try {
      // Written to .tmp first, and the real file is replaced only after a complete write.
      final File tmp = new File(dir, "capes.json.tmp");
      Files.write(tmp.toPath(), a.toString().getBytes(StandardCharsets.UTF_8));
      SafeFiles.moveOver(tmp, capesFile());
    } catch (final IOException e) {
      FineCosmetics.LOG.warn("FineCosmetics: capes.json not written: " + e);
    }
    // Broadcast even if the write failed, so clients follow the in-memory set.
    broadcastLooks();
  }

  // ---- the window ----

  private static boolean on() {
    // Sale is on only with a loaded config that is enabled and a usable Personalization.
    return cfg != null && cfg.enabled && Pers.problem() == null;
  }

  /** sends the player the window state: prices, money, donate, his rights, the admin data and the wallet. */
  private static void state(final EntityPlayerMP p) {
    // Skipped before the first reload or after disconnect. The note shows the disabled text when
    // cfg.enabled is off, and pricesNote (empty when prices.json is fine) otherwise.
    if (!online(p) || cfg == null) return;
    final JsonObject o = new JsonObject();
    o.addProperty("v", 1);
    o.addProperty("rev", prices.rev);
    o.addProperty("on", on());
    o.addProperty("note", !cfg.enabled
      ? "\u041f\u0440\u043e\u0434\u0430\u0436\u0430 \u0437\u0430 \u0444\u0430\u043d\u0438\u043a\u0438, "
      + "\u043f\u0440\u0435\u0434\u043c\u0435\u0442\u044b \u0438 \u0424\u0430\u0439\u043d\u044b "
      + "\u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430 "
      + "\u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435."
      : pricesNote);
    final JsonObject money = new JsonObject();
    money.addProperty("has", WALLET.has());
    final JsonArray cur = new JsonArray();
    for (final String c : cfg.currency) cur.add(new JsonPrimitive(c));
    money.add("currency", cur);
    money.addProperty("icon", cfg.moneyIcon);
    money.addProperty("item", cfg.moneyItem);
    o.add("money", money);
    final JsonObject d = new JsonObject();
    d.addProperty("on", cfg.donateReady());
    d.addProperty("label", cfg.site != null ? cfg.site.label : "\u0424\u0430\u0439\u043d\u044b");
    d.addProperty("currency", cfg.site != null ? cfg.site.currency : "F");
    d.addProperty("off", cfg.site != null ? cfg.site.offText
      : "\u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e "
      + "\u043d\u0430 \u044d\u0442\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
    o.add("donate", d);
    final JsonObject models = new JsonObject();
    // Models are listed only while the sale is on; an entry needs a price, must not be hidden and
    // must exist in Personalization. A priced entry that is off sale still goes out, with
    // sale=false.
    if (on()) for (final Prices.Entry e : prices.models.values())
      if (e.priced() && !e.hidden && Pers.model(e.id) != null) {
        final JsonObject m = new JsonObject();
        m.addProperty("ver", e.ver);
        m.addProperty("sale", e.sale);
        m.add("price", PriceJson.price(e.price, false));
        final JsonArray g = new JsonArray();
        // grants runs parallel to the price alternatives: two alternatives [money] and [donate]
        // under auto, with a node for the model, give ["mod","pex"].
        for (final List<Comp> alt : e.price) // how each alternative gives the model
          g.add(new JsonPrimitive(byRight(e, alt) && rights.containsKey(e.id) ? "pex" : "mod"));
        m.add("grants", g);
        models.add(e.id, m);
      }
    o.add("models", models);
    // the models the player owns by a right
    final JsonArray mine = new JsonArray();
    final Object bp = BukkitRef.available() ? BukkitRef.player(p) : null;
    // rights also holds the mod's own nodes, so this lists models held through any node. The first
    // failing check ends the loop and leaves the list partial.
    if (bp != null) for (final Map.Entry<String, String> r : rights.entrySet()) try {
      if (!r.getValue().isEmpty() && BukkitRef.hasPermission(bp, r.getValue()))
        mine.add(new JsonPrimitive(r.getKey()));
    } catch (final RuntimeException e) { break; } // the permission check fails: stop asking
    o.add("rights", mine);
    // the editor's data for admins
    final boolean admin = isAdmin(p);
    o.addProperty("admin", admin);
    // Only admins get the raw entries, the list size against its limit and the defaults the editor
    // needs.
    if (admin) {
      final JsonObject entries = new JsonObject();
      for (final Prices.Entry e : prices.models.values()) entries.add(e.id, e.toJson());
      o.add("entries", entries);
      // the size of the mod's list of models against its limit
      o.addProperty("listBytes", Pers.listBytes(null, null, null));
      o.addProperty("listMax", Pers.LIST_MAX);
      o.addProperty("grantDefault", cfg.grantDefault);
      o.addProperty("nodePattern", cfg.nodes ? cfg.nodePattern : "");
    }
    o.add("wallet", walletJson(p));
    send(p, Proto.packed(Proto.S_STATE, o.toString()));
  }

  /**
   * "money" is left out when the balance is NaN; the site balance comes only from the cache here,
   * and is left out when the cache has none.
   */
  private static JsonObject walletJson(final EntityPlayerMP p) {
    final String name = p.func_70005_c_();
    final JsonObject w = new JsonObject();
    final double bal = WALLET.balance(name);
    if (!Double.isNaN(bal)) w.add("money", new JsonPrimitive(BigDecimal.valueOf(bal)));
    if (donate != null) {
      final BigDecimal d = donate.cached(name);
      if (d != null) w.add("donate", new JsonPrimitive(d));
      w.addProperty("donateUp", donate.up);
    }
    return w;
  }

  /** sends the wallet at once; the site balance is asked again when fresh or when the cache is old,
    * and the wallet is sent once more with the answer. */
  private static void wallet(final EntityPlayerMP p, final boolean fresh) {
    // Sends the current wallet first so the window never waits on the site.
    if (!online(p) || cfg == null) return;
    sendWallet(p);
    final Session s = session(p);
    final long now = System.currentTimeMillis();
    // Without a site config the cache lasts 5 s. With cacheSeconds 30, a request 20 s after the
    // last ask sends nothing new, while one 31 s after asks again.
    final int cache = cfg.site == null ? 5 : cfg.site.cacheSeconds;
    if (donate != null && (fresh || now - s.walletAt > cache * 1000L)) {
      // Set before the request, so repeated C_WALLET packets inside the window do not pile up site
      // requests.
      s.walletAt = now;
      // The answer's value is ignored; sendWallet rebuilds the wallet through walletJson.
      donate.balance(p.func_70005_c_(), fresh, v -> sendWallet(p));
    }
  }

  /**
   * Offline players are skipped here as well as in send.
   */
  private static void sendWallet(final EntityPlayerMP p) {
    if (online(p)) send(p, Proto.packed(Proto.S_WALLET, walletJson(p).toString()));
  }

  /**
   * S_RESULT layout: byte, long nonce, boolean ok, string text, string model id.
   */
  private static void result(final EntityPlayerMP p, final long nonce,
                             final boolean ok, final String text, final String id) {
    final ByteBuf out = Unpooled.buffer();
    out.writeByte(Proto.S_RESULT);
    out.writeLong(nonce);
    out.writeBoolean(ok);
    Proto.str(out, text);
    Proto.str(out, id);
    send(p, out);
  }

  // ---- purchase ----

  /** one purchase, from the check to {@link #finish} */
  private static final class Buy {
    /**
     * A Buy lives from buy to the end of finish, including across the asynchronous site charge and
     * refund callbacks.
     */
    final EntityPlayerMP player;
    final String id, name, modelName;
    final int alt;
    final long nonce;
    final Payment pay;
    /**
     * Set in buy only after all checks pass; used as the site charge and refund id and in every
     * log line.
     */
    String op = "";
    /**
     * An empty node is turned into null in buy, so a non-null node is always non-empty.
     */
    String node; // null - given by the mod, otherwise by this permission node

    /**
     * Payment is built from the chosen alternative's components only.
     */
    Buy(final EntityPlayerMP player, final String id, final String modelName, final int alt,
        final long nonce, final List<Comp> price) {
      this.player = player;
      this.id = id;
      name = player.func_70005_c_();
      this.modelName = modelName;
      this.alt = alt;
      this.nonce = nonce;
      pay = new Payment(player, price, 1);
    }

    /** for the purchase and donate logs */
    String describe() {
      // alt is shown 1-based, and spaces in the name become underscores so log fields stay
      // space-separated; the refund command reads fields with \S+.
      return "model=" + id + " (" + modelName.replace(' ', '_') + ") alt=" + (alt + 1)
        + " paid=[" + pay.paid() + "] grant=" + (node == null ? "mod" : "pex node=" + node);
    }

    /** what the site shows for the charge: cfg.what with the model name without colour codes,
      * or the id when the name is empty. */
    String cabinetWhat() {
      // Strips § or & colour and format codes regardless of case: "§6Gold &lCape" becomes "Gold
      // Cape". If nothing is left, the id fills {name}; {id} is always the id.
      final String n = modelName.replaceAll("(?i)[\u00a7&][0-9a-fk-or]", "").trim();
      return cfg.what.replace("{name}", n.isEmpty() ? id : n).replace("{id}", id);
    }
  }

  /**
   * A zero nonce means the client gave none, so the answer is neither remembered nor replayed.
   */
  private static void remember(final Session s, final long nonce,
                               final boolean ok, final String text) {
    if (nonce != 0) s.nonces.put(nonce, new String[] {ok ? "1" : "0", text });
  }

  /** a purchase request from the client; a repeated nonce gets the remembered answer. */
  private static void buy(final EntityPlayerMP p, final long nonce, final String id,
                          final int ver, final int alt) {
    // Steps in order: replay a known nonce, refuse, check the payment, count the purchase, then
    // either charge the site asynchronously or finish at once.
    if (!online(p)) return;
    final Session s = session(p);
    // A duplicate nonce gets the stored ok flag and text back without paying again; the id sent is
    // the one from the new request.
    final String[] before = nonce == 0 ? null : s.nonces.get(nonce);
    if (before != null) {
      result(p, nonce, "1".equals(before[0]), before[1], id);
      return;
    }
    final String refused = refuse(p, s, id, ver, alt);
    if (refused != null) {
      remember(s, nonce, false, refused);
      result(p, nonce, false, refused, id);
      // the price changed since the window was shown: it is refreshed
      if (refused.startsWith("\u0426\u0435\u043d\u0430 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0430\u0441\u044c"))
        state(p);
      return;
    }
    final Prices.Entry e = prices.models.get(id);
    final Pers.Model m = Pers.model(id);
    // refuse has already made sure the entry exists and alt is in range.
    final Buy b = new Buy(p, id, m == null ? id : m.name, alt, nonce, e.price.get(alt));
    // A node is used only when byRight chooses it for this alternative and the model has one in
    // rights.
    b.node = byRight(e, e.price.get(alt)) ? rights.get(id) : null;
    // an empty node means none: the mod gives the model
    if (b.node != null && b.node.isEmpty()) b.node = null;
    // Checks everything against the player and wallet before any money moves; finish builds the
    // same goods again for settle.
    final String why = b.pay.check(WALLET, cfg::money, model(p, id, b.node));
    if (why != null) {
      remember(s, nonce, false, why);
      result(p, nonce, false, why, id);
      return;
    }
    final long now = System.currentTimeMillis();
    // The rate-limit counters are updated for every purchase that passes the check, before the
    // charge, so a charge that fails still counts.
    s.lastBuy = now;
    s.buys.addLast(now);
    b.op = Long.toString(now, 36) + "-" + OPS.incrementAndGet();
    // A positive donate part needs the site: busy blocks further purchases until the callback or
    // for 30 s, and the rest continues in the callback.
    if (b.pay.donate.signum() > 0) {
      s.busy = true;
      s.busyAt = now;
      final String label = cfg.site.label;
      final String cur = cfg.site.currency;
      // The charge callback: code 1 means charged, so finish continues. Code 0 is a shortfall, and
      // its text includes the needed amount and the site balance bal. Codes -2 and -3 have their
      // own texts, and any other code gets the site-unavailable text. No refund is needed for
      // these, since nothing was charged; the answer is remembered under the nonce.
      donate.charge(b.op, b.name, b.pay.donate, b.cabinetWhat(), (code, bal) -> {
        s.busy = false;
        if (code != 1) {
          final String t = code == 0
            ? "\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442: " + label + " - "
              + "\u043d\u0443\u0436\u043d\u043e " + Fmt.nice(b.pay.donate) + " " + cur + ", "
              + "\u043d\u0430 \u0441\u0430\u0439\u0442\u0435 " + Fmt.nice(bal) + " " + cur + "."
            : code == -2
            ? "\u041d\u0430 \u0441\u0430\u0439\u0442\u0435 \u043d\u0435\u0442 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430 "
              + b.name + ": \u0424\u0430\u0439\u043d\u044b \u0432\u0437\u044f\u0442\u044c \u043d\u0435\u043e\u0442\u043a\u0443\u0434\u0430."
            : code == -3
            ? "\u0411\u0430\u043b\u0430\u043d\u0441 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d "
              + "\u0441\u0442\u0440\u0430\u043d\u043d\u043e - \u043e\u0431\u0440\u0430\u0442\u0438\u0442\u0435\u0441\u044c "
              + "\u043a \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438."
            : "\u0411\u0430\u043b\u0430\u043d\u0441 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435 \u0441\u0435\u0439"
              + "\u0447\u0430\u0441 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d, \u043f\u043e"
              + "\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435. "
              + "\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 "
              + "\u0441\u043f\u0438\u0441\u0430\u043d\u043e.";
          remember(s, nonce, false, t);
          result(p, nonce, false, t, id);
          sendWallet(p);
          return; // nothing was charged
        }
        // finish checks everything again, because the model, prices or player may have changed
        // while the charge ran.
        finish(p, s, b, ver);
      });
      return;
    }
    finish(p, s, b, ver);
  }

  /** why the purchase is refused, or null. */
  private static String refuse(final EntityPlayerMP p, final Session s,
                               final String id, final int ver, final int alt) {
    // Checks run in order and the first failing one decides; the cheap session limits come before
    // any lookups.
    if (!on()) return CLOSED;
    final long now = System.currentTimeMillis();
    // A busy flag older than 30 000 ms is ignored, so a charge whose callback never arrives blocks
    // the player for at most 30 s.
    if (s.busy && now - s.busyAt < 30_000) return BUSY;
    if (now - s.lastBuy < cfg.buyGapMs) return FAST;
    // Timestamps older than 60 s are dropped before counting. With buysPerMinute 3 and purchases
    // 70, 40 and 10 s ago, the first is dropped, 2 remain, and the purchase is allowed.
    for (; !s.buys.isEmpty() && now - s.buys.peekFirst() > 60_000;) s.buys.pollFirst();
    if (s.buys.size() >= cfg.buysPerMinute) return MANY;
    final Pers.Model m = Pers.model(id);
    if (m == null)
      return "\u0422\u0430\u043a\u043e\u0439 \u043c\u043e\u0434\u0435\u043b\u0438 "
        + "\u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442.";
    final Prices.Entry e = prices.models.get(id);
    // ver is the price version the window showed; a mismatch returns the price-changed text, which
    // buy uses to refresh the window.
    if (e == null || e.ver != ver)
      return "\u0426\u0435\u043d\u0430 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0430\u0441\u044c. "
        + "\u041e\u043a\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e - "
        + "\u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0438 \u043a\u0443\u043f\u0438\u0442\u0435 "
        + "\u0441\u043d\u043e\u0432\u0430.";
    if (!e.sale || e.hidden)
      return "\u042d\u0442\u0430 \u043c\u043e\u0434\u0435\u043b\u044c "
        + "\u043d\u0435 \u043f\u0440\u043e\u0434\u0430\u0451\u0442\u0441\u044f.";
    // null means Personalization did not answer; that is refused with its own text.
    final Boolean owns = Pers.owns(p, id);
    if (owns == null) return "\u041c\u043e\u0434 Personalization "
      + "\u0441\u0435\u0439\u0447\u0430\u0441 \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442.";
    if (owns) return "\u042d\u0442\u0430 \u043c\u043e\u0434\u0435\u043b\u044c "
      + "\u0443\u0436\u0435 \u0432\u0430\u0448\u0430.";
    // buy relies on this bounds check before it calls e.price.get(alt).
    if (alt < 0 || alt >= e.price.size())
      return "\u0423 \u043c\u043e\u0434\u0435\u043b\u0438 \u043d\u0435\u0442 "
        + "\u0442\u0430\u043a\u043e\u0439 \u0446\u0435\u043d\u044b.";
    // An alternative is refused if it needs donate currency while the site service is off, or a
    // plain item (no ore name) that Match cannot find on this server.
    for (final Comp c : e.price.get(alt)) {
      if (c.donate() && donate == null)
        return (cfg.site == null ? "\u0424\u0430\u0439\u043d\u044b "
          + "\u0437\u0434\u0435\u0441\u044c \u043d\u0435 "
          + "\u043f\u0440\u0438\u043d\u0438\u043c\u0430\u044e\u0442\u0441\u044f"
          : cfg.site.label + ": " + cfg.site.offText)
          + " - \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 "
          + "\u0434\u0440\u0443\u0433\u043e\u0439 \u0432\u0430\u0440\u0438\u0430\u043d\u0442 "
          + "\u0446\u0435\u043d\u044b.";
      if (c.item() && c.ore.isEmpty() && Match.item(c.id) == null)
        return "\u041f\u0440\u0435\u0434\u043c\u0435\u0442\u0430 \u0446\u0435\u043d\u044b "
          + "\u043d\u0435\u0442 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435 ("
          + c.id + "): \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 "
          + "\u0434\u0440\u0443\u0433\u043e\u0439 \u0432\u0430\u0440\u0438\u0430\u043d\u0442.";
    }
    return null;
  }

  /** ends a paid purchase: gives the model, or on a failure refunds the donate part. */
  private static void finish(final EntityPlayerMP p, final Session s,
                             final Buy b, final int ver) {
    // The first failing condition decides: player gone, price version changed, or ownership not
    // plainly false (true, or null when the mod does not answer). Otherwise settle moves the
    // payment and calls give, returning null on success.
    final Prices.Entry now = prices.models.get(b.id);
    final Boolean owns = online(p) ? Pers.owns(p, b.id) : null;
    final String fail;
    if (!online(p)) fail = "\u0418\u0433\u0440\u043e\u043a "
      + "\u0432\u044b\u0448\u0435\u043b \u0434\u043e \u0432\u044b\u0434"
      + "\u0430\u0447\u0438 \u043c\u043e\u0434\u0435\u043b\u0438.";
    else if (now == null || now.ver != ver)
      fail = "\u0426\u0435\u043d\u0430 \u0438\u0437\u043c\u0435\u043d\u0438\u043b"
        + "\u0430\u0441\u044c, \u043f\u043e\u043a\u0430 \u0448\u043b\u0430 "
        + "\u043e\u043f\u043b\u0430\u0442\u0430. \u041e\u043a\u043d\u043e "
        + "\u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e.";
    else if (!Boolean.FALSE.equals(owns))
      fail = Boolean.TRUE.equals(owns)
        ? "\u041c\u043e\u0434\u0435\u043b\u044c \u0443\u0436\u0435 \u0432\u0430\u0448\u0430 "
        + "(\u043a\u0443\u043f\u043b\u0435\u043d\u0430, \u043f\u043e\u043a\u0430 \u0448\u043b\u0430 "
        + "\u043e\u043f\u043b\u0430\u0442\u0430)."
        : "\u041c\u043e\u0434 Personalization "
        + "\u0441\u0435\u0439\u0447\u0430\u0441 \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442.";
    else fail = b.pay.settle(WALLET, cfg::money, model(p, b.id, b.node),
      "FineCosmetics", FineCosmetics.LOG, Logs::purchase, b.op);
    // Success is logged to donate.log only when a donate part was charged, and always to the
    // purchase log.
    if (fail == null) {
      if (b.pay.donate.signum() > 0)
        Logs.donate("DONE op=" + b.op + " player=" + b.name + " " + b.describe());
      Logs.purchase("BUY op=" + b.op + " player=" + b.name + " " + b.describe());
      FineCosmetics.LOG.info("FineCosmetics: " + b.name + " bought " + b.id + " (op "
        + b.op + ", " + b.pay.paid() + ")");
      // The text depends on whether a permission node or the mod granted the model.
      final String text = b.node != null
        ? "\u041a\u0443\u043f\u043b\u0435\u043d\u043e \u043d\u0430\u0432"
          + "\u0441\u0435\u0433\u0434\u0430: " + b.modelName + " "
          + "(\u043f\u0440\u0430\u0432\u043e \u0441\u043e\u0445\u0440\u0430"
          + "\u043d\u0438\u0442\u0441\u044f \u0438 \u043f\u043e\u0441\u043b"
          + "\u0435 \u0432\u0430\u0439\u043f\u0430). \u0422\u0435\u043f\u0435"
          + "\u0440\u044c \u0435\u0451 "
          + "\u043c\u043e\u0436\u043d\u043e \u043d\u0430\u0434\u0435\u0442\u044c."
        : "\u041a\u0443\u043f\u043b\u0435\u043d\u043e: " + b.modelName + ". "
          + "\u0422\u0435\u043f\u0435\u0440\u044c \u0435\u0451 "
          + "\u043c\u043e\u0436\u043d\u043e \u043d\u0430\u0434\u0435\u0442\u044c.";
      remember(s, b.nonce, true, text);
      result(p, b.nonce, true, text, b.id);
      sendWallet(p);
      return;
    }
    // Every failure is logged with the same op id as the charge, so the two can be matched up.
    Logs.purchase("FAILED op=" + b.op + " player=" + b.name + " " + b.describe()
      + " why=" + fail);
    // Only the site part is refunded here.
    if (b.pay.donate.signum() > 0) {
      // the donate part is refunded; the player gets the answer when the site answers
      final String why = fail;
      final SiteDonate d = donate;
      if (d != null) {
        d.refund(b.op, b.name, b.pay.donate, b.cabinetWhat(),
          why.replace(' ', '_'),
          ok -> {
            if (online(p)) {
              final String t = why + (ok
                ? " \u0424\u0430\u0439\u043d\u044b "
                  + "\u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0435\u043d\u044b."
                : " \u0424\u0430\u0439\u043d\u044b "
                  + "\u0432\u0435\u0440\u043d\u0443\u0442\u044c "
                  + "\u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c - "
                  + "\u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430"
                  + "\u0446\u0438\u044f \u0432\u0438\u0434\u0438\u0442 \u044d\u0442\u043e "
                  + "\u0432 \u0436\u0443\u0440\u043d\u0430\u043b\u0435.");
              result(p, b.nonce, false, t, b.id);
              sendWallet(p);
            }
          });
        return;
      }
      // The service was turned off between the charge and this point: the failed refund goes to
      // donate.log, and the error log points admins to the pending command.
      Logs.donate("REFUND-FAILED op=" + b.op + " player=" + b.name
        + " amount=" + Fmt.plain(b.pay.donate) + " why=donate_turned_off");
      FineCosmetics.LOG.error("FineCosmetics: \u0424\u0430\u0439\u043d\u044b of " + b.name
        + " (op " + b.op + ") NOT refunded: donate turned off meanwhile; /finecosmetics donate pending");
    }
    // Reached when there was no donate part or the service was gone; the player is answered
    // directly if still online.
    if (online(p)) {
      remember(s, b.nonce, false, fail);
      result(p, b.nonce, false, fail, b.id);
    }
  }

  // ---- admin requests ----

  private static void adminAnswer(final EntityPlayerMP p, final long nonce,
                                  final boolean ok, final String text) {
    // S_ADMIN layout: byte, long nonce, boolean ok, string text.
    final ByteBuf out = Unpooled.buffer();
    out.writeByte(Proto.S_ADMIN);
    out.writeLong(nonce);
    out.writeBoolean(ok);
    Proto.str(out, text);
    send(p, out);
  }

  /** an admin request: "reload", or "save" of a model's price entry, name and description. */
  private static void admin(final EntityPlayerMP p, final long nonce,
                            final String op, final String json) {
    // Refused requests are logged with the node the sender lacked; "reload" and "save" are the
    // only operations accepted.
    if (!online(p) || cfg == null) return;
    if (!isAdmin(p)) {
      Logs.admin(p.func_70005_c_() + " REFUSED " + op + " (no right " + cfg.adminNode + ")");
      FineCosmetics.LOG.warn("FineCosmetics: admin request " + op + " of "
        + p.func_70005_c_() + " refused: no " + cfg.adminNode);
      adminAnswer(p, nonce, false,
        "\u041d\u0435\u0442 \u043f\u0440\u0430\u0432\u0430 "
        + cfg.adminNode + ".");
      return;
    }
    final String who = p.func_70005_c_();
    if (op.equals("reload")) {
      final String r = reload();
      Logs.admin(who + " reload: " + r);
      adminAnswer(p, nonce, true,
        "\u041f\u0435\u0440\u0435\u0447\u0438\u0442\u0430\u043d"
        + "\u043e: prices.json \u0438 finecosmetics.cfg.");
      return;
    }
    if (!op.equals("save")) {
      adminAnswer(p, nonce, false, "\u041d\u0435\u0438\u0437\u0432\u0435\u0441"
        + "\u0442\u043d\u0430\u044f \u043e\u043f\u0435\u0440\u0430\u0446\u0438"
        + "\u044f " + op);
      return;
    }
    final JsonObject in;
    // Malformed JSON or a non-object root throws a RuntimeException, which is answered as a broken
    // request.
    try { in = new JsonParser().parse(json).getAsJsonObject(); }
    catch (final RuntimeException e) {
      adminAnswer(p, nonce, false, "\u0418\u0441\u043f\u043e\u0440\u0447"
        + "\u0435\u043d\u043d\u044b\u0439 \u0437\u0430\u043f\u0440\u043e\u0441.");
      return;
    }
    // A missing id becomes "", which no model has, so it fails the lookup below.
    final String id = PriceJson.str(in, "id", "");
    final Pers.Model m = Pers.model(id);
    if (m == null) {
      adminAnswer(p, nonce, false, "\u041d\u0435\u0442 "
        + "\u043c\u043e\u0434\u0435\u043b\u0438 " + id + ".");
      return;
    }
    final List<String> problems = new ArrayList<String>();
    final JsonObject ej = in.has("entry") && in.get("entry").isJsonObject()
      ? in.getAsJsonObject("entry") : new JsonObject();
    // Only the first problem is reported; a null entry with no problems gets a generic text.
    final Prices.Entry entry = Prices.Entry.read(id, ej, problems);
    if (entry == null || !problems.isEmpty()) {
      adminAnswer(p, nonce, false, problems.isEmpty()
        ? "\u0417\u0430\u043f\u0438\u0441\u044c \u043c\u043e\u0434"
          + "\u0435\u043b\u0438 \u043d\u0435 "
          + "\u0440\u0430\u0437\u043e\u0431\u0440\u0430\u043d\u0430."
        : problems.get(0));
      return;
    }
    // the name and the description live in the mod's files, not in prices.json
    final String name = PriceJson.str(in, "name", m.name).trim();
    final String desc = PriceJson.str(in, "desc", Pers.description(id));
    if (name.isEmpty() || name.length() > 64 || desc.length() > 400) {
      adminAnswer(p, nonce, false,
        "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 - "
        + "\u043e\u0442 1 \u0434\u043e 64 "
        + "\u0437\u043d\u0430\u043a\u043e\u0432, "
        + "\u043e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 - "
        + "\u0434\u043e 400.");
      return;
    }
    final boolean texts = !name.equals(m.name) || !desc.equals(Pers.description(id));
    // without the long form the mod's list must stay under LIST_SAFE
    int bytes = -1;
    if (texts) {
      // The size with this edit applied: anything over 65023 bytes while cfg.longList is off is
      // refused before any file is written.
      bytes = Pers.listBytes(id, name, desc);
      if (bytes > LIST_SAFE && !cfg.longList) {
        adminAnswer(p, nonce, false,
          "\u0421\u043f\u0438\u0441\u043e\u043a \u043c\u043e\u0434"
          + "\u0435\u043b\u0435\u0439 \u043c\u043e\u0434\u0430 "
          + "\u0441\u0442\u0430\u043d\u0435\u0442 " + bytes
          + " \u0431\u0430\u0439\u0442 \u0438\u0437 "
          + Pers.LIST_MAX
          + " (\u043c\u043e\u0434 \u0448\u043b"
          + "\u0451\u0442 "
          + "\u0435\u0433\u043e \u043e\u0434\u043d\u043e"
          + "\u0439 \u0441\u0442\u0440\u043e\u043a\u043e"
          + "\u0439, \u0430 general.longList \u0432\u044b"
          + "\u043a\u043b\u044e\u0447"
          + "\u0435\u043d - \u0438\u0433\u0440\u043e\u043a"
          + "\u0438 \u043d\u0435 "
          + "\u043f\u043e\u043b\u0443\u0447\u0430\u0442 "
          + "\u043c\u043e\u0434\u0435\u043b\u0435\u0439 "
          + "\u0432\u043e\u0432\u0441\u0435). "
          + "\u0421\u043e\u043a\u0440\u0430\u0442\u0438"
          + "\u0442\u0435 "
          + "\u043e\u043f\u0438\u0441\u0430\u043d\u0438\u0435.");
        return;
      }
      // the name and the description are written into the mod's file
      final String why = ModFiles.write(id, name, desc, new File(dir, "backups"));
      // A failed write of the mod's file ends the request before prices.json is touched.
      if (why != null) { adminAnswer(p, nonce, false, why); return; }
    }
    // the new table: the entry replaced, or removed when empty
    final Map<String, Prices.Entry> next = new LinkedHashMap<String, Prices.Entry>(prices.models);
    final Prices.Entry before = next.get(id);
    next.remove(id);
    if (!entry.empty()) next.put(id, entry);
    final File f = new File(dir, "prices.json");
    try {
      final File backups = new File(dir, "backups");
      backups.mkdirs();
      if (f.isFile()) {
        // Backup name prices.json.yyyyMMdd-HHmmss; two saves in the same second overwrite the same
        // backup, and prune keeps the newest 30.
        Files.copy(f.toPath(), new File(backups, "prices.json." + new SimpleDateFormat(
          "yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
        prune(backups, "prices.json.", 30);
      }
      final File tmp = new File(dir, "prices.json.tmp");
      // Written to .tmp first, and prices.json is replaced only after a complete write.
      Files.write(tmp.toPath(), Prices.text(next).getBytes(StandardCharsets.UTF_8));
      SafeFiles.moveOver(tmp, f);
    } catch (final IOException e) {
      adminAnswer(p, nonce, false, "prices.json \u043d\u0435 \u0437\u0430"
        + "\u043f\u0438\u0441\u0430\u043d: " + e.getMessage());
      return;
    }
    Logs.admin(who + " SAVE " + id
      + (texts ? " name=" + name.replace(' ', '_') + " desc_changed bytes=" + bytes : "")
      + " before=" + (before == null ? "{}" : before.toJson())
      + " after=" + (entry.empty() ? "{}" : entry.toJson()));
    // the mod reads its models again to see the new name and description
    if (texts) {
      // A reload failure is reported to the admin, but the save carries on with the steps below.
      final String loadError = Pers.loadModels();
      if (loadError != null)
        adminAnswer(p, nonce, false,
          "\u0421\u043e\u0445\u0440\u0430\u043d"
          + "\u0435\u043d\u043e, \u043d\u043e "
          + "\u043c\u043e\u0434 \u043d\u0435 "
          + "\u043f\u0435\u0440\u0435\u0447\u0438"
          + "\u0442\u0430\u043b \u043c\u043e"
          + "\u0434\u0435\u043b\u0438: " + loadError);
    }
    // The written file is parsed again, so the live table is exactly what prices.json now holds.
    loadPrices();
    applyRights(true);
    // the mod's list is sent again when the texts or the sale flags changed
    final boolean saleChanged = before == null
      ? (entry.hidden || !entry.sale)
      : (before.hidden != entry.hidden || before.sale != entry.sale);
    if (texts || saleChanged) Pers.sendModelListAll();
    // the open windows get the new prices
    for (final EntityPlayerMP q : players()) {
      final Session s = SESSIONS.get(q.func_110124_au());
      if (s != null && s.open) state(q);
    }
    broadcastLooks();
    // bytes stays -1 when the texts did not change, so no size warning is added then.
    final String warn = bytes > Pers.LIST_MAX
      ? " \u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435: "
        + "\u0441\u043f\u0438\u0441\u043e\u043a "
        + "\u043c\u043e\u0434\u0430 " + bytes
        + " \u0431\u0430\u0439\u0442 - \u043a\u043b"
        + "\u0438\u0435\u043d\u0442\u0430\u043c "
        + "\u0434\u043e FineHub 2.3 \u043e\u043d "
        + "\u043d\u0435 \u0434\u043e\u0439\u0434"
        + "\u0451\u0442 "
        + "(\u0442\u043e\u043b\u044c\u043a\u043e "
        + "\u043d\u043e\u0432\u044b\u043c)." : "";
    adminAnswer(p, nonce, true, "\u0421\u043e\u0445"
      + "\u0440\u0430\u043d\u0435\u043d\u043e: " + name
      + (texts ? " (\u043d\u0430\u0437\u0432"
        + "\u0430\u043d\u0438\u0435 \u0438 "
        + "\u043e\u043f\u0438\u0441\u0430\u043d\u0438"
        + "\u0435 - \u0432 \u0444\u0430\u0439\u043b"
        + "\u0435 \u043c\u043e\u0434\u0430, "
        + "\u0441\u043f\u0438\u0441\u043e\u043a "
        + bytes + " \u0431\u0430\u0439\u0442)" : "")
      + "." + warn);
  }

  /** keeps only the last {@code keep} files starting with prefix (names sort by date) */
  private static void prune(final File folder, final String prefix, final int keep) {
    // listFiles gives null when the folder cannot be listed. The timestamp format makes name order
    // equal date order, so with 32 backups and keep 30 the two oldest are deleted.
    final File[] all = folder.listFiles((d, n) -> n.startsWith(prefix));
    if (all == null || all.length <= keep) return;
    Arrays.sort(all, (a, b) -> a.getName().compareTo(b.getName()));
    for (int i = 0; i < all.length - keep; i++) all[i].delete();
  }

  /**
   * Runs at the end of each server tick: first-tick setup, then due delayed tasks, the periodic
   * rights sync, and finally up to 64 queued requests.
   */
  @SubscribeEvent
  public void onTick(final TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END || !started) return;
    ticks++;
    // The first tick loads the config and prices, then reports donate charges that donate.log
    // still shows as unsettled.
    if (ticks == 1) {
      reload(); // the first tick: the config and the prices
      // donate charges left unsettled earlier
      final java.util.Map<String, String> pend =
          SiteDonate.pending(Logs.file("donate.log"), FineCosmetics.LOG, "FineCosmetics");
      if (!pend.isEmpty()) {
        FineCosmetics.LOG.warn("FineCosmetics: " + pend.size() + " donate charges were never "
          + "settled (server stopped mid purchase?): /finecosmetics donate pending");
        for (final String line : pend.values()) FineCosmetics.LOG.warn("FineCosmetics:   " + line);
      }
    }
    // Each task is removed before it runs, so a failing one is not retried. A task that adds to
    // DELAYED during this loop would break the ArrayList iterator.
    for (final Iterator<Object[]> it = DELAYED.iterator(); it.hasNext();) {
      final Object[] d = it.next();
      if ((Integer) d[0] <= ticks) {
        it.remove();
        try { ((Runnable) d[1]).run(); }
        catch (final RuntimeException e) {
          FineCosmetics.LOG.warn("FineCosmetics: a delayed task failed", e);
        }
      }
    }
    // the rights are checked every syncSeconds
    if (cfg != null && ticks > 1 && ticks % (cfg.syncSeconds * 20) == 0) try {
      syncRights();
    } catch (final RuntimeException e) {
      FineCosmetics.LOG.warn("FineCosmetics: the check of the rights failed", e);
    }
    // the requests from the network thread, at most 64 a tick
    Runnable r;
    // At most 64 requests per tick, so a flood of packets cannot stall a tick; the rest wait for
    // the next ones.
    for (int i = 0; i < 64 && (r = TASKS.poll()) != null; i++)
      try { r.run(); }
      catch (final RuntimeException e) {
        FineCosmetics.LOG.warn("FineCosmetics: a request failed", e);
      }
  }

  /**
   * A fresh session replaces any leftover one, and the first rights sync is scheduled.
   */
  @SubscribeEvent
  public void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
    if (!started || !(event.player instanceof EntityPlayerMP)) return;
    // A new session drops any nonces, rate limits or flags that might remain from before.
    SESSIONS.put(event.player.func_110124_au(), new Session());
    // the first sync of the player comes 40 ticks after the login
    final EntityPlayerMP p = (EntityPlayerMP) event.player;
    // 40 ticks is about 2 s at 20 ticks a second; syncPlayer checks online itself, so a player who
    // left in the meantime is skipped.
    DELAYED.add(new Object[] { ticks + 40, (Runnable) () -> {
      if (cfg != null) {
        // nothing is compared with the owned models of an earlier session
        LAST_OWNED.remove(p.func_110124_au());
        syncPlayer(p);
      }
    } });
  }

  /**
   * Drops the session and the last owned set, and flushes GIVEN if it changed.
   */
  @SubscribeEvent
  public void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
    if (!started) return;
    SESSIONS.remove(event.player.func_110124_au());
    LAST_OWNED.remove(event.player.func_110124_au());
    saveGiven();
  }

  // ---- the command ----

  private static final class AdminCommand extends CommandBase {
    /**
     * Subcommands: reload, status (also the default), grant and revoke of a model's node, and
     * donate pending/refund/forget.
     */
    public String func_71517_b() { return "finecosmetics"; }
    public String func_71518_a(final ICommandSender sender) {
      return "/finecosmetics reload|status|grant <\u043d\u0438\u043a> <ID>|"
        + "revoke <\u043d\u0438\u043a> <ID>|"
        + "donate pending|donate refund <op>|donate forget <op>";
    }
    public int func_82362_a() { return 2; }

    /**
     * Non-player senders such as the console may always use it; players need isAdmin.
     */
    public boolean func_71519_b(final ICommandSender sender) {
      return !(sender instanceof EntityPlayerMP) || isAdmin((EntityPlayerMP) sender);
    }

    /**
     * Sends one plain chat line to the sender.
     */
    private static void say(final ICommandSender s, final String text) {
      s.func_145747_a(new ChatComponentText(text));
    }

    public void func_71515_b(final ICommandSender sender, final String[] args) {
      // Checked again here in case the command is run without the usage check.
      if (sender instanceof EntityPlayerMP && !isAdmin((EntityPlayerMP) sender)) {
        say(sender, "\u041d\u0435\u0442 \u043f\u0440\u0430\u0432\u0430 "
          + (cfg == null ? "finecosmetics.admin" : cfg.adminNode) + ".");
        return;
      }
      final String who = sender.func_70005_c_();
      // No arguments mean status.
      final String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
      if (sub.equals("reload")) {
        final String r = reload();
        Logs.purchase("RELOAD by=" + who + " " + r);
        say(sender, r);
        return;
      }
      // Anything other than grant or revoke: donate subcommands are handled here, and any other
      // word falls through to the status line.
      if (!sub.equals("grant") && !sub.equals("revoke")) {
        if (sub.equals("donate")) {
          // the unsettled donate operations of donate.log: show, refund or forget
          final String what = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "pending";
          // Read fresh from donate.log on each command; maps op id to its log line.
          final java.util.Map<String, String> pend =
              SiteDonate.pending(Logs.file("donate.log"), FineCosmetics.LOG, "FineCosmetics");
          if (what.equals("pending")) {
            say(sender, "FineCosmetics: "
              + "\u043d\u0435\u0437"
              + "\u0430\u0432\u0435\u0440"
              + "\u0448\u0451\u043d"
              + "\u043d\u044b"
              + "\u0445 "
              + "\u043e"
              + "\u043f\u0435\u0440"
              + "\u0430\u0446"
              + "\u0438\u0439 \u0441 "
              + "\u0424\u0430"
              + "\u0439\u043d"
              + "\u0430\u043c"
              + "\u0438: "
              + pend.size());
            for (final String line : pend.values()) say(sender, " " + line);
            return;
          }
          // refund and forget need an op id that is currently pending.
          if (args.length < 3 || !pend.containsKey(args[2])) {
            say(sender, "FineCosmetics: "
              + "\u043d\u0435"
              + "\u0442 "
              + "\u0442\u0430\u043a"
              + "\u043e\u0439 "
              + "\u043d\u0435"
              + "\u0437\u0430"
              + "\u0432\u0435"
              + "\u0440\u0448"
              + "\u0451\u043d"
              + "\u043d\u043e"
              + "\u0439 "
              + "\u043e\u043f"
              + "\u0435\u0440"
              + "\u0430\u0446"
              + "\u0438\u0438 "
              + "(/finec"
              + "osmetic"
              + "s donate"
              + " pending)."
            );
            return;
          }
          final String op = args[2];
          final String line = pend.get(op);
          if (what.equals("forget")) {
            // forget only writes a FORGET line to donate.log; no money moves.
            Logs.donate("FORGET op=" + op + " by=" + who);
            say(sender, "FineCosmetics: "
              + "\u043e\u043f\u0435\u0440"
              + "\u0430\u0446\u0438"
              + "\u044f " + op
              + " \u0437\u0430\u0431\u044b"
              + "\u0442\u0430"
              + "."
            );
            return;
          }
          if (what.equals("refund")) {
            // Takes the player and amount from the pending line's " player=X amount=Y" fields;
            // without the service or those fields, no refund is tried.
            final Matcher m = Pattern.compile(" player=(\\S+) amount=(\\S+)").matcher(line);
            if (donate == null || !m.find()) {
              say(sender, "FineCosmetics: "
                + "\u0424\u0430\u0439"
                + "\u043d\u044b "
                + "\u0432\u044b\u043a"
                + "\u043b\u044e\u0447"
                + "\u0435\u043d\u044b "
                + "\u0438\u043b\u0438 "
                + "\u0432 "
                + "\u0441\u0442\u0440"
                + "\u043e\u043a\u0435 "
                + "\u043d\u0435\u0442 "
                + "\u0438\u0433"
                + "\u0440\u043e"
                + "\u043a\u0430/\u0441"
                + "\u0443\u043c\u043c"
                + "\u044b.");
              return;
            }
            final String player = m.group(1);
            final BigDecimal amount = new BigDecimal(m.group(2));
            final Matcher wm = Pattern.compile(" what=(\\S+)").matcher(line);
            // The what= field has underscores turned back into spaces; lines without it get
            // "FineCosmetics <op>" instead.
            final String bought = wm.find() ? wm.group(1).replace('_', ' ')
              : "FineCosmetics " + op; // lines without what=
            // The reason recorded is manual_by_ plus the sender's name, and the sender is told the
            // outcome when the site answers.
            donate.refund(op, player, amount, bought, "manual_by_" + who,
              ok -> say(sender, "FineCosmetics: "
                + "\u0432\u043e\u0437"
                + "\u0432\u0440"
                + "\u0430\u0442 "
                + Fmt.plain(amount)
                + " \u0438\u0433\u0440\u043e\u043a\u0443 "
                + player
                + (ok
                ? " "
                + "\u0441\u0434\u0435"
                + "\u043b"
                + "\u0430"
                + "\u043d."
                : " "
                + "\u041d"
                + "\u0415 "
                + "\u0443"
                + "\u0434\u0430"
                + "\u043b"
                + "\u0441\u044f "
                + "(\u0441"
                + "\u043c."
                + " "
                + "d"
                + "o"
                + "n"
                + "a"
                + "t"
                + "e"
                + "."
                + "l"
                + "o"
                + "g"
                + ")."
                )));
            return;
          }
          // An unknown donate subcommand prints the usage line.
          say(sender, func_71518_a(sender));
          return;
        }
        // clients counts sessions that said hello, and open counts those with the window open.
        int clients = 0, open = 0;
        for (final Session s : SESSIONS.values()) { clients += s.hello ? 1 : 0; open += s.open ? 1 : 0; }
        say(sender, "FineCosmetics 1.1.0: " + (on() ? "on" : "off") + ", "
          + prices.models.size() + " models priced, rev " + prices.rev + ", Personalization "
          + (Pers.problem() == null ? Pers.models().size() + " models" : "NOT usable") + ", money "
          + economyName() + ", \u0424\u0430\u0439\u043d\u044b "
          + (donate == null ? "off" : donate.up ? "on"
              : "on, database DOWN: " + donate.lastError)
          + ", players with the window " + clients + " (open " + open + "), unsettled donate ops "
          + SiteDonate.pending(Logs.file("donate.log"), FineCosmetics.LOG, "FineCosmetics").size());
        return;
      }
      // grant and revoke need a target and a model id.
      if (args.length < 3) {
        say(sender, "/finecosmetics " + sub + " <\u043d\u0438\u043a> <ID \u043c\u043e\u0434\u0435\u043b\u0438>");
        return;
      }
      // grant and revoke work on the permission node of the model
      final String node = rights.get(args[2]);
      if (node == null || node.isEmpty()) {
        say(sender, "FineCosmetics: \u0443 \u043c\u043e\u0434\u0435\u043b\u0438 " + args[2] + " "
          + "\u043d\u0435\u0442 \u043f\u0440\u0430\u0432\u0430 "
          + "(\u043d\u0435\u0442 \u0442\u0430\u043a\u043e\u0439 "
          + "\u043c\u043e\u0434\u0435\u043b\u0438 \u0438\u043b\u0438 rights.nodes=false "
          + "\u0438 \u043d\u0435\u0442 Permission).");
        return;
      }
      // Either call returns null on success and a reason otherwise.
      final String why = sub.equals("grant")
        ? PexNodes.add(args[1], node) : PexNodes.remove(args[1], node);
      Logs.purchase((sub.equals("grant") ? "GRANT" : "REVOKE") + " by=" + who
        + " player=" + args[1] + " model=" + args[2] + " right=" + node
        + (why == null ? "" : " FAILED " + why.replace(' ', '_')));
      say(sender, "FineCosmetics: " + (why == null
        ? (sub.equals("grant") ? "\u0432\u044b"
          + "\u0434\u0430\u043d\u043e" : "\u0441"
          + "\u043d\u044f"
          + "\u0442\u043e") + " "
          + "\u043f\u0440\u0430\u0432\u043e "
          + node + " "
          + "\u0438\u0433\u0440\u043e\u043a\u0443 "
          + args[1]
        : "\u043d\u0435 "
          + "\u0432\u044b\u0448\u043b"
          + "\u043e: " + why));
      if (why == null) { // an online target is synced at once
        // An online target is synced now; an offline one gets the sync 40 ticks after his next
        // login.
        final EntityPlayerMP target = MinecraftServer.func_71276_C()
          .func_71203_ab().func_152612_a(args[1]);
        if (target != null) syncPlayer(target);
      }
    }

    /**
     * Tab completion: subcommands first, then the donate actions; no completion is offered for
     * other positions.
     */
    public List<String> func_71516_a(final ICommandSender sender, final String[] args) {
      if (args.length == 1)
        return func_71530_a(args,
          new String[] { "reload", "status", "grant", "revoke", "donate" });
      if (args.length == 2 && args[0].equalsIgnoreCase("donate"))
        return func_71530_a(args, new String[] { "pending", "refund", "forget" });
      return null;
    }
  }
}
