/*
 * Drives the plug-in through a Casino built on a temporary server root: enabling writes a default
 * config and answers commands from it, config overrides set the message prefix and autosave,
 * stopping the server settles an open slots spin and saves balances and stats for a second start
 * on the same directory, reload is refused without op and then rereads the file, and game clicks
 * play sounds unless sounds are off. Commands, clicks and ticks return the text sent to or heard
 * by the player, so assertions compare strings.
 */
package dev.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.casino.stats.PlayerStats;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enable (job 1), disable (job 3), reload (job 4) and sounds (job 24). */
class LifecycleTest {

    /**
     * JUnit gives each test its own empty directory, so config and saved files from one test never
     * reach another; only the disable test reopens the same one.
     */
    @TempDir
    Path dir;

    @Test
    void enableWritesConfigAndAnswersBalanceFromIt() throws Exception {
        Casino casino = new Casino(dir);
        Path config = dir.resolve("plugins/CasinoCraft/config.yml");
        assertTrue(Files.readString(config).contains("starting-balance: 500.0"));
        Player alice = casino.join("alice");
        assertEquals("alice: [Casino] Balance: $500.00", casino.run(alice, "/casino balance"));
        assertFalse(casino.server.tabComplete(alice, "/casino ").isEmpty());
    }

    @Test
    void enableAppliesPrefixAndSchedulesAutosave() throws Exception {
        // Arguments after the directory are key and value pairs laid over the config; the &7
        // colour code of the prefix does not show in the returned text.
        Casino casino = new Casino(dir, "messages.prefix", "&7<T> ", "economy.internal.starting-balance", 750,
                "economy.internal.autosave-interval", 1);
        Player alice = casino.join("alice");
        assertEquals("alice: <T> Balance: $750.00", casino.run(alice, "/casino bal"));
        Path balances = dir.resolve("plugins/CasinoCraft/balances.yml");
        // An autosave interval of 1 comes due after 20 ticks: 19 ticks leave no balances file, the
        // 20th writes it with the $750.
        casino.tick(19);
        assertFalse(Files.exists(balances));
        casino.tick(1);
        assertTrue(Files.readString(balances).contains("750.0"));
    }

    @Test
    void disableSettlesAnOpenSpinAndSavesBothFiles() throws Exception {
        Casino casino = new Casino(dir);
        Player alice = casino.join("alice");
        casino.run(alice, "/casino slots");
        // Slot 44 spins at the default stake, taking $50 at once; the spin is still running when
        // the server stops.
        casino.click(alice, 44);
        assertEquals(450.0, casino.balance(alice));
        // Stopping mid-spin has to settle the round and close the menu; the reopened server below
        // checks both saved files.
        casino.server.stop();
        assertNull(alice.openedInventory());

        // A second Casino on the same directory loads the saved state: one $50 round, and a
        // balance equal to 500 plus its recorded net, whatever the reels showed.
        Casino again = new Casino(dir);
        Player back = again.join("alice");
        PlayerStats stats = again.plugin().stats().of(back.getUniqueId());
        assertEquals(1, stats.rounds());
        assertEquals(50.0, stats.wagered());
        assertEquals(500 + stats.net(), again.balance(back), 1e-9);
    }

    @Test
    void reloadRereadsConfigForAdminsOnly() throws Exception {
        Casino casino = new Casino(dir);
        Player alice = casino.join("alice");
        Path config = dir.resolve("plugins/CasinoCraft/config.yml");
        // The file is edited on disk without a reload, so prefix and sounds keep their old values
        // until the reload below runs.
        Files.writeString(config, Files.readString(config).replace("'&8[&6Casino&8] &r'", "'<New> '")
                .replace("sounds:\n  enabled: true", "sounds:\n  enabled: false"));
        // The refusal still carries the old prefix, showing the edit has not been read yet.
        assertEquals("alice: [Casino] You do not have permission to do that.", casino.run(alice, "/casino reload"));
        alice.setOp(true);
        assertEquals("alice: <New> Configuration reloaded.", casino.run(alice, "/casino reload"));
        casino.run(alice, "/casino");
        // An empty result shows the reload also read sounds as off: the lobby click makes no
        // sound.
        assertEquals("", casino.click(alice, 31));
    }

    @Test
    void gameEventsPlaySoundsUnlessDisabled() throws Exception {
        Casino casino = new Casino(dir);
        Player alice = casino.join("alice");
        casino.run(alice, "/casino roulette");
        // Spinning with no bets placed is refused with the fail sound; slot 10 then places a bet
        // and plays the pickup sound.
        assertEquals("alice hears BLOCK_DISPENSER_FAIL", casino.click(alice, 44));
        assertEquals("alice hears ENTITY_EXPERIENCE_ORB_PICKUP", casino.click(alice, 10));
        casino.click(alice, 44);
        // Sixty ticks run the whole spin: tick sounds first, then one of two closing sounds
        // depending on the outcome.
        String spin = casino.tick(60);
        assertTrue(spin.startsWith("alice hears BLOCK_NOTE_BLOCK_HAT"), spin);
        assertTrue(spin.matches("(?s).*alice hears (ENTITY_PLAYER_LEVELUP|ENTITY_VILLAGER_NO)"), spin);

        // A separate root under the temp directory keeps this server's config apart from the
        // first.
        Casino quiet = new Casino(dir.resolve("quiet"), "sounds.enabled", false);
        Player bob = quiet.join("bob");
        quiet.run(bob, "/casino roulette");
        assertEquals("", quiet.click(bob, 10));
    }
}
