package su.fm.fineclaims.api;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import su.fm.fineclaims.client.ClientSide;
import su.fm.fineclaims.client.GuiClaims;
import su.fm.fineclaims.client.Net;

/**
 * Small surface for other client mods that want to open the in-game map
 * or tell whether the server is running FineClaims.
 *
 * <pre>{@code
 * import su.fm.fineclaims.api.FineClaimsApi;
 *
 * if (FineClaimsApi.isServerSupported())
 *     FineClaimsApi.openMap();
 * }</pre>
 */
public final class FineClaimsApi {

    /**
     * Default first tab (own claims).
     */
    public static final int TAB_CLAIMS = 0;
    /**
     * Own team tab.
     */
    public static final int TAB_TEAM = 1;
    /**
     * Staff tab.
     */
    public static final int TAB_STAFF = 2;

    private FineClaimsApi() {}

    /**
     * Open the information map with the claims tab.
     */
    public static void openMap() {
        openMap(TAB_CLAIMS);
    }

    /**
     * Open the information map with a specific tab, if a player is present.
     */
    public static void openMap(int tab) {
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_152344_a(() -> {
            if (mc.field_71439_g == null) return;
            mc.func_147108_a(new GuiClaims(null, tab));
        });
    }

    /**
     * Build a screen to display the map, attached to a custom parent GUI.
     */
    public static GuiScreen createScreen(GuiScreen parent, int tab) {
        // Unlike openMap, this checks for no player and shows nothing; the caller displays the
        // screen.
        return new GuiClaims(parent, tab);
    }

    /**
     * True once the server has sent data or team information.
     */
    public static boolean isServerSupported() {
        // Both stay zero until something has arrived from the server, so before that this reads
        // false.
        return Net.data.receivedAt != 0L || Net.team.receivedAt != 0L;
    }

    /**
     * Display name of the FineClaims key binding.
     */
    public static String keyName() {
        return ClientSide.keyName();
    }
}
