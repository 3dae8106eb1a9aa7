package su.fm.finekits.server;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/**
 * Поиск команды NBTKits, проверка FineNotifications и запуск команд из консоли сервера.
 */
final class Commands {

    private Commands() {}

    /**
     * Имя, под которым команда NBTKits сейчас зарегистрирована: "kit", "nbtkits:kit" или null.
     */
    static String kitCommand() {
        // Maps registered command names to commands. Plain "kit" is tried first; if another mod
        // owns it, the namespaced "nbtkits:kit" is tried next.
        Map<?, ?> known = MinecraftServer.func_71276_C().func_71187_D().func_71555_a();
        if (isNbtKits(known.get("kit"))) return "kit";
        if (isNbtKits(known.get("nbtkits:kit"))) return "nbtkits:kit";
        return null;
    }

    private static boolean isNbtKits(Object command) {
        if (command == null) return false;
        /* Опознаём по пакету класса, а если не совпал — по группе, которую отдаёт getGroup(). */
        if (command.getClass().getName().startsWith("com.gamerforea.nbtkits.")) return true;
        try {
            // getMethod finds public methods only. A missing method, a failed call or an exception
            // thrown inside getGroup all count as "not NBTKits".
            Method group = command.getClass().getMethod("getGroup");
            return "nbtkits".equals(group.invoke(command));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** FineNotifications не ниже 1.1.0 загружен и его команда /lpn зарегистрирована. */
    static boolean notificationsReady() {
        ModContainer notifications = Loader.instance().getIndexedModList().get("finenotifications");
        return notifications != null && atLeast(notifications.getVersion(), 1, 1, 0)
                && MinecraftServer.func_71276_C().func_71187_D().func_71555_a().containsKey("lpn");
    }

    /** Версия FineNotifications не ниже want; false, если мода нет. */
    static boolean notificationsAtLeast(int... want) {
        ModContainer notifications = Loader.instance().getIndexedModList().get("finenotifications");
        return notifications != null && atLeast(notifications.getVersion(), want);
    }

    /** ≥ want? Номера сверяем поразрядно — «1.10» не считать старше «1.9». */
    static boolean atLeast(String version, int... want) {
        // Splitting on runs of non-digits leaves an empty first part when the version starts with
        // a letter; the loop skips it. Example: "v1.10.2" gives ["", "1", "10", "2"], and against
        // 1,9 it compares 1=1, then 10>9, so the result is true.
        String[] parts = version == null ? new String[0] : version.split("[^0-9]+");
        int at = 0;
        for (int i = 0; i < want.length; i++) {
            while (at < parts.length && parts[at].isEmpty()) at++;
            int have;
            try {
                // Missing parts count as 0, so "1.1" meets 1,1,0. A null version is all zeros. A
                // digit run too long for int gives false.
                have = at < parts.length ? Integer.parseInt(parts[at++]) : 0;
            } catch (NumberFormatException e) {
                return false;
            }
            // The first part that differs decides; if every wanted part is equal, the version is
            // accepted.
            if (have != want[i]) return have > want[i];
        }
        return true;
    }

    /** Выполнить строку от имени консоли сервера; возвращает результат диспетчера команд. */
    static int console(String line) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        // JoinNotice reads a result of 0 as "/lpn did not run".
        return server.func_71187_D().func_71556_a(server, line);
    }
}
