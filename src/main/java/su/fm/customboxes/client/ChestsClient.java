package su.fm.customboxes.client;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import su.fm.customboxes.CustomBoxes;
import su.fm.customboxes.net.ChestsAsk;
import su.fm.customboxes.net.ChestsHistory;
import su.fm.customboxes.net.ChestsInfo;
import su.fm.customboxes.net.OpenedBatch;

/**
 * The client of the "Ларцы" section of the DailyRewards-FM rewards window.
 * <p>
 * DailyRewards-FM is not a dependency of this addon, so its API is reached by reflection,
 * by the class name; when it is missing, the section simply is not there.
 * <p>
 * All the data comes from the server of the addon ({@code su.fm.customboxes.net}).
 */
public final class ChestsClient {

    /** The id of the section in the rewards window, {@code open} refers to it by it. */
    public static final String SECTION = "chests";

    /** The last full section data from the server of the addon. */
    static ChestsInfo info;

    /** Is the section shown, as the server of the addon says. */
    static boolean enabled;

    static String title = "Ларцы";

    /** The counter of the requests of the tab: the answer goes to the one who is
     * waiting for it. */
    private static int seq;

    /** Did the rewards window accept the section. */
    private static boolean registered;

    private ChestsClient() {}

    /**
     * Register the section in the rewards window of DailyRewards-FM, with callbacks into
     * {@link ChestsPanel}. Without DailyRewards-FM only a log line is written.
     */
    static void register() {
        ChestsPanel panel = ChestsPanel.INSTANCE;
        Map<String, Object> section = new HashMap<>();
        section.put("id", SECTION);
        // A supplier and not a fixed string, so a title sent later by the server shows up without
        // registering again.
        section.put("title", (Supplier<String>) () -> title);
        section.put("order", 20);
        section.put("accent", 0xD8A840);
        section.put("height", 26);
        // Read on every query, so the section appears or hides as soon as onInfo changes enabled.
        section.put("visible", (BooleanSupplier) () -> enabled);
        section.put("open", (Consumer<String>) panel::onShow);
        section.put("close", (Runnable) panel::onHide);
        section.put("tick", (Runnable) panel::tick);
        section.put("draw", (Function<int[], Object>) panel::draw);
        section.put("click", (Predicate<int[]>) panel::click);
        section.put("key", (Predicate<int[]>) panel::key);
        section.put("wheel", (Predicate<int[]>) panel::wheel);
        try {
            // The class is looked up by name on each call, so the game runs without
            // DailyRewards-FM.
            Object ok = Class.forName("ru.lorlano.dailyrewards.api.RewardsSections")
                    .getMethod("register", Map.class).invoke(null, section);
            // Only an exact Boolean.TRUE counts; null or any other answer leaves the section
            // unregistered.
            registered = Boolean.TRUE.equals(ok);
            CustomBoxes.LOG.info("Ларцы: section of the rewards window "
                    + (registered ? "registered" : "refused"));
        } catch (ReflectiveOperationException | LinkageError e) {
            // no DailyRewards-FM 0.4 in the game.
            CustomBoxes.LOG.info("Ларцы: no DailyRewards-FM 0.4 "
                    + "(ru.lorlano.dailyrewards.api.RewardsSections), no section");
        }
    }

    /**
     * Is the section here right now: it was registered in the window, and the server of
     * the addon turned it on.
     */
    public static boolean available() {
        return registered && enabled;
    }

    /**
     * Open the window of DailyRewards-FM on the section with this kind.
     */
    public static boolean open(String kind) {
        // Without a registered section the window API is never called.
        if (!registered) return false;
        try {
            Class.forName("ru.lorlano.dailyrewards.api.RewardsSections")
                    .getMethod("open", String.class, String.class).invoke(null, SECTION, kind);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            CustomBoxes.LOG.warn("Ларцы: the rewards window did not open: " + e);
            return false;
        }
    }

    /** The network request of the history of openings: the answer comes back to
     * {@link #onHistory}. */
    static int history(boolean all) {
        // One counter for history, ask and open, so each answer can be matched to the request that
        // waits for it; the first id is 1.
        int id = ++seq;
        // The first byte picks the request: INFO for section data, OPEN to open, HISTORY for
        // history. The server must read the same codes.
        CustomBoxes.network.sendToServer(new ChestsAsk(ChestsAsk.HISTORY, id,
                all ? "all" : "mine", 0, 0, 0.0));
        return id;
    }

    public static void onHistory(ChestsHistory message) {
        HistoryView.INSTANCE.onData(message);
    }

    /** The request of the section data. */
    static int ask() {
        int id = ++seq;
        CustomBoxes.network.sendToServer(new ChestsAsk(ChestsAsk.INFO, id, "", 0, 0, 0.0));
        return id;
    }

    /**
     * The request to open a pack. The result comes to {@link #onBatch}.
     */
    static int open(String kind, int n, int buy, double unitPrice) {
        int id = ++seq;
        CustomBoxes.network.sendToServer(new ChestsAsk(ChestsAsk.OPEN, id, kind, n, buy, unitPrice));
        // bench aid: while the file named by the property exists, the request is sent once more
        // with the same id, and once more with a new id.
        if (DOUBLE_SEND_FILE != null && new File(DOUBLE_SEND_FILE).isFile()) {
            CustomBoxes.network.sendToServer(new ChestsAsk(ChestsAsk.OPEN, id, kind, n, buy, unitPrice));
            CustomBoxes.network.sendToServer(new ChestsAsk(ChestsAsk.OPEN, ++seq, kind, n, buy, unitPrice));
            CustomBoxes.LOG.info("Ларцы bench: request " + id + " sent twice and " + (id + 1) + " right after it");
        }
        return id;
    }

    /**
     * Null when the property is unset, which turns the duplicate sending off.
     */
    private static final String DOUBLE_SEND_FILE = System.getProperty("customboxes.bench.doubleSendFile");

    public static void onInfo(ChestsInfo message) {
        enabled = message.enabled;
        // An empty title keeps the previous one.
        if (!message.title.isEmpty()) title = message.title;
        // A partial message only updates enabled and title; info keeps the last full data, and the
        // panel is only told that something changed.
        if (!message.full) {
            ChestsPanel.INSTANCE.onChanged();
            return;
        }
        info = message;
        ChestsPanel.INSTANCE.onInfo(message);
    }

    public static void onBatch(OpenedBatch message) {
        ChestsPanel.INSTANCE.onBatch(message);
    }

    /** On entering another server the data of the previous one is dropped. */
    public static void serverChanged() {
        // enabled, title and registered stay as they are; only the data of the previous server and
        // its history are dropped.
        info = null;
        HistoryView.INSTANCE.forget();
    }
}
