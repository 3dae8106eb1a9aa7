package su.fm.finehub.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import su.fm.finehub.FineHub;
import su.fm.finehub.net.AdminProto;
import su.fm.finehub.net.HubNet;

public final class AdminClient {

    public static final String TAB = "admin";

    // server's verdict: is this player an admin
    static volatile boolean admin;
    // caches of the server's answers
    static JsonObject state;
    static int stateVersion;
    static int stateReq;
    static final Map<String, JsonObject> files = new HashMap<String, JsonObject>();
    static final Map<String, Integer> fileVersion = new HashMap<String, Integer>();
    static final Map<String, Integer> fileReq = new HashMap<String, Integer>();
    static Result result;

    static final class Result {
        final int req;
        final boolean ok;
        final String message;
        final String command;
        final List<String> lines = new ArrayList<String>();
        final long at = System.currentTimeMillis();

        Result(int req, JsonObject o) {
            this.req = req;
            ok = o.has("ok") && o.get("ok").getAsBoolean();
            message = o.has("message") ? o.get("message").getAsString() : "";
            command = o.has("command") ? o.get("command").getAsString() : null;
            if (o.has("lines") && o.get("lines").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("lines")) lines.add(e.getAsString());
            }
        }
    }

    static final Map<Integer, Long> pending = new HashMap<Integer, Long>();
    private static int nextReq = 1;
    private static final Map<Long, byte[][]> parts = new HashMap<Long, byte[][]>();

    private AdminClient() {
    }

    // the tab shows for the admin only, on a server that has the hub
    static void registerTab() {
        Map<String, Object> tab = new HashMap<String, Object>();
        tab.put("id", TAB);
        tab.put("title", "Админка");
        tab.put("icon", "minecraft:command_block");
        tab.put("order", 1000);
        tab.put("tooltip", "Настройки сервера: вкладки, наборы, ларцы, конфиги, перезагрузка");
        tab.put("screen", (Supplier<GuiScreen>) () -> new GuiAdmin(null));
        tab.put("owns", GuiAdmin.class);
        tab.put("bounds", (Function<Object, int[]>) s ->
                s instanceof GuiAdmin ? ((GuiAdmin) s).bounds() : null);
        tab.put("visible", (BooleanSupplier) () -> admin && ServerTabs.serverHasHub);
        tab.put("navKeys", true);
        tab.put("source", "finehub");
        Tabs.register(tab);
    }

    // an answer part from the server: parts are collected and the JSON is read on the client thread
    public static void received(HubNet.AdminDown m) {
        if (m.parts < 1 || m.parts > AdminProto.MAX_PARTS
                || m.part < 0 || m.part >= m.parts) return;
        Minecraft.func_71410_x().func_152344_a(() -> collect(m));
    }

    private static void collect(HubNet.AdminDown m) {
        long key = ((long) m.req << 8) | (m.op & 0xFF);
        byte[][] got = parts.get(key);
        if (got == null || got.length != m.parts) {
            got = new byte[m.parts][];
            parts.put(key, got);
        }
        got[m.part] = m.data;
        int size = 0;
        for (byte[] b : got) {
            if (b == null) return;
            size += b.length;
        }
        parts.remove(key);
        byte[] all = new byte[size];
        int at = 0;
        for (byte[] b : got) {
            System.arraycopy(b, 0, all, at, b.length);
            at += b.length;
        }
        String json = AdminProto.unpack(all);
        JsonObject root;
        try {
            JsonElement e = json == null ? null : new JsonParser().parse(json);
            root = e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            root = null;
        }
        if (root == null) {
            FineHub.LOG.warn("FineHub admin: a broken answer of the server");
            return;
        }
        dump(m.op, json);
        handle(m.req, m.op, root);
    }

    private static void handle(int req, byte op, JsonObject o) {
        switch (op) {
            case AdminProto.HELLO:
                admin = o.has("admin") && o.get("admin").getAsBoolean();
                FineHub.LOG.info("FineHub: the server says this player is "
                        + (admin ? "an admin: the tab Админка is on" : "no admin"));
                if (!admin) {
                    forget();
                    Minecraft mc = Minecraft.func_71410_x();
                    if (mc.field_71462_r instanceof GuiAdmin) mc.func_147108_a(null);
                }
                Tabs.changed();
                break;
            case AdminProto.S_STATE:
                if (!admin) return;
                state = o;
                stateVersion++;
                stateReq = req;
                pending.remove(req);
                break;
            case AdminProto.S_FILE:
                if (!admin) return;
                String id = o.has("id") ? o.get("id").getAsString() : "";
                files.put(id, o);
                fileVersion.merge(id, 1, Integer::sum);
                fileReq.put(id, req);
                pending.remove(req);
                break;
            case AdminProto.RESULT:
                if (!admin) return;
                result = new Result(req, o);
                pending.remove(req);
                break;
        }
    }

    static int send(byte op, JsonObject o) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.func_147114_u() == null) return 0; // no server, nothing to do
        byte[] data = AdminProto.pack(o.toString());
        if (data.length > AdminProto.MAX_UP) {
            result = local(false, "Слишком много изменений за раз: сохраните частями.");
            return 0;
        }
        int req = nextReq++;
        pending.put(req, System.currentTimeMillis());
        HubNet.channel.sendToServer(new HubNet.AdminUp(req, op, data));
        return req;
    }

    private static Result local(boolean ok, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        o.addProperty("message", message);
        o.add("lines", new JsonArray());
        return new Result(0, o);
    }

    static boolean waiting() {
        long now = System.currentTimeMillis();
        pending.values().removeIf(t -> now - t > 15_000);
        return !pending.isEmpty();
    }

    static boolean waiting(int req) {
        Long t = pending.get(req);
        return t != null && System.currentTimeMillis() - t < 15_000;
    }

    // drops the caches, the unanswered requests and the half-received answers
    private static void forget() {
        state = null;
        files.clear();
        result = null;
        pending.clear();
        parts.clear();
    }

    static void clear() {
        admin = false;
        forget();
        Tabs.changed();
    }

    // bench only: every received answer is written to the directory named by finehub.admindump
    private static final String DUMP = System.getProperty("finehub.admindump");
    // bench only: once the file named by finehub.forgeadmin exists, its content names the config;
    // state, save and reload requests are sent and the file is removed
    private static final String FORGE = System.getProperty("finehub.forgeadmin");
    private static int dumped;

    private static void dump(byte op, String json) {
        if (DUMP == null) return;
        try {
            File dir = new File(DUMP);
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            Files.write(new File(dir, String.format("%03d-op%d.json", ++dumped, op)).toPath(),
                    json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    // bench hook
    static void tick() {
        if (FORGE == null) return;
        File f = new File(FORGE);
        if (!f.isFile() || Minecraft.func_71410_x().field_71439_g == null) return;
        String target = "hub";
        try {
            target = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
        }
        f.delete();
        FineHub.LOG.info("FineHub admin: bench sends forged admin requests (state, save of "
                + target + ", reload)");
        send(AdminProto.STATE, new JsonObject());
        JsonObject save = new JsonObject();
        save.addProperty("id", target);
        save.addProperty("hash", "forged");
        JsonArray changes = new JsonArray();
        JsonObject ch = new JsonObject();
        ch.addProperty("k", "general\u0001enabled");
        ch.addProperty("v", "false");
        changes.add(ch);
        save.add("changes", changes);
        send(AdminProto.SAVE_FILE, save);
        JsonObject r = new JsonObject();
        r.addProperty("id", "sec:hub");
        send(AdminProto.RELOAD, r);
    }

}
