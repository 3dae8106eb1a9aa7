/*
 * Defines the mod's network channel and its five message types. A client hello and admin requests
 * go to the server, while tab sets, icons and admin result chunks go to the client. Each message
 * encodes itself in toBytes and decodes in fromBytes in the same field order, and its decoder
 * checks declared lengths and counts before allocating or looping. Handlers check what decoding
 * left behind, such as a protocol match or non-null data, and pass accepted messages to ServerHub,
 * ServerTabs or AdminClient. init must run once before channel is used.
 */
package su.fm.finehub.net;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finehub.client.AdminClient;
import su.fm.finehub.client.ServerTabs;
import su.fm.finehub.server.ServerHub;

/**
 * The network channel for Fine Hub and its messages.
 */
public final class HubNet {

    /** Wire protocol version; messages with another version are ignored. */
    public static final int PROTOCOL = 1;
    /**
     * Upper bound on an icon's PNG length accepted by Icon.fromBytes; a larger declared length
     * leaves png null.
     */
    public static final int MAX_ICON_BYTES = 30_000;
    /**
     * Caps the tab count both when Tabs is written and when it is read, and also bounds the HUD
     * flag loop on read.
     */
    public static final int MAX_TABS = 32;

    /**
     * Set by init and null until then, so any send through it before init throws a
     * NullPointerException.
     */
    public static SimpleNetworkWrapper channel;

    private HubNet() {}

    /**
     * Discriminators 0 to 4 and the receiving side of each message are fixed here; both ends must
     * register the same id for the same class, or packets decode as the wrong type.
     */
    public static void init() {
        channel = NetworkRegistry.INSTANCE.newSimpleChannel("finehub");
        channel.registerMessage(Hello.Handler.class, Hello.class, 0, Side.SERVER);
        channel.registerMessage(Tabs.Handler.class, Tabs.class, 1, Side.CLIENT);
        channel.registerMessage(Icon.Handler.class, Icon.class, 2, Side.CLIENT);
        channel.registerMessage(AdminUp.Handler.class, AdminUp.class, 3, Side.SERVER);
        channel.registerMessage(AdminDown.Handler.class, AdminDown.class, 4, Side.CLIENT);
    }

    // ── client → server ────────────────────────────────────────────────────

    /** Client announce: protocol version and admin protocol version. */
    public static final class Hello implements IMessage {
        public int protocol = PROTOCOL;
        public int admin = AdminProto.VERSION;

        public Hello() {}

        @Override public void toBytes(ByteBuf buf) {
            buf.writeInt(protocol);
            buf.writeInt(admin);
        }

        @Override public void fromBytes(ByteBuf buf) {
            // A shorter packet leaves a missing int as 0; since PROTOCOL is 1, a hello with no
            // protocol field never passes the handler's check.
            protocol = buf.readableBytes() >= 4 ? buf.readInt() : 0;
            admin = buf.readableBytes() >= 4 ? buf.readInt() : 0;
        }

        public static final class Handler implements IMessageHandler<Hello, IMessage> {
            @Override public IMessage onMessage(Hello msg, MessageContext ctx) {
                // field_147369_b is read as the sending player; the admin version is forwarded as
                // sent, even when it decoded as 0.
                EntityPlayerMP p = ctx.getServerHandler().field_147369_b;
                if (p != null && msg.protocol == PROTOCOL) {
                    ServerHub.hello(p, msg.admin);
                }
                return null;
            }
        }
    }

    // ── server → client ────────────────────────────────────────────────────

    /** The tab set and flags. */
    public static final class Tabs implements IMessage {
        public int protocol = PROTOCOL;
        public boolean on;
        public boolean hideUnlisted;
        public final List<TabSpec> tabs = new ArrayList<>();
        /**
         * Written and read as one signed byte, so only -128 to 127 round-trip; a missing byte
         * reads back as 0.
         */
        public int hud;

        public Tabs() {}

        @Override public void toBytes(ByteBuf buf) {
            buf.writeInt(protocol);
            buf.writeBoolean(on);
            buf.writeBoolean(hideUnlisted);
            // n bounds every section below, so the HUD flag count is at most 32 and fits its count
            // byte.
            int n = Math.min(tabs.size(), MAX_TABS);
            buf.writeByte(n);
            for (int i = 0; i < n; i++) {
                tabs.get(i).write(buf);
            }
            buf.writeByte(hud);
            // HUD count flags, only for tabs that set one.
            List<TabSpec> said = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (tabs.get(i).hudCount != null) {
                    said.add(tabs.get(i));
                }
            }
            buf.writeByte(said.size());
            for (TabSpec t : said) {
                ByteBufUtils.writeUTF8String(buf, t.id);
                buf.writeBoolean(t.hudCount);
            }
            // Per-tab options as (id, key, value) triples, at most 255.
            List<String[]> opts = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                for (Map.Entry<String, String> e : tabs.get(i).options.entrySet()) {
                    // Options beyond the 255th are dropped so the count fits the unsigned byte the
                    // reader expects; 32 tabs with 10 options each give 320, and only the first
                    // 255 are sent.
                    if (opts.size() < 255) {
                        opts.add(new String[] { tabs.get(i).id, e.getKey(), e.getValue() });
                    }
                }
            }
            buf.writeByte(opts.size());
            for (String[] o : opts) {
                ByteBufUtils.writeUTF8String(buf, o[0]);
                ByteBufUtils.writeUTF8String(buf, o[1]);
                ByteBufUtils.writeUTF8String(buf, o[2]);
            }
        }

        @Override public void fromBytes(ByteBuf buf) {
            // The version is read first because everything after it depends on the layout; on a
            // mismatch the other fields keep their defaults and the handler drops the message.
            protocol = buf.readInt();
            if (protocol != PROTOCOL) return; // stale shape: ignore rather than misparse
            on = buf.readBoolean();
            hideUnlisted = buf.readBoolean();
            int n = buf.readByte();
            for (int i = 0; i < n && i < MAX_TABS; i++) {
                // Each spec is read in full even when its id fails validation, so later specs and
                // sections stay aligned; only keeping it is conditional.
                TabSpec t = TabSpec.read(buf);
                if (TabSpec.validId(t.id)) {
                    tabs.add(t);
                }
            }
            // Each trailing section is guarded by readableBytes, so a packet ending after the tabs
            // decodes with hud 0 and no flags or options.
            hud = buf.readableBytes() >= 1 ? buf.readByte() : 0;
            // HUD count flags by tab id…
            int m = buf.readableBytes() >= 1 ? buf.readUnsignedByte() : 0;
            for (int i = 0; i < m && i < MAX_TABS; i++) {
                String id = ByteBufUtils.readUTF8String(buf);
                boolean count = buf.readBoolean();
                // Flags and options address tabs by id: an id matching no kept tab is consumed and
                // ignored, and if ids repeat, every matching tab is updated.
                for (TabSpec t : tabs) {
                    if (t.id.equals(id)) {
                        t.hudCount = count;
                    }
                }
            }
            // …then options, applied by id for allowed keys only.
            int k = buf.readableBytes() >= 1 ? buf.readUnsignedByte() : 0;
            for (int i = 0; i < k; i++) {
                String id = ByteBufUtils.readUTF8String(buf);
                String key = ByteBufUtils.readUTF8String(buf);
                String value = ByteBufUtils.readUTF8String(buf);
                // Rejected triples are still read in full, which keeps the stream aligned; a value
                // over MAX_OPTION characters is dropped, not trimmed.
                if (TabSpec.OPTION_KEYS.contains(key) && value.length() <= TabSpec.MAX_OPTION) {
                    for (TabSpec t : tabs) {
                        if (t.id.equals(id)) {
                            t.options.put(key, value);
                        }
                    }
                }
            }
        }

        public static final class Handler implements IMessageHandler<Tabs, IMessage> {
            @Override public IMessage onMessage(Tabs msg, MessageContext ctx) {
                // Decoding stops early on a version mismatch, so only a fully decoded message
                // reaches ServerTabs.
                if (msg.protocol == PROTOCOL) {
                    ServerTabs.received(msg);
                }
                return null;
            }
        }
    }

    /** One named icon image. */
    public static final class Icon implements IMessage {
        public String name;
        public byte[] png;

        public Icon() {}

        public Icon(String name, byte[] png) {
            this.name = name;
            this.png = png;
        }

        @Override public void toBytes(ByteBuf buf) {
            ByteBufUtils.writeUTF8String(buf, name);
            // Length-prefixed raw bytes; png must be non-null here, and a length over
            // MAX_ICON_BYTES is read back as a null png.
            buf.writeInt(png.length);
            buf.writeBytes(png);
        }

        @Override public void fromBytes(ByteBuf buf) {
            name = ByteBufUtils.readUTF8String(buf);
            int n = buf.readInt();
            // Also rejects a length larger than what remains in the buffer, so readBytes below
            // cannot run short.
            if (n < 0 || n > MAX_ICON_BYTES || n > buf.readableBytes()) {
                png = null; // drop, never allocate an attacker-controlled size
                return;
            }
            png = new byte[n];
            buf.readBytes(png);
        }

        public static final class Handler implements IMessageHandler<Icon, IMessage> {
            @Override public IMessage onMessage(Icon msg, MessageContext ctx) {
                // A rejected length leaves png null, and such icons stop here.
                if (msg.png != null && msg.name != null) {
                    ServerTabs.icon(msg.name, msg.png);
                }
                return null;
            }
        }
    }

    // ── admin transport ────────────────────────────────────────────────────

    /** An admin request, client → server. */
    public static final class AdminUp implements IMessage {
        public int req;
        public byte op;
        public byte[] data;

        public AdminUp() {}

        public AdminUp(int req, byte op, byte[] data) {
            this.req = req;
            this.op = op;
            this.data = data;
        }

        @Override public void toBytes(ByteBuf buf) {
            buf.writeInt(req);
            buf.writeByte(op);
            // data must be non-null when sending; a payload longer than AdminProto.MAX_UP is read
            // back as null data.
            buf.writeInt(data.length);
            buf.writeBytes(data);
        }

        @Override public void fromBytes(ByteBuf buf) {
            req = buf.readInt();
            op = buf.readByte();
            int n = buf.readInt();
            if (n < 0 || n > AdminProto.MAX_UP || n > buf.readableBytes()) {
                data = null; // drop, never allocate an attacker-controlled size
                return;
            }
            data = new byte[n];
            buf.readBytes(data);
        }

        public static final class Handler implements IMessageHandler<AdminUp, IMessage> {
            @Override public IMessage onMessage(AdminUp msg, MessageContext ctx) {
                EntityPlayerMP p = ctx.getServerHandler().field_147369_b;
                // msg.data may be null when its length was rejected, and the message is still
                // passed on, so ServerHub.admin receives that case too.
                if (p != null) {
                    ServerHub.admin(p, msg);
                }
                return null;
            }
        }
    }

    /** One chunk of an admin result or push, server → client. */
    public static final class AdminDown implements IMessage {
        public int req;
        public byte op;
        public int part;
        public int parts;
        public byte[] data;

        public AdminDown() {}

        public AdminDown(int req, byte op, int part, int parts, byte[] data) {
            this.req = req;
            this.op = op;
            this.part = part;
            this.parts = parts;
            this.data = data;
        }

        @Override public void toBytes(ByteBuf buf) {
            buf.writeInt(req);
            buf.writeByte(op);
            // part and parts travel as 16-bit shorts read back signed, so only 0 to 32767
            // round-trip unchanged; each chunk's data is capped at AdminProto.CHUNK, the size
            // AdminProto.split produces.
            buf.writeShort(part);
            buf.writeShort(parts);
            buf.writeInt(data.length);
            buf.writeBytes(data);
        }

        @Override public void fromBytes(ByteBuf buf) {
            req = buf.readInt();
            op = buf.readByte();
            part = buf.readShort();
            parts = buf.readShort();
            int n = buf.readInt();
            if (n < 0 || n > AdminProto.CHUNK || n > buf.readableBytes()) {
                data = null;
                return;
            }
            data = new byte[n];
            buf.readBytes(data);
        }

        public static final class Handler implements IMessageHandler<AdminDown, IMessage> {
            @Override public IMessage onMessage(AdminDown msg, MessageContext ctx) {
                // Chunks whose length was rejected carry null data and never reach AdminClient.
                if (msg.data != null) {
                    AdminClient.received(msg);
                }
                return null;
            }
        }
    }
}
