// Stand-in for Paper's ItemMeta: display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public class ItemMeta {

    private Component displayName;
    private List<Component> lore;

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public List<Component> lore() {
        return lore;
    }

    public void lore(List<? extends Component> lines) {
        lore = lines == null ? null : List.copyOf(lines);
    }

    /** The glint is only drawn by a client, so the stand-in keeps no record of it. */
    public void setEnchantmentGlintOverride(Boolean override) {
    }

    public ItemMeta copy() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        return copy;
    }
}
