// Stand-in for Vault's Economy service: the members CasinoCraft calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Declares fewer methods than Vault's Economy, which also has account and bank methods.
 */
public interface Economy {

    boolean isEnabled();

    String getName();

    String format(double amount);

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
