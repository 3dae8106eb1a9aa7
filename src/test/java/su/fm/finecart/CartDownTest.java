/*
 * Runs the basket with a database url that points at a free port, so no connection succeeds. Both
 * the chat list and the window must report that the basket is unreachable, and status must show no
 * connection and zero players. The test then rewrites the config with the basket switched off and
 * reloads it. After that, the API reports not ready and every entry point shows the "switched off"
 * text.
 */
package su.fm.finecart;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;
import standin.MariaDb;
import su.fm.finecart.api.FineCartServer;

/** The basket with its database out of reach, then switched off in the config. */
class CartDownTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        // The port is free, so nothing listens on it, and every database request fails.
        Game.write("config/finehub/finecart/finecart.cfg", "database {\n    S:url=jdbc:mariadb://127.0.0.1:" + MariaDb.freePort()
                + "/site\n    S:user=cart\n}\n");
        host = Game.start(dir, "player=Dev");
        host.runAll("op Dev", "tick 60");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    @Test
    void unreachableThenOff() throws Exception {
        host.run("/cart");
        Cart.until(host, "chat", "§4Корзина сейчас недоступна (нет связи с базой). Попробуйте позже.");
        host.run("/cart gui");
        Cart.until(host, "screen", "Корзина сейчас недоступна");
        String status = host.run("console cart status");
        // With no connection no player list is ever read, so the count stays at 0.
        assertTrue(status.contains("§cнет связи") && status.contains("игроков в таблице: 0"), status);
        // Overwrites the whole file, so only enabled=false is set and everything else takes its
        // default.
        Game.write("config/finehub/finecart/finecart.cfg", "general {\n    B:enabled=false\n}\n");
        assertTrue(host.run("console cart reload").contains("§4Корзина на этом сервере выключена."));
        assertFalse(FineCartServer.ready());
        host.run("/cart");
        Cart.until(host, "chat", "§4Корзина на этом сервере выключена.");
        // ESCAPE closes whatever screen is open first, so the window opens fresh and shows the new
        // message.
        host.runAll("press ESCAPE", "/cart gui");
        Cart.until(host, "screen", "Корзина на этом сервере выключена.");
    }
}
