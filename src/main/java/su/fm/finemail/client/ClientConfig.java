package su.fm.finemail.client;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

/** The client settings of FineMail. */
final class ClientConfig {

    /** The widest window, GUI pixels. */
    static int maxWidth = 480;

    /** The highest window, GUI pixels. */
    static int maxHeight = 300;

    /** Fades and the sliding letter. */
    static boolean animate = true;

    /** Whether deleting asks a second click. */
    static boolean confirm = true;

    /** Hide the chat lines of Essentials about mail when the server asks to. */
    static boolean hideEssentialsLines = true;

    /** Times with seconds. */
    static boolean showSeconds = false;

    /** Size of the faces in the list of letters, GUI pixels. */
    static int faceSize = 16;

    /** Register the tab of the window in FineHub. */
    static boolean hubTab = true;

    /** The place of the tab among the others. */
    static int hubOrder = 35;

    /** The name of the tab. */
    static String hubTitle = "Почта";

    /** Icon of the tab: {@code modid:name} or {@code modid:name:meta}. */
    static String hubIcon = "minecraft:writable_book";

    private ClientConfig() {}

    /** Reads the file and writes it back if defaults were added. */
    static void load(File file) {
        Configuration cfg = new Configuration(file);
        cfg.load();
        String g = Configuration.CATEGORY_GENERAL;
        cfg.setCategoryComment(g, "FineMail, the window \"Почта\": letters players leave each other.");
        // The value read stays within the bounds given: width 300 to 1000, height 200 to 1000,
        // faces 8 to 32.
        maxWidth = cfg.getInt("maxWidth", g, 480, 300, 1000,
                "Widest window, in GUI pixels.");
        maxHeight = cfg.getInt("maxHeight", g, 300, 200, 1000, "Highest window, in GUI pixels.");
        animate = cfg.getBoolean("animate", g, true, "Fades and the sliding letter.");
        confirm = cfg.getBoolean("confirm", g, true, "Deleting asks a second click.");
        faceSize = cfg.getInt("faceSize", g, 16, 8, 32,
                "Size of the faces in the list of letters, GUI pixels.");
        showSeconds = cfg.getBoolean("showSeconds", g, false,
                "Times with seconds.");
        hideEssentialsLines = cfg.getBoolean("hideEssentialsLines", g, true, "Hide the lines of Essentials "
                + "about mail in the chat (\"У Вас есть N новых писем!...\") when the server asks to:\n"
                + "the badge of the tab and the cards tell about letters instead.");
        // The keys here are tab, order, title and icon, not the field names; renaming a key makes
        // the file's saved value fall back to the default.
        String h = "finehub";
        cfg.setCategoryComment(h, "The tab of the window in FineHub (F4). The server's finehub-server.cfg may override title, icon and order.");
        hubTab = cfg.getBoolean("tab", h, true, "Register the tab.");
        hubOrder = cfg.getInt("order", h, 35, -1000, 1000,
                "Place among the tabs (claims 10, teleport 20, kits 25, rewards 30, quests 40).");
        hubTitle = cfg.getString("title", h, "Почта", "Name of the tab.");
        hubIcon = cfg.getString("icon", h, "minecraft:writable_book", "Icon: modid:name[:meta].");

        // Writes only when a key or comment was added, so an unchanged file is left alone.
        if (cfg.hasChanged()) {
            cfg.save();
        }
    }
}
