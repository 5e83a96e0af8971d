/*
 * Runs one player's blackjack table as an inventory menu, driven by a small state machine that
 * moves from BETTING through PLAYING and DEALER to FINISHED and back to betting. Clicks route by
 * state. startRound takes the wager and deals. Hit, stand, double, split and insurance act on the
 * hand at activeHand and pass control on through advanceOrDealer. playDealer then draws dealer
 * cards on a repeating scheduler task, and settle pays out once per round. Stakes are withdrawn
 * when placed, so leaving mid-round plays the hands out and settles them instead of refunding.
 */
package dev.casino.game.blackjack;

import dev.casino.CasinoPlugin;
import dev.casino.economy.CasinoEconomy;
import dev.casino.game.BetGuard;
import dev.casino.ui.MainMenu;
import dev.casino.ui.Menu;
import dev.casino.util.ItemBuilder;
import dev.casino.util.Msg;
import dev.casino.util.Sfx;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * A blackjack table in an inventory GUI.
 *
 * <p>Layout: the dealer's cards sit across the top row and the player's active
 * hand across the middle. Below them are the playing actions, and the betting
 * controls sit on the bottom row.</p>
 */
public final class BlackjackMenu extends Menu {

    /**
     * Slots count from 0 in rows of nine, so these five sit in the middle of the top row; the
     * dealer can show at most five cards, and the animated dealer stops drawing at that count.
     */
    private static final int[] DEALER_SLOTS = {2, 3, 4, 5, 6};
    /**
     * Third-row slots for the active hand only; cards past the fifth are held in the hand but not
     * drawn.
     */
    private static final int[] PLAYER_SLOTS = {20, 21, 22, 23, 24};
    /**
     * One tab per split hand, shown only when there is more than one hand; split() caps hands at
     * four, so the fifth slot stays unused.
     */
    private static final int[] SPLIT_TAB_SLOTS = {29, 30, 31, 32, 33};

    private static final int SLOT_DEALER_INFO = 13;
    private static final int SLOT_CARD_VALUES = 17;
    private static final int SLOT_STATUS = 26;

    private static final int SLOT_HIT = 38;
    private static final int SLOT_STAND = 40;
    private static final int SLOT_DOUBLE = 42;
    private static final int SLOT_SPLIT = 44;
    private static final int SLOT_INSURANCE = 36;

    private static final int SLOT_BET_DOWN = 47;
    private static final int SLOT_BET_DISPLAY = 49;
    private static final int SLOT_BET_UP = 51;
    private static final int SLOT_DEAL = 45;
    private static final int SLOT_BACK = 53;

    /**
     * BETTING and FINISHED both accept bet and deal clicks; PLAYING accepts actions; DEALER
     * ignores everything but the leave button.
     */
    private enum State { BETTING, PLAYING, DEALER, FINISHED }

    private final Shoe shoe;

    /**
     * Holds one hand, or up to four after splits, in play order; a split inserts the new hand
     * right after the one being split.
     */
    private final List<Hand> playerHands = new ArrayList<>();
    /**
     * Final and reused every round, so startRound empties it through resetDealer rather than
     * replacing it.
     */
    private final Hand dealerHand = new Hand(0);

    private State state = State.BETTING;
    /**
     * Carries over between rounds, so "Deal again" wagers the same amount unless the bet controls
     * change it.
     */
    private double bet;
    /**
     * Index into playerHands of the hand being played; it only moves forward, through
     * advanceOrDealer.
     */
    private int activeHand;
    /**
     * Amount paid for insurance this round; 0 means none was bought, and the insurance button is
     * shown only while this is 0.
     */
    private double insurance;
    private boolean insuranceOffered;
    /**
     * Guards settle so a round is paid at most once, even when the timer and a forfeit both reach
     * it.
     */
    private boolean settled;
    /**
     * The running dealer timer, or null when none is active; every path that stops the timer also
     * clears this field.
     */
    private BukkitTask animation;
    /**
     * Legacy-colour text shown on the status item; an empty string hides that line.
     */
    private String banner = "";

    public BlackjackMenu(final CasinoPlugin plugin, final Player player) {
        super(plugin, player, 6, Msg.bold("Blackjack", NamedTextColor.GOLD));
        // Deck count defaults to 6 and the reshuffle threshold to 0.25; needsShuffle is checked
        // only at the start of a round, never mid-hand.
        this.shoe = new Shoe(plugin.getConfig().getInt("games.blackjack.decks", 6),
            plugin.getConfig().getDouble("games.blackjack.reshuffle-at", 0.25));
        // The opening bet is the configured minimum, passed through the guard so it stays inside
        // its allowed range.
        this.bet = plugin.betGuard().clamp(plugin.getConfig().getDouble("betting.min-bet", 10));
    }

    @Override
    public boolean isBusy() {
        // Reports the menu as busy only while the dealer's cards are being drawn on the timer.
        return this.state == State.DEALER;
    }

    @Override
    public void render() {
        // Clearing first drops items left from the previous state, such as action buttons after a
        // round ends; fillEmpty runs last, so it covers only the slots nothing else set.
        this.clear();
        final CasinoEconomy economy = this.plugin.economy();

        this.renderDealer();
        this.renderPlayer();
        this.renderStatus();

        if (this.state == State.PLAYING || this.state == State.DEALER) {
            this.renderActions();
        } else {
            // In FINISHED, renderActions runs after the bet controls and puts "Deal again" over
            // the plain Deal button in the same slot; in BETTING it returns at once.
            this.renderBetControls(economy);
            this.renderActions();
        }

        this.set(SLOT_CARD_VALUES, this.cardValues());
        this.set(SLOT_BACK, ItemBuilder.of(Material.BARRIER).name("&cLeave table")
            .lore("&7Return to the casino lobby.")
            .loreIf(this.state == State.PLAYING, "&cYour current hand will be forfeited.")
            .build());
        this.fillEmpty(ItemBuilder.of(Material.GREEN_STAINED_GLASS_PANE).name(" ").build());
    }

    private void renderDealer() {
        final List<Card> cards = this.dealerHand.cards();
        for (int i = 0; i < DEALER_SLOTS.length && i < cards.size(); i++) {
            // The second dealer card stays face down only during PLAYING; once the dealer plays or
            // the round ends, every card shows.
            final boolean hidden = i == 1 && this.state == State.PLAYING;
            this.set(DEALER_SLOTS[i], hidden ? this.faceDown() : this.cardIcon(cards.get(i)));
        }
        final String dealerLabel = switch (this.state) {
            case BETTING -> "&7Waiting for your bet";
            // While the hole card is hidden, only the upcard's rank value is shown, such as 11 for
            // an ace.
            case PLAYING -> "&fShowing &e" + this.upcardTotal();
            default -> "&fTotal: &e" + this.dealerHand.total()
                + (this.dealerHand.isBust() ? " &c(bust)" : "");
        };
        this.set(SLOT_DEALER_INFO, ItemBuilder.of(Material.PLAYER_HEAD)
            .name("&6Dealer")
            .lore(dealerLabel)
            .loreIf(this.state != State.BETTING && this.state != State.PLAYING && this.dealerHand.isBlackjack(), "&d&lBlackjack!")
            .build());
    }

    private int upcardTotal() {
        return this.dealerHand.size() > 0 ? this.dealerHand.card(0).rank().value() : 0;
    }

    private void renderPlayer() {
        if (this.playerHands.isEmpty()) {
            return;
        }
        // Only the active hand's cards are laid out; the other hands show only as summaries in the
        // split tabs.
        final Hand hand = this.playerHands.get(this.activeHand);
        final List<Card> cards = hand.cards();
        for (int i = 0; i < PLAYER_SLOTS.length && i < cards.size(); i++) {
            this.set(PLAYER_SLOTS[i], this.cardIcon(cards.get(i)));
        }

        if (this.playerHands.size() > 1) {
            for (int i = 0; i < this.playerHands.size() && i < SPLIT_TAB_SLOTS.length; i++) {
                final Hand other = this.playerHands.get(i);
                final boolean current = i == this.activeHand;
                this.set(SPLIT_TAB_SLOTS[i],
                    ItemBuilder.of(current ? Material.LIME_STAINED_GLASS_PANE : other.isResolved() ? Material.GRAY_STAINED_GLASS_PANE : Material.YELLOW_STAINED_GLASS_PANE)
                        .name((current ? "&a&lHand " : "&7Hand ") + (i + 1))
                        .lore("&7Cards: " + other.describe(),
                            "&7Total: &e" + other.total(),
                            "&7Stake: &6" + this.plugin.economy().format(other.stake()))
                        .loreIf(other.isBust(), "&c Bust")
                        .loreIf(other.stood(), "&7 Stood")
                        .glow(current)
                        .build());
            }
        }
    }

    private void renderStatus() {
        // Null before the first deal, which picks the "place a bet" prompt below.
        final Hand hand = this.playerHands.isEmpty() ? null : this.playerHands.get(this.activeHand);
        final ItemBuilder builder = ItemBuilder.of(Material.PAPER)
            .name("&e&lYour hand");
        if (hand == null) {
            builder.lore("&7Place a bet to begin.");
        } else {
            builder.lore("&7Cards: " + hand.describe(),
                "&7Total: &e" + hand.total() + (hand.isSoft() ? " &7(soft)" : ""),
                "&7Stake: &6" + this.plugin.economy().format(hand.stake()));
            if (this.playerHands.size() > 1) {
                builder.lore("&7Playing hand &f" + (this.activeHand + 1) + "&7/&f" + this.playerHands.size());
            }
        }
        if (!this.banner.isEmpty()) {
            builder.blankLine().lore(this.banner);
        }
        // The shoe count is shown in every state, including before any deal.
        builder.blankLine().lore("&8Shoe: " + this.shoe.remaining() + " cards left");
        this.set(SLOT_STATUS, builder.build());
    }

    private void renderBetControls(final CasinoEconomy economy) {
        this.set(SLOT_BET_DOWN, ItemBuilder.of(Material.RED_STAINED_GLASS_PANE)
            .name("&c- Decrease bet")
            .lore("&7Left click: &f-" + economy.format(this.step()),
                "&7Right click: &fminimum")
            .build());
        // The stack size shows the bet as a share of the max bet, from 1 to 64 items; see
        // amountForBet.
        this.set(SLOT_BET_DISPLAY, ItemBuilder.of(Material.GOLD_INGOT, this.amountForBet())
            .name("&6&lBet: " + economy.format(this.bet))
            .lore("&7Balance: &a" + economy.format(economy.balance(this.player)),
                "&7Range: &f" + economy.format(this.plugin.betGuard().minBet())
                    + " &7- &f" + economy.format(this.plugin.betGuard().maxBet()))
            .build());
        this.set(SLOT_BET_UP, ItemBuilder.of(Material.LIME_STAINED_GLASS_PANE)
            .name("&a+ Increase bet")
            .lore("&7Left click: &f+" + economy.format(this.step()),
                "&7Right click: &fmaximum")
            .build());
        this.set(SLOT_DEAL, ItemBuilder.of(Material.EMERALD)
            .name("&a&lDeal")
            .lore("&7Wager &6" + economy.format(this.bet) + " &7and deal.")
            .glow(true)
            .build());
    }

    private void renderActions() {
        if (this.state == State.BETTING) {
            return;
        }
        // DEALER and FINISHED share this branch, so "Deal again" also shows while the dealer
        // draws, but onClick ignores clicks in DEALER.
        if (this.state != State.PLAYING) {
            this.set(SLOT_DEAL, ItemBuilder.of(Material.EMERALD)
                .name("&a&lDeal again")
                .lore("&7Bet: &6" + this.plugin.economy().format(this.bet),
                    "&7Adjust it with the controls below.")
                .glow(true)
                .build());
            return;
        }

        final Hand hand = this.playerHands.get(this.activeHand);
        final CasinoEconomy economy = this.plugin.economy();

        this.set(SLOT_HIT, ItemBuilder.of(Material.LIME_STAINED_GLASS_PANE)
            .name("&a&lHit")
            .lore("&7Draw another card.")
            .build());

        this.set(SLOT_STAND, ItemBuilder.of(Material.RED_STAINED_GLASS_PANE)
            .name("&c&lStand")
            .lore("&7Keep &e" + hand.total() + " &7and pass to the dealer.")
            .build());

        // Doubling is offered only on the first two cards and only if the balance covers another
        // full stake; doubleDown repeats the config and card checks and relies on the withdrawal
        // for the money check.
        final boolean canDouble = this.plugin.getConfig().getBoolean("games.blackjack.allow-double-down", true)
            && hand.size() == 2 && economy.has(this.player, hand.stake());
        this.set(SLOT_DOUBLE, ItemBuilder.of(canDouble ? Material.GOLD_BLOCK : Material.GRAY_STAINED_GLASS_PANE)
            .name(canDouble ? "&6&lDouble down" : "&8Double down")
            .lore(canDouble
                ? new String[]{"&7Double to &6" + economy.format(hand.stake() * 2) + " &7and take one card."}
                : new String[]{"&8Only on your first two cards,", "&8and you need the balance."})
            .build());

        // Up to four hands in total, and the split must be able to match the current hand's stake.
        final boolean canSplit = this.plugin.getConfig().getBoolean("games.blackjack.allow-split", true)
            && hand.isSplittable() && this.playerHands.size() < 4 && economy.has(this.player, hand.stake());
        this.set(SLOT_SPLIT, ItemBuilder.of(canSplit ? Material.IRON_INGOT : Material.GRAY_STAINED_GLASS_PANE)
            .name(canSplit ? "&f&lSplit" : "&8Split")
            .lore(canSplit
                ? new String[]{"&7Split the pair into two hands,", "&7matching your &6" + economy.format(hand.stake()) + " &7stake."}
                : new String[]{"&8Needs a matching pair", "&8and enough balance."})
            .build());

        // Shown only while the offer is open and nothing has been paid yet; hit and playDealer
        // close the offer, and takeInsurance sets the amount.
        if (this.insuranceOffered && this.insurance == 0) {
            this.set(SLOT_INSURANCE, ItemBuilder.of(Material.TOTEM_OF_UNDYING)
                .name("&b&lInsurance")
                .lore("&7Dealer shows an ace.",
                    "&7Pay &6" + economy.format(this.bet / 2) + " &7to insure",
                    "&7against dealer blackjack. Pays 2:1.")
                .glow(true)
                .build());
        }
    }

    private ItemStack cardIcon(final Card card) {
        return ItemBuilder.of(card.material())
            .name(card.label())
            .lore("&7" + card.description(), "&7Worth &e" + card.rank().valueLabel())
            .build();
    }

    private ItemStack cardValues() {
        final ItemBuilder builder = ItemBuilder.of(Material.ENCHANTED_BOOK)
            .name("&e&lCard values")
            .lore("&7What each card is worth:")
            .blankLine();
        // A fixed reference card built from literals; it does not read the Card or Rank values.
        builder.lore("&f2 &7to &f10 &8- &etheir number");
        builder.lore("&fJ &7Jack &8- &e10");
        builder.lore("&fQ &7Queen &8- &e10");
        builder.lore("&fK &7King &8- &e10");
        builder.lore("&fA &7Ace &8- &e11 or 1");
        builder.blankLine().lore("&8An ace counts as 11 until that would",
            "&8bust the hand, then it drops to 1.",
            "&8Ace plus a ten-card is blackjack.");
        return builder.build();
    }

    private ItemStack faceDown() {
        return ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE)
            .name("&8Face down")
            .lore("&7The dealer's hole card.")
            .build();
    }

    private int amountForBet() {
        final double max = this.plugin.betGuard().maxBet();
        // Scales the bet to a 1-64 stack: a bet of 250 with a max of 1000 gives round(0.25 × 64) =
        // 16. Math.max(1, max) keeps the divisor at least 1, and the outer clamp keeps a tiny bet
        // at one item.
        return (int) Math.max(1, Math.min(64, Math.round((this.bet / Math.max(1, max)) * 64)));
    }

    private double step() {
        final List<Double> presets = this.plugin.getConfig().getDoubleList("betting.presets");
        // Left clicks on the bet controls move the bet by the first configured preset, or by 10
        // when there are none.
        return presets.isEmpty() ? 10 : presets.get(0);
    }

    @Override
    public void onClick(final InventoryClickEvent event) {
        // Uses the raw slot, so clicks are matched against the menu's own slot numbers.
        final int slot = event.getRawSlot();
        final boolean right = event.getClick().isRightClick();

        // Leaving works in every state; forfeitIfPlaying settles any round that is under way
        // before the menu is replaced.
        if (slot == SLOT_BACK) {
            Sfx.click(this.player);
            this.forfeitIfPlaying();
            this.switchTo(new MainMenu(this.plugin, this.player));
            return;
        }

        if (this.state == State.BETTING || this.state == State.FINISHED) {
            this.handleBettingClick(slot, right);
            return;
        }
        // Clicks in DEALER fall through here and are ignored while the timer draws.
        if (this.state == State.PLAYING) {
            this.handlePlayingClick(slot);
        }
    }

    private void handleBettingClick(final int slot, final boolean right) {
        final BetGuard guard = this.plugin.betGuard();
        switch (slot) {
            case SLOT_BET_DOWN -> {
                // Right click jumps straight to the limit; left click steps and is clamped, so
                // repeated clicks stop at the minimum.
                this.bet = right ? guard.minBet() : guard.clamp(this.bet - this.step());
                Sfx.chip(this.player);
                this.banner = "";
                this.refresh();
            }
            case SLOT_BET_UP -> {
                this.bet = right ? guard.maxBet() : guard.clamp(this.bet + this.step());
                Sfx.chip(this.player);
                this.banner = "";
                this.refresh();
            }
            case SLOT_DEAL -> this.startRound();
            default -> {
            }
        }
    }

    private void handlePlayingClick(final int slot) {
        // Playing on declines the insurance on offer, and a dealer natural then settles at once.
        if (this.insuranceOffered && this.dealerHand.isBlackjack()
            && (slot == SLOT_HIT || slot == SLOT_STAND || slot == SLOT_DOUBLE || slot == SLOT_SPLIT)) {
            this.playDealer();
            return;
        }
        switch (slot) {
            case SLOT_HIT -> this.hit();
            case SLOT_STAND -> this.stand();
            case SLOT_DOUBLE -> this.doubleDown();
            case SLOT_SPLIT -> this.split();
            case SLOT_INSURANCE -> this.takeInsurance();
            default -> {
            }
        }
    }

    // ------------------------------------------------------------------
    // Round flow
    // ------------------------------------------------------------------

    private void startRound() {
        // Checks the bet against the guard's rules before any money moves, and puts the guard's
        // reason on the banner as plain text.
        final BetGuard.Decision decision = this.plugin.betGuard().check(this.player, this.bet);
        if (!decision.allowed()) {
            Sfx.deny(this.player);
            this.banner = "&c" + legacySafe(decision.reason());
            this.player.sendMessage(this.plugin.prefix().append(decision.reason()));
            this.refresh();
            return;
        }
        // The wager is withdrawn before the table is reset, so a failed withdrawal leaves the
        // previous round's cards on show.
        if (!this.plugin.economy().withdraw(this.player, this.bet)) {
            Sfx.deny(this.player);
            this.banner = "&cCould not take your wager.";
            this.refresh();
            return;
        }

        if (this.shoe.needsShuffle()) {
            this.shoe.shuffle();
        }

        this.playerHands.clear();
        this.resetDealer();
        this.activeHand = 0;
        this.insurance = 0;
        this.insuranceOffered = false;
        this.settled = false;
        this.banner = "";

        final Hand hand = new Hand(this.bet);
        // Cards are dealt alternately, player then dealer, twice, so the dealer's second card is
        // the hidden hole card.
        hand.add(this.shoe.draw());
        this.dealerHand.add(this.shoe.draw());
        hand.add(this.shoe.draw());
        this.dealerHand.add(this.shoe.draw());
        this.playerHands.add(hand);

        this.state = State.PLAYING;
        Sfx.deal(this.player);

        // A natural on either side ends the player's turn at once, and the dealer's hand is then
        // resolved and settled. When the dealer shows an ace, insurance is offered first and a
        // dealer natural ends the round on the player's next move.
        final boolean offerInsurance = this.plugin.getConfig().getBoolean("games.blackjack.allow-insurance", true)
            && this.dealerHand.card(0).rank() == Card.Rank.ACE;
        // A player natural goes straight to the dealer; a dealer natural ends the round now only
        // when no insurance is offered, otherwise handlePlayingClick or takeInsurance ends it on
        // the next click.
        if (hand.isBlackjack() || (this.dealerHand.isBlackjack() && !offerInsurance)) {
            this.playDealer();
            return;
        }
        this.insuranceOffered = offerInsurance;
        this.refresh();
    }

    private void resetDealer() {
        while (this.dealerHand.size() > 0) {
            // Cards are taken off one by one because the dealer's Hand object is final and reused.
            this.dealerHand.removeLast();
        }
    }

    private void hit() {
        final Hand hand = this.playerHands.get(this.activeHand);
        hand.add(this.shoe.draw());
        Sfx.deal(this.player);
        // Hitting declines insurance: the offer is closed even if nothing was bought.
        this.insuranceOffered = false;
        if (hand.isBust()) {
            this.banner = "&cHand " + (this.activeHand + 1) + " busted with " + hand.total() + ".";
            this.advanceOrDealer();
            return;
        }
        // A hand that reaches exactly 21 is passed on with no further input; its resolved status
        // is not changed here.
        if (hand.total() == 21) {
            this.advanceOrDealer();
            return;
        }
        this.refresh();
    }

    private void stand() {
        this.playerHands.get(this.activeHand).stand();
        Sfx.click(this.player);
        this.advanceOrDealer();
    }

    private void doubleDown() {
        final Hand hand = this.playerHands.get(this.activeHand);
        // Re-checks the rules the button showed, because a click can land on the greyed-out button
        // too.
        if (!this.plugin.getConfig().getBoolean("games.blackjack.allow-double-down", true) || hand.size() != 2) {
            Sfx.deny(this.player);
            return;
        }
        // Takes another stake equal to the hand's current stake before the card is drawn, so a
        // failed payment leaves the hand untouched.
        if (!this.plugin.economy().withdraw(this.player, hand.stake())) {
            Sfx.deny(this.player);
            this.banner = "&cNot enough money to double.";
            this.refresh();
            return;
        }
        hand.markDoubled();
        hand.add(this.shoe.draw());
        Sfx.chip(this.player);
        Sfx.deal(this.player);
        if (hand.isBust()) {
            this.banner = "&cDoubled and busted with " + hand.total() + ".";
        }
        // After doubling, exactly one card is drawn and play always moves on, whether or not the
        // hand busted.
        this.advanceOrDealer();
    }

    private void split() {
        final Hand hand = this.playerHands.get(this.activeHand);
        if (!this.plugin.getConfig().getBoolean("games.blackjack.allow-split", true)
            || !hand.isSplittable() || this.playerHands.size() >= 4) {
            Sfx.deny(this.player);
            return;
        }
        if (!this.plugin.economy().withdraw(this.player, hand.stake())) {
            Sfx.deny(this.player);
            this.banner = "&cNot enough money to split.";
            this.refresh();
            return;
        }
        // The new hand gets the same stake that was just withdrawn, and both halves are marked as
        // coming from a split.
        final Hand second = new Hand(hand.stake());
        second.markFromSplit();
        hand.markFromSplit();
        // The second card of the pair moves to the new hand, then each hand draws one card to get
        // back to two.
        second.add(hand.removeLast());
        hand.add(this.shoe.draw());
        second.add(this.shoe.draw());
        // Inserted right after the active hand so advanceOrDealer visits it next, before any hands
        // split earlier.
        this.playerHands.add(this.activeHand + 1, second);
        Sfx.chip(this.player);
        Sfx.deal(this.player);

        // Split aces draw one card each and stand.
        if (hand.card(0).rank() == Card.Rank.ACE) {
            hand.stand();
            second.stand();
            this.advanceOrDealer();
            return;
        }
        this.refresh();
    }

    private void takeInsurance() {
        if (!this.insuranceOffered || this.insurance > 0) {
            Sfx.deny(this.player);
            return;
        }
        // Insurance always costs half the round's base bet, not half of any doubled or split
        // stake.
        final double cost = this.bet / 2;
        if (!this.plugin.economy().withdraw(this.player, cost)) {
            Sfx.deny(this.player);
            this.banner = "&cNot enough money for insurance.";
            this.refresh();
            return;
        }
        this.insurance = cost;
        this.insuranceOffered = false;
        Sfx.chip(this.player);
        this.banner = "&bInsured for " + this.plugin.economy().format(cost) + ".";
        // Buying insurance against a dealer natural ends the round at once; the insurance is paid
        // out in settle.
        if (this.dealerHand.isBlackjack()) {
            this.playDealer();
            return;
        }
        this.refresh();
    }

    private void advanceOrDealer() {
        // Only hands after the active one are searched, since earlier ones are already played;
        // resolved hands, such as split aces, are skipped.
        for (int i = this.activeHand + 1; i < this.playerHands.size(); i++) {
            if (!this.playerHands.get(i).isResolved()) {
                this.activeHand = i;
                this.refresh();
                return;
            }
        }
        this.playDealer();
    }

    // ------------------------------------------------------------------
    // Dealer play, animated
    // ------------------------------------------------------------------

    private void playDealer() {
        // Setting DEALER before the refresh reveals the hole card and blocks further playing
        // clicks.
        this.state = State.DEALER;
        this.insuranceOffered = false;
        this.refresh();

        // When every hand busted, the dealer draws nothing and the round settles on the first
        // tick.
        final boolean anyLive = this.playerHands.stream().anyMatch(hand -> !hand.isBust() && !hand.surrendered());
        final boolean hitSoft17 = this.plugin.getConfig().getBoolean("games.blackjack.dealer-hits-soft-17", true);

        this.animation = this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, new Runnable() {
            @Override
            public void run() {
                // If the player logs off, the dealer stops drawing and the round is settled with
                // the cards already on the table.
                if (!BlackjackMenu.this.player.isOnline()) {
                    this.cancel();
                    BlackjackMenu.this.settle();
                    return;
                }
                // The dealer draws below 17, and on a soft 17 when configured; a dealer natural
                // never draws. With a soft 17 (ace and six) and hitSoft17 true, one more card is
                // drawn.
                final boolean mustDraw = anyLive
                    && !BlackjackMenu.this.dealerHand.isBlackjack()
                    && (BlackjackMenu.this.dealerHand.total() < 17
                        || (hitSoft17 && BlackjackMenu.this.dealerHand.total() == 17 && BlackjackMenu.this.dealerHand.isSoft()));
                // The dealer also stops at five cards, the number of dealer slots, even if the
                // total is still under 17.
                if (mustDraw && BlackjackMenu.this.dealerHand.size() < DEALER_SLOTS.length) {
                    BlackjackMenu.this.dealerHand.add(BlackjackMenu.this.shoe.draw());
                    Sfx.deal(BlackjackMenu.this.player);
                    BlackjackMenu.this.refresh();
                    return;
                }
                // The timer is stopped before settling so no further tick can draw for a finished
                // round.
                this.cancel();
                BlackjackMenu.this.state = State.FINISHED;
                BlackjackMenu.this.settle();
                BlackjackMenu.this.refresh();
            }

            // Cancels through the saved field and clears it, so forfeitIfPlaying and onClose do
            // not cancel it a second time.
            private void cancel() {
                if (BlackjackMenu.this.animation != null) {
                    BlackjackMenu.this.animation.cancel();
                    BlackjackMenu.this.animation = null;
                }
            }
        }, 12L, 12L);
    }

    // ------------------------------------------------------------------
    // Settlement
    // ------------------------------------------------------------------

    private synchronized void settle() {
        // A second call in the same round returns here and pays nothing more; startRound clears
        // the flag.
        if (this.settled) {
            return;
        }
        this.settled = true;
        this.state = State.FINISHED;

        final CasinoEconomy economy = this.plugin.economy();
        final double blackjackPayout = this.plugin.getConfig().getDouble("games.blackjack.blackjack-payout", 1.5);
        final int dealerTotal = this.dealerHand.total();
        final boolean dealerBust = this.dealerHand.isBust();
        final boolean dealerNatural = this.dealerHand.isBlackjack();

        // Insurance counts toward the stake for net and stats, even though it is paid out apart
        // from the hands.
        double totalStake = this.playerHands.stream().mapToDouble(Hand::stake).sum() + this.insurance;
        double totalReturn = 0;
        final StringBuilder summary = new StringBuilder();

        if (this.insurance > 0 && dealerNatural) {
            // Example: 50 of insurance returns 150 on a dealer natural; without a natural it
            // returns nothing and is lost.
            totalReturn += this.insurance * 3; // 2:1 win plus the stake back
        }

        // Checks run in order, so a bust hand loses even when the dealer busts, and a natural is
        // settled before any total is compared.
        for (int i = 0; i < this.playerHands.size(); i++) {
            final Hand hand = this.playerHands.get(i);
            final double stake = hand.stake();
            double back;
            String outcome;
            if (hand.surrendered()) {
                back = stake / 2;
                outcome = "&7surrendered";
            } else if (hand.isBust()) {
                back = 0;
                outcome = "&cbust";
            } else if (hand.isBlackjack() && !dealerNatural) {
                // With the default 1.5 payout, a stake of 100 returns 250: the stake back plus
                // 150.
                back = stake + stake * blackjackPayout;
                outcome = "&d&lblackjack";
            } else if (dealerNatural && !hand.isBlackjack()) {
                back = 0;
                outcome = "&cdealer blackjack";
            } else if (hand.isBlackjack() && dealerNatural) {
                back = stake;
                outcome = "&epush";
            } else if (dealerBust) {
                // Even-money wins return twice the stake, so 100 returns 200; a push returns just
                // the stake.
                back = stake * 2;
                outcome = "&adealer bust";
            } else if (hand.total() > dealerTotal) {
                back = stake * 2;
                outcome = "&awin";
            } else if (hand.total() == dealerTotal) {
                back = stake;
                outcome = "&epush";
            } else {
                back = 0;
                outcome = "&close";
            }
            totalReturn += back;
            if (this.playerHands.size() > 1) {
                summary.append("&7Hand ").append(i + 1).append(": ").append(outcome).append("  ");
            } else {
                summary.append(outcome);
            }
        }

        // One deposit covers every hand and the insurance, made only when something is returned.
        if (totalReturn > 0) {
            economy.deposit(this.player, totalReturn);
        }
        // Example: one hand of 100 that loses, with 50 of insurance that wins, gives 150 − 150 =
        // 0, a push sound and "even".
        final double net = totalReturn - totalStake;
        this.plugin.stats().record(this.player.getUniqueId(), this.player.getName(), totalStake, totalReturn);
        this.plugin.betGuard().markRoundEnd(this.player);

        if (this.player.isOnline()) {
            if (net > 0) {
                // A net gain of at least twice the base bet plays the jackpot sound instead of the
                // win sound.
                if (net >= this.bet * 2) {
                    Sfx.jackpot(this.player);
                } else {
                    Sfx.win(this.player);
                }
            } else if (net < 0) {
                Sfx.lose(this.player);
            } else {
                Sfx.push(this.player);
            }
        }

        // The trimmed per-hand summary is followed by the net result, which is shown even if the
        // player has left.
        this.banner = summary.toString().trim() + "  &8|  "
            + (net > 0 ? "&a+" + economy.format(net) : net < 0 ? "&c-" + economy.format(-net) : "&eeven");
    }

    private void forfeitIfPlaying() {
        // Does nothing in BETTING or FINISHED, so leaving between rounds costs nothing.
        if (this.state == State.PLAYING || this.state == State.DEALER) {
            // Leaving mid-hand stands the hands; the stakes already left the
            // player's account and must be played out against the dealer.
            this.playerHands.forEach(hand -> {
                if (!hand.isResolved()) {
                    hand.stand();
                }
            });
            // The timer is stopped first so it cannot draw or settle alongside the draws below.
            if (this.animation != null) {
                this.animation.cancel();
                this.animation = null;
            }
            final boolean hitSoft17 = this.plugin.getConfig().getBoolean("games.blackjack.dealer-hits-soft-17", true);
            final boolean anyLive = this.playerHands.stream().anyMatch(hand -> !hand.isBust());
            // Follows the timer's drawing rule but draws all at once, with no five-card stop.
            while (anyLive && !this.dealerHand.isBlackjack()
                && (this.dealerHand.total() < 17
                    || (hitSoft17 && this.dealerHand.total() == 17 && this.dealerHand.isSoft()))) {
                this.dealerHand.add(this.shoe.draw());
            }
            // Settles right away; the settled flag means a repeat call, or a later timer tick,
            // pays nothing more.
            this.settle();
        }
    }

    @Override
    public void onClose() {
        this.forfeitIfPlaying();
        // In BETTING or FINISHED a timer may not exist; this only stops one that is still set
        // after forfeiting.
        if (this.animation != null) {
            this.animation.cancel();
            this.animation = null;
        }
    }

    private static String legacySafe(final Component component) {
        // The plain-text serializer drops all styling, so the reason can be embedded in the
        // legacy-colour banner string.
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
