package su.fm.fineclaims.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.MathHelper;

import su.fm.finelib.client.ScrollBars;

public class GuiClaims extends GuiScreen {

    private int tab;
    private int drawer = 0;
    private float anim;

    private int viewCx, viewCz, cell;
    private int mapX, mapY, mapSize, panelX, panelY, panelH, drawerX;
    private boolean inline;

    /**
     * Because it is static, the radius is kept between instances of this screen.
     */
    private static int radius = 12;

    /**
     * The LinkedHashSet keeps selection order and ignores duplicate entries.
     */
    private final Set<Long> selected = new LinkedHashSet<>();
    private final List<long[]> claimable = new ArrayList<>();
    private final List<long[]> freeable = new ArrayList<>();

    // Named screen rectangle with the action it triggers.
    private static final class Zone {
        final String name;
        final int x, y, w, h;
        final Runnable action;
        Zone(String name, int x, int y, int w, int h, Runnable action) {
            this.name = name; this.x = x; this.y = y; this.w = w; this.h = h; this.action = action;
        }
    }
    private final List<Zone> zones = new ArrayList<>();

    private GuiTextField nameField, fakeField, renameField, tagField, penField, radiusField;

    private final ScrollBars bars = new ScrollBars(scroll);

    private String expanded;
    private int donateCount;

    private String askTitle, askText;
    private Runnable askAction;

    private final List<Object[]> emojiRows = new ArrayList<>();

    /**
     * The property is read once, when the class loads. Setting it later has no effect.
     */
    private static final String DEBUG = System.getProperty("fineclaims.debug");
    private StringBuilder debugHeads;
    private long debugAt;

    /** Writes a dump of the screen state to the file named by the fineclaims.debug property, at most every 250 ms. */
    private void debug() {

        // The time is read before the property check, although it is only used when the property
        // is set.
        long now = System.currentTimeMillis();
        if (DEBUG == null) return;
        // debugCommands runs on every call while the property is set, before the 250 ms throttle.
        debugCommands();
        // Inside the interval, the collected heads are dropped so that each dump carries only one
        // call's worth.
        if (now - debugAt < 250) {
            debugHeads = null;
            return;
        }
        // Once 250 ms have passed, the first call only creates debugHeads and returns. The dump is
        // written on the next call and includes whatever debugHeads holds by then.
        if (debugHeads == null) {
            debugHeads = new StringBuilder();
            return;
        }

        // The clock restarts only when a dump is actually built, so the interval counts from the
        // last write, even when that write fails.
        debugAt = now;
        ClaimData d = Net.data;
        TeamData t = Net.team;
        int[] count = new int[6];
        for (byte k : d.kinds) {
            // Only the low four bits of a kind are counted. Values from 6 to 15 fall outside the
            // six counters and are skipped.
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
        sb.append("panel ").append(panelX).append(' ').append(panelY).append(' ').append(150).append(' ').append(panelH)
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
        // The floor of the player position is shifted right by 4 to give the chunk coordinate. The
        // arithmetic shift keeps negatives rounding down: 33.7 becomes 33 and then 2, and -17.2
        // becomes -18 and then -2.
        int pcx = MathHelper.func_76128_c(field_146297_k.field_71439_g.field_70165_t) >> 4;
        int pcz = MathHelper.func_76128_c(field_146297_k.field_71439_g.field_70161_v) >> 4;
        sb.append("tiles limit=").append(d.tileLimit).append(" here=").append(d.tiles(pcx, pcz))
                .append(" shown=").append(d.tiles != null).append('\n');
        sb.append("fields name=").append(nameField.func_146179_b()).append("|rename=")
                .append(renameField.func_146179_b()).append("|tag=").append(tagField.func_146179_b())
                .append("|pen=").append(penField.func_146179_b()).append("|radius=").append(radiusField.func_146179_b())
                .append("|fake=").append(fakeField.func_146179_b()).append('\n');
        sb.append("flags scope=").append(Net.flags.scope).append(" n=").append(Net.flags.entries.size()).append(" set=");
        // Only entries with a non-null value are listed, so unset flags do not appear.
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

        // debugHeads cannot be null here, because the null case returned above. It is cleared
        // afterwards so the next interval starts empty.
        sb.append(debugHeads);
        debugHeads = null;
        bars.debug(sb);
        // The drawer zone is left out. Centres use integer division, so a zone at x 10 with width
        // 5 reports 12.
        for (Zone z : zones)
            if (!z.name.equals("drawer"))
                sb.append("zone ").append(z.name).append(' ').append(z.x + z.w / 2).append(' ').append(z.y + z.h / 2).append('\n');
        try {
            // Files.write with no options creates or truncates the file, so it only ever holds the
            // latest dump. Write errors are ignored and the next try comes one interval later.
            Files.write(new File(DEBUG).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }
}
