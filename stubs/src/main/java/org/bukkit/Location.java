// Stand-in for Bukkit's Location: the world a player stands in.
package org.bukkit;

public record Location(World getWorld) {
}
