package dev.casino.economy;

import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

/** Small economy interface so the core has no hard dependency on Vault types. */
public interface CasinoEconomy {

    String providerName();

    double balance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    /** Takes money; fails (returns false) when the player cannot cover it. */
    boolean withdraw(OfflinePlayer player, double amount);

    boolean deposit(OfflinePlayer player, double amount);

    String format(double amount);

    /** Whether players may pay each other through this economy. */
    default boolean supportsPay() {
        return false;
    }

    /** Whether {@link #set} works. */
    default boolean supportsAdminSet() {
        return false;
    }

    /** Force a balance, for admin tooling. Returns false when this economy does not support setting. */
    default boolean set(OfflinePlayer player, double amount) {
        return false;
    }

    /** Balances for cleanup/maintenance. Empty for economies whose accounts live elsewhere. */
    default Map<UUID, Double> allBalances() {
        return Map.of();
    }

    /**
     * No-op by default. InternalEconomy overrides it to write its in-memory ledger to
     * balances.yml. Backends that delegate to another plugin leave it empty.
     */
    default void save() {
    }
}
