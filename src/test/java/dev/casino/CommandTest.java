package dev.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /casino command tree (jobs 5 to 15). */
class CommandTest {

    @TempDir
    Path dir;

    Casino casino;
    Player alice;
    Player bob;
    CommandSender console;

    @BeforeEach
    void start() throws Exception {
        casino = new Casino(dir, "stats.leaderboard-size", 1);
        alice = casino.join("alice");
        bob = casino.join("bob");
        console = casino.server.getConsoleSender();
    }

    @Test
    void lobbyOpensForPlayersOnly() {
        casino.run(alice, "/casino");
        assertTrue(casino.view(alice).startsWith("Casino\n"));
        assertEquals("console: [Casino] That has to be run by a player.", casino.run(console, "/casino"));
    }

    @Test
    void gamesOpenUnlessDisabledOrSelfExcluded() {
        casino.run(alice, "/casino bj");
        assertTrue(casino.view(alice).startsWith("Blackjack\n"));
        casino.run(alice, "/casino slot");
        assertTrue(casino.view(alice).startsWith("Slots\n"));
        casino.run(alice, "/casino roulette");
        assertTrue(casino.view(alice).startsWith("Roulette\n"));
        casino.plugin().getConfig().set("games.slots.enabled", false);
        assertEquals("bob: [Casino] slots is disabled on this server.", casino.run(bob, "/casino slots"));
        casino.run(bob, "/casino limit on");
        assertEquals("bob: [Casino] You are self-excluded. Use /casino limit off to lift it.",
                casino.run(bob, "/casino blackjack"));
        assertNull(bob.openedInventory());
    }

    @Test
    void balanceOfSelfOthersAndUnknown() {
        assertEquals("alice: [Casino] Balance: $500.00", casino.run(alice, "/casino bal"));
        casino.plugin().economy().deposit(bob, 20);
        assertEquals("alice: [Casino] bob has $520.00", casino.run(alice, "/casino balance bob"));
        assertEquals("console: [Casino] bob has $520.00", casino.run(console, "/casino bal BOB"));
        assertEquals("console: [Casino] No player called 'carol'.", casino.run(console, "/casino bal carol"));
    }

    @Test
    void statsShowRecordedRounds() {
        casino.plugin().stats().record(alice.getUniqueId(), "alice", 100, 250);
        casino.plugin().stats().record(alice.getUniqueId(), "alice", 50, 0);
        assertEquals(String.join("\n",
                "console: [Casino] Casino stats for alice",
                "console: [Casino]   Rounds: 2",
                "console: [Casino]   Win / loss / push: 1 / 1 / 0",
                "console: [Casino]   Wagered: $150.00",
                "console: [Casino]   Net: +$100.00",
                "console: [Casino]   Biggest win: $150.00"), casino.run(console, "/casino stats alice"));
        assertTrue(casino.run(bob, "/casino stats").endsWith("Net: +$0.00\nbob: [Casino]   Biggest win: $0.00"));
        assertEquals("bob: [Casino] No player called 'zed'.", casino.run(bob, "/casino stats zed"));
    }

    @Test
    void topListsByNetUpToTheConfiguredSize() {
        assertEquals("alice: [Casino] Nobody has played yet.", casino.run(alice, "/casino top"));
        casino.plugin().stats().record(alice.getUniqueId(), "alice", 10, 0);
        casino.plugin().stats().record(bob.getUniqueId(), "bob", 10, 20);
        assertEquals("alice: [Casino] Top players by net winnings\nalice: [Casino]   1. bob - +$10.00 over 1 rounds",
                casino.run(alice, "/casino top"));
    }

    @Test
    void limitShowsAndTogglesSelfExclusion() {
        casino.plugin().getConfig().set("betting.daily-loss-limit", 200.0);
        casino.plugin().stats().record(alice.getUniqueId(), "alice", 30, 0);
        assertEquals(String.join("\n",
                "alice: [Casino] Self-exclusion is currently off",
                "alice: [Casino] Use /casino limit on to block yourself from playing.",
                "alice: [Casino] Server daily loss limit: $200.00; you are at -$30.00"), casino.run(alice, "/casino limit"));
        casino.run(alice, "/casino slots");
        casino.run(alice, "/casino limit on");
        assertNull(alice.openedInventory());
        assertTrue(casino.plugin().stats().of(alice.getUniqueId()).selfExcluded());
        assertEquals("alice: [Casino] Usage: /casino limit <on|off>", casino.run(alice, "/casino limit maybe"));
        assertEquals("alice: [Casino] Self-exclusion lifted.", casino.run(alice, "/casino limit off"));
        assertFalse(casino.plugin().stats().of(alice.getUniqueId()).selfExcluded());
    }

    @Test
    void payMovesMoneyAndRefusesBadRequests() {
        assertEquals("alice: [Casino] Sent $25.50 to bob.\nbob: [Casino] alice sent you $25.50.",
                casino.run(alice, "/casino pay bob 25.5"));
        assertEquals(474.5, casino.balance(alice));
        assertEquals(525.5, casino.balance(bob));
        assertEquals("alice: [Casino] Usage: /casino pay <player> <amount>", casino.run(alice, "/casino pay bob"));
        assertEquals("alice: [Casino] No player called 'carol'.", casino.run(alice, "/casino pay carol 5"));
        assertEquals("alice: [Casino] You cannot pay yourself.", casino.run(alice, "/casino pay alice 5"));
        assertEquals("alice: [Casino] Enter a positive amount.", casino.run(alice, "/casino pay bob -5"));
        assertEquals("alice: [Casino] Enter a positive amount.", casino.run(alice, "/casino pay bob NaN"));
        assertEquals("alice: [Casino] You only have $474.50.", casino.run(alice, "/casino pay bob 474.51"));
        assertEquals("console: [Casino] That has to be run by a player.", casino.run(console, "/casino pay bob 5"));
        alice.setPermission("casinocraft.pay", false);
        assertEquals("alice: [Casino] You do not have permission to send money.", casino.run(alice, "/casino pay bob 5"));
        assertEquals(474.5, casino.balance(alice));
    }

    @Test
    void infoReportsTheTableSettings() {
        casino.plugin().getConfig().set("games.roulette.wheel", "american");
        assertEquals(String.join("\n",
                "alice: [Casino] CasinoCraft 1.0.0",
                "alice: [Casino]   Economy: Internal (balances.yml)",
                "alice: [Casino]   Bet range: $10.00 to $1,000.00",
                "alice: [Casino]   Daily loss limit: disabled",
                "alice: [Casino]   Roulette wheel: American (0 and 00), 5.26% edge",
                "alice: [Casino]   Blackjack pays: 3:2 on a natural",
                "alice: [Casino]   Slots return: 91.4% per unit staked, per line",
                "alice: [Casino]   Made by @example_dev on Discord. Report bugs there."), casino.run(alice, "/casino info"));
    }

    @Test
    void adminSetGiveTakeNeedThePermissionAndValidAmounts() {
        assertEquals("alice: [Casino] You do not have permission to do that.", casino.run(alice, "/casino give alice 5"));
        assertEquals("console: [Casino] Set bob's balance to $10.00.", casino.run(console, "/casino set bob 10"));
        assertEquals("console: [Casino] Gave $5.00 to bob.", casino.run(console, "/casino give bob 5"));
        assertEquals("console: [Casino] Took $15.00 from bob.", casino.run(console, "/casino take bob 15"));
        assertEquals("console: [Casino] bob does not have that much.", casino.run(console, "/casino take bob 1"));
        assertEquals("console: [Casino] Enter a non-negative amount.", casino.run(console, "/casino set bob -1"));
        assertEquals("console: [Casino] Enter a positive amount.", casino.run(console, "/casino give bob 0"));
        assertEquals("console: [Casino] Usage: /casino take <player> <amount>", casino.run(console, "/casino take bob"));
        assertEquals("console: [Casino] No player called 'x'.", casino.run(console, "/casino set x 1"));
        assertEquals(0.0, casino.balance(bob));
    }

    @Test
    void helpListsPayAndAdminLinesOnlyWhereTheyApply() throws Exception {
        String help = casino.run(alice, "/casino help");
        assertTrue(help.contains("/casino pay <player> <amount>"));
        assertFalse(help.contains("admin"));
        assertEquals(help, casino.run(alice, "/casino dance"));
        assertTrue(casino.run(console, "/casino help").contains("/casino reload | set | give | take - admin"));

        Casino noPay = new Casino(dir.resolve("b"), "economy.internal.allow-pay", false);
        assertFalse(noPay.run(noPay.join("carol"), "/casino help").contains("pay"));
    }

    @Test
    void tabCompletesSubcommandsNamesSwitchesAndPresets() {
        assertEquals(List.of("balance", "blackjack"), casino.server.tabComplete(alice, "/casino B"));
        assertFalse(casino.server.tabComplete(alice, "/casino ").contains("give"));
        alice.setOp(true);
        assertTrue(casino.server.tabComplete(alice, "/casino ").containsAll(List.of("give", "pay", "reload")));
        assertEquals(List.of("alice", "bob"), casino.server.tabComplete(alice, "/casino pay "));
        assertEquals(List.of("off", "on"), casino.server.tabComplete(alice, "/casino limit o"));
        assertEquals(List.of("10", "100"), casino.server.tabComplete(alice, "/casino give bob 1"));
        assertEquals(List.of(), casino.server.tabComplete(alice, "/casino top x"));
    }
}
