// Stand-in for Bukkit's Plugin: a named plug-in that is enabled or not.
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}
