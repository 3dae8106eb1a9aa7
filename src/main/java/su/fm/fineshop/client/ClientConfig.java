/*
 * Reads fineshop-client.cfg through Forge's Configuration into static fields that hold their
 * defaults until load runs; ClientProxy.preInit calls load, and postInit then reads the finehub
 * values to build the tab.
 */
package su.fm.fineshop.client;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

/**
 * The client's own cfg: what the window looks like and where its tab sits.
 */
final class ClientConfig {

    /**
     * These defaults match the ones given to the cfg, so the window and tab look the same before
     * load and after a fresh file.
     */
    static int maxWidth = 520;
    static int maxHeight = 310;
    static boolean confirm = true;

    static boolean hubTab = true;
    static int hubOrder = 80;
    static String hubTitle = "Магазин";
    static String hubIcon = "minecraft:emerald";

    private ClientConfig() {
    }

    static void load(File file) {
        Configuration cfg = new Configuration(file);
        cfg.load();

        final String g = "client";
        cfg.setCategoryComment(g, "FineShop on the client: the window \"Магазин\".");
        // Each getInt takes the default, then the lowest and highest allowed value, so the width
        // stays within 340 to 1000 GUI pixels.
        maxWidth = cfg.getInt("maxWidth", g, 520, 340, 1000,
                "Widest window, in GUI pixels.");
        maxHeight = cfg.getInt("maxHeight", g, 310, 200, 1000,
                "Highest window, in GUI pixels.");
        confirm = cfg.getBoolean("confirm", g, true,
                "Deleting (admin panel) asks a second click.");

        final String h = "finehub";
        cfg.setCategoryComment(h, "The tab of the window in FineHub (F4). "
                + "The server's finehub-server.cfg may override title, icon and order.");
        hubTab = cfg.getBoolean("tab", h, true,
                "Register the tab.");
        hubOrder = cfg.getInt("order", h, 80, -1000, 1000,
                "Place among the tabs (claims 10, kits 20, teleport 25, rewards 30, "
                        + "mail 35, quests 40, basket 90).");
        hubTitle = cfg.getString("title", h, "Магазин",
                "Name of the tab.");
        hubIcon = cfg.getString("icon", h, "minecraft:emerald",
                "Icon: modid:name[:meta].");

        // Writes the file back only when load added or changed an entry, as on a first run when
        // every default is new.
        if (cfg.hasChanged()) cfg.save();
    }
}
