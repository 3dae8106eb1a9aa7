/*
 * Forge mod entry point for Minecraft 1.7.10; at initialization it runs the client setup only when
 * the event reports the client side, so dedicated servers skip it.
 */
package su.fm.fineclaims;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;

import su.fm.fineclaims.client.ClientSide;

@Mod(
    modid = "fineclaims",
    version = Tags.VERSION,
    name = "FineClaims",
    acceptableRemoteVersions = "*",
    acceptedMinecraftVersions = "[1.7.10]")
public class FineClaimsMod {

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        if (event.getSide()
            .isClient()) {
            ClientSide.init();
        }
    }
}
