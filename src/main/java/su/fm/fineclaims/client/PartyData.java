package su.fm.fineclaims.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.WorldProvider;
import net.minecraftforge.common.DimensionManager;

/** The teammates' names and positions, as they came in the latest snapshot. */
public final class PartyData {

    /** One member of the player's team. */
    public static final class Mate {
        public UUID id;
        public String name;
        /** The dimension id in the snapshot. */
        public int dim;
        public float health;
        public float maxHealth;
        /** Position on the last snapshot. */
        double x;
        double y;
        double z;
        /** The point drawing the mate started from: a snapshot moves him, it does not teleport him. */
        double fromX;
        double fromY;
        double fromZ;
        /** When that snapshot came in, and how long the gliding takes. */
        long at;
        long span = 500;

        /** Position for this frame, somewhere between the previous snapshot and the last. */
        public double x() { return fromX + (x - fromX) * progress(); }
        public double y() { return fromY + (y - fromY) * progress(); }
        public double z() { return fromZ + (z - fromZ) * progress(); }

        private double progress() {
            // Clamped to 0..1. With span 500, a frame 250 ms after the snapshot gives 0.5, which
            // is halfway. Once span has passed, the mate stays on the snapshot position.
            return Math.max(0.0, Math.min(1.0, (System.currentTimeMillis() - at) / (double) span));
        }

        /** The player instance when the mate is close enough to be actually drawn. */
        public EntityPlayer entity() {
            Minecraft mc = Minecraft.func_71410_x();
            // Only players loaded in the mate's dimension can match, so a mate anywhere else gives
            // null.
            if (mc.field_71441_e == null || mc.field_71441_e.field_73011_w.field_76574_g != dim) return null;
            double sx = x(), sz = z();
            for (Object o : mc.field_71441_e.field_73010_i) {
                EntityPlayer p = (EntityPlayer) o;
                // Matched by name, not by id. Dead entities are skipped.
                if (p.field_70128_L || !name.equals(p.func_70005_c_())) continue;
                double dx = p.field_70165_t - sx, dz = p.field_70161_v - sz;
                // Within 16 blocks horizontally of the glided position, with height ignored. A
                // namesake farther away is not taken.
                if (dx * dx + dz * dz <= 16.0 * 16.0) return p;
            }
            return null;
        }

        /** True when the mate is in the dimension the player is standing in. */
        public boolean sameWorld() {
            Minecraft mc = Minecraft.func_71410_x();
            return mc.field_71441_e != null && mc.field_71441_e.field_73011_w.field_76574_g == dim;
        }
    }

    private static final List<Mate> mates = new ArrayList<>();
    private static long receivedAt;
    /** Dimension names, cached so the registry is not asked every frame. */
    private static final Map<Integer, String> dimNames = new HashMap<>();

    private PartyData() {}

    /** The teammates; cleared once no snapshot has come for five seconds. */
    public static List<Mate> mates() {
        // Expiry is only checked here. A caller that holds an older returned view sees it empty
        // after the clear.
        if (!mates.isEmpty() && System.currentTimeMillis() - receivedAt > 5_000) mates.clear();
        return Collections.unmodifiableList(mates);
    }

    static void reset() {
        mates.clear();
        // With the list empty, receivedAt 0 never triggers the five-second clear.
        receivedAt = 0;
    }

    /** <u8 count> then each: <long uuidHi><long uuidLo><utf name><int dim><float x,y,z><float health,maxHealth>. */
    static void read(DataInputStream in) throws IOException {
        long now = System.currentTimeMillis();
        // The count is a single unsigned byte, so a snapshot holds at most 255 mates.
        int n = in.readUnsignedByte();
        /** The old mates, to glide the new ones from where they were standing. */
        Map<UUID, Mate> old = new HashMap<>();
        for (Mate m : mates) old.put(m.id, m);
        List<Mate> fresh = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = new UUID(in.readLong(), in.readLong());
            String nm = in.readUTF();
            int dim = in.readInt();
            double x = in.readFloat(), y = in.readFloat(), z = in.readFloat();
            float health = in.readFloat(), max = in.readFloat();
            Mate m = old.get(id);
            /** He was in the last snapshot, in this dimension: glide from where he was. */
            boolean glide = m != null && m.dim == dim;
            // Known mates keep their Mate object, so a mate taken from mates() sees the new
            // values.
            if (m == null) { m = new Mate(); m.id = id; }
            if (glide) {
                /** Start from the position drawn now; a jump of 64 blocks or more is not glided. */
                double gx = m.x(), gy = m.y(), gz = m.z();
                // The drawn position is taken before x, y, z and at are overwritten below. A mate
                // still mid-glide goes on from where he is drawn, not from his previous target.
                double dx = x - gx, dy = y - gy, dz = z - gz;
                // Squared distances: 64 × 64 = 4096. A longer jump is shown at once.
                glide = dx * dx + dy * dy + dz * dz < 64 * 64;
                m.fromX = gx; m.fromY = gy; m.fromZ = gz;
                // Here at still holds the previous snapshot's time. Snapshots 1000 ms apart glide
                // over 1000 ms. Gaps are clamped to 50..2000 ms.
                m.span = Math.max(50, Math.min(2_000, now - m.at));
            }
            // With from equal to the target, x(), y() and z() return the new position whatever the
            // progress.
            if (!glide) { m.fromX = x; m.fromY = y; m.fromZ = z; }
            m.name = nm;
            m.dim = dim;
            m.x = x; m.y = y; m.z = z;
            m.health = health;
            // A max of zero or below becomes 20, so the bar has a non-zero divisor.
            m.maxHealth = max > 0 ? max : 20;
            m.at = now;
            fresh.add(m);
        }
        // Mates missing from this snapshot drop out here.
        mates.clear();
        mates.addAll(fresh);
        receivedAt = now;
    }

    /** A name for the dimension, from the local registry for modded ones. */
    public static String dimName(int dim) {
        String s = dimNames.get(dim);
        if (s != null) return s;
        switch (dim) {
            case -1: s = "Незер"; break;
            case 0: s = "Верхний мир"; break;
            case 1: s = "Энд"; break;
            default:
                /** A modded dimension: the registry's own name is the best there is without the server. */
                try {
                    WorldProvider p = DimensionManager.createProviderFor(dim);
                    s = p == null ? null : p.func_80007_l();
                } catch (Throwable t) { s = null; }
                if (s == null || s.trim().isEmpty()) s = "Мир " + dim;
        }
        // The fallback name is cached too, so the registry is asked once per id. reset() leaves
        // this cache as it is.
        dimNames.put(dim, s);
        return s;
    }
}
