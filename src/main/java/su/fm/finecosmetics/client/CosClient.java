/*
 * Client end of the "FineCosmetics" custom payload channel. It sends open, close, wallet, buy,
 * cape, admin and hello messages, and decodes server replies into static volatile fields that the
 * window reads. onPacket reads each reply's opcode and fields, and for most opcodes passes the
 * update as a lambda to mc.func_152344_a; descriptions are stored directly. Purchases and admin
 * actions carry a random non-zero nonce that the matching reply clears, and the busy checks give
 * up after 8 seconds. onTick sends the hello once connected, hands descriptions to PersClient and
 * drives CosmeticsMenu, while onDisconnect clears the per-server state.
 */
package su.fm.finecosmetics.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;

import su.fm.finecosmetics.FineCosmetics;
import su.fm.finecosmetics.net.Proto;
import su.fm.finecosmetics.server.CosServer;
import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Fmt;
import su.fm.finelib.price.PriceJson;

public final class CosClient {

    static final CosClient INSTANCE = new CosClient();

    /** Price of a model as sent by the server. */
    static final class Price {
        final int ver;
        final boolean sale;
        /**
         * Each alternative is one way to pay, given as a list of components; grants is indexed the
         * same way, one string per alternative.
         */
        final List<List<Comp>> alts;
        final List<String> grants;

        Price(int ver, boolean sale, List<List<Comp>> alts, List<String> grants) {
            this.ver = ver;
            this.sale = sale;
            this.alts = alts;
            this.grants = grants;
        }

        /** Whether the given alternative is granted by permission. */
        boolean byRight(int alt) {
            // An index outside grants yields false rather than throwing, and only the exact string
            // "pex" counts; with grants ["pex","mod"], alternatives 0, 1 and 2 give true, false
            // and false.
            return alt >= 0 && alt < grants.size() && "pex".equals(grants.get(alt));
        }
    }

    /** Configuration state sent by the server. */
    static final class State {
        int version;
        int rev;
        boolean on;
        String note = "";

        boolean  moneyHas;
        /**
         * The three plural forms in the order Fmt.plural takes them; read replaces them only when
         * the server sends exactly three.
         */
        String[] currency  = {"Фаник", "Фаника", "Фаников"};
        String   moneyIcon = "";
        String   moneyItem = "minecraft:gold_nugget";

        boolean donateOn;
        String  donateLabel    = "Файны";
        String  donateCurrency = "F";
        String  donateOff      = "";

        /**
         * Defaults are immutable empty collections; read always installs fresh HashMap and HashSet
         * instances instead.
         */
        Map<String, Price> prices = Collections.emptyMap();
        Set<String>        rights = Collections.emptySet();

        /** Admin tab data (operators only). */
        boolean                     admin;
        Map<String, JsonObject>    entries = Collections.emptyMap();
        /**
         * -1 stays when the state carries no "listBytes".
         */
        int    listBytes = -1;
        int    listMax   = 65535;
        String grantDefault = "auto";
        /** Permission node template. */
        String nodePattern = "";

        /** Currency word for the amount; fractional amounts use the form for 2. */
        String currencyWord(BigDecimal v) {
            // The amount 2.50 strips to 2.5 with scale 1, so n is 2. The amount 5.00 strips to 5
            // with scale 0, so n is 5. The amount 10 strips to 1E+1 with scale -1, so longValue
            // gives 10.
            long n = v.stripTrailingZeros().scale() > 0 ? 2 : v.longValue();
            return Fmt.plural(n, currency[0], currency[1], currency[2]);
        }
    }

    /** Per-model look settings. */
    static final class Look {
        boolean  hidden;
        boolean  cape;
        String   layer = "";
        /**
         * Stays null when "cut" is absent or cannot be read as a float.
         */
        Float    cut;
    }

    /** Looks by model id. */
    static volatile Map<String, Look> looks = Collections.emptyMap();

    /** Lower-case names of players with hidden capes. */
    static volatile Set<String> capes = Collections.emptySet();

    /** Result of the last admin request. */
    static volatile String  adminMessage = "";
    static volatile boolean adminOk;
    static volatile long    adminAt;
    static volatile long    adminPending;
    static volatile long    adminSentAt;

    /** Model descriptions to hand over to Personalization. */
    static volatile Map<String, String> descs = Collections.emptyMap();
    /**
     * Set together with descs; onTick clears it only after PersClient accepts the map.
     */
    static volatile boolean descsDue;

    /**
     * Touched only from onTick, so these are plain fields; the long-list hook is probed once per
     * client run.
     */
    private static boolean  hookChecked;
    private static boolean  hooked;

    /**
     * While this is false, send drops every message and the hello is held back.
     */
    static volatile boolean serverHas;
    static volatile boolean serverOn;
    /**
     * Null before the first S_STATE and after a disconnect; price and byRight treat null as no
     * data.
     */
    static volatile State   state;

    /** Wallet balances; <code>null</code> until received. */
    static volatile BigDecimal money;
    static volatile BigDecimal donate;
    /**
     * Defaults to true, and wallet sets it to true again when the reply lacks "donateUp".
     */
    static volatile boolean    donateUp = true;

    private static final Random RANDOM = new Random();

    /** The hello is sent once the player and the connection exist. */
    private static volatile boolean helloDue;
    /** Last purchase message shown in the window. */
    static volatile String message    = "";
    static volatile boolean messageOk;
    static volatile long    messageAt;
    /** The model the message refers to. */
    static volatile String  messageModel = "";
    /** Nonce of the pending purchase. */
    static volatile long    pending;
    static volatile long    pendingAt;

    private CosClient() {}

    private static void send(ByteBuf out) {
        // The buffer is dropped silently when the server lacks the mod or func_147114_u() is null;
        // nothing is queued for later.
        if (!serverHas || Minecraft.func_71410_x().func_147114_u() == null) return;
        CosServer.channel().sendToServer(new FMLProxyPacket(out, "FineCosmetics"));
    }

    /** Notifies the server that the window was opened. */
    static void opened() {
        send(Unpooled.buffer().writeByte(Proto.C_OPEN));
    }

    /** Notifies the server that the window was closed. */
    static void closed() {
        send(Unpooled.buffer().writeByte(Proto.C_CLOSE));
    }

    /** Asks the server for the wallet. */
    static void askWallet() {
        send(Unpooled.buffer().writeByte(Proto.C_WALLET));
    }

    /** A purchase is still awaiting an answer. */
    static boolean busy() {
        // A lost reply blocks new purchases for at most 8000 ms, after which busy is false even
        // though pending may stay non-zero.
        return pending != 0 && System.currentTimeMillis() - pendingAt < 8000;
    }

    /** Sends a purchase. <code>alt</code> - index of the price alternative. */
    static void buy(String id, int ver, int alt) {
        long nonce = RANDOM.nextLong();
        // Zero means "nothing pending" in pending and in the reply check, so a random 0 is turned
        // into 1.
        if (nonce == 0) nonce = 1;
        // pending is set before send, so busy reports true for 8 seconds even when send drops the
        // message.
        pending   = nonce;
        pendingAt = System.currentTimeMillis();
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Proto.C_BUY);
        out.writeLong(nonce);
        Proto.str(out, id);
        // The price version the window saw goes back with the purchase, so the server can compare
        // it with the current one.
        out.writeInt(ver);
        out.writeInt(alt);
        send(out);
    }

    /** Shows a purchase message. ok - whether the purchase succeeded. */
    static void say(String text, boolean ok, String model) {
        message      = text;
        messageOk    = ok;
        messageAt    = System.currentTimeMillis();
        // A null model is stored as "" so readers never see null.
        messageModel = model == null ? "" : model;
    }

    @SubscribeEvent
    public void onPacket(FMLNetworkEvent.ClientCustomPacketEvent event) {
        // Packets of other channels are left to their own handlers.
        if (!"FineCosmetics".equals(event.packet.channel())) return;
        Minecraft mc = Minecraft.func_71410_x();
        try {
            ByteBuf data = event.packet.payload();
            // The first byte selects the reply; unknown opcodes fall to default and are ignored.
            byte op = data.readByte();
            switch (op) {
                case Proto.S_HELLO:
                    // The server counts as on only when it speaks this protocol version and reports
                    // itself on.
                    int v = data.readShort();
                    boolean on = data.readBoolean();
                    // Both values are read from the buffer before the lambda is built; the lambda
                    // only captures them.
                    mc.func_152344_a(() -> serverOn = v == Proto.VERSION && on);
                    break;
                case Proto.S_STATE:
                    // Proto.unpacked yields JSON text, which the lambda parses into a new State
                    // that replaces the old one whole.
                    String state = Proto.unpacked(data);
                    mc.func_152344_a(() -> CosClient.state =
                            read(new JsonParser().parse(state).getAsJsonObject()));
                    break;
                case Proto.S_WALLET:
                    String wallet = Proto.unpacked(data);
                    mc.func_152344_a(() -> wallet(new JsonParser().parse(wallet).getAsJsonObject()));
                    break;
                case Proto.S_RESULT:
                    long nonce = data.readLong();
                    boolean ok = data.readBoolean();
                    String soldText = Proto.str(data);
                    String soldModel = Proto.str(data);
                    mc.func_152344_a(() -> {
                        // A reply whose nonce does not match still shows its message but leaves
                        // pending alone.
                        if (nonce == pending) pending = 0;
                        say(soldText, ok, soldModel);
                        GuiCosmetics.answered(ok, soldModel);
                        // refresh after a successful purchase
                        if (ok) opened();
                    });
                    break;
                case Proto.S_LOOKS:
                    String looks = Proto.unpacked(data);
                    mc.func_152344_a(() -> readLooks(new JsonParser().parse(looks).getAsJsonObject()));
                    break;
                case Proto.S_ADMIN:
                    long adminNonce = data.readLong();
                    boolean adminOk = data.readBoolean();
                    String adminText = Proto.str(data);
                    mc.func_152344_a(() -> {
                        // Same matching as for purchases: a stale nonce leaves adminPending set
                        // but still updates the message.
                        if (adminNonce == adminPending) adminPending = 0;
                        CosClient.adminMessage = adminText;
                        CosClient.adminOk      = adminOk;
                        CosClient.adminAt      = System.currentTimeMillis();
                        GuiCosmetics.adminAnswered(adminOk);
                    });
                    break;
                case Proto.S_DESCS:
                    String descsJson = Proto.unpacked(data);
                    // The map is filled here in the handler itself. A value that getAsString
                    // cannot convert throws, and because descs is assigned only after the loop,
                    // the previous descriptions stay in place.
                    JsonObject dobj = new JsonParser().parse(descsJson).getAsJsonObject();
                    Map<String, String> d = new HashMap<>();
                    for (Map.Entry<String, JsonElement> e : dobj.entrySet()) {
                        d.put(e.getKey(), e.getValue().getAsString());
                    }
                    descs = d;
                    descsDue = true;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure while reading, including a truncated buffer, is logged; fields not yet
            // assigned keep their old values.
            FineCosmetics.LOG.warn("FineCosmetics: broken packet of the server: " + e);
        }
    }

    /**
     * Builds a fresh State from the JSON, and missing keys fall back to the same defaults as the
     * field initializers. An embedded "wallet" also updates the balances as a side effect, before
     * the caller stores the returned state.
     */
    private static State read(JsonObject o) {
        State s = new State();
        s.version = PriceJson.num(o, "v", 0);
        s.rev     = PriceJson.num(o, "rev", 0);
        s.on      = PriceJson.bool(o, "on", false);
        s.note    = PriceJson.str(o, "note", "");
        if (o.has("money") && o.get("money").isJsonObject()) {
            JsonObject m = o.getAsJsonObject("money");
            s.moneyHas  = PriceJson.bool(m, "has", false);
            JsonElement c = m.get("currency");
            // Arrays of any other size keep the default forms.
            if (c != null && c.isJsonArray() && c.getAsJsonArray().size() == 3) {
                JsonArray a = c.getAsJsonArray();
                s.currency = new String[] {
                        a.get(0).getAsString(), a.get(1).getAsString(), a.get(2).getAsString()
                };
            }
            s.moneyIcon = PriceJson.str(m, "icon", "");
            s.moneyItem = PriceJson.str(m, "item", "minecraft:gold_nugget");
        }
        if (o.has("donate") && o.get("donate").isJsonObject()) {
            JsonObject d = o.getAsJsonObject("donate");
            s.donateOn       = PriceJson.bool(d, "on", false);
            s.donateLabel    = PriceJson.str(d, "label", "Файны");
            s.donateCurrency = PriceJson.str(d, "currency", "F");
            s.donateOff      = PriceJson.str(d, "off", "");
        }
        Map<String, Price> prices = new HashMap<>();
        if (o.has("models") && o.get("models").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("models").entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject m = e.getValue().getAsJsonObject();
                List<String> grants = new ArrayList<>();
                JsonElement g = m.get("grants");
                if (g != null && g.isJsonArray()) {
                    for (JsonElement x : g.getAsJsonArray()) {
                        // A non-primitive grant becomes "mod" instead of being skipped, so grant
                        // indexes stay aligned with price alternatives.
                        grants.add(x.isJsonPrimitive() ? x.getAsString() : "mod");
                    }
                }
                prices.put(e.getKey(), new Price(
                        PriceJson.num(m, "ver", 0),
                        PriceJson.bool(m, "sale", true),
                        PriceJson.price(m.get("price")),
                        grants));
            }
        }
        s.prices = prices;
        Set<String> rights = new HashSet<>();
        JsonElement r = o.get("rights");
        if (r != null && r.isJsonArray()) {
            // A non-primitive entry makes getAsString throw, which aborts the whole read.
            for (JsonElement x : r.getAsJsonArray()) rights.add(x.getAsString());
        }
        s.rights = rights;

        // entries are read only for operators
        s.admin = PriceJson.bool(o, "admin", false);
        // When "admin" is false, entries keeps its empty default even if the server sent some.
        if (s.admin && o.has("entries") && o.get("entries").isJsonObject()) {
            Map<String, JsonObject> en = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("entries").entrySet()) {
                if (e.getValue().isJsonObject()) en.put(e.getKey(), e.getValue().getAsJsonObject());
            }
            s.entries = en;
        }
        s.listBytes = PriceJson.num(o, "listBytes", -1);
        s.listMax   = PriceJson.num(o, "listMax", 65535);
        s.grantDefault = PriceJson.str(o, "grantDefault", "auto");
        s.nodePattern  = PriceJson.str(o, "nodePattern", "");
        if (o.has("wallet") && o.get("wallet").isJsonObject()) {
            // The balances change here, before the new state is stored by the caller.
            wallet(o.getAsJsonObject("wallet"));
        }
        return s;
    }

    /**
     * Builds new look and cape collections and publishes both only at the end, then calls
     * Layers.forget after the swap.
     */
    private static void readLooks(JsonObject o) {
        Map<String, Look> m = new HashMap<>();
        if (o.has("models") && o.get("models").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("models").entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject j = e.getValue().getAsJsonObject();
                Look l = new Look();
                l.hidden = PriceJson.bool(j, "hidden", false);
                l.cape   = PriceJson.bool(j, "cape", false);
                l.layer  = PriceJson.str(j, "layer", "");
                if (j.has("cut")) {
                    // An unreadable "cut" is ignored, leaving cut null and keeping the rest of the
                    // look.
                    try { l.cut = j.get("cut").getAsFloat(); } catch (RuntimeException ignore) { }
                }
                m.put(e.getKey(), l);
            }
        }
        Set<String> c = new HashSet<>();
        if (o.has("capes") && o.get("capes").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("capes")) {
                // Stored in lower case with Locale.ROOT, matching the lookup in capeHidden.
                c.add(e.getAsString().toLowerCase(java.util.Locale.ROOT));
            }
        }
        looks = m;
        capes = c;
        Layers.forget();
    }

    /** Look of the model, or <code>null</code>. */
    static Look look(String id) {
        return looks.get(id);
    }

    /** Hides or shows the own cape. */
    static void cape(boolean hide) {
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Proto.C_CAPE);
        out.writeBoolean(hide);
        send(out);
    }

    /** Whether the player's cape is hidden. */
    static boolean capeHidden(String player) {
        // A null name gives false instead of throwing.
        return player != null && capes.contains(player.toLowerCase(java.util.Locale.ROOT));
    }

    /** Sends an operator action. <code>args</code> - JSON arguments. */
    static void admin(String op, JsonObject args) {
        long nonce = RANDOM.nextLong();
        if (nonce == 0) nonce = 1;
        adminPending = nonce;
        adminSentAt  = System.currentTimeMillis();
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Proto.C_ADMIN);
        out.writeLong(nonce);
        Proto.str(out, op);
        // A null args object is sent as an empty JSON object.
        Proto.text(out, args == null ? "{}" : args.toString());
        send(out);
    }

    /** An admin request is still awaiting an answer. */
    static boolean adminBusy() {
        // Uses the same 8000 ms cut-off as busy, measured from adminSentAt.
        return adminPending != 0 && System.currentTimeMillis() - adminSentAt < 8000;
    }

    private static void wallet(JsonObject w) {
        // A missing key sets the balance to null, the same value it has before any wallet arrives.
        money  = w.has("money")  ? PriceJson.dec(w, "money")  : null;
        donate = w.has("donate") ? PriceJson.dec(w, "donate") : null;
        donateUp = PriceJson.bool(w, "donateUp", true);
    }

    /** Whether the player has the model by permission, per the last state. */
    static boolean byRight(String id) {
        // A local copy of the volatile field ensures the null check and the lookup use the same
        // State.
        State s = state;
        return s != null && s.rights.contains(id);
    }

    /** Price of the model, or <code>null</code> when prices are off or of another version. */
    static Price price(String id) {
        State s = state;
        // Prices exist only when the state is on and its format version is exactly 1; otherwise
        // every model has no price.
        if (s == null || !s.on || s.version != 1) return null;
        return s.prices.get(id);
    }

    @SubscribeEvent
    public void onConnect(FMLNetworkEvent.ClientConnectedToServerEvent event) {
        // Only marks the hello as due; onTick sends it once the player and the connection exist.
        helloDue = true;
    }

    @SubscribeEvent
    public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // Per-server data is dropped, so the next server starts with no state, no looks, no
        // balances and no pending purchase.
        state    = null;
        looks    = Collections.emptyMap();
        capes    = Collections.emptySet();
        descs    = Collections.emptyMap();
        serverOn = false;
        money    = null;
        donate   = null;
        pending = 0;
        message = "";
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();

        // the hello waits until the player and the connection exist
        if (helloDue && mc.field_71439_g != null && mc.func_147114_u() != null) {
            // The hello goes only to a server known to have the mod, and only while func_71356_B()
            // is false; until then it stays due.
            if (serverHas && !mc.func_71356_B()) {
                helloDue = false;
                // the long-list hook is checked once
                if (!hookChecked) {
                    hookChecked = true;
                    // LongList.hooked() is asked only on the first hello; later hellos reuse the
                    // stored answer.
                    hooked = LongList.hooked();
                    FineCosmetics.LOG.info("FineCosmetics: the long list of models of Personalization "
                            + (hooked ? "can be read" : "can NOT be read (no hook)"));
                }
                ByteBuf out = Unpooled.buffer();
                out.writeByte(Proto.C_HELLO);
                // The same version that S_HELLO from the server is checked against.
                out.writeShort(Proto.VERSION);
                // FLAG_LONG_LIST when the long list can be read
                out.writeInt(hooked ? Proto.FLAG_LONG_LIST : 0);
                send(out);
            }
        }

        // hand the descriptions over once Personalization takes them
        if (descsDue && !descs.isEmpty() && PersClient.fillDescriptions(descs)) {
            descsDue = false;
        }

        // Runs every tick, whatever the connection state, so a queued screen opens on the next
        // tick.
        CosmeticsMenu.tick();
    }
}
