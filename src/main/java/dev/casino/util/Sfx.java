package dev.casino.util;

import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;

/**
 * Small helpers for casino sound effects. All sounds play in the {@code MASTER} category at the
 * player's location, and are gated by a global enabled flag (default on) set via
 * {@link #setEnabled(boolean)}.
 */
public final class Sfx {

    /**
     * Shared by every player. It starts true whenever the class loads, and nothing here stores it.
     */
    private static boolean enabled = true;

    private Sfx() {
    }

    /** Globally enable/disable all casino SFX. */
    public static void setEnabled(boolean value) {
        enabled = value;
    }

    // ---------------------------------------------------------------- core

    /** Central play method; skipped when disabled or the player is offline. */
    private static void play(Player player, Sound sound, float volume, float pitch) {
        // The flag is checked first, so when sounds are off no player state is read. Offline
        // players are skipped before their location is read.
        if (!enabled || !player.isOnline()) return;
        // Player.playSound is heard only by this player, not by anyone nearby. MASTER follows only
        // the master volume slider.
        player.playSound(player.getLocation(), sound, SoundCategory.MASTER, volume, pitch);
    }

    // ---------------------------------------------------------------- general

    /** A short, soft UI click. */
    public static void click(Player player) {
        // Pitch scales the playback rate, and the client clamps it to 0.5–2.0. At 1.4 the sound
        // plays about 40% higher and faster.
        play(player, Sound.UI_BUTTON_CLICK, 0.5f, 1.4f);
    }

    /** Card dealt. */
    public static void deal(Player player) {
        play(player, Sound.ITEM_ARMOR_EQUIP_CHAIN, 0.6f, 1.6f);
    }

    /** Chip placed / bet recorded. */
    public static void chip(Player player) {
        play(player, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.2f);
    }

    /** One tick of a spinning reel. */
    public static void reelTick(Player player) {
        play(player, Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, 1.5f);
    }

    /** One reel settling into place. */
    public static void reelStop(Player player) {
        play(player, Sound.BLOCK_LEVER_CLICK, 0.8f, 0.9f);
    }

    /** A regular (non-jackpot) win. */
    public static void win(Player player) {
        play(player, Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f);
    }

    /** The jackpot: a firework launch plus an amethyst chime. */
    public static void jackpot(Player player) {
        // Both sounds start on the same tick and layer over each other. Each one passes its own
        // enabled and online check.
        play(player, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 1.0f);
        play(player, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.5f);
    }

    /** A loss. */
    public static void lose(Player player) {
        play(player, Sound.ENTITY_VILLAGER_NO, 0.6f, 0.9f);
    }

    /** A push: flat, neutral tone. */
    public static void push(Player player) {
        play(player, Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 1.0f);
    }

    // ---------------------------------------------------------------- feedback

    /** A refusal / error. */
    public static void deny(Player player) {
        play(player, Sound.BLOCK_DISPENSER_FAIL, 0.7f, 1.0f);
    }
}
