// Stand-in for Bukkit's OfflinePlayer: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();

    boolean hasPlayedBefore();
}
