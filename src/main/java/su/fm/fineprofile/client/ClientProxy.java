/*
 * Wires up the mod's client side in the three loader phases. preInit loads the client config, and
 * init and postInit then read its fields. init hooks ProfileClient into the network channel and
 * the event bus, subscribes this proxy to key input, and registers two unbound keys and two client
 * commands. postInit offers the profile and tops tabs to FineHub, each gated by its config switch.
 * serverHasMod stores a flag that the tab visibility lambdas read each time they are evaluated.
 */
package su.fm.fineprofile.client;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.InputEvent;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraftforge.client.ClientCommandHandler;

import su.fm.finelib.FineDirs;
import su.fm.fineprofile.CommonProxy;
import su.fm.fineprofile.FineProfile;
import su.fm.fineprofile.net.Proto;
import su.fm.fineprofile.server.ProfileServer;

/** Client side of the mod. The windows are registered as FineHub tabs; FineHub isn't a
 *  hard dependency — it is found by reflection at startup, or there's no tab at all (the
 *  window is still openable by command and key). */
public final class ClientProxy extends CommonProxy {

    /** Неподвязанная клавиша открытия профиля — биндить в Настройках → Управление. */
    static final KeyBinding PROFILE = new KeyBinding(
            "key.fineprofile.profile", 0, "key.categories.fineprofile");
    /**
     * Key code 0 leaves the key unbound until the player assigns it, and onKey ignores any key
     * whose code is still 0.
     */
    static final KeyBinding TOPS = new KeyBinding(
            "key.fineprofile.tops", 0, "key.categories.fineprofile");

    @Override
    public void preInit(FMLPreInitializationEvent event) {
        super.preInit(event);
        // Loaded in preInit so that the ClientConfig fields read in postInit are already
        // populated.
        ClientConfig.load(new File(FineDirs.module("fineprofile"),
                "fineprofile-client.cfg"));
    }

    @Override
    public void init(FMLInitializationEvent event) {
        super.init(event);
        // ProfileClient is registered twice, on the packet channel here and on the FML bus on the
        // next line.
        ProfileServer.channel().register(ProfileClient.INSTANCE);
        FMLCommonHandler.instance().bus().register(ProfileClient.INSTANCE);
        // Subscribes this proxy so that onKey receives keyboard input events.
        FMLCommonHandler.instance().bus().register(this);                   // key press
        ClientRegistry.registerKeyBinding(PROFILE);
        ClientRegistry.registerKeyBinding(TOPS);
        // The boolean is OpenCommand's tops flag: false opens the profile window, and true (next
        // registration) opens the tops window.
        ClientCommandHandler.instance.func_71560_a(new OpenCommand(
                "profilemenu", Arrays.asList("профиль", "profil"), false));
        ClientCommandHandler.instance.func_71560_a(new OpenCommand(
                "topsmenu", Arrays.asList("топы", "topy"), true));
    }

    @Override
    public void postInit(FMLPostInitializationEvent event) {
        // The bounds function returns null for any screen that is not a GuiProfile, and the tab
        // stays hidden while serverHas is false.
        if (ClientConfig.profileTab) register("profile",
                ClientConfig.profileTitle, ClientConfig.profileIcon, ClientConfig.profileOrder,
                "Ранг и его срок, онлайн, деньги, команда, лимиты", // тултип вкладки
                () -> new GuiProfile(null), GuiProfile.class,
                scr -> scr instanceof GuiProfile ? ((GuiProfile) scr).bounds() : null,
                () -> ProfileClient.serverHas);
        // Example: with serverFlags at 0 the tab shows; with nonzero flags missing the F_TOPS bit
        // it is hidden even when serverHas is true.
        if (ClientConfig.topsTab) register("tops",
                ClientConfig.topsTitle, ClientConfig.topsIcon, ClientConfig.topsOrder,
                "Лучшие по фаникам и онлайну",
                () -> new GuiTops(null), GuiTops.class,
                scr -> scr instanceof GuiTops ? ((GuiTops) scr).bounds() : null,
                // видна, если сервер не прислал флагов или выставил бит F_TOPS
                () -> ProfileClient.serverHas && (ProfileClient.serverFlags == 0
                        || (ProfileClient.serverFlags & Proto.F_TOPS) != 0));
    }

    @Override
    public void serverHasMod(boolean has) {
        // The visibility suppliers read this field on each call rather than capturing it, so a
        // later change takes effect without registering again.
        ProfileClient.serverHas = has;
    }

    /** Вкладка через FineHubApi — рефлексией, чтобы отсутствие FineHub было штатным
     *  случаем, а не NoClassDefFoundError на старте. */
    private static void register(String id, String title, String icon, int order, String tooltip,
            Supplier<GuiScreen> screen, Class<?> owns,
            Function<Object, int[]> bounds, BooleanSupplier visible) {
        // Every tab's settings travel as one string-keyed map, and navKeys is set to true for
        // every tab.
        Map<String, Object> tab = new HashMap<>();
        tab.put("id", id);
        tab.put("title", title);
        tab.put("icon", icon);
        tab.put("order", order);
        tab.put("tooltip", tooltip);
        tab.put("screen", screen);
        tab.put("owns", owns);
        tab.put("bounds", bounds);
        tab.put("visible", visible);
        tab.put("navKeys", true);
        try {
            // A missing FineHub makes this throw ClassNotFoundException, which the catch below
            // turns into a log line instead of a startup failure.
            Class<?> api = Class.forName("su.fm.finehub.api.FineHubApi");
            // Invoked statically with a null receiver; any result other than Boolean.TRUE,
            // including null, is logged as refused.
            Object ok = api.getMethod("register", Map.class).invoke(null, tab);
            FineProfile.LOG.info("FineProfile: tab " + id + " in FineHub "
                    + (Boolean.TRUE.equals(ok) ? "registered" : "refused"));
        } catch (ReflectiveOperationException | LinkageError e) {
            FineProfile.LOG.info("FineProfile: no FineHub, no tab " + id
                    + " (the window opens by its command or key)");
        }
    }

    /** Открытие горячей клавишей — только в игре, только пока не открыт другой GUI. */
    @SubscribeEvent
    public void onKey(InputEvent.KeyInputEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71462_r != null || mc.field_71439_g == null) return;
        // Checking the key code first skips unbound keys, and the else-if means a single event
        // opens at most one window, with profile taking precedence.
        if (PROFILE.func_151463_i() != 0 && PROFILE.func_151468_f()) {
            Menu.openProfile(null);
        } else if (TOPS.func_151463_i() != 0 && TOPS.func_151468_f()) {
            Menu.openTops(null);
        }
    }

    /** Клиентская команда, открывающая окно профиля или топов. */
    private static final class OpenCommand extends CommandBase {

        private final String name;
        private final List<String> aliases;
        /**
         * Chooses which window func_71515_b opens.
         */
        private final boolean tops;

        OpenCommand(String name, List<String> aliases, boolean tops) {
            this.name = name;
            this.aliases = aliases;
            this.tops = tops;
        }

        @Override
        public String func_71517_b() {
            return name;
        }

        @Override
        public List<String> func_71514_a() {
            return aliases;
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return "/" + name;
        }

        @Override
        public boolean func_71519_b(ICommandSender sender) {
            // Any sender may run the command.
            return true;
        }

        @Override
        public int func_82362_a() {
            // Required permission level is 0.
            return 0;
        }

        @Override
        public void func_71515_b(ICommandSender sender, String[] args) {
            // Arguments are ignored, and both windows are opened with a null argument.
            if (tops) Menu.openTops(null);
            else Menu.openProfile(null);
        }
    }
}
