package dev.casino.game.roulette;

import java.util.Set;

/** A single roulette bet: a type plus, where relevant, a number or column. */
public record RouletteBet(Type type, int number, double amount) {

    public enum Type {
        STRAIGHT("Straight up", 35),
        RED("Red", 1),
        BLACK("Black", 1),
        ODD("Odd", 1),
        EVEN("Even", 1),
        LOW("1 to 18", 1),
        HIGH("19 to 36", 1),
        DOZEN("Dozen", 2),
        COLUMN("Column", 2);

        private final String label;
        private final int oddsToOne;

        Type(String label, int oddsToOne) {
            this.label = label;
            this.oddsToOne = oddsToOne;
        }

        public String label() {
            return label;
        }

        /** Payout odds, e.g. 35 for straight up. */
        public int oddsToOne() {
            return oddsToOne;
        }
    }

    /**
     * Pockets 1 to 36 not listed here are black, and 0 and 37 are neither colour.
     */
    private static final Set<Integer> RED_POCKETS = Set.of(
            1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36);

    public static boolean isRed(int pocket) {
        return RED_POCKETS.contains(pocket);
    }

    public static boolean isBlack(int pocket) {
        return pocket >= 1 && pocket <= 36 && !RED_POCKETS.contains(pocket);
    }

    public static boolean isGreen(int pocket) {
        // 37 is the internal code for 00.
        return pocket == 0 || pocket == 37;
    }

    /** The payout multiplier applied to the stake, including it (so a 35:1 bet returns 36x). */
    public double payoutMultiplier() {
        // For example, a 2:1 dozen bet returns 3x the stake.
        return type.oddsToOne() + 1.0;
    }

    /** Whether this bet wins on the given pocket result (0, 00 or 1-36). */
    public boolean wins(int pocket) {
        // This is checked first because pocket 0 would otherwise win EVEN and LOW.
        if (isGreen(pocket)) {
            // Green always loses except a straight-up bet on that exact pocket.
            return type == Type.STRAIGHT && number == pocket;
        }
        return switch (type) {
            case STRAIGHT -> number == pocket;
            case RED -> isRed(pocket);
            case BLACK -> isBlack(pocket);
            case ODD -> pocket % 2 == 1;
            case EVEN -> pocket % 2 == 0;
            case LOW -> pocket <= 18;
            case HIGH -> pocket >= 19;
            // number is the zero-based dozen, so pocket 13 gives 12 / 12 = 1, the 2nd dozen.
            case DOZEN -> ((pocket - 1) / 12) == number;
            // number is the zero-based column, so pockets 1, 2 and 3 give 0, 1 and 2, and 34 gives
            // 0.
            case COLUMN -> ((pocket - 1) % 3) == number;
        };
    }

    public String describe() {
        return switch (type) {
            case STRAIGHT -> "Number " + (number == 37 ? "00" : number);
            case DOZEN -> switch (number) {
                case 0 -> "1st dozen (1-12)";
                case 1 -> "2nd dozen (13-24)";
                // Any number other than 0 or 1 shows as the 3rd dozen.
                default -> "3rd dozen (25-36)";
            };
            case COLUMN -> "Column " + (number + 1);
            default -> type.label();
        };
    }

    /** Display label for a pocket, e.g. {@code 0}, {@code 00} or {@code 17}. */
    public static String pocketLabel(int pocket) {
        if (pocket == 0) return "&a&l0";
        if (pocket == 37) return "&a&l00";
        // Every non-red pocket, including out-of-range values, gets the black code.
        return (isRed(pocket) ? "&c" : "&8") + pocket;
    }
}
