package su.fm.fineclaims.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

import org.lwjgl.opengl.GL11;

/**
 * The team panel on the screen, placed by the HUD settings: one row per teammate with his head, his
 * nickname, a health bar and how far he is from the player. Mates from another dimension have no
 * distance and show the dimension instead.
 */
public final class PartyHud {
    /** The panel's width before scaling. */
    static final int W = 118;
    /**
     * A row holds the head frame, y to y+17, and the bar, y+13 to y+16. The rest is the gap to the
     * next row.
     */
    static final int ROW = 21;
    static final int PAD = 3;

    /** The head's edge. */
    static final int HEAD = 13;

    /** One row: either a real teammate or a placeholder filling a slot in the preview. */
    static final class Row {
        String name;
        /** Right-hand caption: the distance or the dimension. */
        String right;
        float health;
        float max;
        boolean far;
        boolean speaking;
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        // Drawn once, after the whole overlay, and only while the HUD is switched on.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL || !ClientConfig.hud) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71474_y.field_74330_P || mc.field_71462_r instanceof GuiPartyHud || mc.field_71462_r instanceof GuiClaims) return;
        List<Row> rows = rows();
        if (rows.isEmpty()) return;
        draw(rows, event.resolution.func_78326_a(), event.resolution.func_78328_b(), 1.0f);
    }

    /** Writes the state the HUD is drawn from to {@code file + ".party"}, for debugging. */
    static void debug(String file) {
        StringBuilder sb = new StringBuilder();
        Minecraft mc = Minecraft.func_71410_x();
        ScaledResolution res = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        List<Row> rows = rows();
        // top() is given at least one row, so an empty panel still reports a position.
        sb.append("hud ").append(ClientConfig.hud).append(' ').append(Math.round(left(res.func_78326_a())))
                .append(' ').append(Math.round(top(res.func_78328_b(), Math.max(1, rows.size()))))
                .append(' ').append(ClientConfig.hudScale).append(' ').append(res.func_78325_e())
                .append(" worldHeads ").append(WorldHeads.drawn).append('\n');
        sb.append("last ").append(WorldHeads.last).append('\n');
        sb.append("voice in=").append(Voice.inTeamGroup()).append(" pvTaken=").append(PvGroupHud.taken())
                .append(" pvHidden=").append(PvGroupHud.hidden).append('\n');
        if (mc.field_71441_e != null) for (Object o : mc.field_71441_e.field_73010_i) {
            EntityPlayer p = (EntityPlayer) o;
            sb.append("player ").append(p.func_70005_c_()).append(' ').append(Math.round(p.field_70165_t))
                    .append(' ').append(Math.round(p.field_70163_u)).append(' ').append(Math.round(p.field_70161_v))
                    .append(p.field_70128_L ? " dead" : "").append(' ').append(p.func_145782_y()).append('\n');
        }
        for (Row r : rows) sb.append("row ").append(r.name).append(' ').append(r.health).append(' ')
                .append(r.max).append(' ').append(r.right).append(r.speaking ? " speaking" : "").append('\n');
        for (PartyData.Mate m : PartyData.mates()) {
            sb.append("mate ").append(m.name).append(' ').append(m.dim).append(' ')
                    .append(Math.round(m.x())).append(' ').append(Math.round(m.y())).append(' ')
                    .append(Math.round(m.z())).append(m.entity() != null ? " near" : " far").append('\n');
        }
        // Debug output only: a failed write is ignored.
        try { Files.write(new File(file + ".party").toPath(),
                sb.toString().getBytes(StandardCharsets.UTF_8)); } catch (IOException e) {}
    }

    /** The rows to draw: the party snapshot from the server. Empty draws nothing. */
    static List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayer me = mc.field_71439_g;
        List<PartyData.Mate> mates = PartyData.mates();
        // Voice.speaking() is only asked when there are mates to show.
        Set<UUID> speaking = mates.isEmpty() ? Collections.emptySet() : Voice.speaking();
        for (PartyData.Mate m : mates) {
            Row r = new Row();
            r.name = m.name;
            // Speaking is matched by id, or by name through testSpeaks.
            r.speaking = speaking.contains(m.id) || Voice.testSpeaks(m.name);
            r.health = m.health;
            r.max = m.maxHealth;
            // With no local player, every mate shows his dimension instead of a distance.
            if (me == null || !m.sameWorld()) {
                /** Another dimension: no distance to give, only the place. */
                r.right = PartyData.dimName(m.dim);
                r.far = true;
            } else {
                // The distance is three-dimensional, height included, unlike the horizontal
                // 16-block test in Mate.entity().
                double dx = m.x() - me.field_70165_t, dy = m.y() - (me.field_70163_u - me.field_70129_M), dz = m.z() - me.field_70161_v;
                r.right = distance(Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
            rows.add(r);
        }
        return rows;
    }

    /** A sample panel for the settings screen. */
    static List<Row> preview() {
        List<Row> rows = new ArrayList<>();
        String[] names = {"Тиммейт", "Напарник", "Друг"};
        float[] hp = {20, 11, 4};
        String[] right = {"24 м", "1,3 км", "Незер"};
        for (int i = 0; i < names.length; i++) {
            Row r = new Row();
            r.name = names[i];
            r.health = hp[i];
            r.max = 20;
            r.right = right[i];
            // The third sample plays a mate in another dimension, and the second one speaks.
            r.far = i == 2;
            r.speaking = i == 1;
            rows.add(r);
        }
        return rows;
    }

    /** A distance in words: meters close, kilometres far, a comma the way Russian speakers write it. */
    public static String distance(double d) {
        // Below 1000 the value is rounded to whole metres, so 999.6 gives "1000 м". From 1000 up
        // it has one decimal: 1340 gives "1,3 км". Locale.ROOT makes the separator a dot, which
        // replace then swaps.
        if (d < 1000) return Math.round(d) + " м";
        return String.format(Locale.ROOT, "%.1f км", d / 1000.0).replace('.', ',');
    }

    /**
     * left() and top() place the scaled panel within the free space: 0 is flush left or top, 1
     * flush right or bottom. A screen 480 wide at scale 1 leaves 362, so hudX 0.5 gives 181. A
     * panel larger than the screen gives 0.
     */
    static float scaledW() { return W * ClientConfig.hudScale; }
    /**
     * Three rows: 3 × 21 + 6 − 1 = 68, before scaling.
     */
    static float scaledH(int rows) { return (rows * ROW + PAD * 2 - 1) * ClientConfig.hudScale; }

    /** Left edge in screen pixels from the left of the screen. */
    static float left(int sw) { return Math.round(ClientConfig.hudX * Math.max(0, sw - scaledW())); }
    /** Top edge in screen pixels from the top of the screen. */
    static float top(int sh, int rows) { return Math.round(ClientConfig.hudY * Math.max(0, sh - scaledH(rows))); }

    static void draw(List<Row> rows, int sw, int sh, float alpha) {
        Minecraft mc = Minecraft.func_71410_x();
        FontRenderer font = mc.field_71466_p;
        float s = ClientConfig.hudScale;
        GL11.glPushMatrix();
        // Translate comes before scale, so the offset is in screen pixels and everything after is
        // in unscaled panel units.
        GL11.glTranslatef(left(sw), top(sh, rows.size()), 0f);
        GL11.glScalef(s, s, 1f);
        int h = rows.size() * ROW + PAD * 2 - 1;
        int team = Net.team.color & 0xFFFFFF;
        // Alpha is kept at 4 or more. The font renderer draws a colour whose top six bits are zero
        // as fully opaque.
        int a = Math.max(4, (int) (alpha * 255)) << 24;
        GL11.glEnable(GL11.GL_BLEND);
        Gui.func_73734_a(0, 0, W, h, ((int) (alpha * 0xA8) << 24) | 0x0E0E12);
        // A left stripe in the team colour. A colour of 0 falls back to blue.
        Gui.func_73734_a(0, 0, 1, h, a | (team == 0 ? 0x5AA8FF : team));
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int y = PAD + i * ROW;
            int hx = 5;
            /** Speaking: a white frame around the head. */
            if (r.speaking) Gui.func_73734_a(hx - 2, y, hx + HEAD + 2, y + HEAD + 4, a | 0xFFFFFF);
            Gui.func_73734_a(hx - 1, y + 1, hx + HEAD + 1, y + HEAD + 3, a | (team == 0 ? 0x34343F : team));
            Heads.draw(r.name, hx, y + 2, HEAD);

            int tx = hx + HEAD + 5;
            boolean dead = r.health <= 0;
            // At zero health or less, "погиб" replaces the distance, in red.
            String right = dead ? "погиб" : r.right;
            int rw = font.func_78256_a(right);
            // The name gets the width left after the caption, with 6 pixels between them.
            String name = Ui.trim(font, r.name, W - tx - rw - 6);
            font.func_78261_a(name, tx, y + 1, a | (dead ? 0xFF8A7A : 0xFFFFFF));
            font.func_78261_a(right, W - PAD - rw, y + 1, a | (dead ? 0xFF8A7A : r.far ? 0x8A8AA6 : 0xB8B8C4));

            /** The health bar, with the health rounded up beside it. */
            float f = r.max <= 0 ? 0f : Math.max(0f, Math.min(1f, r.health / r.max));
            int c = healthColor(f);
            // Rounded up, so 0.4 health reads 1 rather than 0.
            String hp = String.valueOf((int) Math.ceil(r.health));
            int hw = font.func_78256_a(hp);
            int bx0 = tx, bx1 = W - PAD - hw - 4, by = y + HEAD;
            Gui.func_73734_a(bx0, by, bx1, by + 3, ((int) (alpha * 0xC0) << 24) | 0x2A2A33);
            // A 60-pixel bar at 0.55 fills 33 pixels.
            Gui.func_73734_a(bx0, by, bx0 + Math.round((bx1 - bx0) * f), by + 3, a | c);
            font.func_78261_a(hp, W - PAD - hw, y + 10, a | c);
        }
        // The colour is reset so drawing after the panel is not tinted.
        GL11.glColor4f(1, 1, 1, 1);
        GL11.glPopMatrix();
    }

    /** Red to green, through yellow: the way a health bar is read at a glance. */
    static int healthColor(float f) {
        // 1 gives green, 0.5 yellow, 0 red. At 0.75 the colour is halfway between yellow and
        // green.
        if (f > 0.5f) return mix(0xE0D84C, 0x5FD982, (f - 0.5f) * 2);
        return mix(0xE8453C, 0xE0D84C, f * 2);
    }

    private static int mix(int a, int b, float t) {
        // Linear per channel, truncated toward zero. The result has no alpha bits, and the caller
        // ORs its alpha in.
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
