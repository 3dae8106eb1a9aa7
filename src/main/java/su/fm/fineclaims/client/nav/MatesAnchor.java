package su.fm.fineclaims.client.nav;

import com.gtnewhorizons.navigator.api.model.locations.ILocationProvider;

// Single location for the party layer, separate from the claims anchor.
final class MatesAnchor implements ILocationProvider {

    private final int dimension;

    MatesAnchor(int dimension) {
        this.dimension = dimension;
    }

    public int getDimensionId() {
        return dimension;
    }

    public double getBlockX() {
        return 0.5;
    }

    public double getBlockZ() {
        return 0.5;
    }

    // ("FCMATES" packed into a long.)
    public long toLong() {
        // Constant and different from the claims anchor's value, so the two anchors never share an
        // identity.
        return 0x46434D4154_4553L;
    }
}
