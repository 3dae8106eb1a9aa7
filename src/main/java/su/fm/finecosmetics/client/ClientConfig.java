package su.fm.finecosmetics.client;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

/** Клиентская конфигурация модуля — настройки окна «Кастомизация». */
final class ClientConfig {

    /** Наибольшие ширина и высота окна, в GUI-пикселях. */
    static int maxWidth = 600;
    /**
     * Match the defaults given to cfg.getInt below, so the values hold before load.
     */
    static int maxHeight = 360;

    /** Игрок медленно поворачивается сам, пока окно открыто. */
    static boolean autoRotate = false;

    /** Раздел поворачивает игрока к себе (Спина — со спины) и наводит на себя зум. */
    static boolean focusSection = true;

    private ClientConfig() {
    }

    static void load(File file) {
        Configuration cfg = new Configuration(file);
        cfg.load();
        String g = "client";
        cfg.setCategoryComment(g,
                "FineCosmetics on the client: the window «Кастомизация» (tab of FineHub, the "
                        + "button of Personalization in the inventory).");
        // Forge clamps stored values to the range given, here 360..1200 and 220..1000.
        maxWidth = cfg.getInt("maxWidth", g, 600, 360, 1200, "Widest window, in GUI pixels.");
        maxHeight = cfg.getInt("maxHeight", g, 360, 220, 1000, "Highest window, in GUI pixels.");
        autoRotate = cfg.getBoolean("autoRotate", g, false,
                "The player turns slowly by himself when the window opens.");
        focusSection = cfg.getBoolean("focusSection", g, true,
                "A section turns the player to it (Спина: from the back) and the zoom aims at it.");
        // Saves only when keys or comments were added, so the file is not rewritten on every
        // launch.
        if(cfg.hasChanged()) {
            cfg.save();
        }
    }
}
