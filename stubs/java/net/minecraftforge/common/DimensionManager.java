// Stand-in for Forge's DimensionManager: a provider for a dimension id.
package net.minecraftforge.common;

import net.minecraft.world.WorldProvider;

public class DimensionManager {
    public static WorldProvider createProviderFor(int dim) {
        // Any id gives a provider; Forge throws for an unregistered one.
        return new WorldProvider(dim);
    }
}
