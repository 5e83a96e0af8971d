// Stand-in for Bukkit's Material: the item types CasinoCraft and its config.yml name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    ARROW, BARRIER, BELL, BLACK_DYE, BLACK_STAINED_GLASS_PANE, BOOK, CLOCK, COMPARATOR, DIAMOND, EMERALD,
    ENCHANTED_BOOK, ENDER_EYE, GLOW_BERRIES, GOLD_BLOCK, GOLD_INGOT, GRAY_STAINED_GLASS_PANE,
    GREEN_STAINED_GLASS_PANE, HOPPER, IRON_INGOT, LEVER, LIGHT_GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    MAGMA_CREAM, NETHER_STAR, PAPER, PLAYER_HEAD, RED_DYE, RED_STAINED_GLASS_PANE, REPEATER, SLIME_BALL, SPYGLASS,
    SWEET_BERRIES, TOTEM_OF_UNDYING, WHITE_DYE, WRITABLE_BOOK, YELLOW_STAINED_GLASS_PANE;

    /** Finds a material by name, in any case, with or without the minecraft: namespace; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Every type offered here can be held as an item. */
    public boolean isItem() {
        return true;
    }
}
