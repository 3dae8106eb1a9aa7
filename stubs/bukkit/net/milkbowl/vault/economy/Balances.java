// The Vault stand-in's own economy: balances by player name (any case), read from plugins/Vault/balances.yml
// ("Name: amount" lines) when Vault is enabled and written back after every change.
package net.milkbowl.vault.economy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Vault has no such class; this one keeps balances by name regardless of case, fails withdrawals
 * that are negative or larger than the balance, and rewrites the whole file through a temporary
 * file on every change.
 */
public class Balances implements Economy {
    private final File file;
    private final Map<String, Double> accounts = new TreeMap<String, Double>(String.CASE_INSENSITIVE_ORDER);

    public Balances(File file) throws IOException {
        this.file = file;
        if (file.isFile())
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.lastIndexOf(':');
                if (line.trim().isEmpty() || line.trim().startsWith("#") || colon < 0) continue;
                accounts.put(line.substring(0, colon).trim().replace("'", ""), Double.parseDouble(line.substring(colon + 1).trim()));
            }
    }

    public String getName() { return "Vault"; }

    public String currencyNameSingular() { return "dollar"; }

    public String currencyNamePlural() { return "dollars"; }

    public synchronized double getBalance(String playerName) {
        return accounts.getOrDefault(playerName, 0.0);
    }

    public synchronized EconomyResponse withdrawPlayer(String playerName, double amount) {
        double balance = getBalance(playerName);
        if (amount < 0 || balance < amount) return new EconomyResponse(EconomyResponse.ResponseType.FAILURE);
        set(playerName, balance - amount);
        return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS);
    }

    public synchronized EconomyResponse depositPlayer(String playerName, double amount) {
        double balance = getBalance(playerName);
        if (amount < 0) return new EconomyResponse(EconomyResponse.ResponseType.FAILURE);
        set(playerName, balance + amount);
        return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS);
    }

    public synchronized void set(String playerName, double balance) {
        accounts.put(playerName, balance);
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, Double> e : accounts.entrySet()) lines.add(e.getKey() + ": " + e.getValue());
        try {
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("Vault: " + file + " not written", e);
        }
    }
}
