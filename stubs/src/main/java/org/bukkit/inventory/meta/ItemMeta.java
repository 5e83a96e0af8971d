// Stand-in for Paper's ItemMeta: display name, lore and the enchantment glint.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public class ItemMeta {

    private Component displayName;
    private List<Component> lore;
    private Boolean glint;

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

    public Boolean getEnchantmentGlintOverride() {
        return glint;
    }

    /** True or false forces the glint on or off; null leaves the item's own look. */
    public void setEnchantmentGlintOverride(Boolean override) {
        glint = override;
    }

    public ItemMeta copy() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        copy.glint = glint;
        return copy;
    }
}
