package dev.casino.game.slots;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One reel symbol. Payouts are in bet multipliers: {@code payout3} for a line
 * of three, {@code payout2} (0 = none) for a line of two adjacent from the left.
 * Configured under {@code games.slots.symbols}.
 */
public record SlotSymbol(String id, Material material, String display, int weight, double payout3, double payout2) {

    /** Loads the symbol set from config, falling back to a built-in reel. */
    public static List<SlotSymbol> load(ConfigurationSection section, Logger logger) {
        // Symbols are kept in config key order, and that order decides which weight range each
        // symbol gets in pick.
        List<SlotSymbol> out = new ArrayList<>();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection s = section.getConfigurationSection(key);
                if (s == null) {
                    continue;
                }
                String materialName = s.getString("material", "PAPER");
                Material material = Material.matchMaterial(materialName);
                // The symbol is shown as an inventory item, so a material that exists but is not
                // an item also falls back to PAPER.
                if (material == null || !material.isItem()) {
                    logger.warning("Slots symbol '" + key + "' has an unknown material '"
                            + materialName + "'; using PAPER.");
                    material = Material.PAPER;
                }
                // Weight is clamped to at least 1, so every symbol can land and pick's total stays
                // positive.
                out.add(new SlotSymbol(
                        key,
                        material,
                        s.getString("display", "&f" + key),
                        Math.max(1, s.getInt("weight", 10)),
                        s.getDouble("payout3", 2.0),
                        s.getDouble("payout2", 0.0)));
            }
        }
        // Fewer than 3 usable entries discards the whole section, not only the bad entries.
        if (out.size() < 3) {
            logger.warning("Fewer than 3 slots symbols configured; using the built-in reel.");
            return defaults();
        }
        return List.copyOf(out);
    }

    /** The built-in reel used when the config provides nothing usable. */
    static List<SlotSymbol> defaults() {
        return List.of(
                new SlotSymbol("CHERRY", Material.SWEET_BERRIES, "&cCherry", 30, 7, 1.5),
                new SlotSymbol("LEMON", Material.GLOW_BERRIES, "&eLemon", 26, 12, 0),
                new SlotSymbol("BELL", Material.BELL, "&6Bell", 20, 25, 0),
                new SlotSymbol("GOLD", Material.GOLD_INGOT, "&eGold Bar", 12, 60, 0),
                new SlotSymbol("DIAMOND", Material.DIAMOND, "&bDiamond", 8, 150, 0),
                new SlotSymbol("SEVEN", Material.NETHER_STAR, "&d&lSeven", 3, 500, 0));
    }

    /**
     * Pure payout function. Three matching symbols pay {@code payout3}; otherwise
     * two matching adjacent symbols from the left pay {@code payout2} (if non-zero).
     *
     * @return multiplier for this line, or 0 if the line loses
     */
    public static double lineMultiplier(SlotSymbol first, SlotSymbol second, SlotSymbol third) {
        // An empty cell makes the line lose instead of throwing.
        if (first == null || second == null || third == null) {
            return 0;
        }
        // Symbols match by id only. A triple is checked first, so it pays payout3 alone and never
        // payout3 plus payout2.
        if (first.id().equals(second.id()) && second.id().equals(third.id())) {
            return first.payout3();
        }
        // Only the first two cells count as a pair. A match in the second and third cells pays
        // nothing.
        if (first.id().equals(second.id()) && first.payout2() > 0) {
            return first.payout2();
        }
        return 0;
    }

    /** Weighted pick of one symbol for a reel position. */
    public static SlotSymbol pick(List<SlotSymbol> symbols, Random random) {
        // With the built-in reel the total is 99, so CHERRY lands 30 times in 99. nextInt needs a
        // total above zero, which load's clamped weights ensure.
        int total = 0;
        for (SlotSymbol s : symbols) {
            total += s.weight();
        }
        // The roll walks cumulative ranges: 0..29 gives CHERRY, 30..55 gives LEMON, and so on.
        int roll = random.nextInt(total);
        for (SlotSymbol s : symbols) {
            roll -= s.weight();
            if (roll < 0) {
                return s;
            }
        }
        // When both loops see the same list, the roll drops below zero before this point.
        return symbols.get(symbols.size() - 1);
    }
}
