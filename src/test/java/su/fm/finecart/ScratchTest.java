package su.fm.finecart;

import java.io.File;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;

class ScratchTest {
    @Test
    void scratch() throws Exception {
        File dir = Game.folder();
        Cart.table();
        Cart.config("", "");
        Cart.row("item", "DIAMOND", "Dev", 50, null);
        Cart.row("money", "", "Dev", 1500, null);
        Cart.row("permgroup", "vip", "Dev", 1, null);
        Cart.row("perm", "some.node", "Dev", 1, null);
        Cart.row("rgown", "spawn", "Dev", 1, null);
        Cart.row("item", "DIAMOND", "Dev", 20, null);
        Game.write("options.txt", "key_key.finecart.open:37\n");
        Host h = Game.start(dir, "player=Dev");
        for (String l : new String[]{"op Dev", "console region define spawn", "tick 60", "wait 0.5", "/cart", "tick 5", "chat", "key key.finecart.open", "tick 5", "wait 0.3", "screen",
                "press ESCAPE", "tick 2", "/cart gui", "tick 5", "wait 0.3", "screen", "quit"})
            System.out.println("> " + l + "\n" + h.run(l));
    }
}
