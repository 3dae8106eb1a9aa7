package su.fm.finecart.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import su.fm.finecart.net.Protocol;
import su.fm.finecart.server.CartServer;

/**
 * The client side of the cart: it sends requests over the channel and keeps the answers
 * the screen and the hub badge read.
 *
 * <p>The hello goes out only when the server's mod list has this mod.
 */
public final class CartClient {

    /**
     * The single instance; ClientProxy registers it on both the channel and the event bus.
     */
    static final CartClient INSTANCE = new CartClient();

    /** Work handed over from the network thread, run on the client tick. */
    private static final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();

    /** Test switch: sends every get request twice. */
    private static final boolean DOUBLE_SEND = Boolean.getBoolean("finecart.bench.doubleSend");

    /**
     * Marked volatile because ClientProxy.serverMods writes it and the client tick reads it.
     */
    static volatile boolean serverHas;
    private static boolean helloSent;

    /**
     * These fields change on the client thread, either in queued work run by onTick or in calls
     * made from the screen, so the screen reads them without locking.
     */
    static List<GroupView> groups = Collections.emptyList();
    /**
     * serial is the number of the last list received; every get and all request sends it back.
     */
    static int serial, rows, groupsTotal;
    static boolean canGet, hasBalance, cut;
    static double balance;
    /** The three currency strings sent by the server. */
    static String[] currency = {"", "", ""};
    /** The money limit, what is left of it, and when it resets. */
    static int moneyLimit;
    static long moneyLeft;
    static long limitResetAt;
    /** How the balance is shown; the icon is drawn separately. */
    static String balanceFormat, balanceFormatNoIcon, balanceIcon;
    static int balanceIconSize = 14, decimals = 0;
    static boolean groupThousands = true;
    /** The icon at the start of a row and its size. */
    static String rowIcon;
    static int rowIconSize = 14;
    /** The label of the box button and its hint; the server may replace both. */
    static String boxButton = "В Ларцы";
    static String boxHint = "открывается в Наградах, раздел Ларцы";
    /**
     * Times in milliseconds from System.currentTimeMillis. A pendingSince of 0 means no request is
     * waiting.
     */
    static long listedAt, askedAt, pendingSince;
    static String error;
    static long errorAt;

    static List<String> resultLines = Collections.emptyList();
    static boolean resultOk;
    static long resultAt;

    /** The hub badge: the groups waiting for the player, or -1 when not in a game. */
    static volatile int badge = -1;

    /** A group as the client draws it. */
    static final class GroupView {

        byte kind;
        String title, detail, problem;
        String raw;
        long total;
        int rows;
        long firstId;
        ItemStack icon;
        boolean inRewards;

        /** Whether the group can be handed out. */
        boolean givable() {
            // problem is never null once the list has been read, because readList always fills it.
            // A group of kind UNKNOWN is never givable.
            return problem.isEmpty() && kind != Protocol.UNKNOWN;
        }

        /** Whether the group can be taken from the cart here, rather than through the rewards. */
        boolean takeable() {
            return givable() && !inRewards;
        }

        /** The box type stored in the icon's tag, or null. */
        String boxKind() {
            // Returns null when there is no icon, no tag, or no "type" key.
            return icon != null && icon.func_77978_p() != null
                    && icon.func_77978_p().func_74764_b("type") ? icon.func_77978_p().func_74779_i("type") : null;
        }
    }

    private CartClient() {
    }

    private static void send(ByteBuf out) {
        // With no player or no channel the request is dropped silently, and pendingSince stays
        // set.
        if (Minecraft.func_71410_x().field_71439_g != null && CartServer.channel() != null) {
            CartServer.channel().sendToServer(new FMLProxyPacket(out, "FineCart"));
        }
    }

    static void ask() {
        askedAt = System.currentTimeMillis();
        // Clears the old error so it does not outlive the new request.
        error = null;
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Protocol.C_LIST);
        send(out);
    }

    static void askBalance() {
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Protocol.C_BALANCE);
        send(out);
    }

    static void get(int group, int amount) {
        // Set before sending; a result (S_RESULT) or an error (S_ERROR) clears it.
        pendingSince = System.currentTimeMillis();
        // When DOUBLE_SEND is set, the identical request, with the same serial, goes out twice. The
        // stale check at S_RESULT exists for such repeats.
        for (int i = DOUBLE_SEND ? 2 : 1; i > 0; --i) {
            ByteBuf out = Unpooled.buffer();
            out.writeByte(Protocol.C_GET);
            out.writeInt(serial);
            out.writeInt(group);
            out.writeInt(amount);
            send(out);
        }
    }

    static void all() {
        pendingSince = System.currentTimeMillis();
        for (int i = DOUBLE_SEND ? 2 : 1; i > 0; --i) {
            ByteBuf out = Unpooled.buffer();
            out.writeByte(Protocol.C_ALL);
            out.writeInt(serial);
            send(out);
        }
    }

    @SubscribeEvent
    public void onPacket(FMLNetworkEvent.ClientCustomPacketEvent event) {
        // Runs on the network thread. Packets are parsed here, and every state change is queued
        // for onTick. Ops: 1 badge, 2 list, 3 result, 4 balance, 5 open screen, 6 error.
        ByteBuf in = event.packet.payload();
        // A truncated packet makes a reader throw, and the whole packet is dropped. A list packet
        // queues its work only after its last read, so a short list changes nothing.
        try {
            byte op = in.readByte();
            switch (op) {
                case Protocol.S_LIST: {
                    readList(in);
                    break;
                }
                case Protocol.S_RESULT: {
                    final boolean ok = in.readBoolean();
                    final boolean stale = in.readBoolean();
                    final int n = in.readShort();
                    final List<String> lines = new ArrayList<>();
                    for (int i = 0; i < n; ++i) {
                        lines.add(ByteBufUtils.readUTF8String(in));
                    }
                    queue.add(() -> {
                        long now = System.currentTimeMillis();
                        pendingSince = 0L;
                        // A stale answer arriving within 3000 ms of a successful one is ignored.
                        // For example, the second copy of a doubled get cannot overwrite the first
                        // copy's success lines.
                        if (stale && resultOk && now - resultAt < 3000L) {
                            return;
                        }
                        resultOk = ok;
                        resultLines = lines;
                        resultAt = now;
                    });
                    break;
                }
                case Protocol.S_ERROR: {
                    final String text = ByteBufUtils.readUTF8String(in);
                    queue.add(() -> {
                        error = text;
                        errorAt = System.currentTimeMillis();
                        pendingSince = 0L;
                    });
                    break;
                }
                case Protocol.S_BALANCE: {
                    final boolean has = in.readBoolean();
                    final double b = in.readDouble();
                    queue.add(() -> {
                        hasBalance = has;
                        balance = b;
                    });
                    break;
                }
                case Protocol.S_OPEN: {
                    queue.add(CartMenu::open);
                    break;
                }
                case Protocol.S_COUNT: {
                    final int count = in.readInt();
                    /* the second value is not used by the client */
                    in.readInt();
                    queue.add(() -> badge = count);
                    break;
                }
                default:
                    break;
            }
        } catch (RuntimeException ignored) {
        }
    }

    private static void readList(ByteBuf in) {
        // Versions only add fields at the end. Reads must stay in this order, and each block is
        // read only when the server's version includes it.
        int version = in.readShort();
        int s = in.readInt();
        int flags = in.readByte();
        double b = in.readDouble();
        // Array initializers run left to right, so the three strings are read in wire order.
        String[] cur = {ByteBufUtils.readUTF8String(in), ByteBufUtils.readUTF8String(in), ByteBufUtils.readUTF8String(in)};
        int r = in.readInt();
        int total = in.readInt();
        int n = in.readShort();
        List<GroupView> list = new ArrayList<>(n);
        for (int i = 0; i < n; ++i) {
            GroupView g = new GroupView();
            g.kind = in.readByte();
            g.title = ByteBufUtils.readUTF8String(in);
            g.detail = ByteBufUtils.readUTF8String(in);
            g.total = in.readLong();
            g.rows = in.readInt();
            g.firstId = in.readLong();
            NBTTagCompound tag = ByteBufUtils.readTag(in);
            g.problem = ByteBufUtils.readUTF8String(in);
            g.raw = ByteBufUtils.readUTF8String(in);
            try {
                // A bad icon tag costs only that group's icon, never the whole list.
                g.icon = tag == null || tag.func_82582_d() ? null : ItemStack.func_77949_a(tag);
            } catch (RuntimeException ignored) {
                g.icon = null;
            }
            list.add(g);
        }
        /* version 2 adds the balance format and the thousands setting; an older server has no such bytes */
        String fmt = null;
        String fmtNoIcon = null;
        String icon = null;
        int iconSize = 14;
        int dec = 0;
        boolean grp = true;
        if (version >= 2) {
            fmt = ByteBufUtils.readUTF8String(in);
            fmtNoIcon = ByteBufUtils.readUTF8String(in);
            icon = ByteBufUtils.readUTF8String(in);
            // readByte is signed; the icon size is clamped to 4..18 when applied.
            iconSize = in.readByte();
            grp = in.readBoolean();
            dec = in.readByte();
        }
        /* version 3 adds the row icon */
        String rIcon = null;
        int rSize = 14;
        if (version >= 3) {
            rIcon = ByteBufUtils.readUTF8String(in);
            rSize = in.readByte();
        }
        /* version 4 adds per-group flags and the box button */
        String bButton = null;
        String bHint = null;
        if (version >= 4) {
            // m may differ from the group count. Extra flags are read and dropped, and groups
            // without a flag keep inRewards false.
            int m = in.readShort();
            for (int i = 0; i < m; ++i) {
                int f = in.readByte();
                if (i < list.size()) {
                    list.get(i).inRewards = (f & Protocol.IN_REWARDS) != 0;
                }
            }
            bButton = ByteBufUtils.readUTF8String(in);
            bHint = ByteBufUtils.readUTF8String(in);
        }
        /* version 5 adds the money limit, what is left of it and the time until it resets */
        int lim = 0;
        long lft = 0;
        long toReset = 0;
        if (version >= 5) {
            lim = in.readInt();
            // Sent as an int and widened to long.
            lft = in.readInt();
            toReset = in.readLong();
        }
        // Effectively final copies, so the lambda can capture them.
        final int limF = lim;
        final long leftF = lft;
        final long resetF = toReset;
        final String button = bButton;
        final String hint = bHint;
        final String rowIconSpec = rIcon;
        final int rowPx = rSize;
        final String format = fmt;
        final String formatNoIcon = fmtNoIcon;
        final String iconSpec = icon;
        final int iconPx = iconSize;
        final int d = dec;
        final boolean thousands = grp;
        queue.add(() -> {
            moneyLimit = Math.max(0, limF);
            moneyLeft = Math.max(0, leftF);
            /* the reset comes relative to now; add it to the local clock */
            limitResetAt = limF > 0 ? System.currentTimeMillis() + resetF : 0;
            // An older server (version < 4) sends no button, so the built-in label and hint stay.
            if (button != null) {
                boxButton = button;
                boxHint = hint;
            }
            rowIcon = rowIconSpec;
            // Example: a size of 20 becomes 16, and 0 becomes 8.
            rowIconSize = Math.max(8, Math.min(16, rowPx));
            groupThousands = thousands;
            decimals = Math.max(0, Math.min(2, d));
            balanceFormat = format;
            balanceFormatNoIcon = formatNoIcon;
            balanceIcon = iconSpec;
            balanceIconSize = Math.max(4, Math.min(18, iconPx));
            serial = s;
            canGet = (flags & Protocol.CAN_GET) != 0;
            hasBalance = (flags & Protocol.HAS_BALANCE) != 0;
            cut = (flags & Protocol.CUT) != 0;
            balance = b;
            currency = cur;
            rows = r;
            groupsTotal = total;
            groups = list;
            listedAt = System.currentTimeMillis();
            error = null;
            // The badge takes the group total from the list.
            badge = total;
        });
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the queue is drained once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Runnable r;
        while ((r = queue.poll()) != null) {
            r.run();
        }
        Minecraft mc = Minecraft.func_71410_x();
        // On leaving a game the state resets once, so the next join sends the hello again and the
        // badge reads -1 meanwhile.
        if (mc.field_71439_g == null) {
            if (helloSent) {
                helloSent = false;
                badge = -1;
                groups = Collections.emptyList();
                listedAt = 0;
                pendingSince = 0;
            }
            return;
        }
        /* Hello only when the server has FineCart: a server without it must not get our packets */
        if (!helloSent && serverHas && mc.field_71439_g.field_70173_aa > 40) {
            helloSent = true;
            ByteBuf out = Unpooled.buffer();
            out.writeByte(Protocol.C_HELLO);
            // The list version this client reads: readList handles up to 5. Change both together.
            out.writeShort(Protocol.VERSION);
            send(out);
        }
        CartMenu.tick();
    }
}
