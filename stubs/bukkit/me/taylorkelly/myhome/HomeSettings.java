// Stand-in for MyHome's HomeSettings: its switches, from plugins/MyHome/MyHome.settings (key=value) when the
// file is there, read at enable.
package me.taylorkelly.myhome;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class HomeSettings {
    public static boolean compassPointer = true;
    public static boolean allowSetHome = false;
    /** 0: beds do nothing, 1: a bed also sets the home, 2: only a bed sets it. */
    public static int bedsCanSethome = 0;
    public static int warmUp = 0;
    public static int coolDown = 0;
    public static boolean timerByPerms = false;
    public static boolean eConomyEnabled = false;
    public static int homeCost = 0;
    public static int setHomeCost = 0;

    private HomeSettings() {
    }

    static void load(File folder) {
        File file = new File(folder, "MyHome.settings");
        if (!file.isFile()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("MyHome: " + file + " not read", e);
        }
        compassPointer = Boolean.parseBoolean(p.getProperty("compassPointer", String.valueOf(compassPointer)));
        allowSetHome = Boolean.parseBoolean(p.getProperty("allowSetHome", String.valueOf(allowSetHome)));
        bedsCanSethome = Integer.parseInt(p.getProperty("bedsCanSethome", String.valueOf(bedsCanSethome)));
        warmUp = Integer.parseInt(p.getProperty("warmUp", String.valueOf(warmUp)));
        coolDown = Integer.parseInt(p.getProperty("coolDown", String.valueOf(coolDown)));
        timerByPerms = Boolean.parseBoolean(p.getProperty("timerByPerms", String.valueOf(timerByPerms)));
        eConomyEnabled = Boolean.parseBoolean(p.getProperty("eConomyEnabled", String.valueOf(eConomyEnabled)));
        homeCost = Integer.parseInt(p.getProperty("homeCost", String.valueOf(homeCost)));
        setHomeCost = Integer.parseInt(p.getProperty("setHomeCost", String.valueOf(setHomeCost)));
    }
}
