package dev.casino.game.blackjack;

import java.util.Locale;

import org.bukkit.Material;

/** One playing card. */
public record Card(Rank rank, Suit suit) {

    public enum Rank {
        TWO("2", 2), THREE("3", 3), FOUR("4", 4), FIVE("5", 5), SIX("6", 6), SEVEN("7", 7), EIGHT("8", 8),
        NINE("9", 9), TEN("10", 10), JACK("J", 10), QUEEN("Q", 10), KING("K", 10), ACE("A", 11);

        private final String symbol;
        private final int value;

        Rank(String symbol, int value) {
            this.symbol = symbol;
            this.value = value;
        }

        /** Blackjack value: faces count 10 and the ace 11 (Hand lowers it to 1 where needed). */
        public int value() {
            return value;
        }

        public String valueLabel() {
            return this == ACE ? "11 or 1" : String.valueOf(value);
        }
    }

    public enum Suit {
        SPADES("\u2660", "&f", Material.BLACK_DYE),
        HEARTS("\u2665", "&c", Material.RED_DYE),
        DIAMONDS("\u2666", "&c", Material.RED_DYE),
        CLUBS("\u2663", "&f", Material.BLACK_DYE);

        private final String symbol;
        private final String colour;
        private final Material material;

        Suit(String symbol, String colour, Material material) {
            this.symbol = symbol;
            this.colour = colour;
            this.material = material;
        }
    }

    public Material material() {
        return suit.material;
    }

    /** &-coded rank and suit, such as "&c&lQ♥". */
    public String label() {
        return suit.colour + "&l" + rank.symbol + suit.symbol;
    }

    /** Such as "Ace of Spades". */
    public String description() {
        return capitalised(rank.name()) + " of " + capitalised(suit.name());
    }

    private static String capitalised(String name) {
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
    }
}
