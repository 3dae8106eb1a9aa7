package su.fm.fineclaims.client.nav;

import com.gtnewhorizons.navigator.api.model.locations.ILocationProvider;

// Single location for the claims layer: one anchor per dimension, and its step
// draws every claimed chunk in the viewport.
final class ClaimsAnchor implements ILocationProvider {

    private final int dimension;

    ClaimsAnchor(int dimension) {
        this.dimension = dimension;
    }

    public int getDimensionId() {
        return dimension;
    }

    /**
     * Centre of block 0,0. The steps measure every chunk and head from this point, so it must not
     * move.
     */
    public double getBlockX() {
        return 0.5;
    }

    public double getBlockZ() {
        return 0.5;
    }

    // Constant, so the anchor keeps the same identity and its renderer is reused.
    // ("FCLAIMS" packed into a long.)
    public long toLong() {
        return 0x46434C4149_4D53L;
    }
}
