package su.fm.finenotifications;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finelib.IconFolder;
import su.fm.finelib.Png;

/**
 * "file:" icons for notices. A notice icon may list alternatives, as in
 * {@code file:name|mod:id:meta}; for each recipient the first usable one is
 * chosen, and a picture from the server's folder is sent to that client once.
 */
public final class IconFiles {

    /** Size limit of a picture sent to a client. */
    public static final int MAX_BYTES = 30000;

    private static final IconFolder FOLDER =
            new IconFolder(FineNotifications.LOG, "FineNotifications", "");

    /** What was already sent to each client ({@code file → hash}), to skip repeated upload. */
    private static final Map<UUID, Map<String, Integer>> SENT = new ConcurrentHashMap<>();

    private IconFiles() {
    }

    /** Tells the cache where the mod's folder is. */
    static void folder(File folder) {
        FOLDER.folder(folder);
    }

    static void forget(UUID player) {
        // After this, the next file icon for that player is uploaded again.
        SENT.remove(player);
    }

    static void reset() {
        // Clears both the upload records and the folder cache.
        SENT.clear();
        FOLDER.reset();
    }

    /**
     * The icon to send to this recipient: the first alternative that is either a
     * "file:" the server has (only for clients with protocol 2 or newer; the file is
     * sent to them) or a known item. {@code null} when none fits.
     */
    static String resolve(EntityPlayerMP player, String icon) {
        if (icon == null || icon.trim().isEmpty()) return null;
        // Clients below protocol 2 cannot take file icons, so their file: alternatives are
        // skipped. For example, "file:logo|minecraft:stone" gives file:logo to a newer client when
        // the folder has logo, and minecraft:stone otherwise.
        boolean files = player != null && RequestServer.protocol(player) >= 2;
        for (String alt : icon.split("\\|")) {
            alt = alt.trim();
            if (alt.isEmpty()) continue;
            if (alt.startsWith("file:")) {
                if (!files) continue;
                String name = Png.fileName(alt);
                byte[] png = name == null ? null : get(name);
                if (png != null) {
                    send(player, name, png);
                    // The name comes back as normalised by Png.fileName, not as typed.
                    return "file:" + name;
                }
                continue;
            }
            if (Icons.find(alt) != null) return alt;
        }
        return null;
    }

    /** Whether any alternative of this icon is usable: a known item or a file in the folder. */
    static boolean known(String icon) {
        if (icon == null) return false;
        for (String alt : icon.split("\\|")) {
            alt = alt.trim();
            if (alt.startsWith("file:") ? get(Png.fileName(alt)) != null : Icons.find(alt) != null) {
                return true;
            }
        }
        return false;
    }

    private static void send(EntityPlayerMP player, String name, byte[] png) {
        Map<String, Integer> sent = SENT.computeIfAbsent(player.func_110124_au(), id -> new ConcurrentHashMap<>());
        // The hash is compared with the previous upload, so a file changed on disk is sent again,
        // while an unchanged one is sent once per client.
        int hash = Arrays.hashCode(png);
        Integer was = sent.put(name, hash);
        if (was == null || was != hash) {
            FineNotifications.network.sendTo(new IconMessage(name, png), player);
        }
    }

    /** Raw bytes of a picture from the folder, or {@code null} when it cannot be taken. */
    static byte[] get(String name) {
        return FOLDER.get(name);
    }
}
