/*
 * A full-window cosmetics hub: it previews the player, lists models by section, and lets the
 * player try on, wear and buy them, with an admin editor for each model's server settings. Each
 * frame func_73863_a clears the click zones and tooltips, recomputes the layout, then draws the
 * header, preview, section tabs, list and either the detail card or the editor. Every drawn
 * control registers a Zone, and func_73864_a later runs the first zone that matches a left click.
 * Static fields carry the section, selection, filter and preview toggles from one instance to the
 * next. The static open field lets the static hooks answered, adminAnswered and editing reach the
 * live instance.
 */
package su.fm.finecosmetics.client;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import su.fm.finelib.client.PriceDraw;
import su.fm.finelib.client.ScrollBars;
import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Fmt;
import su.fm.finelib.price.Match;
import su.fm.finelib.price.PriceJson;

/** The cosmetics hub: preview, section tabs, the model list and the detail card. */
public final class GuiCosmetics extends GuiScreen {

    /**
     * Spacing in GUI pixels between panels and as inner padding; the layout arithmetic below adds
     * or subtracts it repeatedly.
     */
    private static final int M = 4;
    /**
     * Each list row is ROW_H tall with ROW_GAP after it, so row i starts i * 32 pixels below the
     * scrolled top; keyboard and wheel scrolling use the same 32-pixel stride.
     */
    private static final int ROW_H = 28;
    private static final int ROW_GAP = 4;
    /**
     * Height of the section tabs, the admin switches and, less two pixels, of each editor text
     * field.
     */
    private static final int SEG_H = 14;

    /**
     * These statics outlive a single hub: the constructor copies them in and func_146281_b writes
     * them back, so reopening shows the same section, selection, filter and preview switches.
     */
    private static int lastSection;
    private static String lastSelected = "";
    private static boolean lastMine;
    private static boolean lastAuto;
    private static boolean lastWalk;
    private static boolean lastNoArmor;
    /**
     * Makes the auto-rotate setting come from ClientConfig only for the first hub; after that the
     * player's last choice wins.
     */
    private static boolean lastSet;
    /**
     * One preview shared by every hub, so the camera angle and zoom also carry over between
     * openings.
     */
    private static final Preview PREVIEW = new Preview();

    private final GuiScreen parent;
    /**
     * Index into PersClient.TYPES and TITLES; list, count and framePet compare it with
     * PersClient.typeIndex.
     */
    private int section;
    /**
     * Id of the selected model, or "" when the current list is empty.
     */
    private String selected;
    /**
     * When true the list only keeps models PersClient.owned reports.
     */
    private boolean mine;
    /**
     * Reset to 0 whenever the selection changes, and drawDetail sends it back to 0 when it points
     * past the options.
     */
    private int alt;                    // chosen price option for the selection

    /**
     * The window rect, recomputed by layout on every frame and on init.
     */
    private int x0, y0, w, h;
    /** preview panel */
    private int by;
    /**
     * Bottom edge of the content area; the preview panel, the detail card and the editor all end
     * here.
     */
    private int bb;
    /**
     * Left edge and width of the preview panel; ph is the full panel height from by to bb.
     */
    private int px, pw, ph;
    private int boxH;                   // the figure drawing box of the preview panel
    /** right panel */
    private int rx, rw;
    /**
     * The list runs from listY down to one margin above detailY, so listH follows from wherever
     * detailY lands.
     */
    private int listY, listH, detailY;

    /**
     * A clickable rectangle registered while drawing. The name prefix picks special handling in
     * func_73864_a ("bar:" runs silently, "search", "preview" and "help" make no sound) and it is
     * printed in the debug dump.
     */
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

    /**
     * Rebuilt on every frame in draw order; the click handler takes the first match, so a zone
     * added earlier shadows later ones at the same spot.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Tooltip lines gathered while drawing and shown once at the end of the frame.
     */
    private final List<String> tooltip = new ArrayList<>();
    /**
     * An item whose own tooltip is shown above the text lines; set by a hovered item price part.
     */
    private ItemStack tooltipStack;
    /**
     * The mouse position of the current frame, read by hover.
     */
    private int mouseX, mouseY;

    /** mouse click zones are scissored too, otherwise they trigger behind the list */
    private int clipX0 = Integer.MIN_VALUE, clipY0, clipX1, clipY1;

    /**
     * Scroll offsets by area id; this screen only uses key 1, the model list, and ScrollBars reads
     * and writes the same map.
     */
    private final Map<Integer, Integer> scroll = new HashMap<>();
    private final ScrollBars bars = new ScrollBars(scroll);
    /**
     * Null until the first func_73866_w_, which recreates it on every init.
     */
    private GuiTextField search;
    private int searchW;

    /**
     * -1 when idle, otherwise the mouse button that started a drag in the preview: 0 turns the
     * figure, 1 pans it.
     */
    private int drag = -1;
    private int dragX, dragY;
    /**
     * Shared double-click memory: a list row stores its model id here and the preview stores
     * "preview", so a click on one never pairs with the other.
     */
    private long lastClickAt;
    private String lastClickRow = "";
    private String confirm;             // a buy waiting for the second click
    /**
     * Time of the first buy click; the second must come within four seconds.
     */
    private long confirmAt;
    /** a mod-priced purchase in flight, until the model arrives or the wait times out */
    private String modBuy;
    /**
     * Start of the mod-priced purchase wait; func_73876_c gives up after eight seconds.
     */
    private long modBuyAt;
    /**
     * Stays 0 until the first init, which tells the first open apart from later re-inits after a
     * resize.
     */
    private long openedAt;
    /** when the balance was last asked for */
    private long walletAt;

    /**
     * Time of the last debug dump, so the file is written at most every 250 ms.
     */
    private long debugAt;

    /** what the last click matched, read by the debug dump */
    private String lastClickInfo = "";

    /** the open instance, for the static hooks */
    private static GuiCosmetics open;
    /** one-shot: open the next hub straight in admin mode */
    static boolean adminNext;
    /**
     * Remembers admin mode across hubs once adminNext has been consumed.
     */
    private static boolean lastAdminMode;

    /** the editor's look settings, previewed on the player */
    static final class Edit {
        /**
         * "" is the default layer choice; the editor also offers keep, cut and hide.
         */
        String layer = "";
        /**
         * Null means no explicit cut height; syncLook keeps it within -16 to 16.
         */
        Float cut;
        /**
         * True means the cape is hidden while this model is worn.
         */
        boolean cape;
    }
    /** one part of a price option with its edit fields */
    private static final class EPart {
        final String type;          // item, money or donate
        final GuiTextField a, b;    // item id and count, or the amount
        EPart(String type, GuiTextField a, GuiTextField b) {
            this.type = type;
            this.a = a;
            this.b = b;
        }
    }

    /** the model open in the admin editor */
    private String edId = "";
    /**
     * Set by any change in the editor, it enables Save and Cancel; adminAnswered clears it after a
     * successful save.
     */
    private boolean edDirty;
    /**
     * Recreated by loadEditor for each opened model, so they stay null until the editor first
     * opens.
     */
    private GuiTextField edName, edDesc, edNode, edCut;
    private boolean edHidden;
    /**
     * Defaults to true to match the default loadEditor reads for a missing "sale" key.
     */
    private boolean edSale = true;
    private String edGrant = "";                    // ''/pex/mod/auto
    /**
     * The editor's price options: the outer list is OR between options, each inner list is AND
     * within one option.
     */
    private final List<List<EPart>> edAlts = new ArrayList<>();
    /** the editor's look settings, previewed before saving */
    private final Edit edLook = new Edit();
    /**
     * Every editor field in creation order; Tab focus cycles through this order and dropPart
     * removes a part's fields from it.
     */
    private final List<GuiTextField> edFields = new ArrayList<>();

    /** the local cape override, so the toggle reads right the moment you click it */
    private static Boolean capeLocal;
    /**
     * The local cape override only counts for three seconds after capeLocalAt.
     */
    private static long capeLocalAt;
    /** the pet currently framed by the preview camera */
    private String framedPet = "";

    /** the editor's look for a model while it is open in the editor */
    static Edit editing(String id) {
        GuiCosmetics g = open;
        return g != null && g.admin() && id != null && id.equals(g.edId) ? g.edLook : null;
    }

    /** whether the local cape toggle applies to this player right now */
    static boolean capePreview(EntityPlayer p) {
        return capeLocal != null && p == Minecraft.func_71410_x().field_71439_g
                && System.currentTimeMillis() - capeLocalAt < 3000L;
    }

    /**
     * True only when the local override is set to hidden; callers use it together with
     * capePreview.
     */
    static boolean capePreviewHidden() {
        return Boolean.TRUE.equals(capeLocal);
    }

    /**
     * The player's admin toggle; admin() also needs the server to grant admin.
     */
    private boolean admin;

    /**
     * Both the local toggle and the server's admin flag must hold, so a null state or lost right
     * turns the editor off while the toggle itself stays set.
     */
    private boolean admin() {
        CosClient.State s = CosClient.state;
        return admin && s != null && s.admin;
    }

    /** the hub window rect */
    public int[] hubBounds() {
        return new int[] {x0, y0, w, h};
    }

    /**
     * Restores the remembered section, selection, filter and preview switches into this new
     * instance and the shared preview.
     */
    public GuiCosmetics(GuiScreen parent) {
        this.parent = parent;
        section = lastSection;
        selected = lastSelected;
        mine = lastMine;
        if (!lastSet) {
            lastSet = true;
            lastAuto = ClientConfig.autoRotate;
        }
        PREVIEW.autoRotate = lastAuto;
        PREVIEW.walk = lastWalk;
        PREVIEW.noArmor = lastNoArmor;
    }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        // Taken when the window first opens, not when it is built: a queued window that FineHub
        // replaces with its own never opens. Cleared at once, so only the next hub opens in admin
        // mode. lastAdminMode keeps it after that.
        if (openedAt == 0L) {
            // Whichever of the one-shot flag or the remembered mode is set turns admin mode on.
            admin = adminNext || lastAdminMode;
            adminNext = false;
        }
        layout();
        // The old field's text and focus are read before the field is recreated at the new layout.
        String query = search == null ? "" : search.func_146179_b();
        boolean kept = search != null && search.func_146206_l();
        // The search box leaves 80 pixels for the two filter buttons plus a margin, but never
        // drops below 40.
        searchW = Math.max(40, rw - 80 - M - 4);
        search = new GuiTextField(field_146289_q, rx + 1, listY - 15, searchW, 12);
        search.func_146203_f(40);
        search.func_146180_a(query);
        search.func_146195_b(kept);
        if (openedAt == 0L) {
            openedAt = System.currentTimeMillis();
            // The balance counter starts now, so the first periodic askWallet comes five seconds
            // after opening.
            walletAt = openedAt;
            CosClient.opened();
            // first open only: pose the camera for the open section, without the turn animation
            PREVIEW.focus = ClientConfig.focusSection ? section : -1;
            // With section focus on, section 2 opens facing away, as selectSection also turns it.
            PREVIEW.reset(ClientConfig.focusSection && section == 2);
            // Copying the targets into the current angles and zoom skips the animated turn on the
            // first open.
            PREVIEW.yaw = PREVIEW.tYaw;
            PREVIEW.pitch = PREVIEW.tPitch;
            PREVIEW.zoom = PREVIEW.tZoom;
        }
        // Must be set before rebuildEditor, since later hooks and editing read the open instance.
        open = this;
        // the screen was rebuilt: recreate the editor fields, keeping what was typed
        if (admin() && !edId.isEmpty()) rebuildEditor();
    }

    /**
     * Derives every panel rect from the screen size and ClientConfig limits; called on init and at
     * the start of each frame.
     */
    private void layout() {
        // The window is capped by maxWidth and a 16-pixel screen margin; below 360 wide it
        // switches to almost the full screen, at least 300. A 340-wide screen gives min(maxWidth,
        // 324) = 324, which is under 360, so w = max(300, 336) = 336.
        w = Math.min(ClientConfig.maxWidth, field_146294_l - 16);
        if (w < 360) w = Math.max(300, field_146294_l - 4);
        // Height follows the same rule, with thresholds 220 and 180.
        h = Math.min(ClientConfig.maxHeight, field_146295_m - 16);
        if (h < 220) h = Math.max(180, field_146295_m - 4);
        // Centers the window; on a screen narrower than the minimum the offsets go negative.
        x0 = (field_146294_l - w) / 2;
        y0 = (field_146295_m - h) / 2;
        by = y0 + 24;
        bb = y0 + h - M;

        px = x0 + M;
        // The preview takes two fifths of the window, clamped to 130..240; a 500-wide window gives
        // 200.
        pw = Math.max(130, Math.min(240, w * 2 / 5));
        ph = bb - by;
        // Leaves 52 pixels under the drawing box for the three rows of view toggles, at 16-pixel
        // steps.
        boxH = ph - 52;

        rx = px + pw + M + 2;
        // The right column takes whatever width remains after the preview panel and margins.
        rw = x0 + w - M - rx;
        // The list starts below the section tabs, a margin, and the 16-pixel search row.
        listY = by + SEG_H + M + 16;
        // admin mode gives the editor a taller panel under the list
        detailY = admin() ? Math.min(bb - 150, listY + 96 + M + 2) : bb - detailHeight();
        listH = detailY - M - listY;
    }

    /** how tall the detail card is for the current model, it grows with the shown price options */
    private int detailHeight() {
        PersClient.Model m = PersClient.model(selected);
        int alts = 1;
        if (m != null) {
            CosClient.Price p = CosClient.price(m.id);
            if (p != null && p.sale && !PersClient.owned(m.id)) {
                // Only a server price for sale on a model not owned adds rows, and at most three
                // are ever drawn.
                alts = Math.max(1, Math.min(3, p.alts.size()));
            }
        }
        return 84 + 18 * alts;
    }

    @Override
    public void func_73876_c() {
        if (search != null) search.func_146178_a();
        for (GuiTextField f : edFields) f.func_146178_a();
        long now = System.currentTimeMillis();
        // keep the balance fresh while the window is open
        if (CosClient.serverHas && now - walletAt > 5000L) {
            walletAt = now;
            CosClient.askWallet();
        }
        // A mod purchase ends when the model shows as owned, with a message naming it, or silently
        // after eight seconds.
        if (modBuy != null) {
            if (PersClient.owned(modBuy)) {
                PersClient.Model m = PersClient.model(modBuy);
                CosClient.say("\u041a\u0443\u043f\u043b\u0435\u043d\u043e: " + (m == null ? modBuy : m.name)
                        + ". \u0422\u0435\u043f\u0435\u0440\u044c \u0435\u0451 \u043c\u043e\u0436\u043d\u043e \u043d\u0430\u0434\u0435\u0442\u044c.", true, modBuy);
                modBuy = null;
            } else if (now - modBuyAt > 8000L) {
                // stop waiting for the model
                modBuy = null;
            }
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        lastSection = section;
        lastSelected = selected;
        lastMine = mine;
        lastAuto = PREVIEW.autoRotate;
        lastWalk = PREVIEW.walk;
        lastNoArmor = PREVIEW.noArmor;
        // The raw toggle is saved, not admin(), so the mode returns even if the server flag was
        // briefly missing.
        lastAdminMode = admin;
        for (GuiTextField f : edFields) f.func_146195_b(false);
        if (search != null) search.func_146195_b(false);
        // a trial ends with the screen
        PersClient.stopTrying();
        CosClient.closed();
        // Only clears the hook if no newer hub has already taken it.
        if (open == this) open = null;
        if (DEBUG != null) new File(DEBUG).delete();   // the dump only exists while the screen is open
    }

    /**
     * Returns to the parent screen; with no parent the game takes focus back.
     */
    private void close() {
        field_146297_k.func_147108_a(parent);
        if (parent == null) field_146297_k.func_71381_h();
    }

    /** the server answered a purchase: a successful one clears the pending confirmation */
    static void answered(boolean ok, String id) {
        GuiCosmetics g = open;
        if (g != null && ok && id.equals(g.selected)) g.confirm = null;
    }

    @Override
    protected void func_73869_a(char c, int key) {
        // a focused edit field owns every key, typing must not page the list
        for (GuiTextField f : edFields) {
            if (f.func_146206_l()) {
                // Escape (key 1), Enter and Tab leave the field; Tab focuses the next field in
                // edFields, wrapping from the last to the first.
                if (key == 1 || key == Keyboard.KEY_RETURN || key == Keyboard.KEY_TAB) {
                    f.func_146195_b(false);
                    if (key == Keyboard.KEY_TAB) {
                        int i = edFields.indexOf(f);
                        edFields.get((i + 1) % edFields.size()).func_146195_b(true);
                    }
                    return;
                }
                String before = f.func_146179_b();
                f.func_146201_a(c, key);
                // Only a real text change marks the edit dirty and refreshes the previewed cut
                // height, so arrow keys and cursor moves do not.
                if (!before.equals(f.func_146179_b())) {
                    edDirty = true;
                    syncLook();
                }
                return;
            }
        }
        if (search != null && search.func_146206_l()) {
            if (key == 1 || key == Keyboard.KEY_RETURN) {
                search.func_146195_b(false);
                return;
            }
            String before = search.func_146179_b();
            search.func_146201_a(c, key);
            // A changed query jumps the list back to the top, since the filtered list can shrink
            // under the old offset.
            if (!before.equals(search.func_146179_b())) scroll.put(1, 0);
            return;
        }
        // With no field focused, Escape closes the hub.
        if (key == 1) {
            close();
        } else if (key == Keyboard.KEY_LEFT) {
            // turn the figure
            PREVIEW.turn(-15.0f, 0.0f);
        } else if (key == Keyboard.KEY_RIGHT) {
            PREVIEW.turn(15.0f, 0.0f);
        } else if (key == Keyboard.KEY_UP || key == Keyboard.KEY_DOWN) {
            // move the selection through the list, stopping at the ends
            moveSelection(key == Keyboard.KEY_UP ? -1 : 1);
        }
    }

    /**
     * Steps the selection by d rows and scrolls just enough to keep it in view. If the selection
     * is not in the list, i stays -1, so moving down picks row 0 and moving up clamps to row 0 as
     * well.
     */
    private void moveSelection(int d) {
        List<PersClient.Model> l = list();
        int i = -1;
        for (int k = 0; k < l.size(); k++) if (l.get(k).id.equals(selected)) i = k;
        // Computed before the empty check; on an empty list the method returns without changing
        // anything.
        int n = Math.max(0, Math.min(l.size() - 1, i + d));
        if (l.isEmpty()) return;
        selected = l.get(n).id;
        alt = 0;
        confirm = null;
        int s = scroll.getOrDefault(1, 0);
        // The row's top and its bottom with a gap on each side decide the new offset. With listH
        // 200, row 6 spans 192 to 228; at offset 0, 228 exceeds 198, so the offset becomes 30.
        int top = n * (ROW_H + ROW_GAP);
        int bottom = top + ROW_H + ROW_GAP + ROW_GAP;
        if (top < s) scroll.put(1, top);
        else if (bottom > s + listH - 2) scroll.put(1, bottom - (listH - 2));
    }

    @Override
    protected void func_73864_a(int x, int y, int button) {
        lastClickInfo = x + " " + y + " " + button;
        if (search != null) {
            // The search field keeps focus only when the click lands inside its recorded width.
            boolean in = Ui.in(x, y, search.field_146209_f, search.field_146210_g, searchW, 12);
            search.func_146192_a(x, y, button);
            search.func_146195_b(in);
        }
        for (GuiTextField f : edFields) {
            // Fields use the width recorded in fieldWidths, and each field loses focus unless this
            // click falls inside it.
            boolean in = Ui.in(x, y, f.field_146209_f, f.field_146210_g, fieldW(f), 12);
            if (in) f.func_146192_a(x, y, button);
            f.func_146195_b(in);
        }
        // Covers the drawing box of the preview panel, the same rect drawn and registered as the
        // "preview" zone.
        boolean inPreview = Ui.in(x, y, px + 1, by + 1, pw - 2, boxH - 1);
        // a button drawn over the preview takes the click instead of the figure
        for (Zone z : zones) {
            if (!z.name.equals("preview") && Ui.in(x, y, z.x, z.y, z.w, z.h)) {
                inPreview = false;
                break;
            }
        }
        if (inPreview && (button == 0 || button == 1)) {
            // a double click resets the view
            long now = System.currentTimeMillis();
            // A second left click on the preview within 450 ms resets the camera, and clearing
            // lastClickRow keeps a third click from counting again.
            if (button == 0 && "preview".equals(lastClickRow) && now - lastClickAt < 450L) {
                PREVIEW.reset(section == 2 && ClientConfig.focusSection);
                lastClickRow = "";
                return;
            }
            // A right click clears the memory, so a right then a left click never counts as a
            // double click.
            lastClickRow = button == 0 ? "preview" : "";
            lastClickAt = now;
            // LMB turns the figure, RMB pans it
            drag = button;
            dragX = x;
            dragY = y;
            return;
        }
        // Zones only react to the left button.
        if (button != 0) return;
        // the first matching zone wins
        for (Zone z : zones) {
            if (Ui.in(x, y, z.x, z.y, z.w, z.h)) {
                // Scroll bar zones start a bar drag without the click sound or a debug note.
                if (z.name.startsWith("bar:")) {
                    z.action.run();
                    return;
                }
                // every zone but the search field, the preview and the help plays the click sound
                if (!z.name.equals("search") && !z.name.equals("preview") && !z.name.equals("help")) {
                    try {
                        field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord
                                .func_147674_a(new ResourceLocation("gui.button.press"), 1.0F));
                    } catch (RuntimeException ignored) {}
                }
                lastClickInfo += " " + z.name;
                z.action.run();
                return;
            }
        }
    }

    @Override
    protected void func_146273_a(int x, int y, int button, long time) {
        if (bars.drag(y)) return;
        if (drag == 0 && button == 0) {
            // Horizontal motion turns by 1.4 per pixel and vertical motion is inverted, so
            // dragging up tilts the other way.
            PREVIEW.turn((x - dragX) * 1.4f, (y - dragY) * -1.0f);
            dragX = x;
            dragY = y;
        } else if (drag == 1 && button == 1) {
            // Panning is clamped to half the box width and half its height in each direction.
            PREVIEW.panX = Math.max(-pw / 2f, Math.min(pw / 2f, PREVIEW.panX + (x - dragX)));
            PREVIEW.panY = Math.max(-boxH / 2f, Math.min(boxH / 2f, PREVIEW.panY + (y - dragY)));
            dragX = x;
            dragY = y;
        }
    }

    @Override
    protected void func_146286_b(int x, int y, int which) {
        if (which == 0) bars.release();
        if (which >= 0 && which == drag) drag = -1;
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) return;
        // Converts raw display coordinates to scaled GUI coordinates, flipping Y since the display
        // counts from the bottom; on a 1920-pixel display with a 960-wide GUI, raw x 800 becomes
        // 400.
        int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int my = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        // one step per wheel event, whatever its size
        int steps = wheel > 0 ? 1 : -1;
        if (Ui.in(mx, my, px, by, pw, boxH)) {
            PREVIEW.zoomBy(steps);
        } else if (Ui.in(mx, my, rx, listY, rw, listH)) {
            // Only the lower bound is clamped here; drawList clamps the upper one against the list
            // height on the next frame.
            scroll.put(1, Math.max(0, scroll.getOrDefault(1, 0)
                    - steps * (ROW_H + ROW_GAP)));
        } else if (Ui.in(mx, my, rx, detailY, rw, bb - detailY)) {
            CosClient.Price p = CosClient.price(selected);
            if (p != null && p.alts.size() > 1) {
                // Wheel up moves to an earlier option; the range stops at the third option even
                // when more exist, matching what drawDetail shows.
                alt = Math.max(0, Math.min(Math.min(3, p.alts.size()) - 1, alt - steps));
            }
        }
    }

    // ---- layout helpers -------------------------------------------------------------------

    private void zone(String name, int x, int y, int zw, int zh, Runnable action) {
        if (clipX0 != Integer.MIN_VALUE) {
            // clip the click zone to the scissored part, or it fires behind the list
            int ax = Math.max(x, clipX0), ay = Math.max(y, clipY0);
            int bx = Math.min(x + zw, clipX1), byy = Math.min(y + zh, clipY1);
            // A zone entirely outside the clip is dropped; a row at y 90 to 118 under a clip
            // ending at 100 keeps only 90 to 100.
            if (bx <= ax || byy <= ay) return;
            x = ax;
            y = ay;
            zw = bx - ax;
            zh = byy - ay;
        }
        zones.add(new Zone(name, x, y, zw, zh, action));
    }

    /**
     * Nothing counts as hovered while the figure is being dragged, and inside a clip the mouse
     * must also be within the clip rect.
     */
    private boolean hover(int x, int y, int zw, int zh) {
        if (!Ui.in(mouseX, mouseY, x, y, zw, zh) || drag >= 0) return false;
        // do not hover or tip anything behind the scissored list
        return clipX0 == Integer.MIN_VALUE
                || Ui.in(mouseX, mouseY, clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0);
    }

    /**
     * Draws a flat button with a bottom accent line in color, centered and trimmed text, and a
     * zone when enabled.
     */
    private void button(String name, int x, int y, int bw, int bh, String text,
                        boolean enabled, Runnable action, int color) {
        boolean hov = enabled && hover(x, y, bw, bh);
        // Four accent colors each have their own background and hover shade; any other accent
        // falls back to the last pair.
        int base = color == -30086 ? -12638682 : color == -8396640 ? -14270674 : color == -14275 ? -12634074 : -14273985;
        int lit = color == -30086 ? -7718342 : color == -8396640 ? -12940715 : color == -14275 ? -7701958 : -12951670;
        Ui.rect(x, y, x + bw, y + bh, !enabled ? -14935006 : hov ? lit : base);
        Ui.rect(x, y + bh - 1, x + bw, y + bh, enabled ? color : -14013901);
        String t = Ui.trim(field_146289_q, text, bw - 4);
        int tw = field_146289_q.func_78256_a(t);
        field_146289_q.func_78261_a(t, x + (bw - tw) / 2, y + (bh - 8) / 2, enabled ? -1 : -10461078);
        // A disabled button registers no zone, so a click there reaches whatever zone lies beneath
        // it.
        if (enabled) zone(name, x, y, bw, bh, action);
    }

    /**
     * A tab the same height as SEG_H; unlike button, it always registers its zone, even when
     * already on.
     */
    private void segment(String name, int x, int y, int sw, String text, boolean on, Runnable action) {
        boolean hov = !on && hover(x, y, sw, SEG_H);
        Ui.rect(x, y, x + sw, y + SEG_H, on ? -14273985 : hov ? -14735824 : -15198178);
        if (on) Ui.rect(x, y + SEG_H - 1, x + sw, y + SEG_H, -10835713);
        String t = Ui.trim(field_146289_q, text, sw - 4);
        int tw = field_146289_q.func_78256_a(t);
        field_146289_q.func_78276_b(t, x + (sw - tw) / 2, y + 3, on ? -1 : -7697770);
        zone(name, x, y, sw, SEG_H, action);
    }

    /**
     * A 13-pixel-high switch that also queues its tip while hovered; on marks it with an underline
     * and a brighter label.
     */
    private void toggle(String name, int x, int y, int tw, String text, boolean on, Runnable flip, String tip) {
        boolean hov = hover(x, y, tw, 13);
        Ui.rect(x, y, x + tw, y + 13, on ? -14270674 : hov ? -14011326 : -14671830);
        if (on) Ui.rect(x, y + 12, x + tw, y + 13, -8396640);
        String t = Ui.trim(field_146289_q, text, tw - 4);
        field_146289_q.func_78276_b(t, x + (tw - field_146289_q.func_78256_a(t)) / 2, y + 3,
                on ? -1 : hov ? -2565922 : -7697770);
        zone(name, x, y, tw, 13, flip);
        if (hov && tip != null) tooltip.add(tip);
    }

    /**
     * Remembers the clip in GUI units for zone and hover, then enables the GL scissor in real
     * pixels. GL counts Y from the bottom, so at scale 2 on a 1080-pixel display a clip at y 50,
     * height 100, starts at pixel row 1080 - 300 = 780.
     */
    private void clip(int x, int y, int cw, int ch) {
        clipX0 = x;
        clipY0 = y;
        clipX1 = x + cw;
        clipY1 = y + ch;
        ScaledResolution sr = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d);
        int f = sr.func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x * f, field_146297_k.field_71440_d - (y + ch) * f, Math.max(0, cw * f), Math.max(0, ch * f));
    }

    /** narrow the scissor to the icon box inside the current clip, click zones stay as they are */
    private void iconClip(int x, int y, int cw, int ch) {
        int ax = Math.max(x, clipX0), ay = Math.max(y, clipY0);
        int bx = Math.min(x + cw, clipX1), byy = Math.min(y + ch, clipY1);
        ScaledResolution sr = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d);
        int f = sr.func_78325_e();
        GL11.glScissor(ax * f, field_146297_k.field_71440_d - byy * f, Math.max(0, (bx - ax) * f), Math.max(0, (byy - ay) * f));
    }

    /**
     * Clearing clipX0 tells zone and hover that no clip is active.
     */
    private void unclip() {
        clipX0 = Integer.MIN_VALUE;
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * Draws the wrapped text at 10 pixels per line up to maxLines and returns the y just below the
     * last drawn line.
     */
    private int wrap(String text, int x, int y, int ww, int color, int maxLines) {
        @SuppressWarnings("unchecked")
        List<String> lines = field_146289_q.func_78271_c(text, ww);
        int n = 0;
        for (String line : lines) {
            if (n == maxLines) break;
            field_146289_q.func_78276_b(line, x, y, color);
            y += 10;
            n++;
        }
        return y;
    }

    /**
     * A fresh look each call, copied from the server state; with no state only the money icon gets
     * a fallback texture.
     */
    private PriceDraw.Look look() {
        PriceDraw.Look l = new PriceDraw.Look();
        CosClient.State s = CosClient.state;
        if (s != null) {
            l.moneyIcon = s.moneyIcon;
            l.moneyItem = s.moneyItem;
            l.donateCurrency = s.donateCurrency;
            l.donateOn = s.donateOn;
        } else {
            l.moneyIcon = "moneyviewer:textures/icons/fanick.png";
        }
        return l;
    }

    // ---- rendering ------------------------------------------------------------------------

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        mouseX = mx;
        mouseY = my;
        zones.clear();
        tooltip.clear();
        tooltipStack = null;

        // The scroll bars see the mouse position and button before any panel is drawn.
        bars.frame(my, Mouse.isButtonDown(0));
        if (drag >= 0 && !Mouse.isButtonDown(drag)) drag = -1;   // missed release outside

        // Recomputed every frame so a resize, the admin toggle or a new selection moves the panels
        // at once.
        layout();
        // The search field follows the list's top edge, which layout may have moved.
        if (search != null) {
            search.field_146209_f = rx + 1;
            search.field_146210_g = listY - 15;
        }

        Ui.rect(0, 0, field_146294_l, field_146295_m, -1879048192);
        Ui.rect(x0, y0, x0 + w, y0 + h, -267119591);
        Ui.frame(x0, y0, x0 + w, y0 + h, -14277074);
        Ui.rect(x0, y0, x0 + w, y0 + 1, -13355969);
        drawHeader();

        // With the Personalization mod unusable only an explanation is drawn, so no list, preview
        // or editor zones exist.
        if (!PersClient.usable()) {
            wrap("Мод Personalization этого клиента не той версии: окно не может работать. "
                            + PersClient.problem(),
                    x0 + 10, by + 8, w - 20, -7697770, 6);
        } else {
            drawPreview();
            drawSections();
            drawList();
            if (admin()) drawEditor();
            else drawDetail();
        }

        // no tooltips while dragging the figure or a scroll bar
        if (drag >= 0 || bars.busy()) {
            tooltip.clear();
            tooltipStack = null;
        }
        // An item tooltip comes first: its first line takes the stack's rarity color and the rest
        // get the gray format code, then the text tips follow.
        if (tooltipStack != null) {
            // the item first, name included, then the text hints underneath it
            List<String> lines = new ArrayList<>();
            try {
                List<?> raw = tooltipStack.func_82840_a(field_146297_k.field_71439_g,
                        field_146297_k.field_71474_y.field_82882_x);
                for (int i = 0; i < raw.size(); i++) {
                    lines.add((i == 0 ? tooltipStack.func_77953_t().field_77937_e.toString() : "\u00a77")
                            + raw.get(i));
                }
            } catch (RuntimeException e) {
                lines.add(String.valueOf(tooltipStack.func_77973_b()));
            }
            lines.addAll(tooltip);
            drawHoveringText(lines, mx, my, field_146289_q);
            // The hovering text can leave GL state changed, so PriceDraw resets it after each
            // tooltip.
            PriceDraw.restoreGl();
        } else if (!tooltip.isEmpty()) {
            drawHoveringText(tooltip, mx, my, field_146289_q);
            PriceDraw.restoreGl();
        }
        debug();
    }

    /**
     * Draws the title, balances, the admin and Legacy tabs, help and close.
     */
    private void drawHeader() {
        Ui.icon(Ui.HANGER, x0 + 7, y0 + 7, -10835713);
        String title = "Кастомизация";
        field_146289_q.func_78261_a(title, x0 + 20, y0 + 6, -1);

        int x = x0 + 20 + field_146289_q.func_78256_a(title) + 12;
        CosClient.State s = CosClient.state;
        // Balances only show for state version 1; the money amount is "?" until the first answer
        // arrives.
        if (s != null && s.version == 1) {
            PriceDraw.Look l = look();
            BigDecimal m = CosClient.money;
            PriceDraw.coin(l.moneyIcon, l.moneyItem, x, y0 + 5, 10);
            String mt = m == null ? "?" : Fmt.nice(m);
            field_146289_q.func_78261_a(mt, x + 12, y0 + 6, -11699);
            if (hover(x, y0 + 4, 14 + field_146289_q.func_78256_a(mt), 12)) {
                tooltip.add("Ваши " + s.currency[2].toLowerCase(Locale.ROOT) + ": " + mt);
            }
            // Each balance advances x by its icon, text width and a 10-pixel gap, so the donate
            // balance sits right after the money.
            x += 12 + field_146289_q.func_78256_a(mt) + 10;
            if (s.donateOn) {
                BigDecimal d = CosClient.donate;
                Ui.icon(PriceDraw.GEM, x, y0 + 7, -3830785);
                String dt = (d == null ? "?" : Fmt.nice(d)) + " " + s.donateCurrency;
                field_146289_q.func_78261_a(dt, x + 10, y0 + 6, -3830785);
                if (hover(x, y0 + 4, 12 + field_146289_q.func_78256_a(dt), 12)) {
                    tooltip.add(s.donateLabel + " (баланс на сайте): " + dt);
                    if (!CosClient.donateUp) {
                        tooltip.add("\u00a7cСайт сейчас не отвечает.");
                    }
                }
            }
        }

        // header buttons, laid out from the right
        int right = x0 + w - 32;
        if (s != null && s.admin) {
            String at = "Админ";
            int aw = field_146289_q.func_78256_a(at) + 12;
            int ax = right - aw;
            // Entering admin mode loads the selected model into the editor; leaving clears edId
            // and drops focus from every editor field.
            segment("admin", ax, y0 + 4, aw, at, admin, () -> {
                admin = !admin;
                if (admin) {
                    PersClient.Model m = PersClient.model(selected);
                    if (m != null) loadEditor(m);
                } else {
                    edId = "";
                    for (GuiTextField f : edFields) f.func_146195_b(false);
                }
            });
            if (hover(ax, y0 + 4, aw, SEG_H)) {
                tooltip.add(admin ? "Выйти из правки моделей"
                                  : "Правка моделей: название, описание, цены, выдача, скрытие, слой скина, плащ");
            }
            right = ax - M;
        }
        // The Legacy tab only appears when the menu allows it and the mod is usable; its failure
        // is reported with a message.
        if (CosmeticsMenu.legacyAllowed() && PersClient.usable()) {
            String lt = "Legacy";
            int lw = field_146289_q.func_78256_a(lt) + 12;
            int lx = right - lw;
            segment("legacy", lx, y0 + 4, lw, lt, false, () -> {
                if (!CosmeticsMenu.openLegacy()) {
                    CosClient.say("Старое окно мода сейчас не открыть.", false, "");
                }
            });
            if (hover(lx, y0 + 4, lw, SEG_H)) {
                tooltip.add("Старое окно мода Personalization");
                tooltip.add("\u00a77Камера в мире, клавиши W/A/S/D/Q/E/Пробел.");
            }
        }
        // help
        int hx = x0 + w - 28;
        boolean hov = hover(hx, y0 + 5, 11, 11);
        Ui.rect(hx, y0 + 5, hx + 11, y0 + 16, hov ? -12951670 : -14273985);
        Ui.frame(hx, y0 + 5, hx + 11, y0 + 16, hov ? -1 : -10835713);
        field_146289_q.func_78276_b("?", hx + 3, y0 + 7, -1);
        zone("help", hx, y0 + 5, 11, 11, () -> {});
        if (hov) {
            for (String line : help()) tooltip.addAll(field_146289_q.func_78271_c(line, 270));
        }
        // close
        boolean hovX = hover(x0 + w - 14, y0 + 5, 10, 10);
        Ui.icon(Ui.CROSS, x0 + w - 12, y0 + 7, hovX ? -1 : -7697770);
        // The close zone is slightly larger than the cross icon drawn inside it.
        zone("close", x0 + w - 14, y0 + 5, 10, 10, this::close);
        Ui.rect(x0 + 1, y0 + 20, x0 + w - 1, y0 + 21, -14540246);
    }

    /**
     * Help lines; the line about Legacy is added only when that window may be opened.
     */
    private List<String> help() {
        List<String> out = new ArrayList<>();
        out.add("\u00a7lКастомизация");
        out.add("Слева - вы. \u00a7eЛКМ\u00a7f - повернуть, \u00a7eколесо\u00a7f - приблизить, \u00a7eПКМ\u00a7f - сдвинуть, двойной щелчок - сброс вида.");
        out.add("Справа - модели по разделам. Щелчок - выбрать, двойной - примерить. \u00a7eПримерка\u00a7f видна только вам и только здесь.");
        out.add("\u00a7eНадеть\u00a7f - свою модель (её видят все). \u00a7eКупить\u00a7f - чужую: цена внизу, \u00a7aзелёное\u00a7f - хватает, \u00a7cкрасное\u00a7f - нет. Если вариантов цены несколько - выберите один.");
        if (CosmeticsMenu.legacyAllowed()) {
            out.add("\u00a77Legacy - старое окно мода.");
        }
        return out;
    }

    /** the figure and its controls */
    private void drawPreview() {
        Ui.rect(px, by, px + pw, bb, -15198177);
        Ui.frame(px, by, px + pw, bb, -14408660);
        Ui.rect(px + 1, by + 1, px + pw - 1, by + boxH, -15395557);

        // the floor: where the soles stand, so the legs are not floating
        int glow = Math.min(pw, boxH) / 2;
        Ui.rect(px + pw / 2 - glow / 2, by + boxH - 10, px + pw / 2 + glow / 2, by + boxH - 8, 0x30FFFFFF);

        // in the pet section, fit the camera around the worn pet
        framePet();

        PREVIEW.draw(field_146297_k, px + 1, by + 1, pw - 2, boxH - 1);

        // trial status, top-left of the drawing box
        Set<String> trying = PersClient.trying();
        // The trial badge and its reset button only show while a trial is active; the badge counts
        // tried models.
        if (PersClient.tryingActive()) {
            String t = "Примерка" + (trying.isEmpty() ? ": ничего" : ": " + trying.size());
            int tw = field_146289_q.func_78256_a(t);
            Ui.rect(px + 3, by + 3, px + 9 + tw, by + 15, -1071235282);
            field_146289_q.func_78276_b(t, px + 6, by + 5, -8396640);
            String r = "Сбросить";
            int resetW = field_146289_q.func_78256_a(r) + 8;
            button("try-reset", px + pw - resetW - 3, by + 3, resetW, 12, r, true, () -> {
                PersClient.stopTrying();
                CosClient.say("Примерка сброшена: показано, что надето.", true, "");
            }, -10835713);
            if (hover(px + 3, by + 3, tw + 6, 12)) {
                tooltip.add("Сейчас показана примерка, а не то, что надето.");
                tooltip.add("\u00a77Её видите только вы и только в этом окне.");
            }
        }
        // registered after the button drawn over it: the first matching zone wins
        zone("preview", px + 1, by + 1, pw - 2, boxH - 1, () -> {});

        int y = by + boxH + M - 1;
        // Three switches share each row with 3-pixel gaps; a 200-wide panel gives (200 - 14) / 3 =
        // 62 each.
        int bw = (pw - 6 - 8) / 3;
        int x = px + M;
        // View buttons never show as on; they only reset the camera, facing front or back.
        toggle("view-front", x, y, bw, "Спереди", false, () -> PREVIEW.reset(false),
                "Лицом к вам, без приближения");
        toggle("view-back", x + bw + 3, y, bw, "Сзади", false, () -> PREVIEW.reset(true),
                "Спиной к вам, без приближения");
        toggle("view-reset", x + 2 * (bw + 3), y, bw, "Сброс", false,
                () -> PREVIEW.reset(section == 2 && ClientConfig.focusSection),
                "Вид раздела: поворот, приближение, сдвиг");
        y += 16;
        toggle("view-auto", x, y, bw, "Вращать", PREVIEW.autoRotate, () -> PREVIEW.autoRotate = !PREVIEW.autoRotate,
                "Медленно поворачивать");
        toggle("view-walk", x + bw + 3, y, bw, "Шаг", PREVIEW.walk, () -> PREVIEW.walk = !PREVIEW.walk,
                "Идти на месте: как модели двигаются");
        toggle("view-armor", x + 2 * (bw + 3), y, bw, "Без брони", PREVIEW.noArmor,
                () -> PREVIEW.noArmor = !PREVIEW.noArmor,
                "Показать без брони и предмета в руке (только здесь)");
        y += 16;
        // the local toggle wins for a few seconds, then the server's state is shown
        boolean capeOff = capePreview(field_146297_k.field_71439_g) ? capePreviewHidden() : field_146297_k.field_71439_g != null
                && CosClient.capeHidden(field_146297_k.field_71439_g.func_70005_c_());
        // Captured while drawing, so the click uses the state that was on screen.
        boolean server = CosClient.serverHas && CosClient.state != null;
        toggle("view-cape", x, y, pw - 2 * M, capeOff ? "Плащ скрыт - показать" : "Скрыть плащ", capeOff, () -> {
            if (!server) {
                CosClient.say("Скрыть плащ можно только на сервере с FineCosmetics.", false, "");
                return;
            }
            // The local override flips the label at once while CosClient.cape sends the change.
            capeLocal = !capeOff;
            capeLocalAt = System.currentTimeMillis();
            CosClient.cape(!capeOff);
            CosClient.say(capeOff ? "Плащ снова виден всем."
                    : "Плащ скрыт - его не видит никто.", true, "");
        }, "Ваш плащ не видно ни вам, ни другим игрокам (мешает крыльям).");
    }

    /** in the pet section, frame the camera on the pet the player wears */
    private void framePet() {
        if (section != 3 || !ClientConfig.focusSection || field_146297_k.field_71439_g == null) {
            framedPet = "";
            return;
        }
        // with several drawn, the last one wins
        String pet = "";
        for (String id : PersClient.drawnOn(field_146297_k.field_71439_g)) {
            // Type index 3 is the pet section; among several pets drawn on the player the last one
            // in drawnOn wins.
            if (PersClient.typeIndex(PersClient.typeOf(id)) == 3) pet = id;
        }
        if (pet.equals(framedPet)) return;
        framedPet = pet;
        PersClient.Model m = PersClient.model(pet);
        Bounds.Box b = m == null ? null : Bounds.placed(m);
        // With no pet, no model or no bounds the preview gets frame(-1, -1, 0) instead of a fit.
        if (b == null) {
            PREVIEW.frame(-1, -1, 0);
            return;
        }
        // the model bounds turned into the preview's height range and radius
        float lo = 0.9375f * (1.5078f - b.y1);
        float hi = 0.9375f * (1.5078f - b.y0);
        float r = 0.9375f * Math.max(Math.max(Math.abs(b.x0), Math.abs(b.x1)),
                Math.max(Math.abs(b.z0), Math.abs(b.z1)));
        // The range always covers 0 to 2.3 at least, and the radius gets 0.15 added with a floor
        // of 0.55; a radius of 0.3 gives 0.55 and 0.6 gives 0.75.
        PREVIEW.frame(Math.min(0, lo), Math.max(2.3f, hi), Math.max(0.55f, r + 0.15f));
    }

    /**
     * One tab per type with 3-pixel gaps; a 300-wide column with four types gives (300 - 9) / 4 =
     * 72 per tab.
     */
    private void drawSections() {
        int n = PersClient.TYPES.length;
        int sw = (rw - (n - 1) * 3) / n;
        for (int i = 0; i < n; i++) {
            final int idx = i;
            int c = count(i);
            // The count is only shown when the section has visible models.
            String text = PersClient.TITLES[i] + (c > 0 ? " " + c : "");
            segment("section:" + PersClient.TYPES[i], rx + i * (sw + 3), by, sw, text,
                    section == i, () -> selectSection(idx));
        }

        int fy = listY - 15;
        // The placeholder is drawn only while the field is empty and unfocused.
        search.func_146194_f();
        if (search.func_146179_b().isEmpty() && !search.func_146206_l()) {
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, "Поиск по названию", searchW - 8),
                    search.field_146209_f + 4, fy + 2, -10461078);
        }
        // The search zone is left silent in the click handler, and focus itself is set by the
        // field test at the top of func_73864_a.
        zone("search", search.field_146209_f, fy, searchW, 12, () -> search.func_146195_b(true));

        int fx = rx + rw - 80 - 3;
        // Both filters reset the list scroll, as the filtered list changes length.
        segmentSmall("filter-all", fx, fy, 40, "Все", !mine, () -> { mine = false; scroll.put(1, 0); });
        segmentSmall("filter-mine", fx + 43, fy, 40, "Мои", mine, () -> { mine = true; scroll.put(1, 0); });
        if (hover(fx + 43, fy, 40, 12)) tooltip.add("Только ваши модели (купленные и по праву)");
    }

    /**
     * The 12-pixel-high version of segment used in the search row.
     */
    private void segmentSmall(String name, int x, int y, int sw, String text, boolean on, Runnable action) {
        boolean hov = !on && hover(x, y, sw, 12);
        Ui.rect(x, y, x + sw, y + 12, on ? -14273985 : hov ? -14735824 : -15198178);
        if (on) Ui.rect(x, y + 11, x + sw, y + 12, -10835713);
        field_146289_q.func_78276_b(text, x + (sw - field_146289_q.func_78256_a(text)) / 2, y + 2,
                on ? -1 : -7697770);
        zone(name, x, y, sw, 12, action);
    }

    /**
     * Clicking the current tab changes nothing; another tab selects its first row and resets the
     * option and buy confirmation.
     */
    private void selectSection(int i) {
        if (section == i) return;
        section = i;
        scroll.put(1, 0);
        List<PersClient.Model> l = list();
        selected = l.isEmpty() ? "" : l.get(0).id;
        alt = 0;
        confirm = null;
        // turn to the part being browsed instead of making the player click it open
        if (ClientConfig.focusSection) {
            PREVIEW.focus = i;
            // the back section is viewed from behind, by the shortest turn
            boolean back = i == 2;
            // The target yaw is wrapped to within 180 of the current yaw, so the camera takes the
            // short way: at yaw 400 the front target 0 becomes 360.
            float t = back ? 180f : 0f;
            while (t - PREVIEW.yaw > 180f) t -= 360f;
            while (t - PREVIEW.yaw < -180f) t += 360f;
            PREVIEW.tYaw = t;
        }
    }

    /** models shown in the list: by section, ownership and search */
    private List<PersClient.Model> list() {
        List<PersClient.Model> out = new ArrayList<>();
        String q = search == null ? "" : search.func_146179_b().trim().toLowerCase(Locale.ROOT);
        for (PersClient.Model m : PersClient.models()) {
            if (PersClient.typeIndex(m.type) != section) continue;
            if (mine && !PersClient.owned(m.id)) continue;
            CosClient.Look lk = CosClient.look(m.id);
            // A hidden model stays listed for admins and for its owners only.
            if (lk != null && lk.hidden && !admin() && !PersClient.owned(m.id)) continue;
            // The query matches the name without format codes or the id, case-insensitively, as a
            // substring.
            if (!q.isEmpty() && !strip(m.name).toLowerCase(Locale.ROOT).contains(q)
                    && !m.id.toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            out.add(m);
        }
        return out;
    }

    /**
     * Counts every model of the type that the player may see, ignoring the mine filter and the
     * search text.
     */
    private int count(int type) {
        int n = 0;
        for (PersClient.Model m : PersClient.models()) {
            CosClient.Look lk = CosClient.look(m.id);
            if (PersClient.typeIndex(m.type) == type
                    && (lk == null || !lk.hidden || admin() || PersClient.owned(m.id))) n++;
        }
        return n;
    }

    /**
     * Removes Minecraft's section-sign format codes, any case; a null name gives "".
     */
    private static String strip(String s) {
        return s == null ? "" : s.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }

    private static CosClient.Price serverPrice(PersClient.Model m) {
        return CosClient.price(m.id);
    }

    /** whether it can be bought: the server price if there is one, else the mod price;
     *  a hidden model never */
    private static boolean forSale(PersClient.Model m) {
        CosClient.Look lk = CosClient.look(m.id);
        if (lk != null && lk.hidden) return false;
        CosClient.Price p = serverPrice(m);
        return p != null ? (p.sale && !p.alts.isEmpty()) : m.price >= 0;
    }

    /** whether the model shows in the list for this player */
    private boolean listed(PersClient.Model m) {
        CosClient.Look lk = CosClient.look(m.id);
        return lk == null || !lk.hidden || admin() || PersClient.owned(m.id);
    }

    /**
     * Draws the scrolled rows inside a clip, then the scroll bar, whose zone is placed first so it
     * wins over the rows under it.
     */
    private void drawList() {
        Ui.rect(rx, listY, rx + rw, listY + listH, -15198177);
        Ui.frame(rx, listY, rx + rw, listY + listH, -14408660);
        List<PersClient.Model> l = list();
        if (l.isEmpty()) {
            String t = PersClient.models().isEmpty()
                    ? "Сервер ещё не прислал модели (или в моде их нет)."
                    : (mine ? "В этом разделе у вас пока ничего нет." : "Ничего не найдено.");
            wrap(t, rx + 8, listY + 8, rw - 16, -7697770, 4);
            return;
        }
        // Content height is the row stride per model plus one trailing gap; ten rows give 324, so
        // a 200-high list can scroll 324 - 198 = 126.
        int full = l.size() * (ROW_H + ROW_GAP) + ROW_GAP;
        int max = Math.max(0, full - (listH - 2));
        // The stored offset is clamped each frame, so a list that shrank never stays scrolled past
        // its end.
        int s = Math.max(0, Math.min(scroll.getOrDefault(1, 0), max));
        scroll.put(1, s);
        clip(rx + 1, listY + 1, rw - 2, listH - 2);
        int y = listY + 1 + ROW_GAP - s;
        // skip the rows above the viewport
        int first = Math.max(0, (s - ROW_GAP) / (ROW_H + ROW_GAP));
        for (int i = first; i < l.size(); i++) {
            int ry = listY + 1 + ROW_GAP - s + i * (ROW_H + ROW_GAP);
            // Drawing stops at the first row starting below the list, since later rows are lower
            // still.
            if (ry > listY + listH) break;
            row(l.get(i), ry);
        }
        unclip();
        bars.draw(1, rx + 1, listY + 1, rw - 2, listH - 2, full, s, mouseX, mouseY);
        int[] br = ScrollBars.zone(rx + 1, listY + 1, rw - 2, listH - 2);
        // Only a list that can scroll gets a bar zone, at index 0 so it is found before any row.
        if (max > 0) zones.add(0, new Zone("bar:1", br[0], br[1], br[2], br[3], () -> bars.press(1, mouseY)));
    }

    /**
     * Draws one list row: the spinning icon, tags, name, status or price line, its click zone and
     * its tooltip.
     */
    private void row(PersClient.Model m, int y) {
        int x = rx + M;
        int rwi = rw - 2 * M - 4;       // leave room for the scrollbar
        boolean sel = m.id.equals(selected);
        boolean hov = hover(x, y, rwi, ROW_H);
        boolean owned = PersClient.owned(m.id);
        boolean worn = PersClient.worn(m.id);
        boolean tried = PersClient.tryingActive() && PersClient.trying().contains(m.id);

        // Selected rows get the strongest fill, hovered ones a lighter one, plus a left marker
        // when selected.
        Ui.rect(x, y, x + rwi, y + ROW_H, sel ? 1614450142 : hov ? 654311423 : 352321535);
        if (sel) Ui.rect(x, y + 3, x + 2, y + ROW_H - 3, -10835713);

        // icon
        Ui.rect(x + 3, y + 1, x + 3 + ROW_H - 2, y + ROW_H - 1, -15724523);
        iconClip(x + 3, y + 1, ROW_H - 2, ROW_H - 2);     // keep the model out of the text
        modelIcon(m, x + 3, y + 1, ROW_H - 2, sel);
        // Restores the scissor to the full list clip, which iconClip narrowed without touching the
        // stored clip rect.
        clip(clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0);

        // text
        int tx = x + ROW_H + 6;
        // Tags are laid out leftward from the right edge; the returned width tells the name how
        // much room is left.
        int tagsW = tags(owned, worn, tried, x + rwi - 3, y + 3);
        CosClient.Look lk = CosClient.look(m.id);
        if (lk != null && lk.hidden) {
            // hidden models still listed here get a tag
            int hx = x + rwi - 3 - tagsW;
            // The hidden tag goes left of the others, and tagsW becomes the total distance from
            // the right edge.
            tagsW = x + rwi - 3 - tag("Скрыта", hx, y + 3, -11915473);
        }
        String name = Ui.trim(field_146289_q, m.name, x + rwi - tagsW - 6 - tx);
        field_146289_q.func_78276_b(name, tx, y + 5, owned ? -1 : -5720);
        int ly = y + 16;
        // The second line shows, in order: ownership, a server "not for sale", the first server
        // option with a count of the rest, the mod price, free, or not for sale.
        CosClient.Price p = serverPrice(m);
        if (owned) {
            field_146289_q.func_78276_b((worn ? "Ваша, надета" : "Ваша")
                    + (CosClient.byRight(m.id) ? ", навсегда" : ""), tx, ly, -8396640);
        } else if (p != null && !p.sale) {
            field_146289_q.func_78276_b("Не продаётся", tx, ly, -10461078);
        } else if (p != null && !p.alts.isEmpty()) {
            int ex = PriceDraw.line(field_146289_q, look(), p.alts.get(0), tx, ly, x + rwi - 4);
            if (p.alts.size() > 1) {
                String more = "или ещё " + (p.alts.size() - 1);
                // The count of further options is only drawn if it fits before the row's right
                // edge.
                if (ex + field_146289_q.func_78256_a(more) < x + rwi - 4) {
                    field_146289_q.func_78276_b(more, ex + 2, ly, -10461078);
                }
            }
        } else if (m.price > 0) {
            // the server has not priced it, show what the mod says
            PriceDraw.Look l = look();
            PriceDraw.coin(l.moneyIcon, l.moneyItem, tx, ly, 8);
            field_146289_q.func_78276_b(Fmt.nice(BigDecimal.valueOf(m.price)), tx + 9, ly, -11699);
        } else if (m.price == 0) {
            field_146289_q.func_78276_b("Бесплатно", tx, ly, -8396640);
        } else {
            field_146289_q.func_78276_b("Не продаётся", tx, ly, -10461078);
        }

        // The row zone is trimmed to the list clip by zone, so half-visible rows only react inside
        // the list.
        zone("row:" + m.id, x, y, rwi, ROW_H, () -> clickRow(m));
        if (hov) {
            tooltip.add("\u00a7e" + m.name);
            if (!m.desc.isEmpty()) {
                // a description may hold \n as the two characters backslash-n
                for (String part : m.desc.replace("\\n", "\n").split("\n")) {
                    tooltip.addAll(field_146289_q.func_78271_c("\u00a77" + part, 220));
                }
            }
            tooltip.add("\u00a78Двойной щелчок - примерить");
        }
    }

    /**
     * Worn takes the place of owned, and a trial tag goes to their left; returns the total width
     * used from right.
     */
    private int tags(boolean owned, boolean worn, boolean tried, int right, int y) {
        int x = right;
        if (worn) x = tag("Надето", x, y, -13669563);
        else if (owned) x = tag("Куплено", x, y, -13676693);
        if (tried) x = tag("Примерка", x, y, -10860000);
        return right - x;
    }

    /**
     * Returns the tag's left edge minus 3, the next tag's right edge, which leaves a 3-pixel gap.
     */
    private int tag(String text, int right, int y, int color) {
        int tw = field_146289_q.func_78256_a(text) + 6;
        int x = right - tw;
        Ui.rect(x, y, right, y + 10, color);
        field_146289_q.func_78276_b(text, x + 3, y + 1, -1);
        return x - 3;
    }

    /** a small turned render of the model, spinning while selected */
    private void modelIcon(PersClient.Model m, int x, int y, int size, boolean spin) {
        Bounds.Box b = Bounds.parts(m);
        GL11.glPushMatrix();
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_CURRENT_BIT);
        try {
            GL11.glColor4f(0.95f, 0.95f, 0.95f, 1f);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glTranslatef(x + size / 2f, y + size / 2f, 150f);
            GL11.glRotatef(25.0f, -1.0f, 0.0f, 0.0f);
            // While selected the icon turns 0.06 degrees per millisecond of a 6000 ms cycle, one
            // full turn every six seconds.
            GL11.glRotatef(155.0f + (spin ? (System.currentTimeMillis() % 6000L) * 0.06f : 0f), 0.0f, 1.0f, 0.0f);
            if (b != null) {
                // The bounds are scaled so their radius fills 47% of the box, with the radius
                // floored at 0.5; a 26-pixel box and radius 1 give a scale of about 12.2.
                float k = size * 0.47f / Math.max(0.5f, b.radius());
                GL11.glScalef(k, k, k);
                // Centers the bounding box on the icon's middle before drawing.
                GL11.glTranslatef(-b.cx(), -b.cy(), -b.cz());
                PersClient.renderShapes(m, 1.0f);
            } else {
                // no bounds: draw at a fixed scale
                PersClient.renderShapes(m, 2.3f * size / 48.0f);
            }
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
            GL11.glColor4f(1f, 1f, 1f, 1f);
        }
    }

    /**
     * A second click on the same row within 450 ms toggles the trial; a new selection resets the
     * option and buy confirmation.
     */
    private void clickRow(PersClient.Model m) {
        long now = System.currentTimeMillis();
        boolean dbl = m.id.equals(lastClickRow) && now - lastClickAt < 450L;
        lastClickRow = m.id;
        lastClickAt = now;
        if (!m.id.equals(selected)) {
            selected = m.id;
            alt = 0;
            confirm = null;
        }
        // In admin mode a click on another model replaces the editor's contents with that model's
        // saved entry.
        if (admin() && !m.id.equals(edId)) loadEditor(m);
        if (dbl) toggleTry(m);
    }

    /**
     * Flips the model between tried and not tried, using PersClient.shown to pick the direction.
     */
    private void toggleTry(PersClient.Model m) {
        if (PersClient.shown(m.id)) {
            PersClient.tryOff(m);
            CosClient.say("Снято с примерки: " + m.name, true, m.id);
        } else {
            PersClient.tryOn(m);
            CosClient.say("Примерка: " + m.name + " - видно только вам.", true, m.id);
        }
    }

    // ---- detail card and buttons ----------------------------------------------------------

    private void drawDetail() {
        int x = rx;
        int y = detailY;
        int dw = rw;
        int dh = bb - detailY;
        Ui.rect(x, y, x + dw, y + dh, -15198177);
        Ui.frame(x, y, x + dw, y + dh, -14408660);

        PersClient.Model m = PersClient.model(selected);
        // A selection from another section, or one no longer visible, falls back to the first row,
        // and selected is updated to match.
        if (m == null || PersClient.typeIndex(m.type) != section || !listed(m)) {
            // the selection is not in this list: take the first row
            List<PersClient.Model> l = list();
            m = l.isEmpty() ? null : l.get(0);
            selected = m == null ? "" : m.id;
        }

        // the last server message, just above the card
        drawMessage(x + M + 2, y - 2);

        if (m == null) {
            wrap("Выберите модель в списке.", x + 8, y + 8, dw - 16, -7697770, 2);
            return;
        }
        int ix = x + M + 2;
        int iw = dw - 2 * (M + 2);
        int cy = y + M + 2;

        // An unknown type index below 0 falls back to the first title.
        String sec = PersClient.TITLES[Math.max(0, PersClient.typeIndex(m.type))];
        int secW = field_146289_q.func_78256_a(sec);
        field_146289_q.func_78261_a(Ui.trim(field_146289_q, m.name, iw - secW - 8), ix, cy, -1);
        field_146289_q.func_78276_b(sec, ix + iw - secW, cy, -10461078);
        cy += 12;

        // Only two wrapped lines fit; the second gets " ..." when more follow, and the full text
        // shows on hover.
        String desc = m.desc.replace("\\n", "\n");
        List<String> lines = new ArrayList<>();
        for (String part : desc.split("\n")) {
            for (Object o : field_146289_q.func_78271_c(part, iw)) lines.add((String) o);
        }
        if (desc.trim().isEmpty()) {
            field_146289_q.func_78276_b("Без описания.", ix, cy, -10461078);
        } else {
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                String t = lines.get(i) + (i == 1 && lines.size() > 2 ? " ..." : "");
                field_146289_q.func_78276_b(t, ix, cy + i * 10, -7697770);
            }
            if (lines.size() > 2 && hover(ix, cy, iw, 20)) {
                for (String part : desc.split("\n")) {
                    tooltip.addAll(field_146289_q.func_78271_c("\u00a77" + part, 240));
                }
            }
        }
        // The description always takes 22 pixels, even when it is one line or empty.
        cy += 22;

        boolean owned = PersClient.owned(m.id);
        boolean worn = PersClient.worn(m.id);
        CosClient.Price p = serverPrice(m);
        if (owned) {
            Ui.icon(Ui.CHECK, ix, cy + 4, -8396640);
            String t = worn ? "Ваша модель, надета - её видят все." : "Ваша модель. Наденьте - и её увидят все.";
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, t, iw - 10), ix + 10, cy + 4, -8396640);
            if (CosClient.byRight(m.id)) {
                field_146289_q.func_78276_b("По праву - навсегда, останется и после вайпа.", ix + 10, cy + 15, -7697770);
            }
            cy += 18;
        } else if (!forSale(m) && CosClient.look(m.id) != null && CosClient.look(m.id).hidden) {
            field_146289_q.func_78276_b("Скрыта и не продаётся.", ix, cy + 4, -10461078);
            cy += 18;
        } else if (p != null) {
            if (p.sale && !p.alts.isEmpty()) {
                // An option index left from another model is reset here before drawing.
                if (alt >= p.alts.size()) alt = 0;
                // up to three options, one of them picked
                int shown = Math.min(3, p.alts.size());
                for (int i = 0; i < shown; i++) {
                    final int a = i;
                    boolean on = alt == i;
                    // The highlight only appears when there is more than one option to choose
                    // between.
                    boolean hovA = p.alts.size() > 1 && hover(ix, cy, iw, 17);
                    if (on && p.alts.size() > 1) Ui.rect(ix - 2, cy, ix + iw + 2, cy + 17, 809143774);
                    else if (hovA) Ui.rect(ix - 2, cy, ix + iw + 2, cy + 17, 352321535);
                    int cx = ix;
                    if (p.alts.size() > 1) {
                        Ui.icon(on ? Ui.RADIO_ON : Ui.RADIO_OFF, cx, cy + 6, on ? -10835713 : -7697770);
                        cx += 9;
                        // Each option's zone is only registered when there is a choice, and
                        // picking one also cancels a pending confirmation.
                        zone("alt:" + i, ix - 2, cy, iw + 4, 17, () -> {
                            alt = a;
                            confirm = null;
                        });
                    }
                    List<Comp> parts = p.alts.get(i);
                    // Parts are drawn only while there is room, so a long option is cut short at
                    // the card's edge.
                    for (int c = 0; c < parts.size() && cx < ix + iw - 10; c++) {
                        if (c > 0) {
                            field_146289_q.func_78276_b("+", cx, cy + 5, -10461078);
                            cx += 8;
                        }
                        cx = chip(parts.get(c), cx, cy);
                    }
                    cy += 18;
                }
                // More than three options are not drawn; a note says how many are left out.
                if (p.alts.size() > shown) {
                    field_146289_q.func_78276_b("и ещё " + (p.alts.size() - shown) + " вариант(а) - в окне не видно",
                            ix, cy - 4, -10461078);
                }
                // whether the chosen option grants by a permission, which outlives a wipe
                boolean right = p.byRight(alt);
                field_146289_q.func_78276_b(right
                        ? "Навсегда: право сервера, останется и после вайпа." : "До вайпа, как в моде.",
                        ix, cy - 1, right ? -8396640 : -10461078);
                if (hover(ix, cy - 2, iw, 10)) {
                    tooltip.add(right
                            ? "Модель выдаётся правом (PermissionsEx): вайп данных мода её не сотрёт."
                            : "Модель записывается в данные мода: вайп их стирает.");
                }
            } else {
                field_146289_q.func_78276_b("Не продаётся.", ix, cy + 4, -10461078);
                cy += 18;
            }
        } else if (m.price > 0) {
            // no server price: the mod's own price
            PriceDraw.Look l = look();
            PriceDraw.coin(l.moneyIcon, l.moneyItem, ix, cy + 3, 11);
            BigDecimal need = BigDecimal.valueOf(m.price);
            BigDecimal have = CosClient.money;
            int color = have == null ? -2565922 : have.compareTo(need) >= 0 ? -8396640 : -30086;
            String t = Fmt.nice(need);
            field_146289_q.func_78276_b(t, ix + 13, cy + 5, color);
            field_146289_q.func_78276_b("цена мода", ix + 13 + field_146289_q.func_78256_a(t) + 8, cy + 5, -10461078);
            cy += 18;
        } else if (m.price == 0) {
            field_146289_q.func_78276_b("Бесплатно.", ix, cy + 4, -8396640);
            cy += 18;
        } else {
            field_146289_q.func_78276_b("Не продаётся.", ix, cy + 4, -10461078);
            cy += 18;
        }

        // buttons sit at the foot of the card
        int bh = 16;
        int buttonY = bb - bh - 5;
        int gap = 4;
        final boolean shown = PersClient.shown(m.id);
        PersClient.Model model = m;
        List<Object[]> btns = new ArrayList<>();
        // Each entry holds the zone name, label, enabled flag, action and accent color, in that
        // order, as the loop below unpacks them.
        btns.add(new Object[] {"try", shown ? "Снять примерку" : "Примерить", true,
                (Runnable) () -> toggleTry(model), -10835713});
        if (owned) {
            btns.add(new Object[] {"wear", worn ? "Снять" : "Надеть", true,
                    (Runnable) () -> wear(model, worn), worn ? -14275 : -8396640});
        } else {
            // Buying is disabled while not for sale, while CosClient reports a request in flight,
            // or while a mod purchase waits.
            boolean can = forSale(m) && !CosClient.busy() && modBuy == null;
            // The label switches during the four seconds in which a second click buys.
            boolean asking = selected.equals(confirm) && System.currentTimeMillis() - confirmAt < 4000L;
            btns.add(new Object[] {"buy", asking ? "Точно купить?" : "Купить", can,
                    (Runnable) () -> buy(model), asking ? -14275 : -8396640});
        }
        // The buttons split the inner width equally; 280 pixels and two buttons give (280 - 4) / 2
        // = 138.
        int bw = (iw - gap * (btns.size() - 1)) / btns.size();
        for (int i = 0; i < btns.size(); i++) {
            Object[] b = btns.get(i);
            button((String) b[0], ix + i * (bw + gap), buttonY, bw, bh, (String) b[1],
                    (Boolean) b[2], (Runnable) b[3], (Integer) b[4]);
        }
    }

    /** draws one price part, green/red against what the player has, returns the x after it */
    private int chip(Comp c, int x, int y) {
        PriceDraw.Look l = look();
        int ok = enough(c);
        int color = ok == 1 ? -8396640 : ok == 0 ? -30086 : -2565922;
        int x1 = x;
        String t;
        if (c.money()) {
            PriceDraw.coin(l.moneyIcon, l.moneyItem, x, y + 3, 11);
            x += 13;
            t = Fmt.nice(c.amount);
        } else if (c.donate()) {
            Ui.icon(PriceDraw.GEM, x + 1, y + 5,
                    l.donateOn ? -3830785 : -10461078);
            x += 10;
            t = Fmt.nice(c.amount) + " " + l.donateCurrency;
            // With the donate currency off the part is greyed whatever the balance.
            if (!l.donateOn) color = -10461078;
        } else {
            // An item part draws the item shown for the match and its count.
            PriceDraw.item(Match.show(c), x, y + 1, null);
            x += 17;
            t = "x" + c.count;
        }
        field_146289_q.func_78276_b(t, x, y + 5, color);
        x += field_146289_q.func_78256_a(t);
        // The hover area spans the icon and text, 17 pixels high; an item part also puts its stack
        // in the tooltip.
        if (hover(x1, y, x - x1, 17)) {
            CosClient.State s = CosClient.state;
            if (c.money()) {
                tooltip.add("\u00a76" + Fmt.nice(c.amount) + " "
                        + (s == null ? "фаников" : s.currencyWord(c.amount)));
                tooltip.add("\u00a77У вас: " + (CosClient.money == null ? "?" : Fmt.nice(CosClient.money)));
            } else if (c.donate()) {
                String label = s == null ? "Файны" : s.donateLabel;
                tooltip.add("\u00a7d" + label + ": " + t);
                tooltip.add(l.donateOn
                        ? "\u00a77На сайте у вас: " + (CosClient.donate == null ? "?" : Fmt.nice(CosClient.donate) + " " + l.donateCurrency)
                        : "\u00a7c" + label + ": " + (s == null ? "недоступно" : s.donateOff));
            } else {
                tooltipStack = Match.show(c);
                if (!c.ore.isEmpty()) {
                    tooltip.add("\u00a7eЛюбой предмет из словаря руд: " + c.ore);
                }
                if (c.anyNbt) {
                    tooltip.add("\u00a77С любыми NBT (чары, имя)");
                } else if (c.nbt != null) {
                    tooltip.add("\u00a77Именно такой (с теми же NBT)");
                }
                tooltip.add("\u00a77Нужно " + c.count + ", у вас "
                        + have(c));
            }
        }
        // Returns the x after the text plus a 6-pixel gap for the next part.
        return x + 6;
    }

    /** how many matching items the main inventory holds */
    private long have(Comp c) {
        return field_146297_k.field_71439_g == null ? 0L
                : Match.count(c, field_146297_k.field_71439_g.field_71071_by.field_70462_a);
    }

    /** 1 enough, 0 not, -1 unknown */
    private int enough(Comp c) {
        if (c.money()) {
            BigDecimal m = CosClient.money;
            return m == null ? -1 : (m.compareTo(c.amount) >= 0 ? 1 : 0);
        }
        if (c.donate()) {
            // donate currency off: the part cannot be paid
            CosClient.State s = CosClient.state;
            // No state or donate currency off means the part can never be paid, so 0 rather than
            // -1.
            if (s == null || !s.donateOn) return 0;
            BigDecimal d = CosClient.donate;
            return d == null ? -1 : (d.compareTo(c.amount) >= 0 ? 1 : 0);
        }
        // Items are always known, as the inventory is local.
        return have(c) >= c.count ? 1 : 0;
    }

    /** wear toggle through the mod, one model per section */
    private void wear(PersClient.Model m, boolean worn) {
        // end the trial so the preview shows what is worn
        PersClient.stopTrying();
        if (PersClient.toggleWear(m.id)) {
            CosClient.say(worn ? "Снимаем: " + m.name
                    : "Надеваем: " + m.name + " (одна модель на раздел)", true, m.id);
        } else {
            CosClient.say("Не удалось отправить запрос мода.", false, m.id);
        }
    }

    /** first click asks, a second one within four seconds buys */
    private void buy(PersClient.Model m) {
        long now = System.currentTimeMillis();
        if (m.id.equals(confirm) && now - confirmAt <= 4000L) {
            confirm = null;
            CosClient.Price p = serverPrice(m);
            if (p != null) {
                // An option index beyond the list sends nothing; the confirmation is already
                // cleared.
                if (alt >= p.alts.size()) return;
                // The price version goes with the purchase along with the chosen option index.
                CosClient.buy(m.id, p.ver, alt);
                CosClient.say("Покупка: " + m.name + "...", true, m.id);
            } else if (PersClient.buyByMod(m.id)) {
                // no server price: buy through the mod, the server answers in chat
                modBuy = m.id;
                modBuyAt = now;
                CosClient.say("Покупка за цену мода отправлена: ответ сервера придёт в чат.", true, m.id);
            } else {
                CosClient.say("Не удалось отправить запрос мода.", false, m.id);
            }
            return;
        }
        confirm = m.id;
        confirmAt = now;
    }

    /** the last server message, fading out during its last second; the full text on hover */
    private void drawMessage(int x, int y) {
        String msg = CosClient.message;
        long age = System.currentTimeMillis() - CosClient.messageAt;
        if (msg == null || msg.isEmpty() || age > 7000L) return;
        String t = Ui.trim(field_146289_q, PriceDraw.render(msg), rw - 16);
        int tw = field_146289_q.func_78256_a(t);
        int ty = y - 10;
        float a = age > 6000L ? (7000L - age) / 1000f : 1f;
        Ui.rect(x - 3, ty - 2, x + tw + 3, ty + 9, Ui.alpha(-535818218, a));
        field_146289_q.func_78276_b(t, x, ty, Ui.alpha(CosClient.messageOk ? -8396640 : -30086, Math.max(0.05f, a)));
        // The full text is only offered when the trimmed line had to cut it.
        if (hover(x - 3, ty - 2, tw + 6, 11) && field_146289_q.func_78256_a(PriceDraw.render(msg)) > rw - 16) {
            tooltip.addAll(field_146289_q.func_78271_c(PriceDraw.render(msg), 260));
        }
    }

    // ---- admin editor --------------------------------------------------------------------

    private int fieldW(GuiTextField f) {
        Integer width = fieldWidths.get(f);
        return width == null ? 40 : width;
    }

    /** the width each editor field was made with */
    private final Map<GuiTextField, Integer> fieldWidths = new HashMap<>();

    /**
     * Creates an editor field at 0, 0; edField moves it each frame. It also records the width and
     * joins edFields, which sets the Tab order.
     */
    private GuiTextField field(int fw, String text, int max) {
        GuiTextField f = new GuiTextField(field_146289_q, 0, 0, fw, SEG_H - 2);
        f.func_146203_f(max);
        f.func_146180_a(text == null ? "" : text);
        f.func_146196_d();
        fieldWidths.put(f, fw);
        edFields.add(f);
        return f;
    }

    /** width left for the parts of a price row */
    private int partsW() {
        return rw - 2 * (M + 2) - 14 - 46 - 14;
    }

    /**
     * Loads the model's saved entry from the server state into the editor; a missing entry becomes
     * an empty object, so every setting takes its default. All fields are recreated: name,
     * description, node, cut, then the price parts.
     */
    private void loadEditor(PersClient.Model m) {
        edId = m.id;
        edDirty = false;
        JsonObject e = CosClient.state == null ? null : CosClient.state.entries.get(m.id);
        if (e == null) e = new JsonObject();
        edHidden = PriceJson.bool(e, "hidden", false);
        edSale = PriceJson.bool(e, "sale", true);
        edGrant = PriceJson.str(e, "grant", "");
        edLook.layer = PriceJson.str(e, "layer", "");
        edLook.cut = null;
        // A cut value that is not a number leaves the cut empty.
        if (e.has("cut")) {
            try {
                edLook.cut = e.get("cut").getAsFloat();
            } catch (RuntimeException ex) {
                edLook.cut = null;
            }
        }
        edLook.cape = PriceJson.bool(e, "hideCape", false);
        List<List<Comp>> price = PriceJson.price(e.get("price"));
        String node = PriceJson.str(e, "node", "");

        for (GuiTextField f : edFields) f.func_146195_b(false);
        edFields.clear();
        fieldWidths.clear();
        int fw = rw - 2 * (M + 2) - 52;
        edName = field(fw, m.name, 64);
        // newlines are edited as the two characters backslash-n
        edDesc = field(fw, m.desc.replace("\n", "\\n"), 400);
        // The node field gets what remains after the grant buttons, at least 60 pixels.
        edNode = field(Math.max(60, rw - 2 * (M + 2) - 208), node, 96);
        edCut = field(34, edLook.cut == null ? "" : fmt(edLook.cut), 6);
        edAlts.clear();
        for (List<Comp> alt : price) {
            List<EPart> a = new ArrayList<>();
            for (Comp c : alt) a.add(part(c));
            edAlts.add(a);
        }
        // put the model on trial so the edits show on the preview
        if (!PersClient.shown(m.id)) PersClient.tryOn(m);
    }

    /**
     * Recreates the editor after a re-init while keeping what was typed; a model that has vanished
     * closes the editor instead.
     */
    private void rebuildEditor() {
        PersClient.Model m = PersClient.model(edId);
        if (m == null) {
            edId = "";
            return;
        }
        // a rebuild keeps what was typed and not saved yet
        String name = edName == null ? m.name : edName.func_146179_b();
        String desc = edDesc == null ? "" : edDesc.func_146179_b();
        String node = edNode == null ? "" : edNode.func_146179_b();
        String cut = edCut == null ? "" : edCut.func_146179_b();
        // The options are read before loadEditor clears them and then rebuilt from this snapshot.
        List<List<Comp>> alts = altsNow();
        boolean dirty = edDirty;
        // The reload recreates every field and resets fieldWidths, after which the typed text and
        // options are put back on top.
        loadEditor(m);
        edName.func_146180_a(name);
        edDesc.func_146180_a(desc);
        edNode.func_146180_a(node);
        edCut.func_146180_a(cut);
        edAlts.clear();
        for (List<Comp> alt : alts) {
            List<EPart> a = new ArrayList<>();
            for (Comp c : alt) a.add(part(c));
            edAlts.add(a);
        }
        edDirty = dirty;
        syncLook();
    }

    /**
     * An item part edits as "ore:name" or an id with ":meta" when meta is not 0, so wool with meta
     * 14 becomes "minecraft:wool:14", plus a count field.
     */
    private EPart part(Comp c) {
        if (c.item()) {
            String id = !c.ore.isEmpty() ? "ore:" + c.ore
                    : c.id + (c.meta != 0 ? ":" + c.meta : "");
            return new EPart("item", field(78, id, 120), field(24, String.valueOf(c.count), 5));
        }
        // money and donate parts are a single amount
        return new EPart(c.type, field(40, Fmt.plain(c.amount), 12), null);
    }

    /** one part of a fresh option, an item part starts from the held item or a diamond */
    private EPart newPart(String type) {
        Comp c = new Comp();
        c.type = type;
        if (c.item()) {
            c.id = "minecraft:diamond";
            c.count = 1;
            ItemStack held = field_146297_k.field_71439_g == null ? null : field_146297_k.field_71439_g.func_70694_bm();
            if (held != null && held.func_77973_b() != null) {
                c.id = Match.idOf(held.func_77973_b());
                c.meta = held.func_77960_j();
                c.count = Math.max(1, held.field_77994_a);
            }
        } else {
            c.amount = BigDecimal.valueOf(100);
        }
        return part(c);
    }

    /**
     * Only removes the fields from edFields; the caller also removes the part from its option.
     */
    private void dropPart(EPart p) {
        edFields.remove(p.a);
        if (p.b != null) edFields.remove(p.b);
    }

    /** the edited options back as comps, what the save sends */
    private List<List<Comp>> altsNow() {
        List<List<Comp>> out = new ArrayList<>();
        for (List<EPart> a : edAlts) {
            List<Comp> alt = new ArrayList<>();
            for (EPart p : a) {
                Comp c = new Comp();
                c.type = p.type;
                if (c.item()) {
                    String t = p.a.func_146179_b().trim();
                    // ore:name, or an id with an optional :meta
                    if (t.startsWith("ore:")) {
                        c.ore = t.substring(4);
                    } else {
                        int k = t.lastIndexOf(':');
                        // Meta is taken only when the tail after the last colon is up to five
                        // digits, optionally negative.
                        if (k > 0 && t.substring(k + 1).matches("-?\\d{1,5}")) {
                            c.meta = Integer.parseInt(t.substring(k + 1));
                            t = t.substring(0, k);
                        }
                        c.id = t;
                    }
                    try {
                        c.count = Integer.parseInt(p.b.func_146179_b().trim());
                    } catch (NumberFormatException e) {
                        c.count = 0;
                    }
                } else {
                    BigDecimal v = Fmt.amount(p.a.func_146179_b());
                    c.amount = v == null ? BigDecimal.ZERO : v;
                }
                alt.add(c);
            }
            if (!alt.isEmpty()) out.add(alt);
        }
        return out;
    }

    /**
     * Whole numbers lose their decimal point: 2.0 gives "2" and 2.5 gives "2.5".
     */
    private static String fmt(float v) {
        return v == Math.rint(v) ? String.valueOf((int) v) : String.valueOf(v);
    }

    /** read the cut field into the previewed look */
    private void syncLook() {
        if (edCut == null) return;
        String t = edCut.func_146179_b().trim().replace(',', '.');
        Float c = null;
        if (!t.isEmpty()) {
            try {
                c = Math.max(-16f, Math.min(16f, Float.parseFloat(t)));
            } catch (NumberFormatException e) {
                c = null;
            }
        }
        edLook.cut = c;
    }

    /**
     * Draws the admin editor for the model in edId, one row per setting, then the price options
     * and the save row.
     */
    private void drawEditor() {
        int x = rx;
        int y = detailY;
        int dw = rw;
        int dh = bb - detailY;
        Ui.rect(x, y, x + dw, y + dh, -15198177);
        Ui.frame(x, y, x + dw, y + dh, -14408660);

        PersClient.Model m = PersClient.model(edId);
        // With no model open the editor opens the selection, so the panel is never empty while
        // something is selected.
        if (m == null) {
            // nothing open yet: edit the selected model
            PersClient.Model sel = PersClient.model(selected);
            if (sel == null) {
                wrap("Выберите модель в списке - её можно править здесь.",
                        x + 8, y + 8, dw - 16, -7697770, 2);
                return;
            }
            loadEditor(sel);
            m = sel;
        }

        int ix = x + M + 2;
        int iw = dw - 2 * (M + 2);
        // All inputs start 52 pixels right of the labels.
        int lx = ix + 52;
        int cy = y + M + 1;
        // one row per setting
        label("Название", ix, cy);
        edField("name", edName, lx, cy, null);
        cy += SEG_H + 1;

        label("Описание", ix, cy);
        edField("desc", edDesc, lx, cy, "\\n - новая строка");
        if (hover(lx, cy, fieldW(edDesc), 12)) {
            tooltip.add("Название и описание пишутся в файл модели мода");
            tooltip.add("\u00a77(config/Personalization/models/...), мод перечитывает их сразу.");
        }
        cy += SEG_H + 1;

        // three switches in one row
        int sw = (iw - 8) / 3;
        edSegment("ed-hidden", ix, cy, sw, edHidden ? "Скрыта" : "Видна всем", edHidden,
                () -> edHidden = !edHidden);
        edSegment("ed-sale", ix + sw + 4, cy, sw, edSale ? "Продаётся" : "Не продаётся", !edSale,
                () -> edSale = !edSale);
        edSegment("ed-cape", ix + 2 * (sw + 4), cy, sw, edLook.cape ? "Плащ скрыт" : "Плащ виден",
                edLook.cape, () -> edLook.cape = !edLook.cape);
        if (hover(ix, cy, sw, SEG_H)) {
            tooltip.add("Скрытая модель не видна в окне тем, у кого её нет, и не продаётся.");
            tooltip.add("\u00a77У владельцев остаётся и рисуется.");
        }
        if (hover(ix + 2 * (sw + 4), cy, sw, SEG_H)) {
            tooltip.add("Пока модель надета, плаща у игрока не видно (крылья).");
        }
        cy += SEG_H + 2;

        label("Выдача", ix, cy);
        // Grant values are stored as shown, where "" means the server's default.
        String[] g = {"", "pex", "mod", "auto"};
        String[] gt = {"по умолч.", "правом", "как в моде", "авто"};
        int gx = lx;
        for (int i = 0; i < g.length; i++) {
            int gw = field_146289_q.func_78256_a(gt[i]) + 8;
            final String v = g[i];
            edSegment("ed-grant-" + (v.isEmpty() ? "default" : v), gx, cy, gw, gt[i],
                    edGrant.equals(v), () -> edGrant = v);
            gx += gw + 2;
        }
        if (hover(lx, cy, gx - lx, SEG_H)) {
            CosClient.State st = CosClient.state;
            tooltip.add("Как выдать купленную по цене сервера: правом PEX (навсегда, переживает вайп)");
            tooltip.add("или в данные мода (стирается вайпом); авто - правом, если в варианте есть Файны.");
            tooltip.add("\u00a77По умолчанию сервера: " + (st == null ? "?" : st.grantDefault));
        }
        // The node field sits after the grant buttons, with the server's node pattern, its {id}
        // replaced, as the hint.
        edField("node", edNode, gx + 4, cy,
                CosClient.state != null && !CosClient.state.nodePattern.isEmpty()
                        ? CosClient.state.nodePattern.replace("{id}", edId) : "право");
        cy += SEG_H + 2;

        // and how it is worn: the skin layer and the cut height
        label("Слой скина", ix, cy);
        String[] lv = {"", "keep", "cut", "hide"};
        String[] lt = {"по умолч.", "оставить", "срезать", "скрыть"};
        int sx = lx;
        for (int i = 0; i < lv.length; i++) {
            int segW = field_146289_q.func_78256_a(lt[i]) + 8;
            final String v = lv[i];
            edSegment("ed-layer-" + (v.isEmpty() ? "default" : v), sx, cy, segW, lt[i],
                    edLook.layer.equals(v), () -> edLook.layer = v);
            sx += segW + 2;
        }
        if (hover(lx, cy, sx - lx, SEG_H)) {
            tooltip.add("Внешний слой скина (волосы, шапка скина) под моделью:");
            tooltip.add("\u00a77срезать - не рисовать то, что выше нижней кромки шляпы (Лицо: перед маской),");
            tooltip.add("\u00a77скрыть - не рисовать слой головы (Спина: куртку SkinPort) вовсе.");
            tooltip.add("\u00a77По умолчанию: шляпа во всю голову срезает, остальное оставляет.");
        }
        // The automatic cut is NaN when it cannot be measured; otherwise the hint rounds it to a
        // half step, so 3.3 shows as 3.5.
        float auto = Layers.autoCut(edId);
        edField("cut", edCut, sx + 4, cy, Float.isNaN(auto) ? "авто" : fmt(Math.round(auto * 2) / 2f));
        int bx = sx + 4 + fieldW(edCut) + 2;
        iconBtn("ed-cut-down", bx, cy, "-", () -> stepCut(-0.5f, auto));
        iconBtn("ed-cut-up", bx + 13, cy, "+", () -> stepCut(0.5f, auto));
        if (hover(sx + 4, cy, fieldW(edCut) + 28, 12)) {
            tooltip.add("Высота среза в точках головы: -8.5 верх слоя, 0.5 низ (Лицо - глубина).");
            tooltip.add("\u00a77Пусто - по размеру модели (" + (Float.isNaN(auto) ? "не измерить" : fmt(Math.round(auto * 2) / 2f)) + "). Слева видно сразу.");
        }
        cy += SEG_H + 3;

        // the price options: OR between rows, AND within a row
        label("Цена (варианты - ИЛИ, в варианте - И); нет вариантов - цена мода", ix, cy);
        cy += 12;
        // as many rows as fit above the buttons
        int maxAlts = Math.max(1, (bb - 22 - cy) / (SEG_H + 1) - 1);
        for (int i = 0; i < edAlts.size() && i < maxAlts; i++) {
            List<EPart> a = edAlts.get(i);
            field_146289_q.func_78276_b(i + 1 + ".", ix, cy + 2, -10461078);
            int px = ix + 12;
            for (int k = 0; k < a.size(); k++) {
                final EPart p = a.get(k);
                if (k > 0) {
                    field_146289_q.func_78276_b("+", px, cy + 2, -10461078);
                    px += 7;
                }
                PriceDraw.Look l = look();
                if (p.type.equals("money")) {
                    PriceDraw.coin(l.moneyIcon, l.moneyItem, px, cy + 2, 8);
                    px += 10;
                    edField("price-" + i + "-" + k + "-a", p.a, px, cy, null);
                    px += fieldW(p.a);
                } else if (p.type.equals("donate")) {
                    Ui.icon(PriceDraw.GEM, px, cy + 3, -3830785);
                    px += 9;
                    edField("price-" + i + "-" + k + "-a", p.a, px, cy, null);
                    px += fieldW(p.a);
                } else {
                    edField("price-" + i + "-" + k + "-a", p.a, px, cy, "mod:id[:meta]");
                    px += fieldW(p.a) + 1;
                    field_146289_q.func_78276_b("x", px, cy + 2, -10461078);
                    px += 6;
                    edField("price-" + i + "-" + k + "-b", p.b, px, cy, null);
                    px += fieldW(p.b);
                }
                final int ai = i;
                // Deleting a part removes its fields, and an option left empty is removed as well.
                iconBtn("price-" + i + "-" + k + "-del", px + 1, cy, "x", () -> {
                    dropPart(p);
                    edAlts.get(ai).remove(p);
                    if (edAlts.get(ai).isEmpty()) edAlts.remove(ai);
                });
                px += 15;
            }
            // add-part buttons at the row's end, up to four parts per option
            int ex = ix + iw - 52;
            final int ai = i;
            // Each option holds at most four parts; the add buttons disappear once it is full.
            if (a.size() < 4) {
                iconBtn("price-" + i + "-money", ex, cy, "Ф", () -> edAlts.get(ai).add(newPart("money")));
                iconBtn("price-" + i + "-donate", ex + 13, cy, "F", () -> edAlts.get(ai).add(newPart("donate")));
                iconBtn("price-" + i + "-item", ex + 26, cy, "П", () -> edAlts.get(ai).add(newPart("item")));
                if (hover(ex, cy, 13 * 3, 12)) {
                    tooltip.add("Добавить в вариант: Ф - фаники, F - Файны, П - предмет (тот, что в руке)");
                }
            }
            // Drops the whole option along with every part's fields.
            iconBtn("price-" + i + "-drop", ex + 39, cy, "-", () -> {
                for (EPart part : edAlts.get(ai)) {
                    dropPart(part);
                }
                edAlts.remove(ai);
            });
            cy += SEG_H + 1;
        }
        // one more option, if it fits
        if (edAlts.size() < maxAlts) {
            int addW = field_146289_q.func_78256_a("+ вариант цены") + 10;
            button("price-add", ix, cy, addW, 12, "+ вариант цены", true, () -> {
                List<EPart> option = new ArrayList<>();
                option.add(newPart("money"));
                edAlts.add(option);
                edDirty = true;
            }, -10835713);
        }

        // save row: save, cancel, reload and the size of the mod's model list
        int buttonsY = bb - 18;
        CosClient.State st = CosClient.state;
        boolean busy = CosClient.adminBusy();
        int buttonW = 74;
        // Save needs unsaved changes and no admin request in flight.
        button("ed-save", ix, buttonsY, buttonW, 14, busy ? "Сохраняем..." : "Сохранить", edDirty && !busy,
                this::saveEditor, -8396640);
        button("ed-cancel", ix + buttonW + M, buttonsY, buttonW, 14, "Отменить", edDirty,
                () -> loadEditor(PersClient.model(edId)), -10835713);
        button("ed-reload", ix + 2 * (buttonW + M), buttonsY, buttonW, 14, "Перечитать", !busy,
                () -> CosClient.admin("reload", new JsonObject()), -10835713);
        if (hover(ix + 2 * (buttonW + M), buttonsY, buttonW, 14)) {
            tooltip.add("Перечитать prices.json и finecosmetics.cfg сервера");
        }
        // The size of the model list the mod sends, in KB, switches accent above the maximum and
        // again above 90% of it; with a 8192-byte limit, 7500 bytes already passes 7372.
        if (st != null && st.listBytes > 0) {
            String t = "мод: " + (st.listBytes / 1024) + "/" + (st.listMax / 1024) + " КБ";
            int tc = st.listBytes > st.listMax ? -30086
                    : st.listBytes > st.listMax * 9 / 10 ? -14275 : -10461078;
            int tx = ix + iw - field_146289_q.func_78256_a(t);
            field_146289_q.func_78276_b(t, tx, buttonsY + 3, tc);
            if (hover(tx, buttonsY, iw - (tx - ix), 14)) {
                tooltip.add("Список моделей, который мод шлёт игроку: " + st.listBytes + " байт.");
                tooltip.add("\u00a77Больше " + st.listMax + " - клиентам до FineHub 2.3 он не дойдёт;");
                tooltip.add("\u00a77клиентам 2.3+ он идёт длинной формой (general.longList).");
            }
        }
        // the server's answer to the last admin request
        String msg = CosClient.adminMessage;
        // The last admin answer shows for eight seconds above the save row, with full text on
        // hover when trimmed.
        if (!msg.isEmpty() && System.currentTimeMillis() - CosClient.adminAt < 8000L) {
            String t = Ui.trim(field_146289_q, msg, iw);
            field_146289_q.func_78276_b(t, ix, buttonsY - 11,
                    CosClient.adminOk ? -8396640 : -30086);
            if (hover(ix, buttonsY - 12, iw, 10) && field_146289_q.func_78256_a(msg) > iw) {
                tooltip.addAll(field_146289_q.func_78271_c(msg, 260));
            }
        }
    }

    private void label(String text, int x, int y) {
        field_146289_q.func_78276_b(text, x, y + 2, -7697770);
    }

    /**
     * Moves the field to this frame's position and draws it, with the hint only when it is empty
     * and unfocused. The empty-action zone claims the click so nothing behind it fires.
     */
    private void edField(String name, GuiTextField f, int x, int y, String hint) {
        f.field_146209_f = x;
        f.field_146210_g = y;
        f.func_146194_f();
        if (f.func_146179_b().isEmpty() && !f.func_146206_l() && hint != null) {
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, hint, fieldW(f) - 6), x + 4, y + 2, -10461078);
        }
        zone("ed:" + name, x, y, fieldW(f), SEG_H - 2, () -> {});
    }

    /**
     * Wraps a tab's action so every switch marks the edit dirty and refreshes the previewed look.
     */
    private void edSegment(String name, int x, int y, int sw, String text, boolean on, Runnable action) {
        segment(name, x, y, sw, text, on, () -> {
            action.run();
            edDirty = true;
            syncLook();
        });
    }

    /**
     * A 12-pixel square button whose action is also followed by the dirty flag and a look refresh.
     */
    private void iconBtn(String name, int x, int y, String text, Runnable action) {
        boolean hov = hover(x, y, 12, 12);
        Ui.rect(x, y, x + 12, y + 12, hov ? -12951670 : -14273985);
        field_146289_q.func_78276_b(text, x + (12 - field_146289_q.func_78256_a(text)) / 2 + 1, y + 2, -1);
        zone(name, x, y, 12, 12, () -> {
            action.run();
            edDirty = true;
            syncLook();
        });
    }

    /** step the cut height, an empty field steps from the auto value */
    private void stepCut(float d, float auto) {
        String t = edCut.func_146179_b().trim().replace(',', '.');
        float v;
        try {
            v = t.isEmpty()
                    ? (Float.isNaN(auto) ? -8f : Math.round(auto * 2) / 2f)
                    : Float.parseFloat(t);
        } catch (NumberFormatException e) {
            v = -8f;
        }
        v = Math.max(-16f, Math.min(16f, v + d));
        edCut.func_146180_a(fmt(v));
        if (edLook.layer.isEmpty() || edLook.layer.equals("keep")) edLook.layer = "cut";
    }

    /**
     * Builds the save request from the editor. Only settings that differ from the defaults are
     * written, and with no options the price key is left out.
     */
    private void saveEditor() {
        PersClient.Model m = PersClient.model(edId);
        if (m == null) return;
        // take the cut field as typed
        syncLook();
        JsonObject e = new JsonObject();
        // only non-default settings are written
        if (!edSale) e.addProperty("sale", Boolean.FALSE);
        if (edHidden) e.addProperty("hidden", Boolean.TRUE);
        if (!edGrant.isEmpty()) e.addProperty("grant", edGrant);
        String node = edNode.func_146179_b().trim();
        if (!node.isEmpty()) e.addProperty("node", node);
        if (!edLook.layer.isEmpty()) e.addProperty("layer", edLook.layer);
        if (edLook.cut != null) e.addProperty("cut", edLook.cut);
        if (edLook.cape) e.addProperty("hideCape", Boolean.TRUE);
        List<List<Comp>> alts = altsNow();
        if (!alts.isEmpty()) e.add("price", PriceJson.price(alts, false));

        JsonObject o = new JsonObject();
        o.addProperty("id", edId);
        o.addProperty("name", edName.func_146179_b().trim());
        // The two-character backslash-n edit form turns back into real newlines.
        o.addProperty("desc", edDesc.func_146179_b().replace("\\n", "\n"));
        o.add("entry", e);
        CosClient.admin("save", o);
    }

    /** the server answered an admin request: on success drop the dirty flag */
    static void adminAnswered(boolean ok) {
        GuiCosmetics g = open;
        if (g != null && ok) g.edDirty = false;
    }

    // ---- debug ---------------------------------------------------------------------------

    static final String DEBUG = System.getProperty("finecosmetics.debug");

    /**
     * Writes a snapshot of the layout, selection, editor, server state, visible models, tooltips
     * and zones to the dump file, overwriting it at most every 250 ms. Spaces inside values become
     * underscores so each line splits cleanly on spaces.
     */
    private void debug() {
        if (DEBUG == null) return;
        long now = System.currentTimeMillis();
        if (now - debugAt < 250L) return;
        debugAt = now;
        StringBuilder sb = new StringBuilder();
        sb.append("window ").append(x0).append(' ').append(y0).append(' ').append(w).append(' ').append(h)
                .append(" scale ").append(new ScaledResolution(field_146297_k,
                        field_146297_k.field_71443_c, field_146297_k.field_71440_d).func_78325_e())
                .append(" gui ").append(field_146294_l).append('x').append(field_146295_m).append('\n');
        sb.append("layout preview ").append(px).append(' ').append(by).append(' ').append(pw).append(' ').append(boxH)
                .append(" list ").append(rx).append(' ').append(listY).append(' ').append(rw).append(' ').append(listH)
                .append(" detail ").append(detailY).append('\n');
        sb.append("view section ").append(PersClient.TYPES[section]).append(" selected ").append(selected)
                .append(" alt ").append(alt).append(" mine ").append(mine)
                .append(" search ").append(search == null ? "" : search.func_146179_b().replace(' ', '_'))
                .append(" confirm ").append(confirm).append(" modBuy ").append(modBuy).append('\n');
        sb.append(PREVIEW.debug()).append(" drag ").append(drag).append('\n');
        sb.append("click ").append(lastClickInfo.replace(' ', '_')).append('\n');
        sb.append("trying ").append(PersClient.tryingActive()).append(' ')
                .append(String.join(",", PersClient.trying())).append('\n');
        sb.append("admin ").append(admin).append(" right ")
                .append(CosClient.state != null && CosClient.state.admin)
                .append(" edit ").append(edId).append(" dirty ").append(edDirty)
                .append(" name ").append(edName == null ? "" : edName.func_146179_b().replace(' ', '_'))
                .append(" hidden ").append(edHidden).append(" sale ").append(edSale)
                .append(" grant ").append(edGrant).append(" layer ").append(edLook.layer)
                .append(" cut ").append(edLook.cut).append(" cape ").append(edLook.cape)
                .append(" alts ").append(edAlts.size())
                .append(" auto ").append(edId.isEmpty() ? "-" : String.valueOf(Layers.autoCut(edId)))
                .append(" list ").append(CosClient.state == null ? -1 : CosClient.state.listBytes).append('\n');
        sb.append("adminmsg ").append(CosClient.adminOk ? "ok " : "no ")
                .append(CosClient.adminMessage.replace('\n', '|')).append('\n');
        sb.append("capes ").append(String.join(",", CosClient.capes))
                .append(" looks ").append(CosClient.looks.size())
                .append(" framed ").append(framedPet)
                .append(" descs ").append(CosClient.descs.size()).append('\n');
        for (String id : CosClient.looks.keySet()) {
            CosClient.Look lk = CosClient.looks.get(id);
            sb.append("look ").append(id).append(" hidden ").append(lk.hidden).append(" layer ").append(lk.layer)
                    .append(" cut ").append(lk.cut).append(" cape ").append(lk.cape).append('\n');
        }
        for (String id : new String[] {selected, framedPet}) {
            PersClient.Model model = PersClient.model(id);
            if (model != null) {
                Bounds.Box parts = Bounds.parts(model);
                Bounds.Box placed = Bounds.placed(model);
                sb.append("bounds ").append(id).append(" parts ").append(parts).append(" placed ").append(placed).append('\n');
            }
        }
        sb.append("legacy ").append(CosmeticsMenu.legacyAllowed())
                .append(" inventoryButton ").append(CosmeticsMenu.inventoryButton()).append('\n');
        CosClient.State s = CosClient.state;
        sb.append("server has ").append(CosClient.serverHas).append(" on ").append(CosClient.serverOn)
                .append(" state ").append(s == null ? "none" : "v" + s.version + " rev " + s.rev + " on " + s.on + " donateOn " + s.donateOn + " prices " + s.prices.size())
                .append(" money ").append(CosClient.money).append(" donate ").append(CosClient.donate)
                .append(" pending ").append(CosClient.busy()).append('\n');
        sb.append("message ").append(CosClient.messageOk ? "ok " : "no ")
                .append(PriceDraw.render(CosClient.message).replace('\n', '|')).append('\n');
        List<PersClient.Model> l = list();
        sb.append("list ").append(l.size()).append(" models ").append(PersClient.models().size())
                .append(" scroll ").append(scroll.getOrDefault(1, 0)).append('\n');
        // At most 40 models are listed, with ownership, trial, both prices and the description
        // length.
        for (int i = 0; i < Math.min(40, l.size()); i++) {
            PersClient.Model m = l.get(i);
            CosClient.Price p = CosClient.price(m.id);
            sb.append("model ").append(m.id).append(' ').append(m.type)
                    .append(" owned ").append(PersClient.owned(m.id))
                    .append(" worn ").append(PersClient.worn(m.id))
                    .append(" shown ").append(PersClient.shown(m.id))
                    .append(" modPrice ").append(m.price)
                    .append(" server ").append(p == null ? "-" : (p.sale ? "sale" : "nosale")
                            + "/v" + p.ver + "/" + p.alts.size() + "/" + String.join(",", p.grants))
                    .append(" right ").append(CosClient.byRight(m.id))
                    .append(" desc ").append(m.desc.length())
                    .append(" name ").append(strip(m.name).replace(' ', '_'))
                    .append('\n');
        }
        for (String t : tooltip) sb.append("tip ").append(t.replaceAll("\u00a7.", "").replace(' ', '_')).append('\n');
        bars.debug(sb);
        // Each zone is written as its name and center point.
        for (Zone z : zones) sb.append("zone ").append(z.name.replace(' ', '_')).append(' ')
                .append(z.x + z.w / 2).append(' ').append(z.y + z.h / 2).append('\n');
        try {
            // A failed write is ignored, so the dump never interrupts drawing.
            Files.write(new File(DEBUG).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }
}
