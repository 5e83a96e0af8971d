// Stand-in for Bukkit's InventoryView: what a player has open.
package org.bukkit.inventory;

public record InventoryView(Inventory getTopInventory) {
}
