// Stand-in for the JourneyMap mod: present under its mod id, with its key that opens the full map.
package journeymap.client;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.InputEvent;

import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;

@Mod(modid = "journeymap", name = "JourneyMap", version = "standin", acceptableRemoteVersions = "*")
public class JourneymapClient {
    static final KeyBinding MAP = new KeyBinding("key.journeymap.map_toggle", Keyboard.KEY_J, "key.journeymap.category");

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        if (!event.getSide().isClient()) return;
        ClientRegistry.registerKeyBinding(MAP);
        FMLCommonHandler.instance().bus().register(this);
    }

    @SubscribeEvent
    public void onKey(InputEvent.KeyInputEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (MAP.func_151468_f() && mc.field_71462_r == null && mc.field_71439_g != null) mc.func_147108_a(new Fullscreen());
    }
}
