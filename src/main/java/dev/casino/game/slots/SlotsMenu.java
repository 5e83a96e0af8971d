/*
 * Runs a three-reel, multi-payline slot machine inside an inventory menu. The constructor loads
 * symbols and paylines from config and fills the board, render draws the grid and controls, and
 * onClick changes the line count or line bet or starts a spin. A spin checks the wager with the
 * bet guard and withdraws it. It picks every final symbol up front, then a repeating scheduler
 * task shows random symbols and locks the columns left to right before finish settles the payout.
 * The spinning flag and the pending fields are shared by render, the animation task, finish and
 * onClose, so a spin that was already paid for is settled even if the menu closes.
 */
package dev.casino.game.slots;

import dev.casino.CasinoPlugin;
import dev.casino.economy.CasinoEconomy;
import dev.casino.game.BetGuard;
import dev.casino.ui.MainMenu;
import dev.casino.ui.Menu;
import dev.casino.util.ItemBuilder;
import dev.casino.util.Msg;
import dev.casino.util.Sfx;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * A multi-payline three-reel fruit machine.
 *
 * <h3>How a spin works</h3>
 * The player picks how many paylines are active ({@link #activeLines}) and the
 * bet on each line. Total wager = bet × active lines, checked by the
 * {@link dev.casino.game.BetGuard}. Every active line is evaluated; the house
 * pays the sum of per-line multipliers × line bet.
 *
 * <h3>Board layout: 9 slots (3 rows × 3 columns)</h3>
 * <pre>
 *     [10][11][12]    row 0 (top)
 *     [19][20][21]    row 1 (middle)
 *     [28][29][30]    row 2 (bottom)
 * </pre>
 * Paylines come from {@code games.slots.paylines} as triples of grid indexes
 * (0..8, row by row); without any valid entry only the centre row pays.
 */
public final class SlotsMenu extends Menu {
    /** The 3x3 reel grid, laid out row by row. */
    private static final int[] GRID_SLOTS = {10, 11, 12, 19, 20, 21, 28, 29, 30};

    // Control slots.
    private static final int SLOT_LINES = 16;
    /**
     * These are raw inventory slot numbers in the six-row menu, and onClick matches
     * event.getRawSlot() against them. No two constants, and no entry of GRID_SLOTS, may share a
     * value, or clicks and drawing would collide.
     */
    private static final int SLOT_PAYTABLE = 25;
    private static final int SLOT_RESULT = 34;
    private static final int SLOT_BET_DOWN = 38;
    private static final int SLOT_BET_DISPLAY = 40;
    private static final int SLOT_BET_UP = 42;
    private static final int SLOT_SPIN = 44;
    private static final int SLOT_BACK = 36;

    /**
     * The same generator fills the decorative animation frames and the real outcome, but only the
     * picks made in spin decide what is paid.
     */
    private final Random random = new SecureRandom();
    private final List<SlotSymbol> symbols;
    /** Each payline as an int[3] of grid indexes (0..8). */
    private final List<int[]> paylines;
    /** What is currently shown on the board (also the resting state after a spin). */
    private final SlotSymbol[] grid = new SlotSymbol[GRID_SLOTS.length];

    /**
     * The cost of one spin is lineBet × activeLines, for example 10 × 5 lines = 50.
     */
    private double lineBet;
    /**
     * Lines are enabled from the start of the payline list, so the first activeLines entries in
     * config order are the active ones. onClick keeps this value between 1 and paylines.size().
     */
    private int activeLines;
    /**
     * This stays true from the withdrawal until finish runs. It blocks a second spin, makes isBusy
     * report the menu busy, and is the guard that stops finish from settling twice.
     */
    private boolean spinning;
    private BukkitTask animation;
    private String resultBanner = "&7Pull the lever to spin.";
    private double lastWin;
    /**
     * The bet and line buttons still work while the reels turn. finish therefore pays from these
     * copies taken at spin time rather than from the live lineBet and activeLines.
     */
    private SlotSymbol[] pendingGrid;
    private double pendingCost;
    private double pendingLineBet;
    private int pendingActiveLines;

    public SlotsMenu(CasinoPlugin plugin, Player player) {
        super(plugin, player, 6, Msg.bold("Slots", NamedTextColor.LIGHT_PURPLE));
        // SlotSymbol.load falls back to the built-in reel when fewer than three symbols are valid,
        // so symbols is never empty. pick and buildPaytable's ordered.get(0) rely on this.
        this.symbols = SlotSymbol.load(
                plugin.getConfig().getConfigurationSection("games.slots.symbols"), plugin.getLogger());
        this.paylines = loadPaylines();
        // Paylines must be loaded first, because every configured line starts active.
        this.activeLines = paylines.size();
        this.lineBet = plugin.betGuard().minBet();
        // The board is filled before the first render, so render never meets a null cell.
        for (int i = 0; i < grid.length; i++) {
            grid[i] = SlotSymbol.pick(symbols, random);
        }
    }

    /** Parses {@code games.slots.paylines} (list of 3 grid indexes each) into 3-element int arrays. */
    private List<int[]> loadPaylines() {
        List<int[]> out = new ArrayList<>();
        List<?> raw = plugin.getConfig().getList("games.slots.paylines");
        if (raw != null) {
            for (Object o : raw) {
                // An entry that is not a three-element list is skipped without a warning.
                if (o instanceof List<?> list && list.size() == 3) {
                    int[] cells = new int[3];
                    boolean ok = true;
                    for (int i = 0; i < 3; i++) {
                        // One cell that is not a Number, or that falls outside 0..8, drops the
                        // whole line; for example [3, 4, 9] is discarded. intValue truncates, so
                        // 4.7 counts as 4.
                        if (!(list.get(i) instanceof Number n) || n.intValue() < 0 || n.intValue() >= GRID_SLOTS.length) {
                            ok = false;
                            break;
                        }
                        cells[i] = n.intValue();
                    }
                    if (ok) out.add(cells);
                }
            }
        }
        if (out.isEmpty()) {
            plugin.getLogger().warning("No valid slots paylines configured; using the centre row only.");
            // Grid indexes 3, 4 and 5 are the middle row, which is inventory slots 19, 20 and 21.
            out.add(new int[]{3, 4, 5});
        }
        return List.copyOf(out);
    }

    @Override
    public boolean isBusy() {
        return spinning;
    }

    @Override
    public void render() {
        // Everything is cleared and redrawn on each call, and the animation task calls this once
        // per frame.
        clear();
        CasinoEconomy economy = plugin.economy();

        for (int i = 0; i < GRID_SLOTS.length; i++) {
            SlotSymbol s = grid[i];
            // This uses the live activeLines, so the lore changes as soon as the player adds or
            // removes a line, even in the middle of a spin.
            boolean onLine = isOnActiveLine(i);
            set(GRID_SLOTS[i], ItemBuilder.of(s.material())
                    .name(s.display())
                    .lore(onLine ? "&8On an active payline" : "&8Not on an active line")
                    .glow(!spinning && lastWin > 0 && isOnWinningLine(i))
                    .build());
        }

        set(SLOT_LINES, ItemBuilder.of(Material.COMPARATOR)
                .name("&b&lPaylines: &f" + activeLines + "&7/&f" + paylines.size())
                .lore("&7Left click: &fadd a line",
                        "&7Right click: &fremove a line",
                        "",
                        "&7Total spin cost: &6" + economy.format(lineBet * activeLines))
                .build());

        set(SLOT_PAYTABLE, buildPaytable(economy));

        set(SLOT_RESULT, ItemBuilder.of(lastWin > 0 ? Material.GOLD_BLOCK : Material.PAPER)
                .name(lastWin > 0 ? "&6&lYou won!" : "&e&lResult")
                .lore(resultBanner)
                .glow(lastWin > 0)
                .build());

        set(SLOT_BET_DOWN, ItemBuilder.of(Material.RED_STAINED_GLASS_PANE)
                .name("&c- Decrease line bet")
                .lore("&7Left click: &f-" + economy.format(step()),
                        "&7Right click: &fminimum")
                .build());
        set(SLOT_BET_DISPLAY, ItemBuilder.of(Material.GOLD_INGOT)
                .name("&6&lLine bet: " + economy.format(lineBet))
                .lore("&7Balance: &a" + economy.format(economy.balance(player)),
                        "&7Cost per spin: &6" + economy.format(lineBet * activeLines),
                        "&8Line bet range: " + economy.format(plugin.betGuard().minBet())
                                + " - " + economy.format(plugin.betGuard().maxBet()))
                .build());
        set(SLOT_BET_UP, ItemBuilder.of(Material.LIME_STAINED_GLASS_PANE)
                .name("&a+ Increase line bet")
                .lore("&7Left click: &f+" + economy.format(step()),
                        "&7Right click: &fmaximum")
                .build());

        set(SLOT_SPIN, ItemBuilder.of(spinning ? Material.GRAY_STAINED_GLASS_PANE : Material.LEVER)
                .name(spinning ? "&8Spinning..." : "&a&lSPIN")
                .lore(spinning ? new String[]{"&7Reels are turning."}
                        : new String[]{"&7Cost: &6" + economy.format(lineBet * activeLines)})
                .glow(!spinning)
                .build());

        set(SLOT_BACK, ItemBuilder.of(Material.BARRIER)
                .name("&cLeave machine")
                .lore("&7Return to the casino lobby.")
                .build());

        // This runs last, so it only fills the slots that nothing above has set.
        fillEmpty(ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(" ").build());
    }

    private ItemStack buildPaytable(CasinoEconomy economy) {
        ItemBuilder builder = ItemBuilder.of(Material.BOOK).name("&e&lPaytable")
                .lore("&7Per payline, multiplying the line bet:");
        List<SlotSymbol> ordered = new ArrayList<>(symbols);
        // The symbols are sorted by three-of-a-kind payout, highest first, so ordered.get(0) gives
        // the top multiplier. With the built-in reel, a line bet of 10 and 3 lines, the max win is
        // 500 × 10 × 3 = 15000.
        ordered.sort((a, b) -> Double.compare(b.payout3(), a.payout3()));
        for (SlotSymbol s : ordered) {
            builder.lore("&8 x3 " + s.display() + " &7-> &6" + trim(s.payout3()) + "x");
            if (s.payout2() > 0) {
                builder.lore("&8 x2 " + s.display() + " &7-> &6" + trim(s.payout2()) + "x");
            }
        }
        builder.blankLine()
                .lore("&7Wins on every active line are added together.",
                        "&8Max win this spin: &6" + economy.format(ordered.get(0).payout3() * lineBet * activeLines));
        return builder.build();
    }

    private static String trim(double d) {
        // Whole numbers lose their decimal part: 7.0 shows as "7", while 1.5 stays "1.5".
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private boolean isOnActiveLine(int gridIndex) {
        // Only the first activeLines paylines count, matching how spin charges and finish pays.
        for (int i = 0; i < activeLines; i++) {
            for (int cell : paylines.get(i)) {
                if (cell == gridIndex) return true;
            }
        }
        return false;
    }

    private boolean isOnWinningLine(int gridIndex) {
        // Only the lines the last spin paid are checked, not the current line count.
        for (int i = 0; i < pendingActiveLines; i++) {
            int[] line = paylines.get(i);
            // payoutFor reads the board as it is now, which after finish is the settled grid.
            if (payoutFor(line) <= 0) continue;
            for (int cell : line) {
                if (cell == gridIndex) return true;
            }
        }
        return false;
    }

    private double step() {
        // The config is read on every call, and the first preset is the step size; an empty list
        // gives 10.
        List<Double> presets = plugin.getConfig().getDoubleList("betting.presets");
        return presets.isEmpty() ? 10 : presets.get(0);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        boolean right = event.getClick().isRightClick();
        BetGuard guard = plugin.betGuard();

        switch (slot) {
            case SLOT_LINES -> {
                // Left click adds a line up to the number of paylines, and right click removes one
                // down to 1.
                activeLines = right ? Math.max(1, activeLines - 1) : Math.min(paylines.size(), activeLines + 1);
                Sfx.click(player);
                refresh();
            }
            case SLOT_BET_DOWN -> {
                // Left click steps down through guard.clamp, and right click jumps straight to the
                // guard's minimum.
                lineBet = right ? guard.minBet() : guard.clamp(lineBet - step());
                Sfx.chip(player);
                refresh();
            }
            case SLOT_BET_UP -> {
                lineBet = right ? guard.maxBet() : guard.clamp(lineBet + step());
                Sfx.chip(player);
                refresh();
            }
            // spin ignores the click if a spin is already running.
            case SLOT_SPIN -> spin();
            case SLOT_BACK -> {
                Sfx.click(player);
                switchTo(new MainMenu(plugin, player));
            }
            // Grid cells and filler panes are not interactive.
            default -> { /* inert */ }
        }
    }

    private void spin() {
        if (spinning) {
            return;
        }
        // The cost uses the live values, which are then copied into the pending fields once the
        // money is taken.
        double cost = lineBet * activeLines;
        BetGuard.Decision decision = plugin.betGuard().check(player, cost);
        // When the guard refuses, no money moves. The reason is shown as plain text in the result
        // banner and as a message in chat.
        if (!decision.allowed()) {
            Sfx.deny(player);
            resultBanner = "&c" + plain(decision.reason());
            player.sendMessage(plugin.prefix().append(decision.reason()));
            refresh();
            return;
        }

        // If the withdrawal fails, nothing else changes and spinning stays false.
        if (!plugin.economy().withdraw(player, cost)) {
            Sfx.deny(player);
            resultBanner = "&cCould not take your wager.";
            refresh();
            return;
        }

        // The flag is set before the task is scheduled, so a click that arrives during the
        // animation returns early.
        spinning = true;
        lastWin = 0;
        resultBanner = "&7Spinning...";

        // Choose the outcome symbols for every cell now.
        SlotSymbol[] finalGrid = new SlotSymbol[GRID_SLOTS.length];
        for (int i = 0; i < finalGrid.length; i++) {
            finalGrid[i] = SlotSymbol.pick(symbols, random);
        }
        this.pendingGrid = finalGrid;
        this.pendingCost = cost;
        this.pendingLineBet = lineBet;
        this.pendingActiveLines = activeLines;

        // The interval is at least 1 tick and the frame count at least 6; the defaults are 2 and
        // 26.
        int interval = Math.max(1, plugin.getConfig().getInt("games.slots.animation-tick-interval", 2));
        int frames = Math.max(6, plugin.getConfig().getInt("games.slots.animation-frames", 26));
        // Stop each of the 3 columns at a staggered frame.
        int[] lockFrames = {frames / 3, frames * 2 / 3, frames};

        // The first run comes after interval ticks and then repeats every interval ticks, so the
        // defaults give 26 frames × 2 ticks = 52 ticks.
        animation = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            private int frame;

            @Override
            public void run() {
                // If the player goes offline, the animation is dropped and the spin is settled at
                // once.
                if (!player.isOnline()) {
                    stop();
                    finish(finalGrid, cost);
                    return;
                }
                frame++;
                for (int col = 0; col < 3; col++) {
                    boolean locked = frame >= lockFrames[col];
                    for (int row = 0; row < 3; row++) {
                        // Indexes run row by row: row 2, column 1 gives 7, which is inventory slot
                        // 29.
                        int idx = row * 3 + col;
                        grid[idx] = locked ? finalGrid[idx] : SlotSymbol.pick(symbols, random);
                    }
                    // The check is for equality, so the stop sound plays only once per column.
                    if (frame == lockFrames[col]) Sfx.reelStop(player);
                }
                if (frame % 2 == 0) Sfx.reelTick(player);
                render();
                // By the last frame every column is locked, so the board already matches
                // finalGrid.
                if (frame >= frames) {
                    stop();
                    finish(finalGrid, cost);
                }
            }

            // The field is cleared after cancelling so that onClose does not cancel the task a
            // second time.
            private void stop() {
                if (animation != null) {
                    animation.cancel();
                    animation = null;
                }
            }
        }, interval, interval);
    }

    /** Settles an animated spin once. Guarded against double-runs by {@link #spinning}. */
    private synchronized void finish(SlotSymbol[] finalGrid, double cost) {
        // Both the timer and onClose can reach this method, and only the first call settles the
        // spin.
        if (!spinning) return;
        spinning = false;
        // The board must hold the final symbols before the lines are evaluated, because payoutFor
        // reads grid.
        System.arraycopy(finalGrid, 0, grid, 0, grid.length);

        CasinoEconomy economy = plugin.economy();
        double win = 0;
        List<String> hits = new ArrayList<>();
        // For example, CHERRY CHERRY LEMON on a line with the built-in reel pays 1.5 × a line bet
        // of 10 = 15.
        for (int i = 0; i < pendingActiveLines; i++) {
            int[] line = paylines.get(i);
            double mult = payoutFor(line);
            if (mult > 0) {
                double linePay = mult * pendingLineBet;
                win += linePay;
                hits.add("&7Line " + (i + 1) + ": " + grid[line[0]].display()
                        + " &7-> &6" + economy.format(linePay));
            }
        }
        lastWin = win;
        if (win > 0) {
            economy.deposit(player, win);
        }
        // Stats and the round end are recorded for every settled spin, whether it won or lost.
        plugin.stats().record(player.getUniqueId(), player.getName(), cost, win);
        plugin.betGuard().markRoundEnd(player);

        if (player.isOnline()) {
            // The jackpot sound needs at least ten times the stake; with a cost of 50 that is a
            // win of 500 or more.
            if (win >= cost * 10) {
                Sfx.jackpot(player);
            } else if (win > 0) {
                Sfx.win(player);
            } else {
                Sfx.lose(player);
            }
        }

        // With a win of 15 on a cost of 50, net is -35, and the banner ends "&c-" followed by 35
        // formatted.
        double net = win - cost;
        if (win > 0) {
            resultBanner = String.join("  ", hits) + "  &8|  "
                    + (net >= 0 ? "&a+" + economy.format(net) : "&c-" + economy.format(-net));
        } else {
            resultBanner = "&cNo win. &8-" + economy.format(cost);
        }
        render();
    }

    /**
     * Evaluates one payline against the current board: three of a kind, or
     * the "two of a kind from the left" rule from {@link SlotSymbol#lineMultiplier}.
     */
    private double payoutFor(int[] line) {
        // The line's three cells are read in order, so "two from the left" means the first two
        // indexes listed in the payline.
        return SlotSymbol.lineMultiplier(grid[line[0]], grid[line[1]], grid[line[2]]);
    }

    @Override
    public void onClose() {
        // pendingGrid is null until the first spin. finish runs before the task is cancelled, and
        // because it clears spinning, a late timer run settles nothing.
        if (spinning && pendingGrid != null) {
            // Settle a mid-animation spin immediately rather than freezing it.
            finish(pendingGrid, pendingCost);
        }
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }
}
