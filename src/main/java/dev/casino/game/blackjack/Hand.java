/*
 * Tracks one player hand's cards and betting state. Scoring methods recompute the best total from
 * the card list on every call. The flags set by stand, surrender, markDoubled and markFromSplit
 * feed isResolved and isBlackjack, and markDoubled also doubles the stake held here.
 */
package dev.casino.game.blackjack;

import java.util.ArrayList;
import java.util.List;

/** One player hand (there can be several after splits). */
public final class Hand {
    private final List<Card> cards = new ArrayList<>();
    private double stake;
    private boolean doubled;
    private boolean stood;
    private boolean surrendered;
    private boolean fromSplit;

    public Hand(double stake) {
        this.stake = stake;
    }

    public void add(Card card) {
        cards.add(card);
    }

    public List<Card> cards() {
        // Returns an unmodifiable copy, so callers cannot alter the hand through it; changes go
        // through add and removeLast.
        return List.copyOf(cards);
    }

    public int size() {
        return cards.size();
    }

    public Card card(int index) {
        return cards.get(index);
    }

    /** Best total of the hand (aces count 11 where they do not bust it). */
    public int total() {
        int total = 0;
        int aces = 0;
        for (Card card : cards) {
            total += card.rank().value();
            if (card.rank() == Card.Rank.ACE) {
                aces++;
            }
        }
        // Demotes one ace at a time from high to low only while the hand would bust: with ace,
        // ace, nine, if an ace's value is 11, the sum 31 drops once to 21 and the second ace stays
        // high.
        while (total > 21 && aces > 0) {
            total -= 10;
            aces--;
        }
        return total;
    }

    /** Soft = at least one ace still counted as 11. */
    public boolean isSoft() {
        int total = 0;
        int aces = 0;
        for (Card card : cards) {
            total += card.rank().value();
            if (card.rank() == Card.Rank.ACE) {
                aces++;
            }
        }
        while (total > 21 && aces > 0) {
            total -= 10;
            aces--;
        }
        // Any ace left after the same demotion loop still counts high, so ace plus six is soft,
        // but ace, six, ten (27 dropping to 17) is not.
        return aces > 0;
    }

    public boolean isBust() {
        return total() > 21;
    }

    public boolean isBlackjack() {
        // Two cards totalling 21 count as blackjack only on an unsplit hand; a split hand with the
        // same cards is just 21.
        return !fromSplit && cards.size() == 2 && total() == 21;
    }

    public boolean isSplittable() {
        // Compares point values rather than ranks, so any two ten-value cards can be split.
        return cards.size() == 2 && cards.get(0).rank().value() == cards.get(1).rank().value();
    }

    public boolean isPairOfAces() {
        return isSplittable() && cards.get(0).rank() == Card.Rank.ACE;
    }

    /** A hand is resolved when the player can no longer take action. */
    public boolean isResolved() {
        // Reaching 21 or having doubled ends the player's actions without an explicit stand.
        return stood || surrendered || isBust() || doubled || total() == 21;
    }

    public double stake() {
        return stake;
    }

    public void stake(double stake) {
        this.stake = stake;
    }

    public boolean doubled() {
        return doubled;
    }

    public void markDoubled() {
        doubled = true;
        // The stake itself changes, so stake() returns the doubled amount afterwards, e.g. 10
        // becomes 20.
        stake *= 2.0;
    }

    public boolean stood() {
        return stood;
    }

    public void stand() {
        stood = true;
    }

    public boolean surrendered() {
        return surrendered;
    }

    public void surrender() {
        surrendered = true;
    }

    public boolean fromSplit() {
        return fromSplit;
    }

    public void markFromSplit() {
        fromSplit = true;
    }

    /** Removes and returns the last card. */
    public Card removeLast() {
        // Takes the most recently added card; on an empty hand the list throws
        // IndexOutOfBoundsException.
        return cards.remove(cards.size() - 1);
    }

    /** Comma-separated labels of the cards in the hand. */
    public String describe() {
        StringBuilder builder = new StringBuilder();
        for (Card card : cards) {
            // The separator goes before every label except the first, so one card yields just its
            // label and no cards yield an empty string.
            if (!builder.isEmpty()) {
                builder.append("&7, ");
            }
            builder.append(card.label());
        }
        return builder.toString();
    }
}
