// Stand-in for Vault's Economy: the economy service, accounts by player name.
package net.milkbowl.vault.economy;

public interface Economy {
    String getName();

    String currencyNameSingular();

    String currencyNamePlural();

    double getBalance(String playerName);

    EconomyResponse withdrawPlayer(String playerName, double amount);

    EconomyResponse depositPlayer(String playerName, double amount);
}
