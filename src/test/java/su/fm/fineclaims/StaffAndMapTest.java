/*
 * Runs one game session in which Bob claims chunk 1,0 at the start and Dev stands beside it in
 * chunk 0,0. In a fixed order, it checks the hello's effect on entered-claim titles, the staff tab
 * of the claims window, and the claim layers on JourneyMap's full map. The tests share the host
 * and build on each other: the server claim «Market» made in test 2 is what test 3 finds under
 * Dev, and the team Omega formed in test 3 makes Bob's claim the team's. Steps go through run,
 * which fails on output containing error, and through click, which finds text in the frame's
 * lines.
 */
package su.fm.fineclaims;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Game;
import standin.Host;

/** The hello, the staff tab and the JourneyMap layers, with Bob's claim in chunk 1,0 next to Dev's chunk 0,0. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StaffAndMapTest {
    /**
     * One host for all three tests, started once in start.
     */
    static Host h;

    @BeforeAll
    static void start() throws Exception {
        h = Game.start("player=Dev");
        // Bob, opped, moves to chunk 1,0 and claims it; Dev is opped only afterwards.
        run("join Bob", "op Bob", "as Bob /fca tpc world 1 0", "as Bob /claim", "op Dev", "tick 3");
    }

    @AfterAll
    static void stop() {
        h.run("quit");
    }

    static String run(String... lines) {
        String out = h.runAll(lines);
        assertFalse(out.contains("error"), out);
        return out;
    }

    static String screen() {
        return run("tick 3", "screen");
    }

    /**
     * Unlike the click of the other tests, this matches text that contains s anywhere and clicks
     * the first match at once.
     */
    static void click(String s) {
        String screen = screen();
        for (String l : screen.split("\n")) {
            String[] w = l.split(" ", 4);
            if (w.length == 4 && w[3].contains(s)) {
                run("click " + (Integer.parseInt(w[0]) + 3) + " " + (Integer.parseInt(w[1]) + 3), "tick 2", "wait 0.25");
                return;
            }
        }
        throw new AssertionError("no " + s + " in\n" + screen);
    }

    @Test
    @Order(1)
    void saysHelloAfterFortyTicks() {
        // Before the hello the server does not know the client has the mod: no entered-claim titles.
        run("tick 20", "/fca tpc world 1 0", "tick 3", "/fca tpc world 0 0");
        assertFalse(run("tick 3", "hud").contains("Свободная земля"));
        // Another twenty ticks take the count past forty, so entering chunk 1,0 now shows Bob's
        // claim title.
        run("tick 20", "/fca tpc world 1 0");
        assertTrue(run("tick 3", "hud").contains("Приват игрока Bob"));
        // Dev goes back to 0,0, where test 2 creates the server claim.
        run("/fca tpc world 0 0", "tick 3");
    }

    @Test
    @Order(2)
    void staffToolsAnswer() {
        // The fixed click picks the map cell that the owner lookup then reports as chunk 1, 0.
        run("/claims", "tick 3", "click 148 120", "tick 2");
        click("Персонал");
        click("Кто владеет");
        String s = screen();
        assertTrue(s.contains("Чанк 1, 0 (world)") && s.contains("Приват игрока Bob"), s);
        click("ТП");
        assertTrue(run("chat").contains("Чанк 1, 0"));
        // Bypass is switched on and then back off, and Fines purchases are switched off, so the
        // later steps run without bypass.
        click("Обход правил: выкл");
        s = screen();
        assertTrue(s.contains("Обход правил: ВКЛ"), s);
        click("Обход правил: ВКЛ");
        click("Покупки за Файны: ВКЛ");
        assertTrue(screen().contains("Покупки за Файны: выкл"));
        run("/fca tpc world 0 0", "tick 3");
        click("Серверный приват");
        click("Режим серверного привата");
        int[] spawn = null;
        // Finds the text ending in Спавн and clicks 10 px into it. END and five BACKs then remove
        // five characters, the length of Спавн, before Market is typed.
        for (String l : screen().split("\n")) if (l.endsWith(" Спавн")) spawn = new int[]{Integer.parseInt(l.split(" ")[0]), Integer.parseInt(l.split(" ")[1])};
        run("click " + (spawn[0] + 10) + " " + (spawn[1] + 2), "press END", "press BACK", "press BACK", "press BACK", "press BACK",
                "press BACK", "type Market", "tick 2");
        click("OK");
        // The 5x5 area gives the 25 chunks the next button names.
        click("Посчитать (5x5)");
        click("Занять 25 чанков");
        assertTrue(screen().contains("Занято за сервер"));
        run("click 265 31", "tick 3");
        s = screen();
        // The 25 server chunks are not counted in Dev's own 0 / 16.
        assertTrue(s.contains("За сервер: «Market»") && s.contains("Чанки: 0 / 16"), s);
        // Two Esc presses close the window, as the next test starts from the world.
        run("press ESCAPE", "tick", "press ESCAPE", "tick");
    }

    @Test
    @Order(3)
    void drawsClaimsAndMatesOnTheFullMap() throws Exception {
        // The 25 ticks give the new team membership time to reach the client before the map is
        // drawn.
        run("/team create Omega", "tick 2", "/team invite Bob", "tick 2", "as Bob /team accept Omega", "tick 25");
        // Dev stands in the server's chunk 0,0, Bob (with his claim, now the team's) in chunk 1,0.
        run("key J", "tick 3", "click 205 127", "tick 5");
        String s = screen();
        // The fixed point over Dev's chunk shows the server territory made in test 2.
        assertTrue(s.startsWith("screen: journeymap.client.ui.fullscreen.Fullscreen") && s.contains("Территория сервера «Market»"), s);
        run("click 229 125", "tick 3");
        s = screen();
        // The point over chunk 1,0 shows Bob's marker in white, his claim now Omega's, and his
        // health.
        assertTrue(s.contains("ffffff Bob\n") && s.contains("Приват вашей команды «Omega»") && s.contains("Здоровье: 20 / 20"), s);
        // Clicking Приваты turns the claim layer off, so hovering Dev's chunk again shows no
        // territory.
        click("Приваты");
        run("click 205 127", "tick 3");
        assertFalse(screen().contains("Территория сервера"));
        // The path is relative to the working directory, where the client keeps its config.
        String cfg = new String(Files.readAllBytes(new File("config/finehub/fineclaims/fineclaims.cfg").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(cfg.contains("B:layer=false"), cfg);
    }
}
