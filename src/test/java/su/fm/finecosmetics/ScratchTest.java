package su.fm.finecosmetics;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import standin.Game;

class ScratchTest {
    static String f(File x) throws Exception { return new String(Files.readAllBytes(x.toPath())); }

    @Test
    void look() throws Exception {
        File hub = new File(new File(".").getAbsoluteFile().getParentFile(), "hub.txt");
        File adm = new File(new File(".").getAbsoluteFile().getParentFile(), "adm.txt");
        System.setProperty("finehub.debug", hub.getPath());
        System.setProperty("finehub.admindebug", adm.getPath());
        Cos.start("", () -> {
            try {
                Cos.model("Hat", "cap", "Cap", "A red cap", "", 100);
                Cos.model("Back", "wings", "Wings", "Big wings", "", 250);
                Game.write("plugins/PermissionsEx/permissions.yml", "users:\n  Dev:\n    permissions:\n    - finehub.admin\n");
            } catch (Exception e) { throw new RuntimeException(e); }
        }, "player=Dev");
        Cos.run("op Dev", "tick 5", "key key.finehub.open", "wait 0.5");
        Cos.run("click 11 63", "tick 3", "wait 0.5");
        Cos.run("click 92 142", "tick 3", "wait 0.5");
        String a = f(adm);
        for (String l : a.split("\n")) if (l.startsWith("zone hub-cosmetics-admin")) { String[] w = l.split(" "); Cos.run("click " + w[2] + " " + w[3], "tick 3", "wait 0.5"); }
        System.out.println(Cos.screen());
        System.out.println(Cos.dump());
    }
}
