package su.fm.finemail.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/**
 * Entry point for everything outside the mail package: opening the box and a
 * getter with the unread count. The request is only recorded here, the next
 * tick does the actual opening.
 *
 * <pre>
 * MailMenu.open();                  // open the box
 * MailMenu.open(parentGui);         // open the box, "back" returns to parentGui
 * int unread = MailMenu.unread();   // badge at the settings item
 * </pre>
 */
public final class MailMenu {

    /**
     * Written by open/openAt and read by tick; volatile so the tick sees the request fields.
     */
    private static volatile boolean pending;
    private static volatile GuiScreen pendingParent;
    private static volatile int pendingLetter = -1;

    private MailMenu() {
    }

    /** Open the box without a parent screen. */
    public static void open() {
        open(null);
    }

    /** Same, but "esc" and "back" will return to {@code parent}. */
    public static void open(GuiScreen parent) {
        pendingParent = parent;
        pendingLetter = -1;
        // Set last so that a tick that sees pending also sees the parent and letter stored just
        // before.
        pending = true;
    }

    /** Open the box at this letter. */
    static void openAt(int letter) {
        pendingParent = null;
        pendingLetter = letter;
        pending = true;
    }

    /** Unread letters, for the menu badge. */
    public static int unread() {
        return MailClient.unread;
    }

    /** The box is open right now. */
    public static boolean isOpen() {
        return Minecraft.func_71410_x().field_71462_r instanceof GuiMail;
    }

    // ----------------------------------------------------------------------------

    /** Called by the client tick: performs a pending open request. */
    static void tick() {
        if (!pending) {
            return;
        }
        // A request opens at most once; the fields go back to the no-parent, no-letter defaults.
        pending = false;
        GuiScreen parent = pendingParent;
        int letter = pendingLetter;
        pendingParent = null;
        pendingLetter = -1;
        Minecraft mc = Minecraft.func_71410_x();
        // With no player the request is dropped, not kept for a later tick.
        if (mc.field_71439_g == null) {
            return;
        }
        // An open box is never replaced, so it keeps its parent; a plain open() does nothing here.
        if (mc.field_71462_r instanceof GuiMail) {
            if (letter >= 0) { // the box is already open: just show the letter in it
                ((GuiMail) mc.field_71462_r).showLetter(letter);
            }
            return;
        }
        // The letter is chosen before the screen is set, so it shows up already on that letter.
        GuiMail gui = new GuiMail(parent);
        if (letter >= 0) {
            gui.showLetter(letter);
        }
        mc.func_147108_a(gui);
    }
}
