/*
 * Shows a menu in which each pocket places a straight-up bet through the owning RouletteMenu,
 * which supplies the chip size and receives the bets. render lays out pocket 0, pocket 37
 * (labelled 00) only on an american wheel, and 1–36 in consecutive slots, and onClick maps a raw
 * slot back to the same pocket. The back arrow reopens the table, and any other close reports an
 * abandonment to it.
 */
package dev.casino.game.roulette;

import dev.casino.CasinoPlugin;
import dev.casino.ui.Menu;
import dev.casino.util.ItemBuilder;
import dev.casino.util.Msg;
import dev.casino.util.Sfx;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Opens from the table menu so the player can stake a straight-up bet on a single number. */
final class NumberPickerMenu extends Menu {
    private static final int SLOT_ZERO = 0;
    /**
     * Filled only on an american wheel; on a european wheel this slot holds filler.
     */
    private static final int SLOT_DOUBLE_ZERO = 9;
    private static final int SLOT_BACK = 49;
    /**
     * Number n lands at slot 9 + n, so 1 is at 10 and 36 at 45.
     */
    private static final int GRID_START = 10;

    private final RouletteMenu table;
    /**
     * Lets onClose tell the back-arrow exit apart from every other close.
     */
    private boolean returningToTable;

    NumberPickerMenu(CasinoPlugin plugin, Player player, RouletteMenu table) {
        super(plugin, player, 6, Msg.bold("Pick a number", NamedTextColor.GOLD));
        this.table = table;
    }

    @Override
    public void render() {
        clear();
        String chipLabel = plugin.economy().format(table.chip());

        set(SLOT_ZERO, pocketIcon(0, chipLabel));
        // Any other value, compared case-insensitively, and a missing setting are both treated as
        // european.
        boolean american = plugin.getConfig().getString("games.roulette.wheel", "european")
                .equalsIgnoreCase("american");
        if (american) {
            set(SLOT_DOUBLE_ZERO, pocketIcon(37, chipLabel));
        }

        for (int number = 1; number <= 36; number++) {
            int index = number - 1;
            int row = index / 9;
            int col = index % 9;
            // row * 9 + col equals index, e.g. number 17: index 16, row 1, col 7, slot 10 + 9 + 7
            // = 26.
            int slot = GRID_START + row * 9 + col;
            set(slot, pocketIcon(number, chipLabel));
        }

        set(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name("&e&lBack to the table")
                .lore("&7Your placed chips are kept.")
                .build());
        // Runs last so filler only covers slots left unset above.
        fillEmpty(ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
    }

    private ItemStack pocketIcon(int pocket, String chipLabel) {
        Material glass = RouletteBet.isGreen(pocket) ? Material.GREEN_STAINED_GLASS_PANE
                : RouletteBet.isRed(pocket) ? Material.RED_STAINED_GLASS_PANE
                : Material.BLACK_STAINED_GLASS_PANE;
        // Stack size mirrors the pocket (37 for 00), while pocket 0 shows one item because a stack
        // cannot be empty.
        int stackAmount = Math.max(1, Math.min(64, pocket == 0 ? 1 : pocket));
        return ItemBuilder.of(glass, stackAmount)
                .name(RouletteBet.pocketLabel(pocket))
                .lore("&7Pays &6" + RouletteBet.Type.STRAIGHT.oddsToOne() + ":1",
                        "",
                        "&7Click to stake &6" + chipLabel)
                .build();
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        if (slot == SLOT_BACK) {
            Sfx.click(player);
            returningToTable = true;
            // Reopening is deferred to a scheduled task instead of running inside the click
            // handler.
            plugin.getServer().getScheduler().runTask(plugin, table::reopen);
            return;
        }
        if (slot == SLOT_ZERO) {
            table.placeBet(RouletteBet.Type.STRAIGHT, 0);
            refresh();
            return;
        }
        if (slot == SLOT_DOUBLE_ZERO) {
            boolean american = plugin.getConfig().getString("games.roulette.wheel", "european")
                    .equalsIgnoreCase("american");
            if (american) {
                table.placeBet(RouletteBet.Type.STRAIGHT, 37);
                refresh();
            }
            return;
        }
        int offset = slot - GRID_START;
        // Slots 1–8 and negative raw slots fall here and are ignored.
        if (offset < 0) {
            return;
        }
        int row = offset / 9;
        int col = offset % 9;
        // Reverses render's layout: slot 26 gives offset 16, row 1, col 7, number 17; slot 46
        // gives 37 and is rejected below, as are higher slots.
        int number = row * 9 + col + 1;
        if (number < 1 || number > 36 || slot != GRID_START + row * 9 + col) {
            return;
        }
        table.placeBet(RouletteBet.Type.STRAIGHT, number);
        refresh();
    }

    @Override
    public void onClose() {
        // Every close other than the back arrow, such as escaping the menu, is reported to the
        // table through abandonFromPicker.
        if (!returningToTable) {
            table.abandonFromPicker();
        }
    }

}
