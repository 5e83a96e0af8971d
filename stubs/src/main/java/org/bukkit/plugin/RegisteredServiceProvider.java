// Stand-in for Bukkit's RegisteredServiceProvider: a service registered by a plug-in.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> getService, T getProvider, Plugin getPlugin) {
}
