// Stand-in for Bukkit's PluginManager: enables and disables plug-ins and passes events to their listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public List<Plugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    /** Adds a plug-in and, for a JavaPlugin, enables it. */
    public void enablePlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        if (plugin instanceof JavaPlugin java) {
            server.getLogger().info("Enabling " + plugin.getName() + " v" + java.getPluginMeta().getVersion());
            java.setEnabled(true);
        }
    }

    /** Runs onDisable once, then drops the plug-in's tasks and listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        server.getLogger().info("Disabling " + plugin.getName());
        java.setEnabled(false);
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /**
     * Unlike Bukkit, this accepts a plug-in that is not enabled, and it finds only public handler
     * methods.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /** Passes the event to every handler whose parameter type it is. */
    public void callEvent(Event event) {
        // Handlers run in registration order only, unlike Bukkit, which sorts them by
        // EventPriority and honours ignoreCancelled.
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException ex) {
                // A handler's exception reaches the caller and skips the later handlers, whereas
                // Bukkit logs it and goes on.
                throw ex.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
