package su.fm.finecosmetics.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import su.fm.finecosmetics.FineCosmetics;
import su.fm.finehub.api.FineHubApi;

/** Opening of the cosmetics window, through FineHub when it is available. */
public final class CosmeticsMenu {

    /** Screen to open on the next tick. */
    private static GuiScreen openNext;

    /** Try FineHub first when opening. */
    private static boolean fromInventory;

    private CosmeticsMenu() { }

    /** The cosmetics screen, or <code>null</code> when Personalization is unavailable. */
    public static GuiScreen screen() {
        // Null when Personalization is not loaded or cannot be used.
        return FineCosmetics.persLoaded() && PersClient.usable()
                ? new GuiCosmetics(null) : null;
    }

    /** Server option of the personalization module; <code>null</code> when FineHub is missing. */
    private static String option(String key) {
        try {
            return FineHubApi.serverOption("personalization", key);
        } catch (LinkageError e) {
            return null;
        }
    }

    /** Whether the inventory button is shown. */
    static boolean inventoryButton() {
        // Only an explicit "false" hides the button. An unset option or a missing FineHub keeps it
        // shown.
        return !"false".equalsIgnoreCase(option("inventoryButton"));
    }

    /** Whether the legacy Personalization window may be opened ({@link #openLegacy}). */
    static boolean legacyAllowed() {
        return !"false".equalsIgnoreCase(option("legacyWindow"));
    }

    /** Queues the window opened from the inventory. */
    static void openFromInventory(GuiScreen inventory) {
        // Only queued. tick() opens it on the next client tick.
        openNext = new GuiCosmetics(inventory);
        fromInventory = true;
    }

    /** Queues the window on the admin tab. */
    public static void openAdmin() {
        // The flag is set before the window opens, so the new window starts on the admin tab.
        GuiCosmetics.adminNext = true;
        openNext = new GuiCosmetics(null);
        fromInventory = true;
    }

    /** Opens the legacy Personalization window; true when it is actually shown. */
    static boolean openLegacy() {
        if (!legacyAllowed()) return false;
        GuiScreen g = PersClient.legacyWindow();
        if (g == null) return false;
        Minecraft.func_71410_x().func_147108_a(g);
        // The screen set may be replaced, so success means it is actually the current screen now.
        return Minecraft.func_71410_x().field_71462_r == g;
    }

    /** Called every client tick; opens the queued screen. */
    static void tick() {
        if (openNext == null) return;
        GuiScreen g = openNext;
        boolean hubFirst = fromInventory;
        // The queue is cleared before opening, so a request is used at most once. Without a
        // player, it is dropped.
        openNext = null;
        fromInventory = false;
        if (Minecraft.func_71410_x().field_71439_g == null) return;
        // FineHub first; our own window when it does not open
        boolean hub = false;
        if (hubFirst) {
            try {
                // FineHub opens the window when it can. Our own screen is shown when it does not
                // open or FineHub is absent.
                hub = FineHubApi.open("personalization");
            } catch (LinkageError e) {
                hub = false;
            }
        }
        if (!hub) Minecraft.func_71410_x().func_147108_a(g);
    }
}
