package dev.casino.game.blackjack;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** A shoe of several shuffled decks, reshuffled once it runs low. */
public final class Shoe {

    private final Random random = new SecureRandom();
    private final List<Card> cards = new ArrayList<>();
    private final int decks;
    private final double reshuffleAt;

    /** {@code reshuffleAt} is the fraction of the shoe below which it needs a shuffle. */
    public Shoe(int decks, double reshuffleAt) {
        this.decks = Math.max(1, decks);
        this.reshuffleAt = reshuffleAt;
        shuffle();
    }

    /** Puts every card back and shuffles. */
    public void shuffle() {
        cards.clear();
        for (int deck = 0; deck < decks; deck++) {
            for (Card.Suit suit : Card.Suit.values()) {
                for (Card.Rank rank : Card.Rank.values()) {
                    cards.add(new Card(rank, suit));
                }
            }
        }
        Collections.shuffle(cards, random);
    }

    public Card draw() {
        // An emptied shoe is refilled rather than failing mid-round.
        if (cards.isEmpty()) {
            shuffle();
        }
        return cards.remove(cards.size() - 1);
    }

    public boolean needsShuffle() {
        return cards.size() < decks * 52 * reshuffleAt;
    }

    public int remaining() {
        return cards.size();
    }
}
