/*
 * Keeps the client settings in static fields and fills them from a Forge Configuration file. Each
 * field starts with the same value that load passes as its default, so the values match whether
 * load has not run yet or the file was just created. load reads the file, adds any absent key with
 * its default and comment, and writes the file back only when something was added.
 */
package su.fm.fineteleport.client;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

/** Конфиг клиента: {@code fineteleport.cfg} в папке модуля. */
final class ClientConfig {

  // общее
  static boolean closeOnTeleport = true;
  static boolean confirm = true;
  /**
   * Set by load from the section key, whose file comment lists warps, homes, players or last.
   */
  static String section = "last";
  static String sort = "name";
  static boolean animate = true;
  // вкладка FineHub
  static boolean hubTab = true;
  static int hubOrder = 25;
  static String hubTitle = "Телепорт";
  static String hubIcon = "minecraft:ender_pearl";
  // размер окна
  static int maxWidth = 440;
  static int maxHeight = 290;

  /**
   * Static holder; never instantiated.
   */
  private ClientConfig() {}

  /** Читает конфиг; сохраняет, если что-то добавилось. */
  static void load(File file) {
    Configuration cfg = new Configuration(file);
    // Keys absent from the file take the default given to each getter below and are added to the
    // file.
    cfg.load();
    String general = "general";
    cfg.setCategoryComment(
        general,
        "FineTeleport, the window \"\u0422\u0435\u043b\u0435\u043f\u043e\u0440\u0442\":"
            + " warps (MyWarp) and homes (MyHome) of the server.");
    closeOnTeleport =
        cfg.getBoolean(
            "closeOnTeleport",
            general,
            true,
            "Close the window after a teleport.");
    confirm =
        cfg.getBoolean(
            "confirm",
            general,
            true,
            "Delete, move, give and the like ask a second click.");
    section =
        cfg.getString(
            "section",
            general,
            "last",
            "Section shown when the window opens: warps,"
                + " homes, players or last.",
            new String[] {"warps", "homes", "players", "last"});
    sort =
        cfg.getString(
            "sort",
            general,
            "name",
            "Order of the list at the start: name, popular, near.",
            new String[] {"name", "popular", "near"});
    animate = cfg.getBoolean("animate", general, true, "Sliding columns and fades.");
    // getInt clamps the stored value into the given range, so a maxWidth of 2000 becomes 1000 and
    // 100 becomes 300; text that is not an integer gives the default.
    maxWidth =
        cfg.getInt(
            "maxWidth", general, 440, 300, 1000, "Widest window, in GUI pixels.");
    maxHeight =
        cfg.getInt(
            "maxHeight",
            general,
            290,
            200,
            1000,
            "Highest window, in GUI pixels.");

    String finehub = "finehub";
    cfg.setCategoryComment(
        finehub,
        "The tab of the window in FineHub (F4). The server's"
            + " finehub-server.cfg may override title, icon and order.");
    hubTab = cfg.getBoolean("tab", finehub, true, "Register the tab.");
    // The same clamping applies here: an order outside -1000..1000 is cut to the nearest bound.
    hubOrder =
        cfg.getInt(
            "order",
            finehub,
            25,
            -1000,
            1000,
            "Place among the tabs (kits 10, claims 20, rewards 30, quests 40).");
    hubTitle = cfg.getString("title", finehub, "Телепорт", "Name of the tab.");
    hubIcon =
        cfg.getString(
            "icon", finehub, "minecraft:ender_pearl", "Icon: modid:name[:meta].");

    // hasChanged is true after a missing key or comment was added, so a file that is already
    // complete is not rewritten on each start.
    if (cfg.hasChanged()) cfg.save();
  }
}
