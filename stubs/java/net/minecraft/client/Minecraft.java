// Stand-in for Minecraft's Minecraft (the client): its state, screens, and the client tick and frame that
// the host runs; no window, no world rendering.
package net.minecraft.client;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.InputEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.Session;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import standin.Frame;

public class Minecraft {
    private static Minecraft instance;
    public GuiScreen field_71462_r;
    public EntityClientPlayerMP field_71439_g;
    public WorldClient field_71441_e;
    public EntityLivingBase field_71451_h;
    public FontRenderer field_71466_p = new FontRenderer();
    public int field_71443_c = 854, field_71440_d = 480;
    public GameSettings field_71474_y;
    public GuiIngame field_71456_v;
    public boolean field_71415_G;
    /** Whether the shown screen pauses the game, as the game loop works it out each time round. */
    public boolean field_71445_n;
    public final File field_71412_D;
    private final TextureManager textures = new TextureManager();
    private final SoundHandler sounds = new SoundHandler();
    private final IResourceManager resources = new IResourceManager();
    private final Session session;
    private final List<Runnable> scheduled = new ArrayList<Runnable>();
    /** Host: the connection to the server while logged in. */
    public NetHandlerPlayClient net;

    public Minecraft(File gameDir, String playerName) {
        instance = this;
        field_71412_D = gameDir;
        field_71474_y = new GameSettings(gameDir);
        field_71456_v = new GuiIngame(this);
        session = new Session(playerName);
    }

    public static Minecraft func_71410_x() { return instance; }

    /** The game's timer in ms: a monotonic clock whose zero lies well in the past, as LWJGL's is. */
    public static long func_71386_F() { return System.nanoTime() / 1000000L; }

    /**
     * Always queues the task until the next func_71407_l, even when called on the game thread,
     * where Minecraft runs it at once; it also returns nothing, where Minecraft returns a
     * ListenableFuture.
     */
    public void func_152344_a(Runnable task) {
        synchronized (scheduled) {
            scheduled.add(task);
        }
    }

    public TextureManager func_110434_K() { return textures; }

    public SoundHandler func_147118_V() { return sounds; }

    public IResourceManager func_110442_L() { return resources; }

    public Session func_110432_I() { return session; }

    public NetHandlerPlayClient func_147114_u() { return net; }

    /**
     * Both this and func_71387_A below are fixed at false, where Minecraft reports on its
     * integrated server.
     */
    public boolean func_71356_B() { return false; }

    public boolean func_71387_A() { return false; }

    public boolean func_147113_T() { return field_71445_n; }

    /**
     * Unlike Minecraft, a null screen with a dead player closes the screen instead of opening
     * GuiGameOver, opening GuiMainMenu keeps the chat, and focus is set by the flag alone, with no
     * mouse grab.
     */
    public void func_147108_a(GuiScreen screen) {
        if (screen == null && field_71441_e == null) screen = new GuiMainMenu();
        GuiOpenEvent event = new GuiOpenEvent(screen);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        screen = event.gui;
        GuiScreen old = field_71462_r;
        if (old != null && screen != old) old.func_146281_b();
        field_71462_r = screen;
        if (screen != null) {
            field_71415_G = false;
            ScaledResolution r = new ScaledResolution(this, field_71443_c, field_71440_d);
            screen.func_146280_a(this, r.func_78326_a(), r.func_78328_b());
        } else {
            field_71415_G = true;
        }
    }

    public void func_71381_h() {
        if (field_71415_G) return;
        field_71415_G = true;
        func_147108_a(null);
    }

    public void func_71385_j() {
        if (field_71462_r == null) func_147108_a(new GuiIngameMenu());
    }

    /**
     * The world argument is ignored and every call asks the host to disconnect, where Minecraft
     * loads the given world or, with null, unloads the current one.
     */
    public void func_71403_a(WorldClient world) {
        standin.Host.current.disconnect();
    }

    /** One client tick, as the game runs it: the screen's input, else the world's input loops, then the ticks. */
    public void func_71407_l() {
        List<Runnable> tasks;
        synchronized (scheduled) {
            tasks = new ArrayList<Runnable>(scheduled);
            scheduled.clear();
        }
        for (Runnable r : tasks) r.run();
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (field_71462_r != null) {
            field_71462_r.func_146269_k();
            if (field_71462_r != null) field_71462_r.func_73876_c();
        }
        if (field_71462_r == null || field_71462_r.field_146291_p) {
            while (Mouse.next()) {
                int b = Mouse.getEventButton();
                if (b < 0) continue;
                if (Mouse.getEventButtonState()) KeyBinding.func_74507_a(b - 100);
                FMLCommonHandler.instance().bus().post(new InputEvent.MouseInputEvent());
            }
            while (Keyboard.next()) {
                int key = Keyboard.getEventKey();
                boolean down = Keyboard.getEventKeyState();
                if (down) KeyBinding.func_74507_a(key);
                if (down && field_71462_r != null) field_71462_r.func_146282_l();
                else if (down && key == Keyboard.KEY_ESCAPE) func_71385_j();
                FMLCommonHandler.instance().bus().post(new InputEvent.KeyInputEvent());
            }
            while (field_71474_y.field_151445_Q.func_151468_f())
                if (field_71439_g != null && field_71462_r == null) func_147108_a(new GuiInventory(field_71439_g));
            while (field_71474_y.field_74310_D.func_151468_f())
                if (field_71439_g != null && field_71462_r == null) func_147108_a(new GuiChat());
        }
        // the world's entity update: the player lives one tick more
        if (field_71439_g != null) field_71439_g.field_70173_aa++;
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        func_71411_J();
    }

    /**
     * Host: the game loop's pause check after the ticks: whether the shown screen pauses the game. The
     * game asks it only in single player; the host has no world of its own to stop, so it asks every time
     * and only records the answer.
     */
    public void func_71411_J() {
        field_71445_n = field_71462_r != null && field_71462_r.func_73868_f();
    }

    /** Host: draws one frame: the overlay, then the screen, recording the text of each. */
    public void render() {
        ScaledResolution r = new ScaledResolution(this, field_71443_c, field_71440_d);
        int w = r.func_78326_a(), h = r.func_78328_b();
        int mx = Mouse.getX() * w / field_71443_c, my = h - Mouse.getY() * h / field_71440_d - 1;
        GL11.reset();
        // The world's frame: nothing of it is recorded.
        if (field_71441_e != null) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderWorldLastEvent(1.0F));
        GL11.reset();
        Frame.hud = Frame.begin();
        if (field_71441_e != null && !field_71474_y.field_74319_N) field_71456_v.func_73830_a(1.0F, field_71462_r != null, mx, my);
        GL11.reset();
        Frame.screen = Frame.begin();
        if (field_71462_r != null) {
            GuiScreen s = field_71462_r;
            if (!MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.DrawScreenEvent.Pre(s, mx, my))) s.func_73863_a(mx, my, 1.0F);
            MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.DrawScreenEvent.Post(s, mx, my));
        }
        Frame.end();
    }
}
