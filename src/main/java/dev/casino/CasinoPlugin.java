/*
 * Starts the casino plugin. onEnable writes the default config, applies the message prefix and
 * sound switch, and resolves an economy backend. It then builds the stats store and bet guard,
 * registers the menu listener and the /casino handler, and schedules a repeating save. The plugin
 * instance is the shared hub that the command and menus read through its accessors. onDisable
 * stops the timer, closes open casino menus and saves economy and stats, null-checking each
 * because an early disable can leave them unset.
 */
package dev.casino;

import dev.casino.command.CasinoCommand;
import dev.casino.economy.CasinoEconomy;
import dev.casino.economy.EconomyManager;
import dev.casino.game.BetGuard;
import dev.casino.stats.StatsManager;
import dev.casino.ui.Menu;
import dev.casino.ui.MenuListener;
import dev.casino.util.Msg;
import dev.casino.util.Sfx;

import java.io.File;

import net.kyori.adventure.text.Component;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * CasinoCraft bootstrap: resolves the economy provider, creates the
 * managers, registers listeners and the command, and owns the autosave task.
 */
public final class CasinoPlugin extends JavaPlugin {

    private CasinoEconomy economy;
    private StatsManager stats;
    private BetGuard betGuard;
    private Component prefix;
    private BukkitTask autosave;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Applied before the economy lookup so the prefix and sound switch are set even if
        // enabling stops further down.
        applyConfig();

        economy = EconomyManager.resolve(this);
        // With no backend nothing else is built or registered; after this early return onDisable
        // finds stats, economy and autosave still null.
        if (economy == null) {
            getLogger().severe("Disabling: no usable economy backend.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("Economy provider: " + economy.providerName());

        stats = new StatsManager(
                new File(getDataFolder(), "stats.yml"), getLogger(),
                getConfig().getBoolean("stats.enabled", true));
        betGuard = new BetGuard(this);

        getServer().getPluginManager().registerEvents(new MenuListener(), this);

        PluginCommand command = getCommand("casino");
        if (command == null) {
            getLogger().severe("The 'casino' command is missing from plugin.yml; disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        CasinoCommand handler = new CasinoCommand(this);
        command.setExecutor(handler);
        command.setTabCompleter(handler);

        // Scheduled last, once economy and stats exist, because the timer body uses both without
        // null checks.
        scheduleAutosave();
    }

    @Override
    public void onDisable() {
        if (autosave != null) {
            autosave.cancel();
            autosave = null;
        }
        // Close any open casino menus before saving.
        for (Player player : getServer().getOnlinePlayers()) {
            // Only inventories whose holder is a Menu are closed, so windows belonging to other
            // plugins stay open.
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof Menu) {
                player.closeInventory();
            }
        }
        if (economy != null) economy.save();
        if (stats != null) stats.save();
    }

    /** Re-read config.yml and reapply the prefix and sound settings. */
    public void reload() {
        reloadConfig();
        applyConfig();
    }

    private void applyConfig() {
        prefix = Msg.legacy(getConfig().getString("messages.prefix", "&8[&6Casino&8] &r"));
        Sfx.setEnabled(getConfig().getBoolean("sounds.enabled", true));
    }

    private void scheduleAutosave() {
        long seconds = getConfig().getLong("economy.internal.autosave-interval", 300L);
        // Zero or a negative interval turns autosave off, leaving the save in onDisable as the
        // only one.
        if (seconds <= 0) return;
        // The server runs 20 ticks per second, so the default 300 seconds gives a 6000-tick
        // initial delay and period.
        long ticks = seconds * 20L;
        autosave = getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            economy.save();
            stats.save();
        }, ticks, ticks);
    }

    public CasinoEconomy economy() { return economy; }
    public StatsManager stats() { return stats; }
    public BetGuard betGuard() { return betGuard; }
    public Component prefix() { return prefix; }
}
