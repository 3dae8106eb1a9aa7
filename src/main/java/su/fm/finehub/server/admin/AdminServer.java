package su.fm.finehub.server.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import su.fm.finehub.FineHub;
import su.fm.finehub.net.AdminProto;
import su.fm.finehub.net.HubNet;
import su.fm.finelib.FineDirs;

/**
 * Server side of the Админка tab. Stands apart from ServerHub and has its own file and
 * its own right.
 *
 * <p>Security: the client is told whether to show the tab, but every request is checked here,
 * on the server, against the right. Requests of players without the right get no answer.
 */
public final class AdminServer {

    private static AdminConfig config;
    private static Store store;
    private static File serverDir;
    private static File configDir;
    private static boolean on;

    /** Players who sent an admin Hello of a known version. */
    private static final Map<UUID, Integer> capable = new HashMap<>();
    /** What we last reported to the player about the admin section. */
    private static final Map<UUID, Boolean> told = new HashMap<>();
    /** Request times within the last 10 seconds, for the rate limit. */
    private static final Map<UUID, Deque<Long>> rate = new HashMap<>();
    /** Time of the last reload request; reloads have their own limit. */
    private static final Map<UUID, Long> lastCommand = new HashMap<>();
    /** When we last wrote in the log about people without the right. */
    private static final Map<UUID, Long> refusedLogged = new HashMap<>();
    private static int ticks;

    private AdminServer() {}

    public static void start(File configDirectory) {
        configDir = configDirectory;
        // server root: the parent of the config folder
        File parent = configDirectory.getAbsoluteFile().getParentFile();
        // Example: config at /srv/mc/config gives /srv/mc. With no parent the working directory is
        // used.
        serverDir = parent != null ? parent : new File(".").getAbsoluteFile();
        // the admin part has its own file (finehub-admin.cfg) and its own permission
        config = new AdminConfig(new File(FineDirs.hub(), "finehub-admin.cfg"));
        config.refresh();
        store = new Store(serverDir, configDirectory);
        // Decided once at start; the whole admin part stays off for the server's life if Bukkit is
        // not available now.
        on = AdminRights.available();
        if (on) {
            // register the node at start, before the first check of a player
            AdminRights.register(config.permission);
            FineHub.LOG.info("FineHub admin: the tab Админка for players with " + config.permission
                    + "; files from " + config.file.getName());
        } else {
            FineHub.LOG.info("FineHub admin: no Bukkit on this server, the tab Админка is off");
        }
    }

    static AdminConfig config() {
        // The settings are refreshed on every call, so the checks use the current permission; the
        // log lines that read config.permission directly show what the last refresh gave.
        config.refresh();
        return config;
    }

    static Store store() {
        return store;
    }

    static File serverDir() {
        return serverDir;
    }

    static File configDir() {
        return configDir;
    }

    /** The player announced the admin part; tell him about his right. */
    public static void hello(EntityPlayerMP player, int version) {
        UUID id = player.func_110124_au();
        if (!on || version != AdminProto.VERSION) {
            capable.remove(id);
            return;
        }
        capable.put(id, version);
        // Cleared so a repeated Hello reports the right again.
        told.remove(id);
        check(player);
    }

    /**
     * Tells the client about the right only when it changes.
     */
    private static void check(EntityPlayerMP player) {
        UUID id = player.func_110124_au();
        if (!capable.containsKey(id)) {
            return;
        }
        boolean admin = AdminRights.has(player, config().permission);
        Boolean was = told.get(id);
        if (was != null && was == admin) {
            return;
        }
        if (was == null && !admin) {
            // first check without the right: the client shows nothing anyway, count it as told
            told.put(id, false);
            return;
        }
        told.put(id, admin);
        JsonObject body = new JsonObject();
        body.addProperty("admin", admin);
        // Request id 0: a notice not tied to any request. Op 1 carries the right, 2 the state, 3 a
        // description, 4 a result.
        send(player, 0, AdminProto.HELLO, body);
        FineHub.LOG.info("FineHub admin: " + player.func_70005_c_()
                + (admin ? " has " : " no longer has ") + config.permission
                + (admin ? ", the tab Админка is shown" : ", the tab is taken away"));
    }

    public static void left(UUID id) {
        capable.remove(id);
        told.remove(id);
        rate.remove(id);
        lastCommand.remove(id);
    }

    /** Every 400 ticks the rights are checked again, in case they have changed. */
    public static void tick() {
        // At 20 ticks per second, 400 ticks is 20 seconds. ticks counts only while on.
        if (!on || ++ticks % 400 != 0 || capable.isEmpty()) {
            return;
        }
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) {
            return;
        }
        for (Object o : new ArrayList<>(server.func_71203_ab().field_72404_b)) {
            EntityPlayerMP p = (EntityPlayerMP) o;
            if (capable.containsKey(p.func_110124_au())) {
                check(p);
            }
        }
    }

    /** Request from the client. We answer only those who have the right. */
    public static void request(EntityPlayerMP player, HubNet.AdminUp msg) {
        UUID id = player.func_110124_au();
        String name = player.func_70005_c_();
        if (!on) {
            return;
        }
        // The right comes before everything else, so a player without it gets no reply at all, not
        // even a rate error.
        if (!AdminRights.has(player, config().permission)) {
            // logged at most once per 2 s per player, so it does not flood the log
            Long last = refusedLogged.get(id);
            long now = System.currentTimeMillis();
            if (last == null || now - last > 2000) {
                refusedLogged.put(id, now);
                FineHub.LOG.warn("FineHub admin: refused request " + msg.op + " of " + name
                        + ": no " + config.permission);
                store.audit(name, "REFUSED", "op " + msg.op + ", no " + config.permission);
            }
            // Only when he was last told he has the right.
            if (Boolean.TRUE.equals(told.get(id))) {
                check(player);   // the right was just taken away: let the client hide the tab
            }
            return;
        }
        if (!capable.containsKey(id)) {
            // no admin Hello from this player: no answer
            FineHub.LOG.warn("FineHub admin: request of " + name + " without an admin Hello, ignored");
            return;
        }
        // At most 40 requests in 10 seconds; a refused request is not recorded, so it does not
        // extend the wait.
        if (!rateOk(id)) {
            result(player, msg.req, false, "Слишком часто: подождите пару секунд.", null, null);
            return;
        }

        // A null unpack, a parse error or a body that is not a JSON object all end in a silent
        // drop with a warning.
        String json = AdminProto.unpack(msg.data);
        JsonObject in;
        try {
            JsonElement e = json == null ? null : new JsonParser().parse(json);
            in = e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            in = null;
        }
        if (in == null) {
            FineHub.LOG.warn("FineHub admin: broken request of " + name);
            return;
        }

        try {
            switch (msg.op) {
                case AdminProto.STATE:
                    Sections.sendIcons(player);
                    send(player, msg.req, AdminProto.S_STATE, Sections.state());
                    break;
                case AdminProto.FILE:
                    send(player, msg.req, AdminProto.S_FILE, Generic.describe(str(in, "id")));
                    break;
                case AdminProto.SAVE_HUB:
                    // Saves answer with the result and then fresh icons and state.
                    answer(player, msg.req, Sections.saveHub(name, in), true);
                    break;
                case AdminProto.SAVE_KITS:
                    answer(player, msg.req, Sections.saveKits(name, in), true);
                    break;
                case AdminProto.SAVE_BOXES:
                    answer(player, msg.req, Sections.saveBoxes(name, in), true);
                    break;
                case AdminProto.SAVE_FILE: {
                    answer(player, msg.req, Generic.save(name, in), false);
                    // send the description again so the form shows the saved values
                    send(player, msg.req, AdminProto.S_FILE, Generic.describe(str(in, "id")));
                    break;
                }
                case AdminProto.RELOAD: {
                    Long last = lastCommand.get(id);
                    long now = System.currentTimeMillis();
                    // Example: reloads at 1000 ms and 2000 ms are 1000 ms apart, under 1500, so
                    // the second is refused. lastCommand is not updated on refusal, so the window
                    // counts from the last accepted reload.
                    if (last != null && now - last < 1500) {
                        result(player, msg.req, false,
                                "Команды - не чаще раза в полторы секунды.", null, null);
                        break;
                    }
                    lastCommand.put(id, now);
                    answer(player, msg.req, Sections.reload(name, str(in, "id")), false);
                    break;
                }
                default:
                    FineHub.LOG.warn("FineHub admin: unknown request " + msg.op + " of " + name);
                    break;
            }
        } catch (RuntimeException e) {
            // the failure is reported to the client as an error result
            FineHub.LOG.error("FineHub admin: request " + msg.op + " of " + name + " failed", e);
            // The exception text goes to the client in the message.
            result(player, msg.req, false, "Ошибка на сервере: " + e, null, null);
        }
    }

    private static boolean rateOk(UUID id) {
        long now = System.currentTimeMillis();
        Deque<Long> d = rate.computeIfAbsent(id, k -> new ArrayDeque<>());
        // Entries more than 10000 ms old leave the window; one exactly 10000 ms old still counts.
        while (!d.isEmpty() && now - d.peekFirst() > 10_000) {
            d.pollFirst();
        }
        if (d.size() >= 40) {
            return false;
        }
        d.addLast(now);
        return true;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // A missing key, a JSON null, an array or an object all give ""; a number or boolean gives
        // its text.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    // --- replies ---

    /** The result of a save or reload, sent back to the client. */
    static final class Outcome {
        final boolean ok;
        final String message;
        final List<String> lines = new ArrayList<>();
        String command;

        Outcome(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    private static void answer(EntityPlayerMP player, int req, Outcome out, boolean state) {
        // The result always goes first; with state the icons and the state follow in that order.
        result(player, req, out.ok, out.message, out.lines, out.command);
        if (state) {
            Sections.sendIcons(player);
            send(player, req, AdminProto.S_STATE, Sections.state());
        }
    }

    private static void result(EntityPlayerMP player, int req, boolean ok, String message,
                               List<String> lines, String command) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        o.addProperty("message", message);
        // command is added only when set; null lines become an empty array, so "lines" is always
        // present.
        if (command != null) {
            o.addProperty("command", command);
        }
        JsonArray a = new JsonArray();
        if (lines != null) {
            for (String l : lines) {
                a.add(new JsonPrimitive(l));
            }
        }
        o.add("lines", a);
        send(player, req, AdminProto.RESULT, o);
    }

    static void send(EntityPlayerMP player, int req, byte op, JsonObject o) {
        List<byte[]> parts = AdminProto.split(AdminProto.pack(o.toString()));
        // Above 80 parts no part is sent, so the client never gets a partial answer.
        if (parts.size() > AdminProto.MAX_PARTS) {
            // too big answers are dropped with a warning
            FineHub.LOG.warn("FineHub admin: an answer of " + parts.size()
                    + " parts is too big, not sent");
            return;
        }
        for (int i = 0; i < parts.size(); i++) {
            // Each part carries its index and the total so the client can join them.
            HubNet.channel.sendTo(new HubNet.AdminDown(req, op, i, parts.size(), parts.get(i)), player);
        }
    }
}
