// Stand-in for Essentials' Settings: the keys of its config.yml (plugins/Essentials) that are asked for, read
// once at enable; a missing file or key gives the default.
package com.earth2me.essentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class Settings {
    private final Map<?, ?> config;

    Settings(File folder) {
        Map<?, ?> yml = null;
        File file = new File(folder, "config.yml");
        if (file.isFile()) try (InputStream in = new FileInputStream(file)) {
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Essentials: " + file + " not read", e);
        }
        config = yml == null ? Collections.emptyMap() : yml;
    }

    private double number(String key, double otherwise) {
        Object v = config.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : otherwise;
    }

    /** Seconds a teleport request stays open; 0 for no limit. */
    public long getTpaAcceptCancellation() { return (long) number("tpa-accept-cancellation", 120); }

    public boolean isCommandDisabled(String label) {
        Object v = config.get("disabled-commands");
        return v instanceof List && ((List<?>) v).contains(label);
    }

    public boolean registerBackInListener() { return Boolean.TRUE.equals(config.get("register-back-in-listener")); }

    public double getTeleportDelay() { return number("teleport-delay", 0); }

    public double getTeleportCooldown() { return number("teleport-cooldown", 0); }

    public BigDecimal getCommandCost(String label) {
        Object costs = config.get("command-costs");
        Object v = costs instanceof Map ? ((Map<?, ?>) costs).get(label) : null;
        return v instanceof Number ? new BigDecimal(v.toString()) : BigDecimal.ZERO;
    }
}
