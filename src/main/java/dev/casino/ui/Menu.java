package dev.casino.ui;

import dev.casino.CasinoPlugin;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base of every casino screen: a chest inventory held by the menu itself, so
 * {@link MenuListener} can find the menu behind a click or close.
 */
public abstract class Menu implements InventoryHolder {

    protected final CasinoPlugin plugin;
    protected final Player player;
    private final Inventory inventory;

    protected Menu(CasinoPlugin plugin, Player player, int rows, Component title) {
        this.plugin = plugin;
        this.player = player;
        this.inventory = plugin.getServer().createInventory(this, rows * 9, title);
    }

    /** Draws the menu's items into its inventory. */
    public abstract void render();

    /** Handles a click while this menu is open; the click is already cancelled. */
    public abstract void onClick(InventoryClickEvent event);

    /** Called when the menu's inventory closes, whatever closed it. */
    public void onClose() {
    }

    /** Whether an animation is running. */
    public boolean isBusy() {
        return false;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    protected void clear() {
        inventory.clear();
    }

    protected void set(int slot, ItemStack item) {
        inventory.setItem(slot, item);
    }

    /** Puts the item into every slot still empty. */
    protected void fillEmpty(ItemStack item) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, item);
            }
        }
    }

    /** Renders the menu and opens it for the player. */
    public void open() {
        render();
        player.openInventory(inventory);
    }

    /** Re-renders this menu's own inventory without opening it. */
    public void refresh() {
        render();
    }

    /**
     * Opens the next menu on the next tick, as a click handler must not open an inventory;
     * opening it closes this one, which runs {@link #onClose()}.
     */
    protected void switchTo(Menu next) {
        plugin.getServer().getScheduler().runTask(plugin, next::open);
    }
}
