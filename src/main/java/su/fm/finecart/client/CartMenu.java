package su.fm.finecart.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/**
 * Opens the cart screen. The request is only recorded here; the screen opens on the next
 * client tick.
 */
public final class CartMenu {

    /**
     * Volatile because open() may be called from another thread while tick() reads these on the
     * client tick.
     */
    private static volatile boolean pending;
    private static volatile GuiScreen pendingParent;

    private CartMenu() {
    }

    /** Opens the window with no screen to go back to. */
    public static void open() {
        open(null);
    }

    /**
     * Opens the window on the next client tick, with {@code parent} as the screen to go back to.
     */
    public static void open(GuiScreen parent) {
        // The parent is written before pending, so a tick that sees pending as true also sees this
        // parent.
        pendingParent = parent;
        pending = true;
    }

    /** Whether our screen is open right now. */
    public static boolean isOpen() {
        return Minecraft.func_71410_x().field_71462_r instanceof GuiCart;
    }

    /** The number of waiting groups, or -1 when not in a game — for the hub badge. */
    public static int count() {
        return CartClient.badge;
    }

    static void tick() {
        if (!pending) {
            return;
        }
        // The request is consumed even if no player is present. In that case it is dropped, not
        // kept for later.
        pending = false;
        GuiScreen parent = pendingParent;
        pendingParent = null;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.func_147108_a(new GuiCart(parent));
        }
    }
}
