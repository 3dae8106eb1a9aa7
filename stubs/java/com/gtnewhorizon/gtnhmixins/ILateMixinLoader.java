// Stand-in for GTNH's ILateMixinLoader: names a mixin config and the mixins of it to apply for the loaded mods.
package com.gtnewhorizon.gtnhmixins;

import java.util.List;
import java.util.Set;

public interface ILateMixinLoader {
    String getMixinConfig();

    List<String> getMixins(Set<String> loadedMods);
}
