/*
 * Keeps player balances in a concurrent map keyed by UUID, filled from a YAML file when the object
 * is constructed. Each balance change sets a dirty flag, and `save` writes a full snapshot back
 * only when that flag is set. A player with no entry is treated as holding the starting balance,
 * which is stored on first read or change. Stored amounts are rounded to whole cents.
 */
package dev.casino.economy;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A self-contained ledger backed by a YAML file, so the plugin works on a bare
 * server with no economy plugin installed. Balances live in memory and are
 * flushed to disk on save.
 */
public final class InternalEconomy implements CasinoEconomy {

    /**
     * `DecimalFormat` is not thread-safe, so each thread gets its own instance. The pattern
     * renders 1234.5 as "1,234.50".
     */
    private static final ThreadLocal<DecimalFormat> FORMAT = ThreadLocal.withInitial(() -> new DecimalFormat("#,##0.00"));

    /**
     * Per-key `compute` is atomic, so the funds check and the subtraction in `withdraw` cannot
     * interleave with another update to the same player.
     */
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    private final File file;
    private final Logger logger;
    private final double startingBalance;
    private final String symbol;
    private final boolean allowPay;
    /**
     * Volatile because the flag is set by balance calls and read by `save`, possibly on different
     * threads.
     */
    private volatile boolean dirty;

    public InternalEconomy(File file, Logger logger, double startingBalance, String symbol, boolean allowPay) {
        this.file = file;
        this.logger = logger;
        this.startingBalance = startingBalance;
        this.symbol = symbol;
        this.allowPay = allowPay;
        load();
    }

    private void load() {
        // Without a file the ledger starts empty, and every player begins at the starting balance.
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Only top-level keys are read; each key is expected to be a UUID string.
        for (String key : yaml.getKeys(false)) {
            try {
                balances.put(UUID.fromString(key), yaml.getDouble(key));
            } catch (IllegalArgumentException ex) {
                logger.warning("Skipping malformed UUID in balances.yml: " + key);
            }
        }
        // The count includes only the entries that parsed successfully.
        logger.info("Loaded " + balances.size() + " internal balances.");
    }

    @Override
    public synchronized void save() {
        // Skips the write when nothing changed since the last successful save. The flag is cleared
        // before the snapshot, so a change made during the write is saved next time; a failed
        // write sets it again, so the next call retries.
        if (!dirty) {
            return;
        }
        dirty = false;
        YamlConfiguration yaml = new YamlConfiguration();
        balances.forEach((uuid, amount) -> yaml.set(uuid.toString(), amount));
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                logger.warning("Could not create data folder for balances.yml.");
            }
            yaml.save(file);
        } catch (IOException ex) {
            dirty = true;
            logger.log(Level.SEVERE, "Failed to save balances.yml", ex);
        }
    }

    @Override
    public String providerName() {
        return "Internal (balances.yml)";
    }

    @Override
    public double balance(OfflinePlayer player) {
        // Creating the entry marks the ledger dirty, so a first lookup persists the starting
        // balance. With 500.0, an unknown player reads 500.0 and gets stored.
        return balances.computeIfAbsent(player.getUniqueId(), uuid -> {
            dirty = true;
            return startingBalance;
        });
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        // Goes through `balance`, so a check alone can create the account.
        return balance(player) >= amount;
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        // Zero or negative amounts succeed without touching the ledger.
        if (amount <= 0) {
            return true;
        }
        // The lambda cannot assign a local variable, so a one-element array carries the outcome
        // out of `compute`.
        boolean[] settled = new boolean[1];
        balances.compute(player.getUniqueId(), (uuid, current) -> {
            double value = current == null ? startingBalance : current;
            // Insufficient funds leave the value as it was: a balance of 10 with a withdrawal of
            // 25 returns false and stays 10.
            if (value < amount) {
                settled[0] = false;
                return value;
            }
            settled[0] = true;
            // Rounding removes floating-point residue such as 9.8999… left by 10.1 − 0.2.
            return round(value - amount);
        });
        if (settled[0]) {
            dirty = true;
        }
        return settled[0];
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        if (amount <= 0) {
            return true;
        }
        // A player without an entry starts from the starting balance, so 500 plus 0.1 stores
        // 500.1.
        balances.compute(player.getUniqueId(), (uuid, current) -> round((current == null ? startingBalance : current) + amount));
        dirty = true;
        return true;
    }

    @Override
    public String format(double amount) {
        // The symbol is prepended as-is: "$" and 1234.5 give "$1,234.50".
        return symbol + FORMAT.get().format(amount);
    }

    @Override
    public boolean supportsPay() {
        return allowPay;
    }

    @Override
    public boolean supportsAdminSet() {
        return true;
    }

    @Override
    public boolean set(OfflinePlayer player, double amount) {
        // Negative targets are clamped, so −5 is stored as 0.0.
        balances.put(player.getUniqueId(), round(Math.max(0, amount)));
        dirty = true;
        return true;
    }

    @Override
    public Map<UUID, Double> allBalances() {
        // Returns a copy, so callers cannot change the live ledger through it.
        return new HashMap<>(balances);
    }

    private static double round(double value) {
        // Rounds half up to the nearest cent: 3.14159 becomes 314.159, then 314, then 3.14.
        return Math.round(value * 100.0) / 100.0;
    }
}
