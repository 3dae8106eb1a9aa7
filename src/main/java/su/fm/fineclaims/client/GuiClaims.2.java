package su.fm.fineclaims.client;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.opengl.GL11;

/**
 * Claim map screen for the client: terrain, claim borders, grid, selection,
 * player heads and tooltips are all drawn by hand.
 */
public class GuiClaims extends GuiScreen {

    // --- view (static: a reopened screen keeps its zoom) ---
    private static int radius = 12;

    // --- layout ---
    private int viewCx;
    private int viewCz;
    private int cell;
    private int mapX;
    private int mapY;
    private int mapSize;

    // Terrain image drawn under the claims, if available.
    private ResourceLocation terrainLocation;


    // --- selection and dragging ---
    private final Set<Long> selected = new LinkedHashSet<>();
    private boolean dragging;
    private boolean dragMoved;
    private boolean dragCtrl;
    private int dragX0, dragZ0, dragX1, dragZ1;

    // Selection sorted by what can be done with it (refilled each frame)
    private final List<long[]> claimable = new ArrayList<>();
    private final List<long[]> freeable = new ArrayList<>();
    private final List<long[]> mineSelected = new ArrayList<>();

    private int mouseX;
    private int mouseY;
    private final List<String> tooltip = new ArrayList<>();
    // When non-null, collects the positions of drawn heads
    private StringBuilder debugHeads;

    // --- the territory map and players on top of it ---

    private void drawMap() {
        Ui.rect(mapX - 1, mapY - 1, mapX + mapSize + 1, mapY + mapSize + 1, 0xFF34343F);
        drawTerrain();
        ClaimData d = Net.data;
        int side = 2 * radius + 1;

        // Translucent fills with thin borders where the territory changes
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                int cx = viewCx - radius + x;
                int cz = viewCz - radius + z;
                byte kind = d.kind(cx, cz);
                // Kind 0 is free land and gets no fill; kinds outside Ui.FILL are skipped too, so
                // both FILL and EDGE must be indexable by any kind that gets past here.
                if (kind <= 0 || kind >= Ui.FILL.length) continue;
                int x0 = sx(cx);
                int y0 = sy(cz);
                int x1 = sx(cx + 1);
                int y1 = sy(cz + 1);
                ClaimData.Label label = d.label(cx, cz);
                // Some owned chunks take the label's color for their border
                int edge = Ui.EDGE[kind];
                int fill = Ui.FILL[kind];
                if ((kind == 3 || kind == 6 || (kind == 1 && d.serverMode())) && label != null) {
                    // Label colors are stored without alpha; ORing in 0xFF000000 makes the border
                    // opaque.
                    edge = 0xFF000000 | label.color;
                }
                // Own locked claim gets its own fill
                if (kind == 1 && d.locked()) fill = 0x55D9534F;
                Ui.rect(x0, y0, x1, y1, fill);
                // Border only where the kind or owner changes
                String owner = d.owner(cx, cz);
                // Each side is checked on its own, so a border line appears only on the sides that
                // touch another kind or owner. The neighbour's owner must be non-null, since
                // differs() calls equals on it.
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
            int c = (cell >= 6) ? 0x40000000 : 0x26000000;
            // Starts at 1 and stops before side: the outer edges are already covered by the frame
            // drawn at the top.
            for (int i = 1; i < side; i++) {
                int gx = sx(viewCx - radius + i);
                int gy = sy(viewCz - radius + i);
                Ui.rect(gx, mapY, gx + 1, mapY + mapSize, c);
                Ui.rect(mapX, gy, mapX + mapSize, gy + 1, c);
            }
        }

        // Order matters: selection is drawn over the claims, and players over the selection.
        drawSelection();
        drawPlayers();
    }

    // True if the neighbouring chunk has another kind or another owner
    private static boolean differs(ClaimData d, byte kind, String owner,
                                   int cx, int cz) {
        return d.kind(cx, cz) != kind || !d.owner(cx, cz).equals(owner);
    }

    // Terrain texture stretched over the whole map area
    private void drawTerrain() {
        if (terrainLocation == null) {
            return;
        }
        field_146297_k.func_110434_K().func_110577_a(terrainLocation);
        // Resets the color to white so a tint left by earlier drawing does not color the terrain.
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        Tessellator t = Tessellator.field_78398_a;
        t.func_78382_b();
        // v=1 at the bottom edge and v=0 at mapY, so the image's top row lands at the top of the
        // map.
        t.func_78374_a(mapX, mapY + mapSize, 0.0D, 0.0D, 1.0D);
        t.func_78374_a(mapX + mapSize, mapY + mapSize, 0.0D, 1.0D, 1.0D);
        t.func_78374_a(mapX + mapSize, mapY, 0.0D, 1.0D, 0.0D);
        t.func_78374_a(mapX, mapY, 0.0D, 0.0D, 0.0D);
        t.func_78381_a();
    }


    // Splits the selection into claimable, freeable and own chunks
    private void sortSelection() {
        claimable.clear();
        freeable.clear();
        mineSelected.clear();
        ClaimData d = Net.data;
        for (long c : selected) {
            int x = ux(c);
            int z = uz(c);
            byte kind = d.kind(x, z);
            if (kind == 0) {
                claimable.add(new long[]{x, z});
            } else if (kind == 1) {
                mineSelected.add(new long[]{x, z});
                if (d.canUnclaim() || d.bypass()) {
                    freeable.add(new long[]{x, z});
                }
            } else if (kind == 3 && d.staffUnclaim() && d.bypass()) {
                // Staff with bypass may free another's claim
                freeable.add(new long[]{x, z});
            }
        }
    }

    private Set<Long> dragRect() {
        Set<Long> rect = new LinkedHashSet<>();
        // Both corners are inclusive and min/max allows dragging in any direction: (3,5) to (1,4)
        // gives x 1..3 and z 4..5, which is 6 chunks.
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
        for (long c : selected) {
            int x = ux(c);
            int z = uz(c);
            int x0 = sx(x);
            int y0 = sy(z);
            int x1 = sx(x + 1);
            int y1 = sy(z + 1);
            // Culled by the top-left corner only, so a chunk that starts inside the map is drawn
            // whole.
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
            // +1 takes the far edge of the last chunk, so a single-chunk drag still covers one
            // full cell.
            int bx = sx(x1 + 1);
            int by = sy(z1 + 1);
            Ui.rect(ax, ay, bx, by, dragCtrl ? 0x2A7FE0A0 : 0x30FFFFFF);
            Ui.frame(ax - 1, ay - 1, bx + 1, by + 1, dragCtrl ? 0xFF7FE0A0 : 0xFFFFFFFF);
        }
    }

    private void drawPlayers() {
        ClaimData d = Net.data;
        Set<String> drawn = new HashSet<>();

        String me = field_146297_k.field_71439_g.func_70005_c_();
        // Names are compared in lowercase, so each player is drawn once whatever the case. Adding
        // our own name first keeps the loops below from drawing us.
        drawn.add(me.toLowerCase(Locale.ROOT));
        // Other heads are clamped to 7..11 px: a 12 px cell gives 9, a 6 px cell gives 7.
        int small = Math.max(7, Math.min(11, cell - 3));
        // Team mates known from the server, drawn without an entity
        for (ClaimData.Mate m : d.mates) {
            if (drawn.add(m.name.toLowerCase(Locale.ROOT))) {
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
        // Own head is 8..14 px: cell 20 gives 14, cell 6 gives 8.
        int size = Math.max(8, Math.min(14, cell - 2));
        float hx = fx(px);
        float hy = fy(pz);
        double yaw = Math.toRadians(field_146297_k.field_71439_g.field_70177_z);
        // Facing direction on the map from the player's yaw
        float dx = (float) -Math.sin(yaw);
        float dz = (float) Math.cos(yaw);
        // Half the head plus 5 px puts the arrow just outside the head.
        float tip = size / 2f + 5f;
        arrow(hx + dx * tip, hy + dz * tip, dx, dz);
        // Own head goes last so it sits above the arrow and every other head.
        head(me, field_146297_k.field_71439_g, px, pz, size, 0xFFFFFFFF);
    }

    private void head(String name, AbstractClientPlayer entity, double x, double z,
                      int size, int border) {
        float hx = fx(x);
        float hy = fy(z);
        // hx/hy are the head's center. The margin of one head size keeps heads that are partly
        // over the map edge visible.
        if (hx < mapX - size || hy < mapY - size || hx > mapX + mapSize + size || hy > mapY + mapSize + size) return;
        int x0 = Math.round(hx - size / 2f);
        int y0 = Math.round(hy - size / 2f);
        // & binds tighter than |, so this is the border's RGB with alpha forced opaque.
        Ui.rect(x0 - 1, y0 - 1, x0 + size + 1, y0 + size + 1, 0xFF000000 | border & 0xFFFFFF);
        Heads.draw(name, entity, x0, y0, size);
        if (debugHeads != null) {
            debugHeads.append("head ").append(name).append(' ').append(x0).append(' ')
                    .append(y0).append(' ').append(size).append('\n');
        }
        // Own head gets no tooltip
        if (Ui.in(mouseX, mouseY, x0, y0, size, size)
                && !name.equals(field_146297_k.field_71439_g.func_70005_c_())) {
            tooltip.add("\u00A7f" + name);
        }
    }

    // Direction triangle: a black outline triangle with a smaller white one on top.
    private void arrow(float x, float y, float dx, float dz) {
        // Texturing is off while the flat triangles are drawn and is switched back on at the end.
        GL11.glDisable(3553);
        GL11.glEnable(3042);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        Tessellator t = Tessellator.field_78398_a;
        float px = -dz; // perpendicular to the direction - for the triangle's wings
        float pz = dx;
        // Mode 4 is GL_TRIANGLES: six vertices make two triangles. The white one comes second and
        // is smaller (3.5 forward, 2.6 wide), so a black rim stays visible around it.
        t.func_78371_b(4);
        t.func_78370_a(0, 0, 0, 255);
        t.func_78377_a(x + dx * 5.0F, y + dz * 5.0F, 0.0D);
        t.func_78377_a(x - px * 4.0F - dx, y - pz * 4.0F - dz, 0.0D);
        t.func_78377_a(x + px * 4.0F - dx, y + pz * 4.0F - dz, 0.0D);
        t.func_78370_a(255, 255, 255, 255);
        t.func_78377_a(x + dx * 3.5F, y + dz * 3.5F, 0.0D);
        t.func_78377_a(x - px * 2.6F - dx * 0.2F, y - pz * 2.6F - dz * 0.2F, 0.0D);
        t.func_78377_a(x + px * 2.6F - dx * 0.2F, y + pz * 2.6F - dz * 0.2F, 0.0D);
        t.func_78381_a();
        GL11.glEnable(3553);
    }


    private void mapTooltip(int mx, int my) {
        int cx = chunkAtX(mx);
        int cz = chunkAtZ(my);
        ClaimData d = Net.data;
        byte kind = d.kind(cx, cz);
        ClaimData.Label label = d.label(cx, cz);
        String text = label == null ? "" : label.text;
        tooltip.add("Чанк " + cx + ", " + cz + "  \u00A77(блоки "
                + (cx << 4) + ".." + ((cx << 4) + 15) + ", "
                + (cz << 4) + ".." + ((cz << 4) + 15) + ")");
        switch (kind) {
            case 1: // PERSONAL
                tooltip.add("\u00A7a" + (
                        d.serverMode()
                                ? "Территория сервера «" + text + "» (режим сервера)"
                                : d.party()
                                ? "Приват вашей команды «" + text + "»"
                                : d.acting()
                                ? "Приват «" + text + "» (вы действуете за неё)"
                                : "Ваш приват"));
                break;
            case 3: // OTHER
                // A label whose leader differs from its text is a team; otherwise text is the
                // player's name.
                tooltip.add("\u00A7c" + (label != null && !label.leader.equals(text)
                        ? "Команда «" + text + "»"
                        + (label.tag.isEmpty() ? "" : " [" + Emojis.text(field_146289_q, label.tag) + "\u00A7c]")
                        + ", глава " + label.leader
                        : "Приват игрока " + text));
                break;
            case 2: // MEMBER
                tooltip.add("\u00A7b" + (label == null || label.key.isEmpty()
                        ? "Регион " + text + ", вы участник"
                        : "Приват «" + text + "», вы участник"));
                break;
            case 4: // OWN
                tooltip.add("\u00A7eВаш регион " + text + " \u00A77(в счёт лимита чанков)");
                break;
            case 5: // FOREIGN
                tooltip.add("\u00A77Регион " + text);
                break;
            case 6: // SERVER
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
        int n = d.tiles(cx, cz);
        if (n == -1) return;
        if (n == -2) {
            tooltip.add("\u00A78Тайлы: чанк не загружен");
            return;
        }
        String age = "";
        // -3 means the count was kept after the chunk unloaded: old[0] is the count and old[1] the
        // minutes since then. If nothing was kept, no line is shown.
        if (n == -3) {
            int[] old = d.oldTiles(cx, cz);
            if (old == null) return;
            n = old[0];
            age = " \u00A78(чанк выгружен, "
                    + (old[1] < 1 ? "меньше минуты" : old[1] + " мин") + " назад)";
        }
        int limit = d.tileLimit;
        // limit <= 0 means no limit: white, with no "/ limit" part. tileDanger and tileWarn are
        // percents compared without division: with limit 200 and warn 75, n=150 gives 15000 >=
        // 15000 and shows yellow.
        String color = limit <= 0 ? "\u00A7f"
                : n > limit ? "\u00A7c"
                : n * 100 >= limit * d.tileDanger ? "\u00A7c"
                : n * 100 >= limit * d.tileWarn ? "\u00A7e" : "\u00A7a";
        tooltip.add("\u00A77Тайлы: " + color + n
                + (limit > 0 ? " \u00A77/ " + limit : "") + age);
        if (limit > 0 && n > limit) {
            tooltip.add("\u00A7cСверх лимита: блоки с тайлами здесь не ставятся");
        } else if (limit > 0 && n == limit) {
            tooltip.add("\u00A7eЕщё один блок с тайлом - и чанк упрётся в лимит");
        }
    }

}
