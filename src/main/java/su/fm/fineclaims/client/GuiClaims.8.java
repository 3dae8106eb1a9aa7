package su.fm.fineclaims.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

/**
 * Screen for the claim and team tabs. Each frame's draw code appends to tooltip, and the clickable
 * chips and fields are keyed by string ids such as "invite:" plus a name.
 */
public class GuiClaims extends GuiScreen {

    private final List<long[]> mineSelected = new ArrayList<long[]>();

    private final List<String> tooltip = new ArrayList<String>();

    private GuiTextField filterField;
    private GuiTextField fakeField;

    private boolean fakesChunks;
    /**
     * Time in ms of the last per-chunk request or change. A reply counts only if its receivedAt is
     * not older than this.
     */
    private long fakesAsked;

    /**
     * If the team is solo, only a wrapped hint is drawn. Otherwise this draws the free-slot count,
     * the name filter, and a scrollable list of online players.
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
        // Pending invites take slots just like members. With sizeLimit 5, 2 members and 1 invite
        // this shows 2 free.
        field_146289_q.func_78276_b("\u041c\u0435\u0441\u0442: " + (t.sizeLimit - t.members.size() - t.invited.size())
                + " \u0438\u0437 " + t.sizeLimit, x + 6, ty, 0xFF8A8A96);
        ty += 11;
        textField("filter", filterField, x + 7, ty);
        // The placeholder is drawn only while the field is empty and unfocused, so it never
        // overlaps typed text.
        if (filterField.func_146179_b().isEmpty() && !filterField.func_146206_l()) {
            field_146289_q.func_78276_b("\u00a78\u043f\u043e\u0438\u0441\u043a...", x + 10, ty + 2, 0xFF60606A);
        }
        ty += 16;
        // Locale.ROOT keeps the case-insensitive match from depending on the client's default
        // locale. An empty filter keeps everyone, and any other filter is a substring match.
        final String filter = filterField.func_146179_b().trim().toLowerCase(Locale.ROOT);
        List<TeamData.Online> list = new ArrayList<TeamData.Online>();
        for (TeamData.Online o : t.online) {
            if (!filter.isEmpty() && !o.name.toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            list.add(o);
        }
        if (list.isEmpty()) {
            // onlineAt 0 means no online list has arrived yet, so a pending marker is shown
            // instead of the no-match text.
            String none = t.onlineAt == 0
                    ? "..."
                    : "\u041d\u0438\u043a\u043e\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e.";
            field_146289_q.func_78276_b(none, x + 6, ty, 0xFF8A8A96);
            return;
        }
        // Computed once before the list, so every row in this frame gets the same answer.
        boolean full = t.members.size() + t.invited.size() >= t.sizeLimit;
        scrolled(2, x + 2, ty, w - 4, bottom - ty, startY -> {
            int yy = startY;
            for (TeamData.Online online : list) {
                boolean hov = hover(x + 2, yy, w - 4, 13);
                if (hov) {
                    Ui.rect(x + 2, yy, x + w - 2, yy + 13, 0x20FFFFFF);
                }
                Heads.draw(online.name, x + 5, yy + 2, 9.0F);
                field_146289_q.func_78276_b(Ui.trim(field_146289_q, online.name, 70), x + 17, yy + 3, 0xFFD8D8DE);
                String n = online.name;
                // Pending invites are checked first, so an invited player always gets the cancel
                // button, even if they are no longer invitable.
                if (t.invited.contains(online.name)) {
                    field_146289_q.func_78276_b("\u00a77\u0436\u0434\u0451\u0442", x + w - 52, yy + 3, 0xFF8A8A96);
                    chipIcon("uninvite:" + n, x + w - 22, yy + 1, 14, Ui.CROSS, 0xFFFF8A7A, () -> Net.teamAction(14, n));
                } else if (!online.invitable) {
                    field_146289_q.func_78276_b(Ui.trim(field_146289_q,
                            "\u00a78" + (online.team.isEmpty() ? "" : "\u00ab" + online.team + "\u00bb"), 60), x + w - 64, yy + 3, 0xFF60606A);
                } else if (!full && t.may(1)) {
                    chip("invite:" + n, x + w - 56, yy + 1, 50, "\u041f\u043e\u0437\u0432\u0430\u0442\u044c", 0xFF7FE0A0,
                            () -> Net.teamAction(2, n));
                }
                yy += 13;
            }
            // scrolled expects the callback to return the content height it drew.
            return yy - startY;
        });
    }

    // Marks the per-chunk list as stale and, in chunk mode, requests it for the current selection.
    private void askChunkFakes() {
        fakesAsked = System.currentTimeMillis();
        Net.team.chunkFakes.receivedAt = 0;
        if (fakesChunks) {
            Net.chunkFakes(0, "", new ArrayList<long[]>(mineSelected));
        }
    }

    private void drawFakes(int x, int top, int w, int bottom) {
        TeamData t = Net.team;
        int ty = top;
        // In server mode the edit controls show regardless of t.may(32).
        boolean may = t.may(32) || Net.data.serverMode();
        if (t.v3) {
            // Two equal segments with a 2 px gap. For w = 200, half is 93, so they span x+6..x+99
            // and x+101..x+194.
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
                // With no selection, chunk mode is switched off on every frame, so the chunk view
                // never shows without a selection.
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
        // Chunk mode replaces the whole team-wide list below the note.
        if (fakesChunks) {
            drawChunkFakes(x, ty, w, bottom, may);
            return;
        }
        final int listTop = ty;
        scrolled(3, x + 2, listTop, w - 4, bottom - listTop, startY -> {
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
                            () -> Net.teamAction(12, fk));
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
                    // Blank input is ignored. The trimmed name is sent, and the field is cleared
                    // only after sending.
                    if (!fakeField.func_146179_b().trim().isEmpty()) {
                        Net.teamAction(11, fakeField.func_146179_b().trim());
                        fakeField.func_146180_a("");
                    }
                });
                yy += 18;
            }
            // Passing t.fakes marks names that are already added in green and hides their "+"
            // button.
            yy = knownFakes(t, x, yy, w, may, t.fakes, name -> Net.teamAction(11, name));
            return yy - startY;
        });
    }

    // Shows fakes allowed only in the selected chunks; re-requests the list if no answer came within 3 s.
    private void drawChunkFakes(int x, int top, int w, int bottom, boolean may) {
        TeamData t = Net.team;
        TeamData.ChunkFakes f = t.chunkFakes;
        // An answer older than the last request is treated as not yet received. Because
        // askChunkFakes resets fakesAsked, retries happen at most once every 3 s while no answer
        // comes.
        if (f.receivedAt < fakesAsked) {
            field_146289_q.func_78276_b("...", x + 6, top, 0xFF8A8A96);
            if (System.currentTimeMillis() - fakesAsked > 3000) {
                askChunkFakes();
            }
            return;
        }
        // The selection is copied once per frame, so every button acts on the chunks shown on
        // screen, even if the selection changes later.
        final List<long[]> target = new ArrayList<long[]>(mineSelected);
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
                // counts is read by the same index as names, so both lists must stay the same
                // length and order.
                int c = f.counts.get(i);
                field_146289_q.func_78276_b(Ui.trim(field_146289_q, fk, w - 70), x + 8, yy + 1, 0xFFFFFFFF);
                field_146289_q.func_78276_b("\u00a77" + c + " \u0438\u0437 " + f.chunks, x + w - 58, yy + 1, 0xFF8A8A96);
                if (may) {
                    chipIcon("cfake-del:" + fk, x + w - 22, yy, 14, Ui.CROSS, 0xFFFF8A7A, () -> {
                        Net.chunkFakes(2, fk, target);
                        // Bumping fakesAsked makes the list show as pending until an answer newer
                        // than this change arrives. If none comes within 3 s, drawChunkFakes
                        // requests it again.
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
     * Draws the known fakes under a header and returns the y below the last row. The "+" button
     * calls add and is offered only when may is set and the name is not already in added.
     */
    private int knownFakes(TeamData t, int x, int yy, int w, boolean may, List<String> added, final Consumer<String> add) {
        field_146289_q.func_78276_b("\u0418\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0435:", x + 4, yy, 0xFFD8D8DE);
        yy += 11;
        for (TeamData.Fake k : t.known) {
            boolean in = added.contains(k.name);
            // The hover box starts 1 px above the text so that the 11 px rows tile without gaps.
            boolean hov = hover(x + 2, yy - 1, w - 6, 11);
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, (in ? "\u00a7a" : "\u00a7f") + k.name, w - 30), x + 8, yy, 0xFFD8D8DE);
            if (hov) {
                tooltip.add("\u00a7f" + k.name);
                // The description is wrapped at 200 px so long texts stay narrow in the tooltip.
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
}
