package su.fm.finehub.api;

import cpw.mods.fml.common.FMLCommonHandler;

import java.util.Map;

import su.fm.finehub.FineHub;
import su.fm.finehub.client.Hub;
import su.fm.finehub.client.ServerTabs;
import su.fm.finehub.client.Tabs;

public final class FineHubApi {

    public static final int VERSION = 2;

    public static final String KITS = "kits", CLAIMS = "claims", REWARDS = "rewards",
            QUESTS = "quests", NOTICES = "notices", PERSONALIZATION = "personalization",
            BASKET = "basket";

    private FineHubApi() {
    }

    /**
     * Checked on every call, so on a dedicated server each entry point does nothing or returns
     * false or null.
     */
    private static boolean client() {
        return FMLCommonHandler.instance().getSide().isClient();
    }

    // register a screen -> result of Tabs.register; false off the client, for null or a rejected spec
    public static boolean register(Map<String, ?> tab) {
        if (!client() || tab == null) return false;
        // Only a RuntimeException is caught. It is logged with the tab's id and reported as false
        // instead of reaching the caller or IMC loop.
        try {
            return Tabs.register(tab);
        } catch (RuntimeException e) {
            FineHub.LOG.warn("FineHub: tab " + tab.get("id") + " not registered: " + e.getMessage());
            return false;
        }
    }

    // a null id is ignored
    public static void unregister(String id) {
        if (!client() || id == null) return;
        Tabs.unregister(id);
    }

    public static boolean open(String id) {
        // Short-circuit: Hub is never touched off the client.
        return client() && Hub.open(id);
    }

    public static void close() {
        if (!client()) return;
        Hub.close();
    }

    public static boolean isShown(Object screen) {
        return client() && Hub.isShown(screen);
    }

    // value of a server option sent by this server, else null
    public static String serverOption(String id, String key) {
        return client() ? ServerTabs.option(id, key) : null;
    }

    // id of the tab currently shown by the hub, null if other screen/nothing
    public static String activeTab() {
        return client() ? Hub.activeId() : null;
    }
}
