package dev.casino.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Supplier;
import java.util.logging.Logger;

import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * Bridges to an EconomyAPI (VaultUnlocked) provider. The economy is
 * multi-currency and decimal, and every operation is namespaced by the calling
 * plugin. We speak the configured currency when the provider offers it and
 * the provider's default currency otherwise.
 *
 * <p>Calls are made by UUID and world. We derive the world from the player
 * when they are online and fall back to the primary world otherwise.
 */
public final class VaultUnlockedEconomy implements CasinoEconomy {

    private final Economy economy;
    private final Logger logger;
    private final String pluginName;
    /** Currency code to speak; null means "the provider's default". */
    private final String currency;
    private final Supplier<String> fallbackWorld;
    private final int fractionalDigits;

    public VaultUnlockedEconomy(Economy economy, String pluginName,
                                String configuredCurrency, Supplier<String> fallbackWorld, Logger logger) {
        this.economy = economy;
        this.pluginName = pluginName;
        this.logger = logger;
        this.fallbackWorld = fallbackWorld;
        // Resolved once, so an unknown configured currency is logged at startup.
        this.currency = resolveCurrency(economy, pluginName, configuredCurrency, logger);
        int digits = economy.fractionalDigits(pluginName);
        // A negative digit count from the provider falls back to 2. Otherwise it is capped at 8,
        // so a provider reporting 12 still gets 8-place amounts.
        this.fractionalDigits = digits < 0 ? 2 : Math.min(digits, 8);
    }

    private static String resolveCurrency(Economy economy, String pluginName,
                                          String configured, Logger logger) {
        // A blank setting selects the default currency silently. Only a non-blank code the
        // provider lacks is logged.
        if (configured != null && !configured.isBlank()) {
            if (economy.hasCurrency(configured)) {
                return configured;
            }
            logger.warning("economy.currency '" + configured + "' is not offered by " + economy.getName()
                    + "; falling back to its default currency. Available: " + economy.currencies());
        }
        String provided = economy.getDefaultCurrency(pluginName);
        // A blank default maps to null, so every call uses the overloads without a currency
        // argument.
        return provided == null || provided.isBlank() ? null : provided;
    }

    @Override
    public String providerName() {
        return economy.getName() + " (VaultUnlocked" + (currency == null ? "" : ", " + currency) + ")";
    }

    @Override
    public double balance(OfflinePlayer player) {
        BigDecimal balance = currency == null
                ? economy.balance(pluginName, player.getUniqueId(), worldOf(player))
                : economy.balance(pluginName, player.getUniqueId(), worldOf(player), currency);
        // A null balance from the provider reads as 0.0. Digits beyond double precision are lost
        // in the conversion.
        return balance == null ? 0.0 : balance.doubleValue();
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        // Scaled the same way as withdraw, so both methods check the same rounded amount.
        return hasFunds(player, toDecimal(amount));
    }

    private boolean hasFunds(OfflinePlayer player, BigDecimal amount) {
        return currency == null
                ? economy.has(pluginName, player.getUniqueId(), worldOf(player), amount)
                : economy.has(pluginName, player.getUniqueId(), worldOf(player), currency, amount);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        // Non-positive amounts succeed without contacting the provider.
        if (amount <= 0) {
            return true;
        }
        BigDecimal value = toDecimal(amount);
        // Check funds first so a withdrawal never pushes the balance negative.
        if (!hasFunds(player, value)) {
            return false;
        }
        EconomyResponse response = currency == null
                ? economy.withdraw(pluginName, player.getUniqueId(), worldOf(player), value)
                : economy.withdraw(pluginName, player.getUniqueId(), worldOf(player), currency, value);
        // The log shows the caller's double, not the scaled decimal sent to the provider.
        return succeeded(response, "withdraw", player, amount);
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        if (amount <= 0) {
            return true;
        }
        BigDecimal value = toDecimal(amount);
        EconomyResponse response = currency == null
                ? economy.deposit(pluginName, player.getUniqueId(), worldOf(player), value)
                : economy.deposit(pluginName, player.getUniqueId(), worldOf(player), currency, value);
        return succeeded(response, "deposit", player, amount);
    }

    @Override
    public String format(double amount) {
        return currency == null
                ? economy.format(pluginName, toDecimal(amount))
                : economy.format(pluginName, toDecimal(amount), currency);
    }

    @Override
    public boolean supportsAdminSet() {
        return true; // EconomyAPI exposes an absolute set()
    }

    @Override
    public boolean set(OfflinePlayer player, double amount) {
        // Clamped to zero before scaling, while the failure log reports the amount originally
        // requested.
        BigDecimal value = toDecimal(Math.max(0, amount));
        EconomyResponse response = currency == null
                ? economy.set(pluginName, player.getUniqueId(), worldOf(player), value)
                : economy.set(pluginName, player.getUniqueId(), worldOf(player), currency, value);
        return succeeded(response, "set", player, amount);
    }

    /**
     * Success only when the provider says so explicitly. A null or failed
     * response is logged and treated as a failure.
     */
    private boolean succeeded(EconomyResponse response, String operation, OfflinePlayer player, double amount) {
        if (response == null) {
            logger.severe(economy.getName() + " returned no response for " + operation + " of " + amount
                    + " for " + player.getUniqueId());
            return false;
        }
        if (!response.transactionSuccess()) {
            logger.severe(economy.getName() + " rejected " + operation + " of " + amount
                    + " for " + player.getUniqueId() + ": " + response.errorMessage);
            return false;
        }
        return true;
    }

    private String worldOf(OfflinePlayer player) {
        // getPlayer is checked as well because it may return null, and getWorld would then throw.
        if (player.isOnline() && player.getPlayer() != null) {
            return player.getPlayer().getWorld().getName();
        }
        String fallback = fallbackWorld.get();
        // A null or blank supplier result becomes "world", matching the manager's own default.
        return fallback == null || fallback.isBlank() ? "world" : fallback;
    }

    private BigDecimal toDecimal(double amount) {
        // valueOf takes the double's shortest decimal form, so 1.005 stays 1.005 and HALF_UP at 2
        // digits gives 1.01.
        return BigDecimal.valueOf(amount).setScale(fractionalDigits, RoundingMode.HALF_UP);
    }
}
