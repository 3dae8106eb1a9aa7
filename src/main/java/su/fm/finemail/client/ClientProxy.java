package su.fm.finemail.client;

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
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.input.Keyboard;

import su.fm.finelib.FineDirs;
import su.fm.finemail.CommonProxy;
import su.fm.finemail.FineMail;
import su.fm.finemail.server.MailServer;

/**
 * Client: the window {@link GuiMail}, the menu {@link MailMenu} (the key and the command {@code /mailmenu}
 * with its aliases) and the client part of the protocol in {@link MailClient}.
 */
public final class ClientProxy extends CommonProxy {

    /**
     * Key code 0 is Keyboard.KEY_NONE, so the key starts unbound and onKey ignores it until the
     * player binds it.
     */
    static final KeyBinding OPEN = new KeyBinding("key.finemail.open", 0, "key.categories.finemail");

    @Override
    public void preInit(FMLPreInitializationEvent event) {
        super.preInit(event);
        // Settings and the saved hidden chat lines live in the module's folder.
        File dir = FineDirs.module("finemail");
        // The config is loaded here in preInit, so postInit can read hubTab and the other tab
        // settings.
        ClientConfig.load(new File(dir, "finemail.cfg"));
        // This also sets the file saveHidden writes to; before it, saving does nothing.
        MailClient.loadHidden(dir);
    }

    @Override
    public void init(FMLInitializationEvent event) {
        super.init(event);
        // The channel exists because super.init opened MailServer first.
        MailServer.channel().register(MailClient.INSTANCE);
        // MailClient sits on both buses: ticks and network events come on the FML bus, chat on the
        // Forge bus.
        FMLCommonHandler.instance().bus().register(MailClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(MailClient.INSTANCE);
        FMLCommonHandler.instance().bus().register(this);
        ClientRegistry.registerKeyBinding(OPEN);
        ClientCommandHandler.instance.func_71560_a(new MenuCommand());
        // The bench command exists only with the debug property set, see MailClient.DEBUG.
        if (MailClient.DEBUG != null) {
            // DEBUG is read once when MailClient loads, so setting the property later has no
            // effect.
            ClientCommandHandler.instance.func_71560_a(new BenchCommand());
        }
    }

    @Override
    public void postInit(FMLPostInitializationEvent event) {
        if (ClientConfig.hubTab) {
            registerHubTab();
        }
    }

    @Override
    public void serverHasMod(boolean has) {
        MailClient.serverHas = has;
    }

    /** Registers the FineMail tab in FineHub through reflection; without FineHub it only logs. */
    private static void registerHubTab() {
        Map<String, Object> tab = new HashMap<>();
        tab.put("id", "mail");
        tab.put("title", ClientConfig.hubTitle);
        tab.put("icon", ClientConfig.hubIcon);
        tab.put("order", ClientConfig.hubOrder);
        tab.put("tooltip", "Письма игрокам, даже не в сети");
        // Each call builds a fresh window with no preselected letter.
        tab.put("screen", (Supplier<GuiScreen>) (() -> new GuiMail(null)));
        tab.put("owns", GuiMail.class);
        // Returns null for any screen that is not a GuiMail.
        tab.put("bounds", (Function<Object, int[]>) s -> s instanceof GuiMail
                ? ((GuiMail) s).bounds() : null);
        // These read the live fields on each call, so the tab hides and its badge stays 0 until
        // the server has answered hello.
        tab.put("visible", (BooleanSupplier) () -> MailClient.serverHas);
        tab.put("badge", (IntSupplier) () -> MailClient.serverHas && MailClient.ready ? MailClient.unread : 0);
        tab.put("navKeys", true);
        try {
            // Any answer other than Boolean.TRUE, null included, is logged as refused.
            Object ok = Class.forName("su.fm.finehub.api.FineHubApi")
                    .getMethod("register", Map.class).invoke(null, tab);
            FineMail.LOG.info("FineMail: tab mail in FineHub " + (Boolean.TRUE.equals(ok) ? "registered" : "refused"));
        } catch (ReflectiveOperationException | LinkageError e) {
            FineMail.LOG.info("FineMail: no FineHub, no tab (the window opens by /mailmenu or its key)");
        }
    }

    @SubscribeEvent
    public void onKey(InputEvent.KeyInputEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only in the world with no screen open, and only when the key is bound.
        if (mc.field_71462_r == null && mc.field_71439_g != null
                && OPEN.func_151463_i() != Keyboard.KEY_NONE && OPEN.func_151468_f()) {
            MailMenu.open();
        }
    }

    /**
     * Debug command, see {@link MailClient#DEBUG}: sends a letter with a body of the given length straight
     * through {@link MailClient#sendLetter}.
     */
    private static final class BenchCommand extends CommandBase {

        @Override
        public String func_71517_b() {
            return "fmbench";
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return "/fmbench send <to> <length> [twice|pair]";
        }

        @Override
        public boolean func_71519_b(ICommandSender sender) {
            return true;
        }

        @Override
        public int func_82362_a() {
            return 0;
        }

        @Override
        public void func_71515_b(ICommandSender sender, String[] args) {
            // Malformed input is ignored without a message.
            if (args.length < 3 || !args[0].equals("send")) {
                return;
            }
            // The length must be an integer; a non-number throws here.
            int n = Integer.parseInt(args[2]);
            StringBuilder b = new StringBuilder();
            // Every 50th character is a space; n = 100 gives 49 x, a space, 49 x, a space.
            for (int i = 0; i < n; i++) b.append(i % 50 == 49 ? ' ' : 'x');
            // The low bit makes the nonce odd, so it is never 0, and nonce + 2 is another odd
            // value that differs from it.
            long nonce = new Random().nextLong() | 1;
            MailClient.sendLetter(nonce, args[1], "bench " + n, b.toString());
            // twice: the same letter again with the same nonce; pair: a second letter with another nonce a second later.
            if (args.length > 3 && args[3].equals("twice")) {
                MailClient.sendLetter(nonce, args[1], "bench " + n, b.toString());
            } else if (args.length > 3 && args[3].equals("pair")) {
                String to = args[1];
                String text = b.toString();
                // A daemon thread, so a pending second letter never keeps the JVM alive.
                Thread t = new Thread(() -> {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // If interrupted, the second letter is not sent.
                        return;
                    }
                    MailClient.sendLetter(nonce + 2, to, "bench " + n + " b", text);
                }, "FineMail bench");
                t.setDaemon(true);
                t.start();
            }
        }
    }

    /** Opens the mail menu by command, optionally at a given letter. */
    private static final class MenuCommand extends CommandBase {

        @Override
        public String func_71517_b() {
            return "mailmenu";
        }

        @Override
        public List<String> func_71514_a() {
            // Aliases, so the menu opens under either name as well.
            return Arrays.asList("почта", "pochta");
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return "/mailmenu";
        }

        @Override
        public boolean func_71519_b(ICommandSender sender) {
            return true;
        }

        @Override
        public int func_82362_a() {
            return 0;
        }

        @Override
        public void func_71515_b(ICommandSender sender, String[] args) {
            // /mailmenu N opens the window at letter N; anything not a number opens it plainly.
            int letter = -1;
            if (args.length > 0) {
                try {
                    // A negative number is raised to 0, so "/mailmenu -5" opens at letter 0 rather
                    // than plainly.
                    letter = Math.max(0, Integer.parseInt(args[0]));
                } catch (NumberFormatException ignored) {
                    letter = -1;
                }
            }
            if (letter >= 0) {
                MailMenu.openAt(letter);
            } else {
                MailMenu.open();
            }
        }
    }
}
