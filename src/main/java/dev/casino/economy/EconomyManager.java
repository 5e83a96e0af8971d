/*
 * Chooses which economy backend the plugin uses, based on the lowercased `economy.mode` setting.
 * `resolve` tries the VaultUnlocked service, then the Vault service, and finally the YAML-backed
 * internal ledger, stopping at the first that fits the mode. When no bridged provider is found,
 * `explainMissingProvider` logs a likely cause: it checks which bridge API classes load and which
 * known economy plugins are installed. Each `try*` helper returns null rather than throwing, so
 * `resolve` can fall through to the next option.
 */
package dev.casino.economy;

import dev.casino.CasinoPlugin;

import java.io.File;
import java.util.Locale;

/**
 * Picks the economy backend. Resolution order under {@code economy.mode: auto}
 * and {@code vault}: VaultUnlocked first, then Vault, then (auto only) the
 * internal ledger. {@code vaultunlocked} requires VaultUnlocked and
 * {@code internal} always uses the ledger.
 */
public final class EconomyManager {

    /**
     * Only static methods are used, so instances are never created.
     */
    private EconomyManager() {
    }

    /** Returns the chosen economy, or null when a required provider is unavailable. */
    public static CasinoEconomy resolve(CasinoPlugin plugin) {
        // Lowercasing with the root locale lets values like "Internal" or "VAULT" match. A missing
        // key behaves as "auto".
        String mode = plugin.getConfig().getString("economy.mode", "auto").toLowerCase(Locale.ROOT);

        // Strict mode: a missing VaultUnlocked provider yields null with no fallback to Vault or
        // the ledger.
        if (mode.equals("vaultunlocked")) {
            CasinoEconomy unlocked = tryVaultUnlocked(plugin);
            if (unlocked == null) {
                plugin.getLogger().severe("economy.mode is 'vaultunlocked' but no VaultUnlocked economy provider is registered.");
                explainMissingProvider(plugin);
            }
            return unlocked;
        }

        // Any value other than "internal" takes this chain, so an unrecognised mode such as "foo"
        // behaves exactly like "auto".
        if (!mode.equals("internal")) {
            CasinoEconomy unlocked = tryVaultUnlocked(plugin);
            if (unlocked != null) {
                return unlocked;
            }
            CasinoEconomy vault = tryVault(plugin);
            if (vault != null) {
                return vault;
            }
            // In "vault" mode the internal ledger is never used, so the caller receives null.
            if (mode.equals("vault")) {
                plugin.getLogger().severe("economy.mode is 'vault' but no Vault economy provider is registered.");
                explainMissingProvider(plugin);
                return null;
            }
            // In auto mode the ledger is used, and the diagnostics below still run so the operator
            // can see why.
            plugin.getLogger().info("No Vault or VaultUnlocked economy provider found; using the internal economy.");
            explainMissingProvider(plugin);
        }
        // Reached either for "internal" directly or when auto mode found no bridged provider.
        return internal(plugin);
    }

    /** Economy plugins that register through Vault or VaultUnlocked. */
    private static final String[] BRIDGED_ECONOMY_PLUGINS = {
            "TheNewEconomy", "Essentials", "EssentialsX", "CMI", "iConomy", "BOSEconomy", "XConomy"
    };

    /**
     * Walks the operator through the usual cause when no provider registered:
     * an economy plugin is installed, but neither bridge plugin is, or the
     * bridge is there and the economy plugin did not register with it.
     */
    private static void explainMissingProvider(CasinoPlugin plugin) {
        // Bridges are detected by whether their API classes load, not by plugin name.
        boolean vaultBridge = classPresent("net.milkbowl.vault.economy.Economy");
        boolean unlockedBridge = classPresent("net.milkbowl.vault2.economy.Economy");

        StringBuilder installed = new StringBuilder();
        for (String name : BRIDGED_ECONOMY_PLUGINS) {
            if (plugin.getServer().getPluginManager().getPlugin(name) != null) {
                // Builds a comma-separated list; finding two plugins gives "A, B".
                installed.append(installed.isEmpty() ? "" : ", ").append(name);
            }
        }

        // An empty list means the ledger is simply the expected outcome, so only an info line is
        // logged.
        if (installed.isEmpty()) {
            // None of the known economy plugins is installed.
            plugin.getLogger().info("Balances are stored in balances.yml and are not shared with other plugins."
                    + " Install an economy plugin plus VaultUnlocked to share them.");
            return;
        }

        // An economy plugin is present, but no bridge is there to expose it.
        if (!vaultBridge && !unlockedBridge) {
            plugin.getLogger().warning(installed + " is installed, but neither Vault nor VaultUnlocked is."
                    + " Economy plugins register through one of those bridges, so without it CasinoCraft cannot see"
                    + " its balances and is using balances.yml instead. Install VaultUnlocked (preferred, keeps"
                    + " decimal precision) or Vault, then restart.");
            return;
        }

        // At least one bridge is present; when both are, the message names VaultUnlocked.
        plugin.getLogger().warning(installed + " and "
                + (unlockedBridge ? "VaultUnlocked" : "Vault") + " are both installed, but no economy provider"
                + " registered. Check the earlier startup log for that plugin, and that its Vault hook is enabled"
                + " in its own config.");
    }

    /**
     * `Class.forName` uses this class's loader, so the result reflects what the plugin itself can
     * see.
     */
    private static boolean classPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    private static CasinoEconomy tryVaultUnlocked(CasinoPlugin plugin) {
        try {
            // This class check runs before any VaultUnlocked type is used below, so a server
            // without it returns null here.
            Class.forName("net.milkbowl.vault2.economy.Economy");
        } catch (ClassNotFoundException ex) {
            return null; // VaultUnlocked not on the server
        }

        // The registration is null when no plugin has registered a provider for this API.
        var registration = plugin.getServer().getServicesManager().getRegistration(
                net.milkbowl.vault2.economy.Economy.class);
        if (registration == null) {
            return null;
        }
        net.milkbowl.vault2.economy.Economy economy = registration.getProvider();
        // A disabled provider is treated as absent, which lets `resolve` move on to Vault.
        if (!economy.isEnabled()) {
            plugin.getLogger().warning("VaultUnlocked provider " + economy.getName() + " is registered but not enabled.");
            return null;
        }
        // An empty currency is passed through as "use the provider's default". The world supplier
        // is evaluated on each call: it gives the first loaded world's name, or "world" while no
        // worlds are loaded.
        return new VaultUnlockedEconomy(economy, plugin.getName(),
                plugin.getConfig().getString("economy.currency", ""),
                () -> plugin.getServer().getWorlds().isEmpty() ? "world"
                        : plugin.getServer().getWorlds().get(0).getName(),
                plugin.getLogger());
    }

    private static CasinoEconomy tryVault(CasinoPlugin plugin) {
        try {
            Class.forName("net.milkbowl.vault.economy.Economy");
        } catch (ClassNotFoundException ex) {
            return null; // Vault not on the server
        }

        var registration = plugin.getServer().getServicesManager().getRegistration(
                net.milkbowl.vault.economy.Economy.class);
        if (registration == null) {
            return null;
        }
        net.milkbowl.vault.economy.Economy economy = registration.getProvider();
        if (!economy.isEnabled()) {
            plugin.getLogger().warning("Vault provider " + economy.getName() + " is registered but not enabled.");
            return null;
        }
        // The Vault path needs no currency or world configuration.
        return new VaultEconomy(economy);
    }

    /**
     * The ledger file lives in the plugin's data folder. By default new players start with 500.0,
     * amounts are formatted with "$", and paying other players is allowed.
     */
    private static CasinoEconomy internal(CasinoPlugin plugin) {
        return new InternalEconomy(new File(plugin.getDataFolder(), "balances.yml"),
                plugin.getLogger(),
                plugin.getConfig().getDouble("economy.internal.starting-balance", 500.0),
                plugin.getConfig().getString("economy.internal.currency-symbol", "$"),
                plugin.getConfig().getBoolean("economy.internal.allow-pay", true));
    }
}
