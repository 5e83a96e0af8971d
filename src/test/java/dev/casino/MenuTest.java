/*
 * Plays the lobby and the three games by clicking inventory slots, checking the rendered view, the
 * balance and the recorded stats after each step. A fresh Casino in a new temporary directory and
 * one joined player at the default $500 are set up before each test. Views are read as text: the
 * first line is the title, and each asserted slot line gives slot, material, amount, then name and
 * lore joined by bars. Some clicks change the open inventory only on the next tick, which is why a
 * tick comes before most title checks.
 */
package dev.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.casino.stats.PlayerStats;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The lobby and the three games, played by clicks (jobs 16 to 19). */
class MenuTest {

    @TempDir
    Path dir;

    Casino casino;
    Player alice;

    @BeforeEach
    void start() throws Exception {
        casino = new Casino(dir);
        alice = casino.join("alice");
    }

    /**
     * Gives the first line of the view, the inventory title, or an empty string when the view has
     * no lines.
     */
    private String title() {
        return casino.view(alice).lines().findFirst().orElse("");
    }

    private PlayerStats stats() {
        return casino.plugin().stats().of(alice.getUniqueId());
    }

    /** Whatever was drawn: the stakes left at the start and the balance moved by exactly the net recorded. */
    private void assertSettled(int rounds) {
        assertEquals(rounds, stats().rounds());
        // Holds for any random outcome, e.g. a lost $20 round gives net -20 and balance 480; the
        // tolerance absorbs floating-point rounding.
        assertEquals(500 + stats().net(), casino.balance(alice), 1e-9);
    }

    @Test
    void lobbyLaunchesGamesShowsBalanceAndCloses() {
        casino.run(alice, "/casino");
        assertTrue(casino.view(alice).contains("21 GOLD_INGOT x1 Your balance | $500.00"));
        // The launch takes effect on the next tick, so the title is checked only after one.
        casino.click(alice, 11);
        casino.tick(1);
        assertEquals("Blackjack", title());
        casino.run(alice, "/casino");
        casino.click(alice, 13);
        casino.tick(1);
        assertEquals("Slots", title());
        casino.run(alice, "/casino");
        // The config is changed in memory without a reload and is consulted on the click itself.
        casino.plugin().getConfig().set("games.roulette.enabled", false);
        assertEquals("alice hears BLOCK_DISPENSER_FAIL\nalice: [Casino] roulette is disabled on this server.",
                casino.click(alice, 15));
        casino.plugin().getConfig().set("games.roulette.enabled", true);
        // Self-exclusion set straight on the stats object is enough to refuse the launch.
        casino.plugin().stats().of(alice.getUniqueId()).selfExcluded(true);
        assertTrue(casino.click(alice, 15).endsWith("You are self-excluded. Use /casino limit off to lift it."));
        // Slot 31 closes the lobby a tick later: the title is unchanged at once and the inventory
        // is gone after the tick.
        casino.click(alice, 31);
        assertEquals("Casino", title());
        casino.tick(1);
        assertNull(alice.openedInventory());
    }

    @Test
    void blackjackRoundSettlesWhatStatsRecord() {
        casino.run(alice, "/casino bj");
        casino.click(alice, 51);
        casino.click(alice, 51);
        casino.click(alice, 47);
        // After the three bet clicks the stake reads $20.
        assertTrue(casino.view(alice).contains("49 GOLD_INGOT x1 Bet: $20.00"));
        casino.click(alice, 45);
        // Either the $20 left the balance on the deal or the round already ended, as when a
        // natural settles at once.
        assertTrue(casino.balance(alice) <= 480 || stats().rounds() == 1);
        casino.click(alice, 40);
        casino.tick(100);
        assertSettled(1);
        assertTrue(casino.view(alice).matches("(?s).*26 PAPER x1 .*\\| (blackjack|win|dealer bust|push|lose|bust"
                + "|dealer blackjack) +\\| +([+-]\\$[0-9.]+|even).*"), casino.view(alice));

        // A new deal followed by closing the inventory still settles the round: two rounds, $40
        // wagered in $20 stakes.
        casino.click(alice, 45);
        alice.closeInventory();
        assertSettled(2);
        assertEquals(40.0, stats().wagered(), 1e-9);
    }

    @Test
    void slotsSpinPaysPerActiveLine() {
        casino.run(alice, "/casino slots");
        casino.click(alice, 16, true);
        casino.click(alice, 42);
        // Four lines at $20 each give the $80 total.
        assertTrue(casino.view(alice).contains("16 COMPARATOR x1 Paylines: 4/5 | Left click: add a line"
                + " | Right click: remove a line |  | Total spin cost: $80.00"));
        casino.click(alice, 44);
        // The whole cost leaves at the spin, 500 - 80 = 420, before any result is drawn.
        assertEquals(420.0, casino.balance(alice));
        casino.tick(60);
        assertSettled(1);
        assertTrue(casino.view(alice).matches("(?s).*34 GOLD_BLOCK x1 You won! \\| (Line [1-4]: .*)+\\|  [+-]\\$.*"
                + "|.*34 \\w+ x1 .*No win\\. -\\$80\\.00.*"), casino.view(alice));

        // A short wait after the result before the second spin; slot 36 then returns to the lobby
        // with both spins recorded.
        casino.tick(10);
        casino.click(alice, 44);
        casino.tick(60);
        casino.click(alice, 36);
        casino.tick(1);
        assertEquals("Casino", title());
        assertSettled(2);
    }

    @Test
    void rouletteBetsRefundsAndSpin() {
        casino.plugin().getConfig().set("games.roulette.max-bets-per-round", 3);
        casino.run(alice, "/casino roulette");
        // Left click on 10 places a $10 bet, right click takes it back and refunds it.
        casino.click(alice, 10);
        assertEquals(490.0, casino.balance(alice));
        casino.click(alice, 10, true);
        assertEquals(500.0, casino.balance(alice));
        // After 42 the bets are $20; three bets fill the limit of 3, so the fourth click on 12 is
        // refused and only $60 leaves the balance.
        casino.click(alice, 42);
        casino.click(alice, 19);
        casino.click(alice, 25);
        casino.click(alice, 11);
        casino.click(alice, 12);
        assertEquals(440.0, casino.balance(alice));
        assertTrue(casino.view(alice).contains("33 PAPER x1 Result | Bet limit reached (3)."), casino.view(alice));
        assertTrue(casino.view(alice).contains("29 WRITABLE_BOOK x1 Your bets |  - 1st dozen (1-12) for $20.00 (2:1)"
                + " |  - Column 3 for $20.00 (2:1) |  - Black for $20.00 (1:1)"));
        // Slot 45 clears all three bets and refunds them, back to $500.
        casino.click(alice, 45);
        assertEquals(500.0, casino.balance(alice));

        casino.click(alice, 13);
        casino.click(alice, 44);
        // With the wheel turning, 45 neither refunds the $20 bet on 13 nor does 36 leave the
        // table; the spin still settles it.
        casino.tick(4);
        casino.click(alice, 45);
        casino.click(alice, 36);
        assertEquals(480.0, casino.balance(alice));
        casino.tick(80);
        assertSettled(1);
        assertTrue(casino.view(alice).matches("(?s).*Result \\| Landed on \\d+ \\((red|black|green)\\)\\. [01] winning.*"));

        // A bet placed and left unspun is refunded on the way back to the lobby, so stats and
        // balance still agree after one round.
        casino.click(alice, 14);
        casino.click(alice, 36);
        casino.tick(1);
        assertEquals("Casino", title());
        assertSettled(1);
    }

    @Test
    void numberBoardKeepsBetsOnBackAndRefundsOnClose() {
        // The American wheel adds the 00 pocket, held as number 37, which the stack size x37
        // shows.
        casino.plugin().getConfig().set("games.roulette.wheel", "american");
        casino.run(alice, "/casino roulette");
        casino.click(alice, 16);
        casino.tick(1);
        assertEquals("Pick a number", title());
        // Slots 0, 9 and 45 of the board bet on 0, 00 and 36, $10 each.
        casino.click(alice, 0);
        casino.click(alice, 9);
        casino.click(alice, 45);
        assertTrue(casino.view(alice).contains("9 GREEN_STAINED_GLASS_PANE x37 00 | Pays 35:1"));
        // Returning to the table keeps the three number bets staked, $30 in all.
        casino.click(alice, 49);
        casino.tick(1);
        assertTrue(casino.view(alice).contains("Your bets |  - Number 0 for $10.00 (35:1) |  - Number 00 for $10.00"
                + " (35:1) |  - Number 36 for $10.00 (35:1)"), casino.view(alice));
        assertEquals(470.0, casino.balance(alice));

        casino.click(alice, 16);
        casino.tick(1);
        // Closing the window from the number board refunds all three open bets, back to $500.
        alice.closeInventory();
        assertEquals(500.0, casino.balance(alice));
    }
}
