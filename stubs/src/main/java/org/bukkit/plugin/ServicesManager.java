// Stand-in for Bukkit's ServicesManager: one provider per service type, the last registered wins.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public final class ServicesManager {

    private final Map<Class<?>, RegisteredServiceProvider<?>> registrations = new HashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        registrations.put(service, new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.get(service);
    }
}
