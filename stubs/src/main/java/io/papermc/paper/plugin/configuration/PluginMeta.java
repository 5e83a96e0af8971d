// Stand-in for Paper's PluginMeta: what plugin.yml says of a plug-in.
package io.papermc.paper.plugin.configuration;

import java.util.Map;

public final class PluginMeta {

    private final Map<?, ?> yml;

    /** plugin.yml as read, kept raw because permission nodes hold dots. */
    public PluginMeta(Map<?, ?> yml) {
        this.yml = yml;
    }

    public String getName() {
        return String.valueOf(yml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    public String getMainClass() {
        return String.valueOf(yml.get("main"));
    }

    /** A top-level map of plugin.yml, such as commands or permissions; empty when absent. */
    public Map<?, ?> section(String key) {
        return yml.get(key) instanceof Map<?, ?> map ? map : Map.of();
    }
}
