/*
 * Checks the rules the games stand on directly rather than through play: the order of BetGuard's
 * refusals, StatsManager's per-outcome totals, saving, leaderboard and daily reset, Hand
 * arithmetic, blackjack settlement and table actions, roulette bet matching and payouts, and slots
 * lines, weighted picks, config loading and paylines. Blackjack tests reach BlackjackMenu's
 * private fields and its private settle method by reflection, laying fixed hands on the table so
 * results don't depend on the shuffle. The weighted pick uses a Random whose nextInt returns a set
 * roll.
 */
package dev.casino;

import static dev.casino.game.blackjack.Card.Rank.ACE;
import static dev.casino.game.blackjack.Card.Rank.EIGHT;
import static dev.casino.game.blackjack.Card.Rank.FIVE;
import static dev.casino.game.blackjack.Card.Rank.KING;
import static dev.casino.game.blackjack.Card.Rank.NINE;
import static dev.casino.game.blackjack.Card.Rank.QUEEN;
import static dev.casino.game.blackjack.Card.Rank.SEVEN;
import static dev.casino.game.blackjack.Card.Rank.SIX;
import static dev.casino.game.blackjack.Card.Rank.TWO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.casino.game.BetGuard;
import dev.casino.game.blackjack.BlackjackMenu;
import dev.casino.game.blackjack.Card;
import dev.casino.game.blackjack.Hand;
import dev.casino.game.roulette.RouletteBet;
import dev.casino.game.roulette.RouletteBet.Type;
import dev.casino.game.slots.SlotSymbol;
import dev.casino.stats.PlayerStats;
import dev.casino.stats.StatsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: bet guard (job 20), stats (job 21), then the game rules. */
class RulesTest {

    @TempDir
    Path dir;

    /**
     * Logger handed to StatsManager and SlotSymbol.load where the test does not read the warnings.
     */
    private static final Logger LOG = Logger.getAnonymousLogger();

    /**
     * A refusal's reason is reduced to plain text by Server.plain so it compares as a string; an
     * allowed decision reads allowed.
     */
    private static String reason(BetGuard.Decision decision) {
        return decision.allowed() ? "allowed" : Server.plain(decision.reason());
    }

    @Test
    void betGuardChecksInItsOrder() throws Exception {
        // Loss limit $100 and a 5-tick cooldown are set here; the $10 and $1,000 bet limits come
        // from the default config.
        Casino casino = new Casino(dir, "betting.daily-loss-limit", 100.0, "betting.cooldown-ticks", 5);
        Player alice = casino.join("alice");
        BetGuard guard = casino.plugin().betGuard();
        PlayerStats stats = casino.plugin().stats().of(alice.getUniqueId());
        stats.selfExcluded(true);
        // A $1 stake is also under the minimum, yet the exclusion message wins, so exclusion is
        // checked first.
        assertEquals("You have self-excluded from the casino. Use /casino limit off to lift it.", reason(guard.check(alice, 1)));
        stats.selfExcluded(false);
        assertEquals("Minimum bet is $10.00.", reason(guard.check(alice, 9.99)));
        assertEquals("Maximum bet is $1,000.00.", reason(guard.check(alice, 1000.01)));
        // $500.01 passes the maximum but exceeds the $500 balance.
        assertEquals("You only have $500.00.", reason(guard.check(alice, 500.01)));
        // A $100 stake returning nothing is a $100 loss, exactly the limit, and that is already
        // enough to refuse.
        casino.plugin().stats().record(alice.getUniqueId(), "alice", 100, 0);
        assertEquals("You have hit your daily loss limit of $100.00.", reason(guard.check(alice, 10)));
        // The bypass permission lifts the loss limit that refused the bet just above.
        alice.setPermission("casinocraft.bypasslimit", true);
        assertEquals("allowed", reason(guard.check(alice, 10)));
        // Cooldown counts from markRoundEnd: after 4 of the 5 ticks bets are still refused, after
        // the fifth allowed.
        guard.markRoundEnd(alice);
        casino.tick(4);
        assertEquals("Slow down a moment.", reason(guard.check(alice, 10)));
        casino.tick(1);
        assertEquals("allowed", reason(guard.check(alice, 10)));
    }

    @Test
    void statsRecordOutcomesPersistAndRollTheDay() throws Exception {
        File file = dir.resolve("stats.yml").toFile();
        StatsManager stats = new StatsManager(file, LOG, true);
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        // Arguments are stake and amount returned: a win paying 25, a push returning 10, a loss
        // returning 0, then bob's $10 returning $50.
        stats.record(alice, "alice", 10, 25);
        stats.record(alice, "alice", 10, 10);
        stats.record(alice, "alice", 10, 0);
        stats.record(bob, "bob", 10, 50);
        // A third player only flagged self-excluded, with no rounds, does not appear in the
        // leaderboard below.
        stats.of(UUID.randomUUID()).selfExcluded(true);
        stats.save();

        StatsManager reread = new StatsManager(file, LOG, true);
        PlayerStats s = reread.of(alice);
        assertEquals(List.of(3, 1, 1, 1), List.of(s.rounds(), s.wins(), s.losses(), s.pushes()));
        // From the three rounds: wagered 30, won 25 - 10 = 15, lost 10, biggest win 15, net 35 -
        // 30 = 5, all of it today.
        assertEquals(List.of(30.0, 15.0, 10.0, 15.0, 5.0, 5.0),
                List.of(s.wagered(), s.won(), s.lost(), s.biggestWin(), s.net(), s.netToday()));
        assertEquals("alice", s.lastKnownName());
        // bob, up $40, ranks above alice, up $5; a limit of 0 still yields one entry.
        assertEquals(List.of(bob, alice), reread.leaderboard(5).stream().map(Map.Entry::getKey).toList());
        assertEquals(1, reread.leaderboard(0).size());

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // A stale day stamp written into the file makes today's net load as zero.
        yaml.set(alice + ".day-stamp", 1);
        yaml.save(file);
        assertEquals(0.0, new StatsManager(file, LOG, true).of(alice).netToday());

        // Passing false gives a manager that neither loads the file, starting alice at 0 rounds,
        // nor writes it on save, so the file still holds 3 rounds.
        StatsManager memoryOnly = new StatsManager(file, LOG, false);
        assertEquals(0, memoryOnly.of(alice).rounds());
        memoryOnly.record(alice, "alice", 10, 0);
        memoryOnly.save();
        assertEquals(3, new StatsManager(file, LOG, true).of(alice).rounds());
    }

    private static Hand hand(double stake, Card.Rank... ranks) {
        Hand hand = new Hand(stake);
        for (Card.Rank rank : ranks) hand.add(new Card(rank, Card.Suit.SPADES));
        return hand;
    }

    @Test
    void handTotalsSoftnessAndNaturals() {
        // Ace and king make a two-card 21 counting the ace as 11: soft and a natural.
        Hand natural = hand(10, ACE, KING);
        assertEquals(List.of(21, true, true), List.of(natural.total(), natural.isSoft(), natural.isBlackjack()));
        // Two aces and a nine: one ace as 11 and one as 1 give 21, soft, but three cards are no
        // natural.
        Hand twoAces = hand(10, ACE, ACE, NINE);
        assertEquals(List.of(21, true, false), List.of(twoAces.total(), twoAces.isSoft(), twoAces.isBlackjack()));
        // Ace, six and king would pass 21 with the ace as 11, so it counts 1: hard 17.
        Hand hard = hand(10, ACE, SIX, KING);
        assertEquals(List.of(17, false), List.of(hard.total(), hard.isSoft()));
        assertTrue(hand(10, KING, QUEEN, FIVE).isBust());
        // An ace and king from a split total 21 but are not a blackjack.
        Hand split = hand(10, ACE, KING);
        split.markFromSplit();
        assertFalse(split.isBlackjack());
        // King and queen split as equal ten-values though their ranks differ; king and nine do
        // not.
        assertTrue(hand(10, KING, QUEEN).isSplittable());
        assertFalse(hand(10, KING, NINE).isSplittable());
        // Three sevens reach 21 and need no more play; two sevens at 14 are still open.
        assertTrue(hand(10, SEVEN, SEVEN, SEVEN).isResolved());
        assertFalse(hand(10, SEVEN, SEVEN).isResolved());
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the target's own class, not its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void put(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // A string given for an enum-typed field is turned into that enum constant, so state can
        // be set by name.
        field.set(target, field.getType().isEnum() ? Enum.valueOf((Class) field.getType(), (String) value) : value);
    }

    /** Lays a round in progress on the table (no stake withdrawn), as if these cards had been drawn. */
    @SuppressWarnings("unchecked")
    private static void arrange(BlackjackMenu menu, Hand dealer, Hand... hands) throws ReflectiveOperationException {
        // The menu's own list is emptied and refilled in place, so references taken earlier, as in
        // the split test, see the new hands.
        List<Hand> playerHands = (List<Hand>) field(menu, "playerHands");
        playerHands.clear();
        playerHands.addAll(List.of(hands));
        // The dealer's Hand object is likewise kept, its cards removed one by one and replaced.
        Hand dealerHand = (Hand) field(menu, "dealerHand");
        while (dealerHand.size() > 0) dealerHand.removeLast();
        dealer.cards().forEach(dealerHand::add);
        // settled false lets settle run again on the same menu for each new arrangement.
        put(menu, "state", "PLAYING");
        put(menu, "bet", 10.0);
        put(menu, "activeHand", 0);
        put(menu, "insurance", 0.0);
        put(menu, "settled", false);
    }

    /** What settlement pays back for these hands. */
    private static double settle(Casino casino, Player player, BlackjackMenu menu, double insurance, Hand dealer,
                                 Hand... hands) throws ReflectiveOperationException {
        arrange(menu, dealer, hands);
        put(menu, "insurance", insurance);
        double before = casino.balance(player);
        Method settle = BlackjackMenu.class.getDeclaredMethod("settle");
        settle.setAccessible(true);
        settle.invoke(menu);
        // As no stake was withdrawn, the difference is the whole payback: a $10 win shows as 20, a
        // push as 10, a loss as 0, a natural as 25.
        return casino.balance(player) - before;
    }

    @Test
    void blackjackSettlementOrder() throws Exception {
        Casino casino = new Casino(dir);
        Player alice = casino.join("alice");
        casino.run(alice, "/casino bj");
        BlackjackMenu menu = (BlackjackMenu) alice.openedInventory().getHolder();
        // Dealer busts on 25 yet the player's 22 loses: player bust settles first.
        assertEquals(0, settle(casino, alice, menu, 0, hand(0, KING, SIX, NINE), hand(10, KING, QUEEN, TWO)));
        assertEquals("&cbust  &8|  &c-$10.00", field(menu, "banner"));
        // A natural pays 3:2, stake 10 plus 15.
        assertEquals(25, settle(casino, alice, menu, 0, hand(0, KING, QUEEN), hand(10, ACE, KING)));
        // Two naturals push.
        assertEquals(10, settle(casino, alice, menu, 0, hand(0, ACE, KING), hand(10, ACE, QUEEN)));
        // A dealer natural beats a three-card 21.
        assertEquals(0, settle(casino, alice, menu, 0, hand(0, ACE, KING), hand(10, SEVEN, SEVEN, SEVEN)));
        // Dealer bust pays even money to a standing 12.
        assertEquals(20, settle(casino, alice, menu, 0, hand(0, KING, SIX, NINE), hand(10, KING, TWO)));
        assertEquals(10, settle(casino, alice, menu, 0, hand(0, KING, EIGHT), hand(10, NINE, NINE)));
        assertEquals(0, settle(casino, alice, menu, 0, hand(0, KING, EIGHT), hand(10, KING, SEVEN)));
        // The dealer natural takes the $10 hand, but $5 insurance returns 15, that is 2:1 plus the
        // premium.
        assertEquals(15, settle(casino, alice, menu, 5, hand(0, ACE, KING), hand(10, KING, NINE)));
        Hand fromSplit = hand(10, ACE, KING);
        fromSplit.markFromSplit();
        // The split ace-king pays only even money, 20, and hand two loses 12 to 20, so the banner
        // nets even: $20 back on $20 staked.
        assertEquals(20, settle(casino, alice, menu, 0, hand(0, KING, QUEEN), fromSplit, hand(10, KING, TWO)));
        assertEquals("&7Hand 1: &awin  &7Hand 2: &close  &8|  &eeven", field(menu, "banner"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void splitDoubleAndInsuranceFollowTheTableRules() throws Exception {
        Casino casino = new Casino(dir);
        Player alice = casino.join("alice");
        casino.run(alice, "/casino bj");
        BlackjackMenu menu = (BlackjackMenu) alice.openedInventory().getHolder();
        List<Hand> hands = (List<Hand>) field(menu, "playerHands");

        arrange(menu, hand(0, KING, SEVEN), hand(10, ACE, ACE));
        // Slot 44 splits the aces, charging a second $10; the first was never withdrawn, so the
        // balance drops only to 490. Each ace gets one card and both hands stand.
        casino.click(alice, 44);
        assertEquals(490.0, casino.balance(alice));
        assertEquals(List.of(2, 2, ACE, ACE), List.of(hands.get(0).size(), hands.get(1).size(),
                hands.get(0).cards().get(0).rank(), hands.get(1).cards().get(0).rank()));
        assertTrue(hands.get(0).stood() && hands.get(1).stood());
        // After the dealer plays, the two $10 hands are recorded as $20 wagered.
        casino.tick(30);
        assertEquals(20.0, casino.plugin().stats().of(alice.getUniqueId()).wagered());

        arrange(menu, hand(0, KING, SEVEN), hand(10, EIGHT, EIGHT), hand(10, KING, TWO), hand(10, KING, FIVE),
                hand(10, KING, SIX));
        // With four hands on the table the split of eights is refused with the fail sound and no
        // fifth hand appears.
        assertEquals("alice hears BLOCK_DISPENSER_FAIL", casino.click(alice, 44));
        assertEquals(4, hands.size());

        arrange(menu, hand(0, KING, SEVEN), hand(10, FIVE, SIX));
        double before = casino.balance(alice);
        // Doubling on 11 charges $10 more, doubles the stake to 20, draws one card and passes play
        // straight to the dealer.
        casino.click(alice, 42);
        assertEquals(List.of(before - 10, 20.0, 3), List.of(casino.balance(alice), hands.get(0).stake(), hands.get(0).size()));
        assertEquals("DEALER", field(menu, "state").toString());
        casino.tick(30);

        arrange(menu, hand(0, ACE, NINE), hand(10, KING, EIGHT));
        put(menu, "insuranceOffered", true);
        before = casino.balance(alice);
        // Insurance costs half the $10 bet; a second purchase is refused.
        casino.click(alice, 36);
        assertEquals(before - 5, casino.balance(alice));
        assertEquals("alice hears BLOCK_DISPENSER_FAIL", casino.click(alice, 36));
        casino.click(alice, 40);
        casino.tick(30);
        // Dealer ace-nine is no natural, so the insurance is lost and the standing 18 loses to 20:
        // only the $5 is gone.
        assertEquals(before - 5, casino.balance(alice));

        // The shoe's backing list gets four chosen cards for the next deal.
        List<Card> shoe = (List<Card>) field(field(menu, "shoe"), "cards");
        for (Card.Rank rank : List.of(KING, NINE, ACE, EIGHT)) shoe.add(new Card(rank, Card.Suit.SPADES));
        casino.click(alice, 45);
        casino.click(alice, 36);
        casino.tick(30);
        // A new $10 deal with insurance ends where it began: $15 staked, $15 returned.
        assertEquals(before - 5, casino.balance(alice));
    }

    @Test
    void rouletteBetsWinOnTheirPocketsAndNeverOnZeros() {
        // Each case is bet type, its number, a pocket that wins and one that loses; dozens and
        // columns count from 0, so DOZEN 1 is 13-24 and COLUMN 0 holds 1, 4, ..., 34.
        Object[][] cases = {
            {Type.RED, 0, 1, 2}, {Type.BLACK, 0, 2, 1}, {Type.ODD, 0, 35, 36}, {Type.EVEN, 0, 36, 35},
            {Type.LOW, 0, 18, 19}, {Type.HIGH, 0, 19, 18}, {Type.DOZEN, 1, 13, 12}, {Type.DOZEN, 2, 36, 24},
            {Type.COLUMN, 0, 34, 35}, {Type.COLUMN, 2, 3, 1}, {Type.STRAIGHT, 17, 17, 18},
        };
        for (Object[] c : cases) {
            RouletteBet bet = new RouletteBet((Type) c[0], (int) c[1], 10);
            assertTrue(bet.wins((int) c[2]), bet + " on " + c[2]);
            assertFalse(bet.wins((int) c[3]), bet + " on " + c[3]);
            // Pocket 37 is 00; neither zero wins any bet in the table.
            assertFalse(bet.wins(0), bet + " on 0");
            assertFalse(bet.wins(37), bet + " on 00");
        }
        assertTrue(new RouletteBet(Type.STRAIGHT, 0, 10).wins(0));
        assertFalse(new RouletteBet(Type.STRAIGHT, 0, 10).wins(37));
        assertTrue(new RouletteBet(Type.STRAIGHT, 37, 10).wins(37));
        // Multipliers include the stake: straight 35:1 gives 36, column 2:1 gives 3.
        assertEquals(36.0, new RouletteBet(Type.STRAIGHT, 5, 10).payoutMultiplier());
        assertEquals(3.0, new RouletteBet(Type.COLUMN, 1, 10).payoutMultiplier());
    }

    @Test
    void slotLinesPayTriplesThenPairsFromTheLeft() {
        // Constructor order: id, material, display name, weight, three-of-a-kind payout, pair
        // payout.
        SlotSymbol cherry = new SlotSymbol("CHERRY", Material.SWEET_BERRIES, "&cCherry", 30, 7, 1.5);
        SlotSymbol bell = new SlotSymbol("BELL", Material.BELL, "&6Bell", 20, 25, 0);
        assertEquals(7.0, SlotSymbol.lineMultiplier(cherry, cherry, cherry));
        // A pair counts only on the first two reels: bell then two cherries pays nothing, and
        // bell's own pair payout is 0.
        assertEquals(1.5, SlotSymbol.lineMultiplier(cherry, cherry, bell));
        assertEquals(0.0, SlotSymbol.lineMultiplier(bell, cherry, cherry));
        assertEquals(0.0, SlotSymbol.lineMultiplier(bell, bell, cherry));
        // A null symbol voids the line even after a cherry pair.
        assertEquals(0.0, SlotSymbol.lineMultiplier(cherry, cherry, null));
    }

    private static Random rolling(int roll) {
        return new Random() {
            @Override public int nextInt(int bound) {
                // Bound 99 is the built-in reel's total weight, so rolls run 0 to 98.
                assertEquals(99, bound);
                return roll;
            }
        };
    }

    @Test
    void slotPickWalksTheWeightsAndLoadFallsBack() {
        List<SlotSymbol> reel = SlotSymbol.load(null, LOG);
        // The walk is cumulative: CHERRY covers rolls 0-29, LEMON starts at 30, SEVEN holds the
        // last roll, 98.
        assertEquals("CHERRY", SlotSymbol.pick(reel, rolling(29)).id());
        assertEquals("LEMON", SlotSymbol.pick(reel, rolling(30)).id());
        assertEquals("SEVEN", SlotSymbol.pick(reel, rolling(98)).id());

        List<String> warnings = new ArrayList<>();
        Logger logger = Logger.getAnonymousLogger();
        // Stopping parent handlers keeps the warnings off the console; the handler below only
        // collects their messages.
        logger.setUseParentHandlers(false);
        logger.addHandler(new java.util.logging.Handler() {
            @Override public void publish(java.util.logging.LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("reel.A.material", "NOT_A_THING");
        // A has an unknown material and weight 0; B names only a material.
        yaml.set("reel.A.weight", 0);
        yaml.set("reel.B.material", "BELL");
        ConfigurationSection section = yaml.getConfigurationSection("reel");
        // Two symbols are too few, so the built-in reel comes back, after A's material warning.
        assertEquals(reel, SlotSymbol.load(section, logger));
        assertEquals(List.of("Slots symbol 'A' has an unknown material 'NOT_A_THING'; using PAPER.",
                "Fewer than 3 slots symbols configured; using the built-in reel."), warnings);
        // With a third symbol the config is used: unknown material becomes PAPER, weight 0 comes
        // back as 1, missing weight as 10, missing payouts as 2.0 and 0.0, names as &f plus the
        // id.
        yaml.set("reel.C.payout3", 4);
        List<SlotSymbol> custom = SlotSymbol.load(section, logger);
        assertEquals(List.of(new SlotSymbol("A", Material.PAPER, "&fA", 1, 2.0, 0.0),
                new SlotSymbol("B", Material.BELL, "&fB", 10, 2.0, 0.0),
                new SlotSymbol("C", Material.PAPER, "&fC", 10, 4.0, 0.0)), custom);
    }

    @Test
    void slotPaylinesSkipInvalidEntriesAndFallBackToTheCentreRow() throws Exception {
        // Only (0,1,2) and (6,7,8) survive; the others are too short, out of range, not a list, or
        // negative.
        Casino casino = new Casino(dir, "games.slots.paylines",
                List.of(List.of(0, 1, 2), List.of(1, 2), List.of(0, 1, 9), "row", List.of(-1, 0, 1), List.of(6, 7, 8)));
        Player alice = casino.join("alice");
        casino.run(alice, "/casino slots");
        assertTrue(casino.view(alice).contains("Paylines: 2/2"));
        // Cell c sits at slot 10 + 9 * (c / 3) + c % 3, so cell 6 is slot 28 and the centre cells
        // 3-5 are 19-21.
        assertEquals("10 11 12 28 29 30", activeCells(casino.view(alice)));

        // The runtime config change is read when the slots menu next opens; a list with no valid
        // line logs a warning and falls back to the centre row.
        casino.plugin().getConfig().set("games.slots.paylines", List.of("none"));
        casino.run(alice, "/casino slots");
        assertTrue(casino.all().contains("No valid slots paylines configured; using the centre row only."));
        assertTrue(casino.view(alice).contains("Paylines: 1/1"));
        assertEquals("19 20 21", activeCells(casino.view(alice)));
    }

    private static String activeCells(String view) {
        // Takes the slot numbers of the lines whose lore ends by marking an active payline.
        return String.join(" ", view.lines().filter(line -> line.endsWith("On an active payline"))
                .map(line -> line.split(" ")[0]).toList());
    }
}
