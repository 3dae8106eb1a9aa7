package su.fm.finehub.client;

import cpw.mods.fml.client.GuiIngameModOptions;
import cpw.mods.fml.client.GuiModList;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.InputEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiGameOver;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.GuiScreenEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import su.fm.finehub.FineHub;

/**
 * Keeps track of the hub session: which tab or page is shown, which screen the
 * tab rail is drawn over, and how keys, mouse and screen events move between
 * tabs and pages.
 */
public final class Hub {

    private Hub() {
    }

    /**
     * How long to wait for a tab's window before a failure screen is shown.
     */
    private static final long PENDING_MS = 4000;

    /**
     * The tab whose opener is running right now.
     */
    private static Tab openingTab;

    /**
     * Whether a window of the running opener has been taken on.
     */
    private static boolean openedNow;

    /**
     * The tab whose window is expected to come later.
     */
    private static Tab pendingTab;
    /**
     * Start time of pendingTab's wait, on the func_71386_F clock.
     */
    private static long pendingAt;

    /**
     * The tab being shown, or null.
     */
    private static Tab activeTab;

    /**
     * The screen the rail is drawn over.
     */
    private static GuiScreen attached;

    /**
     * Whether the hub is open.
     */
    private static boolean session;
    /**
     * Start of the session on the func_71386_F clock, passed to Rail.frame.
     */
    private static long sessionAt;

    /**
     * When the shown tab last changed.
     */
    private static long switchedAt;

    /**
     * The id of the tab opened last.
     */
    private static String lastId;

    /**
     * When the menu key last closed the hub, so the same press does not reopen it.
     */
    private static long closedByKeyAt;

    /**
     * Whether a page rather than a tab is shown within the session.
     */
    private static boolean pageMode;

    /**
     * Key of the page being shown.
     */
    private static String pageKey;

    /**
     * Key of the page the next opened screen becomes.
     */
    private static String pageNext;

    /**
     * True while pauseMenu opens the hub in place of the pause menu.
     */
    private static boolean pauseOpening;

    /**
     * When the current screen was attached.
     */
    private static long attachedAt;
    /**
     * How long a tab screen must be attached before pauses() lets it pause the game.
     */
    private static final long PAUSE_AFTER_MS = 1500;

    public static boolean isShown(Object screen) {
        Minecraft mc = Minecraft.func_71410_x();
        // Both checks are by identity: the screen must be the attached one and also the current
        // one.
        return session && screen != null && screen == attached && mc.field_71462_r == screen;
    }

    public static String activeId() {
        Tab t = activeTab;
        return session && t != null ? t.id : null;
    }

    static Tab activeTab() {
        return activeTab;
    }

    static Tab pendingTab() {
        return pendingTab;
    }

    static boolean openedNow() {
        return openedNow;
    }

    /* ---- Pages ---- */

    /**
     * Whether a page is shown in the current session.
     */
    static boolean pageMode() {
        return session && pageMode;
    }

    /**
     * Key of the page shown in the current session, or null.
     */
    static String pageKey() {
        return session && pageMode ? pageKey : null;
    }

    /**
     * Whether the pause page is the current screen.
     */
    static boolean pausePageShown() {
        Minecraft mc = Minecraft.func_71410_x();
        return session && pageMode && "pause".equals(pageKey)
                && mc.field_71462_r instanceof GuiIngameMenu && mc.field_71462_r == attached;
    }

    /**
     * Whether the given pause menu is to become the pause page.
     */
    private static boolean pausePage(GuiScreen gui) {
        // A pause menu becomes the pause page when it was asked for as one, or while the pause
        // page is already shown in menu style.
        return gui instanceof GuiIngameMenu && session && ("pause".equals(pageNext)
                || pageMode && "pause".equals(pageKey) && PauseMenu.menuStyle());
    }

    /**
     * Whether this is the current page's screen.
     */
    static boolean pageScreen(GuiScreen screen) {
        return session && pageMode && screen != null && screen == attached;
    }

    /**
     * Marks the next opened screen as the page with this key.
     */
    static void toPage(String key) {
        pageNext = key;
    }

    /**
     * Whether the screen pauses the game. A tab screen pauses once it has been
     * shown for a while and its window is no longer pending.
     */
    public static boolean pauses(GuiScreen screen, boolean original) {
        // Only a tab screen of the running session can gain pausing. Pages, other screens and
        // screens that already pause keep the given value.
        if (original || !PauseMenu.on() || !session || pageMode || screen == null || screen != attached) {
            return original;
        }
        // A tab screen starts pausing once no window is pending and it has been attached for at
        // least PAUSE_AFTER_MS.
        if (pendingTab == null && Minecraft.func_71386_F() - attachedAt >= PAUSE_AFTER_MS) {
            return true;
        }
        return original;
    }

    /**
     * Opens a tab.
     *
     * @param id a certain tab, if it is visible, otherwise the start tab
     * @return whether a tab was opened
     */
    public static boolean open(String id) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            return false;
        }
        List<Tab> vis = Tabs.visible();
        if (vis.isEmpty()) {
            FineHub.LOG.info("FineHub: no tabs to show");
            return false;
        }
        Tab t;
        if (id != null) {
            t = find(vis, id);
            if (t == null) {
                return false;
            }
        } else {
            // With "last" chosen and no tab opened yet, lastId is null, so the first visible tab
            // is used.
            t = find(vis, "last".equals(Config.startTab) ? lastId : Config.startTab);
            if (t == null) {
                t = vis.get(0);
            }
        }
        if (!session) {
            session = true;
            sessionAt = Minecraft.func_71386_F();
            PauseMenu.reset();
        }
        return switchTo(t);
    }

    private static Tab find(List<Tab> list, String id) {
        if (id == null) {
            return null;
        }
        for (Tab t : list) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    static boolean switchTo(Tab t) {
        return switchTo(t, false);
    }

    /**
     * Opens a tab's window.
     *
     * @param force whether to open it again even if it is already shown
     * @return whether the window is shown or expected to come
     */
    static boolean switchTo(Tab t, boolean force) {
        Minecraft mc = Minecraft.func_71410_x();
        if (t == null || mc.field_71439_g == null) {
            return false;
        }
        // Opening again is skipped only when this tab's screen is really current and nothing is
        // pending. force skips the check.
        boolean stays = !force && t == activeTab && attached != null
                && mc.field_71462_r == attached && pendingTab == null;
        if (stays) {
            return true;
        }
        // An older pending tab is dropped first, so it cannot claim the screen this opener is
        // about to show.
        pendingTab = null;
        lastId = t.id;
        openingTab = t;
        openedNow = false;
        Opener.Result r;
        try {
            r = t.opener.open(t);
        } catch (Throwable e) { // a failing opener must not break the hub
            FineHub.LOG.warn("FineHub: tab " + t.id + " did not open: " + e);
            r = Opener.Result.NO;
        } finally {
            // Cleared in every case, so screens opened later are not credited to this tab.
            openingTab = null;
        }
        // openedNow is set by opening() when the opener put up a screen during its call, even if
        // the result it returned says otherwise.
        if (r == Opener.Result.SHOWN || openedNow) {
            // #opening has already taken the window on.
        } else if (r == Opener.Result.LATER) {
            pendingTab = t;
            pendingAt = Minecraft.func_71386_F();
            return true;
        } else {
            FineHub.LOG.info("FineHub: tab " + t.id + ": no way to open its window worked ("
                    + t.opener.describe() + ")");
            // openingTab is set again so that opening() gives the failure screen to this tab and
            // keeps the session. Otherwise an unowned screen would end it.
            openingTab = t;
            try {
                Openers.show(t, GuiInfo.failed(t, null));
            } finally {
                openingTab = null;
            }
            return false;
        }
        return true;
    }

    /**
     * Moves through the tabs and then the pause menu pages, wrapping around.
     *
     * @param dir {@code +1} down, {@code -1} up
     */
    static void step(int dir) {
        List<Tab> vis = Tabs.visible();
        List<PauseMenu.Item> pages = PauseMenu.on() ? PauseMenu.nav() : Collections.emptyList();
        int n = vis.size() + pages.size();
        if (vis.isEmpty() || n < 2) {
            return;
        }
        // Start from the tab being opened, if any, so quick presses keep going.
        Tab from = pendingTab != null ? pendingTab : activeTab;
        // indexOf gives -1 when nothing is active or the tab is hidden, so the walk then starts
        // from the first tab.
        int at = Math.max(0, vis.indexOf(from));
        if (from == null && pageMode) {
            // On a page: start from its place among the pages, or enter the tabs.
            at = -1;
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i).key.equals(pageKey)) {
                    // Pages are placed after the tabs in one ring, so page i sits at vis.size() +
                    // i.
                    at = vis.size() + i;
                }
            }
            // A page that is not in the nav list enters the tabs: the last one going up, the first
            // going down.
            if (at < 0) {
                Rail.sound();
                switchTo(vis.get(dir < 0 ? vis.size() - 1 : 0));
                return;
            }
        }
        // floorMod keeps the index in range when stepping back, e.g. at 0 with dir -1 and n 5
        // gives 4, the last pause page.
        int to = Math.floorMod(at + dir, n);
        if (to < vis.size()) {
            Rail.sound();
            switchTo(vis.get(to));
        } else {
            PauseMenu.press(pages.get(to - vis.size()));
        }
    }

    /**
     * Closes the hub's screen and ends the session.
     */
    public static void close() {
        Minecraft mc = Minecraft.func_71410_x();
        // The screen is closed only when it belongs to the hub. A foreign screen stays open while
        // the session still ends.
        if (mc.field_71462_r != null && (mc.field_71462_r == attached
                || mc.field_71462_r instanceof HubScreen)) {
            mc.func_147108_a(null);
        }
        end();
    }

    private static void end() {
        // Options are saved only when a page was shown, since only pages change them.
        if (session && pageMode) {
            saveOptions();
        }
        session = false;
        attached = null;
        activeTab = null;
        pendingTab = null;
        pageMode = false;
        pageKey = null;
        Rail.reset();
    }

    static void endSession() {
        end();
    }

    /**
     * Saves the game options, which a page may have changed.
     */
    private static void saveOptions() {
        try {
            Minecraft.func_71410_x().field_71474_y.func_74303_b();
        } catch (RuntimeException e) {
            FineHub.LOG.warn("FineHub: options not saved: " + e);
        }
    }

    /**
     * Goes back from a page: to the pause menu if that is the page in menu style,
     * else to the last tab, else to the start tab.
     */
    private static boolean backFromPage() {
        saveOptions();
        if (pageMode && "pause".equals(pageKey) && PauseMenu.menuStyle()) {
            return PauseMenu.showPause();
        }
        // If the last tab is hidden or gone, the start tab is tried next.
        return (lastId != null && open(lastId)) || open(null);
    }

    /* ---- Events ---- */

    public static final class ScreenEvents {

        /**
         * LOWEST priority makes this run after other handlers, so it sees the screen they finally
         * chose. A cancelled open is left alone.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onGuiOpen(GuiOpenEvent event) {
            if (event.isCanceled()) {
                return;
            }
            if (pauseMenu(event)) {
                return;
            }
            modOptions(event);
            // This runs after modOptions, so a swapped-in mod list is the screen that gets
            // attached.
            opening(event.gui);
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onDraw(GuiScreenEvent.DrawScreenEvent.Post event) {
            Minecraft mc = Minecraft.func_71410_x();
            if (session && event.gui == attached && event.gui == mc.field_71462_r) {
                try {
                    Rail.frame(event.gui, event.mouseX, event.mouseY, activeTab, pendingTab, sessionAt,
                            switchedAt);
                } catch (RuntimeException e) {
                    FineHub.LOG.warn("FineHub: drawing the tabs failed", e);
                    end();
                }
            }
            debug(event.gui);
        }
    }

    /**
     * Replaces the vanilla pause menu with the hub.
     *
     * @return whether the event was taken over
     */
    private static boolean pauseMenu(GuiOpenEvent event) {
        GuiScreen gui = event.gui;
        Minecraft mc = Minecraft.func_71410_x();
        // Only the exact vanilla class is replaced, so subclasses pass through. pauseOpening stops
        // pause menus opened while the hub itself is opening from being replaced again.
        if (gui == null || gui.getClass() != GuiIngameMenu.class || !PauseMenu.on()
                || pauseOpening || mc.field_71439_g == null || mc.field_71441_e == null
                || Tabs.visible().isEmpty() || pausePage(gui)) {
            return false;
        }
        // From a page, or from a probe pause menu, Escape goes back rather than starting the hub
        // fresh.
        boolean back = (session && pageMode) || PauseMenu.isProbe(gui);
        GuiScreen before = mc.field_71462_r;
        // The event is cancelled before opening, so the vanilla menu never flashes up when the hub
        // takes over.
        event.setCanceled(true);
        pauseOpening = true;
        boolean ok;
        try {
            ok = back ? backFromPage() : open(null);
        } catch (RuntimeException e) {
            FineHub.LOG.warn("FineHub: the menu did not open in place of the pause menu: " + e);
            ok = false;
        } finally {
            pauseOpening = false;
        }
        // The vanilla menu is let through only when nothing changed at all: no new screen and no
        // window pending.
        if (!ok && mc.field_71462_r == before && pendingTab == null) {
            // Nothing opened: let the vanilla pause menu through.
            event.setCanceled(false);
            end();
            return false;
        }
        return true;
    }

    /**
     * On the pause page, opens the mod list in place of the in-game mod options.
     */
    private static void modOptions(GuiOpenEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.gui == null || event.gui.getClass() != GuiIngameModOptions.class || !session
                || !pageMode || !"pause".equals(pageKey)
                || !(mc.field_71462_r instanceof GuiIngameMenu)) {
            return;
        }
        // The current pause page is passed in as the parent of the new screen.
        event.gui = new GuiModList(mc.field_71462_r);
    }

    /**
     * Whether a screen may be shown as a page.
     */
    private static boolean pageAllowed(GuiScreen gui) {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.field_71439_g != null && mc.field_71441_e != null
                && !(gui instanceof GuiContainer) && !(gui instanceof GuiChat)
                && !(gui instanceof GuiGameOver)
                && !(gui instanceof GuiMainMenu) && !(gui instanceof GuiIngameMenu)
                && !(gui instanceof GuiDisconnected) && !(gui instanceof GuiConnecting)
                && !gui.getClass().getName().equals("net.minecraft.client.gui.GuiDownloadTerrain");
    }

    /**
     * A screen is opening: attach it as a tab or page, or end the session.
     */
    private static void opening(GuiScreen gui) {
        long now = Minecraft.func_71386_F();
        // Closing the screen ends the session, except while an opener runs, since an opener may
        // close the old screen before showing its own.
        if (gui == null) {
            if (openingTab == null) {
                end();
            }
            return;
        }
        boolean toPage = pageNext != null;
        Tab t = null;
        if (gui instanceof HubScreen) {
            t = Tabs.get(((HubScreen) gui).tabId);
        } else if (openingTab != null) {
            t = openingTab;
        } else if (!toPage && pendingTab != null && now - pendingAt < PENDING_MS
                && !Boolean.FALSE.equals(pendingTab.owns(gui))) {
            t = pendingTab;
        }
        // A screen marked as the next page is never given to a tab that merely owns its class.
        if (t == null && !toPage) {
            t = Tabs.owner(gui);
        }
        // Outside a session nothing becomes a page. Inside one, a screen that no tab owns becomes
        // a page when it was asked for or a page is already shown.
        if (t == null && session && (toPage || pageMode) && (pageAllowed(gui) || pausePage(gui))) {
            if (!pageMode && attached != null) {
                switchedAt = now;
            }
            if (!pageMode) {
                Rail.reset();
            }
            pageMode = true;
            if (toPage) {
                pageKey = pageNext;
            }
            pendingTab = null;
            activeTab = null;
            attached = gui;
            attachedAt = now;
            return;
        }
        // A screen opened by a mod's own key, with no session running, gets the rail only when
        // Config.railOnModKeys is set.
        boolean byMenu = session || openingTab != null || gui instanceof HubScreen;
        if (t == null || (!byMenu && !Config.railOnModKeys)) {
            end();
            return;
        }
        if (openingTab != null) {
            openedNow = true;
        }
        // Leaving a page for a tab saves the options the page may have changed.
        if (pageMode) {
            pageMode = false;
            pageKey = null;
            saveOptions();
            Rail.reset();
        }
        pendingTab = null;
        // switchedAt moves only on a real change of tab within a running session, not when a
        // session starts.
        if (session && attached != null && activeTab != t) {
            switchedAt = now;
        }
        if (!session) {
            session = true;
            sessionAt = now;
            PauseMenu.reset();
        }
        activeTab = t;
        // attachedAt is kept when the same screen is attached again, so the pause delay in
        // pauses() does not restart.
        if (attached != gui) {
            attachedAt = now;
        }
        attached = gui;
        lastId = t.id;
    }

    /* ---- Game events ---- */

    public static final class GameEvents {

        @SubscribeEvent
        public void onKey(InputEvent.KeyInputEvent event) {
            key();
        }

        @SubscribeEvent
        public void onMouse(InputEvent.MouseInputEvent event) {
            key();
        }

        @SubscribeEvent
        public void onTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft mc = Minecraft.func_71410_x();
            ServerTabs.tick();
            AdminClient.tick();
            // A pending window that did not come in time gets a failure screen.
            if (pendingTab != null && Minecraft.func_71386_F() - pendingAt > PENDING_MS) {
                Tab t = pendingTab;
                pendingTab = null;
                FineHub.LOG.info("FineHub: the window of tab " + t.id + " did not come ("
                        + t.opensWith + ")");
                if (session && mc.field_71462_r != null && mc.field_71462_r == attached) {
                    openingTab = t;
                    try {
                        Openers.show(t, GuiInfo.failed(t, null));
                    } finally {
                        openingTab = null;
                    }
                }
            }
            if (mc.field_71462_r == null) {
                debug(null);
            }
        }

        @SubscribeEvent
        public void onConnect(FMLNetworkEvent.ClientConnectedToServerEvent event) {
            ServerTabs.connected();
        }

        @SubscribeEvent
        public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
            // Runs on the network thread; the cleanup goes to the client thread.
            Minecraft.func_71410_x().func_152344_a(() -> {
                end();
                ServerTabs.clear();
                AdminClient.clear();
            });
        }
    }

    /**
     * Opens the hub with the menu key while no screen is open.
     */
    private static void key() {
        if (!ClientHub.KEY.func_151468_f()) {
            return;
        }
        // Reading every queued press here means several presses made in one frame open the hub
        // only once.
        while (ClientHub.KEY.func_151468_f()) {
            // drain the remaining presses
        }
        Minecraft mc = Minecraft.func_71410_x();
        // The press that closed the hub must not open it again.
        boolean free = mc.field_71462_r == null && mc.field_71439_g != null
                && Minecraft.func_71386_F() - closedByKeyAt > 300;
        if (free) {
            open(null);
        }
    }

    /* ---- Input on the shown screen ---- */

    /** Whether the screen is shown with a laid out rail. */
    private static boolean shownNow(GuiScreen screen) {
        return session && screen == attached
                && Minecraft.func_71410_x().field_71462_r == screen
                && Rail.ready && Rail.layoutScreen == screen;
    }

    /**
     * Skips the mouse events the hub takes.
     *
     * @return whether an event is left for the screen
     */
    public static boolean mouseNext(GuiScreen screen, boolean has) {
        if (!has || !shownNow(screen)) {
            return has;
        }
        Minecraft mc = Minecraft.func_71410_x();
        while (has) {
            if (!mouseTaken(screen)) {
                return true;
            }
            // The hub's action may have closed or replaced the screen. In that case the old screen
            // must stop reading events.
            if (mc.field_71462_r != screen) {
                return false;
            }
            has = Mouse.next();
        }
        return false;
    }

    /** Whether the current mouse event is taken by the hub. */
    private static boolean mouseTaken(GuiScreen screen) {
        int code = ClientHub.KEY.func_151463_i();
        // Key codes below zero are mouse bindings, so a code of -100 matches button 0 and -99
        // matches button 1. Both press and release are taken, so the screen never sees half a
        // click of the menu key.
        if (code < 0 && Mouse.getEventButton() == code + 100) { // mouse buttons are bound as code - 100
            if (Mouse.getEventButtonState()) {
                closedByKeyAt = Minecraft.func_71386_F();
                close();
            }
            return true;
        }
        return Rail.mouse(screen);
    }

    /**
     * Skips the keyboard events the hub takes.
     *
     * @return whether an event is left for the screen
     */
    public static boolean keyNext(GuiScreen screen, boolean has) {
        if (!has || !shownNow(screen)) {
            return has;
        }
        Minecraft mc = Minecraft.func_71410_x();
        while (has) {
            if (!keyTaken(screen)) {
                return true;
            }
            if (mc.field_71462_r != screen) { // see #mouseNext
                return false;
            }
            has = Keyboard.next();
        }
        return false;
    }

    /** Whether the current keyboard event is taken by the hub. */
    private static boolean keyTaken(GuiScreen screen) {
        int key = Keyboard.getEventKey();
        boolean down = Keyboard.getEventKeyState();
        int code = ClientHub.KEY.func_151463_i();
        // A code of zero means no key is bound, and mouse bindings are below zero, so only
        // positive codes can match a key.
        if (code > 0 && key == code) {
            // While typing, the menu key is a character for the text field.
            if (Keyboard.getEventCharacter() >= ' ' && typing(screen)) {
                return false;
            }
            if (down && !Keyboard.isRepeatEvent()) {
                closedByKeyAt = Minecraft.func_71386_F();
                close();
            }
            return true;
        }
        // If Pages.escBack refuses, Escape goes to the screen, e.g. to end its own input.
        if (pageMode && key == Keyboard.KEY_ESCAPE) {
            if (!Pages.escBack(screen)) {
                return false;
            }
            if (down && !Keyboard.isRepeatEvent()) {
                Rail.sound();
                backFromPage();
            }
            return true;
        }
        // The step goes up when func_146272_n is true and down otherwise. The press is taken even
        // when only two or fewer places exist and nothing moves.
        if (Config.ctrlTab && key == Keyboard.KEY_TAB && down
                && GuiScreen.func_146271_m()) {
            step(GuiScreen.func_146272_n() ? -1 : 1);
            return true;
        }
        // key 0 comes with events that carry only a character. Checking it keeps an unset nav key
        // from matching them.
        if (Config.navKeys && key != 0 && (key == Config.navUp || key == Config.navDown)
                && navAllowed(screen)) {
            if (down && !Keyboard.isRepeatEvent()) {
                step(key == Config.navUp ? -1 : 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Whether the navigation keys may move through the tabs on this screen.
     */
    private static boolean navAllowed(GuiScreen screen) {
        // With a modifier held, the key is left for the screen's own shortcuts.
        if (GuiScreen.func_146271_m() || Keyboard.isKeyDown(Keyboard.KEY_LMENU)
                || Keyboard.isKeyDown(Keyboard.KEY_RMENU)) {
            return false;
        }
        Tab t = activeTab;
        if (t != null && !t.navKeys(screen)) {
            return false;
        }
        String name = screen.getClass().getName();
        // Entries in Config.navSkip are class-name prefixes, so one entry can cover a whole
        // package.
        for (String p : Config.navSkip) {
            if (name.startsWith(p)) {
                return false;
            }
        }
        if (pageMode) {
            return Pages.navAllowed(screen);
        }
        return !typing(screen);
    }

    static void serverChanged() {
        Rail.reset();
    }

    /* ---- Text fields ---- */

    /**
     * Per screen class, the instance fields that may hold text fields.
     */
    private static final Map<Class<?>, List<Field>> TEXT_FIELDS = new HashMap<>();

    /** Whether a text field of the screen has focus. */
    static boolean typing(GuiScreen screen) {
        // Fields are looked up once per screen class and then reused for every later call.
        List<Field> fields = TEXT_FIELDS.computeIfAbsent(screen.getClass(), c -> {
            List<Field> out = new ArrayList<>();
            // The walk stops before GuiScreen, so its own button list is never scanned.
            for (Class<?> k = c; k != null && k != GuiScreen.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    // Any Collection field is kept whatever its element type. The elements are
                    // checked when they are read.
                    if (!GuiTextField.class.isAssignableFrom(type)
                            && !Collection.class.isAssignableFrom(type)
                            && !(type.isArray() && GuiTextField.class.isAssignableFrom(type.getComponentType()))) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        out.add(field);
                    } catch (RuntimeException ignored) {
                        // an inaccessible field is skipped
                    }
                }
            }
            return out;
        });
        for (Field f : fields) {
            try {
                Object v = f.get(screen);
                if (v instanceof GuiTextField) {
                    if (((GuiTextField) v).func_146206_l()) {
                        return true;
                    }
                } else if (v instanceof Collection) {
                    for (Object o : (Collection<?>) v) {
                        if (o instanceof GuiTextField && ((GuiTextField) o).func_146206_l()) {
                            return true;
                        }
                    }
                } else if (v instanceof Object[]) {
                    for (Object o : (Object[]) v) {
                        if (o instanceof GuiTextField && ((GuiTextField) o).func_146206_l()) {
                            return true;
                        }
                    }
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
                // an unreadable field counts as not typing
            }
        }
        // If no field holds a focused text field, typing can still come from Focus.bqTyping or
        // Focus.neiTyping.
        return Focus.bqTyping(screen) || Focus.neiTyping(screen);
    }

    /* ---- Debug ---- */

    /**
     * File the debug state is written to, if set.
     */
    private static final String DEBUG = System.getProperty("finehub.debug");

    /**
     * Wall-clock time of the last debug write.
     */
    private static long debugAt;

    private static void debug(GuiScreen screen) {
        long now = System.currentTimeMillis();
        // Debug output is off unless the finehub.debug property is set. When on, it is written at
        // most every 250 ms of wall-clock time.
        if (DEBUG == null || now - debugAt < 250) {
            return;
        }
        debugAt = now;
        Minecraft mc = Minecraft.func_71410_x();
        StringBuilder out = new StringBuilder();
        out.append("screen ").append(screen == null ? "none" : screen.getClass().getName());
        if (screen != null) {
            // This uses integer division, e.g. a display 1920 wide over a screen 960 wide gives
            // scale 2.
            out.append(" scale ").append(mc.field_71443_c / Math.max(1, screen.field_146294_l))
                    .append(" size ").append(screen.field_146294_l)
                    .append(' ').append(screen.field_146295_m);
        }
        out.append('\n');
        out.append("session ").append(session)
                .append(" active ").append(activeTab == null ? "-" : activeTab.id)
                .append(" pending ").append(pendingTab == null ? "-" : pendingTab.id)
                .append(" last ").append(lastId == null ? "-" : lastId)
                .append(" shown ").append(screen != null && shownNow(screen))
                .append('\n');
        out.append("esc ").append(PauseMenu.on() ? "menu" : "game")
                .append(" page ").append(pageMode() ? pageKey : "-")
                .append(" paused ").append(mc.func_147113_T())
                .append(" single ").append(mc.func_71356_B())
                .append(" style ").append(Config.escMenuStyle)
                .append('\n');
        out.append("ring");
        for (Tab t : Tabs.visible()) {
            out.append(' ').append(t.id);
        }
        if (PauseMenu.on() && session) {
            for (PauseMenu.Item it : PauseMenu.nav()) {
                out.append(" item:").append(it.key);
            }
        }
        out.append('\n');
        out.append("tabs");
        for (Tab t : Tabs.visible()) {
            out.append(' ').append(t.id);
        }
        out.append('\n');
        int[] hr = HudHint.rect;
        out.append("hud ").append(HudHint.state())
                .append(" drawn=").append(HudHint.drawn())
                .append(" server=").append(ServerTabs.hudSetting())
                .append(" rect ").append(hr[0]).append(' ').append(hr[1])
                .append(' ').append(hr[2]).append(' ').append(hr[3])
                .append(" key ").append(HudHint.keyLabel().replace(' ', '_'))
                .append('\n');
        if (screen != null) {
            boolean typing;
            try {
                typing = typing(screen);
            } catch (RuntimeException e) {
                typing = false;
            }
            out.append("input typing=").append(typing)
                    .append(" nav=").append(Config.navKeys && shownNow(screen) && navAllowed(screen));
            if (SelfTest.ON) {
                out.append(" selftest=").append(SelfTest.Screen.typed);
            }
            out.append('\n');
        }
        out.append("server hub=").append(ServerTabs.serverHasHub)
                .append(" tabs=").append(ServerTabs.active())
                .append(" version=").append(ServerTabs.version());
        out.append(" titles");
        for (Tab t : Tabs.visible()) {
            out.append(' ').append(t.id).append('=').append(t.title().replace(' ', '_'));
        }
        out.append('\n');
        if (screen != null && shownNow(screen)) {
            out.append("rail ").append(Rail.mode).append(Rail.compact ? " compact " : " full ")
                    .append(Rail.x).append(' ').append(Rail.y).append(' ')
                    .append(Rail.w).append(' ').append(Rail.h).append('\n');
            int[] b = Rail.windowBounds;
            out.append("window ").append(b == null ? "unknown"
                            : b[0] + " " + b[1] + " " + b[2] + " " + b[3]).append('\n');
            for (int i = 0; i < Rail.tabs.size() && i < Rail.rects.length; i++) {
                int[] r = Rail.rects[i];
                Tab t = Rail.tabs.get(i);
                out.append("tab ").append(t.id).append(' ')
                        .append(r[0]).append(' ').append(r[1]).append(' ')
                        .append(r[2]).append(' ').append(r[3])
                        .append(" badge=").append(t.badge() == null ? "-" : "'" + t.badge() + "'")
                        .append(" hudCount=").append(t.hudCounts())
                        .append(" title=").append(t.title())
                        .append(" icon=").append(t.icon() == null ? "-"
                                : t.icon().toString().replace(' ', '_'))
                        .append('\n');
            }
            int[] c = Rail.close;
            out.append("close ").append(c[0]).append(' ').append(c[1]).append(' ')
                    .append(c[2]).append(' ').append(c[3]).append('\n');
            int[] br = Rail.blockRect;
            out.append("block ").append(Rail.block).append(' ')
                    .append(br[0]).append(' ').append(br[1]).append(' ')
                    .append(br[2]).append(' ').append(br[3]).append('\n');
            for (int i = 0; i < Rail.items.size() && i < Rail.itemRects.length; i++) {
                int[] r = Rail.itemRects[i];
                PauseMenu.Item it = Rail.items.get(i);
                out.append("item ").append(it.key).append(' ')
                        .append(r[0]).append(' ').append(r[1]).append(' ')
                        .append(r[2]).append(' ').append(r[3])
                        .append(" enabled=").append(it.enabled)
                        .append(" label=").append(it.label.replace(' ', '_'))
                        .append('\n');
            }
            if (Rail.popupOf != null && Rail.popRect != null) {
                int[] p = Rail.popRect;
                out.append("popup ").append(Rail.popupOf.key).append(' ')
                        .append(p[0]).append(' ').append(p[1]).append(' ')
                        .append(p[2]).append(' ').append(p[3]).append('\n');
                for (int i = 0; i < Rail.popItems.size() && i < Rail.popRects.length; i++) {
                    int[] r = Rail.popRects[i];
                    PauseMenu.Item it = Rail.popItems.get(i);
                    out.append("pitem ").append(it.key).append(' ')
                            .append(r[0]).append(' ').append(r[1]).append(' ')
                            .append(r[2]).append(' ').append(r[3])
                            .append(" enabled=").append(it.enabled)
                            .append(" label=").append(it.label.replace(' ', '_'))
                            .append('\n');
                }
            }
        }
        if (session && PauseMenu.on() && !PauseMenu.menuStyle()) {
            out.append("foreign");
            for (PauseMenu.Item it : PauseMenu.foreign()) {
                out.append(' ').append(it.button.field_146127_k)
                        .append('=').append(it.label.replace(' ', '_'));
            }
            out.append('\n');
        }
        if (screen != null) {
            out.append("pageinput escBack=").append(Pages.escBack(screen))
                    .append(" waitingKey=").append(Pages.waitingKey(screen))
                    .append(" deepTyping=").append(Pages.deepTyping(screen))
                    .append('\n');
            Pages.debug(screen, out);
        }
        for (Tab t : Tabs.all()) {
            if (!t.opensWith.isEmpty()) {
                out.append("opened ").append(t.id).append(" by ").append(t.opensWith).append('\n');
            }
        }
        // The whole file is replaced on each write. Write errors are ignored so debug output never
        // breaks the game.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(DEBUG)), StandardCharsets.UTF_8)) {
            w.write(out.toString());
        } catch (Exception ignored) {
        }
    }
}
