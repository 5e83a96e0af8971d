// Stand-in for Bukkit's Player: a joined (or remembered) player, with permissions and an open inventory.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player implements OfflinePlayer, CommandSender {

    private final Server server;
    private final String name;
    private final UUID id;
    private final Map<String, Boolean> grants = new HashMap<>();
    private final Inventory crafting = new Inventory(null, 5, Component.text("Crafting"));
    private Inventory open;
    private boolean online;
    private boolean played;
    private boolean op;

    public Player(Server server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Marks the player online or gone; a joined player has played before. */
    public void setOnline(boolean value) {
        online = value;
        played |= value;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return played;
    }

    public void setPlayedBefore(boolean value) {
        played = value;
    }

    public void setOp(boolean value) {
        op = value;
    }

    /** Grants or denies one permission node, overriding its default. */
    public void setPermission(String node, boolean value) {
        // Only this exact node is set, unlike Bukkit, where a granted permission also grants the
        // children declared for it in plugin.yml.
        grants.put(node, value);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean granted = grants.get(node);
        return granted != null ? granted : server.permissionDefault(node, op);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name + ": " + Server.plain(message));
    }

    public World getWorld() {
        return server.getWorlds().get(0);
    }

    public Location getLocation() {
        return new Location(getWorld());
    }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        server.print(name + " hears " + sound);
    }

    /** Opens an inventory; one already open is closed first, firing its close event. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // No open event is fired in this stub, so no listener can cancel the opening, unlike
        // Bukkit's InventoryOpenEvent.
        open = inventory;
        return getOpenInventory();
    }

    public InventoryView getOpenInventory() {
        return new InventoryView(open != null ? open : crafting);
    }

    /** The opened inventory, or null when only the player's own is showing. */
    public Inventory openedInventory() {
        return open;
    }

    public void closeInventory() {
        if (open == null) return;
        Inventory closing = open;
        server.getPluginManager().callEvent(new InventoryCloseEvent(new InventoryView(closing)));
        if (open == closing) open = null;
    }
}
