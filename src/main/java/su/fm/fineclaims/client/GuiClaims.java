package su.fm.fineclaims.client;

import cpw.mods.fml.common.Loader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.chunk.Chunk;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import su.fm.finelib.client.ScrollBars;

public class GuiClaims extends GuiScreen {

    // Debug dump file path; the file is deleted when the screen closes.
    private static final String DEBUG = System.getProperty("fineclaims.debug");
    private static final boolean FINEVEINS = Loader.isModLoaded("fineveins");

    static final int TAB_CLAIMS = 0, TAB_TEAM = 1, TAB_STAFF = 2;

    // Drawer pages.
    static final int NONE = 0, FLAGS = 1, INVITE = 2;
    static final int FAKES = 3, SETTINGS = 4, STAFF = 5, SERVER = 6, ECO = 7, EMOJI = 8;

    private static final int PANEL_W = 150;
    private static final int DRAWER_W = 172;
    private static final int M = 8;
    private static final int G = 6;
    private static final long SLIDE_MS = 170L;

    // View radius in chunks, sent to the server.
    private static int radius = 12;

    private final GuiScreen parent;
    private int tab;

    // Page shown when the drawer last had one, so the content stays while it slides off.
    private int drawer = NONE;
    private int drawerShown = NONE;
    private boolean drawerOpen;
    private long drawerAt;
    private float anim;

    // Layout, recomputed each frame from the window size.
    private int viewCx, viewCz;
    private int mapRoom, cell, mapX, mapY, mapSize;
    private int panelX, panelY, panelH, drawerX;
    private boolean inline;

    private DynamicTexture terrain;
    private ResourceLocation terrainLocation;

    // Chunk selection and drag state.
    private final Set<Long> selected = new LinkedHashSet<>();
    private boolean dragging, dragMoved, dragCtrl;
    private int dragX0, dragZ0, dragX1, dragZ1;
    private final List<long[]> claimable = new ArrayList<>();
    private final List<long[]> freeable = new ArrayList<>();
    private final List<long[]> mineSelected = new ArrayList<>();

    private long lastMap, lastTeam, lastOnline;

    // Clickable regions of the frame being drawn.
    private static final class Zone {
        final String name;
        final int x, y, w, h;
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
        int draw(int y);
    }

    private final List<Zone> zones = new ArrayList<>();
    private int clipX0 = Integer.MIN_VALUE, clipY0, clipX1, clipY1;
    private int mouseX, mouseY;
    private final List<String> tooltip = new ArrayList<>();

    // Text fields; visibleFields holds those drawn this frame.
    private GuiTextField nameField, filterField, fakeField, renameField, valueField;
    private GuiTextField setFilterField, tagField, penField, radiusField, emojiField;
    private final List<GuiTextField> visibleFields = new ArrayList<>();

    // Scroll offset per list id. One ScrollBars serves the whole screen.
    private final Map<Integer, Integer> scroll = new HashMap<>();
    private int scrollMax, scrollPage = -1;
    private final ScrollBars bars = new ScrollBars(scroll);
    private int pressY;

    private static final int TEAM_LIST = 900;
    private int teamMax;

    private boolean flagChunks;
    private String editing;
    private String expanded;
    private long flagsAsked;

    private String confirm;
    private long confirmAt;

    private int staffCx, staffCz;
    private boolean staffAsked;

    private boolean fakesChunks;
    private long fakesAsked;

    private int penColor = -1;
    private int squareAsked = -1;
    private long squareAskedAt;

    private int donateCount;
    private long ecoAsked;

    // Modal confirmation dialog.
    private String askTitle, askText, askOk;
    private Runnable askAction;

    public GuiClaims(GuiScreen parent, int tab) {
        this.parent = parent;
        this.tab = tab;
    }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        WorldBorders.endLook();
        // The view centres on the chunk holding the player; the arithmetic shift floors negative
        // coordinates too, so block -1 lands in chunk -1, not 0.
        viewCx = MathHelper.func_76128_c(field_146297_k.field_71439_g.field_70165_t) >> 4;
        viewCz = MathHelper.func_76128_c(field_146297_k.field_71439_g.field_70161_v) >> 4;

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

        layout();
        buildTerrain();
        request();
        Net.requestTeam();
        lastTeam = System.currentTimeMillis();
    }

    private GuiTextField field(int w, int max) {
        GuiTextField f = new GuiTextField(this.field_146289_q, 0, 0, w, 12);
        f.func_146203_f(max);
        return f;
    }

    // Square map on the left, panel beside it; the drawer sits beside the panel when
    // there is room, otherwise it slides over it. In the wide layout the whole box
    // shifts while the drawer opens so that it stays centred.
    private void layout() {
        // stacked is the map size when the drawer overlays the panel, side the size when map,
        // panel and drawer all fit in one row.
        int stacked = Math.min(field_146295_m - 2 * M, field_146294_l - 2 * M - PANEL_W - G);

        int side = Math.min(field_146295_m - 2 * M,
                field_146294_l - 2 * M - PANEL_W - G - DRAWER_W - G);

        // The wide layout is used only if it gives at least 160 and keeps 80% of the stacked size.
        // Example: a 640x360 GUI gives stacked 344 and side 290, and 2900 >= 2752, so it is wide.
        inline = side >= 160 && side * 10 >= stacked * 8;
        mapRoom = Math.max(60, inline ? side : stacked);

        // cell is at least 1 even when the map is smaller than one pixel per chunk; mapSize stays
        // the full room, so the coordinate helpers do not use cell.
        int side2 = 2 * radius + 1;
        cell = Math.max(1, mapRoom / side2);
        mapSize = mapRoom;

        int wClosed = mapRoom + G + PANEL_W;
        int wOpen = wClosed + G + DRAWER_W;
        int xClosed = (field_146294_l - wClosed) / 2;
        int xOpen = (field_146294_l - wOpen) / 2;
        // anim runs from 0 to 1, so the box moves from the closed centring to the open one while
        // the drawer slides.
        int outer = inline ? Math.round(xClosed + (xOpen - xClosed) * anim) : xClosed;

        mapX = outer;
        mapY = (field_146295_m - mapRoom) / 2;
        panelX = outer + mapRoom + G;
        panelY = (field_146295_m - mapRoom) / 2;
        panelH = mapRoom;

        if (inline) {
            drawerX = panelX + Math.round((PANEL_W + G) * anim);
        } else {
            // In the narrow layout the drawer slides left from behind the panel until it ends G
            // left of panelX, over the map's right edge.
            drawerX = panelX - Math.round((DRAWER_W + G) * anim);
        }
    }

    private void request() {
        lastMap = System.currentTimeMillis();
        Net.requestMap(radius);
    }

    @Override
    public void func_73876_c() {
        long now = System.currentTimeMillis();
        // The map is asked for again every 3 s, the team every 5 s. The online list and the
        // balance are only polled while their drawer page is open.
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
        for (GuiTextField f : visibleFields) {
            f.func_146178_a();
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        // Any existing debug dump is removed when the screen closes.
        if (DEBUG != null) {
            new File(DEBUG).delete();
        }
        if (terrain != null) {
            terrain.func_147631_c();
            // Nulled so the texture is never handled twice.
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
        int side = 2 * radius + 1;
        if (terrain != null) {
            // The previous texture is released before it is replaced, so rebuilding after a radius
            // change does not pile them up.
            terrain.func_147631_c();
        }
        // side*16 square, e.g. radius 12 gives 25 chunks and 400x400 pixels.
        terrain = new DynamicTexture(side * 16, side * 16);
        terrainLocation = field_146297_k.func_110434_K().func_110578_a("fineclaims_map", terrain);
        int[] pixels = terrain.func_110565_c();

        WorldClient world = this.field_146297_k.field_71441_e;
        int w = side * 16;

        for (int cz = 0; cz < side; cz++) {
            for (int cx = 0; cx < side; cx++) {
                Chunk chunk = world
                        .func_72964_e(viewCx - radius + cx, viewCz - radius + cz);

                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Row-major index: chunk row cz and block row z give the pixel row, chunk
                        // column cx and block column x the offset within it.
                        int i = (cz * 16 + z) * w + cx * 16 + x;
                        // Missing or empty chunks get a flat dark fill instead of being scanned.
                        pixels[i] = (chunk == null || chunk.func_76621_g()) ? 0xFF1A1A1F
                                : column(chunk, x, z);
                    }
                }
            }
        }

        terrain.func_110564_a();
    }

    // Top visible block's map colour, shaded by the height of the block to the north.
    private static int column(Chunk chunk, int x, int z) {
        int y = topY(chunk, x, z);
        if (y < 0) {
            return 0xFF101014;
        }

        Block block = chunk.func_150810_a(x, y, z);

        MapColor color = block.func_149728_f(chunk.func_76628_c(x, y, z));
        int rgb = color == null ? 0x7F7F7F : color.field_76291_p;

        // Only the neighbour inside the same chunk is checked. At z == 0 it counts as level, so
        // that row is unshaded.
        int north = z > 0 ? topY(chunk, x, z - 1) : y;

        float shade = north < y ? 1.12F : north > y ? 0.82F : 1.0F;

        // Clamped because 1.12 can push a channel past a byte, e.g. 240 * 1.12 = 268 becomes 255.
        // The alpha is always opaque.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * shade));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * shade));
        int b = Math.min(255, (int) ((rgb & 0xFF) * shade));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int topY(Chunk chunk, int x, int z) {
        // Starts at the column's height value capped at 255 and walks down. Returns -1 when no
        // block passes both checks, which column() paints as a void colour.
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
        int side = 2 * radius + 1;
        // The ceiling division makes adjacent chunks share edges exactly, with no gaps. Example:
        // radius 12, mapSize 300, one chunk right of the map's left edge gives (300 + 24) / 25 =
        // 12.
        return mapX + Math.floorDiv((cx - (viewCx - radius)) * mapSize + side - 1, side);
    }

    private int sy(int cz) {
        int side = 2 * radius + 1;
        return mapY + Math.floorDiv((cz - (viewCz - radius)) * mapSize + side - 1, side);
    }

    private int chunkAtX(int x) {
        // Inverse of sx. floorDiv keeps points left of the map in negative chunk offsets instead
        // of rounding them into the first column.
        return viewCx - radius + Math.floorDiv((x - mapX) * (2 * radius + 1), mapSize);
    }

    private int chunkAtZ(int y) {
        return viewCz - radius + Math.floorDiv((y - mapY) * (2 * radius + 1), mapSize);
    }

    // Block position on screen: same mapping, finer.
    private float fx(double blockX) {
        // Same scale as sx but in fractional chunks, without rounding.
        return (float) (mapX + (blockX / 16.0 - (viewCx - radius)) * mapSize / (2 * radius + 1));
    }

    private float fy(double blockZ) {
        return (float) (mapY + (blockZ / 16.0 - (viewCz - radius)) * mapSize / (2 * radius + 1));
    }

    private boolean inMap(int x, int y) {
        // The half-open bounds match chunkAtX, so the far edge pixel belongs to no chunk.
        return x >= mapX && y >= mapY && x < mapX + mapSize && y < mapY + mapSize && !overDrawer(x, y);
    }

    // A drawer lying over the map, also while it slides, hides the map under it.
    private boolean overDrawer(int x, int y) {
        return !inline && anim > 0 && x >= drawerX && x < drawerX + DRAWER_W
                && y >= panelY && y < panelY + panelH;
    }

    private static long pack(int cx, int cz) {
        // cz is masked so its sign bit cannot overwrite cx. Example: (-1, -1) packs to all ones,
        // and ux and uz both read back -1.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    private static int ux(long c) {
        // The arithmetic shift restores cx's sign, and the int cast keeps cz's low 32 bits with
        // its sign.
        return (int) (c >> 32);
    }

    private static int uz(long c) {
        return (int) c;
    }

    // ----------------------------------------------------------------- ui kit

    // Every clickable thing registers here; a field registers too.
    private void zone(String name, int x, int y, int w, int h, Runnable action) {
        // Integer.MIN_VALUE in clipX0 means no clip is active.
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
        zones.add(new Zone(name, x, y, w, h, action));
    }

    // False while a scroll bar is busy.
    private boolean hover(int x, int y, int w, int h) {
        // Also false outside the active clip, so rows scrolled out of view do not highlight.
        return !bars.busy() && Ui.in(mouseX, mouseY, x, y, w, h) && (clipX0 == Integer.MIN_VALUE
                || Ui.in(mouseX, mouseY, clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0));
    }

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
        // 18 pixels are left for the arrow and its margin, otherwise the arrow is dropped.
        if (enabled && this.field_146289_q.func_78256_a(text) <= w - 18) {
            Ui.icon(drawerOpen && drawer == page ? Ui.LEFT : Ui.RIGHT,
                    x + w - 7, y + 4, 0xFFC8D8EC);
        }
    }

    // Chip with an icon instead of text.
    private void chipIcon(String name, int x, int y, int w, String[] icon, int color,
            Runnable action) {
        boolean hov = hover(x, y, w, 10);
        Ui.rect(x, y, x + w, y + 10, hov ? (0x60000000 | (color & 0xFFFFFF)) : 0x40000000);
        Ui.frame(x, y, x + w, y + 10, color);
        Ui.icon(icon, x + (w - Ui.iconW(icon)) / 2, y + (10 - icon.length) / 2, hov ? 0xFFFFFFFF : color);
        zone(name, x, y, w, 10, action);
    }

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
        f.field_146209_f = x;
        f.field_146210_g = y;
        f.func_146194_f();
        // A field scrolled fully out of the clip is neither ticked nor clickable.
        if (clipX0 != Integer.MIN_VALUE && (y + 12 <= clipY0 || y >= clipY1)) {
            return;
        }
        this.visibleFields.add(f);
        // The empty action still registers the field's rectangle as a zone like any other widget.
        zone("field:" + name, x, y, f.func_146200_o(), 12, () -> {
        });
    }

    // Clipping rectangles are GUI coordinates; GL wants the flipped, scaled ones.
    private void clip(int x, int y, int w, int h) {
        clipX0 = x;
        clipY0 = y;
        clipX1 = x + w;
        clipY1 = y + h;
        int f = scale();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // GL's scissor origin is bottom-left in real pixels, so y is flipped and scaled. Example:
        // scale 2, display height 480, y 10, h 20 gives 480 - 60 = 420. Sizes are clamped to 0
        // because GL rejects negative ones.
        GL11.glScissor(x * f, this.field_146297_k.field_71440_d - (y + h) * f,
                Math.max(0, w * f), Math.max(0, h * f));
    }

    private int scale() {
        return new ScaledResolution(this.field_146297_k, this.field_146297_k.field_71443_c,
                this.field_146297_k.field_71440_d).func_78325_e();
    }

    private void unclip() {
        clipX0 = Integer.MIN_VALUE;
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    // ------------------------------------------------------------------ drawer

    // First call arms, a second one within four seconds runs.
    private boolean confirmed(String key) {
        long now = System.currentTimeMillis();
        // Example: a click arms the key, and a second click within 4 s runs it and disarms it.
        // After 4 s the next click arms it again.
        if (key.equals(confirm) && now - confirmAt < 4000) {
            confirm = null;
            return true;
        }
        confirm = key;
        confirmAt = now;
        return false;
    }

    private boolean asking(String key) {
        return key.equals(confirm) && System.currentTimeMillis() - confirmAt < 4000;
    }

    private void openDrawer(int page) {
        // Clicking the open page's button again closes the drawer.
        if (drawerOpen && drawer == page) {
            closeDrawer();
            return;
        }
        if (!drawerOpen) {
            // The slide timer restarts only from closed, so switching pages while open does not
            // replay the slide.
            drawerAt = System.currentTimeMillis();
        }
        drawerOpen = true;
        drawer = page;
        drawerShown = page;
        editing = null;
        expanded = null;
        unfocus();

        if (page == FLAGS) {
            askFlags();
        } else if (page == INVITE) {
            lastOnline = System.currentTimeMillis();
            Net.requestOnline();
        } else if (page == STAFF) {
            askStaff();
        } else if (page == SETTINGS) {
            // A solo team shows an empty name. An emoji tag is not put into the text field.
            renameField.func_146180_a(Net.team.solo ? "" : Net.team.name);
            // At least 1, so a zero tagMax still allows one character.
            tagField.func_146203_f(Math.max(1, Net.team.tagMax));
            tagField.func_146180_a(Emojis.isEmoji(Net.team.tag) ? "" : Net.team.tag);
        } else if (page == FAKES) {
            fakesChunks = !mineSelected.isEmpty() && Net.team.v3;
            askChunkFakes();
        } else if (page == ECO) {
            ecoAsked = System.currentTimeMillis();
            Net.ecoBalance();
        } else if (page == EMOJI) {
            emojiField.func_146180_a("");
            scroll.put(EMOJI, 0);
        } else if (page == SERVER) {
            penField.func_146180_a(Net.data.penName);
            penColor = Net.data.penColor;
            if (radiusField.func_146179_b().isEmpty()) {
                radiusField.func_146180_a("2");
            }
        }
    }

    private void closeDrawer() {
        if (drawerOpen) {
            drawerOpen = false;
            // drawerShown is kept so the old page stays visible while the drawer slides out.
            // Rendering clears it once anim reaches 0.
            drawerAt = System.currentTimeMillis();
            drawer = NONE;
            unfocus();
        }
    }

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
        mouseX = mx;
        mouseY = my;
        bars.frame(my, Mouse.isButtonDown(0));
        // Zones, visible fields and tooltips are rebuilt by this frame's drawing, so clicks always
        // hit what was last drawn.
        zones.clear();
        visibleFields.clear();
        tooltip.clear();

        long now = System.currentTimeMillis();
        // t goes 0..1 over SLIDE_MS, e.g. 85 ms in gives 0.5 before easing. Closing plays the same
        // curve reversed.
        float t = Math.min(1f, (now - drawerAt) / (float) SLIDE_MS);
        anim = drawerOpen ? Ui.ease(t) : 1f - Ui.ease(t);
        if (!drawerOpen && anim <= 0) {
            drawerShown = NONE;
        }

        // Layout runs after anim is set, so positions follow the slide every frame.
        layout();

        Ui.rect(0, 0, field_146294_l, field_146295_m, 0xD80E0E12);

        drawMap();

        // The drawer first, so the panel draws over it.
        if (anim > 0 && drawerShown != NONE) {
            drawDrawer();
        }
        drawPanel();

        if (askAction != null) {
            drawAsk();
        }

        // The map tooltip shows only when no widget set one and nothing else holds the mouse.
        if (tooltip.isEmpty() && inMap(mx, my) && !dragging && !bars.busy() && askAction == null) {
            mapTooltip(mx, my);
        }
        if (!tooltip.isEmpty()) {
            this.drawHoveringText(tooltip, mx, my, this.field_146289_q);
            // Lighting is kept off after the tooltip for the flat drawing that follows.
            GL11.glDisable(GL11.GL_LIGHTING);
        }

        debug();
    }

}
