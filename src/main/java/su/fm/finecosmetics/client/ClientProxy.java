/*
 * Adds client work to the common proxy's lifecycle. preInit loads the client config from the
 * module directory. init registers CosClient on the network channel and the FML bus. Only when
 * Personalization is loaded does it set active and register itself and Layers on the Forge bus, so
 * the three GUI handlers below run only then. The handlers let the inventory button and the legacy
 * window of Personalization open GuiCosmetics instead, or remove that button. postInit logs
 * whether the window is usable.
 */
package su.fm.finecosmetics.client;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.io.File;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import su.fm.finecosmetics.CommonProxy;
import su.fm.finecosmetics.FineCosmetics;
import su.fm.finecosmetics.server.CosServer;
import su.fm.finelib.FineDirs;

/** Клиентский загрузчик модуля поверх {@link CommonProxy}: клиентский конфиг, приём
 *  пакетов сервера и, при загруженном Personalization, перехват её кнопки и окна. */
public final class ClientProxy extends CommonProxy {

    /**
     * Set only in init when Personalization is loaded; postInit logs only in that case.
     */
    private boolean active;

    @Override
    public void preInit(FMLPreInitializationEvent event) {
        super.preInit(event);
        ClientConfig.load(new File(FineDirs.module("finecosmetics"), "finecosmetics-client.cfg"));
    }

    @Override
    public void init(FMLInitializationEvent event) {
        // super.init runs CosServer.open before the channel is fetched on the next line.
        super.init(event);
        // CosClient.INSTANCE receives packets on the module channel and also listens on the FML
        // bus.
        CosServer.channel().register(CosClient.INSTANCE);
        FMLCommonHandler.instance().bus().register(CosClient.INSTANCE);
        if(FineCosmetics.persLoaded()) {
            // Personalize не обязан быть на этом клиенте, без него модуль не нужен вовсе.
            active = true;
            MinecraftForge.EVENT_BUS.register(this);
            MinecraftForge.EVENT_BUS.register(Layers.INSTANCE);
        }
    }

    @Override
    public void postInit(FMLPostInitializationEvent event) {
        if(active) {
            FineCosmetics.LOG.info("FineCosmetics 1.1.0: the window «Кастомизация» for Personalization "
                    + (PersClient.usable() ? "ready (tab personalization of FineHub)"
                    : "NOT usable: " + PersClient.problem()));
        }
    }

    @Override
    public void serverHasMod(boolean serverHasMod) {
        // Stored for client code in CosClient that checks whether the server runs this module.
        CosClient.serverHas = serverHasMod;
    }

    /** Убирает кнопку Personalization из инвентаря, если кнопка там не разрешена. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onInitGui(GuiScreenEvent.InitGuiEvent.Post event) {
        // Post fires after the inventory has built its buttons. LOWEST priority puts this after
        // other handlers at that stage.
        if(!(event.gui instanceof GuiInventory)) {
            return;
        }
        if(CosmeticsMenu.inventoryButton()) {
            return;
        }
        // Removal goes through the iterator, so the button list can be changed while it is walked.
        Iterator<?> it = event.buttonList.iterator();
        while(it.hasNext()) {
            if(PersClient.isModButton(it.next())) {
                it.remove();
            }
        }
    }

    /** Нажатие кнопки Personalization в инвентаре открывает вместо её окна наше. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onButton(GuiScreenEvent.ActionPerformedEvent.Pre event) {
        GuiButton b = event.button;
        // When PersClient is not usable, the event is left alone and Personalization's own action
        // runs.
        if(event.gui instanceof GuiInventory && PersClient.isModButton(b) && PersClient.usable()) {
            // Cancelling stops the original action. Calling func_146113_a with the client sound
            // handler is then done here instead.
            event.setCanceled(true);
            b.func_146113_a(Minecraft.func_71410_x().func_147118_V());
            CosmeticsMenu.openFromInventory(event.gui);
        }
    }

    /** Старое окно Personalization заменяется нашим, если старое не разрешено. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onOpen(GuiOpenEvent event) {
        // Assigning event.gui changes which screen opens; GuiCosmetics is given a null argument
        // here.
        if(PersClient.isLegacy(event.gui) && !CosmeticsMenu.legacyAllowed() && PersClient.usable()) {
            event.gui = new GuiCosmetics(null);
        }
    }
}
