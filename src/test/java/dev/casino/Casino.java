package dev.casino;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Test harness: the stand-in server, with CasinoCraft loaded and enabled as the host does it. */
final class Casino {

    final List<String> out = new ArrayList<>();
    final Server server;
    final JavaPlugin loaded;

    /** A server in dir with the plug-in from the classpath; settings ("key", value, ...) go over config.yml first. */
    Casino(Path dir, Object... settings) throws Exception {
        this(null, dir, settings);
    }

    /**
     * With bridges set (none, vault, vaultunlocked, both, optionally " NAME" for an economy plug-in that
     * registers, or " NAME unregistered"), the plug-in is loaded from target/classes as from its jar, so
     * a bridge's API is visible only where installed; {@link #plugin()} is then unusable.
     */
    static Casino bridged(Path dir, String bridges, Object... settings) throws Exception {
        return new Casino(bridges, dir, settings);
    }

    private Casino(String bridges, Path dir, Object[] settings) throws Exception {
        server = new Server(dir.toFile(), out::add);
        if (settings.length > 0) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
            for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
            Files.createDirectories(dir.resolve("plugins/CasinoCraft"));
            config.save(dir.resolve("plugins/CasinoCraft/config.yml").toFile());
        }
        if (bridges == null) {
            loaded = server.loadFromClasspath();
        } else {
            String[] words = bridges.split(" ");
            server.install(words[0], words.length > 1 ? words[1] : null, words.length < 3);
            loaded = server.load(new File("target/classes"));
        }
    }

    CasinoPlugin plugin() {
        return (CasinoPlugin) loaded;
    }

    Player join(String name) {
        return server.join(name);
    }

    /** Everything printed while the command line ran. */
    String run(CommandSender sender, String line) {
        out.clear();
        server.dispatch(sender, line);
        return all();
    }

    String click(Player player, int slot) {
        return click(player, slot, false);
    }

    String click(Player player, int slot, boolean right) {
        out.clear();
        server.click(player, slot, right);
        return all();
    }

    String tick(int ticks) {
        out.clear();
        server.tick(ticks);
        return all();
    }

    String view(Player player) {
        return String.join("\n", server.view(player));
    }

    double balance(Player player) {
        return plugin().economy().balance(player);
    }

    String all() {
        return String.join("\n", out);
    }
}
