/*
 * Decides whether a player may place a stake and returns either ALLOWED or a red denial message.
 * Limits are read from the plugin config on each call, so config changes apply to the next check.
 * A per-player map of server ticks enforces a cooldown between rounds: markRoundEnd writes it,
 * forget clears it, and check only reads it, so the cooldown applies only after a round's end has
 * been recorded.
 */
package dev.casino.game;

import dev.casino.CasinoPlugin;
import dev.casino.economy.CasinoEconomy;
import dev.casino.stats.PlayerStats;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * Bet validation rules plus the loss-limit / cooldown bookkeeping
 * that backs responsible-gambling.
 */
public final class BetGuard {

    private final CasinoPlugin plugin;
    /**
     * Holds the tick at which each player's last round ended. A player with no entry is never held
     * back by the cooldown.
     */
    private final Map<UUID, Long> lastRoundTick = new HashMap<>();

    public BetGuard(CasinoPlugin plugin) {
        this.plugin = plugin;
    }

    public record Decision(boolean allowed, Component reason) {
        public static final Decision ALLOWED = new Decision(true, Component.empty());
        static Decision deny(String message) {
            return new Decision(false, Component.text(message, NamedTextColor.RED));
        }
    }

    public double minBet() {
        return plugin.getConfig().getDouble("betting.min-bet", 10.0);
    }

    public double maxBet() {
        return plugin.getConfig().getDouble("betting.max-bet", 1000.0);
    }

    /**
     * Checks run in a fixed order: self-exclusion, minimum, maximum, balance, daily loss, then
     * cooldown. The first check that fails decides the message.
     */
    public Decision check(Player player, double stake) {
        CasinoEconomy economy = plugin.economy();
        PlayerStats stats = plugin.stats().of(player.getUniqueId());

        if (stats.selfExcluded()) {
            return Decision.deny("You have self-excluded from the casino. Use /casino limit off to lift it.");
        }
        if (stake < minBet()) {
            return Decision.deny("Minimum bet is " + economy.format(minBet()) + ".");
        }
        if (stake > maxBet()) {
            return Decision.deny("Maximum bet is " + economy.format(maxBet()) + ".");
        }
        if (!economy.has(player, stake)) {
            return Decision.deny("You only have " + economy.format(economy.balance(player)) + ".");
        }

        double dailyLimit = plugin.getConfig().getDouble("betting.daily-loss-limit", 0.0);
        // A limit of zero or less, which is the default, turns this check off. Players holding the
        // bypass permission skip it.
        if (dailyLimit > 0 && !player.hasPermission("casinocraft.bypasslimit")) {
            // Negating netToday makes a loss positive. For example, a net of -300 against a limit
            // of 250 gives 300 >= 250, so the bet is denied.
            double lossToday = -stats.netToday();
            if (lossToday >= dailyLimit) {
                return Decision.deny("You have hit your daily loss limit of "
                        + economy.format(dailyLimit) + ".");
            }
        }

        long cooldown = plugin.getConfig().getLong("betting.cooldown-ticks", 10);
        if (cooldown > 0) {
            Long last = lastRoundTick.get(player.getUniqueId());
            long now = plugin.getServer().getCurrentTick();
            // With a cooldown of 10 and a last tick of 100, ticks 100 to 109 are denied and tick
            // 110 passes.
            if (last != null && now - last < cooldown) {
                return Decision.deny("Slow down a moment.");
            }
        }

        return Decision.ALLOWED;
    }

    public void markRoundEnd(Player player) {
        lastRoundTick.put(player.getUniqueId(), (long) plugin.getServer().getCurrentTick());
    }

    public void forget(UUID uuid) {
        lastRoundTick.remove(uuid);
    }

    /** Clamp a stake to the configured bet range. */
    public double clamp(double stake) {
        // With the defaults of 10 and 1000, a stake of 5 becomes 10 and a stake of 2000 becomes
        // 1000.
        return Math.max(minBet(), Math.min(maxBet(), stake));
    }
}
