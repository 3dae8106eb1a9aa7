/*
 * Draws a screen for team claims: a square map of the chunks around the player sits beside a side
 * panel with tabs, and a drawer of extra pages slides out from the panel. The map shows sampled
 * terrain with claim fills, borders, the chunk selection and player heads on top. Each frame first
 * clears the clickable zones, the visible text fields and the tooltip lines, and the drawing code
 * refills them, so the mouse and key handlers act on what the last frame drew. Shown data is read
 * from the static state on Net, which timed requests in the tick method and requests fired when a
 * drawer page opens keep fresh; user actions go out through other Net calls. The selection is a
 * set of packed chunk coordinates, sorted again each frame into claimable, freeable and own lists
 * that the buttons and drawer pages send. Layout is recomputed before drawing, the drawer is drawn
 * before the panel, and tooltips are drawn last.
 */
package su.fm.fineclaims.client;

import cpw.mods.fml.common.Loader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.block.Block;
import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.StatCollector;
import net.minecraft.world.chunk.Chunk;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

import su.fm.finelib.client.ScrollBars;

/**
 * Client-side screen of the team and its claims. The claim map (terrain, claim borders, grid,
 * selection, player heads and tooltips) is drawn by hand, beside the panel with its tabs, the help
 * icon and the limit bars. Each frame's draw code appends to tooltip, and the clickable chips and
 * fields are keyed by string ids such as "invite:" plus a name.
 */
public class GuiClaims extends GuiScreen {

    // Debug dump file path; the file is deleted when the screen closes. The property is read once,
    // when the class loads. Setting it later has no effect.
    private static final String DEBUG = System.getProperty("fineclaims.debug");
    // With fineveins: team vein sharing can be switched in settings.
    private static final boolean FINEVEINS = Loader.isModLoaded("fineveins");

    /**
     * Index of the active panel tab, and also the position of its label in the tab strip drawn by
     * drawPanel. TAB_STAFF is reachable only while the map data reports staff info; drawPanel
     * falls back to TAB_CLAIMS once a reply arrives without it.
     */
    static final int TAB_CLAIMS = 0, TAB_TEAM = 1, TAB_STAFF = 2;

    // Drawer pages.
    static final int NONE = 0, FLAGS = 1, INVITE = 2;
    /**
     * The page numbers also serve as keys into the scroll map when a page hands its own number to
     * scrolled(). The other keys used there, 103 for the per-chunk fakes list and TEAM_LIST, must
     * stay clear of these values, or two lists would share one offset.
     */
    static final int FAKES = 3, SETTINGS = 4, STAFF = 5, SERVER = 6, ECO = 7, EMOJI = 8;

    /**
     * Fixed panel width in GUI pixels. layout() subtracts it from the window width, and every tab
     * draws inside it.
     */
    private static final int PANEL_W = 150;
    /**
     * Fixed drawer width. In the wide layout the map is shrunk so that this width plus a gap fits
     * beside the panel.
     */
    private static final int DRAWER_W = 172;
    /**
     * M is subtracted twice from the window height and width in layout(), leaving that much space
     * on each side of the box.
     */
    private static final int M = 8;
    /**
     * G is the spacing layout() puts between the map and the panel and between the panel and the
     * drawer.
     */
    private static final int G = 6;
    /**
     * Length of the drawer slide. render divides the elapsed time by it to get a 0..1 progress, so
     * a larger value gives a slower slide.
     */
    private static final long SLIDE_MS = 170L;
    /**
     * Left inset of the panel title, and the base of the tab strip's x position.
     */
    private static final int PAD = 6;
    /**
     * Each entry is wrapped to 240 pixels on its own by helpIcon after {key} is replaced by the
     * current key name, so one entry may take several tooltip lines.
     */
    private static final String[] HELP = {
        "§lКарта привата §7(клавиша {key}, /claims)",
        "§eЛКМ§f с протяжкой - выделить прямоугольник чанков.",
        "§eCtrl + ЛКМ§f - добавить или убрать один чанк, §eCtrl + протяжка§f - добавить прямоугольник: можно выбрать разрозненные чанки, как Ctrl в проводнике.",
        "§eПКМ§f - снять выделение, §eколесо§f - масштаб.",
        "§eЗанять§f - свободные чанки выделения, §eОсвободить§f - ваши.",
        "§6Чанки§f - сколько всего чанков у привата во всех мирах; чанк защищён на всю высоту мира. Ваши регионы WorldGuard, если они есть, тоже идут в этот счёт.",
        "§6Участки§f - отдельные куски привата: чанки, соприкасающиеся сторонами, - один участок. Лимит участков не даёт раскидать чанки по всей карте: занимайте рядом со своими.",
        "§6Команда§f - глава, офицеры и участники делят один приват; лимиты - по высшему рангу в команде. Офицер принимает и исключает участников, занимает и освобождает чанки, меняет флаги, название, тег и цвет, но не распускает команду.",
        "§6Флаги§f - правила WorldGuard: для всего привата или для выделенных чанков (переопределяют приват). Видны только флаги, на которые у вас есть право.",
        "§6Механизмы§f - фейк-игроки модов (карьеры, големы, ...), которым разрешено работать в привате: во всём или только в выделенных чанках. Они не участники и не занимают места.",
        "§cСверх лимита§f (лимит уменьшился) - в привате нельзя строить и пользоваться, пока не освободите лишнее.",
        "§6Посмотреть в мире§f - окно прячется, в мире видны границы приватов вокруг вас; §e{key}§f или §eEsc§f - назад к карте. §6Границы в мире§f - оставить их и без окна.",
        "§6Карта JourneyMap§f - приваты на миникарте и большой карте (кнопка слоя «Приваты» на большой карте). Свои - везде, чужие - рядом с вами, если сервер не открыл их во всём мире.",
        "§6Тайлы§f в подсказке чанка - блоки с данными (сундуки, машины, трубы и т.п.), как их считает /chunktiles. Когда их больше лимита чанка, новые такие блоки не ставятся.",
    };

    // View radius in chunks, sent to the server. Static, so the zoom survives reopening the
    // screen. The wheel keeps it in 4..16 in steps of 2.
    private static int radius = 12;

    /**
     * Screen shown again by close(); it may be null, and close() then also hands focus back to the
     * game.
     */
    private final GuiScreen parent;
    /**
     * Currently chosen tab, one of the TAB_ constants. The tab zones set it directly when clicked.
     */
    private int tab;

    // Page shown when the drawer last had one, so the content stays while it slides off.
    private int drawer = NONE;
    /**
     * Page whose contents are drawn. Unlike drawer, it is not cleared on close: render resets it
     * to NONE only when the slide-out animation has fully finished.
     */
    private int drawerShown = NONE;
    /**
     * True while the drawer is open or opening. Together with drawerAt it decides which way anim
     * runs.
     */
    private boolean drawerOpen;
    /**
     * Time the last open-from-closed or close began; the slide progress is measured from it.
     */
    private long drawerAt;
    /**
     * Slide progress from 0 (hidden) to 1 (fully out), recomputed at the top of every frame.
     * layout() uses it to shift the box and the drawer.
     */
    private float anim;

    // Layout, recomputed each frame from the window size.
    private int viewCx, viewCz;
    /**
     * mapRoom and mapSize hold the same value: the side of the square map. cell is mapRoom divided
     * by the number of chunks across, rounded down. It only drives size thresholds (grid, head
     * sizes), while sx/sy place the exact chunk edges.
     */
    private int mapRoom, cell, mapX, mapY, mapSize;
    /**
     * Panel origin and height, which match the map's top and side, plus the drawer's current x,
     * which moves while the drawer slides.
     */
    private int panelX, panelY, panelH, drawerX;
    /**
     * True when the drawer fits beside the panel. False means it slides over the map and panel
     * area, and inMap() must then exclude it.
     */
    private boolean inline;

    // Terrain image drawn under the claims, if available.
    private DynamicTexture terrain;
    /**
     * Fixed name under which the terrain texture is registered; drawTerrain skips drawing while it
     * is null.
     */
    private ResourceLocation terrainLocation;

    // Chunk selection and drag state. The LinkedHashSet keeps selection order and ignores duplicate
    // entries.
    private final Set<Long> selected = new LinkedHashSet<>();
    /**
     * dragging is set by a left press on the map. dragMoved becomes true once the pointer leaves
     * the press chunk. dragCtrl records whether Ctrl was held at the press, which makes the
     * release add to the selection instead of replacing it.
     */
    private boolean dragging, dragMoved, dragCtrl;
    /**
     * Drag corners in chunk coordinates: (dragX0, dragZ0) is the press chunk and (dragX1, dragZ1)
     * the current one, clamped to the visible square while dragging.
     */
    private int dragX0, dragZ0, dragX1, dragZ1;
    // Selection sorted by what can be done with it (refilled each frame).
    private final List<long[]> claimable = new ArrayList<>();
    /**
     * Selected chunks the player may give up: own ones when unclaiming is allowed or bypass is on,
     * and other players' ones for staff with both staff-unclaim and bypass.
     */
    private final List<long[]> freeable = new ArrayList<>();
    /**
     * Every selected chunk of the OWN kind, whether or not it can be freed. It drives the
     * chunk-scope flags, the fakes and the server-naming actions.
     */
    private final List<long[]> mineSelected = new ArrayList<>();

    /**
     * Times of the last map, team and online-list requests, which the tick method compares against
     * its intervals. Setting lastMap to 0 forces a map request on the next tick.
     */
    private long lastMap, lastTeam, lastOnline;

    // Clickable regions of the frame being drawn.
    private static final class Zone {
        /**
         * Id of the zone, such as "invite:" plus a name. Only the debug dump reads it.
         */
        final String name;
        /**
         * Hit rectangle in GUI pixels, already cut down to the clip rectangle when one was active.
         */
        final int x, y, w, h;
        /**
         * Run on a left click; many zones use an empty action just to swallow the click so it does
         * not reach the map.
         */
        final Runnable action;

        Zone(String name, int x, int y, int w, int h, Runnable action) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }
    }

    // Row-drawing callback for a list.
    private interface Rows {
        /**
         * Receives the top y already moved up by the current scroll offset and returns the full
         * height of the content drawn from there. scrolled() uses that height to clamp the offset
         * and size the bar.
         */
        int draw(int y);
    }

    /**
     * Filled in draw order. Clicks scan it from the end, so a zone registered later wins over an
     * earlier one it overlaps.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * clipX0 == Integer.MIN_VALUE means no clip is active; the other three bounds are read only
     * when it is not.
     */
    private int clipX0 = Integer.MIN_VALUE, clipY0, clipX1, clipY1;
    /**
     * Mouse position given to the current render call. The hover tests use it, and so does the
     * wheel handler, which runs outside render.
     */
    private int mouseX, mouseY;
    // Tooltips add here during a draw, rendered last so they float above everything.
    private final List<String> tooltip = new ArrayList<>();
    // When non-null, collects the positions of drawn heads
    private StringBuilder debugHeads;

    // Text fields; visibleFields holds those drawn this frame.
    private GuiTextField nameField, filterField, fakeField, renameField, valueField;
    /**
     * All fields are created in the set-up method, so unfocus() checks for null only in case it
     * runs before that.
     */
    private GuiTextField setFilterField, tagField, penField, radiusField, emojiField;
    /**
     * Cleared at the top of each frame and refilled by textField(). Ticking, clicks and key input
     * reach only these fields, so a field on a closed page receives nothing.
     */
    private final List<GuiTextField> visibleFields = new ArrayList<>();

    // Scroll offset per list id. One ScrollBars serves the whole screen.
    private final Map<Integer, Integer> scroll = new HashMap<>();
    // What the drawing pass reported the hovered page can scroll: its range and the page.
    private int scrollMax, scrollPage = -1;
    /**
     * The scroll-bar helper works on the same map as scrolled() and the wheel code, so a drag on a
     * bar and a wheel turn change the same offset.
     */
    private final ScrollBars bars = new ScrollBars(scroll);
    // Mouse y of the last press, handed to the scroll bar.
    private int pressY;

    /**
     * Scroll key of the member list. It is far from the drawer page numbers, so it never shares an
     * offset with a drawer page.
     */
    private static final int TEAM_LIST = 900;
    /**
     * Largest scroll offset of the member list, set by drawTeamTab and used by the wheel handler
     * as its upper bound.
     */
    private int teamMax;

    private boolean flagChunks;               // false — «весь приват», true — выделенные чанки
    private String editing;                   // имя флага с открытым редактором значения
    private String expanded;                  // имя флага с развёрнутой строкой «описание/группа»
    /**
     * Time of the last flag request. A reply is taken as fresh only when its receivedAt is at or
     * after this.
     */
    private long flagsAsked;

    /**
     * Key of the two-click action that is waiting for its second click, for example "leave" or
     * "kick:" plus a name. confirmAt holds when it was set.
     */
    private String confirm;
    private long confirmAt;

    // Staff info panel: the chunk it is for.
    private int staffCx, staffCz;
    /**
     * Set once the staff info has been requested, so an empty result shows a loader instead of
     * nothing.
     */
    private boolean staffAsked;

    /**
     * True when the fakes drawer edits only the selected own chunks instead of the whole claim.
     */
    private boolean fakesChunks;
    /**
     * Time of the last per-chunk fakes request or change. Replies older than it are shown as
     * loading.
     */
    private long fakesAsked;

    // Pen colour for new server chunks; -1 for none.
    private int penColor = -1;
    /**
     * Radius of the last "count" press of the server square, or -1. A second press with the same
     * radius within 30 s really claims the square.
     */
    private int squareAsked = -1;
    private long squareAskedAt;

    /**
     * Chunk count chosen in the donate purchase row. drawEco clamps it between the minimum
     * purchase and the room left each frame.
     */
    private int donateCount;
    /**
     * Time of the last balance request; the tick method asks again every 10 s while the eco page
     * is open.
     */
    private long ecoAsked;

    // Modal confirmation dialog.
    private String askTitle, askText, askOk;
    /**
     * A non-null action means the modal dialog is showing. Key input, the map tooltip, map presses
     * and the wheel all check it.
     */
    private Runnable askAction;

    /**
     * Search text the cached emoji rows were built for. A different query rebuilds them.
     */
    private String emojiQuery;
    /**
     * Number of emoji entries when the rows were built. -1 forces a first build, and a change in
     * the count rebuilds the rows.
     */
    private int emojiCount = -1;
    /**
     * Cached list rows: a one-element array holding a String is a heading; any other array holds
     * up to one row's worth of emoji entries.
     */
    private final List<Object[]> emojiRows = new ArrayList<>();

    /**
     * Time of the last written debug dump, used to space dumps at least 250 ms apart.
     */
    private long debugAt;

    /**
     * Remembers the screen to return to and the tab to open on; everything else is set up when the
     * screen is initialised.
     */
    public GuiClaims(GuiScreen parent, int tab) {
        this.parent = parent;
        this.tab = tab;
    }

    /**
     * Sets the screen up: turns on key repeat, centres the view on the player's current chunk,
     * creates every text field, then computes the layout, samples the terrain and asks for the map
     * and team state. The view centre is taken only here, so the map does not follow the player
     * while the screen stays open.
     */
    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        WorldBorders.endLook();
        // Flooring before the arithmetic shift gives the right chunk for negative positions: x =
        // -0.5 floors to -1, and -1 >> 4 is -1; block -17 gives chunk -2.
        viewCx = MathHelper.func_76128_c(field_146297_k.field_71439_g.field_70165_t) >> 4;
        viewCz = MathHelper.func_76128_c(field_146297_k.field_71439_g.field_70161_v) >> 4;

        // Each call gives the field's width in pixels and its maximum length. The radius field
        // accepts two characters, and radiusValue() later checks the result against the server's
        // maximum.
        nameField = field(120, 24);
        filterField = field(120, 16);
        fakeField = field(110, 40);
        renameField = field(110, 24);
        valueField = field(156, 200);
        setFilterField = field(148, 30);
        tagField = field(60, 16);
        penField = field(114, 40);
        radiusField = field(28, 2);
        emojiField = field(156, 40);

        // buildTerrain reads viewCx/viewCz and radius, so the view centre must be set before it;
        // request() sends the current radius.
        layout();
        buildTerrain();
        request();
        Net.requestTeam();
        // Stamped after the immediate request so the 5 s team refresh counts from now.
        lastTeam = System.currentTimeMillis();
    }

    /**
     * Creates a 12-pixel-high field at 0,0 with the given width and length limit. textField()
     * moves it to its real place each frame.
     */
    private GuiTextField field(int w, int max) {
        GuiTextField f = new GuiTextField(this.field_146289_q, 0, 0, w, 12);
        f.func_146203_f(max);
        return f;
    }

    // Square map on the left, panel beside it; the drawer sits beside the panel when
    // there is room, otherwise it slides over it. In the wide layout the whole box
    // shifts while the drawer opens so that it stays centred.
    private void layout() {
        // Map side in the overlay layout, where only the panel and one gap stand beside the map.
        // For example, in a 480x270 GUI this is min(254, 480 - 16 - 150 - 6 = 308) = 254.
        int stacked = Math.min(field_146295_m - 2 * M, field_146294_l - 2 * M - PANEL_W - G);

        // Map side when the drawer also has to fit beside the panel. For the same 480x270 GUI this
        // is min(254, 308 - 172 - 6 = 130) = 130.
        int side = Math.min(field_146295_m - 2 * M,
                field_146294_l - 2 * M - PANEL_W - G - DRAWER_W - G);

        // The wide layout is used only if its map is at least 160 pixels and at least 80% of the
        // overlay map. In the 480x270 example, 130 < 160, so the drawer overlays and the map gets
        // 254.
        inline = side >= 160 && side * 10 >= stacked * 8;
        // The map never gets smaller than 60 pixels, even in a tiny window, so the later division
        // has room.
        mapRoom = Math.max(60, inline ? side : stacked);

        int chunksAcross = 2 * radius + 1;
        // At radius 12 there are 25 chunks across, so a 254-pixel map gives cell = 10. The
        // leftover 4 pixels are spread by sx/sy's rounding instead of being lost.
        cell = Math.max(1, mapRoom / chunksAcross);
        mapSize = mapRoom;

        int wClosed = mapRoom + G + PANEL_W;
        int wOpen = wClosed + G + DRAWER_W;
        int xClosed = (field_146294_l - wClosed) / 2;
        int xOpen = (field_146294_l - wOpen) / 2;
        // In the wide layout the box's left edge moves from the closed-centre position to the
        // open-centre position as anim goes 0..1, so the map, panel and drawer stay centred
        // together. In the overlay layout the box stays put.
        int outer = inline ? Math.round(xClosed + (xOpen - xClosed) * anim) : xClosed;

        mapX = outer;
        mapY = (field_146295_m - mapRoom) / 2;
        panelX = outer + mapRoom + G;
        panelY = (field_146295_m - mapRoom) / 2;
        panelH = mapRoom;

        if (inline) {
            // Inline, the drawer starts hidden under the panel and slides right by the panel width
            // plus a gap. Because the drawer is drawn before the panel, the part still under the
            // panel is covered.
            drawerX = panelX + Math.round((PANEL_W + G) * anim);
        } else {
            // In the overlay layout the drawer slides left from under the panel over the map's
            // right side; overDrawer() then keeps map clicks and tooltips out of it.
            drawerX = panelX - Math.round((DRAWER_W + G) * anim);
        }
    }

    /**
     * Stamps the time before asking, so the 3 s refresh in the tick method waits a full interval
     * after every explicit request as well.
     */
    private void request() {
        lastMap = System.currentTimeMillis();
        Net.requestMap(radius);
    }

    /**
     * Periodic refresh: the map every 3 s and the team every 5 s, the online list only while the
     * invite page is open and the balance only while the eco page is open. Then the fields drawn
     * last frame are ticked.
     */
    @Override
    public void func_73876_c() {
        long now = System.currentTimeMillis();
        if (now - lastMap > 3000L) {
            request();
        }
        if (now - lastTeam > 5000L) {
            lastTeam = now;
            Net.requestTeam();
        }
        if (drawer == INVITE && now - lastOnline > 3000L) {
            lastOnline = now;
            Net.requestOnline();
        }
        if (drawer == ECO && now - ecoAsked > 10000L) {
            ecoAsked = now;
            Net.ecoBalance();
        }
        // Only fields that were visible last frame are ticked, so fields on hidden pages get no
        // cursor updates.
        for (GuiTextField f : visibleFields) {
            f.func_146178_a();
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /**
     * Called when the screen goes away: turns key repeat off, removes the debug dump file if one
     * is configured, and frees the terrain texture. Nulling the texture lets the next set-up
     * create a fresh one instead of freeing it twice.
     */
    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        if (DEBUG != null) {
            new File(DEBUG).delete();
        }
        if (terrain != null) {
            terrain.func_147631_c();
            terrain = null;
        }
    }

    private void close() {
        this.field_146297_k.func_147108_a(parent);
        // With no parent screen, give the focus back to the game.
        if (parent == null) {
            this.field_146297_k.func_71381_h();
        }
    }

    // ----------------------------------------------------------------- terrain

    // Renders the chunks around the view into one texture, 16 pixels per chunk.
    private void buildTerrain() {
        // The texture has 16 pixels per chunk, so radius 12 gives 25 chunks and a 400x400 image.
        int side = 2 * radius + 1;
        // Any previous texture is freed before the new one replaces it, which matters because
        // zooming rebuilds the texture.
        if (terrain != null) {
            terrain.func_147631_c();
        }
        terrain = new DynamicTexture(side * 16, side * 16);
        // Loaded under one name, so the new texture takes the old one's place in the texture
        // manager instead of piling up there under a fresh name each time.
        terrainLocation = new ResourceLocation("fineclaims", "dynamic/map");
        field_146297_k.func_110434_K().func_110579_a(terrainLocation, terrain);
        // Writing to this array changes the texture's pixels; they reach the GPU only when the
        // call at the end of the method runs.
        int[] pixels = terrain.func_110565_c();

        WorldClient world = this.field_146297_k.field_71441_e;
        int w = side * 16;

        for (int cz = 0; cz < side; cz++) {
            for (int cx = 0; cx < side; cx++) {
                // Chunk coordinates run from viewCx - radius to viewCx + radius, matching the area
                // the map draws.
                Chunk chunk = world
                        .func_72964_e(viewCx - radius + cx, viewCz - radius + cz);

                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Row-major index into the side*16-wide image. For cx = 1, x = 3, cz = 0,
                        // z = 2 in a 400-wide image: (0*16 + 2)*400 + 16 + 3 = 819.
                        int i = (cz * 16 + z) * w + cx * 16 + x;
                        // A chunk that is missing, or that fails the chunk's own check, is filled
                        // with one dark colour instead of being sampled.
                        pixels[i] = (chunk == null || chunk.func_76621_g()) ? 0xFF1A1A1F
                                : column(chunk, x, z);
                    }
                }
            }
        }

        // Sends the filled pixel array to the texture; without this step the map would keep
        // showing the texture's previous contents.
        terrain.func_110564_a();
    }

    // Top visible block's map colour, shaded by the height of the block to the north.
    private static int column(Chunk chunk, int x, int z) {
        // -1 means no block in the column passed topY's tests; such a column gets an even darker
        // colour than an unloaded chunk.
        int y = topY(chunk, x, z);
        if (y < 0) {
            return 0xFF101014;
        }

        Block block = chunk.func_150810_a(x, y, z);

        MapColor color = block.func_149728_f(chunk.func_76628_c(x, y, z));
        // A block without a map colour falls back to mid grey instead of failing.
        int rgb = color == null ? 0x7F7F7F : color.field_76291_p;

        // Only the neighbour inside the same chunk is looked at. On the chunk's first row (z = 0)
        // the column's own height is used, so that row is drawn without shading.
        int north = z > 0 ? topY(chunk, x, z - 1) : y;

        // A lower north neighbour brightens the column by 12% and a higher one darkens it by 18%,
        // which gives the image relief. Equal heights keep the colour.
        float shade = north < y ? 1.12F : north > y ? 0.82F : 1.0F;

        // Each channel is scaled and capped at 255: 240 * 1.12 = 268.8, which is capped to 255,
        // while 127 * 1.12 = 142.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * shade));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * shade));
        int b = Math.min(255, (int) ((rgb & 0xFF) * shade));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Scans down from the height the chunk reports for the column, capped at 255. It returns the
     * first y whose block passes both the material test and the map-colour test, or -1 if none
     * does down to y = 0.
     */
    private static int topY(Chunk chunk, int x, int z) {
        for (int y = Math.min(255, chunk.func_76611_b(x, z)); y >= 0; y--) {
            Block block = chunk.func_150810_a(x, y, z);
            if (block.func_149688_o() != Material.field_151579_a
                    && block.func_149728_f(chunk.func_76628_c(x, y, z)) != MapColor.field_151660_b) {
                return y;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------ coordinates

    // Screen edge of a chunk, rounded up.
    private int sx(int cx) {
        // Left screen edge of chunk column cx. floorDiv(a + side - 1, side) rounds the exact
        // position up, and neighbouring chunks share edges, so cells tile with no gaps. With
        // mapSize 254 and 25 chunks, offset 1 gives ceil(254/25) = 11 and offset 2 gives
        // ceil(508/25) = 21, so cells are 11 then 10 pixels wide.
        int side = 2 * radius + 1;
        return mapX + Math.floorDiv((cx - (viewCx - radius)) * mapSize + side - 1, side);
    }

    /**
     * Same mapping as sx for rows; the bottom edge of row cz is sy(cz + 1).
     */
    private int sy(int cz) {
        int side = 2 * radius + 1;
        return mapY + Math.floorDiv((cz - (viewCz - radius)) * mapSize + side - 1, side);
    }

    /**
     * Inverse of sx, rounded down. Using floorDiv keeps points left of the map on negative
     * offsets; for example 11 pixels in, with 25 chunks over 254 pixels, gives floor(275/254) = 1
     * chunk past the left edge.
     */
    private int chunkAtX(int x) {
        return viewCx - radius + Math.floorDiv((x - mapX) * (2 * radius + 1), mapSize);
    }

    private int chunkAtZ(int y) {
        return viewCz - radius + Math.floorDiv((y - mapY) * (2 * radius + 1), mapSize);
    }

    // Block position on screen: same mapping, finer.
    private float fx(double blockX) {
        // Fractional version of sx for block positions. A block in the middle of the centre chunk,
        // viewCx*16 + 8, lands half a cell past that chunk's left edge.
        return (float) (mapX + (blockX / 16.0 - (viewCx - radius)) * mapSize / (2 * radius + 1));
    }

    private float fy(double blockZ) {
        return (float) (mapY + (blockZ / 16.0 - (viewCz - radius)) * mapSize / (2 * radius + 1));
    }

    /**
     * A point counts as on the map only when it is inside the map square and not under an overlay
     * drawer, so the drawer is not selected through.
     */
    private boolean inMap(int x, int y) {
        return x >= mapX && y >= mapY && x < mapX + mapSize && y < mapY + mapSize && !overDrawer(x, y);
    }

    // A drawer lying over the map, also while it slides, hides the map under it.
    private boolean overDrawer(int x, int y) {
        // Only the overlay layout can cover the map; inline the drawer stays beside the panel.
        // While anim is 0 the drawer is hidden, so nothing is excluded.
        return !inline && anim > 0 && x >= drawerX && x < drawerX + DRAWER_W
                && y >= panelY && y < panelY + panelH;
    }

    /**
     * Packs a chunk into one long: cx in the high 32 bits and cz in the low 32. cz is masked so a
     * negative cz does not fill the high half. For example, pack(1, -1) is 0x00000001FFFFFFFF.
     */
    private static long pack(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    private static int ux(long c) {
        // The arithmetic shift keeps the sign, so pack(-3, z) gives back -3.
        return (int) (c >> 32);
    }

    private static int uz(long c) {
        // Cutting to int takes the low 32 bits back, so 0xFFFFFFFF becomes -1 again.
        return (int) c;
    }

    // ----------------------------------------------------------------- ui kit

    // Every clickable thing registers here; a field registers too.
    private void zone(String name, int x, int y, int w, int h, Runnable action) {
        // With a clip active, the zone is cut down to the part inside it, and it is dropped
        // entirely when nothing of it is visible.
        if (clipX0 != Integer.MIN_VALUE) {
            // Clipped to what's visible: a half-scrolled row must neither be
            // clickable nor steal another row's click.
            int x0 = Math.max(x, clipX0), y0 = Math.max(y, clipY0);
            int x1 = Math.min(x + w, clipX1), y1 = Math.min(y + h, clipY1);
            if (x1 <= x0 || y1 <= y0) {
                return;
            }
            x = x0;
            y = y0;
            w = x1 - x0;
            h = y1 - y0;
        }
        // The zone is appended. Since clicks scan from the end, anything registered later in the
        // frame, such as the panel drawn over the drawer, takes precedence.
        zones.add(new Zone(name, x, y, w, h, action));
    }

    // False while a scroll bar is busy.
    private boolean hover(int x, int y, int w, int h) {
        // No hover highlight is given while a scroll bar is busy. With a clip active, the mouse
        // must also be inside the clip, so rows scrolled out of view do not light up.
        return !bars.busy() && Ui.in(mouseX, mouseY, x, y, w, h) && (clipX0 == Integer.MIN_VALUE
                || Ui.in(mouseX, mouseY, clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0));
    }

    /**
     * A disabled button is still drawn, in muted colours, but registers no zone, so a click on it
     * goes to whatever zone lies underneath.
     */
    private void button(String name, int x, int y, int w, int h, String text, boolean enabled, Runnable action) {
        boolean hov = enabled && hover(x, y, w, h);
        Ui.rect(x, y, x + w, y + h, !enabled ? 0xFF1C1C22 : (hov ? 0xFF3A5F8A : 0xFF26323F));
        Ui.rect(x, y + h - 1, x + w, y + h, enabled ? 0xFF5AA8FF : 0xFF2A2A33);
        String t = Ui.trim(this.field_146289_q, text, w - 4);
        int tw = this.field_146289_q.func_78256_a(t);
        this.field_146289_q.func_78261_a(t, x + (w - tw) / 2, y + (h - 8) / 2,
                enabled ? 0xFFFFFFFF : 0xFF60606A);
        if (enabled) {
            zone(name, x, y, w, h, action);
        }
    }

    /**
     * A chip is a 10-pixel-high framed label that always registers its zone. Its fill takes the
     * chip's colour at a fixed alpha while hovered.
     */
    private void chip(String name, int x, int y, int w, String text, int color, Runnable action) {
        boolean hov = hover(x, y, w, 10);
        Ui.rect(x, y, x + w, y + 10, hov ? (0x60000000 | (color & 0xFFFFFF)) : 0x40000000);
        Ui.frame(x, y, x + w, y + 10, color);
        int tw = this.field_146289_q.func_78256_a(text);
        this.field_146289_q.func_78276_b(text, x + (w - tw) / 2, y + 1, hov ? 0xFFFFFFFF : color);
        zone(name, x, y, w, 10, action);
    }

    // Button for a drawer page; the arrow shows only when the text leaves room for it.
    private void drawerButton(String name, int x, int y, int w, String text, int page,
            boolean enabled, Runnable action) {
        button(name, x, y, w, 13, text, enabled, action);
        // The arrow is drawn only when the label leaves 18 pixels free on the right. It points
        // back while this page is the open one, telling the user a second click closes the drawer.
        if (enabled && this.field_146289_q.func_78256_a(text) <= w - 18) {
            Ui.icon(drawerOpen && drawer == page ? Ui.LEFT : Ui.RIGHT,
                    x + w - 7, y + 4, 0xFFC8D8EC);
        }
    }

    // Chip with an icon instead of text.
    private void chipIcon(String name, int x, int y, int w, String[] icon, int color,
            Runnable action) {
        // Same look as chip() with an icon centred in place of text: the icon's width comes from
        // iconW and its height from its number of rows.
        boolean hov = hover(x, y, w, 10);
        Ui.rect(x, y, x + w, y + 10, hov ? (0x60000000 | (color & 0xFFFFFF)) : 0x40000000);
        Ui.frame(x, y, x + w, y + 10, color);
        Ui.icon(icon, x + (w - Ui.iconW(icon)) / 2, y + (10 - icon.length) / 2, hov ? 0xFFFFFFFF : color);
        zone(name, x, y, w, 10, action);
    }

    /**
     * The box is 8 pixels wide with the text 12 pixels to its right, trimmed to w - 12. A disabled
     * checkbox registers no zone.
     */
    private void checkbox(String name, int x, int y, int w, String text, boolean value, boolean enabled,
            Runnable action) {
        boolean hov = enabled && hover(x, y, w, 10);
        Ui.frame(x, y + 1, x + 8, y + 9, enabled ? (hov ? 0xFFFFFFFF : 0xFF8A8A96) : 0xFF60606A);
        if (value) {
            Ui.rect(x + 2, y + 3, x + 6, y + 7, enabled ? 0xFF7FE0A0 : 0xFF60606A);
        }
        this.field_146289_q.func_78276_b(Ui.trim(this.field_146289_q, text, w - 12), x + 12, y + 1,
                enabled ? (hov ? 0xFFFFFFFF : 0xFFD8D8DE) : 0xFF60606A);
        if (enabled) {
            zone(name, x, y, w, 10, action);
        }
    }

    // Also positions the field: its own x,y is what its clicks are tested against.
    private void textField(String name, GuiTextField f, int x, int y) {
        // The field's own x and y are set every frame so its drawing and its click handling both
        // use where the page placed it this frame.
        f.field_146209_f = x;
        f.field_146210_g = y;
        f.func_146194_f();
        // A field scrolled fully out of the clip is neither ticked nor clickable.
        if (clipX0 != Integer.MIN_VALUE && (y + 12 <= clipY0 || y >= clipY1)) {
            return;
        }
        this.visibleFields.add(f);
        // The empty zone exists only to swallow the click. The field itself already got the press
        // through visibleFields before the zones were scanned, so without this zone the click
        // would fall through to the map or a control behind the field.
        zone("field:" + name, x, y, f.func_146200_o(), 12, () -> {
        });
    }

    // Clipping rectangles are GUI coordinates; GL wants the flipped, scaled ones.
    private void clip(int x, int y, int w, int h) {
        // The GUI-space rectangle is stored for zone() and hover(), while GL gets pixels: scaled
        // by the GUI factor and measured from the bottom of the display. At scale 2 on a 720-pixel
        // display, a rectangle at y = 100 with h = 50 becomes scissor y = 720 - 300 = 420 with
        // height 100.
        clipX0 = x;
        clipY0 = y;
        clipX1 = x + w;
        clipY1 = y + h;
        int f = scale();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x * f, this.field_146297_k.field_71440_d - (y + h) * f,
                Math.max(0, w * f), Math.max(0, h * f));
    }

    /**
     * GUI scale factor for the current display size. It is recomputed each call, so a window
     * resize is picked up on the next frame.
     */
    private int scale() {
        return new ScaledResolution(this.field_146297_k, this.field_146297_k.field_71443_c,
                this.field_146297_k.field_71440_d).func_78325_e();
    }

    /**
     * Sets the sentinel back so later zones and hovers are unclipped, and turns GL's scissor test
     * off.
     */
    private void unclip() {
        clipX0 = Integer.MIN_VALUE;
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    // ------------------------------------------------------------------ drawer

    // First call arms, a second one within four seconds runs.
    private boolean confirmed(String key) {
        // Example: a click on "leave" at 0 s arms it and returns false; a second click at 3 s
        // returns true and disarms it; a second click at 5 s would arm it again instead. Only one
        // key can be armed, so arming another action cancels the first.
        long now = System.currentTimeMillis();
        if (key.equals(confirm) && now - confirmAt < 4000) {
            confirm = null;
            return true;
        }
        confirm = key;
        confirmAt = now;
        return false;
    }

    /**
     * Read-only form of confirmed(), used by labels and tooltips to show the "again to confirm"
     * text while the key is armed.
     */
    private boolean asking(String key) {
        return key.equals(confirm) && System.currentTimeMillis() - confirmAt < 4000;
    }

    /**
     * Clicking the button of the page already open closes the drawer. Switching pages while open
     * keeps anim at 1, so the new content appears at once. Only an open from closed restarts the
     * slide timer.
     */
    private void openDrawer(int page) {
        if (drawerOpen && drawer == page) {
            closeDrawer();
            return;
        }
        if (!drawerOpen) {
            drawerAt = System.currentTimeMillis();
        }
        drawerOpen = true;
        drawer = page;
        drawerShown = page;
        // Editor and details state belong to the flags page, so they are cleared on every page
        // change, along with keyboard focus.
        editing = null;
        expanded = null;
        unfocus();

        // Each page starts its own data request, or fills its fields from the current team or map
        // state, when it opens.
        if (page == FLAGS) {
            askFlags();
        } else if (page == INVITE) {
            lastOnline = System.currentTimeMillis();
            Net.requestOnline();
        } else if (page == STAFF) {
            askStaff();
        } else if (page == SETTINGS) {
            // A solo player's team name is not put in the field. The tag limit is kept at least 1,
            // and an emoji tag is left out of the plain text field.
            renameField.func_146180_a(Net.team.solo ? "" : Net.team.name);
            tagField.func_146203_f(Math.max(1, Net.team.tagMax));
            tagField.func_146180_a(Emojis.isEmoji(Net.team.tag) ? "" : Net.team.tag);
        } else if (page == FAKES) {
            // Chunk mode is chosen only when own chunks are selected and the team reports v3;
            // otherwise the page starts on the whole claim.
            fakesChunks = !mineSelected.isEmpty() && Net.team.v3;
            askChunkFakes();
        } else if (page == ECO) {
            ecoAsked = System.currentTimeMillis();
            Net.ecoBalance();
        } else if (page == EMOJI) {
            emojiField.func_146180_a("");
            // The emoji page is reset to the top and an empty search every time it opens.
            scroll.put(EMOJI, 0);
        } else if (page == SERVER) {
            penField.func_146180_a(Net.data.penName);
            penColor = Net.data.penColor;
            // Radius 2 is filled in only if the field is empty, so a value typed earlier survives
            // reopening the page.
            if (radiusField.func_146179_b().isEmpty()) {
                radiusField.func_146180_a("2");
            }
        }
    }

    /**
     * drawer becomes NONE at once, so the open-arrow and the per-page timers stop. drawerShown
     * keeps the page so its content is still drawn while sliding out.
     */
    private void closeDrawer() {
        if (drawerOpen) {
            drawerOpen = false;
            drawerAt = System.currentTimeMillis();
            drawer = NONE;
            unfocus();
        }
    }

    /**
     * Every field loses focus. Typed text stays, so reopening a page shows what was entered.
     */
    private void unfocus() {
        for (GuiTextField f : new GuiTextField[] { nameField, filterField, fakeField,
                renameField, valueField, setFilterField, tagField, penField, radiusField, emojiField }) {
            if (f != null) {
                f.func_146195_b(false);
            }
        }
    }

    // ------------------------------------------------------------------ render

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        // The mouse position is stored first because every hover test in this frame reads these
        // fields instead of parameters.
        mouseX = mx;
        mouseY = my;
        // The scroll-bar helper is given the mouse before anything is drawn, so the busy state
        // that hover() checks is current for this frame.
        bars.frame(my, Mouse.isButtonDown(0));
        // These three lists are rebuilt by the drawing below; anything left over from the last
        // frame would make stale buttons clickable.
        zones.clear();
        visibleFields.clear();
        tooltip.clear();

        long now = System.currentTimeMillis();
        // Slide progress: for example 85 ms after a change, t = 85/170 = 0.5. Opening runs the
        // eased value up and closing runs it down from 1.
        float t = Math.min(1f, (now - drawerAt) / (float) SLIDE_MS);
        anim = drawerOpen ? Ui.ease(t) : 1f - Ui.ease(t);
        // Once fully closed, the drawer content stops being drawn and its zones stop being
        // registered.
        if (!drawerOpen && anim <= 0) {
            drawerShown = NONE;
        }

        // Positions are recomputed every frame because anim moves the box and the drawer, and the
        // window may have been resized.
        layout();

        Ui.rect(0, 0, field_146294_l, field_146295_m, 0xD80E0E12);

        drawMap();

        // The drawer first, so the panel draws over it.
        if (anim > 0 && drawerShown != NONE) {
            // Drawer zones are registered before the panel's, so where the two overlap the panel's
            // controls win clicks.
            drawDrawer();
        }
        drawPanel();

        // The dialog is drawn after everything else and clears the zones and tooltip gathered so
        // far, so while it is open only its own buttons react.
        if (askAction != null) {
            drawAsk();
        }

        // The chunk tooltip is only a fallback: any tooltip from the panel or drawer, an active
        // drag, a busy scroll bar or an open dialog suppresses it.
        if (tooltip.isEmpty() && inMap(mx, my) && !dragging && !bars.busy() && askAction == null) {
            mapTooltip(mx, my);
        }
        if (!tooltip.isEmpty()) {
            this.drawHoveringText(tooltip, mx, my, this.field_146289_q);
            GL11.glDisable(GL11.GL_LIGHTING);
        }

        // The dump runs last so it can record this frame's zones and the head positions collected
        // while drawing.
        debug();
    }

    // --- the territory map and players on top of it ---

    private void drawMap() {
        // A one-pixel frame is drawn around the map before the terrain covers the inside.
        Ui.rect(mapX - 1, mapY - 1, mapX + mapSize + 1, mapY + mapSize + 1, 0xFF34343F);
        drawTerrain();
        ClaimData d = Net.data;
        int side = 2 * radius + 1;

        // Translucent fills with thin borders where the territory changes
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                int cx = viewCx - radius + x;
                int cz = viewCz - radius + z;
                // A kind of 0 or less, or one past the colour tables, is skipped, which leaves
                // free chunks as bare terrain.
                byte kind = d.kind(cx, cz);
                if (kind <= 0 || kind >= Ui.FILL.length) continue;
                int x0 = sx(cx);
                int y0 = sy(cz);
                int x1 = sx(cx + 1);
                int y1 = sy(cz + 1);
                ClaimData.Label label = d.label(cx, cz);
                // Some owned chunks take the label's color for their border
                int edge = Ui.EDGE[kind];
                int fill = Ui.FILL[kind];
                if ((kind == ClaimData.OTHER || kind == ClaimData.SERVER || (kind == ClaimData.OWN && d.serverMode())) && label != null) {
                    edge = 0xFF000000 | label.color;
                }
                // Own locked claim gets its own fill
                if (kind == ClaimData.OWN && d.locked()) fill = 0x55D9534F;
                Ui.rect(x0, y0, x1, y1, fill);
                // Border only where the kind or owner changes
                String owner = d.owner(cx, cz);
                // Each side gets an edge line only when the neighbour differs in kind or owner.
                // Neighbours just outside the view are looked up too, so claims crossing the map
                // edge get no edge there.
                if (differs(d, kind, owner, cx, cz - 1)) Ui.rect(x0, y0, x1, y0 + 1, edge);
                if (differs(d, kind, owner, cx, cz + 1)) Ui.rect(x0, y1 - 1, x1, y1, edge);
                if (differs(d, kind, owner, cx - 1, cz)) Ui.rect(x0, y0, x0 + 1, y1, edge);
                if (differs(d, kind, owner, cx + 1, cz)) Ui.rect(x1 - 1, y0, x1, y1, edge);
                // Marker for chunks with their own flags, only on large enough cells
                if (d.hasFlags(cx, cz) && (x1 - x0) >= 7) {
                    Ui.rect(x1 - 4, y0 + 2, x1 - 2, y0 + 4, 0xFFFFFFFF);
                }
            }
        }

        // Chunk grid - only when zoomed in enough for it to read as a grid, not as noise
        if (ClientConfig.mapGrid && cell >= 3) {
            // The grid is darker on large cells (6 pixels and up) and fainter on 3–5 pixel cells.
            int c = (cell >= 6) ? 0x40000000 : 0x26000000;
            // Lines run only at inner chunk edges (i from 1 to side - 1) and use sx/sy, so they
            // sit exactly on the cell edges of the fills.
            for (int i = 1; i < side; i++) {
                int gx = sx(viewCx - radius + i);
                int gy = sy(viewCz - radius + i);
                Ui.rect(gx, mapY, gx + 1, mapY + mapSize, c);
                Ui.rect(mapX, gy, mapX + mapSize, gy + 1, c);
            }
        }

        // Selection and players are drawn after the fills and grid so they stay on top.
        drawSelection();
        drawPlayers();
    }

    // True if the neighbouring chunk has another kind or another owner
    private static boolean differs(ClaimData d, byte kind, String owner,
                                   int cx, int cz) {
        // A neighbour differs when its kind or its owner string is different. The owner is
        // compared with equals on the neighbour's value, so d.owner must not return null there.
        return d.kind(cx, cz) != kind || !d.owner(cx, cz).equals(owner);
    }

    // Terrain texture stretched over the whole map area
    private void drawTerrain() {
        // Without a texture only the frame and the claim overlays are drawn.
        if (terrainLocation == null) {
            return;
        }
        // The texture is bound and drawn as one quad with UVs 0..1, so the 16-pixels-per-chunk
        // image is stretched to the map square whatever its size.
        field_146297_k.func_110434_K().func_110577_a(terrainLocation);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        Tessellator t = Tessellator.field_78398_a;
        t.func_78382_b();
        t.func_78374_a(mapX, mapY + mapSize, 0.0D, 0.0D, 1.0D);
        t.func_78374_a(mapX + mapSize, mapY + mapSize, 0.0D, 1.0D, 1.0D);
        t.func_78374_a(mapX + mapSize, mapY, 0.0D, 1.0D, 0.0D);
        t.func_78374_a(mapX, mapY, 0.0D, 0.0D, 0.0D);
        t.func_78381_a();
    }


    // Splits the selection into claimable, freeable and own chunks
    private void sortSelection() {
        // The three lists are rebuilt from scratch on every call. drawSelection calls this each
        // frame, and the mouse-release handler calls it too, so the drawer logic sees the new
        // selection at once.
        claimable.clear();
        freeable.clear();
        mineSelected.clear();
        ClaimData d = Net.data;
        for (long c : selected) {
            int x = ux(c);
            int z = uz(c);
            byte kind = d.kind(x, z);
            // Free chunks become claimable. Own chunks always count as selected-own and become
            // freeable when unclaiming is allowed or bypass is on. Other players' chunks become
            // freeable only for staff with both staff-unclaim and bypass. Every other kind is
            // ignored.
            if (kind == ClaimData.FREE) {
                claimable.add(new long[]{x, z});
            } else if (kind == ClaimData.OWN) {
                mineSelected.add(new long[]{x, z});
                if (d.canUnclaim() || d.bypass()) {
                    freeable.add(new long[]{x, z});
                }
            } else if (kind == ClaimData.OTHER && d.staffUnclaim() && d.bypass()) {
                // Staff with bypass may free another's claim
                freeable.add(new long[]{x, z});
            }
        }
    }

    /**
     * Both corners are included. A drag from (3, 5) to (1, 6) covers x 1..3 and z 5..6, which is
     * six chunks.
     */
    private Set<Long> dragRect() {
        Set<Long> rect = new LinkedHashSet<>();
        int x0 = Math.min(dragX0, dragX1);
        int x1 = Math.max(dragX0, dragX1);
        int z0 = Math.min(dragZ0, dragZ1);
        int z1 = Math.max(dragZ0, dragZ1);
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
                rect.add(pack(x, z));
            }
        }
        return rect;
    }

    private void drawSelection() {
        sortSelection();
        // Selected chunks keep being drawn after zooming, but one is skipped once its top-left
        // corner leaves the map.
        for (long c : selected) {
            int x = ux(c);
            int z = uz(c);
            int x0 = sx(x);
            int y0 = sy(z);
            int x1 = sx(x + 1);
            int y1 = sy(z + 1);
            // Only the top-left corner is tested, so a chunk whose corner is on the map is drawn
            // whole even at the far edge.
            if (x0 < mapX || y0 < mapY || x0 >= mapX + mapSize || y0 >= mapY + mapSize) continue;
            Ui.rect(x0, y0, x1, y1, 0x38FFFFFF);
            // Sharp border only along the selection boundary
            if (!selected.contains(pack(x, z - 1))) Ui.rect(x0, y0, x1, y0 + 1, 0xFFFFFFFF);
            if (!selected.contains(pack(x, z + 1))) Ui.rect(x0, y1 - 1, x1, y1, 0xFFFFFFFF);
            if (!selected.contains(pack(x - 1, z))) Ui.rect(x0, y0, x0 + 1, y1, 0xFFFFFFFF);
            if (!selected.contains(pack(x + 1, z))) Ui.rect(x1 - 1, y0, x1, y1, 0xFFFFFFFF);
        }

        // Show the drag rectangle while it is happening
        if (dragging && dragMoved) {
            int x0 = Math.min(dragX0, dragX1);
            int x1 = Math.max(dragX0, dragX1);
            int z0 = Math.min(dragZ0, dragZ1);
            int z1 = Math.max(dragZ0, dragZ1);
            int ax = sx(x0);
            int ay = sy(z0);
            int bx = sx(x1 + 1);
            int by = sy(z1 + 1);
            // A Ctrl drag is drawn in green to show it will add to the selection, and a plain drag
            // in white to show it will replace it.
            Ui.rect(ax, ay, bx, by, dragCtrl ? 0x2A7FE0A0 : 0x30FFFFFF);
            Ui.frame(ax - 1, ay - 1, bx + 1, by + 1, dragCtrl ? 0xFF7FE0A0 : 0xFFFFFFFF);
        }
    }

    /**
     * Draws team mates from the server's positions first, then the other loaded players, then the
     * player's own facing arrow and head last so they stay on top.
     */
    private void drawPlayers() {
        ClaimData d = Net.data;
        Set<String> drawn = new HashSet<>();

        String me = field_146297_k.field_71439_g.func_70005_c_();
        // Lower-cased names of everyone drawn so far. The player's own name is added first so it
        // is not drawn again as a mate or a loaded player, and a mate who is also loaded is drawn
        // only once.
        drawn.add(me.toLowerCase(Locale.ROOT));
        // Other heads are cell - 3 pixels, kept within 7..11. The player's own head below is cell
        // - 2, kept within 8..14.
        int small = Math.max(7, Math.min(11, cell - 3));
        // Team mates known from the server, drawn without an entity
        for (ClaimData.Mate m : d.mates) {
            if (drawn.add(m.name.toLowerCase(Locale.ROOT))) {
                // Mates are drawn with a null entity and the server's block coordinates, which
                // lets mates who are not loaded nearby still appear.
                head(m.name, null, m.x, m.z, small, 0xFF7FE0A0);
            }
        }
        // Other loaded players
        for (Object o : field_146297_k.field_71441_e.field_73010_i) {
            if (!(o instanceof AbstractClientPlayer)) continue;
            AbstractClientPlayer p = (AbstractClientPlayer) o;
            if (drawn.add(p.func_70005_c_().toLowerCase(Locale.ROOT))) {
                head(p.func_70005_c_(), p, p.field_70165_t, p.field_70161_v, small, 0xFFD8D8DE);
            }
        }
        double px = field_146297_k.field_71439_g.field_70165_t;
        double pz = field_146297_k.field_71439_g.field_70161_v;
        int size = Math.max(8, Math.min(14, cell - 2));
        float hx = fx(px);
        float hy = fy(pz);
        // Turns the view yaw into a map direction: yaw 0 gives (0, 1), pointing down the map (+z);
        // yaw 90 gives (-1, 0), pointing left (-x).
        double yaw = Math.toRadians(field_146297_k.field_71439_g.field_70177_z);
        // Facing direction on the map from the player's yaw
        float dx = (float) -Math.sin(yaw);
        float dz = (float) Math.cos(yaw);
        // The arrow is placed five pixels beyond the edge of the head, so the head does not hide
        // it.
        float tip = size / 2f + 5f;
        arrow(hx + dx * tip, hy + dz * tip, dx, dz);
        head(me, field_146297_k.field_71439_g, px, pz, size, 0xFFFFFFFF);
    }

    private void head(String name, AbstractClientPlayer entity, double x, double z,
                      int size, int border) {
        // Heads more than one head size outside the map are skipped; those nearer the edge are
        // still drawn and may overhang the frame.
        float hx = fx(x);
        float hy = fy(z);
        if (hx < mapX - size || hy < mapY - size || hx > mapX + mapSize + size || hy > mapY + mapSize + size) return;
        int x0 = Math.round(hx - size / 2f);
        int y0 = Math.round(hy - size / 2f);
        // The border colour's alpha is forced to full, so only its RGB comes from the argument.
        Ui.rect(x0 - 1, y0 - 1, x0 + size + 1, y0 + size + 1, 0xFF000000 | border & 0xFFFFFF);
        Heads.draw(name, entity, x0, y0, size);
        // Only while debug() has a buffer open is each drawn head's name, corner and size
        // recorded.
        if (debugHeads != null) {
            debugHeads.append("head ").append(name).append(' ').append(x0).append(' ')
                    .append(y0).append(' ').append(size).append('\n');
        }
        // Own head gets no tooltip
        if (Ui.in(mouseX, mouseY, x0, y0, size, size)
                && !name.equals(field_146297_k.field_71439_g.func_70005_c_())) {
            // The tooltip is only queued here; render shows it after all drawing. Because the list
            // is then not empty, no chunk tooltip is added under the head.
            tooltip.add("\u00A7f" + name);
        }
    }

    // Direction triangle: a black outline triangle with a smaller white one on top.
    private void arrow(float x, float y, float dx, float dz) {
        // Texturing is turned off and blending on for the flat triangles; texturing is turned back
        // on at the end, since later drawing expects it.
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        Tessellator t = Tessellator.field_78398_a;
        float px = -dz; // perpendicular to the direction - for the triangle's wings
        float pz = dx;
        // Mode 4 is GL_TRIANGLES, so the six vertices make two triangles: a black outer one and a
        // white one inside it.
        t.func_78371_b(4);
        t.func_78370_a(0, 0, 0, 255);
        // The outer tip is 5 pixels ahead and the base corners 4 pixels to each side and 1 back.
        // The white triangle uses 3.5, 2.6 and 0.2, so a black rim shows around it.
        t.func_78377_a(x + dx * 5.0F, y + dz * 5.0F, 0.0D);
        t.func_78377_a(x - px * 4.0F - dx, y - pz * 4.0F - dz, 0.0D);
        t.func_78377_a(x + px * 4.0F - dx, y + pz * 4.0F - dz, 0.0D);
        t.func_78370_a(255, 255, 255, 255);
        t.func_78377_a(x + dx * 3.5F, y + dz * 3.5F, 0.0D);
        t.func_78377_a(x - px * 2.6F - dx * 0.2F, y - pz * 2.6F - dz * 0.2F, 0.0D);
        t.func_78377_a(x + px * 2.6F - dx * 0.2F, y + pz * 2.6F - dz * 0.2F, 0.0D);
        t.func_78381_a();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }


    /**
     * Builds the tooltip of the chunk under the mouse: its coordinates and block range, an
     * ownership line chosen by kind, and then lines for over-limit, own flags and tiles.
     */
    private void mapTooltip(int mx, int my) {
        int cx = chunkAtX(mx);
        int cz = chunkAtZ(my);
        ClaimData d = Net.data;
        byte kind = d.kind(cx, cz);
        ClaimData.Label label = d.label(cx, cz);
        String text = label == null ? "" : label.text;
        // Block range via << 4: chunk -2 covers blocks -32..-17, and chunk 3 covers 48..63.
        tooltip.add("Чанк " + cx + ", " + cz + "  \u00A77(блоки "
                + (cx << 4) + ".." + ((cx << 4) + 15) + ", "
                + (cz << 4) + ".." + ((cz << 4) + 15) + ")");
        switch (kind) {
            case ClaimData.OWN:
                // For own chunks the wording depends on the mode, checked in this order: server
                // mode, party claim, acting for another team, then a plain personal claim.
                tooltip.add("\u00A7a" + (
                        d.serverMode()
                                ? "Территория сервера «" + text + "» (режим сервера)"
                                : d.party()
                                ? "Приват вашей команды «" + text + "»"
                                : d.acting()
                                ? "Приват «" + text + "» (вы действуете за неё)"
                                : "Ваш приват"));
                break;
            case ClaimData.OTHER:
                // A label whose leader differs from its text is taken as a team, with its tag and
                // leader; otherwise the text is shown as a player's name.
                tooltip.add("\u00A7c" + (label != null && !label.leader.equals(text)
                        ? "Команда «" + text + "»"
                        + (label.tag.isEmpty() ? "" : " [" + Emojis.text(field_146289_q, label.tag) + "\u00A7c]")
                        + ", глава " + label.leader
                        : "Приват игрока " + text));
                break;
            case ClaimData.MEMBER:
                // A member chunk whose label has no key is shown as a plain region; one with a key
                // is shown as a claim.
                tooltip.add("\u00A7b" + (label == null || label.key.isEmpty()
                        ? "Регион " + text + ", вы участник"
                        : "Приват «" + text + "», вы участник"));
                break;
            case ClaimData.LEGACY_OWN:
                tooltip.add("\u00A7eВаш регион " + text + " \u00A77(в счёт лимита чанков)");
                break;
            case ClaimData.FOREIGN:
                tooltip.add("\u00A77Регион " + text);
                break;
            case ClaimData.SERVER:
                tooltip.add("\u00A76Территория сервера «" + text + "»");
                break;
            default:
                tooltip.add("\u00A77Свободно");
                break;
        }
        if (label != null && label.locked) {
            tooltip.add("\u00A7cсверх лимита");
        }
        if (d.hasFlags(cx, cz)) {
            tooltip.add("\u00A78у чанка свои флаги");
        }
        tilesLine(d, cx, cz);
    }

    // Tile count line: -1 no data, -2 chunk not loaded, -3 remembered count
    private void tilesLine(ClaimData d, int cx, int cz) {
        // -1 adds nothing. For -3 the remembered count comes from oldTiles as { count, minutes ago
        // }, and a null there also adds nothing.
        int n = d.tiles(cx, cz);
        if (n == -1) return;
        if (n == -2) {
            tooltip.add("\u00A78Тайлы: чанк не загружен");
            return;
        }
        String age = "";
        if (n == -3) {
            int[] old = d.oldTiles(cx, cz);
            if (old == null) return;
            n = old[0];
            age = " \u00A78(чанк выгружен, "
                    + (old[1] < 1 ? "меньше минуты" : old[1] + " мин") + " назад)";
        }
        int limit = d.tileLimit;
        // Colour by how full the chunk is, with the danger and warning thresholds taken as
        // percentages of the limit. For limit 200 and warn 75: 150 gives 15000 >= 15000, which is
        // yellow; with danger 90, 180 turns red; 201 is red for being over. A limit of 0 or less
        // shows white.
        String color = limit <= 0 ? "\u00A7f"
                : n > limit ? "\u00A7c"
                : n * 100 >= limit * d.tileDanger ? "\u00A7c"
                : n * 100 >= limit * d.tileWarn ? "\u00A7e" : "\u00A7a";
        tooltip.add("\u00A77Тайлы: " + color + n
                + (limit > 0 ? " \u00A77/ " + limit : "") + age);
        // Past the limit and exactly at it get different lines: at the limit, one more tile block
        // is still allowed by this text's logic; past it, new ones are refused.
        if (limit > 0 && n > limit) {
            tooltip.add("\u00A7cСверх лимита: блоки с тайлами здесь не ставятся");
        } else if (limit > 0 && n == limit) {
            tooltip.add("\u00A7eЕщё один блок с тайлом - и чанк упрётся в лимит");
        }
    }

	/**
	 * Draws the panel background, title, help badge and tab strip, then hands the space below the
	 * tabs to the chosen tab's drawing method. The staff tab is added only while the server
	 * reports staff info. With no map reply yet, a notice replaces every tab's content.
	 */
	private void drawPanel()
	{
		int x = panelX, y = panelY, w = PANEL_W;
		Ui.rect(x, y, x + w, y + panelH, 0xF0141419);
		Ui.rect(x, y, x + w, y + 1, 0xFF34343F);
		field_146289_q.func_78261_a("Приват по чанкам", x + PAD, y + 5, 0xFFFFFFFF);
		helpIcon(x + w - 14, y + 3);

		ClaimData d = Net.data;
		boolean staff = d.staffInfo();
		String[] tabs = staff ? new String[] {"Приват", "Команда", "Персонал"}
				: new String[] {"Приват", "Команда"};
		// Tab width from the panel width: 150 - 8 = 142, giving 71 for two tabs or 47 for three,
		// each drawn 2 pixels narrower to leave a gap.
		int tw = (w - 8) / tabs.length;
		for (int i = 0; i < tabs.length; i++)
		{
			int tx = x + PAD - 2 + i * tw;
			boolean on = tab == i;
			boolean hov = hover(tx, y + 17, tw - 2, 13);
			Ui.rect(tx, y + 17, tx + tw - 2, y + 30, on ? 0xFF26323F : (hov ? 0xFF1F2630 : 0xFF18181E));
			if (on) Ui.rect(tx, y + 29, tx + tw - 2, y + 30, 0xFF5AA8FF);
			String label = tabs[i];
			// The team tab gets a dot while there are incoming invites, and its label is offset so
			// label plus dot stay centred.
			boolean mark = i == TAB_TEAM && !Net.team.incoming.isEmpty();
			int lw = field_146289_q.func_78256_a(label) + (mark ? 6 : 0);
			field_146289_q.func_78276_b(label, tx + (tw - 2 - lw) / 2, y + 20, on ? 0xFFFFFFFF : 0xFF8A8A96);
			if (mark) Ui.icon(Ui.DOT, tx + (tw - 2 - lw) / 2 + lw - 3, y + 22, 0xFFFFC83D);
			final int index = i;
			// The loop index is copied into a final so each tab's action keeps its own index.
			// Opening the team tab also asks for fresh team data.
			zone("tab" + i, tx, y + 17, tw - 2, 13, () -> { tab = index; if (index == TAB_TEAM) Net.requestTeam(); });
		}
		// Staff tab is shown only while the server reports staffInfo; fall back if it vanished.
		if (tab == TAB_STAFF && !staff && d.receivedAt != 0L) tab = TAB_CLAIMS;

		// The tab content starts 6 pixels below the 13-pixel tab strip.
		int top = y + 36;
		// receivedAt == 0 means no map reply has arrived since start, so there is nothing to draw
		// in any tab.
		if (d.receivedAt == 0L)
		{
			field_146289_q.func_78261_a("Сервер не ответил", x + PAD, top, 0xFF8A8A96);
			field_146289_q.func_78261_a("(нет плагина FineClaims?)", x + PAD, top + 10, 0xFF8A8A96);
			return;
		}

		if (tab == TAB_TEAM) drawTeamTab(x, top, w);
		else if (tab == TAB_STAFF) drawStaffTab(x, top, w);
		else drawClaimsTab(x, top, w);
	}

	/** A "?" badge that shows the help text as a tooltip while hovered. */
	private void helpIcon(int x, int y)
	{
		// The badge's zone has an empty action, so clicking it does nothing but also does not
		// reach anything behind it.
		boolean hov = hover(x, y, 11, 11);
		Ui.rect(x, y, x + 11, y + 11, hov ? 0xFF3A5F8A : 0xFF26323F);
		Ui.frame(x, y, x + 11, y + 11, hov ? 0xFFFFFFFF : 0xFF5AA8FF);
		field_146289_q.func_78276_b("?", x + 3, y + 2, 0xFFFFFFFF);
		zone("help", x, y, 11, 11, () -> { });
		if (hov)
			for (String line : HELP) tooltip.addAll(field_146289_q.func_78271_c(line.replace("{key}", ClientSide.keyName()), 240));
	}

	/**
	 * Convenience form without the over-limit warning badge.
	 */
	private int bar(int x, int y, int w, String label, int used, int max) { return bar(x, y, w, label, used, max, null); }

	private int bar(int x, int y, int w, String label, int used, int max, String warning)
	{
		// Without limits only the count is written and no bar is drawn, so the row is 12 pixels
		// instead of 17.
		if (Net.data.unlimited())
		{
			field_146289_q.func_78261_a(label + ": " + used + " §7(без лимита)", x, y, 0xFFD8D8DE);
			return y + 12;
		}
		String text = label + ": " + used + " / " + max;
		field_146289_q.func_78261_a(text, x, y, 0xFFD8D8DE);
		if (warning != null && !warning.isEmpty())
		{
			int wx = x + field_146289_q.func_78256_a(text) + 4;
			// The warning badge sits 4 pixels after the text; hovering it shows the warning
			// wrapped to 230 pixels under a fixed heading.
			boolean hov = hover(wx - 1, y - 1, field_146289_q.func_78256_a("(!)") + 2, 10);
			field_146289_q.func_78261_a("(!)", wx, y, hov ? 0xFFFFFFFF : 0xFFFF9C8F);
			zone("limit-warning", wx - 1, y - 1, field_146289_q.func_78256_a("(!)") + 2, 10, () -> { });
			if (hov)
			{
				tooltip.add("\u00a7cЕсли лимит уменьшится");
				tooltip.addAll(field_146289_q.func_78271_c("\u00a77" + warning, 230));
			}
		}
		int by = y + 10;
		Ui.rect(x, by, x + w, by + 3, 0xFF2A2A33);
		// Bar fill is w * used / max, capped to the width; a limit of 0 or less gives an empty
		// bar. For w = 138, used 45, max 60 it is 103 pixels, green because 450 < 540. Used 55
		// gives 550 >= 540, which is yellow; over the limit is red.
		int fill = max <= 0 ? 0 : Math.min(w, w * used / max);
		Ui.rect(x, by, x + fill, by + 3, used > max ? 0xFFFF6B60 : (used * 10 >= max * 9 ? 0xFFFFC83D : 0xFF4CE07F));
		// Returns the y for the next row: the bar's top plus 7, which is y + 17 in all.
		return by + 7;
	}

    /**
     * Lays out the claims tab from both ends: status, rank, limit bars, notices, the selection
     * count and, if it fits, the legend flow down from the top; the two checkboxes, the look
     * button and the claim, unclaim and flags buttons are pinned to the bottom. The message fills
     * whatever space is left between them.
     */
    private void drawClaimsTab(int x, int top, int w) {
        ClaimData d = Net.data;
        int y = top;
        int bottom = panelY + panelH - 6;
        // The three bottom buttons stack at 15-pixel steps from btnY; the tool rows start 40
        // pixels above them.
        int btnY = bottom - 45;
        int toolsY = btnY - 40;
        // строка состояния: чей сейчас режим — кружок цвета, дальше чем управляем
        int sc = !d.party() && !d.acting() ? 0xFF7FE0A0 : Net.team.color | 0xFF000000;

        // Server mode overrides every other status colour.
        if (d.serverMode()) sc = 0xFFFFC83D;

        Ui.rect(x + 6, y + 1, x + 12, y + 7, sc);
        String who = d.serverMode() ? "За сервер"
            + (d.penName.isEmpty() ? "" : ": «" + d.penName + "»")
            : d.acting() ? "За: " + d.teamLabel
            : d.party() ? "Команда «" + d.teamLabel + "»" : "Ваш приват";
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, who, w - 20), x + 16, y, 0xFFD8D8DE);

        y += 10;

        // Server mode replaces the rank line; otherwise the rank is shown, with a marker when
        // bypass is on.
        field_146289_q.func_78276_b(d.serverMode() ? "§6Серверный приват"
            : "Ранг: " + d.tier + (d.bypass() ? " §c(обход)" : ""), x + 6, y, 0xFF8A8A96);
        y += 12;

        // The chunk bar carries the limit warning text; the area bar has none.
        y = bar(x + 6, y, w - 12, "Чанки", d.usedChunks, d.maxChunks, d.limitWarning);
        y = bar(x + 6, y, w - 12, "Участки", d.usedAreas, d.maxAreas);

        // замок сверх лимита — рамка, а не кнопка
        if (d.locked()) {
            Ui.rect(x + 4, y, x + w - 4, y + 22, 0x60D9534F);
            field_146289_q.func_78276_b("Сверх лимита: приват", x + 8, y + 2, 0xFFFFFFFF);
            field_146289_q.func_78276_b("заблокирован, освободите", x + 8, y + 12, 0xFFFFFFFF);
            y += 25;
        }

        if (!d.allowed()) {
            field_146289_q.func_78261_a("В этом мире приват выключен", x + 6, y, 0xFFFF8A7A);
            y += 11;
        }

        if (!selected.isEmpty()) {
            // The two numbers in brackets are the claimable and own counts from the last
            // sortSelection, not the full selection size.
            field_146289_q.func_78276_b("Выделено: " + selected.size()
                + " §7(своб. " + claimable.size() + ", ваших " + mineSelected.size() + ")", x + 6, y, 0xFFD8D8DE);
            y += 11;
        }

        y += 2;
        // легенду — только если до инструментов хватает места
        boolean legend = toolsY - y > (Ui.NAMES.length - 1) * 9 + 34;

        if (legend) {
            for (int i = 1; i < Ui.NAMES.length; i++) {
                Ui.rect(x + 6, y + 1, x + 13, y + 8, Ui.FILL[i] | 0xFF000000);
                Ui.rect(x + 6, y + 1, x + 13, y + 2, Ui.EDGE[i]); // верхний край — цвет границы
                field_146289_q.func_78276_b(Ui.NAMES[i], x + 17, y, 0xFF8A8A96);

                y += 9;
            }

            y += 3;
        }

        // The server message is squeezed in above the tools and cut off before reaching them.
        message(x, y, w, toolsY - 2);
        checkbox("grid", x + 6, toolsY, w - 12, "Сетка чанков", ClientConfig.mapGrid, true, () -> ClientConfig.setMapGrid(!ClientConfig.mapGrid));

        // The checkbox tooltip is added only when hovered and wrapped to 220 pixels.
        if (hover(x + 6, toolsY, w - 12, 10)) tooltip.addAll(field_146289_q.func_78271_c(
            "§fСетка чанков§7 на этой карте: полупрозрачные линии по краям чанков, чтобы было видно, где кончается один чанк и начинается другой.", 220));

        toolsY += 12;
        checkbox("borders", x + 6, toolsY, w - 12, "Границы в мире", ClientConfig.bordersAlways, true,
            () -> ClientConfig.setBordersAlways(!ClientConfig.bordersAlways));

        if (hover(x + 6, toolsY, w - 12, 10)) tooltip.addAll(field_146289_q.func_78271_c(
            "§fГраницы приватов в мире§7: линии на краях чанков вокруг вас (до " + ClientConfig.bordersRadius
            + " чанков) цветом владельца. С галочкой они остаются и после закрытия окна.", 220));

        toolsY += 12;
        button("look", x + 6, toolsY, w - 12, 13, "Посмотреть в мире", true, () -> {
            // Hands the parent and current tab over before the screen is closed with a null
            // screen, so the world view can bring this tab back.
            WorldBorders.look(parent, tab);
            field_146297_k.func_147108_a(null);
        });

        // Claiming needs at least one free selected chunk, claims allowed in this world, and
        // either the right to claim or bypass.
        boolean canTake = !claimable.isEmpty() && d.allowed() && (d.canClaim() || d.bypass());
        button("claim", x + 6, btnY, w - 12, 13, "Занять" + (claimable.isEmpty() ? "" : " (" + claimable.size() + ")"), canTake, () -> {
            // A copy is sent because claimable is cleared and refilled every frame. The selection
            // is cleared after sending, so the next frame's lists are empty.
            Net.claim(new ArrayList<>(claimable), true);
            selected.clear();
        });

        int hy = btnY + 15;

        button("unclaim", x + 6, hy, w - 12, 13, "Освободить" + (freeable.isEmpty() ? "" : " (" + freeable.size() + ")"),
            !freeable.isEmpty(), () -> {
            Net.claim(new ArrayList<>(freeable), false);
            selected.clear();
        });

        drawerButton("flags", x + 6, hy + 15, w - 12, "Флаги", FLAGS, true,
            () -> { flagChunks = !mineSelected.isEmpty(); openDrawer(FLAGS); });
    }

    /**
     * Shows the latest server message wrapped to the panel for 8 s after it arrived, green when it
     * is marked OK and red otherwise. Lines that would cross bottom are dropped. Returns the y
     * after the last line drawn, or y unchanged when nothing is shown.
     */
    private int message(int x, int y, int w, int bottom) {
        String m = Net.message;
        if (m.isEmpty() || System.currentTimeMillis() - Net.messageAt >= 8000L) return y;

        for (Object line : field_146289_q.func_78271_c(m, w - 12)) {
            if (y + 10 > bottom) break;
            field_146289_q.func_78261_a((String) line, x + 6, y, Net.messageOk ? 0xFF7FE0A0 : 0xFFFF8A7A);
            y += 10;
        }

        return y;
    }

    private static String roleName(int role) {
        // Any role other than LEADER or OFFICER, including NONE or negative values, is shown as a member.
        return role == TeamData.LEADER ? "глава" : role == TeamData.OFFICER ? "офицер" : "участник";
    }

    /**
     * Draws the team tab: pending invites first, then either the create-team form for a solo
     * player or the team header, member list and action buttons. The button rows are pinned to the
     * bottom, and the member list takes whatever height remains above them.
     */
    private void drawTeamTab(int x, int top, int w) {
        TeamData t = Net.team;
        int ty = top;
        int bottom = panelY + panelH - 6;

        // Incoming invites first; expired ones are skipped.
        long now = System.currentTimeMillis();
        for (TeamData.Invite inv : t.incoming) {
            // Invites past their end time are not drawn, even though they stay in the list until
            // the next team update.
            if (inv.until < now) continue;
            Ui.rect(x + 4, ty - 2, x + w - 4, ty + 30, 0x403A8DDE);
            List<?> lines = field_146289_q.func_78271_c(
                    inv.inviter + " зовёт в «" + inv.name + "»", w - 14);
            field_146289_q.func_78276_b((String) lines.get(0), x + 7, ty, 0xFFFFFFFF);
            // Remaining time as m:ss, for example 125 s gives 2:05.
            long left = (inv.until - now) / 1000;
            field_146289_q.func_78276_b(String.format(java.util.Locale.ROOT,
                    "\u00A77%d:%02d", left / 60, left % 60), x + w - 30, ty + 10, 0xFF8A8A96);
            String key = inv.key;
            chip("accept:" + key, x + 7, ty + 17, 52, "Принять", 0xFF7FE0A0,
                    () -> Net.teamAction(Net.ACCEPT, key));
            chip("decline:" + key, x + 62, ty + 17, 58, "Отклонить", 0xFFFF8A7A,
                    () -> Net.teamAction(Net.DECLINE, key));
            ty += 35;
        }

        // No team state received yet.
        if (t.receivedAt == 0) {
            field_146289_q.func_78276_b("...", x + 6, ty, 0xFF8A8A96);
            return;
        }
        boolean eco = t.eco.v6;
        if (t.solo) {
            // A solo player gets one button per row at the bottom.
            int buttonsY = bottom - (eco ? 30 : 15);
            field_146289_q.func_78276_b("Вы не в команде.", x + 6, ty, 0xFFD8D8DE);
            ty += 11;
            for (Object line : field_146289_q.func_78271_c(
                    "\u00A77Команда делит один приват: глава и офицеры управляют, участники строят. "
                            + "Лимиты - по высшему рангу в команде.", w - 12)) {
                field_146289_q.func_78276_b((String) line, x + 6, ty, 0xFF8A8A96);
                ty += 9;
            }
            ty += 4;
            field_146289_q.func_78276_b("Название:", x + 6, ty, 0xFF8A8A96);
            ty += 10;
            textField("name", nameField, x + 7, ty);
            ty += 16;
            String name = nameField.func_146179_b().trim();
            // Creating needs at least three characters after trimming; the Enter key in enter()
            // applies the same rule.
            button("create", x + 6, ty, w - 12, 13, "Создать команду", name.length() >= 3,
                    () -> {
                        Net.teamAction(Net.CREATE, nameField.func_146179_b().trim());
                        nameField.func_146180_a("");
                    });
            ty += 18;
            message(x, ty, w, buttonsY - 2);
            if (eco) {
                drawerButton("eco", x + 6, buttonsY, w - 12,
                        "Лимит: " + t.usedChunks + " / " + t.maxChunks, ECO, true,
                        () -> openDrawer(ECO));
                buttonsY += 15;
            }
            drawerButton("fakes", x + 6, buttonsY, w - 12, "Механизмы", FAKES, true,
                    () -> openDrawer(FAKES));
            return;
        }
        boolean settings = t.may(TeamData.RENAME) || t.may(TeamData.TAG) || t.may(TeamData.COLOR)
                || t.may(TeamData.OPTIONS) || t.may(TeamData.DISBAND);
        boolean invite = t.may(TeamData.INVITE);
        // One row each for fakes/settings and flags/leave, one more for invite when allowed, and
        // one for eco. For example invite and eco give 4 rows, so buttonsY is bottom - 58.
        int rowsOfButtons = (invite ? 3 : 2) + (eco ? 1 : 0);
        int buttonsY = bottom - rowsOfButtons * 15 + 2;
        Ui.rect(x + 6, ty + 1, x + 12, ty + 7, 0xFF000000 | t.color);
        // Tag and voice share this row with the name. Every width gets measured
        // first, then only the name is trimmed so the row fits.
        String tagShow = t.tag.isEmpty() ? "" : " §7[" + Emojis.text(field_146289_q, t.tag) + "§7]";
        int hw = field_146289_q.func_78256_a("HUD") + 8;
        boolean voice = Voice.present() && t.members.size() >= 2;
        int vw = voice ? field_146289_q.func_78256_a("Голос") + 8 : 0;
        int tagW = field_146289_q.func_78256_a(tagShow);
        // The tag and the chips are measured first and only the name is trimmed to fit, keeping at
        // least 20 pixels.
        field_146289_q.func_78261_a(
                Ui.trim(field_146289_q, t.name, Math.max(20, w - 24 - hw - (voice ? vw + 3 : 0) - tagW)) + tagShow,
                x + 16, ty, 0xFFFFFFFF);
        // Opens the party HUD screen.
        chip("party-hud", x + w - 6 - hw, ty - 1, hw, "HUD", 0xFF5AA8FF,
                () -> field_146297_k.func_147108_a(new GuiPartyHud(this)));
        if (voice) {
            // Voice chip: a click rejoins the team voice group when outside it.
            boolean in = Voice.inTeamGroup();
            int vx = x + w - 6 - hw - 3 - vw;
            chip("voice", vx, ty - 1, vw, "Голос",
                    in ? 0xFF7FE0A0 : 0xFFFFC83D, () -> {
                        if (!Voice.inTeamGroup()) Net.voiceRejoin();
                    });
            // Long tooltips are word-wrapped so they stay on screen.
            if (hover(vx, ty - 1, vw, 10)) {
                tooltip.addAll(field_146289_q.func_78271_c(in
                        ? "§aВы в голосовой группе команды§7 (Plasmo Voice). Кто в ней говорит - у того белая рамка вокруг лица на панели команды."
                        : "§eВы не в голосовой группе команды§7 - например, перешли в другую группу. §fЩелчок§7 - вернуться в группу команды.",
                        220));
                // Extra line when auto-rejoin is switched off.
                if (!ClientConfig.voiceAuto) {
                    tooltip.addAll(field_146289_q.func_78271_c(
                            "§7Автовозврат в группу команды выключен (окно §fHUD§7): сервер вас сам не переносит.",
                            220));
                }
            }
        }
        if (hover(x + w - 6 - hw, ty - 1, hw, 10)) {
            tooltip.addAll(field_146289_q.func_78271_c(
                    "§fКоманда на экране§7: панель с лицами, здоровьем и расстоянием до участников, их головы на карте и в мире. "
                            + "Здесь же место панели на экране.",
                    220));
        }
        ty += 11;
        field_146289_q.func_78276_b("Состав: " + t.members.size() + " / " + t.sizeLimit
                + "§7, вы " + roleName(t.myRole), x + 6, ty, 0xFF8A8A96);
        ty += 11;
        if (t.locked) {
            field_146289_q.func_78276_b("§cСверх лимита привата", x + 6, ty, 0xFFFF8A7A);
            ty += 10;
        }
        // The member list scrolls inside the space left above the pending line
        // and the buttons.
        int listBottom = buttonsY - 4 - (t.invited.isEmpty() ? 0 : 11) - 12;
        int rowH = 12;
        // At least one row is always shown. The scroll range is the overflow in pixels: 10 members
        // in 6 rows gives teamMax = (10 - 6) * 12 = 48.
        int rows = Math.max(1, (listBottom - ty) / rowH);
        int listTop = ty;
        teamMax = Math.max(0, (t.members.size() - rows) * rowH);
        // The member list is scrolled under TEAM_LIST. The wheel handler scrolls it directly,
        // since scrolled() does not make this list the wheel target.
        scrolled(TEAM_LIST, x, listTop - 1, w - 2, rows * rowH + 1, y0 -> {
            int yy = y0 + 1;
            for (TeamData.Member m : t.members) {
                // Only rows inside the visible window are drawn.
                if (yy + rowH > listTop - 1 && yy < listTop + rows * rowH) {
                    memberRow(t, m, x, yy, w, rowH);
                }
                yy += rowH;
            }
            return yy - y0;
        });
        ty += rows * rowH + 2;
        if (!t.invited.isEmpty()) {
            field_146289_q.func_78276_b(Ui.trim(field_146289_q,
                    "§7Ждут ответа: " + String.join(", ", t.invited), w - 12), x + 6, ty, 0xFF8A8A96);
            ty += 11;
        }
        message(x, ty, w, buttonsY - 2);
        int by = buttonsY;

        if (eco) {
            drawerButton("eco", x + 6, by, w - 12,
                    "Лимит: " + t.usedChunks + " / " + t.maxChunks, ECO, true,
                    () -> openDrawer(ECO));
            by += 15;
        }
        if (invite) {
            // Pending invites count against the size limit, so the label warns when members plus
            // invited already fill it.
            boolean full = t.members.size() + t.invited.size() >= t.sizeLimit;
            drawerButton("invite", x + 6, by, w - 12,
                    "Пригласить" + (full ? " (мест нет)" : ""), INVITE, true,
                    () -> openDrawer(INVITE));
            by += 15;
        }
        // Width of each of two side-by-side buttons: (150 - 14) / 2 = 68, with 2 pixels between
        // them.
        int half = (w - 14) / 2;
        if (settings) {
            drawerButton("fakes", x + 6, by, half, "Механизмы", FAKES, true,
                    () -> openDrawer(FAKES));

            drawerButton("settings", x + 8 + half, by, half, "Настройки", SETTINGS, true,
                    () -> openDrawer(SETTINGS));
        } else drawerButton("fakes", x + 6, by, w - 12, "Механизмы", FAKES, true,
                () -> openDrawer(FAKES));

        by += 15;
        // The owner gets a full-width flags button; everyone else gets Leave,
        // next to Flags when they may edit flags.
        if (t.myRole == TeamData.LEADER) {
            drawerButton("flags2", x + 6, by, w - 12, "Флаги привата", FLAGS, true,
                    () -> { flagChunks = false; openDrawer(FLAGS); });
        } else {
            // The leave button takes the full row unless the flags button shares it.
            int lw = t.may(TeamData.FLAGS) ? half : w - 12;
            if (t.may(TeamData.FLAGS)) {
                drawerButton("flags2", x + 6, by, half, "Флаги", FLAGS, true,
                        () -> { flagChunks = false; openDrawer(FLAGS); });
            }
            button("leave", x + 6 + (w - 12 - lw), by, lw, 13,
                    asking("leave") ? "Точно уйти?" : "Покинуть", true, () -> {
                        // Leaving takes two clicks within 4 s; the first only changes the label
                        // through asking().
                        if (confirmed("leave")) Net.teamAction(Net.LEAVE, "");
                    });
        }
    }

    /**
     * Draws one member row: head, online dot, role icon, name and tier. While hovered it also
     * draws the management chips the player may use on that member, right to left, and a tooltip
     * for the chip under the mouse or else a summary of the member.
     */
    private void memberRow(TeamData t, TeamData.Member m, int x, int ry, int w, int rowH) {
            boolean hov = hover(x + 4, ry - 1, w - 8, rowH);
            if (hov) Ui.rect(x + 4, ry - 1, x + w - 4, ry + rowH - 1, 0x30FFFFFF);
            Heads.draw(m.name, x + 6, ry, 9.0F);
            // Online dot next to the face
            Ui.rect(x + 16, ry + 6, x + 19, ry + 9, m.online ? 0xFF4CE07F : 0xFF505058);
            int nx = x + 21;
            if (m.role == TeamData.LEADER) { Ui.icon(Ui.CROWN, nx, ry + 2, 0xFFFFC83D); nx += 9; }
            else if (m.role == TeamData.OFFICER) { Ui.icon(Ui.OFFICER_ICON, nx + 1, ry + 1, 0xFF7FC8FF); nx += 9; }
            String me = field_146297_k.field_71439_g.func_70005_c_();
            boolean self = m.name.equalsIgnoreCase(me);
            // Management chips show on hover only.
            boolean kick = !self && m.role != TeamData.LEADER && t.may(TeamData.KICK)
                    && (t.myRole == TeamData.LEADER || m.role == TeamData.MEMBER);
            boolean officer = !self && m.role != TeamData.LEADER && t.may(TeamData.OFFICERS)
                    && t.officers && t.v3;
            boolean transfer = !self && m.role != TeamData.LEADER && t.may(TeamData.TRANSFER);
            // Each chip reserves 16 pixels, but only while hovered does the name get trimmed to
            // make room for them.
            int chips = (kick ? 16 : 0) + (officer ? 16 : 0) + (transfer ? 16 : 0);
            String text = "§f" + m.name + " §7(" + m.tier + ")";
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, text, x + w - 6 - nx - (hov ? chips : 0)),
                    nx, ry + 1, 0xFFD8D8DE);
            String n = m.name;
            // Nothing below is drawn or registered for an unhovered row, so its chips cannot be
            // clicked.
            if (!hov) return;
            // The first chip sits at the right edge, and each following chip moves 16 pixels left.
            int cx = x + w - 20;
            // Tooltip for the chip under the cursor, otherwise the member summary.
            String tip = null;

            if (kick) {
                chipIcon("kick:" + n, cx, ry, 14, Ui.CROSS, 0xFFFF8A7A, () -> {
                    if (confirmed("kick:" + n)) Net.teamAction(Net.KICK, n);
                });
                if (hover(cx, ry, 14, 10)) tip = asking("kick:" + n) ? "§cЕщё раз - исключить " + n
                        : "Исключить из команды";
                cx -= 16;
            }
            if (officer) {
                boolean is = m.role == TeamData.OFFICER;
                chipIcon((is ? "demote:" : "promote:") + n, cx, ry, 14, Ui.OFFICER_ICON,
                        is ? 0xFF8A8A96 : 0xFF7FC8FF, () -> {
                            // Promoting and demoting share the key "officer:" plus the name, so
                            // the first click of either arms both.
                            if (confirmed("officer:" + n)) Net.teamAction(is ? Net.DEMOTE : Net.PROMOTE, n);
                        });
                if (hover(cx, ry, 14, 10)) tip = asking("officer:" + n)
                        ? "§bЕщё раз - " + (is ? "снять с офицеров " : "назначить офицером ") + n
                        : is ? "Снять с офицеров"
                        : "Назначить офицером: принимает и исключает участников, "
                          + "занимает и освобождает чанки, флаги, название, тег, цвет";
                cx -= 16;
            }
            if (transfer) {
                chipIcon("transfer:" + n, cx, ry, 14, Ui.CROWN, 0xFFFFC83D, () -> {
                    if (confirmed("transfer:" + n)) Net.teamAction(Net.TRANSFER, n);
                });
                if (hover(cx, ry, 14, 10)) tip = asking("transfer:" + n)
                        ? "§eЕщё раз - сделать " + n + " главой"
                        : "Передать главенство";
            }
            if (tip != null) tooltip.addAll(field_146289_q.func_78271_c(tip, 220));
            else tooltip.add("§f" + m.name + " §7(" + m.tier + "), " + roleName(m.role)
                    + (m.online ? ", в сети" : ""));
    }

    /**
     * Draws the staff tab: a help note, the owner-info drawer button, the bypass toggle, then the
     * server-claim, donate and act-off controls as far as the state allows, and finally the
     * message.
     */
    private void drawStaffTab(int x, int top, int w) {
        ClaimData d = Net.data;
        int ty = top;
        for (Object line : field_146289_q.func_78271_c(
                EnumChatFormatting.GRAY + "Инструменты персонала. Выделите чанк на карте (ЛКМ) и откройте "
                        + "«Кто владеет». Команды - /fca help.", w - 12)) {
            field_146289_q.func_78276_b((String) line, x + 6, ty, 0xFF8A8A96);
            ty += 9;
        }
        ty += 4;
        drawerButton("staffinfo", x + 6, ty, w - 12, "Кто владеет", STAFF, true, () -> openDrawer(STAFF));
        ty += 16;
        button("bypass", x + 6, ty, w - 12, 13,
                d.bypass() ? "Обход правил: ВКЛ" : "Обход правил: выкл", true, () -> {
                    // The toggle is sent as a chat command, and lastMap is set to 0 so the next
                    // tick asks for the map again with the new rights.
                    field_146297_k.field_71439_g.func_71165_d("/fca bypass");
                    lastMap = 0L;
                });
        ty += 16;
        if (d.mayServer()) {
            drawerButton("server", x + 6, ty, w - 12,
                    d.serverMode() ? "Серверный приват: ВКЛ"
                            : "Серверный приват", SERVER, true, () -> openDrawer(SERVER));
            ty += 16;
        }
        TeamData.Eco e = Net.team.eco;
        if (e.v6 && e.staff()) {
            // The switch shows as on only when it is configured and staff have not turned it off.
            boolean on = e.configured() && !e.staffOff();
            button("eco-donate", x + 6, ty, w - 12, 13,
                    on ? "Покупки за Файны: ВКЛ" : "Покупки за Файны: выкл",
                    e.configured(), () -> {
                        // Turning purchases off happens at once; turning them on first opens the
                        // confirmation dialog.
                        if (on) Net.ecoDonateSwitch(false);
                        else ask("Покупки за Файны", "Включить покупку чанков за Файны (баланс сайта)? "
                                        + "Каждое списание и возврат пишутся в журнал.", "Включить",
                                () -> Net.ecoDonateSwitch(true));
                    });
            if (hover(x + 6, ty, w - 12, 13)) {
                tooltip.addAll(field_146289_q.func_78271_c(e.configured()
                        ? EnumChatFormatting.GRAY + "Чанки за Файны в окне привата: включить или выключить для всех."
                        : EnumChatFormatting.GRAY + "Выключено в config.yml сервера (economy.donate-chunks.enabled) "
                                + "или нет адреса базы сайта.", 220));
            }
            ty += 16;
        }
        // acting for another team outside server mode: back to your own map
        if (d.acting() && !d.serverMode()) {
            // Shown only while acting for another team outside server mode; the map is requested
            // again on the next tick.
            button("actoff", x + 6, ty, w - 12, 13, "Вернуть карту себе", true, () -> {
                field_146297_k.field_71439_g.func_71165_d("/fca act off");
                lastMap = 0L;
            });
            ty += 16;
        }
        for (Object line : field_146289_q.func_78271_c(EnumChatFormatting.GRAY
                + "Обход: без лимитов и блокировки, на карте можно освобождать чужие чанки. "
                + "Защиту WorldGuard он не снимает.", w - 12)) {
            field_146289_q.func_78276_b((String) line, x + 6, ty, 0xFF60606A);
            ty += 9;
        }
        message(x, ty + 4, w, panelY + panelH - 6);
    }

    /**
     * Server-claim drawer: the mode switch, the name and colour for new chunks, naming the
     * selection and the square claim around the player.
     */
    private void drawServer(int x, int top, int w, int bottom) {
        // Draws the server-claim drawer. Without the server right it shows only a notice.
        // Otherwise it offers the mode toggle, the name and colour given to new chunks, naming the
        // selected chunks, and the two-step square claim around the player, followed by the
        // message.
        ClaimData d = Net.data;
        if (!d.mayServer()) {
            field_146289_q.func_78276_b("Нет права.", x + 6, top, 0xFF8A8A96);
            return;
        }
        int ty = top;
        checkbox("server-mode", x + 6, ty, w - 12,
                "Режим серверного привата", d.serverMode(), true,
                () -> { Net.serverMode(!d.serverMode()); lastMap = 0L; });
        ty += 12;
        for (Object line : field_146289_q.func_78271_c(EnumChatFormatting.GRAY
                + "Карта занимает, освобождает и меняет флаги для сервера, без лимитов. "
                + "Новые чанки получают название и цвет ниже.", w - 12)) {
            field_146289_q.func_78276_b((String) line, x + 6, ty, 0xFF60606A);
            ty += 9;
        }

        ty += 3;
        field_146289_q.func_78276_b("Название участка:", x + 6, ty, 0xFF8A8A96);
        ty += 10;
        textField("pen", penField, x + 7, ty);
        // The grey hint shows only while the field is empty and unfocused.
        if (penField.func_146179_b().isEmpty() && !penField.func_146206_l()) {
            field_146289_q.func_78276_b(EnumChatFormatting.DARK_GRAY + "например Спавн",
                    x + 10, ty + 2, 0xFF60606A);
        }
        chip("pen-ok", x + w - 46, ty + 1, 40, "OK", 0xFF7FE0A0, this::sendPen);
        ty += 16;

        // Palette of 8 swatches per row, 20 pixels apart, with rows 13 pixels apart.
        for (int i = 0; i < Ui.COLORS.length; i++) {
            int sx = x + 6 + (i % 8) * 20;
            int sy = ty + (i / 8) * 13;
            int c = Ui.COLORS[i];
            // Only RGB is compared, and penColor must also be non-negative: -1 & 0xFFFFFF is
            // 0xFFFFFF, which would otherwise match a white swatch while no colour is chosen.
            boolean on = (penColor & 0xFFFFFF) == c && penColor >= 0;
            Ui.rect(sx, sy, sx + 17, sy + 10, 0xFF000000 | c);
            if (on || hover(sx, sy, 17, 10)) {
                Ui.frame(sx - 1, sy - 1, sx + 18, sy + 11, on ? 0xFFFFFFFF : 0x80FFFFFF);
            }
            // Choosing a swatch sends the name and colour at once; there is no separate confirm.
            zone("pen-color:" + i, sx, sy, 17, 10, () -> { penColor = c; sendPen(); });
        }
        // Leaves room for two swatch rows (13 + 10 plus spacing).
        ty += 28;

        // Naming needs server mode and at least one selected own chunk; the current name and
        // colour are sent before the chunk list.
        boolean named = d.serverMode() && !mineSelected.isEmpty();
        button("server-name", x + 6, ty, w - 12, 13,
                "Назвать выделенные" + (mineSelected.isEmpty() ? "" : " (" + mineSelected.size() + ")"),
                named, () -> { sendPen(); Net.serverName(new ArrayList<>(mineSelected)); });
        if (!named && hover(x + 6, ty, w - 12, 13)) {
            tooltip.add(EnumChatFormatting.GRAY + "Включите режим и выделите чанки сервера");
        }
        ty += 18;

        int max = d.squareMax;
        field_146289_q.func_78276_b(
                "Квадрат вокруг вас, радиус 0-" + max + ":", x + 6, ty, 0xFF8A8A96);
        ty += 10;
        textField("radius", radiusField, x + 7, ty);
        int r = radiusValue();

        // two steps: the first press only counts the square, a second press with the same
        // radius within 30 seconds claims it
        boolean ask = r >= 0 && r == squareAsked && System.currentTimeMillis() - squareAskedAt < 30_000L;
        // Chunk count of the square: radius 2 gives 5 x 5 = 25.
        int n = r < 0 ? 0 : (2 * r + 1) * (2 * r + 1);
        String text = r < 0 || r > max ? "Квадрат"
                : ask ? "Занять " + n + " чанков"
                : "Посчитать (" + (2 * r + 1) + "x" + (2 * r + 1) + ")";
        // The button is enabled for radii 0 up to the server maximum. Its id changes once armed,
        // so the debug dump shows which step it is at.
        button(ask ? "square-do" : "square", x + 40, ty, w - 46, 13, text, r >= 0 && r <= max, () -> {
            int rr = radiusValue();
            sendPen();
            // The radius is read again when clicked. If it matches the armed radius and 30 s have
            // not passed, the square is claimed and the arming cleared; otherwise only the count
            // is asked for and this radius is armed.
            if (rr == squareAsked && System.currentTimeMillis() - squareAskedAt < 30_000L) {
                Net.square(rr, true);
                squareAsked = -1;
            } else {
                Net.square(rr, false);
                squareAsked = rr;
                squareAskedAt = System.currentTimeMillis();
            }
        });
        ty += 16;
        for (Object line : field_146289_q.func_78271_c(EnumChatFormatting.DARK_GRAY
                + "Для сервера в его режиме или для команды из /fca act. "
                + "Откат - /fca rollback <номер> из ответа.", w - 12)) {
            field_146289_q.func_78276_b((String) line, x + 6, ty, 0xFF60606A);
            ty += 9;
        }
        message(x, ty + 2, w, bottom);
    }

    /**
     * Returns -1 for an empty or non-numeric field, which disables the square button. A negative
     * number typed in stays negative and disables it too.
     */
    private int radiusValue() {
        try {
            return Integer.parseInt(radiusField.func_146179_b().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Sends the trimmed name and current colour, then forces a map refresh so new labels show.
     */
    private void sendPen() {
        Net.serverPen(penField.func_146179_b().trim(), penColor);
        lastMap = 0L;
    }

    // ================================================================= drawer

    private void drawDrawer() {
        // Draws the drawer's frame, title and close cross, then the page content in the area from
        // 18 pixels below the top to 4 above the bottom.
        int x = drawerX;
        int y = panelY;
        int w = DRAWER_W;
        int h = panelH;
        Ui.rect(x, y, x + w, y + h, 0xF01A1A21);
        Ui.rect(x, y, x + w, y + 1, 0xFF34343F);
        Ui.frame(x, y, x + w, y + h, 0xFF26262E);
        // STAFF and any page not listed here get the owner title.
        String title = drawerShown == FLAGS ? "Флаги" : drawerShown == INVITE ? "Пригласить"
                : drawerShown == FAKES ? "Механизмы" : drawerShown == SETTINGS ? "Настройки команды"
                : drawerShown == SERVER ? "Серверный приват"
                : drawerShown == ECO ? "Лимит привата" : drawerShown == EMOJI ? "Смайл в тег"
                : "Кто владеет";
        field_146289_q.func_78261_a(title, x + 6, y + 5, 0xFFFFFFFF);
        boolean hovX = hover(x + w - 13, y + 3, 10, 10);
        Ui.icon(Ui.CROSS, x + w - 11, y + 5, hovX ? 0xFFFFFFFF : 0xFF8A8A96);
        // Clicking the cross closes without changing the page, so the content slides out.
        zone("drawer-close", x + w - 13, y + 3, 10, 10, this::closeDrawer);

        int top = y + 18;
        // No default case: outside FLAGS..EMOJI only the frame, title and close cross are drawn.
        switch (drawerShown) {
            case FLAGS:
                drawFlags(x, top, w, y + h - 4);
                break;
            case INVITE:
                drawInvite(x, top, w, y + h - 4);
                break;
            case FAKES:
                drawFakes(x, top, w, y + h - 4);
                break;
            case SETTINGS:
                drawSettings(x, top, w, y + h - 4);
                break;
            case STAFF:
                drawStaffInfo(x, top, w, y + h - 4);
                break;
            case SERVER:
                drawServer(x, top, w, y + h - 4);
                break;
            case ECO:
                drawEco(x, top, w, y + h - 4);
                break;
            case EMOJI:
                drawEmoji(x, top, w, y + h - 4);
                break;
        }
        // A catch-all zone over the whole drawer keeps clicks on its empty parts from reaching the
        // map under an overlay drawer.
        zone("drawer", x, y, w, h, () -> {});
        // move the drawer's catch-all zone to the front of the list
        Zone back = zones.remove(zones.size() - 1);
        zones.add(0, back);
    }

    // =============================================================== panels

    /** Draws and clips rows that can outgrow the panel, with the standard bar. */
    private void scrolled(int page, int x, int y, int w, int h, Rows rows) {
        // Scroll wrapper: reads the list's offset, clips to the area, draws the rows shifted up by
        // the offset, then clamps the offset to the new range in case the content shrank. It
        // records this list as the wheel target when the mouse is over it, and draws the bar with
        // a zone for pressing it.
        int s = scroll.getOrDefault(page, 0);
        clip(x, y, w, h);
        int full = rows.draw(y - s);
        unclip();
        int max = Math.max(0, full - h);
        // Example: 300 pixels of content in a 200-pixel area gives a range of 100, so a stored
        // offset of 150 is cut to 100.
        if (s > max) scroll.put(page, max);
        // TEAM_LIST never becomes the wheel target; the last area drawn under the mouse does.
        if (page != TEAM_LIST && Ui.in(mouseX, mouseY, x, y, w, h)) {
            scrollPage = page;
            scrollMax = max;
        }
        if (bars.draw(page, x, y, w, h, full, Math.min(s, max), mouseX, mouseY)) {
            int[] z = ScrollBars.zone(x, y, w, h);
            // The bar press uses pressY, which the click handler stores before running any zone
            // action.
            zone("scroll:" + page, z[0], z[1], z[2], z[3], () -> bars.press(page, pressY));
        }
    }

    // ============================================================= helpers

    private void askFlags() {
        // receivedAt is reset so drawFlags shows the loader until a reply newer than flagsAsked
        // arrives. An empty list asks for the whole claim.
        flagsAsked = System.currentTimeMillis();
        Net.flags.receivedAt = 0;
        // with flagChunks set, only the selected chunks are asked for
        Net.requestFlags(flagChunks ? new ArrayList<>(mineSelected) : new ArrayList<>());
    }

    /** translated flag name; the raw name is the fallback for a flag without a translation */
    private static String flagLabel(String name) {
        // When no translation exists the lookup returns the key itself; comparing against the key
        // is how a missing translation is detected.
        String key = "fineclaims.flag." + name;
        String s = StatCollector.func_74838_a(key);
        return s.equals(key) ? name : s;
    }

    /** translated flag description, or null when the flag has none */
    private static String flagDescription(String name) {
        String key = "fineclaims.flag." + name + ".desc";
        String s = StatCollector.func_74838_a(key);
        return s.equals(key) ? null : s;
    }

    /**
     * Draws the flags drawer: the scope switch, a note, then either a loader, an explanation for
     * an empty list, or the scrolled flag rows, with editable flags first.
     */
    private void drawFlags(int x, int top, int w, int bottom) {
        FlagData f = Net.flags;
        int ty = top;

        boolean hasChunks = !mineSelected.isEmpty();

        // сегментированный переключатель цели
        int half = (w - 14) / 2;
        segment("scope-team", x + 6, ty, half, "Весь приват", !flagChunks, () -> {
            flagChunks = false;
            editing = null;
            askFlags();
        });
        if (hasChunks) {
            segment("scope-chunks", x + 8 + half, ty, half, "Чанки (" + mineSelected.size() + ")", flagChunks, () -> {
                flagChunks = true;
                editing = null;
                askFlags();
            });
        } else {
            // Without own selected chunks the chunk segment is drawn as a disabled look-alike with
            // no zone, plus a hint tooltip.
            Ui.rect(x + 8 + half, ty, x + 8 + half + half, ty + 12, -15198178);
            field_146289_q.func_78276_b("Чанки", x + 8 + half + (half - field_146289_q.func_78256_a("Чанки")) / 2, ty + 2, -10461078);
            if (hover(x + 8 + half, ty, half, 12)) {
                tooltip.add("Выделите на карте свои чанки, чтобы задать флаги только им");
            }
        }
        ty += 15;

        // The note changes with the scope and mentions the team only for a party claim.
        String note = flagChunks
                ? "§7Флаги выделенных чанков переопределяют приват. Серым - значение привата."
                : "§7Флаги действуют во всём привате" + (Net.data.party() ? " команды." : ".");
        for (Object line : field_146289_q.func_78271_c(note, w - 12)) {
            field_146289_q.func_78276_b((String) line, x + 6, ty, MUTED);
            ty += 9;
        }
        ty += 2;

        // до свежего ответа сервера показываем загрузчик и время от времени переспрашиваем
        if (f.receivedAt == 0 || f.receivedAt < flagsAsked) {
            field_146289_q.func_78276_b("...", x + 6, ty, MUTED);
            if (System.currentTimeMillis() - flagsAsked > 3000) {
                askFlags();
            }
            return;
        }
        // An empty list gets one of two explanations: one when the player may not edit flags at
        // all, and one when no flags are allowed to them.
        if (f.entries.isEmpty()) {
            String why = !Net.data.canFlags() && !Net.data.bypass()
                    ? "Флаги меняет глава команды (он может разрешить это участникам в настройках)."
                    : "Нет флагов, на которые у вас есть право (права на флаги WorldGuard - по рангу).";
            for (Object line : field_146289_q.func_78271_c(why, w - 12)) {
                field_146289_q.func_78276_b((String) line, x + 6, ty, MUTED);
                ty += 10;
            }
            return;
        }

        // сначала доступные редактору
        List<FlagData.Entry> entries = new ArrayList<>(f.entries);
        // List.sort is stable, so editable flags come first while each group keeps the server's
        // order.
        entries.sort((a, b) -> Boolean.compare(b.editable, a.editable));

        // flagRow returns the y after its own row and any open editor or details, so open rows
        // push the rest down inside the scrolled area.
        scrolled(FLAGS, x + 2, ty, w - 4, bottom - ty, y0 -> {
            int yy = y0;
            for (FlagData.Entry e : entries) {
                yy = flagRow(e, f, x + 4, yy, w - 10);
            }
            return yy - y0;
        });
    }

    /**
     * One half of a two-way switch: filled and underlined when on. It always registers its zone,
     * so clicking the active half repeats its action.
     */
    private void segment(String name, int x, int y, int w, String text, boolean on, Runnable action) {
        boolean hov = hover(x, y, w, 12);
        Ui.rect(x, y, x + w, y + 12, on ? -13809045 : hov ? -14273985 : -14935006);
        if (on) {
            Ui.rect(x, y + 11, x + w, y + 12, -10835713);
        }
        String t = Ui.trim(field_146289_q, text, w - 4);
        field_146289_q.func_78276_b(t, x + (w - field_146289_q.func_78256_a(t)) / 2, y + 2,
                on ? -1 : MUTED);
        zone(name, x, y, w, 12, action);
    }

    /**
     * The colours are full ARGB with alpha set, which is why they appear as negative ints.
     */
    private static final int GREEN = -8396640;
    private static final int RED = -30086;
    private static final int MUTED = -7697770;

    /**
     * An empty list means the whole claim; otherwise a copy of the selected own chunks is made,
     * since mineSelected is refilled every frame.
     */
    private List<long[]> flagTarget() {
        return flagChunks ? new ArrayList<>(mineSelected) : new ArrayList<>();
    }

    /**
     * Одна строка флага.
     *
     * @return y следующей строки
     */
    private int flagRow(FlagData.Entry e, FlagData f, int x, int y, int w) {
        // Draws one flag row: the label with its expand zone and tooltip, then a control chosen by
        // the flag's type. It is followed by the value editor when this flag is being edited and
        // editable, and by the details block when expanded. Returns the y below all of it.
        boolean editable = e.editable;
        int rowH = 12;
        boolean hov = hover(x, y, w, rowH);

        if (hov || e.name.equals(expanded)) {
            Ui.rect(x, y, x + w, y + rowH, 0x20FFFFFF);
        }

        // унаследовано — значение привата, когда в чанке флаг не задан
        String shown = e.value;
        // A value counts as inherited only in chunk scope (scope 1), when the chunk sets nothing
        // itself and the claim has a value.
        boolean inherited = shown == null && e.inherited != null && f.scope == 1;

        // название + состояние
        int controlW = e.type != FlagData.STATE && e.type != FlagData.BOOLEAN ? 62 : 54;
        String label = flagLabel(e.name);
        // Label colour: dim when not editable, white when the flag has its own value, light grey
        // when unset.
        int labelColor = !editable ? -10461078 : e.value != null ? -1 : -2565922;
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, label, w - controlW - 6),
                x + 2, y + 2, labelColor);

        // по названию — раскрывает описание и группу; наведение показывает подсказку
        String name = e.name;
        // Clicking the label toggles the details of this flag only, and closes any open editor.
        zone("flag:" + name, x, y, w - controlW - 2, rowH,
                () -> {
                    expanded = name.equals(expanded) ? null : name;
                    editing = null;
                });
        if (hov && Ui.in(mouseX, mouseY, x, y, w - controlW - 2, rowH)) {
            tooltip.add("§f" + label + " §8(" + e.name + ")");
            String desc = flagDescription(e.name);
            if (desc != null) {
                tooltip.addAll(field_146289_q.func_78271_c("§7" + desc, 220));
            }
            if (!editable) {
                tooltip.add("§cНет права менять");
            }
        }

        int cx = x + w - controlW;
        List<long[]> target = flagTarget();

        switch (e.type) {
            case FlagData.STATE:
            case FlagData.BOOLEAN: {
                // три кнопки: значения нет / да / нет
                String yes = e.type == FlagData.STATE ? "allow" : "true";
                String no = e.type == FlagData.STATE ? "deny" : "false";
                // With mixed values across the selected chunks the current value is "?", which
                // matches none of the three buttons, so none is lit.
                String cur = e.mixed ? "?" : shown;

                // The value code 0 with an empty value clears the flag, and 1 sets the given
                // value.
                tri("f0:" + name, cx, y + 1, 16, "-", cur == null, inherited ? -10461078 : MUTED, editable,
                        () -> Net.setFlag(target, name, 0, ""));
                tri("f1:" + name, cx + 18, y + 1, 18, "да", yes.equals(cur), GREEN, editable,
                        () -> Net.setFlag(target, name, 1, yes));
                tri("f2:" + name, cx + 38, y + 1, 16, "нет", no.equals(cur), RED, editable,
                        () -> Net.setFlag(target, name, 1, no));
                if (inherited && hover(cx, y + 1, 16, 10)) {
                    tooltip.add("§7Не задан в чанке: действует значение привата «"
                            + (yes.equals(e.inherited) ? "да" : no.equals(e.inherited) ? "нет" : e.inherited) + "»");
                }

                // подсветка пункта с унаследованным значением
                if (inherited) {
                    // The inherited choice gets an underline under its button, so the claim's
                    // value shows while the chunk's own stays unset.
                    int ix = yes.equals(e.inherited) ? cx + 18 : no.equals(e.inherited) ? cx + 38 : -1;
                    if (ix >= 0) {
                        Ui.rect(ix, y + 10, ix + (ix == cx + 18 ? 18 : 16), y + 11, -9408384);
                    }
                }
                break;
            }
            case FlagData.ENUM: {
                String text = e.mixed ? "разные" : shown != null ? shown : inherited ? "§8" + e.inherited : "-";
                valueBox("fv:" + name, cx, y + 1, controlW, text, editable, () -> {
                    // Cycles the enum: finds the current value by upper-case match, then
                    // case-insensitively, and sends the next one. From unset (-1) it goes to the
                    // first value, and after the last it clears. With values [A, B, C], unset
                    // gives A and C gives clear.
                    int i = shown == null ? -1 : e.values.indexOf(shown.toUpperCase(Locale.ROOT));
                    if (i < 0) {
                        for (int j = 0; j < e.values.size(); j++) {
                            if (e.values.get(j).equalsIgnoreCase(shown == null ? "" : shown)) {
                                i = j;
                            }
                        }
                    }
                    if (i + 1 >= e.values.size()) {
                        Net.setFlag(target, name, 0, "");
                    } else {
                        Net.setFlag(target, name, 1, e.values.get(i + 1).toLowerCase(Locale.ROOT));
                    }
                });
                break;
            }
            case FlagData.LOCATION: {
                // The zone is registered even for non-editable flags; the action itself checks
                // editable, so a click without the right is swallowed and does nothing.
                chip("fhere:" + name, cx, y + 1, 34, "здесь", -10835713, () -> {
                    if (editable) {
                        Net.setFlag(target, name, 1, "here");
                    }
                });
                chipIcon("fclr:" + name, cx + 36, y + 1, 14, Ui.CROSS, RED, () -> {
                    if (editable) {
                        Net.setFlag(target, name, 0, "");
                    }
                });
                if (hover(cx, y + 1, 50, 10)) {
                    tooltip.add(shown == null ? "§7Не задано" : "§f" + shown);
                }
                break;
            }
            case FlagData.OTHER: {
                // только показ значения
                field_146289_q.func_78276_b(Ui.trim(field_146289_q, shown == null ? "-" : shown, controlW),
                        cx, y + 2, -10461078);
                break;
            }
            default: {
                String text = e.mixed ? "разные" : shown != null ? shown : inherited ? "§8" + e.inherited : "-";
                valueBox("fv:" + name, cx, y + 1, controlW, text, editable, () -> {
                    // Clicking the box toggles the editor for this flag. When it opens, the field
                    // is filled with the current value and the filter cleared.
                    editing = name.equals(editing) ? null : name;
                    expanded = null;
                    if (editing != null) {
                        // Newlines are shown as the two characters \n so the whole value fits on
                        // one line. SET_ENUM uses the filter field instead, so this field is not
                        // focused for it.
                        valueField.func_146180_a(shown == null ? "" : shown.replace("\n", "\\n"));
                        valueField.func_146195_b(e.type != FlagData.SET_ENUM);
                        setFilterField.func_146180_a("");
                    }
                });
                if (hover(cx, y + 1, controlW, 10) && shown != null) {
                    tooltip.addAll(field_146289_q.func_78271_c("§f" + shown, 220));
                }
                break;
            }
        }

        y += rowH;

        // The editor appears only for editable flags, even when editing names this one.
        if (name.equals(editing) && editable) {
            y = editor(e, x, y, w, target);
        }
        if (name.equals(expanded)) {
            y = details(e, f, x, y, w, target);
        }
        return y;
    }

    /** Кнопка одного состояния флага: выбранная — на цветной заливке, остальные — бледный текст. */
    private void tri(String zoneName, int x, int y, int w, String text, boolean on, int color, boolean enabled, Runnable action) {
        boolean hov = enabled && hover(x, y, w, 10);
        Ui.rect(x, y, x + w, y + 10, on ? Ui.alpha(color, 0.55F) : hov ? 0x40FFFFFF : 0x30000000);
        if (on) {
            Ui.frame(x, y, x + w, y + 10, color);
        }
        int tw = field_146289_q.func_78256_a(text);
        field_146289_q.func_78276_b(text, x + (w - tw) / 2, y + 1, on ? -1 : enabled ? MUTED : -10461078);
        if (enabled) {
            zone(zoneName, x, y, w, 10, action);
        }
    }

    /**
     * A clickable value box with the text trimmed to fit. It reacts only when enabled.
     */
    private void valueBox(String zoneName, int x, int y, int w, String text, boolean enabled, Runnable action) {
        boolean hov = enabled && hover(x, y, w, 10);
        Ui.rect(x, y, x + w, y + 10, hov ? -14011326 : -15329765);
        Ui.frame(x, y, x + w, y + 10, enabled ? -12961208 : -14277074);
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, text, w - 4), x + 2, y + 1,
                enabled ? -2565922 : -10461078);
        if (enabled) {
            zone(zoneName, x, y, w, 10, action);
        }
    }

    /**
     * Draws the inline editor. A set-of-enums flag gets a filter field and a checkbox per value,
     * at most 60 shown; any other type gets the value field with a type hint and OK / reset chips.
     * Returns the y below the editor.
     */
    private int editor(FlagData.Entry e, int x, int y, int w, List<long[]> target) {
        String name = e.name;
        if (e.type == FlagData.SET_ENUM) {
            // переключаемый набор значений
            Set<String> chosen = new HashSet<>();
            // The current set is read from the comma-separated value and upper-cased, so the
            // checkbox test does not depend on case.
            if (e.value != null) {
                for (String s : e.value.split(",")) {
                    chosen.add(s.trim().toUpperCase(Locale.ROOT));
                }
            }

            textField("setfilter", setFilterField, x + 4, y + 1);
            y += 15;

            String filter = setFilterField.func_146179_b().trim().toUpperCase(Locale.ROOT);
            int shown = 0;
            for (String v : e.values) {
                // Values that do not contain the filter are skipped, and once 60 are listed the
                // rest are skipped too. The filter is upper-cased and compared with the value as
                // the server sent it.
                if (!filter.isEmpty() && !v.contains(filter) || shown >= 60) {
                    continue;
                }
                shown++;
                boolean on = chosen.contains(v.toUpperCase(Locale.ROOT));
                checkbox("set:" + name + ":" + v, x + 6, y, w - 8, v.toLowerCase(Locale.ROOT), on, true, () -> {
                    // Toggling works on a copy of the current set: the value is removed if present
                    // and added if not. An empty result clears the flag instead of sending an
                    // empty list.
                    Set<String> next = new LinkedHashSet<>(chosen);
                    if (!next.remove(v.toUpperCase(Locale.ROOT))) {
                        next.add(v.toUpperCase(Locale.ROOT));
                    }
                    if (next.isEmpty()) {
                        Net.setFlag(target, name, 0, "");
                    } else {
                        Net.setFlag(target, name, 1, String.join(",", next).toLowerCase(Locale.ROOT));
                    }
                });
                y += 10;
            }
            return y + 3;
        }

        textField("value", valueField, x + 4, y + 1);
        y += 15;

        // The hint tells the expected format for each type; text flags take & colours and \n as a
        // line break.
        String hint = e.type == FlagData.INTEGER ? "целое число"
                : e.type == FlagData.DOUBLE ? "число"
                : e.type == FlagData.SET_STRING ? "через запятую"
                : "текст, цвета через &, перенос \\n";
        field_146289_q.func_78276_b("§8" + hint, x + 4, y + 1, -10461078);
        chip("fok:" + name, x + w - 50, y, 24, "OK", GREEN, () -> submitValue(e, target));
        chip("fdel:" + name, x + w - 24, y, 22, "сброс", RED, () -> {
            Net.setFlag(target, name, 0, "");
            editing = null;
        });
        return y + 13;
    }

    /**
     * A blank field clears the flag; any other text is sent as typed, untrimmed. Either way the
     * editor closes.
     */
    private void submitValue(FlagData.Entry e, List<long[]> target) {
        String v = valueField.func_146179_b();
        if (v.trim().isEmpty()) {
            Net.setFlag(target, e.name, 0, "");
        } else {
            Net.setFlag(target, e.name, 1, v);
        }
        editing = null;
        valueField.func_146195_b(false);
    }

    /**
     * Draws the expanded block: the description, or a fallback naming the flag; in chunk scope the
     * claim's value; and, for editable flags with a group, a box that cycles who the flag applies
     * to. Returns the y below it.
     */
    private int details(FlagData.Entry e, FlagData f, int x, int y, int w, List<long[]> target) {
        Ui.rect(x, y, x + w, y + 1, 0x30FFFFFF);
        y += 3;

        String desc = flagDescription(e.name);
        for (Object line : field_146289_q.func_78271_c("§7" + (desc == null ? "Флаг WorldGuard " + e.name : desc), w - 6)) {
            field_146289_q.func_78276_b((String) line, x + 3, y, MUTED);
            y += 9;
        }
        if (f.scope == 1) {
            field_146289_q.func_78276_b("§8В привате: " + (e.inherited == null ? "не задан" : e.inherited), x + 3, y, -10461078);
            y += 10;
        }
        if (e.hasGroup && e.editable) {
            String g = e.group.isEmpty() ? "по умолчанию (" + groupName(e.defaultGroup) + ")" : groupName(e.group);
            field_146289_q.func_78276_b("§7Кому:", x + 3, y + 1, MUTED);
            valueBox("group:" + e.name, x + 34, y, w - 38, g, true, () -> {
                // Cycling groups: an empty or unknown group has index -1, so (-1 + 1) % length
                // picks the first group, and the last group wraps around to the first. The value
                // code 2 sends the group.
                int i = Arrays.asList(FlagData.GROUPS).indexOf(e.group);
                String next = FlagData.GROUPS[(i + 1) % FlagData.GROUPS.length];
                Net.setFlag(target, e.name, 2, next);
            });
            if (hover(x + 34, y, w - 38, 10)) {
                tooltip.add("§7На кого действует значение флага (как -g в /rg flag)");
            }
            y += 12;
        }
        return y + 2;
    }

    /**
     * Known group names get a readable form; any other name is shown as it is.
     */
    private static String groupName(String g) {
        switch (g) {
            case "all":
                return "всем";
            case "members":
                return "участникам";
            case "owners":
                return "главе";
            case "non_members":
                return "не участникам";
            case "non_owners":
                return "всем, кроме главы";
            case "none":
                return "никому";
            default:
                return g;
        }
    }

    /**
     * Draws the invite drawer: for a team, the free places and a search field, then a scrolled
     * list of online players filtered by a case-insensitive name match. Each row shows a cancel
     * chip for a pending invite, the team of a player who can't be invited, or an invite chip when
     * there is room and the right.
     */
    private void drawInvite(int x, int top, int w, int bottom) {
        TeamData t = Net.team;
        int ty = top;
        if (t.solo) {
            for (Object line : field_146289_q.func_78271_c("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0441\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043a\u043e\u043c\u0430\u043d\u0434\u0443 (\u0432\u043a\u043b\u0430\u0434\u043a\u0430 \u00ab\u041a\u043e\u043c\u0430\u043d\u0434\u0430\u00bb).", w - 12)) {
                field_146289_q.func_78276_b((String) line, x + 6, ty, 0xFF8A8A96);
                ty += 10;
            }
            return;
        }
        // Free places are the size limit minus members and pending invites.
        field_146289_q.func_78276_b("\u041c\u0435\u0441\u0442: " + (t.sizeLimit - t.members.size() - t.invited.size())
                + " \u0438\u0437 " + t.sizeLimit, x + 6, ty, 0xFF8A8A96);
        ty += 11;
        textField("filter", filterField, x + 7, ty);
        if (filterField.func_146179_b().isEmpty() && !filterField.func_146206_l()) {
            field_146289_q.func_78276_b("\u00a78\u043f\u043e\u0438\u0441\u043a...", x + 10, ty + 2, 0xFF60606A);
        }
        ty += 16;
        final String filter = filterField.func_146179_b().trim().toLowerCase(Locale.ROOT);
        List<TeamData.Online> list = new ArrayList<TeamData.Online>();
        for (TeamData.Online o : t.online) {
            if (!filter.isEmpty() && !o.name.toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            list.add(o);
        }
        if (list.isEmpty()) {
            // Before the first online reply (onlineAt 0) a loader is shown instead of the
            // empty-result line.
            String none = t.onlineAt == 0
                    ? "..."
                    : "\u041d\u0438\u043a\u043e\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e.";
            field_146289_q.func_78276_b(none, x + 6, ty, 0xFF8A8A96);
            return;
        }
        // A full team hides the invite chips, but pending invites can still be cancelled.
        boolean full = t.members.size() + t.invited.size() >= t.sizeLimit;
        scrolled(INVITE, x + 2, ty, w - 4, bottom - ty, startY -> {
            int yy = startY;
            for (TeamData.Online online : list) {
                boolean hov = hover(x + 2, yy, w - 4, 13);
                if (hov) {
                    Ui.rect(x + 2, yy, x + w - 2, yy + 13, 0x20FFFFFF);
                }
                Heads.draw(online.name, x + 5, yy + 2, 9.0F);
                field_146289_q.func_78276_b(Ui.trim(field_146289_q, online.name, 70), x + 17, yy + 3, 0xFFD8D8DE);
                String n = online.name;
                if (t.invited.contains(online.name)) {
                    field_146289_q.func_78276_b("\u00a77\u0436\u0434\u0451\u0442", x + w - 52, yy + 3, 0xFF8A8A96);
                    chipIcon("uninvite:" + n, x + w - 22, yy + 1, 14, Ui.CROSS, 0xFFFF8A7A, () -> Net.teamAction(Net.UNINVITE, n));
                } else if (!online.invitable) {
                    field_146289_q.func_78276_b(Ui.trim(field_146289_q,
                            "\u00a78" + (online.team.isEmpty() ? "" : "\u00ab" + online.team + "\u00bb"), 60), x + w - 64, yy + 3, 0xFF60606A);
                } else if (!full && t.may(TeamData.INVITE)) {
                    chip("invite:" + n, x + w - 56, yy + 1, 50, "\u041f\u043e\u0437\u0432\u0430\u0442\u044c", 0xFF7FE0A0,
                            () -> Net.teamAction(Net.INVITE, n));
                }
                yy += 13;
            }
            return yy - startY;
        });
    }

    // Marks the per-chunk list as stale and, in chunk mode, requests it for the current selection.
    private void askChunkFakes() {
        // Sets the request time and clears receivedAt, so drawChunkFakes shows the loader until a
        // newer reply arrives. In whole-claim mode nothing is sent.
        fakesAsked = System.currentTimeMillis();
        Net.team.chunkFakes.receivedAt = 0;
        if (fakesChunks) {
            Net.chunkFakes(0, "", new ArrayList<long[]>(mineSelected));
        }
    }

    /**
     * Draws the fakes drawer: a whole-claim or chunk scope switch for v3 teams, a note, and then
     * either the per-chunk list or the scrolled whole-claim list with delete chips, an add field
     * and the list of known names.
     */
    private void drawFakes(int x, int top, int w, int bottom) {
        TeamData t = Net.team;
        int ty = top;
        // In server mode the edit controls show regardless of t.may(TeamData.FAKES).
        boolean may = t.may(TeamData.FAKES) || Net.data.serverMode();
        if (t.v3) {
            int half = (w - 14) / 2;
            segment("fscope-team", x + 6, ty, half, "\u0412\u0435\u0441\u044c \u043f\u0440\u0438\u0432\u0430\u0442", !fakesChunks,
                    () -> fakesChunks = false);
            if (!mineSelected.isEmpty()) {
                segment("fscope-chunks", x + 8 + half, ty, half, "\u0427\u0430\u043d\u043a\u0438 (" + mineSelected.size() + ")",
                        fakesChunks, () -> {
                            fakesChunks = true;
                            askChunkFakes();
                        });
            } else {
                Ui.rect(x + 8 + half, ty, x + 8 + half + half, ty + 12, 0xFF18181E);
                field_146289_q.func_78276_b("\u0427\u0430\u043d\u043a\u0438",
                        x + 8 + half + (half - field_146289_q.func_78256_a("\u0427\u0430\u043d\u043a\u0438")) / 2,
                        ty + 2, 0xFF60606A);
                if (hover(x + 8 + half, ty, half, 12)) {
                    tooltip.add("\u0412\u044b\u0434\u0435\u043b\u0438\u0442\u0435 \u043d\u0430 \u043a\u0430\u0440\u0442\u0435 \u0441\u0432\u043e\u0438 \u0447\u0430\u043d\u043a\u0438, \u0447\u0442\u043e\u0431\u044b \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u043c\u0435\u0445\u0430\u043d\u0438\u0437\u043c \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u043d\u0438\u0445");
                }
                // Without own selected chunks, chunk mode is switched off on every frame, so the
                // page falls back to the whole-claim list.
                fakesChunks = false;
            }
            ty += 15;
        }
        String note = fakesChunks
                ? "\u00a77\u0420\u0430\u0437\u0440\u0435\u0448\u0451\u043d\u043d\u044b\u0435 \u0437\u0434\u0435\u0441\u044c \u0440\u0430\u0431\u043e\u0442\u0430\u044e\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u0432\u044b\u0434\u0435\u043b\u0435\u043d\u043d\u044b\u0445 \u0447\u0430\u043d\u043a\u0430\u0445. \u041c\u0435\u0445\u0430\u043d\u0438\u0437\u043c \u0441\u043e\u0441\u0435\u0434\u043d\u0435\u0433\u043e \u0447\u0430\u043d\u043a\u0430 \u0431\u0435\u0437 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f \u043d\u0435 \u0441\u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442."
                : "\u00a77\u041c\u0430\u0448\u0438\u043d\u044b \u043c\u043e\u0434\u043e\u0432 (\u043a\u0430\u0440\u044c\u0435\u0440\u044b, \u0433\u043e\u043b\u0435\u043c\u044b, \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0449\u0438\u043a\u0438) \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u044e\u0442 \u043e\u0442 \u0438\u043c\u0435\u043d\u0438 \u0444\u0435\u0439\u043a-\u0438\u0433\u0440\u043e\u043a\u0430. \u0420\u0430\u0437\u0440\u0435\u0448\u0451\u043d\u043d\u044b\u043c \u043c\u043e\u0436\u043d\u043e \u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c \u0432\u043e \u0432\u0441\u0451\u043c \u043f\u0440\u0438\u0432\u0430\u0442\u0435; \u043e\u043d\u0438 \u043d\u0435 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0438 \u0438 \u043d\u0435 \u0437\u0430\u043d\u0438\u043c\u0430\u044e\u0442 \u043c\u0435\u0441\u0442\u0430.";
        for (Object line : field_146289_q.func_78271_c(note, w - 12)) {
            field_146289_q.func_78276_b((String) line, x + 6, ty, 0xFF8A8A96);
            ty += 9;
        }
        if (!may) {
            field_146289_q.func_78276_b("\u00a78\u041c\u0435\u043d\u044f\u0435\u0442 \u0433\u043b\u0430\u0432\u0430 \u0438\u043b\u0438 \u043e\u0444\u0438\u0446\u0435\u0440", x + 6, ty, 0xFF60606A);
            ty += 9;
        }
        ty += 3;
        // In chunk mode the per-chunk list replaces the whole-claim list entirely.
        if (fakesChunks) {
            drawChunkFakes(x, ty, w, bottom, may);
            return;
        }
        final int listTop = ty;
        scrolled(FAKES, x + 2, listTop, w - 4, bottom - listTop, startY -> {
            int yy = startY;
            field_146289_q.func_78276_b("\u0412\u043e \u0432\u0441\u0451\u043c \u043f\u0440\u0438\u0432\u0430\u0442\u0435 ("
                    + t.fakes.size() + "):", x + 4, yy, 0xFFD8D8DE);
            yy += 11;
            if (t.fakes.isEmpty()) {
                field_146289_q.func_78276_b("\u00a78\u043d\u0438\u043a\u043e\u0433\u043e", x + 8, yy, 0xFF60606A);
                yy += 10;
            }
            for (String fk : t.fakes) {
                field_146289_q.func_78276_b(Ui.trim(field_146289_q, fk, w - 32), x + 8, yy + 1, 0xFFFFFFFF);
                if (may) {
                    chipIcon("fake-del:" + fk, x + w - 22, yy, 14, Ui.CROSS, 0xFFFF8A7A,
                            () -> Net.teamAction(Net.FAKE_REMOVE, fk));
                }
                yy += 12;
            }
            if (t.chunksWithFakes > 0) {
                field_146289_q.func_78276_b("\u00a78+ \u0447\u0430\u043d\u043a\u043e\u0432 \u0441\u043e \u0441\u0432\u043e\u0438\u043c\u0438: "
                        + t.chunksWithFakes, x + 8, yy, 0xFF60606A);
                yy += 10;
            }
            yy += 4;
            if (may) {
                textField("fake", fakeField, x + 6, yy);
                if (fakeField.func_146179_b().isEmpty() && !fakeField.func_146206_l()) {
                    field_146289_q.func_78276_b("\u00a78\u0438\u043c\u044f, \u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 [IC2]",
                            x + 9, yy + 2, 0xFF60606A);
                }
                chip("fake-add", x + w - 52, yy + 1, 46, "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c", 0xFF7FE0A0, () -> {
                    if (!fakeField.func_146179_b().trim().isEmpty()) {
                        Net.teamAction(Net.FAKE_ADD, fakeField.func_146179_b().trim());
                        fakeField.func_146180_a("");
                    }
                });
                yy += 18;
            }
            // Known names are added to the whole claim on this page.
            yy = knownFakes(t, x, yy, w, may, t.fakes, name -> Net.teamAction(Net.FAKE_ADD, name));
            return yy - startY;
        });
    }

    // Shows fakes allowed only in the selected chunks; re-requests the list if no answer came within 3 s.
    private void drawChunkFakes(int x, int top, int w, int bottom, boolean may) {
        TeamData t = Net.team;
        TeamData.ChunkFakes f = t.chunkFakes;
        // A reply older than the last request or change is treated as not yet arrived. After 3 s
        // without one the request is sent again.
        if (f.receivedAt < fakesAsked) {
            field_146289_q.func_78276_b("...", x + 6, top, 0xFF8A8A96);
            if (System.currentTimeMillis() - fakesAsked > 3000) {
                askChunkFakes();
            }
            return;
        }
        // The selection is copied once per frame so the chip actions send the chunks that were
        // selected when they were drawn.
        final List<long[]> target = new ArrayList<long[]>(mineSelected);
        // 103 is a scroll key of its own, so the per-chunk list keeps an offset apart from the
        // whole-claim list.
        scrolled(103, x + 2, top, w - 4, bottom - top, startY -> {
            int yy = startY;
            field_146289_q.func_78276_b("\u0422\u043e\u043b\u044c\u043a\u043e \u0432 \u0432\u044b\u0434\u0435\u043b\u0435\u043d\u043d\u044b\u0445 ("
                    + f.chunks + "):", x + 4, yy, 0xFFD8D8DE);
            yy += 11;
            if (f.names.isEmpty()) {
                field_146289_q.func_78276_b("\u00a78\u043d\u0438\u043a\u043e\u0433\u043e", x + 8, yy, 0xFF60606A);
                yy += 10;
            }
            for (int i = 0; i < f.names.size(); i++) {
                String fk = f.names.get(i);
                int c = f.counts.get(i);
                field_146289_q.func_78276_b(Ui.trim(field_146289_q, fk, w - 70), x + 8, yy + 1, 0xFFFFFFFF);
                // Each name shows in how many of the selected chunks it is allowed.
                field_146289_q.func_78276_b("\u00a77" + c + " \u0438\u0437 " + f.chunks, x + w - 58, yy + 1, 0xFF8A8A96);
                if (may) {
                    chipIcon("cfake-del:" + fk, x + w - 22, yy, 14, Ui.CROSS, 0xFFFF8A7A, () -> {
                        // Code 2 removes the name from the selected chunks and code 1 adds it.
                        // Bumping fakesAsked makes the list show loading until the server answers
                        // the change.
                        Net.chunkFakes(2, fk, target);
                        fakesAsked = System.currentTimeMillis();
                    });
                }
                yy += 12;
            }
            if (!t.fakes.isEmpty()) {
                for (Object line : field_146289_q.func_78271_c("\u00a78\u0412\u043e \u0432\u0441\u0451\u043c \u043f\u0440\u0438\u0432\u0430\u0442\u0435 \u0438 \u0442\u0430\u043a: "
                        + String.join(", ", t.fakes), w - 14)) {
                    field_146289_q.func_78276_b((String) line, x + 6, yy, 0xFF60606A);
                    yy += 9;
                }
            }
            yy += 4;
            if (may) {
                textField("cfake", fakeField, x + 6, yy);
                if (fakeField.func_146179_b().isEmpty() && !fakeField.func_146206_l()) {
                    field_146289_q.func_78276_b("\u00a78\u0438\u043c\u044f, \u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 [IC2]",
                            x + 9, yy + 2, 0xFF60606A);
                }
                chip("cfake-add", x + w - 52, yy + 1, 46, "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c", 0xFF7FE0A0, () -> {
                    if (!fakeField.func_146179_b().trim().isEmpty()) {
                        Net.chunkFakes(1, fakeField.func_146179_b().trim(), target);
                        fakesAsked = System.currentTimeMillis();
                        fakeField.func_146180_a("");
                    }
                });
                yy += 18;
            }
            yy = knownFakes(t, x, yy, w, may, f.names, name -> {
                Net.chunkFakes(1, name, target);
                fakesAsked = System.currentTimeMillis();
            });
            return yy - startY;
        });
    }

    /**
     * Lists the known fake names with their descriptions on hover. A name already in the added
     * list is green and gets no add chip; the others get a "+" chip when allowed, which hands the
     * name to the given consumer. Returns the y below the list.
     */
    private int knownFakes(TeamData t, int x, int yy, int w, boolean may, List<String> added, final Consumer<String> add) {
        field_146289_q.func_78276_b("\u0418\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0435:", x + 4, yy, 0xFFD8D8DE);
        yy += 11;
        for (TeamData.Fake k : t.known) {
            boolean in = added.contains(k.name);
            boolean hov = hover(x + 2, yy - 1, w - 6, 11);
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, (in ? "\u00a7a" : "\u00a7f") + k.name, w - 30), x + 8, yy, 0xFFD8D8DE);
            if (hov) {
                tooltip.add("\u00a7f" + k.name);
                tooltip.addAll(field_146289_q.func_78271_c("\u00a77" + k.description, 200));
            }
            if (may && !in) {
                final String n = k.name;
                chip("fake-known:" + n, x + w - 22, yy - 1, 14, "+", 0xFF7FE0A0, () -> add.accept(n));
            }
            yy += 11;
        }
        return yy;
    }

    /**
     * Draws the team settings drawer for whatever the player may change: name, tag, map colour and
     * member options in one scrolled list. The disband button is pinned below the list when
     * allowed. Solo players, and those with none of these rights, see only a notice.
     */
    private void drawSettings(int x, int top, int w, int bottom) {
        TeamData t = Net.team;
        int ty = top;
        boolean canRename = t.may(TeamData.RENAME);
        // The tag needs the right, a positive tag length and a v3 team.
        boolean canTag = t.may(TeamData.TAG) && t.tagMax > 0 && t.v3;
        boolean canColor = t.may(TeamData.COLOR);
        boolean canOpts = t.may(TeamData.OPTIONS);
        boolean canDisband = t.may(TeamData.DISBAND);
        if (t.solo || (!canRename && !canTag && !canColor && !canOpts && !canDisband)) {
            field_146289_q.func_78276_b("Настройки меняет глава или офицер.",
                x + 6, ty, 0xFF8A8A96);
            return;
        }
        // rename, tag and team settings share one scrolled list
        int listBottom = canDisband ? bottom - 18 : bottom;
        scrolled(SETTINGS, x + 2, ty, w - 4, listBottom - ty, y0 -> {
            int yy = y0;
            if (canRename) {
                field_146289_q.func_78276_b("Название:", x + 6, yy, 0xFF8A8A96);
                yy += 10;
                textField("rename", renameField, x + 7, yy);
                chip("rename", x + w - 46, yy + 1, 40, "OK", 0xFF7FE0A0, this::renameSubmit);
                yy += 15;
                // The rename price is shown only on v6 servers and when it is above zero.
                if (t.eco.v6 && price(t.eco.renamePrice).signum() > 0) {
                    field_146289_q.func_78276_b("§8Новое название - "
                        + coins(t.eco, t.eco.renamePrice),
                        x + 6, yy, 0xFF60606A);
                    yy += 10;
                }
                yy += 2;
            }
            if (canTag) {
                field_146289_q.func_78276_b("Тег (до " + t.tagMax + "): "
                        + (t.tag.isEmpty() ? "§8нет" : "§f[" + Emojis.text(field_146289_q, t.tag) + "§f]"),
                    x + 6, yy, 0xFF8A8A96);
                yy += 10;
                textField("tag", tagField, x + 7, yy);
                chip("tag", x + 72, yy + 1, 30, "OK", 0xFF7FE0A0,
                    () -> tagSubmit(tagField.func_146179_b().trim()));
                if (!t.tag.isEmpty()) {
                    chip("tag-clear", x + 106, yy + 1, 40, "снять", 0xFFFF8A7A,
                        () -> {
                            tagField.func_146180_a("");
                            // "-" is sent to remove the tag; the Enter handler sends the same for
                            // an empty field.
                            Net.teamAction(Net.TAG, "-");
                        });
                }
                yy += 14;
                if (t.eco.v6 && t.eco.emoji()) {
                    chip("tag-emoji", x + 6, yy, 90, "Выбрать смайл", 0xFFFFC83D,
                        () -> openDrawer(EMOJI));
                    yy += 13;
                }
                if (t.eco.v6 && !t.eco.tagUnlocked()
                        && price(t.eco.tagPrice).signum() > 0) {
                    for (Object line : field_146289_q.func_78271_c(
                            "§eТег открывается один раз за "
                                + coins(t.eco, t.eco.tagPrice)
                                + " (до вайпа), потом меняется бесплатно.", w - 14)) {
                        field_146289_q.func_78276_b((String) line, x + 6, yy, 0xFFFFC83D);
                        yy += 9;
                    }
                }
                for (Object line : field_146289_q.func_78271_c(
                        "§8" + (t.tagChars.isEmpty() ? "" : "Можно " + t.tagChars + ". ")
                            + "Виден после ника в списке игроков (Tab).",
                    w - 14)) {
                    field_146289_q.func_78276_b((String) line, x + 6, yy, 0xFF60606A);
                    yy += 9;
                }
                yy += 3;
            }
            if (canColor) {
                field_146289_q.func_78276_b("Цвет на карте:", x + 6, yy, 0xFF8A8A96);
                yy += 10;
                for (int i = 0; i < Ui.COLORS.length; i++) {
                    int sx = x + 6 + (i % 8) * 19, sy = yy + (i / 8) * 13;
                    int c = Ui.COLORS[i];
                    // Only RGB is compared, so the team colour's alpha does not matter.
                    boolean on = (t.color & 0xFFFFFF) == c;
                    boolean hov = hover(sx, sy, 16, 10);
                    Ui.rect(sx, sy, sx + 16, sy + 10, 0xFF000000 | c);
                    if (on || hov) {
                        Ui.frame(sx - 1, sy - 1, sx + 17, sy + 11, on ? 0xFFFFFFFF : 0x80FFFFFF);
                    }
                    int index = i;
                    // The palette index is sent, not the colour value.
                    zone("color:" + i, sx, sy, 16, 10,
                        () -> Net.teamAction(Net.COLOR, String.valueOf(index)));
                }
                yy += 30;
            }
            if (canOpts) {
                field_146289_q.func_78276_b("Участникам можно:", x + 6, yy, 0xFF8A8A96);
                yy += 11;
                checkbox("opt-claim", x + 8, yy, w - 14, "занимать чанки",
                    t.membersClaim(), true, () -> Net.teamAction(Net.OPTION,
                        "claim=" + (t.membersClaim() ? 0 : 1)));
                yy += 12;
                checkbox("opt-unclaim", x + 8, yy, w - 14, "освобождать чанки",
                    t.membersUnclaim(), true, () -> Net.teamAction(Net.OPTION,
                        "unclaim=" + (t.membersUnclaim() ? 0 : 1)));
                yy += 12;
                checkbox("opt-flags", x + 8, yy, w - 14, "менять флаги",
                    t.membersFlags(), true, () -> Net.teamAction(Net.OPTION,
                        "flags=" + (t.membersFlags() ? 0 : 1)));
                yy += 12;
                if (t.v3) {
                    checkbox("opt-fakes", x + 8, yy, w - 14, "менять механизмы",
                        t.membersFakes(), true, () -> Net.teamAction(Net.OPTION,
                            "fakes=" + (t.membersFakes() ? 0 : 1)));
                    yy += 12;
                }
                // The vein-sharing option appears only with the fineveins mod loaded and for a
                // real team.
                if (FINEVEINS && !t.solo) {
                    yy += 4;
                    field_146289_q.func_78276_b("Команда:", x + 6, yy, 0xFF8A8A96);
                    yy += 11;
                    checkbox("opt-veins", x + 8, yy, w - 14, "делиться жилами",
                        t.shareVeins(), true, () -> Net.teamAction(Net.OPTION,
                            "veins=" + (t.shareVeins() ? 0 : 1)));
                    yy += 12;
                }
                yy += 4;
            }
            // The leader is told how to appoint officers; every other role is told only the leader
            // can.
            String note = t.myRole == TeamData.LEADER
                ? "§7Офицера назначает глава значком у участника во вкладке «Команда»; там же передаётся главенство."
                : "§7Распускает команду и назначает офицеров только глава.";
            for (Object line : field_146289_q.func_78271_c(note, w - 14)) {
                field_146289_q.func_78276_b((String) line, x + 6, yy, 0xFF60606A);
                yy += 9;
            }
            // Two extra pixels of padding at the end of the scrolled content.
            return yy - y0 + 2;
        });
        if (canDisband) {
            int by = bottom - 16;
            button("disband", x + 6, by, w - 12, 13,
                asking("disband")
                    ? "Точно распустить? Ещё раз"
                    : "Распустить команду", true, () -> {
                    // Disbanding takes two clicks within 4 s and then closes the drawer.
                    if (confirmed("disband")) {
                        Net.teamAction(Net.DISBAND, "");
                        closeDrawer();
                    }
                });
            if (hover(x + 6, by, w - 12, 13)) {
                tooltip.addAll(field_146289_q.func_78271_c(
                    "§7Чанки команды перейдут вам; если их больше вашего лимита, "
                        + "приват заблокируется до освобождения.", 200));
            }
        }
    }

    /**
     * Asks about the first selected chunk in selection order, or the player's own chunk when
     * nothing is selected. Old lines are cleared first, so the page shows the loader until the
     * answer arrives.
     */
    private void askStaff() {
        long[] pos = !selected.isEmpty()
            ? new long[]{ux(selected.iterator().next()),
            uz(selected.iterator().next())}
            : new long[]{MathHelper.func_76128_c(field_146297_k.field_71439_g.field_70165_t) >> 4,
            MathHelper.func_76128_c(field_146297_k.field_71439_g.field_70161_v) >> 4};
        staffCx = (int) pos[0];
        staffCz = (int) pos[1];
        staffAsked = true;
        Net.staffInfo.clear();
        Net.requestStaffInfo(staffCx, staffCz);
    }

    private void drawStaffInfo(int x, int top, int w, int bottom) {
        int ty = top;
        chip("staff-refresh", x + 6, ty, 60, "Обновить", 0xFF5AA8FF, this::askStaff);
        chip("staff-tp", x + 70, ty, 30, "ТП", 0xFF7FE0A0,
            () -> field_146297_k.field_71439_g.func_71165_d(
                "/fca tpc " + Net.data.world + " " + staffCx + " " + staffCz));
        ty += 14;
        // An empty result after a request shows a loader; before any request the line is blank.
        if (Net.staffInfo.isEmpty()) {
            field_146289_q.func_78276_b(staffAsked ? "..." : "", x + 6, ty, 0xFF8A8A96);
            return;
        }
        // info lines scroll on their own
        List<String> lines = new ArrayList<>(Net.staffInfo);
        // Each line is wrapped on its own, with one extra pixel between lines.
        scrolled(STAFF, x + 2, ty, w - 4, bottom - ty, y0 -> {
            int yy = y0;
            for (String l : lines) {
                for (Object part : field_146289_q.func_78271_c(l, w - 10)) {
                    field_146289_q.func_78276_b((String) part, x + 4, yy, 0xFFD8D8DE);
                    yy += 9;
                }
                yy++;
            }
            return yy - y0;
        });
    }

    /**
     * Opens the modal dialog; the action runs only if OK is pressed. Fields lose focus so typing
     * does not go on behind the dialog.
     */
    private void ask(String title, String text, String ok, Runnable action) {
        askTitle = title;
        askText = text;
        askOk = ok;
        askAction = action;
        unfocus();
    }

    /**
     * Draws the modal dialog over everything. It clears the zones, fields and tooltip gathered so
     * far, so only the dialog's buttons react. A full-screen zone added first catches clicks
     * elsewhere, and the buttons, added later, win over it.
     */
    private void drawAsk() {
        zones.clear();
        visibleFields.clear();
        tooltip.clear();
        Ui.rect(0, 0, field_146294_l, field_146295_m, 0xA0000000);
        int w = Math.min(250, field_146294_l - 20);
        List<?> lines = field_146289_q.func_78271_c(askText, w - 16);
        // Height from the text: three wrapped lines give 20 + 30 + 24 = 74 pixels.
        int h = 20 + lines.size() * 10 + 24;
        int x = (field_146294_l - w) / 2, y = (field_146295_m - h) / 2;
        zone("ask", 0, 0, field_146294_l, field_146295_m, () -> {
        }); // swallows clicks outside
        Ui.rect(x, y, x + w, y + h, 0xF81A1A21);
        Ui.frame(x, y, x + w, y + h, 0xFF5AA8FF);
        field_146289_q.func_78261_a(askTitle, x + 8, y + 6, 0xFFFFFFFF);
        int ty = y + 19;
        for (Object line : lines) {
            field_146289_q.func_78261_a((String) line, x + 8, ty, 0xFFD8D8DE);
            ty += 10;
        }
        int bw = (w - 22) / 2;
        button("ask-ok", x + 8, y + h - 19, bw, 13, askOk, true, () -> {
            // The action is cleared before it runs, so the action itself may open another dialog
            // without it being cleared right away.
            Runnable action = askAction;
            askAction = null;
            if (action != null) {
                action.run();
            }
        });
        button("ask-cancel", x + w - 8 - bw, y + h - 19, bw, 13, "Отмена", true,
            () -> askAction = null);
    }

    /**
     * Parses a price string. Null, empty or non-numeric text gives 0, so callers can test signum()
     * safely.
     */
    private static BigDecimal price(String text) {
        try {
            return new BigDecimal(text == null || text.isEmpty() ? "0" : text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Money as "12 500,5": space every three digits, comma before the fraction (truncated to
     * two places).
     */
    static String nice(BigDecimal v) {
        // Formats the absolute value cut (not rounded) to two decimals, with trailing zeros
        // removed; toPlainString keeps 100.00 as "100" instead of an exponent. For example
        // 12500.567 becomes "12 500,56", and -1234.5 becomes "-1 234,5".
        String s = v.abs().setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
        String whole = s, frac = "";
        int dot = s.indexOf('.');
        if (dot >= 0) {
            whole = s.substring(0, dot);
            frac = "," + s.substring(dot + 1);
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            // A space goes before a digit when the count of digits left, it included, is a
            // multiple of three: in "12500", one goes before index 2, giving "12 500".
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                b.append(' ');
            }
            b.append(whole.charAt(i));
        }
        return (v.signum() < 0 ? "-" : "") + b + frac;
    }

    /** Russian plural: 1 монета / 2 монеты / 5 монет; 21 монета / 22 монеты / 25 монет */
    static String plural(long n, String one, String few, String many) {
        // The last two digits decide first: 11–14 always take the "many" form. Otherwise the last
        // digit picks the form: 1, 21 and 101 take "one"; 2–4 and 22 take "few"; 0 and 5–9 take
        // "many".
        long m = Math.abs(n) % 100, d = m % 10;
        if (m >= 11 && m <= 14) {
            return many;
        }
        return d == 1 ? one : d >= 2 && d <= 4 ? few : many;
    }

    static String chunks(long n) {
        return n + " " + plural(n, "чанк", "чанка", "чанков");
    }

    /**
     * A fractional amount uses the "few" form by passing 2; a whole amount uses its integer value,
     * so 5 coins takes "many" and 21 takes "one".
     */
    private static String coins(TeamData.Eco e, String amount) {
        BigDecimal v = price(amount);
        long n = v.stripTrailingZeros().scale() > 0 ? 2 : v.longValue();
        return nice(v) + " " + plural(n, e.coinNames[0], e.coinNames[1], e.coinNames[2]);
    }

    /**
     * Formats as day.month.year hours:minutes in the default time zone.
     */
    private static String date(long t) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(t));
    }

    /**
     * Pre-v6 servers get a plain rename. On v6, a paid rename to a new, non-empty name asks for
     * confirmation with the price; otherwise the paid action is sent directly with whatever price
     * is set.
     */
    private void renameSubmit() {
        TeamData t = Net.team;
        String n = renameField.func_146179_b().trim();
        if (!t.eco.v6) {
            Net.teamAction(Net.RENAME, n);
            return;
        }
        String p = t.eco.renamePrice;
        if (price(p).signum() > 0 && !n.isEmpty() && !n.equals(t.name)) {
            ask("Новое название",
                "Вы уверены, что хотите переименовать команду в «" + n + "» за "
                    + coins(t.eco, p) + "?",
                "Переименовать", () -> Net.teamActionPaid(Net.RENAME_PAID, p, n));
        } else {
            Net.teamActionPaid(Net.RENAME_PAID, p, n);
        }
    }

    /** Отправка тега. Платный тег - через подтверждение с ценой; на серверах до 0.6 - обычная смена тега. */
    private void tagSubmit(final String tag) {
        TeamData t = Net.team;
        if (!t.eco.v6) {
            Net.teamAction(Net.TAG, tag);
        } else {
            // The price is fixed now, so the confirmed action sends the price that was shown even
            // if a team update changes it in the meantime.
            final String price = t.eco.tagPrice;
            if (price(price).signum() > 0) {
                ask("Тег команды", "Вы уверены, что хотите открыть тег команды за "
                    + coins(t.eco, price) + " и поставить ["
                    + Emojis.text(field_146289_q, tag)
                    + "§r]? Тег открывается один раз (до вайпа), потом меняется бесплатно.",
                    "Открыть", new Runnable() { public void run() {
                        Net.teamActionPaid(Net.TAG_PAID, price, tag);
                    } });
            } else {
                Net.teamActionPaid(Net.TAG_PAID, "0", tag);
            }
        }
    }

    // --- ряды экономики ---

    /** Заголовок со значком «?»: при наведении на значок строки показываются подсказкой. */
    private void headerHint(String name, int x, int y, String text, String... lines) {
        // Draws a white header with a "?" badge after it; while the badge is hovered, each
        // non-null line is wrapped to 220 pixels and added to the tooltip. Null lines let callers
        // leave out a line conditionally.
        field_146289_q.func_78261_a(text, x, y, 0xFFFFFFFF);
        final int hx = x + field_146289_q.func_78256_a(text) + 4, hy = y - 1;
        boolean hover = hover(hx, hy, 10, 10);
        Ui.rect(hx, hy, hx + 10, hy + 10, hover ? 0xFF3A5F8A : 0xFF26323F);
        Ui.frame(hx, hy, hx + 10, hy + 10, hover ? 0xFFFFFFFF : 0xFF5AA8FF);
        field_146289_q.func_78276_b("?", hx + 3, hy + 1, 0xFFFFFFFF);
        zone(name, hx, hy, 10, 10, new Runnable() { public void run() {} });
        if (hover) for (String line : lines) if (line != null)
            for (Object s : field_146289_q.func_78271_c(line, 220)) tooltip.add((String) s);
    }

    /** Строка таблицы лимитов: подпись, чанки, участки. Возвращает следующий y. */
    private int limitRow(int x, int yy, int w, String label, String chunks, String areas, int color) {
        // The two number columns are right-aligned, chunks ending 66 pixels and areas 10 pixels
        // from the right edge.
        field_146289_q.func_78276_b(label, x + 8, yy, color);
        int cw = field_146289_q.func_78256_a(chunks);
        field_146289_q.func_78276_b(chunks, x + w - 66 - cw, yy, color);
        int aw = field_146289_q.func_78256_a(areas);
        field_146289_q.func_78276_b(areas, x + w - 10 - aw, yy, color);
        return yy + 10;
    }

    /**
     * Wraps text to w - 14, draws it at 9-pixel steps and returns the y below it.
     */
    private int note(int x, int yy, int w, String text, int color) {
        for (Object l : field_146289_q.func_78271_c(text, w - 14)) {
            field_146289_q.func_78276_b((String) l, x + 6, yy, color);
            yy += 9;
        }
        return yy;
    }

    // --- экономика ---

    private void drawEco(int x, final int top, final int w, final int bottom) {
        // Draws the limits drawer for v6 servers: a table of where the limits come from, the
        // active purchases, then a donate purchase row and a coin pack row, each shown only when
        // enabled and for the leader. The list scrolls, and the message stays below it.
        final TeamData t = Net.team;
        final TeamData.Eco e = t.eco;
        if (!e.v6) {
            note(x, top, w, "§7На сервере FineClaims до 0.6: покупок нет.", 0xFF8A8A96);
            return;
        }
        // список прокручивается, уведомления - под ним
        int listBottom = bottom - 24;
        scrolled(ECO, x + 2, top, w - 4, listBottom - top, py -> {
        int yy = py;
        // лимиты - таблицей: откуда / чанки / участки
        int tc = e.baseChunks + e.donateChunks + e.coinBonus;
        int ta = e.baseAreas + e.donateAreas + e.coinAreas;
        field_146289_q.func_78261_a("Лимит: " + chunks(tc) + ", участков " + ta, x + 6, yy, 0xFFFFFFFF); yy += 11;
        yy = limitRow(x, yy, w, "§8откуда", "§8чанки", "§8участки", 0xFF60606A);
        yy = limitRow(x, yy, w, "Ранг " + t.tier, String.valueOf(e.baseChunks), String.valueOf(e.baseAreas), 0xFFD8D8DE);
        yy = limitRow(x, yy, w, "За Файны", "+" + e.donateChunks, "+" + e.donateAreas, e.donateChunks > 0 ? 0xFF7FE0A0 : 0xFF8A8A96);
        yy = limitRow(x, yy, w, "За фаники", "+" + e.coinBonus, "+" + e.coinAreas, e.coinBonus > 0 ? 0xFF7FE0A0 : 0xFF8A8A96);
        yy += 2;
        if (!t.solo) yy = note(x, yy, w, "§7Купленные чанки - главы " + e.owner + ": работают в команде, пока он глава.", 0xFF8A8A96);
        // Purchases owned by this player that are idle are pointed out, since they count only
        // while the player leads a team.
        if (e.idleDonate + e.idleCoins > 0) yy = note(x, yy, w,
            "§eУ вас есть купленные чанки (+" + (e.idleDonate + e.idleCoins) + "): они работают, только когда вы глава команды.", 0xFFFFC83D);
        yy += 3;
        field_146289_q.func_78276_b("Действуют:", x + 6, yy, 0xFF8A8A96); yy += 10;
        if (e.buys.isEmpty()) { field_146289_q.func_78276_b("§8покупок нет", x + 8, yy, 0xFF60606A); yy += 10; }
        for (TeamData.Eco.Buy b : e.buys) {
            yy = note(x + 2, yy, w - 2, "§f+" + b.chunks + (b.donate ? " за Файны" : " за фаники")
                + "§7 до " + date(b.until), 0xFFD8D8DE) + 1;
        }
        yy += 4;
        Ui.rect(x + 6, yy, x + w - 8, yy + 1, 0xFF34343F); yy += 4;

        // --- купленные чанки (Файны) ---
        BigDecimal unit = price(e.donatePrice);
        headerHint("eco-donate-help", x + 6, yy, "§6Чанки за Файны",
            "§6Чанки за Файны",
            "§f" + nice(unit) + " " + e.currency + "§7 за чанк",
            "§7от §f" + e.donateMin + "§7 за раз, до §f" + e.donateMax + "§7 одновременно",
            "§7действуют §f" + e.donateDays + " дн.§7 с покупки",
            e.donatePerArea > 0 ? "§7каждые §f" + e.donatePerArea + "§7 дают §f+1 участок" : null,
            "§7Чанки привязаны к главе команды и работают, пока он глава.");
        yy += 13;
        if (!e.donateOn()) {
            yy = note(x, yy, w, "§8Сейчас выключено" + (e.staffOff() ? " персоналом." : "."), 0xFF60606A);
        } else if (!e.leader()) {
            yy = note(x, yy, w, "§7Покупает глава команды: " + e.owner + ".", 0xFF8A8A96);
        } else {
            // A balance is shown only when the state is 2. After a failed check the text says it
            // could not be found; otherwise a loader is shown.
            String bal = e.donateState == 2
                ? nice(price(e.donate)) + " " + e.currency
                : (e.donateState != 1 && e.balanceAt != 0 ? "не удалось узнать" : "...");
            field_146289_q.func_78276_b("На сайте: §f" + bal, x + 6, yy, 0xFF8A8A96); yy += 11;
            int left = e.donateMax - e.activeDonate();
            // до лимита осталось меньше минимальной покупки - покупать нечего
            if (left < e.donateMin) {
                yy = note(x, yy, w, "§7Уже " + e.activeDonate() + " из " + e.donateMax
                    + ": новые - когда закончится одна из покупок.", 0xFF8A8A96);
            } else {
            // Clamps the count between the minimum and the room left, starting at the minimum when
            // unset. For example, with min 5, max 50 and 20 active: room is 30, an unset count
            // becomes 5 and 40 becomes 30.
            donateCount = Math.max(e.donateMin, Math.min(left, donateCount > 0 ? donateCount : e.donateMin));
            // с Shift счётчик меняется на 8
            final int step = func_146272_n() ? 8 : 1;
            chip("donate-less", x + 6, yy, 14, "-", 0xFF5AA8FF, new Runnable() { public void run() {
                donateCount = Math.max(e.donateMin, donateCount - step);
            } });
            String num = String.valueOf(donateCount);
            field_146289_q.func_78276_b(num, x + 31 - field_146289_q.func_78256_a(num) / 2, yy + 1, 0xFFFFFFFF);
            chip("donate-more", x + 42, yy, 14, "+", 0xFF5AA8FF, new Runnable() { public void run() {
                // The upper bound is worked out again in the click, from the room left at that
                // moment.
                donateCount = Math.min(e.donateMax - e.activeDonate(), donateCount + step);
            } });
            final BigDecimal price = unit.multiply(BigDecimal.valueOf(donateCount));
            // сколько участков добавит эта покупка
            int plusA = e.donatePerArea > 0
                ? (e.activeDonate() + donateCount) / e.donatePerArea - e.activeDonate() / e.donatePerArea : 0;
            field_146289_q.func_78276_b("= " + nice(price) + " " + e.currency
                + (plusA > 0 ? "§7, +" + plusA + " уч." : ""), x + 62, yy + 1, 0xFFD8D8DE);
            if (hover(x + 6, yy, 50, 10)) tooltip.add("§7Shift + клик - по 8");
            yy += 14;
            // An unknown balance does not block buying; only a known balance smaller than the
            // price does.
            boolean enough = e.donateState != 2 || price(e.donate).compareTo(price) >= 0;
            final int count = donateCount; final String priceStr = price.stripTrailingZeros().toPlainString();
            // до какого числа будут действовать чанки - для подтверждения
            final long until = System.currentTimeMillis() + e.donateDays * 86_400_000L;
            button("buy-donate", x + 6, yy, w - 12, 13, enough
                ? "Купить " + chunks(count) + " за " + nice(price) + " " + e.currency
                : "Не хватает Файнов", enough, new Runnable() { public void run() {
                ask("Покупка чанков", "Вы уверены, что хотите приобрести " + chunks(count)
                    + " за " + nice(price) + " " + e.currency + "? Они будут действовать "
                    + e.donateDays + " дн., до " + date(until)
                    + ". Чанки привязаны к вам и работают в команде, пока вы её глава.",
                    "Купить", new Runnable() { public void run() { Net.ecoBuy(true, count, priceStr); } });
            } });
            yy += 16;
            }
        }

        // --- пакет за фаники ---
        yy += 3;
        Ui.rect(x + 6, yy, x + w - 8, yy + 1, 0xFF34343F); yy += 4;
        headerHint("eco-coins-help", x + 6, yy, "§6Чанки за фаники",
            "§6Чанки за фаники",
            "§7Пакет: §f+" + chunks(e.coinChunks) + "§7 на §f" + e.coinDays + " дн.",
            "§7цена: §f" + coins(e, e.coinPrice),
            e.coinPerArea > 0 ? "§7каждые §f" + e.coinPerArea + "§7 дают §f+1 участок" : null,
            "§7Один пакет за раз.");
        yy += 13;
        if (!e.coinsOn()) {
            yy = note(x, yy, w, "§8Сейчас выключено.", 0xFF60606A);
        } else if (!e.leader()) {
            yy = note(x, yy, w, "§7Покупает глава команды: " + e.owner + ".", 0xFF8A8A96);
        } else {
            if (!e.coins.isEmpty()) {
                field_146289_q.func_78276_b("У вас: §f" + coins(e, e.coins), x + 6, yy, 0xFF8A8A96);
                yy += 11;
            }
            // новый пакет - только если с ним не превышен лимит coinMax
            final long until = e.coinsUntil();
            int active = 0;
            // Only coin purchases not yet expired count toward the pack limit.
            for (TeamData.Eco.Buy b : e.buys) if (!b.donate && b.until > System.currentTimeMillis()) active += b.chunks;
            // A new pack is offered only if it keeps the active coin chunks within coinMax: with
            // max 20, a 10-chunk pack and 10 active, 20 is not over, so it is offered.
            if (active + e.coinChunks > e.coinMax) {
                yy = note(x, yy, w, "§7Пакет действует до " + date(until) + ": следующий - после него.", 0xFF8A8A96);
            } else {
            // пустой баланс фаников не считается нехваткой
            final boolean enough = e.coins.isEmpty() || price(e.coins).compareTo(price(e.coinPrice)) >= 0;
            final String price = e.coinPrice;
            final int cc = e.coinChunks;
            final long furthest = System.currentTimeMillis() + e.coinDays * 86_400_000L;
            button("buy-coins", x + 6, yy, w - 12, 13, enough
                ? "Купить пакет за " + coins(e, price)
                : "Не хватает фаников", enough, new Runnable() { public void run() {
                ask("Покупка чанков", "Вы уверены, что хотите приобрести пакет: +" + chunks(cc)
                    + " на " + e.coinDays + " дн. (до " + date(furthest) + ") за "
                    + coins(e, price) + "?", "Купить", new Runnable() { public void run() {
                    Net.ecoBuy(false, cc, price);
                } });
            } });
            yy += 16;
            }
        }

        // Content height for scrolled(), plus 2 pixels of padding.
        return yy - py + 2;
        });

        // уведомления - под списком
        message(x, listBottom + 2, w, bottom);
    }

    /**
     * Draws the emoji picker for the team tag: a back chip and the current tag, availability
     * checks, a search field and a scrolled grid of emoji rows built from cached sections.
     * Clicking an emoji submits it as the tag, wrapped in colons.
     */
    private void drawEmoji(int x, int top, int w, int bottom) {
        TeamData t = Net.team;
        int y = top;
        chip("emoji-back", x + 6, y, 50, "Назад", 0xFF5AA8FF, () -> openDrawer(SETTINGS));
        if (!t.tag.isEmpty()) field_146289_q.func_78276_b("§7Сейчас: §f[" + Emojis.text(field_146289_q, t.tag) + "§f]", x + 62, y + 1, 0xFFD8D8DE);
        y += 14;
        if (!Emojis.active()) {
            note(x, y, w, "§7Смайлы недоступны: нет мода Finemoji или сервер не прислал смайлы.", 0xFF8A8A96);
            return;
        }
        if (!t.eco.emoji()) {
            note(x, y, w, "§7Смайл в тег ставит глава команды с правом на это (статус).", 0xFF8A8A96);
            return;
        }
        textField("emoji-search", emojiField, x + 7, y);
        if (emojiField.func_146179_b().isEmpty() && !emojiField.func_146206_l()) field_146289_q.func_78276_b("§8поиск: имя или слово", x + 10, y + 2, 0xFF60606A);
        y += 15;
        if (t.eco.v6 && !t.eco.tagUnlocked() && price(t.eco.tagPrice).signum() > 0) y = note(x, y, w, "§eТег открывается один раз за " + coins(t.eco, t.eco.tagPrice) + ".", 0xFFFFC83D);

        String q = emojiField.func_146179_b().trim().toLowerCase(Locale.ROOT);
        List<Emojis.Entry> all = Emojis.all();
        // The rows are rebuilt only when the query or the number of entries changes, not on every
        // frame.
        if (!q.equals(emojiQuery) || emojiCount != all.size()) {
            emojiQuery = q;
            emojiCount = all.size();
            emojiRows.clear();
            // Columns that fit at 18 pixels each: (172 - 14) / 18 = 8 for the drawer width.
            int cols = Math.max(1, (w - 14) / 18);
            List<Emojis.Entry> chosen = new ArrayList<>();
            if (q.isEmpty()) {
                Map<String, Emojis.Entry> byName = new HashMap<>();
                for (Emojis.Entry e : all) byName.put(e.name, e);
                // Recent emojis come first, as long as they still exist, and take at most two
                // rows.
                for (String r : Emojis.recent()) if (byName.containsKey(r) && chosen.size() < cols * 2) chosen.add(byName.get(r));
                rows(emojiRows, "Недавние", chosen, cols);
                String cat = null;
                chosen = new ArrayList<>();
                // Each run of entries with the same category becomes one section; a category that
                // appears again after another one gets a second heading.
                for (Emojis.Entry e : all) {
                    if (!e.category.equals(cat)) {
                        rows(emojiRows, cat, chosen, cols);
                        chosen = new ArrayList<>();
                        cat = e.category;
                    }
                    chosen.add(e);
                }
                rows(emojiRows, cat, chosen, cols);
            } else {
                // A search keeps entries whose word list contains the query. The heading reports
                // the count, or the no-result line when nothing matched.
                for (Emojis.Entry e : all) if (e.words.contains(q)) chosen.add(e);
                rows(emojiRows, chosen.isEmpty() ? "Ничего не нашлось" : "Найдено: " + chosen.size(), chosen, cols);
            }
        }
        int listTop = y;
        scrolled(EMOJI, x + 2, listTop, w - 4, bottom - 24 - listTop, y0 -> {
            int yy = y0;
            for (Object[] row : emojiRows) {
                // Heading rows are 11 pixels high and emoji rows 18.
                int rh = row[0] instanceof String ? 11 : 18;
                // Only rows that overlap the visible part are drawn and get zones, so off-screen
                // emojis can't be clicked.
                if (yy + rh > listTop && yy < bottom - 24) {
                    if (row[0] instanceof String) {
                        field_146289_q.func_78276_b("§7" + row[0], x + 6, yy + 1, 0xFF8A8A96);
                    } else {
                        int cx = x + 6;
                        for (Object o : row) {
                            Emojis.Entry entry = (Emojis.Entry) o;
                            boolean hov = hover(cx, yy, 17, 17);
                            boolean on = (":" + entry.name + ":").equals(t.tag);
                            if (hov || on) Ui.rect(cx, yy, cx + 17, yy + 17, on ? 0x605AA8FF : 0x40FFFFFF);
                            Emojis.draw(entry.def, cx + 1, yy + 1, 15);
                            zone("emoji:" + entry.name, cx, yy, 17, 17, () -> tagSubmit(":" + entry.name + ":"));
                            if (hov) {
                                tooltip.add("§f:" + entry.name + ":");
                                // The hover text shows the entry's words without the leading name.
                                String words = entry.words.length() > entry.name.length() ? entry.words.substring(entry.name.length()).trim() : "";
                                if (!words.isEmpty()) tooltip.addAll(field_146289_q.func_78271_c("§7" + words, 200));
                                tooltip.add("§8" + entry.category);
                            }
                            cx += 18;
                        }
                    }
                }
                yy += rh;
            }
            return yy - y0;
        });
        message(x, bottom - 22, w, bottom);
    }

    /**
     * Adds a heading row and the list split into rows of cols entries. A null heading adds
     * nothing, and an empty list adds nothing unless the heading is the no-result one, which is
     * kept so that line still shows.
     */
    private static void rows(List<Object[]> out, String heading, List<Emojis.Entry> list, int cols) {
        if (heading == null || list.isEmpty() && !heading.startsWith("Ничего")) return;
        out.add(new Object[]{heading});
        for (int i = 0; i < list.size(); i += cols) out.add(list.subList(i, Math.min(list.size(), i + cols)).toArray());
    }

    /**
     * Key handling in priority order: an open dialog takes every key and Escape cancels it; a
     * focused field takes the key, with Escape unfocusing and Enter or keypad Enter submitting;
     * otherwise Escape closes the drawer, or the screen when no drawer is open. The mod's key or
     * the settings binding checked at the end also closes the screen.
     */
    @Override
    protected void func_73869_a(char c, int key) {
        if (askAction != null) {
            if (key == 1) askAction = null;
            return;
        }
        for (GuiTextField f : visibleFields) {
            if (f.func_146206_l()) {
                if (key == 1) {
                    f.func_146195_b(false);
                    return;
                }
                // Code 28 is Enter and 156 is keypad Enter.
                if (key == 28 || key == 156) {
                    enter(f);
                    return;
                }
                f.func_146201_a(c, key);
                return;
            }
        }
        if (key == 1) {
            if (drawerOpen) closeDrawer();
            else close();
            return;
        }
        if (key == ClientSide.KEY.func_151463_i() || key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()) close();
    }

    /**
     * Runs the submit that belongs to the field, with the same checks as its button, and then
     * drops focus whether or not anything was sent.
     */
    private void enter(GuiTextField f) {
        if (f == nameField) {
            if (nameField.func_146179_b().trim().length() >= 3) {
                Net.teamAction(Net.CREATE, nameField.func_146179_b().trim());
                nameField.func_146180_a("");
            }
        } else if (f == fakeField) {
            if (!fakeField.func_146179_b().trim().isEmpty()) {
                // The fake name goes to the selected chunks in chunk mode, with the request time
                // bumped, or to the whole claim otherwise.
                if (fakesChunks) {
                    Net.chunkFakes(1, fakeField.func_146179_b().trim(), new ArrayList<>(mineSelected));
                    fakesAsked = System.currentTimeMillis();
                } else Net.teamAction(Net.FAKE_ADD, fakeField.func_146179_b().trim());
                fakeField.func_146180_a("");
            }
        } else if (f == renameField) {
            renameSubmit();
        } else if (f == tagField) {
            // An empty tag removes the tag; any other text goes through the paid-tag path.
            if (tagField.func_146179_b().trim().isEmpty()) Net.teamAction(Net.TAG, "-");
            else tagSubmit(tagField.func_146179_b().trim());
        } else if (f == penField) {
            sendPen();
        } else if (f == valueField && editing != null) {
            for (FlagData.Entry e : Net.flags.entries) {
                if (e.name.equals(editing)) {
                    submitValue(e, flagTarget());
                    break;
                }
            }
        }
        f.func_146195_b(false);
    }

    /**
     * Handles a press: stores y for the scroll bar, passes the press to the visible fields, then
     * runs the topmost zone under the mouse. Any press on a zone is consumed, but only the left
     * button runs its action. Outside the zones, a left press on the map starts a drag and a right
     * press clears the selection.
     */
    @Override
    protected void func_73864_a(int x, int y, int button) {
        // pressY must be set before the zone actions run, because the scroll bar's press action
        // reads it.
        pressY = y;
        for (GuiTextField f : visibleFields) f.func_146192_a(x, y, button);
        // Zones are tested from newest to oldest, so later-drawn layers such as the dialog or the
        // panel win over what lies under them.
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (Ui.in(x, y, z.x, z.y, z.w, z.h)) {
                if (button == 0) z.action.run();
                return;
            }
        }
        // With the dialog open, a press that found no zone does not reach the map.
        if (askAction != null) return;
        if (inMap(x, y)) {
            int cx = chunkAtX(x), cz = chunkAtZ(y);
            if (button == 0) {
                dragging = true;
                dragMoved = false;
                // Ctrl is read at the press, so releasing it during the drag does not change what
                // the drag does.
                dragCtrl = func_146271_m();
                dragX1 = dragX0 = cx;
                dragZ1 = dragZ0 = cz;
            } else if (button == 1) {
                selected.clear();
                editing = null;
            }
        }
    }

    /**
     * Dragging: a scroll-bar drag takes the move first. Otherwise the current chunk is clamped to
     * the visible square and becomes the drag's second corner.
     */
    @Override
    protected void func_146273_a(int x, int y, int button, long time) {
        if (button == 0 && bars.drag(y)) return;
        if (dragging && button == 0) {
            int nx = Math.max(viewCx - radius, Math.min(viewCx + radius, chunkAtX(x)));
            int nz = Math.max(viewCz - radius, Math.min(viewCz + radius, chunkAtZ(y)));
            // The drag counts as moved once the corner leaves the press chunk, and stays moved
            // even if the pointer comes back.
            if (nx != dragX0 || nz != dragZ0) dragMoved = true;
            dragX1 = nx;
            dragZ1 = nz;
        }
    }

    /**
     * Release: ends a scroll-bar drag, then finishes a map drag. A Ctrl click toggles one chunk. A
     * plain click on the only selected chunk clears it, and any other plain click selects just
     * that chunk. A drag replaces the selection with the rectangle, or adds the rectangle with
     * Ctrl.
     */
    @Override
    protected void func_146286_b(int x, int y, int which) {
        super.func_146286_b(x, y, which);
        if (which == 0) bars.release();
        if (which == 0 && dragging) {
            dragging = false;
            long c = pack(dragX0, dragZ0);
            if (!dragMoved) {
                if (dragCtrl) {
                    if (!selected.remove(c)) selected.add(c);
                } else if (selected.size() == 1 && selected.contains(c)) selected.clear();
                else {
                    selected.clear();
                    selected.add(c);
                }
            } else {
                if (!dragCtrl) selected.clear();
                selected.addAll(dragRect());
            }
            editing = null;
            // Open drawers that depend on the selection are refreshed at once: flags fall back to
            // the whole claim when no own chunk is left, owner info is asked for the new first
            // chunk, and the fakes scope follows whether own chunks are selected.
            if (drawerOpen && drawer == FLAGS && flagChunks) {
                sortSelection();
                if (mineSelected.isEmpty()) flagChunks = false;
                askFlags();
            }
            if (drawerOpen && drawer == STAFF) askStaff();
            if (drawerOpen && drawer == FAKES && Net.team.v3) {
                sortSelection();
                fakesChunks = !mineSelected.isEmpty();
                askChunkFakes();
            }
        }
    }

    /**
     * Wheel handling, checked in order: over the map it zooms; over the team tab's panel it
     * scrolls the member list by 12 pixels a notch; otherwise, with the drawer open, it scrolls
     * the list the last frame marked as hovered by 24 pixels. An open dialog blocks all of it.
     */
    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0 || askAction != null) return;
        if (inMap(mouseX, mouseY)) {
            // Turning the wheel up zooms in by lowering the radius by 2, kept within 4..16. For
            // example radius 12 becomes 10, showing 21 chunks across instead of 25.
            int next = Math.max(4, Math.min(16, radius + (wheel > 0 ? -2 : 2)));
            if (next != radius) {
                radius = next;
                // A zoom changes the map extent, so the layout, the terrain texture and the map
                // request are all redone.
                layout();
                buildTerrain();
                request();
            }
            return;
        }
        // The team list keeps its own scroll under key TEAM_LIST, moves 12 px per notch, and is bounded
        // by teamMax.
        if (tab == TAB_TEAM && Ui.in(mouseX, mouseY, panelX, panelY, PANEL_W, panelH) && !(drawerOpen && overDrawer(mouseX, mouseY))) {
            int s = scroll.getOrDefault(TEAM_LIST, 0) + (wheel > 0 ? -12 : 12);
            scroll.put(TEAM_LIST, Math.max(0, Math.min(teamMax, s)));
            return;
        }
        // scrollPage is the list last drawn under the mouse; its range from that frame bounds the
        // new offset.
        if (scrollPage >= 0 && drawerOpen) {
            int s = scroll.getOrDefault(scrollPage, 0) + (wheel > 0 ? -24 : 24);
            scroll.put(scrollPage, Math.max(0, Math.min(scrollMax, s)));
        }
    }

    // Runs one command from the debug command file, then deletes the file.
    private void debugCommands() {
        File file = new File(DEBUG + ".cmd");
        if (!file.isFile()) return;
        try {
            // The file holds one command split on whitespace: "eco" buys, "paid" sends a paid
            // rename or tag with the rest as text, "scale" sets the GUI scale setting, and "size"
            // resizes the display. Any failure, including missing words, just deletes the file.
            String[] cmd = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().split("\\s+");
            file.delete();
            if (cmd[0].equals("eco")) {
                Net.ecoBuy(cmd[1].equals("donate"), Integer.parseInt(cmd[2]), cmd[3]);
                return;
            }
            if (cmd[0].equals("paid")) {
                Net.teamActionPaid(cmd[1].equals("rename") ? Net.RENAME_PAID : Net.TAG_PAID, cmd[2], String.join(" ", Arrays.copyOfRange(cmd, 3, cmd.length)));
                return;
            }
            if (cmd[0].equals("scale")) field_146297_k.field_71474_y.field_74335_Z = Integer.parseInt(cmd[1]);
            else if (cmd[0].equals("size")) {
                int w = Integer.parseInt(cmd[1]), h = Integer.parseInt(cmd[2]);
                Display.setDisplayMode(new DisplayMode(w, h));
                Method resize = null;
                // The display resize method is looked up by either of two names; if neither
                // exists, only the display mode changes.
                for (String name : new String[]{"func_71370_a", "resize"}) {
                    try {
                        resize = Minecraft.class.getDeclaredMethod(name, int.class, int.class);
                        break;
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (resize != null) {
                    resize.setAccessible(true);
                    resize.invoke(field_146297_k, w, h);
                }
            }
            // The screen is given the new scaled size again, so its layout and fields are rebuilt
            // for the new scale or size.
            ScaledResolution sr = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d);
            func_146280_a(field_146297_k, sr.func_78326_a(), sr.func_78328_b());
        } catch (Exception e) {
            file.delete();
        }
    }

    /** Writes a dump of the screen state to the file named by the fineclaims.debug property, at most every 250 ms. */
    private void debug() {

        long now = System.currentTimeMillis();
        if (DEBUG == null) return;
        debugCommands();
        // Dumps are at least 250 ms apart. Inside that window any started head buffer is dropped.
        // The first frame after it only opens a buffer and returns, so the next frame's
        // drawPlayers fills it before the dump is written.
        if (now - debugAt < 250) {
            debugHeads = null;
            return;
        }
        if (debugHeads == null) {
            debugHeads = new StringBuilder();
            return;
        }

        debugAt = now;
        ClaimData d = Net.data;
        TeamData t = Net.team;
        int[] count = new int[6];
        // Counts map kinds by their low four bits, into six bins; other values are not counted.
        for (byte k : d.kinds) {
            int kk = k & 0xF;
            if (kk < count.length) count[kk]++;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("map ").append(mapX).append(' ').append(mapY).append(' ').append(cell)
                .append(' ').append(viewCx).append(' ').append(viewCz)
                .append(' ').append(radius).append(" scale ").append(scale()).append(" room ").append(mapSize)
                .append(" display ").append(field_146297_k.field_71443_c).append('x').append(field_146297_k.field_71440_d)
                .append(" gui ").append(field_146294_l).append('x').append(field_146295_m)
                .append(" guiScale ").append(field_146297_k.field_71474_y.field_74335_Z).append('\n');
        sb.append("panel ").append(panelX).append(' ').append(panelY).append(' ').append(PANEL_W).append(' ').append(panelH)
                .append(" tab ").append(tab).append(" drawer ").append(drawer).append(" anim ").append(anim)
                .append(" inline ").append(inline).append(" drawerX ").append(drawerX).append(" expanded ").append(expanded).append('\n');
        sb.append("limits ").append(d.usedChunks).append(' ').append(d.maxChunks).append(' ')
                .append(d.usedAreas).append(' ').append(d.maxAreas).append(" allowed=").append(d.allowed())
                .append(" locked=").append(d.locked()).append(" tier=").append(d.tier)
                .append(" team=").append(d.teamKey).append(" flags=").append(d.flags).append('\n');
        sb.append("kinds free=").append(count[0]).append(" own=").append(count[1])
                .append(" member=").append(count[2]).append(" other=").append(count[3])
                .append(" legacy=").append(count[4]).append(" foreign=").append(count[5]).append('\n');
        sb.append("selection n=").append(selected.size()).append(" claim=").append(claimable.size())
                .append(" free=").append(freeable.size()).append('\n');
        sb.append("message ").append(Net.messageOk ? "ok " : "no ").append(Net.message).append('\n');
        sb.append("team ").append(t.key).append(" solo=").append(t.solo).append(" name=").append(t.name)
                .append(" leader=").append(t.leader).append(" size=").append(t.sizeLimit)
                .append(" members=");
        for (TeamData.Member m : t.members) sb.append(m.name).append(m.online ? "+" : "-").append(',');
        sb.append(" fakes=").append(String.join(",", t.fakes))
                .append(" invited=").append(String.join(",", t.invited)).append(" incoming=");
        for (TeamData.Invite i : t.incoming) sb.append(i.key).append(',');
        sb.append(" options=").append(t.options).append(" tag=").append(t.tag)
                .append(" role=").append(t.myRole).append(" rights=").append(t.rights).append(" roles=");
        for (TeamData.Member m : t.members) sb.append(m.name).append(':').append(m.role).append(':').append(m.tier).append(',');
        sb.append(" chunkFakes=").append(t.chunkFakes.chunks);
        for (int i = 0; i < t.chunkFakes.names.size(); i++)
            sb.append(',').append(t.chunkFakes.names.get(i)).append('=').append(t.chunkFakes.counts.get(i));
        sb.append(" server=").append(d.serverMode())
                .append(" pen=").append(d.penName).append(" warning=").append(!d.limitWarning.isEmpty()).append('\n');
        int pcx = MathHelper.func_76128_c(field_146297_k.field_71439_g.field_70165_t) >> 4;
        int pcz = MathHelper.func_76128_c(field_146297_k.field_71439_g.field_70161_v) >> 4;
        sb.append("tiles limit=").append(d.tileLimit).append(" here=").append(d.tiles(pcx, pcz))
                .append(" shown=").append(d.tiles != null).append('\n');
        sb.append("fields name=").append(nameField.func_146179_b()).append("|rename=")
                .append(renameField.func_146179_b()).append("|tag=").append(tagField.func_146179_b())
                .append("|pen=").append(penField.func_146179_b()).append("|radius=").append(radiusField.func_146179_b())
                .append("|fake=").append(fakeField.func_146179_b()).append('\n');
        sb.append("flags scope=").append(Net.flags.scope).append(" n=").append(Net.flags.entries.size()).append(" set=");
        for (FlagData.Entry e : Net.flags.entries) if (e.value != null) sb.append(e.name).append('=').append(e.value).append(';');
        sb.append(" editable=");
        for (FlagData.Entry e : Net.flags.entries) if (e.editable) sb.append(e.name).append(',');
        sb.append('\n');
        sb.append(Area.debugLine()).append(" borders=").append(ClientConfig.bordersAlways).append('\n');
        TeamData.Eco ec = t.eco;
        sb.append("eco v6=").append(ec.v6).append(" bits=").append(ec.bits)
                .append(" base=").append(ec.baseChunks).append('/').append(ec.baseAreas)
                .append(" donate=").append(ec.donateChunks).append('/').append(ec.donateAreas)
                .append(" coins=").append(ec.coinBonus).append('/').append(ec.coinAreas)
                .append(" owner=").append(ec.owner).append(" buys=");
        for (TeamData.Eco.Buy b : ec.buys) sb.append(b.donate ? 'd' : 'c').append(b.chunks).append('@').append(b.price).append(',');
        sb.append(" idle=").append(ec.idleDonate).append('/').append(ec.idleCoins)
                .append(" balance=").append(ec.coins).append('|').append(ec.donateState)
                .append('|').append(ec.donate).append(" count=").append(donateCount)
                .append(" prices=").append(ec.tagPrice).append('/').append(ec.renamePrice)
                .append(" max=").append(t.maxChunks).append('/').append(t.maxAreas)
                .append(" ask=").append(askAction == null ? "-" : askTitle + "|" + askText).append('\n');
        sb.append("emoji active=").append(Emojis.active()).append(" n=").append(Emojis.all().size())
                .append(" rows=").append(emojiRows.size())
                .append(" tagShown=").append(t.tag.isEmpty() ? "" : Emojis.text(field_146289_q, t.tag))
                .append(" tagWidth=").append(t.tag.isEmpty() ? 0 : field_146289_q.func_78256_a(t.tag)).append('\n');

        sb.append(debugHeads);
        debugHeads = null;
        bars.debug(sb);
        // Each zone is recorded by its centre point, except the drawer's catch-all zone.
        for (Zone z : zones)
            if (!z.name.equals("drawer"))
                sb.append("zone ").append(z.name).append(' ').append(z.x + z.w / 2).append(' ').append(z.y + z.h / 2).append('\n');
        try {
            // The dump overwrites the same file each time, and write errors are ignored, so the
            // screen keeps working without it.
            Files.write(new File(DEBUG).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

}
