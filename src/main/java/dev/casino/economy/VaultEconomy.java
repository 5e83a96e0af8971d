package dev.casino.economy;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Bridges to a classic Vault economy provider (double amounts, no currencies). */
public final class VaultEconomy implements CasinoEconomy {

    private final Economy economy;

    public VaultEconomy(Economy economy) {
        this.economy = economy;
    }

    @Override
    public String providerName() {
        return economy.getName() + " (Vault)";
    }

    @Override
    public double balance(OfflinePlayer player) {
        return economy.getBalance(player);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return economy.has(player, amount);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        // Non-positive amounts succeed without contacting the provider.
        if (amount <= 0) {
            return true;
        }
        // Check funds first so a withdrawal never pushes the balance negative.
        if (!economy.has(player, amount)) {
            return false;
        }
        return succeeded(economy.withdrawPlayer(player, amount), "withdraw", player, amount);
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        if (amount <= 0) {
            return true;
        }
        return succeeded(economy.depositPlayer(player, amount), "deposit", player, amount);
    }

    @Override
    public String format(double amount) {
        return economy.format(amount);
    }

    /** Success only when the provider says so; a null or failed response is logged. */
    private boolean succeeded(EconomyResponse response, String operation, OfflinePlayer player, double amount) {
        if (response == null) {
            Bukkit.getLogger().severe(economy.getName() + " returned no response for " + operation + " of " + amount
                    + " for " + player.getUniqueId());
            return false;
        }
        if (!response.transactionSuccess()) {
            Bukkit.getLogger().severe(economy.getName() + " rejected " + operation + " of " + amount
                    + " for " + player.getUniqueId() + ": " + response.errorMessage);
            return false;
        }
        return true;
    }
}
