// Stand-in for Bukkit's InventoryCloseEvent: fired when a player's open inventory closes.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {

    public InventoryCloseEvent(InventoryView view) {
        super(view);
    }
}
