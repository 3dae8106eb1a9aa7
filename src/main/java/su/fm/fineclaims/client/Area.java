package su.fm.fineclaims.client;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.MathHelper;

/**
 * Client-side store of chunk ownership for the map, plus the scheduler that asks the server for
 * the wanted rectangle. All state is static; server answers and the player's own claim data write
 * into the same cells.
 */
public final class Area {

    /** What one chunk column displays: a name/tag pair plus a color. */
    public static final class Owner {
        public final String id;
        public final byte kind;
        public final String text;
        public final String leader;
        public final String tag;
        public final int color;
        public final int bits;

        Owner(String id, byte kind, String text, String leader, int color, int bits, String tag) {
            this.id = id;
            this.kind = kind;
            this.text = text;
            this.leader = leader;
            // Alpha is masked off, so colors hold RGB only and same() compares just that.
            this.color = color & 0xFFFFFF;
            this.bits = bits;
            this.tag = tag;
        }

        public boolean locked() {
            return (bits & 1) != 0;
        }

        public boolean solo() {
            return (bits & 2) != 0;
        }

        /**
         * Bit 4 lets a cell whose kind is not OWN still count as the player's own.
         */
        public boolean mine() {
            return kind == ClaimData.OWN || (bits & 4) != 0;
        }

        /**
         * Strings are compared without null checks, so every Owner string must be non-null.
         */
        boolean same(Owner o) {
            return o != null && id.equals(o.id) && kind == o.kind
                && color == o.color
                && bits == o.bits
                && text.equals(o.text)
                && tag.equals(o.tag)
                && leader.equals(o.leader);
        }
    }

    /**
     * Keyed by pack(cx, cz); a missing key means nothing is shown for that chunk.
     */
    private static final Map<Long, Owner> cells = new HashMap<>();

    /** World the area was last received for; a change resets.*/
    public static String world = "";

    /** Dimension of the data we have; a change resets.*/
    public static int dimension = Integer.MIN_VALUE;

    /** Bumped on every change of the map, so the map image knows to redraw.*/
    public static long revision;

    // Advertised by the server.

    public static boolean othersFull;
    /**
     * These defaults hold until the handshake or an answer overwrites them.
     */
    public static int othersRadius = 16;
    /** Visibility of server territory: 0 hidden, 1 nearby only, 2 shown.*/
    public static int serverMode = 2;
    public static int requestMs = 2000;

    /** Player chunk the server measured for the "nearby" decision.*/
    public static int nearX, nearZ;

    /**
     * Until true, two lost requests throttle asking to once a minute.
     */
    public static boolean answered;

    // Request scheduling.
    private static int seq;
    private static int[] sent; // seq, x0, z0, x1, z1 of the open request
    private static long sentAt;
    private static int[] covered; // area the held data answers up to (or null)
    private static long coveredAt;
    private static boolean dirty = true;
    /**
     * The moment's rectangle - what the consumers want.
     */
    private static int[] wanted;
    private static long wantedAt;
    /**
     * Requests given up after six seconds without an answer, reset by any answer.
     */
    private static int unanswered;
    private static int answerParts;
    /**
     * Requests actually sent and answers received, for the debug line.
     */
    public static int sentCount, answerCount;

    private Area() {}

    /**
     * cx fills the high 32 bits, cz the low; the mask stops a negative cz from filling the high
     * half. Example: (1, -1) packs to 0x00000001FFFFFFFF.
     */
    public static long pack(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    public static int unpackX(long c) {
        // The arithmetic shift restores the sign of cx.
        return (int) (c >> 32);
    }

    public static int unpackZ(long c) {
        // The cast keeps the low 32 bits, which is the signed cz.
        return (int) c;
    }

    public static Owner at(int cx, int cz) {
        return cells.isEmpty() ? null : cells.get(pack(cx, cz));
    }

    /**
     * The live map, not a copy; changes made through it do not bump revision.
     */
    public static Map<Long, Owner> cells() {
        return cells;
    }

    public static int size() {
        return cells.size();
    }

    /**
     * Keeps world, dimension and the wanted rectangle; revision moves only if cells were held.
     */
    public static void clear() {
        if (!cells.isEmpty()) {
            cells.clear();
            revision++;
        }

        // Also forget the covered region and the open request.
        covered = null;
        sent = null;
        dirty = true;
    }

    /**
     * Forces the next tick to request the area again.
     */
    public static void dirty() {
        dirty = true;
    }

    /**
     * Also forgets the reply state and the wish, so tick does nothing until want is called again.
     */
    public static void reset() {
        clear();
        answered = false;
        unanswered = 0;
        world = "";
        // Sentinel that the next checkDimension with a player replaces, clearing the cells.
        dimension = Integer.MIN_VALUE;
        wanted = null;
    }

    /**
     * Clears the held cells when the player changed dimension.
     */
    private static void checkDimension() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        if (mc.field_71439_g.field_71093_bK != dimension) {
            clear();
            dimension = mc.field_71439_g.field_71093_bK;
            // An empty world lets the next answer or merge adopt its world without another clear.
            world = "";
        }
    }

    /**
     * Grows the wanted rectangle by the given one, or starts a new one when the
     * last wish is older than three seconds.
     */
    public static void want(int x0, int z0, int x1, int z1) {
        checkDimension();

        long now = System.currentTimeMillis();
        // A wish older than 3 s is replaced rather than grown, so an old view does not keep the
        // request large. Example: want(0,0,4,4), then want(10,-2,12,1) within 3 s, gives
        // 0,-2..12,4.
        if (wanted == null || now - wantedAt > 3000L) {
            // Corners may come in any order; stored as minX, minZ, maxX, maxZ.
            wanted = new int[]{ Math.min(x0, x1), Math.min(z0, z1), Math.max(x0, x1), Math.max(z0, z1) };
        } else {
            wanted[0] = Math.min(wanted[0], Math.min(x0, x1));
            wanted[1] = Math.min(wanted[1], Math.min(z0, z1));
            wanted[2] = Math.max(wanted[2], Math.max(x0, x1));
            wanted[3] = Math.max(wanted[3], Math.max(z0, z1));
        }

        wantedAt = now;
    }

    /**
     * Sends the wanted rectangle to the server when it is not covered yet or the
     * held data is stale. Only one request is open at a time.
     */
    public static void tick(boolean fullscreen) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || wanted == null) {
            return;
        }
        checkDimension();

        long now = System.currentTimeMillis();
        // Callers must keep calling want at least every 5 s for requests to continue.
        if (now - wantedAt > 5000L) {
            // Forgotten: stop asking. The held data stays.
            wanted = null;
            return;
        }

        // Server's own floor between two requests.
        if (now - sentAt < requestMs) {
            return;
        }

        // Don't overwrite an open request, and unblock after six seconds of no answer
        // - it might have been lost.
        if (sent != null) {
            // A lost request is retried after 6 s, and each loss counts toward the once-a-minute
            // throttle below.
            if (now - sentAt < 6000L) {
                return;
            }

            sent = null;
            unanswered++;
        }

        // Never answered and two requests lost: ask at most once a minute.
        if (!answered && unanswered >= 2 && now - sentAt < 60000L) {
            return;
        }

        int[] w = wanted;
        // Inside means the wish lies wholly within the last answered rectangle.
        boolean inside = covered != null && w[0] >= covered[0] && w[1] >= covered[1] && w[2] <= covered[2]
            && w[3] <= covered[3];
        long age = now - coveredAt;

        // Ask again when the wanted area leaves the covered one, or the data is dirty or stale.
        long refresh = fullscreen ? 5000L : 15000L;
        // An open fullscreen map refreshes every 5 s, otherwise every 15 s.
        if (inside && !dirty && age < refresh) {
            return;
        }

        // Pad the rectangle and limit each side to 256 chunks around its middle.
        int pad = 6;
        int max = 256;
        int x0 = w[0] - pad;
        int z0 = w[1] - pad;
        int x1 = w[2] + pad;
        int z1 = w[3] + pad;
        // The 256 limit matches readAnswer, whose cell offsets are unsigned bytes (0..255).
        // Example: wish 0..300 pads to -6..306, 313 wide; mid 150 gives 22..277.
        if (x1 - x0 + 1 > max) {
            int mid = (x0 + x1) / 2;
            x0 = mid - max / 2;
            x1 = x0 + max - 1;
        }

        if (z1 - z0 + 1 > max) {
            int mid = (z0 + z1) / 2;
            z0 = mid - max / 2;
            z1 = z0 + max - 1;
        }

        // seq lets readAnswer match the answer to this open request.
        seq++;
        sent = new int[]{ seq, x0, z0, x1, z1 };
        sentAt = now;
        // Cleared at sending, so a dirty() call from here on causes one more request.
        dirty = false;
        sentCount++;

        Net.requestArea(seq, x0, z0, x1, z1);
    }

    /** Server settings as announced with the handshake.*/
    static void readSettings(DataInputStream in) throws IOException {
        othersFull = in.readByte() != 0;
        othersRadius = in.readInt();
        serverMode = in.readUnsignedByte();
        // The 500 ms floor keeps a zero or negative server value from allowing a request on every
        // tick.
        requestMs = Math.max(500, in.readInt());
        answered = true;
        // Visibility settings may have changed, so held cells are dropped and the area is asked
        // for again.
        clear();
    }

    /** The requested rectangle, answered.*/
    static void readAnswer(DataInputStream in) throws IOException {
        checkDimension();

        // Fields are read in sequence, so this order must match the server's writer exactly.
        int s = in.readInt();
        String w = in.readUTF();
        int x0 = in.readInt();
        int z0 = in.readInt();
        int x1 = in.readInt();
        int z1 = in.readInt();
        int part = in.readUnsignedByte();
        int parts = in.readUnsignedByte();
        othersFull = in.readByte() != 0;

        // Radius, near point and mode decide later which far cells survive.
        othersRadius = in.readInt();
        nearX = in.readInt();
        nearZ = in.readInt();
        serverMode = in.readUnsignedByte();

        // The label count is an unsigned short: at most 65535 labels per part.
        int n = in.readUnsignedShort();

        List<Owner> labels = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String id = in.readUTF();
            byte kind = in.readByte();
            String text = in.readUTF();
            String leader = in.readUTF();
            int color = in.readInt();
            int bits = in.readUnsignedByte();
            String tag = in.readUTF();
            labels.add(new Owner(id, kind, text, leader, color, bits, tag));
        }

        // An empty world means nothing is held for a world yet, so it is adopted without clearing.
        if (!world.equals(w)) {
            if (!world.isEmpty()) {
                clear();
            }
            world = w;
        }

        // Parts of one rectangle arrive over several packets; the first clears it whole.
        if (part == 0) {
            // Only cells inside the answered rectangle go; cells outside it stay from earlier
            // answers and merges.
            Iterator<Map.Entry<Long, Owner>> it = cells.entrySet()
                .iterator();
            while (it.hasNext()) {
                long c = it.next()
                    .getKey();
                int cx = unpackX(c);
                int cz = unpackZ(c);
                if (cx >= x0 && cx <= x1 && cz >= z0 && cz <= z1) {
                    it.remove();
                }
            }
            answerParts = 0;
        }

        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Offsets are unsigned bytes, so one answer spans at most 256 chunks per side.
            int cx = x0 + in.readUnsignedByte();
            int cz = z0 + in.readUnsignedByte();
            int l = in.readUnsignedShort();
            // A label index past the list skips the cell instead of failing the packet.
            if (l < labels.size()) {
                cells.put(pack(cx, cz), labels.get(l));
            }
        }

        answerParts++;
        answered = true;
        unanswered = 0;
        // parts 0 counts as a last part too, since part + 1 >= 0 always holds.
        if (part + 1 >= parts) {
            // At the last part the rectangle is answered.
            dropFar();
            // Covered is taken from the answer even when its seq is not the open one.
            covered = new int[]{ x0, z0, x1, z1 };
            coveredAt = System.currentTimeMillis();
            // Only the matching seq closes the open request; another answer leaves it open until
            // the 6 s timeout.
            if (sent != null && sent[0] == s) {
                sent = null;
            }

            answerCount++;
        }

        // A fresh answer counts as a change even when it happens to equal the old cells.
        revision++;
    }

    /**
     * Drops other-team and server cells outside the radius around the near point,
     * as far as the server limits their visibility.
     */
    private static void dropFar() {
        // Nothing to drop when other teams show in full and server territory is not limited to
        // nearby.
        if (othersFull && serverMode != 1) {
            return;
        }

        int r = othersRadius;
        Iterator<Map.Entry<Long, Owner>> it = cells.entrySet()
            .iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Owner> e = it.next();
            Owner o = e.getValue();
            boolean other = o.kind == ClaimData.OTHER || o.kind == ClaimData.FOREIGN
                || o.kind == ClaimData.MEMBER;
            boolean server = o.kind == ClaimData.SERVER;
            // Only other-team cells when others are limited, and server cells in nearby mode, are
            // held to the radius.
            if (!(other && !othersFull || server && serverMode == 1)) {
                continue;
            }

            int cx = unpackX(e.getKey());
            int cz = unpackZ(e.getKey());
            // Square distance per axis: radius 16 keeps a 33 x 33 block around the near point.
            if (Math.abs(cx - nearX) <= r && Math.abs(cz - nearZ) <= r) {
                continue;
            }

            it.remove();
        }
    }

    /** Merges the cells of the player's own claim data into the area.*/
    static void mergeMap(ClaimData d) {
        checkDimension();

        // In acting or server mode the cells describe a different territory: nothing to merge.
        if (d.acting() || d.serverMode() || d.kinds.length == 0) {
            return;
        }

        // Same world rule as readAnswer.
        if (!world.equals(d.world)) {
            if (!world.isEmpty()) {
                clear();
            }
            world = d.world;
        }

        // Player chunk for the nearby check; the data center when there is no player.
        Minecraft mc = Minecraft.func_71410_x();
        // >> 4 maps a block coordinate to its chunk; block -1 lands in chunk -1. This uses the
        // player's chunk, not the server's near point.
        int pcx = mc.field_71439_g == null ? d.cx0 : MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) >> 4;
        int pcz = mc.field_71439_g == null ? d.cz0 : MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) >> 4;
        // One Owner per owner index and kind, so equal cells share one instance.
        Map<Long, Owner> made = new HashMap<>();
        boolean changed = false;
        for (int z = d.cz0 - d.r; z <= d.cz0 + d.r; z++) {
            for (int x = d.cx0 - d.r; x <= d.cx0 + d.r; x++) {
                byte kind = d.kind(x, z);
                long c = pack(x, z);
                ClaimData.Label l = d.label(x, z);
                // The same visibility rules as for the server's answers.
                boolean other = kind == ClaimData.OTHER || kind == ClaimData.FOREIGN
                    || kind == ClaimData.MEMBER;
                boolean far = Math.abs(x - pcx) > othersRadius || Math.abs(z - pcz) > othersRadius;
                if (kind == ClaimData.FREE || l == null || other && !othersFull && far
                    || kind == ClaimData.SERVER && (serverMode == 0 || serverMode == 1 && far)) {
                    // Hidden or free cells are removed, so a chunk no longer claimed in the own
                    // data leaves the map.
                    changed |= cells.remove(c) != null;
                    continue;
                }

                // Owner index above the low 8 bits and kind in them. Example: owner 3, kind OWN
                // gives 0x301. ownerOf must be at least as long as kinds.
                long key = ((long) d.ownerOf[d.index(x, z)] << 8) | kind;
                Owner o = made.get(key);
                if (o == null) {
                    o = fromLabel(l, kind);
                    made.put(key, o);
                }

                Owner old = cells.put(c, o);
                changed |= old == null || !old.same(o);
            }
        }

        if (changed) {
            revision++;
        }
    }

    private static Owner fromLabel(ClaimData.Label l, byte kind) {
        String id;
        // The prefixes keep server areas, keyless regions and teams with the same name apart;
        // describe tells teams by "t:".
        if (kind == ClaimData.SERVER) {
            id = "a:" + l.text;
        } else if (l.key.isEmpty()) {
            id = "r:" + l.text;
        } else {
            id = "t:" + l.key;
        }

        int color;
        if (kind == ClaimData.LEGACY_OWN) {
            color = 0xD8E04C;
        } else if (kind == ClaimData.MEMBER && l.key.isEmpty()) {
            color = 0x5AA8FF;
        } else if (kind == ClaimData.FOREIGN) {
            // Fixed neutral gray, never a team color.
            color = 0xA0A0B4;
        } else {
            color = l.color;
        }

        boolean solo = !l.key.isEmpty() && l.leader.equals(l.text);
        int bits = (l.locked ? 1 : 0) | (solo ? 2 : 0) | (kind == ClaimData.OWN ? 4 : 0);

        // A received team color overrides own cells unless the team is solo.
        if (kind == ClaimData.OWN && Net.team.solo == false && Net.team.receivedAt != 0L) {
            color = Net.team.color;
        }

        // A null tag becomes empty because same() and describe call methods on it.
        return new Owner(id, kind, l.text, l.leader, color, bits, l.tag == null ? "" : l.tag);
    }

    // Tooltip text for the GUI.
    public static void describe(int cx, int cz, List<String> lines) {
        Owner o = at(cx, cz);

        if (o == null) {
            return;
        }

        String tag = o.tag.isEmpty() ? ""
            : " \u00a77[" + Emojis.text(Minecraft.func_71410_x().field_71466_p, o.tag) + "\u00a77]";

        switch (o.kind) {
            case ClaimData.OWN -> {
                String who = o.solo() ? "Ваш приват"
                    : "Приват вашей команды \u00ab" + o.text + "\u00bb" + tag;
                lines.add("\u00a7a" + who);
            }

            case ClaimData.MEMBER -> {
                String what = o.id.startsWith("t:")
                    ? "Приват \u00ab" + o.text + "\u00bb, вы участник"
                    : "Регион " + o.text + ", вы участник";
                lines.add("\u00a7b" + what);
            }

            case ClaimData.OTHER -> {
                lines.add(
                    o.solo() ? "\u00a7cПриват игрока " + o.text
                        : "\u00a7cКоманда \u00ab" + o.text + "\u00bb" + tag);
                if (!o.solo() && !o.leader.isEmpty()) {
                    lines.add("\u00a77глава " + o.leader);
                }
            }

            case ClaimData.LEGACY_OWN -> {
                lines.add("\u00a7eВаш регион " + o.text + " \u00a77(в счёт лимита чанков)");
            }

            case ClaimData.FOREIGN -> {
                lines.add("\u00a77Регион " + o.text);
            }

            case ClaimData.SERVER -> {
                lines.add("\u00a76Территория сервера \u00ab" + o.text + "\u00bb");
            }

            // Unknown kinds get no tooltip at all, not even the chunk line.
            default -> {
                return;
            }
        }

        if (o.locked()) {
            lines.add("\u00a7cсверх лимита");
        }

        // Block range of the chunk. Example: cx 2 gives 32..47, and cx -1 gives -16..-1.
        lines.add(
            "\u00a78Чанк " + cx
                + ", "
                + cz
                + " (блоки "
                + (cx << 4)
                + ".."
                + ((cx << 4) + 15)
                + ", "
                + (cz << 4)
                + ".."
                + ((cz << 4) + 15)
                + ")");
    }

    /**
     * Debug aid: sends as many area requests as the ".burst" file next to the debug
     * file names, at most 50, and deletes the file.
     */
    static void debugBurst(String debug) {
        File f = new File(debug + ".burst");

        Minecraft mc = Minecraft.func_71410_x();
        if (!f.isFile() || mc.field_71439_g == null) {
            return;
        }

        int n;
        try {
            n = Integer.parseInt(
                new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException ignored) {
            n = 0;
        }

        // Deleted before sending, so each file triggers one burst; an unreadable file counts as 0
        // and is deleted too.
        f.delete();
        int cx = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) >> 4;
        int cz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) >> 4;
        // These seq numbers stay far above the ones tick uses, so their answers do not close the
        // open request; a negative n sends none.
        for (int i = 0; i < Math.min(n, 50); i++) {
            Net.requestArea(90000 + i, cx - 8, cz - 8, cx + 8, cz + 8);
        }
    }

    /** The model in one line for the debug file: what arrived, what is held.*/
    public static String debugLine() {
        int own = 0;
        int other = 0;
        int server = 0;
        int regions = 0;
        // Every kind but OWN, OTHER and SERVER counts as a region.
        for (Owner o : cells.values()) {
            if (o.kind == ClaimData.OWN) {
                own++;
                continue;
            }
            if (o.kind == ClaimData.OTHER) {
                other++;
                continue;
            }
            if (o.kind == ClaimData.SERVER) {
                server++;
                continue;
            }
            regions++;
        }

        return "area world=" + world
            + " dim="
            + dimension
            + " cells="
            + cells.size()
            + " own="
            + own
            + " other="
            + other
            + " server="
            + server
            + " regions="
            + regions
            + " full="
            + othersFull
            + " radius="
            + othersRadius
            + " serverMode="
            + serverMode
            + " near="
            + nearX
            + ","
            + nearZ
            + " sent="
            + sentCount
            + " answers="
            + answerCount
            + " answered="
            + answered
            + " covered="
            + (covered == null ? "-" : covered[0] + "," + covered[1] + ".." + covered[2] + "," + covered[3]);
    }
}
