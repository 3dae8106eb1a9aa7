/*
 * Builds the server settings from a Forge Configuration file: announcement rotation, relaying of
 * /say-type commands as notifications, Yes/No requests and the icon folder. The constructor only
 * stores the file, and load() fills the package-private fields, which keep their initial values
 * until it runs. When the file did not exist before load(), migrate() first copies the old delay
 * and messages into the new configuration, so the reads that follow pick them up. load() also
 * drops undecodable announcements, points IconFiles at the icon folder and saves only if something
 * changed.
 */
package su.fm.finenotifications;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.config.Configuration;

import su.fm.finelib.FineDirs;

/**
 * Server config. On the first launch (no file yet) the
 * announcements of Notifications 1.0 (Notifications.cfg in the config folder) are taken over.
 */
public final class ServerConfig {

   /**
    * Path of this mod's configuration file; whether it exists decides if migration runs.
    */
   private final File file;

   /**
    * These initial values match the defaults passed to the getters in load() and apply only until
    * load() runs.
    */
   int delaySeconds = 60;
   boolean shuffle = true;
   List<String> announcements = new ArrayList<>();
   boolean relaySay = true;
   int relaySeconds = 30;
   String relayKind = "W";

   boolean requests = true;
   int requestSeconds = 60;
   int requestMaxSeconds = 600;
   int requestMaxQueued = 8;
   String requestTitle = "Запрос";
   String requestYes = "Да";
   String requestNo = "Нет";
   boolean requestLog = true;
   String iconDir = "finehub/icons";

   ServerConfig(File file) {
      this.file = file;
   }

   void load() {
      // Captured before the Configuration is built and loaded, so it reflects whether the file
      // existed before this call.
      boolean fresh = !file.exists();
      Configuration c = new Configuration(file);
      c.load();
      // Must run before the reads below, since they then return the migrated delay and messages
      // instead of the defaults.
      if (fresh) migrate(c);

      c.setCategoryComment("announcements",
            "Объявления по кругу всем, кто в игре. Строка: ТИП:СЕКУНДЫ:ТЕКСТ, тип W (объявление),"
                  + " I (инфо),\nB (сервер), S (бонусы), G (готово). Цвета через & или §, \\n — перенос строки,"
                  + " ссылки http(s) кликабельны.\nТекст может начинаться с title=Заголовок (или title=\"С пробелами\")"
                  + " и icon=mod:id:meta. /lpn reload перечитывает файл.");
      // getInt keeps the value within 5 to 86400 seconds.
      delaySeconds = c.getInt("delay", "announcements", 60, 5, 86400, "Секунд между объявлениями.");
      shuffle = c.getBoolean("shuffle", "announcements", true,
            "Случайный порядок (как в Notifications 1.0); иначе по списку.");
      // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to allow removeIf
      // on the next line.
      announcements = new ArrayList<>(Arrays.asList(c.getStringList(
            "messages", "announcements", new String[0], "Объявления.")));
      // Keeps only lines that Notice.decode accepts (non-null); rejected lines stay in the file
      // but are not rotated.
      announcements.removeIf(s -> Notice.decode(s) == null);

      relaySay = c.getBoolean("relaySay", "relay", true,
            "Текст /say, /broadcast и /bc — ещё и уведомлением (у кого есть право на команду).");
      relaySeconds = c.getInt("relaySeconds", "relay", 30, 1, 600,
            "Сколько секунд держится уведомление /say.");
      relayKind = c.getString("relayKind", "relay", "W",
            "Тип уведомления /say: W (объявление), I, B, S или G.");

      c.setCategoryComment("requests",
            "Запросы (1.2): карточка с ответом Да/Нет клавишами (Y/N у игрока)"
                  + " для других модов и /lpn ask.\n"
                  + "Карточку видят только игроки с FineNotifications 1.2+ на клиенте;"
                  + " ответ проверяет сервер (чей запрос, не истёк ли).");
      requests = c.getBoolean("enabled", "requests", true, "Запросы включены.");
      requestSeconds = c.getInt("defaultSeconds", "requests", 60, 5, 3600,
            "Сколько ждёт запрос, если время не задано.");
      requestMaxSeconds = c.getInt("maxSeconds", "requests", 600, 5, 3600,
            "Дольше запрос не ждёт.");
      requestMaxQueued = c.getInt("maxQueued", "requests", 8, 1, 64,
            "Сколько запросов одного игрока может ждать сразу (очередь карточек).");
      requestTitle = c.getString("title", "requests", "Запрос", "Заголовок карточки по умолчанию.");
      requestYes = c.getString("yes", "requests", "Да", "Подпись ответа «да» по умолчанию (клавиша дописывается у игрока).");
      requestNo = c.getString("no", "requests", "Нет", "Подпись ответа «нет» по умолчанию.");
      requestLog = c.getBoolean("log", "requests", true,
            "В лог сервера: запрос кому, ответ, истёк, отказ сервера (чужой или истёкший id).");

      c.setCategoryComment("icons",
            "Иконки-файлы (1.3): icon=file:имя.png в /lpn, в объявлениях и запросах - PNG до"
                  + " 30 КБ и до 256x256 из этой папки.\n"
                  + "Можно несколько через |: icon=file:starter_kit.png|minecraft:chest - игрок"
                  + " с FineNotifications 1.3+ видит картинку,\nсо старым клиентом - предмет"
                  + " (или значок типа, если предмета нет). Файл уходит игроку"
                  + " один раз (снова - если изменился).");
      // Trimmed so that a blank value reaches the empty check on the next line.
      iconDir = c.getString("folder", "icons", "finehub/icons",
            "Папка иконок от папки config (та же, что у вкладок FineHub и наборов FineKits).")
            .trim();
      // The path is resolved against FineDirs.config(); an empty setting falls back to
      // finehub/icons.
      IconFiles.folder(new File(FineDirs.config(), iconDir.isEmpty() ? "finehub/icons" : iconDir));

      // Writes only when Forge flags a change, such as newly added defaults or values written by
      // migrate().
      if (c.hasChanged()) c.save();
   }

   /** The announcements of Notifications 1.0 (Notifications.cfg in the config folder). */
   private void migrate(Configuration c) {
      File old = new File(FineDirs.config(), "Notifications.cfg");
      // Without the old file the new configuration keeps its defaults.
      if (!old.isFile()) return;
      try {
         Configuration o = new Configuration(old);
         o.load();
         int delay = o.get("general", "delay", 60).getInt();
         String[] messages = o.get("messages", "messages", new String[0]).getStringList();
         // Raises the old delay to at least 5, the lower bound of the delay setting; an old delay
         // of 2 becomes 5.
         c.get("announcements", "delay", 60).set(Math.max(5, delay));
         c.get("announcements", "messages", new String[0]).set(messages);
         FineNotifications.LOG.info("Took the announcements of Notifications 1.0: "
               + messages.length + ", every " + delay + " s");
      } catch (RuntimeException e) {
         FineNotifications.LOG.warn("Could not read " + old + ": " + e);
      }
   }
}
