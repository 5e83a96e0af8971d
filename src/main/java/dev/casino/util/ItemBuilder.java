package dev.casino.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Fluent builder for menu icons; names and lore are &-coded and never italic. */
public final class ItemBuilder {

    private final ItemStack stack;
    private final List<Component> lore = new ArrayList<>();
    private Component name;
    private boolean glow;

    private ItemBuilder(Material material, int amount) {
        this.stack = new ItemStack(material, amount);
    }

    public static ItemBuilder of(Material material) {
        return of(material, 1);
    }

    public static ItemBuilder of(Material material, int amount) {
        return new ItemBuilder(material, amount);
    }

    public ItemBuilder name(String raw) {
        this.name = Msg.item(raw);
        return this;
    }

    /** Appends lore lines. */
    public ItemBuilder lore(String... lines) {
        for (String line : lines) {
            lore.add(Msg.item(line));
        }
        return this;
    }

    public ItemBuilder loreIf(boolean condition, String line) {
        return condition ? lore(line) : this;
    }

    public ItemBuilder blankLine() {
        return lore("");
    }

    /** Adds the enchantment glint. */
    public ItemBuilder glow(boolean glow) {
        this.glow = glow;
        return this;
    }

    public ItemStack build() {
        ItemMeta meta = stack.getItemMeta();
        if (name != null) {
            meta.displayName(name);
        }
        if (!lore.isEmpty()) {
            meta.lore(lore);
        }
        if (glow) {
            meta.setEnchantmentGlintOverride(true);
        }
        stack.setItemMeta(meta);
        return stack;
    }
}
