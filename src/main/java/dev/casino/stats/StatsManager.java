/*
 * Keeps one PlayerStats per player UUID in a concurrent map. When enabled, the constructor fills
 * the map once from a YAML file; otherwise entries are created lazily by of(). Recording a round
 * updates an entry and raises a volatile dirty flag. save() turns that flag into a full rewrite of
 * the file. Whether or not persistence is enabled, stats are still tracked in memory. leaderboard
 * ranks the same entries by lifetime net.
 */
package dev.casino.stats;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Tracks and persists per-player statistics to a lightweight YAML file.
 */
public final class StatsManager {

    /**
     * computeIfAbsent on a ConcurrentHashMap is atomic, so concurrent first lookups for one UUID
     * share a single PlayerStats.
     */
    private final Map<UUID, PlayerStats> stats = new ConcurrentHashMap<>();
    private final File file;
    private final Logger logger;
    private final boolean enabled;
    /**
     * Volatile so that a flag set by a recording thread is seen by whichever thread calls save.
     */
    private volatile boolean dirty;

    public StatsManager(File file, Logger logger, boolean enabled) {
        this.file = file;
        this.logger = logger;
        this.enabled = enabled;
        // Loading happens here, once; a later change to the file on disk is not read back.
        load();
    }

    public PlayerStats of(UUID uuid) {
        // Even a lookup that only reads creates and keeps an empty entry. The leaderboard skips
        // such entries by their zero rounds, but save still writes them.
        return stats.computeIfAbsent(uuid, ignored -> new PlayerStats());
    }

    /** Records a round's outcome and marks the store dirty so the next save flushes changes. */
    public void record(UUID uuid, String name, double stake, double payout) {
        PlayerStats playerStats = of(uuid);
        playerStats.lastKnownName(name);
        playerStats.recordRound(stake, payout);
        dirty = true;
    }

    /** Marks stats as needing to be persisted on the next save. */
    public void markDirty() {
        dirty = true;
    }

    /** Players ordered by lifetime net winnings, descending. */
    public List<Map.Entry<UUID, PlayerStats>> leaderboard(int limit) {
        // Drops players with no rounds and sorts by net(), highest first. The limit is raised to
        // at least 1, so a limit of 0 still returns one entry. For example, nets of +50, -20 and
        // +5 with limit 2 give +50 then +5.
        return stats.entrySet().stream()
                .filter(entry -> entry.getValue().rounds() > 0)
                .sorted(Comparator.comparingDouble((Map.Entry<UUID, PlayerStats> entry) -> entry.getValue().net())
                        .reversed())
                .limit(Math.max(1, limit))
                .toList();
    }

    private void load() {
        // A missing file leaves the map empty, the same as a first run.
        if (!enabled || !file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            // Top-level keys whose values are not sections are ignored.
            ConfigurationSection section = yaml.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            UUID uuid;
            try {
                // Keys must parse as UUID strings; any other key is logged and skipped.
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException ex) {
                logger.warning("Skipping malformed UUID in stats.yml: " + key);
                continue;
            }
            PlayerStats playerStats = new PlayerStats();
            playerStats.lastKnownName(section.getString("name", ""));
            // Absent fields come back as 0 or false from the section getters, so a partial entry
            // loads with zeroed counters.
            playerStats.restore(
                    section.getInt("rounds"),
                    section.getInt("wins"),
                    section.getInt("losses"),
                    section.getInt("pushes"),
                    section.getDouble("wagered"),
                    section.getDouble("won"),
                    section.getDouble("lost"),
                    section.getDouble("biggest-win"),
                    section.getLong("day-stamp"),
                    section.getDouble("net-today"),
                    section.getBoolean("self-excluded")
            );
            stats.put(uuid, playerStats);
        }
        // The count covers every entry in the map, which at this point holds only what was loaded.
        logger.info("Loaded stats for " + stats.size() + " players.");
    }

    /** Writes pending stats to disk; does nothing when nothing changed. */
    public synchronized void save() {
        // Synchronized so that two saves cannot build and write the file at the same time.
        if (!enabled || !dirty) {
            return;
        }
        // The flag is cleared before the snapshot, so a round recorded during the write is saved
        // next time. A failed save sets it again and is retried on the next call.
        dirty = false;
        YamlConfiguration yaml = new YamlConfiguration();
        // Reads the live map while writing it out. The netToday() getter rolls the day, so saving
        // can also reset a stale daily tally before writing it.
        stats.forEach((uuid, playerStats) -> {
            String base = uuid.toString();
            yaml.set(base + ".name", playerStats.lastKnownName());
            yaml.set(base + ".rounds", playerStats.rounds());
            yaml.set(base + ".wins", playerStats.wins());
            yaml.set(base + ".losses", playerStats.losses());
            yaml.set(base + ".pushes", playerStats.pushes());
            yaml.set(base + ".wagered", playerStats.wagered());
            yaml.set(base + ".won", playerStats.won());
            yaml.set(base + ".lost", playerStats.lost());
            yaml.set(base + ".biggest-win", playerStats.biggestWin());
            yaml.set(base + ".day-stamp", playerStats.dayStamp());
            yaml.set(base + ".net-today", playerStats.netToday());
            yaml.set(base + ".self-excluded", playerStats.selfExcluded());
        });
        try {
            File parent = file.getParentFile();
            // A failed directory creation only warns; the save still runs, and any IOException it
            // then throws is handled below.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                logger.warning("Could not create data folder for stats.yml.");
            }
            yaml.save(file);
        } catch (IOException ex) {
            // Restoring the flag makes the next save call retry the whole write.
            dirty = true;
            logger.log(Level.SEVERE, "Failed to save stats.yml", ex);
        }
    }
}
