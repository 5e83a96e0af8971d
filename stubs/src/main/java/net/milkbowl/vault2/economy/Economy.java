// Stand-in for VaultUnlocked's Economy service: the members CasinoCraft calls, each named by the calling plug-in.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.UUID;

/**
 * Declares only part of VaultUnlocked's Economy, which also has account creation and
 * shared-account methods; each call here still passes the caller's plug-in name.
 */
public interface Economy {

    boolean isEnabled();

    String getName();

    int fractionalDigits(String pluginName);

    boolean hasCurrency(String currency);

    Collection<String> currencies();

    String getDefaultCurrency(String pluginName);

    String format(String pluginName, BigDecimal amount);

    String format(String pluginName, BigDecimal amount, String currency);

    BigDecimal balance(String pluginName, UUID accountID, String world);

    BigDecimal balance(String pluginName, UUID accountID, String world, String currency);

    boolean has(String pluginName, UUID accountID, String world, BigDecimal amount);

    boolean has(String pluginName, UUID accountID, String world, String currency, BigDecimal amount);

    EconomyResponse withdraw(String pluginName, UUID accountID, String world, BigDecimal amount);

    EconomyResponse withdraw(String pluginName, UUID accountID, String world, String currency, BigDecimal amount);

    EconomyResponse deposit(String pluginName, UUID accountID, String world, BigDecimal amount);

    EconomyResponse deposit(String pluginName, UUID accountID, String world, String currency, BigDecimal amount);

    EconomyResponse set(String pluginName, UUID accountID, String world, BigDecimal amount);

    EconomyResponse set(String pluginName, UUID accountID, String world, String currency, BigDecimal amount);
}
