package dev.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.casino.economy.CasinoEconomy;
import dev.casino.economy.InternalEconomy;
import dev.casino.economy.VaultEconomy;
import dev.casino.economy.VaultUnlockedEconomy;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.MemoryEconomy;

/** Economy resolution (job 2), the internal ledger (job 22) and the Vault bridges (job 23). */
class EconomyTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "both Essentials            | auto          | true  | Economy provider: Essentials (VaultUnlocked, coins)",
        "vault Essentials           | auto          | true  | Economy provider: Essentials (Vault)",
        "none                       | auto          | true  | Balances are stored in balances.yml",
        "none CMI                   | auto          | true  | CMI is installed, but neither Vault nor VaultUnlocked is",
        "vault Essentials           | vault         | true  | Economy provider: Essentials (Vault)",
        "vault Essentials           | vaultunlocked | false | Essentials and Vault are both installed, but no economy provider",
        "both Essentials unregistered | vault       | false | Essentials and VaultUnlocked are both installed, but no economy provider",
        "none                       | vault         | false | Disabling: no usable economy backend.",
        "both Essentials            | internal      | true  | Economy provider: Internal (balances.yml)",
    })
    void modeResolvesProviderOrDisables(String bridges, String mode, boolean enabled, String logged) throws Exception {
        Casino casino = Casino.bridged(dir, bridges, "economy.mode", mode);
        assertEquals(enabled, casino.loaded.isEnabled());
        assertTrue(casino.all().contains(logged), casino.all());
    }

    @Test
    void currencyIsPickedOrLoggedAsNotOffered() throws Exception {
        Casino casino = Casino.bridged(dir, "vaultunlocked Essentials", "economy.currency", "gems");
        assertTrue(casino.all().contains("economy.currency 'gems' is not offered by Essentials"), casino.all());
        assertTrue(casino.all().contains("Essentials (VaultUnlocked, coins)"));
        Casino coins = Casino.bridged(dir.resolve("b"), "vaultunlocked Essentials", "economy.currency", "COINS");
        assertTrue(coins.all().contains("Essentials (VaultUnlocked, COINS)"), coins.all());
    }

    @Test
    void moneyCommandsRunThroughTheBridges() throws Exception {
        Casino unlocked = Casino.bridged(dir, "vaultunlocked Essentials");
        Player alice = unlocked.join("alice");
        alice.setOp(true);
        assertTrue(unlocked.run(alice, "/casino give alice 100").endsWith("Gave 100.00 coins to alice."));
        assertTrue(unlocked.run(alice, "/casino take alice 150").endsWith("alice does not have that much."));
        assertTrue(unlocked.run(alice, "/casino set alice 20").endsWith("Set alice's balance to 20.00 coins."));
        assertTrue(unlocked.run(alice, "/casino bal").endsWith("Balance: 20.00 coins"));
        assertTrue(unlocked.run(alice, "/casino pay bob 5").endsWith("not available with the current economy provider."));

        Casino vault = Casino.bridged(dir.resolve("b"), "vault Essentials");
        Player bob = vault.join("bob");
        bob.setOp(true);
        assertTrue(vault.run(bob, "/casino give bob 30").endsWith("Gave 30.00 coins to bob."));
        assertTrue(vault.run(bob, "/casino set bob 5").endsWith("does not support setting balances."));
        assertTrue(vault.run(bob, "/casino take bob 10").endsWith("Took 10.00 coins from bob."));
        assertTrue(vault.run(bob, "/casino bal").endsWith("Balance: 20.00 coins"));
    }

    @Test
    void internalLedgerStartsRoundsRefusesOverdraftAndPersists() throws Exception {
        Casino casino = new Casino(dir, "economy.internal.allow-pay", false);
        Player alice = casino.join("alice");
        CasinoEconomy economy = casino.plugin().economy();
        assertEquals(500.0, economy.balance(alice));
        assertTrue(economy.deposit(alice, 0.005));
        assertEquals(500.01, economy.balance(alice));
        assertFalse(economy.withdraw(alice, 500.02));
        assertTrue(economy.withdraw(alice, 0.011));
        assertEquals(500.0, economy.balance(alice));
        assertTrue(economy.set(alice, -3));
        assertEquals(0.0, economy.balance(alice));
        assertTrue(casino.run(alice, "/casino pay bob 5").endsWith("not available with the current economy provider."));
        economy.set(alice, 12.5);
        casino.server.stop();

        InternalEconomy reread = new InternalEconomy(dir.resolve("plugins/CasinoCraft/balances.yml").toFile(),
                Logger.getAnonymousLogger(), 500, "$", true);
        assertEquals(12.5, reread.balance(alice));
        assertEquals(500.0, reread.balance(casino.server.getOfflinePlayer("newcomer")));
    }

    @Test
    void bridgesNeverOverdrawAndRoundToTheProvidersDigits() throws Exception {
        Server server = new Server(dir.toFile(), line -> { });
        Player alice = server.join("alice");
        MemoryEconomy memory = new MemoryEconomy("Essentials");
        VaultUnlockedEconomy unlocked = new VaultUnlockedEconomy(memory.unlocked(), "CasinoCraft", "", () -> "world",
                Logger.getAnonymousLogger());
        assertTrue(unlocked.deposit(alice, 10.005));
        assertEquals(10.01, unlocked.balance(alice));
        assertFalse(unlocked.withdraw(alice, 10.02));
        assertTrue(unlocked.has(alice, 10.01));
        assertTrue(unlocked.set(alice, 4));
        assertEquals("4.00 coins", unlocked.format(unlocked.balance(alice)));

        VaultEconomy vault = new VaultEconomy(memory.vault());
        assertEquals(4.0, vault.balance(alice));
        assertFalse(vault.withdraw(alice, 4.5));
        assertTrue(vault.withdraw(alice, 1.5));
        assertTrue(vault.deposit(alice, 0.5));
        assertEquals(3.0, vault.balance(alice));
        assertFalse(vault.set(alice, 9));
    }

    @Test
    void rejectedOrMissingResponsesAreLoggedFailures() throws Exception {
        List<String> out = new ArrayList<>();
        Server server = new Server(dir.toFile(), out::add);
        Player alice = server.join("alice");
        net.milkbowl.vault2.economy.Economy brokenUnlocked = broken(net.milkbowl.vault2.economy.Economy.class,
                new net.milkbowl.vault2.economy.EconomyResponse(BigDecimal.ZERO, BigDecimal.ZERO,
                        net.milkbowl.vault2.economy.EconomyResponse.ResponseType.FAILURE, "account frozen"));
        VaultUnlockedEconomy unlocked = new VaultUnlockedEconomy(brokenUnlocked, "CasinoCraft", "", () -> "world",
                server.getLogger());
        assertFalse(unlocked.withdraw(alice, 5));
        assertFalse(unlocked.deposit(alice, 5));
        assertFalse(unlocked.set(alice, 5));
        assertTrue(String.join("\n", out).contains("Broken rejected withdraw of 5.0 for " + alice.getUniqueId()
                + ": account frozen"), out.toString());

        out.clear();
        VaultEconomy vault = new VaultEconomy(broken(net.milkbowl.vault.economy.Economy.class, null));
        assertFalse(vault.withdraw(alice, 5));
        assertFalse(vault.deposit(alice, 5));
        assertTrue(String.join("\n", out).contains("Broken returned no response for deposit of 5.0"), out.toString());
    }

    /** A provider that has every amount but answers each transaction with the given response. */
    private static <T> T broken(Class<T> api, Object response) {
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "getName" -> "Broken";
                    case "isEnabled", "has" -> true;
                    case "fractionalDigits" -> 2;
                    case "getDefaultCurrency" -> "coins";
                    default -> response;
                }));
    }
}
