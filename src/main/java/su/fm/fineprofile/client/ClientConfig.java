package su.fm.fineprofile.client;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

/**
 * The settings of the profile windows, read from the client's config file.
 */
final class ClientConfig {

    private ClientConfig() {
    }

    /** Maximum width of the window, in GUI pixels. */
    static int maxWidth = 480;

    /** Maximum height of the window, in GUI pixels. */
    static int maxHeight = 300;

    /** Size of the face in the "Profile" tab, in GUI pixels. */
    static int faceSize = 32;

    /** FineHub tabs: whether each tab is registered. */
    static boolean profileTab = true;
    static boolean topsTab = true;

    /** FineHub tabs: shown title and icon ("modid:name[:meta]") and the
        place among the tabs. Icon/title/order may also be overridden by
        the server's finehub-server.cfg. */
    static int profileOrder = 5;
    static int topsOrder = 45;
    static String profileTitle = "Профиль";
    static String topsTitle = "Топы";
    static String profileIcon = "minecraft:skull:3";
    static String topsIcon = "minecraft:nether_star";

    /** Texture of the coin that stands before amounts. The default comes
        with MoneyViewer-FM; without it the word of the server is written. */
    static String coin = "moneyviewer:textures/icons/fanick.png";

    /**
     * Overwrites the static fields; windows read the defaults above until this runs.
     */
    static void load(File file) {
        Configuration cfg = new Configuration(file);
        cfg.load();

        String g = "general";
        cfg.setCategoryComment(g, "FineProfile, the windows \"Профиль\" and \"Топы\".");

        // getInt keeps values inside the given bounds, so maxWidth is always 300..1000 and layout
        // can rely on it.
        maxWidth = cfg.getInt("maxWidth", g, 480, 300, 1000,
                "Widest window, in GUI pixels.");
        // Height is kept within 200..1000; layout relies on the 200 floor.
        maxHeight = cfg.getInt("maxHeight", g, 300, 200, 1000,
                "Highest window, in GUI pixels.");
        // The face is kept between 16 and 64 GUI pixels.
        faceSize = cfg.getInt("faceSize", g, 32, 16, 64,
                "Size of the face in the profile, GUI pixels.");
        coin = cfg.getString("coin", g, "moneyviewer:textures/icons/fanick.png",
                "Picture of the coin before amounts (it comes with MoneyViewer-FM; without it the word of the server is written).");

        String h = "finehub";
        cfg.setCategoryComment(h, "The tabs in FineHub (F4). The server's finehub-server.cfg may override title, icon and order.");

        profileTab = cfg.getBoolean("profileTab", h, true,
                "Register the tab \"Профиль\".");
        // Tabs are placed by order; the comment lists the orders other tabs use, so 5 puts this
        // tab before all of them.
        profileOrder = cfg.getInt("profileOrder", h, 5, -1000, 1000,
                "Its place among the tabs (claims 10, kits 20, teleport 25, rewards 30, mail 35).");
        profileTitle = cfg.getString("profileTitle", h, "Профиль",
                "Its name.");
        profileIcon = cfg.getString("profileIcon", h, "minecraft:skull:3",
                "Its icon: modid:name[:meta].");

        topsTab = cfg.getBoolean("topsTab", h, true,
                "Register the tab \"Топы\".");
        topsOrder = cfg.getInt("topsOrder", h, 45, -1000, 1000,
                "Its place among the tabs (quests 40, notices 50, basket 90).");
        topsTitle = cfg.getString("topsTitle", h, "Топы",
                "Its name.");
        topsIcon = cfg.getString("topsIcon", h, "minecraft:nether_star",
                "Its icon: modid:name[:meta].");

        // Saving only on change writes the file on first run, or when entries are added, without
        // rewriting it every start.
        if (cfg.hasChanged()) {
            cfg.save();
        }
    }
}
