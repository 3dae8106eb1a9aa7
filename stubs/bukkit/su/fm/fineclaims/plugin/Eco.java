// Stand-in for the FineClaims plugin's purchases: the coins ("фаники") are Vault's economy, found through the
// services manager (none when Vault is off); the site balance ("Файны") is not reachable on this host.
package su.fm.fineclaims.plugin;

import java.math.BigDecimal;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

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
}
