// Stand-in for Bukkit's YamlConfiguration, reading and writing YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** Reads a file; a missing or unreadable one gives an empty configuration, as on a server. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return load(in);
        } catch (IOException | RuntimeException ex) {
            // The error goes to the JVM logger named Server, not through Server's own output,
            // unlike Bukkit, which logs to the server logger.
            if (file.exists()) Logger.getLogger("Server").severe("Cannot load " + file + ": " + ex);
            return new YamlConfiguration();
        }
    }

    private static YamlConfiguration load(InputStream in) {
        YamlConfiguration config = new YamlConfiguration();
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        if (new Yaml().load(reader) instanceof Map<?, ?> map) {
            map.forEach((k, v) -> config.set(String.valueOf(k), v));
        }
        return config;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Parent folders must already exist here, unlike Bukkit, which creates them first.
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap()), StandardCharsets.UTF_8);
    }
}
