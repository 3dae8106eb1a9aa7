// Stand-in for MyWarp's WarpSettings: its config.yml (plugins/MyWarp), read once at enable; every switch off
// when the file or a key is missing.
package me.taylorkelly.mywarp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class WarpSettings {
    public Locale localizationDefLocale = Locale.US;
    public boolean limitsEnabled, timersEnabled, timersAbortOnMove, economyEnabled;
    public int limitsTotal, limitsPublic, limitsPrivate;
    public double timersWarmup, timersCooldown;
    /** economy.fees: the price of each Fee by its name. */
    public Map<?, ?> fees;

    WarpSettings(File folder) {
        Map<?, ?> yml = null;
        File file = new File(folder, "config.yml");
        if (file.isFile()) try (InputStream in = new FileInputStream(file)) {
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("MyWarp: " + file + " not read", e);
        }
        Object loc = get(yml, "localization.defaultLocale");
        if (loc != null) localizationDefLocale = new Locale(loc.toString().split("_")[0], loc.toString().contains("_") ? loc.toString().split("_")[1] : "");
        limitsEnabled = Boolean.TRUE.equals(get(yml, "limits.enabled"));
        limitsTotal = num(get(yml, "limits.default.totalLimit"), 10).intValue();
        limitsPublic = num(get(yml, "limits.default.publicLimit"), 5).intValue();
        limitsPrivate = num(get(yml, "limits.default.privateLimit"), 5).intValue();
        timersEnabled = Boolean.TRUE.equals(get(yml, "timers.enabled"));
        timersAbortOnMove = Boolean.TRUE.equals(get(yml, "timers.abortOnMove"));
        timersWarmup = num(get(yml, "timers.default.warmup"), 0).doubleValue();
        timersCooldown = num(get(yml, "timers.default.cooldown"), 0).doubleValue();
        economyEnabled = Boolean.TRUE.equals(get(yml, "economy.enabled"));
        Object f = get(yml, "economy.fees");
        fees = f instanceof Map ? (Map<?, ?>) f : java.util.Collections.emptyMap();
    }

    private static Object get(Map<?, ?> yml, String path) {
        Object at = yml;
        for (String part : path.split("\\.")) at = at instanceof Map ? ((Map<?, ?>) at).get(part) : null;
        return at;
    }

    private static Number num(Object v, Number otherwise) {
        return v instanceof Number ? (Number) v : otherwise;
    }
}
