/*
 * Adds client-only wiring on top of the shared proxy: CartClient is registered for channel packets
 * and ticks, this proxy for key input, and the open key and an optional FineHub tab are set up
 * during init. serverMods records whether the server's mod list has finecart, which CartClient
 * checks before sending its hello. A press of the bound key with no screen open asks CartMenu to
 * open the cart on the next tick.
 */
package su.fm.finecart.client;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.InputEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;

import su.fm.finecart.CommonProxy;
import su.fm.finecart.FineCart;
import su.fm.finecart.server.CartServer;

public final class ClientProxy extends CommonProxy {

    /**
     * Starts unbound (KEY_NONE), so onKey ignores it until the player assigns a key.
     */
    static final KeyBinding OPEN = new KeyBinding(
            "key.finecart.open", Keyboard.KEY_NONE, "key.categories.finecart");

    @Override
    public void init(FMLInitializationEvent event) {
        // Runs the shared init, which calls CartServer.open(), before CartServer.channel() is used
        // below.
        super.init(event);
        /* Client-only packet, tick and key handlers. */
        CartServer.channel().register(CartClient.INSTANCE);
        FMLCommonHandler.instance().bus().register(CartClient.INSTANCE);
        FMLCommonHandler.instance().bus().register(this);
        ClientRegistry.registerKeyBinding(OPEN);
        registerHubTab();
    }

    @Override
    public void serverMods(Map<String, String> mods) {
        // Only the mod id key is checked; its version value is ignored.
        CartClient.serverHas = mods.containsKey("finecart");
    }

    @SubscribeEvent
    public void onKey(InputEvent.KeyInputEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71462_r == null && mc.field_71439_g != null
                && OPEN.func_151463_i() != Keyboard.KEY_NONE && OPEN.func_151468_f()) {
            CartMenu.open();
        }
    }

    /** Adds the basket tab to FineHub when it is installed. */
    private static void registerHubTab() {
        Map<String, Object> tab = new HashMap<>();
        tab.put("id", "basket");
        tab.put("title", "Корзина");
        tab.put("icon", "minecraft:chest_minecart");
        tab.put("order", 90);
        tab.put("tooltip", "Покупки с сайта и награды за голосование");
        tab.put("screen", (Supplier<GuiScreen>) () -> new GuiCart(null));
        tab.put("owns", GuiCart.class);
        tab.put("bounds", (Function<Object, int[]>) s ->
                s instanceof GuiCart ? ((GuiCart) s).bounds() : null);
        // Zero or -1 gives null, so the hub gets no count when nothing waits or no game is
        // running.
        tab.put("badge", (Supplier<Object>) () -> CartClient.badge > 0 ? CartClient.badge : null);
        tab.put("source", "FineCart");
        try {
            Object ok = Class.forName("su.fm.finehub.api.FineHubApi")
                    .getMethod("register", Map.class).invoke(null, tab);
            FineCart.LOG.info("FineCart: tab " + "basket" + " of FineHub "
                    + (Boolean.TRUE.equals(ok) ? "registered" : "refused"));
        } catch (ReflectiveOperationException | LinkageError e) {
            FineCart.LOG.info("FineCart: no FineHub, the window opens by /cart gui or its key");
        }
    }
}
