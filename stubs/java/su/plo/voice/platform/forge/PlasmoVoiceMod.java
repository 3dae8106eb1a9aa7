// Stand-in for the Plasmo Voice mod: present under its mod id, with its group panel on the overlay.
package su.plo.voice.platform.forge;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;

import net.minecraftforge.common.MinecraftForge;

import su.plo.voice.platform.forge.client.hud.GroupHud;

@Mod(modid = "plasmovoice", name = "Plasmo Voice", version = "standin", acceptableRemoteVersions = "*")
public class PlasmoVoiceMod {
    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // Only the client side registers anything, and that is the overlay.
        if (event.getSide().isClient()) MinecraftForge.EVENT_BUS.register(new GroupHud());
    }
}
