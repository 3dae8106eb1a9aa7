package su.fm.fineclaims.client;

import cpw.mods.fml.common.FMLLog;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Plasmo Voice's group panel, hidden while the player is in the voice group of his team.
 *
 * <p>The panel is drawn by an event subscriber that is not API, so it is taken off the event bus
 * and its overlay method is called from here, only when the panel is not to be hidden. When it
 * cannot be found or taken, the panel is left as it is.
 */
public final class PvGroupHud {
    private static final String CLASS = "su.plo.voice.platform.forge.client.hud.GroupHud";

    private static boolean tried;
    private static Object target;
    private static Method draw;

    /** True when the panel is in hand and was hidden this frame. */
    static boolean hidden;

    static boolean taken() { return target != null; }

    /** Runs once: looks for the panel's subscriber on the Forge event bus and takes it off. */
    static void takeOver() {
        if (tried) return;
        // Set before anything else, so a failed attempt is not repeated.
        tried = true;
        if (!Loader.isModLoaded("plasmovoice")) return;
        try {
            // Forge's EventBus keeps its subscribers in this non-public map, keyed by the
            // registered objects.
            Field f = EventBus.class.getDeclaredField("listeners");
            f.setAccessible(true);
            Map<?, ?> listeners = (Map<?, ?>) f.get(MinecraftForge.EVENT_BUS);
            Object found = null;
            // Matched by class name only. If several match, the last one seen is kept.
            for (Object k : listeners.keySet()) if (k != null && CLASS.equals(k.getClass().getName())) found = k;
            if (found == null) { FMLLog.info("[FineClaims] the group panel of Plasmo Voice is not on the event bus: left as it is"); return; }
            // Looked up before unregistering, so a missing method leaves the subscriber on the
            // bus.
            Method m = found.getClass().getMethod("onOverlay", RenderGameOverlayEvent.Post.class);
            MinecraftForge.EVENT_BUS.unregister(found);
            draw = m;
            target = found;
            FMLLog.info("[FineClaims] the group panel of Plasmo Voice is hidden while the player is in the voice group of his team");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            /** Reaching into another mod by name: any failure leaves its panel as it is. */
            FMLLog.info("[FineClaims] the group panel of Plasmo Voice left as it is: %s", e);
        }
    }

    /** Draws the taken panel, unless it is to be hidden. */
    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        Object t = target;
        if (t == null) return;
        // hidden is only updated while the panel is held.
        hidden = ClientConfig.hidePvHud && Voice.inTeamGroup();
        if (hidden) return;
        try {
            draw.invoke(t, event);
        } catch (ReflectiveOperationException | RuntimeException e) {
            /** Given back to the bus, so it does not fail here every frame. */
            target = null;
            FMLLog.warning("[FineClaims] drawing the group panel of Plasmo Voice failed, given back to it: %s", e);
            // target is cleared first, so this handler stops calling it once it is back on the
            // bus.
            MinecraftForge.EVENT_BUS.register(t);
        }
    }
}
