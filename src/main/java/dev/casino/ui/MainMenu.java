/*
 * A four-row lobby inventory. render rebuilds every item from the plugin's config, the economy and
 * the viewer's stats, then fills leftover slots with filler panes. onClick maps the clicked raw
 * slot to a game launch or to closing the menu. launch re-checks the game's enabled flag and the
 * player's self-exclusion before building and switching to the game's menu. Config values are read
 * on every render and click, so edited settings show up without a restart.
 */
package dev.casino.ui;

import dev.casino.CasinoPlugin;
import dev.casino.economy.CasinoEconomy;
import dev.casino.game.blackjack.BlackjackMenu;
import dev.casino.game.roulette.RouletteMenu;
import dev.casino.game.slots.SlotsMenu;
import dev.casino.stats.PlayerStats;
import dev.casino.util.ItemBuilder;
import dev.casino.util.Msg;
import dev.casino.util.Sfx;

import java.util.function.Supplier;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** The casino lobby where players choose a game or check their stats. */
public final class MainMenu extends Menu {

    /**
     * Indices in the 36-slot grid (four rows of nine): the three games sit in the second row,
     * balance and stats in the third, close at the centre of the bottom row, and about in the last
     * slot.
     */
    private static final int SLOT_BLACKJACK = 11;
    private static final int SLOT_SLOTS = 13;
    private static final int SLOT_ROULETTE = 15;
    private static final int SLOT_BALANCE = 21;
    private static final int SLOT_STATS = 23;
    private static final int SLOT_CLOSE = 31;
    private static final int SLOT_ABOUT = 35;

    public MainMenu(CasinoPlugin plugin, Player player) {
        super(plugin, player, 4, Msg.bold("Casino", NamedTextColor.GOLD));
    }

    @Override
    public void render() {
        // Clearing first keeps a re-render from leaving old items behind.
        clear();

        CasinoEconomy economy = plugin.economy();
        PlayerStats stats = plugin.stats().of(player.getUniqueId());
        // A missing key counts as enabled.
        boolean blackjackOn = plugin.getConfig().getBoolean("games.blackjack.enabled", true);
        boolean slotsOn = plugin.getConfig().getBoolean("games.slots.enabled", true);
        boolean rouletteOn = plugin.getConfig().getBoolean("games.roulette.enabled", true);

        set(SLOT_BLACKJACK, ItemBuilder.of(blackjackOn ? Material.BLACK_DYE : Material.GRAY_STAINED_GLASS_PANE)
                .name(blackjackOn ? "&f&lBlackjack" : "&8Blackjack (disabled)")
                .lore("&7Beat the dealer without going over 21.",
                        "&7Blackjack pays &6" + plugin.getConfig().getDouble("games.blackjack.blackjack-payout", 1.5) + ":1&7.",
                        "&8Dealer " + (plugin.getConfig().getBoolean("games.blackjack.dealer-hits-soft-17", true)
                                ? "hits" : "stands on") + " soft 17")
                .blankLine()
                .loreIf(blackjackOn, "&eClick to sit down.")
                .glow(blackjackOn)
                .build());

        set(SLOT_SLOTS, ItemBuilder.of(slotsOn ? Material.NETHER_STAR : Material.GRAY_STAINED_GLASS_PANE)
                .name(slotsOn ? "&d&lSlots" : "&8Slots (disabled)")
                .lore("&7Three reels, up to five paylines.",
                        "&7Top symbol pays &6150x &7per line.")
                .blankLine()
                .loreIf(slotsOn, "&eClick to play.")
                .glow(slotsOn)
                .build());

        set(SLOT_ROULETTE, ItemBuilder.of(rouletteOn ? Material.ENDER_EYE : Material.GRAY_STAINED_GLASS_PANE)
                .name(rouletteOn ? "&c&lRoulette" : "&8Roulette (disabled)")
                .lore("&7Straight up pays &635:1&7, outside bets &61:1&7.",
                        "&8" + (plugin.getConfig().getString("games.roulette.wheel", "european").equalsIgnoreCase("american")
                                ? "American wheel (0 and 00)" : "European wheel (single 0)"))
                .blankLine()
                .loreIf(rouletteOn, "&eClick to place bets.")
                .glow(rouletteOn)
                .build());

        set(SLOT_BALANCE, ItemBuilder.of(Material.GOLD_INGOT)
                .name("&6&lYour balance")
                .lore("&a" + economy.format(economy.balance(player)),
                        "",
                        "&7Bet range: &f" + economy.format(plugin.betGuard().minBet())
                                + " &7to &f" + economy.format(plugin.betGuard().maxBet()),
                        "&8Provider: " + economy.providerName())
                .build());

        // A limit of 0 or less is treated as none and its lore line is left out.
        double dailyLimit = plugin.getConfig().getDouble("betting.daily-loss-limit", 0.0);
        set(SLOT_STATS, ItemBuilder.of(Material.BOOK)
                .name("&b&lYour numbers")
                .lore("&7Rounds played: &f" + stats.rounds(),
                        "&7Won / lost / pushed: &a" + stats.wins() + " &7/ &c" + stats.losses() + " &7/ &e" + stats.pushes(),
                        "&7Total wagered: &6" + economy.format(stats.wagered()),
                        "&7Lifetime net: " + (stats.net() >= 0 ? "&a+" : "&c-") + economy.format(Math.abs(stats.net())),
                        "&7Biggest win: &6" + economy.format(stats.biggestWin()),
                        "",
                        "&7Today: " + (stats.netToday() >= 0 ? "&a+" : "&c-") + economy.format(Math.abs(stats.netToday())))
                .loreIf(dailyLimit > 0, "&8Daily loss limit: " + economy.format(dailyLimit))
                .loreIf(stats.selfExcluded(), "&c&lYou are self-excluded.")
                .build());

        set(SLOT_CLOSE, ItemBuilder.of(Material.BARRIER).name("&cClose").build());

        set(SLOT_ABOUT, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name("&b&lAbout")
                .lore("&7CasinoCraft &fv" + plugin.getPluginMeta().getVersion(),
                        "&7Made by &b@tablehost &7on Discord.",
                        "",
                        "&eFound a bug? Report it there.")
                .build());

        // Runs last so filler panes go only into slots the items above did not take.
        fillEmpty(ItemBuilder.of(Material.GREEN_STAINED_GLASS_PANE).name(" ").build());
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Raw slots number the top inventory first, so clicks in the player's own inventory have
        // indices of 36 or more and fall to the default branch.
        switch (event.getRawSlot()) {
            // The enabled flag is read again at click time, so a config change made after the last
            // render is still honoured.
            case SLOT_BLACKJACK -> launch("blackjack",
                    plugin.getConfig().getBoolean("games.blackjack.enabled", true),
                    () -> new BlackjackMenu(plugin, player));
            case SLOT_SLOTS -> launch("slots",
                    plugin.getConfig().getBoolean("games.slots.enabled", true),
                    () -> new SlotsMenu(plugin, player));
            case SLOT_ROULETTE -> launch("roulette",
                    plugin.getConfig().getBoolean("games.roulette.enabled", true),
                    () -> new RouletteMenu(plugin, player));
            case SLOT_CLOSE -> {
                Sfx.click(player);
                // Closing is deferred to a scheduler task so that it does not happen while the
                // click event is still being processed.
                plugin.getServer().getScheduler().runTask(plugin, () -> player.closeInventory());
            }
            default -> { }
        }
    }

    private void launch(String name, boolean enabled, Supplier<Menu> factory) {
        // Checks run in order: disabled first, then self-exclusion. The factory is only called
        // after both pass, so no game menu is built for a refused click.
        if (!enabled) {
            Sfx.deny(player);
            player.sendMessage(plugin.prefix().append(Msg.bad(name + " is disabled on this server.")));
            return;
        }
        // Goes through of(), so it also creates the player's entry if none exists yet.
        if (plugin.stats().of(player.getUniqueId()).selfExcluded()) {
            Sfx.deny(player);
            player.sendMessage(plugin.prefix()
                    .append(Msg.bad("You are self-excluded. Use /casino limit off to lift it.")));
            return;
        }
        Sfx.click(player);
        switchTo(factory.get());
    }
}
