// Stand-in for the Paper server: loads a plug-in jar, holds players, runs commands, clicks and ticks.
// Tests and the console start (standin.Console) drive it through its public members.
package org.bukkit;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.MemoryEconomy;

public class Server {

    private static final String VAULT = "net.milkbowl.vault.";
    private static final String UNLOCKED = "net.milkbowl.vault2.";

    private final File folder;
    private final Consumer<String> out;
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager services = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<World> worlds = List.of(new World("world"));
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    /** Packages a plug-in cannot see: a bridge's API exists only where the bridge is installed. */
    private final Set<String> hidden = new HashSet<>(Set.of(VAULT, UNLOCKED));
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(Component message) { print("console: " + plain(message)); }
        @Override public boolean hasPermission(String node) { return true; }
    };

    /** A server whose files live in folder (plug-in data in plugins/NAME), printing each line to out. */
    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        this.logger = logger("Server");
        YamlConfiguration players = YamlConfiguration.loadConfiguration(new File(folder, "players.yml"));
        for (String id : players.getKeys(false)) {
            Player player = new Player(this, players.getString(id), UUID.fromString(id));
            player.setPlayedBefore(true);
            known.put(player.getUniqueId(), player);
        }
        Bukkit.setServer(this);
    }

    // ---------------------------------------------------------------- the server API

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return services;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public int getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    /** A player known by that name, else a new one who has never played. */
    public OfflinePlayer getOfflinePlayer(String name) {
        for (Player player : known.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return new Player(this, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = known.get(id);
        return player != null ? player : new Player(this, null, id);
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** A permission's default from plugin.yml (true, false, op, not op); undeclared nodes are for operators. */
    public boolean permissionDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    public void print(String line) {
        out.accept(line);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A logger whose records are printed as "[NAME] message". */
    public Logger logger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ")
                        + record.getMessage() + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return log;
    }

    // ---------------------------------------------------------------- what the host and its players do

    /**
     * Installs bridges (none, vault, vaultunlocked or both) and, when economyName is set, an economy
     * plug-in of that name that registers its provider with each installed bridge if register is true.
     * Call before load.
     */
    public void install(String bridges, String economyName, boolean register) {
        boolean vault = bridges.equals("vault") || bridges.equals("both");
        boolean unlocked = bridges.equals("vaultunlocked") || bridges.equals("both");
        if (!vault && !unlocked && !bridges.equals("none")) {
            throw new IllegalArgumentException("bridges must be none, vault, vaultunlocked or both");
        }
        if (vault) hidden.remove(VAULT);
        if (unlocked) hidden.remove(UNLOCKED);
        if (economyName == null) return;
        MemoryEconomy economy = new MemoryEconomy(economyName);
        pluginManager.enablePlugin(economy);
        if (register && vault) services.register(net.milkbowl.vault.economy.Economy.class, economy.vault(), economy);
        if (register && unlocked) services.register(net.milkbowl.vault2.economy.Economy.class, economy.unlocked(), economy);
    }

    /** Loads a plug-in from its jar (or a folder of classes) as a server does, and enables it. */
    public JavaPlugin load(File jarOrFolder) throws IOException, ReflectiveOperationException {
        if (!jarOrFolder.exists()) throw new IOException(jarOrFolder + " does not exist; build it first");
        PluginLoader loader = new PluginLoader(jarOrFolder.toURI().toURL(), hidden);
        return load(loader, loader.findResource("plugin.yml"));
    }

    /** Loads the plug-in whose plugin.yml is on the server's own classpath (for tests; every bridge's API is visible). */
    public JavaPlugin loadFromClasspath() throws IOException, ReflectiveOperationException {
        ClassLoader loader = Server.class.getClassLoader();
        return load(loader, loader.getResource("plugin.yml"));
    }

    private JavaPlugin load(ClassLoader loader, URL yml) throws IOException, ReflectiveOperationException {
        if (yml == null) throw new IOException("no plugin.yml found");
        PluginMeta meta;
        try (InputStream in = yml.openStream()) {
            meta = new PluginMeta(new Yaml().load(in));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(meta.getMainClass()).getDeclaredConstructor().newInstance();
        plugin.init(this, meta, new File(folder, "plugins/" + meta.getName()), logger(meta.getName()));
        meta.section("commands").keySet().forEach(name ->
                commands.put(String.valueOf(name).toLowerCase(Locale.ROOT), new PluginCommand(String.valueOf(name), plugin)));
        meta.section("permissions").forEach((node, info) -> permissionDefaults.put(String.valueOf(node),
                info instanceof Map<?, ?> map ? String.valueOf(map.get("default")).toLowerCase(Locale.ROOT) : "op"));
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public Player join(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        player = (Player) getOfflinePlayer(name);
        player.setOnline(true);
        known.put(player.getUniqueId(), player);
        online.put(name.toLowerCase(Locale.ROOT), player);
        YamlConfiguration players = new YamlConfiguration();
        known.values().forEach(p -> players.set(p.getUniqueId().toString(), p.getName()));
        try {
            folder.mkdirs();
            players.save(new File(folder, "players.yml"));
        } catch (IOException ex) {
            logger.warning("Cannot save players.yml: " + ex);
        }
        print(name + " joined the game");
        return player;
    }

    /** The player leaves: an open inventory closes first, as on a server. */
    public void quit(Player player) {
        player.closeInventory();
        player.setOnline(false);
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        print(player.getName() + " left the game");
    }

    /** Runs a command line such as "/casino bal"; false when no enabled plug-in owns it. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** The completions for a partly typed command line; a trailing space starts an empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getTabCompleter() == null || words.length < 2) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Clicks a raw slot of the player's open view: the top inventory, then the 36 slots of their own. */
    public void click(Player player, int rawSlot, boolean right) {
        Inventory top = player.openedInventory();
        if (top == null) throw new IllegalStateException(player.getName() + " has no inventory open");
        if (rawSlot < 0 || rawSlot >= top.getSize() + 36) {
            throw new IllegalArgumentException("slot must be 0 to " + (top.getSize() + 35));
        }
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), rawSlot,
                right ? ClickType.RIGHT : ClickType.LEFT);
        pluginManager.callEvent(event);
        // An uncancelled click picks the item up.
        if (!event.isCancelled() && rawSlot < top.getSize()) top.setItem(rawSlot, null);
    }

    /** The open inventory's title, then each slot that is not a blank filler pane. */
    public List<String> view(Player player) {
        Inventory top = player.openedInventory();
        if (top == null) return List.of(player.getName() + " has no inventory open");
        List<String> lines = new ArrayList<>(List.of(plain(top.title())));
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            String name = meta.displayName() == null ? "" : plain(meta.displayName());
            if (item.getType().name().endsWith("_PANE") && name.isBlank()) continue;
            StringBuilder line = new StringBuilder(slot + " " + item.getType() + " x" + item.getAmount() + " " + name);
            if (meta.lore() != null) meta.lore().forEach(lore -> line.append(" | ").append(plain(lore)));
            lines.add(line.toString());
        }
        return lines;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    /** Disables every plug-in, the last loaded first. */
    public void stop() {
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        java.util.Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
    }

    /** Loads a plug-in's own classes before the server's, and hides the packages of bridges not installed. */
    private static final class PluginLoader extends URLClassLoader {

        private final Set<String> hidden;

        PluginLoader(URL url, Set<String> hidden) {
            super(new URL[]{url}, Server.class.getClassLoader());
            this.hidden = Set.copyOf(hidden);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (hidden.stream().anyMatch(name::startsWith)) throw new ClassNotFoundException(name);
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    try {
                        type = findClass(name);
                    } catch (ClassNotFoundException ex) {
                        type = super.loadClass(name, false);
                    }
                }
                return type;
            }
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }
}
