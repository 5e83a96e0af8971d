// Stand-in for an economy plug-in (the kind that registers with Vault or VaultUnlocked): balances kept in memory.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public final class MemoryEconomy implements Plugin {

    static final String CURRENCY = "coins";
    static final int DIGITS = 2;

    private final String name;
    private final Map<UUID, BigDecimal> balances = new HashMap<>();

    public MemoryEconomy(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Always true, and PluginManager.disablePlugin acts only on a JavaPlugin, so this plug-in
     * never reports itself disabled, unlike a real plug-in after it is disabled.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    BigDecimal balance(UUID id) {
        return balances.getOrDefault(id, BigDecimal.ZERO);
    }

    /** Applies a deposit (+), withdrawal (-) or set (=); returns null when done, else why it was refused. */
    String apply(UUID id, char op, BigDecimal amount) {
        if (amount.signum() < 0) return "Amounts cannot be negative";
        BigDecimal next = switch (op) {
            case '+' -> balance(id).add(amount);
            case '-' -> balance(id).subtract(amount);
            default -> amount;
        };
        if (next.signum() < 0) return "Insufficient funds";
        balances.put(id, next.setScale(DIGITS, RoundingMode.HALF_UP));
        return null;
    }

    String format(BigDecimal amount) {
        return amount.setScale(DIGITS, RoundingMode.HALF_UP).toPlainString() + " " + CURRENCY;
    }

    /** The provider this plug-in registers with Vault. */
    public net.milkbowl.vault.economy.Economy vault() {
        return new net.milkbowl.vault.economy.Economy() {
            @Override public boolean isEnabled() { return true; }
            @Override public String getName() { return name; }
            @Override public String format(double amount) { return MemoryEconomy.this.format(BigDecimal.valueOf(amount)); }
            @Override public double getBalance(OfflinePlayer player) { return balance(player.getUniqueId()).doubleValue(); }
            @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }
            @Override public net.milkbowl.vault.economy.EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return respond(player, '-', amount); }
            @Override public net.milkbowl.vault.economy.EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return respond(player, '+', amount); }

            private net.milkbowl.vault.economy.EconomyResponse respond(OfflinePlayer player, char op, double amount) {
                String error = apply(player.getUniqueId(), op, BigDecimal.valueOf(amount));
                return new net.milkbowl.vault.economy.EconomyResponse(amount, getBalance(player), error == null
                        ? net.milkbowl.vault.economy.EconomyResponse.ResponseType.SUCCESS
                        : net.milkbowl.vault.economy.EconomyResponse.ResponseType.FAILURE, error);
            }
        };
    }

    /** The provider this plug-in registers with VaultUnlocked: one currency, whatever the world. */
    public net.milkbowl.vault2.economy.Economy unlocked() {
        return new net.milkbowl.vault2.economy.Economy() {
            @Override public boolean isEnabled() { return true; }
            @Override public String getName() { return name; }
            @Override public int fractionalDigits(String plugin) { return DIGITS; }
            @Override public boolean hasCurrency(String currency) { return CURRENCY.equalsIgnoreCase(currency); }
            @Override public Collection<String> currencies() { return List.of(CURRENCY); }
            @Override public String getDefaultCurrency(String plugin) { return CURRENCY; }
            @Override public String format(String plugin, BigDecimal amount) { return MemoryEconomy.this.format(amount); }
            @Override public String format(String plugin, BigDecimal amount, String currency) { return format(plugin, amount); }
            @Override public BigDecimal balance(String plugin, UUID id, String world) { return MemoryEconomy.this.balance(id); }
            @Override public BigDecimal balance(String plugin, UUID id, String world, String currency) {
                return hasCurrency(currency) ? balance(plugin, id, world) : BigDecimal.ZERO;
            }
            @Override public boolean has(String plugin, UUID id, String world, BigDecimal amount) { return MemoryEconomy.this.balance(id).compareTo(amount) >= 0; }
            @Override public boolean has(String plugin, UUID id, String world, String currency, BigDecimal amount) {
                return hasCurrency(currency) && has(plugin, id, world, amount);
            }
            @Override public net.milkbowl.vault2.economy.EconomyResponse withdraw(String plugin, UUID id, String world, BigDecimal amount) { return respond(id, CURRENCY, '-', amount); }
            @Override public net.milkbowl.vault2.economy.EconomyResponse withdraw(String plugin, UUID id, String world, String currency, BigDecimal amount) { return respond(id, currency, '-', amount); }
            @Override public net.milkbowl.vault2.economy.EconomyResponse deposit(String plugin, UUID id, String world, BigDecimal amount) { return respond(id, CURRENCY, '+', amount); }
            @Override public net.milkbowl.vault2.economy.EconomyResponse deposit(String plugin, UUID id, String world, String currency, BigDecimal amount) { return respond(id, currency, '+', amount); }
            @Override public net.milkbowl.vault2.economy.EconomyResponse set(String plugin, UUID id, String world, BigDecimal amount) { return respond(id, CURRENCY, '=', amount); }
            @Override public net.milkbowl.vault2.economy.EconomyResponse set(String plugin, UUID id, String world, String currency, BigDecimal amount) { return respond(id, currency, '=', amount); }

            private net.milkbowl.vault2.economy.EconomyResponse respond(UUID id, String currency, char op, BigDecimal amount) {
                String error = hasCurrency(currency) ? apply(id, op, amount) : "Unknown currency " + currency;
                return new net.milkbowl.vault2.economy.EconomyResponse(amount, MemoryEconomy.this.balance(id), error == null
                        ? net.milkbowl.vault2.economy.EconomyResponse.ResponseType.SUCCESS
                        : net.milkbowl.vault2.economy.EconomyResponse.ResponseType.FAILURE, error);
            }
        };
    }
}
