/*
 * A six-row chest menu where one player stakes chips on roulette spots, spins the wheel and is
 * paid out. Clicks go through onClick to placeBet or removeBets, to chip resizing, or to spin,
 * clear and leave. placeBet withdraws the chip from the economy at once and records a RouletteBet,
 * so the bets list always mirrors money held by the table. spin fixes the pocket first and stores
 * it in pendingPocket, then a repeating scheduler task animates the wheel before calling settle,
 * which pays winners, clears bets and records stats. onClose settles a committed spin, or else
 * refunds unless the number picker has suspended the table.
 */
package dev.casino.game.roulette;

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
import java.util.Iterator;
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
 * Roulette table.
 *
 * Layout (6 rows):
 *
 *   Row 1  -  10 Red  11 Black  12 Odd  13 Even  14 1-18  15 19-36  16 straight-up picker
 *   Row 2  -  19 1st dozen  20 2nd dozen  21 3rd dozen  23 col1  24 col2  25 col3
 *   Row 3  -  29 bet slip  31 wheel  33 last result
 *   Row 4  -  36 back  38 chip -  40 chip display  42 chip +  44 SPIN
 *   Row 5  -  45 clear bets
 *
 * The number picker (NumberPickerMenu) places its bets through placeBet().
 */
public final class RouletteMenu extends Menu {

    // Outside bets
    private static final int SLOT_RED = 10, SLOT_BLACK = 11;
    private static final int SLOT_ODD = 12, SLOT_EVEN = 13;
    private static final int SLOT_LOW = 14, SLOT_HIGH = 15;
    private static final int SLOT_NUMBERS = 16;

    private static final int SLOT_DOZEN_1 = 19, SLOT_DOZEN_2 = 20, SLOT_DOZEN_3 = 21;
    private static final int SLOT_COLUMN_1 = 23, SLOT_COLUMN_2 = 24, SLOT_COLUMN_3 = 25;

    private static final int SLOT_WHEEL = 31;
    private static final int SLOT_SLIP = 29;
    private static final int SLOT_RESULT = 33;

    private static final int SLOT_CHIP_DOWN = 38;
    private static final int SLOT_CHIP = 40;
    private static final int SLOT_CHIP_UP = 42;

    private static final int SLOT_SPIN = 44;
    private static final int SLOT_CLEAR = 45;
    private static final int SLOT_BACK = 36;

    /**
     * SecureRandom draws both the real result and the cosmetic pockets shown on animation frames.
     */
    private final Random random = new SecureRandom();
    /**
     * Every entry's amount has already been withdrawn from the player, so this list is the money
     * on the table; refundAll, removeBets and settle are the only places that empty it.
     */
    private final List<RouletteBet> bets = new ArrayList<>();
    /**
     * Stake taken by each board click; starts at the guard's minimum bet and is only changed by
     * the chip buttons.
     */
    private double chip;
    /**
     * True from spin until settle runs; isBusy reports it and render uses it to choose the wheel
     * and spin-button looks.
     */
    private boolean spinning;
    private BukkitTask animation;
    /**
     * Pocket drawn on the wheel item while spinning; equals the real result once the last frame or
     * settle runs.
     */
    private int displayPocket;
    /**
     * -1 means no spin has finished yet, which makes render title the wheel "The wheel" instead of
     * "Last: ...".
     */
    private int lastPocket = -1;
    private String resultBanner = "&7Place your bets.";
    /**
     * The result chosen in spin, kept so onClose can settle a spin whose animation is cut short;
     * null whenever no spin is pending.
     */
    private Integer pendingPocket;

    /**
     * Set when the player opens the number-picker. While suspended the picker
     * owns their bets, so closing the table must NOT refund them. Cleared by
     * reopen() (normal return) or abandonFromPicker().
     */
    private boolean suspended;

    /**
     * Six rows fit the layout, whose highest used slot is 45 (clear bets).
     */
    public RouletteMenu(CasinoPlugin plugin, Player player) {
        super(plugin, player, 6, Msg.bold("Roulette", NamedTextColor.RED));
        this.chip = plugin.betGuard().minBet();
    }

    @Override public boolean isBusy() { return spinning; }

    /**
     * Only the value "american", in any letter case, selects the double-zero wheel; a missing key
     * or any other value gives the European wheel.
     */
    private boolean american() {
        return plugin.getConfig().getString("games.roulette.wheel", "european").equalsIgnoreCase("american");
    }

    /**
     * Used as the exclusive bound for random.nextInt, so results run 0..36 on a European wheel and
     * 0..37 on an American one; RouletteBet.pocketLabel turns them into names.
     */
    private int pocketCount() {
        return american() ? 38 : 37;
    }

    /**
     * Rebuilds every slot from the current fields; it runs after each state change through refresh
     * and also on every animation frame.
     */
    @Override
    public void render() {
        clear();
        CasinoEconomy eco = plugin.economy();

        // ---- Outside bets
        outside(SLOT_RED, Material.RED_STAINED_GLASS_PANE, "&c&lRed", RouletteBet.Type.RED, 0);
        outside(SLOT_BLACK, Material.BLACK_STAINED_GLASS_PANE, "&8&lBlack", RouletteBet.Type.BLACK, 0);
        outside(SLOT_ODD, Material.WHITE_DYE, "&f&lOdd", RouletteBet.Type.ODD, 0);
        outside(SLOT_EVEN, Material.LIGHT_GRAY_STAINED_GLASS_PANE, "&7&lEven", RouletteBet.Type.EVEN, 0);
        outside(SLOT_LOW, Material.SLIME_BALL, "&a&l1 - 18", RouletteBet.Type.LOW, 0);
        outside(SLOT_HIGH, Material.MAGMA_CREAM, "&6&l19 - 36", RouletteBet.Type.HIGH, 0);

        outside(SLOT_DOZEN_1, Material.IRON_INGOT, "&f1st dozen &7(1-12)", RouletteBet.Type.DOZEN, 0);
        outside(SLOT_DOZEN_2, Material.GOLD_INGOT, "&e2nd dozen &7(13-24)", RouletteBet.Type.DOZEN, 1);
        outside(SLOT_DOZEN_3, Material.DIAMOND, "&b3rd dozen &7(25-36)", RouletteBet.Type.DOZEN, 2);

        outside(SLOT_COLUMN_1, Material.REPEATER, "&fColumn 1", RouletteBet.Type.COLUMN, 0);
        outside(SLOT_COLUMN_2, Material.REPEATER, "&fColumn 2", RouletteBet.Type.COLUMN, 1);
        outside(SLOT_COLUMN_3, Material.REPEATER, "&fColumn 3", RouletteBet.Type.COLUMN, 2);

        // ---- Straight-up picker entry
        set(SLOT_NUMBERS, ItemBuilder.of(Material.SPYGLASS).name("&e&lStraight up")
            .lore("&7Pick an exact pocket. Pays &6" + RouletteBet.Type.STRAIGHT.oddsToOne() + ":1&7.", "",
                "&7Click to open the number board.")
            .build());

        // ---- Wheel display
        set(SLOT_WHEEL, ItemBuilder.of(spinning ? Material.CLOCK : Material.ENDER_EYE)
            .name(spinning ? "&e&lSpinning: " + RouletteBet.pocketLabel(displayPocket)
                    : lastPocket >= 0 ? "&f&lLast: " + RouletteBet.pocketLabel(lastPocket) : "&f&lThe wheel")
            .lore("&7Wheel: &f" + (american() ? "American (0 and 00)" : "European (single 0)"),
                "&7House edge: &f" + (american() ? "5.26%" : "2.70%"))
            .glow(spinning)
            .build());

        // ---- Bet slip
        set(SLOT_SLIP, buildSlip(eco));

        // ---- Last result
        set(SLOT_RESULT, ItemBuilder.of(Material.PAPER)
            .name("&e&lResult")
            .lore(resultBanner)
            .build());

        // ---- Chip selector
        set(SLOT_CHIP_DOWN, ItemBuilder.of(Material.RED_STAINED_GLASS_PANE)
            .name("&c- Smaller chip")
            .lore("&7Left click: &f-" + eco.format(step()),
                "&7Right click: &fminimum")
            .build());
        set(SLOT_CHIP, ItemBuilder.of(Material.GOLD_INGOT)
            .name("&6&lChip: " + eco.format(chip))
            .lore("&7Each click on the board stakes one chip.", "&7Balance: &a" + eco.format(eco.balance(player)),
                "&7Staked so far: &6" + eco.format(totalStaked()))
            .build());
        set(SLOT_CHIP_UP, ItemBuilder.of(Material.LIME_STAINED_GLASS_PANE)
            .name("&a+ Bigger chip")
            .lore("&7Left click: &f+" + eco.format(step()),
                "&7Right click: &fmaximum")
            .build());

        // ---- Spin / clear
        boolean canSpin = !bets.isEmpty() && !spinning;
        set(SLOT_SPIN, ItemBuilder.of(canSpin ? Material.EMERALD : Material.GRAY_STAINED_GLASS_PANE)
            .name(canSpin ? "&a&lSPIN" : spinning ? "&8Spinning..." : "&8Place a bet first")
            .lore(canSpin ? new String[] {"&7" + bets.size() + " bet(s) for &6" + eco.format(totalStaked())}
                          : new String[] {"&8Click the board to place chips."})
            .glow(canSpin)
            .build());
        set(SLOT_CLEAR, ItemBuilder.of(Material.HOPPER)
            .name("&c&lClear bets")
            .lore(bets.isEmpty() ? new String[] {"&8Nothing staked yet."}
                                 : new String[] {"&7Refund all " + bets.size() + " bet(s)."})
            .build());
        set(SLOT_BACK, ItemBuilder.of(Material.BARRIER).name("&cLeave table")
            .lore("&7Unspun bets are refunded.").build());

        // Filled last so that only slots not set above get the green felt pane.
        fillEmpty(ItemBuilder.of(Material.GREEN_STAINED_GLASS_PANE).name(" ").build());
    }

    /**
     * number tells apart the three dozens or columns (0, 1, 2) and is 0 for even-money bets; the
     * remove hint, the staked total and the glow appear only once something is staked on that
     * exact type and number.
     */
    private void outside(int slot, Material material, String name, RouletteBet.Type type, int number) {
        double staked = stakedOn(type, number);
        set(slot, ItemBuilder.of(material).name(name)
            .lore("&7Pays &6" + type.oddsToOne() + ":1")
            .blankLine()
            .lore("&7Left click: &fstake " + plugin.economy().format(chip))
            .loreIf(staked > 0, "&7Right click: &fremove your chips")
            .loreIf(staked > 0, "&aStaked: &6" + plugin.economy().format(staked))
            .glow(staked > 0)
            .build());
    }

    /**
     * Lists each bet as its own line, so three clicks on Red show three lines; the limit shown
     * reads the same config key and default that placeBet enforces.
     */
    private ItemStack buildSlip(CasinoEconomy eco) {
        ItemBuilder builder = ItemBuilder.of(Material.WRITABLE_BOOK).name("&b&lYour bets");
        if (bets.isEmpty()) {
            builder.lore("&7No chips on the table.");
        } else {
            for (RouletteBet bet : bets) {
                builder.lore("&8 - &f" + bet.describe() + " &7for &6" + eco.format(bet.amount())
                    + " &8(" + bet.type().oddsToOne() + ":1)");
            }
            builder.blankLine()
                .lore("&7Total staked: &6" + eco.format(totalStaked()),
                    "&8Max bets per round: " + plugin.getConfig().getInt("games.roulette.max-bets-per-round", 12));
        }
        return builder.build();
    }

    /**
     * Sum of all bet amounts; 0 on an empty table.
     */
    private double totalStaked() {
        return bets.stream().mapToDouble(RouletteBet::amount).sum();
    }

    /**
     * Each click adds a separate bet, so the total per spot is summed: two 10 chips on Red give
     * 20.
     */
    private double stakedOn(RouletteBet.Type type, int number) {
        return bets.stream().filter(b -> b.type() == type && b.number() == number)
            .mapToDouble(RouletteBet::amount).sum();
    }

    /**
     * Chip step is the first configured preset, or 10 when the list is empty; with presets [5, 25,
     * 100] each click moves the chip by 5.
     */
    private double step() {
        List<Double> presets = plugin.getConfig().getDoubleList("betting.presets");
        return presets.isEmpty() ? 10.0 : presets.get(0);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Raw slots number the top inventory first, so only clicks in the table match the
        // constants; everything else, including the player's own inventory, falls to default.
        int slot = event.getRawSlot();
        boolean right = event.getClick().isRightClick();
        BetGuard guard = plugin.betGuard();

        switch (slot) {
            case SLOT_RED -> toggle(RouletteBet.Type.RED, 0, right);
            case SLOT_BLACK -> toggle(RouletteBet.Type.BLACK, 0, right);
            case SLOT_ODD -> toggle(RouletteBet.Type.ODD, 0, right);
            case SLOT_EVEN -> toggle(RouletteBet.Type.EVEN, 0, right);
            case SLOT_LOW -> toggle(RouletteBet.Type.LOW, 0, right);
            case SLOT_HIGH -> toggle(RouletteBet.Type.HIGH, 0, right);
            case SLOT_DOZEN_1 -> toggle(RouletteBet.Type.DOZEN, 0, right);
            case SLOT_DOZEN_2 -> toggle(RouletteBet.Type.DOZEN, 1, right);
            case SLOT_DOZEN_3 -> toggle(RouletteBet.Type.DOZEN, 2, right);
            case SLOT_COLUMN_1 -> toggle(RouletteBet.Type.COLUMN, 0, right);
            case SLOT_COLUMN_2 -> toggle(RouletteBet.Type.COLUMN, 1, right);
            case SLOT_COLUMN_3 -> toggle(RouletteBet.Type.COLUMN, 2, right);
            // suspended is set before switching, so that onClose, if it runs while the picker is
            // shown, keeps the bets instead of refunding them.
            case SLOT_NUMBERS -> {
                Sfx.click(player);
                suspended = true;
                switchTo(new NumberPickerMenu(plugin, player, this));
            }
            case SLOT_CHIP_DOWN -> {
                // Right click jumps to the guard's minimum; left click subtracts one step and
                // passes the result through guard.clamp, e.g. chip 30 and step 10 gives clamp(20).
                chip = right ? guard.minBet() : guard.clamp(chip - step());
                Sfx.chip(player);
                refresh();
            }
            case SLOT_CHIP_UP -> {
                chip = right ? guard.maxBet() : guard.clamp(chip + step());
                Sfx.chip(player);
                refresh();
            }
            case SLOT_SPIN -> spin();
            // Clearing an empty table only plays the deny sound and skips the redraw.
            case SLOT_CLEAR -> {
                if (bets.isEmpty()) {
                    Sfx.deny(player);
                    return;
                }
                refundAll();
                Sfx.chip(player);
                resultBanner = "&7Bets cleared.";
                refresh();
            }
            // Refunding before switching leaves bets empty, so the refund in onClose finds nothing
            // and the stake cannot be returned twice.
            case SLOT_BACK -> {
                Sfx.click(player);
                refundAll();
                switchTo(new MainMenu(plugin, player));
            }
            default -> { /* decorative */ }
        }
    }

    /** Left click stakes, right click withdraws the stake on that spot. */
    private void toggle(RouletteBet.Type type, int number, boolean remove) {
        if (remove) {
            removeBets(type, number);
        } else {
            placeBet(type, number);
        }
    }

    /** Refunds and removes every chip staked on one spot. */
    private void removeBets(RouletteBet.Type type, int number) {
        // Iterator.remove lets matching bets be dropped while walking the list without a
        // ConcurrentModificationException.
        double refund = 0;
        Iterator<RouletteBet> it = bets.iterator();
        while (it.hasNext()) {
            RouletteBet bet = it.next();
            if (bet.type() == type && bet.number() == number) {
                refund += bet.amount();
                it.remove();
            }
        }
        // A zero total means no bet matched that spot, so nothing is paid and the player hears a
        // denial.
        if (refund <= 0) {
            Sfx.deny(player);
            return;
        }
        plugin.economy().deposit(player, refund);
        Sfx.chip(player);
        resultBanner = "&7Removed " + plugin.economy().format(refund) + " from the table.";
        refresh();
    }

    /** Places one bet, enforcing the round limit and BetGuard's checks. */
    void placeBet(RouletteBet.Type type, int number) {
        int maxBets = plugin.getConfig().getInt("games.roulette.max-bets-per-round", 12);
        if (bets.size() >= maxBets) {
            Sfx.deny(player);
            resultBanner = "&cBet limit reached (" + maxBets + ").";
            refresh();
            return;
        }

        BetGuard.Decision decision = plugin.betGuard().check(player, chip);
        if (!decision.allowed()) {
            Sfx.deny(player);
            // The lore banner needs a plain string, while chat receives the full component with
            // the plugin prefix.
            resultBanner = "&c" + plain(decision.reason());
            player.sendMessage(plugin.prefix().append(decision.reason()));
            refresh();
            return;
        }

        if (!plugin.economy().withdraw(player, chip)) {
            Sfx.deny(player);
            resultBanner = "&cCould not take that chip.";
            refresh();
            return;
        }
        RouletteBet bet = new RouletteBet(type, number, chip);
        bets.add(bet);
        Sfx.chip(player);
        resultBanner = "&aPlaced " + plugin.economy().format(chip) + " on " + bet.describe() + "&a.";
        refresh();
    }

    /** Returns every staked bet to the player. */
    private void refundAll() {
        // Total is read before the list is cleared; the deposit is skipped when nothing was
        // staked.
        double refund = totalStaked();
        bets.clear();
        if (refund > 0) plugin.economy().deposit(player, refund);
    }

    /** Called when returning from the number picker so chips survive it. */
    void reopen() {
        // Clearing suspended first restores normal close behaviour, so a later close of the table
        // refunds again.
        suspended = false;
        open();
    }

    /** The player left the picker entirely; their bets are refunded. */
    void abandonFromPicker() {
        // Returns early unless the picker still holds the table, so a second call or a call after
        // reopen refunds nothing.
        if (!suspended) return;
        suspended = false;
        refundAll();
    }

    /**
     * Lets the number picker stake the same chip size the table shows.
     */
    double chip() { return chip; }

    private void spin() {
        if (bets.isEmpty() || spinning) {
            Sfx.deny(player);
            return;
        }
        // The result is fixed here before any animation; the frames that follow never change it.
        int pocket = random.nextInt(pocketCount());
        this.pendingPocket = pocket;
        spinning = true;
        resultBanner = "&7The wheel is spinning...";

        // Floors of 1 tick and 8 frames guard against bad config; with the defaults 2 and 30 the
        // spin lasts about 60 ticks after a first delay of 2 ticks.
        int interval = Math.max(1, plugin.getConfig().getInt("games.roulette.animation-tick-interval", 2));
        int frames = Math.max(8, plugin.getConfig().getInt("games.roulette.animation-frames", 30));
        animation = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            private int frame;

            @Override public void run() {
                // The player may have closed the board mid-animation. Settling
                // anyway keeps the game honest: the house never refunds a bet
                // by virtue of the result being unwatched.
                if (!player.isOnline()) {
                    // Cancel first so the timer cannot fire again, then settle with no render or
                    // sound because the player is gone.
                    stop();
                    settle(pocket);
                    return;
                }
                frame++;
                // On the last frame the real pocket replaces the random one before settle, and the
                // render that follows shows it with the new banner.
                if (frame >= frames) {
                    displayPocket = pocket;
                    stop();
                    settle(pocket);
                    render();
                    return;
                }
                // Show a random pocket each frame.
                displayPocket = random.nextInt(pocketCount());
                Sfx.reelTick(player);
                render();
            }

            // Nulls the field after cancelling so onClose does not cancel the same task again.
            private void stop() {
                if (animation != null) {
                    animation.cancel();
                    animation = null;
                }
            }
        }, interval, interval);
    }

    /** Resolves all bets against the pocket and pays out. Idempotent. */
    private synchronized void settle(int pocket) {
        // spinning acts as the once-only flag: the timer, the offline branch and onClose can all
        // call this, and only the first call pays.
        if (!spinning) return;
        spinning = false;
        pendingPocket = null;
        lastPocket = pocket;
        displayPocket = pocket;

        CasinoEconomy eco = plugin.economy();
        double staked = totalStaked();
        double returned = 0;
        int winners = 0;
        for (RouletteBet bet : bets) {
            if (bet.wins(pocket)) {
                // Each winning bet returns its amount times its payout multiplier; losing bets add
                // nothing, so a table of only losers gives returned 0 and no deposit.
                returned += bet.amount() * bet.payoutMultiplier();
                winners++;
            }
        }
        // Bets are cleared before the payout so the table no longer holds stakes that are already
        // resolved.
        bets.clear();

        if (returned > 0) eco.deposit(player, returned);

        // Stats + cooldown run even if the player has logged off since.
        plugin.stats().record(player.getUniqueId(), player.getName(), staked, returned);
        plugin.betGuard().markRoundEnd(player);

        // Example: staked 10 and returned 70 gives net 60, which is at least 5 × 10 and plays the
        // jackpot sound; returned 0 gives net -10 and the lose sound; returned equal to staked
        // plays the push sound.
        double net = returned - staked;
        if (player.isOnline()) {
            if (net > 0) {
                // A net win of at least five times the stake gets the jackpot sound.
                if (net >= staked * 5) Sfx.jackpot(player);
                else Sfx.win(player);
            } else if (net < 0) Sfx.lose(player);
            else Sfx.push(player);
        }

        // Colour is checked green first, then red, and any other pocket is called black.
        String pocketName = RouletteBet.pocketLabel(pocket) + "&7 ("
            + (RouletteBet.isGreen(pocket) ? "green" : RouletteBet.isRed(pocket) ? "red" : "black") + ")";
        resultBanner = "&fLanded on " + pocketName + "&7. " + winners + " winning bet(s). &8|  "
            + (net > 0 ? "&a+" + eco.format(net) : net < 0 ? "&c-" + eco.format(-net) : "&eeven");
    }

    @Override
    public void onClose() {
        // pendingPocket is non-null only between spin and settle, so this branch fires only for a
        // spin still animating.
        if (spinning && pendingPocket != null) {
            // The spin was already committed; resolve it rather than refunding
            // (refunding would turn a loss into a free look at the odds).
            settle(pendingPocket);
        } else if (!suspended) {
            refundAll();
        }
        // Stops the animation timer if settle ran here or the timer is still scheduled, so it
        // cannot redraw a closed menu.
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
    }

    /**
     * Strips colour and formatting from a component so it can be placed in a legacy-coded lore
     * string.
     */
    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
