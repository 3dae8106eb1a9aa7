package su.fm.fineclaims.client;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.FMLLog;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.InputEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.input.Keyboard;

import su.fm.finelib.FineDirs;

/**
 * Клиентская сторона: окно земель, слои над JourneyMap и обвод земель в мире.
 */
public final class ClientSide {

    /**
     * Y by default; its code also goes to the server in the hello.
     */
    static final KeyBinding KEY = new KeyBinding("key.fineclaims.map", Keyboard.KEY_Y,
            "key.categories.fineclaims");

    /** Переключение панели команды: по умолчанию не назначена */
    static final KeyBinding KEY_HUD = new KeyBinding("key.fineclaims.partyhud", Keyboard.KEY_NONE,
            "key.categories.fineclaims");

    /** Через сколько тиков после подключения послать привет серверу, -1 - не надо */
    private static int helloIn = -1;

    /** Открыть окно земель на ближайшем тике (после команды из чата) */
    private static boolean openClaims;

    /** Путь для отладочных файлов (свойство fineclaims.debug) */
    private static final String DEBUG = System.getProperty("fineclaims.debug");
    /**
     * Grows only while fineclaims.debug is set, once per END tick. The other debug writes check
     * the same count on the same tick, so all debug files update together every 10 ticks.
     */
    private static int debugTicks;

    private ClientSide() {}

    public static void init() {
        ClientConfig.load(new File(FineDirs.module("fineclaims"), "fineclaims.cfg"));
        Net.open();
        ClientRegistry.registerKeyBinding(KEY);
        ClientRegistry.registerKeyBinding(KEY_HUD);
        FMLCommonHandler.instance().bus().register(new Events());
        MinecraftForge.EVENT_BUS.register(new EnterHud());
        MinecraftForge.EVENT_BUS.register(new WorldBorders());
        MinecraftForge.EVENT_BUS.register(new PartyHud());
        MinecraftForge.EVENT_BUS.register(new WorldHeads());
        MinecraftForge.EVENT_BUS.register(new PvGroupHud());
        if (Loader.isModLoaded("navigator")) {
            // Слой на карте грузится по имени; не вышло - без слоя, с
            // предупреждением в лог
            try {
                // Loaded by name so the Navigator-dependent classes load only when that mod is
                // present. Throwable is caught so a linkage error leaves the map layer off without
                // breaking init.
                Class.forName("su.fm.fineclaims.client.nav.NavLayer")
                        .getMethod("init").invoke(null);
                // Set only if init succeeded.
                navigator = true;
            } catch (Throwable t) {
                FMLLog.warning("[FineClaims] the layer of claims on the map (Navigator) is off: %s", t);
            }
        }
        // /claims, with the alias "приват", is allowed for everyone. The window opens on the end
        // of the tick, so the chat screen closing after the command does not replace it.
        ClientCommandHandler.instance.func_71560_a(new CommandBase() {
            public String func_71517_b() { return "claims"; }
            public String func_71518_a(ICommandSender s) { return "/claims"; }
            public List<String> func_71514_a() {
                return Collections.singletonList("приват");
            }
            public boolean func_71519_b(ICommandSender s) { return true; }
            public void func_71515_b(ICommandSender s, String[] args) {
                openClaims = true;
            }
        });
    }

    /** Имя клавиши окна земель для подсказок; кнопки мыши - словами */
    public static String keyName() {
        int code = KEY.func_151463_i();
        // Mouse buttons are stored as the button number minus 100: code -100 gives "мышь 1" and
        // -99 gives "мышь 2".
        if (code < 0) return "мышь " + (code + 101);
        String name = Keyboard.getKeyName(code);
        // Code 0 means no key and shows as "?".
        return name == null || code == 0 ? "?" : name;
    }

    /** То же для клавиши панели команды; неназначенная - словами */
    static String hudKeyName() {
        int code = KEY_HUD.func_151463_i();
        // Checked first because this key has no default.
        if (code == 0) return "не назначена";
        if (code < 0) return "мышь " + (code + 101);
        String name = Keyboard.getKeyName(code);
        return name == null ? "?" : name;
    }

    /** Включить или выключить головы команды на картах - мимо картовых классов */
    static void navMates(boolean on) {
        try {
            // Reflection keeps NavLayer unloaded; without Navigator this only logs a warning.
            Class.forName("su.fm.fineclaims.client.nav.NavLayer")
                    .getMethod("mates", boolean.class).invoke(null, on);
        } catch (Throwable t) {
            FMLLog.warning("[FineClaims] the layer of the party: %s", t);
        }
    }

    public static boolean navigator;

    public static final class Events {

        @SubscribeEvent
        public void onKey(InputEvent.KeyInputEvent event) {
            Minecraft mc = Minecraft.func_71410_x();
            // Only with no screen open and a player present. While borders are being looked at,
            // the key returns to the screen they were opened from.
            if (KEY.func_151468_f() && mc.field_71462_r == null && mc.field_71439_g != null) {
                mc.func_147108_a(WorldBorders.looking() ? WorldBorders.back() : new GuiClaims(null, 0));
            }
            if (KEY_HUD.func_151468_f() && mc.field_71462_r == null && mc.field_71439_g != null) {
                // The toggle is saved to the config at once.
                ClientConfig.setHud(!ClientConfig.hud);
                mc.field_71456_v.func_110326_a("Панель команды: "
                        + (ClientConfig.hud ? "показана" : "скрыта"), false);
            }
        }

        @SubscribeEvent
        public void onConnect(FMLNetworkEvent.ClientConnectedToServerEvent event) {
            // 40 ticks is about 2 seconds at 20 ticks per second.
            helloIn = 40;
            // Zeroed so data from the last server counts as not yet received.
            Net.data.receivedAt = 0;
            Net.team.receivedAt = 0;
            // Новое подключение: сбросить данные команды и участков, на главном потоке
            Minecraft.func_71410_x().func_152344_a(PartyData::reset);
            Minecraft.func_71410_x().func_152344_a(Area::reset);
        }

        @SubscribeEvent
        public void onTick(TickEvent.ClientTickEvent event) {
            // Отладка: раз в 10 тиков записать имя открытого экрана в файл
            if (event.phase == TickEvent.Phase.END && DEBUG != null && ++debugTicks % 10 == 0) {
                Object screen = Minecraft.func_71410_x().field_71462_r;
                try {
                    Files.write(new File(DEBUG + ".screen").toPath(),
                            (screen == null ? "none" : screen.getClass().getSimpleName())
                                    .getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {}
            }
            if (event.phase == TickEvent.Phase.END
                    && Minecraft.func_71410_x().field_71439_g != null) {
                if (openClaims) {
                    openClaims = false;
                    Minecraft.func_71410_x().func_147108_a(new GuiClaims(null, 0));
                }
                PvGroupHud.takeOver();
                WorldBorders.tick();
                Object screen = Minecraft.func_71410_x().field_71462_r;
                // True only while a JourneyMap screen whose class is in the
                // journeymap.client.ui.fullscreen package is open.
                Area.tick(screen != null
                        && screen.getClass().getName().startsWith("journeymap.client.ui.fullscreen"));
                if (DEBUG != null && debugTicks % 10 == 0) {
                    WorldBorders.debug(Minecraft.func_71410_x());
                    PartyHud.debug(DEBUG);
                    Area.debugBurst(DEBUG);
                }
            }
            // Привет серверу с именем клавиши - через 40 тиков после подключения
            if (event.phase == TickEvent.Phase.END && helloIn >= 0
                    && Minecraft.func_71410_x().field_71439_g != null) {
                // The countdown runs only while a player exists, and the hello goes out once per
                // connection.
                if (--helloIn == 0) {
                    Net.hello(keyName());
                    helloIn = -1;
                }
                return;
            }
        }
    }
}
