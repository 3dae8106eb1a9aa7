// Stand-in for the FineClaims plugin's purchases: the coins ("фаники") are Vault's economy, found through the
// services manager (none when Vault is off); the site balance ("Файны") is finelib's SiteDonate on the database
// of config.yml's site section (url, user, password; none while the url is empty).
package su.fm.fineclaims.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.apache.logging.log4j.LogManager;
import org.yaml.snakeyaml.Yaml;

import su.fm.finelib.server.DonateConfig;
import su.fm.finelib.server.SiteDonate;

final class Eco {
    static final String DONATE_PRICE = "10", CURRENCY = "Ф";
    static final int DONATE_MIN = 1, DONATE_MAX = 64, DONATE_DAYS = 30, DONATE_PER_AREA = 16;
    static final int COIN_CHUNKS = 8, COIN_DAYS = 30, COIN_MAX = 16, COIN_PER_AREA = 0;
    static final String COIN_PRICE = "500", TAG_PRICE = "100", RENAME_PRICE = "50";
    static final String COIN_NAMES = "фаник,фаника,фаников";

    private Eco() {
    }

    /** Vault's Economy provider, or null while Vault is off. */
    private static Economy economy() {
        RegisteredServiceProvider<Economy> r = Bukkit.getServicesManager().getRegistration(Economy.class);
        return r == null ? null : r.getProvider();
    }

    /** The player's coins as text, or null when there is no economy. */
    static String coins(OfflinePlayer p) {
        Economy e = economy();
        return e == null ? null : BigDecimal.valueOf(e.getBalance(p.getName())).stripTrailingZeros().toPlainString();
    }

    /** Takes the price from the player's coins; false when there is no economy or not enough. */
    static boolean charge(OfflinePlayer p, String price) {
        BigDecimal amount = new BigDecimal(price);
        if (amount.signum() <= 0) return true;
        Economy e = economy();
        return e != null && e.getBalance(p.getName()) >= amount.doubleValue()
                && e.withdrawPlayer(p.getName(), amount.doubleValue()).transactionSuccess();
    }

    /** The site's balance from config.yml's site section, or null while its url is empty; journal in donate.log. */
    static SiteDonate site(File folder, Consumer<Runnable> later) {
        Map<?, ?> yml = null;
        File file = new File(folder, "config.yml");
        if (file.isFile()) try (InputStream in = new FileInputStream(file)) {
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("FineClaims: " + file + " not read", e);
        }
        Object site = yml == null ? null : yml.get("site");
        Map<?, ?> s = site instanceof Map ? (Map<?, ?>) site : java.util.Collections.emptyMap();
        DonateConfig c = new DonateConfig();
        c.enabled = true;
        c.url = s.get("url") == null ? "" : s.get("url").toString();
        c.user = s.get("user") == null ? "" : s.get("user").toString();
        c.password = s.get("password") == null ? "" : s.get("password").toString();
        if (!c.ready()) return null;
        File log = new File(folder, "donate.log");
        SiteDonate d = new SiteDonate(c, "FineClaims", LogManager.getLogger("FineClaims"), line -> {
            try {
                folder.mkdirs();
                Files.write(log.toPath(), (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line + "\n")
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, later, log.getPath());
        d.check();
        return d;
    }
}
