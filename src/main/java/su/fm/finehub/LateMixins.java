/*
 * Registers the hub's late mixins with the GTNH late loader. It names the config file and returns
 * the mixin classes to apply: the screen hook and the game-loop hook, and only on the client.
 */
package su.fm.finehub;

import com.gtnewhorizon.gtnhmixins.ILateMixinLoader;
import com.gtnewhorizon.gtnhmixins.LateMixin;

import cpw.mods.fml.relauncher.FMLLaunchHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Late mixin loader of the hub: the hooks of the tab rail into the game's
 * screens, on the client only.
 */
@LateMixin
public class LateMixins implements ILateMixinLoader {

    @Override
    public String getMixinConfig() {
        return "mixins.finehub.json";
    }

    @Override
    public List<String> getMixins(Set<String> loadedMods) {
        List<String> out = new ArrayList<String>();
        // The screens and the game loop exist only on the client.
        if (FMLLaunchHandler.side().isClient()) {
            out.add("MixinGuiScreen");
            out.add("MixinMinecraft");
        }
        // The list is built fresh on each call; loadedMods is not consulted.
        return out;
    }
}
