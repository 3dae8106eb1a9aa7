package su.fm.customboxes;

import java.util.List;

import su.fm.customboxes.net.ChestsHistory;
import su.fm.customboxes.net.ChestsInfo;
import su.fm.customboxes.net.LimitsInfo;
import su.fm.customboxes.net.Opened;
import su.fm.customboxes.net.OpenedBatch;

/**
 * The server side: every client hook is a no-op here.
 */
public class CommonProxy {

    public void preInit() {}

    public void postInit() {}

    /** Queues the task to run on the server thread. */
    public void onMainThread(Runnable task) {
        // The task is only added to serverQueue here and is not run on the caller's thread.
        CustomBoxes.serverQueue.add(task);
    }

    /** @param message The server's answer, for the client's opening spin. */
    public void opened(Opened message) {}

    /**
     * A refusal text for the client; nothing to do on the server.
     */
    public void refused(String text) {}

    /**
     * Limits info for the client; nothing to do on the server.
     */
    public void limits(LimitsInfo info) {}

    /** Receives the configured box types; nothing to do on the server. */
    public void kinds(List<BoxType> types) {}

    /** The chests window info sent by the server; nothing to do on the server. */
    public void chestsInfo(ChestsInfo info) {}

    /** The answer to a history request; nothing to do on the server. */
    public void chestsHistory(ChestsHistory history) {}

    /** The answer to the chests window's opening; nothing to do on the server. */
    public void chestsOpened(OpenedBatch batch) {}
}
