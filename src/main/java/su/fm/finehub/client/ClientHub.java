package su.fm.finehub.client;

import cpw.mods.fml.client.event.ConfigChangedEvent;
import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.io.File;

import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.input.Keyboard;

import su.fm.finehub.FineHub;

/** Клиентская точка входа хаба. */
public final class ClientHub {

    /** Клавиша открытия хаба, по умолчанию F4; меняется в Controls. */
    public static final KeyBinding KEY =
        new KeyBinding("key.finehub.open", Keyboard.KEY_F4, "key.categories.finehub");

    ClientHub() {
    }

    /** preInit: конфиг и каталог иконок. */
    public static void preInit(File hubDir) {
        // The config is loaded in preInit, before init registers any handler.
        Config.load(new File(hubDir, "finehub.cfg"));
        Icon.setClientDir(hubDir);
        if (SelfTest.ON)
            SelfTest.imc();
    }

    /** init: клавиша и подписки на события. */
    public static void init() {
        ClientRegistry.registerKeyBinding(KEY);
        MinecraftForge.EVENT_BUS.register(new Hub.ScreenEvents());
        MinecraftForge.EVENT_BUS.register(new Pages.Events());
        FMLCommonHandler.instance().bus().register(new Hub.GameEvents());
        // This instance is what receives FML config change events, which is why the constructor
        // exists.
        FMLCommonHandler.instance().bus().register(new ClientHub());
        HudHint hint = new HudHint();
        MinecraftForge.EVENT_BUS.register(hint);
        // The same HudHint instance is registered on both buses, so it receives events from both.
        FMLCommonHandler.instance().bus().register(hint);
    }

    /** Правка в GUI конфигов FML применяется и сохраняется прямо в игре. */
    @SubscribeEvent
    public void onConfigChanged(ConfigChangedEvent.OnConfigChangedEvent event) {
        if ("finehub".equals(event.modID)) {
            // The values are read back from the edited config and saved, and then the tabs are
            // refreshed.
            Config.read();
            Config.save();
            Tabs.changed();
            FineHub.LOG.info("FineHub: config saved in the game");
        }
    }

    /** postInit: встроенные вкладки, вкладка админа и запись списка вкладок в лог. */
    public static void postInit() {
        // The builtin tabs are added in postInit and before the admin tab. The list below then
        // shows every tab, for example "kits (x), basket (y)".
        Builtin.registerAll();
        AdminClient.registerTab();
        if (SelfTest.ON)
            SelfTest.api();
        StringBuilder s = new StringBuilder();
        for (Tab t : Tabs.all())
            s.append(s.length() == 0 ? "" : ", ").append(t.id).append(" (").append(t.source).append(')');
        FineHub.LOG.info("FineHub: tabs " + s);
    }

    static String keyName() {
        try {
            // If the name lookup throws, the default key name is shown instead.
            return GameSettings.func_74298_c(KEY.func_151463_i());
        } catch (RuntimeException e) {
            return "F4"; // имя клавиши не получено — показываем клавишу по умолчанию
        }
    }
}
