/*
 * Checks the kits join notice when notifications are off, so that it goes to chat. A two-second
 * kit "quick" and a one-second notice delay are written, the game starts with finenotifications
 * off, and both Dev and Bob are given the kit's permission. After 2.2 s each must have the line,
 * its click action must run /kitmenu, and Bob's leave and rejoin must not bring it again.
 */
package su.fm.finekits;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import net.minecraft.client.Minecraft;
import net.minecraft.util.IChatComponent;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;

/** The join notice without FineNotifications: a chat line that opens the menu, once within repeatMinutes. */
class KitsChatNoticeTest {
    @Test
    void noticeInChatOncePerRepeatWindow() throws Exception {
        File dir = Game.folder();
        KitsTest.kit(dir, "quick", 2, "minecraft:apple");
        Game.write("config/finehub/finekits/finekits.cfg", "notice {\n I:delaySeconds=1\n}\n");
        Host host = Game.start(dir, "player=Dev", "mods.off=finenotifications");
        host.runAll("console pex user Dev add kits.kit.quick", "join Bob", "console pex user Bob add kits.kit.quick", "wait 2.2");
        // The replaceAll drops each § and the character after it, so that only plain text is
        // compared.
        assertTrue(host.run("chat").replaceAll("\u00a7.", "").contains("Бонусы: Можно забрать наборы: Quick. Меню наборов: клавиша K или /kitmenu"));
        // Finds the first received chat component whose text has "Бонусы".
        IChatComponent line = Minecraft.func_71410_x().field_71456_v.received.stream()
                .filter(c -> c.func_150260_c().contains("Бонусы")).findFirst().get();
        // The value reached through the line's style must be "/kitmenu", the command the chat line
        // runs when clicked.
        assertEquals("/kitmenu", line.func_150256_b().func_150235_h().func_150668_b());
        assertTrue(host.run("chat Bob").contains("Бонусы"));
        // The rejoin falls inside repeatMinutes, so Bob gets nothing new.
        host.runAll("leave Bob", "join Bob", "wait 2.2");
        assertFalse(host.run("chat Bob").contains("Бонусы"), "not again within repeatMinutes");
        host.run("quit");
    }
}
