/*
 * Holds one square of chunks centred on cx0, cz0 with radius r: a kind byte and a label index for
 * each chunk, plus permission flags, limits, tile counts and team mates. Every per-chunk lookup
 * goes through index, which maps an absolute chunk to a row-major cell or to -1. The accessors
 * treat -1, or an index past the arrays, as free, unknown or null. Area.mergeMap reads kinds,
 * ownerOf and labels through these lookups to fill the map cells.
 */
package su.fm.fineclaims.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side model of the claim area the server sent.
 */
public final class ClaimData {

    /**
     * Kinds live in the low four bits of a kinds byte; kind() masks with 0x0F, so HAS_FLAGS and
     * other high bits never change the kind.
     */
    public static final byte FREE = 0;
    public static final byte OWN = 1;
    public static final byte MEMBER = 2;
    public static final byte OTHER = 3;
    public static final byte LEGACY_OWN = 4;
    public static final byte FOREIGN = 5;
    public static final byte SERVER = 6;

    /** Bit in a cell's kind byte: the chunk carries flags.*/
    public static final int HAS_FLAGS = 0x40;

    /** Name, leader, tag, color and lock state of one claim.*/
    public static final class Label {

        /**
         * An empty key marks a region rather than a team claim; owner() and Area.fromLabel then
         * build the id from text instead.
         */
        public String key = "", text = "", leader = "", tag = "";
        public int color;
        public boolean locked;
    }

    /** A team member for the minimap.*/
    public static final class Mate {

        public String name;

        public int x, z;
        public int yaw;
    }

    public String world = "";
    public int cx0, cz0, r;
    public int usedChunks, maxChunks, usedAreas, maxAreas, legacyChunks;
    public int flags;
    public String teamKey = "";
    public String teamLabel = "";
    public String tier = "";

    public final List<Label> labels = new ArrayList<>();

    // kinds are row-major: index (cz - cz0 + r) * side + (cx - cx0 + r).
    public byte[] kinds = {};
    /**
     * Parallel to kinds: each cell holds an index into labels.
     */
    public short[] ownerOf = {};
    public final List<Mate> mates = new ArrayList<>();

    public long receivedAt;

    public String limitWarning = "";
    public int squareMax;
    public String penName = "";
    public int penColor = 0xFFFFFFFF;

    public short[] tiles;
    public int tileLimit;
    public int tileWarn = 75, tileDanger = 90;
    public final Map<Integer, int[]> oldTiles = new HashMap<Integer, int[]>();

    // Tile value of a chunk; -1 when unknown or out of range.
    public int tiles(int cx, int cz) {
        final int i = index(cx, cz);
        // Example: cells with a tile value of -1 and cells outside the square both read as -1.
        return tiles == null || i < 0 || i >= tiles.length ? -1 : tiles[i];
    }

    /** Previous tile values of a chunk, or null.*/
    public int[] oldTiles(int cx, int cz) {
        // Chunks outside the square look up key -1.
        return oldTiles.get(index(cx, cz));
    }

    public boolean allowed() {
        // Each permission accessor tests one bit of flags, from 0x01 up to 0x2000.
        return (flags & 0x01) != 0;
    }

    public boolean staffUnclaim() {
        return (flags & 0x02) != 0;
    }

    public boolean locked() {
        return (flags & 0x04) != 0;
    }

    public boolean bypass() {
        return (flags & 0x08) != 0;
    }

    public boolean canClaim() {
        return (flags & 0x10) != 0;
    }

    public boolean canUnclaim() {
        return (flags & 0x20) != 0;
    }

    public boolean canFlags() {
        return (flags & 0x40) != 0;
    }

    public boolean staffInfo() {
        return (flags & 0x80) != 0;
    }

    public boolean leader() {
        return (flags & 0x100) != 0;
    }

    public boolean party() {
        return (flags & 0x200) != 0;
    }

    public boolean acting() {
        return (flags & 0x400) != 0;
    }

    public boolean serverMode() {
        return (flags & 0x800) != 0;
    }

    public boolean mayServer() {
        return (flags & 0x1000) != 0;
    }

    public boolean unlimited() {
        return (flags & 0x2000) != 0;
    }

    public int side() {
        // Example: r = 2 gives a 5 by 5 square.
        return 2 * r + 1;
    }

    /** Cell index of an absolute chunk; -1 outside the area.*/
    public int index(int cx, int cz) {
        final int x = cx - (cx0 - r), z = cz - (cz0 - r);

        // Example: cx0 = 10, cz0 = 0, r = 2, chunk (9, -2) gives x = 1, z = 0, index 1; chunk (13,
        // 0) gives x = 5, which is not below side 5, so -1.
        return x < 0 || z < 0 || x >= side() || z >= side() ? -1 : z * side() + x;
    }

    public byte kind(int cx, int cz) {
        final int i = index(cx, cz);

        // The length check also covers the empty initial array, so every chunk reads FREE until
        // kinds is filled.
        return i < 0 || i >= kinds.length ? FREE : (byte) (kinds[i] & 0x0F);
    }

    /**
     * The chunk carries flags.
     */
    public boolean hasFlags(int cx, int cz) {
        final int i = index(cx, cz);

        return i >= 0 && i < kinds.length && (kinds[i] & HAS_FLAGS) != 0;
    }

    public Label label(int cx, int cz) {
        final int i = index(cx, cz);

        // Tests the whole byte, so a cell with zero kind bits but HAS_FLAGS set goes on to the
        // owner lookup.
        if (i < 0 || i >= kinds.length || kinds[i] == FREE) {
            return null;
        }

        final int o = ownerOf[i];

        // A negative or too large owner index yields null instead of throwing.
        return o < 0 || o >= labels.size() ? null : labels.get(o);
    }

    public String owner(int cx, int cz) {
        final Label l = label(cx, cz);

        // Team claims are identified by their key, regions by "r:" plus their text; free or
        // unlabelled chunks give "".
        return l == null ? "" : l.key.isEmpty() ? "r:" + l.text : l.key;
    }
}
