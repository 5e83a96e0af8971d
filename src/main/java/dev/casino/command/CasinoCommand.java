/*
 * Parses /casino and its aliases into subcommands, routing game names to menu factories and
 * everything else to private handlers. Those handlers read the plugin's economy, stats, bet guard
 * and config. Each handler replies through send, which prepends the configured prefix, and returns
 * true so the server never prints its own usage text. Player names go through resolve and amounts
 * through parseAmount; both return null on failure, which each caller turns into an error message.
 * Tab completion offers the same subcommands, hiding pay and admin entries under the same
 * conditions as help.
 */
package dev.casino.command;

import dev.casino.CasinoPlugin;
import dev.casino.economy.CasinoEconomy;
import dev.casino.game.blackjack.BlackjackMenu;
import dev.casino.game.roulette.RouletteMenu;
import dev.casino.game.slots.SlotSymbol;
import dev.casino.game.slots.SlotsMenu;
import dev.casino.stats.PlayerStats;
import dev.casino.ui.MainMenu;
import dev.casino.ui.Menu;
import dev.casino.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The single {@code /casino} command tree: opens the game menus and
 * handles balances, stats, self-exclusion, transfers and admin commands.
 */
public final class CasinoCommand implements CommandExecutor, TabCompleter {

    private final CasinoPlugin plugin;

    public CasinoCommand(CasinoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        // A bare /casino opens the lobby; any other form is dispatched on the first argument,
        // lower-cased with the root locale so matching does not depend on the server's language
        // settings.
        if (args.length == 0) return openLobby(sender);

        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "blackjack", "bj" -> openGame(sender, "blackjack",
                    "games.blackjack.enabled", p -> new BlackjackMenu(plugin, p));
            case "slots", "slot" -> openGame(sender, "slots",
                    "games.slots.enabled", p -> new SlotsMenu(plugin, p));
            case "roulette" -> openGame(sender, "roulette",
                    "games.roulette.enabled", p -> new RouletteMenu(plugin, p));
            case "balance", "bal" -> balance(sender, args);
            case "stats" -> stats(sender, args);
            case "top" -> top(sender);
            case "limit" -> limit(sender, args);
            case "pay" -> pay(sender, args);
            case "info" -> info(sender);
            case "reload" -> reload(sender);
            case "set" -> adminSet(sender, args);
            case "give" -> adminAdjust(sender, args, true);
            case "take" -> adminAdjust(sender, args, false);
            case "help" -> help(sender);
            // Unknown subcommands fall through to the help listing rather than an error.
            default -> help(sender);
        };
    }

    private boolean openLobby(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) return true;
        new MainMenu(plugin, player).open();
        return true;
    }

    /**
     * game is used only in the disabled message, and enabledKey defaults to true when absent, so a
     * game runs unless config turns it off. The factory builds a fresh menu for the calling player
     * only after both checks pass.
     */
    private boolean openGame(CommandSender sender, String game, String enabledKey,
                             Function<Player, Menu> factory) {
        Player player = asPlayer(sender);
        if (player == null) return true;
        if (!plugin.getConfig().getBoolean(enabledKey, true)) {
            send(player, Msg.bad(game + " is disabled on this server."));
            return true;
        }
        // Self-excluded players are stopped here, before a menu exists for them to bet from.
        if (plugin.stats().of(player.getUniqueId()).selfExcluded()) {
            send(player, Msg.bad("You are self-excluded. Use /casino limit off to lift it."));
            return true;
        }
        factory.apply(player).open();
        return true;
    }

    // -- informational subcommands --

    private boolean balance(CommandSender sender, String[] args) {
        CasinoEconomy econ = plugin.economy();
        // With a name argument any sender, console included, can look up another player's balance;
        // without one the sender must be a player.
        if (args.length >= 2) {
            OfflinePlayer target = resolve(args[1]);
            if (target == null) {
                send(sender, Msg.bad("No player called '" + args[1] + "'."));
                return true;
            }
            send(sender, Msg.dim(target.getName() + " has ")
                    .append(Msg.good(econ.format(econ.balance(target)))));
            return true;
        }
        Player player = asPlayer(sender);
        if (player == null) return true;
        send(player, Msg.dim("Balance: ").append(Msg.good(econ.format(econ.balance(player)))));
        return true;
    }

    private boolean stats(CommandSender sender, String[] args) {
        OfflinePlayer target;
        // Same rule as balance: a named target is open to any sender, while your own stats require
        // a player.
        if (args.length >= 2) {
            target = resolve(args[1]);
            if (target == null) {
                send(sender, Msg.bad("No player called '" + args[1] + "'."));
                return true;
            }
        } else {
            Player player = asPlayer(sender);
            if (player == null) return true;
            target = player;
        }
        CasinoEconomy econ = plugin.economy();
        PlayerStats s = plugin.stats().of(target.getUniqueId());
        send(sender, Msg.text("Casino stats for " + target.getName(), NamedTextColor.GOLD));
        send(sender, Msg.dim("  Rounds: ").append(Msg.text(String.valueOf(s.rounds()), NamedTextColor.WHITE)));
        send(sender, Msg.dim("  Win / loss / push: ")
                .append(Msg.good(String.valueOf(s.wins()))).append(Msg.dim(" / "))
                .append(Msg.bad(String.valueOf(s.losses()))).append(Msg.dim(" / "))
                .append(Msg.text(String.valueOf(s.pushes()), NamedTextColor.YELLOW)));
        send(sender, Msg.dim("  Wagered: ").append(Msg.text(econ.format(s.wagered()), NamedTextColor.GOLD)));
        // format always receives a non-negative value and the sign is added here, e.g. a net of
        // -250 prints "-" followed by format(250), and a net of 0 prints "+" with format(0).
        send(sender, Msg.dim("  Net: ")
                .append(s.net() >= 0 ? Msg.good("+" + econ.format(s.net()))
                                     : Msg.bad("-" + econ.format(-s.net()))));
        send(sender, Msg.dim("  Biggest win: ").append(Msg.text(econ.format(s.biggestWin()), NamedTextColor.GOLD)));
        return true;
    }

    private boolean top(CommandSender sender) {
        // leaderboard is asked for at most size entries, in the order the stats manager returns
        // them.
        int size = plugin.getConfig().getInt("stats.leaderboard-size", 10);
        List<Map.Entry<UUID, PlayerStats>> board = plugin.stats().leaderboard(size);
        if (board.isEmpty()) {
            send(sender, Msg.dim("Nobody has played yet."));
            return true;
        }
        send(sender, Msg.text("Top players by net winnings", NamedTextColor.GOLD));
        int rank = 1;
        for (Map.Entry<UUID, PlayerStats> entry : board) {
            PlayerStats s = entry.getValue();
            // An empty stored name falls back to the server's offline-player record, whose name
            // can be null and is then shown as unknown.
            String name = s.lastKnownName().isEmpty()
                    ? Bukkit.getOfflinePlayer(entry.getKey()).getName()
                    : s.lastKnownName();
            // rank++ is post-increment, so the first row prints 1 and the counter advances once
            // per row.
            send(sender, Msg.dim("  " + rank++ + ". ")
                    .append(Msg.text(name == null ? "unknown" : name, NamedTextColor.WHITE))
                    .append(Msg.dim(" - "))
                    .append(s.net() >= 0 ? Msg.good("+" + plugin.economy().format(s.net()))
                                         : Msg.bad("-" + plugin.economy().format(-s.net())))
                    .append(Msg.dim(" over " + s.rounds() + " rounds")));
        }
        return true;
    }

    private boolean limit(CommandSender sender, String[] args) {
        Player player = asPlayer(sender);
        if (player == null) return true;
        PlayerStats s = plugin.stats().of(player.getUniqueId());
        // With no argument only the current state is reported; the daily-limit line appears only
        // when the configured limit is above 0, so the default of 0 hides it.
        if (args.length < 2) {
            send(player, Msg.dim("Self-exclusion is currently ")
                    .append(s.selfExcluded() ? Msg.bad("on") : Msg.good("off")));
            send(player, Msg.dim("Use /casino limit on to block yourself from playing."));
            double limit = plugin.getConfig().getDouble("betting.daily-loss-limit", 0);
            if (limit > 0) {
                send(player, Msg.dim("Server daily loss limit: ")
                        .append(Msg.text(plugin.economy().format(limit), NamedTextColor.GOLD))
                        .append(Msg.dim("; you are at "))
                        .append(s.netToday() >= 0 ? Msg.good("+" + plugin.economy().format(s.netToday()))
                                                  : Msg.bad("-" + plugin.economy().format(-s.netToday()))));
            }
            return true;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "on", "true" -> {
                s.selfExcluded(true);
                // markDirty flags the stats store so that the next save, timed or at shutdown,
                // writes the new flag.
                plugin.stats().markDirty();
                // Any open casino menu is closed at once, so none stays usable after exclusion is
                // switched on.
                if (player.getOpenInventory().getTopInventory().getHolder() instanceof Menu) {
                    player.closeInventory();
                }
                send(player, Msg.good("Self-exclusion enabled. The casino will refuse your bets."));
            }
            case "off", "false" -> {
                s.selfExcluded(false);
                plugin.stats().markDirty();
                send(player, Msg.good("Self-exclusion lifted."));
            }
            default -> send(player, Msg.bad("Usage: /casino limit <on|off>"));
        }
        return true;
    }

    // -- economy subcommand --

    private boolean pay(CommandSender sender, String[] args) {
        Player player = asPlayer(sender);
        if (player == null) return true;
        // Checks run in the order permission, provider support, argument count, target,
        // self-transfer and amount, so the first failure decides the message shown.
        if (!player.hasPermission("casinocraft.pay")) {
            send(player, Msg.bad("You do not have permission to send money."));
            return true;
        }
        CasinoEconomy econ = plugin.economy();
        if (!econ.supportsPay()) {
            send(player, Msg.bad("Transfers are not available with the current economy provider."));
            return true;
        }
        if (args.length < 3) {
            send(player, Msg.bad("Usage: /casino pay <player> <amount>"));
            return true;
        }
        OfflinePlayer target = resolve(args[1]);
        if (target == null) {
            send(player, Msg.bad("No player called '" + args[1] + "'."));
            return true;
        }
        // Compared by UUID, so the sender's own name typed in a different form is still caught.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            send(player, Msg.bad("You cannot pay yourself."));
            return true;
        }
        Double amount = parseAmount(args[2]);
        if (amount == null || amount <= 0) {
            send(player, Msg.bad("Enter a positive amount."));
            return true;
        }
        // Money is taken first; a failed withdraw, such as one against too low a balance, leaves
        // both accounts untouched.
        if (!econ.withdraw(player, amount)) {
            send(player, Msg.bad("You only have " + econ.format(econ.balance(player)) + "."));
            return true;
        }
        // If the deposit fails, the withdrawn amount is deposited back to the payer before the
        // error message.
        if (!econ.deposit(target, amount)) {
            econ.deposit(player, amount);  // refund on provider failure
            send(player, Msg.bad("That transfer failed; your money was returned."));
            return true;
        }
        send(player, Msg.good("Sent " + econ.format(amount) + " to " + target.getName() + "."));
        // getPlayer yields null for an offline recipient, who then gets no notice.
        Player recipient = target.getPlayer();
        if (recipient != null) {
            send(recipient, Msg.good(player.getName() + " sent you " + econ.format(amount) + "."));
        }
        return true;
    }

    // -- metadata --

    private boolean info(CommandSender sender) {
        CasinoEconomy econ = plugin.economy();
        send(sender, Msg.text("CasinoCraft " + plugin.getPluginMeta().getVersion(), NamedTextColor.GOLD));
        send(sender, Msg.dim("  Economy: ").append(Msg.text(econ.providerName(), NamedTextColor.WHITE)));
        // The bet range is read from the bet guard's minBet and maxBet.
        send(sender, Msg.dim("  Bet range: ")
                .append(Msg.text(econ.format(plugin.betGuard().minBet()) + " to "
                        + econ.format(plugin.betGuard().maxBet()), NamedTextColor.WHITE)));
        double limit = plugin.getConfig().getDouble("betting.daily-loss-limit", 0);
        send(sender, Msg.dim("  Daily loss limit: ")
                .append(Msg.text(limit > 0 ? econ.format(limit) : "disabled", NamedTextColor.WHITE)));
        // Any wheel value other than american, with case ignored, is reported as European.
        boolean american = plugin.getConfig().getString("games.roulette.wheel", "european")
                .equalsIgnoreCase("american");
        send(sender, Msg.dim("  Roulette wheel: ")
                .append(Msg.text(american ? "American (0 and 00), 5.26% edge"
                                          : "European (single 0), 2.70% edge", NamedTextColor.WHITE)));
        // Only a configured payout of 1.5 or more is labelled 3:2; every lower value is labelled
        // 6:5.
        send(sender, Msg.dim("  Blackjack pays: ")
                .append(Msg.text(plugin.getConfig().getDouble("games.blackjack.blackjack-payout", 1.5) >= 1.5
                        ? "3:2 on a natural" : "6:5 on a natural", NamedTextColor.WHITE)));
        send(sender, Msg.dim("  Slots return: ")
                .append(Msg.text(percent(slotsReturn()) + " per unit staked, per line", NamedTextColor.WHITE)));
        send(sender, Msg.dim("  Made by ").append(Msg.text("@example_dev", NamedTextColor.AQUA))
                .append(Msg.dim(" on Discord. Report bugs there.")));
        return true;
    }

    /** Exact per-line return of the configured reel (enumerates every
     *  three-reel outcome, so the figure always matches config.yml). */
    private double slotsReturn() {
        List<SlotSymbol> reel =
                SlotSymbol.load(
                        plugin.getConfig().getConfigurationSection("games.slots.symbols"),
                        plugin.getLogger());
        // Weights are summed into a double so the divisions below are not integer divisions.
        double total = reel.stream().mapToInt(SlotSymbol::weight).sum();
        double payout = 0;
        // Walks all n cubed ordered triples, with n the reel size, treating the three reels as
        // independent draws from one weighted list. For example, weights 1 and 3 give a total of
        // 4, and the triple of the first symbol has probability 1/64. An empty reel leaves payout
        // at 0.
        for (var a : reel) for (var b : reel) for (var c : reel) {
            double p = (a.weight() / total) * (b.weight() / total) * (c.weight() / total);
            // Summing probability times line multiplier yields the expected return per unit staked
            // on one line.
            payout += p * SlotSymbol.lineMultiplier(a, b, c);
        }
        return payout;
    }

    private static String percent(double fraction) {
        // The root locale keeps the decimal point fixed; e.g. 0.953 becomes "95.3%".
        return String.format(Locale.ROOT, "%.1f%%", fraction * 100);
    }

    private boolean reload(CommandSender sender) {
        if (!sender.hasPermission("casinocraft.admin")) {
            send(sender, Msg.bad("You do not have permission to do that."));
            return true;
        }
        // Only the prefix and sound settings are reapplied; the autosave timer, economy, stats and
        // bet guard created at enable are not rebuilt.
        plugin.reload();
        send(sender, Msg.good("Configuration reloaded."));
        return true;
    }

    private boolean adminSet(CommandSender sender, String[] args) {
        // Permission is checked before usage, so senders without admin rights never see the admin
        // syntax.
        if (!sender.hasPermission("casinocraft.admin")) {
            send(sender, Msg.bad("You do not have permission to do that."));
            return true;
        }
        if (args.length < 3) {
            send(sender, Msg.bad("Usage: /casino set <player> <amount>"));
            return true;
        }
        CasinoEconomy econ = plugin.economy();
        if (!econ.supportsAdminSet()) {
            send(sender, Msg.bad("The current economy provider does not support setting balances."));
            return true;
        }
        OfflinePlayer target = resolve(args[1]);
        if (target == null) {
            send(sender, Msg.bad("No player called '" + args[1] + "'."));
            return true;
        }
        Double amount = parseAmount(args[2]);
        // Unlike give and take, zero is accepted here, which lets an admin clear a balance.
        if (amount == null || amount < 0) {
            send(sender, Msg.bad("Enter a non-negative amount."));
            return true;
        }
        if (econ.set(target, amount)) {
            send(sender, Msg.good("Set " + target.getName() + "'s balance to " + econ.format(amount) + "."));
        } else {
            send(sender, Msg.bad("That change was rejected by the economy provider."));
        }
        return true;
    }

    private boolean adminAdjust(CommandSender sender, String[] args, boolean give) {
        if (!sender.hasPermission("casinocraft.admin")) {
            send(sender, Msg.bad("You do not have permission to do that."));
            return true;
        }
        if (args.length < 3) {
            send(sender, Msg.bad("Usage: /casino " + (give ? "give" : "take") + " <player> <amount>"));
            return true;
        }
        OfflinePlayer target = resolve(args[1]);
        if (target == null) {
            send(sender, Msg.bad("No player called '" + args[1] + "'."));
            return true;
        }
        Double amount = parseAmount(args[2]);
        if (amount == null || amount <= 0) {
            send(sender, Msg.bad("Enter a positive amount."));
            return true;
        }
        CasinoEconomy econ = plugin.economy();
        // A false result from withdraw is reported as insufficient funds, the only cause the
        // message names.
        boolean ok = give ? econ.deposit(target, amount) : econ.withdraw(target, amount);
        if (ok) {
            send(sender, Msg.good((give ? "Gave " : "Took ") + econ.format(amount)
                    + (give ? " to " : " from ") + target.getName() + "."));
        } else {
            send(sender, Msg.bad(give ? "The deposit was rejected."
                    : target.getName() + " does not have that much."));
        }
        return true;
    }

    private boolean help(CommandSender sender) {
        send(sender, Msg.text("CasinoCraft commands", NamedTextColor.GOLD));
        send(sender, Msg.dim("  /casino").append(Msg.text(" - open the casino lobby", NamedTextColor.WHITE)));
        send(sender, Msg.dim("  /casino blackjack|slots|roulette")
                .append(Msg.text(" - jump straight to a game", NamedTextColor.WHITE)));
        send(sender, Msg.dim("  /casino balance [player]").append(Msg.text(" - check a balance", NamedTextColor.WHITE)));
        send(sender, Msg.dim("  /casino stats [player]").append(Msg.text(" - gambling history", NamedTextColor.WHITE)));
        send(sender, Msg.dim("  /casino top").append(Msg.text(" - leaderboard", NamedTextColor.WHITE)));
        send(sender, Msg.dim("  /casino limit <on|off>").append(Msg.text(" - self-exclude from the casino", NamedTextColor.WHITE)));
        // The pay and admin lines are shown under the same conditions that gate them in tab
        // completion.
        if (plugin.economy().supportsPay()) {
            send(sender, Msg.dim("  /casino pay <player> <amount>").append(Msg.text(" - send money", NamedTextColor.WHITE)));
        }
        send(sender, Msg.dim("  /casino info").append(Msg.text(" - table limits and provider", NamedTextColor.WHITE)));
        if (sender.hasPermission("casinocraft.admin")) {
            send(sender, Msg.dim("  /casino reload | set | give | take")
                    .append(Msg.text(" - admin", NamedTextColor.WHITE)));
        }
        return true;
    }

    // -- plumbing --

    private Player asPlayer(CommandSender sender) {
        // Console and other non-player senders get the error and a null, which callers turn into
        // an early return.
        if (sender instanceof Player player) return player;
        send(sender, Msg.bad("That has to be run by a player."));
        return null;
    }

    private void send(CommandSender sender, Component msg) {
        // The prefix is read at send time, so a reload changes it for every later message.
        sender.sendMessage(plugin.prefix().append(msg));
    }

    private OfflinePlayer resolve(String name) {
        // An online exact-name match wins. Otherwise the server's offline record is used, but only
        // for someone who has joined before, so unknown names give null rather than an unused
        // profile.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        return offline.hasPlayedBefore() ? offline : null;
    }

    /**
     * Returns a boxed Double so that null can mark unusable input. That covers text that does not
     * parse, NaN, and infinities such as "1e400", which parses to Infinity. Sign checks are left
     * to the callers.
     */
    private static Double parseAmount(String raw) {
        try {
            double value = Double.parseDouble(raw);
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // The first argument lists the main subcommand names, without their aliases.
        if (args.length == 1) {
            options.addAll(List.of("blackjack", "slots", "roulette", "balance",
                    "stats", "top", "limit", "info", "help"));
            if (plugin.economy().supportsPay()) options.add("pay");
            if (sender.hasPermission("casinocraft.admin")) {
                options.addAll(List.of("reload", "set", "give", "take"));
            }
        } else if (args.length == 2) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                // Name suggestions come only from online players, even though resolve also accepts
                // offline names.
                case "balance", "bal", "stats", "pay", "set", "give", "take" ->
                    Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
                case "limit" -> options.addAll(List.of("on", "off"));
                default -> {}
            }
        } else if (args.length == 3) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (List.of("pay", "set", "give", "take").contains(sub)) {
                // Presets from betting.presets are truncated to whole numbers, so 2.5 is offered
                // as "2".
                plugin.getConfig().getDoubleList("betting.presets")
                        .forEach(preset -> options.add(String.valueOf(preset.longValue())));
            }
        }
        // The last typed argument filters suggestions by case-insensitive prefix, and the result
        // is sorted; an empty argument keeps every option.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(o -> o.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted().toList();
    }
}
